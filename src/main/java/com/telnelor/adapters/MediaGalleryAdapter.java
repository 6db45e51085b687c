/*
 * Shows a list of BoardMedia items as gallery cells in a RecyclerView, with one cell per list
 * entry. The adapter holds the caller's list by reference, and updateMediaList swaps in a new list
 * and redraws every cell. Each holder binds its cell by lower-casing the file type. It then shows
 * one of three things: an image preview loaded through ImageLoader, a PDF placeholder, or a
 * generic file placeholder with a type label. Taps and long presses look up the item at the
 * holder's current adapter position and pass it to the click listener.
 */
package com.telnelor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telnelor.R;
import com.telnelor.models.BoardMedia;
import com.telnelor.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class MediaGalleryAdapter extends RecyclerView.Adapter<MediaGalleryAdapter.MediaViewHolder> {
    
    /**
     * Callback for taps and long presses; both methods receive the item and its adapter position
     * as they are at the moment of the gesture.
     */
    public interface OnMediaClickListener {
        void onMediaClick(BoardMedia media, int position);
        void onMediaLongClick(BoardMedia media, int position);
    }
    
    public interface OnMediaMoveListener {
        void onMediaMove(BoardMedia media, int position);
        boolean canMoveFiles();
    }
    
    public interface OnFolderDropListener {
        void onFileDroppedOnFolder(BoardMedia file, int folderId);
    }
    
    private Context context;
    private List<BoardMedia> mediaFiles;
    private OnMediaClickListener onMediaClickListener;
    private OnMediaMoveListener onMediaMoveListener;
    private OnFolderDropListener onFolderDropListener;
    
    /**
     * Stores the given list itself, not a copy, so the caller's later edits show after the next
     * notify; the list must not be null, because getItemCount calls size() on it.
     */
    public MediaGalleryAdapter(Context context, List<BoardMedia> mediaFiles) {
        this.context = context;
        this.mediaFiles = mediaFiles;
    }
    
    /**
     * Does the same as the other constructor with the arguments in the opposite order; both keep
     * the list by reference.
     */
    public MediaGalleryAdapter(List<BoardMedia> mediaFiles, Context context) {
        this.mediaFiles = mediaFiles;
        this.context = context;
    }
    
    public void setOnMediaClickListener(OnMediaClickListener listener) {
        this.onMediaClickListener = listener;
    }
    
    public void setOnMediaMoveListener(OnMediaMoveListener listener) {
        this.onMediaMoveListener = listener;
    }
    
    public void setOnFolderDropListener(OnFolderDropListener listener) {
        this.onFolderDropListener = listener;
    }
    
    // Filtering is not applied; the display is only refreshed
    public void filterList(String query, String fileType) {
        notifyDataSetChanged();
    }
    
    /**
     * Replaces the held list reference without copying it, then rebinds every visible cell, since
     * no finer change information is passed in.
     */
    public void updateMediaList(List<BoardMedia> mediaList) {
        this.mediaFiles = mediaList;
        notifyDataSetChanged();
    }
    
    public void exitSelectionMode() {
        notifyDataSetChanged();
    }
    
    public List<BoardMedia> getSelectedMedia() {
        return new ArrayList<>();
    }
    
    @Override
    public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_media_gallery, parent, false);
        return new MediaViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(MediaViewHolder holder, int position) {
        BoardMedia media = mediaFiles.get(position);
        holder.bind(media);
    }
    
    @Override
    public int getItemCount() {
        return mediaFiles.size();
    }
    
    /**
     * The holder is non-static, so its gesture handlers read the adapter's current list and
     * listener fields when the gesture happens, not when the cell was bound.
     */
    class MediaViewHolder extends RecyclerView.ViewHolder {
        private ImageView mediaImageView;
        private TextView mediaNameTextView;
        private TextView mediaTypeTextView;
        private ImageView mediaTypeIconImageView;
        private View overlayView;
        
        public MediaViewHolder(View itemView) {
            super(itemView);
            mediaImageView = itemView.findViewById(R.id.mediaImageView);
            mediaNameTextView = itemView.findViewById(R.id.mediaNameTextView);
            mediaTypeTextView = itemView.findViewById(R.id.mediaTypeTextView);
            mediaTypeIconImageView = itemView.findViewById(R.id.mediaTypeIconImageView);
            overlayView = itemView.findViewById(R.id.overlayView);
            
            itemView.setOnClickListener(v -> {
                // The position is read when the tap happens, so a cell that moved after binding
                // still reports its current item; NO_POSITION means the item was removed or a
                // layout is pending, and the tap is ignored.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && onMediaClickListener != null) {
                    onMediaClickListener.onMediaClick(mediaFiles.get(position), position);
                }
            });
            
            itemView.setOnLongClickListener(v -> {
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && onMediaClickListener != null) {
                    onMediaClickListener.onMediaLongClick(mediaFiles.get(position), position);
                    // Returning true consumes the long press, so the click handler does not also
                    // run; with no listener the method returns false and the system handles the
                    // press.
                    return true;
                }
                return false;
            });
        }
        
        /**
         * Fills a recycled cell from one item: the name is always set, then one of three branches
         * decides the preview image and whether the type overlay shows.
         */
        public void bind(BoardMedia media) {
            mediaNameTextView.setText(media.getFileName());
            
            // Determine file type and set appropriate icon/image
            String fileType = media.getFileType() != null ? media.getFileType().toLowerCase() : "";
            
            // The match is made on the lower-cased type, so "JPG" and "jpg" both take the image
            // branch; a null type has become an empty string and falls to the generic branch.
            if (isImageType(fileType)) {
                // Load image preview
                ImageLoader.loadImage(context, 
                    media.getFileUrl(),
                    mediaImageView
                );
                // Every branch sets all three overlay views explicitly, because holders are
                // recycled and would otherwise keep the visibility left by a previous item.
                overlayView.setVisibility(View.GONE);
                mediaTypeIconImageView.setVisibility(View.GONE);
                mediaTypeTextView.setVisibility(View.GONE);
            } else if (fileType.equals("pdf")) {
                mediaImageView.setImageResource(R.drawable.ic_pdf_large);
                overlayView.setVisibility(View.VISIBLE);
                mediaTypeIconImageView.setVisibility(View.VISIBLE);
                mediaTypeTextView.setVisibility(View.VISIBLE);
                mediaTypeIconImageView.setImageResource(R.drawable.ic_pdf);
                mediaTypeTextView.setText("PDF Document");
            } else {
                mediaImageView.setImageResource(R.drawable.ic_file_large);
                overlayView.setVisibility(View.VISIBLE);
                mediaTypeIconImageView.setVisibility(View.VISIBLE);
                mediaTypeTextView.setVisibility(View.VISIBLE);
                mediaTypeIconImageView.setImageResource(R.drawable.ic_file);
                // Example: type "docx" shows "DOCX File"; an empty type shows " File" with a
                // leading space.
                mediaTypeTextView.setText(fileType.toUpperCase() + " File");
            }
        }
        
        /**
         * Expects an already lower-cased string; exactly six raster extensions count as images.
         */
        private boolean isImageType(String fileType) {
            return fileType.equals("jpg") || fileType.equals("jpeg") || 
                   fileType.equals("png") || fileType.equals("gif") || 
                   fileType.equals("webp") || fileType.equals("bmp");
        }
    }
}
