package com.telnelor.models;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a media file of a group as GET groups/{id}/media lists it for MediaAdapter.
 * Paths are server-relative; MediaAdapter builds the full URL.
 */
public class GroupMedia {
    @SerializedName("file_path")
    private String filePath;

    @SerializedName("thumbnail_path")
    private String thumbnailPath;

    @SerializedName("original_name")
    private String originalName;

    /** Size in bytes. */
    @SerializedName("file_size")
    private long fileSize;

    /** "image", "video", "audio", ... */
    @SerializedName("media_type")
    private String mediaType;

    public GroupMedia() {}

    public String getFilePath() { return filePath; }
    public String getThumbnailPath() { return thumbnailPath; }
    public String getOriginalName() { return originalName; }
    public long getFileSize() { return fileSize; }
    public String getMediaType() { return mediaType; }
}
