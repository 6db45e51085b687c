/*
 * Runs a foreground service that puts a push-to-talk button over the keyguard while the device is
 * locked, and records microphone audio while that button or a configured volume key is held.
 * Screen broadcasts drive the overlay: screen-off adds it to the window manager, unlock removes
 * it, and screen-on leaves it in place. A press broadcasts a start intent, opens an AudioRecord
 * that a background thread drains into a raw PCM file, and takes a timed wake lock. A release
 * stops recording, broadcasts the file path and releases the lock. The flags isShowing,
 * isScreenOff, isRecording and isPTTActive keep the view from being added twice, limit key
 * handling to screen-off, and block duplicate recording starts.
 */
package com.telnelor.services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import com.telnelor.R;
import com.telnelor.utils.SharedPreferencesManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * onDestroy undoes the three receiver registrations made in onCreate, and removes the overlay if
 * it is still attached.
 */
public class LockScreenPTTService extends Service {
    private static final String TAG = "LockScreenPTTService";
    /** Signature permission that senders of the volume key broadcasts need below API 33. */
    private static final String PTT_KEY_EVENTS_PERMISSION = "com.telnelor.permission.PTT_KEY_EVENTS";
    
    private WindowManager windowManager;
    /**
     * Stays null when lock-screen PTT is disabled at creation time. That makes show and test calls
     * no-ops for the life of this service instance.
     */
    private View lockScreenPTTView;
    private ImageButton pttButton;
    private SharedPreferencesManager prefsManager;
    private SharedPreferences prefs;
    private Handler mainHandler;
    /**
     * Set only after addView succeeds and cleared only after removeView succeeds. Repeated
     * screen-off broadcasts therefore never add the same view twice, which the window manager
     * would reject.
     */
    private boolean isShowing = false;
    /**
     * Null if the PowerManager service was unavailable; both wake lock helpers check for that
     * before use.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Non-null only between a successful initialization in startBasicRecording and
     * stopBasicRecording. stopDirectRecording reads it to decide whether there is anything to
     * stop.
     */
    private AudioRecord audioRecord;
    private File recordingFile;
    /**
     * Volatile because the recording thread polls it in its read loop while the main thread clears
     * it to end that loop.
     */
    private volatile boolean isRecording = false;
    private Thread recordingThread;
    /**
     * Set by the key handlers on press and cleared on release or in stopPTT. A repeated press
     * event while the key is held does not restart PTT.
     */
    private boolean isPTTActive = false;
    
    // Track screen state
    private boolean isScreenOff = false;
    
    // Monitor screen state
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Screen-off is the only event here that shows the overlay. Screen-on just clears the
            // flag, so volume keys stop triggering PTT while the widget stays visible until
            // unlock.
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                isScreenOff = true;
                Log.d(TAG, "Screen off - enabling hardware PTT capture");
                showLockScreenPTT();
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                // Don't immediately hide - keep showing to allow retrieval from lock screen
                isScreenOff = false;
                Log.d(TAG, "Screen on - keeping PTT widget visible on lock screen");
                // Widget will be hidden only when device is unlocked (handled by ACTION_USER_PRESENT)
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                // USER_PRESENT arrives once the keyguard is dismissed, so the overlay comes down
                // only after a real unlock, not merely when the display turns on.
                isScreenOff = false;
                Log.d(TAG, "User unlocked device - hiding PTT widget");
                hideLockScreenPTT();
            }
        }
    };
    
    // Test receiver for debugging
    private BroadcastReceiver testReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any other action delivered to this receiver is ignored.
            if ("com.telnelor.TEST_LOCKSCREEN_PTT".equals(action)) {
                Log.d(TAG, "Test overlay request received");
                testOverlayDisplay();
            }
        }
    };
    
    // Volume key receiver
    private BroadcastReceiver volumeKeyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "Volume key receiver: " + action);
            
            // The intents carry no key data; the key and its direction are encoded in the action
            // string. For example, VOLUME_UP_KEY_RELEASED becomes handleVolumeKey(false, false),
            // meaning not volume-down and not pressed.
            if ("VOLUME_DOWN_KEY_PRESSED".equals(action) || "VOLUME_UP_KEY_PRESSED".equals(action)) {
                boolean isVolumeDown = "VOLUME_DOWN_KEY_PRESSED".equals(action);
                handleVolumeKey(isVolumeDown, true);
            } else if ("VOLUME_DOWN_KEY_RELEASED".equals(action) || "VOLUME_UP_KEY_RELEASED".equals(action)) {
                boolean isVolumeDown = "VOLUME_DOWN_KEY_RELEASED".equals(action);
                handleVolumeKey(isVolumeDown, false);
            }
        }
    };
    
    /**
     * Builds all state once per service instance. The view is created here only if the preference
     * is enabled at this moment. Turning the preference on later has no effect until the service
     * is recreated, while turning it off is still honored by showLockScreenPTT.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Two preference sources: prefsManager holds the lock-screen enable flag, and the
        // "TelneLor" file holds the hardware-button settings.
        prefsManager = SharedPreferencesManager.getInstance(this);
        prefs = getSharedPreferences("TelneLor", MODE_PRIVATE);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Bound to the main looper so that showToast can be called from any thread.
        mainHandler = new Handler(Looper.getMainLooper());
        
        // Initialize WakeLock
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "TelneLor:LockScreenPTT"
            );
        }
        
        // Register screen state receiver
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_USER_PRESENT);
        
        // From API 33 a dynamically registered receiver must declare whether it is exported.
        // System broadcasts such as screen on and off still reach a not-exported receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(screenReceiver, screenFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(screenReceiver, screenFilter);
        }
        
        // Register test receiver
        IntentFilter testFilter = new IntentFilter("com.telnelor.TEST_LOCKSCREEN_PTT");
        // On API 33 and later only broadcasts from this app reach the test receiver. Below that it
        // is registered without any permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(testReceiver, testFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(testReceiver, testFilter);
        }
        
        // Register volume key receiver
        IntentFilter volumeFilter = new IntentFilter();
        volumeFilter.addAction("VOLUME_DOWN_KEY_PRESSED");
        volumeFilter.addAction("VOLUME_UP_KEY_PRESSED");
        volumeFilter.addAction("VOLUME_DOWN_KEY_RELEASED");
        volumeFilter.addAction("VOLUME_UP_KEY_RELEASED");
        // On API 33 and later the not-exported flag restricts these key actions to broadcasts sent
        // by this app itself. This covers the same ground as the permission used on older
        // releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(volumeKeyReceiver, volumeFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(volumeKeyReceiver, volumeFilter, PTT_KEY_EVENTS_PERMISSION, null);
        }
        
        // Runs before startForeground. If the feature is disabled, the service still goes
        // foreground, but the overlay, touch button and test paths have no view to act on.
        createLockScreenPTTView();
        
        // Start as foreground service
        startForegroundService();
    }
    
    /**
     * On API 26 and later a notification must belong to a channel, so the low-importance channel
     * is created first. Creating a channel that already exists is harmless, which matters because
     * onCreate runs again whenever the service is recreated.
     */
    private void startForegroundService() {
        String channelId = "ptt_lock_screen_channel";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                channelId,
                "PTT Lock Screen Service",
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Enables PTT when screen is locked");
            
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
        
        // The channel-id constructor exists only from API 26, so older releases fall back to the
        // plain builder.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, channelId)
            : new Notification.Builder(this);
        Notification notification = builder
            .setContentTitle("PTT Lock Screen Active")
            .setContentText("Hardware PTT available when screen is locked")
            .setSmallIcon(R.drawable.ic_person)
            .build();
        
        // The notification id is 1. Calling startForeground from onCreate keeps the service in the
        // foreground from the first moment it runs.
        startForeground(1, notification);
    }
    
    /**
     * START_STICKY asks the system to recreate the service after it is killed. The intent is
     * ignored, so every setup step lives in onCreate.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }
    
    /**
     * Binding is not supported; clients can only start the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    private void createLockScreenPTTView() {
        // Returning early leaves lockScreenPTTView and pttButton null. startPTT and stopPTT then
        // skip the visual feedback.
        if (!prefsManager.isLockScreenPTTEnabled()) {
            return;
        }
        
        LayoutInflater inflater = LayoutInflater.from(this);
        lockScreenPTTView = inflater.inflate(R.layout.lock_screen_ptt, null);
        
        pttButton = lockScreenPTTView.findViewById(R.id.lockScreenPTTButton);
        
        // Set up touch listener for PTT
        pttButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startPTT();
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        stopPTT();
                        return true;
                }
                // Other actions, such as ACTION_MOVE, are not consumed and do not change PTT
                // state.
                return false;
            }
        });
        
        // Set up layout params for lock screen
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
            // Make sure widget is visible on lock screen
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED |
            // Show above keyguard
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            PixelFormat.OPAQUE
        );
        
        // x and y are offsets from the gravity position, so zero keeps the button exactly
        // centered.
        params.gravity = Gravity.CENTER;
        params.y = 0;
        params.x = 0;
        
        // The params are stored on the view so that showLockScreenPTT and testOverlayDisplay can
        // pass them straight to addView.
        lockScreenPTTView.setLayoutParams(params);
    }
    
    private void showLockScreenPTT() {
        Log.d(TAG, "=== SHOW LOCK SCREEN PTT CALLED ===");
        Log.d(TAG, "lockScreenPTTView null: " + (lockScreenPTTView == null));
        Log.d(TAG, "isShowing: " + isShowing);
        Log.d(TAG, "lock screen PTT enabled: " + prefsManager.isLockScreenPTTEnabled());
        
        // All three must hold: the view was built, it is not already attached, and the preference
        // is still enabled. The preference is read on every call, so disabling it stops later
        // shows.
        if (lockScreenPTTView != null && !isShowing && prefsManager.isLockScreenPTTEnabled()) {
            try {
                // Check overlay permission
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Without the draw-over-apps grant on API 23 and later, addView would fail.
                    // The method returns quietly instead, and the next screen-off broadcast tries
                    // again.
                    boolean hasPermission = Settings.canDrawOverlays(this);
                    Log.d(TAG, "Overlay permission check: " + hasPermission);
                    if (!hasPermission) {
                        Log.w(TAG, "Overlay permission not granted - cannot show lock screen PTT");
                        return;
                    }
                }
                
                Log.d(TAG, "Adding overlay to window manager...");
                // If addView throws, the catch below logs the error and isShowing stays false, so
                // a later call can retry.
                windowManager.addView(lockScreenPTTView, lockScreenPTTView.getLayoutParams());
                isShowing = true;
                Log.d(TAG, "✅ Lock screen PTT overlay shown successfully!");
                
                // Acquire wake lock when showing overlay
                acquireWakeLock();
                
                // Make the overlay fully visible
                lockScreenPTTView.setAlpha(1.0f);
                // Resets the alpha and visibility, since these view properties persist between
                // adds.
                lockScreenPTTView.setVisibility(View.VISIBLE);
                
                // Add the lock screen flags to the layout params
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) lockScreenPTTView.getLayoutParams();
                params.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
                
            } catch (Exception e) {
                Log.e(TAG, "❌ Failed to show lock screen PTT overlay", e);
                e.printStackTrace();
            }
        } else {
            Log.w(TAG, "Cannot show overlay - conditions not met");
        }
    }
    
    /**
     * isShowing is cleared only when removeView succeeds. A failed removal leaves the view marked
     * as attached.
     */
    private void hideLockScreenPTT() {
        if (lockScreenPTTView != null && isShowing) {
            try {
                windowManager.removeView(lockScreenPTTView);
                isShowing = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * The start broadcast goes out on every call, but recording starts only when none is running.
     * The extras tell receivers that the request came from the lock screen and whether the screen
     * was off at the time.
     */
    private void startPTT() {
        Log.d(TAG, "Starting PTT from lock screen");
        
        // Send broadcast to start PTT
        Intent intent = new Intent("com.telnelor.START_PTT");
        intent.putExtra("source", "lock_screen");
        intent.putExtra("screen_off", isScreenOff);
        sendBroadcast(intent);
        
        // Start direct recording
        if (!isRecording) {
            startDirectRecording();
        }
        
        // Visual feedback
        if (pttButton != null) {
            pttButton.setAlpha(0.7f);
            pttButton.setScaleX(1.1f);
            pttButton.setScaleY(1.1f);
        }
        
        // Keep the device awake while transmitting
        acquireWakeLock();
    }
    
    /**
     * Mirrors startPTT in reverse. The stop broadcast always goes out, and recording stops only if
     * one is running; stopping also broadcasts the finished file path.
     */
    private void stopPTT() {
        Log.d(TAG, "Stopping PTT from lock screen");
        
        // Send broadcast to stop PTT
        Intent intent = new Intent("com.telnelor.STOP_PTT");
        intent.putExtra("source", "lock_screen");
        sendBroadcast(intent);
        
        // Stop direct recording
        if (isRecording) {
            stopDirectRecording();
        }
        
        // Visual feedback
        if (pttButton != null) {
            pttButton.setAlpha(1.0f);
            pttButton.setScaleX(1.0f);
            pttButton.setScaleY(1.0f);
        }
        
        // Update state
        isPTTActive = false;
        
        // Release wake lock when stopping PTT
        releaseWakeLock();
    }
    
    /**
     * Reads the preferences on every event, so settings changes take effect without restarting the
     * service. With the defaults (disabled), every event returns at the first check. Both
     * display-style and constant-style names are accepted for the selected button.
     */
    private void handleVolumeKey(boolean isVolumeDown, boolean isPressed) {
        boolean enabled = prefs.getBoolean("hardware_button_enabled", false);
        boolean normalMode = prefs.getBoolean("normal_volume_mode", false);
        String selectedButton = prefs.getString("selected_button", "Volume Down");
        
        if (!enabled || normalMode) {
            Log.d(TAG, "Hardware PTT disabled or normal volume mode - ignoring");
            return;
        }
        
        boolean shouldHandle = false;
        
        // Check if this is the selected button
        if (("Volume Down".equals(selectedButton) || "VOLUME_DOWN".equals(selectedButton)) && isVolumeDown) {
            shouldHandle = true;
        } else if (("Volume Up".equals(selectedButton) || "VOLUME_UP".equals(selectedButton)) && !isVolumeDown) {
            shouldHandle = true;
        }
        
        // Even the selected button is ignored while the screen is on, leaving normal volume
        // control intact once the display is awake.
        if (shouldHandle && isScreenOff) {
            Log.d(TAG, "Target volume button detected while screen off: " + selectedButton + " pressed: " + isPressed);
            
            // isPTTActive turns press and release into one start and one stop. A second PRESSED
            // while active is ignored, and so is a RELEASED with nothing active.
            if (isPressed && !isPTTActive) {
                Log.d(TAG, "Starting PTT from volume button (screen locked)");
                acquireWakeLock();
                startPTT();
                // startPTT does not set this flag itself, so the key path records it here. The
                // wake lock taken just before is skipped inside startPTT because it is already
                // held.
                isPTTActive = true;
            } else if (!isPressed && isPTTActive) {
                Log.d(TAG, "Stopping PTT from volume button (screen locked)");
                stopPTT();
                isPTTActive = false;
            }
        }
    }
    
    /**
     * Applies the same preference and screen-off gates as handleVolumeKey to a raw KeyEvent, and
     * also accepts the camera, power, menu and back keys. An unrecognised selectedButton leaves
     * shouldHandle false, so the event is ignored.
     */
    private void handleHardwareButton(KeyEvent event) {
        Log.d(TAG, "Hardware button event: " + event.toString());
        
        boolean enabled = prefs.getBoolean("hardware_button_enabled", false);
        boolean normalMode = prefs.getBoolean("normal_volume_mode", false);
        String selectedButton = prefs.getString("selected_button", "Volume Down");
        
        if (!enabled || normalMode) {
            Log.d(TAG, "Hardware PTT disabled or normal volume mode - ignoring");
            return;
        }
        
        int keyCode = event.getKeyCode();
        int action = event.getAction();
        boolean shouldHandle = false;
        
        // Check if this is the selected button
        switch (selectedButton) {
            case "Volume Down":
            case "VOLUME_DOWN":
                shouldHandle = (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN);
                break;
            case "Volume Up":
            case "VOLUME_UP":
                shouldHandle = (keyCode == KeyEvent.KEYCODE_VOLUME_UP);
                break;
            case "CAMERA":
                shouldHandle = (keyCode == KeyEvent.KEYCODE_CAMERA);
                break;
            case "POWER":
                shouldHandle = (keyCode == KeyEvent.KEYCODE_POWER);
                break;
            case "MENU":
                shouldHandle = (keyCode == KeyEvent.KEYCODE_MENU);
                break;
            case "BACK":
                shouldHandle = (keyCode == KeyEvent.KEYCODE_BACK);
                break;
        }
        
        // Only handle the button while the screen is off
        if (shouldHandle && isScreenOff) {
            Log.d(TAG, "Target button detected while screen off: " + selectedButton + " action: " + action);
            
            // ACTION_DOWN and ACTION_UP play the same roles as PRESSED and RELEASED in
            // handleVolumeKey, with the same isPTTActive gating.
            if (action == KeyEvent.ACTION_DOWN && !isPTTActive) {
                Log.d(TAG, "Starting PTT from hardware button (screen locked)");
                acquireWakeLock();
                startPTT();
                isPTTActive = true;
            } else if (action == KeyEvent.ACTION_UP && isPTTActive) {
                Log.d(TAG, "Stopping PTT from hardware button (screen locked)");
                stopPTT();
                isPTTActive = false;
            }
        }
    }
    
    // Debug method to test overlay functionality
    private void testOverlayDisplay() {
        Log.d(TAG, "Testing overlay display functionality");
        
        // Unlike showLockScreenPTT, this ignores the enable preference and the screen state. It
        // needs only a built view and the overlay permission.
        if (lockScreenPTTView != null) {
            try {
                // Check if we can draw overlays
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(this)) {
                        Log.e(TAG, "TEST FAILED: Overlay permission not granted");
                        return;
                    }
                }
                
                // Force show for testing
                if (!isShowing) {
                    windowManager.addView(lockScreenPTTView, lockScreenPTTView.getLayoutParams());
                    isShowing = true;
                    Log.d(TAG, "TEST SUCCESS: Overlay displayed for testing");
                    
                    // Auto-hide after 3 seconds for testing
                    lockScreenPTTView.postDelayed(() -> {
                        // After 3000 ms the overlay is removed only if it is still showing and the
                        // screen is on. If the screen went off meanwhile, it stays up as the
                        // lock-screen widget.
                        if (isShowing && !isScreenOff) {
                            hideLockScreenPTT();
                            Log.d(TAG, "Test overlay automatically hidden");
                        }
                    }, 3000);
                } else {
                    Log.d(TAG, "TEST INFO: Overlay already showing");
                }
            } catch (Exception e) {
                Log.e(TAG, "TEST FAILED: Exception showing overlay", e);
            }
        } else {
            Log.e(TAG, "TEST FAILED: Overlay view not created");
        }
    }
    
    /**
     * The 10000 ms timeout lets the lock expire on its own. Because a held lock is not
     * re-acquired, repeated calls within that window do not extend it.
     */
    private void acquireWakeLock() {
        try {
            if (wakeLock != null && !wakeLock.isHeld()) {
                wakeLock.acquire(10000); // 10 seconds timeout for hardware PTT
                Log.d(TAG, "Wake lock acquired for hardware PTT");
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to acquire wake lock", e);
        }
    }
    
    /**
     * The isHeld check skips release when the lock already timed out or was never taken.
     */
    private void releaseWakeLock() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                Log.d(TAG, "Wake lock released");
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to release wake lock", e);
        }
    }
    
    /**
     * On API 23 and later the microphone grant is checked at runtime. When it is missing, a toast
     * is shown and isRecording stays false, so the next stopPTT skips the stop path.
     */
    private void startDirectRecording() {
        try {
            Log.d(TAG, "Starting direct recording from lock screen service");
            
            // Check permissions first
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    Log.e(TAG, "No microphone permission for lock screen recording");
                    showToast("Microphone permission required");
                    return;
                }
            }
            
            startBasicRecording();
            
        } catch (Exception e) {
            Log.e(TAG, "Failed to start direct recording", e);
        }
    }
    
    /**
     * audioRecord is null when initialization failed, so there is nothing to stop or broadcast.
     */
    private void stopDirectRecording() {
        try {
            Log.d(TAG, "Stopping direct recording from lock screen service");
            
            if (audioRecord != null) {
                stopBasicRecording();
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to stop direct recording", e);
        }
    }
    
    private void startBasicRecording() {
        try {
            // 44.1 kHz mono 16-bit PCM
            int sampleRate = 44100;
            int channelConfig = AudioFormat.CHANNEL_IN_MONO;
            int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
            int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
            
            audioRecord = new AudioRecord(
                MediaRecorder.AudioSource.MIC, // Use standard mic source
                sampleRate,
                channelConfig,
                audioFormat,
                bufferSize
            );
            
            // A recorder that failed to initialize is released at once, and isRecording stays
            // false.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                Log.e(TAG, "AudioRecord initialization failed");
                audioRecord.release();
                audioRecord = null;
                return;
            }
            
            // Create recording file
            File recordingsDir = new File(getExternalFilesDir(null), "Recordings");
            if (!recordingsDir.exists()) {
                recordingsDir.mkdirs();
            }
            
            // The file name carries the start time in milliseconds. It holds raw PCM samples with
            // no header, so consumers must already know the format.
            recordingFile = new File(recordingsDir, "lockscreen_" + System.currentTimeMillis() + ".pcm");
            
            // Start recording
            audioRecord.startRecording();
            isRecording = true;
            
            // The thread uses this local reference, so it keeps reading from the same recorder
            // even after stopBasicRecording nulls the field.
            final AudioRecord recorder = audioRecord;
            recordingThread = new Thread(() -> {
                try (FileOutputStream fos = new FileOutputStream(recordingFile)) {
                    byte[] buffer = new byte[bufferSize];
                    
                    // Each pass blocks in read until the buffer fills. Non-positive results, such
                    // as error codes, are skipped, and the loop ends once isRecording is cleared.
                    while (isRecording) {
                        int bytesRead = recorder.read(buffer, 0, buffer.length);
                        if (bytesRead > 0) {
                            fos.write(buffer, 0, bytesRead);
                        }
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Error writing audio file", e);
                }
            });
            
            recordingThread.start();
            Log.d(TAG, "Basic recording started");
            
        } catch (Exception e) {
            Log.e(TAG, "Failed to start basic recording", e);
        }
    }
    
    /**
     * The flag is cleared first so the loop exits after its current read. The recorder is then
     * stopped and released. The join waits at most one second for the writer thread to close the
     * file.
     */
    private void stopBasicRecording() {
        try {
            isRecording = false;
            
            if (audioRecord != null) {
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
            }
            
            if (recordingThread != null) {
                recordingThread.join(1000);
                recordingThread = null;
            }
            
            // The writer thread creates the file when it opens its stream. The ready broadcast
            // goes out only if that file exists, carrying its absolute path and the lock-screen
            // source.
            if (recordingFile != null && recordingFile.exists()) {
                Log.d(TAG, "Basic recording saved to: " + recordingFile.getAbsolutePath());
                
                // Broadcast that audio is ready
                Intent intent = new Intent("com.telnelor.AUDIO_RECORDED");
                intent.putExtra("audio_file", recordingFile.getAbsolutePath());
                intent.putExtra("source", "lock_screen");
                sendBroadcast(intent);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to stop basic recording", e);
        }
    }
    
    private void showToast(String message) {
        // Toast needs a looper thread, so the call is posted to the main looper.
        mainHandler.post(() -> {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        });
    }
    
    /**
     * Stops any running recording first, so its file is finished and broadcast. It then removes
     * the overlay and releases the wake lock before unregistering the receivers.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        if (isRecording) {
            stopDirectRecording();
        }
        
        hideLockScreenPTT();
        releaseWakeLock();
        try {
            unregisterReceiver(screenReceiver);
            unregisterReceiver(testReceiver);
            unregisterReceiver(volumeKeyReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
