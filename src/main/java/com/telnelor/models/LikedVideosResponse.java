package com.telnelor.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Answer of GET liked_videos, which is not wrapped in ApiResponse:
 * {"success": bool, "data": [liked video, ...]}.
 */
public class LikedVideosResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("data")
    private List<LikedVideo> data;

    public boolean isSuccess() {
        return success;
    }

    /**
     * The liked videos; null when the server sent no data key.
     */
    public List<LikedVideo> getData() {
        return data;
    }
}
