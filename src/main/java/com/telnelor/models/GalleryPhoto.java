package com.telnelor.models;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

/**
 * Gson model of a photo from photo_gallery.php (path "group/gallery/photos") and of the recent
 * photos from featured_content.php (path "group/recent-photos"). Size and dimensions are
 * optional: their display helpers return null when the server did not send them, which
 * GalleryPhotosAdapter uses to hide the metadata line.
 */
public class GalleryPhoto {

    @SerializedName("id")
    private int id;

    @SerializedName("file_url")
    private String fileUrl;

    @SerializedName("thumbnail_url")
    private String thumbnailUrl;

    @SerializedName("original_name")
    private String originalName;

    @SerializedName("caption")
    private String caption;

    /**
     * Size in bytes; 0 when unknown.
     */
    @SerializedName("file_size")
    private long fileSize;

    /**
     * Pixel size; 0 when unknown.
     */
    @SerializedName("width")
    private int width;

    @SerializedName("height")
    private int height;

    /**
     * Number of group pages that embed this photo.
     */
    @SerializedName("used_in_pages")
    private int usedInPages;

    public int getId() {
        return id;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getOriginalName() {
        return originalName;
    }

    public String getCaption() {
        return caption;
    }

    /**
     * True when the caption has any non-blank text.
     */
    public boolean hasCaption() {
        return caption != null && !caption.trim().isEmpty();
    }

    /**
     * Size in binary units with one decimal, e.g. 1536 gives "1.5 KB" and 2097152 gives
     * "2.0 MB"; sizes under 1 KB are plain bytes. Null when the size is unknown (0 or less).
     */
    public String getFormattedFileSize() {
        if (fileSize <= 0) {
            return null;
        }
        if (fileSize < 1024) {
            return fileSize + " B";
        } else if (fileSize < 1024L * 1024) {
            return String.format(Locale.getDefault(), "%.1f KB", fileSize / 1024.0);
        } else if (fileSize < 1024L * 1024 * 1024) {
            return String.format(Locale.getDefault(), "%.1f MB", fileSize / (1024.0 * 1024));
        } else {
            return String.format(Locale.getDefault(), "%.1f GB", fileSize / (1024.0 * 1024 * 1024));
        }
    }

    /**
     * "width × height" in pixels, e.g. "1920 × 1080", or null unless both are known.
     */
    public String getDimensions() {
        if (width <= 0 || height <= 0) {
            return null;
        }
        return width + " \u00d7 " + height;
    }

    public int getUsedInPages() {
        return usedInPages;
    }

    /**
     * True when at least one page uses the photo.
     */
    public boolean isUsedInPages() {
        return usedInPages > 0;
    }
}
