package com.telnelor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.telnelor.R;

/**
 * Plays short PTT cues, one at a time per instance; each new sound stops the previous one. An
 * instance made through the public constructor keeps its own player, separate from the
 * singleton's.
 */
public class PTTSoundEffects {
    private static final String TAG = "PTTSoundEffects";
    private static final String PREF_SOUNDS_ENABLED = "ptt_sounds_enabled";
    
    private Context context;
    private SharedPreferences prefs;
    private MediaPlayer currentPlayer = null;
    
    public enum SoundType {
        ARMING_SEQUENCE,    // PTT button pressed - arming for recording
        SUCCESS,           // PTT release - message sent successfully  
        TOO_SHORT,         // PTT release - message too short
        TRANSMISSION_FAILED // PTT release - transmission failed
    }
    
    /**
     * Stores the context as given; getInstance passes the application context.
     */
    public PTTSoundEffects(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("TelneLor", Context.MODE_PRIVATE);
    }

    /**
     * Play a PTT sound effect with automatic cleanup
     * @param soundType The type of sound to play
     */
    public void playSound(SoundType soundType) {
        playSound(soundType, null); // Delegate to the completion version
    }

    /**
     * Play a PTT sound effect with completion callback
     * @param soundType The type of sound to play
     * @param onComplete Runnable to execute when sound completes (can be null)
     */
    public void playSound(SoundType soundType, Runnable onComplete) {
        // onComplete runs on every path below, including when sounds are disabled or the type is
        // unknown. A caller waiting on it is therefore always called back, except when a newer
        // sound interrupts this one.
        if (!isSoundsEnabled()) {
            Log.d(TAG, "PTT sounds disabled, skipping: " + soundType);
            if (onComplete != null) {
                onComplete.run(); // Still call completion even if sounds disabled
            }
            return;
        }

        int resourceId = getSoundResource(soundType);
        // 0 is never a valid resource ID; it comes back only for a SoundType with no case in
        // getSoundResource.
        if (resourceId == 0) {
            Log.w(TAG, "Unknown sound type: " + soundType);
            if (onComplete != null) {
                onComplete.run(); // Call completion for invalid sound type
            }
            return;
        }

        playSound(resourceId, soundType.toString(), onComplete);
    }
    
    /**
     * Play arming sequence sound (PTT button pressed)
     * Call this when the PTT button is first pressed down
     */
    public void playArmingSequence() {
        playSound(SoundType.ARMING_SEQUENCE);
    }

    /**
     * Play arming sequence sound with completion callback
     * @param onComplete Runnable to execute when sound completes
     */
    public void playArmingSequence(Runnable onComplete) {
        playSound(SoundType.ARMING_SEQUENCE, onComplete);
    }
    
    /**
     * Play success sound (message sent successfully)
     * Call this when PTT is released and transmission succeeds
     */
    public void playSuccess() {
        playSound(SoundType.SUCCESS);
    }
    
    /**
     * Play too short message sound
     * Call this when PTT is released but message is too short to send
     */
    public void playTooShort() {
        playSound(SoundType.TOO_SHORT);
    }
    
    /**
     * Play transmission failed sound
     * Call this when PTT is released but transmission fails due to errors
     */
    public void playTransmissionFailed() {
        playSound(SoundType.TRANSMISSION_FAILED);
    }
    
    /**
     * Map a sound type to its raw resource ID (0 if unknown)
     */
    private int getSoundResource(SoundType soundType) {
        switch (soundType) {
            case ARMING_SEQUENCE:
                return R.raw.ptt_arming_sequence;
            case SUCCESS:
                return R.raw.ptt_success;
            case TOO_SHORT:
                return R.raw.ptt_too_short;
            case TRANSMISSION_FAILED:
                return R.raw.ptt_transmission_failed;
            default:
                return 0; // Invalid resource
        }
    }

    private void playSound(int resourceId, String soundName) {
        playSound(resourceId, soundName, null); // Delegate to the completion version
    }

    private void playSound(int resourceId, String soundName, Runnable onComplete) {
        try {
            // Stop any currently playing sound to prevent conflicts
            if (currentPlayer != null) {
                // The interrupted sound is released without firing its completion listener, so its
                // onComplete never runs. Errors here are only logged so the new sound still plays.
                try {
                    currentPlayer.stop();
                    currentPlayer.release();
                    Log.d(TAG, "Stopped previous sound for new playback");
                } catch (Exception e) {
                    Log.w(TAG, "Error stopping previous sound: " + e.getMessage());
                }
                currentPlayer = null;
            }

            // Create MediaPlayer for this sound, configuring audio attributes before it is prepared
            currentPlayer = MediaPlayer.create(context, resourceId, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                    .build(), AudioManager.AUDIO_SESSION_ID_GENERATE);
            
            // MediaPlayer.create returns null when the resource cannot be loaded. The player it
            // returns is already prepared, so start() follows without a prepare call.
            if (currentPlayer != null) {
                // Set completion listener for automatic cleanup
                currentPlayer.setOnCompletionListener(mp -> {
                    // Releasing on completion keeps finished players from piling up. onComplete
                    // runs after release in both branches.
                    try {
                        mp.release();
                        currentPlayer = null;
                        Log.d(TAG, "Sound completed and released: " + soundName);
                        if (onComplete != null) {
                            onComplete.run();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error releasing MediaPlayer for: " + soundName, e);
                        currentPlayer = null; // Clear reference even if release failed
                        if (onComplete != null) {
                            onComplete.run(); // Still call completion even if cleanup failed
                        }
                    }
                });
                
                // Set error listener for proper error handling
                currentPlayer.setOnErrorListener((mp, what, extra) -> {
                    Log.e(TAG, "MediaPlayer error playing " + soundName + ": what=" + what + " extra=" + extra);
                    try {
                        mp.release();
                    } catch (Exception e) {
                        Log.e(TAG, "Error releasing failed MediaPlayer", e);
                    }
                    currentPlayer = null;
                    if (onComplete != null) {
                        onComplete.run(); // Call completion even on error
                    }
                    // Returning true stops the completion listener from also firing, which would
                    // run onComplete a second time.
                    return true; // Error handled
                });
                
                currentPlayer.start();
                Log.d(TAG, "Playing PTT sound: " + soundName);
            } else {
                Log.e(TAG, "Failed to create MediaPlayer for: " + soundName);
                if (onComplete != null) {
                    onComplete.run(); // Call completion even if creation failed
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error playing sound: " + soundName, e);
            // Clearing the reference on any exception means the next call will not try to stop
            // this player.
            currentPlayer = null;
            if (onComplete != null) {
                onComplete.run(); // Call completion even on exception
            }
        }
    }
    
    /**
     * Check if PTT sounds are enabled in user preferences
     * @return true if sounds should be played, false otherwise
     */
    public boolean isSoundsEnabled() {
        // Sounds are on until the user turns them off.
        return prefs.getBoolean(PREF_SOUNDS_ENABLED, true);
    }
    
    /**
     * Enable or disable PTT sounds
     * @param enabled true to enable sounds, false to disable
     */
    public void setSoundsEnabled(boolean enabled) {
        prefs.edit().putBoolean(PREF_SOUNDS_ENABLED, enabled).apply();
        Log.d(TAG, "PTT sounds " + (enabled ? "enabled" : "disabled"));
    }
    
    /**
     * Singleton instance for easy access
     */
    private static PTTSoundEffects instance = null;
    
    public static PTTSoundEffects getInstance(Context context) {
        // The application context keeps this long-lived instance from holding an Activity.
        if (instance == null) {
            instance = new PTTSoundEffects(context.getApplicationContext());
        }
        return instance;
    }
}
