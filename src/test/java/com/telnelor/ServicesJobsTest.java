package com.telnelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Intent;
import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.telnelor.activities.DebuggingActivity;
import com.telnelor.activities.EventCreatorActivity;
import com.telnelor.activities.MainActivity;
import com.telnelor.fragments.BoardEnhancedFragment;
import com.telnelor.fragments.GroupPresentationFragment;
import com.telnelor.fragments.SettingsFragment;
import com.telnelor.services.AutoPlayScheduleService;
import com.telnelor.services.EventNotificationService;
import com.telnelor.services.ForceCloseDetectionService;
import com.telnelor.services.KeepAliveService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import standin.backend.LogRoutes;
import standin.backend.PollRoutes;

/** The background services started from screens, alarms and notification buttons. */
public class ServicesJobsTest extends BackgroundJobsTest {

    private ShadowAlarmManager alarms() {
        return shadowOf(context.getSystemService(AlarmManager.class));
    }

    /** A saved event schedules its two reminders; a reminder's tap opens the group's page. */
    @Test
    public void savedEventsScheduleRemindersThatOpenTheGroup() {
        signIn("alice");
        long inThreeDays = System.currentTimeMillis() + 3 * AlarmManager.INTERVAL_DAY;
        EventCreatorActivity editor = Robolectric.buildActivity(EventCreatorActivity.class,
                new Intent(context, EventCreatorActivity.class).putExtra("group_id", 1)
                        .putExtra("group_name", "Dispatch").putExtra("selected_date", inThreeDays)).setup().get();
        type(editor.getWindow().getDecorView(), R.id.titleEdit, "Drill");
        editor.findViewById(R.id.saveEventButton).performClick();
        waitUntil("the reminders", () -> alarms().getScheduledAlarms().size() == 2);
        List<ShadowAlarmManager.ScheduledAlarm> reminders = alarms().getScheduledAlarms();
        assertTrue(reminders.get(0).triggerAtTime < reminders.get(1).triggerAtTime);

        alarms().fireAlarm(reminders.get(0));
        Robolectric.buildService(EventNotificationService.class, nextService()).create().startCommand(0, 1);
        Notification reminder = posted(1001);
        assertEquals("Upcoming Event", reminder.extras.getString(Notification.EXTRA_TITLE));
        MainActivity main = openMain(tapped(reminder.contentIntent));
        shown(main, GroupPresentationFragment.class);
        assertEquals("Viewing calendar event", ShadowToast.getTextOfLatestToast());
    }

    /** Keep-alive is on unless switched off; the Settings switch stops and starts the heartbeat. */
    @Test
    public void keepAliveFollowsTheSettingsSwitch() {
        signIn("alice");
        MainActivity main = openMain();
        waitUntil("online", () -> store().users.get(1).online);
        mainScreen.pause();
        ShadowLooper.idleMainLooper(3, TimeUnit.MINUTES);
        assertTrue(store().users.get(1).online);
        mainScreen.resume();

        tap(main, main.findViewById(R.id.buttonSettings));
        View page = shown(main, SettingsFragment.class).requireView();
        page.findViewById(R.id.cardHardware).performClick();
        SwitchMaterial keepAlive = page.findViewById(R.id.switchKeepAlive);
        assertTrue(keepAlive.isChecked());
        keepAlive.performClick();
        assertEquals(KeepAliveService.class.getName(), app().getNextStoppedService().getComponent().getClassName());
        while (nextService() != null) {
            continue;
        }
        keepAlive.performClick();
        store().users.get(1).online = false;
        ServiceController<KeepAliveService> service = Robolectric.buildService(KeepAliveService.class, nextService())
                .create().startCommand(0, 1);
        waitUntil("the heartbeat", () -> store().users.get(1).online);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        service.destroy();
    }

    /**
     * With the schedule keys the service reads: started in the foreground, it turns
     * auto-play off inside the window and its alarm turns it on again once the window ends.
     */
    @Test
    public void autoPlayScheduleFlipsAtTheWindowEdges() {
        signIn("alice");
        Calendar now = Calendar.getInstance();
        prefs().edit().putBoolean("schedule_auto_play_enabled", true)
                .putInt("schedule_start_hour", (now.get(Calendar.HOUR_OF_DAY) + 23) % 24)
                .putInt("schedule_end_hour", (now.get(Calendar.HOUR_OF_DAY) + 1) % 24).commit();
        ServiceController<AutoPlayScheduleService> service = Robolectric.buildService(AutoPlayScheduleService.class)
                .create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        waitUntil("notification-only mode", () -> !prefs().getBoolean("auto_play_enabled", true));

        now = Calendar.getInstance();
        prefs().edit().putInt("schedule_end_hour", now.get(Calendar.HOUR_OF_DAY))
                .putInt("schedule_end_minute", now.get(Calendar.MINUTE)).commit();
        alarms().fireAlarm(alarms().getScheduledAlarms().get(0));
        ShadowLooper.idleMainLooper();
        assertTrue(prefs().getBoolean("auto_play_enabled", false));
        Intent changed = app().getBroadcastIntents().get(app().getBroadcastIntents().size() - 1);
        assertEquals("com.telnelor.AUTO_PLAY_MODE_CHANGED", changed.getAction());
        assertTrue(changed.getBooleanExtra("auto_play_enabled", false));

        prefs().edit().putBoolean("schedule_auto_play_enabled", false).commit();
        ServiceController<AutoPlayScheduleService> off = Robolectric.buildService(AutoPlayScheduleService.class)
                .create().startCommand(0, 1);
        assertTrue(shadowOf(off.get()).isStoppedBySelf());
        service.destroy();
    }

    /** In debug mode the service reports the unclosed last run and a task swipe to POST logs. */
    @Test
    public void forceCloseDetectionReportsThroughTheCrashLog() {
        signIn("alice");
        DebuggingActivity debugging = Robolectric.buildActivity(DebuggingActivity.class).setup().get();
        debugging.<android.widget.CompoundButton>findViewById(R.id.switchDebugMode).performClick();
        ServiceController<ForceCloseDetectionService> service = Robolectric.buildService(ForceCloseDetectionService.class,
                nextService()).create().startCommand(0, 1);
        assertTrue(prefs().getLong("last_heartbeat", 0) > 0);
        service.get().onTaskRemoved(new Intent());
        waitUntil("the crash reports", () -> logged("CRASH", "Force close detected by monitoring service")
                && logged("CRASH", "App task removed"));
        assertEquals(ForceCloseDetectionService.class.getName(), nextService().getComponent().getClassName());

        debugging.<android.widget.CompoundButton>findViewById(R.id.switchDebugMode).performClick();
        ServiceController<ForceCloseDetectionService> off = Robolectric.buildService(ForceCloseDetectionService.class).create();
        assertTrue(shadowOf(off.get()).isStoppedBySelf());
    }

    /** Whether POST logs holds an entry of this type whose message contains the text. */
    private boolean logged(String type, String text) {
        return store().table(LogRoutes.LOGS_TABLE).all().stream().anyMatch(row -> type.equals(row.get("log_type"))
                && String.valueOf(row.get("message")).contains(text));
    }

    /**
     * A poll created on the board is announced to the group through the server and
     * shown here with quick-vote buttons; a button votes.
     */
    @Test
    public void newPollsAreAnnouncedAndVotedFromTheNotification() {
        signIn("alice");
        store().groups.get(1).settings.put("board_enabled", true);
        MainActivity main = openMain(new Intent().putExtra("open_calendar", true).putExtra("group_id", 1));
        shown(main, GroupPresentationFragment.class);
        waitUntil("the board tab", () -> main.<BottomNavigationView>findViewById(R.id.bottomNavigation).getMenu()
                .findItem(R.id.nav_board).isEnabled());
        main.<BottomNavigationView>findViewById(R.id.bottomNavigation).setSelectedItemId(R.id.nav_board);
        View board = shown(main, BoardEnhancedFragment.class).requireView();
        board.findViewById(R.id.buttonPollsNav).performClick();
        board.findViewById(R.id.fabCreatePoll).performClick();
        View dialog = latestDialog().findViewById(R.id.editPollTitle).getRootView();
        type(dialog, R.id.editPollTitle, "Lunch?");
        type(dialog, R.id.editOption1, "Pizza");
        type(dialog, R.id.editOption2, "Soup");
        dialog.findViewById(R.id.buttonCreate).performClick();
        waitUntil("the announcement", () -> serverNotifications(2).size() == 1 && serverNotifications(3).size() == 1);
        assertEquals("Lunch?", serverNotifications(3).get(0).get("body"));

        waitUntil("the invitation", () -> posted(1) != null);
        Notification invitation = posted(1);
        assertEquals("Soup", invitation.actions[1].title.toString());
        send(invitation.actions[1].actionIntent);
        waitUntil("the vote", () -> ShadowToast.showedToast("Vote submitted!"));
        Map<String, Object> vote = store().table(PollRoutes.VOTES_TABLE).all().get(0);
        assertEquals(Map.of(1, 1), Map.of(vote.get("user_id"), vote.get("option_index")));
        assertNull(posted(1));
        send(invitation.actions[0].actionIntent);
        waitUntil("the refusal", () -> ShadowToast.showedToast("Failed to submit vote"));

        // a member's device polls the announcement, shows the poll and marks it read
        signIn("bob");
        startPolling();
        waitUntil("bob's invitation", () -> postedTitled("New Poll in Dispatch") != null
                && Boolean.TRUE.equals(serverNotifications(2).get(0).get("read")));
        assertEquals("Pizza", postedTitled("New Poll in Dispatch").actions[0].title.toString());
    }

    /** A contact request's notification answers it; signed out, it asks to log in first. */
    @Test
    public void contactRequestsAreAnsweredFromTheirNotification() {
        signIn("alice");
        postJson("dave", "contacts/search", "{\"email\":\"alice@radio.example\"}");
        startPolling();
        waitUntil("the request", () -> posted(1001) != null);
        Notification request = posted(1001);
        String token = prefs().getString("auth_token", null);
        prefs().edit().remove("auth_token").commit();
        send(request.actions[1].actionIntent);
        assertEquals("Please log in to respond to contact requests", ShadowToast.getTextOfLatestToast());
        assertNull(posted(1001));

        prefs().edit().putString("auth_token", token).commit();
        send(request.actions[0].actionIntent);
        waitUntil("the answer", () -> "Dave Night has been added to your contacts!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(store().contactsOf(1).containsKey(4));
    }
}
