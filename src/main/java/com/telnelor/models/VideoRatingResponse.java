package com.telnelor.models;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of POST video_ratings, not wrapped in ApiResponse: the video's rating totals after the
 * new rating was stored, {"total_ratings": int, "is_hilarious": bool}.
 */
public class VideoRatingResponse {

    @SerializedName("total_ratings")
    private int totalRatings;

    /**
     * Whether the video now counts as hilarious (has at least one hilarious rating).
     */
    @SerializedName("is_hilarious")
    private boolean isHilarious;

    public int getTotalRatings() {
        return totalRatings;
    }

    public boolean isHilarious() {
        return isHilarious;
    }
}
