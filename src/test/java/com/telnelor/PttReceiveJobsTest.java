package com.telnelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.telnelor.activities.CallHistoryActivity;
import com.telnelor.activities.SecuritySettingsActivity;
import com.telnelor.utils.GlobalAudioQueue;
import com.telnelor.utils.MuteManager;
import com.telnelor.utils.WhisperManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import standin.backend.MessageRoutes;
import standin.devices.StandInSpeaker;

/**
 * Receiving: messages arrive, play in order and are marked played;
 * replay; call log and history; mute; auto-play;
 * whisper; sender grouping.
 */
public class PttReceiveJobsTest extends PttJobsTest {

    @Test
    public void polledMessagesPlayInOrderAndAreMarkedPlayed() throws Exception {
        openMain("bob");
        int first = sendAs("alice", "user", 2, 8000);
        startPolling();
        await("the first message playing", () -> heard().contains("notification_audio_" + first + ".3gp"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.avatarContainer).getVisibility());
        assertEquals(View.VISIBLE, aliceRow().findViewById(R.id.btnReplay).getVisibility());
        assertTrue(StandInSpeaker.played().contains("content://settings/system/notification_sound"));

        int second = sendAs("alice", "user", 2, 1000);
        advance(5000);
        await("the second message queued behind", () -> GlobalAudioQueue.getInstance(context).getQueueSize() == 2);
        advance(3500);
        await("the second message playing", () -> heard().size() == 2);
        advance(1500);
        await("both marked played", () -> playedBy(first, 2) && playedBy(second, 2));
        assertEquals(List.of("notification_audio_" + first + ".3gp", "notification_audio_" + second + ".3gp"), heard());
        assertNotNull("a normal message survives play", message(first).get("audio"));
        assertEquals(View.GONE, main.findViewById(R.id.avatarContainer).getVisibility());

        aliceRow().findViewById(R.id.btnReplay).performClick();
        assertTrue(ShadowToast.showedToast("Replaying message from Alice Admin"));
        await("the replay", () -> heard().contains("replay_message_" + second + ".3gp"));
    }

    @Test
    public void callLogAndCallHistoryPlayMessagesButNotExpiredOnes() throws Exception {
        int soon = sendAs("alice", "user", 2, 1000);
        message(soon).put("created_ms", (Long) message(soon).get("created_ms") - MessageRoutes.AUDIO_LIFETIME_MS + 40 * 60 * 1000);
        int old = sendAs("alice", "user", 2, 1000);
        message(old).put("created_ms", (Long) message(old).get("created_ms") - MessageRoutes.AUDIO_LIFETIME_MS - 1000);
        int fresh = sendAs("alice", "user", 2, 1000);
        openMain("bob");
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigation)).setSelectedItemId(R.id.nav_call_log);
        await("the call log", () -> main.findViewById(R.id.recyclerViewCallLog) != null
                && row(main.findViewById(R.id.recyclerViewCallLog), "Alice") != null);
        RecyclerView log = main.findViewById(R.id.recyclerViewCallLog);
        assertFalse("expired audio", log.getChildAt(1).findViewById(R.id.playButton).isEnabled());
        log.getChildAt(0).findViewById(R.id.playButton).performClick();
        await("the call log play", () -> heard().contains("calllog_" + fresh + ".3gp"));
        advance(1500);

        log.getChildAt(0).performClick();
        Intent history = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CallHistoryActivity.class.getName(), history.getComponent().getClassName());
        CallHistoryActivity screen = Robolectric.buildActivity(CallHistoryActivity.class, history).setup().get();
        await("the history", () -> row(screen.findViewById(R.id.recyclerViewHistory), "") != null);
        RecyclerView list = screen.findViewById(R.id.recyclerViewHistory);
        View expired = list.getChildAt(1).findViewById(R.id.playButton);
        assertTrue("expired audio explains itself on a tap", expired.isEnabled());
        expired.performClick();
        assertEquals("Audio expired (48 hours)", ShadowToast.getTextOfLatestToast());
        assertEquals("\u23f0 Expires in 1h", text(list.getChildAt(2), R.id.expirationWarning));
        list.getChildAt(0).findViewById(R.id.playButton).performClick();
        await("the history play", () -> heard().contains("history_" + fresh + ".3gp"));
    }

    @Test
    public void mutedMessagesWaitAndPlayOnUnmute() throws Exception {
        openMain("bob");
        main.findViewById(R.id.buttonMute).performClick();
        assertEquals("Audio muted", ShadowToast.getTextOfLatestToast());
        int id = sendAs("alice", "user", 2, 1000);
        startPolling();
        await("the message held back", () -> MuteManager.getInstance(context).getQueuedMessageCount() == 1);
        advance(2000);
        assertTrue(heard().isEmpty());
        main.findViewById(R.id.buttonMute).performClick();
        await("the held message played", () -> heard().contains("notification_audio_" + id + ".3gp"));
        advance(1500);
        await("it marked played", () -> playedBy(id, 2));
    }

    @Test
    public void withoutAutoPlayAMessageWaitsForItsNotification() throws Exception {
        openMain("bob");
        main.findViewById(R.id.switchAutoPlayMain).performClick();
        assertFalse(prefs().getBoolean("auto_play_enabled", true));
        int id = sendAs("alice", "user", 2, 1000);
        startPolling();
        await("the notification", () -> notification("Alice Admin sent a message") != null);
        assertTrue(heard().isEmpty());
        controller.newIntent(shadowOf(notification("Alice Admin sent a message").contentIntent).getSavedIntent());
        await("the tapped message played", () -> heard().contains("notification_msg_" + id + ".3gp"));
        advance(1500);
        await("it marked played", () -> playedBy(id, 2));
    }

    @Test
    public void ephemeralMessagesAreDeletedAfterPlayAndShowTheirIndicators() throws Exception {
        signIn("bob");
        SecuritySettingsActivity settings = Robolectric.buildActivity(SecuritySettingsActivity.class).setup().get();
        settings.findViewById(R.id.switchEphemeralMessages).performClick();
        openMain("bob");
        assertEquals(R.drawable.ptt_button_background_with_padlock,
                shadowOf(main.findViewById(R.id.buttonPTT).getBackground()).getCreatedFromResId());
        WhisperManager.getInstance(context).enableWhisperMode();
        await("the whisper mode icon", () -> main.findViewById(R.id.iconWhisperModeMain).getVisibility() == View.VISIBLE);

        int id = sendAs("alice", "user", 2, 1000);
        startPolling();
        await("the message played", () -> heard().contains("notification_audio_" + id + ".3gp"));
        advance(1500);
        await("the recording deleted on the server", () -> message(id).get("audio") == null);
        String copy = StandInSpeaker.played().stream().filter(p -> p.startsWith("/")).findFirst().get();
        await("the local copy wiped", () -> !new java.io.File(copy).exists());
    }

    /** An emergency cleanup wipes every registered decrypted file, a new one too. */
    @Test
    public void emergencyCleanupWipesNewlyRegisteredFiles() throws Exception {
        prefs().edit().putBoolean("whisper_ephemeral_messages_enabled", true).commit();
        java.io.File decrypted = new java.io.File(context.getFilesDir(), "decrypted_msg_7.3gp");
        java.nio.file.Files.write(decrypted.toPath(), new byte[] {1, 2, 3});
        com.telnelor.security.EphemeralMessageManager ephemeral = new com.telnelor.security.EphemeralMessageManager(context);
        ephemeral.registerTempFile(decrypted.getPath());
        ephemeral.performEmergencyCleanup();
        waitUntil("the decrypted file wiped", () -> !decrypted.exists());
    }

    @Test
    public void messagesArrivingWhileRecordingAreGroupedIntoOneNotification() throws Exception {
        openMain("bob");
        tapRow(R.id.recyclerViewContacts, "Alice");
        press();
        int first = sendAs("alice", "user", 2, 1000);
        int second = sendAs("alice", "user", 2, 1000);
        startPolling();
        await("both queued while recording", () -> toasts().stream()
                .filter("Message from Alice Admin queued while recording"::equals).count() == 2);
        Thread.sleep(600);
        release();
        advance(120000);
        Notification n = notification("Alice Admin sent 2 messages");
        assertNotNull("a notification on a channel the app made", ((NotificationManager) context
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getNotificationChannel(n.getChannelId()));
        controller.newIntent(shadowOf(n.contentIntent).getSavedIntent());
        assertTrue(ShadowToast.showedToast("Playing 2 messages in order..."));
        await("the first played", () -> heard().equals(List.of("seq_msg_" + first + ".3gp")));
        advance(1500);
        await("the second played", () -> heard().size() == 2);
        assertEquals(List.of("seq_msg_" + first + ".3gp", "seq_msg_" + second + ".3gp"), heard());
    }

    private Notification notification(String title) {
        for (Notification n : shadowOf((NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE))
                .getAllNotifications()) {
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                return n;
            }
        }
        return null;
    }

    /** Names of the message files the speaker played, in order. */
    protected static List<String> heard() {
        return StandInSpeaker.played().stream().filter(p -> p.startsWith("/"))
                .map(p -> p.substring(p.lastIndexOf('/') + 1)).collect(Collectors.toList());
    }

    protected Map<String, Object> message(int id) {
        return store().table(MessageRoutes.MESSAGES_TABLE).get(id);
    }

    @SuppressWarnings("unchecked")
    protected boolean playedBy(int id, int user) {
        return ((List<Integer>) message(id).get("played_by")).contains(user);
    }

    private View aliceRow() {
        return row(main.findViewById(R.id.recyclerViewContacts), "Alice");
    }
}
