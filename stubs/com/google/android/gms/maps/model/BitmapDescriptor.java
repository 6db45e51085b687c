/*
 * Stand-in for the Google Maps SDK's BitmapDescriptor (play-services-maps), whose renderer needs
 * the Play services app and so cannot run here: a marker image, which nothing here draws.
 */
package com.google.android.gms.maps.model;

/** A marker's image. */
public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
