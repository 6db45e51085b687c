/*
 * Plays one notification sound at a time through a shared static MediaPlayer, using the URI stored
 * under "notification_sound_uri" in the "TelneLor" preferences, or the system default notification
 * tone when none is stored. A static flag marks a sound in progress: it is set before setup and
 * cleared by the completion listener, the error listener, the catch block or stop(). Calls that
 * arrive while the flag is set return at once. Both public methods are synchronized on the class.
 */
package com.telnelor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

public class NotificationSoundPlayer {
    private static final String TAG = "NotificationSoundPlayer";
    private static MediaPlayer mediaPlayer;
    private static boolean isPlaying = false;
    
    public static synchronized void playNotificationSound(Context context) {
        // Don't play if already playing
        if (isPlaying) {
            Log.d(TAG, "Notification sound already playing, skipping");
            return;
        }
        
        try {
            // Release any existing player
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }
            
            // The flag is raised before any step that can throw, and the catch block lowers it
            // again on failure.
            isPlaying = true;
            
            // Get custom notification sound from preferences
            SharedPreferences prefs = context.getSharedPreferences("TelneLor", Context.MODE_PRIVATE);
            String customSoundUri = prefs.getString("notification_sound_uri", null);
            
            // Create new MediaPlayer
            mediaPlayer = new MediaPlayer();
            
            // Set audio attributes for notification sound
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            // Attributes are applied before the data source is set and before prepare.
            mediaPlayer.setAudioAttributes(audioAttributes);
            
            // Use custom sound or default
            if (customSoundUri != null) {
                // The stored string is parsed as-is; a URI that cannot be opened makes
                // setDataSource throw, which lands in the catch block.
                Uri soundUri = Uri.parse(customSoundUri);
                mediaPlayer.setDataSource(context, soundUri);
            } else {
                // Use default notification sound
                Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                mediaPlayer.setDataSource(context, defaultUri);
            }
            
            // Set completion listener
            mediaPlayer.setOnCompletionListener(mp -> {
                // Resetting the shared field and the flag here lets the next call through once the
                // sound ends.
                mp.release();
                mediaPlayer = null;
                isPlaying = false;
            });
            
            // Set error listener
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                Log.e(TAG, "Error playing notification sound: " + what + ", " + extra);
                mp.release();
                mediaPlayer = null;
                isPlaying = false;
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            });
            
            // Prepare and play
            mediaPlayer.prepare();
            // prepare is synchronous, so start always runs on a player that is ready.
            mediaPlayer.start();
            
            // Set volume based on notification volume setting
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                int notificationVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
                // For example, a stream volume of 5 with a maximum of 7 gives 0.714 on both
                // channels.
                float volume = (float) notificationVolume / maxVolume;
                mediaPlayer.setVolume(volume, volume);
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Error playing notification sound", e);
            // If the data source, prepare or start fails in any way, the player is released and the
            // flag reset so later calls are not blocked.
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            isPlaying = false;
        }
    }
    
    /**
     * Lowers the flag even when no player exists, so the next playNotificationSound call is never
     * skipped.
     */
    public static synchronized void stop() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        isPlaying = false;
    }
}
