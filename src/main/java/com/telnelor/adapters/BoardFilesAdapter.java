/*
 * RecyclerView adapter that lists board media files, showing each one's name, formatted size,
 * uploader and a type icon chosen from its MIME type. Rows are filled through the ViewHolder's
 * bind method, and taps are forwarded to an optional OnFileClickListener. The whole list is
 * swapped at once by updateItems.
 */
package com.telnelor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telnelor.R;
import com.telnelor.models.BoardMedia;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Adapter for displaying files within a board folder
 */
public class BoardFilesAdapter extends RecyclerView.Adapter<BoardFilesAdapter.ViewHolder> {
    
    private Context context;
    /**
     * Kept by reference, not copied; it must be non-null because getItemCount calls size on it
     * directly.
     */
    private List<BoardMedia> files;
    /**
     * Optional; it is read at tap time, so a listener set after rows are bound still receives
     * clicks.
     */
    private OnFileClickListener clickListener;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
    
    public interface OnFileClickListener {
        void onFileClick(BoardMedia file);
    }
    
    public BoardFilesAdapter(Context context, List<BoardMedia> files) {
        this.context = context;
        this.files = files;
    }
    
    public void setOnFileClickListener(OnFileClickListener listener) {
        this.clickListener = listener;
    }
    
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_board_file, parent, false);
        return new ViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        BoardMedia file = files.get(position);
        holder.bind(file);
    }
    
    @Override
    public int getItemCount() {
        return files.size();
    }
    
    public void updateItems(List<BoardMedia> newFiles) {
        // Replaces the held list with the caller's list and redraws every row, since no per-item
        // change is computed.
        this.files = newFiles;
        notifyDataSetChanged();
    }
    
    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iconFile;
        TextView textFileName;
        TextView textFileInfo;
        TextView textUploader;
        
        ViewHolder(View itemView) {
            super(itemView);
            iconFile = itemView.findViewById(R.id.iconFile);
            textFileName = itemView.findViewById(R.id.textFileName);
            textFileInfo = itemView.findViewById(R.id.textFileInfo);
            textUploader = itemView.findViewById(R.id.textUploader);
        }
        
        void bind(BoardMedia file) {
            textFileName.setText(file.getFileName());
            textFileInfo.setText(file.getFormattedFileSize());
            // Prefixes a fixed label; a null username would show as the word null through string
            // concatenation.
            textUploader.setText("Uploaded by " + file.getUsername());
            
            // Set icon based on file type
            setFileIcon(file.getMimeType());
            
            // A new listener is attached on each bind because holders are recycled and must report
            // the file they currently show.
            itemView.setOnClickListener(v -> {
                if (clickListener != null) {
                    clickListener.onFileClick(file);
                }
            });
        }
        
        /**
         * Matches on the MIME type's top-level prefix; for example video/mp4 gets the image icon,
         * while application/pdf falls through to the attachment icon, as does a null type.
         */
        private void setFileIcon(String mimeType) {
            if (mimeType == null) {
                iconFile.setImageResource(R.drawable.ic_attach);
                return;
            }
            
            if (mimeType.startsWith("image/")) {
                iconFile.setImageResource(R.drawable.ic_photo);
            } else if (mimeType.startsWith("video/")) {
                iconFile.setImageResource(R.drawable.ic_image); // Use image icon for videos
            } else if (mimeType.startsWith("audio/")) {
                iconFile.setImageResource(R.drawable.ic_radio); // Use radio icon for audio
            } else {
                iconFile.setImageResource(R.drawable.ic_attach);
            }
        }
    }
}
