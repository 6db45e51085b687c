package com.telnelor.models;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of GET video_ratings?video_url=..., not wrapped in ApiResponse: {"stats": {...}} with
 * the counts of VideoRatingStats (whose own keys are camelCase, e.g. totalRatings).
 */
public class VideoRatingStatsResponse {

    @SerializedName("stats")
    private VideoRatingStats stats;

    /**
     * The rating counts. When the answer has no stats object, an empty one (all counts 0) is
     * returned, so a video nobody has rated reads as 0 ratings instead of null.
     */
    public VideoRatingStats getStats() {
        return stats != null ? stats : new VideoRatingStats();
    }
}
