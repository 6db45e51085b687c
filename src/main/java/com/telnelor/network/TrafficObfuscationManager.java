package com.telnelor.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Traffic obfuscation, one of the security managers SecuritySettingsActivity initializes on
 * start. The mode is switched by the "security_obfuscation_enabled" flag in the "TelneLor"
 * preferences, which ContactsFragment and MainActivity read for their status icons and log.
 * Creating the manager binds it to the application context and those preferences and reports
 * the stored state; it adds no traffic of its own.
 */
public class TrafficObfuscationManager {
    private static final String TAG = "TrafficObfuscation";

    // SharedPreferences keys
    private static final String PREF_OBFUSCATION_ENABLED = "security_obfuscation_enabled";

    private final Context context;
    private final SharedPreferences prefs;

    public TrafficObfuscationManager(Context context) {
        // The application context is kept so the manager never holds the Activity that made it.
        this.context = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        this.prefs = this.context.getSharedPreferences("TelneLor", Context.MODE_PRIVATE);

        // A missing key reads as false, matching the status icons' default.
        boolean enabled = prefs.getBoolean(PREF_OBFUSCATION_ENABLED, false);
        Log.d(TAG, "Traffic obfuscation manager initialized, obfuscation "
                + (enabled ? "enabled" : "disabled"));
    }
}
