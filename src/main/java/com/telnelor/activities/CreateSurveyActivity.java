/*
 * Lets a user build a survey for one group (title, description, optional deadline, a
 * multiple-responses switch and an ordered list of fields) and send it to the server as a draft or
 * as published. onCreate reads the group from the intent and wires the views. It then binds the
 * in-memory field list to a RecyclerView adapter, which calls back into this activity for edit,
 * delete and reorder actions. The add, delete and move handlers keep each field's order number
 * equal to its 1-based list position. saveSurvey flattens the form and its fields into nested maps
 * for one asynchronous create call, and locks the action buttons until that call answers.
 */
package com.telnelor.activities;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.telnelor.R;
import com.telnelor.adapters.SurveyFieldAdapter;
import com.telnelor.dialogs.AddSurveyFieldDialog;
import com.telnelor.models.SurveyField;
import com.telnelor.models.SurveyResponse;
import com.telnelor.network.ApiClient;
import com.telnelor.network.ApiService;
import com.telnelor.utils.TokenManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CreateSurveyActivity extends AppCompatActivity implements SurveyFieldAdapter.OnFieldActionListener {
    private static final String TAG = "CreateSurveyActivity";
    
    /**
     * Taken from the "group_id" intent extra; the default -1 means the extra was missing, and
     * onCreate then closes the screen.
     */
    private int groupId;
    private String groupName;
    private ApiService apiService;
    
    // UI Elements
    private ImageView imageViewBack;
    private EditText editTextTitle;
    private EditText editTextDescription;
    private TextView textViewDeadline;
    private Switch switchMultipleResponses;
    private RecyclerView recyclerViewFields;
    private FloatingActionButton fabAddField;
    private MaterialButton buttonSaveDraft;
    private MaterialButton buttonPublish;
    
    // Data
    private List<SurveyField> surveyFields;
    /**
     * Bound to surveyFields; every handler that changes the list must notify this adapter
     * afterwards, or the rows shown drift from the data.
     */
    private SurveyFieldAdapter fieldAdapter;
    /**
     * Null until a date is picked. Once set, its time is 23:59:59 on the chosen day, and
     * saveSurvey sends it as the deadline.
     */
    private Calendar selectedDeadline;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_survey);

        // Get data from intent
        groupId = getIntent().getIntExtra("group_id", -1);
        groupName = getIntent().getStringExtra("group_name");

        // Validate required data
        if (groupId == -1) {
            // Without a group there is nothing to attach the survey to, so the screen closes
            // before any view setup; the return keeps the rest of onCreate from running on a
            // finishing activity.
            Toast.makeText(this, "Invalid group", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Views must be looked up before the adapter and the click listeners are attached to them.
        initViews();
        apiService = ApiClient.getInstance(this).getApiService();
        // The list must exist before setupRecyclerView hands it to the adapter; the handlers below
        // change it and then notify the adapter.
        surveyFields = new ArrayList<>();
        
        setupRecyclerView();
        setupClickListeners();
        
        setTitle("Create Survey - " + groupName);
    }

    private void initViews() {
        imageViewBack = findViewById(R.id.imageViewBack);
        editTextTitle = findViewById(R.id.editTextTitle);
        editTextDescription = findViewById(R.id.editTextDescription);
        textViewDeadline = findViewById(R.id.textViewDeadline);
        switchMultipleResponses = findViewById(R.id.switchMultipleResponses);
        recyclerViewFields = findViewById(R.id.recyclerViewFields);
        fabAddField = findViewById(R.id.fabAddField);
        buttonSaveDraft = findViewById(R.id.buttonSaveDraft);
        buttonPublish = findViewById(R.id.buttonPublish);
    }

    private void setupRecyclerView() {
        // Passing this activity as the listener routes each row's edit, delete and move actions to
        // the OnFieldActionListener methods at the end of the class.
        fieldAdapter = new SurveyFieldAdapter(surveyFields, this, true);
        recyclerViewFields.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewFields.setAdapter(fieldAdapter);
    }

    private void setupClickListeners() {
        // Asks for confirmation only when hasUnsavedChanges finds typed text or fields; otherwise
        // it closes at once.
        imageViewBack.setOnClickListener(v -> {
            if (hasUnsavedChanges()) {
                showUnsavedChangesDialog();
            } else {
                finish();
            }
        });

        textViewDeadline.setOnClickListener(v -> showDateTimePicker());

        fabAddField.setOnClickListener(v -> showAddFieldDialog());

        // A draft skips validateSurvey, so it can be sent with an empty title or no fields; only
        // publishing requires both.
        buttonSaveDraft.setOnClickListener(v -> saveSurvey(false));

        buttonPublish.setOnClickListener(v -> {
            if (validateSurvey()) {
                saveSurvey(true);
            }
        });
    }

    private void showDateTimePicker() {
        // The picker opens on the previously chosen deadline, or on today when none is set yet.
        Calendar currentDate = Calendar.getInstance();
        if (selectedDeadline != null) {
            currentDate = selectedDeadline;
        }

        DatePickerDialog datePickerDialog = new DatePickerDialog(this,
            (view, year, month, dayOfMonth) -> {
                // Builds a fresh Calendar for each pick and fixes its time to 23:59:59, so the
                // deadline covers the whole chosen day; month is zero-based, exactly as the dialog
                // reports it.
                selectedDeadline = Calendar.getInstance();
                selectedDeadline.set(year, month, dayOfMonth, 23, 59, 59);
                
                // Display format only, using the device locale; the server gets a separate fixed
                // format in saveSurvey.
                SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
                textViewDeadline.setText(sdf.format(selectedDeadline.getTime()));
            },
            currentDate.get(Calendar.YEAR),
            currentDate.get(Calendar.MONTH),
            currentDate.get(Calendar.DAY_OF_MONTH)
        );

        // Set minimum date to today
        datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis());
        datePickerDialog.show();
    }

    private void showAddFieldDialog() {
        AddSurveyFieldDialog dialog = new AddSurveyFieldDialog(this);
        dialog.setOnFieldAddedListener(field -> {
            // Order numbers are 1-based: with three fields present, the new one gets order 4 and
            // lands at index 3, which is the position passed to notifyItemInserted.
            field.setFieldOrder(surveyFields.size() + 1);
            surveyFields.add(field);
            fieldAdapter.notifyItemInserted(surveyFields.size() - 1);
        });
        dialog.show();
    }

    private boolean validateSurvey() {
        // Trimmed, so a title of only spaces counts as empty.
        String title = editTextTitle.getText().toString().trim();
        
        if (title.isEmpty()) {
            // The error appears on the title field itself. The field-count check below is reached
            // only once a title exists.
            editTextTitle.setError("Title is required");
            editTextTitle.requestFocus();
            return false;
        }

        if (surveyFields.isEmpty()) {
            Toast.makeText(this, "Please add at least one field to your survey", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    private boolean hasUnsavedChanges() {
        // Any non-blank title or description, or at least one field, counts as unsaved; the
        // deadline and the switch are not considered.
        return !editTextTitle.getText().toString().trim().isEmpty() ||
               !editTextDescription.getText().toString().trim().isEmpty() ||
               !surveyFields.isEmpty();
    }

    private void showUnsavedChangesDialog() {
        new AlertDialog.Builder(this)
            .setTitle("Unsaved Changes")
            .setMessage("You have unsaved changes. Are you sure you want to discard them?")
            .setPositiveButton("Discard", (dialog, which) -> finish())
            .setNegativeButton("Cancel", null)
            .show();
    }

    private void saveSurvey(boolean publish) {
        // Without a stored token no request is built, and the buttons are never disabled.
        String token = TokenManager.getToken(this);
        if (token == null) {
            Toast.makeText(this, "Authentication required", Toast.LENGTH_SHORT).show();
            return;
        }

        // Create survey data
        Map<String, Object> surveyData = new HashMap<>();
        surveyData.put("group_id", groupId);
        surveyData.put("title", editTextTitle.getText().toString().trim());
        surveyData.put("description", editTextDescription.getText().toString().trim());
        surveyData.put("allow_multiple_responses", switchMultipleResponses.isChecked());
        // Publishing is sent as status "active" and a draft as "draft"; both use the same create
        // call.
        surveyData.put("status", publish ? "active" : "draft");

        if (selectedDeadline != null) {
            // Locale.US keeps the digits and separators independent of the device language; the
            // time part is 23:59:59, as set by the picker.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            surveyData.put("deadline", sdf.format(selectedDeadline.getTime()));
        }

        // Add fields
        List<Map<String, Object>> fieldsData = new ArrayList<>();
        for (SurveyField field : surveyFields) {
            // Each field becomes its own map in list order. The field's order number itself is not
            // put into the map, so the array order carries the sequence.
            Map<String, Object> fieldData = new HashMap<>();
            fieldData.put("type", field.getFieldType());
            fieldData.put("label", field.getLabel());
            fieldData.put("description", field.getDescription());
            fieldData.put("placeholder", field.getPlaceholder());
            fieldData.put("required", field.isRequired());
            
            // Options are sent only when the list is non-null and non-empty, so fields without
            // choices omit the key entirely.
            if (field.getFieldOptions() != null && !field.getFieldOptions().isEmpty()) {
                fieldData.put("options", field.getFieldOptions());
            }
            
            // The three upload settings are added only for fields that report themselves as
            // file-upload fields.
            if (field.isFileUploadField()) {
                fieldData.put("upload_folder", field.getUploadFolder());
                fieldData.put("allowed_file_types", field.getAllowedFileTypes());
                fieldData.put("max_file_size", field.getMaxFileSize());
            }
            
            fieldsData.add(fieldData);
        }
        surveyData.put("fields", fieldsData);

        // Disabled before the request is queued, so a second tap can't send a duplicate while one
        // is pending; both callbacks below enable them again.
        setButtonsEnabled(false);

        // Make API call
        Call<SurveyResponse> call = apiService.createSurvey("Bearer " + token, surveyData);
        // Retrofit on Android runs the request in the background and delivers these callbacks on
        // the main thread, which is why they can touch views directly.
        call.enqueue(new Callback<SurveyResponse>() {
            @Override
            public void onResponse(Call<SurveyResponse> call, Response<SurveyResponse> response) {
                setButtonsEnabled(true);

                // Success needs an HTTP 2xx status, a parsed body, and the body's own success
                // flag; only then is RESULT_OK returned to the launching activity and the screen
                // closed.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    String message = publish ? "Survey published successfully!" : "Survey saved as draft";
                    Toast.makeText(CreateSurveyActivity.this, message, Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                } else {
                    String error = "Failed to save survey";
                    // When the body carries an error text it replaces the generic message; a
                    // non-2xx response usually has no parsed body, so the generic text shows.
                    if (response.body() != null && response.body().getError() != null) {
                        error = response.body().getError();
                    }
                    Toast.makeText(CreateSurveyActivity.this, error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<SurveyResponse> call, Throwable t) {
                setButtonsEnabled(true);
                // On a network or conversion failure the form stays as it was, so the user can
                // retry.
                Log.e(TAG, "Error creating survey", t);
                Toast.makeText(CreateSurveyActivity.this, 
                    "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Only these three controls are locked during a save; the text fields, the switch and the
     * field rows stay editable.
     */
    private void setButtonsEnabled(boolean enabled) {
        buttonSaveDraft.setEnabled(enabled);
        buttonPublish.setEnabled(enabled);
        fabAddField.setEnabled(enabled);
    }

    // SurveyFieldAdapter.OnFieldActionListener implementation
    @Override
    public void onEditField(int position, SurveyField field) {
        AddSurveyFieldDialog dialog = new AddSurveyFieldDialog(this, field);
        dialog.setOnFieldAddedListener(updatedField -> {
            // The edited field keeps the original's order number and replaces it at the same
            // index, so positions and order numbers stay aligned.
            updatedField.setFieldOrder(field.getFieldOrder());
            surveyFields.set(position, updatedField);
            fieldAdapter.notifyItemChanged(position);
        });
        dialog.show();
    }

    @Override
    public void onDeleteField(int position, SurveyField field) {
        new AlertDialog.Builder(this)
            .setTitle("Delete Field")
            .setMessage("Are you sure you want to delete this field?")
            .setPositiveButton("Delete", (dialog, which) -> {
                // After the removal, every later field is renumbered to its new 1-based position.
                // For example, deleting index 1 of four fields gives the old third and fourth
                // fields orders 2 and 3.
                surveyFields.remove(position);
                // Update field order for remaining fields
                for (int i = position; i < surveyFields.size(); i++) {
                    surveyFields.get(i).setFieldOrder(i + 1);
                }
                fieldAdapter.notifyItemRemoved(position);
                fieldAdapter.notifyItemRangeChanged(position, surveyFields.size());
            })
            .setNegativeButton("Cancel", null)
            .show();
    }

    @Override
    public void onMoveFieldUp(int position, SurveyField field) {
        // Swaps both the list slots and the order numbers with the neighbour above; a tap on the
        // first row does nothing.
        if (position > 0) {
            SurveyField previousField = surveyFields.get(position - 1);
            int tempOrder = field.getFieldOrder();
            field.setFieldOrder(previousField.getFieldOrder());
            previousField.setFieldOrder(tempOrder);
            
            surveyFields.set(position, previousField);
            surveyFields.set(position - 1, field);
            // notifyItemMoved lets the RecyclerView animate the swap instead of redrawing every
            // row.
            fieldAdapter.notifyItemMoved(position, position - 1);
        }
    }

    @Override
    public void onMoveFieldDown(int position, SurveyField field) {
        // Mirror of onMoveFieldUp with the neighbour below; a tap on the last row does nothing.
        if (position < surveyFields.size() - 1) {
            SurveyField nextField = surveyFields.get(position + 1);
            int tempOrder = field.getFieldOrder();
            field.setFieldOrder(nextField.getFieldOrder());
            nextField.setFieldOrder(tempOrder);
            
            surveyFields.set(position, nextField);
            surveyFields.set(position + 1, field);
            fieldAdapter.notifyItemMoved(position, position + 1);
        }
    }
}
