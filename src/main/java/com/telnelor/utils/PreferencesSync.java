package com.telnelor.utils;

import android.content.Context;
import android.util.Log;

import com.telnelor.models.ApiResponse;
import com.telnelor.network.ApiClient;
import com.telnelor.network.ApiService;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sends a changed security setting to the server so it knows the client's Whisper protocol state.
 *
 * The server keeps these settings with the client health record: POST client-health receives the
 * whisper_* flags (ProfileFragment sends all four before loading the health report). Each sync
 * sends only the changed key, so syncs that SecuritySettingsActivity fires together for several
 * keys cannot overwrite each other with older values when they arrive out of order. Failures are
 * only logged: the local preference, which the caller has already written, stays in force.
 */
public class PreferencesSync {
    private static final String TAG = "PreferencesSync";

    /**
     * @param key   preference key, e.g. "whisper_rsa_enabled"
     * @param value its new value as text; "true"/"false" are sent as booleans
     */
    public static void syncPreference(Context context, String key, String value) {
        if (context == null || key == null) {
            return;
        }
        Context appContext = context.getApplicationContext();

        String token = TokenManager.getToken(appContext);
        if (token == null || token.isEmpty()) {
            Log.w(TAG, "Not signed in, " + key + " kept locally only");
            return;
        }

        ApiClient apiClient = ApiClient.getInstance(appContext);
        ApiService apiService = apiClient != null ? apiClient.getApiService() : null;
        if (apiService == null) {
            Log.w(TAG, "API service unavailable, " + key + " kept locally only");
            return;
        }

        Map<String, Object> settings = new HashMap<>();
        settings.put(key, toTypedValue(value));

        Log.d(TAG, "Syncing " + key + "=" + value);
        apiService.updateClientHealth("Bearer " + token, settings)
                .enqueue(new Callback<ApiResponse<Map<String, Object>>>() {
                    @Override
                    public void onResponse(Call<ApiResponse<Map<String, Object>>> call,
                                           Response<ApiResponse<Map<String, Object>>> response) {
                        if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                            Log.d(TAG, "Synced " + key + " to server");
                        } else {
                            Log.w(TAG, "Server did not accept " + key + ": HTTP " + response.code()
                                    + (response.body() != null ? " " + response.body().getMessage() : ""));
                        }
                    }

                    @Override
                    public void onFailure(Call<ApiResponse<Map<String, Object>>> call, Throwable t) {
                        Log.e(TAG, "Failed to sync " + key + ": " + t.getMessage());
                    }
                });
    }

    private static Object toTypedValue(String value) {
        if ("true".equalsIgnoreCase(value)) {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(value)) {
            return Boolean.FALSE;
        }
        return value;
    }
}
