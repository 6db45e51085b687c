package com.telnelor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.telnelor.BuildConfig;
import com.telnelor.models.ApiResponse;
import com.telnelor.network.ApiClient;
import com.telnelor.network.ApiService;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Asks the server (GET version) for the newest app version and classifies it against this build
 * (BuildConfig.VERSION_CODE).
 *
 * The answer's data object is read with these snake_case keys:
 * <ul>
 *   <li>latest_version: version name of the newest build, e.g. "3.380" (required)</li>
 *   <li>version_code: build number of that version, compared with VERSION_CODE</li>
 *   <li>download_url: where the APK is</li>
 *   <li>changelog: text shown to the user (optional)</li>
 *   <li>mandatory: true when the newest version must be installed (optional)</li>
 *   <li>min_version_code: builds below this number must update (optional)</li>
 * </ul>
 * A mandatory update is a gate: it is always reported, also by the automatic check. The automatic
 * check offers an optional update once per version; the manual check always reports.
 * Callbacks arrive on the main thread.
 */
public class UpdateChecker {
    private static final String TAG = "UpdateChecker";

    private static final String PREFS_NAME = "TelneLor";
    private static final String KEY_DIALOG_SHOWN_VERSION = "update_dialog_shown_version";

    public interface UpdateCheckListener {
        void onUpdateAvailable(String latestVersion, String changelog, String downloadUrl);
        void onMandatoryUpdateRequired(String latestVersion, String changelog, String downloadUrl);
        void onNoUpdateAvailable(String currentVersion);
        void onUpdateCheckFailed(String error);
    }

    /**
     * Check at app start. An optional update already offered is not offered again; mandatory
     * updates always are.
     */
    public static void checkForUpdatesAutomatically(Context context, UpdateCheckListener listener) {
        checkForUpdates(context, listener, true);
    }

    /**
     * Check the user asked for: every outcome is reported.
     */
    public static void checkForUpdatesManually(Context context, UpdateCheckListener listener) {
        checkForUpdates(context, listener, false);
    }

    /**
     * The installed version name, as the server's latest_version is written.
     */
    public static String getCurrentAppVersion(Context context) {
        return BuildConfig.VERSION_NAME;
    }

    /**
     * Forgets which update was already offered, so the next automatic check offers it again.
     */
    public static void clearUpdateDialogTracking(Context context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .remove(KEY_DIALOG_SHOWN_VERSION)
                .apply();
        Log.d(TAG, "Update dialog tracking cleared");
    }

    private static void checkForUpdates(Context context, UpdateCheckListener listener, boolean automatic) {
        final Context appContext = context.getApplicationContext();
        Log.d(TAG, (automatic ? "Automatic" : "Manual") + " update check, current version "
                + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")");

        ApiService apiService = ApiClient.getInstance(appContext).getApiService();
        apiService.getVersionInfo().enqueue(new Callback<ApiResponse<Map<String, Object>>>() {
            @Override
            public void onResponse(Call<ApiResponse<Map<String, Object>>> call,
                                   Response<ApiResponse<Map<String, Object>>> response) {
                ApiResponse<Map<String, Object>> body = response.body();
                if (!response.isSuccessful() || body == null || !body.isSuccess() || body.getData() == null) {
                    listener.onUpdateCheckFailed(body != null && body.getMessage() != null
                            ? body.getMessage() : "Server error " + response.code());
                    return;
                }
                handleVersionInfo(appContext, body.getData(), listener, automatic);
            }

            @Override
            public void onFailure(Call<ApiResponse<Map<String, Object>>> call, Throwable t) {
                Log.e(TAG, "Update check failed", t);
                listener.onUpdateCheckFailed(t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName());
            }
        });
    }

    /** Gson reads the answer's numbers as Double and its booleans as Boolean. */
    private static void handleVersionInfo(Context context, Map<String, Object> data,
                                          UpdateCheckListener listener, boolean automatic) {
        String latestVersion = (String) data.get("latest_version");
        if (latestVersion == null || latestVersion.isEmpty()) {
            listener.onUpdateCheckFailed("Server sent no version");
            return;
        }
        Number latestCode = (Number) data.get("version_code");
        Number minCode = (Number) data.get("min_version_code");
        String downloadUrl = (String) data.get("download_url");
        String changelog = data.get("changelog") != null ? (String) data.get("changelog") : "";
        Log.d(TAG, "Server version " + latestVersion + " (" + latestCode + "), mandatory flag: "
                + data.get("mandatory") + ", min code: " + minCode);

        if (latestCode == null || latestCode.longValue() <= BuildConfig.VERSION_CODE) {
            listener.onNoUpdateAvailable(BuildConfig.VERSION_NAME);
            return;
        }
        if (Boolean.TRUE.equals(data.get("mandatory"))
                || (minCode != null && BuildConfig.VERSION_CODE < minCode.longValue())) {
            listener.onMandatoryUpdateRequired(latestVersion, changelog, downloadUrl);
            return;
        }
        if (automatic) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (latestVersion.equals(prefs.getString(KEY_DIALOG_SHOWN_VERSION, null))) {
                Log.d(TAG, "Update " + latestVersion + " already offered, not offering again");
                return;
            }
            prefs.edit().putString(KEY_DIALOG_SHOWN_VERSION, latestVersion).apply();
        }
        listener.onUpdateAvailable(latestVersion, changelog, downloadUrl);
    }
}
