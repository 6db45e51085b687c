/*
 * Stand-in for Google Play services' ConnectionResult (play-services-basement), which needs the
 * Play services app and so cannot run here: the status code FullCalendarActivity compares.
 */
package com.google.android.gms.common;

/** Status codes of Google Play services' availability. */
public final class ConnectionResult {
    /** Google Play services is present and usable. */
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
