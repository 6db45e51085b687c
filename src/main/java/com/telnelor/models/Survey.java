package com.telnelor.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of a survey as the surveys endpoints send it. SurveyResultsAdapter reads the field
 * definitions to label and format each response.
 */
public class Survey {
    @SerializedName("fields")
    private List<SurveyField> fields;

    public Survey() {}

    /** The survey's field definitions, in the server's order; may be null. */
    public List<SurveyField> getFields() { return fields; }
}
