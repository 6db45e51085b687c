package com.telnelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.telnelor.activities.SurveyResponseActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;

import standin.backend.DeviceRoutes;
import standin.backend.MessageRoutes;

/** The polling service turns the server's notifications into audio, notifications and broadcasts. */
public class NotificationPollingJobsTest extends BackgroundJobsTest {

    private Map<String, Object> read(int userId, int index) {
        waitUntil("notification " + index + " read", () -> serverNotifications(userId).size() > index
                && Boolean.TRUE.equals(serverNotifications(userId).get(index).get("read")));
        return serverNotifications(userId).get(index);
    }

    /**
     * A voice message is fetched once, queued for playback and marked read (c6, d2); with auto-play
     * off the next poll, 5 s later, posts a tap-to-play notification instead.
     */
    @Test
    public void voiceMessagesPlayOnceOrWaitForATap() {
        signIn("alice");
        voiceMessage("bob", 1);
        List<Intent> incoming = listen("INCOMING_PTT_MESSAGE");
        startPolling();
        assertEquals("auto_play", read(1, 0).get("play_method"));
        assertEquals(1, store().table(MessageRoutes.MESSAGES_TABLE).get(1).get("audio_downloads"));
        assertEquals("2", incoming.get(0).getStringExtra("sender_id"));
        assertEquals(2, prefs().getInt("last_received_sender_id", 0));
        assertEquals(true, store().table(DeviceRoutes.DEVICES_TABLE).find("user_id", 1).get("notifications_registered"));

        prefs().edit().putBoolean("auto_play_enabled", false).commit();
        voiceMessage("bob", 1);
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("manual", read(1, 1).get("play_method"));
        Intent tap = tapped(postedTitled("Bob Driver sent a message").contentIntent);
        assertEquals("2", tap.getStringExtra("message_id"));
        assertTrue(tap.getBooleanExtra("play_audio", false));
        assertNull(store().table(MessageRoutes.MESSAGES_TABLE).get(2).get("audio_downloads"));
    }

    /**
     * Survey, event and contact-request news, their ids sent as numbers (d1), become notifications
     * whose taps carry what MainActivity reads; each is marked read. A published survey is announced
     * to the group's other members, and its tap opens the survey.
     */
    @Test
    public void surveyEventAndContactRequestNews() {
        signIn("alice");
        postJson("carol", "surveys_simple.php", "{\"group_id\":1,\"title\":\"Rota wishes\",\"status\":\"active\","
                + "\"fields\":[{\"type\":\"text\",\"label\":\"Preferred shift\"}]}");
        MessageRoutes.notify(store(), 1, "event_created", null, null, Map.of("event_id", 1, "group_id", 1, "title", "Drill"));
        postJson("dave", "contacts/search", "{\"email\":\"alice@radio.example\"}");
        List<Intent> events = listen("EVENT_NOTIFICATION_RECEIVED");
        startPolling();
        waitUntil("all read", () -> serverNotifications(1).size() == 3
                && serverNotifications(1).stream().allMatch(n -> Boolean.TRUE.equals(n.get("read"))));

        Notification survey = posted(10001);
        assertEquals("Dispatch Survey Requested", survey.extras.getString(Notification.EXTRA_TITLE));
        Intent event = tapped(posted(20001).contentIntent);
        assertTrue(event.getBooleanExtra("open_calendar", false));
        assertEquals(1, event.getIntExtra("event_id", 0));
        assertEquals(1, event.getIntExtra("group_id", 0));
        assertEquals("event_created", events.get(0).getStringExtra("notification_type"));
        Notification request = posted(1001);
        assertEquals("Dave Night wants to add you as a contact", request.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Accept", request.actions[0].title.toString());
        assertEquals("4", tapped(request.actions[1].actionIntent).getStringExtra("sender_id"));

        openMain(tapped(survey.contentIntent));
        Intent open = nextStarted();
        assertEquals(SurveyResponseActivity.class.getName(), open.getComponent().getClassName());
        SurveyResponseActivity form = Robolectric.buildActivity(SurveyResponseActivity.class, open).setup().get();
        waitUntil("the survey", () -> text(form.getWindow().getDecorView(), R.id.textViewSurveyTitle).equals("Rota wishes"));
        assertEquals(1, ((RecyclerView) form.findViewById(R.id.recyclerViewFields)).getAdapter().getItemCount());
    }

    /** Polling waits while notifications are switched off; the device is still registered. */
    @Test
    public void switchedOffNotificationsAreNotPolled() {
        signIn("alice");
        prefs().edit().putBoolean("notifications_enabled", false).commit();
        voiceMessage("bob", 1);
        startPolling();
        waitUntil("the registration", () -> store().table(DeviceRoutes.DEVICES_TABLE).find("user_id", 1) != null);
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        assertNull(store().table(DeviceRoutes.DEVICES_TABLE).find("user_id", 1).get("last_poll"));
        assertEquals(false, serverNotifications(1).get(0).get("delivered"));
    }
}
