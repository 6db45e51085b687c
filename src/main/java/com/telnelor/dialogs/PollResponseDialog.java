/*
 * Loads one poll from the server and, if the user may still vote, shows a dialog with answer
 * controls that fit the poll's kind, then posts the chosen answer. showPollResponse checks for a
 * stored token and runs getPoll in the background. Its success callback passes the Poll to
 * showPollResponseDialog, which fills the header views, builds one of three answer interfaces and
 * only then creates and shows the dialog held in the dialog field. Each interface builder sets the
 * submit listener that calls submitVote, whose success callback dismisses that same dialog. This
 * works because a submit click can only happen once the dialog has been shown.
 */
package com.telnelor.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telnelor.R;
import com.telnelor.models.ApiResponse;
import com.telnelor.models.Poll;
import com.telnelor.models.PollOption;
import com.telnelor.network.ApiClient;
import com.telnelor.network.ApiService;
import com.telnelor.utils.TokenManager;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PollResponseDialog {
    
    private Context context;
    private ApiService apiService;
    /**
     * Assigned only at the end of showPollResponseDialog; both the cancel listener and the vote
     * success callback read it when they run, not when they are created.
     */
    private AlertDialog dialog;
    
    public PollResponseDialog(Context context) {
        this.context = context;
        // The service is fetched once here and reused for both the poll load and the vote.
        this.apiService = ApiClient.getInstance(context).getApiService();
    }
    
    public void showPollResponse(int pollId, int groupId, String pollTitle, String pollType) {
        String token = TokenManager.getToken(context);
        // Without a token no request is sent and no dialog appears; the user only sees the toast.
        if (token == null) {
            Toast.makeText(context, "Authentication required", Toast.LENGTH_SHORT).show();
            return;
        }
        
        Call<ApiResponse<Poll>> call = apiService.getPoll("Bearer " + token, pollId);
        call.enqueue(new Callback<ApiResponse<Poll>>() {
            @Override
            public void onResponse(Call<ApiResponse<Poll>> call, Response<ApiResponse<Poll>> response) {
                // The HTTP status, a non-null body and the body's own success flag must all hold;
                // otherwise a generic failure toast is shown.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    Poll poll = response.body().getData();
                    if (poll != null) {
                        showPollResponseDialog(poll);
                    } else {
                        Toast.makeText(context, "Poll not found", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, "Failed to load poll", Toast.LENGTH_SHORT).show();
                }
            }
            
            @Override
            public void onFailure(Call<ApiResponse<Poll>> call, Throwable t) {
                Toast.makeText(context, "Network error loading poll", Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    private void showPollResponseDialog(Poll poll) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_poll_response, null);
        
        TextView textPollTitle = dialogView.findViewById(R.id.textPollTitle);
        TextView textPollDescription = dialogView.findViewById(R.id.textPollDescription);
        TextView textPollCreator = dialogView.findViewById(R.id.textPollCreator);
        LinearLayout layoutResponseOptions = dialogView.findViewById(R.id.layoutResponseOptions);
        Button buttonSubmitVote = dialogView.findViewById(R.id.buttonSubmitVote);
        Button buttonCancel = dialogView.findViewById(R.id.buttonCancel);
        
        textPollTitle.setText(poll.getTitle());
        // Both a null and an empty description hide the view, so no blank gap is left under the
        // title.
        if (poll.getDescription() != null && !poll.getDescription().isEmpty()) {
            textPollDescription.setVisibility(View.VISIBLE);
            textPollDescription.setText(poll.getDescription());
        } else {
            textPollDescription.setVisibility(View.GONE);
        }
        textPollCreator.setText("by " + poll.getCreatorName());
        
        // When voting is not allowed the method returns before builder.create, so no dialog is
        // shown and only a toast explains why: already voted takes priority over inactive.
        if (!poll.canUserVote()) {
            if (poll.hasUserVoted()) {
                Toast.makeText(context, "You have already voted on this poll", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, "This poll is no longer active", Toast.LENGTH_LONG).show();
            }
            return;
        }
        
        // The yes/no check runs first, then scale, and any other poll falls through to the custom
        // option list built from getOptions.
        if (poll.isYesNoPoll()) {
            createYesNoInterface(layoutResponseOptions, buttonSubmitVote, poll);
        } else if (poll.isScalePoll()) {
            createScaleInterface(layoutResponseOptions, buttonSubmitVote, poll);
        } else {
            createCustomOptionsInterface(layoutResponseOptions, buttonSubmitVote, poll);
        }
        
        // The lambda reads the dialog field when clicked, which is after it has been assigned
        // below.
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
        
        builder.setView(dialogView);
        builder.setCancelable(true);
        
        dialog = builder.create();
        dialog.show();
    }
    
    /**
     * The two buttons get no explicit ids, so the answer is found by comparing the checked id with
     * radioYes: Yes sends index 0 and anything else sends 1.
     */
    private void createYesNoInterface(LinearLayout container, Button submitButton, Poll poll) {
        RadioGroup radioGroup = new RadioGroup(context);
        radioGroup.setOrientation(RadioGroup.VERTICAL);
        
        RadioButton radioYes = new RadioButton(context);
        radioYes.setText("Yes");
        radioYes.setTextSize(18);
        radioYes.setPadding(16, 16, 16, 16);
        radioGroup.addView(radioYes);
        
        RadioButton radioNo = new RadioButton(context);
        radioNo.setText("No");
        radioNo.setTextSize(18);
        radioNo.setPadding(16, 16, 16, 16);
        radioGroup.addView(radioNo);
        
        container.addView(radioGroup);
        
        submitButton.setOnClickListener(v -> {
            int selectedId = radioGroup.getCheckedRadioButtonId();
            // RadioGroup reports -1 when nothing is checked, so no vote is sent until a choice is
            // made.
            if (selectedId == -1) {
                Toast.makeText(context, "Please select an option", Toast.LENGTH_SHORT).show();
                return;
            }
            
            int optionIndex = (selectedId == radioYes.getId()) ? 0 : 1;
            submitVote(poll, optionIndex);
        });
    }
    
    private void createScaleInterface(LinearLayout container, Button submitButton, Poll poll) {
        TextView scaleLabel = new TextView(context);
        scaleLabel.setText("Rate from 1 (lowest) to 10 (highest):");
        scaleLabel.setTextSize(16);
        scaleLabel.setPadding(0, 0, 0, 16);
        container.addView(scaleLabel);
        
        SeekBar seekBar = new SeekBar(context);
        // Progress runs from 0 to 9 and the shown rating is progress + 1, so the default progress
        // of 4 shows as 5.
        seekBar.setMax(9); // 1-10 range
        seekBar.setProgress(4); // Default to 5
        seekBar.setPadding(0, 16, 0, 16);
        container.addView(seekBar);
        
        TextView currentValue = new TextView(context);
        currentValue.setText("Current rating: 5");
        currentValue.setTextSize(14);
        currentValue.setPadding(0, 8, 0, 16);
        container.addView(currentValue);
        
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Keeps the label in step with the bar, for example progress 9 shows "Current
                // rating: 10".
                currentValue.setText("Current rating: " + (progress + 1));
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        
        submitButton.setOnClickListener(v -> {
            // The raw progress is sent, not the shown rating: a shown rating of 7 is submitted as
            // 6.
            int rating = seekBar.getProgress(); // 0-9, representing 1-10
            submitVote(poll, rating);
        });
    }
    
    private void createCustomOptionsInterface(LinearLayout container, Button submitButton, Poll poll) {
        RadioGroup radioGroup = new RadioGroup(context);
        radioGroup.setOrientation(RadioGroup.VERTICAL);
        
        // Each button's id is set to its position in the option list, so the checked id can be
        // sent as the option index without a lookup.
        for (int i = 0; i < poll.getOptions().size(); i++) {
            PollOption option = poll.getOptions().get(i);
            RadioButton radioButton = new RadioButton(context);
            radioButton.setText(option.getText());
            radioButton.setTextSize(16);
            radioButton.setPadding(16, 12, 16, 12);
            radioButton.setId(i);
            radioGroup.addView(radioButton);
        }
        
        container.addView(radioGroup);
        
        submitButton.setOnClickListener(v -> {
            int selectedId = radioGroup.getCheckedRadioButtonId();
            if (selectedId == -1) {
                Toast.makeText(context, "Please select an option", Toast.LENGTH_SHORT).show();
                return;
            }
            
            submitVote(poll, selectedId);
        });
    }
    
    private void submitVote(Poll poll, int optionIndex) {
        String token = TokenManager.getToken(context);
        // Unlike showPollResponse, a missing token here ends the submit silently and leaves the
        // dialog open.
        if (token == null) {
            return;
        }
        
        // The request body carries only the poll id and the chosen index; how the index is read
        // depends on the interface that produced it.
        Map<String, Object> voteData = new HashMap<>();
        voteData.put("poll_id", poll.getId());
        voteData.put("option_index", optionIndex);
        
        Call<ApiResponse<Object>> call = apiService.votePoll("Bearer " + token, voteData);
        call.enqueue(new Callback<ApiResponse<Object>>() {
            @Override
            public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    Toast.makeText(context, "Vote submitted successfully!", Toast.LENGTH_SHORT).show();
                    // The dialog closes only on success; after a failure or network error it stays
                    // open so the user can submit again.
                    dialog.dismiss();
                } else {
                    Toast.makeText(context, "Failed to submit vote", Toast.LENGTH_SHORT).show();
                }
            }
            
            @Override
            public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
                Toast.makeText(context, "Network error submitting vote", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
