package com.telnelor.models;

import com.google.gson.annotations.SerializedName;

/**
 * One security protocol of the client-health card (e.g. "e2e_encryption", "tor_network").
 * ProfileFragment builds it from an entry of the "protocols" map: the map key becomes the id and
 * the entry's values fill the rest.
 */
public class SecurityProtocol {

    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    @SerializedName("description")
    private String description;

    /**
     * Emoji shown in the icon text view.
     */
    @SerializedName("icon")
    private String icon;

    /**
     * Health points the protocol adds when enabled.
     */
    @SerializedName("points")
    private int points;

    /**
     * Boxed because the map value may be missing; null reads as disabled.
     */
    @SerializedName("enabled")
    private Boolean enabled;

    @SerializedName("status")
    private String status;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The protocol key the adapter matches against, e.g. "tor_network"; the same value as the id,
     * or an empty string when no id was set.
     */
    public String getProtocolId() {
        return id != null ? id : "";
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

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    /**
     * True only when enabled was set to true; null counts as disabled.
     */
    public boolean isEnabled() {
        return Boolean.TRUE.equals(enabled);
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
