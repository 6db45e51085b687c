package com.telnelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.telnelor.utils.GlobalAudioQueue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import standin.backend.MessageRoutes;
import standin.devices.StandInSpeaker;

/** MAIN-18, UTL-3, UTL-6, MAIN-21/CON-4: messages arrive, play in order, are marked and replayed. */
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

    @SuppressWarnings("unchecked")
    protected boolean delivered(int id) {
        return ((List<Integer>) message(id).get("delivered_to")).size() > 0;
    }

    private View aliceRow() {
        return row(main.findViewById(R.id.recyclerViewContacts), "Alice");
    }
}
