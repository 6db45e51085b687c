package com.telnelor.models;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

/**
 * Gson model of a contact (friend) request (GET contacts/requests). The user fields describe the
 * other person: the sender of an incoming request, the recipient of an outgoing one.
 *
 * direction is "incoming" or "outgoing"; a missing direction counts as incoming, since the
 * inbox lists requests sent to the signed-in user. status is "pending", "accepted", "declined",
 * "rejected" or "cancelled"; a missing status counts as pending. Two requests are equal when
 * their ids are equal, so adapters can find a request in their lists.
 */
public class ContactRequest {
    @SerializedName("id")
    private int id;

    @SerializedName("username")
    private String username;

    @SerializedName("display_name")
    private String displayName;

    @SerializedName("email")
    private String email;

    @SerializedName("direction")
    private String direction;

    @SerializedName("status")
    private String status;

    /** "yyyy-MM-dd HH:mm:ss". */
    @SerializedName("created_at")
    private String createdAt;

    public ContactRequest() {}

    public int getId() { return id; }
    public String getUsername() { return username; }
    public String getDisplayName() { return displayName; }
    public String getEmail() { return email; }
    public String getCreatedAt() { return createdAt; }

    public boolean isIncoming() {
        return direction == null || !"outgoing".equalsIgnoreCase(direction);
    }

    public boolean isPending() {
        return status == null || status.isEmpty() || "pending".equalsIgnoreCase(status);
    }

    /** Status for display, e.g. "Pending", "Accepted", "Declined". */
    public String getStatusDisplayText() {
        if (isPending()) {
            return "Pending";
        }
        switch (status.toLowerCase(Locale.US)) {
            case "accepted":
                return "Accepted";
            case "declined":
            case "rejected":
                return "Declined";
            case "cancelled":
            case "canceled":
                return "Cancelled";
            default:
                return Character.toUpperCase(status.charAt(0)) + status.substring(1).toLowerCase(Locale.US);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ContactRequest)) return false;
        return id == ((ContactRequest) o).id;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(id);
    }
}
