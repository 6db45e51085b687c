/*
 * Shows the devices returned by the API as coloured markers on a Google map. onCreate sets up the
 * toolbar and the API service, then asks the map fragment for the map. onMapReady stores the map,
 * configures it and makes the first call to loadDeviceMap; onResume and refreshMap make later
 * calls. Each load disposes the previous subscription and clears the markers and circles held in
 * deviceMarkers and sonarCircles before fetching, so only one result set is on screen.
 * displayDevicesOnMap adds a marker for each located device and a 1 km circle for recent pings,
 * then zooms to the first marker.
 */
package com.telnelor.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.telnelor.R;
import com.telnelor.network.ApiClient;
import com.telnelor.network.ApiService;
import com.telnelor.utils.ErrorLogger;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapActivity extends AppCompatActivity implements OnMapReadyCallback {
    private static final String TAG = "MapActivity";
    /**
     * Null until onMapReady runs; onResume checks it to skip loading before the map exists, and
     * every drawing method relies on it being set.
     */
    private GoogleMap mMap;
    /**
     * Stays null if ApiClient is unavailable or throws, in which case every loadDeviceMap call
     * only shows a toast and draws nothing.
     */
    private ApiService apiService;
    
    /**
     * Handles kept so clearMapData can take the shapes off the map before the next load; the first
     * marker in this list also chooses the camera target.
     */
    private List<Marker> deviceMarkers = new ArrayList<>();
    private List<Circle> sonarCircles = new ArrayList<>();
    private ErrorLogger errorLogger;
    /**
     * Subscription for the request in flight, disposed on reload and in onDestroy so a late
     * response cannot draw into a cleared or destroyed map.
     */
    private Disposable deviceMapRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        // Initialize ErrorLogger
        errorLogger = ErrorLogger.getInstance(this);

        // Setup toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Device Map");
        }

        // Initialize API service if available
        try {
            // Failures here are only logged, so the activity still opens with an empty map.
            ApiClient apiClient = ApiClient.getInstance(this);
            if (apiClient != null) {
                apiService = apiClient.getApiService();
            }
        } catch (Exception e) {
            errorLogger.logError("ERROR", "Failed to initialize API service", e.getMessage(), e);
        }

        // Setup map
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
            .findFragmentById(R.id.map);
        if (mapFragment != null) {
            // onMapReady is called later on the main thread; nothing touches mMap before then.
            mapFragment.getMapAsync(this);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // Default map settings
        LatLng defaultLocation = new LatLng(40.7128, -74.0060); // New York City
        // Zoom 2 gives a world-scale view, and the camera stays here if no device has coordinates.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(defaultLocation, 2.0f));

        // Check location permissions
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) 
            == PackageManager.PERMISSION_GRANTED) {
            try {
                // Runs only when fine location is granted; a SecurityException, for example if the
                // grant is lost between the check and this call, is logged instead of crashing.
                mMap.setMyLocationEnabled(true);
            } catch (SecurityException e) {
                errorLogger.logPermissionError("ACCESS_FINE_LOCATION", "Cannot enable my location on map");
            }
        }

        // Configure map UI
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(true);

        // Load and display devices
        loadDeviceMap();

        errorLogger.logInfo("Map ready and device loading started");
    }

    private void loadDeviceMap() {
        if (apiService == null) {
            Toast.makeText(this, "Cannot load device map - API service not available", Toast.LENGTH_SHORT).show();
            return;
        }

        // Only the latest request may draw; an earlier one still in flight is dropped
        if (deviceMapRequest != null) {
            deviceMapRequest.dispose();
        }

        // Clear existing markers and circles
        clearMapData();

        // Markers are cleared before the request, so a failed or empty response leaves the map
        // blank instead of showing the previous devices. The call runs on the io scheduler and
        // results arrive on the main thread, where map and Toast calls are allowed.
        deviceMapRequest = apiService.getDeviceMap()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                response -> {
                    try {
                        if (response.isSuccess() && response.getData() != null) {
                            // The payload is serialised with Gson and reparsed into org.json so
                            // fields can be read by key; if it is not a JSON object the
                            // constructor throws, and the catch below shows the parsing toast.
                            JSONObject data = new JSONObject(new Gson().toJson(response.getData()));
                            // Without a devices key nothing is drawn and no message is shown.
                            if (data.has("devices")) {
                                JSONArray devices = data.getJSONArray("devices");
                                displayDevicesOnMap(devices);
                                
                                errorLogger.logInfo("Device map loaded successfully with " + devices.length() + " devices");
                            }
                        } else {
                            Toast.makeText(this, "Failed to load device map", Toast.LENGTH_SHORT).show();
                            errorLogger.logError("ERROR", "Device map API returned failure", response.getMessage());
                        }
                    } catch (Exception e) {
                        errorLogger.logError("ERROR", "Failed to parse device map data", e.getMessage(), e);
                        Toast.makeText(this, "Error parsing device data", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    // Network or HTTP errors from the observable arrive here, and the map stays
                    // cleared.
                    errorLogger.logError("ERROR", "Failed to load device map", error.getMessage(), error);
                    Toast.makeText(this, "Failed to load device map", Toast.LENGTH_SHORT).show();
                }
            );
    }

    /**
     * Only devices with non-null latitude and longitude get a marker. A single try wraps the whole
     * loop, so one device with non-numeric coordinates ends the loop there: earlier devices stay
     * drawn and later ones are skipped.
     */
    private void displayDevicesOnMap(JSONArray devices) {
        try {
            for (int i = 0; i < devices.length(); i++) {
                JSONObject device = devices.getJSONObject(i);
                
                // Check if device has location data
                if (!device.has("latitude") || !device.has("longitude") || 
                    device.isNull("latitude") || device.isNull("longitude")) {
                    continue;
                }

                double lat = device.getDouble("latitude");
                double lng = device.getDouble("longitude");
                LatLng position = new LatLng(lat, lng);

                String username = device.optString("username", "Unknown User");
                // Falls back to device_id, then to a fixed label.
                String deviceName = device.optString("device_name", device.optString("device_id", "Unknown Device"));
                String mapColor = device.optString("map_color", "gray");
                // A missing ping age becomes 999, far above the five-minute sonar limit, so such
                // devices never get a circle.
                int minutesSincePing = device.optInt("minutes_since_ping", 999);

                // Determine marker color based on status
                float markerColor;
                int circleColor;
                // Only green, yellow and red are recognised; any other value, including the gray
                // default, gets an azure marker and a gray circle. getStatusText switches on the
                // same string, so the colour and the label always agree.
                switch (mapColor) {
                    case "green":
                        markerColor = BitmapDescriptorFactory.HUE_GREEN;
                        circleColor = android.graphics.Color.GREEN;
                        break;
                    case "yellow":
                        markerColor = BitmapDescriptorFactory.HUE_YELLOW;
                        circleColor = android.graphics.Color.YELLOW;
                        break;
                    case "red":
                        markerColor = BitmapDescriptorFactory.HUE_RED;
                        circleColor = android.graphics.Color.RED;
                        break;
                    default:
                        markerColor = BitmapDescriptorFactory.HUE_AZURE;
                        circleColor = android.graphics.Color.GRAY;
                        break;
                }

                // Add marker
                MarkerOptions markerOptions = new MarkerOptions()
                    .position(position)
                    .title(username)
                    .snippet(deviceName + " - " + getStatusText(mapColor) + " (" + minutesSincePing + " min ago)")
                    .icon(BitmapDescriptorFactory.defaultMarker(markerColor));

                // Example: a device named Phone with map_color green, pinged 3 minutes ago, gets a
                // green marker with the snippet "Phone - Online (3 min ago)".
                Marker marker = mMap.addMarker(markerOptions);
                deviceMarkers.add(marker);

                // Add sonar effect for recently active devices
                if (minutesSincePing <= 5) {
                    // The limit is inclusive: a ping 5 minutes ago draws a circle, 6 minutes does
                    // not.
                    createSonarEffect(position, circleColor);
                }
            }

            // Zoom to the first device
            if (!deviceMarkers.isEmpty() && deviceMarkers.size() > 0) {
                // The camera goes to the first device in array order that had coordinates, at zoom
                // 10.
                Marker firstMarker = deviceMarkers.get(0);
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(firstMarker.getPosition(), 10.0f));
            }

        } catch (Exception e) {
            // Markers added before the failure stay on the map and stay tracked, so the next clear
            // still removes them.
            errorLogger.logError("ERROR", "Failed to display devices on map", e.getMessage(), e);
        }
    }

    /**
     * Radius is in metres. The stroke uses the full colour, while the fill keeps its RGB with
     * alpha 30 of 255, about 12% opaque; for Color.GREEN the fill is argb(30, 0, 255, 0).
     */
    private void createSonarEffect(LatLng position, int color) {
        CircleOptions circleOptions = new CircleOptions()
            .center(position)
            .radius(1000) // 1km radius
            .strokeColor(color)
            .strokeWidth(2)
            .fillColor(android.graphics.Color.argb(30, 
                android.graphics.Color.red(color), 
                android.graphics.Color.green(color), 
                android.graphics.Color.blue(color)));

        Circle circle = mMap.addCircle(circleOptions);
        sonarCircles.add(circle);
    }

    /**
     * Uses the same map_color strings as the marker switch to give the status word shown in the
     * snippet.
     */
    private String getStatusText(String mapColor) {
        switch (mapColor) {
            case "green": return "Online";
            case "yellow": return "Warning";
            case "red": return "Offline";
            default: return "Unknown";
        }
    }

    /**
     * Removes every tracked marker and circle from the map, then empties both lists so they never
     * hold shapes that were already removed.
     */
    private void clearMapData() {
        // Remove all device markers
        for (Marker marker : deviceMarkers) {
            marker.remove();
        }
        deviceMarkers.clear();

        // Remove all sonar circles
        for (Circle circle : sonarCircles) {
            circle.remove();
        }
        sonarCircles.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow simply closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refresh map data when returning to activity
        if (mMap != null) {
            // Skipped on the first resume because the map is not ready yet; after that, each
            // return to the screen reloads the devices.
            loadDeviceMap();
        }
    }

    public void refreshMap(View view) {
        // The View argument is not read. The refreshing toast appears even when apiService is null
        // and loadDeviceMap has shown its own toast.
        loadDeviceMap();
        Toast.makeText(this, "Refreshing device map...", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        // Disposed before super.onDestroy so a pending response cannot touch the map or show
        // toasts after the activity is gone.
        if (deviceMapRequest != null) {
            deviceMapRequest.dispose();
        }
        super.onDestroy();
    }
}
