package com.telnelor.models;

import com.google.gson.annotations.SerializedName;

/**
 * An album as shown by GalleryAlbumsAdapter. The group screens build it on the client from a
 * PhotoGallery (its id, display name, description, cover and photo count); the snake_case names
 * match the gallery JSON for when an album is read from the server directly.
 */
public class GalleryAlbum {

    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    @SerializedName("description")
    private String description;

    @SerializedName("image_count")
    private int imageCount;

    @SerializedName("cover_image_url")
    private String coverImageUrl;

    @SerializedName("created_at")
    private String createdAt;

    @SerializedName("creator_name")
    private String creatorName;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getImageCount() {
        return imageCount;
    }

    public void setImageCount(int imageCount) {
        this.imageCount = imageCount;
    }

    public String getCoverImageUrl() {
        return coverImageUrl;
    }

    public void setCoverImageUrl(String coverImageUrl) {
        this.coverImageUrl = coverImageUrl;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * Null for albums converted from a gallery, in which case the adapter hides the "by" line.
     */
    public String getCreatorName() {
        return creatorName;
    }
}
