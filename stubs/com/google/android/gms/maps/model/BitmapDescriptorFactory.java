/*
 * Stand-in for the Google Maps SDK's BitmapDescriptorFactory (play-services-maps), whose renderer
 * needs the Play services app and so cannot run here: the default marker in the hues MapActivity
 * uses (degrees on the colour wheel, as in the SDK).
 */
package com.google.android.gms.maps.model;

/** Marker images. */
public final class BitmapDescriptorFactory {
    public static final float HUE_RED = 0.0f;
    public static final float HUE_YELLOW = 60.0f;
    public static final float HUE_GREEN = 120.0f;
    public static final float HUE_AZURE = 210.0f;

    private BitmapDescriptorFactory() {
    }

    /** The default marker pin in this hue, from 0 to 360 (not drawn here, so the hue is not kept). */
    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor();
    }
}
