package com.telnelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.telnelor.activities.CallHistoryActivity;
import com.telnelor.activities.LoginActivity;
import com.telnelor.activities.MainActivity;
import com.telnelor.fragments.CallLogFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The call log page and one contact's call history. */
public class CallLogJobsTest extends UserPathTest {

    private CallLogFragment openCallLog() {
        MainActivity main = openMain();
        main.<BottomNavigationView>findViewById(R.id.bottomNavigation).setSelectedItemId(R.id.nav_call_log);
        return shown(main, CallLogFragment.class);
    }

    /** Recent messages from the server; a row opens that contact's history. */
    @Test
    public void recentMessagesOpenTheContactsHistory() {
        signIn("alice");
        serverMessage(2, 1);
        serverMessage(1, 3);
        View page = openCallLog().requireView();
        RecyclerView list = page.findViewById(R.id.recyclerViewCallLog);
        waitUntil("the messages", () -> row(list, "Bob Driver") != null && row(list, "Carol Dispatch") != null);
        assertEquals(View.GONE, page.findViewById(R.id.emptyStateText).getVisibility());
        nextStarted();
        row(list, "Carol Dispatch").performClick();
        Intent history = nextStarted();
        assertEquals(CallHistoryActivity.class.getName(), history.getComponent().getClassName());
        assertEquals("3", history.getStringExtra("contact_id"));
        assertEquals("Carol Dispatch", history.getStringExtra("contact_name"));
    }

    /** No messages shows the empty state; signed out, the Login button opens the login screen. */
    @Test
    public void emptyAndSignedOutStates() {
        signIn("bob");
        CallLogFragment log = openCallLog();
        View page = log.requireView();
        waitUntil("the empty state", () -> text(page, R.id.emptyStateText).startsWith("No recent messages found"));

        // the session ends while the app is open (a new start asks for a login first)
        prefs().edit().remove("auth_token").commit();
        MainActivity main = (MainActivity) log.requireActivity();
        main.<BottomNavigationView>findViewById(R.id.bottomNavigation).setSelectedItemId(R.id.nav_contacts);
        main.<BottomNavigationView>findViewById(R.id.bottomNavigation).setSelectedItemId(R.id.nav_call_log);
        View signedOut = shown(main, CallLogFragment.class).requireView();
        waitUntil("the login prompt", () -> text(signedOut, R.id.emptyStateText).startsWith("Please log in"));
        nextStarted();
        signedOut.findViewById(R.id.loginButton).performClick();
        assertStarted(LoginActivity.class);
    }

    /** The history lists the messages exchanged with that contact, older ones too, or says there are none. */
    @Test
    public void historyListsTheMessagesWithOneContact() {
        signIn("alice");
        serverMessage(2, 1);
        serverMessage(1, 2);
        serverMessage(3, 1);
        for (int i = 0; i < 100; i++) { // carol's newer messages fill the server's default 100
            serverMessage(3, 1);
        }
        CallHistoryActivity history = Robolectric.buildActivity(CallHistoryActivity.class, new Intent()
                .putExtra("contact_id", "2").putExtra("contact_name", "Bob Driver").putExtra("contact_type", "user")).setup().get();
        RecyclerView list = history.findViewById(R.id.recyclerViewHistory);
        waitUntil("the history", () -> list.getAdapter().getItemCount() == 2);
        assertTrue(row(list, "Received") != null && row(list, "Sent") != null);
        assertEquals("Bob Driver", history.getSupportActionBar().getSubtitle());

        CallHistoryActivity none = Robolectric.buildActivity(CallHistoryActivity.class, new Intent()
                .putExtra("contact_id", "4").putExtra("contact_name", "Dave Night")).setup().get();
        waitUntil("the empty state", () -> text(none.getWindow().getDecorView(), R.id.emptyStateText)
                .equals("No call history with Dave Night"));
    }
}
