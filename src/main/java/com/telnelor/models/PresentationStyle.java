/*
 * Carries a group's visual style as deserialized by Gson, with each field bound to a snake_case
 * JSON key through @SerializedName. Colors arrive as strings, and four of them have companion int
 * getters that parse through Android's Color.parseColor and fall back to a fixed color when
 * parsing fails. headerStyle and headerImageUrl together decide which of the three header
 * predicates is true. themePreset is mapped to a display label, and the three nullable show flags
 * default to visible when absent.
 */
package com.telnelor.models;

import android.graphics.Color;

import com.google.gson.annotations.SerializedName;

/**
 * Has no constructor, so Gson and callers use the implicit no-arg one, and every field starts at
 * its Java default until set.
 */
public class PresentationStyle {

    /**
     * Primitive int fields such as id, groupId and the font sizes stay 0 when their key is missing
     * from the JSON.
     */
    @SerializedName("id")
    private int id;

    @SerializedName("group_id")
    private int groupId;

    /**
     * Color strings are stored raw; nothing checks them until an int getter parses them.
     */
    @SerializedName("header_color")
    private String headerColor;

    /**
     * The gradient, surface, secondary text and accent colors have no int getter here, so callers
     * must parse them and handle bad values themselves.
     */
    @SerializedName("header_gradient_start")
    private String headerGradientStart;

    @SerializedName("header_gradient_end")
    private String headerGradientEnd;

    @SerializedName("background_color")
    private String backgroundColor;

    @SerializedName("surface_color")
    private String surfaceColor;

    @SerializedName("primary_color")
    private String primaryColor;

    @SerializedName("text_primary_color")
    private String textPrimaryColor;

    @SerializedName("text_secondary_color")
    private String textSecondaryColor;

    @SerializedName("accent_color")
    private String accentColor;

    /**
     * Only read by getThemeDisplayName; it changes no color field in this class.
     */
    @SerializedName("theme_preset")
    private String themePreset;

    /**
     * Compared case-sensitively against "gradient", "solid" and "image" by the header predicates.
     * Any other value, including null, makes all three return false.
     */
    @SerializedName("header_style")
    private String headerStyle;

    @SerializedName("header_image_url")
    private String headerImageUrl;

    @SerializedName("layout_style")
    private String layoutStyle;

    @SerializedName("card_style")
    private String cardStyle;

    @SerializedName("font_family")
    private String fontFamily;

    /**
     * Plain ints with no unit or range check in this class.
     */
    @SerializedName("header_font_size")
    private int headerFontSize;

    @SerializedName("body_font_size")
    private int bodyFontSize;

    @SerializedName("custom_css")
    private String customCss;

    @SerializedName("created_by")
    private int createdBy;

    @SerializedName("created_by_name")
    private String createdByName;

    /**
     * Timestamps are kept as the server's strings and never parsed here.
     */
    @SerializedName("created_at")
    private String createdAt;

    @SerializedName("updated_at")
    private String updatedAt;

    /**
     * Primitive, so a missing can_edit key reads as false.
     */
    @SerializedName("can_edit")
    private boolean canEdit;

    /**
     * Boxed Boolean, so an absent key stays null, which the shouldShow methods read as true; only
     * an explicit false hides the section.
     */
    @SerializedName("show_featured_pages")
    private Boolean showFeaturedPages;

    @SerializedName("show_recent_photos")
    private Boolean showRecentPhotos;

    @SerializedName("show_top_rated_content")
    private Boolean showTopRatedContent;

    // Getters and Setters
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public int getGroupId() { return groupId; }
    public void setGroupId(int groupId) { this.groupId = groupId; }

    public String getHeaderColor() { return headerColor; }
    public void setHeaderColor(String headerColor) { this.headerColor = headerColor; }

    public String getHeaderGradientStart() { return headerGradientStart; }
    public void setHeaderGradientStart(String headerGradientStart) { this.headerGradientStart = headerGradientStart; }

    public String getHeaderGradientEnd() { return headerGradientEnd; }
    public void setHeaderGradientEnd(String headerGradientEnd) { this.headerGradientEnd = headerGradientEnd; }

    public String getBackgroundColor() { return backgroundColor; }
    public void setBackgroundColor(String backgroundColor) { this.backgroundColor = backgroundColor; }

    public String getSurfaceColor() { return surfaceColor; }
    public void setSurfaceColor(String surfaceColor) { this.surfaceColor = surfaceColor; }

    public String getPrimaryColor() { return primaryColor; }
    public void setPrimaryColor(String primaryColor) { this.primaryColor = primaryColor; }

    public String getTextPrimaryColor() { return textPrimaryColor; }
    public void setTextPrimaryColor(String textPrimaryColor) { this.textPrimaryColor = textPrimaryColor; }

    public String getTextSecondaryColor() { return textSecondaryColor; }
    public void setTextSecondaryColor(String textSecondaryColor) { this.textSecondaryColor = textSecondaryColor; }

    public String getAccentColor() { return accentColor; }
    public void setAccentColor(String accentColor) { this.accentColor = accentColor; }

    public String getThemePreset() { return themePreset; }
    public void setThemePreset(String themePreset) { this.themePreset = themePreset; }

    public String getHeaderStyle() { return headerStyle; }
    public void setHeaderStyle(String headerStyle) { this.headerStyle = headerStyle; }

    public String getHeaderImageUrl() { return headerImageUrl; }
    public void setHeaderImageUrl(String headerImageUrl) { this.headerImageUrl = headerImageUrl; }

    public String getLayoutStyle() { return layoutStyle; }
    public void setLayoutStyle(String layoutStyle) { this.layoutStyle = layoutStyle; }

    public String getCardStyle() { return cardStyle; }
    public void setCardStyle(String cardStyle) { this.cardStyle = cardStyle; }

    public String getFontFamily() { return fontFamily; }
    public void setFontFamily(String fontFamily) { this.fontFamily = fontFamily; }

    public int getHeaderFontSize() { return headerFontSize; }
    public void setHeaderFontSize(int headerFontSize) { this.headerFontSize = headerFontSize; }

    public int getBodyFontSize() { return bodyFontSize; }
    public void setBodyFontSize(int bodyFontSize) { this.bodyFontSize = bodyFontSize; }

    public String getCustomCss() { return customCss; }
    public void setCustomCss(String customCss) { this.customCss = customCss; }

    public int getCreatedBy() { return createdBy; }
    public void setCreatedBy(int createdBy) { this.createdBy = createdBy; }

    public String getCreatedByName() { return createdByName; }
    public void setCreatedByName(String createdByName) { this.createdByName = createdByName; }

    public String getCreatedAt() { return createdAt; }
    public void setCreatedAt(String createdAt) { this.createdAt = createdAt; }

    public String getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(String updatedAt) { this.updatedAt = updatedAt; }

    public boolean canEdit() { return canEdit; }
    public void setCanEdit(boolean canEdit) { this.canEdit = canEdit; }

    public Boolean getShowFeaturedPages() { return showFeaturedPages; }
    public void setShowFeaturedPages(Boolean showFeaturedPages) { this.showFeaturedPages = showFeaturedPages; }

    public Boolean getShowRecentPhotos() { return showRecentPhotos; }
    public void setShowRecentPhotos(Boolean showRecentPhotos) { this.showRecentPhotos = showRecentPhotos; }

    public Boolean getShowTopRatedContent() { return showTopRatedContent; }
    public void setShowTopRatedContent(Boolean showTopRatedContent) { this.showTopRatedContent = showTopRatedContent; }

    // Helper methods
    public int getHeaderColorInt() {
        // Color.parseColor throws on a null string and on text it cannot read, such as "blue-ish"
        // or "#12". The catch turns either case into the fixed fallback, so callers get a color
        // int without handling exceptions.
        try {
            return Color.parseColor(headerColor);
        } catch (Exception e) {
            return Color.parseColor("#667eea");
        }
    }

    /**
     * Same parse-or-fallback pattern as getHeaderColorInt, with its own fallback value.
     */
    public int getPrimaryColorInt() {
        try {
            return Color.parseColor(primaryColor);
        } catch (Exception e) {
            return Color.parseColor("#3498db");
        }
    }

    public int getBackgroundColorInt() {
        try {
            return Color.parseColor(backgroundColor);
        } catch (Exception e) {
            return Color.parseColor("#f5f5f5");
        }
    }

    public int getTextPrimaryColorInt() {
        try {
            return Color.parseColor(textPrimaryColor);
        } catch (Exception e) {
            return Color.parseColor("#2c3e50");
        }
    }

    public boolean isGradientHeader() {
        return "gradient".equals(headerStyle);
    }

    public boolean isSolidHeader() {
        return "solid".equals(headerStyle);
    }

    /**
     * headerStyle "image" with a null or empty URL returns false here. Since the other two
     * predicates also fail for "image", such a style matches none of the three.
     */
    public boolean isImageHeader() {
        return "image".equals(headerStyle) && headerImageUrl != null && !headerImageUrl.isEmpty();
    }

    public String getThemeDisplayName() {
        if (themePreset == null) return "Custom";

        // Matching lowercases first, so "DARK" and "dark" both give "Dark Theme". null, or an
        // unlisted preset such as "ocean", gives "Custom".
        switch (themePreset.toLowerCase()) {
            case "default":
                return "Default Blue";
            case "professional":
                return "Professional";
            case "modern":
                return "Modern";
            case "vibrant":
                return "Vibrant";
            case "dark":
                return "Dark Theme";
            case "community":
                return "Community";
            default:
                return "Custom";
        }
    }

    /**
     * null or true gives true, and only false gives false. The null test must come first in the
     * short-circuit, or unboxing a null would throw.
     */
    public boolean shouldShowFeaturedPages() {
        return showFeaturedPages == null || showFeaturedPages;
    }

    public boolean shouldShowRecentPhotos() {
        return showRecentPhotos == null || showRecentPhotos;
    }

    public boolean shouldShowTopRatedContent() {
        return showTopRatedContent == null || showTopRatedContent;
    }
}
