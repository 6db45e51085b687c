package com.telnelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;

import standin.backend.PollRoutes;

/** Board polls with CreatePollDialog, PollResponseDialog, PollVoteReceiver. */
public class PollsJobsTest extends BoardJobsBase {

    private void openPolls() {
        openBoardTab();
        click(R.id.layoutPollsIcon);
    }

    /** Fills CreatePollDialog as a moderator does and presses Create. */
    private void createPoll(String title, String... options) {
        click(R.id.fabCreatePoll);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editPollTitle)).setText(title);
        int[] fields = {R.id.editOption1, R.id.editOption2, R.id.editOption3};
        for (int i = 0; i < options.length; i++) {
            ((EditText) dialog.findViewById(fields[i])).setText(options[i]);
        }
        dialog.findViewById(R.id.buttonCreate).performClick();
        waitUntil("idle", () -> true);
    }

    private View option(int poll, int index) {
        View card = row(find(R.id.recyclerViewPolls), poll);
        return ((ViewGroup) card.findViewById(R.id.layoutPollOptions)).getChildAt(index);
    }

    private List<Map<String, Object>> votes() {
        return store().table(PollRoutes.VOTES_TABLE).all();
    }

    private Notification notification(int id) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id);
    }

    /** Create (refusals first), poll notification, list, vote, results, tap. */
    @Test
    public void moderatorCreatesPollAndVotesFromTheList() {
        openPolls();
        createPoll("");
        assertToast("Poll title is required");
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        createPoll("Lunch?", "Pizza");
        assertToast("At least 2 options are required");
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertTrue(store().table(PollRoutes.POLLS_TABLE).all().isEmpty());

        createPoll("Lunch?", "Pizza", "Tacos");
        assertToast("Poll created and notifications sent to group members!");
        assertEquals("Lunch?", store().table(PollRoutes.POLLS_TABLE).get(1).get("title"));
        assertEquals("New Poll in Dispatch", notification(1).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(2, notification(1).actions.length);
        waitUntil("poll card", () -> count(R.id.recyclerViewPolls) == 1);
        assertEquals("Lunch?", text(row(find(R.id.recyclerViewPolls), 0), R.id.textPollTitle));

        option(0, 1).performClick();
        assertToast("Vote submitted!");
        assertEquals(1, votes().size());
        assertEquals(2, votes().get(0).get("option_id"));
        waitUntil("voted", () -> "1".equals(text(option(0, 1), R.id.textPollVoteCount)));

        row(find(R.id.recyclerViewPolls), 0).findViewById(R.id.btnViewResults).performClick();
        String results = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(results, results.contains("2. Tacos\n   Votes: 1 (100.0%)"));
        row(find(R.id.recyclerViewPolls), 0).findViewById(R.id.cardPoll).performClick();
        assertToast("Poll: Lunch?");
    }

    /** The poll response dialog from the notification, then the notification's quick vote (refused twice, then one that counts). */
    @Test
    public void notificationOpensResponseDialogAndQuickVotes() throws Exception {
        openPolls();
        createPoll("Lunch?", "Pizza", "Tacos");
        createPoll("Shift swap?", "Yes please", "No thanks");
        waitUntil("two polls", () -> notification(2) != null);

        Intent open = shadowOf(notification(1).contentIntent).getSavedIntent();
        mainController.newIntent(open);
        waitUntil("response dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.layoutResponseOptions) != null);
        AlertDialog respond = ShadowAlertDialog.getLatestAlertDialog();
        respond.findViewById(R.id.buttonSubmitVote).performClick();
        assertToast("Please select an option");
        RadioGroup choices = (RadioGroup) ((ViewGroup) respond.findViewById(R.id.layoutResponseOptions)).getChildAt(0);
        choices.check(0);
        respond.findViewById(R.id.buttonSubmitVote).performClick();
        assertToast("Vote submitted successfully!");
        assertEquals(0, votes().get(0).get("option_index"));

        notification(1).actions[1].actionIntent.send();
        assertToast("Failed to submit vote");
        assertNotNull(notification(1));
        assertEquals(1, votes().size());

        notification(2).actions[1].actionIntent.send();
        assertToast("Vote submitted!");
        assertEquals(2, votes().size());
        assertEquals(1, votes().get(1).get("option_index"));
        assertNull(notification(2));
    }
}
