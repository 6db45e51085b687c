package com.telnelor.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages Ephemeral (self-destructing) Messages functionality
 * Features:
 * - Automatic deletion of decrypted audio files after playback
 * - Secure file deletion with overwriting
 * - Automatic cleanup of temporary audio files
 */
public class EphemeralMessageManager {
    private static final String TAG = "EphemeralMessages";
    
    // SharedPreferences keys
    private static final String PREF_EPHEMERAL_ENABLED = "whisper_ephemeral_messages_enabled";
    private static final String PREF_PLAYED_MESSAGES = "ephemeral_played_messages";
    private static final String PREF_TEMP_FILES = "ephemeral_temp_files";
    
    // Cleanup settings
    private static final long CLEANUP_INTERVAL_MINUTES = 5; // Clean up every 5 minutes
    private static final long FILE_MAX_AGE_HOURS = 2;       // Delete files older than 2 hours
    
    private final Context context;
    private final SharedPreferences prefs;
    private final ScheduledExecutorService cleanupExecutor;
    
    /**
     * The periodic cleanup is scheduled regardless of the enabled flag. Each run returns early
     * while the flag is off.
     */
    public EphemeralMessageManager(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("TelneLor", Context.MODE_PRIVATE);
        this.cleanupExecutor = Executors.newSingleThreadScheduledExecutor();
        
        // Start periodic cleanup
        startPeriodicCleanup();
    }
    
    /**
     * Check if ephemeral messages are enabled
     */
    public boolean isEphemeralMessagesEnabled() {
        return prefs.getBoolean(PREF_EPHEMERAL_ENABLED, false);
    }
    
    /**
     * Enable ephemeral messages
     */
    public void enableEphemeralMessages() {
        prefs.edit().putBoolean(PREF_EPHEMERAL_ENABLED, true).apply();
        
        Log.d(TAG, "Ephemeral messages enabled - messages will auto-delete after playback");
    }
    
    /**
     * Disable ephemeral messages
     */
    public void disableEphemeralMessages() {
        prefs.edit().putBoolean(PREF_EPHEMERAL_ENABLED, false).apply();
        
        Log.d(TAG, "Ephemeral messages disabled");
    }
    
    /**
     * Register a temporary audio file for automatic cleanup
     * @param filePath Path to the temporary audio file
     */
    public synchronized void registerTempFile(String filePath) {
        // Files created while disabled are never registered, so enabling later does not clean them
        // up through the registry.
        if (!isEphemeralMessagesEnabled()) return;
        
        try {
            // getTempFiles returns a copy because the set from getStringSet must not be modified
            // in place. Saving a new set makes the change persist.
            Set<String> tempFiles = getTempFiles();
            // Each entry is a JSON string with "path" and "created". Registering the same path at
            // different times yields separate entries.
            JSONObject fileEntry = new JSONObject();
            fileEntry.put("path", filePath);
            fileEntry.put("created", System.currentTimeMillis());
            
            tempFiles.add(fileEntry.toString());
            saveTempFiles(tempFiles);
            
            Log.d(TAG, "Registered temp file for ephemeral cleanup: " + filePath);
            
        } catch (JSONException e) {
            Log.e(TAG, "Error registering temp file", e);
        }
    }
    
    /**
     * Mark a message as played and schedule for deletion
     * @param messageId Unique identifier for the message
     * @param audioFilePath Path to the audio file
     */
    public void markMessageAsPlayed(String messageId, String audioFilePath) {
        // While disabled, the file is left on disk and the message is not recorded.
        if (!isEphemeralMessagesEnabled()) {
            Log.d(TAG, "Ephemeral messages disabled, not deleting: " + audioFilePath);
            return;
        }
        
        Log.d(TAG, "Message played - scheduling for ephemeral deletion: " + messageId);
        
        // Mark as played
        addPlayedMessage(messageId);
        
        // Delete the file in the background
        cleanupExecutor.execute(() -> {
            // Runs on the cleanup executor, so the deletion is serialized with periodic and
            // emergency cleanup and does not block the playback caller.
            secureDeleteFile(audioFilePath);
            Log.d(TAG, "Ephemeral message deleted: " + messageId);
        });
    }
    
    /**
     * Securely delete a file by overwriting it before deletion
     */
    private void secureDeleteFile(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            Log.d(TAG, "File already deleted: " + filePath);
            return;
        }
        
        try {
            // The size is read before overwriting because opening a FileOutputStream truncates the
            // file to zero length. Both passes use this saved size.
            long fileSize = file.length();
            
            // Overwrite file with zeros, then random data
            overwriteFileSecurely(file, fileSize);
            
            // Delete the file
            boolean deleted = file.delete();
            if (deleted) {
                Log.d(TAG, "Securely deleted ephemeral file: " + filePath + " (" + fileSize + " bytes)");
            } else {
                Log.w(TAG, "Failed to delete ephemeral file: " + filePath);
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Error securely deleting file: " + filePath, e);
        }
    }
    
    /**
     * Overwrite file contents with zeros and then random data for secure deletion
     */
    private void overwriteFileSecurely(File file, long originalSize) {
        // Any failure here is logged and swallowed, so secureDeleteFile still goes on to delete
        // the file.
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            byte[] zeros = new byte[1024];
            
            // Overwrite with zeros first
            for (long written = 0; written < originalSize; written += zeros.length) {
                // Writes in 1024-byte chunks, with a shorter last one. Example: 2500 bytes are
                // written as 1024, 1024 and 452.
                int toWrite = (int) Math.min(zeros.length, originalSize - written);
                fos.write(zeros, 0, toWrite);
            }
            fos.close();
            
            // Second pass with one block of random data, written repeatedly
            fos = new FileOutputStream(file);
            // One 1024-byte random block is generated and repeated over the whole length.
            byte[] randomData = new byte[1024];
            new Random().nextBytes(randomData);
            for (long written = 0; written < originalSize; written += randomData.length) {
                int toWrite = (int) Math.min(randomData.length, originalSize - written);
                fos.write(randomData, 0, toWrite);
            }
            fos.close();
            
            Log.d(TAG, "File securely overwritten before deletion");
            
        } catch (Exception e) {
            Log.e(TAG, "Error overwriting file securely", e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
    
    /**
     * Clean up old temporary files, or every registered one when all is set
     */
    private void cleanupOldTempFiles(boolean all) {
        // While disabled, registry entries are kept and no file is touched.
        if (!isEphemeralMessagesEnabled()) return;
        
        Set<String> tempFiles = getTempFiles();
        Set<String> filesToRemove = new HashSet<>();
        long currentTime = System.currentTimeMillis();
        // 2 hours = 7,200,000 ms.
        long maxAge = FILE_MAX_AGE_HOURS * 60 * 60 * 1000; // Convert hours to milliseconds
        
        int cleanedCount = 0;
        
        for (String fileEntryStr : tempFiles) {
            try {
                JSONObject fileEntry = new JSONObject(fileEntryStr);
                String filePath = fileEntry.getString("path");
                long created = fileEntry.getLong("created");
                
                // Check if file is too old or doesn't exist
                if (all || currentTime - created > maxAge) {
                    // File is too old (or every file is asked for), delete it
                    secureDeleteFile(filePath);
                    // The entry is dropped whatever secureDeleteFile achieved, since it returns no
                    // result.
                    filesToRemove.add(fileEntryStr);
                    cleanedCount++;
                } else {
                    // Check if file still exists
                    File file = new File(filePath);
                    // A younger entry whose file no longer exists is dropped without counting
                    // toward cleanedCount.
                    if (!file.exists()) {
                        filesToRemove.add(fileEntryStr);
                    }
                }
                
            } catch (JSONException e) {
                // Invalid entry, remove it
                filesToRemove.add(fileEntryStr);
            }
        }
        
        // Remove processed entries
        synchronized (this) {
            tempFiles = getTempFiles();
            tempFiles.removeAll(filesToRemove);
            // Written back on every run, even when nothing changed.
            saveTempFiles(tempFiles);
        }
        
        if (cleanedCount > 0) {
            Log.d(TAG, "Ephemeral cleanup: removed " + cleanedCount + " old files");
        }
    }
    
    /**
     * Start periodic cleanup task
     */
    private void startPeriodicCleanup() {
        // First run after 5 minutes, then every 5. A run that takes longer delays the next one
        // rather than overlapping it.
        cleanupExecutor.scheduleAtFixedRate(
                () -> cleanupOldTempFiles(false),
                CLEANUP_INTERVAL_MINUTES,
                CLEANUP_INTERVAL_MINUTES,
                TimeUnit.MINUTES
        );
        
        Log.d(TAG, "Started periodic ephemeral cleanup (every " + CLEANUP_INTERVAL_MINUTES + " minutes)");
    }
    
    /**
     * Emergency cleanup - delete all temporary audio files immediately
     */
    public void performEmergencyCleanup() {
        if (!isEphemeralMessagesEnabled()) return;
        
        Log.d(TAG, "Performing emergency ephemeral cleanup");
        
        // Queued behind pending deletions on the same single-thread executor, so it runs after
        // them. The final registry pass deletes every registered file, whatever its age.
        cleanupExecutor.execute(() -> {
            // Clean up all known directories with audio files
            File audioDir = new File(context.getExternalFilesDir(null), "audio");
            // Each directory is scanned only at its top level. Only files whose names pass
            // isAudioFile are deleted.
            if (audioDir.exists()) {
                cleanupDirectory(audioDir);
            }
            
            File tempDir = new File(context.getExternalFilesDir(null), "temp_audio");
            if (tempDir.exists()) {
                cleanupDirectory(tempDir);
            }
            
            // Also clean cache directory
            File cacheAudioDir = new File(context.getCacheDir(), "audio");
            if (cacheAudioDir.exists()) {
                cleanupDirectory(cacheAudioDir);
            }
            
            // Clean cache directory itself
            cleanupDirectory(context.getCacheDir());
            
            // Clean registered temp files
            cleanupOldTempFiles(true);
            
            Log.d(TAG, "Emergency ephemeral cleanup completed");
        });
    }
    
    /**
     * Clean up all audio-related files in a directory
     */
    private void cleanupDirectory(File directory) {
        // Missing paths and plain files are ignored. listFiles returns null on an I/O error, which
        // is checked next.
        if (!directory.exists() || !directory.isDirectory()) return;
        
        File[] files = directory.listFiles();
        if (files == null) return;
        
        int deletedCount = 0;
        for (File file : files) {
            if (file.isFile()) {
                // Only delete audio-related files
                String fileName = file.getName().toLowerCase();
                // The name is lowercased first, so extensions match in any letter case.
                if (isAudioFile(fileName)) {
                    secureDeleteFile(file.getAbsolutePath());
                    deletedCount++;
                }
            }
        }
        
        if (deletedCount > 0) {
            Log.d(TAG, "Emergency cleanup: deleted " + deletedCount + " files from " + directory.getName());
        }
    }
    
    /**
     * Check if file is an audio file based on extension or name pattern
     */
    private boolean isAudioFile(String fileName) {
        // Expects a lowercased name. The substring checks match anywhere in the name, so
        // "message_log.txt" also qualifies.
        return fileName.endsWith(".mp3") || 
               fileName.endsWith(".wav") || 
               fileName.endsWith(".m4a") || 
               fileName.endsWith(".aac") ||
               fileName.contains("audio") ||
               fileName.contains("message") ||
               fileName.contains("encrypted") ||
               fileName.contains("decrypted");
    }
    
    /**
     * Track played message for statistics
     */
    private void addPlayedMessage(String messageId) {
        Set<String> playedMessages = getPlayedMessages();
        playedMessages.add(messageId + ":" + System.currentTimeMillis());
        
        // Keep only messages from last 24 hours
        long cutoffTime = System.currentTimeMillis() - (24 * 60 * 60 * 1000);
        // Keeps entries from the last 24 hours (86,400,000 ms). Pruning only happens when a
        // message is played, so the stats count can include older entries until then.
        playedMessages.removeIf(entry -> {
            try {
                // The timestamp is read from index 1 of the split. An id containing ':' puts part
                // of the id there, and if that part does not parse, the entry is removed as
                // invalid.
                String[] parts = entry.split(":");
                long timestamp = Long.parseLong(parts[1]);
                return timestamp < cutoffTime;
            } catch (Exception e) {
                return true; // Remove invalid entries
            }
        });
        
        savePlayedMessages(playedMessages);
    }
    
    /**
     * Get set of played messages
     */
    private Set<String> getPlayedMessages() {
        return new HashSet<>(prefs.getStringSet(PREF_PLAYED_MESSAGES, new HashSet<>()));
    }
    
    /**
     * Save played messages set
     */
    private void savePlayedMessages(Set<String> playedMessages) {
        prefs.edit().putStringSet(PREF_PLAYED_MESSAGES, playedMessages).apply();
    }
    
    /**
     * Get set of temp files registry
     */
    private Set<String> getTempFiles() {
        return new HashSet<>(prefs.getStringSet(PREF_TEMP_FILES, new HashSet<>()));
    }
    
    /**
     * Save temp files registry
     */
    private void saveTempFiles(Set<String> tempFiles) {
        prefs.edit().putStringSet(PREF_TEMP_FILES, tempFiles).apply();
    }
    
    /**
     * Get ephemeral message statistics
     */
    public EphemeralStats getEphemeralStats() {
        boolean enabled = isEphemeralMessagesEnabled();
        Set<String> playedMessages = getPlayedMessages();
        Set<String> tempFiles = getTempFiles();
        
        return new EphemeralStats(
                enabled,
                enabled ? "Active - Messages auto-delete after playback" : "Disabled",
                playedMessages.size(),
                tempFiles.size()
        );
    }
    
    /**
     * Shutdown ephemeral message manager
     */
    public void shutdown() {
        // Periodic cleanup stops at shutdown. Deletions already queued still run, for up to 5
        // seconds before being interrupted.
        cleanupExecutor.shutdown();
        try {
            if (!cleanupExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                cleanupExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            cleanupExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * Data class for ephemeral message statistics
     */
    public static class EphemeralStats {
        /**
         * Counts are the sizes of the stored sets when the stats were built.
         */
        public final boolean enabled;
        public final String status;
        public final int playedMessagesCount;
        public final int tempFilesCount;
        
        public EphemeralStats(boolean enabled, String status, int playedMessagesCount, int tempFilesCount) {
            this.enabled = enabled;
            this.status = status;
            this.playedMessagesCount = playedMessagesCount;
            this.tempFilesCount = tempFilesCount;
        }
    }
}
