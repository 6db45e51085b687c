/*
 * Gson response for a group leaderboard request, with a success flag, a list of UserScore entries
 * in the order received, the caller's own entry, the group id and a message. Keys missing from the
 * JSON leave Java defaults: false, null or 0.
 */
package com.telnelor.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Response model for group leaderboard data
 */
public class GroupLeaderboardResponse {
    /**
     * A response without this key reads as false, the same as an explicit failure.
     */
    @SerializedName("success")
    private boolean success;
    
    /**
     * Null when the key is absent, so check it before iterating; it is returned as stored, not
     * copied.
     */
    @SerializedName("leaderboard")
    private List<UserScore> leaderboard;
    
    @SerializedName("user_stats")
    private UserScore userStats;
    
    @SerializedName("group_id")
    private int groupId;
    
    @SerializedName("message")
    private String message;
    
    public boolean isSuccess() {
        return success;
    }
    
    public void setSuccess(boolean success) {
        this.success = success;
    }
    
    public List<UserScore> getLeaderboard() {
        return leaderboard;
    }
    
    public void setLeaderboard(List<UserScore> leaderboard) {
        this.leaderboard = leaderboard;
    }
    
    public UserScore getUserStats() {
        return userStats;
    }
    
    public void setUserStats(UserScore userStats) {
        this.userStats = userStats;
    }
    
    public int getGroupId() {
        return groupId;
    }
    
    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }
    
    public String getMessage() {
        return message;
    }
    
    public void setMessage(String message) {
        this.message = message;
    }
}
