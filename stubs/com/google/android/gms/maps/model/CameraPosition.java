/*
 * Stand-in for the Google Maps SDK's CameraPosition (play-services-maps), whose renderer needs the
 * Play services app and so cannot run here: where the map's camera is.
 */
package com.google.android.gms.maps.model;

/** The camera's target and zoom level. */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
