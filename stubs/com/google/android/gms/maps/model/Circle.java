/*
 * Stand-in for the Google Maps SDK's Circle (play-services-maps), whose renderer needs the Play
 * services app and so cannot run here: a circle on a GoogleMap, until removed.
 */
package com.google.android.gms.maps.model;

import java.util.Collection;

/** A circle on the map. */
public final class Circle {
    private final CircleOptions options;
    private final Collection<Circle> onMap;

    /** A circle made from options, on the map whose circles are onMap. */
    public Circle(CircleOptions options, Collection<Circle> onMap) {
        this.options = options;
        this.onMap = onMap;
    }

    /** Takes the circle off its map. */
    public void remove() {
        onMap.remove(this);
    }

    public LatLng getCenter() {
        return options.center;
    }

    public double getRadius() {
        return options.radius;
    }

    public int getStrokeColor() {
        return options.strokeColor;
    }
}
