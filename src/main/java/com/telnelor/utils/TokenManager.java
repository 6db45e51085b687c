package com.telnelor.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads the signed-in account from the "TelneLor" preferences, where the login stores it and
 * logout removes it.
 */
public class TokenManager {
    private static final String PREFS_NAME = "TelneLor";

    /** The auth token the server issued at login, or null when signed out. */
    public static String getToken(Context context) {
        return prefs(context).getString("auth_token", null);
    }

    /** Whether the signed-in user is an administrator. */
    public static boolean isAdmin(Context context) {
        return prefs(context).getBoolean("is_admin", false);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
