/*
 * Keeps, in memory, a list of queued message IDs for each sender and one notification per sender
 * that shows how many are waiting. addMessageToQueue records the sender's display name, appends to
 * that sender's list and then rebuilds the notification. removeMessageFromQueue drops matching IDs
 * and either rebuilds the notification or, once the list is empty, hands off to clearQueue, which
 * removes the sender from both maps and cancels its notification. The two maps share the sender ID
 * as key and gain and lose entries together. Tapping the notification, or its Play All action,
 * opens MainActivity with the sender ID in the extras.
 */
package com.telnelor.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.telnelor.R;
import com.telnelor.activities.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manages queued messages per sender and their notifications
 */
public class NotificationQueueManager {
    private static final String TAG = "NotificationQueueManager";
    /**
     * Notification IDs start here, and getNotificationId adds 0 to 999, so sender notifications
     * use 2000–2999 and their Play All request codes use 3000–3999.
     */
    private static final int NOTIFICATION_ID_BASE = 2000;
    
    private static NotificationQueueManager instance;
    
    // Map of sender ID to list of queued messages
    private Map<String, List<QueuedMessage>> messageQueues = new HashMap<>();
    
    // Map of sender ID to sender name
    private Map<String, String> senderNames = new HashMap<>();
    
    /**
     * The timestamp comes from the caller, and addMessageToQueue always passes the current
     * wall-clock time.
     */
    public static class QueuedMessage {
        public String messageId;
        public String senderId;
        public long timestamp;
        
        public QueuedMessage(String messageId, String senderId, long timestamp) {
            this.messageId = messageId;
            this.senderId = senderId;
            this.timestamp = timestamp;
        }
    }
    
    private NotificationQueueManager() {}
    
    public static synchronized NotificationQueueManager getInstance() {
        if (instance == null) {
            instance = new NotificationQueueManager();
        }
        return instance;
    }
    
    /**
     * Add a message to the queue and update notification
     */
    public void addMessageToQueue(Context context, String messageId, String senderId, String senderName) {
        // Duplicate IDs are not checked, so queueing the same messageId twice counts it twice in
        // the notification and in getTotalQueuedMessages.
        Log.d(TAG, "Adding message to queue: " + messageId + " from " + senderId);
        
        // Update sender name
        senderNames.put(senderId, senderName != null ? senderName : "User " + senderId);
        
        // Get or create queue for this sender
        List<QueuedMessage> queue = messageQueues.get(senderId);
        // The list is created on the first message from a sender and stored in the map before the
        // add, so later calls append to this same list.
        if (queue == null) {
            queue = new ArrayList<>();
            messageQueues.put(senderId, queue);
        }
        
        // Add message to queue
        queue.add(new QueuedMessage(messageId, senderId, System.currentTimeMillis()));
        
        // Update notification
        updateNotification(context, senderId);
    }
    
    /**
     * Get all queued messages for a sender
     */
    public List<QueuedMessage> getQueuedMessages(String senderId) {
        List<QueuedMessage> queue = messageQueues.get(senderId);
        // Returns a copy so callers cannot change the stored queue, and returns an empty list
        // rather than null for an unknown sender.
        return queue != null ? new ArrayList<>(queue) : new ArrayList<>();
    }
    
    /**
     * Clear the queue for a sender
     */
    public void clearQueue(Context context, String senderId) {
        messageQueues.remove(senderId);
        senderNames.remove(senderId);
        
        // Cancel notification
        NotificationManager notificationManager = 
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Uses the same derived ID as notify, so it cancels the notification that
            // updateNotification posted for this sender.
            notificationManager.cancel(getNotificationId(senderId));
        }
        
        Log.d(TAG, "Cleared queue for sender: " + senderId);
    }
    
    /**
     * Remove a specific message from the queue
     */
    public void removeMessageFromQueue(Context context, String messageId, String senderId) {
        List<QueuedMessage> queue = messageQueues.get(senderId);
        if (queue != null) {
            // Removes every entry with that ID, duplicates included; an unknown sender leaves
            // everything unchanged.
            queue.removeIf(msg -> msg.messageId.equals(messageId));
            
            // Routing an emptied list through clearQueue cancels the notification and drops the
            // sender key, so hasQueuedMessages never reports a sender whose list is empty.
            if (queue.isEmpty()) {
                clearQueue(context, senderId);
            } else {
                updateNotification(context, senderId);
            }
        }
    }
    
    /**
     * Update or create notification for a sender's queue
     */
    private void updateNotification(Context context, String senderId) {
        List<QueuedMessage> queue = messageQueues.get(senderId);
        if (queue == null || queue.isEmpty()) {
            return;
        }
        
        // addMessageToQueue stores the name before calling here, with "User " plus the ID as
        // fallback when the name passed in is null.
        String senderName = senderNames.get(senderId);
        int messageCount = queue.size();
        
        // Create notification
        String title = senderName + " sent " + 
            (messageCount == 1 ? "a message" : messageCount + " messages");
        // With a count of 1 this reads "<name> sent a message" / "Tap to play message"; with 3 it
        // reads "<name> sent 3 messages" / "Tap to play messages in order".
        String content = "Tap to play " + 
            (messageCount == 1 ? "message" : "messages in order");
        
        // Create intent for notification tap
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK lets the activity start from a non-activity context, and CLEAR_TOP brings an
        // existing MainActivity back to the top instead of stacking another.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("play_queued_messages", true);
        intent.putExtra("sender_id", senderId);
        
        // The per-sender request code gives each sender its own PendingIntent, and
        // FLAG_UPDATE_CURRENT replaces the extras of one that already exists.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            context, 
            getNotificationId(senderId), 
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        
        // Build notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "PTT_MESSAGES")
            .setSmallIcon(R.drawable.ic_radio)
            .setContentTitle(title)
            .setContentText(content)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setGroup("PTT_MESSAGES_GROUP")
            .setSound(null); // No sound for queue notifications
        
        // Add action to play all
        Intent playAllIntent = new Intent(context, MainActivity.class);
        playAllIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        playAllIntent.putExtra("play_all_queued", true);
        playAllIntent.putExtra("sender_id", senderId);
        
        // Adding 1000 keeps this request code apart from the tap intent's code for the same
        // sender, so the two PendingIntents stay distinct and each keeps its own extras.
        PendingIntent playAllPendingIntent = PendingIntent.getActivity(
            context, 
            getNotificationId(senderId) + 1000, 
            playAllIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        
        builder.addAction(
            R.drawable.ic_play_circle,
            "Play All",
            playAllPendingIntent
        );
        
        // Show notification
        NotificationManager notificationManager = 
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Reusing the sender's ID replaces that sender's earlier notification instead of
            // adding a new one.
            notificationManager.notify(getNotificationId(senderId), builder.build());
        }
        
        Log.d(TAG, "Updated notification for " + senderName + " with " + messageCount + " messages");
    }
    
    /**
     * Generate unique notification ID for a sender
     */
    private int getNotificationId(String senderId) {
        // For example, a hashCode of -12345 gives -345 from the remainder, 345 after abs, and an
        // ID of 2345.
        return NOTIFICATION_ID_BASE + Math.abs(senderId.hashCode() % 1000);
    }
    
    /**
     * Get all senders with queued messages
     */
    public List<String> getSendersWithQueuedMessages() {
        return new ArrayList<>(messageQueues.keySet());
    }
    
    /**
     * Check if there are any queued messages
     */
    public boolean hasQueuedMessages() {
        return !messageQueues.isEmpty();
    }
    
    /**
     * Get total count of queued messages across all senders
     */
    public int getTotalQueuedMessages() {
        // Adds up the list sizes of every sender, counting duplicate IDs once for each time they
        // were queued.
        int total = 0;
        for (List<QueuedMessage> queue : messageQueues.values()) {
            total += queue.size();
        }
        return total;
    }
}
