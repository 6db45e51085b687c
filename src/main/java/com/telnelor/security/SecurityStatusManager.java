/*
 * Keeps a status and detail text for each of four security features, derived from boolean entries
 * in the "TelneLor" preferences file and, for metadata protection, also from the manager's
 * isActive answer. checkAllSecurityFeatures runs the four checks one after another on a single
 * background thread. Each check passes its result to updateFeatureStatus, which stores it in a
 * concurrent map and, when the status differs from the stored one, posts a listener callback to
 * the main thread. startPeriodicStatusCheck repeats the pass every 10 seconds under a token that
 * stopPeriodicCheck and shutdown remove, and the getters and health data read the map from any
 * thread.
 */
package com.telnelor.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.telnelor.crypto.SignalProtocolManager;
import com.telnelor.utils.SecurityLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Manages real-time security status monitoring and provides status change callbacks
 * for the Whisper Protocol security features.
 */
public class SecurityStatusManager {
    
    private static final String TAG = "SecurityStatusManager";
    
    /**
     * Each constant has its own check method, and getPreferenceKeyForFeature maps it to the
     * preference key that check reads.
     */
    public enum SecurityFeature {
        WHISPER_RSA_MODE,
        WHISPER_SIGNAL_MODE, 
        WHISPER_EPHEMERAL_MESSAGES,
        WHISPER_METADATA_PROTECTION
    }
    
    public enum FeatureStatus {
        DISABLED,    // Feature is disabled in settings
        ENABLED,     // Feature is enabled but not active
        ACTIVE,      // Feature is actively running
        ERROR        // Feature has an error
    }
    
    /**
     * Both callbacks are delivered on the main thread through mainHandler, never on the executor
     * thread that computed the status.
     */
    public interface SecurityStatusListener {
        void onSecurityStatusChanged(SecurityFeature feature, FeatureStatus status, String details);
        void onAllStatusesUpdated();
    }
    
    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Written from the executor thread and read by callers on other threads, hence the concurrent
     * map; entries are seeded in the constructor and only ever replaced, never removed.
     */
    private final Map<SecurityFeature, SecurityFeatureInfo> featureStatuses = new ConcurrentHashMap<>();
    /**
     * Read when a posted callback runs, not when it is queued, so a listener set after a pass
     * starts still receives that pass's notifications; while null, changes are logged and dropped.
     */
    private SecurityStatusListener statusListener;
    
    private SignalProtocolManager signalProtocolManager;
    private MetadataProtectionManager metadataProtectionManager;
    
    /**
     * The single thread runs passes one after another, so two overlapping checkAllSecurityFeatures
     * calls never interleave their read-compare-put steps in updateFeatureStatus.
     */
    private final ExecutorService testExecutor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Tags every periodic runnable so removeCallbacksAndMessages can cancel them without touching
     * other posts on the shared main-looper handler.
     */
    private final Object periodicCheckToken = new Object();
    
    /**
     * Immutable pair; updates replace the map entry with a new instance instead of changing
     * fields, so a reference a caller holds keeps its values.
     */
    public static class SecurityFeatureInfo {
        public final FeatureStatus status;
        public final String details;
        
        public SecurityFeatureInfo(FeatureStatus status, String details) {
            this.status = status;
            this.details = details;
        }
    }
    
    public SecurityStatusManager(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("TelneLor", Context.MODE_PRIVATE);
        
        // Initialize managers
        this.signalProtocolManager = new SignalProtocolManager(context);
        this.metadataProtectionManager = new MetadataProtectionManager(context);
        
        // Initialize all features as DISABLED
        for (SecurityFeature feature : SecurityFeature.values()) {
            // Seeding DISABLED means the first pass notifies only for features that come out as
            // something else; for example, a feature whose preference is false stays DISABLED and
            // triggers no callback, while an enabled one moves DISABLED to ACTIVE and does.
            featureStatuses.put(feature, new SecurityFeatureInfo(FeatureStatus.DISABLED, "Feature is disabled"));
        }
        
        Log.d(TAG, "Whisper Protocol SecurityStatusManager initialized");
    }
    
    public void setStatusListener(SecurityStatusListener listener) {
        this.statusListener = listener;
    }
    
    public void startPeriodicStatusCheck() {
        // Check status every 10 seconds
        mainHandler.postAtTime(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread but only queues work on the executor, so the 10-second
                // cadence does not wait for a pass to finish.
                checkAllSecurityFeatures();
                // Reposts the same runnable 10,000 ms of uptime later with the token, which keeps
                // the chain cancellable; the first run was posted at the current uptime, so it
                // runs as soon as the looper reaches it.
                mainHandler.postAtTime(this, periodicCheckToken, SystemClock.uptimeMillis() + 10000);
            }
        }, periodicCheckToken, SystemClock.uptimeMillis());
    }
    
    public void checkAllSecurityFeatures() {
        // Returns at once; all preference reads and map writes happen on testExecutor.
        testExecutor.execute(() -> {
            Log.d(TAG, "Checking all Whisper Protocol features");
            
            // Check Whisper Protocol components
            checkWhisperRSAMode();
            // The signal check reads the ephemeral and metadata preferences itself rather than
            // their stored statuses, so the order of these four calls does not change any result.
            checkWhisperSignalMode();
            checkWhisperEphemeralMessages();
            checkWhisperMetadataProtection();
            
            // Posted by the executor after all four updates, so it is queued behind the
            // per-feature callbacks this pass posted and arrives after them.
            mainHandler.post(() -> {
                if (statusListener != null) {
                    statusListener.onAllStatusesUpdated();
                }
            });
        });
    }
    
    private void checkWhisperRSAMode() {
        // Check RSA mode preference
        boolean whisperRSAEnabled = prefs.getBoolean("whisper_rsa_enabled", false);
        
        FeatureStatus status;
        String details;
        
        // The result depends only on the preference: true gives ACTIVE, false gives DISABLED, and
        // no manager is consulted.
        if (whisperRSAEnabled) {
            // For Whisper Protocol, if enabled, it's active
            status = FeatureStatus.ACTIVE;
            details = "Whisper RSA Mode is active";
        } else {
            status = FeatureStatus.DISABLED;
            details = "Whisper RSA Mode is disabled";
        }
        
        updateFeatureStatus(SecurityFeature.WHISPER_RSA_MODE, status, details);
        
        Log.d(TAG, "Whisper RSA Mode status: " + status + " - " + details);
        SecurityLogger.logSecurityEvent(context, "WHISPER_CHECK", "RSA_MODE_STATUS", status.toString(), 
                                      "Status: " + status + ", Details: " + details);
    }
    
    private void checkWhisperSignalMode() {
        boolean whisperSignalEnabled = prefs.getBoolean("whisper_signal_enabled", false);
        
        FeatureStatus status = FeatureStatus.DISABLED;
        String details = "Whisper Signal Mode is disabled";
        
        // Becomes ACTIVE only when this preference and both the ephemeral and metadata preferences
        // are true; for example, signal true, ephemeral true, metadata false gives ERROR with
        // details "(Ephemeral: true, Metadata: false)".
        if (whisperSignalEnabled) {
            try {
                // For Whisper Mode, if enabled, it should be active
                // Signal Protocol + Ephemeral + Metadata Protection should all be working
                if (signalProtocolManager != null) {
                    boolean hasEphemeral = prefs.getBoolean("whisper_ephemeral_messages_enabled", false);
                    boolean hasMetadataProtection = prefs.getBoolean("whisper_metadata_protection_enabled", false);
                    
                    if (hasEphemeral && hasMetadataProtection) {
                        status = FeatureStatus.ACTIVE;
                        details = "Whisper Signal Mode is active (Signal + Ephemeral + Metadata)";
                    } else {
                        status = FeatureStatus.ERROR;
                        details = "Whisper Signal Mode enabled but missing components (Ephemeral: " + hasEphemeral + ", Metadata: " + hasMetadataProtection + ")";
                    }
                    
                    Log.d(TAG, "Whisper Signal Mode: " + status);
                } else {
                    status = FeatureStatus.ERROR;
                    details = "Whisper Signal Mode enabled but manager not initialized";
                    Log.e(TAG, "Whisper Signal Mode: ERROR - manager not initialized");
                }
                
            } catch (Exception e) {
                // Any exception raised during these reads is turned into ERROR carrying its
                // message, so a pass still reaches updateFeatureStatus instead of stopping the
                // remaining checks.
                status = FeatureStatus.ERROR;
                details = "Whisper Signal Mode error: " + e.getMessage();
                Log.e(TAG, "Error checking Whisper Signal Mode status", e);
            }
        }
        
        updateFeatureStatus(SecurityFeature.WHISPER_SIGNAL_MODE, status, details);
        SecurityLogger.logSecurityEvent(context, "WHISPER_CHECK", "SIGNAL_MODE_STATUS", 
                                      status.toString(), "Status: " + status + ", Details: " + details);
    }
    
    private void checkWhisperEphemeralMessages() {
        boolean ephemeralEnabled = prefs.getBoolean("whisper_ephemeral_messages_enabled", false);
        
        // For Whisper Protocol, if enabled, it's active
        FeatureStatus status;
        String details;
        
        if (ephemeralEnabled) {
            status = FeatureStatus.ACTIVE;
            details = "Whisper Ephemeral Messages are active";
        } else {
            status = FeatureStatus.DISABLED;
            details = "Whisper Ephemeral Messages are disabled";
        }
        
        updateFeatureStatus(SecurityFeature.WHISPER_EPHEMERAL_MESSAGES, status, details);
        Log.d(TAG, "Whisper Ephemeral Messages status: " + status + " - " + details);
        SecurityLogger.logSecurityEvent(context, "WHISPER_CHECK", "EPHEMERAL_STATUS", 
                                      status.toString(), "Status: " + status + ", Details: " + details);
    }
    
    private void checkWhisperMetadataProtection() {
        boolean metadataProtectionEnabled = prefs.getBoolean("whisper_metadata_protection_enabled", false);
        
        FeatureStatus status = FeatureStatus.DISABLED;
        String details = "Whisper Metadata Protection is disabled";
        
        // When the preference is false the manager is not asked; when it is true, ACTIVE needs a
        // non-null manager reporting isActive, and anything else gives ERROR.
        if (metadataProtectionEnabled) {
            if (metadataProtectionManager != null && metadataProtectionManager.isActive()) {
                status = FeatureStatus.ACTIVE;
                details = "Whisper Metadata Protection is active";
                Log.d(TAG, "Whisper Metadata Protection: ACTIVE");
            } else {
                status = FeatureStatus.ERROR;
                details = "Whisper Metadata Protection enabled but not active";
                Log.d(TAG, "Whisper Metadata Protection: ERROR");
            }
        }
        
        updateFeatureStatus(SecurityFeature.WHISPER_METADATA_PROTECTION, status, details);
        SecurityLogger.logSecurityEvent(context, "WHISPER_CHECK", "METADATA_STATUS", 
                                      status.toString(), "Status: " + status + ", Details: " + details);
    }
    
    /**
     * Stores the entry on every call but notifies only when the status changes. A change in
     * details alone sends no callback, yet STATUS_CHANGE is logged on every call.
     */
    private void updateFeatureStatus(SecurityFeature feature, FeatureStatus status, String details) {
        SecurityFeatureInfo previousInfo = featureStatuses.get(feature);
        FeatureStatus previousStatus = previousInfo != null ? previousInfo.status : null;
        
        Log.d(TAG, "Updating " + feature + " status: " + previousStatus + " -> " + status);
        SecurityLogger.logSecurityEvent(context, "STATUS_CHANGE", feature.name(), status.name(), 
                                      "Previous: " + (previousStatus != null ? previousStatus.name() : "null") + ", Details: " + details);
        
        SecurityFeatureInfo newInfo = new SecurityFeatureInfo(status, details);
        featureStatuses.put(feature, newInfo);
        
        // The map entry was already replaced above whether or not this branch runs, so getters see
        // the new details even when no callback is sent.
        if (previousStatus != status) {
            
            // Notify listener on main thread
            mainHandler.post(() -> {
                Log.d(TAG, "Notifying listener of " + feature + " status change to " + status);
                SecurityLogger.logSecurityEvent(context, "UI_UPDATE", feature.name(), status.name(), 
                                              "Notifying UI listener: " + details);
                if (statusListener != null) {
                    statusListener.onSecurityStatusChanged(feature, status, details);
                } else {
                    Log.w(TAG, "Status listener is null! Cannot notify of status change");
                    SecurityLogger.logSecurityEvent(context, "ERROR", "STATUS_LISTENER", "NULL", 
                                                  "Status listener is null for " + feature);
                }
            });
        } else {
            Log.d(TAG, "Status unchanged for " + feature + ": " + status);
        }
    }
    
    public SecurityFeatureInfo getFeatureInfo(SecurityFeature feature) {
        // Creates the fallback object on every call; it is returned only when the map has no entry
        // for the key.
        return featureStatuses.getOrDefault(feature, 
            new SecurityFeatureInfo(FeatureStatus.DISABLED, "Feature not found"));
    }
    
    public FeatureStatus getFeatureStatus(SecurityFeature feature) {
        SecurityFeatureInfo info = featureStatuses.get(feature);
        return info != null ? info.status : FeatureStatus.DISABLED;
    }
    
    /**
     * Only ACTIVE counts; ERROR and ENABLED entries do not make this true.
     */
    public boolean hasActiveSecurityFeatures() {
        for (SecurityFeatureInfo info : featureStatuses.values()) {
            if (info.status == FeatureStatus.ACTIVE) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Counts ACTIVE entries, so the result ranges from 0 to the number of features, 4.
     */
    public int getActiveFeatureCount() {
        int count = 0;
        for (SecurityFeatureInfo info : featureStatuses.values()) {
            if (info.status == FeatureStatus.ACTIVE) {
                count++;
            }
        }
        return count;
    }
    
    public Map<SecurityFeature, SecurityFeatureInfo> getAllFeatureStatuses() {
        // Copy taken at call time; later updates do not appear in it, and its values are the same
        // immutable info objects the manager stored.
        return new HashMap<>(featureStatuses);
    }
    
    /**
     * Produces one nested map per feature, keyed by the lowercased enum name, for example
     * "whisper_rsa_mode" with status, details, preference_key and enabled_in_settings, plus three
     * summary entries. The per-feature loop, the active count and the any-active flag each make
     * their own pass over the map.
     */
    public Map<String, Object> getHealthCheckData() {
        Map<String, Object> healthData = new HashMap<>();
        
        for (Map.Entry<SecurityFeature, SecurityFeatureInfo> entry : featureStatuses.entrySet()) {
            SecurityFeature feature = entry.getKey();
            SecurityFeatureInfo info = entry.getValue();
            
            Map<String, Object> featureData = new HashMap<>();
            featureData.put("status", info.status.name());
            featureData.put("details", info.details);
            featureData.put("preference_key", getPreferenceKeyForFeature(feature));
            // Read from preferences at call time, while status comes from the last check, so the
            // two can differ until the next pass runs.
            featureData.put("enabled_in_settings", prefs.getBoolean(getPreferenceKeyForFeature(feature), false));
            
            healthData.put(feature.name().toLowerCase(), featureData);
        }
        
        healthData.put("total_active_features", getActiveFeatureCount());
        healthData.put("has_active_security", hasActiveSecurityFeatures());
        healthData.put("timestamp", System.currentTimeMillis());
        
        return healthData;
    }
    
    /**
     * These strings must match the keys the check methods read; a new constant without a case here
     * reports "unknown" as its key and false for enabled_in_settings.
     */
    private String getPreferenceKeyForFeature(SecurityFeature feature) {
        switch (feature) {
            case WHISPER_RSA_MODE:
                return "whisper_rsa_enabled";
                
            case WHISPER_SIGNAL_MODE:
                return "whisper_signal_enabled";
                
            case WHISPER_EPHEMERAL_MESSAGES:
                return "whisper_ephemeral_messages_enabled";
                
            case WHISPER_METADATA_PROTECTION:
                return "whisper_metadata_protection_enabled";
                
            default:
                return "unknown";
        }
    }
    
    /**
     * Runs one extra pass and leaves the periodic schedule unchanged.
     */
    public void forceRefresh() {
        checkAllSecurityFeatures();
    }
    
    public void stopPeriodicCheck() {
        // Removes only the pending periodic check runnables. Queued listener notifications still run.
        mainHandler.removeCallbacksAndMessages(periodicCheckToken);
    }
    
    public void shutdown() {
        // Stopping the periodic chain first prevents a later main-thread run from submitting to
        // the executor after it has been shut down; a pass already queued still completes and its
        // callbacks still post.
        stopPeriodicCheck();
        testExecutor.shutdown();
    }
}
