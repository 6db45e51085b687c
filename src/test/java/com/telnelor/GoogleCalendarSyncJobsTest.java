package com.telnelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.gson.JsonObject;
import com.telnelor.activities.FullCalendarActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.backend.EventRoutes;
import standin.backend.GoogleCalendarRoutes;

/** The group calendar's Google Calendar sync. */
public class GoogleCalendarSyncJobsTest extends UserPathTest {
    private static final String ACCOUNT = "alice.dispatch@gmail.com";
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private FullCalendarActivity calendar;

    /** Dispatch's calendar as its page opens it, once these of the day's events (group or Google) are listed. */
    private FullCalendarActivity open(String... titles) {
        Intent intent = new Intent(context, FullCalendarActivity.class)
                .putExtra("group_id", 1).putExtra("group_name", "Dispatch").putExtra("can_manage", true);
        calendar = Robolectric.buildActivity(FullCalendarActivity.class, intent).setup().get();
        waitUntil("the day's events", () -> Arrays.stream(titles).allMatch(this::listed));
        settle(); // Google's events for the day have loaded too, as the user sees the screen before acting
        return calendar;
    }

    private SharedPreferences googlePrefs() {
        return context.getSharedPreferences("GoogleCalendar", Context.MODE_PRIVATE);
    }

    /** A group event today at 10:00-11:00 on the server. */
    private Map<String, Object> groupEventToday(String title) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("group_id", 1);
        e.put("title", title);
        e.put("description", "Weekly");
        e.put("location", "Depot");
        e.put("event_date", new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "T10:00:00Z");
        e.put("start_time", "10:00");
        e.put("end_time", "11:00");
        return store().table(EventRoutes.EVENTS_TABLE).insert(e);
    }

    /** An event on the account's Google calendar, an hour long from start. */
    private JsonObject googleEvent(String summary, long start) throws Exception {
        JsonObject e = new JsonObject();
        e.addProperty("id", "g" + summary.hashCode());
        e.addProperty("summary", summary);
        e.add("start", when(start));
        e.add("end", when(start + 3600000));
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("owner", GoogleAccountCredential.usingOAuth2(context, Collections.emptyList())
                .setSelectedAccountName(ACCOUNT).getToken());
        row.put("event", e);
        store().table(GoogleCalendarRoutes.EVENTS_TABLE).insert(row);
        return e;
    }

    private static JsonObject when(long time) {
        JsonObject when = new JsonObject();
        when.addProperty("dateTime", Instant.ofEpochMilli(time).toString());
        return when;
    }

    private List<JsonObject> googleEvents() {
        List<JsonObject> events = new ArrayList<>();
        for (Map<String, Object> row : store().table(GoogleCalendarRoutes.EVENTS_TABLE).all()) {
            events.add((JsonObject) row.get("event"));
        }
        return events;
    }

    private View card() {
        return calendar.findViewById(R.id.googleCalendarCard);
    }

    private String accountText() {
        return ((TextView) calendar.findViewById(R.id.googleAccountText)).getText().toString();
    }

    private boolean listed(String title) {
        return row((RecyclerView) calendar.findViewById(R.id.eventsRecyclerView), title) != null;
    }

    /** The Google FAB, then (when connected) an item of its options. */
    private void googleOption(String option) {
        calendar.findViewById(R.id.syncGoogleFab).performClick();
        clickDialogItem(option);
    }

    /** The account picker the screen started, answered by the user. */
    private void answerPicker(int result, String account) {
        Intent picker = shadowOf(calendar).getNextStartedActivityForResult().intent;
        assertEquals(Collections.singletonList("com.google"),
                Arrays.asList(picker.getStringArrayExtra("allowableAccountTypes")));
        shadowOf(calendar).receiveResult(picker, result, account == null ? null
                : new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account)
                        .putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
    }

    /** Connect: the FAB opens the account picker; the picked account's calendar joins the day, and is kept for the next visit. */
    @Test
    public void connectsThePickedAccountAndKeepsIt() throws Exception {
        signIn("alice");
        shadowOf((Application) context).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        groupEventToday("Radio check");
        googleEvent("Dentist", LocalDate.now().atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
        open("Radio check");
        assertEquals(View.GONE, card().getVisibility());

        calendar.findViewById(R.id.syncGoogleFab).performClick();
        answerPicker(Activity.RESULT_OK, ACCOUNT);
        waitUntil("the connection", () -> "Google Calendar connected successfully!".equals(ShadowToast.getTextOfLatestToast()));
        waitUntil("Google's event of the day", () -> listed("Dentist"));
        assertEquals(View.VISIBLE, card().getVisibility());
        assertEquals("✅ Connected: " + ACCOUNT, accountText());
        assertEquals(ACCOUNT, googlePrefs().getString("accountName", null));

        open("Radio check", "Dentist");
        assertEquals("✅ Connected: " + ACCOUNT, accountText());
    }

    /** Connect branches: GET_ACCOUNTS refused or no account picked leave it disconnected; a Google sign-in needs the Calendar scope. */
    @Test
    public void connectNeedsAnAccountAndTheCalendarScope() {
        signIn("alice");
        open();
        calendar.findViewById(R.id.syncGoogleFab).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(calendar).getLastRequestedPermission();
        assertEquals(Manifest.permission.GET_ACCOUNTS, asked.requestedPermissions[0]);
        shadowOf(calendar).getNextStartedActivityForResult(); // the system's permission screen
        calendar.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(calendar).getNextStartedActivityForResult());

        shadowOf((Application) context).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        calendar.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        answerPicker(Activity.RESULT_CANCELED, null);
        settle();
        assertEquals(View.GONE, card().getVisibility());
        assertFalse(googlePrefs().contains("accountName"));

        SharedPreferences signIn = context.getSharedPreferences(GoogleSignIn.SIGN_IN_PREFS, Context.MODE_PRIVATE);
        signIn.edit().putString("email", "alice@example.com").putString("granted_scopes", "email profile").commit();
        calendar.findViewById(R.id.syncGoogleFab).performClick();
        assertNotNull(withText(latestDialog().getWindow().getDecorView(), "Calendar Permission Required"));
        latestDialog().dismiss();

        signIn.edit().putString("granted_scopes", "email https://www.googleapis.com/auth/calendar").commit();
        calendar.findViewById(R.id.syncGoogleFab).performClick();
        assertEquals("Google Calendar connected successfully!", ShadowToast.getTextOfLatestToast());
        assertEquals("✅ Connected: alice@example.com", accountText());
    }

    /** Sync: the day's events go to Google, new ones inserted (their Google id kept on events.php), known ones updated. */
    @Test
    public void syncPutsTheDaysEventsOnGoogle() throws Exception {
        signIn("alice");
        googlePrefs().edit().putString("accountName", ACCOUNT).commit();
        Map<String, Object> check = groupEventToday("Radio check");
        Map<String, Object> briefing = groupEventToday("Briefing");
        JsonObject moved = googleEvent("Old briefing", System.currentTimeMillis() + 3 * DAY);
        briefing.put("google_event_id", moved.get("id").getAsString());
        open("Radio check", "Briefing");

        googleOption("Sync Events to Google");
        waitUntil("the sync", () -> "Events synced to Google Calendar successfully!".equals(ShadowToast.getTextOfLatestToast()));
        waitUntil("the Google id kept", () -> check.containsKey("google_event_id"));
        assertEquals(2, googleEvents().size());
        JsonObject created = googleEvents().get(1);
        assertEquals("Radio check", created.get("summary").getAsString());
        assertEquals("Weekly\n\nFrom: Dispatch", created.get("description").getAsString());
        assertEquals(created.get("id").getAsString(), check.get("google_event_id"));
        JsonObject updated = googleEvents().get(0);
        assertEquals("Briefing", updated.get("summary").getAsString());
        assertEquals(moved.get("id"), updated.get("id"));
        assertTrue(((TextView) calendar.findViewById(R.id.syncStatusText)).getText().toString().startsWith("Last synced: "));
    }

    /** Import: the next 30 days of Google events are offered; the chosen ones become the group's events. */
    @Test
    public void importsTheChosenGoogleEvents() throws Exception {
        signIn("alice");
        googlePrefs().edit().putString("accountName", ACCOUNT).commit();
        open();
        googleOption("Import from Google");
        waitUntil("the answer", () -> "No upcoming events found in Google Calendar".equals(ShadowToast.getTextOfLatestToast()));

        googleEvent("Site visit", System.currentTimeMillis() + DAY);
        googleEvent("Training", System.currentTimeMillis() + 3 * DAY);
        googleEvent("Audit", System.currentTimeMillis() + 40 * DAY);
        googleOption("Import from Google");
        waitUntil("the choice", () -> withText(latestDialog().getWindow().getDecorView(), "Select Events to Import") != null);
        ListView choices = ((AlertDialog) latestDialog()).getListView();
        assertEquals(2, choices.getAdapter().getCount());
        assertTrue(String.valueOf(choices.getAdapter().getItem(1)).startsWith("Training - "));
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("1 events imported successfully!", ShadowToast.getTextOfLatestToast());
        waitUntil("the imported event", () -> !store().table(EventRoutes.EVENTS_TABLE).all().isEmpty());
        Map<String, Object> imported = store().table(EventRoutes.EVENTS_TABLE).all().get(0);
        assertEquals("Training", imported.get("title"));
        assertEquals(1, imported.get("group_id"));
        assertEquals("g" + "Training".hashCode(), imported.get("google_event_id"));
        assertTrue(imported.get("event_date").toString()
                .startsWith(new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 3 * DAY))));
    }

    /** Open: with no Calendar app the website opens. Disconnect forgets the account. */
    @Test
    public void opensGoogleCalendarAndDisconnects() {
        signIn("alice");
        googlePrefs().edit().putString("accountName", ACCOUNT).commit();
        open();
        googleOption("View in Google Calendar");
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://calendar.google.com", view.getDataString());

        calendar.findViewById(R.id.disconnectGoogleButton).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Google Calendar disconnected", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, card().getVisibility());
        assertFalse(googlePrefs().contains("accountName"));
        open();
        assertEquals(View.GONE, card().getVisibility());
    }
}
