/*
 * Shows PhotoGallery entries as cards with a name, a photo count, visibility text, an icon picked
 * from the gallery's emoji, and a cover image. Each bind resets every visual part of the card. It
 * also reattaches the click, long-click and menu listeners, which capture the gallery being bound
 * so a recycled card reports the right item. Taps, long presses and menu taps all go to one
 * optional OnGalleryClickListener. The menu button appears only for galleries the model says can
 * be managed, and empty galleries are drawn partly transparent.
 */
package com.telnelor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.telnelor.R;
import com.telnelor.models.PhotoGallery;
import com.telnelor.utils.ImageLoader;

import java.util.List;

public class PhotoGalleryAdapter extends RecyclerView.Adapter<PhotoGalleryAdapter.GalleryViewHolder> {
    
    public interface OnGalleryClickListener {
        void onGalleryClick(PhotoGallery gallery);
        void onGalleryLongClick(PhotoGallery gallery);
        void onGalleryMenuClick(PhotoGallery gallery);
    }
    
    private Context context;
    /**
     * Kept by reference, not copied; the caller's changes appear after a notify.
     */
    private List<PhotoGallery> galleries;
    private OnGalleryClickListener onGalleryClickListener;
    
    public PhotoGalleryAdapter(Context context, List<PhotoGallery> galleries) {
        this.context = context;
        this.galleries = galleries;
    }
    
    public void setOnGalleryClickListener(OnGalleryClickListener listener) {
        this.onGalleryClickListener = listener;
    }
    
    @Override
    public GalleryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_photo_gallery, parent, false);
        return new GalleryViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(GalleryViewHolder holder, int position) {
        PhotoGallery gallery = galleries.get(position);
        holder.bind(gallery);
    }
    
    @Override
    public int getItemCount() {
        return galleries.size();
    }
    
    class GalleryViewHolder extends RecyclerView.ViewHolder {
        private CardView cardView;
        private ImageView coverImageView;
        private ImageView galleryIconImageView;
        private TextView galleryNameTextView;
        private TextView photoCountTextView;
        private TextView visibilityTextView;
        private View overlayView;
        private ImageButton galleryMenuButton;
        
        public GalleryViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.galleryCardView);
            coverImageView = itemView.findViewById(R.id.coverImageView);
            galleryIconImageView = itemView.findViewById(R.id.galleryIconImageView);
            galleryNameTextView = itemView.findViewById(R.id.galleryNameTextView);
            photoCountTextView = itemView.findViewById(R.id.photoCountTextView);
            visibilityTextView = itemView.findViewById(R.id.visibilityTextView);
            overlayView = itemView.findViewById(R.id.overlayView);
            galleryMenuButton = itemView.findViewById(R.id.galleryMenuButton);
        }
        
        /**
         * Sets text, icon, cover, menu, listeners and alpha in turn, each with an explicit value
         * for both cases, so nothing from a previously bound gallery stays on the card.
         */
        public void bind(PhotoGallery gallery) {
            // Set gallery info
            galleryNameTextView.setText(gallery.getDisplayName());
            photoCountTextView.setText(gallery.getFormattedPhotoCount());
            visibilityTextView.setText(gallery.getVisibilityText());
            
            // Set gallery icon
            String iconEmoji = gallery.getGalleryIcon();
            // getGalleryIcon must not return null, since length() is called on it; an empty string
            // picks the default gallery drawable.
            if (iconEmoji.length() > 0) {
                // Map the emoji to a matching icon
                galleryIconImageView.setImageResource(getEmojiDrawable(iconEmoji));
            } else {
                galleryIconImageView.setImageResource(R.drawable.ic_gallery);
            }
            
            // Load cover image if available
            if (gallery.getCoverPhotoUrl() != null && !gallery.getCoverPhotoUrl().isEmpty()) {
                // The overlay is shown only when there is a cover URL; with no cover, the gallery
                // placeholder is shown without the overlay.
                ImageLoader.loadImage(context, gallery.getCoverPhotoUrl(), coverImageView);
                overlayView.setVisibility(View.VISIBLE);
            } else {
                coverImageView.setImageResource(R.drawable.ic_gallery);
                overlayView.setVisibility(View.GONE);
            }
            
            // Show menu button for managers
            if (gallery.canManage()) {
                // The menu listener is attached only when managing is allowed; otherwise the
                // button is hidden, and its listener is never reached.
                galleryMenuButton.setVisibility(View.VISIBLE);
                galleryMenuButton.setOnClickListener(v -> {
                    if (onGalleryClickListener != null) {
                        onGalleryClickListener.onGalleryMenuClick(gallery);
                    }
                });
            } else {
                galleryMenuButton.setVisibility(View.GONE);
            }
            
            // Set click listeners
            cardView.setOnClickListener(v -> {
                if (onGalleryClickListener != null) {
                    onGalleryClickListener.onGalleryClick(gallery);
                }
            });
            
            cardView.setOnLongClickListener(v -> {
                if (onGalleryClickListener != null) {
                    onGalleryClickListener.onGalleryLongClick(gallery);
                }
                // Always returns true, which consumes the long press even when no listener is set,
                // so the click handler does not also run.
                return true;
            });
            
            // Set visual state for empty galleries
            if (gallery.isEmpty()) {
                // Alpha is set in both branches, because a recycled card would otherwise keep the
                // 0.7 left by an earlier empty gallery.
                cardView.setAlpha(0.7f);
            } else {
                cardView.setAlpha(1.0f);
            }
        }
        
        /**
         * Maps a fixed set of emoji strings to drawables by exact string match; any other string
         * gives the default gallery drawable.
         */
        private int getEmojiDrawable(String emoji) {
            // Map common emojis to drawable resources
            switch (emoji) {
                case "\ud83d\udcf8": return R.drawable.ic_camera;
                case "\ud83c\udf89": return R.drawable.ic_event;
                case "\ud83d\udcda": return R.drawable.ic_book;
                case "\ud83d\udcad": return R.drawable.ic_memory;
                case "\ud83d\udd27": return R.drawable.ic_build;
                case "\ud83d\udc65": return R.drawable.ic_group;
                case "\ud83c\udf10": return R.drawable.ic_public;
                case "\ud83d\udd12": return R.drawable.ic_lock;
                default: return R.drawable.ic_gallery;
            }
        }
    }
}
