/*
 * Plain Gson-bound record of one user's scoring figures, with each field tied to a snake_case JSON
 * key and exposed through a getter and setter. Three families of counters come from separate keys:
 * the unprefixed score, likes_received and videos_posted; the total_ ones; and the group_ ones.
 * Nothing here derives one from another, so each field holds only what the JSON supplied.
 */
package com.telnelor.models;

import com.google.gson.annotations.SerializedName;

/**
 * No explicit constructor, so every int counter starts at 0 and every string at null when its key
 * is missing.
 */
public class UserScore {

    @SerializedName("user_id")
    private int userId;

    @SerializedName("username")
    private String username;

    @SerializedName("display_name")
    private String displayName;

    /**
     * Stored as the raw string from the JSON; no URL or path handling happens here.
     */
    @SerializedName("profile_picture")
    private String profilePicture;

    @SerializedName("score")
    private int score;

    @SerializedName("total_likes_received")
    private int totalLikesReceived;

    @SerializedName("total_videos_posted")
    private int totalVideosPosted;

    @SerializedName("group_likes_received")
    private int groupLikesReceived;

    @SerializedName("group_videos_posted")
    private int groupVideosPosted;

    /**
     * groupScore and score are read from different keys and never reconciled, so a caller must
     * pick the one that fits its context.
     */
    @SerializedName("group_score")
    private int groupScore;

    /**
     * total_liked is a key distinct from total_likes_received, so the two fields are filled
     * independently.
     */
    @SerializedName("total_liked")
    private int totalLiked;

    @SerializedName("likes_received")
    private int likesReceived;

    @SerializedName("videos_posted")
    private int videosPosted;

    // Getters and Setters
    public int getUserId() { return userId; }
    public void setUserId(int userId) { this.userId = userId; }

    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }

    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }

    public String getProfilePicture() { return profilePicture; }
    public void setProfilePicture(String profilePicture) { this.profilePicture = profilePicture; }

    public int getScore() { return score; }
    public void setScore(int score) { this.score = score; }

    public int getTotalLikesReceived() { return totalLikesReceived; }
    public void setTotalLikesReceived(int totalLikesReceived) { this.totalLikesReceived = totalLikesReceived; }

    public int getTotalVideosPosted() { return totalVideosPosted; }
    public void setTotalVideosPosted(int totalVideosPosted) { this.totalVideosPosted = totalVideosPosted; }

    public int getGroupLikesReceived() { return groupLikesReceived; }
    public void setGroupLikesReceived(int groupLikesReceived) { this.groupLikesReceived = groupLikesReceived; }

    public int getGroupVideosPosted() { return groupVideosPosted; }
    public void setGroupVideosPosted(int groupVideosPosted) { this.groupVideosPosted = groupVideosPosted; }

    public int getGroupScore() { return groupScore; }
    public void setGroupScore(int groupScore) { this.groupScore = groupScore; }

    public int getTotalLiked() { return totalLiked; }
    public void setTotalLiked(int totalLiked) { this.totalLiked = totalLiked; }

    public int getLikesReceived() { return likesReceived; }
    public void setLikesReceived(int likesReceived) { this.likesReceived = likesReceived; }

    public int getVideosPosted() { return videosPosted; }
    public void setVideosPosted(int videosPosted) { this.videosPosted = videosPosted; }
}
