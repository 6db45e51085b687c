package com.telnelor.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Top-level reply of the survey endpoints (surveys_simple.php, surveys/...), which do not use
 * the ApiResponse envelope: {"success": bool, "error": "text"}, with "surveys" (GET surveys),
 * "survey" (GET surveys/{id}, surveys/responses/{id}) and "responses" (surveys/responses/{id}).
 */
public class SurveyResponse {
    @SerializedName("success")
    private boolean success;

    /** The server's error text; null on success. */
    @SerializedName("error")
    private String error;

    @SerializedName("survey")
    private Survey survey;

    @SerializedName("surveys")
    private List<Survey> surveys;

    /** One map per submitted response, as SurveyResultsAdapter reads it. */
    @SerializedName("responses")
    private List<Object> responses;

    public SurveyResponse() {}

    public boolean isSuccess() { return success; }
    public String getError() { return error; }
    public Survey getSurvey() { return survey; }
    public List<Survey> getSurveys() { return surveys; }
    public List<Object> getResponses() { return responses; }
}
