/*
 * Shows a list of survey submissions, one card per response, listing the respondent, a formatted
 * submission time and one row per answered field. onBindViewHolder hands each list entry that is a
 * Map to ResponseViewHolder.bind. bind fills the header, then builds field rows by matching each
 * entry of "field_responses" against the Survey's fields by id and formatting its value by field
 * type. The Context captured in onCreateViewHolder is shared with the holders for inflating those
 * rows, so rows depend on a holder having been created first. updateData replaces the whole list
 * and redraws every card.
 */
package com.telnelor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telnelor.R;
import com.telnelor.models.Survey;
import com.telnelor.models.SurveyField;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SurveyResultsAdapter extends RecyclerView.Adapter<SurveyResultsAdapter.ResponseViewHolder> {

    private static final String TAG = "SurveyResultsAdapter";
    /**
     * Assigned from the parent in onCreateViewHolder and read by the holders when they inflate
     * field rows; it is null until the first holder is created.
     */
    private Context context;
    /**
     * Raw response entries; onBindViewHolder binds only entries that are Map instances and skips
     * any other type.
     */
    private List<Object> responses;
    /**
     * Supplies the field definitions that field responses are matched against; when it is null,
     * bind builds no field rows.
     */
    private Survey survey;

    public SurveyResultsAdapter(List<Object> responses, Survey survey) {
        // A null list is replaced by an empty one, so getItemCount and get never run on null.
        this.responses = responses != null ? responses : new ArrayList<>();
        this.survey = survey;
    }

    @NonNull
    @Override
    public ResponseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_survey_response_result, parent, false);
        return new ResponseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ResponseViewHolder holder, int position) {
        Object response = responses.get(position);
        // Entries are expected to be decoded key-value objects; an entry of any other type is not
        // bound at all.
        if (response instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> responseData = (Map<String, Object>) response;
            holder.bind(responseData);
        }
    }

    @Override
    public int getItemCount() {
        return responses.size();
    }

    public void updateData(List<Object> newResponses) {
        // Applies the same null-to-empty rule as the constructor; notifyDataSetChanged redraws
        // every card because no per-item difference is computed.
        this.responses = newResponses != null ? newResponses : new ArrayList<>();
        notifyDataSetChanged();
    }

    public class ResponseViewHolder extends RecyclerView.ViewHolder {
        private TextView textViewRespondent;
        private TextView textViewSubmittedDate;
        private LinearLayout layoutResponses;

        public ResponseViewHolder(@NonNull View itemView) {
            super(itemView);
            textViewRespondent = itemView.findViewById(R.id.textViewRespondent);
            textViewSubmittedDate = itemView.findViewById(R.id.textViewSubmittedDate);
            layoutResponses = itemView.findViewById(R.id.layoutResponses);
        }

        public void bind(Map<String, Object> response) {
            // Set respondent name
            String username = (String) response.get("username");
            String displayName = (String) response.get("display_name");
            // The display name wins unless it is null or blank. For example, display_name "  "
            // with username "amy" shows "amy", and when both are missing the card shows
            // "Anonymous".
            String respondentName = displayName != null && !displayName.trim().isEmpty() ? 
                    displayName : username;
            textViewRespondent.setText(respondentName != null ? respondentName : "Anonymous");

            // Set submission date
            String submittedAt = (String) response.get("submitted_at");
            if (submittedAt != null) {
                try {
                    // The input pattern expects year-month-day and a 24-hour time with seconds.
                    // The output uses a month abbreviation and a 12-hour time with an AM/PM
                    // marker, and both patterns follow the device's default locale.
                    SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    SimpleDateFormat outputFormat = new SimpleDateFormat("MMM dd, yyyy 'at' h:mm a", Locale.getDefault());
                    
                    Date date = inputFormat.parse(submittedAt);
                    if (date != null) {
                        textViewSubmittedDate.setText("Submitted " + outputFormat.format(date));
                    } else {
                        // If parsing yields null, the raw timestamp text is shown unchanged after
                        // "Submitted".
                        textViewSubmittedDate.setText("Submitted " + submittedAt);
                    }
                } catch (Exception e) {
                    // Any parse failure also falls back to showing the raw timestamp text.
                    textViewSubmittedDate.setText("Submitted " + submittedAt);
                }
            } else {
                textViewSubmittedDate.setText("Submitted recently");
            }

            // Clear previous responses
            layoutResponses.removeAllViews();

            // Display field responses
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> fieldResponses = (List<Map<String, Object>>) response.get("field_responses");
            
            // Rows are built only when the response has field_responses and the survey has field
            // definitions; otherwise the container stays empty after the clear above.
            if (fieldResponses != null && survey != null && survey.getFields() != null) {
                displayFieldResponses(fieldResponses);
            }
        }

        /**
         * Rows follow the order of the response list, not the survey's field order. Entries with
         * no usable id, or whose id matches no survey field, are skipped.
         */
        private void displayFieldResponses(List<Map<String, Object>> fieldResponses) {
            LayoutInflater inflater = LayoutInflater.from(context);

            for (Map<String, Object> fieldResponse : fieldResponses) {
                // Get field_id from response - handle both numeric and string values
                Object fieldIdObj = fieldResponse.get("field_id");
                if (fieldIdObj == null) continue;
                
                // The id stays -1 when field_id is neither a Number nor a String, and it is then
                // looked up with that value.
                int fieldId = -1;
                if (fieldIdObj instanceof Number) {
                    // intValue truncates, so a decoded number 7.0 matches field 7.
                    fieldId = ((Number) fieldIdObj).intValue();
                } else if (fieldIdObj instanceof String) {
                    try {
                        // String ids such as "12" are parsed; a non-numeric string skips the
                        // entry.
                        fieldId = Integer.parseInt((String) fieldIdObj);
                    } catch (NumberFormatException e) {
                        continue;
                    }
                }
                
                // Find the corresponding field in survey
                SurveyField field = findFieldById(fieldId);
                if (field == null) continue;

                // Create response view
                View fieldView = inflater.inflate(R.layout.item_field_response, layoutResponses, false);
                TextView labelView = fieldView.findViewById(R.id.textViewFieldLabel);
                TextView valueView = fieldView.findViewById(R.id.textViewFieldValue);

                // Set field label
                labelView.setText(field.getLabel());

                // Set response value based on field type
                String responseValue = formatFieldResponse(field, fieldResponse);
                valueView.setText(responseValue);

                layoutResponses.addView(fieldView);
            }
        }

        /**
         * Linear scan that returns the first field with an equal id, or null when none matches.
         */
        private SurveyField findFieldById(int fieldId) {
            if (survey.getFields() == null) return null;
            
            for (SurveyField field : survey.getFields()) {
                if (field.getId() == fieldId) {
                    return field;
                }
            }
            return null;
        }

        /**
         * File information takes priority over the text value. Then a blank value gets a
         * placeholder, and only then is the value formatted by the lower-cased field type.
         */
        private String formatFieldResponse(SurveyField field, Map<String, Object> fieldResponse) {
            String value = (String) fieldResponse.get("value");
            String filePath = (String) fieldResponse.get("file_path");
            String fileName = (String) fieldResponse.get("file_original_name");

            // Handle file uploads
            if (filePath != null && fileName != null) {
                // Used when both the file path and the original name are present: a fixed prefix
                // followed by the original file name.
                return "\ud83d\udcce " + fileName;
            }

            // Handle empty responses
            if (value == null || value.trim().isEmpty()) {
                // Covers both a missing value and one that contains only whitespace.
                return "(No response)";
            }

            // Format based on field type
            String fieldType = field.getFieldType().toLowerCase();
            switch (fieldType) {
                case "number":
                    try {
                        double num = Double.parseDouble(value);
                        // Whole numbers lose their decimal part, so "3.0" becomes "3" while "2.5"
                        // stays "2.5"; text that does not parse is returned as typed.
                        if (num == (long) num) {
                            return String.valueOf((long) num);
                        } else {
                            return String.valueOf(num);
                        }
                    } catch (NumberFormatException e) {
                        return value;
                    }
                
                case "date":
                    try {
                        // A date-only value in year-month-day form is reformatted to month
                        // abbreviation, day and year; anything else is returned unchanged.
                        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        SimpleDateFormat outputFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
                        Date date = inputFormat.parse(value);
                        return date != null ? outputFormat.format(date) : value;
                    } catch (Exception e) {
                        return value;
                    }
                
                case "checkbox":
                    // Handle multiple choice responses
                    try {
                        // A bracketed value has its outer brackets and all double quotes removed,
                        // so ["A","B"] becomes A,B with no space added; other text passes through.
                        if (value.startsWith("[") && value.endsWith("]")) {
                            // JSON array format
                            value = value.substring(1, value.length() - 1);
                            value = value.replace("\"", "");
                        }
                        return value;
                    } catch (Exception e) {
                        return value;
                    }
                
                default:
                    // Any other field type shows the raw value.
                    return value;
            }
        }
    }
}
