/*
 * Stand-in for the Google Maps SDK's Marker (play-services-maps), whose renderer needs the Play
 * services app and so cannot run here: a marker on a GoogleMap, until removed.
 */
package com.google.android.gms.maps.model;

import java.util.Collection;

/** A marker on the map. */
public final class Marker {
    private final MarkerOptions options;
    private final Collection<Marker> onMap;

    /** A marker made from options, on the map whose markers are onMap. */
    public Marker(MarkerOptions options, Collection<Marker> onMap) {
        this.options = options;
        this.onMap = onMap;
    }

    /** Takes the marker off its map. */
    public void remove() {
        onMap.remove(this);
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }
}
