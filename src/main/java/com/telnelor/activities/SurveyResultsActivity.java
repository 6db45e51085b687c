package com.telnelor.activities;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telnelor.R;
import com.telnelor.adapters.SurveyResultsAdapter;
import com.telnelor.models.SurveyResponse;
import com.telnelor.network.ApiClient;
import com.telnelor.network.ApiService;
import com.telnelor.utils.TokenManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the responses to one survey from GET surveys/responses/{id}, which also sends the survey
 * whose fields label them. Extra "survey_id"; without one, as the testing checklist opens it,
 * the user first picks one of the surveys GET surveys lists.
 */
public class SurveyResultsActivity extends AppCompatActivity {
    private ApiService apiService;
    private String token;

    private TextView textViewSurveyTitle;
    private TextView textViewResponseCount;
    private RecyclerView recyclerViewResponses;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey_results);

        textViewSurveyTitle = findViewById(R.id.textViewSurveyTitle);
        textViewResponseCount = findViewById(R.id.textViewResponseCount);
        recyclerViewResponses = findViewById(R.id.recyclerViewResponses);
        recyclerViewResponses.setLayoutManager(new LinearLayoutManager(this));

        apiService = ApiClient.getInstance(this).getApiService();
        token = TokenManager.getToken(this);
        SurveyResponseActivity.withSurveyId(this, apiService, token, surveyId -> SurveyResponseActivity.load(this,
                apiService.getSurveyResponses("Bearer " + token, surveyId), "Failed to load responses", this::showResults));
    }

    private void showResults(SurveyResponse body) {
        List<Object> responses = body.getResponses() != null ? body.getResponses() : new ArrayList<>();
        textViewSurveyTitle.setText(body.getSurvey().getTitle());
        textViewResponseCount.setText(responses.size() + (responses.size() == 1 ? " response" : " responses"));
        recyclerViewResponses.setAdapter(new SurveyResultsAdapter(responses, body.getSurvey()));
    }
}
