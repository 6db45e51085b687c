/*
 * Displays media feed items as thumbnails loaded with Glide and highlights one selected thumbnail.
 * setSelectedPosition stores the new index and notifies only the old and new rows, and
 * onBindViewHolder compares each position with it to choose full or dimmed styling. Taps only
 * report the position; the highlight moves when setSelectedPosition is called.
 */
package com.telnelor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.telnelor.R;
import com.telnelor.models.MediaFeedItem;

import java.util.List;

public class ImageThumbnailAdapter extends RecyclerView.Adapter<ImageThumbnailAdapter.ThumbnailViewHolder> {

    private Context context;
    private List<MediaFeedItem> imageList;
    private OnImageClickListener clickListener;
    /**
     * -1 means no thumbnail is selected.
     */
    private int selectedPosition = -1;

    public interface OnImageClickListener {
        void onImageClick(int position);
    }

    public ImageThumbnailAdapter(Context context, List<MediaFeedItem> imageList, OnImageClickListener clickListener) {
        this.context = context;
        this.imageList = imageList;
        this.clickListener = clickListener;
    }

    public void setSelectedPosition(int position) {
        // Saving the old index first lets both the old and the new row be redrawn. For example,
        // moving from 2 to 5 notifies rows 2 and 5 only, and passing -1 just clears the old one.
        int previousSelected = selectedPosition;
        selectedPosition = position;
        
        if (previousSelected != -1) {
            notifyItemChanged(previousSelected);
        }
        if (selectedPosition != -1) {
            notifyItemChanged(selectedPosition);
        }
    }

    @NonNull
    @Override
    public ThumbnailViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_image_thumbnail, parent, false);
        return new ThumbnailViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ThumbnailViewHolder holder, int position) {
        MediaFeedItem imageItem = imageList.get(position);
        
        // Extract base URL from API URL (remove /api/)
        String baseUrl = "https://radio-server.example/api/".replace("/api/", "");
        
        // Load thumbnail or original image
        String imageUrl;
        // A non-empty thumbnail path is preferred; otherwise the full file path is appended to the
        // same base, so the full-size image is loaded into the small view.
        if (imageItem.getThumbnailUrl() != null && !imageItem.getThumbnailUrl().isEmpty()) {
            imageUrl = baseUrl + imageItem.getThumbnailUrl();
        } else {
            imageUrl = baseUrl + imageItem.getFilePath();
        }
        
        // DiskCacheStrategy.ALL caches both the source data and the resized result; the
        // placeholder shows while loading and the broken-image icon on failure.
        Glide.with(context)
            .load(imageUrl)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .placeholder(R.drawable.ic_image)
            .error(R.drawable.ic_broken_image)
            .centerCrop()
            .into(holder.thumbnailImageView);
        
        // Apply selected state styling
        if (position == selectedPosition) {
            // Both branches set alpha and background, because holders are recycled and would
            // otherwise keep another row's selection styling.
            holder.thumbnailImageView.setAlpha(1.0f);
            holder.itemView.setBackgroundResource(R.drawable.selected_thumbnail_background);
        } else {
            holder.thumbnailImageView.setAlpha(0.7f);
            holder.itemView.setBackgroundResource(R.drawable.default_thumbnail_background);
        }

        holder.itemView.setOnClickListener(v -> {
            if (clickListener != null) {
                // The position captured at bind time is reported, not the holder's current adapter
                // position.
                clickListener.onImageClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return imageList.size();
    }

    static class ThumbnailViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnailImageView;

        ThumbnailViewHolder(@NonNull View itemView) {
            super(itemView);
            thumbnailImageView = itemView.findViewById(R.id.thumbnailImageView);
        }
    }
}
