package com.telnelor.models;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a group's request for file uploads, listed by GET file_upload_requests inside
 * AdminManagementFragment.FileUploadRequestResponse. status is "pending", "approved" or
 * "denied"; times are server strings "yyyy-MM-dd HH:mm:ss". The review fields stay null until an
 * admin has decided.
 */
public class FileUploadRequest {

    @SerializedName("id")
    private int id;

    @SerializedName("group_name")
    private String groupName;

    @SerializedName("requested_by_name")
    private String requestedByName;

    @SerializedName("requested_at")
    private String requestedAt;

    @SerializedName("request_message")
    private String requestMessage;

    /**
     * Starts as "pending", so a request whose JSON lacks a status counts as undecided rather than
     * having a null status.
     */
    @SerializedName("status")
    private String status = "pending";

    @SerializedName("admin_notes")
    private String adminNotes;

    @SerializedName("reviewed_by_name")
    private String reviewedByName;

    @SerializedName("reviewed_at")
    private String reviewedAt;

    public FileUploadRequest() {}

    public int getId() {
        return id;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getRequestedByName() {
        return requestedByName;
    }

    public String getRequestedAt() {
        return requestedAt;
    }

    public String getRequestMessage() {
        return requestMessage;
    }

    public String getStatus() {
        return status;
    }

    /**
     * True while no admin has approved or denied the request (case-insensitive).
     */
    public boolean isPending() {
        return "pending".equalsIgnoreCase(status);
    }

    public String getAdminNotes() {
        return adminNotes;
    }

    public String getReviewedByName() {
        return reviewedByName;
    }

    public String getReviewedAt() {
        return reviewedAt;
    }
}
