package com.telnelor.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

/**
 * Lets incoming PTT audio play over other apps' audio without stopping it.
 *
 * While a message plays, this holds transient audio focus that allows ducking, so the system
 * lowers (ducks) other audio instead of pausing it, and it can set our playback streams to a
 * moderate level while other audio is playing. releaseAudioFocus() gives the focus back, which
 * restores the other audio, and resets any volume it changed that the user has not changed since.
 */
public class SmartAudioManager {
    private static final String TAG = "SmartAudioManager";

    /** Share of the maximum volume used while other audio is playing. */
    private static final float REASONABLE_VOLUME_FRACTION = 0.7f;

    private final AudioManager audioManager;
    private final AudioManager.OnAudioFocusChangeListener focusChangeListener;
    private AudioFocusRequest focusRequest;
    private boolean hasAudioFocus = false;

    // Volumes changed by setNotificationVolumeToReasonable, restored on release; -1 = unchanged.
    private int savedMusicVolume = -1;
    private int setMusicVolume = -1;
    private int savedNotificationVolume = -1;
    private int setNotificationVolume = -1;

    public SmartAudioManager(Context context) {
        this.audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        this.focusChangeListener = focusChange -> {
            Log.d(TAG, "Audio focus changed: " + focusChange);
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                // Another app took focus for good; it is no longer ours to abandon.
                hasAudioFocus = false;
            }
        };
    }

    /**
     * Whether some audio (another app's music, a video ...) is playing right now.
     */
    public boolean isOtherAudioPlaying() {
        return audioManager != null && audioManager.isMusicActive();
    }

    /**
     * Takes transient focus that lets other audio keep playing ducked while a message plays.
     */
    public void requestAudioFocusForNotification() {
        if (audioManager == null || hasAudioFocus) {
            return;
        }
        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Same attributes as AudioPlayer's MediaPlayer (speech on the media stream).
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(attributes)
                    .setOnAudioFocusChangeListener(focusChangeListener)
                    .build();
            result = audioManager.requestAudioFocus(focusRequest);
        } else {
            result = audioManager.requestAudioFocus(focusChangeListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        }
        hasAudioFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        Log.d(TAG, "Ducking audio focus " + (hasAudioFocus ? "granted" : "not granted (" + result + ")"));
    }

    /**
     * Ducks other audio: the system lowers other players while we hold may-duck focus, so this
     * makes sure that focus is held.
     */
    public void duckOtherAudio() {
        if (!hasAudioFocus) {
            requestAudioFocusForNotification();
        }
        Log.d(TAG, hasAudioFocus ? "Other audio ducked" : "Could not duck other audio");
    }

    /**
     * Sets the streams our messages play on (media and notification) to a moderate level, so a
     * message is heard over ducked audio without blasting at full volume. Only raises or lowers to
     * 70% of the maximum; the previous level is restored on release.
     */
    public void setNotificationVolumeToReasonable() {
        if (audioManager == null) {
            return;
        }
        try {
            int maxMusic = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int targetMusic = Math.round(maxMusic * REASONABLE_VOLUME_FRACTION);
            int currentMusic = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (currentMusic != targetMusic) {
                if (savedMusicVolume < 0) {
                    savedMusicVolume = currentMusic;
                }
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetMusic, 0);
                setMusicVolume = targetMusic;
            }

            int maxNotification = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
            int targetNotification = Math.round(maxNotification * REASONABLE_VOLUME_FRACTION);
            int currentNotification = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
            if (currentNotification != targetNotification) {
                if (savedNotificationVolume < 0) {
                    savedNotificationVolume = currentNotification;
                }
                audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, targetNotification, 0);
                setNotificationVolume = targetNotification;
            }
            Log.d(TAG, "Volume set to reasonable level: music " + targetMusic + "/" + maxMusic
                    + ", notification " + targetNotification + "/" + maxNotification);
        } catch (SecurityException e) {
            // Changing volume can be refused, e.g. under Do Not Disturb.
            Log.w(TAG, "Could not change volume: " + e.getMessage());
        }
    }

    /**
     * Gives up the focus (other audio returns to full level) and restores volumes changed by
     * setNotificationVolumeToReasonable, unless the user changed them meanwhile. Safe to call when
     * nothing is held.
     */
    public void releaseAudioFocus() {
        if (audioManager == null) {
            return;
        }
        if (hasAudioFocus) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null) {
                audioManager.abandonAudioFocusRequest(focusRequest);
            } else {
                audioManager.abandonAudioFocus(focusChangeListener);
            }
            hasAudioFocus = false;
            focusRequest = null;
            Log.d(TAG, "Audio focus released");
        }
        restoreVolumes();
    }

    private void restoreVolumes() {
        try {
            if (savedMusicVolume >= 0
                    && audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == setMusicVolume) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedMusicVolume, 0);
            }
            if (savedNotificationVolume >= 0
                    && audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) == setNotificationVolume) {
                audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, savedNotificationVolume, 0);
            }
        } catch (SecurityException e) {
            Log.w(TAG, "Could not restore volume: " + e.getMessage());
        }
        savedMusicVolume = -1;
        setMusicVolume = -1;
        savedNotificationVolume = -1;
        setNotificationVolume = -1;
    }
}
