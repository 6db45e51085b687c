/*
 * Displays a list of survey field definitions as rows in a RecyclerView. onCreateViewHolder
 * inflates each row, and onBindViewHolder hands the field at that position to
 * FieldViewHolder.bind, which fills in the type, label, description, required badge and options
 * text. In editing mode, bind also shows the action icons and wires them to the listener. The
 * adapter keeps the caller's list reference and reads its size while binding, so whoever changes
 * that list must notify the adapter before rows are rebound.
 */
package com.telnelor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telnelor.R;
import com.telnelor.models.SurveyField;

import java.util.List;

/**
 * Adapter for displaying survey fields in a RecyclerView
 */
public class SurveyFieldAdapter extends RecyclerView.Adapter<SurveyFieldAdapter.FieldViewHolder> {

    private static final String TAG = "SurveyFieldAdapter";
    
    /**
     * Assigned only in onCreateViewHolder, so it is null until the first row is created.
     */
    private Context context;
    private List<SurveyField> fields;
    private OnFieldActionListener listener;
    /**
     * Set only in the constructor; it decides for every row whether the action icons are shown and
     * wired.
     */
    private boolean isEditingMode;
    
    /**
     * Interface for handling field actions
     */
    public interface OnFieldActionListener {
        /**
         * Each position passed to these callbacks is read with getAdapterPosition when the icon is
         * clicked, not the position the row was bound with.
         */
        void onEditField(int position, SurveyField field);
        void onDeleteField(int position, SurveyField field);
        void onMoveFieldUp(int position, SurveyField field);
        void onMoveFieldDown(int position, SurveyField field);
    }
    
    /**
     * Constructor for SurveyFieldAdapter
     */
    public SurveyFieldAdapter(List<SurveyField> fields, OnFieldActionListener listener, boolean isEditingMode) {
        // Keeps the reference rather than a copy, so later changes the caller makes to this list
        // show up on the next bind; a null list yields zero items.
        this.fields = fields;
        this.listener = listener;
        this.isEditingMode = isEditingMode;
    }
    
    @NonNull
    @Override
    public FieldViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        this.context = parent.getContext();
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_survey_field, parent, false);
        return new FieldViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(@NonNull FieldViewHolder holder, int position) {
        // Skips binding when the position is past the end of the list, leaving the holder with
        // whatever it showed before.
        if (fields != null && position < fields.size()) {
            SurveyField field = fields.get(position);
            holder.bind(field, position);
        }
    }
    
    @Override
    public int getItemCount() {
        return fields != null ? fields.size() : 0;
    }
    
    /**
     * ViewHolder class for survey field items
     */
    public class FieldViewHolder extends RecyclerView.ViewHolder {
        private TextView textViewFieldType;
        private TextView textViewFieldLabel;
        private TextView textViewFieldDescription;
        private TextView textViewRequired;
        private TextView textViewFieldOptions;
        private ImageView imageViewEdit;
        private ImageView imageViewDelete;
        private ImageView imageViewMoveUp;
        private ImageView imageViewMoveDown;
        private View layoutActions;
        
        public FieldViewHolder(@NonNull View itemView) {
            super(itemView);
            
            // Initialize views
            textViewFieldType = itemView.findViewById(R.id.textViewFieldType);
            textViewFieldLabel = itemView.findViewById(R.id.textViewFieldLabel);
            textViewFieldDescription = itemView.findViewById(R.id.textViewFieldDescription);
            textViewRequired = itemView.findViewById(R.id.textViewRequired);
            textViewFieldOptions = itemView.findViewById(R.id.textViewFieldOptions);
            imageViewEdit = itemView.findViewById(R.id.imageViewEdit);
            imageViewDelete = itemView.findViewById(R.id.imageViewDelete);
            imageViewMoveUp = itemView.findViewById(R.id.imageViewMoveUp);
            imageViewMoveDown = itemView.findViewById(R.id.imageViewMoveDown);
            layoutActions = itemView.findViewById(R.id.layoutActions);
        }
        
        /**
         * Bind data to the view
         */
        public void bind(SurveyField field, int position) {
            // Set field type
            String fieldTypeDisplay = getFieldTypeDisplayName(field.getFieldType());
            // Known types get a readable name; other types are shown exactly as stored.
            textViewFieldType.setText(fieldTypeDisplay);
            
            // Set field label
            textViewFieldLabel.setText(field.getLabel());
            
            // Set description if available
            if (field.getDescription() != null && !field.getDescription().trim().isEmpty()) {
                // Blank or whitespace-only descriptions count as absent, but a non-blank
                // description is shown with its original spacing.
                textViewFieldDescription.setText(field.getDescription());
                textViewFieldDescription.setVisibility(View.VISIBLE);
            } else {
                // GONE rather than INVISIBLE collapses the space, and it clears the description a
                // recycled row may still hold from another field.
                textViewFieldDescription.setVisibility(View.GONE);
            }
            
            // Set required indicator
            if (field.isRequired()) {
                textViewRequired.setVisibility(View.VISIBLE);
                textViewRequired.setText("Required");
            } else {
                textViewRequired.setVisibility(View.GONE);
            }
            
            // Show options if the field has any
            if (field.getFieldOptions() != null && !field.getFieldOptions().isEmpty()) {
                // Options ["Yes", "No", "Maybe"] produce "Options: Yes, No, Maybe", because the
                // separator is added only between items.
                StringBuilder optionsText = new StringBuilder("Options: ");
                for (int i = 0; i < field.getFieldOptions().size(); i++) {
                    optionsText.append(field.getFieldOptions().get(i));
                    if (i < field.getFieldOptions().size() - 1) {
                        optionsText.append(", ");
                    }
                }
                textViewFieldOptions.setText(optionsText.toString());
                textViewFieldOptions.setVisibility(View.VISIBLE);
            } else {
                textViewFieldOptions.setVisibility(View.GONE);
            }
            
            // Show action buttons if in editing mode
            if (isEditingMode && layoutActions != null) {
                // The listeners are reassigned on every bind so each lambda captures the field now
                // shown in this recycled row.
                layoutActions.setVisibility(View.VISIBLE);
                
                // Set click listeners
                imageViewEdit.setOnClickListener(v -> {
                    if (listener != null) {
                        // getAdapterPosition gives the row's current index after inserts or moves,
                        // and it is -1 (RecyclerView.NO_POSITION) while the row has no adapter
                        // position.
                        listener.onEditField(getAdapterPosition(), field);
                    }
                });
                
                imageViewDelete.setOnClickListener(v -> {
                    if (listener != null) {
                        listener.onDeleteField(getAdapterPosition(), field);
                    }
                });
                
                imageViewMoveUp.setOnClickListener(v -> {
                    if (listener != null) {
                        listener.onMoveFieldUp(getAdapterPosition(), field);
                    }
                });
                
                imageViewMoveDown.setOnClickListener(v -> {
                    if (listener != null) {
                        listener.onMoveFieldDown(getAdapterPosition(), field);
                    }
                });
                
                // Disable move up/down buttons based on position
                imageViewMoveUp.setAlpha(position == 0 ? 0.3f : 1.0f);
                // Example with three fields: at position 0 move-up is dimmed to 0.3 and disabled,
                // at position 2 move-down is, and with a single field both are.
                imageViewMoveUp.setEnabled(position > 0);
                
                // This reads the shared list size at bind time, so rows bound before an insert or
                // removal keep their old enabled state until they are rebound.
                imageViewMoveDown.setAlpha(position == fields.size() - 1 ? 0.3f : 1.0f);
                imageViewMoveDown.setEnabled(position < fields.size() - 1);
            } else {
                layoutActions.setVisibility(View.GONE);
            }
        }
        
        /**
         * Get display name for field type
         */
        private String getFieldTypeDisplayName(String fieldType) {
            // Matching ignores case, so "TEXT" and "Text" both give "Text Input"; fieldType must
            // not be null because toLowerCase is called on it.
            switch (fieldType.toLowerCase()) {
                case "text":
                    return "Text Input";
                case "textarea":
                    return "Text Area";
                case "number":
                    return "Number";
                case "email":
                    return "Email";
                case "phone":
                    return "Phone";
                case "date":
                    return "Date";
                case "radio":
                    return "Single Choice";
                case "checkbox":
                    return "Multiple Choice";
                case "select":
                    return "Dropdown";
                case "file":
                    return "File Upload";
                default:
                    // An unlisted type such as "Rating" is returned with its original casing, not
                    // the lowercased copy used for matching.
                    return fieldType;
            }
        }
    }
}
