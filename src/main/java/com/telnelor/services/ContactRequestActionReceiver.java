/*
 * Handles the Accept and Decline buttons of a contact-request notification. onReceive reads the
 * request id, sender id and sender name from the intent extras, dismisses the notification, and
 * maps the action to a status of "accepted" or "declined". handleContactRequestResponse then reads
 * the saved auth token, shows a progress toast and sends request_id and status to the server
 * asynchronously. The outcome is reported with a second toast.
 */
package com.telnelor.services;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.telnelor.models.ApiResponse;
import com.telnelor.network.ApiClient;
import com.telnelor.network.ApiService;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ContactRequestActionReceiver extends BroadcastReceiver {
    private static final String TAG = "ContactRequestAction";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String requestId = intent.getStringExtra("request_id");
        String senderId = intent.getStringExtra("sender_id");
        String senderName = intent.getStringExtra("sender_name");

        Log.d(TAG, "Received action: " + action + " for request: " + requestId);

        // All three extras must be present, although senderId is only checked here and never sent.
        // When any is missing, the notification stays up and no request goes out.
        if (requestId == null || senderId == null || senderName == null) {
            Log.e(TAG, "Missing required extras in notification action");
            return;
        }

        // Cancel the notification
        NotificationManager notificationManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the numeric request id plus 1000, so request_id must be a decimal
        // integer string: "42" cancels notification 1042. The cancel runs before the action is
        // compared, so an action string other than the two known ones still dismisses the
        // notification but sends nothing.
        int notificationId = Integer.parseInt(requestId) + 1000;
        notificationManager.cancel(notificationId);

        // Handle the action
        if ("ACCEPT_CONTACT".equals(action)) {
            handleContactRequestResponse(context, requestId, "accepted", senderName);
        } else if ("DECLINE_CONTACT".equals(action)) {
            handleContactRequestResponse(context, requestId, "declined", senderName);
        }
    }

    private void handleContactRequestResponse(Context context, String requestId, String status, String senderName) {
        // Get auth token
        SharedPreferences prefs = context.getSharedPreferences("TelneLor", Context.MODE_PRIVATE);
        // The token is read from the "TelneLor" preferences under "auth_token". A missing or empty
        // value ends here with a login prompt, before any network call is made.
        String token = prefs.getString("auth_token", null);

        if (token == null || token.isEmpty()) {
            Log.e(TAG, "No auth token available");
            showToast(context, "Please log in to respond to contact requests");
            return;
        }

        // Get API service
        ApiService apiService = ApiClient.getInstance(context).getApiService();

        // Prepare request data
        Map<String, String> request = new HashMap<>();
        request.put("request_id", requestId);
        request.put("status", status);

        // Show immediate feedback
        String action = status.equals("accepted") ? "Accepting" : "Declining";
        showToast(context, action + " contact request from " + senderName + "...");

        // Make API call
        apiService.respondToContactRequestSync(request).enqueue(new Callback<ApiResponse<String>>() {
            // Retrofit delivers these callbacks on the Android main thread, which is where the
            // Toast calls are made.
            @Override
            public void onResponse(Call<ApiResponse<String>> call, Response<ApiResponse<String>> response) {
                // Success needs an HTTP 2xx status, a parsed body and the body's own success flag.
                // A 2xx reply whose body reports failure takes the error branch.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    String message = status.equals("accepted")
                        ? senderName + " has been added to your contacts!"
                        : "Contact request from " + senderName + " declined";

                    showToast(context, message);
                    Log.d(TAG, "Contact request " + status + " successfully");
                } else {
                    // This default text is replaced by the server's own message whenever the body
                    // carries one.
                    String errorMessage = "Failed to " + status.toLowerCase() + " contact request";
                    if (response.body() != null && response.body().getMessage() != null) {
                        errorMessage = response.body().getMessage();
                    }

                    showToast(context, errorMessage);
                    Log.e(TAG, "Failed to respond to contact request: " + errorMessage);
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<String>> call, Throwable t) {
                // onFailure covers transport failures where no HTTP response arrived at all, so no
                // server message is available.
                String errorMessage = "Network error: Failed to " + status.toLowerCase() + " contact request";
                showToast(context, errorMessage);
                Log.e(TAG, "Network error responding to contact request", t);
            }
        });
    }

    private void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
