/*
 * Turns presses of one chosen hardware key into push-to-talk start and stop broadcasts by
 * filtering key events through an accessibility service. onServiceConnected has to run first,
 * because it loads the shared preferences, creates a partial wake lock and asks the system to
 * route key events here. On each key event the service consults the preferences. A down on the
 * mapped key calls startPTT, which takes the wake lock and broadcasts START_PTT inside this
 * package. The matching up calls stopPTT, which broadcasts STOP_PTT and frees the lock, and
 * onDestroy drops the lock if it is still held.
 */
package com.telnelor.services;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

public class PTTAccessibilityService extends AccessibilityService {
    private static final String TAG = "PTTAccessibilityService";
    
    /**
     * True between a started and a stopped PTT. Only onKeyEvent changes it, so a held key that
     * repeats ACTION_DOWN starts recording just once.
     */
    private boolean isPTTActive = false;
    private SharedPreferences prefs;
    /**
     * Stays null when the power service is unavailable, and every use checks for null first.
     */
    private PowerManager.WakeLock wakeLock;
    
    @Override
    public void onServiceConnected() {
        super.onServiceConnected();
        Log.d(TAG, "Accessibility service connected");
        
        prefs = getSharedPreferences("TelneLor", MODE_PRIVATE);
        
        // Initialize wake lock for PTT recording
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                "TelneLor:AccessibilityPTT"
            );
            // With reference counting off, one release frees the lock however many times it was
            // acquired.
            wakeLock.setReferenceCounted(false);
        }
        
        // Configure the service to capture key events
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.eventTypes = AccessibilityEvent.TYPE_VIEW_CLICKED | 
                         AccessibilityEvent.TYPE_VIEW_FOCUSED |
                         AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        // FLAG_REQUEST_FILTER_KEY_EVENTS makes the system deliver key events to onKeyEvent. The
        // event types above only feed onAccessibilityEvent, which ignores them.
        info.flags = AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS |
                    AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS |
                    AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS;
        info.notificationTimeout = 50; // 50ms
        
        setServiceInfo(info);
        
        Log.d(TAG, "Accessibility service configured for key event filtering");
    }
    
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Not needed for key event interception
    }
    
    @Override
    protected boolean onKeyEvent(KeyEvent event) {
        // Check if hardware button PTT is enabled
        boolean hardwareButtonEnabled = prefs.getBoolean("hardware_button_enabled", false);
        boolean normalVolumeMode = prefs.getBoolean("normal_volume_mode", false);
        String mappedButton = prefs.getString("selected_button", "Volume Up");
        
        Log.d(TAG, "onKeyEvent - hardwareButtonEnabled: " + hardwareButtonEnabled + 
              ", normalVolumeMode: " + normalVolumeMode + 
              ", mappedButton: " + mappedButton);
        
        // Passing through to super lets the key keep its normal effect, such as changing the
        // volume.
        if (!hardwareButtonEnabled || normalVolumeMode) {
            Log.d(TAG, "Hardware PTT disabled or normal volume mode - passing through");
            return super.onKeyEvent(event);
        }
        
        int keyCode = event.getKeyCode();
        int action = event.getAction();
        
        Log.d(TAG, "Key event received - Code: " + keyCode + " (" + KeyEvent.keyCodeToString(keyCode) + ") Action: " + action + " (0=DOWN, 1=UP)");
        
        // Check if this is our mapped hardware button
        boolean isTargetButton = false;
        // Any string other than these four leaves isTargetButton false, so every key passes
        // through. The "Volume Up" default applies only when the preference is absent.
        switch (mappedButton) {
            case "Volume Up":
                isTargetButton = (keyCode == KeyEvent.KEYCODE_VOLUME_UP);
                break;
            case "Volume Down":
                isTargetButton = (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN);
                break;
            case "Power":
                isTargetButton = (keyCode == KeyEvent.KEYCODE_POWER);
                break;
            case "Camera":
                isTargetButton = (keyCode == KeyEvent.KEYCODE_CAMERA);
                break;
        }
        
        if (isTargetButton) {
            Log.d(TAG, "Target button detected: " + mappedButton);
            
            // Both the down and the up of the mapped key are consumed even when the flag blocks a
            // repeated start or an unmatched stop, so the key never acts normally. Other actions
            // fall through to super.
            if (action == KeyEvent.ACTION_DOWN) {
                if (!isPTTActive) {
                    Log.d(TAG, "Starting PTT from accessibility service");
                    startPTT();
                    isPTTActive = true;
                }
                return true; // Consume the event
            } else if (action == KeyEvent.ACTION_UP) {
                if (isPTTActive) {
                    Log.d(TAG, "Stopping PTT from accessibility service");
                    stopPTT();
                    isPTTActive = false;
                }
                return true; // Consume the event
            }
        }
        
        return super.onKeyEvent(event);
    }
    
    private void startPTT() {
        // Acquire wake lock for PTT recording
        try {
            if (wakeLock != null && !wakeLock.isHeld()) {
                // The 30000 ms timeout caps how long the device stays awake if no key up ever
                // arrives. The isHeld check skips reacquiring while an earlier lock is still live.
                wakeLock.acquire(30000); // 30 second timeout
                Log.d(TAG, "Wake lock acquired for PTT recording (30s timeout)");
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to acquire wake lock for PTT", e);
        }
        
        // Send broadcast to trigger PTT recording
        Intent pttIntent = new Intent("com.telnelor.START_PTT");
        pttIntent.putExtra("source", "accessibility_service");
        // setPackage limits delivery to receivers in this app's own package.
        pttIntent.setPackage(getPackageName());
        sendBroadcast(pttIntent);
        Log.d(TAG, "START_PTT broadcast sent from accessibility service");
    }
    
    private void stopPTT() {
        // Send broadcast to stop PTT recording
        Intent stopIntent = new Intent("com.telnelor.STOP_PTT");
        stopIntent.putExtra("source", "accessibility_service");
        stopIntent.setPackage(getPackageName());
        sendBroadcast(stopIntent);
        Log.d(TAG, "STOP_PTT broadcast sent from accessibility service");
        
        // Release wake lock after PTT ends
        try {
            // If the 30 s timeout has already expired, isHeld is false and the release is skipped.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                Log.d(TAG, "Wake lock released");
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to release wake lock", e);
        }
    }
    
    @Override
    public void onInterrupt() {
        Log.d(TAG, "Accessibility service interrupted");
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Accessibility service destroyed");
        
        // Release wake lock if held
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to release wake lock on destroy", e);
        }
    }
}
