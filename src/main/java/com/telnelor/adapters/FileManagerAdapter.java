/*
 * Shows a board's folders and media files in one RecyclerView, with folders always placed before
 * files. updateItems rebuilds a single mixed list, and the two view types pick a folder row or a
 * file row for each entry. Every tap, long-press and popup-menu choice is passed to one
 * OnFileManagerListener. Admin menus and long-press actions are available only when the adapter
 * was built in admin mode and the listener's canManageFolders or canManageFiles returns true.
 * Moving a file opens a picker that lists only the folders currently in this list.
 */
package com.telnelor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telnelor.R;
import com.telnelor.models.BoardFolder;
import com.telnelor.models.BoardMedia;
import com.telnelor.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class FileManagerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type values returned by getItemViewType and switched on in onCreateViewHolder; they
     * only need to be distinct.
     */
    private static final int TYPE_FOLDER = 0;
    private static final int TYPE_FILE = 1;

    private Context context;
    /**
     * Holds BoardFolder and BoardMedia objects, with all folders before all files after
     * updateItems. Both binding and the move-target picker depend on this list.
     */
    private List<Object> items; // Mix of BoardFolder and BoardMedia
    /**
     * Set only by the constructor. It gates the row menus and long-presses together with the
     * listener's permission checks.
     */
    private boolean isAdminMode = false;
    /**
     * A null listener hides both admin menus, makes long-presses return false, and turns taps into
     * no-ops.
     */
    private OnFileManagerListener listener;

    public interface OnFileManagerListener {
        void onFolderClick(BoardFolder folder);
        void onFolderLongClick(BoardFolder folder);
        void onFileClick(BoardMedia media);
        void onFileLongClick(BoardMedia media);
        void onCreateFolder(BoardFolder parentFolder);
        void onRenameFolder(BoardFolder folder);
        void onDeleteFolder(BoardFolder folder);
        void onRenameFile(BoardMedia media);
        void onDeleteFile(BoardMedia media);
        void onMoveFile(BoardMedia media, BoardFolder targetFolder);
        boolean canManageFolders();
        boolean canManageFiles();
    }

    public FileManagerAdapter(Context context, boolean isAdminMode) {
        this.context = context;
        this.items = new ArrayList<>();
        this.isAdminMode = isAdminMode;
    }

    public void setListener(OnFileManagerListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the whole contents rather than merging, so passing empty lists clears the view.
     * Each list must be non-null, because List.addAll throws on a null argument.
     */
    public void updateItems(List<BoardFolder> folders, List<BoardMedia> mediaFiles) {
        items.clear();

        // Add folders first
        items.addAll(folders);

        // Add media files second
        items.addAll(mediaFiles);

        // Rebinds every row, because no per-item change information is tracked.
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Any entry that is not a BoardFolder is treated as a file, so a BoardMedia, or any other
        // object, gets the file layout.
        Object item = items.get(position);
        if (item instanceof BoardFolder) {
            return TYPE_FOLDER;
        } else {
            return TYPE_FILE;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOLDER) {
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.item_folder, parent, false);
            return new FolderViewHolder(view);
        } else {
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.item_media_file, parent, false);
            return new FileViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object item = items.get(position);

        // Both the holder class and the item class are checked before casting. A mismatched pair
        // is left as it was instead of throwing ClassCastException.
        if (holder instanceof FolderViewHolder && item instanceof BoardFolder) {
            ((FolderViewHolder) holder).bind((BoardFolder) item);
        } else if (holder instanceof FileViewHolder && item instanceof BoardMedia) {
            ((FileViewHolder) holder).bind((BoardMedia) item);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class FolderViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconFolder;
        private ImageView iconMenu;
        private TextView textFolderName;
        private TextView textFileCount;

        public FolderViewHolder(View itemView) {
            super(itemView);
            iconFolder = itemView.findViewById(R.id.icon_folder);
            iconMenu = itemView.findViewById(R.id.icon_menu);
            textFolderName = itemView.findViewById(R.id.text_folder_name);
            textFileCount = itemView.findViewById(R.id.text_file_count);
        }

        public void bind(BoardFolder folder) {
            textFolderName.setText(folder.getFolderName());
            // The count is shown as a number followed by "items", for example 3 becomes "3 items",
            // with no singular form.
            textFileCount.setText(folder.getFileCount() + " items");

            // Set folder icon
            iconFolder.setImageResource(R.drawable.ic_folder);

            // Show/hide admin menu
            iconMenu.setVisibility(isAdminMode && listener != null && listener.canManageFolders()
                ? View.VISIBLE : View.GONE);

            itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onFolderClick(folder);
                }
            });

            // Returning true consumes the long-press only when the admin conditions hold.
            // Returning false lets the framework treat it as unhandled, so no long-press feedback
            // is given.
            itemView.setOnLongClickListener(v -> {
                if (listener != null && isAdminMode && listener.canManageFolders()) {
                    listener.onFolderLongClick(folder);
                    return true;
                }
                return false;
            });

            // Installed on every bind. When the icon is GONE it cannot be tapped, so the
            // permission check in the visibility line is what actually guards the menu.
            iconMenu.setOnClickListener(v -> showFolderMenu(v, folder));
        }

        /**
         * A new PopupMenu is built and inflated on each tap, anchored to the tapped icon.
         */
        private void showFolderMenu(View view, BoardFolder folder) {
            PopupMenu popup = new PopupMenu(context, view);
            popup.getMenuInflater().inflate(R.menu.menu_folder_actions, popup.getMenu());

            popup.setOnMenuItemClickListener(item -> {
                // The listener is read again when the item is chosen, so clearing it while the
                // menu is open makes every choice unhandled.
                if (listener == null) return false;

                int itemId = item.getItemId();
                if (itemId == R.id.action_rename_folder) {
                    listener.onRenameFolder(folder);
                    return true;
                } else if (itemId == R.id.action_delete_folder) {
                    listener.onDeleteFolder(folder);
                    return true;
                } else if (itemId == R.id.action_create_subfolder) {
                    // The tapped folder is passed as the parent of the new subfolder.
                    listener.onCreateFolder(folder);
                    return true;
                }
                return false;
            });

            popup.show();
        }
    }

    class FileViewHolder extends RecyclerView.ViewHolder {
        private ImageView imagePreview;
        private ImageView iconMenu;
        private TextView textFileName;
        private TextView textFileSize;
        private TextView textFileDate;

        public FileViewHolder(View itemView) {
            super(itemView);
            imagePreview = itemView.findViewById(R.id.image_preview);
            iconMenu = itemView.findViewById(R.id.icon_menu);
            textFileName = itemView.findViewById(R.id.text_file_name);
            textFileSize = itemView.findViewById(R.id.text_file_size);
            textFileDate = itemView.findViewById(R.id.text_file_date);
        }

        /**
         * Every field is rewritten on each bind, because holders are recycled between different
         * files.
         */
        public void bind(BoardMedia media) {
            textFileName.setText(media.getFileName());
            textFileSize.setText(formatFileSize(media.getFileSize()));
            textFileDate.setText(media.getUploadedAt());

            // Load preview if it's an image
            if (media.isImage()) {
                // Images get a remote preview. Every other file gets a local icon chosen from its
                // type, so a recycled holder always has its preview replaced.
                ImageLoader.loadImage(context, media.getFileUrl(), imagePreview);
            } else {
                // Show file type icon
                imagePreview.setImageResource(getFileTypeIcon(media.getFileType()));
            }

            // Show/hide admin menu
            iconMenu.setVisibility(isAdminMode && listener != null && listener.canManageFiles()
                ? View.VISIBLE : View.GONE);

            itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onFileClick(media);
                }
            });

            itemView.setOnLongClickListener(v -> {
                // Same rule as folder long-press, but checked against canManageFiles instead of
                // canManageFolders.
                if (listener != null && isAdminMode && listener.canManageFiles()) {
                    listener.onFileLongClick(media);
                    return true;
                }
                return false;
            });

            iconMenu.setOnClickListener(v -> showFileMenu(v, media));
        }

        /**
         * Built per tap, like the folder menu. Rename and delete go straight to the listener,
         * while move first asks for a target folder.
         */
        private void showFileMenu(View view, BoardMedia media) {
            PopupMenu popup = new PopupMenu(context, view);
            popup.getMenuInflater().inflate(R.menu.menu_file_actions, popup.getMenu());

            popup.setOnMenuItemClickListener(item -> {
                if (listener == null) return false;

                int itemId = item.getItemId();
                if (itemId == R.id.action_rename_file) {
                    listener.onRenameFile(media);
                    return true;
                } else if (itemId == R.id.action_delete_file) {
                    listener.onDeleteFile(media);
                    return true;
                } else if (itemId == R.id.action_move_file) {
                    // Move is not forwarded yet; the listener's onMoveFile is called only after a
                    // folder is picked in showMoveTargets.
                    showMoveTargets(media);
                    return true;
                }
                return false;
            });

            popup.show();
        }

        /**
         * Offers the folders listed with this file as move targets.
         */
        private void showMoveTargets(BoardMedia media) {
            // Targets come only from the folders in the current list, in display order. If the
            // list has no folders, the dialog opens with no choices.
            List<BoardFolder> folders = new ArrayList<>();
            for (Object item : items) {
                if (item instanceof BoardFolder) folders.add((BoardFolder) item);
            }
            String[] names = new String[folders.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = folders.get(i).getFolderName();
            }
            // The dialog's which index lines up with folders because names was filled in the same
            // order, so folders.get(which) is the chosen folder.
            new androidx.appcompat.app.AlertDialog.Builder(context)
                .setTitle("Move " + media.getFileName() + " to")
                .setItems(names, (dialog, which) -> listener.onMoveFile(media, folders.get(which)))
                .show();
        }

        /**
         * Uses 1024-based thresholds with one decimal place. For example, 1023 gives "1023 B",
         * 1536 gives "1.5 KB" (1536/1024), and 3145728 gives "3.0 MB". String.format uses the
         * default locale, so the decimal separator can be a comma.
         */
        private String formatFileSize(long bytes) {
            if (bytes < 1024) {
                return bytes + " B";
            } else if (bytes < 1024 * 1024) {
                return String.format("%.1f KB", bytes / 1024.0);
            } else if (bytes < 1024 * 1024 * 1024) {
                return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
            } else {
                return String.format("%.1f GB", bytes / (1024.0 * 1024.0 * 1024.0));
            }
        }

        /**
         * Maps an extension-like type string to a drawable, case-insensitively: "PDF" and "pdf"
         * both give the PDF icon. A null or unlisted type falls back to the generic file icon.
         */
        private int getFileTypeIcon(String fileType) {
            if (fileType == null) {
                return R.drawable.ic_file;
            }

            switch (fileType.toLowerCase()) {
                case "pdf":
                    return R.drawable.ic_file_pdf;
                case "doc":
                case "docx":
                    return R.drawable.ic_file_doc;
                case "zip":
                case "rar":
                case "7z":
                    return R.drawable.ic_file_archive;
                case "mp4":
                case "avi":
                case "mov":
                case "webm":
                    return R.drawable.ic_file_video;
                default:
                    return R.drawable.ic_file;
            }
        }
    }
}
