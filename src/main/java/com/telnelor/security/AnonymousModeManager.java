package com.telnelor.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.security.SecureRandom;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Manages Anonymous Mode functionality
 * Generates random pseudonyms and rotates identities for enhanced anonymity
 * Purpose: Hide real user identity by regularly changing user_id
 */
public class AnonymousModeManager {
    private static final String TAG = "AnonymousMode";
    
    // SharedPreferences keys
    private static final String PREF_ANONYMOUS_ENABLED = "security_anonymous_enabled";
    private static final String PREF_CURRENT_PSEUDONYM = "anonymous_current_pseudonym";
    private static final String PREF_LAST_ROTATION = "anonymous_last_rotation";
    private static final String PREF_ORIGINAL_USER_ID = "anonymous_original_user_id";
    
    // Rotation frequency (2 hours)
    private static final long PSEUDONYM_ROTATION_HOURS = 2;
    private static final String ANONYMOUS_PREFIX = "anon";
    
    private final Context context;
    private final SharedPreferences prefs;
    private ScheduledExecutorService rotationExecutor;
    private final SecureRandom secureRandom;
    
    public AnonymousModeManager(Context context) {
        this.context = context;
        // Shares the "TelneLor" preferences file. Its "user_id" entry is overwritten with every
        // new pseudonym and put back from PREF_ORIGINAL_USER_ID on disable.
        this.prefs = context.getSharedPreferences("TelneLor", Context.MODE_PRIVATE);
        this.rotationExecutor = Executors.newSingleThreadScheduledExecutor();
        this.secureRandom = new SecureRandom();
        
        // Initialize rotation if anonymous mode is enabled
        if (isAnonymousModeEnabled()) {
            // The enabled flag persists, so a new instance resumes rotation. The first rotation is
            // timed from the stored last rotation, not from now.
            startPseudonymRotation();
        }
    }
    
    /**
     * Check if anonymous mode is enabled
     */
    public boolean isAnonymousModeEnabled() {
        return prefs.getBoolean(PREF_ANONYMOUS_ENABLED, false);
    }
    
    /**
     * Enable anonymous mode
     */
    public void enableAnonymousMode() {
        // Store original user ID unless it is already a pseudonym
        String originalUserId = prefs.contains("user_id") ? String.valueOf(prefs.getInt("user_id", -1)) : null;
        // An id that already starts with the prefix counts as a pseudonym and is not stored, so
        // enabling again keeps the first saved real id. This must run before a pseudonym is
        // generated, because generating one overwrites "user_id".
        if (originalUserId != null && !originalUserId.startsWith(ANONYMOUS_PREFIX)) {
            prefs.edit().putString(PREF_ORIGINAL_USER_ID, originalUserId).apply();
        }
        
        // Set before rotation starts. The scheduled task and rotatePseudonym re-read this flag and
        // do nothing while it is false.
        prefs.edit().putBoolean(PREF_ANONYMOUS_ENABLED, true).apply();
        
        // Generate initial pseudonym
        String newPseudonym = generateNewPseudonym();
        
        // Start rotation
        startPseudonymRotation();
        
        Log.d(TAG, "Anonymous mode enabled with pseudonym: " + newPseudonym);
    }
    
    /**
     * Disable anonymous mode and restore original user ID
     */
    public void disableAnonymousMode() {
        // Cleared first so that a rotation task already running sees the flag off and skips
        // writing a new pseudonym.
        prefs.edit().putBoolean(PREF_ANONYMOUS_ENABLED, false).apply();
        
        // Stop rotation
        stopPseudonymRotation();
        
        // Restore original user ID
        String originalUserId = prefs.getString(PREF_ORIGINAL_USER_ID, null);
        // With no saved original (there was no "user_id" at enable time, or it already had the
        // prefix), "user_id" keeps the last pseudonym.
        if (originalUserId != null) {
            prefs.edit().putInt("user_id", Integer.parseInt(originalUserId)).apply();
            Log.d(TAG, "Anonymous mode disabled, restored original user ID: " + originalUserId);
        }
        
        // Clear anonymous data
        prefs.edit()
                .remove(PREF_CURRENT_PSEUDONYM)
                .remove(PREF_LAST_ROTATION)
                .remove(PREF_ORIGINAL_USER_ID)
                .apply();
    }
    
    /**
     * Get current pseudonym (or original user ID if not anonymous)
     */
    public String getCurrentPseudonym() {
        if (!isAnonymousModeEnabled()) {
            return prefs.contains("user_id") ? String.valueOf(prefs.getInt("user_id", -1)) : "user_unknown";
        }
        
        String pseudonym = prefs.getString(PREF_CURRENT_PSEUDONYM, null);
        if (pseudonym == null) {
            // Lazy creation also overwrites "user_id" and resets the rotation time, so this read
            // can change stored state.
            pseudonym = generateNewPseudonym();
        }
        
        return pseudonym;
    }
    
    /**
     * Get the current active user ID (pseudonym if anonymous, regular if not)
     */
    public String getEffectiveUserId() {
        if (isAnonymousModeEnabled()) {
            return getCurrentPseudonym();
        } else {
            return prefs.contains("user_id") ? String.valueOf(prefs.getInt("user_id", -1)) : "user_unknown";
        }
    }
    
    /**
     * Generate a new random pseudonym
     */
    private String generateNewPseudonym() {
        // Pseudonym, rotation time and "user_id" go into one edit so they are applied together.
        String pseudonym = generateSecurePseudonym();
        
        // Store new pseudonym and update rotation time
        prefs.edit()
                .putString(PREF_CURRENT_PSEUDONYM, pseudonym)
                .putLong(PREF_LAST_ROTATION, System.currentTimeMillis())
                .putString("user_id", pseudonym) // Update active user ID
                .apply();
        
        Log.d(TAG, "Generated new pseudonym: " + pseudonym);
        return pseudonym;
    }
    
    /**
     * Generate a cryptographically secure pseudonym
     */
    private String generateSecurePseudonym() {
        // Generate random hex string
        byte[] randomBytes = new byte[8]; // 64 bits of randomness
        secureRandom.nextBytes(randomBytes);
        
        StringBuilder hex = new StringBuilder();
        for (byte b : randomBytes) {
            // For a byte argument "%02x" prints the unsigned value, so -1 gives "ff". The 8 bytes
            // always give exactly 16 hex digits.
            hex.append(String.format("%02x", b));
        }
        
        // Add timestamp component
        String timestampHex = Long.toHexString(System.currentTimeMillis() % 0xFFFFFF);
        
        // Format: anon_<random_hex>_<timestamp_hex>
        return ANONYMOUS_PREFIX + "_" + hex.toString() + "_" + timestampHex;
    }
    
    /**
     * Start automatic pseudonym rotation
     */
    private void startPseudonymRotation() {
        // Stopping uses shutdownNow, and a shut-down executor rejects new tasks, so restarting
        // needs a fresh executor.
        if (rotationExecutor.isShutdown()) {
            // Recreate the executor after a previous stop
            rotationExecutor = Executors.newSingleThreadScheduledExecutor();
        }
        
        long lastRotation = prefs.getLong(PREF_LAST_ROTATION, 0);
        long rotationIntervalMs = PSEUDONYM_ROTATION_HOURS * 60 * 60 * 1000; // Convert hours to milliseconds
        // With no stored rotation, lastRotation is 0, the elapsed time exceeds the interval, and
        // the delay clamps to 0, so rotation happens at once. Example: interval 7,200,000 ms and
        // last rotation 30 minutes ago give a delay of 5,400,000 ms (90 minutes).
        long timeSinceLastRotation = System.currentTimeMillis() - lastRotation;
        
        // Calculate delay until next rotation
        long delayUntilNextRotation = Math.max(0, rotationIntervalMs - timeSinceLastRotation);
        
        // Schedule first rotation
        rotationExecutor.schedule(() -> {
            // The mode may have been disabled while waiting. In that case neither a rotation nor
            // the repeating task is scheduled.
            if (isAnonymousModeEnabled()) {
                // The catch-up rotation runs first. The fixed-rate task then fires every 2 hours
                // after it, on the same executor.
                rotatePseudonym();
                
                // Schedule recurring rotation
                rotationExecutor.scheduleAtFixedRate(
                        this::rotatePseudonym,
                        PSEUDONYM_ROTATION_HOURS,
                        PSEUDONYM_ROTATION_HOURS,
                        TimeUnit.HOURS
                );
            }
        }, delayUntilNextRotation, TimeUnit.MILLISECONDS);
        
        Log.d(TAG, "Started pseudonym rotation (next rotation in " + (delayUntilNextRotation / 1000 / 60) + " minutes)");
    }
    
    /**
     * Rotate to a new pseudonym
     */
    private void rotatePseudonym() {
        if (!isAnonymousModeEnabled()) return;
        
        // Read before generating so the log shows the previous value.
        String oldPseudonym = getCurrentPseudonym();
        String newPseudonym = generateNewPseudonym();
        
        Log.d(TAG, "Rotated pseudonym: " + oldPseudonym + " -> " + newPseudonym);
        
        notifyPseudonymRotation(newPseudonym);
    }
    
    /**
     * Log the pseudonym rotation
     */
    private void notifyPseudonymRotation(String newPseudonym) {
        Log.d(TAG, "Pseudonym rotated for enhanced anonymity: " + newPseudonym);
    }
    
    /**
     * Stop automatic pseudonym rotation
     */
    private void stopPseudonymRotation() {
        // Cancels both the pending first rotation and the repeating one. The executor cannot be
        // reused afterwards.
        rotationExecutor.shutdownNow();
        Log.d(TAG, "Stopped pseudonym rotation");
    }
    
    /**
     * Force immediate pseudonym rotation (for manual trigger)
     */
    public void forceRotatePseudonym() {
        if (!isAnonymousModeEnabled()) return;
        
        rotatePseudonym();
        Log.d(TAG, "Forced pseudonym rotation");
    }
    
    /**
     * Get anonymous mode statistics
     */
    public AnonymousStats getAnonymousStats() {
        boolean enabled = isAnonymousModeEnabled();
        String currentPseudonym = enabled ? getCurrentPseudonym() : "N/A";
        // 0 means no rotation is recorded. Disabling removes the key, so a disabled manager
        // reports "Never".
        long lastRotation = prefs.getLong(PREF_LAST_ROTATION, 0);
        String lastRotationText = lastRotation > 0 ? 
                ((System.currentTimeMillis() - lastRotation) / 1000 / 60) + " minutes ago" : 
                "Never";
        
        String status = enabled ? "Active - Using pseudonym: " + currentPseudonym : "Disabled";
        
        return new AnonymousStats(enabled, status, lastRotationText, currentPseudonym);
    }
    
    /**
     * Shutdown anonymous mode manager
     */
    public void shutdown() {
        // Lets a running rotation finish for up to 5 seconds, then interrupts it. If this thread
        // is interrupted while waiting, its interrupt status is restored.
        rotationExecutor.shutdown();
        try {
            if (!rotationExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                rotationExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            rotationExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * Check if anonymous mode manager is active
     */
    public boolean isActive() {
        return prefs.getBoolean(PREF_ANONYMOUS_ENABLED, false);
    }

    /**
     * Data class for anonymous mode statistics
     */
    public static class AnonymousStats {
        /**
         * Immutable snapshot taken at the time of the call; it does not follow later rotations.
         */
        public final boolean enabled;
        public final String status;
        public final String lastRotation;
        public final String currentPseudonym;
        
        public AnonymousStats(boolean enabled, String status, String lastRotation, String currentPseudonym) {
            this.enabled = enabled;
            this.status = status;
            this.lastRotation = lastRotation;
            this.currentPseudonym = currentPseudonym;
        }
    }
}
