/*
 * Stand-in for Google Sign-In's GoogleSignIn (play-services-auth), which needs the Play services
 * app and so cannot run here: it reads back the account last signed in on this device with the
 * scopes it granted, from the sign-in service's own preferences file (SIGN_IN_PREFS). The app
 * itself starts no Google sign-in, so the file holds an account only where one was signed in
 * (e.g. a test, as the service would).
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.Scope;

import java.util.LinkedHashSet;
import java.util.Set;

/** The device's Google sign-in, as the app asks about it. */
public final class GoogleSignIn {
    /** The sign-in service's preferences: "email" of the account, "granted_scopes" space-separated. */
    public static final String SIGN_IN_PREFS = "com.google.android.gms.signin";

    private GoogleSignIn() {
    }

    /** The account last signed in, or null when none is. */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SIGN_IN_PREFS, Context.MODE_PRIVATE);
        String email = prefs.getString("email", null);
        if (email == null) {
            return null;
        }
        Set<Scope> scopes = new LinkedHashSet<>();
        for (String uri : prefs.getString("granted_scopes", "").trim().split("\\s+")) {
            if (!uri.isEmpty()) {
                scopes.add(new Scope(uri));
            }
        }
        return new GoogleSignInAccount(email, scopes);
    }
}
