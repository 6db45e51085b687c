/*
 * Renders a list of survey fields as a scrolling form, building each row's input widget at bind
 * time from the field's type string. Every widget reports edits through one wrapped listener that
 * first records the value in a map keyed by field id and then forwards it to the caller's
 * listener. Rebinding a recycled row reads that map to refill the new widget, so entries survive
 * scrolling. File fields are handled in two steps: the row's button stores the field id and
 * launches the caller's picker, and the host must later pass the chosen Uri to
 * handleFileSelection.
 */
package com.telnelor.adapters;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.telnelor.R;
import com.telnelor.models.SurveyField;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SurveyResponseFieldAdapter extends RecyclerView.Adapter<SurveyResponseFieldAdapter.FieldViewHolder> {
    
    private static final String TAG = "SurveyResponseFieldAdapter";
    
    /**
     * Taken from the parent in onCreateViewHolder, which RecyclerView always runs before the first
     * bind, so every widget builder below has it set.
     */
    private Context context;
    private List<SurveyField> fields;
    /**
     * Always the wrapping lambda built in the constructor, never the caller's object itself, so
     * every report goes into the responses map even when the caller passed null.
     */
    private OnFieldResponseListener listener;
    private ActivityResultLauncher<Intent> filePickerLauncher;
    /**
     * Id of the file field whose picker is open, or -1 when none is. Clicking another file button
     * before a result arrives overwrites it, so only the last clicked field receives the Uri.
     */
    private int pendingFileFieldId = -1;
    /**
     * Last value reported for each field id, used to refill inputs when a holder is rebound.
     */
    private final Map<Integer, Object> responses = new HashMap<>();
    
    public interface OnFieldResponseListener {
        void onFieldResponse(int fieldId, Object value);
    }
    
    /**
     * Values reach the map before the caller hears of them, so a caller that triggers a rebind
     * from its callback already sees the new value restored.
     */
    public SurveyResponseFieldAdapter(List<SurveyField> fields, OnFieldResponseListener listener, ActivityResultLauncher<Intent> filePickerLauncher) {
        this.fields = fields;
        this.listener = (fieldId, value) -> {
            responses.put(fieldId, value);
            if (listener != null) {
                listener.onFieldResponse(fieldId, value);
            }
        };
        this.filePickerLauncher = filePickerLauncher;
    }
    
    @NonNull
    @Override
    public FieldViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.item_survey_response_field, parent, false);
        return new FieldViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(@NonNull FieldViewHolder holder, int position) {
        SurveyField field = fields.get(position);
        holder.bind(field);
    }
    
    @Override
    public int getItemCount() {
        return fields.size();
    }
    
    /**
     * Meant to be called by the host once filePickerLauncher returns a result. The Uri goes
     * through the wrapper, so it is also stored in responses. Resetting to -1 makes a second call
     * without a new button click do nothing.
     */
    public void handleFileSelection(Uri fileUri) {
        if (pendingFileFieldId != -1 && listener != null) {
            listener.onFieldResponse(pendingFileFieldId, fileUri);
            pendingFileFieldId = -1;
        }
    }
    
    public class FieldViewHolder extends RecyclerView.ViewHolder {
        private TextView textViewLabel;
        private TextView textViewDescription;
        private TextView textViewRequired;
        private LinearLayout layoutFieldInput;
        
        public FieldViewHolder(@NonNull View itemView) {
            super(itemView);
            textViewLabel = itemView.findViewById(R.id.textViewLabel);
            textViewDescription = itemView.findViewById(R.id.textViewDescription);
            textViewRequired = itemView.findViewById(R.id.textViewRequired);
            layoutFieldInput = itemView.findViewById(R.id.layoutFieldInput);
        }
        
        /**
         * Holders are reused for different positions, so every visible property is set or hidden
         * on both branches, and old input widgets are removed before new ones are added.
         */
        public void bind(SurveyField field) {
            // Set label
            textViewLabel.setText(field.getLabel());
            
            // Set required indicator
            if (field.isRequired()) {
                textViewRequired.setVisibility(View.VISIBLE);
                textViewLabel.setText(field.getLabel() + " *");
            } else {
                textViewRequired.setVisibility(View.GONE);
                textViewLabel.setText(field.getLabel());
            }
            
            // Set description
            if (field.getDescription() != null && !field.getDescription().trim().isEmpty()) {
                textViewDescription.setText(field.getDescription());
                textViewDescription.setVisibility(View.VISIBLE);
            } else {
                textViewDescription.setVisibility(View.GONE);
            }
            
            // Clear previous input views
            layoutFieldInput.removeAllViews();
            
            // Create input based on field type
            createFieldInput(field);
        }
        
        /**
         * Called before the widget's TextWatcher is attached, so filling the box here does not
         * send the restored value back as a new response. A Double is written through BigDecimal
         * so that 12.0 shows as "12" and 1.0E7 as "10000000" rather than Double.toString's "12.0"
         * and "1.0E7". Any other stored object, such as raw text, is shown through toString.
         */
        private void restoreText(EditText editText, SurveyField field) {
            Object saved = responses.get(field.getId());
            if (saved instanceof Double) {
                editText.setText(BigDecimal.valueOf((Double) saved).stripTrailingZeros().toPlainString());
            } else if (saved != null) {
                editText.setText(saved.toString());
            }
        }
        
        private void createFieldInput(SurveyField field) {
            // Matching is case-insensitive, so "Email" and "EMAIL" both select the email keyboard.
            // Any type not listed falls back to a plain text box.
            String fieldType = field.getFieldType().toLowerCase();
            
            switch (fieldType) {
                case "text":
                case "email":
                case "phone":
                    createTextInput(field, fieldType);
                    break;
                    
                case "textarea":
                    createTextAreaInput(field);
                    break;
                    
                case "number":
                    createNumberInput(field);
                    break;
                    
                case "date":
                    createDateInput(field);
                    break;
                    
                case "radio":
                    createRadioInput(field);
                    break;
                    
                case "checkbox":
                    createCheckboxInput(field);
                    break;
                    
                case "select":
                    createSelectInput(field);
                    break;
                    
                case "file":
                    createFileInput(field);
                    break;
                    
                default:
                    // Default to text input
                    createTextInput(field, "text");
                    break;
            }
        }
        
        /**
         * Used for "text", "email", "phone" and unknown types. Only the keyboard differs; every
         * keystroke reports the whole current string, including the empty string after deleting
         * all text.
         */
        private void createTextInput(SurveyField field, String inputType) {
            EditText editText = new EditText(context);
            editText.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ));
            
            // Set hint
            if (field.getPlaceholder() != null) {
                editText.setHint(field.getPlaceholder());
            }
            
            // Set input type
            switch (inputType) {
                case "email":
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    break;
                case "phone":
                    editText.setInputType(InputType.TYPE_CLASS_PHONE);
                    break;
                default:
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                    break;
            }
            restoreText(editText, field);
            
            // Add text change listener
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (listener != null) {
                        listener.onFieldResponse(field.getId(), s.toString());
                    }
                }
                
                @Override
                public void afterTextChanged(Editable s) {}
            });
            
            layoutFieldInput.addView(editText);
        }
        
        private void createTextAreaInput(SurveyField field) {
            EditText editText = new EditText(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            // Converts 120dp to pixels with the screen density, for example 240 pixels at a
            // density of 2.0. The fixed height together with the five-line limit keeps longer
            // answers scrolling inside the box.
            params.height = (int) (120 * context.getResources().getDisplayMetrics().density); // 120dp
            editText.setLayoutParams(params);
            
            // Set hint
            if (field.getPlaceholder() != null) {
                editText.setHint(field.getPlaceholder());
            }
            
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            editText.setMaxLines(5);
            editText.setVerticalScrollBarEnabled(true);
            editText.setGravity(android.view.Gravity.TOP);
            restoreText(editText, field);
            
            // Add text change listener
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (listener != null) {
                        listener.onFieldResponse(field.getId(), s.toString());
                    }
                }
                
                @Override
                public void afterTextChanged(Editable s) {}
            });
            
            layoutFieldInput.addView(editText);
        }
        
        private void createNumberInput(SurveyField field) {
            EditText editText = new EditText(context);
            editText.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ));
            
            // Set hint
            if (field.getPlaceholder() != null) {
                editText.setHint(field.getPlaceholder());
            }
            
            // The decimal flag allows a point, but the keyboard offers no minus sign.
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            restoreText(editText, field);
            
            // Add text change listener
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (listener != null) {
                        try {
                            Double value = Double.parseDouble(s.toString());
                            listener.onFieldResponse(field.getId(), value);
                        } catch (NumberFormatException e) {
                            listener.onFieldResponse(field.getId(), s.toString());
                        }
                    }
                }
                
                @Override
                public void afterTextChanged(Editable s) {}
            });
            
            layoutFieldInput.addView(editText);
        }
        
        private void createDateInput(SurveyField field) {
            MaterialButton dateButton = new MaterialButton(context);
            dateButton.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ));
            
            String hint = field.getPlaceholder() != null ? field.getPlaceholder() : "Select Date";
            dateButton.setText(hint);
            dateButton.setBackgroundTintList(ColorStateList.valueOf(
                context.getResources().getColor(R.color.theme_surface, null)));
            dateButton.setTextColor(context.getResources().getColor(R.color.theme_text_secondary, null));
            // Only a String in the stored yyyy-MM-dd form is shown on the button, reformatted as
            // "MMM dd, yyyy" in the device locale. If parsing fails, the placeholder text and
            // secondary color set above stay in place.
            Object savedDate = responses.get(field.getId());
            if (savedDate instanceof String) {
                try {
                    Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse((String) savedDate);
                    dateButton.setText(new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault()).format(date));
                    dateButton.setTextColor(context.getResources().getColor(R.color.theme_text_primary, null));
                } catch (ParseException ignored) {
                }
            }
            
            // A new Calendar is created on each click, so the picker always opens on today's date,
            // not on the stored one.
            dateButton.setOnClickListener(v -> {
                Calendar calendar = Calendar.getInstance();
                DatePickerDialog datePickerDialog = new DatePickerDialog(
                    context,
                    (view, year, month, dayOfMonth) -> {
                        // DatePickerDialog gives a zero-based month, which is the same numbering
                        // Calendar.set expects, so no adjustment is needed.
                        calendar.set(year, month, dayOfMonth);
                        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
                        String dateString = dateFormat.format(calendar.getTime());
                        dateButton.setText(dateString);
                        dateButton.setTextColor(context.getResources().getColor(R.color.theme_text_primary, null));
                        
                        if (listener != null) {
                            // Display text follows the device locale, but the value reported and
                            // stored is always yyyy-MM-dd with US digits. That is the form the
                            // restore code above parses.
                            SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                            listener.onFieldResponse(field.getId(), isoFormat.format(calendar.getTime()));
                        }
                    },
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH)
                );
                datePickerDialog.show();
            });
            
            layoutFieldInput.addView(dateButton);
        }
        
        private void createRadioInput(SurveyField field) {
            // With no options, nothing is added to the row, which stays empty after bind cleared
            // it. The same holds for the checkbox and select inputs.
            if (field.getFieldOptions() == null || field.getFieldOptions().isEmpty()) {
                return;
            }
            
            RadioGroup radioGroup = new RadioGroup(context);
            radioGroup.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ));
            
            // The saved value is compared with each option's text, so a stored answer that is no
            // longer among the options leaves every button unchecked.
            for (String option : field.getFieldOptions()) {
                RadioButton radioButton = new RadioButton(context);
                radioButton.setText(option);
                radioButton.setLayoutParams(new RadioGroup.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ));
                radioGroup.addView(radioButton);
                // After addView, so the group has given the button an id and records it as checked.
                if (option.equals(responses.get(field.getId()))) radioButton.setChecked(true);
            }
            
            // Attached after the restore loop, so checking the saved button does not report it
            // again. Because the group only fires this when a button becomes checked, a choice
            // cannot be cleared back to empty.
            radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
                RadioButton selectedButton = group.findViewById(checkedId);
                if (selectedButton != null && listener != null) {
                    listener.onFieldResponse(field.getId(), selectedButton.getText().toString());
                }
            });
            
            layoutFieldInput.addView(radioGroup);
        }
        
        private void createCheckboxInput(SurveyField field) {
            if (field.getFieldOptions() == null || field.getFieldOptions().isEmpty()) {
                return;
            }
            
            LinearLayout checkboxContainer = new LinearLayout(context);
            checkboxContainer.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ));
            checkboxContainer.setOrientation(LinearLayout.VERTICAL);
            
            // One list is shared by all checkboxes of this field and lives only as long as these
            // views; a rebind starts it from the last reported selection.
            List<String> selectedOptions = new ArrayList<>();
            Object savedOptions = responses.get(field.getId());
            if (savedOptions instanceof List) {
                // The stored list is copied rather than reused, so toggling here never changes the
                // object already held in the responses map.
                selectedOptions.addAll((List<String>) savedOptions);
            }
            
            for (String option : field.getFieldOptions()) {
                CheckBox checkBox = new CheckBox(context);
                checkBox.setText(option);
                checkBox.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ));
                
                // Set before the change listener is attached. Otherwise restoring a checked box
                // would fire the listener and add its option to selectedOptions a second time.
                checkBox.setChecked(selectedOptions.contains(option));
                checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (isChecked) {
                        selectedOptions.add(option);
                    } else {
                        selectedOptions.remove(option);
                    }
                    if (listener != null) {
                        // Sends a fresh copy in the order the boxes were ticked, not the option
                        // order. Later toggles therefore cannot change a list the caller or the
                        // map already holds.
                        listener.onFieldResponse(field.getId(), new ArrayList<>(selectedOptions));
                    }
                });
                
                checkboxContainer.addView(checkBox);
            }
            
            layoutFieldInput.addView(checkboxContainer);
        }
        
        private void createSelectInput(SurveyField field) {
            if (field.getFieldOptions() == null || field.getFieldOptions().isEmpty()) {
                return;
            }
            
            Spinner spinner = new Spinner(context);
            spinner.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ));
            
            // Create adapter with placeholder first
            List<String> options = new ArrayList<>();
            // Index 0 is a prompt, not an answer, so every real option sits one position later
            // than in getFieldOptions.
            options.add("Select an option...");
            options.addAll(field.getFieldOptions());
            
            ArrayAdapter<String> adapter = new ArrayAdapter<>(
                context,
                android.R.layout.simple_spinner_item,
                options
            );
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            // indexOf gives -1 when nothing is stored or the stored value is not an option, and 0
            // only if it equals the prompt. Requiring an index above 0 restores only real options;
            // for example, a stored "Blue" in options ["Red", "Blue"] gives index 2.
            int savedIndex = options.indexOf(responses.get(field.getId()));
            if (savedIndex > 0) {
                spinner.setSelection(savedIndex);
            }
            
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The spinner also reports its initial selection, which is position 0 when
                    // nothing was restored. That callback and any later return to the prompt are
                    // ignored, so choosing the prompt cannot clear an earlier answer.
                    if (position > 0 && listener != null) { // Skip placeholder
                        listener.onFieldResponse(field.getId(), options.get(position));
                    }
                }
                
                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });
            
            layoutFieldInput.addView(spinner);
        }
        
        private void createFileInput(SurveyField field) {
            // Create a container for file input elements
            LinearLayout fileContainer = new LinearLayout(context);
            fileContainer.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ));
            fileContainer.setOrientation(LinearLayout.VERTICAL);
            
            // File selection button
            MaterialButton selectFileButton = new MaterialButton(context);
            selectFileButton.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ));
            
            String buttonText = field.getPlaceholder() != null ? field.getPlaceholder() : "Select File";
            selectFileButton.setText(buttonText);
            selectFileButton.setIcon(context.getDrawable(R.drawable.ic_attach_file));
            
            // File info text
            TextView fileInfoText = new TextView(context);
            fileInfoText.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ));
            fileInfoText.setTextSize(12);
            fileInfoText.setTextColor(context.getResources().getColor(R.color.theme_text_secondary, null));
            
            // Build file info message
            StringBuilder infoText = new StringBuilder();
            // For example, allowed types ["pdf", "png"] with a maximum of 5 produce "Allowed
            // types: PDF, PNG" and "Max size: 5 MB" on two lines. With neither set, the text view
            // is hidden.
            if (field.getAllowedFileTypes() != null && !field.getAllowedFileTypes().isEmpty()) {
                infoText.append("Allowed types: ");
                for (int i = 0; i < field.getAllowedFileTypes().size(); i++) {
                    infoText.append(field.getAllowedFileTypes().get(i).toUpperCase());
                    if (i < field.getAllowedFileTypes().size() - 1) {
                        infoText.append(", ");
                    }
                }
            }
            if (field.getMaxFileSize() > 0) {
                if (infoText.length() > 0) {
                    infoText.append("\n");
                }
                infoText.append("Max size: ").append(field.getMaxFileSize()).append(" MB");
            }
            
            if (infoText.length() > 0) {
                fileInfoText.setText(infoText.toString());
                fileInfoText.setVisibility(View.VISIBLE);
            } else {
                fileInfoText.setVisibility(View.GONE);
            }
            
            // Set up file selection click listener
            selectFileButton.setOnClickListener(v -> {
                // Store the field ID for when file is selected
                pendingFileFieldId = field.getId();
                
                // Create intent to open file picker
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                // The broad type is kept on the intent, and any narrowing is passed through
                // EXTRA_MIME_TYPES. An empty allowed-types list therefore offers every file.
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                
                // Set allowed file types
                if (field.getAllowedFileTypes() != null && !field.getAllowedFileTypes().isEmpty()) {
                    List<String> mimeTypes = new ArrayList<>();
                    for (String fileType : field.getAllowedFileTypes()) {
                        switch (fileType.toLowerCase()) {
                            case "pdf":
                                mimeTypes.add("application/pdf");
                                break;
                            case "doc":
                            case "docx":
                                mimeTypes.add("application/msword");
                                mimeTypes.add("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
                                break;
                            case "jpg":
                            case "jpeg":
                                mimeTypes.add("image/jpeg");
                                break;
                            case "png":
                                mimeTypes.add("image/png");
                                break;
                            default:
                                mimeTypes.add("*/*");
                                break;
                        }
                    }
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toArray(new String[0]));
                }
                
                // With no launcher, the click still sets the pending id but opens nothing.
                if (filePickerLauncher != null) {
                    filePickerLauncher.launch(intent);
                }
            });
            
            fileContainer.addView(selectFileButton);
            fileContainer.addView(fileInfoText);
            layoutFieldInput.addView(fileContainer);
        }
    }
}
