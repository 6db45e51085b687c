/*
 * Edits one survey field definition in a full-screen dialog and hands the result to a listener,
 * with no network call. A spinner maps positions in fieldTypeDisplayNames to the codes at the same
 * index in fieldTypes. The selected code decides which extra sections show: the options box for
 * radio, checkbox and select, and the upload settings for file. Passing a SurveyField to the
 * constructor prefills the form in edit mode. On save, validateInput must pass first; saveField
 * then builds a new SurveyField from the form, copies the id and order from the edited field,
 * gives it to the listener and dismisses.
 */
package com.telnelor.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.telnelor.R;
import com.telnelor.models.SurveyField;

import java.util.ArrayList;
import java.util.List;

public class AddSurveyFieldDialog extends Dialog {
    private static final String TAG = "AddSurveyFieldDialog";
    
    private Context context;
    /**
     * Null means create mode; otherwise its values prefill the form, and its id and order are
     * carried over on save.
     */
    private SurveyField existingField;
    /**
     * Set through setOnFieldAddedListener rather than the constructor, and may stay null, in which
     * case saving only closes the dialog.
     */
    private OnFieldAddedListener listener;
    
    // Views
    private Spinner spinnerFieldType;
    private EditText editTextLabel;
    private EditText editTextDescription;
    private EditText editTextPlaceholder;
    private CheckBox checkBoxRequired;
    
    private LinearLayout layoutFieldOptions;
    private EditText editTextOptions;
    private TextView textViewOptionsHelper;
    
    private LinearLayout layoutFileUpload;
    private EditText editTextUploadFolder;
    private EditText editTextAllowedTypes;
    private EditText editTextMaxFileSize;
    
    private MaterialButton buttonCancel;
    private MaterialButton buttonSave;
    
    // Field type data
    private String[] fieldTypes = {"text", "textarea", "number", "email", "phone", "date", "radio", "checkbox", "select", "file"};
    /**
     * Parallel to fieldTypes: the spinner shows these names, and its selected position indexes
     * fieldTypes, so both arrays must keep the same length and order. For example, position 6
     * shows Single Choice (Radio) and yields radio.
     */
    private String[] fieldTypeDisplayNames = {"Text Input", "Text Area", "Number", "Email", "Phone", "Date", "Single Choice (Radio)", "Multiple Choice (Checkbox)", "Dropdown", "File Upload"};
    
    public interface OnFieldAddedListener {
        void onFieldAdded(SurveyField field);
    }
    
    public AddSurveyFieldDialog(Context context) {
        super(context, R.style.Theme_TelneLor_Dialog_FullScreen);
        this.context = context;
        this.existingField = null; // Create mode
    }
    
    public AddSurveyFieldDialog(Context context, SurveyField existingField) {
        super(context, R.style.Theme_TelneLor_Dialog_FullScreen);
        this.context = context;
        this.existingField = existingField; // Edit mode
    }
    
    public void setOnFieldAddedListener(OnFieldAddedListener listener) {
        this.listener = listener;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is set, so this call has to stay ahead
        // of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_add_survey_field);
        
        // initViews has to run first because the spinner setup, the listeners and the prefill all
        // use the bound views.
        initViews();
        setupFieldTypeSpinner();
        setupClickListeners();
        
        // Populate existing field data if editing
        if (existingField != null) {
            populateExistingFieldData();
        }
        
        // Initialize with first field type
        onFieldTypeChanged(0);
    }
    
    private void initViews() {
        spinnerFieldType = findViewById(R.id.spinnerFieldType);
        editTextLabel = findViewById(R.id.editTextLabel);
        editTextDescription = findViewById(R.id.editTextDescription);
        editTextPlaceholder = findViewById(R.id.editTextPlaceholder);
        checkBoxRequired = findViewById(R.id.checkBoxRequired);
        
        layoutFieldOptions = findViewById(R.id.layoutFieldOptions);
        editTextOptions = findViewById(R.id.editTextOptions);
        textViewOptionsHelper = findViewById(R.id.textViewOptionsHelper);
        
        layoutFileUpload = findViewById(R.id.layoutFileUpload);
        editTextUploadFolder = findViewById(R.id.editTextUploadFolder);
        editTextAllowedTypes = findViewById(R.id.editTextAllowedTypes);
        editTextMaxFileSize = findViewById(R.id.editTextMaxFileSize);
        
        buttonCancel = findViewById(R.id.buttonCancel);
        buttonSave = findViewById(R.id.buttonSave);
        
        // Set default values
        editTextAllowedTypes.setText("pdf,doc,docx,jpg,png");
        // These are create-mode defaults, together with the allowed types set just above; in edit
        // mode for a file field, populateExistingFieldData may overwrite them.
        editTextMaxFileSize.setText("10");
    }
    
    private void setupFieldTypeSpinner() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
            context, 
            android.R.layout.simple_spinner_item, 
            fieldTypeDisplayNames
        );
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerFieldType.setAdapter(adapter);
        
        spinnerFieldType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Fires when the selection changes, keeping the visible sections and hints in step
                // with the selected type.
                onFieldTypeChanged(position);
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });
    }
    
    private void setupClickListeners() {
        buttonCancel.setOnClickListener(v -> dismiss());
        
        buttonSave.setOnClickListener(v -> saveField());
        
        // Each keystroke in the options box recomputes the helper text, although that text depends
        // only on the selected type, not on what was typed.
        editTextOptions.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateOptionsHelper();
            }
            
            @Override
            public void afterTextChanged(Editable s) {}
        });
    }
    
    private void onFieldTypeChanged(int position) {
        // position must be a valid index into fieldTypes; this holds for spinner positions because
        // the adapter is built from the parallel array of equal length.
        String fieldType = fieldTypes[position];
        
        // Show/hide options for multiple choice fields
        boolean showOptions = fieldType.equals("radio") || fieldType.equals("checkbox") || fieldType.equals("select");
        // GONE only affects layout: text typed in a hidden section stays, and saveField ignores it
        // for other types.
        layoutFieldOptions.setVisibility(showOptions ? View.VISIBLE : View.GONE);
        
        // Show/hide file upload settings
        boolean showFileSettings = fieldType.equals("file");
        layoutFileUpload.setVisibility(showFileSettings ? View.VISIBLE : View.GONE);
        
        // Update placeholder hint based on field type
        updatePlaceholderHint(fieldType);
        
        // Update options helper text
        updateOptionsHelper();
    }
    
    private void updatePlaceholderHint(String fieldType) {
        // Types without a case below (text, textarea, radio, checkbox, select) keep this generic
        // hint.
        String hint = "Enter placeholder text (optional)";
        
        switch (fieldType) {
            case "email":
                hint = "e.g., your@email.com";
                break;
            case "phone":
                hint = "e.g., (555) 123-4567";
                break;
            case "date":
                hint = "e.g., Select date";
                break;
            case "number":
                hint = "e.g., Enter amount";
                break;
            case "file":
                hint = "e.g., Upload your document";
                break;
        }
        
        editTextPlaceholder.setHint(hint);
    }
    
    private void updateOptionsHelper() {
        // Reads the spinner's current selection instead of taking a type argument, so the
        // TextWatcher can call it too; types other than the three choice types get an empty
        // helper.
        String fieldType = fieldTypes[spinnerFieldType.getSelectedItemPosition()];
        String helperText = "";
        
        if (fieldType.equals("radio")) {
            helperText = "Enter options separated by commas (users can select one)";
        } else if (fieldType.equals("checkbox")) {
            helperText = "Enter options separated by commas (users can select multiple)";
        } else if (fieldType.equals("select")) {
            helperText = "Enter options separated by commas (dropdown list)";
        }
        
        textViewOptionsHelper.setText(helperText);
    }
    
    private void populateExistingFieldData() {
        if (existingField == null) return;
        
        // Set field type
        String fieldType = existingField.getFieldType();
        // A type code not found in fieldTypes leaves the spinner where it is.
        for (int i = 0; i < fieldTypes.length; i++) {
            if (fieldTypes[i].equals(fieldType)) {
                spinnerFieldType.setSelection(i);
                break;
            }
        }
        
        // Set basic fields
        editTextLabel.setText(existingField.getLabel());
        editTextDescription.setText(existingField.getDescription());
        editTextPlaceholder.setText(existingField.getPlaceholder());
        checkBoxRequired.setChecked(existingField.isRequired());
        
        // Set field options if they exist
        if (existingField.getFieldOptions() != null && !existingField.getFieldOptions().isEmpty()) {
            // Options are joined with a comma and a space, so [Red, Blue] becomes Red, Blue.
            // saveField splits on commas and trims, so the list comes back unchanged as long as no
            // option itself contains a comma.
            StringBuilder optionsText = new StringBuilder();
            for (int i = 0; i < existingField.getFieldOptions().size(); i++) {
                optionsText.append(existingField.getFieldOptions().get(i));
                if (i < existingField.getFieldOptions().size() - 1) {
                    optionsText.append(", ");
                }
            }
            editTextOptions.setText(optionsText.toString());
        }
        
        // Set file upload settings if it's a file field
        if (fieldType.equals("file")) {
            editTextUploadFolder.setText(existingField.getUploadFolder());
            
            if (existingField.getAllowedFileTypes() != null && !existingField.getAllowedFileTypes().isEmpty()) {
                // Joined without spaces, in the same style as the create-mode default list.
                StringBuilder typesText = new StringBuilder();
                for (int i = 0; i < existingField.getAllowedFileTypes().size(); i++) {
                    typesText.append(existingField.getAllowedFileTypes().get(i));
                    if (i < existingField.getAllowedFileTypes().size() - 1) {
                        typesText.append(",");
                    }
                }
                editTextAllowedTypes.setText(typesText.toString());
            }
            
            // Replaces the default of 10 with the stored size.
            editTextMaxFileSize.setText(String.valueOf(existingField.getMaxFileSize()));
        }
    }
    
    private void saveField() {
        if (!validateInput()) {
            return;
        }
        
        // A fresh object is built instead of changing existingField, so in edit mode the listener
        // receives a replacement; only the id and order are copied over below.
        SurveyField field = new SurveyField();
        
        // Set basic properties
        String fieldType = fieldTypes[spinnerFieldType.getSelectedItemPosition()];
        field.setFieldType(fieldType);
        field.setLabel(editTextLabel.getText().toString().trim());
        field.setDescription(editTextDescription.getText().toString().trim());
        field.setPlaceholder(editTextPlaceholder.getText().toString().trim());
        field.setRequired(checkBoxRequired.isChecked());
        
        // Set field options for multiple choice fields
        if (fieldType.equals("radio") || fieldType.equals("checkbox") || fieldType.equals("select")) {
            String optionsText = editTextOptions.getText().toString().trim();
            if (!optionsText.isEmpty()) {
                List<String> options = new ArrayList<>();
                // Splits on commas and drops blank pieces, so Red, ,Blue gives [Red, Blue].
                // validateInput has already required at least two such pieces for these types.
                String[] optionsArray = optionsText.split(",");
                for (String option : optionsArray) {
                    String trimmed = option.trim();
                    if (!trimmed.isEmpty()) {
                        options.add(trimmed);
                    }
                }
                field.setFieldOptions(options);
            }
        }
        
        // Set file upload settings
        if (fieldType.equals("file")) {
            field.setUploadFolder(editTextUploadFolder.getText().toString().trim());
            
            String allowedTypesText = editTextAllowedTypes.getText().toString().trim();
            if (!allowedTypesText.isEmpty()) {
                List<String> allowedTypes = new ArrayList<>();
                String[] typesArray = allowedTypesText.split(",");
                for (String type : typesArray) {
                    String trimmed = type.trim();
                    if (!trimmed.isEmpty()) {
                        allowedTypes.add(trimmed);
                    }
                }
                field.setAllowedFileTypes(allowedTypes);
            }
            
            try {
                // validateInput has already accepted this value as a whole number from 1 to 100
                // for file fields; the catch falls back to 10, the same value as the form default.
                int maxFileSize = Integer.parseInt(editTextMaxFileSize.getText().toString().trim());
                field.setMaxFileSize(maxFileSize);
            } catch (NumberFormatException e) {
                field.setMaxFileSize(10); // Default 10MB
            }
        }
        
        // Preserve field ID and order if editing
        if (existingField != null) {
            // Only in edit mode; a new field leaves id and order at whatever SurveyField's
            // constructor sets.
            field.setId(existingField.getId());
            field.setFieldOrder(existingField.getFieldOrder());
        }
        
        // Notify listener
        if (listener != null) {
            listener.onFieldAdded(field);
        }
        
        dismiss();
    }
    
    private boolean validateInput() {
        // Validate label
        String label = editTextLabel.getText().toString().trim();
        // The checks stop at the first failure, setting an error on that box and moving focus
        // there.
        if (label.isEmpty()) {
            editTextLabel.setError("Field label is required");
            editTextLabel.requestFocus();
            return false;
        }
        
        // Validate options for multiple choice fields
        String fieldType = fieldTypes[spinnerFieldType.getSelectedItemPosition()];
        if (fieldType.equals("radio") || fieldType.equals("checkbox") || fieldType.equals("select")) {
            String options = editTextOptions.getText().toString().trim();
            if (options.isEmpty()) {
                editTextOptions.setError("Options are required for this field type");
                editTextOptions.requestFocus();
                return false;
            }
            
            // Counts the non-blank pieces after splitting on commas. For example, Red,,Blue has
            // three pieces but two valid options and passes, while Red, gives one piece and fails.
            String[] optionsArray = options.split(",");
            int validOptions = 0;
            for (String option : optionsArray) {
                if (!option.trim().isEmpty()) {
                    validOptions++;
                }
            }
            
            if (validOptions < 2) {
                editTextOptions.setError("Please provide at least 2 options");
                editTextOptions.requestFocus();
                return false;
            }
        }
        
        // Validate file upload settings
        if (fieldType.equals("file")) {
            String uploadFolder = editTextUploadFolder.getText().toString().trim();
            if (uploadFolder.isEmpty()) {
                editTextUploadFolder.setError("Upload folder is required for file fields");
                editTextUploadFolder.requestFocus();
                return false;
            }
            
            String maxFileSize = editTextMaxFileSize.getText().toString().trim();
            if (maxFileSize.isEmpty()) {
                editTextMaxFileSize.setError("Maximum file size is required");
                editTextMaxFileSize.requestFocus();
                return false;
            }
            
            try {
                // Accepts whole numbers from 1 to 100 inclusive: 0 and 101 fail the range check,
                // while 2.5 or text fail parsing and get a different message.
                int size = Integer.parseInt(maxFileSize);
                if (size <= 0 || size > 100) {
                    editTextMaxFileSize.setError("File size must be between 1 and 100 MB");
                    editTextMaxFileSize.requestFocus();
                    return false;
                }
            } catch (NumberFormatException e) {
                editTextMaxFileSize.setError("Please enter a valid number");
                editTextMaxFileSize.requestFocus();
                return false;
            }
        }
        
        // Types other than the choice and file types only need a label.
        return true;
    }
}
