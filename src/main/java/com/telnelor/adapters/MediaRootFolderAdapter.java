/*
 * Lists MediaRootFolder entries as RecyclerView rows that show a name, a count and a description,
 * with text and icon colors taken from ThemeManager on every bind. The adapter keeps one list for
 * its whole life. The constructor stores the caller's list, or a new empty one if given null, and
 * updateFolders refills that same list in place before a full redraw. A row tap looks up the
 * folder at the holder's current adapter position and passes it to the click listener if one is
 * set.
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
import com.telnelor.models.MediaRootFolder;
import com.telnelor.utils.ThemeManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for displaying media root folders
 */
public class MediaRootFolderAdapter extends RecyclerView.Adapter<MediaRootFolderAdapter.RootFolderViewHolder> {
    
    /**
     * Used to inflate rows and to resolve theme colors and tint during bind.
     */
    private Context context;
    /**
     * Never null after construction; updateFolders clears and refills this same instance rather
     * than replacing it.
     */
    private List<MediaRootFolder> folders;
    private OnFolderClickListener onFolderClickListener;
    
    public interface OnFolderClickListener {
        void onFolderClick(MediaRootFolder folder);
    }
    
    public MediaRootFolderAdapter(Context context, List<MediaRootFolder> folders) {
        this.context = context;
        this.folders = folders != null ? folders : new ArrayList<>();
    }
    
    public void setOnFolderClickListener(OnFolderClickListener listener) {
        this.onFolderClickListener = listener;
    }
    
    @Override
    public RootFolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_media_root_folder, parent, false);
        return new RootFolderViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(RootFolderViewHolder holder, int position) {
        MediaRootFolder folder = folders.get(position);
        holder.bind(folder);
    }
    
    @Override
    public int getItemCount() {
        return folders.size();
    }
    
    /**
     * Clears and refills the list the adapter holds, so the list given to the constructor is
     * changed in place. Passing that same list here keeps its folders, since they are copied
     * before the clear.
     */
    public void updateFolders(List<MediaRootFolder> newFolders) {
        // Update the folders list
        List<MediaRootFolder> copy = newFolders != null ? new ArrayList<>(newFolders) : null;
        // When the argument is null nothing is added back, so updateFolders(null) leaves
        // getItemCount returning 0.
        folders.clear();
        if (copy != null) {
            folders.addAll(copy);
        }
        
        // Notify adapter of changes
        notifyDataSetChanged();
    }
    
    /**
     * Non-static so the click handler can read the adapter's current folder list and listener.
     */
    class RootFolderViewHolder extends RecyclerView.ViewHolder {
        private ImageView folderIcon;
        private TextView folderName;
        private TextView folderCount;
        private TextView folderDescription;
        
        public RootFolderViewHolder(View itemView) {
            super(itemView);
            folderIcon = itemView.findViewById(R.id.folderIcon);
            folderName = itemView.findViewById(R.id.folderName);
            folderCount = itemView.findViewById(R.id.folderCount);
            folderDescription = itemView.findViewById(R.id.folderDescription);
            
            itemView.setOnClickListener(v -> {
                if (onFolderClickListener != null) {
                    // The listener is checked before the position is read; a holder at
                    // NO_POSITION, because its item was removed or a layout is pending, ignores
                    // the tap.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        onFolderClickListener.onFolderClick(folders.get(position));
                    }
                }
            });
        }
        
        /**
         * Sets every text, color and icon on each bind, so a recycled row carries nothing over and
         * a theme change shows once the rows are rebound.
         */
        public void bind(MediaRootFolder folder) {
            // Set folder name
            folderName.setText(folder.getName());
            
            // Set file count
            String countText = folder.getDisplayCount();
            folderCount.setText(countText);
            
            // Set description
            folderDescription.setText(folder.getDescription());
            
            // Apply theme-aware colors
            folderName.setTextColor(ThemeManager.getTextPrimaryColor(context));
            folderCount.setTextColor(ThemeManager.getTextSecondaryColor(context));
            folderDescription.setTextColor(ThemeManager.getTextSecondaryColor(context));
            
            // Set folder icon based on folder type
            int iconResource = getIconResource(folder.getIconResource());
            // The icon name comes from the folder model as a string and is turned into a drawable
            // id by getIconResource.
            folderIcon.setImageResource(iconResource);
            
            // Apply theme-aware icon tint
            int iconTintColor = ThemeManager.getIconTintColor(context);
            // Tints the drawable that was just set; because it runs after setImageResource on each
            // bind, every icon gets the current theme tint.
            folderIcon.setColorFilter(iconTintColor);
        }
        
        /**
         * Switching on a String needs a non-null iconName, or Java throws NullPointerException;
         * "ic_folder" and any unknown name give the filled folder drawable. For example,
         * "ic_headset" gives the play-circle drawable.
         */
        private int getIconResource(String iconName) {
            switch (iconName) {
                case "ic_image":
                    return R.drawable.ic_image;
                case "ic_play_circle":
                    return R.drawable.ic_play_circle;
                case "ic_attach":
                    return R.drawable.ic_attach;
                case "ic_headset":
                    return R.drawable.ic_play_circle; // Use play_circle for audio
                case "ic_folder":
                default:
                    return R.drawable.ic_folder_filled;
            }
        }
        
        private int getFolderColor(MediaRootFolder.FolderType type) {
            switch (type) {
                case PICTURES:
                    return context.getResources().getColor(R.color.folder_pictures, null);
                case VIDEOS:
                    return context.getResources().getColor(R.color.folder_videos, null);
                case DOCUMENTS:
                    return context.getResources().getColor(R.color.folder_documents, null);
                case AUDIO:
                    return context.getResources().getColor(R.color.folder_audio, null);
                default:
                    return context.getResources().getColor(R.color.folder_other, null);
            }
        }
    }
}
