/*
 * Feeds a RecyclerView with a list of media-feed entries and shows each one as a compact row.
 * Folders get an icon, item counts and upload time; image files get a Glide-loaded thumbnail, and
 * other files get a fixed icon. getItemViewType splits entries into folder and file types,
 * onCreateViewHolder picks the matching holder class, and onBindViewHolder passes the entry at
 * that position to that holder's bind method. The adapter keeps one list, which updateItems,
 * addItem and removeItem change in place, each followed by the matching notify call. Taps on a row
 * and on its options button go to two optional listeners, and relative paths are turned into full
 * URLs against one fixed base before loading.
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

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.telnelor.R;
import com.telnelor.models.MediaFeedItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MediaFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    
    /**
     * View-type codes returned by getItemViewType and checked by onCreateViewHolder; every entry
     * type other than FOLDER maps to TYPE_FILE.
     */
    private static final int TYPE_FOLDER = 0;
    private static final int TYPE_FILE = 1;
    
    private Context context;
    /**
     * The backing list. When the caller passes a non-null list, the constructor keeps that same
     * list object, so updateItems, addItem and removeItem also change the caller's list. Changes
     * made to it elsewhere appear on screen only after a notify call.
     */
    private List<MediaFeedItem> items;
    /**
     * One formatter shared by all holders, giving abbreviated month, two-digit day and 24-hour
     * time in the device's default locale.
     */
    private SimpleDateFormat dateFormat;
    
    // Listeners
    public interface OnItemClickListener {
        /**
         * Called with the entry bound to the row when the row is tapped.
         */
        void onItemClick(MediaFeedItem item);
    }
    
    public interface OnItemLongClickListener {
        /**
         * In the compact rows this fires from a tap on the options button; in holders built on
         * BaseViewHolder it fires from a long press on the row.
         */
        void onItemLongClick(MediaFeedItem item);
    }
    
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;
    
    public MediaFeedAdapter(Context context, List<MediaFeedItem> items) {
        this.context = context;
        // A null list becomes an empty one, so getItemCount and the update methods never see null.
        this.items = items != null ? items : new ArrayList<>();
        this.dateFormat = new SimpleDateFormat("MMM dd, HH:mm", Locale.getDefault());
    }
    
    /**
     * The setters can be called before or after binding, because the click lambdas read the
     * listener field when the click happens; passing null turns the callback off.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }
    
    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.onItemLongClickListener = listener;
    }
    
    @Override
    public int getItemViewType(int position) {
        // Only FOLDER entries get TYPE_FOLDER. Images, videos, audio, documents and any other type
        // share TYPE_FILE, and CompactFileViewHolder.bind tells them apart.
        MediaFeedItem item = items.get(position);
        if (item.getItemType() == MediaFeedItem.ItemType.FOLDER) {
            return TYPE_FOLDER;
        }
        return TYPE_FILE;
    }
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        
        if (viewType == TYPE_FOLDER) {
            // Both view types inflate the same compact layout; the type only chooses which holder
            // class binds it, so both holder classes look up the same view ids.
            View view = inflater.inflate(R.layout.item_media_feed_compact, parent, false);
            return new CompactFolderViewHolder(view);
        } else {
            // Use compact layout for all files (images, videos, etc.)
            View view = inflater.inflate(R.layout.item_media_feed_compact, parent, false);
            return new CompactFileViewHolder(view);
        }
    }
    
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MediaFeedItem item = items.get(position);
        
        // The holder's class, not the entry's type, selects the bind method. The two agree because
        // onCreateViewHolder built the holder from this position's view type.
        if (holder instanceof CompactFolderViewHolder) {
            ((CompactFolderViewHolder) holder).bind(item);
        } else if (holder instanceof CompactFileViewHolder) {
            ((CompactFileViewHolder) holder).bind(item);
        }
    }
    
    @Override
    public int getItemCount() {
        return items.size();
    }
    
    // Methods to update data
    public void updateItems(List<MediaFeedItem> newItems) {
        android.util.Log.d("MediaFeedAdapter", "updateItems called with " + (newItems != null ? newItems.size() : 0) + " items");
        
        android.util.Log.d("MediaFeedAdapter", "newItems object: " + newItems);
        android.util.Log.d("MediaFeedAdapter", "Current items size before clear: " + items.size());
        
        // Clearing and refilling the same list object keeps the reference shared with the
        // constructor's caller, instead of swapping in a new list.
        // Copy into a new list before clearing, so the caller's list is never shared
        java.util.List<MediaFeedItem> safeList = newItems != null ? new java.util.ArrayList<>(newItems) : null;
        items.clear();
        android.util.Log.d("MediaFeedAdapter", "Items cleared, size now: " + items.size());
        
        if (newItems != null) {
            android.util.Log.d("MediaFeedAdapter", "newItems size check: " + newItems.size());
            android.util.Log.d("MediaFeedAdapter", "About to add " + newItems.size() + " items using addAll()");
            
            android.util.Log.d("MediaFeedAdapter", "Created safe copy with " + safeList.size() + " items");
            this.items.addAll(safeList);
            
            android.util.Log.d("MediaFeedAdapter", "Added items using addAll(), size now: " + items.size());
        }
        
        android.util.Log.d("MediaFeedAdapter", "Final adapter size: " + items.size());
        // The whole list is redrawn, since no per-item change information is kept.
        notifyDataSetChanged();
    }
    
    public void addItem(MediaFeedItem item) {
        if (item != null) {
            // New entries go to index 0, and notifyItemInserted(0) lets the RecyclerView animate
            // the insert and shift the existing rows down; a null entry is ignored without any
            // notify.
            items.add(0, item); // Add to top
            notifyItemInserted(0);
        }
    }
    
    public void removeItem(int itemId) {
        // Linear scan that removes only the first entry whose id equals itemId and notifies its
        // old position. When nothing matches, neither the list nor the view changes. Breaking
        // right after the removal keeps the loop from running on the shifted indices.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == itemId) {
                items.remove(i);
                notifyItemRemoved(i);
                break;
            }
        }
    }
    
    // Helper method to construct full server URL from relative path
    private String getFullServerUrl(String relativePath) {
        // Null or empty paths give null; every caller checks for a non-empty value before calling.
        if (relativePath == null || relativePath.isEmpty()) {
            return null;
        }
        
        // Absolute http or https addresses pass through unchanged.
        if (relativePath.startsWith("http://") || relativePath.startsWith("https://")) {
            return relativePath;
        }
        
        String baseUrl = "https://media-server.example";
        // A missing leading slash is added so base and path join with exactly one separator:
        // "thumbs/a.jpg" and "/thumbs/a.jpg" both become the base followed by "/thumbs/a.jpg".
        if (!relativePath.startsWith("/")) {
            relativePath = "/" + relativePath;
        }
        
        return baseUrl + relativePath;
    }
    
    // Compact Folder ViewHolder
    class CompactFolderViewHolder extends RecyclerView.ViewHolder {
        ImageView fileIcon;
        TextView fileName, fileSize, fileDate;
        ImageView moreOptions;
        
        public CompactFolderViewHolder(View itemView) {
            super(itemView);
            fileIcon = itemView.findViewById(R.id.fileIcon);
            fileName = itemView.findViewById(R.id.fileName);
            fileSize = itemView.findViewById(R.id.fileSize);
            fileDate = itemView.findViewById(R.id.fileDate);
            moreOptions = itemView.findViewById(R.id.moreOptions);
        }
        
        public void bind(MediaFeedItem item) {
            // Set folder icon
            fileIcon.setImageResource(R.drawable.ic_folder);
            
            // Set folder name
            fileName.setText(item.getFolderName() != null ? item.getFolderName() : "Folder");
            
            // Set item count as "size"
            String itemCount = "";
            // Examples: 3 files and 2 subfolders give "3 files, 2 folders"; 0 files and 2
            // subfolders give "0 files, 2 folders"; 1 file alone gives "1 files". Only when
            // neither count is positive does the row say "Empty".
            if (item.getFileCount() > 0 || item.getSubfolderCount() > 0) {
                itemCount = item.getFileCount() + " files";
                if (item.getSubfolderCount() > 0) {
                    itemCount += ", " + item.getSubfolderCount() + " folders";
                }
            } else {
                itemCount = "Empty";
            }
            fileSize.setText(itemCount);
            
            // Set date
            if (item.getUploadedAt() != null) {
                fileDate.setText(dateFormat.format(item.getUploadedAt()));
            } else {
                // Clearing the text keeps a recycled row from showing the previous entry's date.
                fileDate.setText("");
            }
            
            // Set click listener
            itemView.setOnClickListener(v -> {
                // The listeners are replaced on every bind, so a recycled row always reports the
                // entry it currently shows.
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(item);
                }
            });
            
            // Set more options listener
            moreOptions.setOnClickListener(v -> {
                // The options button reports through the long-click listener; compact rows set no
                // long-press handler.
                if (onItemLongClickListener != null) {
                    onItemLongClickListener.onItemLongClick(item);
                }
            });
        }
    }
    
    // Compact File ViewHolder
    class CompactFileViewHolder extends RecyclerView.ViewHolder {
        ImageView fileIcon;
        TextView fileName, fileSize, fileDate;
        ImageView moreOptions;
        
        public CompactFileViewHolder(View itemView) {
            super(itemView);
            fileIcon = itemView.findViewById(R.id.fileIcon);
            fileName = itemView.findViewById(R.id.fileName);
            fileSize = itemView.findViewById(R.id.fileSize);
            fileDate = itemView.findViewById(R.id.fileDate);
            moreOptions = itemView.findViewById(R.id.moreOptions);
        }
        
        public void bind(MediaFeedItem item) {
            // Handle different file types with appropriate icons and thumbnails
            if (item.getItemType() == MediaFeedItem.ItemType.IMAGE) {
                // For images: Use thumbnail if available, otherwise load from filePath
                String thumbnailUrl = item.getThumbnailUrl();
                String filePath = item.getFilePath();
                
                // For images, a non-empty thumbnail URL wins over the file path, and both go
                // through getFullServerUrl. Glide shows the image drawable while loading and on
                // failure, cropped to fill the icon.
                if (thumbnailUrl != null && !thumbnailUrl.isEmpty()) {
                    // Use thumbnail
                    String fullThumbnailUrl = getFullServerUrl(thumbnailUrl);
                    android.util.Log.d("MediaFeedAdapter", "Loading thumbnail from URL: " + fullThumbnailUrl + " (original: " + thumbnailUrl + ")");
                    System.out.println("=== MediaFeedAdapter CompactFileViewHolder: Loading thumbnail from URL: " + fullThumbnailUrl + " ===");
                    // DiskCacheStrategy.ALL keeps both the downloaded original and the resized
                    // result in Glide's disk cache.
                    Glide.with(context)
                        .load(fullThumbnailUrl)
                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.ic_image)
                        .error(R.drawable.ic_image)
                        .centerCrop()
                        .into(fileIcon);
                } else if (filePath != null && !filePath.isEmpty()) {
                    // Fallback: load from filePath
                    String fullUrl = getFullServerUrl(filePath);
                    android.util.Log.d("MediaFeedAdapter", "Loading image from filePath: " + fullUrl + " (original: " + filePath + ")");
                    System.out.println("=== MediaFeedAdapter CompactFileViewHolder: Loading image from filePath: " + fullUrl + " ===");
                    Glide.with(context)
                        .load(fullUrl)
                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.ic_image)
                        .error(R.drawable.ic_image)
                        .centerCrop()
                        .into(fileIcon);
                } else {
                    // No URL available, use placeholder
                    Glide.with(context).clear(fileIcon);
                    // The clear above cancels any load still pending for this holder's previous
                    // entry, which could otherwise finish later and replace this placeholder.
                    fileIcon.setImageResource(R.drawable.ic_image);
                }
            } else {
                // For other file types, use generic icons
                Glide.with(context).clear(fileIcon);
                // The Glide clear above matters on recycled rows: a thumbnail request started for
                // an earlier image entry could otherwise land here after the icon is set. VIDEO
                // and AUDIO share the play icon, and every other type gets the attach icon.
                switch (item.getItemType()) {
                    case VIDEO:
                        fileIcon.setImageResource(R.drawable.ic_play_circle);
                        break;
                    case AUDIO:
                        fileIcon.setImageResource(R.drawable.ic_play_circle);
                        break;
                    default:
                        fileIcon.setImageResource(R.drawable.ic_attach);
                        break;
                }
            }
            
            final MediaFeedItem finalItem = item;
            
            // Set filename
            fileName.setText(item.getFileName());
            
            // Set formatted file size
            fileSize.setText(item.getFormattedFileSize());
            
            // Set empty date for compact look
            fileDate.setText("");
            
            // Set click listener - use local final copy
            itemView.setOnClickListener(v -> {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(finalItem);
                }
            });
            
            // Set more options listener - use local final copy
            moreOptions.setOnClickListener(v -> {
                if (onItemLongClickListener != null) {
                    onItemLongClickListener.onItemLongClick(finalItem);
                }
            });
        }
    }
    
    // Base ViewHolder with common elements
    abstract class BaseViewHolder extends RecyclerView.ViewHolder {
        /**
         * Views shared by the richer layouts; each subclass calls bindCommon first and then fills
         * its own preview views.
         */
        TextView titleText, userText, timeText;
        ImageView userAvatar;
        
        public BaseViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.titleText);
            userText = itemView.findViewById(R.id.userText);
            timeText = itemView.findViewById(R.id.timeText);
            userAvatar = itemView.findViewById(R.id.userAvatar);
        }
        
        protected void bindCommon(MediaFeedItem item) {
            // Set title
            titleText.setText(item.getDisplayTitle());
            
            // Set user info
            userText.setText(item.getDisplayUser());
            
            // Set time
            if (item.getUploadedAt() != null) {
                timeText.setText(dateFormat.format(item.getUploadedAt()));
            } else {
                timeText.setText("");
            }
            
            // Set click listeners
            itemView.setOnClickListener(v -> {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(item);
                }
            });
            
            // Returning true only when a listener exists marks the long press as handled. With no
            // listener it returns false, so the press is not consumed and the view's normal
            // handling continues.
            itemView.setOnLongClickListener(v -> {
                if (onItemLongClickListener != null) {
                    onItemLongClickListener.onItemLongClick(item);
                    return true;
                }
                return false;
            });
        }
    }
    
    // Folder ViewHolder
    class FolderViewHolder extends BaseViewHolder {
        ImageView folderIcon;
        TextView folderInfo;
        
        public FolderViewHolder(View itemView) {
            super(itemView);
            folderIcon = itemView.findViewById(R.id.folderIcon);
            folderInfo = itemView.findViewById(R.id.folderInfo);
        }
        
        public void bind(MediaFeedItem item) {
            bindCommon(item);
            
            // Create folder icon with color
            setupFolderIcon(item);
            
            // Set folder info
            String info = "";
            // Singular and plural are chosen per count: 1 file and 3 subfolders give "1 file, 3
            // folders", and 0 files with 1 subfolder give "1 folder". The comma is added only
            // after a non-empty file part, and when neither count is positive the text becomes
            // "Empty folder".
            if (item.getFileCount() > 0) {
                info += item.getFileCount() + (item.getFileCount() == 1 ? " file" : " files");
            }
            if (item.getSubfolderCount() > 0) {
                if (!info.isEmpty()) info += ", ";
                info += item.getSubfolderCount() + (item.getSubfolderCount() == 1 ? " folder" : " folders");
            }
            if (info.isEmpty()) {
                info = "Empty folder";
            }
            folderInfo.setText(info);
        }
        
        private void setupFolderIcon(MediaFeedItem item) {
            // Create rounded background
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.RECTANGLE);
            // GradientDrawable takes the corner radius in pixels, so the rounding looks smaller on
            // denser screens.
            drawable.setCornerRadius(16);
            
            // Set folder color or default
            String colorStr = item.getFolderColor();
            // A null or empty color falls back to the default blue. A string Color.parseColor
            // rejects, such as malformed hex, throws IllegalArgumentException, and the catch below
            // applies the same blue.
            if (colorStr == null || colorStr.isEmpty()) {
                colorStr = "#1976D2"; // Default blue
            }
            
            try {
                int color = Color.parseColor(colorStr);
                drawable.setColor(color);
            } catch (IllegalArgumentException e) {
                drawable.setColor(Color.parseColor("#1976D2")); // Fallback blue
            }
            
            folderIcon.setBackground(drawable);
            folderIcon.setImageResource(R.drawable.ic_folder_filled);
            // The icon is tinted opaque white (ARGB 0xFFFFFFFF) so it stands out against the
            // colored background.
            folderIcon.setColorFilter(0xFFFFFFFF); // White icon
        }
    }
    
    // Image ViewHolder
    class ImageViewHolder extends BaseViewHolder {
        ImageView imagePreview;
        TextView fileSizeText;
        
        public ImageViewHolder(View itemView) {
            super(itemView);
            imagePreview = itemView.findViewById(R.id.imagePreview);
            fileSizeText = itemView.findViewById(R.id.fileSizeText);
        }
        
        public void bind(MediaFeedItem item) {
            bindCommon(item);
            
            // Load image preview - prioritize thumbnailUrl
            if (item.getThumbnailUrl() != null && !item.getThumbnailUrl().isEmpty()) {
                String thumbnailUrl = getFullServerUrl(item.getThumbnailUrl());
                android.util.Log.d("MediaFeedAdapter", "Loading image thumbnail: " + thumbnailUrl + " (original: " + item.getThumbnailUrl() + ")");
                System.out.println("=== MediaFeedAdapter: Loading IMAGE thumbnail: " + thumbnailUrl + " ===");
                Glide.with(context)
                    .load(thumbnailUrl)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.ic_image)
                    .error(R.drawable.ic_media_error)
                    .into(imagePreview);
            } else if (item.getFilePath() != null && !item.getFilePath().isEmpty()) {
                // Fallback: load from filePath
                String filePath = getFullServerUrl(item.getFilePath());
                android.util.Log.d("MediaFeedAdapter", "Loading image from filePath: " + filePath + " (original: " + item.getFilePath() + ")");
                Glide.with(context)
                    .load(filePath)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.ic_image)
                    .error(R.drawable.ic_media_error)
                    .into(imagePreview);
            } else {
                // No URL available, use placeholder
                Glide.with(context).clear(imagePreview);
                imagePreview.setImageResource(R.drawable.ic_image);
            }
            
            fileSizeText.setText(item.getFormattedFileSize());
        }
    }
    
    // Video ViewHolder
    class VideoViewHolder extends BaseViewHolder {
        ImageView videoThumbnail, playIcon;
        TextView durationText, fileSizeText;
        
        public VideoViewHolder(View itemView) {
            super(itemView);
            videoThumbnail = itemView.findViewById(R.id.videoThumbnail);
            playIcon = itemView.findViewById(R.id.playIcon);
            durationText = itemView.findViewById(R.id.durationText);
            fileSizeText = itemView.findViewById(R.id.fileSizeText);
        }
        
        public void bind(MediaFeedItem item) {
            bindCommon(item);
            
            // Load video thumbnail
            if (item.getThumbnailUrl() != null && !item.getThumbnailUrl().isEmpty()) {
                String thumbnailUrl = getFullServerUrl(item.getThumbnailUrl());
                android.util.Log.d("MediaFeedAdapter", "Loading video thumbnail: " + thumbnailUrl + " (original: " + item.getThumbnailUrl() + ")");
                System.out.println("=== MediaFeedAdapter: Loading VIDEO thumbnail: " + thumbnailUrl + " ===");
                Glide.with(context)
                    .load(thumbnailUrl)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.ic_play_circle)
                    .error(R.drawable.ic_media_error)
                    .into(videoThumbnail);
            } else {
                // No thumbnail available, use play icon
                Glide.with(context).clear(videoThumbnail);
                videoThumbnail.setImageResource(R.drawable.ic_play_circle);
            }
            
            fileSizeText.setText(item.getFormattedFileSize());
        }
    }
    
    // Audio ViewHolder
    class AudioViewHolder extends BaseViewHolder {
        ImageView audioIcon;
        TextView durationText, fileSizeText;
        
        public AudioViewHolder(View itemView) {
            super(itemView);
            audioIcon = itemView.findViewById(R.id.audioIcon);
            durationText = itemView.findViewById(R.id.durationText);
            fileSizeText = itemView.findViewById(R.id.fileSizeText);
        }
        
        public void bind(MediaFeedItem item) {
            bindCommon(item);
            
            // Use audio icon
            audioIcon.setImageResource(R.drawable.ic_play_circle);
            
            fileSizeText.setText(item.getFormattedFileSize());
        }
    }
    
    // Document ViewHolder
    class DocumentViewHolder extends BaseViewHolder {
        ImageView documentIcon;
        TextView fileExtension, fileSizeText;
        
        public DocumentViewHolder(View itemView) {
            super(itemView);
            documentIcon = itemView.findViewById(R.id.documentIcon);
            fileExtension = itemView.findViewById(R.id.fileExtension);
            fileSizeText = itemView.findViewById(R.id.fileSizeText);
        }
        
        public void bind(MediaFeedItem item) {
            bindCommon(item);
            
            // Set file extension
            if (item.getFileExtension() != null && !item.getFileExtension().isEmpty()) {
                // Shown uppercased, so "pdf" becomes "PDF"; a null or empty extension hides the
                // label with GONE so it takes no space.
                fileExtension.setText(item.getFileExtension().toUpperCase());
                fileExtension.setVisibility(View.VISIBLE);
            } else {
                fileExtension.setVisibility(View.GONE);
            }
            
            // Set appropriate icon based on file type
            setDocumentIcon(item);
            
            fileSizeText.setText(item.getFormattedFileSize());
        }
        
        private void setDocumentIcon(MediaFeedItem item) {
            String ext = item.getFileExtension();
            if (ext != null) {
                // Lowercasing first lets "PDF" or "Docx" match. String.matches needs the whole
                // string to match, so "pdf" matches but "pdf.bak" does not. Every branch,
                // including the null case, sets the attach drawable.
                ext = ext.toLowerCase();
                if (ext.matches("pdf")) {
                    documentIcon.setImageResource(R.drawable.ic_attach);
                } else if (ext.matches("doc|docx")) {
                    documentIcon.setImageResource(R.drawable.ic_attach);
                } else if (ext.matches("xls|xlsx")) {
                    documentIcon.setImageResource(R.drawable.ic_attach);
                } else if (ext.matches("zip|rar|7z")) {
                    documentIcon.setImageResource(R.drawable.ic_attach);
                } else {
                    documentIcon.setImageResource(R.drawable.ic_attach);
                }
            } else {
                documentIcon.setImageResource(R.drawable.ic_attach);
            }
        }
    }
}
