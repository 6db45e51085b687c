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
 * (BuildConfig.VERSION_CODE / VERSION_NAME).
 *
 * The answer's data object is read with these snake_case keys:
 * <ul>
 *   <li>latest_version: version name of the newest build, e.g. "3.380" (required)</li>
 *   <li>version_code: build number of that version (optional; compared with VERSION_CODE when
 *       present, otherwise the version names are compared part by part)</li>
 *   <li>download_url: where the APK is (required when an update is offered)</li>
 *   <li>changelog: text shown to the user (optional)</li>
 *   <li>mandatory: true when the newest version must be installed (optional)</li>
 *   <li>min_version_code: builds below this number must update (optional)</li>
 * </ul>
 * A mandatory update is a gate: it is always reported, also by the automatic check. The automatic
 * check shows an optional update once per version and then again at most once a day; the manual
 * check always reports. Callbacks arrive on the main thread.
 */
public class UpdateChecker {
    private static final String TAG = "UpdateChecker";

    private static final String PREFS_NAME = "TelneLor";
    private static final String KEY_DIALOG_SHOWN_VERSION = "update_dialog_shown_version";
    private static final String KEY_DIALOG_SHOWN_TIME = "update_dialog_shown_time";

    /** An optional update the user already saw is offered again after this long. */
    private static final long DIALOG_REMIND_INTERVAL_MS = 24L * 60 * 60 * 1000;

    public interface UpdateCheckListener {
        void onUpdateAvailable(String latestVersion, String changelog, String downloadUrl);
        void onMandatoryUpdateRequired(String latestVersion, String changelog, String downloadUrl);
        void onNoUpdateAvailable(String currentVersion);
        void onUpdateCheckFailed(String error);
    }

    /**
     * Check at app start. An optional update already offered within the last day is not offered
     * again; mandatory updates always are.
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
                .remove(KEY_DIALOG_SHOWN_TIME)
                .apply();
        Log.d(TAG, "Update dialog tracking cleared");
    }

    private static void checkForUpdates(Context context, UpdateCheckListener listener, boolean automatic) {
        final Context appContext = context.getApplicationContext();
        final String currentVersion = getCurrentAppVersion(appContext);
        Log.d(TAG, (automatic ? "Automatic" : "Manual") + " update check, current version "
                + currentVersion + " (" + BuildConfig.VERSION_CODE + ")");

        ApiClient apiClient = ApiClient.getInstance(appContext);
        ApiService apiService = apiClient != null ? apiClient.getApiService() : null;
        if (apiService == null) {
            listener.onUpdateCheckFailed("Network service unavailable");
            return;
        }

        apiService.getVersionInfo().enqueue(new Callback<ApiResponse<Map<String, Object>>>() {
            @Override
            public void onResponse(Call<ApiResponse<Map<String, Object>>> call,
                                   Response<ApiResponse<Map<String, Object>>> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    listener.onUpdateCheckFailed("Server error " + response.code());
                    return;
                }
                ApiResponse<Map<String, Object>> body = response.body();
                Map<String, Object> data = body.getData();
                if (!body.isSuccess() || data == null) {
                    listener.onUpdateCheckFailed(body.getMessage() != null ? body.getMessage() : "No version information");
                    return;
                }
                handleVersionInfo(appContext, data, currentVersion, listener, automatic);
            }

            @Override
            public void onFailure(Call<ApiResponse<Map<String, Object>>> call, Throwable t) {
                Log.e(TAG, "Update check failed", t);
                listener.onUpdateCheckFailed(t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName());
            }
        });
    }

    private static void handleVersionInfo(Context context, Map<String, Object> data, String currentVersion,
                                          UpdateCheckListener listener, boolean automatic) {
        String latestVersion = asString(data.get("latest_version"));
        if (latestVersion == null || latestVersion.isEmpty()) {
            listener.onUpdateCheckFailed("Server sent no version");
            return;
        }
        Long latestCode = asLong(data.get("version_code"));
        Long minCode = asLong(data.get("min_version_code"));
        boolean mandatoryFlag = asBoolean(data.get("mandatory"));
        String downloadUrl = asString(data.get("download_url"));
        String changelog = asString(data.get("changelog"));
        if (changelog == null) {
            changelog = "";
        }

        boolean newer;
        if (latestCode != null) {
            newer = latestCode > BuildConfig.VERSION_CODE;
        } else {
            newer = compareVersionNames(latestVersion, currentVersion) > 0;
        }
        Log.d(TAG, "Server version " + latestVersion + (latestCode != null ? " (" + latestCode + ")" : "")
                + ", newer: " + newer + ", mandatory flag: " + mandatoryFlag + ", min code: " + minCode);

        if (!newer) {
            listener.onNoUpdateAvailable(currentVersion);
            return;
        }
        if (downloadUrl == null || downloadUrl.isEmpty()) {
            listener.onUpdateCheckFailed("Server sent no download URL for version " + latestVersion);
            return;
        }

        boolean mandatory = mandatoryFlag || (minCode != null && BuildConfig.VERSION_CODE < minCode);
        if (mandatory) {
            listener.onMandatoryUpdateRequired(latestVersion, changelog, downloadUrl);
            return;
        }

        if (automatic) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String shownVersion = prefs.getString(KEY_DIALOG_SHOWN_VERSION, null);
            long shownTime = prefs.getLong(KEY_DIALOG_SHOWN_TIME, 0);
            long now = System.currentTimeMillis();
            if (latestVersion.equals(shownVersion) && now - shownTime < DIALOG_REMIND_INTERVAL_MS) {
                Log.d(TAG, "Update " + latestVersion + " already offered recently, not offering again");
                return;
            }
            prefs.edit()
                    .putString(KEY_DIALOG_SHOWN_VERSION, latestVersion)
                    .putLong(KEY_DIALOG_SHOWN_TIME, now)
                    .apply();
        }
        listener.onUpdateAvailable(latestVersion, changelog, downloadUrl);
    }

    /**
     * Compares dotted version names numerically part by part ("3.380" > "3.379", "3.10" > "3.9");
     * missing parts count as 0 and non-digits are ignored.
     */
    static int compareVersionNames(String a, String b) {
        String[] partsA = a.split("\\.");
        String[] partsB = b != null ? b.split("\\.") : new String[0];
        int length = Math.max(partsA.length, partsB.length);
        for (int i = 0; i < length; i++) {
            long numA = i < partsA.length ? parsePart(partsA[i]) : 0;
            long numB = i < partsB.length ? parsePart(partsB[i]) : 0;
            if (numA != numB) {
                return numA > numB ? 1 : -1;
            }
        }
        return 0;
    }

    private static long parsePart(String part) {
        String digits = part.replaceAll("[^0-9]", "");
        if (digits.isEmpty()) {
            return 0;
        }
        try {
            return Long.parseLong(digits);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String asString(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Double && ((Double) value) == Math.rint((Double) value)) {
            // Gson reads JSON numbers in a Map as Double; 3 should read "3", not "3.0".
            return String.valueOf(((Double) value).longValue());
        }
        return String.valueOf(value);
    }

    private static Long asLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static boolean asBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            return "true".equalsIgnoreCase(s) || "1".equals(s);
        }
        return false;
    }
}
