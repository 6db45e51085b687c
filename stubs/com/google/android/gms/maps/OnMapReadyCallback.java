/*
 * Stand-in for the Google Maps SDK's OnMapReadyCallback (play-services-maps), whose renderer needs
 * the Play services app and so cannot run here: what SupportMapFragment calls back with its map.
 */
package com.google.android.gms.maps;

/** Receives the map once it is ready. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
