/*
 * Shows rated content items in a RecyclerView, each with a thumbnail, a type icon, a rating label
 * and the poster's name. bind loads the thumbnail through Glide from getImageUrl, which prefers
 * the thumbnail URL and falls back to the content URL only for images. getImageUrl also puts a
 * fixed https host in front of relative paths. A tap on the row reports the item at its current
 * adapter position. A tap on the rating view opens a five-choice dialog, and the pick goes to
 * onRateContent as 1 to 5.
 */
package com.telnelor.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.telnelor.R;
import com.telnelor.models.RatedContent;

import java.util.List;

public class RatedContentAdapter extends RecyclerView.Adapter<RatedContentAdapter.RatedContentViewHolder> {
    
    /**
     * updateContent replaces this whole list. The row click reads this field at tap time, so it
     * always sees the current list.
     */
    private List<RatedContent> contentList;
    private Context context;
    private OnRatedContentClickListener clickListener;
    
    public interface OnRatedContentClickListener {
        void onRatedContentClick(RatedContent content);
        void onRateContent(RatedContent content, int rating);
    }
    
    public RatedContentAdapter(Context context, List<RatedContent> contentList) {
        this.context = context;
        this.contentList = contentList;
    }
    
    public void setOnRatedContentClickListener(OnRatedContentClickListener listener) {
        this.clickListener = listener;
    }
    
    @Override
    public RatedContentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_rated_content, parent, false);
        return new RatedContentViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(RatedContentViewHolder holder, int position) {
        RatedContent content = contentList.get(position);
        holder.bind(content);
    }
    
    @Override
    public int getItemCount() {
        return contentList.size();
    }
    
    /**
     * Swaps the reference rather than copying, so the adapter then shares newContentList with the
     * caller. Every row is rebound.
     */
    public void updateContent(List<RatedContent> newContentList) {
        this.contentList = newContentList;
        notifyDataSetChanged();
    }
    
    class RatedContentViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnailImageView;
        private ImageView contentTypeIcon;
        private TextView ratingTextView;
        private TextView posterNameTextView;
        private View ratingBar;
        
        public RatedContentViewHolder(View itemView) {
            super(itemView);
            thumbnailImageView = itemView.findViewById(R.id.thumbnailImageView);
            contentTypeIcon = itemView.findViewById(R.id.contentTypeIcon);
            ratingTextView = itemView.findViewById(R.id.ratingTextView);
            posterNameTextView = itemView.findViewById(R.id.posterNameTextView);
            ratingBar = itemView.findViewById(R.id.ratingBar);
            
            // Handle item click
            itemView.setOnClickListener(v -> {
                // The position is resolved at tap time rather than captured at bind. NO_POSITION,
                // for example while the item is being removed, is skipped so get never receives
                // -1.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && clickListener != null) {
                    clickListener.onRatedContentClick(contentList.get(position));
                }
            });
        }
        
        public void bind(RatedContent content) {
            // Load thumbnail image
            String imageUrl = getImageUrl(content);
            if (imageUrl != null) {
                Glide.with(context)
                        .load(imageUrl)
                        .placeholder(R.drawable.ic_photo)
                        .error(R.drawable.ic_photo)
                        .centerCrop()
                        .into(thumbnailImageView);
            } else {
                // Clearing cancels any Glide load still running for this recycled view, so an
                // older image cannot replace the placeholder set next.
                Glide.with(context).clear(thumbnailImageView);
                thumbnailImageView.setImageResource(R.drawable.ic_photo);
            }
            
            // Set content type icon
            if (content.isVideo()) {
                // Video shows the play icon, image shows no icon, and any other type shows the
                // attach icon.
                contentTypeIcon.setImageResource(R.drawable.ic_play_arrow);
                contentTypeIcon.setVisibility(View.VISIBLE);
            } else if (content.isImage()) {
                contentTypeIcon.setVisibility(View.GONE);
            } else {
                contentTypeIcon.setImageResource(R.drawable.ic_attach);
                contentTypeIcon.setVisibility(View.VISIBLE);
            }
            
            // Set rating display
            ratingTextView.setText(content.getDisplayRating());
            
            // Set poster name
            posterNameTextView.setText(content.getPosterName());
            
            // Handle rating bar click
            if (ratingBar != null) {
                // The dialog opens only if a listener is set at tap time. If the layout has no
                // ratingBar view, this step is skipped.
                ratingBar.setOnClickListener(v -> {
                    if (clickListener != null) {
                        // Show rating dialog
                        showRatingDialog(content);
                    }
                });
            }
        }
        
        /**
         * Example: a thumbnail of "img/a.jpg" gets a leading slash and then the host prefix. An
         * absolute "http" or "https" URL passes unchanged. With no usable URL the result is null,
         * and bind shows the placeholder.
         */
        private String getImageUrl(RatedContent content) {
            String url = null;
            
            if (content.getThumbnailUrl() != null && !content.getThumbnailUrl().isEmpty()) {
                url = content.getThumbnailUrl();
            } else if (content.getContentUrl() != null && !content.getContentUrl().isEmpty() && content.isImage()) {
                url = content.getContentUrl();
            }
            
            // Relative paths are resolved against the server host
            if (url != null && !url.startsWith("http")) {
                if (!url.startsWith("/")) {
                    url = "/" + url;
                }
                url = "https://media.server.example" + url;
            }
            
            return url;
        }
        
        private void showRatingDialog(RatedContent content) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Rate Content");
            
            String[] ratingOptions = {"1 Star", "2 Stars", "3 Stars", "4 Stars", "5 Stars"};
            
            builder.setItems(ratingOptions, (dialog, which) -> {
                // which is the zero-based item index, so "3 Stars" at index 2 yields rating 3.
                // Ratings therefore run from 1 to 5.
                int rating = which + 1;
                if (clickListener != null) {
                    clickListener.onRateContent(content, rating);
                }
            });
            
            // A null listener on Cancel just dismisses the dialog with no callback.
            builder.setNegativeButton("Cancel", null);
            builder.show();
        }
    }
}
