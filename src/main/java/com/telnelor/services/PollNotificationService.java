/*
 * Builds and posts poll notifications: an invitation with up to three one-tap vote buttons and an
 * optional downloaded picture, a lower-priority reminder, and cancellation of both. The
 * constructor creates the high-importance channel that both kinds use. Invitations use the poll id
 * as their notification id and reminders use the poll id plus 10000, which is how
 * cancelPollNotification finds both. Tapping either one opens MainActivity with "open_poll"
 * extras, which handlePollNotificationClick reads back to show a PollResponseDialog.
 */
package com.telnelor.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.telnelor.R;
import com.telnelor.activities.MainActivity;
import com.telnelor.dialogs.PollResponseDialog;
import com.telnelor.models.Poll;
import com.telnelor.receivers.PollVoteReceiver;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PollNotificationService {
    
    private static final String CHANNEL_ID = "poll_notifications";
    private static final String CHANNEL_NAME = "Poll Invitations";
    private static final String CHANNEL_DESCRIPTION = "Notifications for new polls and poll invitations";
    
    private Context context;
    private NotificationManagerCompat notificationManager;
    
    public PollNotificationService(Context context) {
        this.context = context;
        this.notificationManager = NotificationManagerCompat.from(context);
        createNotificationChannel();
    }
    
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription(CHANNEL_DESCRIPTION);
            channel.enableVibration(true);
            // The first value is a delay, and after it on and off periods alternate: wait 100 ms,
            // vibrate 200, pause 300, vibrate 400, pause 500.
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500});
            
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
    }
    
    public void sendPollInvitation(Poll poll, String groupName) {
        String title = "New Poll in " + groupName;
        String message = poll.getTitle();
        
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("action", "open_poll");
        intent.putExtra("poll_id", poll.getId());
        intent.putExtra("group_id", poll.getGroupId());
        intent.putExtra("poll_title", poll.getTitle());
        intent.putExtra("poll_type", poll.getPollType());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        // The request code is the poll id, so each poll keeps its own PendingIntent. Extras do not
        // make PendingIntents distinct, so two polls sharing a code would let FLAG_UPDATE_CURRENT
        // overwrite the first poll's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            context,
            poll.getId(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_poll)
            .setContentTitle(title)
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setVibrate(new long[]{100, 200, 300, 400, 500});
        
        // Add description if available
        if (poll.getDescription() != null && !poll.getDescription().isEmpty()) {
            // This expanded style is replaced later if a picture loads.
            builder.setStyle(new NotificationCompat.BigTextStyle()
                .bigText(poll.getDescription())
                .setBigContentTitle(title)
                .setSummaryText(message));
        }
        
        // Add quick vote actions for up to 3 options
        if (poll.getOptions() != null && !poll.getOptions().isEmpty()) {
            // With 5 options, this adds buttons for indexes 0, 1 and 2, then the extra "View All
            // Options" action that reuses the content intent.
            int maxActions = Math.min(3, poll.getOptions().size());
            for (int i = 0; i < maxActions; i++) {
                String optionText = poll.getOptions().get(i).getText();
                Intent voteIntent = new Intent(context, PollVoteReceiver.class);
                voteIntent.setAction("com.telnelor.ACTION_VOTE_POLL");
                voteIntent.putExtra("poll_id", poll.getId());
                voteIntent.putExtra("option_index", i);
                voteIntent.putExtra("notification_id", poll.getId());
                
                PendingIntent votePendingIntent = PendingIntent.getBroadcast(
                    context,
                    poll.getId() * 1000 + i,
                    voteIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );
                builder.addAction(R.drawable.ic_check, optionText, votePendingIntent);
            }
            
            // Add "View All" action if there are more than 3 options
            if (poll.getOptions().size() > 3) {
                builder.addAction(R.drawable.ic_poll, "View All Options", pendingIntent);
            }
        }
        
        // Handle image if present
        if (poll.hasImage()) {
            // The download runs on a new single thread because network access is not allowed on
            // the main thread. Calling shutdown right after execute still lets the queued task
            // finish, and then the thread ends.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                Bitmap bitmap = loadImageFromUrl(poll.getImageUrl());
                
                // A failed download leaves bitmap null, and the notification is still posted, just
                // without the picture.
                if (bitmap != null) {
                    // BigPictureStyle replaces any BigTextStyle set above. bigLargeIcon(null)
                    // hides the large icon when the notification is expanded, while setLargeIcon
                    // shows the picture as a thumbnail when it is collapsed.
                    builder.setStyle(new NotificationCompat.BigPictureStyle()
                        .bigPicture(bitmap)
                        .bigLargeIcon((Bitmap) null)
                        .setBigContentTitle(title)
                        .setSummaryText(message));
                    
                    builder.setLargeIcon(bitmap);
                }
                
                // Send notification
                notificationManager.notify(poll.getId(), builder.build());
            });
            executor.shutdown();
        } else {
            // Send notification immediately if no image
            notificationManager.notify(poll.getId(), builder.build());
        }
    }
    
    /**
     * Returns null on any exception, such as a bad URL or a network failure, and also when
     * BitmapFactory cannot decode the bytes. On every path, try-with-resources closes the stream
     * and finally disconnects the connection.
     */
    private Bitmap loadImageFromUrl(String imageUrl) {
        try {
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                connection.setDoInput(true);
                connection.connect();
                try (InputStream input = connection.getInputStream()) {
                    return BitmapFactory.decodeStream(input);
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    public void sendPollReminder(Poll poll, String groupName) {
        String title = "Poll Reminder - " + groupName;
        String message = "Don't forget to vote on \"" + poll.getTitle() + "\"";
        
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("action", "open_poll");
        intent.putExtra("poll_id", poll.getId());
        intent.putExtra("group_id", poll.getGroupId());
        intent.putExtra("poll_title", poll.getTitle());
        intent.putExtra("poll_type", poll.getPollType());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        // The reminder targets the same activity as the invitation, so the offset keeps their
        // PendingIntents apart. Poll 7 uses 7 for the invitation and 10007 for the reminder.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            context,
            poll.getId() + 10000, // Different ID to avoid conflicts
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        
        // Unlike the invitation, the reminder has default priority, no vibration set on the
        // builder, no vote actions and no picture.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_poll)
            .setContentTitle(title)
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent);
        
        notificationManager.notify(poll.getId() + 10000, builder.build());
    }
    
    public void cancelPollNotification(int pollId) {
        // Cancelling an id with nothing posted does nothing, so this works even if only one of the
        // two notifications was sent.
        notificationManager.cancel(pollId);
        notificationManager.cancel(pollId + 10000); // Also cancel reminder
    }
    
    public static void handlePollNotificationClick(Context context, Intent intent) {
        if (intent != null && "open_poll".equals(intent.getStringExtra("action"))) {
            // -1 is the default for a missing extra. Both ids must be present for the dialog to
            // open, while the title and type are passed on even if they are null.
            int pollId = intent.getIntExtra("poll_id", -1);
            int groupId = intent.getIntExtra("group_id", -1);
            String pollTitle = intent.getStringExtra("poll_title");
            String pollType = intent.getStringExtra("poll_type");
            
            if (pollId != -1 && groupId != -1) {
                PollResponseDialog dialog = new PollResponseDialog(context);
                dialog.showPollResponse(pollId, groupId, pollTitle, pollType);
            }
        }
    }
}
