/*
 * Stand-in for the Google Maps SDK's UiSettings (play-services-maps), whose renderer needs the Play
 * services app and so cannot run here: which of the map's controls are shown. Nothing is drawn,
 * so the settings change nothing.
 */
package com.google.android.gms.maps;

/** The map's on-screen controls. */
public final class UiSettings {
    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
