package com.telnelor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.telnelor.models.UserStatus;
import com.telnelor.network.ApiClient;
import com.telnelor.network.ApiService;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * Keeps the user's presence status (kind, message, colour) picked on the main screen.
 *
 * The status is stored in the "TelneLor" preferences so it survives restarts, and each change is
 * also sent to the server (POST users/status, the same call the Status screen makes) so other
 * users see it. The toolbar dot and text are painted by {@link #updateStatusIndicator}.
 */
public class StatusManager {
    private static final String TAG = "StatusManager";

    private static final String PREFS_NAME = "TelneLor";
    private static final String KEY_STATUS_TYPE = "user_status_type";
    private static final String KEY_STATUS_MESSAGE = "user_status_message";
    private static final String KEY_STATUS_COLOR = "user_status_color";

    /** Colour used when a stored custom colour cannot be parsed (the Available green). */
    private static final String DEFAULT_COLOR = "#4CAF50";

    private final Context context;
    private final SharedPreferences prefs;
    private Disposable syncDisposable;

    public StatusManager(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns the saved status, or Available when none was saved yet. Never null.
     */
    public UserStatus getCurrentStatus() {
        String type = prefs.getString(KEY_STATUS_TYPE, null);
        if (type == null) {
            return new UserStatus();
        }

        UserStatus.StatusType statusType = UserStatus.StatusType.fromString(type);
        UserStatus defaults = new UserStatus(statusType, null, DEFAULT_COLOR);
        String message = prefs.getString(KEY_STATUS_MESSAGE, null);
        if (message == null || message.isEmpty()) {
            message = defaults.getDefaultMessage();
        }
        String color = prefs.getString(KEY_STATUS_COLOR, null);
        if (color == null || color.isEmpty()) {
            color = toHex(safeColor(defaults));
        }
        return new UserStatus(statusType, message, color);
    }

    /**
     * Stores the status locally and sends it to the server in the background.
     */
    public void saveStatus(UserStatus status) {
        if (status == null || status.getStatus() == null) {
            Log.w(TAG, "Ignoring null status");
            return;
        }

        prefs.edit()
                .putString(KEY_STATUS_TYPE, status.getStatus().getValue())
                .putString(KEY_STATUS_MESSAGE, status.getMessage())
                .putString(KEY_STATUS_COLOR, status.getColor())
                .apply();
        Log.d(TAG, "Status saved: " + status.getStatus().getValue() + " (" + status.getMessage() + ")");

        syncStatusToServer(status);
    }

    /**
     * Tints the status dot with the current status colour and shows its message. Either view may
     * be null.
     */
    public void updateStatusIndicator(View colorIndicator, TextView textStatusMessage) {
        UserStatus status = getCurrentStatus();
        int color = safeColor(status);

        if (colorIndicator != null) {
            Drawable background = colorIndicator.getBackground();
            if (background instanceof GradientDrawable) {
                // mutate() so the shared drawable of other views using the same shape is untouched.
                ((GradientDrawable) background.mutate()).setColor(color);
            } else if (background != null) {
                ViewCompat.setBackgroundTintList(colorIndicator, ColorStateList.valueOf(color));
            } else {
                colorIndicator.setBackgroundColor(color);
            }
        }

        if (textStatusMessage != null) {
            String message = status.getMessage();
            textStatusMessage.setText(message != null && !message.isEmpty() ? message : status.getDefaultMessage());
        }
    }

    /**
     * Sends status_type, plus custom_message for a custom status, to POST users/status. Failures
     * are only logged; the local status stays as saved.
     */
    private void syncStatusToServer(UserStatus status) {
        ApiClient apiClient = ApiClient.getInstance(context);
        ApiService apiService = apiClient != null ? apiClient.getApiService() : null;
        if (apiService == null) {
            Log.w(TAG, "API service unavailable, status kept locally only");
            return;
        }

        Map<String, Object> request = new HashMap<>();
        request.put("status_type", status.getStatus().getValue());
        if (status.getStatus() == UserStatus.StatusType.CUSTOM
                && status.getMessage() != null && !status.getMessage().isEmpty()) {
            request.put("custom_message", status.getMessage());
        }

        // A newer status replaces a request still in flight.
        if (syncDisposable != null && !syncDisposable.isDisposed()) {
            syncDisposable.dispose();
        }
        syncDisposable = apiService.updateUserStatus(request)
                .subscribeOn(Schedulers.io())
                .subscribe(
                        response -> {
                            if (response != null && response.isSuccess()) {
                                Log.d(TAG, "Status synced to server");
                            } else {
                                Log.w(TAG, "Server rejected status: "
                                        + (response != null ? response.getMessage() : "empty response"));
                            }
                        },
                        throwable -> Log.e(TAG, "Failed to sync status: " + throwable.getMessage())
                );
    }

    /** The status colour, or the default green when a custom colour string is invalid. */
    private static int safeColor(UserStatus status) {
        try {
            return status.getColorResource();
        } catch (Exception e) {
            Log.w(TAG, "Invalid status color '" + status.getColor() + "', using default");
            return Color.parseColor(DEFAULT_COLOR);
        }
    }

    private static String toHex(int color) {
        return String.format("#%06X", 0xFFFFFF & color);
    }
}
