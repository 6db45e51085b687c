package com.telnelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.telnelor.models.Group;
import com.telnelor.utils.CacheManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import standin.devices.StandInMicrophone;
import standin.devices.StandInSpeaker;

/**
 * Hold the PTT button to send (to a contact, to the default PTT group) and its refusals;
 * the hardware key and the lock-screen broadcasts; the PTT sounds.
 */
public class PttSendJobsTest extends PttJobsTest {

    @Test
    public void holdAndReleaseSendsTheRecordingToTheContact() throws Exception {
        openMain("alice");
        tapRow(R.id.recyclerViewContacts, "Bob");
        talk(700);
        sent(1);
        Map<String, Object> m = messages().get(0);
        assertEquals("user", m.get("recipient_type"));
        assertEquals(store().userByLogin("bob").id, m.get("recipient_id"));
        assertEquals(List.of(store().userByLogin("bob").id), m.get("recipients"));
        assertEquals("ftyp", new String(Arrays.copyOfRange((byte[]) m.get("audio"), 4, 8)));
        assertEquals(List.of("raw/ptt_arming_sequence", "raw/ptt_success"), StandInSpeaker.played());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Message sent to Bob"));
        assertFalse(prefs().getBoolean("is_recording", true));

        // with RSA on and bob's key known, the packet goes out flagged as encrypted
        prefs().edit().putBoolean("whisper_rsa_enabled", true).commit();
        com.telnelor.crypto.TestKeyExchange.setupTestKeys(context);
        talk(700);
        await("the encrypted message", () -> messages().size() == 2);
        assertEquals(true, messages().get(1).get("is_encrypted"));
    }

    @Test
    public void theDefaultPttGroupIsWhereThePttButtonSends() throws Exception {
        Group dispatch = new Group("Dispatch", true);
        dispatch.setId(1);
        dispatch.setMemberCount(3);
        CacheManager.getInstance(context).cacheGroups(List.of(dispatch)).blockingAwait();
        openMain("alice");
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigation)).setSelectedItemId(R.id.nav_groups);
        await("Dispatch in the groups tab", () -> main.findViewById(R.id.recyclerViewGroups) != null
                && row(main.findViewById(R.id.recyclerViewGroups), "Dispatch") != null);
        row(main.findViewById(R.id.recyclerViewGroups), "Dispatch").findViewById(R.id.layoutDefaultPTT).performClick();
        assertEquals("Dispatch", ((TextView) main.findViewById(R.id.textCurrentSelection)).getText().toString());
        talk(700);
        sent(1);
        assertEquals("group", messages().get(0).get("recipient_type"));
        assertEquals(1, messages().get(0).get("recipient_id"));
        assertEquals(List.of(2, 3), messages().get(0).get("recipients"));
    }

    @Test
    public void refusesWithoutRecipientOrMicrophoneAndShortOrFailedRecordings() throws Exception {
        openMain("alice");
        assertEquals("Select a contact or group", ((TextView) main.findViewById(R.id.textCurrentSelection)).getText().toString());
        assertFalse(main.findViewById(R.id.buttonPTT).isEnabled());
        tapRow(R.id.recyclerViewContacts, "Bob");

        talk(100);
        assertEquals("Recording failed: Recording too short. Please hold for at least 0.5 seconds.",
                ShadowToast.getTextOfLatestToast());

        StandInMicrophone.setCapturing(false);
        talk(700);
        assertEquals("Recording failed - file too small", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean("is_recording", true));
        StandInMicrophone.setCapturing(true);

        store().users.remove(store().userByLogin("bob").id);
        talk(700);
        await("the server's refusal", () -> StandInSpeaker.played().contains("raw/ptt_transmission_failed"));
        assertTrue(ShadowToast.showedToast("Failed to send message after 1 attempts"));

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        talk(700);
        assertEquals("Please grant microphone permission to use PTT", ShadowToast.getTextOfLatestToast());
        advance(1000);
        assertEquals(0, messages().size());
        assertFalse(StandInSpeaker.played().contains("raw/ptt_success"));
    }

    @Test
    public void hardwareKeyAndLockScreenBroadcastsDriveTheSamePtt() throws Exception {
        openMain("alice");
        tapRow(R.id.recyclerViewContacts, "Bob");
        prefs().edit().putBoolean("hardware_button_enabled", true).commit();
        key(KeyEvent.ACTION_DOWN);
        await("the key to start recording", this::recording);
        Thread.sleep(700);
        key(KeyEvent.ACTION_UP);
        sent(1);

        broadcast("com.telnelor.START_PTT");
        await("the broadcast to start recording", this::recording);
        Thread.sleep(700);
        broadcast("com.telnelor.STOP_PTT");
        sent(2);

        java.io.File audio = new java.io.File(context.getExternalFilesDir(null), "audio");
        int files = audio.list().length;
        broadcast("com.telnelor.START_PTT");
        await("the broadcast to start recording", this::recording);
        Thread.sleep(700);
        broadcast("com.telnelor.CANCEL_PTT");
        await("the cancel", () -> ShadowToast.showedToast("PTT call cancelled"));
        settle();
        assertEquals(2, messages().size());
        assertEquals(files, audio.list().length);
        assertEquals("PUSH\nTO\nTALK", ((TextView) main.findViewById(R.id.buttonPTT)).getText().toString());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        broadcast("com.telnelor.START_PTT");
        await("the refusal", () -> ShadowToast.showedToast("Please grant microphone permission to use PTT"));
        broadcast("com.telnelor.STOP_PTT");
        assertEquals(2, messages().size());
    }

    /** Waits for the n-th message on the server and its success sound. */
    private void sent(int n) throws InterruptedException {
        await(n + " messages sent", () -> messages().size() == n
                && StandInSpeaker.played().stream().filter("raw/ptt_success"::equals).count() == n);
    }

    private void key(int action) {
        context.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(context.getPackageName())
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_VOLUME_DOWN)), null);
        advance(0);
    }

    private void broadcast(String action) {
        context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()).putExtra("source", "lock_screen"));
        advance(300);
    }
}
