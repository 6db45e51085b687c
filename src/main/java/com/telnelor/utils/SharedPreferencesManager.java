package com.telnelor.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Read access for services to the settings the Settings screen stores in the "TelneLor"
 * preferences.
 */
public class SharedPreferencesManager {
    private static final String TAG = "SharedPreferencesManager";

    private static final String PREFS_NAME = "TelneLor";
    /** Written by the lock-screen PTT switch in SettingsFragment; off unless switched on. */
    private static final String KEY_LOCK_SCREEN_PTT_ENABLED = "lock_screen_ptt_enabled";

    private static SharedPreferencesManager instance;

    private final Context context;

    private SharedPreferencesManager(Context context) {
        // Only the application context is kept: this singleton outlives the service that creates it.
        this.context = context.getApplicationContext();
    }

    public static synchronized SharedPreferencesManager getInstance(Context context) {
        if (instance == null) {
            instance = new SharedPreferencesManager(context);
        }
        return instance;
    }

    /**
     * Read on every call, so a change in Settings applies at once.
     */
    public boolean isLockScreenPTTEnabled() {
        return prefs().getBoolean(KEY_LOCK_SCREEN_PTT_ENABLED, false);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
