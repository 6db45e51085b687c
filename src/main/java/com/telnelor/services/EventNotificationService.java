/*
 * Schedules and shows reminder notifications for group events. scheduleEventNotifications parses
 * the event's timestamp and, according to the user's settings, sets up to two exact wake-up
 * alarms: one a set number of days before at a chosen time of day, one an hour before. Each alarm
 * fires a PendingIntent that starts this service, whose onStartCommand reads the event extras and
 * posts a notification; title, text and id depend on the notification type, and a tap opens
 * MainActivity on the event. cancelEventNotifications removes both alarms by rebuilding matching
 * PendingIntents from the same request codes.
 */
package com.telnelor.services;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.telnelor.R;
import com.telnelor.activities.MainActivity;
import com.telnelor.models.EventNotificationSettings;
import com.telnelor.models.GroupEvent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class EventNotificationService extends Service {
    private static final String CHANNEL_ID = "EVENT_NOTIFICATIONS";
    private static final String CHANNEL_NAME = "Event Notifications";
    /**
     * Offsets added to the event id give each reminder kind of one event its own alarm request
     * code and notification id: event 7 uses 1007 for days-before and 2007 for one-hour-before.
     */
    private static final int DAYS_BEFORE_NOTIFICATION_ID = 1000;
    private static final int ONE_HOUR_BEFORE_NOTIFICATION_ID = 2000;

    /**
     * 'Z' is a quoted literal, so the timestamp is parsed in the device's default time zone rather
     * than read as an offset. This instance is used only from onStartCommand on the main thread.
     */
    private SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel must exist before any notification is posted on API 26+; creating it again
        // on each service creation keeps the existing channel.
        createNotificationChannel();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or one without event_id posts nothing; missing int extras default to -1.
        if (intent != null && intent.hasExtra("event_id")) {
            int eventId = intent.getIntExtra("event_id", -1);
            int groupId = intent.getIntExtra("group_id", -1);
            String eventTitle = intent.getStringExtra("event_title");
            String eventDate = intent.getStringExtra("event_date");
            String notificationType = intent.getStringExtra("notification_type");

            showEventNotification(eventId, groupId, eventTitle, eventDate, notificationType);
        }

        // Not recreated after being killed, since every alarm delivers its own intent with the
        // full extras.
        return START_NOT_STICKY;
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            channel.setDescription("Notifications for upcoming group events");

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void showEventNotification(int eventId, int groupId, String eventTitle, String eventDate, String notificationType) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Create intent to open the app on the group's calendar, as MainActivity reads it
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("open_calendar", true);
        intent.putExtra("event_id", eventId);
        intent.putExtra("group_id", groupId);
        // Using eventId as request code keeps each event's tap intent separate.
        // FLAG_UPDATE_CURRENT replaces the extras of an existing one with the same code, and an
        // explicit mutability flag is required when targeting API 31+.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, eventId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String notificationText = getNotificationContent(eventTitle, eventDate, notificationType);
        String notificationTitle = getNotificationTitle(notificationType);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_event)
                .setContentTitle(notificationTitle)
                .setContentText(notificationText)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText));

        // Posting again with the same id for the same event and type replaces the earlier
        // notification instead of stacking a new one.
        int notificationId = getNotificationId(eventId, notificationType);
        notificationManager.notify(notificationId, builder.build());
    }

    private String getNotificationTitle(String notificationType) {
        // Switching on a String requires notificationType to be non-null; any value other than the
        // two known types gets the generic title.
        switch (notificationType) {
            case "days_before":
                return "Upcoming Event";
            case "one_hour_before":
                return "Event Starting Soon";
            default:
                return "Event Reminder";
        }
    }

    private String getNotificationContent(String eventTitle, String eventDate, String notificationType) {
        try {
            // The display format gives a month abbreviation, two-digit day and 24-hour time, such
            // as "Jun 05 at 18:30". If eventDate does not match the ISO pattern, the catch falls
            // back to the raw string, so "Picnic" with "soon" shows "Picnic - soon".
            Date date = isoFormat.parse(eventDate);
            SimpleDateFormat displayFormat = new SimpleDateFormat("MMM dd 'at' HH:mm", Locale.getDefault());
            String formattedDate = displayFormat.format(date);

            switch (notificationType) {
                case "days_before":
                    return eventTitle + " is scheduled for " + formattedDate;
                case "one_hour_before":
                    return eventTitle + " starts in one hour (" + formattedDate + ")";
                default:
                    return eventTitle + " - " + formattedDate;
            }
        } catch (ParseException e) {
            return eventTitle + " - " + eventDate;
        }
    }

    /**
     * Must use the same offsets as the alarm request codes so each reminder kind keeps a distinct
     * id per event.
     */
    private int getNotificationId(int eventId, String notificationType) {
        switch (notificationType) {
            case "days_before":
                return eventId + DAYS_BEFORE_NOTIFICATION_ID;
            case "one_hour_before":
                return eventId + ONE_HOUR_BEFORE_NOTIFICATION_ID;
            default:
                return eventId;
        }
    }

    public static void scheduleEventNotifications(Context context, GroupEvent event, EventNotificationSettings settings) {
        // With notifications disabled nothing is scheduled, and alarms set earlier are left in
        // place.
        if (!settings.isNotificationsEnabled()) {
            return;
        }

        try {
            // A fresh formatter keeps this static method independent of the instance field; it
            // parses with the same literal-'Z' pattern.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
            Date eventDate = format.parse(event.getEventDate());

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(eventDate);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // Schedule days before notification
            if (settings.getDaysBeforeNotification() > 0) {
                Calendar daysBeforeCalendar = (Calendar) calendar.clone();
                // The date moves back whole days, then hour and minute are overwritten with the
                // chosen time. An event at 18:00 on day D with 2 days and "09:30" gives day D−2 at
                // 09:30; seconds keep the event's value.
                daysBeforeCalendar.add(Calendar.DAY_OF_YEAR, -settings.getDaysBeforeNotification());

                // Set to custom notification time
                String[] timeParts = settings.getNotificationTime().split(":");
                daysBeforeCalendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeParts[0]));
                daysBeforeCalendar.set(Calendar.MINUTE, Integer.parseInt(timeParts[1]));

                // A reminder time already in the past is skipped rather than fired at once.
                if (daysBeforeCalendar.after(Calendar.getInstance())) {
                    Intent notificationIntent = createNotificationIntent(context, event, "days_before");
                    // Rescheduling the same event builds an equal PendingIntent, so its extras are
                    // updated and the alarm manager replaces the earlier alarm.
                    PendingIntent pendingIntent = PendingIntent.getService(context,
                            event.getId() + DAYS_BEFORE_NOTIFICATION_ID, notificationIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                    // RTC_WAKEUP fires at the wall-clock time even while the device is asleep.
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                            daysBeforeCalendar.getTimeInMillis(), pendingIntent);
                }
            }

            // Schedule 1 hour before notification
            if (settings.isOneHourBeforeEnabled()) {
                Calendar oneHourBeforeCalendar = (Calendar) calendar.clone();
                // Subtracting from HOUR_OF_DAY carries into the date: an event at 00:30 gives
                // 23:30 of the previous day.
                oneHourBeforeCalendar.add(Calendar.HOUR_OF_DAY, -1);

                if (oneHourBeforeCalendar.after(Calendar.getInstance())) {
                    Intent notificationIntent = createNotificationIntent(context, event, "one_hour_before");
                    PendingIntent pendingIntent = PendingIntent.getService(context,
                            event.getId() + ONE_HOUR_BEFORE_NOTIFICATION_ID, notificationIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                    alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                            oneHourBeforeCalendar.getTimeInMillis(), pendingIntent);
                }
            }

        } catch (ParseException e) {
            // Only a parse failure is caught; the event is then left with no alarms.
            Log.e("EventNotificationService", "Failed to parse event date: " + event.getEventDate(), e);
        }
    }

    private static Intent createNotificationIntent(Context context, GroupEvent event, String notificationType) {
        // PendingIntent matching compares the component and request code but not extras, which
        // cancelEventNotifications relies on.
        Intent intent = new Intent(context, EventNotificationService.class);
        intent.putExtra("event_id", event.getId());
        intent.putExtra("group_id", event.getGroupId());
        intent.putExtra("event_title", event.getTitle());
        intent.putExtra("event_date", event.getEventDate());
        intent.putExtra("notification_type", notificationType);
        return intent;
    }

    public static void cancelEventNotifications(Context context, int eventId) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Cancel days before notification
        Intent daysBeforeIntent = new Intent(context, EventNotificationService.class);
        // A bare intent for the same service with the same request code matches the scheduled
        // PendingIntent because extras are not compared. FLAG_UPDATE_CURRENT creates one if none
        // exists, so cancelling an event with nothing scheduled does no harm.
        PendingIntent daysBeforePendingIntent = PendingIntent.getService(context,
                eventId + DAYS_BEFORE_NOTIFICATION_ID, daysBeforeIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(daysBeforePendingIntent);

        // Cancel 1 hour before notification
        Intent oneHourBeforeIntent = new Intent(context, EventNotificationService.class);
        PendingIntent oneHourBeforePendingIntent = PendingIntent.getService(context,
                eventId + ONE_HOUR_BEFORE_NOTIFICATION_ID, oneHourBeforeIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(oneHourBeforePendingIntent);
    }
}
