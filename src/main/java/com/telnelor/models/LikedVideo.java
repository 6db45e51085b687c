/*
 * Gson-mapped record of a like on a video message, holding who liked it, which message and group
 * it belongs to, the video URL and message text, and the poster's id and names. Every accessor is
 * a plain getter or setter with no checks, so a key the JSON omits leaves an int at 0 and a string
 * at null.
 */
package com.telnelor.models;

import com.google.gson.annotations.SerializedName;

/**
 * Model representing a video that the user has liked
 */
public class LikedVideo {
    
    /**
     * The id of this like entry itself, kept separate from messageId, which points at the liked
     * message.
     */
    @SerializedName("id")
    private int id;
    
    @SerializedName("user_id")
    private int userId;
    
    @SerializedName("message_id")
    private int messageId;
    
    @SerializedName("video_url")
    private String videoUrl;
    
    @SerializedName("message_text")
    private String messageText;
    
    /**
     * Separate from userId, so the user who liked the video and the user who posted it can be
     * different people.
     */
    @SerializedName("poster_user_id")
    private int posterUserId;
    
    @SerializedName("group_id")
    private int groupId;
    
    /**
     * Kept as the raw string from the JSON; nothing here parses it as a date.
     */
    @SerializedName("liked_at")
    private String likedAt;
    
    @SerializedName("poster_username")
    private String posterUsername;
    
    /**
     * Can be null on its own even when posterUsername is set, so a caller showing a name needs a
     * fallback.
     */
    @SerializedName("poster_display_name")
    private String posterDisplayName;
    
    // Getters and setters
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    
    public int getUserId() { return userId; }
    public void setUserId(int userId) { this.userId = userId; }
    
    public int getMessageId() { return messageId; }
    public void setMessageId(int messageId) { this.messageId = messageId; }
    
    public String getVideoUrl() { return videoUrl; }
    public void setVideoUrl(String videoUrl) { this.videoUrl = videoUrl; }
    
    public String getMessageText() { return messageText; }
    public void setMessageText(String messageText) { this.messageText = messageText; }
    
    public int getPosterUserId() { return posterUserId; }
    public void setPosterUserId(int posterUserId) { this.posterUserId = posterUserId; }
    
    public int getGroupId() { return groupId; }
    public void setGroupId(int groupId) { this.groupId = groupId; }
    
    public String getLikedAt() { return likedAt; }
    public void setLikedAt(String likedAt) { this.likedAt = likedAt; }
    
    public String getPosterUsername() { return posterUsername; }
    public void setPosterUsername(String posterUsername) { this.posterUsername = posterUsername; }
    
    public String getPosterDisplayName() { return posterDisplayName; }
    public void setPosterDisplayName(String posterDisplayName) { this.posterDisplayName = posterDisplayName; }
}
