package com.telnelor.models;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a group photo gallery from photo_gallery.php (path "group/galleries"). A
 * gallery is created with a display_name and a gallery_name derived from it; the display helpers
 * turn the raw fields into the texts PhotoGalleryAdapter shows.
 */
public class PhotoGallery {

    @SerializedName("id")
    private int id;

    @SerializedName("gallery_name")
    private String galleryName;

    @SerializedName("display_name")
    private String displayName;

    @SerializedName("description")
    private String description;

    @SerializedName("cover_photo_url")
    private String coverPhotoUrl;

    @SerializedName("photo_count")
    private int photoCount;

    @SerializedName("is_public")
    private boolean isPublic;

    /**
     * Emoji chosen for the gallery, e.g. a camera; may be absent.
     */
    @SerializedName("icon")
    private String icon;

    /**
     * Whether the current user may edit or delete the gallery, as decided by the server.
     */
    @SerializedName("can_manage")
    private boolean canManage;

    @SerializedName("created_at")
    private String createdAt;

    public int getId() {
        return id;
    }

    /**
     * The display name; falls back to gallery_name, then to "Untitled Gallery", so it is never
     * null.
     */
    public String getDisplayName() {
        if (displayName != null && !displayName.trim().isEmpty()) {
            return displayName;
        }
        if (galleryName != null && !galleryName.trim().isEmpty()) {
            return galleryName;
        }
        return "Untitled Gallery";
    }

    public String getDescription() {
        return description;
    }

    public String getCoverPhotoUrl() {
        return coverPhotoUrl;
    }

    public int getPhotoCount() {
        return photoCount;
    }

    /**
     * "No photos", "1 photo" or e.g. "12 photos".
     */
    public String getFormattedPhotoCount() {
        if (photoCount <= 0) {
            return "No photos";
        }
        return photoCount + (photoCount == 1 ? " photo" : " photos");
    }

    /**
     * "Public" or "Private" after is_public.
     */
    public String getVisibilityText() {
        return isPublic ? "Public" : "Private";
    }

    /**
     * The gallery's emoji, or an empty string when it has none (never null).
     */
    public String getGalleryIcon() {
        return icon != null ? icon.trim() : "";
    }

    public boolean canManage() {
        return canManage;
    }

    /**
     * True when the gallery holds no photos.
     */
    public boolean isEmpty() {
        return photoCount <= 0;
    }

    public String getCreatedAt() {
        return createdAt;
    }
}
