/*
 * Displays gallery photos in a RecyclerView, one card per photo. Each card shows the picture, an
 * optional usage badge, and either a detailed info panel or a simple caption. onBindViewHolder
 * only picks the photo by position and hands it to the holder's bind, which chooses the image
 * source and decides which caption area is visible. Because the holder is an inner class, bind
 * reads the adapter's context and click listener directly, and the listener is looked up at tap
 * time. A single listener receives both taps and long presses, together with the photo and its
 * bound position.
 */
package com.telnelor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.telnelor.R;
import com.telnelor.models.GalleryPhoto;
import com.telnelor.utils.ImageLoader;

import java.util.List;

public class GalleryPhotosAdapter extends RecyclerView.Adapter<GalleryPhotosAdapter.PhotoViewHolder> {
    
    private Context context;
    private List<GalleryPhoto> photos;
    /**
     * May stay null; taps then do nothing, while long presses are still consumed.
     */
    private OnPhotoClickListener onPhotoClickListener;
    
    public interface OnPhotoClickListener {
        void onPhotoClick(GalleryPhoto photo, int position);
        void onPhotoLongClick(GalleryPhoto photo, int position);
    }
    
    /**
     * Keeps the caller's list object itself; getItemCount calls size on it directly, so the list
     * passed here must not be null.
     */
    public GalleryPhotosAdapter(Context context, List<GalleryPhoto> photos) {
        this.context = context;
        this.photos = photos;
    }
    
    public void setOnPhotoClickListener(OnPhotoClickListener listener) {
        this.onPhotoClickListener = listener;
    }
    
    @NonNull
    @Override
    public PhotoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_gallery_photo, parent, false);
        return new PhotoViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(@NonNull PhotoViewHolder holder, int position) {
        GalleryPhoto photo = photos.get(position);
        holder.bind(photo, position);
    }
    
    @Override
    public int getItemCount() {
        return photos.size();
    }
    
    /**
     * Non-static so that bind can use the adapter's context and listener. The optional views are
     * null-checked before use because findViewById returns null when the inflated layout has no
     * view with that id.
     */
    class PhotoViewHolder extends RecyclerView.ViewHolder {
        private CardView cardView;
        private ImageView photoImageView;
        private TextView captionTextView;
        private View captionOverlay;
        private TextView usageCountTextView;
        private View usageIndicatorLayout;
        private View photoInfoLayout;
        private TextView photoCaptionTextView;
        private TextView photoMetadataTextView;
        
        public PhotoViewHolder(@NonNull View itemView) {
            super(itemView);
            
            cardView = itemView.findViewById(R.id.photoCardView);
            photoImageView = itemView.findViewById(R.id.photoImageView);
            captionTextView = itemView.findViewById(R.id.captionTextView);
            usageIndicatorLayout = itemView.findViewById(R.id.usageIndicatorLayout);
            usageCountTextView = itemView.findViewById(R.id.usageCountTextView);
            photoInfoLayout = itemView.findViewById(R.id.photoInfoLayout);
            photoCaptionTextView = itemView.findViewById(R.id.photoCaptionTextView);
            photoMetadataTextView = itemView.findViewById(R.id.photoMetadataTextView);
        }
        
        /**
         * Sets every view, and its visibility, on each call, because a recycled holder still
         * carries the state of the photo it showed last.
         */
        public void bind(GalleryPhoto photo, int position) {
            // Load photo image
            if (photo.getThumbnailUrl() != null && !photo.getThumbnailUrl().isEmpty()) {
                // Prefer the thumbnail
                ImageLoader.loadImage(context, photo.getThumbnailUrl(), photoImageView);
            } else if (photo.getFileUrl() != null && !photo.getFileUrl().isEmpty()) {
                // Fallback to full image if no thumbnail
                ImageLoader.loadImage(context, photo.getFileUrl(), photoImageView);
            } else {
                // Default placeholder
                photoImageView.setImageResource(R.drawable.ic_photo);
            }
            
            // Show usage indicator if photo is used in pages
            if (usageIndicatorLayout != null && photo.isUsedInPages()) {
                // The badge shows getUsedInPages as a plain number; a photo used in 3 pages shows
                // "3".
                usageIndicatorLayout.setVisibility(View.VISIBLE);
                if (usageCountTextView != null) {
                    usageCountTextView.setText(String.valueOf(photo.getUsedInPages()));
                }
            } else if (usageIndicatorLayout != null) {
                // Hidden only when the badge layout exists; if the layout lacks it, nothing about
                // usage is shown.
                usageIndicatorLayout.setVisibility(View.GONE);
            }
            
            // Check if we have detailed info to display (caption or metadata)
            boolean hasCaption = photo.hasCaption();
            // A photo counts as having metadata when either the formatted size or the dimensions
            // is non-null; only null is tested, so an empty string still counts.
            boolean hasMetadata = photo.getFormattedFileSize() != null || photo.getDimensions() != null;
            
            // When the info panel exists and there is a caption or metadata, the panel is used.
            // When the panel exists but has nothing to show, it is hidden along with the simple
            // caption. When the layout has no panel, the simple caption is used.
            if (photoInfoLayout != null && (hasCaption || hasMetadata)) {
                // Show detailed info layout
                photoInfoLayout.setVisibility(View.VISIBLE);
                
                // Set caption if available
                if (photoCaptionTextView != null) {
                    if (hasCaption) {
                        photoCaptionTextView.setText(photo.getCaption());
                        photoCaptionTextView.setVisibility(View.VISIBLE);
                    } else {
                        photoCaptionTextView.setVisibility(View.GONE);
                    }
                }
                
                // Set metadata if available
                if (photoMetadataTextView != null) {
                    if (hasMetadata) {
                        StringBuilder metadata = new StringBuilder();
                        if (photo.getFormattedFileSize() != null) {
                            // Size comes first when present; it is followed by the dimensions.
                            metadata.append(photo.getFormattedFileSize());
                        }
                        if (photo.getDimensions() != null) {
                            // The length check keeps a leading separator off: "2.4 MB" plus
                            // "1920x1080" gives "2.4 MB • 1920x1080", while dimensions alone give
                            // just "1920x1080".
                            if (metadata.length() > 0) metadata.append(" \u2022 ");
                            metadata.append(photo.getDimensions());
                        }
                        photoMetadataTextView.setText(metadata.toString());
                        photoMetadataTextView.setVisibility(View.VISIBLE);
                    } else {
                        photoMetadataTextView.setVisibility(View.GONE);
                    }
                }
                
                // Hide the simple caption overlay since we're using the detailed info layout
                captionTextView.setVisibility(View.GONE);
                if (captionOverlay != null) {
                    captionOverlay.setVisibility(View.GONE);
                }
            } else if (photoInfoLayout != null) {
                // Hide detailed info and use simple caption overlay if there's just a caption
                photoInfoLayout.setVisibility(View.GONE);
                
                if (hasCaption) {
                    captionTextView.setText(photo.getCaption());
                    captionTextView.setVisibility(View.VISIBLE);
                    if (captionOverlay != null) {
                        captionOverlay.setVisibility(View.VISIBLE);
                    }
                } else {
                    captionTextView.setVisibility(View.GONE);
                    if (captionOverlay != null) {
                        captionOverlay.setVisibility(View.GONE);
                    }
                }
            } else {
                // Simple caption only if detailed info layout is not available
                if (hasCaption) {
                    // Without a panel only the caption can appear; the size and dimensions are not
                    // displayed at all in this case.
                    captionTextView.setText(photo.getCaption());
                    captionTextView.setVisibility(View.VISIBLE);
                    if (captionOverlay != null) {
                        captionOverlay.setVisibility(View.VISIBLE);
                    }
                } else {
                    captionTextView.setVisibility(View.GONE);
                    if (captionOverlay != null) {
                        captionOverlay.setVisibility(View.GONE);
                    }
                }
            }
            
            // Set click listeners
            cardView.setOnClickListener(v -> {
                if (onPhotoClickListener != null) {
                    onPhotoClickListener.onPhotoClick(photo, position);
                }
            });
            
            cardView.setOnLongClickListener(v -> {
                if (onPhotoClickListener != null) {
                    onPhotoClickListener.onPhotoLongClick(photo, position);
                }
                // Returns true even when no listener is set, so a long press always counts as
                // handled.
                return true;
            });
        }
    }
}
