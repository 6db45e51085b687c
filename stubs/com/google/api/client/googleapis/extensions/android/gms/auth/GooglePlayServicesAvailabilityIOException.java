/*
 * Stand-in for google-api-client-android's GooglePlayServicesAvailabilityIOException (Google Play
 * services cannot run here): a token request that failed because Google Play services is not
 * usable, with its ConnectionResult code. The stand-in services are always present
 * (GoogleApiAvailability), so the stand-in credential never fails this way.
 */
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Intent;

/** Google Play services is missing, disabled or out of date. */
public class GooglePlayServicesAvailabilityIOException extends UserRecoverableAuthIOException {
    private final int connectionStatusCode;

    public GooglePlayServicesAvailabilityIOException(String message, Intent intent, int connectionStatusCode) {
        super(message, intent);
        this.connectionStatusCode = connectionStatusCode;
    }

    /** The com.google.android.gms.common.ConnectionResult code telling what is wrong. */
    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
