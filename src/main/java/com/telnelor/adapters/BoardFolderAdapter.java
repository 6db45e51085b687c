/*
 * RecyclerView adapter for board folders that renders each folder's name, a summary of its file
 * and subfolder counts, an optional creation date and a coloured icon. It keeps one mutable list
 * that updateFolders, addFolder, removeFolder and updateFolder edit in place. Each edit is
 * followed by the matching RecyclerView notify call so the row animations line up with the data.
 * Taps and long presses on a row are passed to two optional listeners.
 */
package com.telnelor.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telnelor.R;
import com.telnelor.models.BoardFolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BoardFolderAdapter extends RecyclerView.Adapter<BoardFolderAdapter.FolderViewHolder> {
    
    private Context context;
    /**
     * Never null, because the constructor substitutes an empty list. When a list is passed in, the
     * adapter holds the caller's own list, so the edits below also change that list.
     */
    private List<BoardFolder> folders;
    private OnFolderClickListener onFolderClickListener;
    private OnFolderLongClickListener onFolderLongClickListener;
    /**
     * Month abbreviation, two-digit day and four-digit year, using the device's default locale.
     */
    private SimpleDateFormat dateFormat;
    
    public interface OnFolderClickListener {
        void onFolderClick(BoardFolder folder);
    }
    
    public interface OnFolderLongClickListener {
        void onFolderLongClick(BoardFolder folder);
    }
    
    public BoardFolderAdapter(Context context, List<BoardFolder> folders) {
        this.context = context;
        this.folders = folders != null ? folders : new ArrayList<>();
        this.dateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
    }
    
    public void setOnFolderClickListener(OnFolderClickListener listener) {
        this.onFolderClickListener = listener;
    }
    
    public void setOnFolderLongClickListener(OnFolderLongClickListener listener) {
        this.onFolderLongClickListener = listener;
    }
    
    @NonNull
    @Override
    public FolderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_board_folder, parent, false);
        return new FolderViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(@NonNull FolderViewHolder holder, int position) {
        BoardFolder folder = folders.get(position);
        holder.bind(folder);
    }
    
    @Override
    public int getItemCount() {
        return folders.size();
    }
    
    public void updateFolders(List<BoardFolder> newFolders) {
        // Clears and then copies, so passing the same list instance this adapter holds leaves it
        // empty; a null argument also leaves it empty.
        folders.clear();
        if (newFolders != null) {
            folders.addAll(newFolders);
        }
        notifyDataSetChanged();
    }
    
    public void addFolder(BoardFolder folder) {
        if (folder != null) {
            // New folders go to the top, and notifyItemInserted(0) animates just that row.
            folders.add(0, folder);
            notifyItemInserted(0);
        }
    }
    
    /**
     * Removes the first folder whose id matches; if none matches, nothing changes and no
     * notification is sent.
     */
    public void removeFolder(int folderId) {
        for (int i = 0; i < folders.size(); i++) {
            if (folders.get(i).getId() == folderId) {
                folders.remove(i);
                notifyItemRemoved(i);
                break;
            }
        }
    }
    
    /**
     * Replaces the first folder with the same id and refreshes that row, and an unknown id is
     * ignored. A null argument fails on the first id comparison when the list has any folders.
     */
    public void updateFolder(BoardFolder updatedFolder) {
        for (int i = 0; i < folders.size(); i++) {
            if (folders.get(i).getId() == updatedFolder.getId()) {
                folders.set(i, updatedFolder);
                notifyItemChanged(i);
                break;
            }
        }
    }
    
    class FolderViewHolder extends RecyclerView.ViewHolder {
        private ImageView folderIcon;
        private TextView folderName;
        private TextView folderInfo;
        private TextView dateCreated;
        private View folderContainer;
        
        public FolderViewHolder(@NonNull View itemView) {
            super(itemView);
            
            folderIcon = itemView.findViewById(R.id.folderIcon);
            folderName = itemView.findViewById(R.id.folderName);
            folderInfo = itemView.findViewById(R.id.folderInfo);
            dateCreated = itemView.findViewById(R.id.dateCreated);
            folderContainer = itemView.findViewById(R.id.folderContainer);
        }
        
        public void bind(BoardFolder folder) {
            // Set folder name
            folderName.setText(folder.getFolderName());
            
            // Set folder info (file count and subfolder count)
            String infoText = "";
            if (folder.getFileCount() > 0) {
                infoText += folder.getFileCount() + (folder.getFileCount() == 1 ? " file" : " files");
            }
            if (folder.getSubfolderCount() > 0) {
                if (!infoText.isEmpty()) infoText += ", ";
                infoText += folder.getSubfolderCount() + (folder.getSubfolderCount() == 1 ? " folder" : " folders");
            }
            if (infoText.isEmpty()) {
                infoText = "Empty folder";
            }
            folderInfo.setText(infoText);
            
            // Set creation date
            if (folder.getCreatedAt() != null) {
                dateCreated.setText(dateFormat.format(folder.getCreatedAt()));
                dateCreated.setVisibility(View.VISIBLE);
            } else {
                dateCreated.setVisibility(View.GONE);
            }
            
            // Set folder icon background color and icon
            setupFolderIcon(folder);
            
            // Set click listeners
            itemView.setOnClickListener(v -> {
                if (onFolderClickListener != null) {
                    onFolderClickListener.onFolderClick(folder);
                }
            });
            
            // Returns true only when a listener handled the press; otherwise the event is not
            // consumed and the view's normal handling continues.
            itemView.setOnLongClickListener(v -> {
                if (onFolderLongClickListener != null) {
                    onFolderLongClickListener.onFolderLongClick(folder);
                    return true;
                }
                return false;
            });
        }
        
        private void setupFolderIcon(BoardFolder folder) {
            // Create rounded background with folder color
            GradientDrawable background = new GradientDrawable();
            background.setShape(GradientDrawable.RECTANGLE);
            // The radius is in pixels, so the rounding looks smaller on denser screens.
            background.setCornerRadius(16f);
            
            String color = folder.getFolderColor();
            // A null or empty colour falls back to the default blue.
            if (color == null || color.isEmpty()) {
                color = "#1976D2"; // Default blue
            }
            
            try {
                background.setColor(Color.parseColor(color));
            } catch (IllegalArgumentException e) {
                background.setColor(Color.parseColor("#1976D2")); // Fallback to default
            }
            
            folderIcon.setBackground(background);
            
            // Set different icons based on folder content
            if (folder.hasSubfolders()) {
                folderIcon.setImageResource(R.drawable.ic_folder_multiple);
            } else if (folder.hasFiles()) {
                folderIcon.setImageResource(R.drawable.ic_folder_filled);
            } else {
                folderIcon.setImageResource(R.drawable.ic_folder_outline);
            }
            
            // Set icon color to white
            folderIcon.setColorFilter(Color.WHITE);
        }
    }
}
