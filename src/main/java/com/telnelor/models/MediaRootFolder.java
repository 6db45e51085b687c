/*
 * Groups media feed items into five fixed category folders, each pairing a FolderType with a
 * display name, an icon resource name and a description. The static factories build one folder per
 * type, and getDefaultRootFolders returns all five in a fixed order. Callers test items with
 * shouldContainItem and fill a folder through addItem or setItems. Both of those mutators
 * recompute itemCount from the list size, which getDisplayCount then turns into a label.
 */
package com.telnelor.models;

import java.util.ArrayList;
import java.util.List;

/**
 * Model class for organizing media files in root folders
 */
public class MediaRootFolder {
    
    public enum FolderType {
        PICTURES,
        VIDEOS,
        DOCUMENTS,
        AUDIO,
        OTHER
    }
    
    /**
     * type drives shouldContainItem, so changing it through setType changes which items the folder
     * accepts but leaves items already added in place.
     */
    private FolderType type;
    private String name;
    private String iconResource;
    /**
     * Cached size of items, refreshed only by addItem and setItems. Changes made through the list
     * returned by getItems, or through setItemCount, are not synced back, so the two can differ.
     */
    private int itemCount;
    private String description;
    private List<MediaFeedItem> items;
    
    public MediaRootFolder(FolderType type, String name, String iconResource, String description) {
        this.type = type;
        this.name = name;
        this.iconResource = iconResource;
        this.description = description;
        this.itemCount = 0;
        this.items = new ArrayList<>();
    }
    
    // Factory methods for creating default folders
    public static MediaRootFolder createPicturesFolder() {
        return new MediaRootFolder(FolderType.PICTURES, 
            "Pictures", "ic_image", "Photos and images");
    }
    
    public static MediaRootFolder createVideosFolder() {
        return new MediaRootFolder(FolderType.VIDEOS, 
            "Videos", "ic_play_circle", "Video files");
    }
    
    public static MediaRootFolder createDocumentsFolder() {
        return new MediaRootFolder(FolderType.DOCUMENTS, 
            "Documents", "ic_attach", "PDF, Word, Excel files");
    }
    
    public static MediaRootFolder createAudioFolder() {
        return new MediaRootFolder(FolderType.AUDIO, 
            "Audio", "ic_headset", "Music and audio files");
    }
    
    public static MediaRootFolder createOtherFolder() {
        return new MediaRootFolder(FolderType.OTHER, 
            "Other Files", "ic_folder", "All other file types");
    }
    
    /**
     * Builds fresh instances on every call, in the order Pictures, Videos, Documents, Audio,
     * Other. Callers can therefore mutate the result without affecting later calls.
     */
    public static List<MediaRootFolder> getDefaultRootFolders() {
        List<MediaRootFolder> folders = new ArrayList<>();
        folders.add(createPicturesFolder());
        folders.add(createVideosFolder());
        folders.add(createDocumentsFolder());
        folders.add(createAudioFolder());
        folders.add(createOtherFolder());
        return folders;
    }
    
    public void addItem(MediaFeedItem item) {
        this.items.add(item);
        this.itemCount = this.items.size();
    }
    
    /**
     * A null argument becomes a new empty list, so items is never null afterwards. A non-null list
     * is stored as given, so later changes by the caller show up in getItems but not in itemCount.
     */
    public void setItems(List<MediaFeedItem> items) {
        this.items = items != null ? items : new ArrayList<>();
        this.itemCount = this.items.size();
    }
    
    public boolean shouldContainItem(MediaFeedItem item) {
        switch (type) {
            case PICTURES:
                return item.isImage();
            case VIDEOS:
                return item.isVideo();
            case DOCUMENTS:
                return item.isDocument();
            case AUDIO:
                return item.isAudio();
            // OTHER is the complement of the four predicates: it accepts an item only when none of
            // isImage, isVideo, isDocument or isAudio is true.
            case OTHER:
                return !item.isImage() && !item.isVideo() && !item.isDocument() && !item.isAudio();
            default:
                return false;
        }
    }
    
    // Getters and Setters
    public FolderType getType() { return type; }
    public void setType(FolderType type) { this.type = type; }
    
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    
    public String getIconResource() { return iconResource; }
    public void setIconResource(String iconResource) { this.iconResource = iconResource; }
    
    public int getItemCount() { return itemCount; }
    public void setItemCount(int itemCount) { this.itemCount = itemCount; }
    
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    
    public List<MediaFeedItem> getItems() { return items; }
    
    /**
     * Example: 0 gives "Empty", 1 gives "1 item", 12 gives "12 items".
     */
    public String getDisplayCount() {
        if (itemCount == 0) {
            return "Empty";
        } else if (itemCount == 1) {
            return "1 item";
        } else {
            return itemCount + " items";
        }
    }
}
