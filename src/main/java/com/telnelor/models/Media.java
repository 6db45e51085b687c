package com.telnelor.models;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a media file sent in a message, as MediaAdapter shows it in its Context mode.
 * type is "image", "video" or "audio"; url and thumbnail_url may be server-relative paths, which
 * the adapter completes.
 */
public class Media {

    @SerializedName("url")
    private String url;

    @SerializedName("thumbnail_url")
    private String thumbnailUrl;

    @SerializedName("type")
    private String type;

    /**
     * Size in bytes.
     */
    @SerializedName("file_size")
    private long fileSize;

    @SerializedName("sender_name")
    private String senderName;

    public String getUrl() {
        return url;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getType() {
        return type;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getSenderName() {
        return senderName;
    }
}
