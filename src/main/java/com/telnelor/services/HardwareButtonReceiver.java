/*
 * Turns media-button broadcasts into push-to-talk callbacks for whichever listener was last
 * registered through the static setter. onReceive passes only ACTION_MEDIA_BUTTON intents that
 * carry a KeyEvent on to handleKeyEvent. handleKeyEvent reads the TelneLor shared preferences on
 * each event to decide whether to intercept and which key is mapped. A matching key-down starts
 * PTT and a matching key-up ends it, with the static pttPressed flag pairing the two and exposed
 * through isPTTPressed. The listener and press state are static, so every receiver instance that
 * handles a broadcast shares them.
 */
package com.telnelor.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;

public class HardwareButtonReceiver extends BroadcastReceiver {
    private static final String TAG = "HardwareButtonReceiver";
    /**
     * Static so that a listener set from elsewhere reaches whichever receiver instance handles the
     * broadcast; it stays null until setHardwareButtonListener is called, and handleKeyEvent
     * returns early while it is null.
     */
    private static HardwareButtonListener listener;
    /**
     * Pairs key-down with key-up: a down is acted on only while this is false and an up only while
     * it is true, so repeated ACTION_DOWN events from a held button do not fire onPTTPressed
     * again, and a stray up with no press does nothing.
     */
    private static boolean pttPressed = false;
    
    // Fast click detection
    private static final long FAST_CLICK_TIMEOUT = 500; // 500ms between clicks
    private static final int MAX_FAST_CLICKS = 5; // Count up to 5 clicks
    private static long lastClickTime = 0;
    private static int clickCount = 0;
    private static android.os.Handler fastClickHandler = new android.os.Handler();

    /**
     * Callbacks run synchronously inside onReceive; pttPressed makes onPTTPressed and
     * onPTTReleased alternate strictly.
     */
    public interface HardwareButtonListener {
        void onPTTPressed();
        void onPTTReleased();
        void onFastClick(int clickCount);
    }

    /**
     * Replaces any earlier listener; passing null stops all key handling, since handleKeyEvent
     * then returns before matching any key.
     */
    public static void setHardwareButtonListener(HardwareButtonListener buttonListener) {
        listener = buttonListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        
        Log.d(TAG, "=== HARDWARE BUTTON RECEIVER TRIGGERED ===");
        Log.d(TAG, "Intent action: " + action);
        
        // Only media-button intents reach handleKeyEvent; screen on, screen off and any other
        // action are only logged.
        if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (keyEvent != null) {
                Log.d(TAG, "Media button key event received: " + keyEvent.toString());
                handleKeyEvent(context, keyEvent);
            } else {
                Log.w(TAG, "Media button action but no key event!");
            }
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            // Screen off - PTT might still be pressed
            Log.d(TAG, "Screen turned off - PTT still active");
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            Log.d(TAG, "Screen turned on");
        } else {
            Log.d(TAG, "Unhandled action: " + action);
        }
    }

    private void handleKeyEvent(Context context, KeyEvent keyEvent) {
        Log.d(TAG, "=== HANDLE KEY EVENT ===");
        Log.d(TAG, "Key code: " + keyEvent.getKeyCode() + " (" + KeyEvent.keyCodeToString(keyEvent.getKeyCode()) + ")");
        Log.d(TAG, "Action: " + keyEvent.getAction() + " (0=DOWN, 1=UP)");
        
        // Preferences are read on every event rather than cached, so a change in settings applies
        // from the next key press without registering again.
        SharedPreferences prefs = context.getSharedPreferences("TelneLor", Context.MODE_PRIVATE);
        
        // Check if hardware button PTT is enabled
        boolean hardwareButtonEnabled = prefs.getBoolean("hardware_button_enabled", false);
        boolean normalVolumeMode = prefs.getBoolean("normal_volume_mode", false);
        // Defaults to Volume Down when nothing was saved; the label is matched by prefix for None
        // and Custom ( and by exact text for the rest, so any other string matches no key.
        String mappedButton = prefs.getString("selected_button", "Volume Down");
        boolean samsungMode = prefs.getBoolean("samsung_mode_enabled", false);
        boolean fastClickEnabled = false; // Fast click detection is switched off
        
        Log.d(TAG, "Hardware button enabled: " + hardwareButtonEnabled);
        Log.d(TAG, "Normal volume mode: " + normalVolumeMode);
        Log.d(TAG, "Mapped button: " + mappedButton);
        Log.d(TAG, "Listener available: " + (listener != null));
        
        // Either flag returns without consuming the event, so the broadcast continues to other
        // receivers and the button keeps its usual function.
        if (!hardwareButtonEnabled || normalVolumeMode) {
            Log.d(TAG, "Hardware PTT disabled or normal volume mode enabled - not intercepting");
            return; // Not using hardware button PTT or in normal mode
        }
        
        if (listener == null) {
            Log.e(TAG, "No hardware button listener registered!");
            return;
        }

        int keyCode = keyEvent.getKeyCode();
        int action = keyEvent.getAction();
        
        // Check if this key event matches our mapped button
        boolean isTargetButton = false;
        
        // Check for "None" disable state
        if (mappedButton.startsWith("None")) {
            Log.d(TAG, "Single button PTT disabled (None selected) - ignoring button event");
            return; // Exit early, don't process any button events
        }
        
        // Check predefined button mappings
        if (mappedButton.startsWith("Custom (")) {
            // Custom saved button
            int customKeyCode = prefs.getInt("custom_key_code", -1);
            isTargetButton = (keyCode == customKeyCode);
            Log.d(TAG, "Custom key check: stored=" + customKeyCode + " received=" + keyCode + " match=" + isTargetButton);
        } else {
            // Predefined button mappings
            switch (mappedButton) {
                case "Volume Up":
                    isTargetButton = (keyCode == KeyEvent.KEYCODE_VOLUME_UP);
                    break;
                case "Volume Down":
                    isTargetButton = (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN);
                    break;
                case "Camera":
                    isTargetButton = (keyCode == KeyEvent.KEYCODE_CAMERA);
                    break;
                case "Power":
                    isTargetButton = (keyCode == KeyEvent.KEYCODE_POWER);
                    break;
                case "Menu":
                    isTargetButton = (keyCode == KeyEvent.KEYCODE_MENU);
                    break;
                case "Back":
                    isTargetButton = (keyCode == KeyEvent.KEYCODE_BACK);
                    break;
                case "Bixby":
                    isTargetButton = (keyCode == 219); // Bixby key
                    break;
                case "Samsung Side":
                    // Samsung side button maps to power or a custom code
                    isTargetButton = (keyCode == KeyEvent.KEYCODE_POWER ||
                                     keyCode == 1073741824);
                    break;
            }
        }
        
        Log.d(TAG, "Is target button: " + isTargetButton);
        
        if (isTargetButton && listener != null) {
            Log.d(TAG, "Target button matched - processing key event");
            // Example: holding the mapped button sends one ACTION_DOWN followed by repeats; the
            // first sets pttPressed and calls onPTTPressed, the repeats fail the !pttPressed test
            // and are not consumed, and the final ACTION_UP clears the flag and calls
            // onPTTReleased.
            if (action == KeyEvent.ACTION_DOWN && !pttPressed) {
                // Handle fast click detection
                if (fastClickEnabled) {
                    long currentTime = System.currentTimeMillis();
                    
                    if (currentTime - lastClickTime < FAST_CLICK_TIMEOUT) {
                        clickCount++;
                        // Cancel any pending delayed actions
                        fastClickHandler.removeCallbacksAndMessages(null);
                    } else {
                        clickCount = 1; // Reset counter
                    }
                    
                    lastClickTime = currentTime;
                    
                    if (clickCount >= 2 && clickCount <= MAX_FAST_CLICKS) {
                        // Delay the fast click action to allow for 5-click sequences
                        fastClickHandler.postDelayed(() -> {
                            if (listener != null) {
                                listener.onFastClick(clickCount);
                                Log.d(TAG, "Fast click detected: " + clickCount + " clicks");
                            }
                            clickCount = 0; // Reset after processing
                        }, FAST_CLICK_TIMEOUT); // Wait for potential more clicks
                        return; // Don't process as PTT
                    }
                }
                
                // Press PTT
                pttPressed = true;
                // abortBroadcast below only has an effect when the media-button broadcast is
                // delivered as an ordered broadcast, and it is called only on the matched down and
                // up, so every other key passes through to later receivers.
                listener.onPTTPressed();
                Log.d(TAG, "PTT button pressed (hardware)");
                
                if (samsungMode) {
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    if (pm != null && !pm.isInteractive()) {
                        Log.d(TAG, "Waking device for Samsung PTT");
                    }
                }
                
                // Consume the event to prevent volume changes
                abortBroadcast();
            } else if (action == KeyEvent.ACTION_UP && pttPressed) {
                // Release PTT
                pttPressed = false;
                // A release is reported only after a press was reported, so a key that was already
                // down when interception was switched on cannot produce a release on its own.
                listener.onPTTReleased();
                Log.d(TAG, "PTT button released (hardware)");
                
                // Consume the event
                abortBroadcast();
            }
        }
    }

    /**
     * Reports the last matched down/up state; it stays true if the key-up is not handled here, for
     * example when interception is switched off while the key is held, and later presses are then
     * ignored until a handled up arrives.
     */
    public static boolean isPTTPressed() {
        return pttPressed;
    }
}
