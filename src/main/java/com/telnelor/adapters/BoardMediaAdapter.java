/*
 * Shows a list of board media items in a RecyclerView, using either a compact grid layout or a
 * full layout that also shows the uploader and the upload date. The layout choice is fixed by the
 * constructor flag, and it is read both when holders are created and when they are bound, so those
 * two steps always agree on which views exist. Each holder picks a thumbnail URL from the media
 * fields, turns relative paths into server URLs, and loads the image with Glide; when there is no
 * URL it shows a static icon. Long-pressing an item starts a drag that carries the media object,
 * but only when a move listener exists and allows moves.
 */
package com.telnelor.adapters;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.telnelor.R;
import com.telnelor.models.BoardFolder;
import com.telnelor.models.BoardMedia;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BoardMediaAdapter extends RecyclerView.Adapter<BoardMediaAdapter.MediaViewHolder> {

    /**
     * Kept by the constructors, but inflation and image loading take their context from the parent
     * view and the item view instead.
     */
    private Context context;
    private List<BoardMedia> mediaList;
    /**
     * The output format for upload dates: a short month name and a two-digit day in the device
     * locale. It is built once and shared by every holder's formatDate.
     */
    private SimpleDateFormat dateFormat;

    public interface OnMediaClickListener {
        void onMediaClick(BoardMedia media);
    }

    public interface OnMediaMoveListener {
        void onMediaMove(BoardMedia media, int newIndex);
        boolean canMoveFiles();
    }

    public interface OnFolderDropListener {
        void onFileDroppedOnFolder(BoardMedia media, BoardFolder folder);
    }

    private OnItemClickListener itemClickListener;
    private OnMediaClickListener clickListener;
    private OnMediaMoveListener moveListener;
    private OnFolderDropListener folderDropListener;
    /**
     * Has no setter, so it keeps the value the constructor gave it; holders rely on this to know
     * whether textUploader and textDate were looked up.
     */
    private boolean isSmallView = false; // For grid view in folders

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    // Constructor for the full view with uploader info
    public BoardMediaAdapter(Context context, List<BoardMedia> mediaList) {
        this.context = context;
        this.mediaList = mediaList;
        this.dateFormat = new SimpleDateFormat("MMM dd", Locale.getDefault());
        this.isSmallView = false; // Use full view by default
    }
    
    // Constructor choosing between the small view (folder grid) and the full view
    public BoardMediaAdapter(Context context, List<BoardMedia> mediaList, boolean isSmallView) {
        this.context = context;
        this.mediaList = mediaList;
        this.dateFormat = new SimpleDateFormat("MMM dd", Locale.getDefault());
        this.isSmallView = isSmallView;
    }

    // Constructor with a media click listener
    public BoardMediaAdapter(List<BoardMedia> mediaList, OnMediaClickListener clickListener) {
        this.mediaList = mediaList;
        this.clickListener = clickListener;
        this.dateFormat = new SimpleDateFormat("MMM dd", Locale.getDefault());
    }

    @NonNull
    @Override
    public MediaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        if (isSmallView) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_board_media_small, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_board_media, parent, false);
        }
        return new MediaViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MediaViewHolder holder, int position) {
        // Indexes the list held right now; once updateItems swaps the list, binding and clicks
        // both use the new one.
        BoardMedia media = mediaList.get(position);
        holder.bind(media);
    }

    @Override
    public int getItemCount() {
        return mediaList.size();
    }

    /**
     * Keeps the given list itself and rebinds every row, since no per-item change is known.
     */
    public void updateItems(List<BoardMedia> newMediaList) {
        this.mediaList = newMediaList;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnMediaMoveListener(OnMediaMoveListener listener) {
        this.moveListener = listener;
    }

    public void setOnFolderDropListener(OnFolderDropListener listener) {
        this.folderDropListener = listener;
    }

    class MediaViewHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;
        private TextView textUploader;
        private TextView textDate;

        public MediaViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imageView);
            
            // These views only exist in the full view (not small view)
            if (!isSmallView) {
                textUploader = itemView.findViewById(R.id.textUploader);
                textDate = itemView.findViewById(R.id.textDate);
            }

            itemView.setOnClickListener(v -> {
                // NO_POSITION means the item was removed or the layout is still pending, so there
                // is no list entry to report and the click is dropped.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    // Both listeners can be set at once; the position listener runs first, then
                    // the media listener gets the item at that position.
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(position);
                    }
                    if (clickListener != null) {
                        clickListener.onMediaClick(mediaList.get(position));
                    }
                }
            });

            // Setup drag and drop
            setupDragAndDrop();
        }

        public void bind(BoardMedia media) {
            // Load thumbnail image
            String imageUrl = null;
            if (media.getThumbnailUrl() != null && !media.getThumbnailUrl().isEmpty()) {
                imageUrl = getFullServerUrl(media.getThumbnailUrl());
            } else if (media.getFileUrl() != null && !media.getFileUrl().isEmpty()) {
                // Try to use file URL for images
                String fileName = media.getFileName();
                if (fileName != null && isImageFile(fileName)) {
                    imageUrl = getFullServerUrl(media.getFileUrl());
                }
            } else if (media.getFilePath() != null && !media.getFilePath().isEmpty()) {
                // Use file path as fallback for images
                String fileName = media.getFileName();
                if (fileName != null && isImageFile(fileName)) {
                    imageUrl = getFullServerUrl(media.getFilePath());
                }
            }
            
            Log.d("BoardMediaAdapter", "Loading thumbnail for " + media.getFileName() + 
                  " - imageUrl: " + imageUrl + " (original thumbnail: " + media.getThumbnailUrl() + ")");
            
            if (imageUrl != null) {
                loadImageWithGlide(imageUrl, imageView);
            } else {
                // Check if it's a file or media type
                if (media.getMediaType() != null && media.getMediaType().equals("file")) {
                    imageView.setImageResource(getFileTypeIcon(media.getFileName()));
                } else {
                    imageView.setImageResource(R.drawable.ic_photo);
                }
            }

            // Set uploader and date only for full view
            if (!isSmallView) {
                String uploaderName = media.getUploaderName();
                // An empty uploader name counts as missing, just like null. Only when both it and
                // the username are missing does "Unknown" appear.
                if (uploaderName == null || uploaderName.isEmpty()) {
                    uploaderName = media.getUsername(); // Fallback for compatibility
                }
                textUploader.setText(uploaderName != null ? uploaderName : "Unknown");
                textDate.setText(formatDate(media.getUploadedAt()));
            }
        }
        
        private void setupDragAndDrop() {
            // Set up long click listener to start drag
            itemView.setOnLongClickListener(v -> {
                if (moveListener != null && moveListener.canMoveFiles()) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        BoardMedia media = mediaList.get(position);
                        
                        // The clip carries the media id as plain text, while the BoardMedia object
                        // itself travels as the drag's local state, which drop targets read back
                        // with getLocalState.
                        ClipData clipData = ClipData.newPlainText("mediaId", String.valueOf(media.getId()));
                        View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(itemView);
                        
                        // Start drag and drop
                        itemView.startDragAndDrop(clipData, shadowBuilder, media, 0);
                        
                        // Make item semi-transparent during drag
                        itemView.setAlpha(0.5f);
                        return true;
                    }
                }
                return false;
            });
            
            // Highlight the item while a drag hovers over it
            itemView.setOnDragListener((v, event) -> {
                switch (event.getAction()) {
                    case android.view.DragEvent.ACTION_DRAG_STARTED:
                        // Accepting DRAG_STARTED is what subscribes this view to the later enter,
                        // exit, drop and end events of the same drag.
                        return true;
                        
                    case android.view.DragEvent.ACTION_DRAG_ENTERED:
                        v.setBackgroundColor(Color.LTGRAY);
                        return true;
                        
                    case android.view.DragEvent.ACTION_DRAG_EXITED:
                        v.setBackgroundColor(Color.TRANSPARENT);
                        return true;
                        
                    case android.view.DragEvent.ACTION_DROP:
                        v.setBackgroundColor(Color.TRANSPARENT);
                        
                        BoardMedia draggedMedia = (BoardMedia) event.getLocalState();
                        if (draggedMedia != null && folderDropListener != null) {
                            // A drop onto a media item is not acted on here
                        }
                        return true;
                        
                    case android.view.DragEvent.ACTION_DRAG_ENDED:
                        v.setBackgroundColor(Color.TRANSPARENT);
                        // Restore original transparency
                        if (event.getLocalState() != null) {
                            itemView.setAlpha(1.0f);
                        }
                        return true;
                }
                return false;
            });
        }

        /**
         * Matching is done on the lower-cased name, so "PHOTO.JPG" counts as an image. Only these
         * five extensions count.
         */
        private boolean isImageFile(String fileName) {
            if (fileName == null) return false;
            String lowerCaseFileName = fileName.toLowerCase();
            return lowerCaseFileName.endsWith(".jpg") || 
                   lowerCaseFileName.endsWith(".jpeg") || 
                   lowerCaseFileName.endsWith(".png") || 
                   lowerCaseFileName.endsWith(".gif") || 
                   lowerCaseFileName.endsWith(".webp");
        }
        
        /**
         * Only audio (.mp3, .wav) and video (.mp4, .avi) names get their own icon. Every other
         * name, including null, gets the attach icon.
         */
        private int getFileTypeIcon(String fileName) {
            if (fileName == null) return R.drawable.ic_attach;
            String lowerCaseFileName = fileName.toLowerCase();
            
            if (lowerCaseFileName.endsWith(".pdf")) {
                return R.drawable.ic_attach; // PDF
            } else if (lowerCaseFileName.endsWith(".doc") || lowerCaseFileName.endsWith(".docx")) {
                return R.drawable.ic_attach; // Document icon
            } else if (lowerCaseFileName.endsWith(".xls") || lowerCaseFileName.endsWith(".xlsx")) {
                return R.drawable.ic_attach; // Spreadsheet icon
            } else if (lowerCaseFileName.endsWith(".zip") || lowerCaseFileName.endsWith(".rar")) {
                return R.drawable.ic_attach; // Archive icon
            } else if (lowerCaseFileName.endsWith(".mp3") || lowerCaseFileName.endsWith(".wav")) {
                return R.drawable.ic_radio; // Audio icon
            } else if (lowerCaseFileName.endsWith(".mp4") || lowerCaseFileName.endsWith(".avi")) {
                return R.drawable.ic_image; // Video icon (using image as fallback)
            }
            
            return R.drawable.ic_attach; // Default file icon
        }

        /**
         * Expects the server's "yyyy-MM-dd HH:mm:ss" text and re-renders it as a short month name
         * and day. A null date shows as empty, and text that does not parse is shown unchanged.
         */
        private String formatDate(String dateString) {
            if (dateString == null) return "";

            try {
                SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                Date date = inputFormat.parse(dateString);
                return date != null ? dateFormat.format(date) : dateString;
            } catch (Exception e) {
                return dateString; // Return original string if parsing fails
            }
        }

        private void loadImageWithGlide(String imageUrl, ImageView imageView) {
            try {
                Log.d("BoardMediaAdapter", "Loading image from URL: " + imageUrl);
                // Load image with Glide
                Glide.with(itemView.getContext())
                    .load(imageUrl)
                    .placeholder(R.drawable.ic_photo)
                    .error(R.drawable.ic_photo)
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .timeout(10000) // 10 second timeout
                    .into(imageView);
                    
            } catch (Exception e) {
                Log.e("BoardMediaAdapter", "Error loading image: " + imageUrl, e);
                imageView.setImageResource(R.drawable.ic_photo);
            }
        }

        private String getBaseUrl() {
            // Base URL for the PTT Radio server
            return "https://ptt-server.example";
        }
        
        /**
         * Absolute http or https URLs pass through unchanged. Otherwise a leading slash is added
         * if missing, so "uploads/a.jpg" and "/uploads/a.jpg" both end up as the base URL followed
         * by "/uploads/a.jpg". Null or empty input gives null, which bind treats as no image.
         */
        private String getFullServerUrl(String relativePath) {
            if (relativePath == null || relativePath.isEmpty()) {
                return null;
            }
            
            // If already a full URL, return as-is
            if (relativePath.startsWith("http://") || relativePath.startsWith("https://")) {
                return relativePath;
            }
            
            // Otherwise prepend the base URL, adding a leading / if missing
            String baseUrl = getBaseUrl();
            if (!relativePath.startsWith("/")) {
                relativePath = "/" + relativePath;
            }
            
            return baseUrl + relativePath;
        }
    }
}
