/*
 * Stand-in for google-api-client-android's UserRecoverableAuthIOException (Google Play services
 * cannot run here): a token request the user must first allow, with the intent of the screen where
 * they do. The stand-in sign-in service (GoogleAccountCredential) asks no such consent.
 */
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Intent;

import java.io.IOException;

/** A token that needs the user's consent first. */
public class UserRecoverableAuthIOException extends IOException {
    private final Intent intent;

    public UserRecoverableAuthIOException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    /** The screen where the user allows the request; it answers for the caller's request code. */
    public Intent getIntent() {
        return intent;
    }
}
