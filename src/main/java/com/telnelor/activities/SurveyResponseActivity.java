package com.telnelor.activities;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.telnelor.R;
import com.telnelor.adapters.SurveyResponseFieldAdapter;
import com.telnelor.models.ApiResponse;
import com.telnelor.models.Survey;
import com.telnelor.models.SurveyResponse;
import com.telnelor.network.ApiClient;
import com.telnelor.network.ApiService;
import com.telnelor.utils.TokenManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Answers one survey: its fields come from GET surveys/{id} (extra "survey_id", as MainActivity
 * passes it on from the survey notification) and the answers go to POST surveys/respond/{id},
 * each picked file first through survey_file_upload. Opened without a survey_id, as the testing
 * checklist opens it, it first lets the user pick one of the surveys GET surveys lists.
 */
public class SurveyResponseActivity extends AppCompatActivity {
    private static final String TAG = "SurveyResponseActivity";

    private ApiService apiService;
    private String token;
    private int surveyId;

    private TextView textViewSurveyTitle;
    private TextView textViewSurveyDescription;
    private RecyclerView recyclerViewFields;
    private MaterialButton buttonSubmit;
    private SurveyResponseFieldAdapter fieldAdapter;

    /**
     * Field id to its answer as the adapter reports it (String, Double, List or picked Uri); a
     * picked Uri is replaced by the server's file data once uploaded.
     */
    private final Map<Integer, Object> answers = new LinkedHashMap<>();

    private final ActivityResultLauncher<Intent> filePickerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> fieldAdapter.handleFileSelection(result.getData() != null ? result.getData().getData() : null));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey_response);

        textViewSurveyTitle = findViewById(R.id.textViewSurveyTitle);
        textViewSurveyDescription = findViewById(R.id.textViewSurveyDescription);
        recyclerViewFields = findViewById(R.id.recyclerViewFields);
        buttonSubmit = findViewById(R.id.buttonSubmit);
        recyclerViewFields.setLayoutManager(new LinearLayoutManager(this));
        buttonSubmit.setOnClickListener(v -> submit());

        apiService = ApiClient.getInstance(this).getApiService();
        token = TokenManager.getToken(this);
        withSurveyId(this, apiService, token, this::loadSurvey);
    }

    /**
     * Hands on the survey_id extra or, without one, the id of the survey the user picks from
     * those GET surveys lists; the screen closes when there is none to pick or the pick is
     * cancelled.
     */
    static void withSurveyId(AppCompatActivity activity, ApiService apiService, String token, IntConsumer onSurvey) {
        int surveyId = activity.getIntent().getIntExtra("survey_id", -1);
        if (surveyId != -1) {
            onSurvey.accept(surveyId);
            return;
        }
        load(activity, apiService.getUserSurveys("Bearer " + token), "Failed to load surveys", body -> {
            List<Survey> surveys = body.getSurveys() != null ? body.getSurveys() : new ArrayList<>();
            if (surveys.isEmpty()) {
                Toast.makeText(activity, "No surveys available", Toast.LENGTH_SHORT).show();
                activity.finish();
                return;
            }
            String[] titles = new String[surveys.size()];
            for (int i = 0; i < titles.length; i++) {
                titles[i] = surveys.get(i).getTitle();
            }
            new AlertDialog.Builder(activity)
                    .setTitle("Choose a survey")
                    .setItems(titles, (dialog, which) -> onSurvey.accept(surveys.get(which).getId()))
                    .setOnCancelListener(dialog -> activity.finish())
                    .show();
        });
    }

    /** Sends a survey call and hands on its successful answer; otherwise says so and closes the screen. */
    static void load(AppCompatActivity activity, Call<SurveyResponse> call, String failure, Consumer<SurveyResponse> onLoaded) {
        call.enqueue(new Callback<SurveyResponse>() {
            @Override
            public void onResponse(Call<SurveyResponse> call, Response<SurveyResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    onLoaded.accept(response.body());
                } else {
                    Toast.makeText(activity, failure, Toast.LENGTH_SHORT).show();
                    activity.finish();
                }
            }

            @Override
            public void onFailure(Call<SurveyResponse> call, Throwable t) {
                Log.e(TAG, failure, t);
                Toast.makeText(activity, "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                activity.finish();
            }
        });
    }

    private void loadSurvey(int id) {
        surveyId = id;
        load(this, apiService.getSurveyById("Bearer " + token, id), "Failed to load survey", body -> showSurvey(body.getSurvey()));
    }

    private void showSurvey(Survey survey) {
        textViewSurveyTitle.setText(survey.getTitle());
        textViewSurveyDescription.setText(survey.getDescription());
        answers.clear();
        fieldAdapter = new SurveyResponseFieldAdapter(
                survey.getFields() != null ? survey.getFields() : new ArrayList<>(), answers::put, filePickerLauncher);
        recyclerViewFields.setAdapter(fieldAdapter);
    }

    /**
     * Uploads the picked files one at a time, coming back here after each, then sends the
     * answers as {"responses": [{"field_id", "value"} or {"field_id", "file_path", ...}]}.
     */
    @SuppressWarnings("unchecked")
    private void submit() {
        buttonSubmit.setEnabled(false);
        List<Map<String, Object>> responses = new ArrayList<>();
        for (Map.Entry<Integer, Object> answer : answers.entrySet()) {
            if (answer.getValue() instanceof Uri) {
                uploadFile(answer.getKey(), (Uri) answer.getValue());
                return;
            }
            if (answer.getValue() != null) {
                Map<String, Object> response = new HashMap<>();
                response.put("field_id", answer.getKey());
                if (answer.getValue() instanceof Map) {
                    response.putAll((Map<String, Object>) answer.getValue());
                } else {
                    response.put("value", answer.getValue());
                }
                responses.add(response);
            }
        }
        Map<String, Object> body = new HashMap<>();
        body.put("responses", responses);
        apiService.submitSurveyResponse("Bearer " + token, surveyId, body).enqueue(new Callback<SurveyResponse>() {
            @Override
            public void onResponse(Call<SurveyResponse> call, Response<SurveyResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    Toast.makeText(SurveyResponseActivity.this, "Response submitted", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    buttonSubmit.setEnabled(true);
                    Toast.makeText(SurveyResponseActivity.this, "Failed to submit response", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<SurveyResponse> call, Throwable t) {
                buttonSubmit.setEnabled(true);
                Log.e(TAG, "Error submitting response", t);
                Toast.makeText(SurveyResponseActivity.this, "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void uploadFile(int fieldId, Uri uri) {
        String name = uri.getLastPathSegment();
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
            }
        }
        RequestBody file;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            String type = getContentResolver().getType(uri);
            file = RequestBody.create(MediaType.parse(type != null ? type : "application/octet-stream"), in.readAllBytes());
        } catch (Exception e) {
            Log.e(TAG, "Error reading " + uri, e);
            buttonSubmit.setEnabled(true);
            Toast.makeText(this, "Error reading file: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        apiService.uploadSurveyFile("Bearer " + token,
                RequestBody.create(MediaType.parse("text/plain"), String.valueOf(surveyId)),
                RequestBody.create(MediaType.parse("text/plain"), String.valueOf(fieldId)),
                MultipartBody.Part.createFormData("file", name, file))
                .enqueue(new Callback<ApiResponse<Map<String, Object>>>() {
                    @Override
                    public void onResponse(Call<ApiResponse<Map<String, Object>>> call, Response<ApiResponse<Map<String, Object>>> response) {
                        if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                            answers.put(fieldId, response.body().getData());
                            submit();
                        } else {
                            buttonSubmit.setEnabled(true);
                            Toast.makeText(SurveyResponseActivity.this, "Failed to upload file", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ApiResponse<Map<String, Object>>> call, Throwable t) {
                        buttonSubmit.setEnabled(true);
                        Log.e(TAG, "Error uploading file", t);
                        Toast.makeText(SurveyResponseActivity.this, "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
