/*
 * Holds the result of a request for video board messages: a success flag, the list of BoardMessage
 * items, a video count, the sort key used and a message, with a plain getter and setter per field.
 */
package com.telnelor.models;

import java.util.List;

public class VideoMessagesResponse {
    private boolean success;
    private List<BoardMessage> data;
    /**
     * Stored separately from data, so nothing here keeps it equal to the list's size.
     */
    private int videoCount;
    private String sortBy;
    private String message;

    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }

    public List<BoardMessage> getData() { return data; }
    public void setData(List<BoardMessage> data) { this.data = data; }

    public int getVideoCount() { return videoCount; }
    public void setVideoCount(int videoCount) { this.videoCount = videoCount; }

    public String getSortBy() { return sortBy; }
    public void setSortBy(String sortBy) { this.sortBy = sortBy; }

    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
}
