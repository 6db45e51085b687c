package com.telnelor.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.telnelor.R;
import com.telnelor.crypto.E2EEncryptionManager;
import com.telnelor.crypto.KeyExchangeManager;
import com.telnelor.fragments.CallLogFragment;
import com.telnelor.fragments.ContactsFragment;
import com.telnelor.fragments.GroupsFragment;
import com.telnelor.fragments.ProfileFragment;
import com.telnelor.fragments.SettingsFragment;
import com.telnelor.models.Group;
import com.telnelor.security.SecurityStatusManager;
import com.telnelor.services.HardwareButtonReceiver;
import com.telnelor.services.PTTService;
import com.telnelor.utils.ApkDownloadInstaller;
import com.telnelor.utils.AudioRecorder;
import com.telnelor.utils.AvatarPopupManager;
import com.telnelor.utils.CrashLogger;
import com.telnelor.utils.DebugManager;
import com.telnelor.utils.DeviceTracker;
import com.telnelor.utils.ErrorLogger;
import com.telnelor.utils.MemoryBankManager;
import com.telnelor.utils.PTTSoundEffects;
import com.telnelor.utils.SearchManager;
import com.telnelor.utils.StatusManager;
import com.telnelor.utils.ThemeManager;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

/**
 * The main screen, which also receives callbacks from the PTT service, the audio recorder and
 * hardware buttons, so those paths all end up updating this activity's state.
 */
public class MainActivity extends AppCompatActivity
        implements PTTService.PTTServiceListener, AudioRecorder.RecordingListener,
        HardwareButtonReceiver.HardwareButtonListener {

    private static final String TAG = "MainActivity";
    private static final int PERMISSION_REQUEST_RECORD_AUDIO = 1005;
    private static final long FAILSAFE_TIMEOUT_MS = 35000; // 35 seconds failsafe timeout

    private AudioRecorder audioRecorder;

    // UI Components
    private SharedPreferences prefs;
    private TextView textAppVersion;
    private ImageButton buttonMemoryBank;
    private SearchManager searchManager;

    private MaterialButton buttonSettings;

    // Loggers and managers
    private CrashLogger crashLogger;
    private ErrorLogger errorLogger;
    private DeviceTracker deviceTracker;
    private StatusManager statusManager;
    private AvatarPopupManager avatarPopupManager;
    private PTTSoundEffects pttSoundEffects;
    private SecurityStatusManager securityStatusManager;
    private ApkDownloadInstaller apkInstaller;
    private E2EEncryptionManager encryptionManager;
    private KeyExchangeManager keyExchangeManager;
    private BottomNavigationView bottomNavigation;
    private boolean isPTTControlsExpanded = true;
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    private MemoryBankManager memoryBankManager;
    private ImageView iconWhisperModeMain;

    // Incoming Call UI Components
    private View incomingCallIndicator;
    private FrameLayout avatarContainer;
    private ImageView avatarImage;
    private Animation avatarPulseAnimation;
    /**
     * These handlers post to the main looper, so their runnables may touch views directly.
     */
    private Handler incomingCallHandler = new Handler(Looper.getMainLooper());
    private Runnable incomingCallFlashRunnable;
    private boolean isShowingIncomingCall = false;
    private String currentRecipientType = null;
    private int currentRecipientId = -1;

    private boolean isAudioPlaybackActive = false; // Track if audio is playing
    private String currentRecipientName = "Select a contact or group";
    private boolean isRecording = false;
    private Handler recordingHandler = new Handler(Looper.getMainLooper());
    private Runnable recordingUpdateRunnable;
    private long recordingStartTime = 0;
    private boolean isWhisperModeForNextMessage = false;  // Track whisper mode state
    private Handler failsafeHandler = new Handler(Looper.getMainLooper());  // Failsafe timeout handler
    private Runnable failsafeRunnable;  // Failsafe timeout runnable

    private PowerManager.WakeLock screenOffWakeLock;

    // Retractable PTT UI Components
    private View layoutPTTHandle;
    private View layoutPTTContent;
    private View buttonSelectRecipient;
    private TextView textCurrentSelection;
    private LinearLayout layoutStatusIndicator;
    private ImageView iconPTTToggle;
    private View recordingIndicator;
    private View statusColorIndicator;
    private TextView buttonPTT;
    private ImageButton buttonMute;
    private TextView textStatusMessage;
    private View layoutRecordingStatus;
    private TextView textRecordingStatus;
    private TextView textRecordingDuration;

    private Group currentGroup = null;
    private Group currentGroupForBoard = null;

    // Broadcast receiver for whisper mode changes
    private BroadcastReceiver whisperModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.telnelor.WHISPER_MODE_CHANGED".equals(intent.getAction())) {
                updateWhisperModeIcon();
            }
        }
    };

    // Broadcast receiver for incoming PTT messages to show pulsing avatar
    private BroadcastReceiver incomingMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            DebugManager.logDebug(TAG, "Broadcast received: " + action);

            // Incoming messages, playback start and end, and grouped playback all share this one
            // receiver, told apart by action.
            if ("INCOMING_PTT_MESSAGE".equals(action)) {
                DebugManager.logDebug(TAG, "Processing INCOMING_PTT_MESSAGE broadcast");
                String senderId = intent.getStringExtra("sender_id");
                String messageId = intent.getStringExtra("message_id");
                DebugManager.logDebug(TAG, "Sender ID from broadcast: " + senderId + ", Message ID: " + messageId);

                // Update the contact list for the incoming message
                updateContactForIncomingMessage(senderId, messageId);

                // Visual indicator for the incoming message
                String senderName = "User " + senderId;
                // The name is built even when senderId is null, giving the text "User null".
                showPulsingAvatar(senderName, senderId);

                // Trigger avatar popup animation for sender
                if (senderId != null && avatarPopupManager != null) {
                    Log.d(TAG, "Showing avatar popup for sender: " + senderId);
                    avatarPopupManager.showSenderAvatar(senderId);
                } else {
                    DebugManager.logError(TAG, "Cannot show avatar - senderId: " + senderId + ", avatarPopupManager: " + avatarPopupManager);
                    // Fallback to simple indicator
                    showIncomingCallIndicator();
                }
            } else if ("PTT_PLAYBACK_STARTED".equals(action)) {
                // Audio playback started - disable PTT button
                isAudioPlaybackActive = true;
                // While playback is active the PTT button state is recomputed from
                // isAudioPlaybackActive.
                updatePTTButtonState();
            } else if ("PTT_PLAYBACK_FINISHED".equals(action)) {
                // Audio playback finished - enable PTT button
                isAudioPlaybackActive = false;
                updatePTTButtonState();
                // The pulsing avatar stays up until playback finishes, not just until the message
                // arrives.
                hidePulsingAvatar();
            } else if ("PLAY_MESSAGE_GROUP".equals(action)) {
                // Play grouped messages
                Log.d(TAG, "Processing PLAY_MESSAGE_GROUP broadcast");
                String groupKey = intent.getStringExtra("group_key");
                String senderId = intent.getStringExtra("sender_id");
                String[] messageIds = intent.getStringArrayExtra("message_ids");

                // A null or empty id array is logged and ignored.
                if (messageIds != null && messageIds.length > 0) {
                    // The group key is preferred; the sender id is the key only when no group key
                    // was sent.
                    String keyToUse = groupKey != null ? groupKey : senderId;
                    Log.d(TAG, "Playing grouped messages from " + keyToUse + ": " + messageIds.length + " messages");
                    playGroupedMessages(keyToUse, messageIds);
                } else {
                    Log.e(TAG, "Invalid message group data received");
                }
            }
        }
    };

    // Broadcast receiver for auto-play mode changes from scheduled tasks
    private BroadcastReceiver autoPlayModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.telnelor.AUTO_PLAY_MODE_CHANGED".equals(intent.getAction())) {
                // A missing extra is read as auto-play enabled.
                boolean autoPlayEnabled = intent.getBooleanExtra("auto_play_enabled", true);
                boolean triggeredBySchedule = intent.getBooleanExtra("triggered_by_schedule", false);

                // Only schedule-triggered broadcasts update the switch; all others are ignored
                // here.
                if (triggeredBySchedule) {
                    // Update the switch without triggering its listener
                    SwitchCompat switchAutoPlay = findViewById(R.id.switchAutoPlay);
                    if (switchAutoPlay != null) {
                        // The listener is detached before setChecked so a schedule-driven change
                        // neither writes the preference again nor shows the toast. It is then
                        // reattached with the same behaviour as a manual toggle.
                        switchAutoPlay.setOnCheckedChangeListener(null); // Temporarily remove listener
                        switchAutoPlay.setChecked(autoPlayEnabled);

                        // Re-add the listener
                        switchAutoPlay.setOnCheckedChangeListener((buttonView, isChecked) -> {
                            prefs.edit().putBoolean("auto_play_enabled", isChecked).apply();
                            Log.d(TAG, "Auto-play toggled: " + isChecked);

                            // Show a toast to confirm the change
                            String message = isChecked ? "AutoPlay enabled" : "Notification mode (vibrate only)";
                            Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
                        });

                        Log.i(TAG, "Auto-play mode updated by schedule: " + autoPlayEnabled);
                    }
                }
            }
        }
    };

    // Broadcast receiver for board settings changes
    private BroadcastReceiver boardSettingsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.telnelor.BOARD_SETTINGS_CHANGED".equals(intent.getAction())) {
                Log.d(TAG, "Board settings changed, refreshing board tab visibility");
                // Refresh the group list to update board tab visibility
                checkUserGroups();
            }
        }
    };

    // Broadcast receiver for start, stop and cancel PTT requests from the lock screen
    private BroadcastReceiver lockScreenPTTReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "Broadcast received - Action: " + action);

            // Start, stop and cancel map to the same paths used by the hardware button, so lock
            // screen PTT follows the same recording rules.
            if ("com.telnelor.START_PTT".equals(action)) {
                String source = intent.getStringExtra("source");
                String pttMode = intent.getStringExtra("ptt_mode");
                boolean screenOff = intent.getBooleanExtra("screen_off", false);
                Log.d(TAG, "Lock screen PTT started from: " + source + ", mode: " + pttMode + ", screen off: " + screenOff);
                // The screen-off flag defaults to false when the sender omits it.
                handleHardwarePTTMode(pttMode, screenOff);
            } else if ("com.telnelor.STOP_PTT".equals(action)) {
                String source = intent.getStringExtra("source");
                Log.d(TAG, "Lock screen PTT stopped from: " + source);
                stopRecording();
            } else if ("com.telnelor.CANCEL_PTT".equals(action)) {
                String source = intent.getStringExtra("source");
                String reason = intent.getStringExtra("reason");
                Log.d(TAG, "PTT cancelled from: " + source + ", reason: " + reason);
                cancelRecording();
            } else {
                Log.d(TAG, "Unknown broadcast action: " + action);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check if first run setup is needed BEFORE setting content view
        prefs = getSharedPreferences("TelneLor", Context.MODE_PRIVATE);
        boolean hasSelectedTheme = prefs.contains("selected_theme");
        boolean isFirstRun = !prefs.getBoolean("first_run_completed", false);

        // The setup screen is launched only when the first run is not completed and no theme is
        // stored. finish() plus return leaves every field uninitialised, so nothing after this
        // point may run.
        if (isFirstRun && !hasSelectedTheme) {
            // Launch first run setup
            Intent setupIntent = new Intent(this, FirstRunSetupActivity.class);
            startActivity(setupIntent);
            finish();
            return;
        }

        try {
            // Initialize crash logger first
            crashLogger = CrashLogger.getInstance(this);
            crashLogger.logInfo("MainActivity", "onCreate", "Activity started");

            errorLogger = ErrorLogger.getInstance(this);
            deviceTracker = DeviceTracker.getInstance(this);
            statusManager = new StatusManager(this);
            pttSoundEffects = PTTSoundEffects.getInstance(this);
            apkInstaller = new ApkDownloadInstaller(this);
            encryptionManager = new E2EEncryptionManager(this);
            keyExchangeManager = new KeyExchangeManager(this);
            avatarPopupManager = new AvatarPopupManager(this);

        Log.e(TAG, "About to setContentView with activity_main");
        setContentView(R.layout.activity_main);
        Log.e(TAG, "setContentView completed");

        // Apply theme background
        applyThemeBackground();
        Log.e(TAG, "Theme background applied");

        // Check if this is first launch
        checkFirstTimeLaunch();

        // Apply chosen theme
        applyTheme();

        // Apply app theme to the activity
        ThemeManager.applyThemeToActivity(this);

        prefs = getSharedPreferences("TelneLor", Context.MODE_PRIVATE);

        initViews();
        setupUserInterface();
        setupPTTButton();
        setupHardwareButtonListener();
        setupLockScreenPTTReceiver();
        setupBottomNavigation();
        setupRetractablePTTControls();

        // Check if user is admin and setup admin button
        checkAdminStatus();

        // Register broadcast receiver for incoming PTT messages
        registerIncomingMessageReceiver();

        // Setup back stack listener to restore PTT controls
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            // Only a fully empty back stack brings the PTT controls and contact selector back;
            // popping to an intermediate entry leaves them as they are.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                // Back stack is empty, restore PTT controls
                showPTTContainer();
                showContactSelector();
            }
        });

        // The recorder is set up in its own try so a failure here is logged and the rest of
        // onCreate still runs, leaving the screen up without recording.
        try {
            setupAudioRecorder();
            crashLogger.logInfo("MainActivity", "onCreate", "Audio recorder initialized successfully");
        } catch (Exception e) {
            crashLogger.logError("MainActivity", "onCreate", "Failed to setup audio recorder: " + e.getMessage());
            ErrorLogger.getInstance(this).logError("ERROR",
                "Audio recorder initialization failed", e.getMessage());
        }

        crashLogger.logInfo("MainActivity", "onCreate", "PTT Service temporarily disabled for Android 14+ compatibility fix");

        // Set user online when app opens
        updateOnlineStatus(true);

        // Restore last selected recipient if available
        restoreLastRecipientOnStartup();

        // Start notification service
        startNotificationService();

        // Start force close detection service
        startForceCloseDetectionService();

        // Start lock screen PTT background service
        startLockScreenPTTService();

        // Check permissions silently
        checkPermissionsSilently();

        // Handle notification intent
        handleNotificationIntent(getIntent());

        // Handle share intent
        handleShareIntent(getIntent());

        // Load the contacts fragment as fallback if no fragment is shown
        try {
            // After recreation the fragment manager already holds restored fragments, so the
            // fallback is added only when none exist.
            if (getSupportFragmentManager().getFragments().isEmpty()) {
                loadFragment(new ContactsFragment());
                crashLogger.logInfo("MainActivity", "onCreate", "Loaded ContactsFragment as fallback");
            }
        } catch (Exception e) {
            crashLogger.logError("MainActivity", "onCreate", "Failed to load default fragment: " + e.getMessage());
            // Create minimal view if fragment loading fails
            try {
                TextView fallbackText = new TextView(this);
                fallbackText.setText("PTT Radio - Loading...");
                fallbackText.setGravity(android.view.Gravity.CENTER);
                fallbackText.setTextSize(18);
                // This replaces the whole layout, so every view found earlier is no longer on
                // screen.
                setContentView(fallbackText);
            } catch (Exception ex) {
                crashLogger.logCrash("MainActivity", "onCreate", "Complete initialization failure", ex);
            }
        }

        // Handle poll notification intent
        handlePollNotificationIntent(getIntent());

        // Start automatic update check on every launch
        try {
            crashLogger.logInfo("MainActivity", "onCreate", "Starting automatic update check");
            startAutomaticUpdateCheck();
        } catch (Exception e) {
            crashLogger.logError("MainActivity", "onCreate", "Failed to start automatic update check: " + e.getMessage());
        }

        } catch (Exception e) {
            // Catch-all for any unhandled exceptions in onCreate
            crashLogger.logCrash("MainActivity", "onCreate", "Fatal error during initialization", e);
            ErrorLogger.getInstance(this).logAppCrash("MainActivity onCreate failed: " + e.getMessage(), e);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();

        // Log every touch down
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Log.d(TAG, "=== DISPATCH TOUCH DOWN === X: " + x + ", Y: " + y + ", Thread: " + Thread.currentThread().getName());
        }

        // HIGHEST PRIORITY: Check toolbar first (includes logout button)
        View toolbarLayout = findViewById(R.id.toolbarLayout);
        if (toolbarLayout != null) {
            int[] location = new int[2];
            toolbarLayout.getLocationOnScreen(location);
            int toolbarTop = location[1];
            int toolbarBottom = toolbarTop + toolbarLayout.getHeight();

            // If touch is in toolbar area, find the child view that was touched
            if (y >= toolbarTop && y <= toolbarBottom) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Log.w(TAG, "!!! TOUCH IN TOOLBAR AREA !!! Y: " + y + ", Toolbar range: " + toolbarTop + "-" + toolbarBottom);
                }

                // For ACTION_UP, execute the action directly
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Log.d(TAG, "ACTION_UP in toolbar - finding button to click");

                    // Search toolbar children to find which one was touched
                    for (int i = 0; i < ((ViewGroup)toolbarLayout).getChildCount(); i++) {
                        View child = ((ViewGroup)toolbarLayout).getChildAt(i);

                        // Skip if child is not visible
                        if (child.getVisibility() != View.VISIBLE) continue;

                        int[] childLocation = new int[2];
                        child.getLocationOnScreen(childLocation);

                        int childLeft = childLocation[0];
                        int childTop = childLocation[1];
                        int childRight = childLeft + child.getWidth();
                        int childBottom = childTop + child.getHeight();

                        // Check if touch point is within this child's bounds
                        if (x >= childLeft && x <= childRight && y >= childTop && y <= childBottom) {
                            int viewId = child.getId();
                            String viewName;
                            try {
                                // The resource name is only used for the log line; a view without
                                // an id entry throws here and falls back to its class name.
                                viewName = getResources().getResourceEntryName(viewId);
                            } catch (Exception e) {
                                viewName = child.getClass().getSimpleName();
                            }
                            Log.d(TAG, "FOUND VIEW: " + viewName + " - Executing action directly!");

                            // Execute the appropriate action based on view ID
                            if (viewId == R.id.buttonSettings) {
                                Log.d(TAG, "Settings button touched - opening settings directly!");
                                // Open settings directly
                                Fragment currentFragment = getCurrentFragment();
                                // Tapping settings while SettingsFragment is current toggles back
                                // to the contacts tab instead of loading settings again.
                                if (currentFragment instanceof SettingsFragment) {
                                    // Already in settings, go back to contacts
                                    bottomNavigation.setSelectedItemId(R.id.nav_contacts);
                                } else {
                                    // Load settings
                                    loadFragment(new SettingsFragment());
                                }
                            } else if (viewId == R.id.buttonSearch) {
                                Log.d(TAG, "Search button touched - opening search!");
                                try {
                                    // Check if searchManager is null and initialize if needed
                                    if (searchManager == null) {
                                        Log.w(TAG, "SearchManager was null - attempting to initialize now");
                                        try {
                                            searchManager = new SearchManager(this);
                                            setupSearchCallbacks();
                                            Log.d(TAG, "SearchManager initialized successfully on-demand");
                                        } catch (Exception e) {
                                            Log.e(TAG, "FAILED to initialize SearchManager on-demand!", e);
                                            Toast.makeText(this, "ERROR: Cannot initialize search: " + e.getMessage(), Toast.LENGTH_LONG).show();
                                            // The tap is consumed even when search cannot start,
                                            // so it never falls through to the view underneath.
                                            return true;
                                        }
                                    }

                                    SearchManager.SearchContext context = getCurrentSearchContext();
                                    Log.d(TAG, "Showing search with context: " + context);
                                    searchManager.showSearch(context);
                                    Log.d(TAG, "showSearch() completed successfully");
                                } catch (Exception e) {
                                    Log.e(TAG, "ERROR opening search dialog", e);
                                    Toast.makeText(this, "Search error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                                    e.printStackTrace();
                                }
                            } else if (viewId == R.id.buttonLogout) {
                                Log.d(TAG, "Logout button touched!");
                                showLogoutDialog();
                            } else if (viewId == R.id.layoutStatusIndicator) {
                                Log.d(TAG, "Status indicator touched - showing status picker!");
                                showStatusPicker();
                            } else {
                                // For other views, just perform click
                                child.performClick();
                            }
                            return true;
                        }
                    }
                    Log.w(TAG, "No view found at this location");
                }

                // Block all touches in toolbar area
                return true;
            }
        }

        // Check bottom navigation
        BottomNavigationView bottomNav = this.bottomNavigation != null ? this.bottomNavigation :
                                         findViewById(R.id.bottomNavigation);
        if (bottomNav != null) {
            int[] location = new int[2];
            bottomNav.getLocationOnScreen(location);
            int navTop = location[1];
            int navBottom = navTop + bottomNav.getHeight();

            if (y >= navTop && y <= navBottom) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Log.w(TAG, "!!! TOUCH IN BOTTOM NAV AREA !!! Y: " + y);
                }

                // For ACTION_UP, determine which menu item was touched and navigate directly
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Log.d(TAG, "ACTION_UP in bottom nav area - finding item to select");

                    // Calculate which item based on X coordinate
                    int navWidth = bottomNav.getWidth();
                    int itemCount = bottomNav.getMenu().size();
                    int itemWidth = navWidth / itemCount;
                    int itemIndex = x / itemWidth;

                    if (itemIndex >= 0 && itemIndex < itemCount) {
                        MenuItem item = bottomNav.getMenu().getItem(itemIndex);
                        int itemId = item.getItemId();
                        Log.d(TAG, "Selecting nav item: " + item.getTitle() + " (index " + itemIndex + ", id " + itemId + ")");

                        // Navigate directly to the fragment instead of relying on setSelectedItemId
                        Fragment fragment = null;

                        if (itemId == R.id.nav_contacts) {
                            Log.d(TAG, "Direct load: ContactsFragment");
                            fragment = new ContactsFragment();
                        } else if (itemId == R.id.nav_groups) {
                            Log.d(TAG, "Direct load: GroupsFragment");
                            fragment = new GroupsFragment();
                        } else if (itemId == R.id.nav_call_log) {
                            Log.d(TAG, "Direct load: CallLogFragment");
                            fragment = new CallLogFragment();
                        } else if (itemId == R.id.nav_board) {
                            // The board tab has no fragment of its own here; loadFirstBoardChat()
                            // decides what to show, and only the selection state is updated.
                            Log.d(TAG, "Direct load: Board");
                            loadFirstBoardChat();
                            // Update menu item selection state
                            bottomNav.setSelectedItemId(itemId);
                            return true;
                        } else if (itemId == R.id.nav_profile) {
                            Log.d(TAG, "Direct load: ProfileFragment");
                            fragment = new ProfileFragment();
                        }

                        if (fragment != null) {
                            loadFragment(fragment);
                            // Update menu item selection state
                            bottomNav.setSelectedItemId(itemId);
                        }
                        // The UP is consumed even when the item id matches none of the known tabs,
                        // so such a tab does nothing.
                        return true;
                    }
                }
            }
        }

        // For other areas like PTT button, track but pass through
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The PTT button area is only logged on DOWN; the event continues to normal dispatch
            // so the button's own touch handling runs.
            TextView pttButtonRef = this.buttonPTT;
            if (pttButtonRef != null) {
                int[] location = new int[2];
                pttButtonRef.getLocationOnScreen(location);
                int top = location[1];
                int bottom = top + pttButtonRef.getHeight();

                if (y >= top && y <= bottom) {
                    Log.d(TAG, "Touch in PTT button area - isRecording: " + isRecording);
                }
            }
        }

        try {
            // If a view throws during dispatch, the event is reported as not consumed instead of
            // crashing the activity.
            return super.dispatchTouchEvent(event);
        } catch (Exception e) {
            Log.e(TAG, "Error dispatching touch event", e);
            return false;
        }
    }

}
