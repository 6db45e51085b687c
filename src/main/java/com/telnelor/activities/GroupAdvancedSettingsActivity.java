/*
 * Shows and edits one group's advanced settings, seeded first from the launching intent and then
 * from the group's stored record, and sends the whole form back on save. onCreate runs setup in a
 * fixed order: intent values are read before views are filled, and listeners are attached last so
 * the first fills do not count as edits. The hasChanges flag is set by the shared text watcher, by
 * each switch listener and by an avatar pick. It drives the save button and the unsaved-changes
 * prompt on Up and Back. File-upload permission is tracked apart in fileUploadStatus, whose value
 * picks the status text and which request or disable button is shown; a request goes through a
 * dialog and a Retrofit call.
 */
package com.telnelor.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.telnelor.R;
import com.telnelor.models.ApiResponse;
import com.telnelor.models.Group;
import com.telnelor.network.ApiClient;
import com.telnelor.utils.TokenManager;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GroupAdvancedSettingsActivity extends AppCompatActivity {

    /**
     * Request code that onActivityResult matches to recognise the avatar chooser's result; results
     * with any other code are passed over.
     */
    private static final int PICK_IMAGE_REQUEST = 101;

    // Intent data
    private int groupId;
    /**
     * Required: getIntentData closes the screen when it is null. It is also sent as group_name in
     * the file-upload request.
     */
    private String groupName;
    private String groupDescription;
    /**
     * Defaults to true when the intent has no is_public extra. It only seeds switchPublicGroup,
     * which fillSettings leaves as it is.
     */
    private boolean isPublic;
    private String userRole;

    // UI Components - Group Info
    private EditText editGroupName, editGroupDescription;
    private ImageView imageGroupAvatar;
    private TextView textGroupStats;
    /**
     * Shown whenever hasChanges becomes true and hidden wherever it is cleared, so its visibility
     * follows that flag.
     */
    private FloatingActionButton fabSave;

    // UI Components - Privacy Settings
    private SwitchCompat switchPublicGroup, switchRequireApproval, switchAllowInvites, switchAllowMemberSearch;

    // UI Components - Board Settings
    private SwitchCompat switchEnableBoard, switchBoardChat, switchBoardFiles,
            switchBoardPolls, switchBoardEvents, switchBoardAnnouncements, switchBoardTasks;

    // Board Layouts for enabling/disabling
    private View layoutBoardChat, layoutBoardFiles, layoutBoardPolls,
            layoutBoardEvents, layoutBoardAnnouncements, layoutBoardTasks;

    // UI Components - File Upload Control
    private TextView textFileUploadStatus, textFileUploadDetails;
    /**
     * Visibility is chosen by updateFileUploadButtons from fileUploadStatus; the two are never
     * shown together.
     */
    private Button btnRequestFileUploads, btnDisableFileUploads;

    // UI Components - Advanced Features
    private SwitchCompat switchMemberAnalytics, switchMessageArchiving, switchAutoModeration,
            switchCustomBranding;
    private SwitchCompat switchWordFilter, switchSpamProtection, switchMediaModeration;
    /**
     * Text fields holding numbers; save sends their trimmed text rather than parsed values.
     */
    private EditText editMaxMessageLength, editSlowModeSeconds;
    private TextView textStorageUsed;
    private EditText editMaxFileSizeMB, editMaxStorageMB, editMaxMembers;

    // Data
    private String fileUploadStatus = "disabled"; // disabled, pending, approved, denied
    private String fileUploadRequestedAt;
    private String fileUploadApprovedAt;
    /**
     * Set only by a successful pick in onActivityResult; null until then.
     */
    private Uri selectedAvatarUri;
    /**
     * True once the user edits anything; cleared by fillSettings and when a save starts, and set
     * again by onSaveFailed. Up and Back ask before leaving only while it is true.
     */
    private boolean hasChanges = false;
    /**
     * Holds the settings load so onDestroy can dispose it and its callback never writes to the
     * views of a destroyed screen.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * The order matters: views must be found before setupData writes to them, and setupListeners
     * comes after setupData so the seeded text and switch states don't fire the watchers and mark
     * the form changed. If getIntentData calls finish, the later steps still run, since finish
     * only asks for the activity to close.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_advanced_settings);

        setupToolbar();
        getIntentData();
        initViews();
        setupData();
        setupListeners();
    }

    /**
     * The Up arrow enabled here arrives in onOptionsItemSelected as android.R.id.home.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Advanced Group Settings");
        }
    }

    /**
     * group_id falls back to -1 and file_upload_status to disabled, so fileUploadStatus is never
     * null and the string switch in updateFileUploadStatus can use it safely.
     */
    private void getIntentData() {
        Intent intent = getIntent();
        groupId = intent.getIntExtra("group_id", -1);
        groupName = intent.getStringExtra("group_name");
        groupDescription = intent.getStringExtra("group_description");
        isPublic = intent.getBooleanExtra("is_public", true);
        userRole = intent.getStringExtra("user_role");

        // Load file upload status from intent
        fileUploadStatus = intent.getStringExtra("file_upload_status") != null ?
                intent.getStringExtra("file_upload_status") : "disabled";
        fileUploadRequestedAt = intent.getStringExtra("file_upload_requested_at");
        fileUploadApprovedAt = intent.getStringExtra("file_upload_approved_at");

        // -1 marks a missing group_id; a missing id or a missing name shows a toast and closes the
        // screen.
        if (groupId == -1 || groupName == null) {
            Toast.makeText(this, "Error loading group settings", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Each widget must exist in the layout, since later methods use these fields without null
     * checks.
     */
    private void initViews() {
        // Group Info
        editGroupName = findViewById(R.id.editGroupName);
        editGroupDescription = findViewById(R.id.editGroupDescription);
        imageGroupAvatar = findViewById(R.id.imageGroupAvatar);
        textGroupStats = findViewById(R.id.textGroupStats);
        fabSave = findViewById(R.id.fabSave);

        // Privacy Settings
        switchPublicGroup = findViewById(R.id.switchPublicGroup);
        switchRequireApproval = findViewById(R.id.switchRequireApproval);
        switchAllowInvites = findViewById(R.id.switchAllowInvites);
        switchAllowMemberSearch = findViewById(R.id.switchAllowMemberSearch);

        // Board Settings
        switchEnableBoard = findViewById(R.id.switchEnableBoard);
        switchBoardChat = findViewById(R.id.switchBoardChat);
        switchBoardFiles = findViewById(R.id.switchBoardFiles);
        switchBoardPolls = findViewById(R.id.switchBoardPolls);
        switchBoardEvents = findViewById(R.id.switchBoardEvents);
        switchBoardAnnouncements = findViewById(R.id.switchBoardAnnouncements);
        switchBoardTasks = findViewById(R.id.switchBoardTasks);

        // Board Layouts
        layoutBoardChat = findViewById(R.id.layoutBoardChat);
        layoutBoardFiles = findViewById(R.id.layoutBoardFiles);
        layoutBoardPolls = findViewById(R.id.layoutBoardPolls);
        layoutBoardEvents = findViewById(R.id.layoutBoardEvents);
        layoutBoardAnnouncements = findViewById(R.id.layoutBoardAnnouncements);
        layoutBoardTasks = findViewById(R.id.layoutBoardTasks);

        // File Upload Control
        textFileUploadStatus = findViewById(R.id.textFileUploadStatus);
        textFileUploadDetails = findViewById(R.id.textFileUploadDetails);
        btnRequestFileUploads = findViewById(R.id.btnRequestFileUploads);
        btnDisableFileUploads = findViewById(R.id.btnDisableFileUploads);

        // Advanced Features
        switchMemberAnalytics = findViewById(R.id.switchMemberAnalytics);
        switchMessageArchiving = findViewById(R.id.switchMessageArchiving);
        switchAutoModeration = findViewById(R.id.switchAutoModeration);
        switchCustomBranding = findViewById(R.id.switchCustomBranding);

        // Moderation Settings
        switchWordFilter = findViewById(R.id.switchWordFilter);
        switchSpamProtection = findViewById(R.id.switchSpamProtection);
        switchMediaModeration = findViewById(R.id.switchMediaModeration);
        editMaxMessageLength = findViewById(R.id.editMaxMessageLength);
        editSlowModeSeconds = findViewById(R.id.editSlowModeSeconds);

        // Storage Settings
        textStorageUsed = findViewById(R.id.textStorageUsed);
        editMaxFileSizeMB = findViewById(R.id.editMaxFileSizeMB);
        editMaxStorageMB = findViewById(R.id.editMaxStorageMB);
        editMaxMembers = findViewById(R.id.editMaxMembers);
    }

    /**
     * Values arrive in three layers: intent values for name, description and the public flag, then
     * fixed defaults, then the stored values from an asynchronous fetch whose reply comes after
     * the listeners are attached.
     */
    private void setupData() {
        // Set group info
        editGroupName.setText(groupName);
        // A null description becomes empty text.
        editGroupDescription.setText(groupDescription != null ? groupDescription : "");
        switchPublicGroup.setChecked(isPublic);

        // Set group stats
        textGroupStats.setText("\ud83d\udc65 Loading statistics...");

        // Load group avatar
        loadGroupAvatar();

        // Setup file upload UI
        setupFileUploadUI();

        // Set default values for advanced features
        setupAdvancedDefaults();

        // Then the values the group has stored
        loadGroupSettings();
    }

    /**
     * Starting values until loadGroupSettings brings the group's stored ones; nothing is read
     * from the intent for these fields.
     */
    private void setupAdvancedDefaults() {
        // Default moderation settings
        editMaxMessageLength.setText("2000");
        editSlowModeSeconds.setText("0");

        // Default storage settings
        editMaxFileSizeMB.setText("20");
        editMaxStorageMB.setText("500");
        editMaxMembers.setText("100");

        // Display used storage
        textStorageUsed.setText("\ud83d\udcca Storage: 0 MB / 500 MB used");
    }

    /**
     * Fills the form from the group's stored settings (GET groups), so that Save sends what the
     * screen shows: the flags the Group model reads with its defaults, the others under the keys
     * Save sends them, kept as they are when the group has none stored.
     */
    private void loadGroupSettings() {
        // Fetches every group of the signed-in user and keeps the one whose id equals groupId. The
        // work runs on the io scheduler and the reply is handled on the main thread, where views
        // may be touched; the subscription goes into disposables so onDestroy can dispose it.
        disposables.add(ApiClient.getInstance(this).getApiService()
                .getUserGroupsJson("Bearer " + TokenManager.getToken(this))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // On an unsuccessful reply, a null list or no matching id, the form keeps the
                    // intent values and defaults; errors are only logged.
                    if (response.isSuccess() && response.getData() != null) {
                        for (JsonObject stored : response.getData()) {
                            // Each entry is expected to carry an id. If more than one entry
                            // matched, each would be applied in turn and the last would win.
                            if (stored.get("id").getAsInt() == groupId) {
                                fillSettings(stored);
                            }
                        }
                    }
                }, error -> Log.e("GroupAdvancedSettings", "Error loading group settings", error)));
    }

    /**
     * Runs after setupListeners, so each setChecked that flips a switch and each setText fires the
     * listeners, which set hasChanges and show the save button; the end of this method undoes
     * that. A flip of switchEnableBoard or switchAutoModeration here also dims or enables their
     * dependent controls through those listeners.
     */
    private void fillSettings(JsonObject stored) {
        // Gson maps the same JSON into Group for its typed getters; the raw object is still used
        // below for the keys read directly.
        Group group = new Gson().fromJson(stored, Group.class);
        switchRequireApproval.setChecked(group.requiresApproval());
        switchEnableBoard.setChecked(group.isBoardEnabled());
        switchBoardChat.setChecked(group.isBoardChatEnabled());
        switchBoardFiles.setChecked(group.isBoardFilesEnabled());
        switchBoardPolls.setChecked(group.isBoardPollsEnabled());
        editMaxFileSizeMB.setText(String.valueOf(group.getMaxFileSizeMb()));
        editMaxStorageMB.setText(String.valueOf(group.getMaxStorageMb()));
        // switches and switchKeys are parallel arrays: index i of one pairs with index i of the
        // other, so both must keep the same order and length, twelve each. A key missing from the
        // stored object leaves that switch as it was.
        SwitchCompat[] switches = {switchAllowInvites, switchAllowMemberSearch, switchBoardEvents,
                switchBoardAnnouncements, switchBoardTasks, switchMemberAnalytics, switchMessageArchiving,
                switchAutoModeration, switchCustomBranding, switchWordFilter, switchSpamProtection,
                switchMediaModeration};
        String[] switchKeys = {"allow_invites", "allow_member_search", "board_events_enabled",
                "board_announcements_enabled", "board_tasks_enabled", "member_analytics", "message_archiving",
                "auto_moderation", "custom_branding", "word_filter", "spam_protection", "media_moderation"};
        for (int i = 0; i < switches.length; i++) {
            if (stored.has(switchKeys[i])) {
                // getAsBoolean expects a JSON boolean; the stored value replaces whatever state
                // the switch had.
                switches[i].setChecked(stored.get(switchKeys[i]).getAsBoolean());
            }
        }
        // Same parallel-array scheme for three text fields; getAsString turns a stored number such
        // as 250 into the text 250.
        EditText[] fields = {editMaxMessageLength, editSlowModeSeconds, editMaxMembers};
        String[] fieldKeys = {"max_message_length", "slow_mode_seconds", "max_members"};
        for (int i = 0; i < fields.length; i++) {
            if (stored.has(fieldKeys[i])) {
                fields[i].setText(stored.get(fieldKeys[i]).getAsString());
            }
        }
        // Filling in is not a change of the user's
        hasChanges = false;
        // Hidden again after the listener-driven showSaveFab calls that the fills above set off.
        fabSave.setVisibility(View.GONE);
    }

    /**
     * Wires taps on the avatar, the two file-upload buttons and the save button; the avatar tap
     * leads on to onActivityResult.
     */
    private void setupListeners() {
        // Avatar selection
        imageGroupAvatar.setOnClickListener(v -> openImagePicker());

        // Text change listeners
        setupTextWatchers();

        // Switch listeners
        setupSwitchListeners();

        // Button listeners
        btnRequestFileUploads.setOnClickListener(v -> requestFileUploadPermission());
        btnDisableFileUploads.setOnClickListener(v -> disableFileUploads());

        // FAB listener
        fabSave.setOnClickListener(v -> saveGroupSettings());
    }

    /**
     * A single watcher instance serves all seven fields, since it ignores which field changed and
     * only records that some edit happened.
     */
    private void setupTextWatchers() {
        android.text.TextWatcher textWatcher = new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on every text change, including the setText calls made by fillSettings,
                // which is why that method clears the flag afterwards.
                hasChanges = true;
                showSaveFab();
            }

            @Override
            public void afterTextChanged(android.text.Editable s) {}
        };

        editGroupName.addTextChangedListener(textWatcher);
        editGroupDescription.addTextChangedListener(textWatcher);
        editMaxMessageLength.addTextChangedListener(textWatcher);
        editSlowModeSeconds.addTextChangedListener(textWatcher);
        editMaxFileSizeMB.addTextChangedListener(textWatcher);
        editMaxStorageMB.addTextChangedListener(textWatcher);
        editMaxMembers.addTextChangedListener(textWatcher);
    }

    /**
     * Every switch here sets hasChanges and shows the save button when toggled.
     */
    private void setupSwitchListeners() {
        // setOnCheckedChangeListener replaces any earlier listener, so each switch has exactly one
        // handler. The handler fires only when the checked state actually changes.
        switchPublicGroup.setOnCheckedChangeListener((buttonView, isChecked) -> {
            hasChanges = true;
            showSaveFab();
        });

        switchRequireApproval.setOnCheckedChangeListener((buttonView, isChecked) -> {
            hasChanges = true;
            showSaveFab();
        });

        // Enable/disable board settings based on main board toggle
        switchEnableBoard.setOnCheckedChangeListener((buttonView, isChecked) -> {
            hasChanges = true;
            showSaveFab();
            // Besides marking a change, this toggles whether the six board sub-switches can be
            // used.
            updateBoardSettingsEnabled(isChecked);
        });

        switchBoardChat.setOnCheckedChangeListener((buttonView, isChecked) -> {
            hasChanges = true;
            showSaveFab();
        });

        switchBoardFiles.setOnCheckedChangeListener((buttonView, isChecked) -> {
            hasChanges = true;
            showSaveFab();
        });

        switchBoardPolls.setOnCheckedChangeListener((buttonView, isChecked) -> {
            hasChanges = true;
            showSaveFab();
        });

        switchBoardEvents.setOnCheckedChangeListener((buttonView, isChecked) -> {
            hasChanges = true;
            showSaveFab();
        });

        switchBoardAnnouncements.setOnCheckedChangeListener((buttonView, isChecked) -> {
            hasChanges = true;
            showSaveFab();
        });

        switchBoardTasks.setOnCheckedChangeListener((buttonView, isChecked) -> {
            hasChanges = true;
            showSaveFab();
        });

        // Advanced features
        switchMemberAnalytics.setOnCheckedChangeListener((buttonView, isChecked) -> {
            hasChanges = true;
            showSaveFab();
        });

        switchAutoModeration.setOnCheckedChangeListener((buttonView, isChecked) -> {
            hasChanges = true;
            showSaveFab();
            // Turning auto moderation off disables word filter, spam protection, media moderation
            // and the max length and slow mode fields.
            updateModerationSettingsEnabled(isChecked);
        });

        // These seven switches need no extra behaviour, so they share one loop; with the eleven
        // above, this covers all eighteen switches.
        for (SwitchCompat toggle : new SwitchCompat[]{switchAllowInvites, switchAllowMemberSearch,
                switchMessageArchiving, switchCustomBranding, switchWordFilter, switchSpamProtection,
                switchMediaModeration}) {
            toggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
                hasChanges = true;
                showSaveFab();
            });
        }
    }

    /**
     * Dims the six board rows to half opacity and disables their switches while the board is off.
     * Checked states are kept, and save still reads and sends them. This is called only from the
     * switchEnableBoard listener, so it reacts only to changes of that switch.
     */
    private void updateBoardSettingsEnabled(boolean enabled) {
        float alpha = enabled ? 1.0f : 0.5f;

        layoutBoardChat.setAlpha(alpha);
        layoutBoardFiles.setAlpha(alpha);
        layoutBoardPolls.setAlpha(alpha);
        layoutBoardEvents.setAlpha(alpha);
        layoutBoardAnnouncements.setAlpha(alpha);
        layoutBoardTasks.setAlpha(alpha);

        // Enable/disable switches
        switchBoardChat.setEnabled(enabled);
        switchBoardFiles.setEnabled(enabled);
        switchBoardPolls.setEnabled(enabled);
        switchBoardEvents.setEnabled(enabled);
        switchBoardAnnouncements.setEnabled(enabled);
        switchBoardTasks.setEnabled(enabled);
    }

    /**
     * Same idea for the moderation controls, without any change of opacity; disabled fields keep
     * their text, and it is still sent on save.
     */
    private void updateModerationSettingsEnabled(boolean enabled) {
        switchWordFilter.setEnabled(enabled);
        switchSpamProtection.setEnabled(enabled);
        switchMediaModeration.setEnabled(enabled);
        editMaxMessageLength.setEnabled(enabled);
        editSlowModeSeconds.setEnabled(enabled);
    }

    /**
     * Always shows the ic_group drawable; a picked image replaces it only in onActivityResult.
     */
    private void loadGroupAvatar() {
        imageGroupAvatar.setImageResource(R.drawable.ic_group);
    }

    private void openImagePicker() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Group Avatar"), PICK_IMAGE_REQUEST);
    }

    /**
     * Only shows the button; each place that clears hasChanges hides it directly.
     */
    private void showSaveFab() {
        fabSave.setVisibility(View.VISIBLE);
    }

    /**
     * Sends the whole form to update_group_settings; the board switches go inside board_settings.
     * The reply toasts and, on failure, marks the form changed again; saving from the leave
     * prompts still closes the screen at once.
     */
    private void saveGroupSettings() {
        // Builds a flat map with the seven board flags nested in a second map under
        // board_settings. Switch states go as booleans and the numeric fields as trimmed strings,
        // so a field holding " 300 " sends 300 and an empty field sends an empty string.
        Map<String, Object> settings = new HashMap<>();
        settings.put("group_id", groupId);
        settings.put("name", editGroupName.getText().toString().trim());
        settings.put("description", editGroupDescription.getText().toString().trim());
        settings.put("is_public", switchPublicGroup.isChecked());
        settings.put("requires_approval", switchRequireApproval.isChecked());
        settings.put("allow_invites", switchAllowInvites.isChecked());
        settings.put("allow_member_search", switchAllowMemberSearch.isChecked());
        Map<String, Object> boardSettings = new HashMap<>();
        boardSettings.put("board_enabled", switchEnableBoard.isChecked());
        boardSettings.put("board_chat_enabled", switchBoardChat.isChecked());
        boardSettings.put("board_files_enabled", switchBoardFiles.isChecked());
        boardSettings.put("board_polls_enabled", switchBoardPolls.isChecked());
        boardSettings.put("board_events_enabled", switchBoardEvents.isChecked());
        boardSettings.put("board_announcements_enabled", switchBoardAnnouncements.isChecked());
        boardSettings.put("board_tasks_enabled", switchBoardTasks.isChecked());
        settings.put("board_settings", boardSettings);
        settings.put("member_analytics", switchMemberAnalytics.isChecked());
        settings.put("message_archiving", switchMessageArchiving.isChecked());
        settings.put("auto_moderation", switchAutoModeration.isChecked());
        settings.put("custom_branding", switchCustomBranding.isChecked());
        settings.put("word_filter", switchWordFilter.isChecked());
        settings.put("spam_protection", switchSpamProtection.isChecked());
        settings.put("media_moderation", switchMediaModeration.isChecked());
        settings.put("max_message_length", editMaxMessageLength.getText().toString().trim());
        settings.put("slow_mode_seconds", editSlowModeSeconds.getText().toString().trim());
        settings.put("max_file_size_mb", editMaxFileSizeMB.getText().toString().trim());
        settings.put("max_storage_mb", editMaxStorageMB.getText().toString().trim());
        settings.put("max_members", editMaxMembers.getText().toString().trim());

        // Runs on the io scheduler; the reply is delivered on the main thread, so the toast and
        // onSaveFailed can touch views.
        ApiClient.getInstance(this).getApiService()
                .updateGroupSettings("Bearer " + TokenManager.getToken(this), settings)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        response -> {
                            if (response.isSuccess()) {
                                Toast.makeText(this, "Advanced settings saved!", Toast.LENGTH_SHORT).show();
                            } else {
                                onSaveFailed(response.getMessage());
                            }
                        },
                        error -> onSaveFailed(error.getMessage()));
        // These two lines run right after subscribing and before any reply, because observeOn
        // posts the reply to the main thread, which is still busy with this method. The form shows
        // as saved at once, and onSaveFailed reverses that if the server refuses or the call
        // errors.
        hasChanges = false;
        fabSave.setVisibility(View.GONE);
    }

    /**
     * Restores the unsaved state, so the save button reappears and leaving prompts again. A null
     * message shows as the word null in the toast.
     */
    private void onSaveFailed(String message) {
        Toast.makeText(this, "Failed to save settings: " + message, Toast.LENGTH_SHORT).show();
        hasChanges = true;
        showSaveFab();
    }

    // ===== FILE UPLOAD METHODS =====

    private void setupFileUploadUI() {
        // Both steps read fileUploadStatus and must be rerun together whenever it changes.
        updateFileUploadStatus();
        updateFileUploadButtons();
    }

    private void updateFileUploadStatus() {
        String statusText;
        String detailsText;

        // Any value other than the three named cases, for example revoked, falls to the default
        // branch and shows the disabled text.
        switch (fileUploadStatus) {
            case "pending":
                statusText = "\u23f3 Pending Admin Approval";
                detailsText = "Your request is being reviewed by an administrator";
                break;
            case "approved":
                statusText = "\u2705 File Uploads Enabled";
                detailsText = "Group members can upload and share files";
                break;
            case "denied":
                statusText = "\u274c Request Denied";
                detailsText = "File upload request was denied by administrator";
                break;
            default: // disabled
                statusText = "\ud83d\udeab File Uploads Disabled";
                detailsText = "Request approval from admin to enable file uploads";
                break;
        }

        textFileUploadStatus.setText(statusText);
        textFileUploadDetails.setText(detailsText);
    }

    private void updateFileUploadButtons() {
        // By status: disabled shows the request button, denied shows it relabelled Request Again,
        // approved shows only the disable button, and pending shows neither. An unknown value such
        // as revoked also shows neither, even though its status text reads as disabled.
        if ("disabled".equals(fileUploadStatus) || "denied".equals(fileUploadStatus)) {
            btnRequestFileUploads.setVisibility(View.VISIBLE);
            btnRequestFileUploads.setText("denied".equals(fileUploadStatus) ?
                    "Request Again" : "Request Upload Permission");
        } else {
            btnRequestFileUploads.setVisibility(View.GONE);
        }

        if ("approved".equals(fileUploadStatus)) {
            btnDisableFileUploads.setVisibility(View.VISIBLE);
        } else {
            btnDisableFileUploads.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a new dialog on each call, so the reopen after a short reason starts with an empty
     * text box.
     */
    private void requestFileUploadPermission() {
        // Create the custom dialog view
        EditText editTextReason = new EditText(this);
        editTextReason.setHint("Describe what you plan to upload (e.g., 'Project documents and team photos')");
        editTextReason.setMinLines(2);
        editTextReason.setMaxLines(4);
        editTextReason.setInputType(android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE |
                android.text.InputType.TYPE_CLASS_TEXT);

        // Add some padding
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        // 16 is in dp; multiplying by the density gives pixels, e.g. 32 px on a screen with
        // density 2.0.
        editTextReason.setPadding(padding, padding, padding, padding);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Request File Upload Permission")
                .setMessage("Describe what you plan to upload and why:")
                .setView(editTextReason)
                .setPositiveButton("Send Request", (dialogInterface, which) -> {
                    String reason = editTextReason.getText().toString().trim();

                    // The check runs on the trimmed text, so ten spaces fail. AlertDialog
                    // dismisses itself on any button click, so a new dialog is opened instead of
                    // keeping this one.
                    if (reason.length() < 10) {
                        Toast.makeText(this,
                                "Please provide a more detailed description (at least 10 characters)",
                                Toast.LENGTH_LONG).show();
                        requestFileUploadPermission(); // Reopen dialog
                        return;
                    }

                    // Submit the upload request
                    submitFileUploadRequest(reason);
                })
                .setNegativeButton("Cancel", null)
                .create();

        // Apply custom styling to buttons
        dialog.setOnShowListener(dialogInterface -> {
            // Done in the show listener because getButton returns null until the dialog has been
            // shown.
            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

            if (positiveButton != null) {
                positiveButton.setTextColor(getResources().getColor(android.R.color.holo_blue_bright));
            }
            if (negativeButton != null) {
                negativeButton.setTextColor(getResources().getColor(android.R.color.holo_red_light));
            }
        });

        dialog.show();
    }

    /**
     * Sends the reason together with the group id and name, all as strings in the body, and passes
     * the id again as a separate argument.
     */
    private void submitFileUploadRequest(String reason) {
        // Send the request to the backend API
        String token = TokenManager.getToken(this);
        // Without a token no call is made and the upload status stays as it was.
        if (token == null) {
            Toast.makeText(this, "Please log in again", Toast.LENGTH_SHORT).show();
            return;
        }

        // Show loading indicator
        Toast.makeText(this, "Submitting request...", Toast.LENGTH_SHORT).show();

        ApiClient apiClient = ApiClient.getInstance(this);
        if (apiClient != null && apiClient.getApiService() != null) {
            Map<String, String> requestData = new HashMap<>();
            requestData.put("description", reason);
            requestData.put("group_id", String.valueOf(groupId));
            requestData.put("group_name", groupName);

            Call<ApiResponse<Object>> call = apiClient.getApiService().requestFileUpload(
                    "Bearer " + token,
                    groupId,
                    requestData
            );

            // Retrofit on Android delivers enqueue callbacks on the main thread, so the views can
            // be updated directly.
            call.enqueue(new Callback<ApiResponse<Object>>() {
                @Override
                public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                    // Success needs a 2xx reply, a body and the body's own success flag. Only then
                    // does the status move to pending, which hides the request button.
                    if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                        fileUploadStatus = "pending";
                        updateFileUploadStatus();
                        updateFileUploadButtons();
                        Toast.makeText(GroupAdvancedSettingsActivity.this,
                                "File upload request submitted successfully! Admins will review your request.",
                                Toast.LENGTH_LONG).show();
                    } else {
                        String errorMessage = "Failed to submit request";
                        // For a non-2xx reply Retrofit leaves body() null, so the default text is
                        // shown.
                        if (response.body() != null && response.body().getMessage() != null) {
                            errorMessage = response.body().getMessage();
                        }
                        Toast.makeText(GroupAdvancedSettingsActivity.this,
                                errorMessage, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
                    // Network and conversion failures land here; the status is unchanged, so the
                    // request button stays available.
                    Log.e("GroupAdvancedSettings", "Error submitting upload request", t);
                    Toast.makeText(GroupAdvancedSettingsActivity.this,
                            "Network error. Please check your connection and try again.",
                            Toast.LENGTH_LONG).show();
                }
            });
        } else {
            Toast.makeText(this, "Network error. Please try again.", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Asks for confirmation. On yes, fileUploadStatus becomes disabled and both views refresh,
     * which brings the request button back.
     */
    private void disableFileUploads() {
        new AlertDialog.Builder(this)
                .setTitle("Disable File Uploads")
                .setMessage("This will permanently delete all uploaded files and disable file uploads for this group. Are you sure?")
                .setPositiveButton("Yes, Disable", (dialog, which) -> {
                    fileUploadStatus = "disabled";
                    updateFileUploadStatus();
                    updateFileUploadButtons();
                    Toast.makeText(this, "File uploads disabled and all files deleted", Toast.LENGTH_LONG).show();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Up behaves like Back: with unsaved changes the user picks Save, Discard or Cancel, and
     * Cancel simply closes the prompt. Returning true stops any further handling of the home item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (hasChanges) {
                new AlertDialog.Builder(this)
                        .setTitle("Unsaved Changes")
                        .setMessage("You have unsaved changes. Do you want to save them before leaving?")
                        .setPositiveButton("Save", (dialog, which) -> {
                            saveGroupSettings();
                            finish();
                        })
                        .setNegativeButton("Discard", (dialog, which) -> finish())
                        .setNeutralButton("Cancel", null)
                        .show();
            } else {
                finish();
            }
            return true;
        }
        // Other menu items get the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Accepts only the chooser's OK result that carries a content Uri; cancelling leaves the
     * avatar and hasChanges untouched.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null
                && data.getData() != null) {
            selectedAvatarUri = data.getData();

            // Glide loads the Uri off the main thread; ic_group shows while the image loads and if
            // it can't be decoded.
            Glide.with(this)
                    .load(selectedAvatarUri)
                    .placeholder(R.drawable.ic_group)
                    .error(R.drawable.ic_group)
                    .into(imageGroupAvatar);

            hasChanges = true;
            showSaveFab();
        }
    }

    /**
     * clear disposes the settings load so its callback won't run after the views are gone; unlike
     * dispose, it leaves the container usable.
     */
    @Override
    protected void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }

    /**
     * Same prompt as Up. super.onBackPressed inside the lambdas calls the activity's default back
     * behaviour rather than this override, so choosing Save or Discard doesn't raise the prompt
     * again.
     */
    @Override
    public void onBackPressed() {
        if (hasChanges) {
            new AlertDialog.Builder(this)
                    .setTitle("Unsaved Changes")
                    .setMessage("You have unsaved changes. Do you want to save them before leaving?")
                    .setPositiveButton("Save", (dialog, which) -> {
                        saveGroupSettings();
                        super.onBackPressed();
                    })
                    .setNegativeButton("Discard", (dialog, which) -> super.onBackPressed())
                    .setNeutralButton("Cancel", null)
                    .show();
        } else {
            super.onBackPressed();
        }
    }
}
