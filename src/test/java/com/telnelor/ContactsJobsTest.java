package com.telnelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telnelor.activities.CallHistoryActivity;
import com.telnelor.activities.MainActivity;
import com.telnelor.fragments.ContactsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;

import standin.backend.ContactRoutes;
import standin.backend.Store;

/** The contacts page. */
public class ContactsJobsTest extends UserPathTest {

    private ContactsFragment contacts;

    /** Signed in as alice, on the main screen's Contacts page once its list has loaded. */
    private MainActivity openContacts(String waitFor) {
        MainActivity main = openMain();
        contacts = shown(main, ContactsFragment.class);
        waitUntil(waitFor + " in the list", () -> row(list(), waitFor) != null);
        return main;
    }

    private RecyclerView list() {
        return contacts.requireView().findViewById(R.id.recyclerViewContacts);
    }

    private View button(String name, int id) {
        return row(list(), name).findViewById(id);
    }

    private Map<String, Object> request(int from, int to) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("from_user_id", from);
        row.put("to_user_id", to);
        row.put("status", "pending");
        row.put("created_at", Store.now());
        return store().table(ContactRoutes.REQUESTS_TABLE).insert(row);
    }

    /** The list comes from the server and is cached; without the server the cached list still shows. */
    @Test
    public void listComesFromTheServerThenFromTheCache() {
        signIn("alice");
        openContacts("Carol Dispatch");
        assertNotNull(row(list(), "Bob Driver"));
        assertNull(row(list(), "Dave Night"));
        assertEquals(View.GONE, contacts.requireView().findViewById(R.id.layoutPendingRequests).getVisibility());

        store().sessions.clear();
        openContacts("Bob Driver");
        waitUntil("the refusal", () -> "Failed to load contacts".equals(ShadowToast.getTextOfLatestToast())
                || String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Network error"));
        assertNotNull(row(list(), "Carol Dispatch"));
    }

    /** A tap makes the contact the PTT target and opens the drawer. */
    @Test
    public void tapMakesTheContactThePttTarget() {
        signIn("alice");
        MainActivity main = openContacts("Bob Driver");
        row(list(), "Bob Driver").performClick();
        assertEquals("Bob Driver", ((TextView) main.findViewById(R.id.textCurrentSelection)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutPTTContent).getVisibility());
        assertTrue(main.findViewById(R.id.buttonPTT).isEnabled());
        assertEquals(2, prefs().getInt("last_recipient_id", -1));
        assertEquals("Selected: Bob Driver", ShadowToast.getTextOfLatestToast());
    }

    /** The long-press menu opens the contact's call history and removes the contact on both sides. */
    @Test
    public void longPressMenuShowsHistoryAndRemoves() {
        signIn("alice");
        openContacts("Carol Dispatch");
        nextStarted();
        row(list(), "Carol Dispatch").performLongClick();
        clickDialogItem("Call History");
        Intent history = nextStarted();
        assertEquals(CallHistoryActivity.class.getName(), history.getComponent().getClassName());
        assertEquals("3", history.getStringExtra("contact_id"));

        row(list(), "Carol Dispatch").performLongClick();
        clickDialogItem("Remove Contact");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitUntil("Carol to leave the list", () -> row(list(), "Carol Dispatch") == null);
        assertFalse(store().contactsOf(1).containsKey(3));
        assertFalse(store().contactsOf(3).containsKey(1));
    }

    /** A contact with a playable message shows Replay, which plays it again. */
    @Test
    public void replayPlaysTheLastMessage() {
        signIn("alice");
        serverMessage(2, 1);
        openContacts("Bob Driver");
        assertEquals(View.GONE, button("Carol Dispatch", R.id.btnReplay).getVisibility());
        View replay = button("Bob Driver", R.id.btnReplay);
        assertEquals(View.VISIBLE, replay.getVisibility());
        replay.performClick();
        assertEquals("Replaying message from Bob Driver", ShadowToast.getTextOfLatestToast());
    }

    /** The star and the mute button change the contact on the server. */
    @Test
    public void favouriteAndMuteReachTheServer() {
        signIn("alice");
        openContacts("Carol Dispatch");
        button("Carol Dispatch", R.id.btnFavorite).performClick();
        waitUntil("the favourite", () -> store().contactsOf(1).get(3).favorite);
        waitUntil("the toast", () -> "Carol Dispatch added to favorites".equals(ShadowToast.getTextOfLatestToast()));
        button("Bob Driver", R.id.btnMute).performClick();
        waitUntil("the mute", () -> store().contactsOf(1).get(2).muted);
        waitUntil("the toast", () -> "Bob Driver muted for you".equals(ShadowToast.getTextOfLatestToast()));
        button("Bob Driver", R.id.btnMute).performClick();
        waitUntil("the unmute", () -> !store().contactsOf(1).get(2).muted);
    }

    /** The call-log button shows the messages exchanged with that contact, or says there are none. */
    @Test
    public void callLogButtonShowsTheMessagesWithTheContact() {
        signIn("alice");
        serverMessage(2, 1);
        openContacts("Bob Driver");
        button("Bob Driver", R.id.btnCallLog).performClick();
        View dialog = dialogView();
        waitUntil("the entries", () -> withText(dialog, "Loading call history...") == null);
        assertNotNull(withText(dialog, "Received"));
        button("Carol Dispatch", R.id.btnCallLog).performClick();
        View empty = dialogView();
        waitUntil("the answer", () -> withText(empty, "Loading call history...") == null);
        assertNotNull(withText(empty, "No calls found with this contact"));
    }

    /** Pending requests: accepting adds the contact, declining and cancelling end the requests. */
    @Test
    public void pendingRequestsAreAnswered() {
        signIn("alice");
        store().addUser("erin", "erin@radio.example", "erin-pass", "Erin Yard");
        store().addUser("frank", "frank@radio.example", "frank-pass", "Frank Gate");
        Map<String, Object> fromDave = request(4, 1);
        Map<String, Object> fromErin = request(5, 1);
        Map<String, Object> toFrank = request(1, 6);
        openContacts("Bob Driver");
        RecyclerView requests = contacts.requireView().findViewById(R.id.recyclerViewRequests);
        waitUntil("the requests", () -> row(requests, "Frank Gate") != null);
        assertEquals(View.VISIBLE, contacts.requireView().findViewById(R.id.layoutPendingRequests).getVisibility());

        row(requests, "Dave Night").findViewById(R.id.buttonAccept).performClick();
        waitUntil("Dave in the list", () -> row(list(), "Dave Night") != null);
        assertEquals("accepted", fromDave.get("status"));
        assertTrue(store().contactsOf(4).containsKey(1));
        row(requests, "Erin Yard").findViewById(R.id.buttonDecline).performClick();
        waitUntil("the decline", () -> "declined".equals(fromErin.get("status")));
        row(requests, "Frank Gate").findViewById(R.id.buttonCancel).performClick();
        waitUntil("the cancel", () -> "cancelled".equals(toFrank.get("status")));
        waitUntil("the section to close",
                () -> contacts.requireView().findViewById(R.id.layoutPendingRequests).getVisibility() == View.GONE);
        assertFalse(store().contactsOf(1).containsKey(5));
    }
}
