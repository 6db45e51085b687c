/*
 * Describes a selectable style preset loaded by Gson: naming and category fields, plus a free-form
 * style_config map holding the actual colors. Category getters map known category names to a label
 * and an icon string. The color getters read four keys out of styleConfig, each with a fixed
 * fallback. The three int variants run those strings through Color.parseColor and fall back again
 * if anything fails.
 */
package com.telnelor.models;

import android.graphics.Color;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class StylePreset {

    @SerializedName("name")
    private String name;

    @SerializedName("display_name")
    private String displayName;

    @SerializedName("description")
    private String description;

    @SerializedName("preview_image_url")
    private String previewImageUrl;

    @SerializedName("category")
    private String category;

    @SerializedName("is_premium")
    private boolean isPremium;

    /**
     * Gson fills a Map<String, Object> with its own value types, so JSON strings arrive as String
     * and the color getters cast them directly. The map is null when the key is absent.
     */
    @SerializedName("style_config")
    private Map<String, Object> styleConfig;

    // Getters and Setters
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public String getPreviewImageUrl() { return previewImageUrl; }
    public void setPreviewImageUrl(String previewImageUrl) { this.previewImageUrl = previewImageUrl; }

    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }

    public boolean isPremium() { return isPremium; }
    public void setPremium(boolean premium) { isPremium = premium; }

    public Map<String, Object> getStyleConfig() { return styleConfig; }
    public void setStyleConfig(Map<String, Object> styleConfig) { this.styleConfig = styleConfig; }

    // Helper methods
    public String getCategoryDisplay() {
        if (category == null) return "General";

        // Known categories match case-insensitively. Others keep their original text with only the
        // first letter uppercased, so "nature" gives "Nature" and "nATURE" gives "NATURE". The
        // empty check avoids substring(0, 1) throwing on an empty string.
        switch (category.toLowerCase()) {
            case "business": return "Business";
            case "creative": return "Creative";
            case "modern": return "Modern";
            case "classic": return "Classic";
            case "community": return "Community";
            default:
                if (category.isEmpty()) return category;
                return category.substring(0, 1).toUpperCase() + category.substring(1);
        }
    }

    public String getCategoryIcon() {
        // null and unlisted categories return the same literal as "creative".
        if (category == null) return "\ud83c\udfa8";

        switch (category.toLowerCase()) {
            case "business": return "\ud83d\udcbc";
            case "creative": return "\ud83c\udfa8";
            case "modern": return "\u2728";
            case "classic": return "\ud83c\udfdb\ufe0f";
            case "community": return "\ud83e\udd1d";
            default: return "\ud83c\udfa8";
        }
    }

    public String getHeaderGradientStart() {
        if (styleConfig == null) return "#667eea";
        // The styleConfig null check is needed because getOrDefault cannot be called on a null
        // map. A missing key yields the same fallback as a null map.
        return (String) styleConfig.getOrDefault("header_gradient_start", "#667eea");
    }

    public String getHeaderGradientEnd() {
        if (styleConfig == null) return "#764ba2";
        return (String) styleConfig.getOrDefault("header_gradient_end", "#764ba2");
    }

    public String getPrimaryColor() {
        if (styleConfig == null) return "#3498db";
        return (String) styleConfig.getOrDefault("primary_color", "#3498db");
    }

    public String getBackgroundColor() {
        if (styleConfig == null) return "#f5f5f5";
        return (String) styleConfig.getOrDefault("background_color", "#f5f5f5");
    }

    public int getPrimaryColorInt() {
        try {
            // Also catches anything thrown inside getPrimaryColor, so a missing, null or
            // non-String primary_color still yields the fallback.
            return Color.parseColor(getPrimaryColor());
        } catch (Exception e) {
            return Color.parseColor("#3498db");
        }
    }

    public int getHeaderGradientStartInt() {
        try {
            return Color.parseColor(getHeaderGradientStart());
        } catch (Exception e) {
            return Color.parseColor("#667eea");
        }
    }

    public int getHeaderGradientEndInt() {
        try {
            return Color.parseColor(getHeaderGradientEnd());
        } catch (Exception e) {
            return Color.parseColor("#764ba2");
        }
    }
}
