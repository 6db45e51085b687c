package com.telnelor.models;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

/**
 * Gson model of a file uploaded to a group board (GET board/media/{groupId}, groups/{id}/media,
 * board folders). Also rebuilt from the Room cache by CacheManager.
 *
 * fileType is the short type or extension ("pdf", "jpg", "image"...), mediaType the broad kind
 * ("image", "video", "audio", "file") and mimeType the MIME type, when the server knows it.
 */
public class BoardMedia {
    private static final String[] IMAGE_EXTENSIONS = {"jpg", "jpeg", "png", "gif", "webp", "bmp", "heic"};

    @SerializedName("id")
    private int id;

    /** The uploader's user id. */
    @SerializedName("user_id")
    private int userId;

    @SerializedName("username")
    private String username;

    @SerializedName("uploader_name")
    private String uploaderName;

    @SerializedName("file_name")
    private String fileName;

    /** Server-relative path of the stored file. */
    @SerializedName("file_path")
    private String filePath;

    @SerializedName("file_url")
    private String fileUrl;

    @SerializedName("thumbnail_url")
    private String thumbnailUrl;

    @SerializedName("file_type")
    private String fileType;

    @SerializedName("mime_type")
    private String mimeType;

    @SerializedName("media_type")
    private String mediaType;

    /** Size in bytes. */
    @SerializedName("file_size")
    private long fileSize;

    /** "yyyy-MM-dd HH:mm:ss" as sent by the server. */
    @SerializedName("uploaded_at")
    private String uploadedAt;

    public BoardMedia() {}

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public int getUserId() { return userId; }
    public void setUserId(int userId) { this.userId = userId; }

    public String getUsername() { return username; }

    public String getUploaderName() { return uploaderName; }
    public void setUploaderName(String uploaderName) { this.uploaderName = uploaderName; }

    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }

    public String getFilePath() { return filePath; }

    public String getFileUrl() { return fileUrl; }
    public void setFileUrl(String fileUrl) { this.fileUrl = fileUrl; }

    public String getThumbnailUrl() { return thumbnailUrl; }
    public void setThumbnailUrl(String thumbnailUrl) { this.thumbnailUrl = thumbnailUrl; }

    public String getFileType() { return fileType; }
    public String getMimeType() { return mimeType; }

    public String getMediaType() { return mediaType; }
    public void setMediaType(String mediaType) { this.mediaType = mediaType; }

    public long getFileSize() { return fileSize; }
    public void setFileSize(long fileSize) { this.fileSize = fileSize; }

    public String getUploadedAt() { return uploadedAt; }
    public void setUploadedAt(String uploadedAt) { this.uploadedAt = uploadedAt; }

    /**
     * Human-readable size: bytes below 1 KB, then KB, MB and GB with one decimal, e.g. 1536 gives
     * "1.5 KB".
     */
    public String getFormattedFileSize() {
        return formatFileSize(fileSize);
    }

    /**
     * True when any of the type hints says image: mediaType "image", a MIME type image/*, a
     * fileType of "image" or an image extension, or a file name with an image extension.
     */
    public boolean isImage() {
        if ("image".equalsIgnoreCase(mediaType)) return true;
        if (mimeType != null && mimeType.toLowerCase(Locale.US).startsWith("image/")) return true;
        if (fileType != null) {
            String type = fileType.toLowerCase(Locale.US);
            if (type.equals("image") || type.startsWith("image/") || isImageExtension(type)) return true;
        }
        return isImageExtension(extensionOf(fileName)) || isImageExtension(extensionOf(fileUrl));
    }

    static String formatFileSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        } else if (bytes < 1024L * 1024) {
            return String.format(Locale.getDefault(), "%.1f KB", bytes / 1024.0);
        } else if (bytes < 1024L * 1024 * 1024) {
            return String.format(Locale.getDefault(), "%.1f MB", bytes / (1024.0 * 1024.0));
        }
        return String.format(Locale.getDefault(), "%.1f GB", bytes / (1024.0 * 1024.0 * 1024.0));
    }

    /** Lower-case text after the last dot of the last path segment, or null when there is none. */
    static String extensionOf(String name) {
        if (name == null) return null;
        String clean = name;
        int query = clean.indexOf('?');
        if (query >= 0) clean = clean.substring(0, query);
        int slash = clean.lastIndexOf('/');
        if (slash >= 0) clean = clean.substring(slash + 1);
        int dot = clean.lastIndexOf('.');
        if (dot < 0 || dot == clean.length() - 1) return null;
        return clean.substring(dot + 1).toLowerCase(Locale.US);
    }

    private static boolean isImageExtension(String ext) {
        if (ext == null) return false;
        for (String candidate : IMAGE_EXTENSIONS) {
            if (candidate.equals(ext)) return true;
        }
        return false;
    }
}
