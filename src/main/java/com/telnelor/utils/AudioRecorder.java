/*
 * Records push-to-talk voice clips from the microphone into the app's external files directory and
 * hands the finished file path and duration to a registered RecordingListener. startRecording
 * checks the RECORD_AUDIO permission, sets up a MediaRecorder with AAC and falls back to AMR-NB,
 * and arms a 60-second limit. stopRecording finalizes the file, rejects clips under half a second,
 * runs optional voice effects and, in whisper mode, registers the clip with WhisperManager. The
 * isRecording flag guards both entry points, so one recording runs at a time and repeated stops
 * are ignored. Status and diagnostics are posted as JSON to a server whose base URL comes from
 * shared preferences, each post on its own background thread so the caller does not wait on it.
 */
package com.telnelor.utils;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Holds the state of one recording at a time and can be reused, because each startRecording builds
 * a fresh MediaRecorder and stopRecording or cleanup releases it and clears the field.
 */
public class AudioRecorder {
    private static final String TAG = "AudioRecorder";
    /**
     * Enforced twice: by MediaRecorder.setMaxDuration, whose info callback stops the clip, and by
     * a main-thread timer posted in startRecording. Whichever fires second finds isRecording false
     * and returns early.
     */
    private static final int MAX_DURATION_MS = 60000; // 60 secondes
    
    /**
     * Non-null only between startRecording and the stop or cleanup that releases it.
     * startRecording always creates a new instance and never restarts a released one.
     */
    private MediaRecorder mediaRecorder;
    /**
     * Set in startRecording and ends in .m4a for AAC or .3gp for the AMR-NB fallback. It is not
     * cleared on stop, so it keeps pointing at the last clip.
     */
    private String outputFilePath;
    /**
     * Becomes true only after MediaRecorder.start succeeds and is cleared by stopRecording and
     * cleanup. The duplicate-start check, stopRecording and release all branch on it.
     */
    private boolean isRecording = false;
    /**
     * Read only when stopRecording finalizes a clip, so changing it during a recording affects the
     * clip in progress.
     */
    private boolean whisperMode = false;
    private Context context;
    /**
     * Bound to the main looper, so the auto-stop timer and the delayed unmute run on the main
     * thread whichever thread started the recording.
     */
    private Handler handler;
    /**
     * Kept so stopRecording and cleanup can cancel the pending auto-stop by identity; a timer left
     * in place could stop a later recording early.
     */
    private Runnable stopRecordingRunnable;
    /**
     * Wall-clock millis taken right after start succeeds. stopRecording subtracts it to get the
     * reported duration and to apply the 500 ms minimum.
     */
    private long startTime;
    private RecordingListener listener;
    /**
     * The TelneLor preferences file, read here for user_id and server_url by both logging methods.
     */
    private SharedPreferences prefs;
    
    /**
     * Callbacks for start, success, failure and the 60-second limit. A clip that is too short,
     * empty or fails at any stage is reported through onRecordingError instead of
     * onRecordingFinished.
     */
    public interface RecordingListener {
        void onRecordingStarted();
        void onRecordingFinished(String filePath, int durationMs);
        void onRecordingError(String error);
        void onMaxDurationReached();
    }
    
    /**
     * The context is kept and used later for the permission check, the storage path, the audio
     * service and package info for logs.
     */
    public AudioRecorder(Context context) {
        this.context = context;
        this.handler = new Handler(Looper.getMainLooper());
        this.prefs = context.getSharedPreferences("TelneLor", Context.MODE_PRIVATE);
    }
    
    /**
     * Replaces any earlier listener. Passing null silences all callbacks, since every call site
     * checks for null.
     */
    public void setRecordingListener(RecordingListener listener) {
        this.listener = listener;
    }
    
    /**
     * Set whisper mode for enhanced privacy
     */
    public void setWhisperMode(boolean enabled) {
        // Takes effect at the next stopRecording, which reads the flag when the clip is finalized.
        this.whisperMode = enabled;
        Log.d(TAG, "Whisper mode set to: " + enabled);
    }
    
    /**
     * Start recording audio
     */
    public void startRecording() {
        // A second start is refused rather than replacing mediaRecorder, which would leave the
        // running recorder unreleased.
        if (isRecording) {
            Log.w(TAG, "Already recording");
            sendLogToServer("WARNING", "Attempted to start recording while already recording");
            return;
        }
        
        // Check for audio recording permission
        if (!hasAudioPermission()) {
            // A missing permission is reported to the listener and the server log, and no recorder
            // or file is created.
            String error = "Audio recording permission not granted";
            sendLogToServer("ERROR", error);
            if (listener != null) {
                listener.onRecordingError(error);
            }
            return;
        }
        
        // Every failure below ends in one of two catch blocks that call cleanup and report through
        // onRecordingError, so the instance is left idle and ready for another start.
        try {
            // Create output directory in /files/audio/
            File audioDir = new File(context.getExternalFilesDir(null), "audio");
            // If mkdirs fails, an IOException is thrown so this takes the same cleanup-and-report
            // path as a recorder failure.
            if (!audioDir.exists()) {
                boolean created = audioDir.mkdirs();
                if (!created) {
                    throw new IOException("Failed to create audio directory");
                }
            }
            
            // Generate output file path
            String fileName = "ptt_" + System.currentTimeMillis() + ".3gp";
            File outputFile = new File(audioDir, fileName);
            // The name is built with .3gp and rewritten once the format is known. For example,
            // ptt_12345.3gp becomes ptt_12345.m4a when AAC setup succeeds.
            outputFilePath = outputFile.getAbsolutePath();
            
            // Initialize MediaRecorder with fallback support
            mediaRecorder = new MediaRecorder();
            
            // Setter order follows MediaRecorder's state machine: audio source, then output
            // format, then encoder and its parameters, then output file. A call out of order
            // throws IllegalStateException, which lands in the AMR-NB fallback.
            try {
                // Try AAC format first
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                mediaRecorder.setAudioSamplingRate(44100);
                mediaRecorder.setAudioEncodingBitRate(128000);
                
                // Use .m4a extension for AAC
                outputFilePath = outputFilePath.replace(".3gp", ".m4a");
                // The output file is set only after the path is renamed, so the recorder writes to
                // the .m4a name.
                mediaRecorder.setOutputFile(outputFilePath);
                // This is the recorder's own cap; reaching it fires the info listener below and
                // does not throw.
                mediaRecorder.setMaxDuration(MAX_DURATION_MS);
                
            } catch (Exception aacException) {
                // Fallback to AMR-NB if AAC setup fails
                try {
                    // reset returns the partly configured recorder to its initial state so the
                    // whole setup can be replayed from the audio source onward.
                    mediaRecorder.reset();
                    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                    mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                    
                    // Use .3gp extension for AMR-NB
                    outputFilePath = outputFilePath.replace(".m4a", ".3gp");
                    // The .m4a rename above is undone if it already ran. If AAC failed before the
                    // rename, the path still ends in .3gp and replace changes nothing.
                    mediaRecorder.setOutputFile(outputFilePath);
                    mediaRecorder.setMaxDuration(MAX_DURATION_MS);
                    
                } catch (Exception amrException) {
                    // Only the AMR-NB failure's message is kept; the AAC exception is dropped.
                    throw new IOException("MediaRecorder setup failed: " + amrException.getMessage());
                }
            }
            
            // Fires when the recorder's own limit is hit. stopRecording delivers the clip first,
            // and onMaxDurationReached follows afterwards.
            mediaRecorder.setOnInfoListener((mr, what, extra) -> {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    Log.d(TAG, "Max duration reached");
                    stopRecording();
                    if (listener != null) {
                        listener.onMaxDurationReached();
                    }
                }
            });
            
            // Errors that arrive later during recording go through the normal stop path. A partial
            // file of 500 ms or more may still be delivered through onRecordingFinished before
            // this generic error is reported.
            mediaRecorder.setOnErrorListener((mr, what, extra) -> {
                Log.e(TAG, "MediaRecorder error: what=" + what + " extra=" + extra);
                stopRecording();
                if (listener != null) {
                    listener.onRecordingError("Recording error occurred");
                }
            });
            
            // Prepare and start recording
            try {
                // prepare must come after all setters and before start. Its IOException is
                // rewrapped with a stage prefix so the report shows which step failed.
                mediaRecorder.prepare();
            } catch (IOException prepareException) {
                throw new IOException("MediaRecorder prepare failed: " + prepareException.getMessage());
            }
            
            // Mute system audio streams before starting recording to prevent system sounds
            android.media.AudioManager audioManager = (android.media.AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Muting and start share one try block. A failing start therefore unmutes at once in
            // the catch, because the delayed restore is posted only after start succeeds.
            try {
                Log.d(TAG, "[SOUND DEBUG] Muting system audio streams before MediaRecorder.start()");
                
                // Mute multiple streams that might be affected by MediaRecorder
                audioManager.setStreamMute(android.media.AudioManager.STREAM_SYSTEM, true);
                audioManager.setStreamMute(android.media.AudioManager.STREAM_DTMF, true);
                audioManager.setStreamMute(android.media.AudioManager.STREAM_NOTIFICATION, true);
                
                Log.d(TAG, "[SOUND DEBUG] System audio streams muted, starting MediaRecorder");
                mediaRecorder.start();
                Log.d(TAG, "[SOUND DEBUG] MediaRecorder started - no system sound should have played");
                
                // Restore system sounds after MediaRecorder is fully started
                handler.postDelayed(() -> {
                    // Runs 500 ms later on the main looper. stopRecording and cleanup do not
                    // cancel it, so the streams are unmuted even if the clip ends sooner.
                    try {
                        Log.d(TAG, "[SOUND DEBUG] Restoring system audio streams");
                        audioManager.setStreamMute(android.media.AudioManager.STREAM_SYSTEM, false);
                        audioManager.setStreamMute(android.media.AudioManager.STREAM_DTMF, false);
                        audioManager.setStreamMute(android.media.AudioManager.STREAM_NOTIFICATION, false);
                        Log.d(TAG, "[SOUND DEBUG] System sounds restored");
                    } catch (Exception e) {
                        Log.w(TAG, "Failed to restore system sounds: " + e.getMessage());
                    }
                }, 500);
                
            } catch (Exception startException) {
                // Ensure sounds are restored even if MediaRecorder fails to start
                try {
                    Log.d(TAG, "[SOUND DEBUG] Error occurred, restoring system audio streams immediately");
                    audioManager.setStreamMute(android.media.AudioManager.STREAM_SYSTEM, false);
                    audioManager.setStreamMute(android.media.AudioManager.STREAM_DTMF, false);
                    audioManager.setStreamMute(android.media.AudioManager.STREAM_NOTIFICATION, false);
                } catch (Exception e) {
                    Log.w(TAG, "Failed to restore system sounds after error: " + e.getMessage());
                }
                // Rethrown as IOException so it reaches the catch below, where the prepared
                // recorder is released.
                throw new IOException("MediaRecorder start failed: " + startException.getMessage());
            }
            
            // Set only after start succeeds, so a failed start never leaves isRecording true.
            startTime = System.currentTimeMillis();
            isRecording = true;
            
            // Schedule auto-stop after max duration
            stopRecordingRunnable = this::stopRecording;
            // Main-thread backstop to setMaxDuration; stopRecording and cleanup remove it.
            handler.postDelayed(stopRecordingRunnable, MAX_DURATION_MS);
            
            // The listener hears about the start before diagnostics are queued. Both logging calls
            // return at once because each starts its own thread.
            if (listener != null) {
                listener.onRecordingStarted();
            }
            
            Log.d(TAG, "Recording started: " + outputFilePath);
            
            // LOG PHASE 3: Enregistrement audio démarré
            logLifecycleEvent("RECORDING_STARTED", null, "Audio recording successfully started");
            
            // DETAILED DEBUG LOG: Recording start
            try {
                // The format is read from the final extension, so the log shows whether AAC or the
                // AMR-NB fallback was set up.
                sendLogToServer("INFO", "Audio recording started successfully", 
                    new org.json.JSONObject()
                        .put("file_path", outputFilePath)
                        .put("format", outputFilePath.endsWith(".3gp") ? "3GP" : "M4A")
                        .put("max_duration", MAX_DURATION_MS));
            } catch (org.json.JSONException e) {
                Log.e(TAG, "JSON error in logging", e);
            }
            
        } catch (IOException e) {
            // Specific handling for MediaRecorder failures
            Log.e(TAG, "Failed to start recording", e);
            // DETAILED DEBUG LOG: Recording start error
            try {
                sendLogToServer("ERROR", "Failed to start recording: " + e.getMessage(),
                    new org.json.JSONObject()
                        .put("error_type", "IOException")
                        .put("stack_trace", Log.getStackTraceString(e)));
            } catch (org.json.JSONException e2) {
                // If building the detail object fails, the same message is sent without details so
                // the error still reaches the server.
                sendLogToServer("ERROR", "Failed to start recording: " + e.getMessage());
            }
            // cleanup releases the recorder and cancels the auto-stop timer, but any output file
            // already created stays on disk.
            cleanup();
            if (listener != null) {
                listener.onRecordingError("Failed to start recording: " + e.getMessage());
            }
        } catch (Exception e) {
            // Generic error handling
            Log.e(TAG, "Unexpected error starting recording", e);
            // DETAILED DEBUG LOG: Unexpected error
            try {
                sendLogToServer("ERROR", "Unexpected error starting recording: " + e.getMessage(),
                    new org.json.JSONObject()
                        .put("error_type", e.getClass().getName())
                        .put("stack_trace", Log.getStackTraceString(e)));
            } catch (org.json.JSONException e2) {
                sendLogToServer("ERROR", "Unexpected error starting recording: " + e.getMessage());
            }
            cleanup();
            if (listener != null) {
                listener.onRecordingError("Unexpected error: " + e.getMessage());
            }
        }
    }
    
    /**
     * Stop recording
     */
    public void stopRecording() {
        Log.d(TAG, "stopRecording() called - isRecording: " + isRecording + ", mediaRecorder: " + (mediaRecorder != null ? "not null" : "null"));
        
        // Makes stop idempotent. The auto-stop timer, both recorder listeners and release can all
        // call it, and only the first call while recording does any work.
        if (!isRecording) {
            Log.w(TAG, "stopRecording() called but isRecording is false - ignoring call");
            return;
        }
        
        try {
            // Cancel auto-stop runnable
            if (stopRecordingRunnable != null) {
                // Cancelling first keeps the 60-second timer from calling stop again during a
                // later recording.
                handler.removeCallbacks(stopRecordingRunnable);
            }
            
            if (mediaRecorder != null) {
                try {
                    // stop throws RuntimeException when no valid data was captured, such as right
                    // after start. The exception is only logged, and the file checks below decide
                    // the outcome.
                    mediaRecorder.stop();
                } catch (RuntimeException e) {
                    Log.w(TAG, "MediaRecorder stop failed: " + e.getMessage());
                }
                
                try {
                    // The recorder is released and the field cleared on every path, so the next
                    // startRecording begins with a fresh recorder.
                    mediaRecorder.release();
                } catch (Exception e) {
                    Log.w(TAG, "MediaRecorder release failed: " + e.getMessage());
                }
                mediaRecorder = null;
            }
            
            long endTime = System.currentTimeMillis();
            // Measured from wall-clock times around start and stop, not from the file. For
            // example, stopping 1,800 ms after start gives 1800, well within int range given the
            // 60-second cap.
            int duration = (int) (endTime - startTime);
            
            // Cleared before any listener call, so a listener that starts a new recording from its
            // callback is not rejected as a duplicate.
            isRecording = false;
            
            // Check if recording is too short (less than 0.5 seconds)
            if (duration < 500) {
                // At the boundary, 499 ms is rejected here and 500 ms goes on to the file checks.
                // The 500 appears as a literal in the message, the log and the JSON, so all of
                // them must change together.
                Log.w(TAG, "Recording too short: " + duration + "ms (minimum: 500ms)");
                logLifecycleEvent("RECORDING_TOO_SHORT", null, "Recording rejected - Duration: " + duration + "ms (minimum: 500ms required)");
                
                try {
                    sendLogToServer("WARN", "Recording too short: " + duration + "ms", 
                        new org.json.JSONObject()
                            .put("duration_ms", duration)
                            .put("minimum_required_ms", 500));
                } catch (org.json.JSONException e) {
                    Log.e(TAG, "JSON error in logging", e);
                }
                
                // Delete the short recording file
                if (outputFilePath != null) {
                    File shortFile = new File(outputFilePath);
                    if (shortFile.exists()) {
                        // The boolean result of delete is ignored, so a file that cannot be
                        // removed stays on disk.
                        shortFile.delete();
                    }
                }
                
                // Notify listener about short recording (don't send it)
                if (listener != null) {
                    listener.onRecordingError("Recording too short. Please hold for at least 0.5 seconds.");
                }
                return;
            }
            
            if (outputFilePath != null) {
                File audioFile = new File(outputFilePath);
                // A zero-length file counts as a failure, which covers recordings where stop
                // failed and nothing usable was written.
                if (audioFile.exists() && audioFile.length() > 0) {
                    
                    // Apply voice effects if enabled
                    String finalOutputPath = applyVoiceEffectsIfEnabled(outputFilePath);
                    
                    // For whisper mode, register file for secure deletion after playback
                    if (whisperMode) {
                        // Registers the processed path, which differs from outputFilePath when an
                        // effect produced a new file.
                        WhisperManager.getInstance(context).registerWhisperRecording(finalOutputPath);
                        Log.d(TAG, "Whisper recording registered for secure cleanup: " + finalOutputPath);
                    }
                    
                    if (listener != null) {
                        // Receives the possibly processed path and the wall-clock duration. The
                        // sizes logged below are those of the raw recording at outputFilePath.
                        listener.onRecordingFinished(finalOutputPath, duration);
                    }
                    
                    Log.d(TAG, "Recording stopped. Duration: " + duration + "ms, File size: " + audioFile.length() + " bytes" + (whisperMode ? " [WHISPER]" : ""));
                    
                    // LOG PHASE 3: Enregistrement audio terminé avec succès
                    logLifecycleEvent("RECORDING_COMPLETED", null, "Audio successfully recorded - Duration: " + duration + "ms, Size: " + audioFile.length() + " bytes");
                    
                    // DETAILED DEBUG LOG: Recording completion
                    try {
                        // Reports the raw recording's path and size, not the processed file handed
                        // to the listener.
                        sendLogToServer("INFO", "Audio recording completed successfully", 
                            new org.json.JSONObject()
                                .put("duration_ms", duration)
                                .put("file_size", audioFile.length())
                                .put("file_path", outputFilePath));
                    } catch (org.json.JSONException e) {
                        Log.e(TAG, "JSON error in logging", e);
                    }
                } else {
                    // DETAILED DEBUG LOG: File error
                    try {
                        // Sent whether the file is missing or only empty; the size falls back to 0
                        // when the file is missing.
                        sendLogToServer("ERROR", "Recording file is empty or missing",
                            new org.json.JSONObject()
                                .put("file_exists", audioFile.exists())
                                .put("file_size", audioFile.exists() ? audioFile.length() : 0L));
                    } catch (org.json.JSONException e) {
                        sendLogToServer("ERROR", "Recording file is empty or missing");
                    }
                    if (listener != null) {
                        listener.onRecordingError("Recording file is empty or missing");
                    }
                }
            } else {
                if (listener != null) {
                    listener.onRecordingError("Recording file path is null");
                }
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Error stopping recording", e);
            // Any unexpected exception, including one thrown by a listener callback above,
            // releases resources and is reported as an error.
            cleanup();
            if (listener != null) {
                listener.onRecordingError("Error stopping recording: " + e.getMessage());
            }
        }
    }
    
    /**
     * Check if currently recording
     */
    public boolean isRecording() {
        return isRecording;
    }
    
    /**
     * Release recorder resources
     */
    public void release() {
        // While recording, this delivers the clip to the listener as a normal stop does; otherwise
        // only resources are released.
        if (isRecording) {
            stopRecording();
        } else {
            cleanup();
        }
    }
    
    /**
     * Check if audio recording permission is granted
     */
    private boolean hasAudioPermission() {
        // The permission is only checked here and never requested.
        return ContextCompat.checkSelfPermission(context, 
            Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }
    
    /**
     * Clean up recorder resources
     */
    private void cleanup() {
        // Unlike stopRecording, this skips MediaRecorder.stop and the file checks, so no listener
        // callback is made and any partial file is left in place.
        isRecording = false;
        
        if (mediaRecorder != null) {
            try {
                mediaRecorder.release();
            } catch (Exception e) {
                Log.w(TAG, "Error releasing MediaRecorder during cleanup: " + e.getMessage());
            }
            mediaRecorder = null;
        }
        
        if (stopRecordingRunnable != null) {
            handler.removeCallbacks(stopRecordingRunnable);
        }
    }
    
    /**
     * Delete recorded audio file
     */
    public static boolean deleteAudioFile(String filePath) {
        // Static, so callers can remove a clip without an instance. A null path makes the File
        // constructor throw NullPointerException, which is caught and returned as false.
        try {
            File file = new File(filePath);
            return file.delete();
        } catch (Exception e) {
            Log.e(TAG, "Error deleting audio file", e);
            return false;
        }
    }
    
    /**
     * Log message lifecycle events to server
     */
    private void logLifecycleEvent(String eventType, String messageId, String details) {
        // Each event gets its own thread, so events can reach the server out of order and failures
        // appear only in logcat.
        new Thread(() -> {
            try {
                JSONObject data = new JSONObject();
                data.put("event_type", eventType);
                // Android's JSONObject removes a key that is put with null, so message_id and a
                // missing user_id are left out of the body.
                data.put("message_id", messageId);
                data.put("sender_id", prefs.contains("user_id") ? String.valueOf(prefs.getInt("user_id", -1)) : null);
                
                JSONObject detailsObj = new JSONObject();
                detailsObj.put("message", details);
                detailsObj.put("timestamp", System.currentTimeMillis());
                data.put("details", detailsObj);
                
                // The base URL is read on every call, so a change to server_url applies to the
                // next event without recreating the recorder.
                String serverUrl = prefs.getString("server_url", "https://ptt-server.example");
                URL url = new URL(serverUrl + "/api/message-lifecycle.php");
                
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                
                try {
                    try (OutputStream os = conn.getOutputStream()) {
                        byte[] input = data.toString().getBytes(StandardCharsets.UTF_8);
                        os.write(input, 0, input.length);
                    }
                
                    // getResponseCode waits for the server's reply; the response body is never
                    // read.
                    int responseCode = conn.getResponseCode();
                    Log.d(TAG, "Lifecycle event logged: " + eventType + " - Response: " + responseCode);
                } finally {
                    // disconnect runs in finally, so the connection is freed even when writing or
                    // reading the status fails.
                    conn.disconnect();
                }
                
            } catch (Exception e) {
                Log.e(TAG, "Error logging lifecycle event: " + e.getMessage());
            }
        }).start();
    }
    
    /**
     * Overload that sends no structured details.
     */
    private void sendLogToServer(final String logType, final String message) {
        sendLogToServer(logType, message, null);
    }
    
    private void sendLogToServer(final String logType, final String message, final org.json.JSONObject additionalData) {
        // Inputs are checked inside the new thread, so a blank type or message is dropped with
        // only a logcat warning and the caller is not told.
        new Thread(() -> {
            try {
                // Validate inputs
                if (logType == null || logType.trim().isEmpty()) {
                    Log.w(TAG, "Cannot send log: logType is null or empty");
                    return;
                }
                if (message == null || message.trim().isEmpty()) {
                    Log.w(TAG, "Cannot send log: message is null or empty");
                    return;
                }
                
                org.json.JSONObject logData = new org.json.JSONObject();
                
                // Use logType for the type field
                logData.put("type", logType.trim());
                // The message is trimmed and given a fixed prefix naming this class.
                logData.put("message", "[AudioRecorder] " + message.trim());
                // Local device time formatted with the default locale and time zone, unlike the
                // epoch millis used by lifecycle events.
                logData.put("timestamp", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
                
                // The -1 default is never used, because the key is checked first; a stored id is
                // sent as a string.
                String userId = prefs.contains("user_id") ? String.valueOf(prefs.getInt("user_id", -1)) : null;
                if (userId != null) {
                    logData.put("user_id", userId);
                }
                
                org.json.JSONObject deviceInfo = new org.json.JSONObject();
                deviceInfo.put("device", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
                deviceInfo.put("android_version", android.os.Build.VERSION.RELEASE);
                deviceInfo.put("sdk_int", android.os.Build.VERSION.SDK_INT);
                // Any exception while building the payload, such as the checked
                // NameNotFoundException from getPackageInfo, drops the whole log through the outer
                // catch.
                deviceInfo.put("app_version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
                
                // Ajouter les détails d'enregistrement si fournis
                if (additionalData != null) {
                    // Caller details are nested under recording_details. The whole device_info
                    // object is then stored as a JSON string, not a nested object, so it arrives
                    // escaped.
                    deviceInfo.put("recording_details", additionalData);
                }
                
                // Convert JSONObject to String
                logData.put("device_info", deviceInfo.toString());
                
                String serverUrl = prefs.getString("server_url", "https://ptt-server.example");
                URL url = new URL(serverUrl + "/api/logs");
                
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                conn.setConnectTimeout(5000); // 5 second timeout
                conn.setReadTimeout(5000);
                
                try {
                    try (OutputStream os = conn.getOutputStream()) {
                        byte[] input = logData.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
                        os.write(input, 0, input.length);
                    }
                
                    int responseCode = conn.getResponseCode();
                    // Any status other than 200, including other 2xx codes, is treated as a
                    // failure and logged together with the payload that was sent.
                    if (responseCode != 200) {
                        Log.e(TAG, "Failed to send log to server. Response code: " + responseCode);
                        // Read error response for debugging
                        // Only the first line of the error body is read.
                        try (java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(conn.getErrorStream()))) {
                            String errorResponse = reader.readLine();
                            Log.e(TAG, "Server error response: " + errorResponse);
                            Log.e(TAG, "Sent JSON: " + logData.toString());
                        } catch (Exception e) {
                            Log.e(TAG, "Failed to read error response: " + e.getMessage());
                        }
                    } else {
                        Log.d(TAG, "Log sent successfully to server");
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
     * Apply voice effects to the recorded audio if enabled
     * @param originalPath Path to the original recorded audio file
     * @return Path to the processed audio file (or original if effects are disabled/failed)
     */
    private String applyVoiceEffectsIfEnabled(String originalPath) {
        try {
            // Any exception from the effects manager, including a null processed path failing the
            // equals check, falls back to the unprocessed recording so the clip is still
            // delivered.
            VoiceEffectsManager voiceManager = VoiceEffectsManager.getInstance(context);
            String processedPath = voiceManager.processAudioIfEnabled(originalPath);
            
            // A changed path is the only sign that an effect ran; the original file is neither
            // deleted nor replaced here.
            if (!processedPath.equals(originalPath)) {
                Log.d(TAG, "Voice effects applied. Original: " + originalPath + " -> Processed: " + processedPath);
                
                // Log voice effect usage for debugging
                try {
                    sendLogToServer("INFO", "Voice effect applied: " + voiceManager.getCurrentEffectDisplayName(), 
                        new org.json.JSONObject()
                            .put("original_file", originalPath)
                            .put("processed_file", processedPath)
                            .put("effect", voiceManager.getCurrentEffectDisplayName()));
                } catch (org.json.JSONException e) {
                    Log.e(TAG, "JSON error logging voice effect", e);
                }
            }
            
            return processedPath;
            
        } catch (Exception e) {
            Log.e(TAG, "Error applying voice effects, using original audio", e);
            return originalPath;
        }
    }
}
