package com.telnelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.telnelor.activities.MainActivity;
import com.telnelor.fragments.CallLogFragment;
import com.telnelor.fragments.ContactsFragment;
import com.telnelor.fragments.GroupsFragment;
import com.telnelor.fragments.ProfileFragment;
import com.telnelor.fragments.SettingsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import standin.backend.ContactRoutes;

/** The main screen's jobs. */
public class MainScreenJobsTest extends UserPathTest {

    private static BottomNavigationView nav(MainActivity main) {
        return main.findViewById(R.id.bottomNavigation);
    }

    /** A tap on a bottom-bar tab, through the screen's own hit test. */
    private static void tapTab(MainActivity main, int itemId) {
        tap(main, nav(main).findViewById(itemId));
    }

    /** The main screen opens on Contacts with the last recipient restored. */
    @Test
    public void startOpensContactsWithTheLastRecipient() {
        signIn("alice");
        prefs().edit().putString("last_recipient_type", "user").putInt("last_recipient_id", 2)
                .putString("last_recipient_name", "Bob Driver").commit();
        MainActivity main = openMain();
        shown(main, ContactsFragment.class);
        assertEquals("Bob Driver", text(main.getWindow().getDecorView(), R.id.textCurrentSelection));
        assertEquals(R.id.nav_contacts, nav(main).getSelectedItemId());
    }

    /** Each shown tab opens its page; the hidden Board tab takes no room on the bar. */
    @Test
    public void tabsOpenTheirPages() {
        signIn("alice");
        MainActivity main = openMain();
        waitUntil("the Board tab hidden", () -> !nav(main).getMenu().findItem(R.id.nav_board).isVisible());
        tapTab(main, R.id.nav_call_log);
        shown(main, CallLogFragment.class);
        tapTab(main, R.id.nav_groups);
        shown(main, GroupsFragment.class);
        tapTab(main, R.id.nav_profile);
        shown(main, ProfileFragment.class);
        assertEquals(View.GONE, main.findViewById(R.id.layoutPTTContainer).getVisibility());
        tapTab(main, R.id.nav_contacts);
        shown(main, ContactsFragment.class);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutPTTContainer).getVisibility());
    }

    /** The Board tab shows once one of the user's groups has a board; with no group page open it lists the boards. */
    @Test
    public void boardTabFollowsTheGroups() {
        signIn("alice");
        MainActivity main = openMain();
        waitUntil("the board check", () -> !nav(main).getMenu().findItem(R.id.nav_board).isVisible());
        enableBoard(1);
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("com.telnelor.BOARD_SETTINGS_CHANGED"));
        waitUntil("the board tab", () -> nav(main).getMenu().findItem(R.id.nav_board).isVisible());
        tapTab(main, R.id.nav_board);
        shown(main, com.telnelor.fragments.BoardsListFragment.class);
    }

    /** The toolbar's settings button opens Settings, and a second tap goes back to Contacts. */
    @Test
    public void settingsButtonOpensAndClosesSettings() {
        signIn("alice");
        MainActivity main = openMain();
        tap(main, main.findViewById(R.id.buttonSettings));
        shown(main, SettingsFragment.class);
        tap(main, main.findViewById(R.id.buttonSettings));
        shown(main, ContactsFragment.class);
    }

    /** Search finds a user on the server, picking them sends a contact request. */
    @Test
    public void searchFindsAUserAndSendsARequest() {
        signIn("alice");
        MainActivity main = openMain();
        shown(main, ContactsFragment.class);
        tap(main, main.findViewById(R.id.buttonSearch));
        Dialog search = latestDialog();
        assertEquals("Search Contacts", ((TextView) search.findViewById(R.id.textSearchTitle)).getText().toString());
        ((EditText) search.findViewById(R.id.editTextSearch)).setText("dave");
        RecyclerView results = search.findViewById(R.id.recyclerViewSearchResults);
        waitUntil("the results", () -> results.getAdapter() != null && results.getAdapter().getItemCount() == 1);
        results.measure(0, 0);
        results.layout(0, 0, 480, 800);
        results.findViewHolderForAdapterPosition(0).itemView.performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitUntil("the request", () -> !store().table(ContactRoutes.REQUESTS_TABLE).all().isEmpty());
        Map<String, Object> request = store().table(ContactRoutes.REQUESTS_TABLE).all().get(0);
        assertEquals(1, request.get("from_user_id"));
        assertEquals(4, request.get("to_user_id"));
    }

    /** The status picker saves the status, shows it in the toolbar and sends it to the server. */
    @Test
    public void statusPickerSetsTheStatus() {
        signIn("alice");
        MainActivity main = openMain();
        tap(main, main.findViewById(R.id.layoutStatusIndicator));
        Dialog picker = latestDialog();
        picker.findViewById(R.id.radioBusy).performClick();
        picker.findViewById(R.id.buttonSave).performClick();
        assertEquals("Busy", text(main.getWindow().getDecorView(), R.id.textStatusMessage));
        waitUntil("the status on the server", () -> "busy".equals(store().users.get(1).status));
    }

    /** The recipient chooser switches to the Groups or Contacts tab. */
    @Test
    public void recipientChooserSwitchesTabs() {
        signIn("alice");
        MainActivity main = openMain();
        main.findViewById(R.id.buttonSelectRecipient).performClick();
        clickDialogItem("Select Group");
        shown(main, GroupsFragment.class);
        main.findViewById(R.id.buttonSelectRecipient).performClick();
        clickDialogItem("Select Contact");
        shown(main, ContactsFragment.class);
    }

    /** The drawer handle opens and closes the PTT controls. */
    @Test
    public void drawerHandleTogglesTheControls() {
        signIn("alice");
        MainActivity main = openMain();
        View content = main.findViewById(R.id.layoutPTTContent);
        assertEquals(View.GONE, content.getVisibility());
        main.findViewById(R.id.layoutPTTHandle).performClick();
        assertEquals(View.VISIBLE, content.getVisibility());
        main.findViewById(R.id.layoutPTTHandle).performClick();
        assertEquals(View.GONE, content.getVisibility());
    }

    /** The auto-play switch and the schedule's broadcast set auto_play_enabled and the switch. */
    @Test
    public void autoPlaySwitchFollowsUserAndSchedule() {
        signIn("alice");
        MainActivity main = openMain();
        android.widget.CompoundButton autoPlay = main.findViewById(R.id.switchAutoPlayMain);
        assertTrue(autoPlay.isChecked());
        autoPlay.performClick();
        assertFalse(prefs().getBoolean("auto_play_enabled", true));
        main.sendBroadcast(new Intent("com.telnelor.AUTO_PLAY_MODE_CHANGED").setPackage(main.getPackageName())
                .putExtra("auto_play_enabled", true).putExtra("triggered_by_schedule", true));
        waitUntil("the switch", autoPlay::isChecked);
    }

    /** The public calls that make a contact or a group the PTT target (nothing in the app calls them). */
    @Test
    public void openContactAndGroupChatSetThePttTarget() {
        signIn("alice");
        MainActivity main = openMain();
        View ptt = main.findViewById(R.id.buttonPTT);
        assertFalse(ptt.isEnabled());
        com.telnelor.models.Group dispatch = new com.telnelor.models.Group("Dispatch", true);
        dispatch.setId(1);
        main.openGroupChat(dispatch);
        assertEquals("Dispatch", text(main.getWindow().getDecorView(), R.id.textCurrentSelection));
        assertTrue(ptt.isEnabled());
        com.telnelor.models.User bob = new com.telnelor.models.User();
        bob.setId(2);
        bob.setUsername("bob");
        main.openContactChat(bob);
        assertEquals("bob", text(main.getWindow().getDecorView(), R.id.textCurrentSelection));
        assertTrue(ptt.isEnabled());
    }

    /**
     * A calendar notification's tap opens the group page (PTT hidden,
     * Board tab tied to the group), Board shows the group's board; Back returns with the PTT controls.
     */
    @Test
    public void calendarNotificationOpensTheGroupPageAndItsBoard() {
        signIn("alice");
        enableBoard(1);
        MainActivity main = openMain(new Intent().putExtra("open_calendar", true).putExtra("group_id", 1).putExtra("event_id", 5));
        shown(main, com.telnelor.fragments.GroupPresentationFragment.class);
        assertEquals("Viewing calendar event", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, main.findViewById(R.id.layoutPTTContainer).getVisibility());
        settle(); // the page has loaded, as the user sees it before going on
        waitUntil("the board tab", () -> nav(main).getMenu().findItem(R.id.nav_board).isEnabled()
                && nav(main).getMenu().findItem(R.id.nav_board).isVisible());
        tapTab(main, R.id.nav_board);
        shown(main, com.telnelor.fragments.BoardEnhancedFragment.class);
        main.onBackPressed();
        shown(main, ContactsFragment.class);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutPTTContainer).getVisibility());

        int message = (Integer) serverMessage(2, 1).get("id");
        mainScreen.newIntent(new Intent().putExtra("play_audio", true).putExtra("message_id", String.valueOf(message)));
        assertEquals("Playing PTT message...", ShadowToast.getTextOfLatestToast());

        mainScreen.newIntent(new Intent().putExtra("open_calendar", true).putExtra("group_id", 3));
        waitUntil("the refusal", () -> "Group not found".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A newer release is offered once; a mandatory one is a gate that cannot be dismissed. */
    @Test
    public void updateCheckOffersNewerReleasesAndGatesMandatoryOnes() {
        signIn("alice");
        Map<String, Object> release = standin.backend.AccountRoutes.versionInfo(store());
        openMain();
        assertFalse(latestDialog() != null && latestDialog().isShowing());
        release.put("latest_version", "9.0");
        release.put("version_code", 9000);
        openMain();
        waitUntil("the offer", () -> latestDialog() != null && latestDialog().isShowing());
        assertEquals("Later", dialogButton(latestDialog(), DialogInterface.BUTTON_NEGATIVE).getText().toString());
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        openMain();
        assertFalse(latestDialog().isShowing());

        release.put("mandatory", true);
        MainActivity main = openMain();
        waitUntil("the gate", () -> latestDialog().isShowing());
        Dialog gate = latestDialog();
        gate.onBackPressed();
        assertTrue(gate.isShowing());
        nextStarted();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent[] started = new Intent[1];
        waitUntil("the install permission screen", () -> (started[0] = nextStarted()) != null);
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started[0].getAction());
        assertFalse(main.isFinishing());
    }

    /** Online on start and resume; offline two minutes after leaving unless back sooner or keep-alive is on. */
    @Test
    public void presenceFollowsTheScreen() {
        signIn("alice");
        prefs().edit().putBoolean("keep_alive_enabled", false).commit();
        openMain();
        waitUntil("online", () -> store().users.get(1).online);
        mainScreen.pause();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(2));
        waitUntil("offline", () -> !store().users.get(1).online);
        mainScreen.resume();
        waitUntil("online again", () -> store().users.get(1).online);
        mainScreen.pause();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(1));
        mainScreen.resume();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(2));
        settle();
        assertTrue("back within two minutes stays online", store().users.get(1).online);

        prefs().edit().putBoolean("keep_alive_enabled", true).commit();
        mainScreen.pause();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(3));
        assertTrue(store().users.get(1).online);
    }

    /** Which background services the main screen starts (PTTService is never started). */
    @Test
    public void startsTheBackgroundServices() {
        signIn("alice");
        prefs().edit().putBoolean("hardware_button_enabled", true).putBoolean("lock_screen_ptt_enabled", true).commit();
        MainActivity main = openMain();
        java.util.List<String> started = new java.util.ArrayList<>();
        for (Intent i; (i = shadowOf(main.getApplication()).getNextStartedService()) != null; ) {
            started.add(i.getComponent().getShortClassName());
        }
        assertEquals(java.util.Arrays.asList(".services.DataSyncService", ".services.NotificationPollingService",
                ".services.HardwarePTTService"), started);

        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        main.onRequestPermissionsResult(1005, new String[] {android.Manifest.permission.RECORD_AUDIO},
                new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
        shadowOf(main.getApplication()).getNextStartedService();
        assertEquals(".services.LockScreenPTTService", shadowOf(main.getApplication()).getNextStartedService()
                .getComponent().getShortClassName());
    }

    /** Pressing PTT without the microphone asks for it; a refusal is told, a grant stops the asking. */
    @Test
    public void pttAsksForTheMicrophone() {
        signIn("alice");
        prefs().edit().putString("last_recipient_type", "user").putInt("last_recipient_id", 2)
                .putString("last_recipient_name", "Bob Driver").commit();
        MainActivity main = openMain();
        main.findViewById(R.id.layoutPTTHandle).performClick();
        waitUntil("the drawer", () -> main.findViewById(R.id.buttonPTT).getHeight() > 0);
        tap(main, main.findViewById(R.id.buttonPTT));
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(1001, asked.requestCode);
        assertTrue(java.util.Arrays.asList(asked.requestedPermissions).contains(android.Manifest.permission.RECORD_AUDIO));
        int[] refused = new int[asked.requestedPermissions.length];
        java.util.Arrays.fill(refused, android.content.pm.PackageManager.PERMISSION_DENIED);
        main.onRequestPermissionsResult(1001, asked.requestedPermissions, refused);
        assertEquals("Microphone permission required for PTT", ShadowToast.getTextOfLatestToast());

        shadowOf(main.getApplication()).grantPermissions(asked.requestedPermissions);
        main.onRequestPermissionsResult(1001, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        tap(main, main.findViewById(R.id.buttonPTT));
        assertTrue(asked == shadowOf(main).getLastRequestedPermission());
    }

    /** On resume a stuck PTT button is reset and the device is tracked on the server. */
    @Test
    public void resumeClearsAStuckButtonAndTracksTheDevice() {
        signIn("alice");
        MainActivity main = openMain();
        waitUntil("the device login", () -> store().table(standin.backend.DeviceRoutes.DEVICES_TABLE).find("user_id", 1) != null);
        TextView ptt = main.findViewById(R.id.buttonPTT);
        ptt.setText("RELEASE");
        mainScreen.pause().resume();
        waitUntil("the reset", () -> ptt.getText().toString().equals("PUSH\nTO\nTALK"));
        waitUntil("the ping", () -> !store().table(standin.backend.DeviceRoutes.PINGS_TABLE).all().isEmpty());
    }

    /** The toolbar's whisper icon follows whisper mode when it changes. */
    @Test
    public void whisperIconFollowsWhisperMode() {
        signIn("alice");
        MainActivity main = openMain();
        View icon = main.findViewById(R.id.iconWhisperModeMain);
        assertEquals(View.GONE, icon.getVisibility());
        com.telnelor.utils.WhisperManager.getInstance(main).enableWhisperMode();
        waitUntil("the icon", () -> icon.getVisibility() == View.VISIBLE);
    }

    /** The process start reports to the server, and a run that never closed is reported as a force close. */
    @Test
    public void processStartLogsAndDetectsForceClose() {
        prefs().edit().putBoolean("debug_mode_enabled", true).putBoolean("app_running", true)
                .putLong("last_start_time", System.currentTimeMillis() - 60000).commit();
        ((PTTApplication) context).onCreate();
        waitUntil("the start-up log", () -> store().table(standin.backend.LogRoutes.DEBUG_LOGS_TABLE)
                .find("event_type", "APP_START") != null);
        assertEquals("talk.radio-server.example", store().table(standin.backend.LogRoutes.DEBUG_LOGS_TABLE)
                .find("event_type", "APP_START").get("host"));
        waitUntil("the force-close report", () -> store().table(standin.backend.LogRoutes.LOGS_TABLE).all().stream()
                .anyMatch(r -> String.valueOf(r.get("message")).contains("force closed")));
        assertTrue(prefs().getBoolean("app_running", false));
    }

    /** The security watcher reports a feature's change (to the log only). */
    @Test
    public void securityWatcherLogsFeatureChanges() {
        signIn("alice");
        prefs().edit().putBoolean("whisper_rsa_enabled", true).commit();
        openMain();
        waitUntil("the report", () -> org.robolectric.shadows.ShadowLog.getLogsForTag("MainActivity").stream()
                .anyMatch(l -> l.msg.equals("Whisper RSA security feature is ACTIVE")));
    }

    /** The chosen theme colours the system bars and the main layout. */
    @Test
    public void themeColoursTheScreen() {
        signIn("alice");
        com.telnelor.utils.ThemeManager.setTheme(context, com.telnelor.utils.ThemeManager.Theme.TRON);
        MainActivity tron = openMain();
        assertEquals(0xFF000000, tron.getWindow().getStatusBarColor());
        com.telnelor.utils.ThemeManager.setTheme(context, com.telnelor.utils.ThemeManager.Theme.RANGERS);
        MainActivity rangers = openMain();
        assertEquals(rangers.getColor(R.color.theme_rangers_primary), rangers.getWindow().getStatusBarColor());
    }
}
