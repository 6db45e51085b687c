package com.telnelor.models;

import com.google.gson.annotations.SerializedName;

/**
 * Body of POST video_ratings: one rating ("funny", "very_funny" or "hilarious") of a video or
 * GIF, keyed by its URL. The callers rate as the user "anonymous" and pass the board message id
 * as a string, empty when unknown.
 */
public class VideoRating {

    @SerializedName("video_url")
    private String videoUrl;

    @SerializedName("user_id")
    private String userId;

    @SerializedName("rating")
    private String rating;

    @SerializedName("message_id")
    private String messageId;

    public VideoRating(String videoUrl, String userId, String rating, String messageId) {
        this.videoUrl = videoUrl;
        this.userId = userId;
        this.rating = rating;
        this.messageId = messageId;
    }
}
