/*
 * Stand-in for the Google Maps SDK's CircleOptions (play-services-maps), whose renderer needs the
 * Play services app and so cannot run here: what a circle is made of, set in a chain.
 */
package com.google.android.gms.maps.model;

/** A circle to add: centre, radius in metres, stroke and fill (width and fill are not drawn here). */
public final class CircleOptions {
    LatLng center;
    double radius;
    int strokeColor;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        this.strokeColor = color;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        return this;
    }

    public CircleOptions fillColor(int color) {
        return this;
    }
}
