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
 * restores the other audio.
 */
public class SmartAudioManager {
    private static final String TAG = "SmartAudioManager";

    /** Share of the maximum volume used while other audio is playing. */
    private static final float REASONABLE_VOLUME_FRACTION = 0.7f;

    private final AudioManager audioManager;
    private final AudioManager.OnAudioFocusChangeListener focusChangeListener;
    private AudioFocusRequest focusRequest;
    private boolean hasAudioFocus = false;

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
        return audioManager.isMusicActive();
    }

    /**
     * Takes transient focus that lets other audio keep playing ducked while a message plays.
     */
    public void requestAudioFocusForNotification() {
        if (hasAudioFocus) {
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
     * Sets the streams our messages play on (media and notification) to 70% of their maximum, so a
     * message is heard over ducked audio without blasting at full volume.
     */
    public void setNotificationVolumeToReasonable() {
        try {
            for (int stream : new int[] {AudioManager.STREAM_MUSIC, AudioManager.STREAM_NOTIFICATION}) {
                audioManager.setStreamVolume(stream,
                        Math.round(audioManager.getStreamMaxVolume(stream) * REASONABLE_VOLUME_FRACTION), 0);
            }
        } catch (SecurityException e) {
            // Changing volume can be refused, e.g. under Do Not Disturb.
            Log.w(TAG, "Could not change volume: " + e.getMessage());
        }
    }

    /**
     * Gives up the focus, so other audio returns to full level. Safe to call when nothing is held.
     */
    public void releaseAudioFocus() {
        if (!hasAudioFocus) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager.abandonAudioFocusRequest(focusRequest);
        } else {
            audioManager.abandonAudioFocus(focusChangeListener);
        }
        hasAudioFocus = false;
        Log.d(TAG, "Audio focus released");
    }
}
