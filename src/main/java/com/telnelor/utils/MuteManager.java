package com.telnelor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton holding the mute flag, which survives restarts through SharedPreferences, and an
 * in-memory queue of messages that arrived while muted. The queue is lost when the process dies.
 */
public class MuteManager {
    private static final String TAG = "MuteManager";
    private static final String PREFS_NAME = "mute_preferences";
    private static final String KEY_MUTE_ENABLED = "mute_incoming_enabled";
    
    private static MuteManager instance;
    private Context context;
    private SharedPreferences prefs;
    
    // Mute state
    private boolean isMuteEnabled = false;
    
    // Queued messages for muted playback
    private List<QueuedMessage> mutedMessageQueue;
    
    // Listeners for mute state changes
    private List<MuteStateListener> listeners;
    
    public interface MuteStateListener {
        void onMuteStateChanged(boolean isMuted);
        void onQueuedMessagesUpdated(int count);
    }
    
    public static class QueuedMessage {
        public String messageId;
        public String fileName;
        public String source;
        public String senderName;
        public long timestamp;
        
        public QueuedMessage(String messageId, String fileName, String source, String senderName) {
            this.messageId = messageId;
            this.fileName = fileName;
            this.source = source;
            this.senderName = senderName;
            this.timestamp = System.currentTimeMillis();
        }
    }
    
    private MuteManager(Context context) {
        // Keeps the application context so the singleton does not hold on to an Activity.
        this.context = context.getApplicationContext();
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.mutedMessageQueue = new ArrayList<>();
        this.listeners = new ArrayList<>();
        
        // Load mute state from preferences
        isMuteEnabled = prefs.getBoolean(KEY_MUTE_ENABLED, false);
        
        Log.d(TAG, "MuteManager initialized - mute enabled: " + isMuteEnabled);
    }
    
    /**
     * The context passed on the first call builds the instance; contexts passed later are ignored.
     */
    public static synchronized MuteManager getInstance(Context context) {
        if (instance == null) {
            instance = new MuteManager(context);
        }
        return instance;
    }
    
    /**
     * Get current mute state
     */
    public boolean isMuteEnabled() {
        return isMuteEnabled;
    }
    
    /**
     * Set mute state
     */
    public void setMuteEnabled(boolean enabled) {
        // The field is set first so reads see the new value at once while apply() writes in the
        // background. Listeners are notified even when the value did not change. Unmuting does not
        // play the queue; playQueuedMessages must be called for that.
        this.isMuteEnabled = enabled;
        
        // Store in preferences
        prefs.edit().putBoolean(KEY_MUTE_ENABLED, enabled).apply();
        
        Log.d(TAG, "Mute state changed: " + enabled);
        
        // Notify listeners
        for (MuteStateListener listener : listeners) {
            listener.onMuteStateChanged(enabled);
        }
        
        // When unmuting, queued messages are kept; only log how many are waiting
        if (!enabled && !mutedMessageQueue.isEmpty()) {
            Log.d(TAG, "Unmuted with " + mutedMessageQueue.size() + " queued messages");
        }
    }
    
    /**
     * Queue a message for muted playback
     */
    public void queueMutedMessage(String messageId, String fileName, String source, String senderName) {
        // Messages arriving while unmuted are dropped here rather than queued.
        if (!isMuteEnabled) {
            Log.w(TAG, "Attempted to queue message while mute is disabled");
            return;
        }
        
        // Check if already queued
        for (QueuedMessage msg : mutedMessageQueue) {
            // Duplicates by messageId are skipped, so a repeated delivery is queued once. A null
            // ID stored in the queue would throw on this comparison.
            if (msg.messageId.equals(messageId)) {
                Log.w(TAG, "Message " + messageId + " already in muted queue, skipping");
                return;
            }
        }
        
        QueuedMessage queuedMessage = new QueuedMessage(messageId, fileName, source, senderName);
        mutedMessageQueue.add(queuedMessage);
        
        Log.d(TAG, "Queued muted message: " + messageId + " from " + senderName + 
              " (queue size: " + mutedMessageQueue.size() + ")");
        
        // Notify listeners of queue update
        for (MuteStateListener listener : listeners) {
            listener.onQueuedMessagesUpdated(mutedMessageQueue.size());
        }
    }
    
    /**
     * Play all queued messages in FIFO order
     */
    public void playQueuedMessages() {
        if (mutedMessageQueue.isEmpty()) {
            Log.d(TAG, "No queued messages to play");
            return;
        }
        
        Log.d(TAG, "Playing " + mutedMessageQueue.size() + " queued messages");
        
        // Hands messages to GlobalAudioQueue in arrival order and then empties the local queue.
        // Each source gets a prefix, e.g. "radio" becomes "mute_queue_radio". This runs whether or
        // not mute is still on.
        GlobalAudioQueue audioQueue = GlobalAudioQueue.getInstance(context);
        
        // Add all queued messages to the global queue
        for (QueuedMessage msg : mutedMessageQueue) {
            audioQueue.queueMessageSimple(msg.messageId, msg.fileName, "mute_queue_" + msg.source);
        }
        
        // Clear the muted queue
        mutedMessageQueue.clear();
        
        // Notify listeners of queue update
        for (MuteStateListener listener : listeners) {
            listener.onQueuedMessagesUpdated(0);
        }
    }
    
    /**
     * Get count of queued messages
     */
    public int getQueuedMessageCount() {
        return mutedMessageQueue.size();
    }
    
    /**
     * Get list of queued messages (for UI display)
     */
    public List<QueuedMessage> getQueuedMessages() {
        // Copies the list, but the QueuedMessage objects are shared, so changing their fields
        // changes the queued entries too.
        return new ArrayList<>(mutedMessageQueue);
    }
    
    /**
     * Clear all queued messages without playing them
     */
    public void clearQueue() {
        Log.d(TAG, "Clearing " + mutedMessageQueue.size() + " queued messages");
        mutedMessageQueue.clear();
        
        // Notify listeners
        for (MuteStateListener listener : listeners) {
            listener.onQueuedMessagesUpdated(0);
        }
    }
    
    /**
     * Remove a specific message from the queue
     */
    public void removeQueuedMessage(String messageId) {
        // Listeners get the size even when no message matched.
        mutedMessageQueue.removeIf(msg -> msg.messageId.equals(messageId));
        Log.d(TAG, "Removed message " + messageId + " from queue. New size: " + mutedMessageQueue.size());
        
        // Notify listeners
        for (MuteStateListener listener : listeners) {
            listener.onQueuedMessagesUpdated(mutedMessageQueue.size());
        }
    }
    
    /**
     * Add listener for mute state changes
     */
    public void addMuteStateListener(MuteStateListener listener) {
        // Listeners are called synchronously on the caller's thread, so adding or removing one
        // from inside a callback throws ConcurrentModificationException. Equal listeners are added
        // only once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
    
    /**
     * Remove mute state listener
     */
    public void removeMuteStateListener(MuteStateListener listener) {
        listeners.remove(listener);
    }
    
    /**
     * Check if a message should be played or queued based on mute state
     */
    public boolean shouldPlayMessage(String messageId, String source) {
        // Only reports the decision. A false result does not enqueue anything; the caller must
        // call queueMutedMessage.
        if (!isMuteEnabled) {
            return true; // Play normally when not muted
        }
        
        // When muted, queue the message instead of playing
        Log.d(TAG, "Message " + messageId + " from " + source + " will be queued (mute enabled)");
        return false;
    }
}
