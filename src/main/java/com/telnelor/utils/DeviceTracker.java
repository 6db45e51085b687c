package com.telnelor.utils;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.telnelor.network.ApiClient;
import com.telnelor.network.ApiService;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Singleton that reports this install to the server: a login when tracking starts, then a ping
 * every 30 seconds carrying the last location fix, if any.
 */
public class DeviceTracker {
    private static final String TAG = "DeviceTracker";
    /**
     * Passed as minTime and minDistance to requestLocationUpdates, so fixes arrive at most about
     * once a minute and only after a 10 m move.
     */
    private static final long LOCATION_UPDATE_INTERVAL = 60000; // 1 minute
    private static final float LOCATION_MIN_DISTANCE = 10f; // 10 meters
    private static final long PING_INTERVAL_MS = 30000; // 30 seconds
    private static final String PREFS_NAME = "TelneLor";
    private static final String DEVICE_ID_KEY = "device_id";
    private static final String USER_ID_KEY = "user_id";

    private static DeviceTracker instance;
    private Context context;
    private ApiService apiService;
    private SharedPreferences prefs;
    private LocationManager locationManager;
    private Handler pingHandler;
    private Runnable pingRunnable;
    private boolean isTracking = false;
    private Location lastKnownLocation;
    private String deviceId;
    private ErrorLogger errorLogger;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            lastKnownLocation = location;
            errorLogger.logInfo("Location updated: " + location.getLatitude() + ", " + location.getLongitude());
        }

        @Override
        public void onProviderEnabled(String provider) {
            errorLogger.logInfo("Location provider enabled: " + provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            errorLogger.logWarning("Location provider disabled: " + provider);
        }
    };

    /**
     * Keeps only the application context, so the static instance holds no Activity alive.
     */
    private DeviceTracker(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.pingHandler = new Handler(Looper.getMainLooper());
        // Must be set before getOrCreateDeviceId, which logs through errorLogger when it creates a
        // new ID.
        this.errorLogger = ErrorLogger.getInstance(context);
        
        // Initialize device ID
        this.deviceId = getOrCreateDeviceId();
        
        // If the client cannot be built, apiService stays null and both login and ping only log an
        // error and return.
        try {
            ApiClient apiClient = ApiClient.getInstance(context);
            if (apiClient != null) {
                this.apiService = apiClient.getApiService();
            }
        } catch (Exception e) {
            errorLogger.logError("ERROR", "Failed to initialize API service for DeviceTracker", e.getMessage(), e);
            this.apiService = null;
        }

        // Runs on the main looper. It sends one ping, then re-posts itself every 30 s while
        // isTracking is true. Clearing the flag ends the chain after the current run.
        pingRunnable = new Runnable() {
            @Override
            public void run() {
                sendDevicePing();
                if (isTracking) {
                    pingHandler.postDelayed(this, PING_INTERVAL_MS);
                }
            }
        };
    }

    /**
     * The first caller's context is used; context arguments on later calls are ignored.
     */
    public static synchronized DeviceTracker getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceTracker(context);
        }
        return instance;
    }

    /**
     * The ID is stored once under "device_id" and reused on every later start. It survives
     * restarts but not a wipe of app data.
     */
    private String getOrCreateDeviceId() {
        String deviceId = prefs.getString(DEVICE_ID_KEY, null);
        if (deviceId == null) {
            // Try to get Android ID from system
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            
            // If Android ID is available and not the default value, use it with prefix
            if (androidId != null && !androidId.equals("9774d56d682e549c")) {
                // An Android ID that is missing or equal to this fixed value is replaced by a
                // random UUID without dashes, giving "android_" plus 32 hex characters.
                deviceId = "android_" + androidId;
            } else {
                // Fallback to UUID if Android ID is not available
                deviceId = "android_" + UUID.randomUUID().toString().replace("-", "");
            }
            prefs.edit().putString(DEVICE_ID_KEY, deviceId).apply();
            errorLogger.logInfo("Generated new device ID: " + deviceId);
        }
        return deviceId;
    }

    public void startTracking() {
        if (isTracking) {
            errorLogger.logWarning("Device tracking already started");
            return;
        }

        errorLogger.logInfo("Starting device tracking");
        // Set before the ping is posted because pingRunnable checks it to reschedule. The first
        // ping goes out on the next main-loop pass, not after 30 s.
        isTracking = true;

        // Send device login when tracking starts
        sendDeviceLogin();

        // Request location updates
        requestLocationUpdates();

        // Start periodic ping
        pingHandler.post(pingRunnable);
    }

    /**
     * Send an immediate ping (useful for when app resumes from background)
     */
    public void sendImmediatePing() {
        // Sends outside the periodic schedule and does not reset it, so a regular ping may follow
        // shortly after. It also sends while tracking is stopped.
        errorLogger.logInfo("Sending immediate ping due to app resume");
        sendDevicePing();
    }
    
    public void stopTracking() {
        if (!isTracking) return;

        errorLogger.logInfo("Stopping device tracking");
        // With the flag cleared, a ping already running will not re-post itself, and
        // removeCallbacks drops the pending one.
        isTracking = false;

        // Stop periodic ping
        pingHandler.removeCallbacks(pingRunnable);

        // Stop location updates
        try {
            if (locationManager != null) {
                locationManager.removeUpdates(locationListener);
            }
        } catch (SecurityException e) {
            errorLogger.logPermissionError("ACCESS_FINE_LOCATION", "Cannot remove location updates");
        }
    }
    
    private void requestLocationUpdates() {
        if (locationManager == null) {
            return;
        }

        try {
            // Check location permissions
            boolean hasFineLocation = ContextCompat.checkSelfPermission(context, 
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean hasCoarseLocation = ContextCompat.checkSelfPermission(context, 
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

            if (!hasFineLocation && !hasCoarseLocation) {
                errorLogger.logPermissionError("LOCATION", "No location permissions granted");
                return;
            }

            // Get last known location
            String provider = LocationManager.GPS_PROVIDER;
            // With fine permission the last GPS fix is used, falling back to the network fix. With
            // coarse only, the network fix is used. Either can be null, and pings then report
            // "unavailable".
            if (hasFineLocation) {
                lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (lastKnownLocation == null) {
                    lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
                // The provider stays GPS whenever fine permission is granted, even if the last fix
                // came from the network.
                provider = LocationManager.GPS_PROVIDER;
            } else if (hasCoarseLocation) {
                lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                provider = LocationManager.NETWORK_PROVIDER;
            }

            // Request regular updates
            locationManager.requestLocationUpdates(provider, LOCATION_UPDATE_INTERVAL, 
                LOCATION_MIN_DISTANCE, locationListener);
            
            errorLogger.logInfo("Location updates requested using " + provider);

        } catch (SecurityException e) {
            // Permission can be revoked between the check above and the calls.
            errorLogger.logPermissionError("LOCATION", "Security exception requesting location updates");
        } catch (Exception e) {
            errorLogger.logError("ERROR", "Failed to request location updates", e.getMessage(), e);
        }
    }
    
    /**
     * Sent once per startTracking. It is skipped when apiService is null or no user is logged in,
     * meaning user_id is absent and read as -1.
     */
    private void sendDeviceLogin() {
        if (apiService == null) {
            errorLogger.logError("ERROR", "Cannot send device login - API service not available", null);
            return;
        }

        // Check if user is logged in
        int userId = prefs.getInt(USER_ID_KEY, -1);
        if (userId == -1) {
            errorLogger.logWarning("Cannot send device login - user not logged in");
            return;
        }

        try {
            Map<String, String> loginData = new HashMap<>();
            loginData.put("user_id", String.valueOf(userId));
            loginData.put("device_id", deviceId);
            loginData.put("device_name", getDeviceName());
            loginData.put("device_type", "android");
            loginData.put("app_version", getAppVersion());
            loginData.put("os_version", Build.VERSION.RELEASE);

            // The request runs on an io thread; the result callbacks run on the main thread.
            apiService.deviceLogin(loginData)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    response -> {
                        errorLogger.logInfo("Device login tracked successfully");
                    },
                    error -> {
                        errorLogger.logError("ERROR", "Failed to track device login", error.getMessage(), error);
                    }
                );

        } catch (Exception e) {
            errorLogger.logError("ERROR", "Exception sending device login", e.getMessage(), e);
        }
    }
    
    /**
     * Unlike login, a ping needs no user ID. Location fields are added only when a fix exists.
     */
    private void sendDevicePing() {
        if (apiService == null) {
            errorLogger.logError("ERROR", "Cannot send device ping - API service not available", null);
            return;
        }

        try {
            Map<String, String> pingData = new HashMap<>();
            pingData.put("device_id", deviceId);
            pingData.put("device_name", getDeviceName());
            pingData.put("device_type", "android");
            pingData.put("app_version", getAppVersion());
            pingData.put("os_version", Build.VERSION.RELEASE);

            // Add location if available
            if (lastKnownLocation != null) {
                pingData.put("latitude", String.valueOf(lastKnownLocation.getLatitude()));
                pingData.put("longitude", String.valueOf(lastKnownLocation.getLongitude()));
                pingData.put("accuracy", String.valueOf(lastKnownLocation.getAccuracy()));
                pingData.put("location_source", "gps");
            } else {
                pingData.put("location_source", "unavailable");
            }

            apiService.devicePing(pingData)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    response -> {
                        Log.d(TAG, "Device ping sent successfully");
                    },
                    error -> {
                        errorLogger.logError("ERROR", "Failed to send device ping", error.getMessage(), error);
                    }
                );

        } catch (Exception e) {
            errorLogger.logError("ERROR", "Exception sending device ping", e.getMessage(), e);
        }
    }
    
    private String getDeviceName() {
        // For example, MANUFACTURER "Maker" and MODEL "X1" give "Maker X1".
        return android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
    }
    
    private String getAppVersion() {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            return "unknown";
        }
    }
    
    public String getDeviceId() {
        return deviceId;
    }
    
    public boolean isTracking() {
        return isTracking;
    }
    
    /**
     * Set when tracking starts and on each location update; may be null.
     */
    public Location getLastKnownLocation() {
        return lastKnownLocation;
    }
}
