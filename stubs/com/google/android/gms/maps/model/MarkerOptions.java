/*
 * Stand-in for the Google Maps SDK's MarkerOptions (play-services-maps), whose renderer needs the
 * Play services app and so cannot run here: what a marker is made of, set in a chain.
 */
package com.google.android.gms.maps.model;

/** A marker to add: position, title, snippet and icon (the icon is not drawn here). */
public final class MarkerOptions {
    LatLng position;
    String title;
    String snippet;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }
}
