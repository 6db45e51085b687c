package com.telnelor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.telnelor.models.ApiResponse;
import com.telnelor.network.ApiClient;
import com.telnelor.network.ApiService;
import com.telnelor.utils.TokenManager;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Receives the quick-vote buttons of a poll invitation notification (built by
 * PollNotificationService) and casts the vote: POST polls/vote with {poll_id, option_index}, the
 * same body the poll dialog sends.
 *
 * Extras: int poll_id, int option_index (zero-based position of the option), int
 * notification_id. The notification is removed once the server has accepted the vote; on failure
 * it stays so the user can try again.
 */
public class PollVoteReceiver extends BroadcastReceiver {
    private static final String TAG = "PollVoteReceiver";

    private static final String ACTION_VOTE_POLL = "com.telnelor.ACTION_VOTE_POLL";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_VOTE_POLL.equals(intent.getAction())) {
            return;
        }

        int pollId = intent.getIntExtra("poll_id", -1);
        int optionIndex = intent.getIntExtra("option_index", -1);
        int notificationId = intent.getIntExtra("notification_id", pollId);
        Log.d(TAG, "Vote from notification: poll " + pollId + ", option " + optionIndex);

        if (pollId == -1 || optionIndex < 0) {
            Log.e(TAG, "Missing poll_id or option_index in vote intent");
            return;
        }

        Context appContext = context.getApplicationContext();
        String token = TokenManager.getToken(appContext);
        if (token == null || token.isEmpty()) {
            Log.e(TAG, "No auth token, cannot vote");
            Toast.makeText(appContext, "Please log in to vote", Toast.LENGTH_SHORT).show();
            return;
        }

        ApiClient apiClient = ApiClient.getInstance(appContext);
        ApiService apiService = apiClient != null ? apiClient.getApiService() : null;
        if (apiService == null) {
            Log.e(TAG, "API service unavailable, cannot vote");
            Toast.makeText(appContext, "Failed to submit vote", Toast.LENGTH_SHORT).show();
            return;
        }

        Map<String, Object> voteData = new HashMap<>();
        voteData.put("poll_id", pollId);
        voteData.put("option_index", optionIndex);

        // The vote outlives onReceive; goAsync keeps the receiver's process alive until it is done.
        final PendingResult pendingResult = goAsync();
        apiService.votePoll("Bearer " + token, voteData).enqueue(new Callback<ApiResponse<Object>>() {
            @Override
            public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                try {
                    if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                        Log.d(TAG, "Vote submitted for poll " + pollId);
                        NotificationManagerCompat.from(appContext).cancel(notificationId);
                        Toast.makeText(appContext, "Vote submitted!", Toast.LENGTH_SHORT).show();
                    } else {
                        String message = response.body() != null ? response.body().getMessage() : null;
                        Log.e(TAG, "Vote rejected: HTTP " + response.code() + (message != null ? " " + message : ""));
                        Toast.makeText(appContext, message != null ? message : "Failed to submit vote",
                                Toast.LENGTH_SHORT).show();
                    }
                } finally {
                    finish(pendingResult);
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
                try {
                    Log.e(TAG, "Network error submitting vote", t);
                    Toast.makeText(appContext, "Network error submitting vote", Toast.LENGTH_SHORT).show();
                } finally {
                    finish(pendingResult);
                }
            }
        });
    }

    private static void finish(PendingResult pendingResult) {
        // Null when the receiver was invoked directly rather than by a broadcast.
        if (pendingResult != null) {
            pendingResult.finish();
        }
    }
}
