package com.telnelor.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Manages Whisper Metadata Protection functionality
 * Features:
 * - Random message delays to prevent timing analysis
 * - Dummy traffic generation to mask real communication patterns
 * - Message batching to hide individual message timing
 */
public class MetadataProtectionManager {
    private static final String TAG = "MetadataProtection";
    
    // SharedPreferences keys
    private static final String PREF_METADATA_PROTECTION_ENABLED = "whisper_metadata_protection_enabled";
    
    // Timing configuration
    private static final int MIN_DELAY_MS = 2000;  // Minimum 2 second delay
    private static final int MAX_DELAY_MS = 15000; // Maximum 15 second delay
    private static final int DUMMY_TRAFFIC_INTERVAL_MIN = 5;  // 5-30 minutes
    private static final int DUMMY_TRAFFIC_INTERVAL_MAX = 30; // between dummy requests
    
    private final Context context;
    private final SharedPreferences prefs;
    private ScheduledExecutorService dummyTrafficExecutor;
    private final Random random;
    
    public MetadataProtectionManager(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("TelneLor", Context.MODE_PRIVATE);
        this.dummyTrafficExecutor = Executors.newSingleThreadScheduledExecutor();
        this.random = new Random();
        
        // Start dummy traffic if metadata protection is enabled
        if (isMetadataProtectionEnabled()) {
            // The flag persists, so a new instance restarts dummy traffic on its own.
            startDummyTrafficGeneration();
        }
    }
    
    /**
     * Check if metadata protection is enabled
     */
    public boolean isMetadataProtectionEnabled() {
        return prefs.getBoolean(PREF_METADATA_PROTECTION_ENABLED, false);
    }
    
    /**
     * Enable metadata protection
     */
    public void enableMetadataProtection() {
        boolean wasEnabled = isMetadataProtectionEnabled();
        prefs.edit().putBoolean(PREF_METADATA_PROTECTION_ENABLED, true).apply();

        // Start dummy traffic generation
        if (!wasEnabled || dummyTrafficExecutor.isShutdown()) {
            startDummyTrafficGeneration();
        }

        Log.d(TAG, "Metadata protection enabled");
    }
    
    /**
     * Disable metadata protection
     */
    public void disableMetadataProtection() {
        prefs.edit().putBoolean(PREF_METADATA_PROTECTION_ENABLED, false).apply();

        // Stop dummy traffic generation
        stopDummyTrafficGeneration();

        Log.d(TAG, "Metadata protection disabled");
    }
    
    /**
     * Add random delay before running the callback
     */
    public void addRandomDelay(Runnable afterDelayCallback) {
        // When disabled, the callback runs on the caller's thread. When enabled, it runs on a new
        // thread after the delay, so callers must not assume which thread.
        if (!isMetadataProtectionEnabled()) {
            // No protection needed, send immediately
            afterDelayCallback.run();
            return;
        }
        
        // Generate random delay between MIN_DELAY_MS and MAX_DELAY_MS
        int delayMs = MIN_DELAY_MS + 
                random.nextInt(MAX_DELAY_MS - MIN_DELAY_MS);
        
        // The delay is 2000 + nextInt(13000), giving 2000 to 14999 ms, since the upper bound is
        // exclusive.
        Log.d(TAG, "Adding metadata protection delay: " + delayMs + "ms");
        
        // Use background thread for delay
        new Thread(() -> {
            // A new thread is started per call. Disabling or shutdown does not cancel the delay.
            try {
                Thread.sleep(delayMs);
                afterDelayCallback.run();
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the callback still runs, so the message is
                // not dropped.
                Thread.currentThread().interrupt();
                // If interrupted, send immediately
                afterDelayCallback.run();
            }
        }).start();
    }
    
    /**
     * Start generating dummy traffic to mask real communication patterns
     */
    private synchronized void startDummyTrafficGeneration() {
        // Stopping uses shutdownNow, and a shut-down executor rejects new tasks, so restarting
        // needs a fresh executor.
        if (dummyTrafficExecutor.isShutdown()) {
            // Recreate the executor after a previous stop
            dummyTrafficExecutor = Executors.newSingleThreadScheduledExecutor();
        }
        
        // Schedule first dummy request in 1-5 minutes (random)
        int initialDelay = 1 + random.nextInt(5);
        // 1 + nextInt(5) places the first request 1 to 5 minutes out.
        scheduleNextDummyTraffic(initialDelay);
        
        Log.d(TAG, "Started dummy traffic generation for metadata protection");
    }
    
    /**
     * Schedule the next dummy traffic request
     */
    private void scheduleNextDummyTraffic(int delayMinutes) {
        ScheduledExecutorService executor = dummyTrafficExecutor;
        executor.schedule(() -> {
            // Each run schedules the next, forming a chain. If the flag is off when a run fires,
            // nothing further is scheduled, and only enabling again starts a new chain.
            if (isMetadataProtectionEnabled()) {
                generateDummyTraffic();
                
                // Schedule next dummy traffic
                int nextDelay = DUMMY_TRAFFIC_INTERVAL_MIN + 
                        random.nextInt(DUMMY_TRAFFIC_INTERVAL_MAX - DUMMY_TRAFFIC_INTERVAL_MIN);
                // 5 + nextInt(25) gives 5 to 29 minutes between runs.
                synchronized (this) {
                    if (executor == dummyTrafficExecutor && !executor.isShutdown()) {
                        scheduleNextDummyTraffic(nextDelay);
                    }
                }
            }
        }, delayMinutes, TimeUnit.MINUTES);
    }
    
    /**
     * Generate dummy traffic to confuse metadata analysis
     */
    private void generateDummyTraffic() {
        // Requests run on their own thread so the executor is not held by network calls and
        // sleeps. shutdownNow on the executor does not interrupt this thread.
        new Thread(() -> {
            try {
                Log.d(TAG, "Generating dummy traffic for metadata protection");

                // Generate some fake API calls that look like real message activity
                String baseUrl = prefs.getString("server_url", "https://talk.example");

                // Create a few different types of dummy requests
                int numRequests = 1 + random.nextInt(3); // 1-3 requests

                // 1 + nextInt(3) gives 1 to 3 requests, each followed by a 1000 to 5999 ms pause,
                // the last one included.
                for (int i = 0; i < numRequests; i++) {
                    generateDummyRequest(baseUrl);

                    // Small delay between requests
                    int requestDelay = 1000 + random.nextInt(5000); // 1-6 seconds
                    Thread.sleep(requestDelay);
                }

                Log.d(TAG, "Generated " + numRequests + " dummy requests");

            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                Log.w(TAG, "Error generating dummy traffic: " + e.getMessage());
            }
        }).start();
    }
    
    /**
     * Generate an individual dummy request
     */
    private void generateDummyRequest(String baseUrl) {
        // All failures, including a bad stored server URL, are logged at debug level and ignored.
        try {
            // A new client is built per request, with 10 second connect and read timeouts.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .build();
            
            // Pick a random dummy endpoint
            String[] dummyEndpoints = {
                "/api/heartbeat",
                "/api/user/status", 
                "/api/notifications/check",
                "/api/config/version",
                "/api/ping"
            };
            
            String endpoint = dummyEndpoints[random.nextInt(dummyEndpoints.length)];
            
            Request request = new Request.Builder()
                    .url(baseUrl + endpoint)
                    .header("User-Agent", "TelneLor/3.298")
                    .get()
                    .build();
            
            // try-with-resources closes the response so its connection is released. Only the
            // status code is used.
            try (Response response = client.newCall(request).execute()) {
                // The response is only logged - this is just to generate traffic
                Log.d(TAG, "Dummy request: " + endpoint + " -> " + response.code());
            }
            
        } catch (Exception e) {
            // Ignore errors - dummy traffic failures are expected
            Log.d(TAG, "Dummy request failed (normal): " + e.getMessage());
        }
    }
    
    /**
     * Stop dummy traffic generation
     */
    private synchronized void stopDummyTrafficGeneration() {
        dummyTrafficExecutor.shutdownNow();
        Log.d(TAG, "Stopped dummy traffic generation");
    }
    
    /**
     * Randomly decide whether a message should be batched
     */
    public boolean shouldBatchMessage() {
        // Always false while disabled; otherwise true for about one call in five.
        return isMetadataProtectionEnabled() && random.nextFloat() < 0.2f; // 20% chance to batch
    }

    /**
     * Get metadata protection statistics
     */
    public MetadataStats getMetadataStats() {
        boolean enabled = isMetadataProtectionEnabled();
        
        return new MetadataStats(
                enabled,
                enabled ? "Active - Hiding communication patterns" : "Disabled",
                enabled ? "Random delays and dummy traffic active" : "No protection"
        );
    }
    
    /**
     * Shutdown metadata protection manager
     */
    public void shutdown() {
        // Waits up to 5 seconds, then cancels any pending dummy run. Threads already started by
        // generateDummyTraffic or addRandomDelay are not stopped.
        dummyTrafficExecutor.shutdown();
        try {
            if (!dummyTrafficExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                dummyTrafficExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            dummyTrafficExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * Check if metadata protection is active
     */
    public boolean isActive() {
        return prefs.getBoolean(PREF_METADATA_PROTECTION_ENABLED, false);
    }

    /**
     * Data class for metadata protection statistics
     */
    public static class MetadataStats {
        /**
         * Immutable snapshot of the flag and its display texts at the time of the call.
         */
        public final boolean enabled;
        public final String status;
        public final String details;
        
        public MetadataStats(boolean enabled, String status, String details) {
            this.enabled = enabled;
            this.status = status;
            this.details = details;
        }
    }
}
