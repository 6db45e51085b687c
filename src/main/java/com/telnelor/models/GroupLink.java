package com.telnelor.models;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a link pinned to a group's homepage (GET group_pages.php?path=group/{id}/links).
 * icon is an emoji chosen by the group admin.
 */
public class GroupLink {
    private static final String DEFAULT_ICON = "\ud83d\udd17"; // link emoji

    @SerializedName("id")
    private int id;

    @SerializedName("title")
    private String title;

    @SerializedName("url")
    private String url;

    @SerializedName("description")
    private String description;

    @SerializedName("icon")
    private String icon;

    public GroupLink() {}

    public int getId() { return id; }
    public String getTitle() { return title; }
    public String getUrl() { return url; }
    public String getDescription() { return description; }
    public String getIcon() { return icon; }

    /** The link's icon, or the link emoji when it has none. */
    public String getDisplayIcon() {
        return icon != null && !icon.trim().isEmpty() ? icon.trim() : DEFAULT_ICON;
    }
}
