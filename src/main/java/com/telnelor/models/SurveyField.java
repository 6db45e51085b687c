package com.telnelor.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One question of a survey. Built on the client by AddSurveyFieldDialog (and sent by
 * CreateSurveyActivity as a map with the keys type, label, description, placeholder, required,
 * options, upload_folder, allowed_file_types, max_file_size), and read back from the server
 * inside Survey. The server's names are accepted as well as the create-request names.
 *
 * fieldType is one of text, textarea, number, email, phone, date, radio, checkbox, select, file.
 * maxFileSize is in MB.
 */
public class SurveyField {
    @SerializedName("id")
    private int id;

    @SerializedName(value = "field_type", alternate = {"type"})
    private String fieldType;

    @SerializedName("label")
    private String label;

    @SerializedName("description")
    private String description;

    @SerializedName("placeholder")
    private String placeholder;

    @SerializedName(value = "required", alternate = {"is_required"})
    private boolean required;

    /** Choices of radio, checkbox and select fields. */
    @SerializedName(value = "field_options", alternate = {"options"})
    private List<String> fieldOptions;

    /** 1-based position in the survey. */
    @SerializedName("field_order")
    private int fieldOrder;

    @SerializedName("upload_folder")
    private String uploadFolder;

    /** Extensions such as "pdf", "jpg". */
    @SerializedName("allowed_file_types")
    private List<String> allowedFileTypes;

    @SerializedName("max_file_size")
    private int maxFileSize;

    public SurveyField() {}

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getFieldType() { return fieldType; }
    public void setFieldType(String fieldType) { this.fieldType = fieldType; }

    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public String getPlaceholder() { return placeholder; }
    public void setPlaceholder(String placeholder) { this.placeholder = placeholder; }

    public boolean isRequired() { return required; }
    public void setRequired(boolean required) { this.required = required; }

    public List<String> getFieldOptions() { return fieldOptions; }
    public void setFieldOptions(List<String> fieldOptions) { this.fieldOptions = fieldOptions; }

    public int getFieldOrder() { return fieldOrder; }
    public void setFieldOrder(int fieldOrder) { this.fieldOrder = fieldOrder; }

    public String getUploadFolder() { return uploadFolder; }
    public void setUploadFolder(String uploadFolder) { this.uploadFolder = uploadFolder; }

    public List<String> getAllowedFileTypes() { return allowedFileTypes; }
    public void setAllowedFileTypes(List<String> allowedFileTypes) { this.allowedFileTypes = allowedFileTypes; }

    public int getMaxFileSize() { return maxFileSize; }
    public void setMaxFileSize(int maxFileSize) { this.maxFileSize = maxFileSize; }

    /** True for fields of type "file" (any case). */
    public boolean isFileUploadField() {
        return "file".equalsIgnoreCase(fieldType);
    }
}
