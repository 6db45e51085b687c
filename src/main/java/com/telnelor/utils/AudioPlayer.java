/*
 * Plays voice-message audio through Android's MediaPlayer, either from a file path or by first
 * saving an OkHttp response body under the app's external files directory. Saved bodies may be
 * decrypted with E2EEncryptionManager, then handed to the path-based player. A static reference
 * tracks the most recently constructed player, and constructing another one stops it. Preparation
 * is asynchronous, and each attempt reports through PlaybackListener callbacks and to a remote log
 * endpoint on a background thread. When playback finishes normally, a message id set beforehand
 * can trigger WhisperManager cleanup. Low media and notification volumes are raised before
 * playing.
 */
package com.telnelor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;

import com.telnelor.crypto.E2EEncryptionManager;
import com.telnelor.crypto.KeyExchangeManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.ResponseBody;

import org.json.JSONObject;

public class AudioPlayer {

    private static final String TAG = "AudioPlayer";

    /**
     * Held for the object's lifetime and used for preferences, the audio system service, both
     * crypto managers and WhisperManager.
     */
    private Context context;
    /**
     * Null when nothing is prepared; release() sets it back to null, and playAudioFromFile
     * releases any existing player first, so each instance owns at most one MediaPlayer.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Set true only in the prepared callback just before start(); cleared by stopPlayback,
     * release, completion and error.
     */
    private boolean isPlaying = false;
    /**
     * May be null; every callback site checks it before calling.
     */
    private PlaybackListener listener;
    private E2EEncryptionManager encryptionManager;
    private KeyExchangeManager keyExchangeManager;

    // Static tracking for current playing instance
    private static AudioPlayer currentInstance = null;
    /**
     * -1 means no message is associated. Only setMessageId assigns it, so the value stays in place
     * for later playbacks on the same instance.
     */
    private int currentMessageId = -1;

    /**
     * Result of header sniffing in detectEncryptionType; NONE means the downloaded file is played
     * as it is.
     */
    private enum EncryptionType {
        NONE,
        RSA_AES,
        SIGNAL
    }

    /**
     * Only stopPlayback is called on the previous instance, which stops it if it is playing;
     * releasing that instance's MediaPlayer is left to that instance.
     */
    public AudioPlayer(Context context) {
        this.context = context;

        // Stop any other AudioPlayer instance
        if (currentInstance != null && currentInstance != this) {
            Log.w(TAG, "Another AudioPlayer instance exists, stopping it");
            currentInstance.stopPlayback();
        }
        currentInstance = this;

        this.encryptionManager = new E2EEncryptionManager(context);
        this.keyExchangeManager = new KeyExchangeManager(context);
    }

    /**
     * For one playAudioFromFile call, onPlaybackStarted may fire after preparation, and the
     * attempt ends in either onPlaybackFinished or onPlaybackError.
     */
    public interface PlaybackListener {
        void onPlaybackStarted();
        void onPlaybackFinished();
        void onPlaybackError(String error);
    }

    public void setPlaybackListener(PlaybackListener listener) {
        this.listener = listener;
    }

    /**
     * Must be called before playback starts, because the completion callback reads this id to
     * decide whether to run whisper cleanup.
     */
    public void setMessageId(int messageId) {
        this.currentMessageId = messageId;
        Log.d(TAG, "Set current message ID: " + messageId);
    }

    /**
     * Returns as soon as preparation is queued; the outcome arrives later through the listener.
     * The steps run in a fixed order: mute check, release of any earlier player, file validation,
     * player setup, then prepareAsync.
     */
    public void playAudioFromFile(String filePath) {
        Log.d(TAG, "=== STARTING AUDIO PLAYBACK ===");
        Log.d(TAG, "File path: " + filePath);

        // Check if mute is enabled
        SharedPreferences prefs = context.getSharedPreferences("TelneLor", Context.MODE_PRIVATE);
        // When mute is on, nothing is played and no whisper cleanup runs, but onPlaybackFinished
        // still fires so callers continue as if the clip had ended.
        boolean muteEnabled = prefs.getBoolean("mute_enabled", false);

        if (muteEnabled) {
            Log.d(TAG, "⚠️ MUTE ENABLED - Skipping audio playback");
            sendLogToServer("INFO", "Audio playback skipped due to mute enabled", filePath, 0);

            // Notify listener that playback finished (but nothing was played)
            if (listener != null) {
                listener.onPlaybackFinished();
            }
            return;
        }

        // Frees the earlier player so this instance never holds two MediaPlayers at once.
        if (mediaPlayer != null) {
            Log.d(TAG, "Already playing audio, stopping previous playback");
            release();
        }
        
        File audioFile = new File(filePath);
        if (!audioFile.exists()) {
            Log.e(TAG, "❌ Audio file does not exist: " + filePath);
            sendLogToServer("ERROR", "Audio file not found", filePath, 0);
            if (listener != null) {
                listener.onPlaybackError("Audio file not found");
            }
            return;
        }
        
        // An existing but zero-length file is rejected here rather than left for MediaPlayer to
        // fail on.
        if (audioFile.length() == 0) {
            Log.e(TAG, "❌ Audio file is empty: " + filePath);
            sendLogToServer("ERROR", "Audio file is empty", filePath, audioFile.length());
            if (listener != null) {
                listener.onPlaybackError("Audio file is empty");
            }
            return;
        }
        
        Log.d(TAG, "Audio file validated, size: " + audioFile.length() + " bytes");

        // Each sendLogToServer call starts its own thread, so logging never blocks this method.
        sendLogToServer("INFO", "Starting audio playback", filePath, audioFile.length());

        Log.d(TAG, "✓ Audio file exists and has " + audioFile.length() + " bytes");
        
        try {
            mediaPlayer = new MediaPlayer();
            
            // Set audio attributes before setting data source
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                .build();
            
            // The usage and legacy type route output to STREAM_MUSIC, which is the stream the
            // prepared callback inspects and boosts.
            mediaPlayer.setAudioAttributes(audioAttributes);
            Log.d(TAG, "✓ Audio attributes set (USAGE_MEDIA, CONTENT_TYPE_SPEECH, STREAM_MUSIC)");
            
            mediaPlayer.setDataSource(filePath);
            Log.d(TAG, "✓ Data source set");
            
            // Runs once prepareAsync finishes; errors during preparation go to the error listener
            // instead, and this callback is skipped.
            mediaPlayer.setOnPreparedListener(mp -> {
                Log.d(TAG, "✓ MediaPlayer prepared successfully");
                int duration = mp.getDuration();
                Log.d(TAG, "Audio duration: " + duration + "ms");
                
                // Check audio manager state before starting playback
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    Log.d(TAG, "Current media stream volume: " + currentVolume + "/" + maxVolume);
                    
                    // If volume is very low, boost it
                    if (currentVolume < maxVolume * 0.3) {
                        int targetVolume = (int)(maxVolume * 0.6);
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetVolume, 0);
                        Log.d(TAG, "Boosted media volume to: " + targetVolume);
                    }
                }
                
                // The flag is set before start() so stopPlayback and release treat the player as
                // active from this point.
                isPlaying = true;
                mp.start();
                
                if (listener != null) {
                    listener.onPlaybackStarted();
                }
                Log.d(TAG, "✓ AUDIO PLAYBACK STARTED SUCCESSFULLY");
                sendLogToServer("INFO", "Audio playback started successfully", filePath, audioFile.length());
            });
            
            mediaPlayer.setOnCompletionListener(mp -> {
                Log.d(TAG, "✓ AUDIO PLAYBACK COMPLETED SUCCESSFULLY");
                sendLogToServer("INFO", "Audio playback completed successfully", filePath, audioFile.length());

                // Report audio played for whisper messages BEFORE releasing resources
                if (currentMessageId != -1 && WhisperManager.getInstance(context).shouldWhisperMessage(false)) {
                    Log.d(TAG, "Processing whisper cleanup for message ID: " + currentMessageId);
                    WhisperManager whisperManager = WhisperManager.getInstance(context);
                    whisperManager.processWhisperMessagePlayed(currentMessageId, filePath);
                }

                isPlaying = false;
                release();
                // The static reference is cleared only if it still points here, so a newer
                // instance's registration is not wiped.
                if (currentInstance == this) {
                    currentInstance = null;
                }

                if (listener != null) {
                    listener.onPlaybackFinished();
                }
            });
            
            // Returning true marks the error as handled, which under MediaPlayer's contract stops
            // the completion listener from also firing for this error.
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                String errorMsg = getMediaPlayerErrorString(what, extra);
                Log.e(TAG, "❌ MEDIAPLAYER ERROR: " + errorMsg);
                Log.e(TAG, "Error details - what: " + what + ", extra: " + extra);
                sendLogToServer("ERROR", "Audio playback failed: " + errorMsg, filePath, audioFile.length());
                isPlaying = false;
                release();
                if (currentInstance == this) {
                    currentInstance = null;
                }
                if (listener != null) {
                    listener.onPlaybackError("MediaPlayer error: " + errorMsg);
                }
                return true;
            });
            
            Log.d(TAG, "✓ MediaPlayer listeners set, starting async preparation");
            // Preparation runs in the background, so playback begins in the prepared callback
            // above, not here.
            mediaPlayer.prepareAsync();
            
        } catch (IOException e) {
            Log.e(TAG, "❌ IOException setting up MediaPlayer", e);
            release();
            if (listener != null) {
                listener.onPlaybackError("Error setting up audio: " + e.getMessage());
            }
        } catch (Exception e) {
            Log.e(TAG, "❌ Unexpected exception setting up MediaPlayer", e);
            release();
            if (listener != null) {
                listener.onPlaybackError("Unexpected error: " + e.getMessage());
            }
        }
    }
    
    /**
     * Get human-readable error string for MediaPlayer errors
     */
    private String getMediaPlayerErrorString(int what, int extra) {
        String whatStr;
        String extraStr;
        
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                whatStr = "MEDIA_ERROR_UNKNOWN";
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                whatStr = "MEDIA_ERROR_SERVER_DIED";
                break;
            default:
                whatStr = "UNKNOWN";
                break;
        }
        
        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_IO:
                extraStr = "MEDIA_ERROR_IO";
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                extraStr = "MEDIA_ERROR_MALFORMED";
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                extraStr = "MEDIA_ERROR_UNSUPPORTED";
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                extraStr = "MEDIA_ERROR_TIMED_OUT";
                break;
            default:
                extraStr = "UNKNOWN";
                break;
        }
        
        return whatStr + " (" + what + "), " + extraStr + " (" + extra + ")";
    }
    
    /**
     * Reads the whole body on the calling thread, writes it to temp_audio/fileName, optionally
     * decrypts it, adjusts volumes, then delegates to playAudioFromFile. The finally block closes
     * the body on every path, including the early returns.
     */
    public void playAudioFromResponseBody(ResponseBody responseBody, String fileName) {
        Log.d(TAG, "=== AUDIO PLAYBACK FROM RESPONSE BODY ===");
        Log.d(TAG, "Starting audio playback for file: " + fileName);

        try {
            File audioDir = new File(context.getExternalFilesDir(null), "temp_audio");
            if (!audioDir.exists()) {
                boolean created = audioDir.mkdirs();
                Log.d(TAG, "Created audio directory: " + created + " at " + audioDir.getAbsolutePath());
            }

            File audioFile = new File(audioDir, fileName);
            // The separator is appended so that a sibling directory such as temp_audio2 cannot
            // pass the prefix test. Example: a fileName of "../x.m4a" resolves to the parent of
            // temp_audio, lacks the prefix and is rejected before anything is written.
            String audioDirPath = audioDir.getCanonicalPath() + File.separator;
            if (!audioFile.getCanonicalPath().startsWith(audioDirPath)) {
                Log.e(TAG, "❌ Audio file name resolves outside audio directory: " + fileName);
                if (listener != null) {
                    listener.onPlaybackError("Invalid audio file name");
                }
                return;
            }
            Log.d(TAG, "Target audio file path: " + audioFile.getAbsolutePath());
            
            long totalBytes = 0;
            // FileOutputStream truncates any existing file with the same name, so a repeated
            // download replaces the earlier copy.
            try (InputStream inputStream = responseBody.byteStream();
                 FileOutputStream outputStream = new FileOutputStream(audioFile)) {

                byte[] buffer = new byte[4096];
                int bytesRead;
            
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                    totalBytes += bytesRead;
                }

                outputStream.close();
                inputStream.close();
            }

            Log.d(TAG, "✓ Audio file saved successfully - " + totalBytes + " bytes written");
            Log.d(TAG, "File exists: " + audioFile.exists() + ", Size: " + audioFile.length() + " bytes");

            // Decrypt the audio file if it is encrypted
            boolean rsaAesEnabled = encryptionManager != null && encryptionManager.isE2EEnabled();
            // Signal decryption is not enabled
            boolean signalEnabled = false;

            if (rsaAesEnabled || signalEnabled) {
                // The type is guessed from the first bytes of the saved file.
                EncryptionType encType = detectEncryptionType(audioFile);

                if (encType == EncryptionType.RSA_AES && rsaAesEnabled) {
                    Log.d(TAG, "Detected RSA+AES encrypted audio file, attempting decryption");
                    File decryptedFile = decryptAudioFile(audioFile);
                    if (decryptedFile == null) {
                        Log.e(TAG, "Failed to decrypt RSA+AES audio file");
                        if (listener != null) {
                            listener.onPlaybackError("Failed to decrypt RSA+AES audio");
                        }
                        return;
                    }
                    // After a successful decryption the encrypted download is deleted, and the
                    // decrypted file is what gets played. On failure the method returns early and
                    // leaves the encrypted file where it is.
                    audioFile.delete();
                    audioFile = decryptedFile;
                    Log.d(TAG, "✓ RSA+AES audio decrypted successfully");
                } else if (encType == EncryptionType.SIGNAL && signalEnabled) {
                    Log.d(TAG, "Detected Signal encrypted audio file, attempting decryption");
                    File decryptedFile = decryptSignalAudioFile(audioFile);
                    if (decryptedFile == null) {
                        Log.e(TAG, "Failed to decrypt Signal audio file");
                        if (listener != null) {
                            listener.onPlaybackError("Failed to decrypt Signal audio");
                        }
                        return;
                    }
                    audioFile.delete();
                    audioFile = decryptedFile;
                    Log.d(TAG, "✓ Signal audio decrypted successfully");
                }
            }

            // Check device state before playing
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                int ringerMode = audioManager.getRingerMode();
                // Ringer mode is only logged; silent or vibrate mode does not stop playback here.
                Log.d(TAG, "Device ringer mode: " + ringerMode + " (0=Silent, 1=Vibrate, 2=Normal)");
                
                int musicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                int maxMusicVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                Log.d(TAG, "Music volume: " + musicVolume + "/" + maxMusicVolume);
                
                int notificationVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                int maxNotificationVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
                Log.d(TAG, "Notification volume: " + notificationVolume + "/" + maxNotificationVolume);
                
                // Increase both notification and music volume if they're too low
                if (notificationVolume < maxNotificationVolume * 0.5) {
                    int targetVolume = (int)(maxNotificationVolume * 0.7);
                    audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, targetVolume, 0);
                    Log.d(TAG, "Increased notification volume to: " + targetVolume);
                }
                
                if (musicVolume < maxMusicVolume * 0.5) {
                    int targetVolume = (int)(maxMusicVolume * 0.7);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetVolume, 0);
                    Log.d(TAG, "Increased music volume to: " + targetVolume);
                }
            }
            
            // Play the saved (and possibly decrypted) audio
            Log.d(TAG, "✓ Starting audio playback from saved file");
            // The mute check runs inside this call, so volumes may already have been raised even
            // when nothing ends up playing.
            playAudioFromFile(audioFile.getAbsolutePath());

        } catch (IOException e) {
            Log.e(TAG, "❌ ERROR saving and playing audio from response", e);
            e.printStackTrace();
            if (listener != null) {
                listener.onPlaybackError("Error playing audio: " + e.getMessage());
            }
        } finally {
            responseBody.close();
        }
    }
    
    /**
     * Stops without releasing, so the MediaPlayer stays allocated in its stopped state until
     * release() or the next playAudioFromFile. No listener callback is made, and nothing happens
     * if playback never started.
     */
    public void stopPlayback() {
        if (mediaPlayer != null && isPlaying) {
            try {
                mediaPlayer.stop();
                isPlaying = false;
                Log.d(TAG, "Playback stopped");
            } catch (Exception e) {
                Log.e(TAG, "Error stopping playback", e);
            }
        }
    }
    
    public boolean isPlaying() {
        // All three must hold; after a normal finish, release() has nulled the player, so this
        // returns false.
        return isPlaying && mediaPlayer != null && mediaPlayer.isPlaying();
    }
    
    /**
     * Stops first only if playback is active, then frees the native player and clears the field. A
     * second call does nothing because the field is already null.
     */
    public void release() {
        if (mediaPlayer != null) {
            try {
                if (isPlaying) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
                mediaPlayer = null;
                isPlaying = false;
            } catch (Exception e) {
                Log.e(TAG, "Error releasing MediaPlayer", e);
            }
        }
    }
    
    /**
     * Sets both the notification and music streams to their maximum with flag 0, so no volume UI
     * appears. It needs no instance state.
     */
    public static void setVolumeToMax(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
            audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, maxVolume, 0);
            
            int maxMusicVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxMusicVolume, 0);
        }
    }
    
    /**
     * Fire-and-forget: each call starts a new thread, and any failure is only written to Logcat.
     * The payload holds type, a prefixed message, a local timestamp, an optional user_id, and
     * device_info serialized as a JSON string rather than a nested object.
     */
    private void sendLogToServer(String logType, String message, String filePath, long fileSize) {
        new Thread(() -> {
            try {
                JSONObject logData = new JSONObject();
                logData.put("type", logType);
                logData.put("message", "[AudioPlayer] " + message);
                // A new SimpleDateFormat is created on each call, using the device's default
                // locale and time zone, so no formatter is shared between threads.
                logData.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                
                // Add user ID from SharedPreferences
                SharedPreferences prefs = context.getSharedPreferences("TelneLor", Context.MODE_PRIVATE);
                // The contains check keeps an absent key out of the payload; a stored int is sent
                // as its decimal string.
                String userId = prefs.contains("user_id") ? String.valueOf(prefs.getInt("user_id", -1)) : null;
                if (userId != null) {
                    logData.put("user_id", userId);
                }
                
                // Add device info
                JSONObject deviceInfo = new JSONObject();
                deviceInfo.put("device", Build.MANUFACTURER + " " + Build.MODEL);
                deviceInfo.put("android_version", Build.VERSION.RELEASE);
                deviceInfo.put("sdk_int", Build.VERSION.SDK_INT);
                if (filePath != null) {
                    deviceInfo.put("audio_file_path", filePath);
                    deviceInfo.put("audio_file_size", fileSize);
                }
                logData.put("device_info", deviceInfo.toString());
                
                // Send to server
                String serverUrl = prefs.getString("server_url", "https://server.example");
                // The endpoint is the server_url preference, or the built-in default when that is
                // unset, with /api/logs appended.
                URL url = new URL(serverUrl + "/api/logs");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                
                try {
                    try(OutputStream os = conn.getOutputStream()) {
                        byte[] input = logData.toString().getBytes(StandardCharsets.UTF_8);
                        os.write(input, 0, input.length);
                    }
                
                    // Reading the response code completes the request; any code other than 200 is
                    // only logged.
                    int responseCode = conn.getResponseCode();
                    if (responseCode != 200) {
                        Log.e(TAG, "Failed to send log to server. Response code: " + responseCode);
                    }
                } finally {
                    conn.disconnect();
                }
                
            } catch (Exception e) {
                Log.e(TAG, "Error sending log to server: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Detect encryption type by analyzing file header
     */
    private EncryptionType detectEncryptionType(File audioFile) {
        try {
            FileInputStream fis = new FileInputStream(audioFile);
            byte[] header = new byte[8]; // Read first 8 bytes
            int bytesRead = fis.read(header);
            fis.close();

            if (bytesRead < 8) {
                return EncryptionType.NONE;
            }

            // Check RSA+AES format: first 4 bytes = RSA key length
            int firstField = bytesToInt(header);
            if (firstField >= 128 && firstField <= 512) {
                return EncryptionType.RSA_AES;
            }

            // Check Signal format: first 4 bytes = metadata length
            int potentialMetadataLength = bytesToInt(header);
            if (potentialMetadataLength > 0 && potentialMetadataLength < 100) {
                return EncryptionType.SIGNAL;
            }

            return EncryptionType.NONE; // Plain text

        } catch (Exception e) {
            Log.e(TAG, "Error detecting encryption type", e);
            return EncryptionType.NONE;
        }
    }

    /**
     * Check if audio file is encrypted by examining its header
     */
    private boolean isEncryptedAudio(File audioFile) {
        try {
            FileInputStream fis = new FileInputStream(audioFile);
            byte[] header = new byte[4];
            int bytesRead = fis.read(header);
            fis.close();

            if (bytesRead < 4) {
                return false;
            }

            // Check if first 4 bytes represent a reasonable RSA key length (128-512)
            int keyLength = bytesToInt(header);
            return keyLength >= 128 && keyLength <= 512;

        } catch (Exception e) {
            Log.e(TAG, "Error checking if audio is encrypted", e);
            return false;
        }
    }

    /**
     * Decrypt encrypted audio file for playback
     */
    private File decryptAudioFile(File encryptedFile) {
        try (FileInputStream fis = new FileInputStream(encryptedFile)) {

            // Read encrypted data structure
            byte[] keyLengthBytes = new byte[4];
            fis.read(keyLengthBytes);
            int keyLength = bytesToInt(keyLengthBytes);

            byte[] encryptedSessionKey = new byte[keyLength];
            fis.read(encryptedSessionKey);

            byte[] ivLengthBytes = new byte[4];
            fis.read(ivLengthBytes);
            int ivLength = bytesToInt(ivLengthBytes);

            byte[] iv = new byte[ivLength];
            fis.read(iv);

            byte[] sigLengthBytes = new byte[4];
            fis.read(sigLengthBytes);
            int sigLength = bytesToInt(sigLengthBytes);

            byte[] signature = new byte[sigLength];
            fis.read(signature);

            // Read sender public key length and data
            byte[] senderKeyLengthBytes = new byte[4];
            fis.read(senderKeyLengthBytes);
            int senderKeyLength = bytesToInt(senderKeyLengthBytes);

            byte[] senderKeyBytes = new byte[senderKeyLength];
            fis.read(senderKeyBytes);
            String senderPublicKeyBase64 = new String(senderKeyBytes, "UTF-8");

            // Read encrypted audio data (remaining bytes)
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = fis.read(buffer)) != -1) {
                baos.write(buffer, 0, bytesRead);
            }
            fis.close();
            byte[] encryptedAudio = baos.toByteArray();

            // Create EncryptedAudioData object
            E2EEncryptionManager.EncryptedAudioData encryptedData =
                new E2EEncryptionManager.EncryptedAudioData(encryptedAudio, encryptedSessionKey, iv, signature, senderPublicKeyBase64);

            // Decrypt to temporary file
            File decryptedFile = new File(encryptedFile.getParent(), "decrypted_" + encryptedFile.getName());
            // Whatever decryptAudioData returns is passed straight back; any exception, such as a
            // negative length causing NegativeArraySizeException, becomes null, which the caller
            // reports as a decryption failure.
            return encryptionManager.decryptAudioData(encryptedData, decryptedFile.getAbsolutePath());

        } catch (Exception e) {
            Log.e(TAG, "Error decrypting audio file", e);
            return null;
        }
    }

    /**
     * Read a Signal Protocol encrypted audio file; decryption is not performed here
     */
    private File decryptSignalAudioFile(File encryptedFile) {
        try {
            FileInputStream fis = new FileInputStream(encryptedFile);

            // Read metadata length
            byte[] metadataLengthBytes = new byte[4];
            fis.read(metadataLengthBytes);
            int metadataLength = bytesToInt(metadataLengthBytes);

            // Read metadata JSON
            byte[] metadataBytes = new byte[metadataLength];
            fis.read(metadataBytes);
            String metadataJson = new String(metadataBytes, "UTF-8");

            // Read encrypted audio data (remaining bytes)
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = fis.read(buffer)) != -1) {
                baos.write(buffer, 0, bytesRead);
            }
            fis.close();
            byte[] encryptedData = baos.toByteArray();

            File decryptedFile = new File(encryptedFile.getParent(), "signal_decrypted_" + encryptedFile.getName());

            // Return null to indicate Signal decryption is not available
            return null;

        } catch (Exception e) {
            Log.e(TAG, "Error decrypting Signal audio file", e);
            return null;
        }
    }

    /**
     * Convert 4 bytes to integer (big-endian)
     */
    private int bytesToInt(byte[] bytes) {
        return ((bytes[0] & 0xFF) << 24) |
               ((bytes[1] & 0xFF) << 16) |
               ((bytes[2] & 0xFF) << 8) |
               (bytes[3] & 0xFF);
    }
}
