package com.telnelor.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.VolumeProvider;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;

import com.telnelor.R;
import com.telnelor.utils.DebugLogger;
import com.telnelor.utils.SharedPreferencesManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Foreground service that turns hardware keys into push-to-talk. Volume keys reach it through a
 * MediaSession with remote playback and a VolumeProvider, and other keys arrive as media button
 * events. PTT is reported to the rest of the app through package-scoped START_PTT, STOP_PTT and
 * CANCEL_PTT broadcasts.
 */
public class HardwarePTTService extends Service {
    
    private static final String TAG = "HardwarePTTService";
    /**
     * Also used as the button-hold window and as the delay before isInButtonHoldSequence is
     * cleared. Example: a recording that stops at t=1000 blocks a press at t=2500 (1500 < 2000)
     * and allows one at t=3100. lastPTTEndTime is set only when a recording had actually started,
     * so a press that ends inside the start delay starts no cooldown.
     */
    private static final long PTT_COOLDOWN_MS = 2000; // 2 second cooldown after PTT ends
    private static final long BUTTON_RELEASE_TIMEOUT = 2000; // 2 seconds to detect button release
    /**
     * Shorter presses end with CANCEL instead of STOP. This is below PTT_START_DELAY, so a press
     * lasting 300 to 500 ms reaches stopPTT, finds no started recording and only cleans up.
     */
    private static final long MINIMUM_PTT_DURATION = 300; // 300ms minimum PTT duration
    /**
     * Nothing is broadcast for this long after a press. A stop or cancel inside the window removes
     * the pending start, and no START, STOP or CANCEL goes out.
     */
    private static final long PTT_START_DELAY = 500; // 500ms delay before starting actual recording
    /**
     * Applies only with the screen on. startPTT uses 15000 ms when the screen is off.
     */
    private static final long PTT_FAILSAFE_TIMEOUT = 30000; // 30 seconds failsafe timeout
    
    // Global session lock to prevent multiple PTT sessions
    private static final Object sessionLock = new Object();
    /**
     * Static, so every instance of this service in the process shares it. Read and write it only
     * under sessionLock. The single-button volume path claims it, and any path that ends that
     * session must set it back to false, or every later press is refused.
     */
    private static boolean globalPTTSessionActive = false;
    
    private SharedPreferences prefs;
    private SharedPreferencesManager prefsManager;
    private MediaSession mediaSession;
    private PowerManager.WakeLock wakeLock;
    private AudioManager audioManagerForVolume;
    private boolean isScreenOff = false;
    private boolean isPTTActive = false;
    private boolean pttStartedFromLockScreen = false;
    private long lastPTTEndTime = 0;
    /**
     * Set to the press timestamp when the global session is claimed; only log lines use it.
     */
    private long sessionId = 0; // Unique ID for each PTT session
    private Runnable keyReleaseDetectionRunnable;
    private long lastVolumeEventTime = 0;
    private Runnable lockScreenReleaseChecker;
    /**
     * Built with the no-argument constructor while the service is created, so it posts to the main
     * looper. Every timer below runs on that thread, which is why instance fields are read and
     * written without locks; only the static session flag uses one.
     */
    private Handler handler = new Handler();
    
    // Sound effects
    private SoundPool soundPool;
    private int pttStartSoundId;
    private int pttSuccessSoundId;
    private int pttErrorSoundId;
    private boolean soundsLoaded = false;
    
    // PTT duration tracking
    private long pttStartTime = 0;
    
    // Delayed PTT start support
    private Runnable delayedStartRunnable;
    /**
     * True only from when the delayed start fires until the next stop or cancel. stopPTT and
     * sendCancelPTTBroadcast use it to decide whether any broadcast or tone is due.
     */
    private boolean isPTTRecordingStarted = false;
    
    // Failsafe timeout support
    private Runnable failsafeStopRunnable;
    
    // Volume lock for hardware PTT
    private int savedVolumeLevel = -1;
    
    // Button hold sequence tracking
    private boolean isInButtonHoldSequence = false;
    /**
     * A new press within PTT_COOLDOWN_MS of this time is refused. Once that time has passed, the
     * press is allowed even if the sequence flag was never cleared.
     */
    private long buttonHoldStartTime = 0;
    
    /**
     * Tracks screen state, which selects thresholds and start behaviour below. Both screen changes
     * re-assert the session so it stays the target of key events. USER_PRESENT only clears the
     * flag.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                isScreenOff = true;
                Log.d(TAG, "=== SCREEN OFF DETECTED - ACTIVATING HARDWARE PTT ===");
                
                // Reactivate media session when screen turns off
                activateMediaSession();
                
                // Acquire wake lock when screen turns off to keep processing events
                if (wakeLock != null && !wakeLock.isHeld()) {
                    // The lock is not reference counted, so while this timed hold lasts,
                    // acquireWakeLock sees it as held and does not take its own 60 s hold.
                    wakeLock.acquire(1000L); // 1 second brief wake lock
                    Log.d(TAG, "Wake lock acquired for screen off event processing");
                }
                
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                Log.d(TAG, "=== SCREEN ON DETECTED ===");
                isScreenOff = false;
                
                // Keep media session active
                activateMediaSession();
                
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                Log.d(TAG, "=== USER PRESENT (UNLOCKED) ===");
                isScreenOff = false;
            }
        }
    };
    
    /**
     * Transport callbacks for media button input. With the VolumeProvider installed, volume keys
     * normally arrive in onAdjustVolume instead.
     */
    private MediaSession.Callback mediaSessionCallback = new MediaSession.Callback() {
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
            Log.d(TAG, "=== MEDIA SESSION CALLBACK TRIGGERED ===");
            Log.d(TAG, "Screen state - isScreenOff: " + isScreenOff);
            
            KeyEvent event = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event != null) {
                Log.d(TAG, "Media session key event received - KeyCode: " + event.getKeyCode() + 
                      " (" + KeyEvent.keyCodeToString(event.getKeyCode()) + ")" + 
                      " Action: " + event.getAction() + " (0=DOWN, 1=UP)");
                
                // Returns even when false, so a key other than the mapped one is not passed to
                // super and never reaches onPlay, onPause or the skip callbacks.
                boolean handled = handleKeyEvent(event);
                Log.d(TAG, "Key event handled: " + handled);
                return handled;
            } else {
                Log.w(TAG, "Media button event received but no key event found!");
            }
            // Reached only when the intent carries no KeyEvent; the base class then handles it.
            return super.onMediaButtonEvent(mediaButtonIntent);
        }
        
        @Override
        public void onSkipToNext() {
            Log.d(TAG, "=== onSkipToNext called (treating as volume up) ===");
            // Transport callbacks carry no release, so a DOWN is synthesized here and the release
            // is inferred later by polling.
            KeyEvent volumeUpDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
            handleKeyEvent(volumeUpDown);
            scheduleKeyReleaseDetection(KeyEvent.KEYCODE_VOLUME_UP);
        }
        
        @Override
        public void onSkipToPrevious() {
            Log.d(TAG, "=== onSkipToPrevious called (treating as volume down) ===");
            KeyEvent volumeDownDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
            handleKeyEvent(volumeDownDown);
            scheduleKeyReleaseDetection(KeyEvent.KEYCODE_VOLUME_DOWN);
        }
        
        @Override
        public void onStop() {
            Log.d(TAG, "=== onStop called (treating as key release) ===");
            // Stop order matches the volume path: stop, clear both flags, free the global session,
            // and only then drop the wake lock.
            if (isPTTActive) {
                stopPTT();
                isPTTActive = false;
                pttStartedFromLockScreen = false;
                synchronized (sessionLock) {
                    globalPTTSessionActive = false;
                    Log.d(TAG, "GLOBAL SESSION RELEASED: PTT session " + sessionId + " ended (onStop)");
                }
                releaseWakeLock();
            }
        }
        
        @Override
        public void onPlay() {
            Log.d(TAG, "=== onPlay called (treating as PTT start) ===");
            // isPTTActive is set after startPTT. This works because the delayed start reads it
            // only PTT_START_DELAY later. This path does not claim the global session.
            if (!isPTTActive) {
                acquireWakeLock();
                startPTT();
                isPTTActive = true;
            }
        }
        
        @Override
        public void onPause() {
            Log.d(TAG, "=== onPause called (treating as PTT stop) ===");
            if (isPTTActive) {
                stopPTT();
                isPTTActive = false;
                pttStartedFromLockScreen = false;
                synchronized (sessionLock) {
                    globalPTTSessionActive = false;
                    Log.d(TAG, "GLOBAL SESSION RELEASED: PTT session " + sessionId + " ended (onPause)");
                }
                releaseWakeLock();
            }
        }
    };
    
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "=== HardwarePTTService onCreate ===");
        
        // Initialize SharedPreferencesManager
        prefsManager = SharedPreferencesManager.getInstance(this);
        
        // The VolumeProvider and handleKeyEvent read this same file on every event, so settings
        // changes take effect without restarting the service.
        prefs = getSharedPreferences("TelneLor", MODE_PRIVATE);
        
        // Check and log hardware button configuration on startup
        boolean hardwareEnabled = prefs.getBoolean("hardware_button_enabled", false);
        // These defaults match the ones used in onAdjustVolume and handleKeyEvent, so the logged
        // config is what the key paths act on.
        String selectedButton = prefs.getString("selected_button", "Volume Down");
        boolean normalVolumeMode = prefs.getBoolean("normal_volume_mode", false);
        
        Log.d(TAG, "*** HARDWARE BUTTON CONFIG ***");
        Log.d(TAG, "hardware_button_enabled: " + hardwareEnabled);
        Log.d(TAG, "selected_button: " + selectedButton);
        Log.d(TAG, "normal_volume_mode: " + normalVolumeMode);
        Log.d(TAG, "*** END CONFIG ***");
        
        // Debug service lifecycle
        Map<String, Object> configData = new HashMap<>();
        configData.put("hardware_enabled", hardwareEnabled);
        configData.put("selected_button", selectedButton);
        configData.put("normal_volume_mode", normalVolumeMode);
        DebugLogger.getInstance(this).logServiceEvent("HardwarePTTService", "CREATED", configData);
        
        // Initialize AudioManager for volume locking
        audioManagerForVolume = (AudioManager) getSystemService(AUDIO_SERVICE);
        
        // Initialize wake lock with screen off capability
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK | 
                PowerManager.ACQUIRE_CAUSES_WAKEUP | 
                PowerManager.ON_AFTER_RELEASE, 
                "TelneLor:HardwarePTT");
            // Not reference counted: a single release() frees it however many acquire() calls came
            // before.
            wakeLock.setReferenceCounted(false);
        }
        
        // Register screen receiver
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_USER_PRESENT);
        
        // RECEIVER_NOT_EXPORTED exists from TIRAMISU on. These screen broadcasts come from the
        // system, which still delivers them to a non-exported receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(screenReceiver, screenFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(screenReceiver, screenFilter);
        }
        
        // Initialize sound effects
        initializeSoundEffects();
        
        // Setup media session
        setupMediaSession();
        
        // Start as foreground service
        startForegroundService();
    }
    
    private void initializeSoundEffects() {
        Log.d(TAG, "Initializing PTT sound effects...");
        
        // Create SoundPool with appropriate audio attributes
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
            
        // Three streams, one per tone, so a stop tone can overlap a start tone that is still
        // playing.
        soundPool = new SoundPool.Builder()
            .setMaxStreams(3)
            .setAudioAttributes(audioAttributes)
            .build();
            
        try {
            // Load sound effects from raw resources
            pttStartSoundId = soundPool.load(this, R.raw.ptt_start, 1);
            pttSuccessSoundId = soundPool.load(this, R.raw.ptt_success, 1);
            pttErrorSoundId = soundPool.load(this, R.raw.ptt_error, 1);
            
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    if (status == 0) {
                        // Becomes true on the first successful load, not after all three. A tone
                        // can therefore be requested before its own sample is ready;
                        // SoundPool.play then returns 0 and nothing is heard.
                        soundsLoaded = true;
                        Log.d(TAG, "PTT sound effects loaded successfully");
                    } else {
                        Log.e(TAG, "Failed to load PTT sound effect: " + sampleId);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Error initializing sound effects: " + e.getMessage());
        }
    }
    
    /**
     * soundType 1 is start, 2 is stop and 3 is cancel; any other value plays nothing. Skipped
     * until some sample has loaded, and after onDestroy has released the pool.
     */
    private void playPTTSound(int soundType) {
        if (!soundsLoaded || soundPool == null) {
            Log.w(TAG, "Sound effects not ready");
            return;
        }
        
        try {
            switch (soundType) {
                case 1: // Start recording tone
                    soundPool.play(pttStartSoundId, 0.8f, 0.8f, 1, 0, 1.0f);
                    Log.d(TAG, "Playing PTT start sound");
                    break;
                case 2: // Stop with success tone
                    soundPool.play(pttSuccessSoundId, 1.0f, 1.0f, 1, 0, 1.0f);
                    Log.d(TAG, "Playing PTT success sound");
                    break;
                case 3: // Cancel tone
                    soundPool.play(pttErrorSoundId, 1.0f, 1.0f, 1, 0, 1.0f);
                    Log.d(TAG, "Playing PTT error sound");
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error playing PTT sound: " + e.getMessage());
        }
    }
    
    private void setupMediaSession() {
        Log.d(TAG, "Setting up MediaSession...");
        
        // Request audio focus to establish priority for volume key interception
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager != null) {
            // Use a modern approach for request audio focus
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Focus is requested once, at setup, with no change listener, so a later loss of
                // focus goes unnoticed here.
                android.media.AudioFocusRequest.Builder builder = 
                    new android.media.AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN);
                
                // Use ACCESSIBILITY usage to suppress system volume UI
                builder.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
                audioManager.requestAudioFocus(builder.build());
            } else {
                // For older versions, use simple approach
                audioManager.requestAudioFocus(null, 
                    AudioManager.STREAM_MUSIC, 
                    AudioManager.AUDIOFOCUS_GAIN);
            }
            
            // Set ringer mode to normal
            try {
                // setRingerMode can throw SecurityException when the change would touch Do Not
                // Disturb without access, so a failure is only logged and setup continues.
                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            } catch (Exception e) {
                Log.w(TAG, "Could not set ringer mode: " + e.getMessage());
            }
            
            Log.d(TAG, "Audio focus requested with accessibility usage to suppress volume UI");
        }
        
        mediaSession = new MediaSession(this, "TelneLorMediaSession");
        
        // Set media button receiver explicitly
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(new ComponentName(this, HardwareButtonReceiver.class));
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for this intent across
        // restarts. FLAG_IMMUTABLE is required for PendingIntents on current Android versions.
        PendingIntent mediaButtonReceiverIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mediaSession.setMediaButtonReceiver(mediaButtonReceiverIntent);
        
        // Create VolumeProvider for direct volume key interception
        android.media.VolumeProvider volumeProvider = new android.media.VolumeProvider(
            android.media.VolumeProvider.VOLUME_CONTROL_ABSOLUTE, 100, 50) {
            
            // Use a fixed volume level - we don't actually change system volume
            private final int FIXED_VOLUME = 50;
            
            // Press/release tracking for the volume keys
            private long lastVolumeEventTime = 0;
            // Only this provider sets it. It marks a volume-key session, as opposed to one started
            // by handleKeyEvent or onPlay, which set isPTTActive alone.
            private boolean volumeKeyPressed = false;
            // The pending release poll. It is replaced on every target event, so only the newest
            // one can be removed by reference.
            private Runnable stopPTTRunnable = null;
            
            // Called for each volume step while this session holds remote playback. There is no
            // release callback, so the code treats a hold as a run of same-direction calls and a
            // release as a gap in them. A positive direction counts as up, a negative one as down,
            // and 0 as a possible release.
            @Override
            public void onAdjustVolume(int direction) {
                long currentTime = System.currentTimeMillis();
                HardwarePTTService.this.lastVolumeEventTime = currentTime;
                Log.d(TAG, "=== VOLUMEPROVIDER onAdjustVolume TRIGGERED ===");
                Log.d(TAG, "Direction: " + direction + ", isScreenOff: " + isScreenOff);
                
                // CRITICAL: Check if hardware PTT is enabled FIRST before any volume interception
                boolean hardwareEnabled = prefs.getBoolean("hardware_button_enabled", false);
                if (hardwareEnabled) {
                    Log.d(TAG, "=== VOLUME EVENT CONSUMED: Hardware PTT enabled, blocking system volume UI ===");
                    
                    // Lock volume to prevent UI display while hardware PTT is enabled
                    if (audioManagerForVolume != null) {
                        int currentVolume = audioManagerForVolume.getStreamVolume(AudioManager.STREAM_MUSIC);
                        
                        // Save the original volume if not already saved
                        if (savedVolumeLevel == -1) {
                            // The remote session leaves the stream untouched, so the current level is kept
                            if (direction > 0) { // Volume UP attempt
                                // Example: with the stream at 7, either press locks it to 7. The
                                // level is kept until restoreVolume resets it to -1, so later
                                // presses in the same session do not move it.
                                savedVolumeLevel = currentVolume; // Lock to the current level
                            } else if (direction < 0) { // Volume DOWN attempt  
                                savedVolumeLevel = currentVolume; // Lock to the current level
                            } else {
                                savedVolumeLevel = currentVolume;
                            }
                            Log.d(TAG, "VOLUME LOCK: Saved original volume as " + savedVolumeLevel + " (current: " + currentVolume + ")");
                        }
                        
                        // Force volume back to saved level immediately
                        if (currentVolume != savedVolumeLevel) {
                            Log.d(TAG, "VOLUME LOCK: Restoring " + currentVolume + " -> " + savedVolumeLevel);
                            // Flags 0 leaves out FLAG_SHOW_UI, so the level changes without the
                            // volume panel.
                            audioManagerForVolume.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolumeLevel, 0); // Flags=0 prevents UI
                        }
                    }
                    
                    // Also update our tracking to maintain consistent state
                    setCurrentVolume(FIXED_VOLUME);
                    
                    // Check global session to prevent multiple sessions even with app closed
                    synchronized (sessionLock) {
                        // This first check has no side effects. The flag is checked again under
                        // the lock right before it is claimed below. The repeats and the release
                        // of the session this provider holds pass.
                        if (globalPTTSessionActive && !volumeKeyPressed) {
                            Log.d(TAG, "=== GLOBAL SESSION BLOCKED: PTT session already active system-wide ===");
                            Log.d(TAG, "Direction: " + direction + " blocked - global PTT session in progress");
                            return;
                        }
                    }
                    
                    // Continue with normal PTT handling when enabled
                    String mappedButton = prefs.getString("selected_button", "Volume Down");
                    boolean isDualVolumeEnabled = prefs.getBoolean("dual_volume_button_enabled", false);
                    
                    Log.d(TAG, "=== VOLUME PROVIDER: onAdjustVolume called ===");
                    Log.d(TAG, "Direction: " + direction + ", Screen off: " + isScreenOff + ", Hardware enabled: " + hardwareEnabled);
                    
                    // Check hardware button enabled setting again
                    if (!hardwareEnabled) {
                        Log.d(TAG, "Hardware PTT disabled - ignoring volume event completely");
                        return; // Exit immediately, don't process anything else
                    }
                    
                    if (isScreenOff) {
                        Log.d(TAG, "Intercepting volume for PTT (screen off)");
                    } else if (pttStartedFromLockScreen) {
                        Log.d(TAG, "Intercepting volume for PTT (screen on, lock screen session active)");
                    } else {
                        Log.d(TAG, "Intercepting volume for PTT (screen on, direct hardware PTT)");
                    }
                    
                    Log.d(TAG, "Hardware settings: enabled=" + hardwareEnabled + ", mapped=" + mappedButton + ", dual=" + isDualVolumeEnabled);
                    
                    // DUAL VOLUME LOGIC
                    if (isDualVolumeEnabled) {
                        Log.d(TAG, "Dual volume mode enabled - handling dual volume adjustment");
                        // In dual mode every volume event goes to the dual handler, and the
                        // single-button mapping is never consulted.
                        handleDualVolumeAdjustment(direction, currentTime);
                        return;
                    }
                    
                    // SINGLE BUTTON PTT LOGIC
                    // Check if single button PTT is disabled
                    if (mappedButton.startsWith("None")) {
                        Log.d(TAG, "Single button PTT disabled (None selected) - ignoring single button press");
                        return;
                    }
                    
                    // Map direction to button names
                    boolean isTargetButton = false;
                    
                    // Check if this direction matches the mapped button
                    Log.d(TAG, "*** BUTTON MATCHING DEBUG ***");
                    Log.d(TAG, "Volume direction: " + direction + " (>0=UP, <0=DOWN)");
                    Log.d(TAG, "Mapped button: '" + mappedButton + "'");
                    Log.d(TAG, "Checking UP match: direction > 0 = " + (direction > 0) + ", button matches = " + (mappedButton.equals("Volume Up") || mappedButton.equals("VOLUME_UP")));
                    Log.d(TAG, "Checking DOWN match: direction < 0 = " + (direction < 0) + ", button matches = " + (mappedButton.equals("Volume Down") || mappedButton.equals("VOLUME_DOWN")));
                    
                    // Each key accepts both the display name and the constant-style name.
                    if (direction > 0 && (mappedButton.equals("Volume Up") || mappedButton.equals("VOLUME_UP"))) {
                        isTargetButton = true;
                        Log.d(TAG, "✓ Volume UP detected - matches mapped button!");
                    } else if (direction < 0 && (mappedButton.equals("Volume Down") || mappedButton.equals("VOLUME_DOWN"))) {
                        isTargetButton = true;
                        Log.d(TAG, "✓ Volume DOWN detected - matches mapped button!");
                    } else {
                        Log.d(TAG, "✗ Direction " + direction + " does not match mapped button: " + mappedButton);
                    }
                    Log.d(TAG, "*** END BUTTON MATCHING ***");
                    
                    if (isTargetButton) {
                        Log.d(TAG, "Target volume button detected via VolumeProvider!");
                        
                        // BUTTON PRESS DETECTION: Using consecutive event logic for proper press/release handling
                        if (!volumeKeyPressed && !isPTTActive) {
                            // Check cooldown period
                            if (currentTime - lastPTTEndTime < PTT_COOLDOWN_MS) {
                                Log.d(TAG, "COOLDOWN: Ignoring PTT start - still in cooldown period (" + 
                                      (currentTime - lastPTTEndTime) + "ms < " + PTT_COOLDOWN_MS + "ms)");
                                return;
                            }
                            
                            // Check button hold sequence - if we're already in a hold sequence, ignore
                            if (isInButtonHoldSequence && (currentTime - buttonHoldStartTime) < PTT_COOLDOWN_MS) {
                                Log.d(TAG, "BUTTON HOLD: Ignoring PTT start - still in button hold sequence (" + 
                                      (currentTime - buttonHoldStartTime) + "ms < " + PTT_COOLDOWN_MS + "ms)");
                                return;
                            }
                            
                            // Start new button hold sequence
                            isInButtonHoldSequence = true;
                            buttonHoldStartTime = currentTime;
                            Log.d(TAG, "BUTTON HOLD: Starting new button hold sequence");
                            
                            // Check global session again right before starting (race condition protection)
                            synchronized (sessionLock) {
                                // The session is claimed before startPTT, so any event handled
                                // after this point sees it as taken.
                                if (globalPTTSessionActive) {
                                    Log.d(TAG, "SESSION RACE: Another session started during check - aborting");
                                    return;
                                }
                                // Claim the global session immediately
                                globalPTTSessionActive = true;
                                sessionId = currentTime; // Use timestamp as unique session ID
                                Log.d(TAG, "GLOBAL SESSION ACQUIRED: Starting PTT session " + sessionId);
                            }
                            
                            Log.d(TAG, "BUTTON PRESS: Starting PTT from volume button");
                            isPTTActive = true;
                            volumeKeyPressed = true; // Set flag to track button state
                            pttStartTime = currentTime; // Record start time
                            lastVolumeEventTime = currentTime;
                            
                            // Track if PTT started from lock screen
                            pttStartedFromLockScreen = isScreenOff;
                            if (pttStartedFromLockScreen) {
                                Log.d(TAG, "PTT session started from lock screen - will maintain volume interception even if screen wakes");
                            }
                            
                            acquireWakeLock();
                            startPTT();
                            
                            // BUTTON RELEASE DETECTION: Use timer to detect when button is released
                            // Since Android doesn't provide direct button release events, we use timing
                            lastVolumeEventTime = currentTime;
                            
                            // Cancel any existing stop timer
                            if (stopPTTRunnable != null) {
                                handler.removeCallbacks(stopPTTRunnable);
                                stopPTTRunnable = null;
                            }
                            
                        } else if (volumeKeyPressed && isPTTActive) {
                            // Button still being held - stop any pending cancellation and continue
                            if (currentTime - lastVolumeEventTime > 100) { // Significant repeat event
                                // Events arriving within 100 ms of the last recorded one do not
                                // refresh it, so lastVolumeEventTime advances at most about once
                                // per 100 ms during a hold.
                                lastVolumeEventTime = currentTime;
                                
                                if (stopPTTRunnable != null) {
                                    handler.removeCallbacks(stopPTTRunnable);
                                    stopPTTRunnable = null;
                                }
                            }
                        }
                        
                        // Create a timer to detect button release from gaps between volume events
                        stopPTTRunnable = new Runnable() {
                            @Override
                            public void run() {
                                // Example: screen on, 1.2 s into the press, last recorded event at
                                // 1.0 s. The threshold is 800 ms, so the first poll at or after
                                // 1.8 s ends the session. After 3 s the thresholds drop to 500 ms
                                // with the screen on and 300 ms with it off. The screen state is
                                // read at each poll, not at press time.
                                long now = System.currentTimeMillis();
                                long timeSinceLastEvent = now - lastVolumeEventTime;
                                long totalDuration = now - pttStartTime;
                                
                                long releaseThreshold;
                                
                                if (now - pttStartTime < 3000) { // First 3 seconds
                                    // Wider thresholds during the first 3 seconds
                                    if (isScreenOff) {
                                        releaseThreshold = 400;
                                    } else {
                                        releaseThreshold = 800;
                                    }
                                } else {
                                    // After 3 seconds use normal threshold  
                                    if (isScreenOff) {
                                        releaseThreshold = 300;
                                    } else {
                                        releaseThreshold = 500;
                                    }
                                }
                                
                                if (timeSinceLastEvent >= releaseThreshold && volumeKeyPressed && isPTTActive) {
                                    // Check if PTT recording should be cancelled (too short)
                                    if (totalDuration < MINIMUM_PTT_DURATION) {
                                        Log.d(TAG, "BUTTON RELEASE: PTT too short (" + totalDuration + "ms) - cancelling");
                                        volumeKeyPressed = false;
                                        sendCancelPTTBroadcast("too_short");
                                    } else {
                                        Log.d(TAG, "BUTTON RELEASE: No events for " + timeSinceLastEvent + "ms - stopping PTT, duration: " + totalDuration + "ms");
                                        volumeKeyPressed = false;
                                        stopPTT();
                                    }
                                    isPTTActive = false;
                                    synchronized (sessionLock) {
                                        globalPTTSessionActive = false;
                                        Log.d(TAG, "GLOBAL SESSION RELEASED: PTT session " + sessionId + " stopped");
                                    }
                                    releaseWakeLock();
                                } else if (totalDuration > PTT_FAILSAFE_TIMEOUT) { // Safety timeout after 30 seconds
                                    Log.w(TAG, "SAFETY STOP: PTT held for over 30 seconds - force stopping");
                                    volumeKeyPressed = false;
                                    stopPTT();
                                    isPTTActive = false;
                                    synchronized (sessionLock) {
                                        globalPTTSessionActive = false;
                                        Log.d(TAG, "GLOBAL SESSION RELEASED: PTT session " + sessionId + " safety stopped");
                                    }
                                    releaseWakeLock();
                                } else if (isPTTActive) {
                                    // Still active, continue timing checks with fast polling
                                    long pollInterval = 50;
                                    // Polls every 50 ms until a release, the 30 s cap, or another
                                    // path clearing isPTTActive.
                                    handler.postDelayed(this, pollInterval);
                                    Log.v(TAG, "Still recording... Duration: " + (totalDuration / 1000) + "s");
                                }
                            }
                        };
                        
                        // Fast startup for lock screen detection during long press
                        long initialDelay;
                        // The first poll comes 50 ms after a screen-off press and 400 ms after a
                        // screen-on one; later polls are 50 ms apart either way.
                        if (isScreenOff) {
                            initialDelay = 50;
                        } else {
                            initialDelay = 400; // Screen on can use standard timing
                        }
                        handler.postDelayed(stopPTTRunnable, initialDelay);
                        
                    } else if (direction == 0 && volumeKeyPressed && isPTTActive) {
                        // Direction 0 might mean button released
                        long totalDuration = System.currentTimeMillis() - pttStartTime;
                        
                        // Check if PTT recording should be cancelled (too short)
                        if (totalDuration < 500) {
                            // On this path the too-short limit is 500 ms, equal to PTT_START_DELAY
                            // rather than MINIMUM_PTT_DURATION, so a release before the delayed
                            // start always ends as a silent cancel.
                            Log.d(TAG, "BUTTON RELEASE: PTT too short (" + totalDuration + "ms < 500ms) - cancelling");
                            volumeKeyPressed = false;
                            sendCancelPTTBroadcast("too_short");
                            isPTTActive = false;
                            
                            // Reset lock screen flag if session was too short
                            pttStartedFromLockScreen = false;
                            
                            synchronized (sessionLock) {
                                globalPTTSessionActive = false;
                                Log.d(TAG, "GLOBAL SESSION RELEASED: PTT session " + sessionId + " cancelled (too short)");
                            }
                            releaseWakeLock();
                        } else {
                            Log.d(TAG, "BUTTON RELEASE: Stopping PTT from button release, duration: " + totalDuration + "ms");
                            volumeKeyPressed = false;
                            stopPTT();
                            isPTTActive = false;
                            synchronized (sessionLock) {
                                globalPTTSessionActive = false;
                                Log.d(TAG, "GLOBAL SESSION RELEASED: PTT session " + sessionId + " ended (button release)");
                            }
                            releaseWakeLock();
                        }
                        
                        if (stopPTTRunnable != null) {
                            handler.removeCallbacks(stopPTTRunnable);
                            stopPTTRunnable = null;
                        }
                    }
                    // If direction is 0 but no button is pressed, ignore it
                    
                } else {
                    // With hardware PTT off, no PTT state changes and no volume lock is applied.
                    super.onAdjustVolume(direction);
                }
            }
            
            @Override
            public void onSetVolumeTo(int volume) {
                // Ignore volume set requests and keep the fixed level
                Log.d(TAG, "=== VOLUME PROVIDER: onSetVolumeTo called ===");
                Log.d(TAG, "Volume set request intercepted and ignored: " + volume);
                // Keeps the volume this provider reports pinned at 50, whatever level the system
                // requests.
                setCurrentVolume(FIXED_VOLUME);
            }
            
            // Track dual volume button states
            private boolean dualVolumeUpPressed = false;
            private boolean dualVolumeDownPressed = false;
            private long dualVolumeUpTime = 0;
            private long dualVolumeDownTime = 0;
            // Both keys must register within this window of each other. Example: up at t=1000 and
            // down at t=1150 differ by 150 ms and start PTT; down at t=1250 would not.
            private static final long DUAL_VOLUME_WINDOW = 200; // ms window for both buttons
            
            private void handleDualVolumeAdjustment(int direction, long currentTime) {
                Log.d(TAG, "=== DUAL VOLUME PROVIDER HANDLING ===");
                Log.d(TAG, "Direction: " + direction + " at time: " + currentTime);
                Log.d(TAG, "Current state - Up pressed: " + dualVolumeUpPressed + ", Down pressed: " + dualVolumeDownPressed);
                Log.d(TAG, "PTT active: " + isPTTActive + ", Volume key pressed: " + volumeKeyPressed);
                
                // Check for volume button release during PTT (direction 0 means button released)
                if (direction == 0 && isPTTActive && volumeKeyPressed) {
                    Log.d(TAG, "Direction 0 detected during PTT - treating as button release");
                    volumeKeyPressed = false;
                    dualVolumeUpPressed = false;
                    dualVolumeDownPressed = false;
                    stopPTT();
                    isPTTActive = false;
                    releaseWakeLock();
                    return;
                }
                
                // If PTT is already active, check for double-tap to force stop
                // BUT only if volume events are rapid (indicating actual key press, not continuous hold)
                if (isPTTActive && volumeKeyPressed) {
                    // While a dual session is active, an event less than 500 ms after the previous
                    // one cancels it. A slower event refreshes lastVolumeEventTime and restarts
                    // the release poll.
                    if ((currentTime - lastVolumeEventTime) < 500) { // 500ms for double-tap detection
                        Log.d(TAG, "DUAL VOLUME DOUBLE-TAP: Force stopping PTT");
                        volumeKeyPressed = false;
                        dualVolumeUpPressed = false;
                        dualVolumeDownPressed = false;
                        sendCancelPTTBroadcast("dual_volume_double_tap");
                        isPTTActive = false;
                        releaseWakeLock();
                        return;
                    }
                    // Update the last volume event time to prevent false double-tap detection
                    lastVolumeEventTime = currentTime;
                    Log.d(TAG, "Dual volume PTT active - resetting release timer");
                    
                    // Cancel existing timer and restart with fresh delay
                    if (stopPTTRunnable != null) {
                        handler.removeCallbacks(stopPTTRunnable);
                    }
                    // Schedule a new release timeout
                    scheduleReleaseCheck();
                    return;
                }
                
                // Track individual button presses
                if (direction > 0) { // Volume Up
                    if (!dualVolumeUpPressed) {
                        dualVolumeUpPressed = true;
                        dualVolumeUpTime = currentTime;
                        Log.d(TAG, "Dual Volume Up pressed at " + currentTime);
                    }
                } else if (direction < 0) { // Volume Down
                    if (!dualVolumeDownPressed) {
                        dualVolumeDownPressed = true;
                        dualVolumeDownTime = currentTime;
                        Log.d(TAG, "Dual Volume Down pressed at " + currentTime);
                    }
                }
                
                // Check if both buttons are pressed within the window
                if (dualVolumeUpPressed && dualVolumeDownPressed && !isPTTActive) {
                    long timeDiff = Math.abs(dualVolumeUpTime - dualVolumeDownTime);
                    Log.d(TAG, "Both dual volume buttons detected! Time diff: " + timeDiff + "ms");
                    
                    if (timeDiff <= DUAL_VOLUME_WINDOW) {
                        Log.d(TAG, "DUAL VOLUME PTT: Starting PTT");
                        volumeKeyPressed = true;
                        pttStartTime = currentTime;
                        acquireWakeLock();
                        startPTT();
                        isPTTActive = true;
                        lastVolumeEventTime = currentTime;
                        
                        // Cancel any existing stop timer since we're starting fresh PTT session
                        if (stopPTTRunnable != null) {
                            handler.removeCallbacks(stopPTTRunnable);
                            stopPTTRunnable = null;
                        }
                        
                        // Schedule release checking
                        scheduleReleaseCheck();
                        
                        // Add safety timeout to prevent stuck PTT
                        handler.postDelayed(() -> {
                            if (isPTTActive && volumeKeyPressed) {
                                Log.w(TAG, "SAFETY TIMEOUT: Force stopping dual volume PTT after 30 seconds");
                                volumeKeyPressed = false;
                                dualVolumeUpPressed = false;
                                dualVolumeDownPressed = false;
                                stopPTT();
                                isPTTActive = false;
                                releaseWakeLock();
                            }
                        }, PTT_FAILSAFE_TIMEOUT); // 30 second safety timeout
                    }
                }
                
                // Reset button states after a brief delay if PTT didn't start
                handler.postDelayed(() -> {
                    // Posted on every dual event, so a half-pressed pair is forgotten 300 ms after
                    // each event unless PTT has started.
                    if (!isPTTActive) {
                        dualVolumeUpPressed = false;
                        dualVolumeDownPressed = false;
                        Log.d(TAG, "Reset dual volume button states (no active PTT)");
                    }
                }, 300);
            }
            
            // Dual-mode release poll: the first check runs 100 ms after scheduling, then every 25
            // ms. A 25 ms gap in volume events ends the session, as a cancel if it lasted under
            // MINIMUM_PTT_DURATION.
            private void scheduleReleaseCheck() {
                // Cancel any existing timer
                if (stopPTTRunnable != null) {
                    handler.removeCallbacks(stopPTTRunnable);
                }
                
                // Create new release detection timer
                stopPTTRunnable = new Runnable() {
                    @Override
                    public void run() {
                        long now = System.currentTimeMillis();
                        long timeSinceLastEvent = now - lastVolumeEventTime;
                        long totalDuration = now - pttStartTime;
                        
                        // Fast release detection for dual volume
                        if (timeSinceLastEvent >= 25 && volumeKeyPressed && isPTTActive) {
                            // Check if PTT recording should be cancelled (too short)
                            if (totalDuration < MINIMUM_PTT_DURATION) {
                                Log.d(TAG, "DUAL VOLUME RELEASE: Too short (" + totalDuration + "ms) - cancelling");
                                volumeKeyPressed = false;
                                dualVolumeUpPressed = false;
                                dualVolumeDownPressed = false;
                                sendCancelPTTBroadcast("too_short");
                            } else {
                                Log.d(TAG, "DUAL VOLUME RELEASE: No events for " + timeSinceLastEvent + "ms - stopping PTT");
                                volumeKeyPressed = false;
                                dualVolumeUpPressed = false;
                                dualVolumeDownPressed = false;
                                stopPTT();
                            }
                            isPTTActive = false;
                            releaseWakeLock();
                            // Reset button states
                            dualVolumeUpPressed = false;
                            dualVolumeDownPressed = false;
                        } else if (isPTTActive) {
                            // Continue checking with fast interval
                            handler.postDelayed(this, 25); // Check every 25ms
                        }
                    }
                };
                
                // Schedule first check after short delay
                handler.postDelayed(stopPTTRunnable, 100);
            }
        };
        
        // Set the volume provider to intercept volume key events
        mediaSession.setPlaybackToRemote(volumeProvider);
        
        // setPlaybackToRemote above sends volume keys to the VolumeProvider while this session is
        // the active one. Other media button input goes to this callback.
        mediaSession.setCallback(mediaSessionCallback);
        
        // Set playback state with all media buttons and proper state
        PlaybackState.Builder stateBuilder = new PlaybackState.Builder()
            .setActions(
                PlaybackState.ACTION_PLAY |
                PlaybackState.ACTION_PAUSE |
                PlaybackState.ACTION_PLAY_PAUSE |
                PlaybackState.ACTION_STOP |
                PlaybackState.ACTION_SKIP_TO_NEXT |
                PlaybackState.ACTION_SKIP_TO_PREVIOUS |
                PlaybackState.ACTION_FAST_FORWARD |
                PlaybackState.ACTION_REWIND |
                PlaybackState.ACTION_SEEK_TO
            )
            .setState(PlaybackState.STATE_PLAYING, 0, 1.0f);
        
        // Set the playback state to ensure receiving events
        mediaSession.setPlaybackState(stateBuilder.build());
        
        // CRITICAL: Set the MediaSession as the active session with highest priority
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setPlaybackState(new PlaybackState.Builder()
            .setActions(
                PlaybackState.ACTION_PLAY |
                PlaybackState.ACTION_PAUSE |
                PlaybackState.ACTION_PLAY_PAUSE |
                PlaybackState.ACTION_STOP |
                PlaybackState.ACTION_SKIP_TO_NEXT |
                PlaybackState.ACTION_SKIP_TO_PREVIOUS |
                PlaybackState.ACTION_FAST_FORWARD |
                PlaybackState.ACTION_REWIND |
                PlaybackState.ACTION_SEEK_TO
            )
            .setState(PlaybackState.STATE_PLAYING, 0, 1.0f)
            .build());
        
        // Make the session active
        mediaSession.setActive(true);
        
        Log.d(TAG, "Media session created with VolumeProvider for direct volume key interception");
        Log.d(TAG, "Media session activated - isActive: " + mediaSession.isActive());
        Log.d(TAG, "VolumeProvider configured to intercept volume adjustments");
    }
    
    /**
     * Re-asserts PLAYING and active so the session keeps receiving key events across screen
     * changes. Does nothing until setupMediaSession has created the session.
     */
    private void activateMediaSession() {
        if (mediaSession != null) {
            // Force reactivation
            PlaybackState.Builder stateBuilder = new PlaybackState.Builder()
                .setActions(
                    PlaybackState.ACTION_PLAY |
                    PlaybackState.ACTION_PAUSE |
                    PlaybackState.ACTION_PLAY_PAUSE |
                    PlaybackState.ACTION_STOP |
                    PlaybackState.ACTION_SKIP_TO_NEXT |
                    PlaybackState.ACTION_SKIP_TO_PREVIOUS
                )
                .setState(PlaybackState.STATE_PLAYING, 
                    System.currentTimeMillis(), 1.0f);
            
            mediaSession.setPlaybackState(stateBuilder.build());
            mediaSession.setActive(true);
            
            Log.d(TAG, "Media session reactivated with PLAYING state for screen-off PTT");
            
            // Acquire brief wake lock to ensure event processing
            if (wakeLock != null && !wakeLock.isHeld()) {
                // While this 500 ms hold lasts, acquireWakeLock treats the lock as held and does
                // not take its 60 s hold.
                wakeLock.acquire(500L); // 500ms brief wake lock
                Log.d(TAG, "Brief wake lock acquired to ensure event processing");
            }
        }
    }
    
    /**
     * Key path for media button input and synthesized events. Returns true, consuming the event,
     * for every DOWN or UP of the mapped key whatever the PTT state; other actions and other keys
     * return false. Hold mode: DOWN starts, UP stops, with a 5 s auto-stop. Toggle mode: each DOWN
     * flips the state, with a 30 s auto-stop.
     */
    private boolean handleKeyEvent(KeyEvent event) {
        DebugLogger debugLogger = DebugLogger.getInstance(this);
        debugLogger.logKeyEvent(event, "HardwarePTTService");
        
        boolean hardwareButtonEnabled = prefs.getBoolean("hardware_button_enabled", false);
        boolean normalVolumeMode = prefs.getBoolean("normal_volume_mode", false);
        String mappedButton = prefs.getString("selected_button", "Volume Down");
        
        Log.d(TAG, "handleKeyEvent - hardwareEnabled: " + hardwareButtonEnabled + 
              ", normalVolumeMode: " + normalVolumeMode + 
              ", mappedButton: " + mappedButton + 
              ", keyCode: " + event.getKeyCode() + " (" + KeyEvent.keyCodeToString(event.getKeyCode()) + ")");
        
        if (!hardwareButtonEnabled) {
            Log.d(TAG, "Hardware PTT disabled - not handling");
            return false;
        }
        
        // Only this path reads normal_volume_mode; the VolumeProvider path does not.
        if (normalVolumeMode) {
            Log.d(TAG, "Normal volume mode enabled - not handling PTT");
            return false;
        }
        
        int keyCode = event.getKeyCode();
        int action = event.getAction();
        
        Log.d(TAG, "Handling key event - Code: " + keyCode + " Action: " + action + " Screen off: " + isScreenOff);
        
        // Determine if this is our target button
        boolean isTargetButton = false;
        
        // Check if single button PTT is disabled
        if (mappedButton.startsWith("None")) {
            Log.d(TAG, "Single button PTT disabled (None selected) - not handling key event");
            return false;
        }
        
        switch (mappedButton) {
            case "VOLUME_UP":
            case "Volume Up":
                isTargetButton = (keyCode == KeyEvent.KEYCODE_VOLUME_UP);
                break;
            case "VOLUME_DOWN":
            case "Volume Down":
                isTargetButton = (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN);
                break;
            case "CAMERA":
            case "Camera":
                isTargetButton = (keyCode == KeyEvent.KEYCODE_CAMERA);
                break;
            case "POWER":
            case "Power":
                isTargetButton = (keyCode == KeyEvent.KEYCODE_POWER);
                break;
            case "MENU":
            case "Menu":
                isTargetButton = (keyCode == KeyEvent.KEYCODE_MENU);
                break;
            case "BACK":
            case "Back":
                isTargetButton = (keyCode == KeyEvent.KEYCODE_BACK);
                break;
            default:
                Log.w(TAG, "Unknown mapped button: " + mappedButton);
                break;
        }
        
        Log.d(TAG, "Is target button: " + isTargetButton + " (mapped: " + mappedButton + ", keyCode: " + KeyEvent.keyCodeToString(keyCode) + ")");
        
        if (isTargetButton) {
            Log.d(TAG, "Target button detected: " + mappedButton + " action: " + action + " (screen off: " + isScreenOff + ")");
            
            // Check PTT Mode setting
            String pttMode = prefs.getString("ptt_mode", "hold"); // Default to hold mode
            Log.d(TAG, "PTT Mode: " + pttMode);
            
            if (action == KeyEvent.ACTION_DOWN) {
                // Handle button press based on PTT mode
                if (pttMode.equals("toggle")) {
                    // TOGGLE MODE - Press once to start, press again to stop
                    if (!isPTTActive) {
                        Log.d(TAG, "TOGGLE MODE: Starting PTT from hardware button");
                        pttStartTime = System.currentTimeMillis(); // Record start time
                        acquireWakeLock(); // Prevent sleep
                        startPTT();
                        isPTTActive = true;
                        
                        // Set a safety timeout for toggle mode (30 seconds max)
                        final long toggleStartTime = pttStartTime;
                        handler.postDelayed(() -> {
                            if (isPTTActive && pttStartTime == toggleStartTime) {
                                Log.w(TAG, "TOGGLE MODE: Auto-stopping PTT after 30 seconds");
                                stopPTT();
                                isPTTActive = false;
                                releaseWakeLock();
                            }
                        }, PTT_FAILSAFE_TIMEOUT);
                    } else {
                        Log.d(TAG, "TOGGLE MODE: Stopping PTT from hardware button");
                        
                        // Check if PTT recording duration is too short
                        long pttDuration = System.currentTimeMillis() - pttStartTime;
                        if (pttDuration < MINIMUM_PTT_DURATION) {
                            Log.d(TAG, "Hardware PTT too short (" + pttDuration + "ms) - cancelling call");
                            sendCancelPTTBroadcast("too_short");
                        } else {
                            stopPTT();
                        }
                        isPTTActive = false;
                        releaseWakeLock(); // Release wake lock
                    }
                } else {
                    // HOLD MODE (default) - Press and hold to talk
                    if (!isPTTActive) {
                        // The 5 s auto-stop below is not kept in a field, so only onDestroy's
                        // handler clear removes it. When it fires it acts only on the session that posted it.
                        Log.d(TAG, "HOLD MODE: Starting PTT from hardware button");
                        pttStartTime = System.currentTimeMillis(); // Record start time
                        acquireWakeLock(); // Prevent sleep
                        startPTT();
                        isPTTActive = true;
                        
                        // Set a safety timeout for hold mode (5 seconds max) in case release isn't detected
                        final long holdStartTime = pttStartTime;
                        handler.postDelayed(() -> {
                            if (isPTTActive && pttStartTime == holdStartTime) {
                                Log.w(TAG, "HOLD MODE: Auto-stopping PTT after 5 seconds (no release detected)");
                                
                                // Check if too short before auto-stopping
                                long pttDuration = System.currentTimeMillis() - pttStartTime;
                                if (pttDuration < MINIMUM_PTT_DURATION) {
                                    sendCancelPTTBroadcast("too_short");
                                } else {
                                    stopPTT();
                                }
                                isPTTActive = false;
                                releaseWakeLock();
                            }
                        }, 5000);
                    } else {
                        Log.d(TAG, "HOLD MODE: PTT already active, ignoring DOWN event");
                    }
                }
                // Consumed even when the DOWN was ignored, so the system does not also act on the
                // key.
                return true;
                
            } else if (action == KeyEvent.ACTION_UP) {
                // Only the exact value "hold" stops here. A mode that is neither "toggle" nor
                // "hold" starts through the hold branch above and is ended by its 5 s auto-stop.
                if (pttMode.equals("hold") && isPTTActive) {
                    // HOLD MODE - Only stop on key up
                    
                    // Check if PTT recording duration is too short
                    long pttDuration = System.currentTimeMillis() - pttStartTime;
                    if (pttDuration < MINIMUM_PTT_DURATION) {
                        Log.d(TAG, "HOLD MODE: Hardware PTT too short (" + pttDuration + "ms) - cancelling call");
                        sendCancelPTTBroadcast("too_short");
                    } else {
                        Log.d(TAG, "HOLD MODE: Stopping PTT from button release - duration: " + pttDuration + "ms");
                        stopPTT();
                    }
                    isPTTActive = false;
                    releaseWakeLock(); // Release wake lock
                } else {
                    Log.d(TAG, "PTT mode: " + pttMode + ", PTT active: " + isPTTActive + " - ignoring UP event");
                }
                return true;
            }
        } else {
            Log.d(TAG, "Not target button - ignoring (mapped: " + mappedButton + ", received: " + KeyEvent.keyCodeToString(keyCode) + ")");
        }
        return false;
    }
    
    /**
     * Does nothing when the VolumeProvider has already stored a lock level, so that level is the
     * one restoreVolume puts back.
     */
    private void saveCurrentVolume() {
        if (audioManagerForVolume != null && savedVolumeLevel == -1) {
            savedVolumeLevel = audioManagerForVolume.getStreamVolume(AudioManager.STREAM_MUSIC);
            Log.d(TAG, "VOLUME SAVE: Saved current volume level: " + savedVolumeLevel);
        }
    }
    
    /**
     * Puts STREAM_MUSIC back to the saved level without showing UI. A value of -1 means nothing
     * was saved, and the stream is left alone.
     */
    private void restoreVolume() {
        if (audioManagerForVolume != null && savedVolumeLevel != -1) {
            int currentVolume = audioManagerForVolume.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (currentVolume != savedVolumeLevel) {
                Log.d(TAG, "VOLUME RESTORE: Restoring volume from " + currentVolume + " to " + savedVolumeLevel);
                audioManagerForVolume.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolumeLevel, 0); // Flags=0 prevents UI
            } else {
                Log.d(TAG, "VOLUME RESTORE: Volume unchanged at " + savedVolumeLevel);
            }
            savedVolumeLevel = -1; // Reset for next session
        }
    }
    
    /**
     * Arms the delayed start and the failsafe; the caller sets isPTTActive. Volume is saved before
     * the group check, so a later stop still restores it when the group refuses the start.
     */
    private void startPTT() {
        // Save volume before PTT starts
        saveCurrentVolume();
        
        // Check if voice is enabled for current group before starting PTT
        if (!isVoiceEnabledForCurrentGroup()) {
            Log.d(TAG, "Voice disabled for current group - blocking hardware PTT");
            return;
        }
        
        // Reset recording flag - recording starts after the start delay
        isPTTRecordingStarted = false;
        
        Log.d(TAG, "PTT button held - waiting 500ms before starting recording...");
        showPTTPreparingNotification();
        
        // Cancel any existing delayed start
        if (delayedStartRunnable != null) {
            // Only one start is pending at a time; a second start inside the window replaces the
            // first.
            handler.removeCallbacks(delayedStartRunnable);
        }
        
        // Set up delayed start - recording is not triggered until the start delay has passed
        delayedStartRunnable = () -> {
            // stopPTT and the cancel path remove this runnable. This check covers isPTTActive
            // being cleared without either of them running.
            if (!isPTTActive) {
                Log.d(TAG, "PTT was released during delay - not starting recording");
                return;
            }
            
            isPTTRecordingStarted = true;
            Log.d(TAG, "2-second delay complete - starting actual PTT recording");
            
            // Play start sound and proceed with normal start PTT logic
            playPTTSound(1);
            
            // Wake the screen if it is off, then show the notification
            if (isScreenOff) {
                wakeScreenForPTT();
            } else {
                showPTTRecordingNotification();
            }
            
            String defaultPTTContact = prefs.getString("default_ptt_contact", "Auto (Last Call)");
            Intent startIntent = new Intent("com.telnelor.START_PTT");
            startIntent.putExtra("source", "hardware_service");
            startIntent.putExtra("screen_off", isScreenOff);
            
            // For screen-off starts, default_ptt_contact tells the receiver how to choose a
            // recipient. Screen-on starts always send "normal".
            if (isScreenOff) {
                // Check user preference for empty state behavior
                if (defaultPTTContact.equals("Auto (Last Call)")) {
                    // Auto mode - will call last contact
                    startIntent.putExtra("ptt_mode", "auto_last_call");
                    Log.d(TAG, "Hardware PTT: Auto mode - will call last contact automatically");
                } else {
                    // Specify contact mode - show contact selection
                    startIntent.putExtra("ptt_mode", "specify_contact");
                    Log.d(TAG, "Hardware PTT: Specify contact mode - will show contact selection");
                }
            } else {
                startIntent.putExtra("ptt_mode", "normal");
            }
            
            // setPackage limits delivery to this app's own receivers.
            startIntent.setPackage(getPackageName());
            sendBroadcast(startIntent);
            
            Log.d(TAG, "START_PTT broadcast sent from HardwarePTTService (screen_off: " + isScreenOff + ", mode: " + (isScreenOff ? prefs.getString("default_ptt_contact", "Auto (Last Call)") : "normal") + ")");
        };
        
        // Schedule the delayed start
        handler.postDelayed(delayedStartRunnable, PTT_START_DELAY);
        
        // Set failsafe timeout - if PTT somehow gets stuck, automatically stop it
        long timeoutMs = isScreenOff ? 15000 : PTT_FAILSAFE_TIMEOUT; // Shorter timeout for screen off
        if (failsafeStopRunnable != null) {
            handler.removeCallbacks(failsafeStopRunnable);
        }
        // 15 s with the screen off and 30 s otherwise, decided when PTT starts. stopPTT removes it
        // only when a recording had started. When it fires it checks only isPTTActive.
        failsafeStopRunnable = () -> {
            if (isPTTActive) {
                Log.w(TAG, "FAILSAFE: Automatically stopping PTT after " + (timeoutMs / 1000) + " seconds (screen_off: " + isScreenOff + ")");
                stopPTT();
                isPTTActive = false;
                synchronized (sessionLock) {
                    globalPTTSessionActive = false;
                    Log.d(TAG, "GLOBAL SESSION RELEASED: PTT session " + sessionId + " ended (failsafe)");
                }
                releaseWakeLock();
            }
        };
        handler.postDelayed(failsafeStopRunnable, timeoutMs);
    }
    
    /**
     * Uses ID 999, the same as the recording notification, so the recording one replaces it in
     * place and one cancel(999) hides either. Creating an existing channel again is allowed and
     * does not change its settings.
     */
    private void showPTTPreparingNotification() {
        try {
            String channelId = "ptt_recording_channel";
            
            // Create notification channel for preparation phase
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(
                    channelId,
                    "PTT Recording",
                    NotificationManager.IMPORTANCE_HIGH
                );
                channel.setDescription("Shows when PTT is recording");
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                channel.setShowBadge(false);
                
                NotificationManager manager = getSystemService(NotificationManager.class);
                if (manager != null) {
                    manager.createNotificationChannel(channel);
                }
            }
            
            // Create preparation notification
            Notification.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, channelId)
                : new Notification.Builder(this))
                .setContentTitle("Hold to Talk...")
                .setContentText("Keep holding for 2 seconds to start recording")
                .setSmallIcon(R.drawable.ic_person)
                .setOngoing(true)
                .setAutoCancel(false)
                .setProgress(100, 0, true); // Indeterminate progress
                
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setCategory(Notification.CATEGORY_CALL);
                builder.setPriority(4);
            }
            
            Notification notification = builder.build();
            
            // Show the preparation notification
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.notify(999, notification);
                Log.d(TAG, "PTT preparing notification shown");
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Error showing PTT preparing notification", e);
        }
    }
    
    private void startLockScreenReleaseChecker() {
        // Cancel any existing checker
        if (lockScreenReleaseChecker != null) {
            handler.removeCallbacks(lockScreenReleaseChecker);
        }
        
        // Start new detection timer
        lockScreenReleaseChecker = new Runnable() {
            @Override
            public void run() {
                if (!isPTTActive) {
                    return; // PTT already stopped
                }
                
                long currentTime = System.currentTimeMillis();
                long pttDuration = currentTime - pttStartTime;
                
                // Auto-stop after maximum 5 seconds from lock screen
                if (pttDuration > 5000) {
                    Log.w(TAG, "LOCK SCREEN AUTO-STOP: PTT has been active for " + (pttDuration / 1000) + " seconds - force stopping");
                    stopPTT();
                    isPTTActive = false;
                    releaseWakeLock();
                    return;
                }
                
                // Check every 500ms if button is still being held
                handler.postDelayed(this, 500);
            }
        };
        
        // Start checking after 2 seconds to allow initial hold detection
        handler.postDelayed(lockScreenReleaseChecker, 2000);
        Log.d(TAG, "Lock screen release checker started - will auto-stop after 5 seconds");
    }
    
    /**
     * The order matters. The pending start is removed first so it cannot fire after the stop, and
     * the volume is restored before the early return so short presses also undo the lock. Without
     * a started recording there is no broadcast, no tone, no cooldown and no failsafe removal.
     */
    private void stopPTT() {
        // Cancel delayed start if PTT stops before recording started
        if (delayedStartRunnable != null) {
            handler.removeCallbacks(delayedStartRunnable);
            delayedStartRunnable = null;
        }
        
        // Always restore volume when PTT stops
        restoreVolume();
        
        // If recording never started (PTT was too short), just clean up without sending broadcast
        if (!isPTTRecordingStarted) {
            Log.d(TAG, "PTT released before 2-second delay completed - no recording to send");
            hidePTTRecordingNotification();
            // Note: isPTTActive gets set to false in the calling methods
            return;
        }
        
        // Reset recording flag
        isPTTRecordingStarted = false;
        
        // Cancel failsafe timeout since PTT is stopping normally
        if (failsafeStopRunnable != null) {
            handler.removeCallbacks(failsafeStopRunnable);
            failsafeStopRunnable = null;
        }
        
        // Set cooldown to prevent immediate re-triggering
        lastPTTEndTime = System.currentTimeMillis();
        Log.d(TAG, "PTT session ended - cooldown period active for " + (PTT_COOLDOWN_MS) + "ms");
        
        // End button hold sequence - this allows the next start if needed
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isInButtonHoldSequence = false;
                Log.d(TAG, "BUTTON HOLD: Sequence reset - ready for new button press");
            }
        }, PTT_COOLDOWN_MS); // Use same cooldown duration
        
        // Reset lock screen flag after PTT session ends
        if (pttStartedFromLockScreen) {
            Log.d(TAG, "PTT session that started from lock screen has ended - resetting flag");
            pttStartedFromLockScreen = false;
        }
        
        // Stop the lock screen release checker
        if (lockScreenReleaseChecker != null) {
            handler.removeCallbacks(lockScreenReleaseChecker);
            lockScreenReleaseChecker = null;
        }
        
        // Always try to hide the notification, regardless of screen state
        hidePTTRecordingNotification();
        
        // Fallback: unmute system sounds after PTT to ensure volume UI can appear when needed
        try {
            // Changing stream mute state can throw, so a failure is only logged.
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
                audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not unmute system sounds after PTT: " + e.getMessage());
        }
        
        // Play success sound when recording stops
        playPTTSound(2);
        
        // Sent after the tone and the notification teardown. screen_off reflects the screen now,
        // not at press time.
        Intent intent = new Intent("com.telnelor.STOP_PTT");
        intent.putExtra("source", "hardware_service");
        intent.putExtra("screen_off", isScreenOff);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        Log.d(TAG, "STOP_PTT broadcast sent from HardwarePTTService (screen_off: " + isScreenOff + ")");
    }
    
    /**
     * Uses its own screen wake lock, separate from the service lock. The release is posted on a
     * new Handler, not the field, so onDestroy's clear does not cancel it; the 10 s acquire
     * timeout bounds the hold if that post never runs.
     */
    private void wakeScreenForPTT() {
        try {
            Log.d(TAG, "=== WAKE SCREEN FOR PTT ===");
            Log.d(TAG, "Waking screen for PTT recording notification");
            
            // Get power manager
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            if (powerManager != null) {
                // Acquire a brief wake lock to turn on screen
                PowerManager.WakeLock screenWakeLock = powerManager.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK | 
                    PowerManager.ACQUIRE_CAUSES_WAKEUP | 
                    PowerManager.ON_AFTER_RELEASE,
                    "TelneLor:ScreenWake"
                );
                
                screenWakeLock.acquire(10000); // Hold for up to 10 seconds
                Log.d(TAG, "Screen wake lock acquired");
                
                // Show the notification while screen is on
                Log.d(TAG, "About to show PTT notification after screen wake");
                showPTTRecordingNotification();
                Log.d(TAG, "PTT notification show attempt completed");
                
                // Release the wake lock after a short delay
                new Handler().postDelayed(() -> {
                    if (screenWakeLock.isHeld()) {
                        screenWakeLock.release();
                        Log.d(TAG, "Screen wake lock released");
                    }
                }, 1000); // Release after 1 second
            }
        } catch (Exception e) {
            Log.e(TAG, "Error waking screen for PTT", e);
        }
    }
    
    /**
     * Tapping the notification sends STOP_PTT with source notification_tap. Request code 0 with
     * FLAG_UPDATE_CURRENT means one PendingIntent, rewritten on each call.
     */
    private void showPTTRecordingNotification() {
        try {
            String channelId = "ptt_recording_channel";
            
            // Create notification channel for recording
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(
                    channelId,
                    "PTT Recording",
                    NotificationManager.IMPORTANCE_HIGH
                );
                channel.setDescription("Shows when PTT is recording");
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                channel.setShowBadge(false);
                
                NotificationManager manager = getSystemService(NotificationManager.class);
                if (manager != null) {
                    manager.createNotificationChannel(channel);
                }
            }
            
            // Get the last received message sender name from preferences
            String recipientName = prefs.getString("last_received_sender_name", "Contact");
            Log.d(TAG, "PTT notification recipient: " + recipientName);
            
            // Create intent to stop PTT when notification is tapped
            Intent stopIntent = new Intent("com.telnelor.STOP_PTT");
            stopIntent.putExtra("source", "notification_tap");
            stopIntent.setPackage(getPackageName());
            PendingIntent stopPendingIntent = PendingIntent.getBroadcast(
                this, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            
            // Create fullscreen notification to show over lock screen
            Notification.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, channelId)
                : new Notification.Builder(this))
                .setContentTitle("Talking to " + recipientName)
                .setContentText("Recording...")
                .setSmallIcon(R.drawable.ic_person)
                .setOngoing(true)
                .setAutoCancel(false)
                .setFullScreenIntent(null, true)
                .setContentIntent(stopPendingIntent);
                
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setCategory(Notification.CATEGORY_CALL);
                builder.setPriority(4);
            }
            
            Notification notification = builder.build();
            
            // Show the notification
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.notify(999, notification); // Use a fixed ID for recording notification
                Log.d(TAG, "PTT recording notification shown");
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Error showing PTT recording notification", e);
        }
    }
    
    private void hidePTTRecordingNotification() {
        try {
            // Cancel the recording notification
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.cancel(999); // Cancel the recording notification
                Log.d(TAG, "PTT recording notification hidden");
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Error hiding PTT recording notification", e);
        }
    }
    
    /**
     * The 60 s timeout frees the lock even if no stop path runs. Skipped while any hold is active,
     * including the brief timed ones taken on screen events.
     */
    private void acquireWakeLock() {
        try {
            if (wakeLock != null && !wakeLock.isHeld()) {
                wakeLock.acquire(60000); // 60 second timeout
                Log.d(TAG, "Wake lock acquired for hardware PTT (60s timeout)");
                
                // Reactivate media session to ensure it's receiving events
                if (mediaSession != null) {
                    mediaSession.setActive(true);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to acquire wake lock", e);
        }
    }
    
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
     * Counterpart of stopPTT for discarded recordings: it removes the pending start and restores
     * the volume the same way, but plays the error tone instead of the success tone and sets no
     * cooldown.
     */
    private void sendCancelPTTBroadcast(String reason) {
        // Cancel delayed start if PTT is cancelled before recording started
        if (delayedStartRunnable != null) {
            handler.removeCallbacks(delayedStartRunnable);
            delayedStartRunnable = null;
        }
        
        // Always restore volume when PTT cancels
        restoreVolume();
        
        // If recording never started (PTT was cancelled during delay), just clean up without sending broadcast
        if (!isPTTRecordingStarted) {
            Log.d(TAG, "PTT cancelled before recording started - silent cleanup");
            hidePTTRecordingNotification();
            isPTTRecordingStarted = false;
            return;
        }
        
        // Reset recording flag
        isPTTRecordingStarted = false;
        
        // Play error tone when cancelling
        playPTTSound(3);
        
        // Always try to hide the notification, regardless of screen state
        hidePTTRecordingNotification();
        
        Intent intent = new Intent("com.telnelor.CANCEL_PTT");
        intent.putExtra("source", "hardware_service");
        intent.putExtra("reason", reason);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        Log.d(TAG, "CANCEL_PTT broadcast sent - reason: " + reason);
    }
    
    /**
     * Refuses only when the stored text contains exactly "voice":false with no whitespace, so
     * {"voice": false} with a space counts as enabled. With no group (-1) or no stored features,
     * PTT is allowed.
     */
    private boolean isVoiceEnabledForCurrentGroup() {
        int currentGroupId = prefs.getInt("current_group_id", -1);
        if (currentGroupId == -1) {
            Log.d(TAG, "No current group selected, allowing hardware PTT");
            return true; // If no group selected, allow PTT
        }
        
        // Get group features from preferences
        String featuresJson = prefs.getString("group_features_" + currentGroupId, null);
        if (featuresJson != null) {
            try {
                // Voice is enabled unless the JSON explicitly disables it
                boolean voiceEnabled = !featuresJson.contains("\"voice\":false");
                Log.d(TAG, "Voice enabled for group " + currentGroupId + ": " + voiceEnabled);
                return voiceEnabled;
            } catch (Exception e) {
                Log.e(TAG, "Failed to parse group features JSON", e);
                return true;
            }
        }
        
        Log.d(TAG, "No features found for group " + currentGroupId + ", defaulting to voice enabled");
        // Default to enabled if no features are found
        return true;
    }
    
    /**
     * Foreground ID 2 is kept separate from the 999 PTT notification. startForeground can throw
     * when the service is started from the background; the failure is logged and the setup already
     * done stays in place.
     */
    private void startForegroundService() {
        String channelId = "ptt_hardware_channel";
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                channelId,
                "PTT Hardware Button Service",
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Enables hardware button PTT when screen is off");
            
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
        
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, channelId)
            : new Notification.Builder(this);
        Notification notification = builder
            .setContentTitle("PTT Hardware Buttons Active")
            .setContentText("Hardware PTT available when screen is off")
            .setSmallIcon(R.drawable.ic_person)
            .build();
        
        try {
            startForeground(2, notification);
            Log.d(TAG, "Successfully started foreground service");
        } catch (SecurityException e) {
            Log.w(TAG, "Unable to start foreground service due to permission restrictions: " + e.getMessage());
            // Continue without foreground service
        } catch (Exception e) {
            Log.e(TAG, "Error starting foreground service: " + e.getMessage());
            // Continue without foreground service
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After a restart the system passes a null intent; this method does not read the intent.
        return START_STICKY; // Service will be restarted if killed
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is not supported.
        return null;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Cancel all pending PTT events
        handler.removeCallbacksAndMessages(null);
        if (keyReleaseDetectionRunnable != null) {
            handler.removeCallbacks(keyReleaseDetectionRunnable);
            keyReleaseDetectionRunnable = null;
        }
        
        // Ensure PTT is stopped
        if (isPTTActive) {
            stopPTT();
            isPTTActive = false;
            synchronized (sessionLock) {
                globalPTTSessionActive = false;
                Log.d(TAG, "GLOBAL SESSION RELEASED: PTT session " + sessionId + " ended (onDestroy)");
            }
        }
        
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
        }
        
        releaseWakeLock();
        
        // Clean up sound pool
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
            Log.d(TAG, "Sound pool released");
        }
        
        // unregisterReceiver throws IllegalArgumentException if the receiver is not registered,
        // hence the catch.
        try {
            unregisterReceiver(screenReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Release detection for sessions started by the skip callbacks. It polls every 50 ms with the
     * screen off and every 100 ms with it on. A release needs 2 or 3 polls in a row without a
     * recent volume event, and more than 2 s of PTT. The release is delivered to handleKeyEvent as
     * an UP, so mode rules apply: in toggle mode that UP is ignored, and polling still ends.
     */
    private void scheduleKeyReleaseDetection(int keyCode) {
        Log.d(TAG, "=== SCHEDULING KEY RELEASE DETECTION ===");
        Log.d(TAG, "KeyCode: " + KeyEvent.keyCodeToString(keyCode) + ", PTT Active: " + isPTTActive);
        
        // Returns here when handleKeyEvent started nothing, for example because of a wrong key or
        // because PTT is disabled.
        if (!isPTTActive) {
            Log.d(TAG, "PTT not active - not scheduling release detection");
            return;
        }
        
        // Cancel any existing key release detection
        if (keyReleaseDetectionRunnable != null) {
            handler.removeCallbacks(keyReleaseDetectionRunnable);
        }
        
        keyReleaseDetectionRunnable = new Runnable() {
            private long lastCheckTime = System.currentTimeMillis();
            private int consecutiveNoEventChecks = 0;
            
            @Override
            public void run() {
                if (!isPTTActive) {
                    Log.d(TAG, "KEY RELEASE DETECTION: PTT no longer active - stopping detection");
                    return;
                }
                
                long currentTime = System.currentTimeMillis();
                long pttDuration = currentTime - pttStartTime;
                long timeSinceLastCheck = currentTime - lastCheckTime;
                
                // Check if there have been volume events recently
                boolean noRecentActivity = true;
                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                if (audioManager != null) {
                    long timeSinceLastVolumeEvent = currentTime - lastVolumeEventTime;
                    
                    // Gap threshold: 150ms with screen off, 300ms with screen on
                    if (timeSinceLastVolumeEvent < (isScreenOff ? 150 : 300)) {
                        noRecentActivity = false;
                        consecutiveNoEventChecks = 0; // Reset counter
                    } else {
                        consecutiveNoEventChecks++;
                        // For screen off, require only 2 consecutive checks (100ms total)
                        // For screen on, require 3 consecutive checks (300ms total)
                        int requiredChecks = isScreenOff ? 2 : 3;
                        if (consecutiveNoEventChecks >= requiredChecks) {
                            noRecentActivity = true;
                            Log.d(TAG, "KEY RELEASE DETECTION: Button likely released after " + consecutiveNoEventChecks + " checks (" + timeSinceLastVolumeEvent + "ms since last event)");
                        } else {
                            noRecentActivity = false;
                        }
                    }
                }
                
                // Only treat as released once PTT has lasted over 2 seconds
                if (noRecentActivity && pttDuration > 2000) {
                    Log.d(TAG, "KEY RELEASE DETECTION: Detected button release - stopping PTT");
                    Log.d(TAG, "PTT Duration: " + pttDuration + "ms, Consecutive no-event checks: " + consecutiveNoEventChecks);
                    KeyEvent upEvent = new KeyEvent(KeyEvent.ACTION_UP, keyCode);
                    handleKeyEvent(upEvent);
                } else if (pttDuration > PTT_FAILSAFE_TIMEOUT) { // 30 second safety timeout
                    Log.w(TAG, "KEY RELEASE DETECTION: Safety timeout - force stopping PTT after 30 seconds");
                    KeyEvent upEvent = new KeyEvent(KeyEvent.ACTION_UP, keyCode);
                    handleKeyEvent(upEvent);
                } else {
                    // Continue monitoring (50ms for screen off, 100ms for screen on)
                    lastCheckTime = currentTime;
                    int checkInterval = isScreenOff ? 50 : 100;
                    handler.postDelayed(this, checkInterval);
                    Log.v(TAG, "KEY RELEASE DETECTION: Still monitoring... Duration: " + (pttDuration / 1000) + "s, No activity checks: " + consecutiveNoEventChecks + "/" + (isScreenOff ? 2 : 3));
                }
            }
        };
        
        // Start checking after a short initial delay
        // For screen off, start checking within 25ms, for screen on within 50ms
        long initialDelay = isScreenOff ? 25 : 50;
        handler.postDelayed(keyReleaseDetectionRunnable, initialDelay);
        Log.d(TAG, "Key release detection scheduled with " + initialDelay + "ms initial delay");
    }
}
