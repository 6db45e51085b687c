/*
 * Stand-in for the Google Maps SDK's CameraUpdate (play-services-maps), whose renderer needs the
 * Play services app and so cannot run here: a camera move, made by CameraUpdateFactory.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** Where a camera move ends: a target and a zoom level. */
public final class CameraUpdate {
    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
