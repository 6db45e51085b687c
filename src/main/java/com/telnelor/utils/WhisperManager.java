package com.telnelor.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telnelor.models.ApiResponse;
import com.telnelor.network.ApiClient;
import com.telnelor.network.ApiService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * WhisperManager - Manages the app-wide Whisper Mode
 * 
 * Features:
 * - Whisper Mode toggle: when on, ALL messages are whisper messages
 * - Whisper messages played back are deleted from server and device
 * - Tracked whisper files are auto-deleted after a maximum age
 */
public class WhisperManager {
    private static final String TAG = "WhisperManager";
    
    // Preference keys for whisper mode state
    private static final String PREFS_NAME = "TelneLor";
    private static final String KEY_WHISPER_MODE_ENABLED = "whisper_mode_enabled";
    private static final String KEY_WHISPER_FILES = "whisper_files";
    
    // Cleanup settings
    private static final long CLEANUP_INTERVAL_MINUTES = 2;
    private static final long FILE_MAX_AGE_MINUTES = 30; // Auto-delete after 30 min
    
    private final Context context;
    private final SharedPreferences prefs;
    private final ScheduledExecutorService cleanupExecutor;
    
    private static WhisperManager instance;
    
    private WhisperManager(Context context) {
        // Only the application context is kept, because this singleton outlives any activity that
        // first calls getInstance.
        this.context = context.getApplicationContext();
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // One thread runs both the periodic cleanup and every queued file deletion, so they never
        // overlap. Deletions queued during a cleanup pass run after that pass finishes.
        this.cleanupExecutor = Executors.newSingleThreadScheduledExecutor();
        
        startPeriodicCleanup();
    }
    
    /**
     * Synchronized so that concurrent first calls build one instance. The context argument is used
     * only on the very first call; later calls ignore it.
     */
    public static synchronized WhisperManager getInstance(Context context) {
        if (instance == null) {
            instance = new WhisperManager(context);
        }
        return instance;
    }
    
    /**
     * Check if entire app is in Whisper Mode
     */
    public boolean isWhisperModeEnabled() {
        // Whisper Mode is off until it is explicitly enabled.
        return prefs.getBoolean(KEY_WHISPER_MODE_ENABLED, false);
    }
    
    /**
     * Enable Whisper Mode - ALL messages become ephemeral
     */
    public void enableWhisperMode() {
        prefs.edit()
                .putBoolean(KEY_WHISPER_MODE_ENABLED, true)
                .apply();
        
        Log.d(TAG, "Whisper Mode ENABLED - All messages will auto-delete after playback");
        
        // Notify UI of whisper mode change
        notifyWhisperModeChanged(true);
    }
    
    /**
     * Disable Whisper Mode
     */
    public void disableWhisperMode() {
        prefs.edit()
                .putBoolean(KEY_WHISPER_MODE_ENABLED, false)
                .apply();
        
        Log.d(TAG, "Whisper Mode DISABLED - Normal messaging restored");
        
        notifyWhisperModeChanged(false);
    }
    
    /**
     * Toggle Whisper Mode state
     */
    public void toggleWhisperMode() {
        if (isWhisperModeEnabled()) {
            disableWhisperMode();
        } else {
            enableWhisperMode();
        }
    }
    
    /**
     * Notify about whisper mode state change (for UI updates)
     */
    private void notifyWhisperModeChanged(boolean enabled) {
        // Receivers must register for this exact action and extra key. Local broadcasts reach only
        // this app's process.
        Intent intent = new Intent("com.telnelor.WHISPER_MODE_CHANGED");
        intent.putExtra("whisper_mode_enabled", enabled);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
    
    /**
     * Determine if a message should be treated as whisper
     * 
     * @param singleWhisperPressed true if user pressed single ephemeral button
     * @return true if message should be ephemeral (whisper message)
     */
    public boolean shouldWhisperMessage(boolean singleWhisperPressed) {
        // Message is whisper if:
        // 1. Entire app is in whisper mode OR
        // 2. User enabled ephemeral messages in settings OR
        // 3. User pressed single ephemeral button
        
        boolean ephemeralMessagesEnabled = prefs.getBoolean("whisper_ephemeral_messages_enabled", false);
        
        // Any one of the three sources is enough to make the message a whisper.
        return isWhisperModeEnabled() || ephemeralMessagesEnabled || singleWhisperPressed;
    }
    
    /**
     * Process message after playback - ensures ephemeral deletion
     */
    public void processWhisperMessagePlayed(int messageId, String audioFilePath) {
        // The server delete runs asynchronously and the local delete is queued, so the path is
        // tracked before either finishes. Periodic cleanup later drops the entry once the file no
        // longer exists.
        Log.d(TAG, "Processing whisper message playback: " + messageId);
        
        // Delete from server
        deleteFromServer(messageId);
        
        // Securely delete local file
        secureDeleteLocalFile(audioFilePath);
        
        // Track the path so periodic cleanup catches any leftover file
        trackWhisperFile(audioFilePath);
    }
    
    /**
     * Register a recording for whisper file tracking
     */
    public void registerWhisperRecording(String filePath) {
        trackWhisperFile(filePath);
        Log.d(TAG, "Registered whisper recording: " + filePath);
    }
    
    /**
     * Delete message from server
     */
    private void deleteFromServer(int messageId) {
        String token = TokenManager.getToken(context);
        // Without a token only the server copy survives; local deletion still proceeds.
        if (token == null) {
            Log.e(TAG, "No token available for server deletion");
            return;
        }
        
        ApiService apiService = ApiClient.getInstance(context).getApiService();
        Call<ApiResponse<Object>> call = apiService.deleteRecording("Bearer " + token, messageId);
        
        // The result is only logged. A failed server delete is not retried.
        call.enqueue(new Callback<ApiResponse<Object>>() {
            @Override
            public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                if (response.isSuccessful()) {
                    Log.d(TAG, "Whisper message deleted from server: " + messageId);
                } else {
                    Log.e(TAG, "Failed to delete whisper from server: " + messageId + " - HTTP " + response.code());
                }
            }
            
            @Override
            public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
                Log.e(TAG, "Network error deleting whisper from server: " + messageId + " - " + t.getMessage());
            }
        });
    }
    
    /**
     * Securely delete local file
     */
    private void secureDeleteLocalFile(String filePath) {
        // The overwrite and delete are queued on the cleanup thread, so this returns before the
        // file is gone and callers cannot see whether it succeeded.
        cleanupExecutor.execute(() -> {
            File file = new File(filePath);
            if (!file.exists()) {
                Log.d(TAG, "Whisper file already deleted: " + filePath);
                return;
            }
            
            try {
                // The size must be read before overwriting, because each new FileOutputStream
                // truncates the file to zero length. The loops then rewrite exactly this many
                // bytes.
                long fileSize = file.length();
                
                // Overwrite contents first
                overwriteFileSecurely(file, fileSize);
                
                // Then delete
                boolean deleted = file.delete();
                
                if (deleted) {
                    Log.d(TAG, "Whisper file securely deleted: " + filePath + " (" + fileSize + " bytes)");
                } else {
                    Log.w(TAG, "Failed to delete whisper file: " + filePath);
                }
                
            } catch (Exception e) {
                Log.e(TAG, "Error securely deleting whisper file: " + filePath, e);
            }
        });
    }
    
    /**
     * Overwrite file with multiple passes for security
     */
    private void overwriteFileSecurely(File file, long originalSize) {
        try {
            // Pass 1: Overwrite with zeros
            FileOutputStream fos = new FileOutputStream(file);
            byte[] zeros = new byte[1024];
            long written = 0;
            while (written < originalSize) {
                // Writes the smaller of one buffer and what remains. For a 2500-byte file that is
                // 1024, 1024 and then 452 bytes. The cast cannot overflow because the value is at
                // most 1024.
                int toWrite = (int) Math.min(zeros.length, originalSize - written);
                fos.write(zeros, 0, toWrite);
                written += toWrite;
            }
            fos.close();
            
            // Pass 2: Overwrite with random data
            fos = new FileOutputStream(file);
            byte[] random = new byte[1024];
            // Each random pass fills one 1024-byte block and repeats it across the whole file.
            new Random().nextBytes(random);
            written = 0;
            while (written < originalSize) {
                int toWrite = (int) Math.min(random.length, originalSize - written);
                fos.write(random, 0, toWrite);
                written += toWrite;
            }
            fos.close();
            
            // Pass 3: Overwrite with random data again
            fos = new FileOutputStream(file);
            new Random().nextBytes(random);
            written = 0;
            while (written < originalSize) {
                int toWrite = (int) Math.min(random.length, originalSize - written);
                fos.write(random, 0, toWrite);
                written += toWrite;
            }
            fos.close();
            
            Log.d(TAG, "Whisper file securely overwritten with 3-pass method");
            
        } catch (Exception e) {
            // An exception in any pass stops the remaining passes. It is swallowed here, so the
            // caller still goes on to delete the file.
            Log.e(TAG, "Error in secure overwrite", e);
        }
    }
    
    /**
     * Track whisper files for cleanup management
     */
    private synchronized void trackWhisperFile(String filePath) {
        Set<String> whisperFiles = getWhisperFiles();
        // Entries have the form "path:millis", for example "/x/a.m4a:1700000000000". Tracking the
        // same path twice adds two entries, because the timestamps differ.
        String entry = filePath + ":" + System.currentTimeMillis();
        whisperFiles.add(entry);
        saveWhisperFiles(whisperFiles);
    }
    
    /**
     * Start periodic cleanup of whisper files
     */
    private void startPeriodicCleanup() {
        // The first run comes after 2 minutes, then every 2 minutes. On the single thread a slow
        // run delays the next one rather than overlapping it.
        cleanupExecutor.scheduleAtFixedRate(
                this::performWhisperCleanup,
                CLEANUP_INTERVAL_MINUTES,
                CLEANUP_INTERVAL_MINUTES,
                TimeUnit.MINUTES
        );
        
        Log.d(TAG, "Started whisper cleanup (every " + CLEANUP_INTERVAL_MINUTES + " minutes)");
    }
    
    /**
     * Perform whisper file cleanup
     */
    private void performWhisperCleanup() {
        Set<String> whisperFiles = getWhisperFiles();
        Set<String> filesToRemove = new HashSet<>();
        long currentTime = System.currentTimeMillis();
        // 30 × 60 × 1000 = 1,800,000 ms.
        long maxAge = FILE_MAX_AGE_MINUTES * 60 * 1000; // Convert to milliseconds
        int cleanedCount = 0;
        
        for (String fileEntry : whisperFiles) {
            try {
                // Only entries that split into exactly two parts are examined; any other entry is
                // left in the set unchanged. A timestamp that fails to parse lands in the catch
                // and the entry is dropped.
                String[] parts = fileEntry.split(":");
                if (parts.length == 2) {
                    String filePath = parts[0];
                    long timestamp = Long.parseLong(parts[1]);
                    
                    // Check if file is too old and should be auto-deleted
                    if (currentTime - timestamp > maxAge) {
                        secureDeleteLocalFile(filePath);
                        filesToRemove.add(fileEntry);
                        cleanedCount++;
                        continue;
                    }
                    
                    // Check if file still exists
                    File file = new File(filePath);
                    if (!file.exists()) {
                        filesToRemove.add(fileEntry);
                    }
                }
                
            } catch (Exception e) {
                filesToRemove.add(fileEntry);
            }
        }
        
        // Remove invalid entries
        // Re-reads the current set under the lock and prunes it, so entries tracked by another
        // thread since the first read are kept.
        synchronized (this) {
            Set<String> currentFiles = getWhisperFiles();
            currentFiles.removeAll(filesToRemove);
            saveWhisperFiles(currentFiles);
        }
        
        // Clean up orphaned files
        cleanupWhisperDirectories();
        
        if (cleanedCount > 0) {
            Log.d(TAG, "Whisper cleanup: removed " + cleanedCount + " old files");
        }
    }
    
    /**
     * Clean up whisper audio directories
     */
    private void cleanupWhisperDirectories() {
        // Clean up external files directory
        File audioDir = new File(context.getExternalFilesDir(null), "audio");
        cleanupDirectory(audioDir);
        
        // Clean up any temp directories
        File tempDir = new File(context.getExternalFilesDir(null), "temp_audio");
        cleanupDirectory(tempDir);
        
        // Clean up cache directory (audio files)
        File cacheAudioDir = new File(context.getCacheDir(), "audio");
        cleanupDirectory(cacheAudioDir);
        
        // Clean up whisper-specific directory if exists
        File whisperDir = new File(context.getCacheDir(), "whisper");
        cleanupDirectory(whisperDir);
    }
    
    /**
     * Clean up a specific directory
     */
    private void cleanupDirectory(File directory) {
        // A missing directory is a no-op. listFiles returns null on an I/O error, which is also
        // treated as nothing to do.
        if (!directory.exists() || !directory.isDirectory()) return;
        
        File[] files = directory.listFiles();
        if (files == null) return;
        
        int deletedCount = 0;
        long currentTime = System.currentTimeMillis();
        long maxAge = FILE_MAX_AGE_MINUTES * 60 * 1000;
        
        for (File file : files) {
            // Only direct children are checked; subdirectories are not searched.
            if (file.isFile() && isWhisperAudioFile(file.getName())) {
                // Check file age
                if (currentTime - file.lastModified() > maxAge) {
                    secureDeleteLocalFile(file.getAbsolutePath());
                    deletedCount++;
                }
            }
        }
        
        if (deletedCount > 0) {
            Log.d(TAG, "Whisper directory cleanup: deleted " + deletedCount + " files from " + directory.getName());
        }
    }
    
    /**
     * Check if file is a whisper audio file
     */
    private boolean isWhisperAudioFile(String filename) {
        // Matches by audio extension, or by any name containing "audio", "message", "whisper" or
        // "temp", whatever the extension.
        String lower = filename.toLowerCase();
        return lower.endsWith(".mp3") || lower.endsWith(".wav") || lower.endsWith(".m4a") || 
               lower.endsWith(".aac") || lower.endsWith(".3gp") || lower.endsWith(".webm") ||
               lower.contains("audio") || lower.contains("message") || lower.contains("whisper") ||
               lower.contains("temp");
    }
    
    /**
     * Emergency whisper cleanup - delete all audio files
     */
    public void performEmergencyWhisperCleanup() {
        Log.d(TAG, "EMERGENCY WHISPER CLEANUP - Deleting all audio files");
        
        // Run on background thread
        cleanupExecutor.execute(() -> {
            // Clean external files directory
            File audioDir = new File(context.getExternalFilesDir(null), "audio");
            emergencyCleanDirectory(audioDir);
            
            File tempDir = new File(context.getExternalFilesDir(null), "temp_audio");
            emergencyCleanDirectory(tempDir);
            
            // Clean cache directory
            File cacheAudioDir = new File(context.getCacheDir(), "audio");
            emergencyCleanDirectory(cacheAudioDir);
            
            File whisperDir = new File(context.getCacheDir(), "whisper");
            emergencyCleanDirectory(whisperDir);
            
            // Clean audio files in the cache root
            emergencyCleanDirectory(context.getCacheDir());
            
            // Reset tracking
            prefs.edit().remove(KEY_WHISPER_FILES).apply();
            
            Log.d(TAG, "Emergency whisper cleanup completed");
        });
    }
    
    /**
     * Emergency clean directory (no age check)
     */
    private void emergencyCleanDirectory(File directory) {
        if (!directory.exists() || !directory.isDirectory()) return;
        
        File[] files = directory.listFiles();
        if (files == null) return;
        
        int deletedCount = 0;
        
        for (File file : files) {
            if (file.isFile() && isWhisperAudioFile(file.getName())) {
                secureDeleteLocalFile(file.getAbsolutePath());
                deletedCount++;
            }
        }
        
        if (deletedCount > 0) {
            Log.d(TAG, "Emergency cleanup: deleted " + deletedCount + " files from " + directory.getName());
        }
    }
    
    /**
     * Get tracked whisper files
     */
    private Set<String> getWhisperFiles() {
        // Returns a copy, because the set handed out by SharedPreferences must not be modified in
        // place. Callers may change the result freely before saving it.
        return new HashSet<>(prefs.getStringSet(KEY_WHISPER_FILES, new HashSet<>()));
    }
    
    /**
     * Save whisper files tracking
     */
    private void saveWhisperFiles(Set<String> whisperFiles) {
        prefs.edit().putStringSet(KEY_WHISPER_FILES, whisperFiles).apply();
    }
    
    /**
     * Get whisper statistics
     */
    public WhisperStats getWhisperStats() {
        boolean modeEnabled = isWhisperModeEnabled();
        Set<String> files = getWhisperFiles();
        
        return new WhisperStats(
                modeEnabled,
                modeEnabled ? "Whisper Mode Active - All messages auto-delete" : "Normal Mode - Use whisper button for private messages",
                files.size()
        );
    }
    
    /**
     * Clean shutdown
     */
    public void shutdown() {
        cleanupExecutor.shutdown();
        try {
            // Waits up to 5 seconds for queued deletions, then interrupts the rest, so some files
            // may stay on disk. The singleton keeps this executor afterwards, and it rejects any
            // new tasks.
            if (!cleanupExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                cleanupExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            cleanupExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * Whisper statistics class
     */
    public static class WhisperStats {
        /**
         * Snapshot values taken when getWhisperStats runs; they are not updated afterwards.
         */
        public final boolean modeEnabled;
        public final String status;
        public final int trackedFilesCount;
        
        public WhisperStats(boolean modeEnabled, String status, int trackedFilesCount) {
            this.modeEnabled = modeEnabled;
            this.status = status;
            this.trackedFilesCount = trackedFilesCount;
        }
    }
}
