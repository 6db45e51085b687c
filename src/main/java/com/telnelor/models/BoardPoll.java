/*
 * Maps a board poll and its options to and from JSON through Gson, whose @SerializedName
 * annotations tie snake_case keys such as board_id and total_votes to the camelCase fields. Parsed
 * JSON can fill every field, including the caller's vote state in user_voted and user_votes. The
 * four-argument constructor builds a new poll from only title, description, type and options.
 * Helper methods read the type string, decide whether voting is open and look up an option by id.
 */
package com.telnelor.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BoardPoll {
    @SerializedName("id")
    private int id;
    
    @SerializedName("board_id")
    private int boardId;
    
    @SerializedName("created_by")
    private int createdBy;
    
    @SerializedName("creator_name")
    private String creatorName;
    
    @SerializedName("title")
    private String title;
    
    @SerializedName("description")
    private String description;
    
    @SerializedName("poll_type")
    private String pollType; // "single_choice" or "multiple_choice"
    
    /**
     * Options carry their vote counts and percentage as received; no method here computes
     * percentage from votes or totalVotes.
     */
    @SerializedName("options")
    private List<PollOption> options;
    
    @SerializedName("expires_at")
    private String expiresAt;
    
    @SerializedName("is_anonymous")
    private boolean isAnonymous;
    
    @SerializedName("is_active")
    private boolean isActive;
    
    @SerializedName("created_at")
    private String createdAt;
    
    @SerializedName("total_votes")
    private int totalVotes;
    
    @SerializedName("user_voted")
    private boolean userVoted;
    
    @SerializedName("user_votes")
    private List<Integer> userVotes;


    public BoardPoll() {}
    
    /**
     * Fields not passed here keep Java defaults: id and boardId are 0, the flags are false, and
     * expiresAt, createdAt and userVotes are null until set.
     */
    public BoardPoll(String title, String description, String pollType, List<PollOption> options) {
        this.title = title;
        this.description = description;
        this.pollType = pollType;
        this.options = options;

    }
    
    // Getters and Setters
    public int getId() { return id; }
    public int getBoardId() { return boardId; }
    public int getCreatedBy() { return createdBy; }
    public String getCreatorName() { return creatorName; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getPollType() { return pollType; }
    public List<PollOption> getOptions() { return options; }
    public String getExpiresAt() { return expiresAt; }
    public boolean isAnonymous() { return isAnonymous; }
    public boolean isActive() { return isActive; }
    public String getCreatedAt() { return createdAt; }
    public int getTotalVotes() { return totalVotes; }
    public boolean isUserVoted() { return userVoted; }
    public List<Integer> getUserVotes() { return userVotes; }

    public void setId(int id) { this.id = id; }
    public void setBoardId(int boardId) { this.boardId = boardId; }
    public void setCreatedBy(int createdBy) { this.createdBy = createdBy; }
    public void setCreatorName(String creatorName) { this.creatorName = creatorName; }
    public void setTitle(String title) { this.title = title; }
    public void setDescription(String description) { this.description = description; }
    public void setPollType(String pollType) { this.pollType = pollType; }
    public void setOptions(List<PollOption> options) { this.options = options; }
    public void setExpiresAt(String expiresAt) { this.expiresAt = expiresAt; }
    public void setAnonymous(boolean anonymous) { isAnonymous = anonymous; }
    public void setActive(boolean active) { isActive = active; }
    public void setCreatedAt(String createdAt) { this.createdAt = createdAt; }
    public void setTotalVotes(int totalVotes) { this.totalVotes = totalVotes; }
    public void setUserVoted(boolean userVoted) { this.userVoted = userVoted; }
    public void setUserVotes(List<Integer> userVotes) { this.userVotes = userVotes; }
    
    // Helper methods
    public boolean isSingleChoice() {
        // The match is exact and case-sensitive; a null or any other type string makes both this
        // and isMultipleChoice false.
        return "single_choice".equals(pollType);
    }
    
    public boolean isMultipleChoice() {
        return "multiple_choice".equals(pollType);
    }
    
    public boolean isExpired() {
        return false; // Expiry is not evaluated
    }
    
    public boolean canUserVote() {
        // With isExpired fixed at false, this is true only for an active poll the user has not
        // voted in, for example isActive true and userVoted false.
        return isActive && !isExpired() && !userVoted;
    }
    
    public PollOption getOptionById(int optionId) {
        // A poll with no options list gives null rather than throwing.
        if (options == null) return null;
        // Linear scan returning the first option whose id matches; options built with
        // PollOption(String) all have id 0, so a lookup of 0 returns the first of them.
        for (PollOption option : options) {
            if (option.getId() == optionId) return option;
        }
        return null;
    }
    
    // Inner class for poll options
    public static class PollOption {
        @SerializedName("id")
        private int id;
        
        @SerializedName("text")
        private String text;
        
        @SerializedName("votes")
        private int votes;
        
        @SerializedName("percentage")
        private double percentage;
        
        public PollOption() {}
        
        /**
         * Builds an option holding only its text, for a poll being created; id, votes and
         * percentage stay 0.
         */
        public PollOption(String text) {
            this.text = text;
        }
        
        /**
         * Full form matching the JSON fields, with percentage stored as given rather than derived
         * from votes.
         */
        public PollOption(int id, String text, int votes, double percentage) {
            this.id = id;
            this.text = text;
            this.votes = votes;
            this.percentage = percentage;
        }
        
        // Getters and Setters
        public int getId() { return id; }
        public String getText() { return text; }
        public int getVotes() { return votes; }
        public double getPercentage() { return percentage; }
        
        public void setId(int id) { this.id = id; }
        public void setText(String text) { this.text = text; }
        public void setVotes(int votes) { this.votes = votes; }
        public void setPercentage(double percentage) { this.percentage = percentage; }
    }
}
