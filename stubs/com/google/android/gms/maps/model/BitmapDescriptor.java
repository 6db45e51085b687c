/*
 * Stand-in for the Google Maps SDK's BitmapDescriptor (play-services-maps), whose renderer needs
 * the Play services app and so cannot run here: a marker image, here the default pin in one hue.
 */
package com.google.android.gms.maps.model;

/** A marker's image: the default pin tinted to a hue. */
public final class BitmapDescriptor {
    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    /** The pin's hue in degrees (BitmapDescriptorFactory.HUE_*). */
    public float getHue() {
        return hue;
    }
}
