package com.telnelor.models;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a group page from group_pages.php (paths "pages" and "group/pages"). page_type is one of custom,
 * about, faq, rules or resources, the values PageEditorActivity sends; the display helpers map it
 * to a label and an emoji icon. Lists of pages are also cached with Gson under these same names.
 */
public class GroupPage {

    @SerializedName("id")
    private int id;

    @SerializedName("title")
    private String title;

    /**
     * HTML body of the page.
     */
    @SerializedName("content")
    private String content;

    @SerializedName("page_type")
    private String pageType;

    @SerializedName("is_featured")
    private boolean isFeatured;

    @SerializedName("is_published")
    private boolean isPublished;

    /**
     * Position among the featured pages, 1 to 5; 0 for pages that are not featured.
     */
    @SerializedName("display_order")
    private int displayOrder;

    @SerializedName("created_by_name")
    private String createdByName;

    /**
     * Server time as "yyyy-MM-dd HH:mm:ss".
     */
    @SerializedName("created_at")
    private String createdAt;

    @SerializedName("updated_at")
    private String updatedAt;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    /**
     * The raw type as stored by the server, e.g. "faq"; may be null for old pages.
     */
    public String getPageType() {
        return pageType;
    }

    public boolean isFeatured() {
        return isFeatured;
    }

    public boolean isPublished() {
        return isPublished;
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    /**
     * The creator's name, or "Unknown" when the server sent none.
     */
    public String getCreatedByName() {
        return createdByName != null && !createdByName.isEmpty() ? createdByName : "Unknown";
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    /**
     * Label of the page type as the editor's spinner names it: "about" gives "About", "faq" gives
     * "FAQ". A missing type is "Custom"; an unknown one is shown with its first letter upper-cased.
     */
    public String getPageTypeDisplay() {
        String type = normalizedType();
        switch (type) {
            case "about": return "About";
            case "faq": return "FAQ";
            case "rules": return "Rules";
            case "resources": return "Resources";
            case "custom": return "Custom";
            default: return type.substring(0, 1).toUpperCase() + type.substring(1);
        }
    }

    /**
     * Emoji shown in the page list's icon text view, one per page type; custom and unknown types
     * get a plain page.
     */
    public String getPageIcon() {
        switch (normalizedType()) {
            case "about": return "\u2139\ufe0f";       // information
            case "faq": return "\u2753";               // question mark
            case "rules": return "\ud83d\udcdc";       // scroll
            case "resources": return "\ud83d\udcda";   // books
            default: return "\ud83d\udcc4";            // page
        }
    }

    /**
     * Lower-cased, trimmed type; null or blank counts as "custom".
     */
    private String normalizedType() {
        if (pageType == null || pageType.trim().isEmpty()) {
            return "custom";
        }
        return pageType.trim().toLowerCase();
    }
}
