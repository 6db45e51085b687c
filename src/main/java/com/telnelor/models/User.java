package com.telnelor.models;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a user as the server sends it for contacts (GET contacts), user search, group
 * member lists (GET groups/{id}/members), the own profile (GET users/profile) and users/{id}.
 *
 * The same class serves all of these, so some keys only arrive from some endpoints: "role" holds
 * the member's role in the group (owner, moderator, member) on member lists and the account role
 * (admin, user) on the profile; the mute and favorite flags come with contacts and members.
 * hasNewMessage is kept on the client only (transient, never sent or cached as JSON).
 */
public class User {
    @SerializedName("id")
    private int id;

    @SerializedName("username")
    private String username;

    @SerializedName("display_name")
    private String displayName;

    @SerializedName("email")
    private String email;

    /** Full or server-relative URL of the avatar. */
    @SerializedName("avatar_url")
    private String avatarUrl;

    /** File name only; callers prefix it with /uploads/avatars/. */
    @SerializedName("profile_picture")
    private String profilePicture;

    @SerializedName("role")
    private String role;

    @SerializedName("is_admin")
    private boolean admin;

    @SerializedName("is_online")
    private boolean online;

    /** "active", "idle", "away" or "offline". */
    @SerializedName("activity_status")
    private String activityStatus;

    /** Muted by the signed-in user for direct messages. */
    @SerializedName("is_muted")
    private boolean muted;

    /** Muted inside the current group. */
    @SerializedName("is_muted_in_group")
    private boolean mutedInGroup;

    /** Whether the signed-in user may mute this member in the group. */
    @SerializedName("can_be_muted")
    private boolean canBeMuted;

    @SerializedName("is_favorite")
    private boolean favorite;

    @SerializedName("last_message_id")
    private String lastMessageId;

    @SerializedName("created_at")
    private String createdAt;

    /** Highlight for an unheard incoming message; local state only. */
    private transient boolean hasNewMessage;

    public User() {}

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }

    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }

    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }

    public String getAvatarUrl() { return avatarUrl; }
    public void setAvatarUrl(String avatarUrl) { this.avatarUrl = avatarUrl; }

    public String getProfilePicture() { return profilePicture; }

    public String getRole() { return role; }
    public void setRole(String role) { this.role = role; }

    public String getCreatedAt() { return createdAt; }
    public void setCreatedAt(String createdAt) { this.createdAt = createdAt; }

    /**
     * True when the server flags the account as admin or its role is "admin" (any case).
     */
    public boolean isAdmin() {
        return admin || "admin".equalsIgnoreCase(role);
    }

    /** Group role checks; they read role case-insensitively and are false when role is null. */
    public boolean isOwner() {
        return "owner".equalsIgnoreCase(role);
    }

    public boolean isModerator() {
        return "moderator".equalsIgnoreCase(role);
    }

    /** A plain member (role "member"); owners and moderators are not members here. */
    public boolean isMember() {
        return "member".equalsIgnoreCase(role);
    }

    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }

    /**
     * The server's activity status. When the server sent none, it is derived from the online
     * flag ("active" or "offline"), so the result is never null.
     */
    public String getActivityStatus() {
        if (activityStatus != null && !activityStatus.isEmpty()) {
            return activityStatus;
        }
        return online ? "active" : "offline";
    }

    public boolean isMuted() { return muted; }
    public void setMuted(boolean muted) { this.muted = muted; }

    public boolean isMutedInGroup() { return mutedInGroup; }
    public void setMutedInGroup(boolean mutedInGroup) { this.mutedInGroup = mutedInGroup; }

    public boolean canBeMuted() { return canBeMuted; }

    public boolean isFavorite() { return favorite; }
    public void setFavorite(boolean favorite) { this.favorite = favorite; }

    public String getLastMessageId() { return lastMessageId; }
    public void setLastMessageId(String lastMessageId) { this.lastMessageId = lastMessageId; }

    public boolean hasNewMessage() { return hasNewMessage; }
    public void setHasNewMessage(boolean hasNewMessage) { this.hasNewMessage = hasNewMessage; }
}
