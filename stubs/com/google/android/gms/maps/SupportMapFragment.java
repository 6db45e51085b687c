/*
 * Stand-in for the Google Maps SDK's SupportMapFragment (play-services-maps), whose renderer needs
 * the Play services app and so cannot run here: a fragment holding one GoogleMap that keeps what
 * the code puts on it, handed to getMapAsync callbacks on the main thread once the map is ready.
 * Nothing is drawn: its view is an empty surface.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

/** A map in a fragment, as the layout's &lt;fragment android:name=...&gt; declares it. */
public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /** Calls back with the map from the main thread's queue, as the map becomes ready. */
    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
