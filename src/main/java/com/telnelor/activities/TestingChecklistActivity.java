/*
 * Shows a fixed list of manual test items, grouped into fifteen categories, and tracks which ones
 * have been ticked, keeping that state both in SharedPreferences and on a remote "testing"
 * endpoint. onCreate builds the views, the categories and the checklist adapter, then loadProgress
 * fills the adapter's completed set from a GET request when an auth token is stored, and from the
 * local string set "testing_completed" when there is no token or the request fails. The adapter
 * calls back into onTestChecked, which updates the local set first and then posts that single
 * change, and into onNavigateToTest, which opens the screen an item names. Reset clears the local
 * set, sends a DELETE and empties the adapter. After each of these changes the progress text and
 * bar are recomputed from the adapter's counts, and a successful GET also fills a horizontal list
 * of testers.
 */
package com.telnelor.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telnelor.R;
import com.telnelor.adapters.TestersAdapter;
import com.telnelor.adapters.TestingChecklistAdapter;
import com.telnelor.utils.ThemeManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is handed to TestingChecklistAdapter as its listener, so ticking an item or asking
 * to open its screen arrives in onTestChecked and onNavigateToTest below.
 */
public class TestingChecklistActivity extends AppCompatActivity implements TestingChecklistAdapter.OnTestItemListener {

    private static final String TAG = "TestingChecklist";
    /**
     * The same preferences file supplies the "auth_token" read before every request and holds the
     * "testing_completed" set of ticked item ids.
     */
    private static final String PREFS_NAME = "TelneLor";
    /**
     * All three requests go to BASE_URL + "testing", and the HTTP method alone picks the action:
     * GET loads progress, POST records one item, DELETE resets everything.
     */
    private static final String BASE_URL = "https://backend.example/api/";

    private SharedPreferences prefs;
    /**
     * One client serves every request of this activity; all calls are enqueued, so their callbacks
     * run off the main thread, and any view or adapter work in them is posted back with
     * runOnUiThread.
     */
    private OkHttpClient httpClient;

    private RecyclerView recyclerView;
    private ProgressBar loadingIndicator;
    private TextView progressText;
    private TextView progressPercent;
    private ProgressBar progressBar;
    private Button btnExpandAll;
    private Button btnCollapseAll;
    private Button btnReset;

    // Testers section
    private View testersSection;
    private RecyclerView testersRecyclerView;
    private TestersAdapter testersAdapter;
    /**
     * This exact list instance is given to TestersAdapter in initViews, so updateTestersList
     * refills it in place instead of assigning a new list, which the adapter would never see.
     */
    private List<TestersAdapter.Tester> testersList;

    private TestingChecklistAdapter adapter;
    /**
     * Filled once by initCategories and passed to the checklist adapter; the order of the add
     * calls there is the order in which categories are handed to the adapter.
     */
    private List<TestingChecklistAdapter.TestCategory> categories;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order of the calls below matters: initViews must run before setupRecyclerView,
        // because that uses recyclerView and the progress views, and initCategories must come
        // before it as well, because the adapter is built from categories; setupButtons and
        // loadProgress both dereference adapter, so they must follow setupRecyclerView.
        super.onCreate(savedInstanceState);
        // Called before setContentView, so whatever it sets on the activity is already in place
        // when the layout is inflated.
        ThemeManager.applyThemeToActivity(this);
        setContentView(R.layout.activity_testing_checklist);

        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        httpClient = new OkHttpClient();

        setupToolbar();
        initViews();
        initCategories();
        setupRecyclerView();
        setupButtons();
        loadProgress();
    }

    /**
     * Enabling the home-as-up arrow is what makes onOptionsItemSelected receive android.R.id.home,
     * where the activity finishes.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Testing Checklist");
        }
    }

    /**
     * Every findViewById here needs the layout set in onCreate; a missing id would leave a field
     * null and fail later when it is used.
     */
    private void initViews() {
        recyclerView = findViewById(R.id.recyclerView);
        loadingIndicator = findViewById(R.id.loadingIndicator);
        progressText = findViewById(R.id.progressText);
        progressPercent = findViewById(R.id.progressPercent);
        progressBar = findViewById(R.id.progressBar);
        btnExpandAll = findViewById(R.id.btnExpandAll);
        btnCollapseAll = findViewById(R.id.btnCollapseAll);
        btnReset = findViewById(R.id.btnReset);

        // Testers section
        testersSection = findViewById(R.id.testersSection);
        testersRecyclerView = findViewById(R.id.testersRecyclerView);
        testersList = new ArrayList<>();
        testersAdapter = new TestersAdapter(this, testersList);
        // Testers are shown side by side in one horizontally scrolling row; the final false keeps
        // the usual left-to-right item order.
        testersRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        testersRecyclerView.setAdapter(testersAdapter);
    }

    /**
     * The first argument of each TestItem is its id, which is what the completed set stores
     * locally and what saveToServer sends as "test_id"; renaming an id leaves any progress stored
     * under the old id with no matching item. Items built with a fourth argument carry the simple
     * class name that onNavigateToTest resolves inside com.telnelor.activities. Counting the add
     * calls below gives 87 items across 15 categories.
     */
    private void initCategories() {
        categories = new ArrayList<>();

        // 1. Authentication & Setup
        TestingChecklistAdapter.TestCategory auth = new TestingChecklistAdapter.TestCategory("Authentication & Setup");
        // Four-argument form: the last value, "LoginActivity", becomes
        // com.telnelor.activities.LoginActivity when the item asks to open its screen.
        auth.addItem(new TestingChecklistAdapter.TestItem("auth_login",
            "Login with email/password",
            "Enter credentials and tap Login",
            "LoginActivity"));
        // Three-argument form: no screen name is supplied here, so this item has nothing of its
        // own for onNavigateToTest to open.
        auth.addItem(new TestingChecklistAdapter.TestItem("auth_logout",
            "Logout and re-login",
            "Tap Profile > Logout, then login again"));
        auth.addItem(new TestingChecklistAdapter.TestItem("auth_google",
            "Google Sign-In",
            "If configured, test Google login option"));
        auth.addItem(new TestingChecklistAdapter.TestItem("auth_password",
            "Password change",
            "Go to Profile > Settings > Change Password"));
        auth.addItem(new TestingChecklistAdapter.TestItem("auth_firstrun",
            "First-run setup wizard",
            "Reinstall app or clear data to test",
            "FirstRunSetupActivity"));
        auth.addItem(new TestingChecklistAdapter.TestItem("auth_theme",
            "Theme selection in setup",
            "During first run, select a theme"));
        auth.addItem(new TestingChecklistAdapter.TestItem("auth_ptt_setup",
            "PTT button configuration in setup",
            "Configure PTT button during first run"));
        categories.add(auth);

        // 2. Profile Management
        TestingChecklistAdapter.TestCategory profile = new TestingChecklistAdapter.TestCategory("Profile Management");
        profile.addItem(new TestingChecklistAdapter.TestItem("profile_view",
            "View profile information",
            "Tap Profile tab to see your info"));
        profile.addItem(new TestingChecklistAdapter.TestItem("profile_avatar",
            "Upload/change profile avatar",
            "Tap on your avatar to change it"));
        profile.addItem(new TestingChecklistAdapter.TestItem("profile_name",
            "Edit display name",
            "Tap edit icon to change your name"));
        profile.addItem(new TestingChecklistAdapter.TestItem("profile_role",
            "View role badge",
            "Check if your role badge displays correctly"));
        profile.addItem(new TestingChecklistAdapter.TestItem("profile_security",
            "Access security settings",
            "Go to Profile > Security Settings",
            "SecuritySettingsActivity"));
        categories.add(profile);

        // 3. Contacts
        TestingChecklistAdapter.TestCategory contacts = new TestingChecklistAdapter.TestCategory("Contacts");
        contacts.addItem(new TestingChecklistAdapter.TestItem("contacts_view",
            "View contacts list",
            "Tap Contacts tab"));
        contacts.addItem(new TestingChecklistAdapter.TestItem("contacts_search",
            "Search contacts",
            "Use search bar to find contacts"));
        contacts.addItem(new TestingChecklistAdapter.TestItem("contacts_request_send",
            "Send contact request",
            "Send a request to add someone"));
        contacts.addItem(new TestingChecklistAdapter.TestItem("contacts_request_accept",
            "Accept contact request",
            "Accept an incoming request"));
        contacts.addItem(new TestingChecklistAdapter.TestItem("contacts_request_reject",
            "Reject contact request",
            "Reject an incoming request"));
        contacts.addItem(new TestingChecklistAdapter.TestItem("contacts_status",
            "View contact status",
            "Check online/offline/busy status"));
        contacts.addItem(new TestingChecklistAdapter.TestItem("contacts_favorite_add",
            "Add contact to favorites",
            "Star a contact to favorite"));
        contacts.addItem(new TestingChecklistAdapter.TestItem("contacts_favorite_remove",
            "Remove from favorites",
            "Unstar a favorited contact"));
        categories.add(contacts);

        // 4. Groups
        TestingChecklistAdapter.TestCategory groups = new TestingChecklistAdapter.TestCategory("Groups");
        groups.addItem(new TestingChecklistAdapter.TestItem("groups_view",
            "View groups list",
            "Tap Groups tab"));
        groups.addItem(new TestingChecklistAdapter.TestItem("groups_search",
            "Search groups",
            "Use search to find groups"));
        groups.addItem(new TestingChecklistAdapter.TestItem("groups_join",
            "Join a group",
            "Join an available group"));
        groups.addItem(new TestingChecklistAdapter.TestItem("groups_leave",
            "Leave a group",
            "Leave a group you're in"));
        groups.addItem(new TestingChecklistAdapter.TestItem("groups_create",
            "Create a new group",
            "Create group if permitted"));
        groups.addItem(new TestingChecklistAdapter.TestItem("groups_members",
            "View group members",
            "View member list of a group",
            "GroupManagementActivity"));
        // Two items, view and edit, open the same GroupAdvancedSettingsActivity; they differ only
        // in what the tester is asked to check there.
        groups.addItem(new TestingChecklistAdapter.TestItem("groups_settings_view",
            "View group settings",
            "Open group settings",
            "GroupAdvancedSettingsActivity"));
        groups.addItem(new TestingChecklistAdapter.TestItem("groups_settings_edit",
            "Edit group settings",
            "Edit if you're owner/admin",
            "GroupAdvancedSettingsActivity"));
        groups.addItem(new TestingChecklistAdapter.TestItem("groups_promote",
            "Promote member to moderator",
            "If owner, promote a member"));
        groups.addItem(new TestingChecklistAdapter.TestItem("groups_remove",
            "Remove member from group",
            "If owner/admin, remove a member"));
        categories.add(groups);

        // 5. PTT & Audio - On-Screen
        TestingChecklistAdapter.TestCategory pttScreen = new TestingChecklistAdapter.TestCategory("PTT & Audio - On-Screen");
        pttScreen.addItem(new TestingChecklistAdapter.TestItem("ptt_screen_record",
            "Record PTT using on-screen button",
            "Press and hold PTT button"));
        pttScreen.addItem(new TestingChecklistAdapter.TestItem("ptt_screen_contact",
            "Send PTT to contact",
            "Send audio to a contact"));
        pttScreen.addItem(new TestingChecklistAdapter.TestItem("ptt_screen_group",
            "Send PTT to group",
            "Send audio to a group"));
        pttScreen.addItem(new TestingChecklistAdapter.TestItem("ptt_screen_receive",
            "Receive and play PTT message",
            "Play incoming PTT"));
        pttScreen.addItem(new TestingChecklistAdapter.TestItem("ptt_screen_autoplay",
            "Auto-play incoming messages",
            "Enable auto-play in settings"));
        pttScreen.addItem(new TestingChecklistAdapter.TestItem("ptt_screen_sequential",
            "Sequential playback",
            "Multiple messages play in order"));
        categories.add(pttScreen);

        // 6. PTT & Audio - Hardware Buttons
        TestingChecklistAdapter.TestCategory pttHardware = new TestingChecklistAdapter.TestCategory("PTT & Audio - Hardware Buttons");
        pttHardware.addItem(new TestingChecklistAdapter.TestItem("ptt_hw_configure",
            "Configure hardware PTT button",
            "Go to Settings > PTT Button"));
        pttHardware.addItem(new TestingChecklistAdapter.TestItem("ptt_hw_screen_on",
            "PTT using hardware button (screen on)",
            "Press volume key with screen on"));
        pttHardware.addItem(new TestingChecklistAdapter.TestItem("ptt_hw_screen_off",
            "PTT using hardware button (screen off)",
            "Press volume key with screen off"));
        pttHardware.addItem(new TestingChecklistAdapter.TestItem("ptt_hw_lockscreen",
            "PTT from lock screen",
            "Use PTT while phone is locked"));
        pttHardware.addItem(new TestingChecklistAdapter.TestItem("ptt_hw_dual",
            "Dual volume button mode",
            "Test both volume buttons"));
        pttHardware.addItem(new TestingChecklistAdapter.TestItem("ptt_hw_sounds",
            "PTT sound effects",
            "Verify start/stop sounds play"));
        categories.add(pttHardware);

        // 7. Messaging & Board
        TestingChecklistAdapter.TestCategory messaging = new TestingChecklistAdapter.TestCategory("Messaging & Board");
        messaging.addItem(new TestingChecklistAdapter.TestItem("msg_board_view",
            "View group board/chat",
            "Tap Board tab in group"));
        messaging.addItem(new TestingChecklistAdapter.TestItem("msg_text_send",
            "Send text message to board",
            "Type and send a text message"));
        messaging.addItem(new TestingChecklistAdapter.TestItem("msg_photo_upload",
            "Upload photo to board",
            "Attach and send a photo"));
        messaging.addItem(new TestingChecklistAdapter.TestItem("msg_gallery_view",
            "View media gallery",
            "Open media gallery"));
        messaging.addItem(new TestingChecklistAdapter.TestItem("msg_reaction",
            "Add emoji reaction",
            "React to a message"));
        messaging.addItem(new TestingChecklistAdapter.TestItem("msg_pin",
            "Pin message to board",
            "Pin a message if permitted"));
        messaging.addItem(new TestingChecklistAdapter.TestItem("msg_delete",
            "Delete own message",
            "Delete a message you sent"));
        categories.add(messaging);

        // 8. Notifications
        TestingChecklistAdapter.TestCategory notifications = new TestingChecklistAdapter.TestCategory("Notifications");
        notifications.addItem(new TestingChecklistAdapter.TestItem("notif_ptt",
            "Receive PTT notification",
            "Get notified of incoming PTT"));
        notifications.addItem(new TestingChecklistAdapter.TestItem("notif_ptt_tap",
            "Tap notification to play",
            "Tap notif to play message"));
        notifications.addItem(new TestingChecklistAdapter.TestItem("notif_event",
            "Receive event notification",
            "Get notified of events"));
        notifications.addItem(new TestingChecklistAdapter.TestItem("notif_poll",
            "Receive poll notification",
            "Get notified of new polls"));
        notifications.addItem(new TestingChecklistAdapter.TestItem("notif_poll_vote",
            "Vote from poll notification",
            "Vote directly from notification"));
        categories.add(notifications);

        // 9. Events & Calendar
        TestingChecklistAdapter.TestCategory events = new TestingChecklistAdapter.TestCategory("Events & Calendar");
        events.addItem(new TestingChecklistAdapter.TestItem("event_calendar_view",
            "View group calendar",
            "Open calendar in group",
            "FullCalendarActivity"));
        events.addItem(new TestingChecklistAdapter.TestItem("event_create",
            "Create new event",
            "Create an event",
            "EventCreatorActivity"));
        events.addItem(new TestingChecklistAdapter.TestItem("event_reminder",
            "Set event reminder",
            "Set reminder for event"));
        events.addItem(new TestingChecklistAdapter.TestItem("event_google_sync",
            "Sync with Google Calendar",
            "Enable Google Calendar sync"));
        events.addItem(new TestingChecklistAdapter.TestItem("event_reminder_notif",
            "Receive event reminder notification",
            "Get reminder notification"));
        categories.add(events);

        // 10. Documents & Files
        TestingChecklistAdapter.TestCategory documents = new TestingChecklistAdapter.TestCategory("Documents & Files");
        documents.addItem(new TestingChecklistAdapter.TestItem("doc_view",
            "View group documents",
            "Open documents section"));
        documents.addItem(new TestingChecklistAdapter.TestItem("doc_upload",
            "Upload document to group",
            "Upload a document"));
        documents.addItem(new TestingChecklistAdapter.TestItem("doc_download",
            "Download document",
            "Download a document"));
        documents.addItem(new TestingChecklistAdapter.TestItem("doc_pdf_view",
            "View PDF in-app",
            "Open a PDF file",
            "PDFViewerActivity"));
        documents.addItem(new TestingChecklistAdapter.TestItem("doc_visibility",
            "Set document visibility",
            "Change visibility if permitted"));
        categories.add(documents);

        // 11. Photo Gallery
        TestingChecklistAdapter.TestCategory gallery = new TestingChecklistAdapter.TestCategory("Photo Gallery");
        gallery.addItem(new TestingChecklistAdapter.TestItem("gallery_view",
            "View group photo gallery",
            "Open photo gallery",
            "PhotoGalleryActivity"));
        gallery.addItem(new TestingChecklistAdapter.TestItem("gallery_upload",
            "Upload photo to gallery",
            "Upload a photo"));
        gallery.addItem(new TestingChecklistAdapter.TestItem("gallery_fullscreen",
            "View photo full-screen",
            "Tap photo to enlarge",
            "FullScreenImageActivity"));
        gallery.addItem(new TestingChecklistAdapter.TestItem("gallery_album_create",
            "Create photo album",
            "Create a new album",
            "GalleryAlbumActivity"));
        gallery.addItem(new TestingChecklistAdapter.TestItem("gallery_delete",
            "Delete photo",
            "Delete a photo you own"));
        categories.add(gallery);

        // 12. Surveys & Polls
        TestingChecklistAdapter.TestCategory surveys = new TestingChecklistAdapter.TestCategory("Surveys & Polls");
        surveys.addItem(new TestingChecklistAdapter.TestItem("survey_view",
            "View available surveys",
            "See list of surveys"));
        surveys.addItem(new TestingChecklistAdapter.TestItem("survey_complete",
            "Complete and submit survey",
            "Fill out a survey",
            "SurveyResponseActivity"));
        surveys.addItem(new TestingChecklistAdapter.TestItem("poll_create",
            "Create poll",
            "Create a poll if permitted",
            "CreateSurveyActivity"));
        surveys.addItem(new TestingChecklistAdapter.TestItem("poll_vote",
            "Vote on poll",
            "Vote in an active poll"));
        surveys.addItem(new TestingChecklistAdapter.TestItem("poll_results",
            "View poll results",
            "See poll results",
            "SurveyResultsActivity"));
        categories.add(surveys);

        // 13. Settings
        TestingChecklistAdapter.TestCategory settings = new TestingChecklistAdapter.TestCategory("Settings");
        settings.addItem(new TestingChecklistAdapter.TestItem("settings_theme",
            "Change app theme",
            "Switch between Light/Dark"));
        settings.addItem(new TestingChecklistAdapter.TestItem("settings_notif_sounds",
            "Configure notification sounds",
            "Customize notification sounds"));
        settings.addItem(new TestingChecklistAdapter.TestItem("settings_autoplay",
            "Enable/disable auto-play",
            "Toggle PTT auto-play"));
        settings.addItem(new TestingChecklistAdapter.TestItem("settings_ptt_mapping",
            "Configure PTT button mapping",
            "Set hardware button for PTT"));
        settings.addItem(new TestingChecklistAdapter.TestItem("settings_lockscreen_ptt",
            "Enable/disable lock screen PTT",
            "Toggle PTT from lock screen"));
        settings.addItem(new TestingChecklistAdapter.TestItem("settings_update",
            "Check for app updates",
            "Tap check for updates"));
        categories.add(settings);

        // 14. Security Features
        TestingChecklistAdapter.TestCategory security = new TestingChecklistAdapter.TestCategory("Security Features");
        // Six of the security items open the same SecuritySettingsActivity, one per mode to
        // toggle, while each keeps its own id and so its own tick.
        security.addItem(new TestingChecklistAdapter.TestItem("sec_rsa",
            "Enable Whisper RSA Mode",
            "Toggle RSA encryption",
            "SecuritySettingsActivity"));
        security.addItem(new TestingChecklistAdapter.TestItem("sec_signal",
            "Enable Whisper Signal Mode",
            "Toggle Signal protocol",
            "SecuritySettingsActivity"));
        security.addItem(new TestingChecklistAdapter.TestItem("sec_ephemeral",
            "Enable Ephemeral Messages",
            "Toggle auto-delete",
            "SecuritySettingsActivity"));
        security.addItem(new TestingChecklistAdapter.TestItem("sec_metadata",
            "Enable Metadata Protection",
            "Toggle metadata protection",
            "SecuritySettingsActivity"));
        security.addItem(new TestingChecklistAdapter.TestItem("sec_anonymous",
            "Enable Anonymous Mode",
            "Toggle anonymous mode",
            "SecuritySettingsActivity"));
        security.addItem(new TestingChecklistAdapter.TestItem("sec_obfuscation",
            "Enable Traffic Obfuscation",
            "Toggle traffic obfuscation",
            "SecuritySettingsActivity"));
        security.addItem(new TestingChecklistAdapter.TestItem("sec_indicator",
            "Verify encryption indicator",
            "Check encryption status shows"));
        security.addItem(new TestingChecklistAdapter.TestItem("sec_e2e_verify",
            "E2E encrypt/decrypt test",
            "Send encrypted message, verify"));
        categories.add(security);

        // 15. Permission & Access Control
        TestingChecklistAdapter.TestCategory permissions = new TestingChecklistAdapter.TestCategory("Permission & Access Control");
        // Opening this item's target checks the access rule from the tester's own account: the
        // item passes when a non-admin is kept out of that screen.
        permissions.addItem(new TestingChecklistAdapter.TestItem("perm_no_admin",
            "Non-admin cannot access admin panel",
            "Verify admin panel is restricted",
            "AdminPanelActivity"));
        permissions.addItem(new TestingChecklistAdapter.TestItem("perm_no_owner_edit",
            "Non-owner cannot edit group settings",
            "Try editing group you don't own"));
        permissions.addItem(new TestingChecklistAdapter.TestItem("perm_private_group",
            "Non-member cannot access private group",
            "Try accessing private group"));
        permissions.addItem(new TestingChecklistAdapter.TestItem("perm_doc_access",
            "Document download respects permissions",
            "Test document access control"));
        categories.add(permissions);
    }

    private void setupRecyclerView() {
        // The activity is passed twice, as the Context and as the OnTestItemListener that receives
        // tick and navigation events.
        adapter = new TestingChecklistAdapter(this, categories, this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        // Shows the counts the adapter starts with, before loadProgress has applied any completed
        // set.
        updateProgressDisplay();
    }

    /**
     * Expand and collapse only change what the adapter shows; reset is the one destructive action,
     * so it runs only from the dialog's positive button, and the null listener on Cancel means
     * Cancel just closes the dialog.
     */
    private void setupButtons() {
        btnExpandAll.setOnClickListener(v -> adapter.expandAll());
        btnCollapseAll.setOnClickListener(v -> adapter.collapseAll());
        btnReset.setOnClickListener(v -> {
            new AlertDialog.Builder(this)
                .setTitle("Reset All Progress")
                .setMessage("Are you sure you want to reset all testing progress? This cannot be undone.")
                .setPositiveButton("Reset", (dialog, which) -> resetAllProgress())
                .setNegativeButton("Cancel", null)
                .show();
        });
    }

    /**
     * With no stored token the server is skipped and local storage is used at once. With a token,
     * a network failure, a non-2xx status or a JSON parse error each end in loadFromLocalStorage
     * on the main thread. A successful reply whose "success" flag is true replaces the local set
     * with the server's and refreshes the testers row; a reply whose flag is false changes neither
     * the adapter nor the local set.
     */
    private void loadProgress() {
        loadingIndicator.setVisibility(android.view.View.VISIBLE);

        // An empty string is the default when no token was ever stored, which is what the isEmpty
        // check below tests.
        String token = prefs.getString("auth_token", "");
        if (token.isEmpty()) {
            loadingIndicator.setVisibility(android.view.View.GONE);
            loadFromLocalStorage();
            return;
        }

        Request request = new Request.Builder()
            .url(BASE_URL + "testing")
            .addHeader("Authorization", "Bearer " + token)
            .get()
            .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // onFailure runs on an OkHttp thread, so the indicator change and the local
                // fallback, which touch views and the adapter, are posted to the main thread.
                Log.e(TAG, "Failed to load progress from server", e);
                runOnUiThread(() -> {
                    loadingIndicator.setVisibility(android.view.View.GONE);
                    loadFromLocalStorage();
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The indicator is hidden as soon as any response arrives, before the body is read
                // or parsed.
                runOnUiThread(() -> loadingIndicator.setVisibility(android.view.View.GONE));

                if (response.isSuccessful()) {
                    try {
                        // Reading the body as a string consumes it, so it can be read only once;
                        // everything below parses this one copy.
                        String body = response.body().string();
                        JSONObject json = new JSONObject(body);
                        // getBoolean throws JSONException when "success" is missing or not a
                        // boolean, which lands in the catch below and falls back to local storage.
                        if (json.getBoolean("success")) {
                            // Only the keys of this object are used; each key is a test id and the
                            // values are never read. For example {"auth_login": ...,
                            // "groups_join": ...} becomes the set {auth_login, groups_join}, and a
                            // missing object yields an empty set, which still replaces the local
                            // set below.
                            JSONObject completedTests = json.optJSONObject("completed_tests");
                            Set<String> completed = new HashSet<>();
                            if (completedTests != null) {
                                Iterator<String> keys = completedTests.keys();
                                while (keys.hasNext()) {
                                    completed.add(keys.next());
                                }
                            }

                            // Sync to local storage as backup
                            prefs.edit().putStringSet("testing_completed", completed).apply();

                            // Parse testers data
                            List<TestersAdapter.Tester> testers = new ArrayList<>();
                            // user_id, username, display_name and completed_count are read with
                            // get methods and throw JSONException when absent; avatar and
                            // last_activity use optString with a null fallback. Because the local
                            // set was already overwritten above, a tester parse failure still
                            // shows the server's ticks: the catch calls loadFromLocalStorage,
                            // which reads back the set just stored.
                            JSONArray testersArray = json.optJSONArray("testers");
                            if (testersArray != null) {
                                for (int i = 0; i < testersArray.length(); i++) {
                                    JSONObject testerJson = testersArray.getJSONObject(i);
                                    TestersAdapter.Tester tester = new TestersAdapter.Tester(
                                        testerJson.getInt("user_id"),
                                        testerJson.getString("username"),
                                        testerJson.getString("display_name"),
                                        testerJson.optString("avatar", null),
                                        testerJson.getInt("completed_count"),
                                        testerJson.optString("last_activity", null)
                                    );
                                    testers.add(tester);
                                }
                            }

                            // The list and the completed set are built on the OkHttp thread and
                            // handed to the main-thread block, which is the only place the adapter
                            // and views are changed.
                            final List<TestersAdapter.Tester> finalTesters = testers;
                            runOnUiThread(() -> {
                                // The adapter must get the new set before updateProgressDisplay
                                // runs, because the counts it shows are read from the adapter.
                                adapter.setCompletedTests(completed);
                                updateProgressDisplay();
                                updateTestersList(finalTesters);
                            });
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Failed to parse progress response", e);
                        runOnUiThread(() -> loadFromLocalStorage());
                    }
                } else {
                    // On a non-2xx status the body is never read, so the response is closed here
                    // to release the connection before falling back to the local set.
                    response.close();
                    runOnUiThread(() -> loadFromLocalStorage());
                }
            }
        });
    }

    /**
     * Called only from a successful server load, so when progress comes from local storage the
     * section keeps whatever visibility it already had.
     */
    private void updateTestersList(List<TestersAdapter.Tester> testers) {
        // Clearing and refilling the shared list, then notifyDataSetChanged, is how TestersAdapter
        // sees the new data, since it holds this same list.
        testersList.clear();
        testersList.addAll(testers);
        testersAdapter.notifyDataSetChanged();

        // Show/hide the testers section based on data
        if (testers.isEmpty()) {
            testersSection.setVisibility(android.view.View.GONE);
        } else {
            testersSection.setVisibility(android.view.View.VISIBLE);
        }
    }

    /**
     * SharedPreferences returns its own set instance, which must not be modified, so the adapter
     * is given a separate copy; an empty HashSet is used when nothing has been stored yet.
     */
    private void loadFromLocalStorage() {
        Set<String> completed = prefs.getStringSet("testing_completed", new HashSet<>());
        adapter.setCompletedTests(new HashSet<>(completed));
        updateProgressDisplay();
    }

    /**
     * Sends one change as {"test_id": id, "completed": true or false}. Without a token it returns
     * without sending anything, so progress stays local only. Errors are only logged: the local
     * set has already been written by onTestChecked, so a failed POST leaves local and server out
     * of step until the next successful loadProgress replaces the local set with the server's.
     */
    private void saveToServer(String testId, boolean completed) {
        String token = prefs.getString("auth_token", "");
        if (token.isEmpty()) {
            return;
        }

        try {
            JSONObject json = new JSONObject();
            json.put("test_id", testId);
            json.put("completed", completed);

            RequestBody body = RequestBody.create(json.toString(), MediaType.parse("application/json"));
            Request request = new Request.Builder()
                .url(BASE_URL + "testing")
                .addHeader("Authorization", "Bearer " + token)
                .post(body)
                .build();

            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "Failed to save progress to server", e);
                    // Progress already saved locally, so no need to revert
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // A non-2xx reply is logged with its status code and nothing else is done; the
                    // body is closed in both cases to release the connection.
                    if (!response.isSuccessful()) {
                        Log.e(TAG, "Server returned error: " + response.code());
                    }
                    response.close();
                }
            });
        } catch (JSONException e) {
            Log.e(TAG, "Failed to create JSON", e);
        }
    }

    /**
     * The local set is removed and the adapter emptied right away, whatever the DELETE later
     * returns. If that DELETE fails, the server keeps its set, and the next loadProgress with a
     * token copies it back into preferences and the adapter, restoring the old ticks.
     */
    private void resetAllProgress() {
        prefs.edit().remove("testing_completed").apply();

        // Also reset on server
        String token = prefs.getString("auth_token", "");
        if (!token.isEmpty()) {
            Request request = new Request.Builder()
                .url(BASE_URL + "testing")
                .addHeader("Authorization", "Bearer " + token)
                .delete()
                .build();

            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "Failed to reset progress on server", e);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // Any reply, successful or not, is only logged with its status code; the local
                    // reset has already happened.
                    Log.d(TAG, "Server progress reset: " + response.code());
                    response.close();
                }
            });
        }

        // A fresh empty set, not a shared one, so later ticks added by the adapter start from
        // nothing.
        adapter.setCompletedTests(new HashSet<>());
        updateProgressDisplay();
        Toast.makeText(this, "All progress has been reset", Toast.LENGTH_SHORT).show();
    }

    /**
     * Uses integer arithmetic: completed is multiplied by 100 before dividing, so the result is
     * truncated, not rounded. With 20 of the 87 items ticked, 2000 / 87 gives 22, shown as "22%"
     * and a bar value of 22. The total > 0 check avoids dividing by zero when the adapter reports
     * no tests, and then shows 0%.
     */
    private void updateProgressDisplay() {
        int total = adapter.getTotalTests();
        int completed = adapter.getCompletedCount();
        int percentage = total > 0 ? (completed * 100 / total) : 0;

        progressText.setText(completed + " of " + total + " tests completed");
        progressPercent.setText(percentage + "%");
        progressBar.setProgress(percentage);
    }

    /**
     * Reads the current set from preferences, not from the adapter, and copies it because the
     * returned instance must not be modified. Adding an id that is already there or removing one
     * that is absent leaves the set unchanged. The local write comes before saveToServer, so the
     * tick survives even when no token exists or the request fails. The figures shown afterwards
     * come from the adapter's counts, not from the set written here.
     */
    @Override
    public void onTestChecked(TestingChecklistAdapter.TestItem item, boolean isChecked) {
        Set<String> completed = new HashSet<>(prefs.getStringSet("testing_completed", new HashSet<>()));
        if (isChecked) {
            completed.add(item.id);
        } else {
            completed.remove(item.id);
        }
        prefs.edit().putStringSet("testing_completed", completed).apply();
        saveToServer(item.id, isChecked);
        updateProgressDisplay();
    }

    @Override
    public void onNavigateToTest(TestingChecklistAdapter.TestItem item) {
        // Items without a screen name, null or empty, do nothing when asked to navigate.
        if (item.targetActivity == null || item.targetActivity.isEmpty()) {
            return;
        }

        try {
            // Only the simple name is stored on the item; the package prefix is added here, so
            // every target must live directly in com.telnelor.activities.
            String className = "com.telnelor.activities." + item.targetActivity;
            // targetActivity is a simple class name resolved inside com.telnelor.activities at run
            // time. Renaming or moving an activity is not caught at compile time; it only shows up
            // here as "Feature not available".
            Class<?> activityClass = Class.forName(className);
            Intent intent = new Intent(this, activityClass);
            startActivity(intent);
        } catch (ClassNotFoundException e) {
            // The failure is logged with the unresolved name and shown to the tester as a short
            // toast; the checklist stays open.
            Log.e(TAG, "Activity not found: " + item.targetActivity, e);
            Toast.makeText(this, "Feature not available", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow arrives as android.R.id.home and simply finishes this activity;
        // every other item goes to the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
