package com.telnelor.models;

import com.google.gson.annotations.SerializedName;

/**
 * Top-level reply of the survey endpoints (surveys_simple.php, surveys/...), which do not use
 * the ApiResponse envelope: {"success": bool, "error": "text"}.
 */
public class SurveyResponse {
    @SerializedName("success")
    private boolean success;

    /** The server's error text; null on success. */
    @SerializedName("error")
    private String error;

    public SurveyResponse() {}

    public boolean isSuccess() { return success; }
    public String getError() { return error; }
}
