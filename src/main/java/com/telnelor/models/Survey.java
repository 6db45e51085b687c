package com.telnelor.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of a survey as the surveys endpoints send it. SurveyResultsAdapter reads the field
 * definitions to label and format each response; the survey screens show its title and
 * description.
 */
public class Survey {
    @SerializedName("id")
    private int id;

    @SerializedName("title")
    private String title;

    @SerializedName("description")
    private String description;

    @SerializedName("fields")
    private List<SurveyField> fields;

    public Survey() {}

    public int getId() { return id; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }

    /** The survey's field definitions, in the server's order; may be null. */
    public List<SurveyField> getFields() { return fields; }
}
