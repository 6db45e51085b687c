package com.telnelor.models;

import com.google.gson.annotations.SerializedName;

/**
 * One answer of a group Poll (the "options" array of GET polls / polls/{id}).
 *
 * The server may send the option's share of the votes as "percentage". When it does not, the
 * share is computed from vote_count and the poll's total, which Poll hands to its options.
 */
public class PollOption {
    @SerializedName("id")
    private int id;

    @SerializedName("text")
    private String text;

    @SerializedName("vote_count")
    private int voteCount;

    /** 0..100 as sent by the server, or null when the server leaves it to the client. */
    @SerializedName("percentage")
    private Float percentage;

    /** Total votes of the owning poll; set by Poll, used only when percentage is absent. */
    private transient int pollTotalVotes;

    public PollOption() {}

    public int getId() { return id; }
    public String getText() { return text; }
    public int getVoteCount() { return voteCount; }

    /**
     * Share of the poll's votes in percent (0..100), e.g. 2 of 3 votes gives 66.67. 0 when the
     * poll has no votes.
     */
    public float getPercentage() {
        if (percentage != null) {
            return percentage;
        }
        if (pollTotalVotes <= 0) {
            return 0f;
        }
        return voteCount * 100f / pollTotalVotes;
    }

    void setPollTotalVotes(int pollTotalVotes) {
        this.pollTotalVotes = pollTotalVotes;
    }
}
