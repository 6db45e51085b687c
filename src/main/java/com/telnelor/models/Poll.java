package com.telnelor.models;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Gson model of a group poll (GET polls?group_id=, GET polls/{id}, POST polls).
 *
 * poll_type is "yes_no", "scale" (options "1".."10") or a custom type with its own options.
 * status is "active", "closed" or "expired"; an active poll whose expires_at has passed counts as
 * expired. user_vote is the zero-based index of the option the signed-in user chose, or null.
 */
public class Poll {
    private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    @SerializedName("id")
    private int id;

    @SerializedName("group_id")
    private int groupId;

    @SerializedName("title")
    private String title;

    @SerializedName("description")
    private String description;

    @SerializedName("poll_type")
    private String pollType;

    @SerializedName("options")
    private List<PollOption> options;

    @SerializedName("image_url")
    private String imageUrl;

    @SerializedName("status")
    private String status;

    @SerializedName("expires_at")
    private String expiresAt;

    @SerializedName("creator_name")
    private String creatorName;

    @SerializedName("created_at")
    private String createdAt;

    @SerializedName("total_votes")
    private int totalVotes;

    @SerializedName("user_voted")
    private boolean userVoted;

    @SerializedName("user_vote")
    private Integer userVote;

    @SerializedName("show_results_before_voting")
    private boolean showResultsBeforeVoting;

    public Poll() {}

    public int getId() { return id; }
    public int getGroupId() { return groupId; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getPollType() { return pollType; }
    public String getImageUrl() { return imageUrl; }
    public String getCreatorName() { return creatorName; }
    public String getCreatedAt() { return createdAt; }
    public Integer getUserVote() { return userVote; }
    public boolean isShowResultsBeforeVoting() { return showResultsBeforeVoting; }

    /**
     * The options, each told the poll's total so it can work out its percentage. May be null.
     */
    public List<PollOption> getOptions() {
        if (options != null) {
            int total = getTotalVotes();
            for (PollOption option : options) {
                if (option != null) {
                    option.setPollTotalVotes(total);
                }
            }
        }
        return options;
    }

    /**
     * The server's total; when it sent none (0), the sum of the options' vote counts.
     */
    public int getTotalVotes() {
        if (totalVotes > 0 || options == null) {
            return totalVotes;
        }
        int sum = 0;
        for (PollOption option : options) {
            if (option != null) {
                sum += option.getVoteCount();
            }
        }
        return sum;
    }

    public boolean isYesNoPoll() { return "yes_no".equals(pollType); }
    public boolean isScalePoll() { return "scale".equals(pollType); }

    public boolean hasImage() { return imageUrl != null && !imageUrl.trim().isEmpty(); }

    /**
     * "active", "closed" or "expired", never null: a missing status counts as active, and an
     * active poll past its expires_at is reported as "expired".
     */
    public String getStatus() {
        String current = status != null && !status.isEmpty() ? status.toLowerCase(Locale.US) : "active";
        if ("active".equals(current) && isPastExpiry()) {
            return "expired";
        }
        return current;
    }

    public boolean isActive() { return "active".equals(getStatus()); }

    /** Display text for the status: "Active", "Closed", "Expired" (others capitalised as they come). */
    public String getStatusText() {
        String current = getStatus();
        switch (current) {
            case "active":
                return "Active";
            case "closed":
                return "Closed";
            case "expired":
                return "Expired";
            default:
                return Character.toUpperCase(current.charAt(0)) + current.substring(1);
        }
    }

    /** True when the server says so or a vote index is known. */
    public boolean hasUserVoted() { return userVoted || userVote != null; }

    /** An active poll the user has not voted in yet. */
    public boolean canUserVote() { return isActive() && !hasUserVoted(); }

    private boolean isPastExpiry() {
        if (expiresAt == null || expiresAt.isEmpty()) {
            return false;
        }
        try {
            Date expiry = new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US).parse(expiresAt);
            return expiry != null && expiry.getTime() < System.currentTimeMillis();
        } catch (ParseException e) {
            return false;
        }
    }
}
