package com.telnelor.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telnelor.R;
import com.telnelor.activities.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Message Group Manager for PTT Radio
 * 
 * Groups consecutive PTT messages from the same sender or group into single
 * notifications.
 * When a user sends multiple PTT messages within a short time window,
 * they are grouped into one notification that plays all messages sequentially.
 * 
 * Features:
 * - Groups messages within 2 minutes of each other
 * - Single notification per sender group
 * - Sequential playback of grouped messages
 * - Groups are removed once finalized
 */
public class MessageGroupManager {
    private static final String TAG = "MessageGroupManager";

    private static final int GROUPING_DELAY_MS = 120000; // Wait 2 minutes before creating notification
    private static final int NOTIFICATION_ID_BASE = 3000;

    private static MessageGroupManager instance;
    private Context context;
    /**
     * Keys are "group_<recipientId>" or "user_<senderId>". The prefixes keep a group and a user
     * with the same id apart.
     */
    private Map<String, MessageGroup> activeGroups;
    /**
     * This handler uses the main looper, so timeouts, finalizeGroup and the listener callback run
     * on the main thread.
     */
    private Handler groupingHandler;
    private GroupNotificationListener listener;
    private Set<String> processedMessageIds; // Track processed messages to prevent duplicates

    public interface GroupNotificationListener {
        void onGroupReady(MessageGroup group);
    }

    /**
     * Represents a group of messages from the same sender
     */
    public static class MessageGroup {
        /**
         * This holds the group key (e.g. "user_42"), not the raw sender id. It feeds the
         * notification id and the "group_key" extra.
         */
        public String senderId;
        public String senderName;
        public List<String> messageIds;
        public long firstMessageTime;
        /**
         * Stays 0 until the first message is added.
         */
        public long lastMessageTime;
        public Runnable timeoutRunnable;

        public MessageGroup(String senderId, String senderName) {
            this.senderId = senderId;
            this.senderName = senderName;
            this.messageIds = new ArrayList<>();
            this.firstMessageTime = System.currentTimeMillis();
        }

        /**
         * Drops an id already in this group. addMessage in the manager also filters ids through
         * processedMessageIds before getting here.
         */
        public void addMessage(String messageId) {
            // Only add if not already in the group
            if (!messageIds.contains(messageId)) {
                messageIds.add(messageId);
                lastMessageTime = System.currentTimeMillis();
                Log.d(TAG, "Added message " + messageId + " to group (total: " + messageIds.size() + ")");
            } else {
                Log.w(TAG, "Duplicate message " + messageId + " ignored - already in group");
            }
        }

        public int getMessageCount() {
            return messageIds.size();
        }
    }

    private MessageGroupManager(Context context) {
        this.context = context.getApplicationContext();
        this.activeGroups = new HashMap<>();
        this.groupingHandler = new Handler(Looper.getMainLooper());
        this.processedMessageIds = new LinkedHashSet<>(); // Keeps insertion order so cleanup drops the oldest
    }

    public static synchronized MessageGroupManager getInstance(Context context) {
        if (instance == null) {
            instance = new MessageGroupManager(context);
        }
        return instance;
    }

    public void setGroupNotificationListener(GroupNotificationListener listener) {
        this.listener = listener;
    }

    /**
     * Add a message to be grouped with messages from the same sender
     * 
     * @param messageId  Unique message identifier
     * @param senderId   ID of the message sender
     * @param senderName Display name of the sender (used in notifications)
     */
    public void addMessage(String messageId, String senderId, String senderName) {
        addMessage(messageId, senderId, senderName, null, null);
    }

    /**
     * Add a message to be grouped with messages from the same sender or group
     * 
     * @param messageId  Unique message identifier
     * @param senderId   ID of the message sender
     * @param senderName Display name of the sender (used in notifications)
     * @param recipientType Type of recipient; "group" groups by recipient ID
     * @param recipientId ID of the recipient
     */
    public void addMessage(String messageId, String senderId, String senderName, String recipientType, String recipientId) {
        Log.d(TAG, "Adding message " + messageId + " from " + senderId + " (type: " + recipientType + ", recipientId: " + recipientId + ")");

        // Check for duplicate processing
        if (processedMessageIds.contains(messageId)) {
            Log.w(TAG, "DUPLICATE MESSAGE BLOCKED: Message " + messageId + " already processed - ignoring");
            return;
        }

        // Mark message as processed
        processedMessageIds.add(messageId);
        Log.d(TAG, "Message " + messageId + " marked as processed (total processed: " + processedMessageIds.size() + ")");

        // Clean up old processed message IDs once there are more than 100
        if (processedMessageIds.size() > 100) {
            List<String> processedList = new ArrayList<>(processedMessageIds);
            processedMessageIds.clear();
            processedMessageIds.addAll(processedList.subList(20, processedList.size())); // Keep last 81
            Log.d(TAG, "Cleaned up processed messages cache, now has " + processedMessageIds.size() + " entries");
        }

        // Create group key based on recipient type
        String groupKey;
        String displayName;
        
        // A "group" type with no recipientId falls back to grouping by sender.
        if ("group".equals(recipientType) && recipientId != null) {
            // Group messages: group by group ID
            groupKey = "group_" + recipientId;
            displayName = "Group " + recipientId;
        } else {
            // Direct messages: group by sender ID
            groupKey = "user_" + senderId;
            // The display name is fixed when the group is created; later messages do not change
            // it.
            displayName = senderName != null ? senderName : "User " + senderId;
        }

        // Get or create group for this key
        MessageGroup group = activeGroups.get(groupKey);
        if (group == null) {
            group = new MessageGroup(groupKey, displayName);
            activeGroups.put(groupKey, group);
            Log.d(TAG, "Created new message group for " + groupKey + " (" + displayName + ")");
        }

        // Cancel existing timeout if it exists
        if (group.timeoutRunnable != null) {
            groupingHandler.removeCallbacks(group.timeoutRunnable);
        }

        // Add message to group
        group.addMessage(messageId);

        // Set new timeout to finalize group
        MessageGroup finalGroup = group;
        String finalGroupKey = groupKey;
        group.timeoutRunnable = () -> {
            Log.d(TAG, "Finalizing group for " + finalGroupKey + " with " + finalGroup.getMessageCount() + " messages");
            finalizeGroup(finalGroupKey);
        };

        // Same timeout whether auto-play is enabled or not
        SharedPreferences prefs = context.getSharedPreferences("TelneLor", Context.MODE_PRIVATE);
        // Auto-play counts as enabled when the preference is unset.
        boolean isAutoPlayEnabled = prefs.getBoolean("auto_play_enabled", true);
        int timeoutDelay = isAutoPlayEnabled ? GROUPING_DELAY_MS : 120000; // 2 min for auto-play, 2 min for manual

        Log.d(TAG, "Setting group timeout: " + (timeoutDelay/1000) + "s (auto-play: " + isAutoPlayEnabled + ")");
        groupingHandler.postDelayed(group.timeoutRunnable, timeoutDelay);

        Log.d(TAG, "Group for " + groupKey + " now has " + group.getMessageCount() + " messages");
    }

    /**
     * Finalize a group and create the notification
     */
    private void finalizeGroup(String groupKey) {
        // Removing before notifying means a later call for a key with no active group does
        // nothing.
        MessageGroup group = activeGroups.remove(groupKey);
        if (group == null)
            return;

        Log.d(TAG, "Finalizing group: " + group.senderName + " sent " + group.getMessageCount() + " messages");

        // Create notification for the group
        showGroupNotification(group);

        // Notify listener
        if (listener != null) {
            listener.onGroupReady(group);
        }
    }

    /**
     * Show notification for a message group
     */
    private void showGroupNotification(MessageGroup group) {
        // Check auto-play setting to determine notification style
        SharedPreferences prefs = context.getSharedPreferences("TelneLor", Context.MODE_PRIVATE);
        boolean isAutoPlayEnabled = prefs.getBoolean("auto_play_enabled", true);
        
        // With auto-play off no notification is posted, but finalizeGroup still calls the
        // listener.
        if (!isAutoPlayEnabled) {
            // No grouped notification when auto-play is disabled
            Log.d(TAG, "Skipping group notification - immediate notifications already shown for auto-play disabled mode");
            return;
        }

        String title;
        String content;

        if (group.getMessageCount() == 1) {
            title = group.senderName + " sent a message";
            content = "Tap to play message";
        } else {
            title = group.senderName + " sent " + group.getMessageCount() + " messages";
            content = "Tap to play all messages in order";
        }

        // Create intent to play all messages in group
        Intent playIntent = new Intent(context, MainActivity.class);
        playIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        playIntent.putExtra("play_message_group", true);
        playIntent.putExtra("group_key", group.senderId);
        playIntent.putExtra("message_ids", group.messageIds.toArray(new String[0]));

        // The request code comes from the group key, so different keys get separate
        // PendingIntents. With FLAG_UPDATE_CURRENT, a later group with the same key replaces the
        // earlier extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                getNotificationId(group.senderId),
                playIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "PTTNotifications")
                .setSmallIcon(R.drawable.ic_radio)
                .setContentTitle(title)
                .setContentText(content)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setGroup("PTT_MESSAGES_GROUP");

        if (!isAutoPlayEnabled) {
            // For auto-play disabled mode, configure notification for immediate attention
            builder.setSound(null);
            builder.setVibrate(new long[]{0, 200, 100, 200});
        }

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // The id depends only on the key, so a new notification for the same key replaces the
            // previous one.
            notificationManager.notify(getNotificationId(group.senderId), builder.build());
        }

        Log.d(TAG, "Showed group notification for " + group.senderName + " (" + group.getMessageCount() + " messages)");
    }

    /**
     * Play all messages in a group sequentially
     * This should be called when user taps the notification
     */
    public void playGroupedMessages(String groupKey, String[] messageIds) {
        // messageIds must be non-null. groupKey must be the value sent as "group_key", or the
        // cancel below misses the posted notification.
        Log.d(TAG, "Playing grouped messages for " + groupKey + ": " + messageIds.length + " messages");

        // Send local broadcast to play messages in order
        Intent playIntent = new Intent("PLAY_MESSAGE_GROUP");
        playIntent.putExtra("group_key", groupKey);
        playIntent.putExtra("message_ids", messageIds);

        LocalBroadcastManager.getInstance(context).sendBroadcast(playIntent);

        // Clear the notification
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(getNotificationId(groupKey));
        }
    }

    private int getNotificationId(String groupKey) {
        // Taking abs after the remainder keeps the result in 0..999, so ids run from 3000 to 3999.
        // For example, a hashCode of -1234567 gives -567, then 567, then 3567. Different keys can
        // share an id and replace each other's notification.
        return NOTIFICATION_ID_BASE + Math.abs(groupKey.hashCode() % 1000);
    }

    /**
     * Check if there are any active groups
     */
    public boolean hasActiveGroups() {
        return !activeGroups.isEmpty();
    }

    /**
     * Get the count of active groups
     */
    public int getActiveGroupCount() {
        return activeGroups.size();
    }

    /**
     * Finalize all active groups immediately
     */
    public void finalizeAllGroups() {
        // Notifies every open group now instead of waiting for its timeout.
        Log.d(TAG, "Force finalizing " + activeGroups.size() + " active groups");

        // Make a copy of the keys to avoid concurrent modification
        List<String> senderIds = new ArrayList<>(activeGroups.keySet());

        for (String senderId : senderIds) {
            MessageGroup group = activeGroups.get(senderId);
            if (group != null && group.timeoutRunnable != null) {
                groupingHandler.removeCallbacks(group.timeoutRunnable);
            }
            finalizeGroup(senderId);
        }
    }

    /**
     * Clear all active groups
     */
    public void clearAllGroups() {
        // Groups are dropped without a notification or a listener call. processedMessageIds is
        // kept, so their message ids stay blocked.
        Log.d(TAG, "Clearing " + activeGroups.size() + " active groups");

        // Cancel all pending timeouts
        for (MessageGroup group : activeGroups.values()) {
            if (group.timeoutRunnable != null) {
                groupingHandler.removeCallbacks(group.timeoutRunnable);
            }
        }

        activeGroups.clear();
    }
}
