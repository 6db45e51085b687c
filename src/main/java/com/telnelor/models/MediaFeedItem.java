package com.telnelor.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One row of a board's media feed: either a folder or a file. Built on the client from a
 * BoardFolder or a BoardMedia (BoardEnhancedFragment), or from intent extras (PDFViewerActivity),
 * and passed between activities as a Parcelable (ImageGalleryActivity's "imageList").
 *
 * The item type of a file comes from the media's type hints (media type, MIME type, file type)
 * and otherwise from the file extension. An item made with the no-arg constructor has no stored
 * type; its type is worked out from the file name or path each time it is asked for.
 */
public class MediaFeedItem implements Parcelable {

    public enum ItemType {
        FOLDER,
        IMAGE,
        VIDEO,
        AUDIO,
        DOCUMENT,
        OTHER
    }

    private static final String[] SERVER_DATE_FORMATS = {
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss"
    };

    private static final String[] IMAGE_EXTENSIONS = {"jpg", "jpeg", "png", "gif", "webp", "bmp", "heic"};
    private static final String[] VIDEO_EXTENSIONS = {"mp4", "avi", "mov", "webm", "mkv", "3gp", "m4v", "wmv"};
    private static final String[] AUDIO_EXTENSIONS = {"mp3", "wav", "ogg", "m4a", "aac", "flac", "amr", "opus", "3gpp"};
    private static final String[] DOCUMENT_EXTENSIONS = {"pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx",
            "txt", "rtf", "csv", "odt", "ods", "odp"};

    private ItemType itemType;
    private int id;

    // File fields
    private String fileName;
    private String originalFileName;
    private String filePath;
    private String thumbnailUrl;
    private long fileSize;
    private Date uploadedAt;
    private String uploaderName;

    // Folder fields
    private String folderName;
    private String folderColor;
    private int fileCount;
    private int subfolderCount;

    public MediaFeedItem() {}

    /** A folder row; its date is the folder's creation time. */
    public MediaFeedItem(BoardFolder folder) {
        this.itemType = ItemType.FOLDER;
        this.id = folder.getId();
        this.folderName = folder.getFolderName();
        this.folderColor = folder.getFolderColor();
        this.fileCount = folder.getFileCount();
        this.subfolderCount = folder.getSubfolderCount();
        this.uploadedAt = folder.getCreatedAt();
    }

    /**
     * A file row. The path is the media's file URL, or its file path when there is no URL. The
     * uploader is the uploader name, or the username when that is missing.
     */
    public MediaFeedItem(BoardMedia media) {
        this.id = media.getId();
        this.fileName = media.getFileName();
        this.originalFileName = media.getFileName();
        this.filePath = notEmpty(media.getFileUrl()) ? media.getFileUrl() : media.getFilePath();
        this.thumbnailUrl = media.getThumbnailUrl();
        this.fileSize = media.getFileSize();
        this.uploadedAt = parseServerDate(media.getUploadedAt());
        this.uploaderName = notEmpty(media.getUploaderName()) ? media.getUploaderName() : media.getUsername();
        this.itemType = detectType(media.getMediaType(), media.getMimeType(), media.getFileType(),
                media.getFileName() != null ? media.getFileName() : this.filePath);
    }

    protected MediaFeedItem(Parcel in) {
        String type = in.readString();
        itemType = type != null ? ItemType.valueOf(type) : null;
        id = in.readInt();
        fileName = in.readString();
        originalFileName = in.readString();
        filePath = in.readString();
        thumbnailUrl = in.readString();
        fileSize = in.readLong();
        long time = in.readLong();
        uploadedAt = time != Long.MIN_VALUE ? new Date(time) : null;
        uploaderName = in.readString();
        folderName = in.readString();
        folderColor = in.readString();
        fileCount = in.readInt();
        subfolderCount = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(itemType != null ? itemType.name() : null);
        dest.writeInt(id);
        dest.writeString(fileName);
        dest.writeString(originalFileName);
        dest.writeString(filePath);
        dest.writeString(thumbnailUrl);
        dest.writeLong(fileSize);
        dest.writeLong(uploadedAt != null ? uploadedAt.getTime() : Long.MIN_VALUE);
        dest.writeString(uploaderName);
        dest.writeString(folderName);
        dest.writeString(folderColor);
        dest.writeInt(fileCount);
        dest.writeInt(subfolderCount);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MediaFeedItem> CREATOR = new Creator<MediaFeedItem>() {
        @Override
        public MediaFeedItem createFromParcel(Parcel in) {
            return new MediaFeedItem(in);
        }

        @Override
        public MediaFeedItem[] newArray(int size) {
            return new MediaFeedItem[size];
        }
    };

    /**
     * The stored type, or for items without one the type implied by the file name (then the
     * original name, then the path). Never null.
     */
    public ItemType getItemType() {
        if (itemType != null) {
            return itemType;
        }
        String name = notEmpty(fileName) ? fileName : notEmpty(originalFileName) ? originalFileName : filePath;
        return detectType(null, null, null, name);
    }

    public boolean isFolder() { return getItemType() == ItemType.FOLDER; }
    public boolean isImage() { return getItemType() == ItemType.IMAGE; }
    public boolean isVideo() { return getItemType() == ItemType.VIDEO; }
    public boolean isAudio() { return getItemType() == ItemType.AUDIO; }
    public boolean isDocument() { return getItemType() == ItemType.DOCUMENT; }

    public int getId() { return id; }

    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }

    public String getOriginalFileName() { return originalFileName; }
    public void setOriginalFileName(String originalFileName) { this.originalFileName = originalFileName; }

    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }

    public String getThumbnailUrl() { return thumbnailUrl; }

    /** Upload time for files, creation time for folders; null when unknown. */
    public Date getUploadedAt() { return uploadedAt; }

    public String getFolderName() { return folderName; }
    public String getFolderColor() { return folderColor; }
    public int getFileCount() { return fileCount; }
    public int getSubfolderCount() { return subfolderCount; }

    /**
     * Folder name for folders ("Folder" without one). For files the original name, else the file
     * name, else the last segment of the path, else "Untitled".
     */
    public String getDisplayTitle() {
        if (isFolder()) {
            return notEmpty(folderName) ? folderName : "Folder";
        }
        if (notEmpty(originalFileName)) return originalFileName;
        if (notEmpty(fileName)) return fileName;
        if (notEmpty(filePath)) {
            String path = filePath;
            int query = path.indexOf('?');
            if (query >= 0) path = path.substring(0, query);
            String last = path.substring(path.lastIndexOf('/') + 1);
            if (!last.isEmpty()) return last;
        }
        return "Untitled";
    }

    /** The uploader's name, or "Unknown". */
    public String getDisplayUser() {
        return notEmpty(uploaderName) ? uploaderName : "Unknown";
    }

    /**
     * Lower-case extension of the file name (then original name, then path), without the dot;
     * null for folders and names without one.
     */
    public String getFileExtension() {
        if (isFolder()) return null;
        String ext = BoardMedia.extensionOf(fileName);
        if (ext == null) ext = BoardMedia.extensionOf(originalFileName);
        if (ext == null) ext = BoardMedia.extensionOf(filePath);
        return ext;
    }

    /**
     * Size as "512 B", "1.5 KB", "3.2 MB"... For folders the content count instead, e.g.
     * "3 items" (files and subfolders together).
     */
    public String getFormattedFileSize() {
        if (isFolder()) {
            int total = fileCount + subfolderCount;
            return total == 1 ? "1 item" : total + " items";
        }
        return BoardMedia.formatFileSize(fileSize);
    }

    private static ItemType detectType(String mediaType, String mimeType, String fileType, String name) {
        if (mediaType != null) {
            switch (mediaType.toLowerCase(Locale.US)) {
                case "image":
                case "photo":
                case "gif":
                    return ItemType.IMAGE;
                case "video":
                    return ItemType.VIDEO;
                case "audio":
                    return ItemType.AUDIO;
                case "document":
                case "pdf":
                    return ItemType.DOCUMENT;
                default:
                    break;
            }
        }
        if (mimeType != null) {
            String mime = mimeType.toLowerCase(Locale.US);
            if (mime.startsWith("image/")) return ItemType.IMAGE;
            if (mime.startsWith("video/")) return ItemType.VIDEO;
            if (mime.startsWith("audio/")) return ItemType.AUDIO;
            if (mime.equals("application/pdf") || mime.startsWith("text/")
                    || mime.contains("msword") || mime.contains("officedocument")
                    || mime.contains("opendocument") || mime.contains("ms-excel")
                    || mime.contains("ms-powerpoint")) {
                return ItemType.DOCUMENT;
            }
        }
        if (fileType != null) {
            String type = fileType.toLowerCase(Locale.US);
            if (type.equals("image")) return ItemType.IMAGE;
            if (type.equals("video")) return ItemType.VIDEO;
            if (type.equals("audio")) return ItemType.AUDIO;
            if (type.equals("document")) return ItemType.DOCUMENT;
            ItemType byExt = typeOfExtension(type);
            if (byExt != ItemType.OTHER) return byExt;
        }
        return typeOfExtension(BoardMedia.extensionOf(name));
    }

    private static ItemType typeOfExtension(String ext) {
        if (ext == null) return ItemType.OTHER;
        if (contains(IMAGE_EXTENSIONS, ext)) return ItemType.IMAGE;
        if (contains(VIDEO_EXTENSIONS, ext)) return ItemType.VIDEO;
        if (contains(AUDIO_EXTENSIONS, ext)) return ItemType.AUDIO;
        if (contains(DOCUMENT_EXTENSIONS, ext)) return ItemType.DOCUMENT;
        return ItemType.OTHER;
    }

    private static boolean contains(String[] values, String value) {
        for (String candidate : values) {
            if (candidate.equals(value)) return true;
        }
        return false;
    }

    /** Reads the server's date text in the device time zone; null when absent or unreadable. */
    private static Date parseServerDate(String text) {
        if (!notEmpty(text)) return null;
        for (String pattern : SERVER_DATE_FORMATS) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(text);
            } catch (ParseException ignored) {
                // try the next pattern
            }
        }
        return null;
    }

    private static boolean notEmpty(String value) {
        return value != null && !value.isEmpty();
    }
}
