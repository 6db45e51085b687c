package com.telnelor.models;

import com.google.gson.annotations.SerializedName;

/**
 * Envelope of the server's JSON answers: {"success": bool, "message": str, "data": T, "status": int}.
 */
public class ApiResponse<T> {
    @SerializedName("success")
    private boolean success;

    @SerializedName("message")
    private String message;

    @SerializedName("data")
    private T data;

    @SerializedName("status")
    private int status;

    public boolean isSuccess() { return success; }
    public String getMessage() { return message; }
    public T getData() { return data; }
    public int getStatus() { return status; }
}
