package com.telnelor.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.bumptech.glide.Glide;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.telnelor.R;
import com.telnelor.crypto.E2EEncryptionManager;
import com.telnelor.crypto.KeyExchangeManager;
import com.telnelor.fragments.BoardEnhancedFragment;
import com.telnelor.fragments.BoardFragment;
import com.telnelor.fragments.BoardsListFragment;
import com.telnelor.fragments.CallLogFragment;
import com.telnelor.fragments.ContactsFragment;
import com.telnelor.fragments.GroupPresentationFragment;
import com.telnelor.fragments.GroupsFragment;
import com.telnelor.fragments.ProfileFragment;
import com.telnelor.fragments.SettingsFragment;
import com.telnelor.models.ApiResponse;
import com.telnelor.models.Board;
import com.telnelor.models.Group;
import com.telnelor.models.MemorySlot;
import com.telnelor.models.User;
import com.telnelor.models.UserStatus;
import com.telnelor.network.ApiClient;
import com.telnelor.security.SecurityStatusManager;
import com.telnelor.services.DataSyncService;
import com.telnelor.services.ForceCloseDetectionService;
import com.telnelor.services.HardwareButtonReceiver;
import com.telnelor.services.HardwarePTTService;
import com.telnelor.services.KeepAliveService;
import com.telnelor.services.LockScreenPTTService;
import com.telnelor.services.NotificationPollingService;
import com.telnelor.services.PTTService;
import com.telnelor.services.PollNotificationService;
import com.telnelor.utils.ApkDownloadInstaller;
import com.telnelor.utils.AudioRecorder;
import com.telnelor.utils.AvatarPopupManager;
import com.telnelor.utils.CrashLogger;
import com.telnelor.utils.DebugLogger;
import com.telnelor.utils.DebugManager;
import com.telnelor.utils.DeviceTracker;
import com.telnelor.utils.ErrorLogger;
import com.telnelor.utils.GlobalAudioQueue;
import com.telnelor.utils.MemoryBankManager;
import com.telnelor.utils.MuteManager;
import com.telnelor.utils.PTTSoundEffects;
import com.telnelor.utils.PermissionManager;
import com.telnelor.utils.SearchManager;
import com.telnelor.utils.StatusManager;
import com.telnelor.utils.ThemeManager;
import com.telnelor.utils.TokenManager;
import com.telnelor.utils.UpdateChecker;
import com.telnelor.utils.WhisperManager;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import org.json.JSONException;
import org.json.JSONObject;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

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
    // Set while a cancelled recording stops, so that it is not sent
    private boolean recordingCancelled = false;
    private Handler recordingHandler = new Handler(Looper.getMainLooper());
    private Runnable recordingUpdateRunnable;
    private long recordingStartTime = 0;
    private boolean isWhisperModeForNextMessage = false;  // Track whisper mode state
    private Handler failsafeHandler = new Handler(Looper.getMainLooper());  // Failsafe timeout handler
    private Runnable failsafeRunnable;  // Failsafe timeout runnable
    private final Handler offlineStatusHandler = new Handler(Looper.getMainLooper());
    private final Runnable offlineStatusRunnable = () -> updateOnlineStatus(false);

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
                    SwitchCompat switchAutoPlay = findViewById(R.id.switchAutoPlayMain);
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

        // Signed out (after Logout): sign in first, as the wizard and Logout do
        if (TokenManager.getToken(this) == null) {
            startActivity(new Intent(this, LoginActivity.class));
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
                                    // Already in settings, go back to contacts. Contacts is
                                    // usually still the selected tab, which reselecting would not
                                    // load again, so the page is loaded directly.
                                    loadFragment(new ContactsFragment());
                                    bottomNavigation.getMenu().findItem(R.id.nav_contacts).setChecked(true);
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
                    // Only the shown items share the bar's width: the Board item is hidden while
                    // no group has a board.
                    List<MenuItem> shownItems = new ArrayList<>();
                    for (int i = 0; i < bottomNav.getMenu().size(); i++) {
                        if (bottomNav.getMenu().getItem(i).isVisible()) {
                            shownItems.add(bottomNav.getMenu().getItem(i));
                        }
                    }
                    int navWidth = bottomNav.getWidth();
                    int itemCount = shownItems.size();
                    int itemWidth = navWidth / itemCount;
                    int itemIndex = x / itemWidth;

                    if (itemIndex >= 0 && itemIndex < itemCount) {
                        MenuItem item = shownItems.get(itemIndex);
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
    
    /**
     * Depth-first search in child order. Returns the first BottomNavigationView found, or null if
     * the tree has none.
     */
    private BottomNavigationView findBottomNavigationRecursive(View view) {
        if (view instanceof BottomNavigationView) {
            Log.d("MainActivity", "Found BottomNavigationView!");
            return (BottomNavigationView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) view;
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                BottomNavigationView result = findBottomNavigationRecursive(child);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }
    
    /**
     * Everything runs inside one try, so the first exception skips every later step, including
     * theme, search and navigation setup. prefs must already be assigned, because the auto-play
     * switch reads it.
     */
    private void initViews() {
        try {
            // Main UI elements
            textCurrentSelection = findViewById(R.id.textCurrentSelection);
            textRecordingStatus = findViewById(R.id.textRecordingStatus);
            textRecordingDuration = findViewById(R.id.textRecordingDuration);
            textAppVersion = findViewById(R.id.textAppVersion);
            buttonPTT = findViewById(R.id.buttonPTT);
            buttonSelectRecipient = findViewById(R.id.buttonSelectRecipient);
            
            // Debug: Check if critical buttons are found
            Log.e("MainActivity", "PTT Button exists: " + (buttonPTT != null));
            Log.e("MainActivity", "Select Recipient Button exists: " + (buttonSelectRecipient != null));
            
            // If crucial buttons are missing, create them programmatically
            if (buttonPTT == null) {
                Log.e("MainActivity", "CRITICAL: PTT button is NULL! Creating programmatically as fallback");
                // Fallback parents are tried in order: the PTT container, then the PTT content
                // layout, then the window content root.
                ViewGroup container = findViewById(R.id.layoutPTTContainer);
                if (container == null) {
                    container = findViewById(R.id.layoutPTTContent);
                }
                if (container == null) {
                    container = findViewById(android.R.id.content);
                }
                
                if (container != null) {
                    // Create RED and BIG so we can see it
                    MaterialButton emergencyPTT = new MaterialButton(this);
                    emergencyPTT.setText("CLICK ME - PTT TEST");
                    emergencyPTT.setTextSize(18);
                    emergencyPTT.setBackgroundColor(Color.RED);
                    emergencyPTT.setTextColor(Color.WHITE);
                    emergencyPTT.setOnClickListener(v -> {
                        Log.e("MainActivity", "PROGRAMMATIC PTT BUTTON WAS CLICKED!");
                    });
                    
                    // ViewGroup.LayoutParams sizes are raw pixels, so the height of 200 is not
                    // scaled by screen density.
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 200);
                    emergencyPTT.setLayoutParams(params);
                    
                    container.addView(emergencyPTT);
                    // MaterialButton extends TextView, so it can stand in for the layout's PTT
                    // view.
                    buttonPTT = emergencyPTT;
                    
                    Log.e("MainActivity", "RED TEST PTT button created and added");
                } else {
                    Log.e("MainActivity", "FATAL: No container found AT ALL!");
                }
            }
            
            if (buttonSelectRecipient == null) {
                Log.e("MainActivity", "Select Recipient button is NULL! Creating programmatically");
                LinearLayout container = findViewById(R.id.layoutPTTContent);
                if (container != null) {
                    Button selectButton = new Button(this);
                    // Reusing the layout id lets later findViewById calls for
                    // buttonSelectRecipient return this button.
                    selectButton.setId(R.id.buttonSelectRecipient);
                    selectButton.setText("Select Contact/Group");
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    // Margins are in raw pixels.
                    params.setMargins(20, 10, 20, 10);
                    selectButton.setLayoutParams(params);
                    // Index 0 places the button before all existing children of the content
                    // layout.
                    container.addView(selectButton, 0);
                    buttonSelectRecipient = selectButton;
                    Log.e("MainActivity", "Select Recipient button created programmatically");
                }
            }
            
            // Optional UI elements - handle gracefully if they don't exist
            layoutRecordingStatus = findViewById(R.id.layoutRecordingStatus);
            recordingIndicator = findViewById(R.id.recordingIndicator);
            
            // Find bottom navigation view with detailed debugging
            View rootView = findViewById(android.R.id.content);
            Log.e("MainActivity", "Root view exists: " + (rootView != null));
            if (rootView != null) {
                Log.e("MainActivity", "Root view class: " + rootView.getClass().getName());
            }
            
            Log.e("MainActivity", "Looking for bottomNavigation with ID: R.id.bottomNavigation");
            bottomNavigation = findViewById(R.id.bottomNavigation);
            Log.e("MainActivity", "bottomNavigation found: " + (bottomNavigation != null));
            
            if (bottomNavigation == null) {
                Log.e("MainActivity", "CRITICAL: bottomNavigation is NULL! Trying to find it manually...");
                // Try to find it manually by searching all views
                View decorView = getWindow().getDecorView();
                // The decor view covers the whole window, a wider search than the content root
                // used by findViewById.
                bottomNavigation = findBottomNavigationRecursive(decorView);
                Log.e("MainActivity", "Manual search result: " + (bottomNavigation != null));
                
                // NUCLEAR OPTION: Create it programmatically
                if (bottomNavigation == null) {
                    Log.e("MainActivity", "Creating BottomNavigationView programmatically!");
                    try {
                        // Get the root LinearLayout and add bottom navigation
                        ViewGroup contentView = findViewById(android.R.id.content);
                        Log.e("MainActivity", "Content view: " + (contentView != null ? contentView.getClass().getName() : "NULL"));
                        // A replacement is only built when the content root's first child is a
                        // LinearLayout. Otherwise bottomNavigation stays null.
                        if (contentView != null && contentView.getChildCount() > 0) {
                            View mainView = contentView.getChildAt(0);
                            Log.e("MainActivity", "Main view: " + (mainView != null ? mainView.getClass().getName() : "NULL"));
                            if (mainView instanceof LinearLayout) {
                                LinearLayout mainLayout = (LinearLayout) mainView;
                                Log.e("MainActivity", "Main layout child count: " + mainLayout.getChildCount());
                                
                                bottomNavigation = new BottomNavigationView(this);
                                bottomNavigation.setId(R.id.bottomNavigation);
                                
                                // Set layout params - full width, wrap height
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT
                                );
                                bottomNavigation.setLayoutParams(params);
                                
                                // Inflate the menu
                                try {
                                    // If inflation fails, the view is still added, just with no
                                    // menu items.
                                    bottomNavigation.inflateMenu(R.menu.bottom_navigation_menu);
                                    Log.e("MainActivity", "Menu inflated successfully");
                                } catch (Exception menuEx) {
                                    Log.e("MainActivity", "Failed to inflate menu: " + menuEx.getMessage());
                                }
                                
                                // Style it
                                bottomNavigation.setBackgroundColor(0xFF1E1E1E);
                                // setElevation takes pixels, not dp.
                                bottomNavigation.setElevation(20.0f);
                                
                                // Force touch-friendly settings
                                bottomNavigation.setClickable(true);
                                bottomNavigation.setEnabled(true);
                                bottomNavigation.setFocusable(true);
                                
                                // Add to the main layout
                                mainLayout.addView(bottomNavigation);
                                
                                Log.e("MainActivity", "BottomNavigationView created and added programmatically!");
                            } else {
                                Log.e("MainActivity", "Main view is not a LinearLayout!");
                            }
                        } else {
                            Log.e("MainActivity", "Content view is null or has no children!");
                        }
                    } catch (Exception e) {
                        Log.e("MainActivity", "Exception creating bottom nav: " + e.getMessage(), e);
                        e.printStackTrace();
                    }
                }
            }
            
            incomingCallIndicator = findViewById(R.id.incomingCallIndicator);
            iconWhisperModeMain = findViewById(R.id.iconWhisperModeMain);
            layoutPTTHandle = findViewById(R.id.layoutPTTHandle);
            layoutPTTContent = findViewById(R.id.layoutPTTContent);
            
            // Apply PTT container background
            LinearLayout layoutPTTContainer = findViewById(R.id.layoutPTTContainer);
            if (layoutPTTContainer != null) {
                layoutPTTContainer.setBackground(ThemeManager.getPTTContainerBackground(this));
            }
            
            // Initialize security status manager
            setupSecurityStatusManager();
            
            // Setup control buttons - only the ones that actually exist
            Log.d("MainActivity", "Looking for control UI elements");
            buttonMute = findViewById(R.id.buttonMute);
            buttonMemoryBank = findViewById(R.id.buttonMemoryBank);
            SwitchMaterial switchAutoPlayMain = findViewById(R.id.switchAutoPlayMain);
            
            Log.d("MainActivity", "Found mute button: " + (buttonMute != null) + ", memory bank: " + (buttonMemoryBank != null) + ", auto-play switch: " + (switchAutoPlayMain != null));
            
            // Setup auto-play control
            try {
                if (switchAutoPlayMain != null) {
                    Log.d("MainActivity", "Setting up auto-play switch");
                    
                    // Load auto-play state
                    boolean autoPlayEnabled = prefs.getBoolean("auto_play_enabled", true);
                    switchAutoPlayMain.setChecked(autoPlayEnabled);
                    
                    // Set auto-play switch listener
                    switchAutoPlayMain.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        prefs.edit().putBoolean("auto_play_enabled", isChecked).apply();
                        String message = isChecked ? 
                            "AutoPlay enabled: Messages will play automatically" : 
                            "AutoPlay disabled: Tap notifications to play";
                        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                    });
                    
                    Log.d("MainActivity", "Auto-play switch setup complete");
                } else {
                    Log.w("MainActivity", "Auto-play switch not found in layout");
                }
            } catch (Exception e) {
                Log.e("MainActivity", "Error setting up whisper/auto-play controls", e);
            }
            
            // Initialize mute manager and ensure mute is OFF (not muted)
            MuteManager muteManager = MuteManager.getInstance(this);
            // Mute is forced off every time views are initialised, overriding whatever state
            // MuteManager held before.
            muteManager.setMuteEnabled(false); // Ensure mute is off by default
            
            // Initialize avatar elements
            avatarContainer = findViewById(R.id.avatarContainer);
            avatarImage = findViewById(R.id.avatarImage);
            // A missing animation resource throws here and is caught by the outer handler, which
            // skips the remaining setup.
            avatarPulseAnimation = AnimationUtils.loadAnimation(this, R.anim.avatar_pulse_animation);
            
            // Apply current theme to all components
            applyThemeToComponents();
            
            // Initialize Advanced Search Manager (with error handling)
            try {
                // This has its own try so a SearchManager failure still lets the top navigation
                // buttons be set up.
                searchManager = new SearchManager(this);
                Log.d("MainActivity", "SearchManager initialized successfully");
                setupSearchCallbacks();
                Log.d("MainActivity", "Search callbacks set up");
            } catch (Exception searchException) {
                Log.e("MainActivity", "FAILED to initialize SearchManager!", searchException);
                searchException.printStackTrace();
            }
            
            // Setup top navigation buttons
            setupTopNavigationButtons();
            Log.d("MainActivity", "Top navigation buttons set up in initViews");
            
        } catch (Exception e) {
            crashLogger.logCrash("MainActivity", "initViews", "Failed to initialize views", e);
            e.printStackTrace();
        }
    }
    
    /**
     * Relies on views found in initViews. Each view is null-checked because any of them may be
     * absent.
     */
    private void setupUserInterface() {
        try {
            prefs.getString("username", "User");
            if (textCurrentSelection != null) {
                textCurrentSelection.setText(currentRecipientName);
            }
            
            // Set app version
            try {
                // getPackageInfo throws if the package cannot be resolved. The catch then shows a
                // fixed version label.
                String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                if (textAppVersion != null) {
                    textAppVersion.setText("Version " + version);
                }
            } catch (Exception e) {
                if (textAppVersion != null) {
                    textAppVersion.setText("Version 1.0");
                }
            }
            
            // Setup TOUCH listener on Select Contact button
            if (buttonSelectRecipient != null) {
                // Add a touch listener to see if we're touching the button
                buttonSelectRecipient.setOnTouchListener((v, event) -> {
                    // Log the touch event with full context
                    DebugLogger.getInstance(this)
                        .logTouchEvent(v, event, "Select Contact/Group Button");
                    
                    Log.d("MainActivity", "buttonSelectRecipient TOUCH: " + 
                        (event.getAction() == MotionEvent.ACTION_DOWN ? "DOWN" : 
                         event.getAction() == MotionEvent.ACTION_UP ? "UP" : "OTHER"));
                    return false; // Let it continue to other listeners
                });
                
                // Forced on so the button responds even if the layout or a fallback left it
                // disabled or unclickable.
                buttonSelectRecipient.setEnabled(true);
                buttonSelectRecipient.setClickable(true);
                buttonSelectRecipient.setFocusable(true);
                
                buttonSelectRecipient.setOnClickListener(v -> {
                    // Log the button click with full context
                    DebugLogger.getInstance(this)
                        .logButtonClick(v, "Select Contact/Group Button");
                    
                    Log.d("MainActivity", "buttonSelectRecipient clicked - calling showRecipientSelector()");
                    showRecipientSelector();
                });
            }
            
            // Mute button setup
            setupMuteButton();
            
            // Memory Bank button setup
            setupMemoryBank();
            
        } catch (Exception e) {
            crashLogger.logCrash("MainActivity", "setupUserInterface", "Failed to setup interface", e);
            e.printStackTrace();
        }
    }
    
    private void updateWhisperButtonVisibility() {
    }
    
    // Utility method to brute force find and fix ALL clickable elements
    private void makeAllViewsClickable(ViewGroup parent, int depth) {
        // Depths 0 through 5 are scanned. A call starting at depth 0 reaches at most six levels of
        // nesting.
        if (parent == null || depth > 5) return; // Limit scan depth
        
        String indent = "  ".repeat(depth);
        Log.e("MainActivity", indent + "SCANNING ViewGroup: " + parent.getClass().getSimpleName() + " with " + parent.getChildCount() + " children at depth " + depth);
        
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            String childName;
            try {
                // Views without an id are not looked up in resources and get a synthetic "NO_ID_"
                // label instead.
                if (child.getId() != View.NO_ID) {
                    childName = getResourceName(child.getId());
                } else {
                    childName = "NO_ID_" + child.getClass().getSimpleName();
                }
            } catch (Exception e) {
                childName = "ERROR_" + child.getClass().getSimpleName();
            }
            
            Log.e("MainActivity", indent + "  Child " + i + ": " + child.getClass().getSimpleName() + " ID=" + childName + " enabled=" + child.isEnabled() + " clickable=" + child.isClickable());
            
            // Check specifically for PTT button
            if (childName.contains("PTT") || childName.contains("buttonPTT")) {
                Log.e("MainActivity", indent + "  *** PTT BUTTON FOUND! *** " + childName + " Type=" + child.getClass().getSimpleName() + " Enabled=" + child.isEnabled() + " Clickable=" + child.isClickable() + " Visibility=" + child.getVisibility());
            }
            
            // If it's a button or has text, make it clickable with debug logging
            if (child instanceof Button || child instanceof MaterialButton || 
                child instanceof TextView && child.getId() != View.NO_ID) {
                
                final String viewName = getResourceName(child.getId());
                
                // Skip PTT button from click listener - it uses touch listener for press-and-hold
                if (viewName.contains("PTT") || viewName.contains("buttonPTT")) {
                    Log.e("MainActivity", indent + "  SKIPPING PTT BUTTON - uses touch listener for press-and-hold");
                    continue; // Skip to next child
                }
                
                // This replaces any click listener the view already had and makes the view
                // clickable.
                child.setOnClickListener(v -> {
                    String message = "CLICKED: " + viewName;
                    Log.e("MainActivity", "BUTTON CLICKED: " + viewName);
                    
                    // Log button click to debug overlay
                    try {
                        DebugLogger debugLogger = DebugLogger.getInstance(this);
                        debugLogger.logButtonClick(child, viewName);
                    } catch (Exception e) {
                        Log.e("MainActivity", "Failed to log button click", e);
                    }
                    
                    // Special handling for critical buttons
                    if (viewName.contains("PTT") || viewName.contains("buttonPTT")) {
                        Log.e("MainActivity", "*** PTT BUTTON CLICKED VIA BRUTE FORCE! ***");
                        try {
                            if (canStartRecording()) {
                                startRecording();
                            }
                        } catch (Exception e) {
                        }
                    }
                    // These checks are independent ifs, so one name can trigger several actions.
                    // "Select" matches any id containing that text, not only the recipient button.
                    if (viewName.contains("SelectRecipient") || viewName.contains("Select")) {
                        showRecipientSelector();
                    }
                    if (viewName.contains("Settings") || viewName.contains("settings")) {
                        loadFragment(new SettingsFragment());
                    }
                });
                
                Log.e("MainActivity", indent + "  MADE CLICKABLE: " + viewName + " (" + child.getClass().getSimpleName() + ")");
            }
            
            // Recursively process child ViewGroups
            if (child instanceof ViewGroup) {
                makeAllViewsClickable((ViewGroup) child, depth + 1);
            }
        }
    }
    
    // Helper to get resource name safely
    private String getResourceName(int id) {
        // getResourceEntryName throws for ids that are not resources, including NO_ID. This
        // returns "unknown_" plus the number instead, e.g. "unknown_-1".
        try {
            return getResources().getResourceEntryName(id);
        } catch (Exception e) {
            return "unknown_" + id;
        }
    }

    /**
     * Wires the PTT button's press-and-hold behaviour. A null button is logged and left unwired.
     * Every failure is caught and logged, never thrown to the caller. It also records the
     * startup-complete debug event.
     */
    private void setupPTTButton() {

        try {
            Log.e(TAG, "setupPTTButton called - buttonPTT is " + (buttonPTT != null ? "NOT NULL" : "NULL"));

            // Validate button reference
            if (buttonPTT == null) {
                String errorMsg = "CRITICAL ERROR: Cannot setup PTT button - it is NULL!";
                Log.e(TAG, errorMsg);

                Map<String, Object> errorData = new HashMap<>();
                errorData.put("error", "PTT_BUTTON_NULL");
                errorData.put("method", "setupPTTButton");
                DebugLogger.getInstance(this).logServiceEvent("ERROR", "NULL_BUTTON", errorData);
                return;
            }

            Map<String, Object> setupData = new HashMap<>();
            setupData.put("method", "setupPTTButton");
            setupData.put("button_enabled", buttonPTT.isEnabled());
            setupData.put("button_clickable", buttonPTT.isClickable());
            setupData.put("button_visibility", buttonPTT.getVisibility() == View.VISIBLE ? "visible" : "hidden");
            setupData.put("app_startup", "MainActivity onCreate completed");
            DebugLogger.getInstance(this).logServiceEvent("PTTButton", "SETUP", setupData);

            Map<String, Object> startupData = new HashMap<>();
            startupData.put("activity", "MainActivity");
            startupData.put("action", "APP_STARTUP_COMPLETE");
            startupData.put("debug_logging_active", true);
            DebugLogger.getInstance(this).logServiceEvent("APP", "STARTUP", startupData);


            // runOnUiThread runs the block at once when already on the main thread, otherwise it
            // posts it there.
            runOnUiThread(() -> {
                try {
                    // Get the root view and make everything clickable
                    View rootView = findViewById(android.R.id.content);
                    // The cast relies on the content root being a ViewGroup; a ClassCastException
                    // would land in the catch below.
                    makeAllViewsClickable((ViewGroup) rootView, 0);
                    Log.e(TAG, "FORCED ALL BUTTONS TO BE CLICKABLE");
                } catch (Exception e) {
                    Log.e(TAG, "Error making buttons clickable", e);
                }
            });

            // Set touch listener
            buttonPTT.setOnTouchListener((v, event) -> {
                try {
                    long touchEventStart = System.currentTimeMillis();
                    Log.d(TAG, "=== PTT TOUCH EVENT === Time: " + touchEventStart);
                    Log.d(TAG, "Action: " + event.getAction() + " (0=DOWN, 1=UP, 3=CANCEL)");
                    Log.d(TAG, "Current recording state: " + isRecording);
                    Log.d(TAG, "Thread: " + Thread.currentThread().getName());

                    switch (event.getAction()) {
                        case android.view.MotionEvent.ACTION_DOWN:
                            Log.d(TAG, "PTT ACTION_DOWN - Starting recording");

                            // Mute all system sounds during recording
                            long muteStart = System.currentTimeMillis();
                            // A muting failure is only logged, so the press continues to the
                            // recording check either way.
                            try {
                                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                                audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
                                audioManager.setStreamMute(AudioManager.STREAM_DTMF, true);
                                audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
                            } catch (Exception e) {
                                Log.w(TAG, "Failed to mute system sounds: " + e.getMessage());
                            }
                            long muteEnd = System.currentTimeMillis();
                            Log.d(TAG, "Audio muting took: " + (muteEnd - muteStart) + "ms");

                            DebugLogger.getInstance(this).logTouchEvent(v, event, "PTT Button");
                            crashLogger.logInfo("MainActivity", "PTT Button", "Touch DOWN event");

                            ErrorLogger.getInstance(this).logError("INFO", "PTT button pressed",
                                    "Recipient: " + currentRecipientName + ", Type: " + currentRecipientType + ", ID: " + currentRecipientId);

                            long recordingStart = System.currentTimeMillis();
                            if (canStartRecording()) {
                                // Start recording
                                startRecording();
                                // Pressed state is set only for an accepted press; the release
                                // branch always clears it.
                                v.setPressed(true); // Force visual feedback
                                long recordingSetupTime = System.currentTimeMillis() - recordingStart;
                                Log.d(TAG, "Recording setup took: " + recordingSetupTime + "ms");
                                Log.d(TAG, "PTT ACTION_DOWN total time: " + (System.currentTimeMillis() - touchEventStart) + "ms");
                                return true;
                            } else {
                                // If none of the three checks below matches, canStartRecording
                                // refused for some other reason and the logged reason is just this
                                // prefix.
                                String reason = "Cannot start recording: ";
                                if (currentRecipientType == null) reason += "No recipient type selected";
                                else if (currentRecipientId == -1) reason += "No recipient ID selected";
                                else if (isRecording) reason += "Already recording";

                                ErrorLogger.getInstance(this).logError("ERROR", "PTT button disabled", reason);
                                Log.d(TAG, "PTT ACTION_DOWN total time (rejected): " + (System.currentTimeMillis() - touchEventStart) + "ms");
                                // Returning false leaves isRecording unchanged, so the coming
                                // release takes the "not recording" path.
                                return false;
                            }

                        case android.view.MotionEvent.ACTION_UP:
                        case android.view.MotionEvent.ACTION_CANCEL:
                            long upEventStart = System.currentTimeMillis();
                            Log.d(TAG, "PTT ACTION_UP/CANCEL - Stopping recording, Time: " + upEventStart);

                            // Unmute system sounds after recording
                            try {
                                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                                audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
                                audioManager.setStreamMute(AudioManager.STREAM_DTMF, false);
                                audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
                            } catch (Exception e) {
                                Log.w(TAG, "Failed to restore system sounds: " + e.getMessage());
                            }

                            crashLogger.logInfo("MainActivity", "PTT Button", "Touch UP/CANCEL event");
                            v.setPressed(false); // Remove visual feedback
                            // Stop recording if we're currently recording
                            if (isRecording) {
                                Log.d(TAG, "Stopping recording on button release");
                                long stopStart = System.currentTimeMillis();
                                stopRecording();
                                long stopEnd = System.currentTimeMillis();
                                Log.d(TAG, "stopRecording() took: " + (stopEnd - stopStart) + "ms");
                                Log.d(TAG, "PTT ACTION_UP total time: " + (System.currentTimeMillis() - upEventStart) + "ms");
                                return true;
                            } else {
                                Log.d(TAG, "Button released but not recording");
                                Log.d(TAG, "PTT ACTION_UP total time (not recording): " + (System.currentTimeMillis() - upEventStart) + "ms");
                                return false;
                            }
                    }
                } catch (Exception e) {
                    ErrorLogger.getInstance(this).logError("ERROR", "PTT button touch error", e.getMessage());
                    crashLogger.logError("MainActivity", "PTT Button", "Touch event error: " + e.getMessage());
                    Log.e(TAG, "PTT touch listener exception", e);
                }
                // Reached for ACTION_MOVE and any other action not handled by the switch, and
                // after an exception is caught above.
                return false;
            });

            // Explicitly set clickable properties
            buttonPTT.setClickable(true);
            buttonPTT.setFocusable(true);
            buttonPTT.setFocusableInTouchMode(true);

            // Update button state
            updatePTTButtonState();

        } catch (Exception e) {
            ErrorLogger.getInstance(this).logError("ERROR", "PTT button setup failed", e.getMessage());
            crashLogger.logCrash("MainActivity", "setupPTTButton", "Failed to setup PTT button", e);
        }
    }

    // ===============================
    // NAVIGATION SETUP
    // ===============================

    private void setupBottomNavigation() {
        Log.d(TAG, "setupBottomNavigation: Starting navigation setup");

        if (bottomNavigation == null) {
            crashLogger.logError("MainActivity", "setupBottomNavigation", "bottomNavigation is null!");
            Log.e(TAG, "setupBottomNavigation: bottomNavigation is NULL!");
            return;
        }

        Log.d(TAG, "setupBottomNavigation: Setting up listener");

        // With a reselect listener set, tapping the current tab only logs and does not build a new
        // fragment.
        bottomNavigation.setOnItemReselectedListener(item ->
                Log.d(TAG, "Item RESELECTED: " + item.getTitle())
        );

        // Each selection builds a new fragment instance. Board returns true without a fragment
        // because loadFirstBoardChat handles it. An unknown item returns false, so that tab does
        // not become selected.
        bottomNavigation.setOnItemSelectedListener(item -> {
            String itemTitle = item.getTitle() != null ? item.getTitle().toString() : "Unknown";
            Log.d(TAG, "Navigation item selected: " + itemTitle);

            Fragment selectedFragment = null;
            int itemId = item.getItemId();

            if (itemId == R.id.nav_contacts) {
                Log.d(TAG, "Creating ContactsFragment");
                selectedFragment = new ContactsFragment();
            } else if (itemId == R.id.nav_groups) {
                Log.d(TAG, "Creating GroupsFragment");
                selectedFragment = new GroupsFragment();
            } else if (itemId == R.id.nav_call_log) {
                Log.d(TAG, "Creating CallLogFragment");
                selectedFragment = new CallLogFragment();
            } else if (itemId == R.id.nav_board) {
                // Handle board chat selection
                Log.d(TAG, "Loading first board chat");
                loadFirstBoardChat();
                return true;
            } else if (itemId == R.id.nav_profile) {
                Log.d(TAG, "Creating ProfileFragment");
                selectedFragment = new ProfileFragment();
            }

            if (selectedFragment != null) {
                Log.d(TAG, "Loading fragment: " + selectedFragment.getClass().getSimpleName());
                loadFragment(selectedFragment);
                Log.d(TAG, "Fragment loaded successfully, returning true");
                return true;
            }

            Log.w(TAG, "No fragment created for item: " + itemTitle);
            return false;
        });

        // Touch listener for debugging
        bottomNavigation.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                Log.d(TAG, "Bottom nav touched at X:" + event.getRawX() + ", Y:" + event.getRawY());
            }
            // Returning false lets the touch reach the navigation items; this listener only logs.
            return false; // Let the touch continue to be processed
        });

        // Ensure the bottom navigation view is properly configured
        bottomNavigation.setClickable(true);
        bottomNavigation.setEnabled(true);
        bottomNavigation.setFocusable(true);

        // Set initial selection
        Log.d(TAG, "setupBottomNavigation: Setting default tab to contacts");
        if (bottomNavigation != null) {
            // This must come after the item-selected listener is set: selecting programmatically
            // fires that listener, which loads ContactsFragment as the first screen.
            bottomNavigation.setSelectedItemId(R.id.nav_contacts);
        }

        // Update board tab availability
        updateBoardTabAvailability();

        Log.d(TAG, "setupBottomNavigation: Navigation setup complete");

        // Verify the navigation state after setup
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (bottomNavigation != null) {
                Log.d(TAG, "Bottom nav verification: " +
                        "enabled=" + bottomNavigation.isEnabled() +
                        ", clickable=" + bottomNavigation.isClickable() +
                        ", visible=" + (bottomNavigation.getVisibility() == View.VISIBLE));
            }
        }, 2000);
    }

    // ==================== PTT CONTROLS VISIBILITY METHODS ====================

    /**
     * Setup the retractable PTT controls - with debug logging
     */
    private void setupRetractablePTTControls() {
        try {
            Log.d(TAG, "setupRetractablePTTControls - layoutPTTHandle: " + layoutPTTHandle);

            // Try to find the handle again if it's null
            if (layoutPTTHandle == null) {
                // The handle is looked up again here so the click toggle still gets wired when the
                // field was not set earlier.
                layoutPTTHandle = findViewById(R.id.layoutPTTHandle);
                Log.d(TAG, "layoutPTTHandle was null, found: " + layoutPTTHandle);
            }

            // Setup handle click to toggle controls
            if (layoutPTTHandle != null) {
                layoutPTTHandle.setOnClickListener(v -> {
                    Log.d(TAG, "PTT Handle clicked!");
                    togglePTTControls();
                });
                Log.d(TAG, "PTT Handle click listener set");
            } else {
                Log.e(TAG, "layoutPTTHandle is still null!");
            }

            // Start collapsed
            isPTTControlsExpanded = false;
            if (layoutPTTContent != null) {
                layoutPTTContent.setVisibility(View.GONE);
            }
            updatePTTToggleIcon();
            updateSettingsButtonState();

        } catch (Exception e) {
            Log.e(TAG, "Failed to setup retractable PTT controls", e);
        }
    }

    /**
     * Hide the entire PTT container
     */
    public void hidePTTContainer() {
        try {
            LinearLayout pttContainer = findViewById(R.id.layoutPTTContainer);
            if (pttContainer != null) {
                pttContainer.setVisibility(View.GONE);
                Log.d(TAG, "PTT container hidden");
            }

            // Also hide individual controls if they exist
            if (layoutPTTContent != null) {
                layoutPTTContent.setVisibility(View.GONE);
            }
            if (layoutPTTHandle != null) {
                layoutPTTHandle.setVisibility(View.GONE);
            }

            // Update state
            isPTTControlsExpanded = false;
            updatePTTToggleIcon();

        } catch (Exception e) {
            Log.e(TAG, "Failed to hide PTT container", e);
        }
    }

    /**
     * Show the PTT container
     */
    public void showPTTContainer() {
        try {
            LinearLayout pttContainer = findViewById(R.id.layoutPTTContainer);
            if (pttContainer != null) {
                pttContainer.setVisibility(View.VISIBLE);
                Log.d(TAG, "PTT container shown");
            }

            // Make handle visible so user can expand
            if (layoutPTTHandle != null) {
                layoutPTTHandle.setVisibility(View.VISIBLE);
            }

            // Keep content in its current state (expanded/collapsed)
            if (layoutPTTContent != null) {
                // Content follows isPTTControlsExpanded rather than being forced open, so a
                // collapsed state survives hide/show.
                layoutPTTContent.setVisibility(isPTTControlsExpanded ? View.VISIBLE : View.GONE);
            }

            updatePTTToggleIcon();

        } catch (Exception e) {
            Log.e(TAG, "Failed to show PTT container", e);
        }
    }

    /**
     * Hide just the contact selector
     */
    public void hideContactSelector() {
        try {
            LinearLayout layoutTalkingTo = findViewById(R.id.layoutTalkingTo);
            if (layoutTalkingTo != null) {
                layoutTalkingTo.setVisibility(View.GONE);
                Log.d(TAG, "Contact selector (Talking to) hidden");
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to hide contact selector", e);
        }
    }

    /**
     * Show just the contact selector
     */
    public void showContactSelector() {
        try {
            LinearLayout layoutTalkingTo = findViewById(R.id.layoutTalkingTo);
            if (layoutTalkingTo != null) {
                layoutTalkingTo.setVisibility(View.VISIBLE);
                Log.d(TAG, "Contact selector shown");
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to show contact selector", e);
        }
    }

    private void setupMuteButton() {
        try {
            if (buttonMute != null) {
                buttonMute.setOnClickListener(v -> {
                    try {
                        Log.d(TAG, "Mute button clicked via setupMuteButton");
                        toggleMute();
                    } catch (Exception e) {
                        Log.e(TAG, "Error in mute button click", e);
                    }
                });

                // Update initial state
                boolean isMuted = prefs.getBoolean("is_muted", false);
                updateMuteButtonState(isMuted);

                Log.d(TAG, "Mute button setup complete");
            } else {
                Log.w(TAG, "Mute button not found in setupMuteButton");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error setting up mute button", e);
        }
    }


    private void setupMemoryBank() {
        try {
            // Initialize memory bank manager
            memoryBankManager = new MemoryBankManager(this);

            // Setup memory bank button click
            if (buttonMemoryBank != null) {
                buttonMemoryBank.setOnClickListener(v -> {
                    try {
                        Log.d(TAG, "Memory bank button clicked");
                        if (memoryBankManager != null) {
                            memoryBankManager.showMemoryBankDialog();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error opening memory bank", e);
                        Toast.makeText(this, "Error opening memory bank", Toast.LENGTH_SHORT).show();
                    }
                });

                // Setup listener for memory slot actions
                memoryBankManager.setOnMemorySlotActionListener(new MemoryBankManager.OnMemorySlotActionListener() {
                    @Override
                    public void onSlotRecorded(MemorySlot slot) {
                        Log.d(TAG, "Memory slot " + slot.getSlotNumber() + " recorded");
                    }

                    @Override
                    public void onSlotSelected(MemorySlot slot) {
                        Log.d(TAG, "Memory slot " + slot.getSlotNumber() + " selected");
                        // Show contact selection for the memory slot
                        showContactSelectionForMemorySlot(slot);
                    }

                    @Override
                    public void onQuickSend(MemorySlot slot) {
                        Log.d(TAG, "Quick send for memory slot " + slot.getSlotNumber());
                        // Show contact selection for the memory slot
                        showContactSelectionForMemorySlot(slot);
                    }
                });

                Log.d(TAG, "Memory bank setup complete");
            } else {
                Log.w(TAG, "Memory bank button not found in setupMemoryBank");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error setting up memory bank", e);
        }
    }

    /**
     * Sends a memory slot to the current recipient, or asks for one when none is chosen. A null
     * slot, or one that fails isValidForSending, stops with a toast and sends nothing. Errors are
     * caught and shown as a toast.
     */
    private void showContactSelectionForMemorySlot(MemorySlot slot) {
        try {
            // Logging before the null check is fine: string concatenation prints a null slot as
            // "null".
            Log.d(TAG, "showContactSelectionForMemorySlot called for slot: " + slot);

            if (slot == null) {
                Log.e(TAG, "Memory slot is null!");
                Toast.makeText(this, "Invalid memory slot", Toast.LENGTH_SHORT).show();
                return;
            }

            if (!slot.isValidForSending()) {
                Log.e(TAG, "Memory slot not valid for sending. Has recording: " + slot.hasRecording() +
                        ", Path: " + slot.getRecordingPath() + ", Duration: " + slot.getDuration());
                Toast.makeText(this, "Memory slot has no valid recording", Toast.LENGTH_SHORT).show();
                return;
            }

            // Ask for a recipient if none is selected yet
            String currentRecipient = getCurrentRecipient();
            // Null, empty, or the placeholder from currentRecipientName all mean nothing is
            // selected yet.
            if (currentRecipient == null || currentRecipient.isEmpty() || currentRecipient.equals("Select a contact or group")) {
                showRecipientSelectorForMemorySlot(slot);
            } else {
                // If recipient already selected, send to them
                sendMemorySlotToRecipient(slot, currentRecipient);
            }

        } catch (Exception e) {
            Log.e(TAG, "Error showing contact selection for memory slot", e);
            Toast.makeText(this, "Error showing contact selection", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * This dialog never sends. "Select Recipient" only opens the recipient selector, and the user
     * must trigger the slot again afterwards.
     */
    private void showRecipientSelectorForMemorySlot(MemorySlot slot) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Send to Contact");

        String message = "Memory Slot " + slot.getSlotNumber() + " (" + slot.getFormattedDuration() + ")\n\n" +
                "Select recipient first using 'Talking to' button, then try sending again.";

        builder.setMessage(message);

        builder.setPositiveButton("Select Recipient", (dialog, which) -> {
            // Show the main recipient selector
            showRecipientSelector();
        });

        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /**
     * Sends only when the slot has a non-empty path and the file exists at that moment; otherwise
     * it shows a toast and stops. The "sent" toast appears whenever sendAudioMessage returns
     * without throwing. A thrown exception shows its message in a failure toast instead.
     */
    private void sendMemorySlotToRecipient(MemorySlot slot, String recipient) {
        try {
            Log.d(TAG, "sendMemorySlotToRecipient called - Slot: " + slot.getSlotNumber() + ", Recipient: " + recipient);

            // Get the audio file from the memory slot
            if (slot.getRecordingPath() != null && !slot.getRecordingPath().isEmpty()) {
                // The path is read again here rather than kept from the check above, so both reads
                // depend on getRecordingPath returning the same value.
                File audioFile = new File(slot.getRecordingPath());
                if (audioFile.exists()) {
                    Log.d(TAG, "Sending memory slot " + slot.getSlotNumber() + " to " + recipient + " - File: " + audioFile.getAbsolutePath());

                    Toast.makeText(this, "Sending memory clip to " + recipient, Toast.LENGTH_SHORT).show();

                    // Send the audio message to the current recipient
                    sendAudioMessage(audioFile, recipient);

                    Toast.makeText(this, "Memory slot " + slot.getSlotNumber() + " sent to " + recipient, Toast.LENGTH_SHORT).show();
                } else {
                    Log.e(TAG, "Recording file not found at: " + slot.getRecordingPath());
                    Toast.makeText(this, "Recording file not found", Toast.LENGTH_SHORT).show();
                }
            } else {
                Log.e(TAG, "No recording path in memory slot");
                Toast.makeText(this, "No recording found in memory slot", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error sending memory slot", e);
            Toast.makeText(this, "Failed to send memory slot: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Get the current recipient for PTT messages
     */
    private String getCurrentRecipient() {
        try {
            if (textCurrentSelection != null) {
                String currentText = textCurrentSelection.getText().toString().trim();
                // Returns null for blank text and for the prompt literal. This literal has to
                // match the prompt text set on the view, or the prompt itself would be treated as
                // a recipient.
                if (!currentText.isEmpty() && !currentText.equals("Select a contact or group")) {
                    return currentText;
                }
            }
        } catch (Exception e) {
            Log.e("MainActivity", "Error getting current recipient", e);
        }
        return null;
    }
    
    /**
     * Send audio message to recipient
     */
    private void sendAudioMessage(File audioFile, String recipient) throws java.io.IOException {
        try {
            Log.d("MainActivity", "Sending audio file: " + audioFile.getPath() + " to recipient: " + recipient);
            
            // The PTT send path deletes the file it sent, so the slot's recording goes as a copy
            File copy = new File(getCacheDir(), audioFile.getName());
            java.nio.file.Files.copy(audioFile.toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            android.media.MediaPlayer clip = android.media.MediaPlayer.create(this, Uri.fromFile(copy));
            sendAudioMessage(copy.getPath(), clip.getDuration());
            clip.release();
            
        } catch (Exception e) {
            Log.e("MainActivity", "Error in sendAudioMessage", e);
            // Rethrows after logging, so callers have to handle the failure themselves.
            throw e;
        }
    }
    
    /**
     * Check user admin status
     */
    private void checkAdminStatus() {
        // No-op
    }

    private void togglePTTControls() {
        Log.d("MainActivity", "togglePTTControls called - current state: " + (isPTTControlsExpanded ? "expanded" : "collapsed"));
        
        // The flag flips before visibility is applied, so the stored state and the view stay in
        // step.
        isPTTControlsExpanded = !isPTTControlsExpanded;
        
        Log.d("MainActivity", "togglePTTControls - new state: " + (isPTTControlsExpanded ? "expanded" : "collapsed"));
        Log.d("MainActivity", "togglePTTControls - layoutPTTContent: " + layoutPTTContent);
        
        // Looks the view up again if the field was never bound. If it is still null, only the flag
        // and icons change.
        if (layoutPTTContent == null) {
            layoutPTTContent = findViewById(R.id.layoutPTTContent);
            Log.d("MainActivity", "layoutPTTContent was null, found: " + layoutPTTContent);
        }
        
        if (isPTTControlsExpanded) {
            // Expand PTT controls
            if (layoutPTTContent != null) {
                Log.d("MainActivity", "Setting PTT content VISIBLE");
                layoutPTTContent.setVisibility(View.VISIBLE);
            } else {
                Log.e("MainActivity", "layoutPTTContent is still null!");
            }
        } else {
            // Collapse PTT controls
            if (layoutPTTContent != null) {
                Log.d("MainActivity", "Setting PTT content GONE");
                layoutPTTContent.setVisibility(View.GONE);
            }
        }
        
        // Update toggle icon and settings button state
        updatePTTToggleIcon();
        updateSettingsButtonState();
    }

    
    private void updatePTTToggleIcon() {
        // The same handle-bar image is used in both states, so the icon does not reflect expand or
        // collapse.
        if (iconPTTToggle != null) {
            // Always show handlebar
            iconPTTToggle.setImageResource(R.drawable.ic_handle_bar);
        }
    }



    /**
     * Toggle mute state
     */
    private void toggleMute() {
        try {
            // Mute state lives in prefs under "is_muted" (default false), not in the button. If
            // prefs is not yet set, the exception is caught and only the error toast appears.
            boolean isCurrentlyMuted = prefs.getBoolean("is_muted", false);
            boolean newMuteState = !isCurrentlyMuted;
            
            // Save new state
            prefs.edit().putBoolean("is_muted", newMuteState).apply();
            // Incoming messages wait in MuteManager's queue while muted and play on unmute
            MuteManager.getInstance(this).setMuteEnabled(newMuteState);
            if (!newMuteState) {
                MuteManager.getInstance(this).playQueuedMessages();
            }
            
            // Update UI
            updateMuteButtonState(newMuteState);
            
            // Get audio manager and control mute
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            // Muting affects three system streams together, and unmuting restores all three. The
            // stored flag is saved even if no AudioManager is available.
            if (audioManager != null) {
                // Also control system audio streams when muting
                if (newMuteState) {
                    // Muting - mute notification, ring and music streams
                    audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
                    audioManager.setStreamMute(AudioManager.STREAM_RING, true);
                    audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                } else {
                    // Unmuting - restore audio streams
                    audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
                    audioManager.setStreamMute(AudioManager.STREAM_RING, false);
                    audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                }
            }
            
            String status = newMuteState ? "Audio muted" : "Audio unmuted";
            Toast.makeText(this, status, Toast.LENGTH_SHORT).show();
            
            Log.d("MainActivity", "Mute toggled: " + newMuteState);
            
        } catch (Exception e) {
            Log.e("MainActivity", "Error toggling mute", e);
            Toast.makeText(this, "Error toggling mute", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Update mute button visual state
     */
    private void updateMuteButtonState(boolean isMuted) {
        if (buttonMute != null) {
            if (isMuted) {
                // Muted state - danger color
                buttonMute.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_volume_off));
                buttonMute.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.danger)));
            } else {
                // Unmuted state - white color
                buttonMute.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_volume_on));
                // 0xFFFFFFFF is opaque white in ARGB.
                buttonMute.setImageTintList(ColorStateList.valueOf(0xFFFFFFFF)); // White
            }
        }
    }
    
    /**
     * Update settings button state (always enabled)
     */
    private void updateSettingsButtonState() {
        if (buttonSettings != null) {
            // The settings button is enabled and fully opaque whatever the PTT panel state.
            buttonSettings.setEnabled(true);
            buttonSettings.setAlpha(1.0f);
        }
    }

    private void updateSecurityStatusIcons() {
        // The local prefs shadows the field and reads the "TelneLor" file by name.
        SharedPreferences prefs = getSharedPreferences("TelneLor", MODE_PRIVATE);
        
        // Update Whisper Mode icon visibility in toolbar
        updateWhisperModeIcon();
        
        // Log all active security features for debugging
        StringBuilder activeFeatures = new StringBuilder("Active security features: ");
        if (prefs.getBoolean("security_e2e_enabled", false)) activeFeatures.append("RSA+AES ");
        // RSA defaults to true and the others to false, so with nothing stored the log lists only
        // RSA.
        if (prefs.getBoolean("security_rsa_enabled", true)) activeFeatures.append("RSA ");
        if (prefs.getBoolean("security_obfuscation_enabled", false)) activeFeatures.append("Obfuscation ");
        if (prefs.getBoolean("security_metadata_protection_enabled", false)) activeFeatures.append("Metadata ");
        if (prefs.getBoolean("security_anonymous_enabled", false)) activeFeatures.append("Anonymous ");
        Log.d("MainActivity", activeFeatures.toString());
    }
    
    /**
     * Update Whisper Mode icon visibility
     */
    private void updateWhisperModeIcon() {
        if (iconWhisperModeMain != null) {
            WhisperManager whisperManager = WhisperManager.getInstance(this);
            // Whisper state is read before posting, so the icon shows the value at call time.
            // runOnUiThread runs at once when already on the UI thread.
            boolean isWhisperMode = whisperManager.isWhisperModeEnabled();
            
            runOnUiThread(() -> {
                // Show icon only when whisper mode is enabled
                iconWhisperModeMain.setVisibility(isWhisperMode ? View.VISIBLE : View.GONE);
                Log.d("MainActivity", "Whisper mode icon visibility updated: " + (isWhisperMode ? "VISIBLE" : "GONE"));
            });
        }
    }

    /**
     * Start automatic update check
     */
    private void startAutomaticUpdateCheck() {
        UpdateChecker.checkForUpdatesAutomatically(this, new UpdateChecker.UpdateCheckListener() {
            @Override
            public void onUpdateAvailable(String latestVersion, String changelog, String downloadUrl) {
                // Dialogs must be built on the UI thread, so both update callbacks post there. A
                // failure is logged instead of crashing.
                runOnUiThread(() -> {
                    try {
                        crashLogger.logInfo("MainActivity", "AutoUpdate", "Update available: " + latestVersion);
                        showUpdateAvailableDialog(latestVersion, changelog, downloadUrl);
                    } catch (Exception e) {
                        crashLogger.logError("MainActivity", "AutoUpdate", "Failed to show update dialog: " + e.getMessage());
                    }
                });
            }
            
            @Override
            public void onMandatoryUpdateRequired(String latestVersion, String changelog, String downloadUrl) {
                runOnUiThread(() -> {
                    try {
                        crashLogger.logInfo("MainActivity", "AutoUpdate", "MANDATORY update required: " + latestVersion);
                        showMandatoryUpdateDialog(latestVersion, changelog, downloadUrl);
                    } catch (Exception e) {
                        crashLogger.logError("MainActivity", "AutoUpdate", "Failed to show mandatory update dialog: " + e.getMessage());
                    }
                });
            }
            
            @Override
            public void onNoUpdateAvailable(String currentVersion) {
                // The no-update and failure callbacks only log and touch no views, so they are not
                // posted to the UI thread.
                crashLogger.logInfo("MainActivity", "AutoUpdate", "No update available, current version: " + currentVersion);
            }
            
            @Override
            public void onUpdateCheckFailed(String error) {
                crashLogger.logError("MainActivity", "AutoUpdate", "Update check failed: " + error);
            }
        });
    }
    
    /**
     * Show update available dialog (non-blocking)
     */
    private void showUpdateAvailableDialog(String latestVersion, String changelog, String downloadUrl) {
        // Cancelable dialog. "Later" and dismissing both leave the app unchanged; "Later" also
        // writes a log entry.
        new AlertDialog.Builder(this)
                .setTitle("Update Available")
                .setMessage("Version " + latestVersion + " is available!\n\n" + changelog)
                .setPositiveButton("Download & Install", (dialog, which) -> {
                    try {
                        crashLogger.logInfo("MainActivity", "AutoUpdate", "User chose to download update: " + latestVersion);
                        startApkDownloadAndInstall(downloadUrl, latestVersion, false);
                    } catch (Exception e) {
                        crashLogger.logError("MainActivity", "AutoUpdate", "Failed to start download: " + e.getMessage());
                        Toast.makeText(this, "Failed to start download", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("Later", (dialog, which) -> {
                    crashLogger.logInfo("MainActivity", "AutoUpdate", "User dismissed update dialog for version: " + latestVersion);
                })
                .setCancelable(true)
                .show();
    }
    
    /**
     * Show mandatory update dialog (blocking, cannot be dismissed)
     */
    private void showMandatoryUpdateDialog(String latestVersion, String changelog, String downloadUrl) {
        // Non-cancelable dialog with only a positive button. Back and outside taps do not close
        // it, so the only way out is the update path.
        new AlertDialog.Builder(this)
                .setTitle("CRITICAL UPDATE REQUIRED")
                .setMessage("Version " + latestVersion + " contains critical audio and notification fixes that are required to continue using the app.\n\n" + changelog + "\n\nPlease update now.")
                .setPositiveButton("Update Now", (dialog, which) -> {
                    try {
                        crashLogger.logInfo("MainActivity", "AutoUpdate", "User chose to download MANDATORY update: " + latestVersion);
                        startApkDownloadAndInstall(downloadUrl, latestVersion, true);
                    } catch (Exception e) {
                        crashLogger.logError("MainActivity", "AutoUpdate", "Failed to start mandatory download: " + e.getMessage());
                        Toast.makeText(this, "Failed to start download", Toast.LENGTH_SHORT).show();
                    }
                })
                .setCancelable(false) // Cannot be dismissed
                .show();
    }
    
    /**
     * Start APK download and installation
     */
    private void startApkDownloadAndInstall(String downloadUrl, String version, boolean isMandatory) {
        if (apkInstaller == null) {
            crashLogger.logError("MainActivity", "Update", "APK installer not initialized");
            Toast.makeText(this, "Update system not available", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Double check that we're actually trying to update to a different version
        String currentVersion = UpdateChecker.getCurrentAppVersion(this);
        // Only an exact string match with the installed version stops here. Any other version
        // string, whatever its ordering, goes on to the download.
        if (version.equals(currentVersion)) {
            crashLogger.logInfo("MainActivity", "Update", "Already have latest version: " + version);
            Toast.makeText(this, "You already have the latest version", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Prevent multiple rapid downloads for the same version
        String lastAttemptedVersion = prefs.getString("last_attempted_update_version", "");
        long lastAttemptTime = prefs.getLong("last_update_attempt_time", 0);
        long currentTime = System.currentTimeMillis();
        
        // Skips a repeat download of the same version inside a five-minute window (300000 ms). For
        // example, an attempt recorded at time T blocks the same version until T + 300000 and
        // allows it from then on; a different version string is never blocked.
        if (version.equals(lastAttemptedVersion) && (currentTime - lastAttemptTime) < 300000) { // 5 minutes
            crashLogger.logInfo("MainActivity", "Update", "Update for version " + version + " recently attempted, skipping");
            Toast.makeText(this, "Update recently attempted, please wait", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Record this attempt
        prefs.edit()
                .putString("last_attempted_update_version", version)
                .putLong("last_update_attempt_time", currentTime)
                .apply();
        
        // Check if we can install APKs
        if (!apkInstaller.canInstallApks()) {
            // Returns without downloading after asking for permission, so the user has to trigger
            // the update again once it is granted.
            apkInstaller.requestInstallPermission();
            return;
        }
        
        crashLogger.logInfo("MainActivity", "Update", "Starting APK download for version: " + version + " (current: " + currentVersion + ")");
        
        // Each callback posts to the UI thread before it shows toasts, opens dialogs or calls
        // finish().
        apkInstaller.downloadAndInstallApk(downloadUrl, new ApkDownloadInstaller.DownloadCompleteListener() {
            @Override
            public void onDownloadComplete(boolean success, String message) {
                runOnUiThread(() -> {
                    if (success) {
                        crashLogger.logInfo("MainActivity", "Update", "APK download completed: " + message);
                        Toast.makeText(MainActivity.this, "Download completed, installing...", Toast.LENGTH_SHORT).show();
                    } else {
                        crashLogger.logError("MainActivity", "Update", "APK download failed: " + message);
                        Toast.makeText(MainActivity.this, "Download failed: " + message, Toast.LENGTH_LONG).show();
                        
                        // For mandatory updates, show retry option
                        if (isMandatory) {
                            // The retry dialog calls startApkDownloadAndInstall again, so the same
                            // guards apply, including the five-minute window for this version.
                            showMandatoryUpdateRetryDialog(version, downloadUrl);
                        }
                    }
                });
            }
            
            @Override
            public void onInstallationStarted() {
                runOnUiThread(() -> {
                    crashLogger.logInfo("MainActivity", "Update", "APK installation started");
                    Toast.makeText(MainActivity.this, "Installation started...", Toast.LENGTH_SHORT).show();
                    
                    // Clear the last attempted version on success
                    prefs.edit()
                            .remove("last_attempted_update_version")
                            .remove("last_update_attempt_time")
                            .apply();
                    
                    // Clear update dialog tracking to allow future updates to be shown
                    UpdateChecker.clearUpdateDialogTracking(MainActivity.this);
                    
                    // For mandatory updates, close the app
                    if (isMandatory) {
                        // After a mandatory update starts installing, this activity closes.
                        // Optional updates leave it open.
                        finish();
                    }
                });
            }
            
            @Override
            public void onInstallationError(String error) {
                runOnUiThread(() -> {
                    crashLogger.logError("MainActivity", "Update", "APK installation failed: " + error);
                    Toast.makeText(MainActivity.this, "Installation failed: " + error, Toast.LENGTH_LONG).show();
                    
                    // For mandatory updates, show retry option
                    if (isMandatory) {
                        showMandatoryUpdateRetryDialog(version, downloadUrl);
                    }
                });
            }
        });
    }
    
    /**
     * Show retry dialog for mandatory updates that failed
     */
    private void showMandatoryUpdateRetryDialog(String version, String downloadUrl) {
        new AlertDialog.Builder(this)
                .setTitle("Update Required")
                .setMessage("The update failed to install. You must update to continue using the app.")
                .setPositiveButton("Try Again", (dialog, which) -> {
                    startApkDownloadAndInstall(downloadUrl, version, true);
                })
                .setNegativeButton("Exit App", (dialog, which) -> {
                    finish();
                })
                .setCancelable(false)
                .show();
    }

    private void registerIncomingMessageReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("INCOMING_PTT_MESSAGE");
        filter.addAction("PTT_PLAYBACK_STARTED");
        filter.addAction("PTT_PLAYBACK_FINISHED");
        filter.addAction("PLAY_MESSAGE_GROUP");
        // Three receivers go through LocalBroadcastManager and one goes through the Context with
        // RECEIVER_NOT_EXPORTED. Each must be unregistered with the same mechanism it was
        // registered with.
        LocalBroadcastManager.getInstance(this).registerReceiver(incomingMessageReceiver, filter);
        
        // Register whisper mode receiver
        IntentFilter whisperModeFilter = new IntentFilter("com.telnelor.WHISPER_MODE_CHANGED");
        LocalBroadcastManager.getInstance(this).registerReceiver(whisperModeReceiver, whisperModeFilter);

        IntentFilter autoPlayFilter = new IntentFilter("com.telnelor.AUTO_PLAY_MODE_CHANGED");
        // RECEIVER_NOT_EXPORTED limits this receiver to broadcasts sent from within the app.
        registerReceiver(autoPlayModeReceiver, autoPlayFilter, Context.RECEIVER_NOT_EXPORTED);
        
        // Register board settings receiver
        IntentFilter boardSettingsFilter = new IntentFilter("com.telnelor.BOARD_SETTINGS_CHANGED");
        LocalBroadcastManager.getInstance(this).registerReceiver(boardSettingsReceiver, boardSettingsFilter);
    }

    
    /**
     * Show incoming call indicator with flashing effect
     */
    private void showIncomingCallIndicator() {
        // The flag guard keeps a second call from starting a second runnable chain, which would
        // flash the indicator at twice the rate.
        if (incomingCallIndicator != null && !isShowingIncomingCall) {
            isShowingIncomingCall = true;
            incomingCallIndicator.setVisibility(View.VISIBLE);
            
            // Create flashing animation
            incomingCallFlashRunnable = new Runnable() {
                boolean visible = true;
                
                @Override
                public void run() {
                    // Each run reschedules itself only while the flag is set. Clearing the flag
                    // ends the chain even if a run is already queued. With 500 ms steps, one
                    // visible-plus-invisible cycle takes one second.
                    if (isShowingIncomingCall && incomingCallIndicator != null) {
                        incomingCallIndicator.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                        visible = !visible;
                        
                        // Schedule next flash
                        incomingCallHandler.postDelayed(this, 500); // 500ms intervals
                    }
                }
            };
            
            // Start flashing
            incomingCallHandler.post(incomingCallFlashRunnable);
            
            Log.d("MainActivity", "Showing incoming call indicator");
        }
    }
    
    /**
     * Hide incoming call indicator
     */
    private void hideIncomingCallIndicator() {
        if (isShowingIncomingCall) {
            // The flag is cleared before the callbacks are removed, so any run that still executes
            // sees false and does not post again.
            isShowingIncomingCall = false;
            
            // Stop flashing
            if (incomingCallFlashRunnable != null) {
                incomingCallHandler.removeCallbacks(incomingCallFlashRunnable);
            }
            
            // Hide indicator
            if (incomingCallIndicator != null) {
                // Flashing toggles INVISIBLE so the layout keeps its space. Hiding uses GONE,
                // which releases it.
                incomingCallIndicator.setVisibility(View.GONE);
            }
            
            Log.d("MainActivity", "Hiding incoming call indicator");
        }
    }
    
    /**
     * Show pulsing avatar during incoming call
     */
    private void showPulsingAvatar(String senderName, String senderId) {
        if (avatarContainer != null && avatarImage != null) {
            // Show the avatar container
            avatarContainer.setVisibility(View.VISIBLE);
            
            // Load sender's avatar if available
            if (senderId != null && !senderId.isEmpty()) {
                // A null or empty id skips the network load and shows the default person image.
                loadUserAvatar(senderId);
            } else {
                avatarImage.setImageResource(R.drawable.ic_person);
            }
            
            // Start pulsing animation
            if (avatarPulseAnimation != null) {
                avatarImage.startAnimation(avatarPulseAnimation);
            }
            
            Log.d("MainActivity", "Showing pulsing avatar for: " + senderName + " (ID: " + senderId + ")");
        }
    }
    
    /**
     * Load user avatar image
     */
    private void loadUserAvatar(String userId) {
        try {
            String avatarUrl = "https://talk.server.example/api/users/avatar/" + userId;
            
            // The placeholder and error image are the same default, so a failed load looks the
            // same as no avatar.
            Glide.with(this)
                    .load(avatarUrl)
                    .placeholder(R.drawable.ic_person)
                    .error(R.drawable.ic_person)
                    .circleCrop()
                    .into(avatarImage);
        } catch (Exception e) {
            Log.e("MainActivity", "Failed to load user avatar: " + e.getMessage());
            avatarImage.setImageResource(R.drawable.ic_person);
        }
    }
    
    /**
     * Hide pulsing avatar after call ends
     */
    private void hidePulsingAvatar() {
        if (avatarContainer != null && avatarImage != null) {
            // Stop pulsing animation
            if (avatarPulseAnimation != null) {
                // The container is hidden whether or not an animation was running.
                avatarImage.clearAnimation();
            }
            
            // Hide the avatar container
            avatarContainer.setVisibility(View.GONE);
            
            Log.d("MainActivity", "Hiding pulsing avatar");
        }
    }
    
    // AudioRecorder wrapper
    private void setupAudioRecorder() {
        try {
            audioRecorder = new AudioRecorder(this);
            audioRecorder.setRecordingListener(this);
        } catch (Exception e) {
            crashLogger.logError("MainActivity", "setupAudioRecorder", "Failed to create AudioRecorder: " + e.getMessage());
            // On failure the recorder stays null, so every later use must check for null.
            audioRecorder = null;
        }
    }
    

    
    private void startPTTService() {
        // Start the PTT service
        Intent serviceIntent = new Intent(this, PTTService.class);
        // With startForegroundService the service has to call startForeground shortly after it
        // starts, or the system stops it.
        startForegroundService(serviceIntent);
        
        // Set as the PTT service listener so we can get recording events
        PTTService.setPTTServiceListener(this);
    }
    
    // Helper methods for PTT recording
    private boolean canStartRecording() {
        // Recording needs both a recipient type and an id (-1 means none) and no recording in
        // progress. Groups are further gated by their stored voice feature.
        if (currentRecipientType != null && currentRecipientId != -1 && !isRecording) {
            // Groups may have voice disabled
            if ("group".equals(currentRecipientType)) {
                return isVoiceEnabledForGroup(currentRecipientId);
            }
            return true;
        }
        return false;
    }
    
    private boolean isVoiceEnabledForGroup(int groupId) {
        try {
            // The "TelneLor" file is read by name here; the prefs field is not used.
            SharedPreferences prefs = getSharedPreferences("TelneLor", MODE_PRIVATE);
            String featuresJson = prefs.getString("group_features_" + groupId, null);
            
            if (featuresJson != null) {
                // This is a plain substring test, not JSON parsing. Only the exact text
                // "voice":false, with no space after the colon, disables voice; "voice": false, a
                // missing key or any other text all count as enabled.
                return !featuresJson.contains("\"voice\":false");
            }
            
            // Default to enabled if no settings found
            return true;
            
        } catch (Exception e) {
            // Any error is treated as voice enabled, the same as having no stored settings.
            Log.e("MainActivity", "Error checking voice feature for group " + groupId, e);
            // Default to enabled on error
            return true;
        }
    }
    
    private void storeGroupFeaturesForHardwarePTT(int groupId) {
        try {
            SharedPreferences prefs = getSharedPreferences("TelneLor", MODE_PRIVATE);
            String existingFeatures = prefs.getString("group_features_" + groupId, null);
            
            // Defaults are written only when nothing is stored for this group, so existing feature
            // settings are never overwritten.
            if (existingFeatures == null) {
                // Create default features - all enabled
                String defaultFeatures = "{\"chat\":true,\"poll\":true,\"voice\":true}";
                
                // Store for hardware PTT access
                prefs.edit().putString("group_features_" + groupId, defaultFeatures).apply();
                Log.d("MainActivity", "Stored default features for group " + groupId + ": " + defaultFeatures);
            }
            
        } catch (Exception e) {
            Log.e("MainActivity", "Error storing group features", e);
        }
    }

    /**
     * Same flow as startRecording, but it passes true to shouldWhisperMessage and checks
     * canStartRecording before handing over. startRecordingInternal checks it again.
     */
    private void startWhisperRecording() {
        // Built from epoch milliseconds, so two presses in the same millisecond share one call ID.
        String callId = "call_" + System.currentTimeMillis();
        
        try {
            WhisperManager whisperManager = WhisperManager.getInstance(this);
            boolean whisperMode = whisperManager.shouldWhisperMessage(true);
            
            ErrorLogger.getInstance(this).logError("INFO", "WHISPER_CALL_INITIATED", 
                "Call ID: " + callId + ", Recipient: " + currentRecipientName + " (" + currentRecipientType + ":" + currentRecipientId + ")" +
                ", Whisper Mode: " + whisperMode);
            
            if (!canStartRecording()) {
                ErrorLogger.getInstance(this).logError("ERROR", "WHISPER_CALL_BLOCKED", 
                    "Call ID: " + callId + ", Reason: Cannot start whisper recording" +
                    ", Can record: " + canStartRecording() +
                    ", Recipient selected: " + (currentRecipientType != null) +
                    ", Already recording: " + isRecording);
                return;
            }
            
            startRecordingInternal(callId, whisperMode);
        } catch (Exception e) {
            ErrorLogger.getInstance(this).logError("ERROR", "WHISPER_RECORDING_START_ERROR", 
                "Call ID: " + callId + ", Error: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * No sound plays here. The only sound is the arming sequence inside startRecordingInternal.
     */
    private void startRecording() {
        String callId = "call_" + System.currentTimeMillis();
        
        // DEBUG: Track sound source
        Log.d("MainActivity", "[SOUND DEBUG] startRecording() called - no sound should play here");
        
        try {
            WhisperManager whisperManager = WhisperManager.getInstance(this);
            boolean whisperMode = whisperManager.shouldWhisperMessage(false);
            
            startRecordingInternal(callId, whisperMode);
        } catch (Exception e) {
            ErrorLogger.getInstance(this).logError("ERROR", "RECORDING_START_ERROR", 
                "Call ID: " + callId + ", Error: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Only "auto_last_call" and "specify_contact" change behaviour, and only while the screen is
     * locked. A null mode, "normal", an unknown mode or an unlocked screen all record straight
     * away to the current recipient. Any exception also falls back to recording.
     */
    private void handleHardwarePTTMode(String mode, boolean isScreenLocked) {
        try {
            Log.d("MainActivity", "handleHardwarePTTMode - mode: " + mode + ", screenOff: " + isScreenLocked);
            
            if (mode == null || "normal".equals(mode)) {
                // Normal PTT behavior - start recording immediately
                startRecording();
                return;
            }
            
            if ("auto_last_call".equals(mode) && isScreenLocked) {
                // Get action configuration for each notification type
                SharedPreferences prefs = getSharedPreferences("TelneLor", MODE_PRIVATE);
                boolean contactActionEnabled = prefs.getBoolean("contact_action_enabled", false);
                boolean groupActionEnabled = prefs.getBoolean("group_action_enabled", false);
                String contactMode = prefs.getString("contact_mode", "Default Contact");
                String groupMode = prefs.getString("group_mode", "Default Group");
                
                Log.d("MainActivity", "Hardware PTT settings - Contact Action: " + contactActionEnabled + " (" + contactMode + "), Group Action: " + groupActionEnabled + " (" + groupMode + ")");
                
                // Get the last received message info
                int lastSenderId = prefs.getInt("last_received_sender_id", -1);
                String lastSenderName = prefs.getString("last_received_sender_name", "Unknown");
                String lastSenderType = prefs.getString("last_received_sender_type", "user");
                
                boolean actionHandled = false;
                
                // -1 is the stored default, meaning no message has been received yet. That case
                // skips to the manual-selection wake-up below.
                if (lastSenderId != -1) {
                    Log.d("MainActivity", "Auto Last Call: Found last sender - " + lastSenderName + " (ID: " + lastSenderId + ", Type: " + lastSenderType + ")");
                    
                    // A "user" or "group" sender is answered at once, whatever the contact and
                    // group action flags say.
                    if ("user".equals(lastSenderType)) {
                        // Last message was from a user - call them back
                        Log.d("MainActivity", "Auto calling back user: " + lastSenderName + " (ID: " + lastSenderId + ")");
                        selectUserAsRecipient(lastSenderId, lastSenderName);
                        startRecording();
                        actionHandled = true;
                    } else if ("group".equals(lastSenderType)) {
                        // Last message was from a group - reply to the group
                        Log.d("MainActivity", "Auto calling back group: " + lastSenderName + " (ID: " + lastSenderId + ")");
                        selectGroupAsRecipient(lastSenderId, lastSenderName);
                        startRecording();
                        actionHandled = true;
                    }
                    
                    // If neither worked, fall back to configuration-based behavior
                    if (!actionHandled) {
                        // Handle based on action configuration and contact mode
                        if ("user".equals(lastSenderType) && contactActionEnabled) {
                            if ("Auto Last Call".equals(contactMode)) {
                                // Legacy behavior: call back last contact
                                Log.d("MainActivity", "Legacy Auto Last Call: Calling back " + lastSenderName + " (ID: " + lastSenderId + ")");
                                selectUserAsRecipient(lastSenderId, lastSenderName);
                                startRecording();
                                actionHandled = true;
                            } else {
                                // Default Contact mode: show contact selection
                                Log.d("MainActivity", "Default Contact mode: Would use contact marked as default");
                                wakeUpAndShowContactSelection();
                                actionHandled = true;
                            }
                        } else if ("group".equals(lastSenderType) && groupActionEnabled) {
                            if ("Auto Last Group".equals(groupMode)) {
                                // Legacy behavior: reply to last group
                                Log.d("MainActivity", "Auto Last Group: Replying to " + lastSenderName + " (ID: " + lastSenderId + ")");
                                selectGroupAsRecipient(lastSenderId, lastSenderName);
                                startRecording();
                                actionHandled = true;
                            } else {
                                // Default Group mode: show contact selection
                                Log.d("MainActivity", "Default Group mode: Would use group marked as default");
                                wakeUpAndShowContactSelection();
                                actionHandled = true;
                            }
                        }
                    }
                }
                
                // Reached when no sender is stored or no branch above handled it. The user then
                // picks a recipient by hand.
                if (!actionHandled) {
                    // No last sender found or no applicable actions configured, wake up and show contact selection
                    Log.w("MainActivity", "Hardware PTT: No applicable action configured or no last sender, waking up for manual selection");
                    wakeUpAndShowContactSelection();
                }
            } else if ("specify_contact".equals(mode) && isScreenLocked) {
                // Specify contact - wake up and show contact selection
                Log.d("MainActivity", "Specify contact mode: Waking up and showing contact selection");
                wakeUpAndShowContactSelection();
            } else {
                // Fallback to normal behavior
                startRecording();
            }
            
        } catch (Exception e) {
            Log.e("MainActivity", "Error in handleHardwarePTTMode", e);
            // Fallback
            startRecording();
        }
    }
    
    private void wakeUpAndShowContactSelection() {
        try {
            // Wake up the screen
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            if (powerManager != null) {
                // ACQUIRE_CAUSES_WAKEUP lets this turn the screen on from the locked state.
                // ON_AFTER_RELEASE keeps it lit briefly after the lock is released.
                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK | 
                    PowerManager.ACQUIRE_CAUSES_WAKEUP | 
                    PowerManager.ON_AFTER_RELEASE, 
                    "TelneLor:ContactSelection"
                );
                // The 10 s timeout is only an upper bound. The handler below releases the lock
                // after 2 s.
                wakeLock.acquire(10000L); // 10 seconds
                
                // Release after showing UI
                new Handler().postDelayed(() -> {
                    // Guards against the timeout having already freed the lock, because releasing
                    // a wake lock that is no longer held throws.
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                }, 2000L);
            }
            
            // Show contact selection
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity at the top instead of
            // stacking a second instance.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
                          Intent.FLAG_ACTIVITY_CLEAR_TOP | 
                          Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("show_contacts", true);
            startActivity(intent);
        } catch (Exception e) {
            Log.e("MainActivity", "Error waking up for contact selection", e);
        }
    }
    
    /**
     * Recipient fields change on the calling thread and the label on the main thread. Unlike the
     * group variant, nothing is persisted.
     */
    private void selectUserAsRecipient(int userId, String userName) {
        try {
            currentRecipientType = "user";
            currentRecipientId = userId;
            currentRecipientName = userName;
            
            // Update UI
            runOnUiThread(() -> {
                if (textCurrentSelection != null) {
                    textCurrentSelection.setText(userName);
                    textCurrentSelection.setVisibility(View.VISIBLE);
                }
            });
            
            Log.d("MainActivity", "Set recipient: " + userName + " (ID: " + userId + ")");
        } catch (Exception e) {
            Log.e("MainActivity", "Error selecting user as recipient", e);
        }
    }
    
    private void selectGroupAsRecipient(int groupId, String groupName) {
        try {
            currentRecipientType = "group";
            currentRecipientId = groupId;
            currentRecipientName = groupName;
            
            // Store current group ID for PTT screen
            SharedPreferences prefs = getSharedPreferences("TelneLor", MODE_PRIVATE);
            // apply() writes to disk asynchronously. Later reads of the same preferences see the
            // new value immediately.
            prefs.edit().putInt("current_group_id", groupId).apply();
            
            // Store group features for hardware PTT
            storeGroupFeaturesForHardwarePTT(groupId);
            
            // Update UI
            runOnUiThread(() -> {
                if (textCurrentSelection != null) {
                    textCurrentSelection.setText(groupName);
                    textCurrentSelection.setVisibility(View.VISIBLE);
                }
            });
            
            Log.d("MainActivity", "Set group recipient: " + groupName + " (ID: " + groupId + ")");
        } catch (Exception e) {
            Log.e("MainActivity", "Error selecting group as recipient", e);
        }
    }
    
    private void startRecordingInternal(String callId, boolean whisperMode) {
        try {
            boolean isMainThread = Looper.myLooper() == Looper.getMainLooper();
            long startTime = System.currentTimeMillis();
            Log.d("MainActivity", "=== START RECORDING === On main thread: " + isMainThread + ", Time: " + startTime);
            
            ErrorLogger.getInstance(this).logError("INFO", "CALL_INITIATED", 
                "Call ID: " + callId + ", Recipient: " + currentRecipientName + " (" + currentRecipientType + ":" + currentRecipientId + ")" +
                ", Whisper Mode: " + whisperMode);
            
            if (!canStartRecording()) {
                ErrorLogger.getInstance(this).logError("ERROR", "CALL_BLOCKED", 
                    "Call ID: " + callId + ", Reason: Cannot start recording" +
                    ", Can record: " + canStartRecording() +
                    ", Recipient selected: " + (currentRecipientType != null) +
                    ", Already recording: " + isRecording);
                return;
            }
            
            // Check permissions before any recording operations
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) 
                != PackageManager.PERMISSION_GRANTED) {
                ErrorLogger.getInstance(this).logError("ERROR", "MICROPHONE_PERMISSION_NEEDED", "Call ID: " + callId + ", Requesting microphone permission");
                requestPermissionsWhenNeeded();
                Toast.makeText(this, "Please grant microphone permission to use PTT", Toast.LENGTH_SHORT).show();
                return;
            }
            
            // Log recording setup validation
            boolean hasPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            ErrorLogger.getInstance(this).logError("INFO", "CALL_SETUP_VALIDATED", 
                "Call ID: " + callId + ", Permission: " + hasPermission + ", Can record: " + canStartRecording() +
                ", Recipient: " + currentRecipientName + " (" + currentRecipientType + ":" + currentRecipientId + ")");
            
            // The recorder is created lazily if earlier setup left it null. A second failure
            // aborts this call.
            if (audioRecorder == null) {
                ErrorLogger.getInstance(this).logError("INFO", "AUDIO_RECORDER_INIT_ATTEMPT", 
                    "Call ID: " + callId + ", AudioRecorder is null, attempting to initialize");
                setupAudioRecorder(); // Try to initialize it now
                if (audioRecorder == null) {
                    ErrorLogger.getInstance(this).logError("FATAL", "AUDIO_RECORDER_INIT_FAILED", 
                        "Call ID: " + callId + ", AudioRecorder initialization failed after setup attempt");
                    return;
                } else {
                    ErrorLogger.getInstance(this).logError("INFO", "AUDIO_RECORDER_INITIALIZED", 
                        "Call ID: " + callId + ", AudioRecorder created successfully");
                }
            }
            
            isRecording = true;
            recordingStartTime = System.currentTimeMillis();
            
            ErrorLogger.getInstance(this).logError("INFO", "RECORDING_START_ATTEMPT", 
                "Call ID: " + callId + ", Starting MediaRecorder" + (whisperMode ? " [WHISPER MODE]" : ""));
            
            // Set whisper mode before starting recording
            audioRecorder.setWhisperMode(whisperMode);
            
            // Play arming sound then start recording
            if (pttSoundEffects != null) {
                Log.d("MainActivity", "[SOUND DEBUG] About to play arming sequence - this should be the ONLY sound");
                // With sound effects present, recording starts only from the arming callback, so
                // the arming sequence plays first. Without them, recording starts at once.
                pttSoundEffects.playArmingSequence(() -> {
                    Log.d("MainActivity", "[SOUND DEBUG] Arming sequence complete, starting actual recording now");
                    audioRecorder.startRecording();
                });
            } else {
                Log.d("MainActivity", "[SOUND DEBUG] No PTT sound effects available, starting recording directly");
                audioRecorder.startRecording();
            }
            
            ErrorLogger.getInstance(this).logError("INFO", "RECORDING_STARTED", 
                "Call ID: " + callId + ", Recording began successfully, Recipient: " + currentRecipientName + " (" + currentRecipientType + ")");
        } catch (Exception e) {
            ErrorLogger.getInstance(this).logError("FATAL", "RECORDING_START_EXCEPTION", 
                "Call ID: " + callId + ", Exception: " + e.getMessage() + ", Stack: " + Log.getStackTraceString(e));
        }
    }
    
    private void stopRecording() {
        boolean isMainThread = Looper.myLooper() == Looper.getMainLooper();
        long startTime = System.currentTimeMillis();
        Log.d("MainActivity", "=== STOP RECORDING === On main thread: " + isMainThread + ", Time: " + startTime);
        Log.d("MainActivity", "stopRecording() called - isRecording: " + isRecording);
        // The recorder is stopped only when a session is active. The button reset and failsafe
        // cancel below always run, so the UI recovers from any state.
        if (isRecording) {
            long t1 = System.currentTimeMillis();
            audioRecorder.stopRecording();
            long t2 = System.currentTimeMillis();
            Log.d("MainActivity", "audioRecorder.stopRecording() took: " + (t2 - t1) + "ms");
        }
        
        // Ensure the button state is reset even if not recording
        long t3 = System.currentTimeMillis();
        // This also cancels the failsafe synchronously before posting UI work. The cancel that
        // follows then finds nothing pending.
        resetPTTButtonState();
        long t4 = System.currentTimeMillis();
        Log.d("MainActivity", "resetPTTButtonState() took: " + (t4 - t3) + "ms");
        
        // Cancel failsafe timer
        cancelFailsafeTimer();
        
        Log.d("MainActivity", "=== STOP RECORDING COMPLETE === Total time: " + (System.currentTimeMillis() - startTime) + "ms");
    }
    
    private void cancelRecording() {
        // Stops the recording as stopRecording does, but onRecordingFinished drops it unsent
        Log.d("MainActivity", "Cancelling PTT recording");
        if (isRecording) {
            try {
                recordingCancelled = true;
                audioRecorder.stopRecording();
                // Cleared here only when the stop succeeds. resetPTTButtonState clears it either
                // way.
                isRecording = false;
            } catch (Exception e) {
                Log.e("MainActivity", "Error stopping recording during cancel", e);
            }
            recordingCancelled = false;
        }
        cancelFailsafeTimer();
        resetPTTButtonState();
        
        // Show cancel message
        runOnUiThread(() -> {
            Toast.makeText(this, "PTT call cancelled", Toast.LENGTH_SHORT).show();
        });
    }
    
    /**
     * Cancels the failsafe on the calling thread, then does all view work on the main thread.
     */
    private void resetPTTButtonState() {
        // Cancel any failsafe timer
        cancelFailsafeTimer();
        
        // isRecording must be cleared before updatePTTButtonState. Otherwise that check still sees
        // a recording and leaves the button disabled.
        runOnUiThread(() -> {
            // Reset button appearance
            try {
                buttonPTT.setText("PUSH\nTO\nTALK");
                
                // Hide recording status layout
                if (layoutRecordingStatus != null) {
                    layoutRecordingStatus.setVisibility(View.GONE);
                }
                
                // Stop UI update timer
                stopRecordingTimer();
                
                // Reset recording state to allow new recordings
                isRecording = false;
                
                // Re-enable button based on proper state check
                updatePTTButtonState();
                
                Log.d("MainActivity", "PTT button state reset to normal");
            } catch (Exception e) {
                Log.e("MainActivity", "Error resetting PTT button state", e);
            }
        });
    }
    
    /**
     * Replaces any pending failsafe, so at most one is scheduled at a time. It fires 35 s after
     * the last call here unless cancelled first.
     */
    private void startFailsafeTimer() {
        // Cancel any existing failsafe
        cancelFailsafeTimer();
        
        // Create new failsafe that triggers after 35 seconds
        failsafeRunnable = new Runnable() {
            @Override
            public void run() {
                Log.w("MainActivity", "FAILSAFE TIMEOUT: Force stopping stuck PTT after 35 seconds");
                
                // Force stop recording if still running
                if (isRecording) {
                    // A failing stop is caught so the forced UI reset and timeout toast still
                    // happen.
                    try {
                        audioRecorder.stopRecording();
                    } catch (Exception e) {
                        Log.e("MainActivity", "Error stopping recording in failsafe", e);
                    }
                }
                
                // Force UI reset
                resetPTTButtonState();
                
                // Show error to user
                runOnUiThread(() -> {
                    Toast.makeText(MainActivity.this, "PTT session timed out", Toast.LENGTH_SHORT).show();
                });
                
                ErrorLogger.getInstance(MainActivity.this).logError("WARNING", "PTT_FAILSAFE_ACTIVATED", 
                    "PTT session exceeded maximum duration and was force-stopped");
            }
        };
        
        // Schedule failsafe to run after 35 seconds
        failsafeHandler.postDelayed(failsafeRunnable, FAILSAFE_TIMEOUT_MS);
        Log.d("MainActivity", "Failsafe timer started - will trigger in 35 seconds");
    }
    
    private void cancelFailsafeTimer() {
        // Nulling the field makes repeated cancels no-ops. That matters because stop, cancel,
        // reset and the failsafe itself all call this.
        if (failsafeRunnable != null) {
            failsafeHandler.removeCallbacks(failsafeRunnable);
            failsafeRunnable = null;
            Log.d("MainActivity", "Failsafe timer cancelled");
        }
    }
    
    /**
     * Update PTT button state with enhanced debug logging
     */
    private void updatePTTButtonState() {
        try {
            // Check all conditions for button enablement
            boolean hasRecipient = currentRecipientType != null && currentRecipientId != -1;
            boolean voiceAllowed = canStartRecording();
            boolean notRecordingOrPlaying = !isAudioPlaybackActive && !isRecording;
            // The button is enabled only when a recipient is set, nothing is playing or recording,
            // and canStartRecording allows it.
            boolean shouldEnable = hasRecipient && notRecordingOrPlaying && voiceAllowed;
            
            // Create debug info map
            Map<String, Object> debugInfo = new HashMap<>();
            debugInfo.put("has_recipient", hasRecipient);
            debugInfo.put("current_recipient_type", currentRecipientType);
            debugInfo.put("current_recipient_id", currentRecipientId);
            debugInfo.put("current_recipient_name", currentRecipientName);
            debugInfo.put("voice_allowed", voiceAllowed);
            debugInfo.put("audio_playback_active", isAudioPlaybackActive);
            debugInfo.put("is_recording", isRecording);
            debugInfo.put("can_record", shouldEnable);
            
            // Log to debug service
            DebugLogger.getInstance(this).logServiceEvent("PTTButton", "STATE_UPDATE", debugInfo);
            
            // Enable/disable button
            buttonPTT.setEnabled(shouldEnable);
            
            // Update button appearance
            if (shouldEnable) {
                buttonPTT.setAlpha(1.0f);
                crashLogger.logInfo("MainActivity", "updatePTTButtonState", "PTT button enabled");
            } else {
                buttonPTT.setAlpha(0.5f);
                String reason = "";
                // Reasons are checked in this order and only the first failing one is logged. With
                // no recipient during playback, the log says "no recipient selected".
                if (!hasRecipient) {
                    reason = "no recipient selected";
                } else if (isAudioPlaybackActive) {
                    reason = "audio playback active";
                } else if (isRecording) {
                    reason = "recording in progress";
                } else if (!voiceAllowed) {
                    reason = "voice disabled for this group";
                }
                crashLogger.logInfo("MainActivity", "updatePTTButtonState", "PTT button disabled - " + reason);
            }
            
            // Show voice disabled message if applicable
            if (hasRecipient && "group".equals(currentRecipientType) && !isVoiceEnabledForGroup(currentRecipientId)) {
                Toast.makeText(this, "Voice messaging is disabled for this group", Toast.LENGTH_SHORT).show();
            }
            
        } catch (Exception e) {
            // If anything above throws, the button keeps whatever enabled state and alpha it
            // already had.
            ErrorLogger.getInstance(this).logError("ERROR", "Failed to update PTT button state", e.getMessage());
        }
    }
    
    private void setupTopNavigationButtons() {
        try {
            Log.d("MainActivity", "Setting up top navigation buttons");
            
            // Check if buttons exist
            MaterialButton buttonSearch = findViewById(R.id.buttonSearch);
            // Any of these can be null if the layout lacks the id. Each one is checked before use
            // below.
            buttonSettings = findViewById(R.id.buttonSettings);
            buttonMute = findViewById(R.id.buttonMute);
            MaterialButton buttonLogout = findViewById(R.id.buttonLogout);
            layoutStatusIndicator = findViewById(R.id.layoutStatusIndicator);
            statusColorIndicator = findViewById(R.id.statusColorIndicator);
            textStatusMessage = findViewById(R.id.textStatusMessage);
            
            Log.d("MainActivity", "Buttons found - Search: " + (buttonSearch != null) + 
                      ", Settings: " + (buttonSettings != null) + 
                      ", Mute: " + (buttonMute != null) +
                      ", Logout: " + (buttonLogout != null));
            
            Log.d("MainActivity", "Status elements found - Layout: " + (layoutStatusIndicator != null) + 
                      ", Color: " + (statusColorIndicator != null) + 
                      ", Text: " + (textStatusMessage != null));
            
            // Set up status indicator click listener
            if (layoutStatusIndicator != null) {
                layoutStatusIndicator.setOnClickListener(v -> showStatusPicker());
                // statusManager must already be set when this method runs. If it throws here, the
                // outer catch skips every button set up below.
                statusManager.updateStatusIndicator(statusColorIndicator, textStatusMessage);
            }
            
            if (buttonSearch != null) {
                // bringToFront moves the view to the end of its parent's child list so it draws
                // last. If the buttons share the toolbar as parent, this also changes the order
                // the toolbar loop checks them in.
                buttonSearch.bringToFront();
                buttonSearch.setClickable(true);
                buttonSearch.setFocusable(true);
                buttonSearch.setEnabled(true);
                // The tint is read once at setup. A theme change only shows after this method runs
                // again.
                buttonSearch.setIconTint(android.content.res.ColorStateList.valueOf(ThemeManager.getTopNavigationIconColor(this)));
                // Ensure it's visible
                buttonSearch.setVisibility(View.VISIBLE);
                // Add debug touch listener to see if touches are being intercepted
                buttonSearch.setOnTouchListener((v, event) -> {
                    Log.d("MainActivity", "=== SEARCH BUTTON TOUCH === Action: " + event.getAction() + 
                          " Thread: " + Thread.currentThread().getName() +
                          " Time: " + System.currentTimeMillis());
                    // Returning false leaves the event to the button's normal handling, so the
                    // click listener still fires.
                    return false; // Let the click event process normally
                });
                buttonSearch.setOnClickListener(v -> {
                    try {
                        Log.d("MainActivity", "=== SEARCH BUTTON CLICKED === Thread: " + Thread.currentThread().getName());
                        Log.d("MainActivity", "Search button enabled: " + v.isEnabled() + ", clickable: " + v.isClickable());
                        Log.d("MainActivity", "Search button visibility: " + v.getVisibility());
                        if (searchManager != null) {
                            SearchManager.SearchContext context = getCurrentSearchContext();
                            Log.d("MainActivity", "Search button clicked - context: " + context);
                            searchManager.showSearch(context);
                        } else {
                            Log.e("MainActivity", "SearchManager is NULL!");
                        }
                    } catch (Exception e) {
                        Log.e("MainActivity", "Error opening search dialog", e);
                        e.printStackTrace();
                    }
                });
                Log.d("MainActivity", "Search button setup complete - Clickable: " + buttonSearch.isClickable() + ", Enabled: " + buttonSearch.isEnabled() + ", Elevation: " + buttonSearch.getElevation());
            } else {
                Log.e("MainActivity", "Search button is NULL!");
            }
            
            if (buttonSettings != null) {
                buttonSettings.bringToFront();
                buttonSettings.setClickable(true);
                buttonSettings.setFocusable(true);
                buttonSettings.setEnabled(true);
                buttonSettings.setIconTint(android.content.res.ColorStateList.valueOf(ThemeManager.getTopNavigationIconColor(this)));
                // Ensure it's visible
                buttonSettings.setVisibility(View.VISIBLE);
                // Add debug touch listener to see if touches are being intercepted
                buttonSettings.setOnTouchListener((v, event) -> {
                    Log.d("MainActivity", "=== SETTINGS BUTTON TOUCH === Action: " + event.getAction() + 
                          " Thread: " + Thread.currentThread().getName() +
                          " Time: " + System.currentTimeMillis());
                    return false; // Let the click event process normally
                });
                buttonSettings.setOnClickListener(v -> {
                    try {
                        Log.d("MainActivity", "=== SETTINGS BUTTON CLICKED === Thread: " + Thread.currentThread().getName());
                        Log.d("MainActivity", "Settings button enabled: " + v.isEnabled() + ", clickable: " + v.isClickable());
                        Log.d("MainActivity", "Settings button visibility: " + v.getVisibility());
                        Log.d("MainActivity", "isPTTControlsExpanded: " + isPTTControlsExpanded);
                        
                        // If PTT controls are expanded, close the drawer first
                        if (isPTTControlsExpanded) {
                            Log.d("MainActivity", "Closing PTT drawer before opening settings");
                            togglePTTControls();
                        }
                        
                        // Toggle settings: return to contacts if settings are already open
                        Fragment currentFragment = getCurrentFragment();
                        Log.d("MainActivity", "Current fragment: " + (currentFragment != null ? currentFragment.getClass().getSimpleName() : "null"));
                        
                        // A second tap on the settings button while settings is showing goes back
                        // to contacts instead of reloading settings.
                        if (currentFragment instanceof SettingsFragment) {
                            Log.d("MainActivity", "Settings already open, closing and returning to contacts");
                            // Contacts is usually still the selected tab, which reselecting
                            // would not load again, so the page is loaded directly.
                            loadFragment(new ContactsFragment());
                            bottomNavigation.getMenu().findItem(R.id.nav_contacts).setChecked(true);
                        } else {
                            Log.d("MainActivity", "Opening settings fragment");
                            loadFragment(new SettingsFragment());
                        }
                    } catch (Exception e) {
                        Log.e("MainActivity", "Error in settings button click", e);
                        e.printStackTrace();
                    }
                });
                Log.d("MainActivity", "Settings button setup complete - Clickable: " + buttonSettings.isClickable() + ", Enabled: " + buttonSettings.isEnabled() + ", Elevation: " + buttonSettings.getElevation());
            } else {
                Log.e("MainActivity", "Settings button is NULL!");
            }
            
            if (buttonMute != null) {
                // This is an ImageButton, not a MaterialButton
                buttonMute.setImageTintList(android.content.res.ColorStateList.valueOf(0xFFFFFFFF));
                buttonMute.setOnClickListener(v -> {
                    try {
                        Log.d("MainActivity", "Mute button clicked");
                        toggleMute();
                    } catch (Exception e) {
                        Log.e("MainActivity", "Error in mute button click", e);
                    }
                });
                Log.d("MainActivity", "Mute button setup complete");
            }
            
            // Setup logout button
            if (buttonLogout != null) {
                buttonLogout.bringToFront();
                buttonLogout.setClickable(true);
                buttonLogout.setFocusable(true);
                buttonLogout.setEnabled(true);
                // Elevation and translationZ are in pixels. Raising both draws the button above
                // its siblings.
                buttonLogout.setElevation(100f);  // Very high elevation for logout button
                buttonLogout.setTranslationZ(100f);  // High Z position for logout button
                Log.d("MainActivity", "Logout button state - Clickable: " + buttonLogout.isClickable() + 
                          ", Focusable: " + buttonLogout.isFocusable() + 
                          ", Enabled: " + buttonLogout.isEnabled() +
                          ", Visibility: " + buttonLogout.getVisibility());
                buttonLogout.setIconTint(android.content.res.ColorStateList.valueOf(ThemeManager.getTopNavigationIconColor(this)));
                
                // Override touch handling for logout button
                buttonLogout.setOnTouchListener((v, event) -> {
                    if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
                        Log.d("MainActivity", "=== LOGOUT BUTTON TAPPED (via touch) ===");
                        showLogoutDialog();
                        return true;
                    }
                    return false;
                });
                
                Log.d("MainActivity", "Logout button setup complete - Touch listener set");
            } else {
                Log.e("MainActivity", "Logout button is NULL!");
            }
            
            // Configure the toolbar container
            View toolbarLayout = findViewById(R.id.toolbarLayout);
            if (toolbarLayout != null) {
                toolbarLayout.setElevation(0f);  // Toolbar elevation not needed
                toolbarLayout.setTranslationZ(0f);  // No Z translation
                
                // Remove any outline provider that might affect touch bounds
                toolbarLayout.setOutlineProvider(null);
                toolbarLayout.setClipToOutline(false);
                
                // Force the toolbar to update
                toolbarLayout.invalidate();
                toolbarLayout.requestLayout();
                
                // Touch interceptor that forwards taps to clickable children
                toolbarLayout.setOnTouchListener((v, event) -> {
                    // Get toolbar's position
                    int[] toolbarLocation = new int[2];
                    v.getLocationOnScreen(toolbarLocation);
                    int toolbarTop = toolbarLocation[1];
                    int toolbarBottom = toolbarTop + v.getHeight();
                    
                    // Check if touch event Y is within toolbar bounds
                    float touchY = event.getRawY();
                    // Both sides are in raw screen pixels, since getRawY and getLocationOnScreen
                    // share that space. For example, a toolbar at screen y 80 with height 56
                    // accepts touches from 80 to 136, ends included.
                    if (touchY < toolbarTop || touchY > toolbarBottom) {
                        // Touch is outside toolbar, return false to let it pass through
                        return false;
                    }
                    
                    // Touch is within toolbar bounds
                    Log.d("MainActivity", "!!! TOOLBAR TOUCH INTERCEPTED !!! Action:" + event.getAction() + " X:" + event.getX() + " Y:" + event.getY());
                    
                    // For UP action, check children and trigger click
                    if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
                        // Check each child to see if touch is on it
                        for (int i = 0; i < ((android.view.ViewGroup)v).getChildCount(); i++) {
                            View child = ((android.view.ViewGroup)v).getChildAt(i);
                            // GONE, INVISIBLE and non-clickable children are skipped and can never
                            // be triggered from here.
                            if (child.getVisibility() == View.VISIBLE && child.isClickable()) {
                                // Get child's absolute position
                                int[] location = new int[2];
                                child.getLocationOnScreen(location);
                                
                                // Check if touch is within child bounds
                                float touchX = event.getRawX();
                                if (touchX >= location[0] && touchX <= location[0] + child.getWidth() &&
                                    touchY >= location[1] && touchY <= location[1] + child.getHeight()) {
                                    
                                    // Touch is on this child, perform its click
                                    String childName;
                                    try {
                                        // A child with no id makes the lookup throw, so its class
                                        // name is used for the log instead.
                                        childName = getResources().getResourceEntryName(child.getId());
                                    } catch (Exception e) {
                                        childName = child.getClass().getSimpleName();
                                    }
                                    Log.d("MainActivity", "Touch on: " + childName + " - CALLING performClick()!");
                                    // performClick runs only the child's OnClickListener, never
                                    // its OnTouchListener.
                                    child.performClick();
                                    return true;
                                }
                            }
                        }
                    }
                    
                    // Consume the event to prevent it from reaching content below
                    return true;
                });
                
                Log.d("MainActivity", "Toolbar brought to front, elevation set to 100dp, touch interceptor installed");
            }
            
            Log.d("MainActivity", "All top navigation buttons setup complete");
            
            // Add layout debugging
            if (toolbarLayout != null) {
                // Posting defers the logging until after the layout pass. Before that, bounds read
                // as zero.
                toolbarLayout.post(() -> {
                    Log.d("MainActivity", "=== TOOLBAR LAYOUT DEBUG ===");
                    Log.d("MainActivity", "Toolbar bounds: left=" + toolbarLayout.getLeft() + 
                          ", top=" + toolbarLayout.getTop() + 
                          ", right=" + toolbarLayout.getRight() + 
                          ", bottom=" + toolbarLayout.getBottom() +
                          ", width=" + toolbarLayout.getWidth() + 
                          ", height=" + toolbarLayout.getHeight());
                    
                    View statusIndicator = findViewById(R.id.layoutStatusIndicator);
                    if (statusIndicator != null) {
                        Log.d("MainActivity", "Status Indicator bounds: left=" + statusIndicator.getLeft() + 
                              ", top=" + statusIndicator.getTop() + 
                              ", right=" + statusIndicator.getRight() + 
                              ", bottom=" + statusIndicator.getBottom() +
                              ", width=" + statusIndicator.getWidth() + 
                              ", height=" + statusIndicator.getHeight());
                    }
                    
                    if (buttonSearch != null) {
                        Log.d("MainActivity", "Search Button bounds: left=" + buttonSearch.getLeft() + 
                              ", top=" + buttonSearch.getTop() + 
                              ", right=" + buttonSearch.getRight() + 
                              ", bottom=" + buttonSearch.getBottom() +
                              ", width=" + buttonSearch.getWidth() + 
                              ", height=" + buttonSearch.getHeight());
                    }
                    
                    if (buttonSettings != null) {
                        Log.d("MainActivity", "Settings Button bounds: left=" + buttonSettings.getLeft() + 
                              ", top=" + buttonSettings.getTop() + 
                              ", right=" + buttonSettings.getRight() + 
                              ", bottom=" + buttonSettings.getBottom() +
                              ", width=" + buttonSettings.getWidth() + 
                              ", height=" + buttonSettings.getHeight());
                    }
                    
                    if (buttonLogout != null) {
                        Log.d("MainActivity", "Logout Button bounds: left=" + buttonLogout.getLeft() + 
                              ", top=" + buttonLogout.getTop() + 
                              ", right=" + buttonLogout.getRight() + 
                              ", bottom=" + buttonLogout.getBottom() +
                              ", width=" + buttonLogout.getWidth() + 
                              ", height=" + buttonLogout.getHeight());
                    }
                    
                    // Also check fragment container bounds
                    View fragmentContainer = findViewById(R.id.fragmentContainer);
                    if (fragmentContainer != null) {
                        Log.d("MainActivity", "Fragment Container bounds: left=" + fragmentContainer.getLeft() + 
                              ", top=" + fragmentContainer.getTop() + 
                              ", right=" + fragmentContainer.getRight() + 
                              ", bottom=" + fragmentContainer.getBottom() +
                              ", width=" + fragmentContainer.getWidth() + 
                              ", height=" + fragmentContainer.getHeight());
                        
                        Log.w("MainActivity", "!!! Fragment container starts at Y=" + fragmentContainer.getTop() + 
                              ", Toolbar ends at Y=" + toolbarLayout.getBottom());
                        // Check for overlap
                        if (fragmentContainer.getTop() < toolbarLayout.getBottom()) {
                            Log.e("MainActivity", "!!! FRAGMENT CONTAINER IS OVERLAPPING TOOLBAR !!!");
                        }
                    }
                });
            }
        } catch (Exception e) {
            // Any exception ends setup at the point of failure, leaving the remaining buttons
            // without listeners.
            Log.e("MainActivity", "Error setting up top navigation buttons", e);
        }
    }
    
    private void updateWhisperButtonState() {
        // Ephemeral message mode is stored in preferences
        SharedPreferences prefs = getSharedPreferences("TelneLor", MODE_PRIVATE);
        // The setting defaults to off when the key was never written. isWhisperModeForNextMessage
        // is not consulted here.
        boolean ephemeralMessagesEnabled = prefs.getBoolean("whisper_ephemeral_messages_enabled", false);
        Log.d("MainActivity", "updateWhisperButtonState - ephemeralMessagesEnabled: " + ephemeralMessagesEnabled);
        
        // Update PTT button appearance to show ephemeral mode is enabled
        updatePTTButtonForEphemeralMode(ephemeralMessagesEnabled);
        
        // Update whisper button visibility based on recipient and ephemeral mode
        updateWhisperButtonVisibility();
    }
    
    /**
     * This does nothing while buttonPTT is null. Otherwise crashLogger must already be set.
     */
    private void updatePTTButtonForEphemeralMode(boolean ephemeralEnabled) {
        // Update PTT button appearance to show ephemeral mode status
        if (buttonPTT != null) {
            if (ephemeralEnabled) {
                // Show that this PTT button sends ephemeral messages
                buttonPTT.setBackground(ContextCompat.getDrawable(this, R.drawable.ptt_button_background_with_padlock));
                crashLogger.logInfo("MainActivity", "updatePTTButtonForEphemeralMode", "PTT button updated with padlock for ephemeral mode");
            } else {
                // Normal PTT button appearance
                buttonPTT.setBackground(ContextCompat.getDrawable(this, R.drawable.ptt_button_background));
                crashLogger.logInfo("MainActivity", "updatePTTButtonForEphemeralMode", "PTT button updated with normal background");
            }
        }
    }
    
    /**
     * The flag is cleared before the refresh, so the button shows the stored ephemeral setting,
     * not a one-off mode.
     */
    private void resetWhisperMode() {
        isWhisperModeForNextMessage = false;
        updateWhisperButtonState();
    }
    
    private void updateMuteQueueCounter(int queueSize) {
    }
    
    
    @Override
    public void onRecordingStarted() {
        // Record start time if not already set
        if (!isRecording) {
            isRecording = true;
            recordingStartTime = System.currentTimeMillis();
        }
        
        // Start failsafe timer in case something goes wrong
        startFailsafeTimer();
        
        // Enhanced logging for message lifecycle tracking
        String callId = "call_" + recordingStartTime;
        Log.i("MainActivity", "=== MESSAGE LIFECYCLE === AUDIO_RECORDING_STARTED: " + callId);
        Log.i("MainActivity", "🎤 RECORDING: Audio recording started successfully");
        
        // Save recording state to preferences
        SharedPreferences prefs = getSharedPreferences("TelneLor", android.content.Context.MODE_PRIVATE);
        // This is the same "TelneLor" preferences file that holds the ephemeral setting. It stays
        // true until a finished or error callback clears it.
        prefs.edit().putBoolean("is_recording", true).apply();
        Log.d("MainActivity", "🔴 Recording started - state saved to preferences");
        
        
        // Use ErrorLogger to track PTT lifecycle
        ErrorLogger errorLogger = ErrorLogger.getInstance(this);
        errorLogger.logInfo("PTT_LIFECYCLE: AUDIO_RECORDING_STARTED", 
            "Call ID: " + callId + " | Recipient: " + currentRecipientName);
        
        // Recorder callbacks may arrive off the main thread. View changes must run on the UI
        // thread.
        runOnUiThread(() -> {
            layoutRecordingStatus.setVisibility(View.VISIBLE);
            buttonPTT.setText("RELEASE\nTO\nSEND");  // Change button text
            startRecordingTimer();
        });
    }
    
    @Override
    public void onRecordingFinished(String filePath, int durationMs) {
        // This must be read from recordingStartTime, which the start callback set. If no start
        // callback ran, the id is "call_0".
        String callId = "call_" + recordingStartTime;  // Use same callId from start
        // Clearing the flag lets the next onRecordingStarted take a fresh start time.
        isRecording = false;
        
        // Cancel failsafe timer
        cancelFailsafeTimer();
        
        // Clear recording state from preferences, whether or not the recording is sent
        SharedPreferences prefs = getSharedPreferences("TelneLor", android.content.Context.MODE_PRIVATE);
        prefs.edit().putBoolean("is_recording", false).apply();
        Log.d("MainActivity", "⚪ Recording finished - state cleared from preferences");

        // A cancelled recording is not sent, and its file is dropped
        if (recordingCancelled) {
            AudioRecorder.deleteAudioFile(filePath);
            return;
        }
        
        // Enhanced logging for message lifecycle tracking
        Log.i("MainActivity", "=== MESSAGE LIFECYCLE === AUDIO_RECORDING_COMPLETED: " + callId);
        Log.i("MainActivity", "✅ RECORDED: Audio recording completed successfully, duration: " + durationMs + "ms");
        ErrorLogger.getInstance(this).logError("INFO", "RECORDING_COMPLETED", 
            "Call ID: " + callId + ", File: " + filePath + ", Duration: " + durationMs + "ms");
        
        // Use ErrorLogger to track PTT lifecycle
        ErrorLogger errorLogger = ErrorLogger.getInstance(this);
        errorLogger.logInfo("PTT_LIFECYCLE: AUDIO_RECORDING_COMPLETED", 
            "Call ID: " + callId + " | Duration: " + durationMs + "ms | File: " + filePath);
        
        // Validate recording file and duration before sending
        File recordingFile = new File(filePath);
        boolean fileExists = recordingFile.exists();
        // A missing file counts as size 0.
        long fileSize = fileExists ? recordingFile.length() : 0;
        // Both limits are strict. A 100-byte file is rejected and a 101-byte file passes.
        boolean validFileSize = fileSize > 100; // More than 100 bytes
        // A 500 ms recording is rejected and a 501 ms recording passes.
        boolean validDuration = durationMs > 500; // More than 0.5 seconds
        
        ErrorLogger.getInstance(this).logError("INFO", "AUDIO_FILE_VALIDATION", 
            "Call ID: " + callId + ", File exists: " + fileExists + 
            ", Size: " + fileSize + " bytes, Duration: " + durationMs + "ms" +
            ", Valid size: " + validFileSize + ", Valid duration: " + validDuration);
        
        // The checks run in order: missing file, then size, then duration. Only the duration
        // failure plays a sound.
        if (!fileExists) {
            ErrorLogger.getInstance(this).logError("ERROR", "AUDIO_FILE_MISSING", 
                "Call ID: " + callId + ", Recording file does not exist: " + filePath);
            Toast.makeText(this, "Recording failed - file not found", Toast.LENGTH_SHORT).show();
            return;
        }
        
        if (!validFileSize) {
            ErrorLogger.getInstance(this).logError("ERROR", "AUDIO_FILE_TOO_SMALL", 
                "Call ID: " + callId + ", Recording file too small: " + fileSize + " bytes");
            Toast.makeText(this, "Recording failed - file too small", Toast.LENGTH_SHORT).show();
            return;
        }
        
        if (!validDuration) {
            ErrorLogger.getInstance(this).logError("ERROR", "AUDIO_DURATION_TOO_SHORT", 
                "Call ID: " + callId + ", Recording duration too short: " + durationMs + "ms");
            // Play too short sound
            if (pttSoundEffects != null) {
                pttSoundEffects.playTooShort();
            }
            Toast.makeText(this, "Recording too short - please record for at least 0.5 seconds", Toast.LENGTH_SHORT).show();
            return;
        }
        
        ErrorLogger.getInstance(this).logError("INFO", "AUDIO_VALIDATION_PASSED", 
            "Call ID: " + callId + ", Recording is valid and ready to send");
        
        // runOnUiThread runs at once when already on the UI thread. Otherwise it queues, so the UI
        // reset may land after the send starts.
        runOnUiThread(() -> {
            layoutRecordingStatus.setVisibility(View.GONE);
            buttonPTT.setText("PUSH\nTO\nTALK");  // Reset button text
            stopRecordingTimer();
        });
        
        ErrorLogger.getInstance(this).logError("INFO", "AUDIO_SEND_INITIATED", 
            "Call ID: " + callId + ", Starting upload to server");
        sendAudioMessage(filePath, durationMs);
    }
    
    @Override
    public void onRecordingError(String error) {
        // This id comes from the time of the error, so it does not match the id logged at the
        // start of the recording.
        String callId = "call_" + System.currentTimeMillis();
        isRecording = false;
        
        // Cancel failsafe timer
        cancelFailsafeTimer();
        
        ErrorLogger.getInstance(this).logError("ERROR", "RECORDING_FAILED", 
            "Call ID: " + callId + ", Error: " + error + ", Recipient: " + currentRecipientName + " (" + currentRecipientType + ":" + currentRecipientId + ")");
        
        // Clear recording state from preferences (ensure cleanup on error)
        SharedPreferences prefs = getSharedPreferences("TelneLor", android.content.Context.MODE_PRIVATE);
        // The flag is cleared on every error path, whatever state the recording reached.
        prefs.edit().putBoolean("is_recording", false).apply();
        
        runOnUiThread(() -> {
            layoutRecordingStatus.setVisibility(View.GONE);
            buttonPTT.setText("PUSH\nTO\nTALK");
            stopRecordingTimer();
            Toast.makeText(this, "Recording failed: " + error, Toast.LENGTH_SHORT).show();
        });
    }
    
    @Override
    public void onMaxDurationReached() {
        runOnUiThread(() -> {
        });
    }
    private void startRecordingTimer() {
        recordingUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                if (isRecording) {
                    long currentTime = System.currentTimeMillis();
                    long duration = currentTime - recordingStartTime;

                    int seconds = (int) (duration / 1000);
                    int minutes = seconds / 60;
                    seconds = seconds % 60;

                    String timeString = String.format("%02d:%02d", minutes, seconds);
                    textRecordingDuration.setText(timeString);

                    recordingHandler.postDelayed(this, 100);
                }
            }
        };
        recordingHandler.post(recordingUpdateRunnable);
    }

    private void stopRecordingTimer() {
        if (recordingUpdateRunnable != null) {
            recordingHandler.removeCallbacks(recordingUpdateRunnable);
        }
    }
    
    private void sendAudioMessage(String audioFilePath, int durationMs) {
        // Enhanced logging for PTT functionality debugging
        try {
            JSONObject logData = new JSONObject()
                .put("action", "audio_send_initiated")
                .put("file_path", audioFilePath)
                .put("duration_ms", durationMs)
                .put("recipient_type", currentRecipientType)
                .put("recipient_id", currentRecipientId)
                .put("recipient_name", currentRecipientName)
                .put("file_exists", new File(audioFilePath).exists())
                .put("file_size", new File(audioFilePath).length());
            
            sendLogToServer("INFO", "Starting audio message send", logData);
        } catch (JSONException e) {
            Log.e("MainActivity", "JSON error in logging", e);
        }
        
        // Check if RSA encryption is enabled
        boolean isRsaEnabled = encryptionManager != null && encryptionManager.isE2EEnabled();
        
        // Signal Protocol is disabled
        boolean isSignalProtocolEnabled = false;
        
        // Prefer RSA/AES encryption, then Signal Protocol, then unencrypted
        if (isRsaEnabled) {
            sendEncryptedAudioMessage(audioFilePath, durationMs);
        } else if (isSignalProtocolEnabled) {
            sendSignalEncryptedAudioMessage(audioFilePath, durationMs);
        } else {
            sendAudioMessageWithRetry(audioFilePath, durationMs, 1, 1);
        }
    }
    
    private void sendEncryptedAudioMessage(String audioFilePath, int durationMs) {
        
        // Check if we have a public key for the recipient
        String recipientPublicKey = null;
        
        if ("user".equals(currentRecipientType)) {
            recipientPublicKey = keyExchangeManager.getUserPublicKey(currentRecipientId);
        } else if ("group".equals(currentRecipientType)) {
            // Groups are sent unencrypted
            Log.d("MainActivity", "E2E encryption not yet implemented for groups, sending unencrypted");
            sendAudioMessageWithRetry(audioFilePath, durationMs, 1, 1);
            return;
        }
        
        if (recipientPublicKey == null) {
            Log.w("MainActivity", "No public key available for recipient, sending unencrypted");
            sendAudioMessageWithRetry(audioFilePath, durationMs, 1, 1);
            return;
        }
        
        // Encrypt the audio file
        try {
            File audioFile = new File(audioFilePath);
            E2EEncryptionManager.EncryptedAudioData encryptedData = 
                encryptionManager.encryptAudioFile(audioFile, recipientPublicKey);
            
            if (encryptedData == null) {
                Log.e("MainActivity", "Failed to encrypt audio, sending unencrypted");
                sendAudioMessageWithRetry(audioFilePath, durationMs, 1, 1);
                return;
            }
            
            // Create encrypted file to send
            File encryptedFile = new File(getCacheDir(), "encrypted_" + System.currentTimeMillis() + ".enc");
            
            // Write encrypted data packet
            FileOutputStream fos = new FileOutputStream(encryptedFile);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            
            // Write packet structure
            // Length of encrypted session key
            baos.write(intToBytes(encryptedData.encryptedSessionKey.length));
            baos.write(encryptedData.encryptedSessionKey);
            
            // Length of IV
            baos.write(intToBytes(encryptedData.iv.length));
            baos.write(encryptedData.iv);
            
            // Length of signature
            baos.write(intToBytes(encryptedData.signature.length));
            baos.write(encryptedData.signature);
            
            // Sender's public key (Base64 encoded)
            byte[] senderKeyBytes = encryptedData.senderPublicKeyBase64.getBytes("UTF-8");
            baos.write(intToBytes(senderKeyBytes.length));
            baos.write(senderKeyBytes);
            
            // Encrypted audio data
            baos.write(encryptedData.encryptedAudio);
            
            fos.write(baos.toByteArray());
            fos.close();
            
            Log.d("MainActivity", "Audio encrypted successfully, sending encrypted message");
            
            // Send the encrypted file
            sendEncryptedAudioMessageWithRetry(encryptedFile.getAbsolutePath(), durationMs, 1, 1, true);
            
        } catch (Exception e) {
            Log.e("MainActivity", "Error encrypting audio", e);
            sendAudioMessageWithRetry(audioFilePath, durationMs, 1, 1);
        }
    }
    

    private void sendSignalEncryptedAudioMessage(String audioFilePath, int durationMs) {
        try {
            File audioFile = new File(audioFilePath);
            String recipientId = String.valueOf(currentRecipientId);
            
            if ("group".equals(currentRecipientType)) {
                // Groups are sent unencrypted
                Log.d("MainActivity", "Signal Protocol not yet implemented for groups, sending unencrypted");
                sendAudioMessageWithRetry(audioFilePath, durationMs, 1, 1);
                return;
            }
            
            // Signal Protocol is disabled - fall back to unencrypted sending
            Log.w("MainActivity", "Signal Protocol is disabled, sending unencrypted audio");
            sendAudioMessageWithRetry(audioFilePath, durationMs, 1, 1);
            
        } catch (Exception e) {
            Log.e("MainActivity", "Error encrypting audio with Signal Protocol", e);
            sendAudioMessageWithRetry(audioFilePath, durationMs, 1, 1);
        }
    }
    
    private void sendSignalEncryptedAudioMessageWithRetry(String audioFilePath, int durationMs, int attemptNumber, int maxAttempts) {
        try {
            ErrorLogger.getInstance(this).logError("INFO", "Attempting to send Signal encrypted audio message", 
                "File: " + audioFilePath + ", Duration: " + durationMs + "ms, Recipient: " + currentRecipientName + ", Attempt: " + attemptNumber + "/" + maxAttempts);
            
            File audioFile = new File(audioFilePath);
            if (!audioFile.exists()) {
                ErrorLogger.getInstance(this).logError("ERROR", "Signal encrypted audio file not found", "Path: " + audioFilePath);
                return;
            }
            
            // Create request body parts
            RequestBody recipientTypePart = RequestBody.create(MediaType.parse("text/plain"), currentRecipientType);
            int apiRecipientId = currentRecipientId;
            if ("group".equals(currentRecipientType)) {
                apiRecipientId = Math.abs(currentRecipientId);
            }
            RequestBody recipientIdPart = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(apiRecipientId));
            RequestBody durationPart = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(durationMs / 1000));
            
            // Create file part
            RequestBody audioFileBody = RequestBody.create(MediaType.parse("application/octet-stream"), audioFile);
            MultipartBody.Part audioPart = MultipartBody.Part.createFormData("audio_file", audioFile.getName(), audioFileBody);
            
            compositeDisposable.add(
                ApiClient.getInstance(this).getApiService()
                    .sendMessage(recipientTypePart, recipientIdPart, durationPart, audioPart)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        new SignalAudioSendResultConsumer(this, audioFile, audioFilePath, durationMs, attemptNumber, maxAttempts),
                        throwable -> {
                            handleSignalEncryptedMessageSendFailure(audioFilePath, durationMs, attemptNumber, maxAttempts, 
                                "Network error: " + throwable.getMessage());
                        }
                    )
            );
            
        } catch (Exception e) {
            ErrorLogger.getInstance(this).logError("ERROR", "Exception in sendSignalEncryptedAudioMessage", e.getMessage());
            handleSignalEncryptedMessageSendFailure(audioFilePath, durationMs, attemptNumber, maxAttempts, 
                "Exception: " + e.getMessage());
        }
    }

    /**
     * The server's answer to a Signal-encrypted send: cleans up on success, else retries.
     */
    void onSignalEncryptedSendResult(File audioFile,
            String audioFilePath, int durationMs, int attemptNumber, int maxAttempts, ApiResponse response) {
        if (response.isSuccess()) {
            ErrorLogger.getInstance(this).logError("INFO", "SIGNAL_ENCRYPTED_MESSAGE_SENT_SUCCESS", 
                "Response: " + response.getMessage() + ", Recipient: " + currentRecipientName);

            // Success - Signal encrypted message sent
            runOnUiThread(() -> {
                Toast.makeText(MainActivity.this, "Signal encrypted message sent to " + currentRecipientName, Toast.LENGTH_SHORT).show();
            });

            // Clean up encrypted file
            audioFile.delete();
        } else {
            handleSignalEncryptedMessageSendFailure(audioFilePath, durationMs, attemptNumber, maxAttempts, 
                "Server error: " + response.getMessage());
        }
    }
    
    private void handleSignalEncryptedMessageSendFailure(String audioFilePath, int durationMs, int attemptNumber, int maxAttempts, String errorMessage) {
        if (attemptNumber < maxAttempts) {
            // Calculate retry delay with exponential backoff
            int baseDelay = 1000; // 1 second
            int retryDelay = (int) Math.pow(2, attemptNumber - 1) * baseDelay;
            
            ErrorLogger.getInstance(this).logError("INFO", "Retrying Signal encrypted message send", 
                "Attempt " + (attemptNumber + 1) + "/" + maxAttempts + " in " + (retryDelay / 1000) + " seconds. Reason: " + errorMessage);
            
            Handler retryHandler = new Handler(Looper.getMainLooper());
            retryHandler.postDelayed(() -> {
                sendSignalEncryptedAudioMessageWithRetry(audioFilePath, durationMs, attemptNumber + 1, maxAttempts);
            }, retryDelay);
        } else {
            ErrorLogger.getInstance(this).logError("ERROR", "Signal encrypted message send failed permanently", 
                "All " + maxAttempts + " attempts failed. Final reason: " + errorMessage);
            
            runOnUiThread(() -> {
                Toast.makeText(MainActivity.this, "Failed to send Signal encrypted message after " + maxAttempts + " attempts", Toast.LENGTH_LONG).show();
            });
            
            // Clean up file
            File audioFile = new File(audioFilePath);
            if (audioFile.exists()) {
                audioFile.delete();
            }
        }
    }
    
    private byte[] intToBytes(int value) {
        return new byte[] {
            (byte)(value >>> 24),
            (byte)(value >>> 16),
            (byte)(value >>> 8),
            (byte)value
        };
    }
    
    private void sendAudioMessageWithRetry(String audioFilePath, int durationMs, int attemptNumber, int maxAttempts) {
        try {
            SharedPreferences prefs = getSharedPreferences("TelneLor", Context.MODE_PRIVATE);
            boolean ephemeralMessagesEnabled = prefs.getBoolean("whisper_ephemeral_messages_enabled", false);
            if (!ephemeralMessagesEnabled) {
                ErrorLogger.getInstance(this).logError("INFO", "Attempting to send audio message", 
                "File: " + audioFilePath + ", Duration: " + durationMs + "ms, Recipient: " + currentRecipientName + ", Attempt: " + attemptNumber + "/" + maxAttempts);
            }
            
            File audioFile = new File(audioFilePath);
            if (!audioFile.exists()) {
                if (!ephemeralMessagesEnabled) {
                    ErrorLogger.getInstance(this).logError("ERROR", "Audio file not found", "Path: " + audioFilePath);
                }
                return;
            }
            if (!ephemeralMessagesEnabled) {
                ErrorLogger.getInstance(this).logError("INFO", "Audio file found", "Size: " + audioFile.length() + " bytes, Name: " + audioFile.getName());
            }

            // Create request body parts
            RequestBody recipientTypePart = RequestBody.create(MediaType.parse("text/plain"), currentRecipientType);
            // For groups, send the actual group ID (not negative) to the API
            int apiRecipientId = currentRecipientId;
            if ("group".equals(currentRecipientType)) {
                apiRecipientId = Math.abs(currentRecipientId);
            }
            RequestBody recipientIdPart = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(apiRecipientId));
            RequestBody durationPart = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(durationMs / 1000)); // Convert ms to seconds
            
            // Create file part
            RequestBody audioFileBody = RequestBody.create(MediaType.parse("audio/*"), audioFile);
            MultipartBody.Part audioPart = MultipartBody.Part.createFormData("audio_file", audioFile.getName(), audioFileBody);
            
            // Update UI for retry attempts
            if (attemptNumber > 1) {
                runOnUiThread(() -> {
                    String retryMessage = "Retrying... (" + attemptNumber + "/" + maxAttempts + ")";
                    Toast.makeText(MainActivity.this, retryMessage, Toast.LENGTH_SHORT).show();
                });
            }
            
            // Send via API
            compositeDisposable.add(
                ApiClient.getInstance(this).getApiService()
                    .sendMessage(recipientTypePart, recipientIdPart, durationPart, audioPart)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        response -> {
                            if (response.isSuccess()) {
                                // Generate call ID for correlation
                                String callId = "call_" + recordingStartTime;
                                
                                if (!ephemeralMessagesEnabled) {
                                    // Enhanced PTT functionality logging for debugging
                                    Log.i("MainActivity", "=== MESSAGE LIFECYCLE === MESSAGE_SENT_SUCCESS: " + callId);
                                    Log.i("MainActivity", "\ud83d\udce4 SENT: Message sent successfully to " + currentRecipientName);
                                    ErrorLogger.getInstance(this).logError("INFO", "MESSAGE_SENT_SUCCESS", 
                                        "Call ID: " + callId + ", Response: " + response.getMessage() + 
                                        ", Attempt: " + attemptNumber + "/" + maxAttempts + 
                                        ", File size: " + audioFile.length() + " bytes, Duration: " + durationMs + "ms, " +
                                        "Recipient: " + currentRecipientName + " (" + currentRecipientType + ":" + currentRecipientId + ")");
                                    
                                    // Additional lifecycle logging
                                    ErrorLogger.getInstance(this).logInfo("PTT_LIFECYCLE: MESSAGE_SENT_SUCCESS", 
                                        "Call ID: " + callId + " | Recipient: " + currentRecipientName + " | Attempt: " + attemptNumber + "/" + maxAttempts);

                                }
                                
                                if (!ephemeralMessagesEnabled) {
                                    ErrorLogger.getInstance(this).logError("INFO", "CALL_COMPLETED_SUCCESSFULLY", 
                                        "Call ID: " + callId + ", End-to-end call completed successfully");
                                }
                                
                                // Play walkie-talkie success sound
                                if (pttSoundEffects != null) {
                                    pttSoundEffects.playSuccess();
                                }
                                
                                // Show success with retry info
                                if (attemptNumber > 1) {
                                    runOnUiThread(() -> {
                                        String successMessage = "Message sent after " + attemptNumber + " attempts";
                                        Toast.makeText(MainActivity.this, successMessage, Toast.LENGTH_SHORT).show();
                                    });
                                } else {
                                    runOnUiThread(() -> {
                                        Toast.makeText(MainActivity.this, "Message sent to " + currentRecipientName, Toast.LENGTH_SHORT).show();
                                    });
                                }
                                
                                // Clean up temporary file
                                if (audioFile.delete()) {
                                    if (!ephemeralMessagesEnabled) {
                                        ErrorLogger.getInstance(this).logError("INFO", "AUDIO_FILE_CLEANUP", 
                                            "Call ID: " + callId + ", Audio file deleted successfully: " + audioFilePath);
                                    }
                                } else {
                                    if (!ephemeralMessagesEnabled) {
                                        ErrorLogger.getInstance(this).logError("WARN", "AUDIO_FILE_CLEANUP_FAILED", 
                                            "Call ID: " + callId + ", Failed to delete audio file: " + audioFilePath);
                                    }
                                }
                            } else {
                                if (!ephemeralMessagesEnabled) {
                                    ErrorLogger.getInstance(this).logError("ERROR", "Message send failed", 
                                        "Response: " + response.getMessage() + ", Status: " + response.getStatus() + 
                                        " (Attempt " + attemptNumber + "/" + maxAttempts + ")");
                                }
                                
                                // Hand over to failure handling
                                handleMessageSendFailure(audioFilePath, durationMs, attemptNumber, maxAttempts, 
                                    "Server error: " + response.getMessage());
                            }
                        },
                        throwable -> {
                            if (!ephemeralMessagesEnabled) {
                                ErrorLogger.getInstance(this).logError("ERROR", "Network error sending message", 
                                    "Error: " + throwable.getMessage() + ", Class: " + throwable.getClass().getSimpleName() + 
                                    " (Attempt " + attemptNumber + "/" + maxAttempts + ")");
                            }
                            
                            // Log to server for better debugging
                            if (!ephemeralMessagesEnabled) {
                                try {
                                    JSONObject logData = new JSONObject()
                                        .put("action", "audio_send_network_error")
                                        .put("attempt", attemptNumber)
                                        .put("error_message", throwable.getMessage())
                                        .put("error_type", throwable.getClass().getName())
                                        .put("file_path", audioFilePath)
                                        .put("file_size", new File(audioFilePath).length())  // Log file size for debugging
                                        .put("duration_ms", durationMs);
                                    
                                    sendLogToServer("ERROR", "Network error during audio send", logData);
                                } catch (JSONException e) {
                                    Log.e("MainActivity", "JSON error in logging", e);
                                }
                            }
                            
                            handleMessageSendFailure(audioFilePath, durationMs, attemptNumber, maxAttempts, 
                                "Network error: " + throwable.getMessage());
                        }
                    )
            );
            
        } catch (Exception e) {
            ErrorLogger.getInstance(this).logError("ERROR", "Exception in sendAudioMessage", e.getMessage());
            handleMessageSendFailure(audioFilePath, durationMs, attemptNumber, maxAttempts, 
                "Exception: " + e.getMessage());
        }
    }
    
    private void sendEncryptedAudioMessageWithRetry(String audioFilePath, int durationMs, int attemptNumber, int maxAttempts, boolean isEncrypted) {
        try {
            ErrorLogger.getInstance(this).logError("INFO", "Attempting to send encrypted audio message", 
                "File: " + audioFilePath + ", Duration: " + durationMs + "ms, Recipient: " + currentRecipientName + ", Attempt: " + attemptNumber + "/" + maxAttempts);
            
            File audioFile = new File(audioFilePath);
            if (!audioFile.exists()) {
                ErrorLogger.getInstance(this).logError("ERROR", "Encrypted audio file not found", "Path: " + audioFilePath);
                return;
            }
            
            // Create request body parts
            RequestBody recipientTypePart = RequestBody.create(MediaType.parse("text/plain"), currentRecipientType);
            // For groups, send the actual group ID (not negative) to the API
            int apiRecipientId = currentRecipientId;
            if ("group".equals(currentRecipientType)) {
                apiRecipientId = Math.abs(currentRecipientId);
            }
            RequestBody recipientIdPart = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(apiRecipientId));
            RequestBody durationPart = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(durationMs / 1000));
            RequestBody isEncryptedPart = RequestBody.create(MediaType.parse("text/plain"), "true");
            
            // Create file part
            RequestBody audioFileBody = RequestBody.create(MediaType.parse("application/octet-stream"), audioFile);
            MultipartBody.Part audioPart = MultipartBody.Part.createFormData("audio_file", audioFile.getName(), audioFileBody);
            
            compositeDisposable.add(
                ApiClient.getInstance(this).getApiService()
                    .sendMessage(recipientTypePart, recipientIdPart, durationPart, isEncryptedPart, audioPart)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        response -> {
                            if (response.isSuccess()) {
                                ErrorLogger.getInstance(this).logError("INFO", "ENCRYPTED_MESSAGE_SENT_SUCCESS", 
                                    "Response: " + response.getMessage() + ", Recipient: " + currentRecipientName);
                                
                                // Success - Encrypted message sent
                                runOnUiThread(() -> {
                                    Toast.makeText(MainActivity.this, "Encrypted message sent to " + currentRecipientName, Toast.LENGTH_SHORT).show();
                                });
                                
                                // Clean up encrypted file
                                audioFile.delete();
                            } else {
                                handleEncryptedMessageSendFailure(audioFilePath, durationMs, attemptNumber, maxAttempts, 
                                    "Server error: " + response.getMessage());
                            }
                        },
                        throwable -> {
                            handleEncryptedMessageSendFailure(audioFilePath, durationMs, attemptNumber, maxAttempts, 
                                "Network error: " + throwable.getMessage());
                        }
                    )
            );
            
        } catch (Exception e) {
            ErrorLogger.getInstance(this).logError("ERROR", "Exception in sendEncryptedAudioMessage", e.getMessage());
            handleEncryptedMessageSendFailure(audioFilePath, durationMs, attemptNumber, maxAttempts, 
                "Exception: " + e.getMessage());
        }
    }

    // Retries with exponential backoff; after the last attempt the recording is discarded.
    private void handleEncryptedMessageSendFailure(String filePath, int durationMs, int attempt, int maxAttempts,
            String errorReason) {
        if (attempt < maxAttempts) {
            // The delay doubles with each attempt, counting attempts from 1: attempt 1 waits 1 s,
            // attempt 2 waits 2 s, attempt 3 waits 4 s. The cast applies to the pow result before
            // the multiply by 1000.
            int delay = (int) Math.pow(2.0, attempt - 1) * 1000;
            ErrorLogger.getInstance(this).logError("INFO", "Retrying encrypted message send",
                    "Attempt " + (attempt + 1) + "/" + maxAttempts + " in " + delay / 1000 + " seconds. Reason: " + errorReason);

            // The retry is posted to the main looper, so the next attempt starts on the main
            // thread whichever thread reported the failure.
            Handler retryHandler = new Handler(Looper.getMainLooper());
            retryHandler.postDelayed(() -> sendEncryptedAudioMessageWithRetry(filePath, durationMs, attempt + 1, maxAttempts, true), delay);
        } else {
            ErrorLogger.getInstance(this).logError("ERROR", "Encrypted message send failed permanently",
                    "All " + maxAttempts + " attempts failed. Final reason: " + errorReason);

            // runOnUiThread lets this branch be reached from a background callback without
            // touching the UI off the main thread.
            runOnUiThread(() -> Toast.makeText(this, "Failed to send encrypted message after " + maxAttempts + " attempts", Toast.LENGTH_LONG).show());

            // The recording is kept while retries remain, because each retry re-reads it from
            // filePath. It is deleted only once every attempt has failed.
            File audioFile = new File(filePath);
            if (audioFile.exists()) {
                audioFile.delete();
            }
        }
    }

    // Retries with exponential backoff; after the last attempt the recording is discarded.
    private void handleMessageSendFailure(String filePath, int durationMs, int attempt, int maxAttempts,
            String errorReason) {
        if (attempt < maxAttempts) {
            // Same schedule as the encrypted path: 1 s, 2 s, 4 s and so on for attempts 1, 2, 3.
            int delay = (int) Math.pow(2.0, attempt - 1) * 1000;
            ErrorLogger.getInstance(this).logError("INFO", "Retrying message send",
                    "Attempt " + (attempt + 1) + "/" + maxAttempts + " in " + delay / 1000 + " seconds. Reason: " + errorReason);

            Handler retryHandler = new Handler(Looper.getMainLooper());
            retryHandler.postDelayed(() -> sendAudioMessageWithRetry(filePath, durationMs, attempt + 1, maxAttempts), delay);
        } else {
            ErrorLogger.getInstance(this).logError("ERROR", "Message send failed permanently",
                    "All " + maxAttempts + " attempts failed. Final reason: " + errorReason);

            if (pttSoundEffects != null) {
                pttSoundEffects.playTransmissionFailed();
            }

            runOnUiThread(() -> Toast.makeText(this, "Failed to send message after " + maxAttempts + " attempts", Toast.LENGTH_LONG).show());

            // The file is deleted only after the final attempt. Deleting it earlier would make the
            // pending retries send a missing file.
            File audioFile = new File(filePath);
            if (audioFile.exists()) {
                audioFile.delete();
            }
        }
    }

    private void setupHardwareButtonListener() {
        try {
            
            // The listener is registered statically on the receiver class, so it points at this
            // activity instance until it is replaced.
            HardwareButtonReceiver.setHardwareButtonListener(this);

            Log.d("MainActivity", "=== HARDWARE BUTTON LISTENER REGISTERED ===");
            Log.d("MainActivity", "MainActivity implements HardwareButtonListener: " + (this instanceof HardwareButtonReceiver.HardwareButtonListener));

            
            // These reads only feed the log warnings below. Registration above happens whatever
            // the settings say.
            boolean hardwareEnabled = prefs.getBoolean("hardware_button_enabled", false);
            boolean normalVolumeMode = prefs.getBoolean("normal_volume_mode", false);
            String mappedButton = prefs.getString("selected_button", "Volume Down");

            Log.d("MainActivity", "Hardware PTT enabled: " + hardwareEnabled);
            Log.d("MainActivity", "Normal volume mode: " + normalVolumeMode);
            Log.d("MainActivity", "Mapped button: " + mappedButton);

            if (!hardwareEnabled) {
                Log.w("MainActivity", "WARNING: Hardware button PTT is DISABLED in settings!");
            }
            if (normalVolumeMode) {
                Log.w("MainActivity", "WARNING: Normal volume mode is ENABLED - this will block hardware PTT!");
            }

        } catch (Exception e) {
            Log.e("MainActivity", "Failed to setup hardware button listener", e);
            // Errors are logged and swallowed, so a failure here leaves the activity running
            // without a hardware listener.
            crashLogger.logError("MainActivity", "setupHardwareButtonListener", "Error: " + e.getMessage());
        }
    }

    
    private void updateBoardTabAvailability() {
        if (bottomNavigation != null) {
            checkUserGroups();
        }
    }

    private void checkUserGroups() {
        
        // The tab is enabled up front, so a missing client, a missing token or an API error leaves
        // it enabled. Only a successful response can hide it.
        setBoardTabEnabled(true);

        ApiClient apiClient = ApiClient.getInstance(this);
        if (apiClient == null) {
            android.util.Log.e("MainActivity", "ApiClient is null, keeping board tab enabled by default");
            return;
        }

        String token = TokenManager.getToken(this);
        if (token == null || token.isEmpty()) {
            android.util.Log.e("MainActivity", "No auth token available, keeping board tab enabled by default");
            return;
        }

        android.util.Log.d("MainActivity", "Making API call to get user groups for board check");

        // The subscription goes into compositeDisposable so it can be disposed along with the
        // activity's other subscriptions. Results are delivered on the main thread because
        // setBoardTabEnabled changes views.
        compositeDisposable.add(
            apiClient.getApiService().getUserGroups("Bearer " + token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    response -> {
                        boolean hasBoardEnabledGroups = false;
                        android.util.Log.d("MainActivity", "Board check - API response success: " + response.isSuccess());

                        // A successful response with a null or empty list leaves
                        // hasBoardEnabledGroups false, which hides the tab.
                        if (response.isSuccess() && response.getData() != null && !response.getData().isEmpty()) {
                            android.util.Log.d("MainActivity", "Board check - Found " + response.getData().size() + " groups");
                            
                            for (Group group : response.getData()) {
                                // Null entries are skipped. The loop stops at the first group with
                                // boards enabled, since one is enough to show the tab.
                                if (group != null) {
                                    boolean boardEnabled = group.isBoardEnabled();
                                    android.util.Log.d("MainActivity", "Board check - Group '" + group.getName() + "' board enabled: " + boardEnabled);
                                    if (boardEnabled) {
                                        hasBoardEnabledGroups = true;
                                        break;
                                    }
                                }
                            }
                        } else {
                            android.util.Log.d("MainActivity", "Board check - No groups data available");
                        }

                        android.util.Log.d("MainActivity", "Board check - Setting board tab enabled: " + hasBoardEnabledGroups);
                        setBoardTabEnabled(hasBoardEnabledGroups);
                    },
                    error -> {
                        android.util.Log.e("MainActivity", "API error when checking groups for board tab: " + error.getMessage());
                        android.util.Log.d("MainActivity", "Keeping board tab enabled due to API error");
                    }
                )
        );
    }
    
    /**
     * Disabling also hides the item. updateBoardButtonState writes the same item's enabled state
     * and icon but not its visibility, so whichever of the two runs last decides those.
     */
    private void setBoardTabEnabled(boolean enabled) {
        android.util.Log.d("MainActivity", "setBoardTabEnabled called with: " + enabled);

        if (bottomNavigation != null) {
            android.view.MenuItem boardItem = bottomNavigation.getMenu().findItem(R.id.nav_board);
            if (boardItem != null) {
                android.util.Log.d("MainActivity", "Board menu item found, setting enabled=" + enabled + ", visible=" + enabled);
                boardItem.setEnabled(enabled);
                boardItem.setVisible(enabled);

                
                if (enabled) {
                    boardItem.setIcon(R.drawable.ic_board);
                    android.util.Log.d("MainActivity", "Board tab ENABLED - set normal icon");
                } else {
                    boardItem.setIcon(R.drawable.ic_board_disabled);
                    android.util.Log.d("MainActivity", "Board tab DISABLED - set disabled icon");

                    
                    // Moving to contacts keeps the selection off a tab that has just been hidden.
                    if (bottomNavigation.getSelectedItemId() == R.id.nav_board) {
                        android.util.Log.d("MainActivity", "Board tab was selected, switching to contacts");
                        bottomNavigation.setSelectedItemId(R.id.nav_contacts);
                    }
                }
            } else {
                android.util.Log.e("MainActivity", "Board menu item NOT FOUND!");
            }
        } else {
            android.util.Log.e("MainActivity", "Bottom navigation is NULL!");
        }
    }

    
    public void setCurrentRecipient(String type, int id, String name) {
        try {
            currentRecipientType = type;
            currentRecipientId = id;
            currentRecipientName = name;

            
            // The recipient is persisted before any UI work. A later exception in this method
            // still leaves it saved for the next launch.
            saveLastRecipient(type, id, name);

            
            if (textCurrentSelection != null) {
                textCurrentSelection.setText(currentRecipientName);
            }

            
            updatePTTButtonState();
            updateWhisperButtonState();

            
            // This triggers a fresh group request on every recipient change.
            updateBoardTabAvailability();

            
            View talkingToLayout = findViewById(R.id.layoutTalkingTo);
            if (talkingToLayout != null) {
                talkingToLayout.setVisibility(View.VISIBLE);
            }

            
            // Selecting a recipient always ends with the drawer open. The 200 ms fade runs only
            // when it was collapsed.
            if (!isPTTControlsExpanded && layoutPTTContent != null) {
                isPTTControlsExpanded = true;
                layoutPTTContent.setVisibility(View.VISIBLE);
                
                
                AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                fadeIn.setDuration(200);
                layoutPTTContent.startAnimation(fadeIn);
                
                
                updatePTTToggleIcon();
                
                Log.d("MainActivity", "Auto-expanded PTT drawer for recipient: " + name);
            }

            
            // Only user selections reset the contacts list to its normal view. Group selections
            // leave it as it is.
            if ("user".equals(type)) {
                ContactsFragment contactsFragment = findContactsFragment();
                if (contactsFragment != null) {
                    contactsFragment.loadNormalContacts();
                    Log.d("MainActivity", "Switched to normal contacts view for user: " + name);
                }
            }

        } catch (Exception e) {
            Log.e("MainActivity", "Error setting current recipient", e);
        }
    }
    
    
    private void saveLastRecipient(String type, int id, String name) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("last_recipient_type", type);
        editor.putInt("last_recipient_id", id);
        editor.putString("last_recipient_name", name);
        // apply() updates the in-memory preferences at once and writes to disk asynchronously.
        editor.apply();
        Log.d("MainActivity", "Saved last recipient: " + type + " " + id + " " + name);
    }
    
    
    private void restoreLastRecipient() {
        String lastType = prefs.getString("last_recipient_type", null);
        int lastId = prefs.getInt("last_recipient_id", -1);
        String lastName = prefs.getString("last_recipient_name", null);
        
        // All three values must be present. A stored id of -1 counts as absent, so such a
        // recipient is never restored.
        if (lastType != null && lastId != -1 && lastName != null) {
            currentRecipientType = lastType;
            currentRecipientId = lastId;
            currentRecipientName = lastName;
            
            // Unlike the startup variant this has no null check, so textCurrentSelection must
            // already be bound when this runs.
            textCurrentSelection.setText(lastName);
            updatePTTButtonState();
            
            Log.d("MainActivity", "Restored last recipient: " + lastType + " " + lastId + " " + lastName);
        } else {
            Log.d("MainActivity", "No last recipient found to restore");
        }
    }

    
    public void expandPTTDrawer() {
        try {
            if (!isPTTControlsExpanded) {
                togglePTTControls();
            }
        } catch (Exception e) {
            Log.e("MainActivity", "Error expanding PTT drawer", e);
        }
    }
    
    
    /**
     * Returns true only when all three last-received values exist. The choice is not written
     * through saveLastRecipient, so the next launch still restores the last explicitly chosen
     * recipient.
     */
    private boolean setRecipientToLastReceived() {
        try {
            String lastSenderType = prefs.getString("last_received_sender_type", null);
            int lastSenderId = prefs.getInt("last_received_sender_id", -1);
            String lastSenderName = prefs.getString("last_received_sender_name", null);
            
            if (lastSenderType != null && lastSenderId != -1 && lastSenderName != null) {
                currentRecipientType = lastSenderType;
                currentRecipientId = lastSenderId;
                currentRecipientName = lastSenderName;
                
                
                if (textCurrentSelection != null) {
                    textCurrentSelection.setText(lastSenderName);
                }
                
                
                updatePTTButtonState();
                updateWhisperButtonState();
                
                Log.d("MainActivity", "Set recipient to last received: " + currentRecipientName + " (" + currentRecipientType + " " + currentRecipientId + ")");
                return true;
            } else {
                Log.w("MainActivity", "No last received message data found");
                return false;
            }
        } catch (Exception e) {
            Log.e("MainActivity", "Error setting recipient to last received", e);
            return false;
        }
    }

    
    /**
     * Same rule as restoreLastRecipient, but null-safe for the label, and it shows a prompt when
     * nothing is stored.
     */
    private void restoreLastRecipientOnStartup() {
        String lastType = prefs.getString("last_recipient_type", null);
        int lastId = prefs.getInt("last_recipient_id", -1);
        String lastName = prefs.getString("last_recipient_name", null);
        
        if (lastType != null && lastId != -1 && lastName != null) {
            currentRecipientType = lastType;
            currentRecipientId = lastId;
            currentRecipientName = lastName;
            
            if (textCurrentSelection != null) {
                textCurrentSelection.setText(lastName);
            }

            
            updatePTTButtonState();

            Log.d("MainActivity", "Startup restored last recipient: " + lastType + " " + lastId + " " + lastName);
        } else {
            Log.d("MainActivity", "No last recipient found for startup restore");

            
            if (textCurrentSelection != null) {
                textCurrentSelection.setText("Select a contact or group");
            }
        }
    }
    
    private void showRecipientSelector() {
        
        Map<String, Object> data = new HashMap<>();
        data.put("method", "showRecipientSelector");
        data.put("current_recipient_type", currentRecipientType);
        data.put("current_recipient_name", currentRecipientName);
        DebugLogger.getInstance(this).logServiceEvent("UI", "DIALOG_SHOW", data);

        Log.d("MainActivity", "showRecipientSelector() called - showing dialog");

        String[] options = {"Select Contact", "Select Group"};

        new AlertDialog.Builder(this)
                .setTitle("Choose Recipient")
                .setItems(options, (dialog, which) -> {
                    
                    Map<String, Object> selectionData = new HashMap<>();
                    selectionData.put("dialog", "recipient_selector");
                    selectionData.put("option_selected", which == 0 ? "Contact" : "Group");
                    selectionData.put("tab_switch_attempt", which == 0 ? "nav_contacts" : "nav_groups");
                    DebugLogger.getInstance(this).logServiceEvent("UI", "DIALOG_OPTION_SELECTED", selectionData);

                    Log.d("MainActivity", "Dialog option selected: " + (which == 0 ? "Contact" : "Group"));

                    // Indexes follow the options array: 0 is "Select Contact" and any other index
                    // means groups. Reordering the array requires changing this mapping.
                    if (which == 0) {
                        bottomNavigation.setSelectedItemId(R.id.nav_contacts);
                    } else {
                        bottomNavigation.setSelectedItemId(R.id.nav_groups);
                    }
                })
                .show();
    }
    
    private void loadFragment(Fragment fragment) {
        try {
            android.util.Log.d("MainActivity", "loadFragment: Loading " + fragment.getClass().getSimpleName());

            
            View fragmentContainer = findViewById(R.id.fragmentContainer);
            if (fragmentContainer == null) {
                android.util.Log.e("MainActivity", "ERROR: Fragment container is NULL!");
                android.widget.Toast.makeText(this, "ERROR: Container is NULL!", android.widget.Toast.LENGTH_LONG).show();
                return;
            }

            android.util.Log.d("MainActivity", "Fragment container - Width: " + fragmentContainer.getWidth() +
                ", Height: " + fragmentContainer.getHeight() +
                ", Visibility: " + fragmentContainer.getVisibility());

            // commitAllowingStateLoss does not throw when called after state has been saved, but
            // such a transaction can be lost if the activity is recreated.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragmentContainer, fragment)
                    .commitAllowingStateLoss();

            android.util.Log.d("MainActivity", "loadFragment: Fragment transaction committed");

            View layoutTalkingTo = findViewById(R.id.layoutTalkingTo);

            
            // These fragment types hide the PTT container and controls. A new full-page fragment
            // must be added here to get the same treatment.
            if (fragment instanceof ProfileFragment ||
                fragment instanceof BoardsListFragment ||
                fragment instanceof BoardFragment ||
                fragment instanceof BoardEnhancedFragment ||
                fragment instanceof GroupPresentationFragment) {
                android.util.Log.d("MainActivity", "loadFragment: Hiding PTT container for " + fragment.getClass().getSimpleName());
                hidePTTContainer();
                
                
                View layoutPTTControls = findViewById(R.id.layoutPTTControls);
                if (layoutPTTControls != null) {
                    layoutPTTControls.setVisibility(View.GONE);
                }
                
                
                if (layoutTalkingTo != null) {
                    layoutTalkingTo.setVisibility(View.GONE);
                }
                
            } else {
                android.util.Log.d("MainActivity", "loadFragment: Showing PTT container for " + fragment.getClass().getSimpleName());
                // The else branch does not re-show layoutTalkingTo. setCurrentRecipient is what
                // makes it visible again.
                showPTTContainer();
                
                
                View layoutPTTControls = findViewById(R.id.layoutPTTControls);
                if (layoutPTTControls != null) {
                    layoutPTTControls.setVisibility(View.VISIBLE);
                }
            }

            android.util.Log.d("MainActivity", "loadFragment: Complete");
        } catch (Exception e) {
            android.util.Log.e("MainActivity", "loadFragment: ERROR loading fragment", e);
            // Failures are reported and shown as a toast instead of crashing. The previous
            // fragment stays in place.
            crashLogger.logCrash("MainActivity", "loadFragment", "Failed to load fragment: " + fragment.getClass().getSimpleName(), e);
            android.widget.Toast.makeText(this, "Error loading page: " + e.getMessage(), android.widget.Toast.LENGTH_SHORT).show();
        }
    }
    
    
    public void setCurrentGroupForBoard(Group group) {
        currentGroupForBoard = group;
        updateBoardButtonState();
    }
    
    
    public void clearCurrentGroupForBoard() {
        currentGroupForBoard = null;
        updateBoardButtonState();
    }
    
    
    private void updateBoardButtonState() {
        if (bottomNavigation != null) {
            android.view.MenuItem boardItem = bottomNavigation.getMenu().findItem(R.id.nav_board);
            if (boardItem != null) {
                // Enabled state tracks only whether a group page is open, not the groups' board
                // flags that setBoardTabEnabled uses.
                boolean enabled = currentGroupForBoard != null;
                boardItem.setEnabled(enabled);
                
                
                if (enabled) {
                    boardItem.setIcon(R.drawable.ic_board);
                } else {
                    boardItem.setIcon(R.drawable.ic_board_disabled);
                }
                
                Log.d("MainActivity", "Board button enabled: " + enabled + 
                    (currentGroupForBoard != null ? " for group: " + currentGroupForBoard.getName() : ""));
            }
        }
    }
    
    private void loadFirstBoardChat() {
        Log.d("MainActivity", "loadFirstBoardChat() called");
        
        // Without an open group page the boards list is shown; its cards open each board.
        if (currentGroupForBoard == null) {
            Log.d("MainActivity", "No group page open, showing the boards list");
            loadFragment(new BoardsListFragment());
            return;
        }
        
        Log.d("MainActivity", "Current group: " + currentGroupForBoard.getName());
        
        
        com.telnelor.models.Board firstBoard = new com.telnelor.models.Board();
        // The board takes the group's id and name as its own, so one board per group is shown,
        // keyed by the group id.
        firstBoard.setId(currentGroupForBoard.getId());
        firstBoard.setName(currentGroupForBoard.getName());
        firstBoard.setGroupId(currentGroupForBoard.getId());
        firstBoard.setGroupName(currentGroupForBoard.getName());
        firstBoard.setMemberCount(currentGroupForBoard.getMemberCount());
        firstBoard.setUserRole(currentGroupForBoard.getUserRole());
        firstBoard.setAdmin(com.telnelor.utils.TokenManager.isAdmin(this));
        
        Log.d("MainActivity", "Loading BoardEnhancedFragment for: " + firstBoard.getName() + ", userRole: " + firstBoard.getUserRole());
        
        
        com.telnelor.fragments.BoardEnhancedFragment boardFragment = 
            com.telnelor.fragments.BoardEnhancedFragment.newInstance(firstBoard);
        loadFragment(boardFragment);
        
        Log.d("MainActivity", "BoardEnhancedFragment loaded");
    }

    
    private void setupLockScreenPTTReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.telnelor.START_PTT");
        filter.addAction("com.telnelor.STOP_PTT");
        filter.addAction("com.telnelor.CANCEL_PTT");

        // From API 33 RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. Older
        // releases register without that flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(lockScreenPTTReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(lockScreenPTTReceiver, filter);
        }

        Log.d("MainActivity", "Lock screen PTT receiver registered for internal broadcasts");
    }

    @Override
    public void onPTTPressed() {
        // The UI is touched and recipient state is read only on the main thread, whichever thread
        // delivered the callback.
        runOnUiThread(() -> {
            Log.d("MainActivity", "Hardware PTT pressed - recipientType: " + currentRecipientType + ", recipientId: " + currentRecipientId);

            // Always load the button action fresh from SharedPreferences to ensure it's current
            String buttonAction = prefs.getString("button_action", "Default");
            Log.d("MainActivity", "Button action: " + buttonAction);

            // Only the exact value "Last Received" switches the recipient. "Default" and any other
            // stored value keep the current recipient.
            boolean useLastReceived = "Last Received".equals(buttonAction);

            if (useLastReceived) {
                // Always try to get the most recent message sender when Last Received is enabled
                boolean gotLastReceived = setRecipientToLastReceived();
                if (gotLastReceived) {
                    Log.d("MainActivity", "Set recipient to last received: " + currentRecipientName);
                } else {
                    Log.w("MainActivity", "No recent messages found for Last Received action");
                    // Fall back to last recipient if no recent messages
                    if (currentRecipientType == null || currentRecipientId == -1) {
                        restoreLastRecipient();
                    }
                }
            } else {
                // For other button actions, ensure we have a fresh last recipient
                if (currentRecipientType == null || currentRecipientId == -1) {
                    restoreLastRecipient();
                }
            }

            // Handle the recording workflow directly
            if (canStartRecording()) {
                Log.d("MainActivity", "Starting recording from hardware PTT");
                startRecording();
            } else {
                // When a recipient is set but recording cannot start, feedback is shown only for
                // an active recording. Other refusals are silent.
                if (currentRecipientType != null && currentRecipientId != -1) {
                    // We have a recipient but can't record - user feedback
                    if (isRecording) {
                        Log.w("MainActivity", "Hardware PTT failed - already recording");
                        Toast.makeText(this, "Already recording", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // No recipient available
                    Log.w("MainActivity", "Hardware PTT failed - no recipient selected");
                    Toast.makeText(this, "Please select a contact or group first", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Delegating keeps hardware and service presses on the same recipient and recording rules.
     */
    @Override
    public void onHardwarePTTPressed() {
        // Redirect to onPTTPressed
        onPTTPressed();
    }

    @Override
    public void onPTTReleased() {
        runOnUiThread(() -> {
            // A release with no active recording does nothing, so repeated releases or a release
            // without a press are harmless.
            if (isRecording) {
                stopRecording();
            }
        });
    }

    @Override
    public void onHardwarePTTReleased() {
        // Redirect to onPTTReleased
        onPTTReleased();
    }

    @Override
    public void onFastClick(int clickCount) {
        runOnUiThread(() -> {
            // Counts 1 and 6 or more reach the default branch and are only logged.
            switch (clickCount) {
                case 2:
                    // Double-click: Switch tabs (Contacts ↔ Groups)
                    if (bottomNavigation.getSelectedItemId() == R.id.nav_contacts) {
                        // Double-click toggles between Contacts and Groups. From any other tab it
                        // goes to Contacts.
                        bottomNavigation.setSelectedItemId(R.id.nav_groups);
                    } else {
                        bottomNavigation.setSelectedItemId(R.id.nav_contacts);
                    }
                    break;

                case 3:
                    // Triple-click: Navigate to Profile
                    bottomNavigation.setSelectedItemId(R.id.nav_profile);
                    break;

                case 4:
                    // Quadruple-click: no action
                    break;

                case 5:
                    // Quintuple-click: reads the app version
                    try {
                        String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    } catch (Exception e) {
                    }
                    break;

                default:
                    Log.d("MainActivity", "Fast click count: " + clickCount);
                    break;
            }
        });
    }

    private void updateOnlineStatus(boolean isOnline) {
        updateOnlineStatus(isOnline, () -> { });
    }

    /** Sends the presence, then runs {@code then} on the main thread whether it was accepted or not. */
    private void updateOnlineStatus(boolean isOnline, Runnable then) {
        Map<String, Boolean> statusRequest = new HashMap<>();
        statusRequest.put("is_online", isOnline);

        // Added to compositeDisposable so the request is dropped by clear() in onDestroy if still
        // pending.
        compositeDisposable.add(
                ApiClient.getInstance(this)
                        .getApiService()
                        .updateStatus(statusRequest)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                response -> then.run(),
                                throwable -> {
                                    then.run();
                                    // 0 is logged as the status code because this path reads no
                                    // HTTP response.
                                    ErrorLogger.getInstance(this).logNetworkError(
                                            "/users/status",
                                            throwable.getMessage(),
                                            0
                                    );
                                    if (crashLogger != null) {
                                        crashLogger.logError("MainActivity", "updateOnlineStatus",
                                                "Failed to update online status: " + throwable.getMessage());
                                    }
                                }
                        )
        );
    }

    private void showLogoutDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Logout")
                .setMessage("Are you sure you want to logout?")
                .setPositiveButton("Logout", (dialog, which) -> logout())
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void logout() {
        // Update user status to offline. The request reads the token when it is sent, so the
        // session is cleared only once the server has answered.
        updateOnlineStatus(false, this::clearSessionAndShowLogin);
    }

    private void clearSessionAndShowLogin() {
        // Save the current theme before clearing preferences
        String selectedTheme = prefs.getString("selected_theme", null);

        // Clear authentication data but preserve theme and first-run status
        prefs.edit()
                .remove("auth_token")
                .remove("user_id")
                .remove("username")
                .remove("email")
                .remove("is_admin")
                .remove("display_name")
                .remove("profile_picture_url")
                // Keep first_run_completed so user doesn't see welcome screen again
                .putBoolean("first_run_completed", true)
                .apply();

        // Restore the theme if it was saved
        if (selectedTheme != null) {
            // The saved theme is written back after the removals above, so it survives logout.
            prefs.edit().putString("selected_theme", selectedTheme).apply();
        }

        // Stop PTT service
        Intent serviceIntent = new Intent(this, PTTService.class);
        stopService(serviceIntent);

        // Navigate to login
        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK empties the back stack, so Back cannot return to this activity
        // after logout.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    // Permission and Initialization Methods

    private void checkPermissionsSilently() {
        // This never prompts. Without every permission, functionality stays disabled until
        // requestPermissionsWhenNeeded runs.
        if (PermissionManager.areAllPermissionsGranted(this)) {
            enableAppFunctionality();
        }
    }

    private void requestPermissionsWhenNeeded() {
        if (PermissionManager.areAllPermissionsGranted(this)) {
            enableAppFunctionality();
        } else {
            PermissionManager.requestAllPermissions(this, new PermissionManager.PermissionCallback() {
                @Override
                public void onPermissionsGranted() {
                    enableAppFunctionality();
                }

                @Override
                public void onPermissionsDenied(List<String> deniedPermissions) {
                    // Show specific message about microphone
                    if (deniedPermissions.contains(android.Manifest.permission.RECORD_AUDIO)) {
                        Toast.makeText(MainActivity.this, "Microphone permission required for PTT", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    private void enableAppFunctionality() {
        // App functionality enabled - now enable PTT button
        if (buttonPTT != null && currentRecipientId != -1) {
            buttonPTT.setEnabled(true);
        }
        updatePTTButtonState();
        updateWhisperButtonState();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 1001) {
            boolean allGranted = true;
            List<String> deniedPermissions = new ArrayList<>();

            // grantResults is indexed in step with permissions. If the request was interrupted
            // both arrays are empty, the loop never runs and allGranted stays true.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    deniedPermissions.add(permissions[i]);
                }
            }

            if (allGranted) {
                enableAppFunctionality();
            }
            // Refused permissions go to the callback of the request that asked for them.
            PermissionManager.onPermissionsResult(deniedPermissions);
        } else if (requestCode == PERMISSION_REQUEST_RECORD_AUDIO) {
            // Handle audio permission from lock screen PTT enable request
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("MainActivity", "Microphone permission granted for lock screen PTT");
                // Now try to start the lock screen PTT service
                startLockScreenPTTService();
            } else {
                Log.w("MainActivity", "Microphone permission denied for lock screen PTT");
                Toast.makeText(this, "Microphone permission is required for lock screen PTT", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void startNotificationService() {
        try {
            // Start the DataSyncService for background data caching
            Intent dataSyncIntent = new Intent(this, DataSyncService.class);
            startService(dataSyncIntent);
            Log.d("MainActivity", "DataSyncService started for background data caching");

            // Start the NotificationPollingService
            Intent serviceIntent = new Intent(this, NotificationPollingService.class);

            // For Android 14+ (API 34), check if app is in foreground to avoid crashes
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // Android 14+ has stricter rules for foreground services
                if (isActivityVisible()) {
                    try {
                        // Any exception from the foreground start falls through to a plain
                        // startService, so the service is still started once.
                        startForegroundService(serviceIntent);
                        crashLogger.logInfo("MainActivity", "startNotificationService",
                                "Foreground service started on Android 14+");
                    } catch (Exception e) {
                        crashLogger.logError("MainActivity", "startNotificationService",
                                "Failed to start foreground service on Android 14+, falling back to regular service: "
                                        + e.getMessage());
                        // Fallback to regular service
                        startService(serviceIntent);
                    }
                } else {
                    // App not in foreground, use regular service
                    crashLogger.logInfo("MainActivity", "startNotificationService",
                            "Starting as regular service (app not in foreground)");
                    startService(serviceIntent);
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26 to 33 the notification service always uses a foreground start.
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
            crashLogger.logInfo("MainActivity", "startNotificationService", "Custom notification service started");
        } catch (Exception e) {
            crashLogger.logError("MainActivity", "startNotificationService",
                    "Failed to start notification service: " + e.getMessage());
        }
    }

    /**
     * This is true while the activity is merely stopped, as long as it is not finishing or
     * destroyed.
     */
    private boolean isActivityVisible() {
        return !isFinishing() && !isDestroyed();
    }

    private void startForceCloseDetectionService() {
        try {
            // Only start if DebugManager has debug mode enabled
            DebugManager debugManager = DebugManager.getInstance(this);
            // With debug mode off, no force close detection service is started at all.
            if (!debugManager.isDebugModeEnabled()) {
                return;
            }

            Intent serviceIntent = new Intent(this, ForceCloseDetectionService.class);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
            crashLogger.logInfo("MainActivity", "startForceCloseDetectionService", "Force close detection service started");
        } catch (Exception e) {
            crashLogger.logError("MainActivity", "startForceCloseDetectionService",
                    "Failed to start force close detection service: " + e.getMessage());
        }
    }

    private void startLockScreenPTTService() {
        try {

            // Check if lock screen PTT is enabled
            boolean lockScreenPTTEnabled = prefs.getBoolean("lock_screen_ptt_enabled", false);
            boolean hardwareButtonEnabled = prefs.getBoolean("hardware_button_enabled", false);

            // The hardware button service depends only on its own preference and starts even when
            // lock screen PTT is off or lacks permissions.
            if (hardwareButtonEnabled) {
                Log.d("MainActivity", "*** STARTING HARDWARE PTT SERVICE ***");
                // Add debug logging
                Log.d("MainActivity", "hardware_button_enabled: " + hardwareButtonEnabled);
                Log.d("MainActivity", "lock_screen_ptt_enabled: " + lockScreenPTTEnabled);

                Intent hardwareIntent = new Intent(this, HardwarePTTService.class);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(hardwareIntent);
                    Log.d("MainActivity", "Hardware PTT service started as FOREGROUND service");
                } else {
                    startService(hardwareIntent);
                    Log.d("MainActivity", "Hardware PTT service started as regular service");
                }

                crashLogger.logInfo("MainActivity", "startLockScreenPTTService", "Hardware PTT service started");
            } else {
                Log.d("MainActivity", "*** NOT STARTING HARDWARE PTT SERVICE ***");
                Log.d("MainActivity", "hardware_button_enabled: " + hardwareButtonEnabled);
            }

            if (lockScreenPTTEnabled) {
                // Check required permissions for lock screen PTT
                if (!checkLockScreenPTTPermissions()) {
                    crashLogger.logError("MainActivity", "startLockScreenPTTService", "Required permissions not granted for lock screen PTT overlay", null);
                    // Returning here skips only the lock screen service. The hardware service
                    // above may already be running.
                    return;
                }

                // Create and start the LockScreenPTTService
                Intent lockScreenIntent = new Intent(this, LockScreenPTTService.class);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(lockScreenIntent);
                } else {
                    startService(lockScreenIntent);
                }

                crashLogger.logInfo("MainActivity", "startLockScreenPTTService", "Lock screen overlay service started");
            }
        } catch (Exception e) {
            crashLogger.logError("MainActivity", "startLockScreenPTTService", "Failed to start PTT services: " + e.getMessage());
        }
    }

    private boolean checkLockScreenPTTPermissions() {
        // Check overlay permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Log.w("MainActivity", "Overlay permission not granted for lock screen PTT");
                return false;
            }
        }

        // Check microphone permission
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Log.w("MainActivity", "Microphone permission not granted for lock screen PTT");
            return false;
        }

        return true;
    }

    public void requestLockScreenPTTPermissions() {
        // Request overlay permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setData(Uri.parse("package:" + getPackageName()));
            try {
                startActivity(intent);
                Toast.makeText(this, "Please enable overlay permission for lock screen PTT to work", Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Log.e("MainActivity", "Failed to open overlay permission settings", e);
            }
            return;
        }

        // Request microphone permission if overlay permission is granted
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // The request code must match the branch in onRequestPermissionsResult, which
            // then retries startLockScreenPTTService.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST_RECORD_AUDIO);
            return;
        }

        // All permissions granted, start the service
        startLockScreenPTTService();
    }

    // Logging methods for debugging
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key event logging
        DebugLogger.getInstance(this).logKeyEvent(event, "MainActivity");
        // Always call super to ensure proper handling
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {
        Log.d("MainActivity", "MainActivity onDestroy called");

        // Clean shutdown logging
        try {
            // This local prefs uses the "TelneLor" file opened with mode 0, which is MODE_PRIVATE.
            // It hides the field of the same name.
            SharedPreferences prefs = getSharedPreferences("TelneLor", 0);
            // app_running is set false before super.onDestroy so a normal close is recorded even
            // if later cleanup throws.
            prefs.edit().putBoolean("app_running", false).apply();

            if (crashLogger != null) {
                crashLogger.logInfo("MainActivity", "onDestroy", "App closed normally");
            }
        } catch (Exception e) {
            Log.e("MainActivity", "Failed to mark app as properly closed", e);
        }

        super.onDestroy();
        compositeDisposable.clear();
        if (audioRecorder != null) {
            audioRecorder.release();
        }

        // Release screen-off wake lock
        releaseScreenOffWakeLock();

        // Unregister incoming call receiver
        try {
            // Both unregister calls share one try. If the first receiver was never registered and
            // the call throws, the whisper receiver stays registered and hideIncomingCallIndicator
            // is skipped.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(incomingMessageReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(whisperModeReceiver);
            // Hide incoming call overlay if active
            hideIncomingCallIndicator();
        } catch (Exception e) {
            // Receiver was not registered
        }

        // Unregister auto play mode receiver
        try {
            // This receiver is unregistered on the activity context, not LocalBroadcastManager. It
            // must be unregistered through the same registry it was registered with.
            unregisterReceiver(autoPlayModeReceiver);
        } catch (Exception e) {
            // Receiver was not registered
        }

        // Unregister lock screen PTT receiver
        try {
            unregisterReceiver(lockScreenPTTReceiver);
        } catch (Exception e) {
            // Receiver was not registered
        }

        // Unregister board settings receiver
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(boardSettingsReceiver);
        } catch (Exception e) {
            // Receiver was not registered
        }

        // Clean up avatar popup manager
        if (avatarPopupManager != null) {
            avatarPopupManager.cleanup();
        }

        // Clean up memory bank manager
        if (memoryBankManager != null) {
            memoryBankManager.cleanup();
        }

        // Update user status to offline
        offlineStatusHandler.removeCallbacks(offlineStatusRunnable);
        updateOnlineStatus(false);

        // Stop PTT service
        Intent serviceIntent = new Intent(this, PTTService.class);
        stopService(serviceIntent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("MainActivity", "MainActivity onStop called - app moved to background");

        // Log app state changes without user visibility
        try {
            if (crashLogger != null) {
                crashLogger.logInfo("MainActivity", "onStop", "App moved to background");
            }
        } catch (Exception e) {
            Log.e("MainActivity", "Failed to log app background event", e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only update offline status if keep-alive is disabled
        if (prefs != null) {
            boolean keepAliveEnabled = KeepAliveService.isKeepAliveEnabled(prefs);
            if (!keepAliveEnabled) {
                // Delay offline status by 2 minutes when keep-alive is disabled
                offlineStatusHandler.postDelayed(offlineStatusRunnable, 120000); // 2 minutes delay
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        offlineStatusHandler.removeCallbacks(offlineStatusRunnable);
        // Update user status to online
        updateOnlineStatus(true);

        // Check for stuck PTT button state and recording state
        checkAndFixStuckPTT();

        // Additional safety: check and stop any stuck recordings
        if (isRecording && audioRecorder != null) {
            long currentTime = System.currentTimeMillis();
            long recordingDuration = currentTime - recordingStartTime;

            // If recording has been active for more than 35 seconds, force stop it
            if (recordingDuration > FAILSAFE_TIMEOUT_MS) {
                Log.w("MainActivity", "Detected stuck recording on resume - force stopping");
                ErrorLogger.getInstance(this).logError("WARNING", "STUCK_RECORDING_ON_RESUME",
                    "Recording was stuck for " + (recordingDuration / 1000) + " seconds - force stopped");

                try {
                    audioRecorder.stopRecording();
                } catch (Exception e) {
                    Log.e("MainActivity", "Error force stopping stuck recording", e);
                }

                // State is reset even if stopRecording threw, so the UI and failsafe timer never
                // stay in recording mode after a forced stop.
                isRecording = false;
                resetPTTButtonState();
                cancelFailsafeTimer();
                releaseScreenOffWakeLock();
            }
        }

        // Update security status icons
        updateSecurityStatusIcons();

        // Start tracking when app becomes visible
        if (deviceTracker != null && !deviceTracker.isTracking()) {
            deviceTracker.startTracking();
            errorLogger.logInfo("Device tracking started from onResume");
        } else if (deviceTracker != null) {
            // If tracking is already active, send immediate ping when app becomes visible
            deviceTracker.sendImmediatePing();
            errorLogger.logInfo("Sent immediate ping from onResume (tracking already active)");
        }

        // Retry any pending lifecycle logs when app becomes active
        if (crashLogger != null) {
            crashLogger.retryPendingLogs();
        }

        // Update whisper button and whisper mode icon
        updateWhisperButtonState();
        updateWhisperModeIcon();
    }

    /**
     * Check for and fix common stuck PTT states
     */
    private void checkAndFixStuckPTT() {
        try {
            if (buttonPTT != null) {
                // The button label is read as a recording indicator, so this check depends on the
                // label containing RELEASE while recording.
                String buttonText = buttonPTT.getText().toString();

                // Check if button is stuck in RELEASE state but not recording
                if (buttonText.contains("RELEASE") && !isRecording) {
                    Log.w("MainActivity", "Detected stuck PTT button - forcing reset");
                    resetPTTButtonState();
                    ErrorLogger.getInstance(this).logError("WARNING", "STUCK_PTT_DETECTED",
                        "PTT button was stuck showing RELEASE but not recording - auto-fixed");
                }

                // Check if recording has been active too long (35+ seconds)
                else if (buttonText.contains("RELEASE") && isRecording) {
                    long currentTime = System.currentTimeMillis();
                    long recordingDuration = currentTime - recordingStartTime;

                    // If recording has been active for more than 35 seconds, something is wrong
                    if (recordingDuration > FAILSAFE_TIMEOUT_MS) {
                        Log.w("MainActivity", "Detected stuck recording - forcing stop");
                        cancelRecording();
                        ErrorLogger.getInstance(this).logError("WARNING", "STUCK_RECORDING_DETECTED",
                            "Recording was stuck for " + (recordingDuration / 1000) + " seconds - force stopped");
                    }
                }
            }
        } catch (Exception e) {
            Log.e("MainActivity", "Error checking stuck PTT state", e);
        }
    }

    /**
     * Select a contact as the PTT recipient and switch to the Contacts tab
     */
    public void openContactChat(User contact) {
        // Set up simple recording for this contact
        currentRecipientType = "user";
        // The recipient type "user" and this id together make the PTT target. The id replaces the
        // -1 no-recipient value.
        currentRecipientId = contact.getId();
        // Use display name if available, otherwise fall back to username
        String displayName = contact.getDisplayName() != null && !contact.getDisplayName().isEmpty()
            ? contact.getDisplayName()
            : contact.getUsername();
        currentRecipientName = displayName;
        textCurrentSelection.setText(displayName);

        // Update PTT button state (including whisper button)
        updatePTTButtonState();
        updateWhisperButtonState();

        // Selection is logged through logError at INFO level.
        ErrorLogger.getInstance(this).logError("INFO", "Contact selected for PTT",
            "Contact: " + currentRecipientName + ", ID: " + currentRecipientId);

        // Switch to contacts tab for user feedback
        if (bottomNavigation.getSelectedItemId() != R.id.nav_contacts) {
            bottomNavigation.setSelectedItemId(R.id.nav_contacts);
        }
    }
    
    /**
     * Find the currently active board fragment
     */
    private BoardFragment findBoardFragment() {
        // Returns null when the container is empty or holds any other fragment type. Callers must
        // check for null.
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        if (currentFragment instanceof BoardFragment) {
            return (BoardFragment) currentFragment;
        }
        return null;
    }
    
    
    /**
     * Play PTT message audio from notification click using global queue
     * This ensures sequential playback with other received messages
     */
    private void playAudioMessage(String messageIdStr) {
        try {         

            Log.d("MainActivity", "playAudioMessage called with messageId: " + messageIdStr);
            
            // Parse messageId - handle both integer and decimal formats
            int messageId;
            try {
                // Decimal strings are parsed as double and truncated to int
                if (messageIdStr.contains(".")) {
                    // A decimal id is cut toward zero, so "42.0" and "42.9" both become 42. The
                    // parsed value only checks that the id is numeric. The queue still gets the
                    // original string, so "42.0" is queued with the file name
                    // "notification_msg_42.0.3gp".
                    double messageIdDouble = Double.parseDouble(messageIdStr);
                    messageId = (int) messageIdDouble;
                    Log.d("MainActivity", "Converted decimal messageId " + messageIdStr + " to integer: " + messageId);
                } else {
                    messageId = Integer.parseInt(messageIdStr);
                }
            } catch (NumberFormatException e) {
                Log.e("MainActivity", "Failed to parse messageId: " + messageIdStr + ", error: " + e.getMessage());
                // If the id can't be parsed, nothing is queued and the playback flag and PTT
                // button stay as they were.
                return;
            }
            Log.d("MainActivity", "Parsed messageId to int: " + messageId);
            Log.d("MainActivity", "\ud83c\udfb5 MAINACTIVITY: Adding message " + messageIdStr + " to sequential audio queue");
            
            // Use the GlobalAudioQueue to queue the message for sequential playback
            GlobalAudioQueue globalQueue = GlobalAudioQueue.getInstance(this);
            
            // Queue the message for sequential playback with other received messages
            globalQueue.queueMessageSimple(messageIdStr, "notification_msg_" + messageIdStr + ".3gp", "mainactivity");
            
            // Update UI state
            isAudioPlaybackActive = true;
            // The flag is set as soon as the message is queued, not when sound starts. Only the
            // grouped-sequence callbacks here clear it.
            updatePTTButtonState();
            
        } catch (NumberFormatException e) {
            Log.e("MainActivity", "Invalid message ID for notification audio: " + messageIdStr);
        }
    }
    
    
    /**
     * Play multiple grouped messages in sequence using GlobalAudioQueue
     */
    private void playGroupedMessages(String groupKey, String[] messageIds) {
        // This guard lets a null or empty array end quietly instead of calling the sequence with
        // nothing to play.
        if (messageIds == null || messageIds.length == 0) {
            Log.e("MainActivity", "No message IDs provided for grouped playback");
            return;
        }
        
        Log.d("MainActivity", "Starting grouped message playback for " + messageIds.length + " messages from " + groupKey);
        
        // Play the first message; when it finishes, play the next one, etc.
        playNextMessageInSequence(messageIds, 0);
    }
    
    /**
     * Play the next message in the sequence
     */
    private void playNextMessageInSequence(String[] messageIds, int currentIndex) {
        // This is the end of the sequence, reached by stepping past the last index. It always
        // clears the playback flag and refreshes the button.
        if (currentIndex >= messageIds.length) {
            Log.d("MainActivity", "Finished playing all messages in sequence");
            isAudioPlaybackActive = false;
            updatePTTButtonState();
            return;
        }
        
        String messageId = messageIds[currentIndex];
        Log.d("MainActivity", "Playing message " + (currentIndex + 1) + " of " + messageIds.length + ": " + messageId);
        
        try {
            // Validate that the message ID is numeric
            Integer.parseInt(messageId);
            
            // Use GlobalAudioQueue for grouped messages
            Log.d("MainActivity", "Adding grouped message " + messageId + " to global audio queue (message " + (currentIndex + 1) + " of " + messageIds.length + ")");
            // Messages are queued one at a time. Each message is queued only after the previous
            // one finishes or fails, so the order of messageIds is kept.
            GlobalAudioQueue globalQueue = GlobalAudioQueue.getInstance(this);
            
            // Listen for this message's completion to continue the sequence
            globalQueue.setQueueListener(new GlobalAudioQueue.QueueListener() {
                @Override
                public void onQueueStarted(int totalMessages) {
                    Log.d("MainActivity", "Sequential grouped message queue started");
                    isAudioPlaybackActive = true;
                    updatePTTButtonState();
                }
                
                @Override
                public void onMessageStarted(GlobalAudioQueue.AudioMessage message, int queueIndex, int totalMessages) {
                    // Callbacks are matched on the string id, so events for other queued messages
                    // don't advance this sequence.
                    if (message.messageId.equals(messageId)) {
                        Log.d("MainActivity", "Sequential playback started for grouped message " + (currentIndex + 1));
                    }
                }
                
                @Override
                public void onMessageFinished(GlobalAudioQueue.AudioMessage message, int queueIndex, int totalMessages) {
                    if (message.messageId.equals(messageId)) {
                        Log.d("MainActivity", "Sequential playback finished for grouped message " + (currentIndex + 1));
                        // Play the next message in sequence
                        if (currentIndex + 1 < messageIds.length) {
                            playNextMessageInSequence(messageIds, currentIndex + 1);
                        }
                    }
                }
                
                @Override
                public void onQueueFinished() {
                    Log.d("MainActivity", "Sequential grouped message queue finished");
                    isAudioPlaybackActive = false;
                    updatePTTButtonState();
                }
                
                @Override
                public void onQueueError(String error) {
                    Log.e("MainActivity", "Sequential grouped message queue error: " + error);
                    // Try to play next message
                    if (currentIndex + 1 < messageIds.length) {
                        playNextMessageInSequence(messageIds, currentIndex + 1);
                    } else {
                        isAudioPlaybackActive = false;
                        updatePTTButtonState();
                    }
                }
            });
            
            // Queue the message
            String fileName = "seq_msg_" + messageId + ".3gp";
            globalQueue.queueMessageSimple(messageId, fileName, "grouped");
            
        } catch (NumberFormatException e) {
            // Skips an invalid id. If it was the last one, the index check at the top ends the
            // sequence and clears playback state. Recursion depth is at most the number of ids.
            Log.e("MainActivity", "Invalid message ID in sequence: " + messageId);
            // Skip invalid message and try next
            playNextMessageInSequence(messageIds, currentIndex + 1);
        }
    }
    
    /**
     * Open group chat - set PTT target to group
     */
    public void openGroupChat(Group group) {
        try {
            // The log message handles a null group itself, because it runs before the null check
            // below.
            CrashLogger.getInstance(this).logInfo("MainActivity", "openGroupChat", 
                "Opening group chat - ID: " + (group != null ? group.getId() : "null") + 
                ", Name: " + (group != null ? group.getName() : "null"));
        	
            if (group == null) {
                CrashLogger.getInstance(this).logError("MainActivity", "openGroupChat", 
                    "Group parameter is null", new IllegalArgumentException("Group is null"));
                return;
            }
            
            // Set current recipient for PTT
            currentRecipientType = "group";
            // The group's own id, as selectGroupAsRecipient stores it (-1 means no recipient).
            currentRecipientId = group.getId();
            currentRecipientName = group.getName();
            
            CrashLogger.getInstance(this).logInfo("MainActivity", "openGroupChat", 
                "Set current recipient - Type: " + currentRecipientType + 
                ", ID: " + currentRecipientId + ", Name: " + currentRecipientName);
            
            // Update UI
            textCurrentSelection.setText(currentRecipientName);
            updatePTTButtonState();
            
            // Update board tab availability based on group selection
            updateBoardTabAvailability();
            
            ErrorLogger.getInstance(this).logError("INFO", "Group selected for PTT", 
                "Group: " + currentRecipientName + ", ID: " + currentRecipientId);
            
            // Check current tab and maintain it
            int currentTab = bottomNavigation.getSelectedItemId();
            String currentTabName = "Other";
            if (currentTab == R.id.nav_groups) {
                currentTabName = "Groups";
            } else if (currentTab == R.id.nav_contacts) {
                currentTabName = "Contacts";
            } else if (currentTab == R.id.nav_board) {
                currentTabName = "Board";
            }
            CrashLogger.getInstance(this).logInfo("MainActivity", "openGroupChat", 
                "Group selected, maintaining current tab: " + currentTabName);
            
            // Add a small delay to ensure fragment transaction completes before loading members
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // Re-check the current tab in case it changed
                int selectedTab = bottomNavigation.getSelectedItemId();
                if (selectedTab == R.id.nav_groups) {
                    GroupsFragment groupsFragment = findGroupsFragment();
                    if (groupsFragment != null) {
                        groupsFragment.showGroupMembers(group.getId(), group.getName());
                        CrashLogger.getInstance(this).logInfo("MainActivity", "openGroupChat", 
                            "Loading group members in Groups tab");
                    }
                } else if (selectedTab == R.id.nav_contacts) {
                    ContactsFragment contactsFragment = findContactsFragment();
                    if (contactsFragment != null) {
                        contactsFragment.loadGroupMembers(group.getId(), group.getName());
                        CrashLogger.getInstance(this).logInfo("MainActivity", "openGroupChat", 
                            "Loading group members in Contacts tab");
                    }
                }
            }, 300);
            
            CrashLogger.getInstance(this).logInfo("MainActivity", "openGroupChat", 
                "Successfully opened group chat for: " + group.getName());
                
        } catch (Exception e) {
            CrashLogger.getInstance(this).logError("MainActivity", "openGroupChat", 
                "Exception in openGroupChat", e);
        }
    }
    
    /**
     * Open group presentation fragment
     */
    public void openGroupPresentation(Group group) {
        try {
            CrashLogger.getInstance(this).logInfo("MainActivity", "openGroupPresentation", 
                "Opening group presentation - ID: " + (group != null ? group.getId() : "null") + 
                ", Name: " + (group != null ? group.getName() : "null"));
                
            if (group == null) {
                CrashLogger.getInstance(this).logError("MainActivity", "openGroupPresentation", 
                    "Group parameter is null", new IllegalArgumentException("Group is null"));
                return;
            }
            
            // Hide any currently visible PTT containers and selectors
            hidePTTContainer();
            hideContactSelector();
            
            // Create and show the group presentation fragment
            GroupPresentationFragment fragment = GroupPresentationFragment.newInstance(group);
            // Added to the back stack under "group_presentation", so Back returns to the fragment
            // shown before.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragmentContainer, fragment)
                    .addToBackStack("group_presentation")
                    .commit();
                    
            CrashLogger.getInstance(this).logInfo("MainActivity", "openGroupPresentation", 
                "Successfully opened group presentation for: " + group.getName());
                
        } catch (Exception e) {
            CrashLogger.getInstance(this).logError("MainActivity", "openGroupPresentation", 
                "Exception in openGroupPresentation", e);
        }
    }
 
   
  /**
     * Handle new intents when activity is already running,
     * such as notification clicks while the app is open.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // Every handler gets the same intent and runs in this order. An early return inside one
        // handler doesn't stop the others, so an intent with several flags can trigger several
        // actions.
        super.onNewIntent(intent);
        
        // Handle notification intents
        handleNotificationIntent(intent);
        handlePollNotificationIntent(intent);
        
        // Handle share intents
        handleShareIntent(intent);
        
        // Handle showContacts intent
        handleShowContactsIntent(intent);
    }
    
    /**
     * Handle poll notification clicks
     */
    private void handlePollNotificationIntent(Intent intent) {
        // Use the utility method to handle poll notification clicks
        PollNotificationService.handlePollNotificationClick(this, intent);
    }
    
    /**
     * Handle notification intents to play audio messages
     */
    private void handleNotificationIntent(Intent intent) {
        if (intent != null) {
            Log.d("MainActivity", "handleNotificationIntent called");
            Log.d("MainActivity", "Intent extras: " + intent.getExtras());
            
            // Handle calendar notification intents
            boolean openCalendar = intent.getBooleanExtra("open_calendar", false);
            // The calendar flag wins over audio only when a positive group_id is present. With a
            // missing or non-positive id, the code falls through to the audio checks.
            if (openCalendar) {
                int groupId = intent.getIntExtra("group_id", -1);
                int eventId = intent.getIntExtra("event_id", -1);
                Log.d("MainActivity", "Opening calendar for group_id: " + groupId + ", event_id: " + eventId);
                if (groupId > 0) {
                    openGroupCalendar(groupId, eventId);
                    return;
                }
            }
            
            // Survey notification: open the survey to answer it
            if (intent.getBooleanExtra("open_survey", false)) {
                startActivity(new Intent(this, SurveyResponseActivity.class)
                        .putExtra("survey_id", intent.getIntExtra("survey_id", -1)));
                return;
            }
            
            // Handle audio notification intents
            boolean playAudio = intent.getBooleanExtra("play_audio", false);
            String messageId = intent.getStringExtra("message_id");
            
            // Check for grouped message playback
            boolean playMessageGroup = intent.getBooleanExtra("play_message_group", false);
            String[] messageIds = intent.getStringArrayExtra("message_ids");
            String groupKey = intent.getStringExtra("group_key");
            String senderId = intent.getStringExtra("sender_id");
            
            Log.d("MainActivity", "play_audio flag: " + playAudio + ", messageId: " + messageId);
            Log.d("MainActivity", "play_message_group flag: " + playMessageGroup + 
                  ", messageIds count: " + (messageIds != null ? messageIds.length : 0));
            
            // When both the grouped and single-message flags are set, grouped playback wins. The
            // grouped path needs a non-empty id array.
            if (playMessageGroup && messageIds != null && messageIds.length > 0) {
                // Play multiple messages in sequence from the group
                String keyToUse = groupKey != null ? groupKey : senderId;
                Toast.makeText(this, "Playing " + messageIds.length + " messages in order...", Toast.LENGTH_SHORT).show();
                playGroupedMessages(keyToUse, messageIds);
            } else if (playAudio && messageId != null) {
                // Single message playback
                Toast.makeText(this, "Playing PTT message...", Toast.LENGTH_SHORT).show();
                playAudioMessage(messageId);
            }
        }
    }
    
    /**
     * Open the calendar for a specific group
     */
    private void openGroupCalendar(int groupId, int eventId) {
        Log.d("MainActivity", "openGroupCalendar called - groupId: " + groupId + ", eventId: " + eventId);
        
        // Without a token, no request is made and the user is asked to log in.
        String token = TokenManager.getToken(this);
        if (token == null) {
            Log.e("MainActivity", "No token available for calendar navigation");
            Toast.makeText(this, "Please login to view calendar", Toast.LENGTH_SHORT).show();
            return;
        }
        
        ApiClient apiClient = ApiClient.getInstance(this);
        if (apiClient == null || apiClient.getApiService() == null) {
            Log.e("MainActivity", "ApiClient not available");
            Toast.makeText(this, "Network error", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // The request runs on the IO scheduler and its result is handled on the main thread.
        // Toasts and fragment transactions in the callbacks need the main thread.
        apiClient.getApiService().getUserGroups("Bearer " + token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        response -> {
                            if (response != null && response.getData() != null) {
                                Group targetGroup = null;
                                // The first group with a matching id wins. The search is linear
                                // over the user's groups.
                                for (Group group : response.getData()) {
                                    if (group.getId() == groupId) {
                                        targetGroup = group;
                                        break;
                                    }
                                }
                                
                                if (targetGroup != null) {
                                    Log.d("MainActivity", "Group found, opening presentation");
                                    openGroupPresentation(targetGroup);
                                    
                                    // The event id only changes the toast. The default of -1 means
                                    // no event.
                                    if (eventId > 0) {
                                        Toast.makeText(this, "Viewing calendar event", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Log.e("MainActivity", "Group not found in user's groups");
                                    Toast.makeText(this, "Group not found", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Log.e("MainActivity", "Failed to load groups");
                                Toast.makeText(this, "Could not load groups", Toast.LENGTH_SHORT).show();
                            }
                        },
                        error -> {
                            Log.e("MainActivity", "Error loading groups for calendar", error);
                            Toast.makeText(this, "Error loading group", Toast.LENGTH_SHORT).show();
                        }
                );
    }
    
    /**
     * Handle share intents for text, images and videos to share to a board
     */
    private void handleShareIntent(Intent intent) {
        if (intent == null) return;
        
        String action = intent.getAction();
        String type = intent.getType();
        
        Log.d("MainActivity", "handleShareIntent called - Action: " + action + ", Type: " + type);
        
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("text/")) {
                handleSharedText(intent);
            } else if (type.startsWith("image/")) {
                handleSharedImage(intent);
            } else if (type.startsWith("video/")) {
                handleSharedVideo(intent);
            } else {
                Log.d("MainActivity", "Unsupported share type: " + type);
                Toast.makeText(this, "Only text, image and video sharing is supported", Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    /**
     * Handle showContacts intent to switch to contacts tab
     */
    private void handleShowContactsIntent(Intent intent) {
        if (intent != null && intent.getBooleanExtra("show_contacts", false)) {
            Log.d("MainActivity", "handleShowContactsIntent - showing contacts fragment");
            
            // Switch to contacts tab
            runOnUiThread(() -> {
                try {
                    // Use the existing bottomNavigation reference from class level
                    bottomNavigation.setSelectedItemId(R.id.nav_contacts);
                    
                    // Also directly show the ContactsFragment to ensure the UI loads
                    Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
                    if (!(currentFragment instanceof ContactsFragment)) {
                        loadFragment(new ContactsFragment());
                    }
                    
                    Log.d("MainActivity", "Successfully switched to contacts fragment");
                } catch (Exception e) {
                    Log.e("MainActivity", "Error switching to contacts fragment", e);
                }
            });
        }
    }
    
    /**
     * Handle shared text content
     */
    private void handleSharedText(Intent intent) {
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        String sharedSubject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        
        // A share with no EXTRA_TEXT is ignored silently. The subject may be null and is passed on
        // as is.
        if (sharedText != null) {
            Log.d("MainActivity", "Received shared text: " + sharedText);
            
            // Show board selection dialog
            showBoardSelectionDialog("text", sharedText, sharedSubject);
        }
    }
    
    /**
     * Handle shared image content
     */
    private void handleSharedImage(Intent intent) {
        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        
        if (imageUri != null) {
            Log.d("MainActivity", "Received shared image: " + imageUri.toString());
            
            // Show board selection dialog
            showBoardSelectionDialog("image", imageUri.toString(), null);
        }
    }
    
    /**
     * Handle shared video content
     */
    private void handleSharedVideo(Intent intent) {
        Uri videoUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        
        if (videoUri != null) {
            Log.d("MainActivity", "Received shared video: " + videoUri.toString());
            
            // Show board selection dialog
            showBoardSelectionDialog("video", videoUri.toString(), null);
        }
    }
    
    /**
     * Handle multiple shared images
     */
    private void handleSharedImages(Intent intent) {
        ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        
        if (imageUris != null && !imageUris.isEmpty()) {
            Log.d("MainActivity", "Received " + imageUris.size() + " shared images");
            
            // Only the first image is shared
            Uri firstImage = imageUris.get(0);
            showBoardSelectionDialog("image", firstImage.toString(), null);
        }
    }
    
    /**
     * Show dialog to select which board to share to
     */
    private void showBoardSelectionDialog(String contentType, String content, String subject) {
        String token = TokenManager.getToken(this);
        if (token == null) {
            Toast.makeText(this, "Please log in to share content", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Get user's groups
        ApiClient.getInstance(this).getApiService().getUserGroupsSync("Bearer " + token)
                .enqueue(new Callback<ApiResponse<List<Group>>>() {
            @Override
            public void onResponse(Call<ApiResponse<List<Group>>> call, Response<ApiResponse<List<Group>>> response) {
                // Needs an HTTP success, a body, and the body's own success flag. Any of these
                // failing gives the same "Failed to load groups" toast.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    List<Group> groups = response.body().getData();
                    if (groups != null && !groups.isEmpty()) {
                        showGroupSelectionDialog(groups, contentType, content, subject);
                    } else {
                        Toast.makeText(MainActivity.this, "No groups available to share to", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(MainActivity.this, "Failed to load groups", Toast.LENGTH_SHORT).show();
                }
            }
            
            @Override
            public void onFailure(Call<ApiResponse<List<Group>>> call, Throwable t) {
                Log.e("MainActivity", "Failed to load groups for sharing", t);
                Toast.makeText(MainActivity.this, "Failed to load groups: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    /**
     * Show group selection dialog
     */
    private void showGroupSelectionDialog(List<Group> groups, String contentType, String content, String subject) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Share to Board");
        
        // Names are built in list order, so the dialog's index maps directly to the same position
        // in groups.
        String[] groupNames = new String[groups.size()];
        for (int i = 0; i < groups.size(); i++) {
            groupNames[i] = groups.get(i).getName();
        }
        
        builder.setItems(groupNames, (dialog, which) -> {
            Group selectedGroup = groups.get(which);
            shareToBoard(selectedGroup, contentType, content, subject);
        });
        
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());
        builder.show();
    }
    
    /**
     * Share content to the selected board
     */
    private void shareToBoard(Group group, String contentType, String content, String subject) {
        try {
            Log.d("MainActivity", "shareToBoard called - Group: " + group.getName() + 
                  ", Type: " + contentType + ", Content length: " + (content != null ? content.length() : 0));
            
            // Navigate to board tab
            bottomNavigation.setSelectedItemId(R.id.nav_board);
            
            // Create BoardFragment with arguments
            BoardFragment boardFragment = new BoardFragment();
            // The board reads the group from these argument keys.
            Bundle args = new Bundle();
            args.putInt("group_id", group.getId());
            args.putString("group_name", group.getName());
            boardFragment.setArguments(args);
            
            Log.d("MainActivity", "Replacing fragment with BoardFragment for group: " + group.getName());
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentContainer, boardFragment)
                    .commit();
                    
            // Set the shared content after a delay to ensure fragment is ready
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                try {
                    Log.d("MainActivity", "Handler executing - setting shared content");
                    if ("text".equals(contentType)) {
                        Log.d("MainActivity", "Setting shared text");
                        boardFragment.setSharedText(content, subject);
                    } else if ("image".equals(contentType) || "video".equals(contentType)) {
                        Log.d("MainActivity", "Setting shared media: " + content);
                        // Convert string URI back to Uri object
                        Uri mediaUri = Uri.parse(content);
                        boardFragment.setSharedMedia(mediaUri, contentType);
                    } else {
                        Log.w("MainActivity", "Unknown content type: " + contentType);
                        Toast.makeText(this, "Unsupported content type: " + contentType, Toast.LENGTH_SHORT).show();
                        // Returning here skips the "Sharing to" toast for unknown content types.
                        return;
                    }
                    
                    Toast.makeText(this, "Sharing to " + group.getName() + " board", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Log.e("MainActivity", "Error in handler setting shared content", e);
                    Toast.makeText(this, "Error sharing content: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }, 2500); // Delay to let the fragment finish loading
            
        } catch (Exception e) {
            Log.e("MainActivity", "Error in shareToBoard method", e);
            Toast.makeText(this, "Error sharing content: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Creates the partial wake lock lazily on first use and reuses the same instance afterwards.
     * Failures are logged and swallowed, so PTT carries on without the lock.
     */
    private void acquireScreenOffWakeLock() {
        try {
            if (screenOffWakeLock == null) {
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (powerManager != null) {
                    screenOffWakeLock = powerManager.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK, 
                        "TelneLor:ScreenOffPTTWakeLock"
                    );
                }
            }
            if (screenOffWakeLock != null && !screenOffWakeLock.isHeld()) {
                // The 30-second timeout makes the system drop the lock by itself even if
                // releaseScreenOffWakeLock is never reached. The isHeld check keeps at most one
                // acquisition outstanding, so a single release frees it.
                screenOffWakeLock.acquire(30000); // 30 second timeout for PTT
                Log.d("MainActivity", "Screen-off wake lock acquired for PTT");
            }
        } catch (Exception e) {
            Log.e("MainActivity", "Failed to acquire screen-off wake lock", e);
        }
    }
    
    private void releaseScreenOffWakeLock() {
        try {
            // The lock may already have been released by its 30-second timeout. Releasing a lock
            // that is not held throws, so the held check comes first.
            if (screenOffWakeLock != null && screenOffWakeLock.isHeld()) {
                screenOffWakeLock.release();
                Log.d("MainActivity", "Screen-off wake lock released");
            }
        } catch (Exception e) {
            Log.e("MainActivity", "Failed to release screen-off wake lock", e);
        }
    }
    
    /**
     * Apply theme to all components that need manual color handling
     */
    private void applyThemeToComponents() {
        try {
            // Apply theme to TextViews
            if (textCurrentSelection != null) {
                ThemeManager.applyThemeToTextView(this, textCurrentSelection);
            }
            if (textRecordingStatus != null) {
                ThemeManager.applyThemeToTextView(this, textRecordingStatus);
            }
            if (textRecordingDuration != null) {
                ThemeManager.applyThemeToTextView(this, textRecordingDuration);
            }
            if (textAppVersion != null) {
                ThemeManager.applyThemeToTextView(this, textAppVersion);
            }
            
            // Apply theme to PTT button background for TRON
            if (buttonPTT != null) {
                ThemeManager.Theme currentTheme = ThemeManager.getTheme(this);
                // Only TRON overrides the PTT button background and text color here; other themes
                // keep what they already had.
                if (currentTheme == ThemeManager.Theme.TRON) {
                    buttonPTT.setBackground(ThemeManager.getPTTButtonBackground(this));
                    buttonPTT.setTextColor(ContextCompat.getColor(this, R.color.theme_tron_orange));
                }
            }
            
            // Apply theme to whisper button background
            updateWhisperButtonState();
            
            // Update mute button state with new theme
            if (buttonMute != null) {
                // Reads the stored mute flag, defaulting to unmuted, so the button reflects the
                // saved state under the new colors.
                boolean isMuted = prefs.getBoolean("is_muted", false);
                updateMuteButtonState(isMuted);
            }
            
            // Update top navigation buttons
            setupTopNavigationButtons();
            
            // Update PTT area background
            View layoutPTTControls = findViewById(R.id.layoutPTTControls);
            if (layoutPTTControls != null) {
                layoutPTTControls.setBackground(ThemeManager.getPTTAreaBackground(this));
            }
            
            findViewById(R.id.layoutTalkingTo);
            
            // Update navigation buttons with the theme colors
            setupTopNavigationButtons();
            
            // Update bottom navigation with theme-specific colors
            if (bottomNavigation != null) {
                bottomNavigation.setBackgroundColor(
                    ThemeManager.getSurfaceColor(this));
                bottomNavigation.setItemTextColor(
                    ColorStateList.valueOf(ThemeManager.getTextPrimaryColor(this)));
                bottomNavigation.setItemIconTintList(
                    ThemeManager.getBottomNavigationIconColorStateList(this));
            }
            
            // Special TRON theme handling for logo and labels
            applyTronThemeSpecificColors();
            
            
            Log.d("MainActivity", "Theme applied to components successfully");
        } catch (Exception e) {
            Log.e("MainActivity", "Failed to apply theme to components", e);
        }
    }
    
    /**
     * Apply TRON-specific theme colors that need manual handling
     */
    private void applyTronThemeSpecificColors() {
        try {
            ThemeManager.Theme currentTheme = ThemeManager.getTheme(this);
            // Non-TRON themes leave the logo and labels untouched here.
            if (currentTheme == ThemeManager.Theme.TRON) {
                ImageView imageLogoBackground = findViewById(R.id.imageLogoBackground);
                if (imageLogoBackground != null) {
                    // Switch to the TRON logo
                    imageLogoBackground.setImageResource(R.drawable.ic_whisper_logo_tron);
                }
                
                TextView textLogoW = findViewById(R.id.textLogoW);
                if (textLogoW != null) {
                    // Orange for "w" in TRON theme
                    textLogoW.setTextColor(ContextCompat.getColor(this, R.color.theme_tron_orange));
                }
                
                TextView textLogoWhisper = findViewById(R.id.textLogoWhisper);
                if (textLogoWhisper != null) {
                    // Accent color for the rest of the logo text
                    textLogoWhisper.setTextColor(ThemeManager.getAccentColor(this));
                }
                
                
                // Update "Talking to:" label to the accent color
                TextView textTalkingToLabel = findViewById(R.id.textTalkingToLabel);
                if (textTalkingToLabel != null) {
                    textTalkingToLabel.setTextColor(ThemeManager.getAccentColor(this));
                }
                
                // Update current selection text to the accent color
                TextView textCurrentSelection = findViewById(R.id.textCurrentSelection);
                if (textCurrentSelection != null) {
                    textCurrentSelection.setTextColor(ThemeManager.getAccentColor(this));
                }
            }
        } catch (Exception e) {
            Log.e("MainActivity", "Failed to apply Tron theme specific colors", e);
        }
    }
    
    /**
     * First-time launch check; currently does nothing
     */
    private void checkFirstTimeLaunch() {
    }
    
    /**
     * Show theme selection dialog
     */
    private void showThemeSelectionDialog() {
        String[] themes = {"Default", "Tron (Dark)", "Talky (Professional)", "Rangers (Blue)", "Marcus (Blue)"};
        // Parallel to the themes labels: the dialog's "which" index picks the entry at the same
        // position here. Both arrays must keep the same order and length.
        ThemeManager.Theme[] themeValues = {ThemeManager.Theme.DEFAULT, ThemeManager.Theme.TRON, ThemeManager.Theme.TALKY, ThemeManager.Theme.RANGERS, ThemeManager.Theme.MARCUS};
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Theme");
        builder.setItems(themes, (dialog, which) -> {
            ThemeManager.setTheme(this, themeValues[which]);
            
            // Apply new theme
            recreate();
        });
        builder.show();
    }
    
    /**
     * Apply the current theme to the UI
     */
    private void applyTheme() {
        try {
            // Apply theme to the main content view
            View rootView = findViewById(android.R.id.content);
            if (rootView != null) {
                ThemeManager.applyThemeToView(this, rootView);
            }
            
            // Special handling for TRON theme system bars
            applyTronThemeSystemBars();
            
            Log.d("MainActivity", "Theme applied successfully");
        } catch (Exception e) {
            Log.e("MainActivity", "Failed to apply theme", e);
        }
    }
    
    /**
     * Apply theme-specific system bar colors with special handling for TRON theme
     */
    private void applyTronThemeSystemBars() {
        try {
            ThemeManager.Theme currentTheme = ThemeManager.getTheme(this);
            
            if (currentTheme == ThemeManager.Theme.TRON) {
                // 0xFF000000 is ARGB: alpha FF (opaque), RGB all zero, so pure black.
                getWindow().setStatusBarColor(0xFF000000); // Pure black for status bar
                getWindow().setNavigationBarColor(0xFF000000); // Pure black for nav bar
                
                // For TRON theme, always use light navigation bar icons
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Clears only the light-navigation-bar bit and keeps every other system UI
                    // flag. The flag exists from API 26, hence the version check.
                    getWindow().getDecorView().setSystemUiVisibility(
                        getWindow().getDecorView().getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                }
            } else {
                // Apply theme-specific system bar colors for other themes
                int statusBarColor;
                int navigationBarColor;
                boolean lightNavigationBar;
                
                // DEFAULT and any theme not listed share the same branch.
                switch (currentTheme) {
                    case TALKY:
                        statusBarColor = ContextCompat.getColor(this, R.color.theme_talky_primary_dark);
                        navigationBarColor = ContextCompat.getColor(this, R.color.theme_talky_primary_dark);
                        lightNavigationBar = false;
                        break;
                    case RANGERS:
                        statusBarColor = ContextCompat.getColor(this, R.color.theme_rangers_primary_dark);
                        navigationBarColor = ContextCompat.getColor(this, R.color.theme_rangers_primary_dark);
                        lightNavigationBar = false;
                        break;
                    case MARCUS:
                        statusBarColor = ContextCompat.getColor(this, R.color.theme_marcus_primary_dark);
                        // A white bar needs the light flag below so the navigation icons are drawn
                        // dark and stay visible.
                        navigationBarColor = Color.WHITE; // White navigation bar for Marcus
                        lightNavigationBar = true; // Light navigation bar with dark icons
                        break;
                    case DEFAULT:
                    default:
                        statusBarColor = ContextCompat.getColor(this, R.color.theme_default_primary);
                        navigationBarColor = ContextCompat.getColor(this, R.color.theme_default_surface);
                        lightNavigationBar = true;
                        break;
                }
                
                getWindow().setStatusBarColor(statusBarColor);
                getWindow().setNavigationBarColor(navigationBarColor);
                
                // Set navigation bar icon color
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Read-modify-write keeps the other visibility flags intact and flips only the
                    // light-navigation-bar bit.
                    int flags = getWindow().getDecorView().getSystemUiVisibility();
                    if (lightNavigationBar) {
                        flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                    } else {
                        flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                    }
                    getWindow().getDecorView().setSystemUiVisibility(flags);
                }
            }
        } catch (Exception e) {
            Log.e("MainActivity", "Failed to apply system bar colors", e);
        }
    }
    
    /**
     * Apply theme-specific background to the main layout
     */
    private void applyThemeBackground() {
        try {
            View rootView = findViewById(android.R.id.content);
            LinearLayout mainLayout = null;
            
            // Find the main LinearLayout
            if (rootView instanceof ViewGroup) {
                ViewGroup rootGroup = (ViewGroup) rootView;
                // Takes the first child of the content frame as the main layout. If it is not a
                // LinearLayout, no background is set and only a warning is logged.
                View firstChild = rootGroup.getChildAt(0);
                if (firstChild instanceof LinearLayout) {
                    mainLayout = (LinearLayout) firstChild;
                }
            }
            
            if (mainLayout != null) {
                // Apply the appropriate gradient background based on theme
                ThemeManager.Theme currentTheme = ThemeManager.getTheme(this);
                if (currentTheme == ThemeManager.Theme.TRON) {
                    mainLayout.setBackground(getDrawable(R.drawable.tron_theme_gradient));
                    Log.d("MainActivity", "Applied Tron theme gradient background");
                } else {
                    mainLayout.setBackground(getDrawable(R.drawable.light_theme_gradient));
                    Log.d("MainActivity", "Applied light theme gradient background");
                }
                
                // Apply enhanced styling for Default theme
                if (currentTheme == ThemeManager.Theme.DEFAULT) {
                    // Runs after the gradient is set, so the header and bottom navigation
                    // backgrounds set there sit over that gradient.
                    applyDefaultThemeEnhancements();
                }
            } else {
                Log.w("MainActivity", "Could not find main layout for background theming");
            }
        } catch (Exception e) {
            Log.e("MainActivity", "Failed to apply theme background", e);
        }
    }
    
    /**
     * Apply enhanced styling for Default theme
     */
    private void applyDefaultThemeEnhancements() {
        try {
            // Enhance the header background
            View rootView = findViewById(android.R.id.content);
            if (rootView instanceof ViewGroup) {
                ViewGroup rootGroup = (ViewGroup) rootView;
                View mainLayout = rootGroup.getChildAt(0);
                if (mainLayout instanceof ViewGroup) {
                    ViewGroup mainGroup = (ViewGroup) mainLayout;
                    // The header is taken to be the main layout's first child. It is only restyled
                    // when it is a LinearLayout.
                    if (mainGroup.getChildCount() > 0) {
                        View header = mainGroup.getChildAt(0);
                        if (header instanceof LinearLayout) {
                            header.setBackground(getDrawable(R.drawable.main_header_background_light));
                            
                            // Remove elevation to eliminate shadow
                            header.setElevation(0);
                            // Zero elevation alone can still leave an outline. Dropping the
                            // outline provider removes the shadow source as well.
                            header.setOutlineProvider(null);
                            Log.d("MainActivity", "Applied enhanced header background for Default theme");
                        }
                    }
                }
            }
            
            // Enhance the bottom navigation
            BottomNavigationView bottomNav = findViewById(R.id.bottomNavigation);
            if (bottomNav != null) {
                // setElevation takes pixels, so 8dp is converted first.
                bottomNav.setElevation(dpToPx(8)); // Add subtle elevation for shadow
                bottomNav.setBackground(getDrawable(R.drawable.bottom_nav_enhanced_background));
                Log.d("MainActivity", "Applied enhanced bottom navigation for Default theme");
            }
            
        } catch (Exception e) {
            Log.e("MainActivity", "Failed to apply Default theme enhancements", e);
        }
    }
    
    private int dpToPx(int dp) {
        // Rounds to the nearest whole pixel. Example: 8dp at density 2.75 is 22.0, so 22 px; at
        // density 1.5 it is 12 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
    
    private void sendLogToServer(final String logType, final String message, final org.json.JSONObject additionalData) {
        // Each call starts its own thread, because Android rejects network I/O on the main thread.
        // Failures are only logged and are never retried.
        new Thread(() -> {
            try {
                // Create log data as JSON
                org.json.JSONObject logData = new org.json.JSONObject();
                logData.put("type", logType);
                logData.put("message", "[MainActivity] " + message);
                // A new formatter is made per call. It uses the device's default locale and time
                // zone.
                logData.put("timestamp", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
                
                // Add user ID if available
                String userId = prefs.contains("user_id") ? String.valueOf(prefs.getInt("user_id", -1)) : null;
                // user_id is only added when one is stored in prefs.
                if (userId != null) {
                    logData.put("user_id", userId);
                }
                
                // Add device info
                org.json.JSONObject deviceInfo = new org.json.JSONObject();
                deviceInfo.put("device", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
                deviceInfo.put("android_version", android.os.Build.VERSION.RELEASE);
                deviceInfo.put("sdk_int", android.os.Build.VERSION.SDK_INT);
                deviceInfo.put("app_version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                
                // Include any additional data
                if (additionalData != null) {
                    // The caller's extra data is nested inside device_info under "audio_details",
                    // not at the top level.
                    deviceInfo.put("audio_details", additionalData);
                }
                
                // device_info is stored as a JSON string, not as a nested object. The receiver has
                // to parse it a second time.
                logData.put("device_info", deviceInfo.toString());
                
                // Send to server
                String serverUrl = prefs.getString("server_url", "https://server.example");
                java.net.URL url = new java.net.URL(serverUrl + "/api/logs");
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                // The 5-second connect and read timeouts cap how long this background thread can
                // wait on the server.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                
                try (java.io.OutputStream os = conn.getOutputStream()) {
                    byte[] input = logData.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
                    os.write(input, 0, input.length);
                }
                
                // Reading the response code completes the request. Any code other than 200,
                // including other 2xx codes, is logged as a failure.
                int responseCode = conn.getResponseCode();
                if (responseCode != 200) {
                    Log.e("MainActivity", "Failed to send log to server. Response code: " + responseCode);
                }
                
            } catch (Exception e) {
                Log.e("MainActivity", "Error sending log to server: " + e.getMessage());
            }
        }).start();
    }
    
    /**
     * Update contact UI when an incoming message is received
     */
    private void updateContactForIncomingMessage(String senderId, String messageId) {
        // A missing sender or message id is dropped without any log entry.
        if (senderId == null || messageId == null) return;
        
        try {
            // The sender id must parse as an int. A non-numeric id is logged and no contact is
            // updated.
            int senderIdInt = Integer.parseInt(senderId);
            
            Log.d("MainActivity", "Updating contact for incoming message - Sender: " + senderId + ", Message: " + messageId);
            
            // Find the current ContactsFragment
            ContactsFragment contactsFragment = findContactsFragment();
            // If the fragment or its adapter does not exist yet, the update is dropped, not queued
            // for later.
            if (contactsFragment != null && contactsFragment.contactsAdapter != null) {
                // Adapter changes are posted to the main thread, so this method can be called from
                // a background thread.
                runOnUiThread(() -> {
                    // Highlight contact and show replay icon
                    contactsFragment.contactsAdapter.highlightContact(senderIdInt);
                    contactsFragment.contactsAdapter.setLastMessageForContact(senderIdInt, messageId);
                    Log.d("MainActivity", "\u2705 Updated contact highlighting for sender: " + senderId + ", message: " + messageId);
                });
            } else {
                Log.w("MainActivity", "\u274c Could not find ContactsFragment or adapter to update highlighting");
            }
        } catch (NumberFormatException e) {
            Log.e("MainActivity", "Invalid sender ID format: " + senderId);
        }
    }
    
    /**
     * Find the current ContactsFragment
     */
    private ContactsFragment findContactsFragment() {
        try {
            // Try to find the current fragment in the container
            Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
            if (currentFragment instanceof ContactsFragment) {
                return (ContactsFragment) currentFragment;
            }
            
            // If not the current fragment, search in the fragment manager
            ContactsFragment contactsFragment = (ContactsFragment) getSupportFragmentManager()
                .findFragmentByTag("ContactsFragment");
            if (contactsFragment != null) {
                return contactsFragment;
            }
            
            // Search through all fragments in the manager
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof ContactsFragment) {
                    return (ContactsFragment) fragment;
                }
            }
        } catch (Exception e) {
            Log.e("MainActivity", "Error finding ContactsFragment: " + e.getMessage());
        }
        return null;
    }
    
    /**
     * Find the current GroupsFragment
     */
    private GroupsFragment findGroupsFragment() {
        try {
            // Same three-step lookup as for contacts: the container first, then the
            // "GroupsFragment" tag, then any GroupsFragment in the manager.
            Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
            if (currentFragment instanceof GroupsFragment) {
                return (GroupsFragment) currentFragment;
            }
            
            GroupsFragment groupsFragment = (GroupsFragment) getSupportFragmentManager()
                .findFragmentByTag("GroupsFragment");
            if (groupsFragment != null) {
                return groupsFragment;
            }
            
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof GroupsFragment) {
                    return (GroupsFragment) fragment;
                }
            }
        } catch (Exception e) {
            Log.e("MainActivity", "Error finding GroupsFragment: " + e.getMessage());
        }
        return null;
    }
    
    /**
     * Play a specific message by ID (for replay functionality)
     */
    public void playMessageById(String messageId) {
        // Null or empty ids are rejected with a toast before anything is queued.
        if (messageId == null || messageId.isEmpty()) {
            Toast.makeText(this, "Invalid message ID", Toast.LENGTH_SHORT).show();
            return;
        }
        
        try {
            // Validate that the message ID is numeric
            Integer.parseInt(messageId);
            // Replay goes through the shared global queue with "replay" as the group id, so it is
            // played in sequence with other queued audio.
            Log.d("MainActivity", "Adding replay message " + messageId + " to global audio queue");
            
            // Add the specific message to the global audio queue with "replay" as the group ID
            GlobalAudioQueue globalQueue = GlobalAudioQueue.getInstance(this);
            
            // Set up a listener to track this specific message
            globalQueue.setQueueListener(new GlobalAudioQueue.QueueListener() {
                @Override
                public void onQueueStarted(int totalMessages) {
                    // isAudioPlaybackActive is only changed by these queue callbacks: true on
                    // start, false on finish or error. The PTT button is refreshed each time.
                    Log.d("MainActivity", "Replay sequential queue started");
                    isAudioPlaybackActive = true;
                    updatePTTButtonState();
                }
                
                @Override
                public void onMessageStarted(GlobalAudioQueue.AudioMessage message, int currentIndex, int totalMessages) {
                    // Other messages passing through the queue also reach this listener; only the
                    // replayed id is logged.
                    if (message.messageId.equals(messageId)) {
                        Log.d("MainActivity", "Replay started for message: " + messageId);
                    }
                }
                
                @Override
                public void onMessageFinished(GlobalAudioQueue.AudioMessage message, int currentIndex, int totalMessages) {
                    if (message.messageId.equals(messageId)) {
                        Log.d("MainActivity", "Replay finished for message: " + messageId);
                    }
                }
                
                @Override
                public void onQueueFinished() {
                    Log.d("MainActivity", "Replay sequential queue finished");
                    isAudioPlaybackActive = false;
                    updatePTTButtonState();
                }
                
                @Override
                public void onQueueError(String error) {
                    Log.e("MainActivity", "Replay sequential queue error: " + error);
                    isAudioPlaybackActive = false;
                    updatePTTButtonState();
                    // The toast is wrapped in runOnUiThread so it is shown from the main thread
                    // whatever thread reports the error.
                    runOnUiThread(() -> Toast.makeText(MainActivity.this, 
                        "Replay failed: " + error, Toast.LENGTH_SHORT).show());
                }
            });
            
            // Use queueMessageSimple with a simple filename for replay messages
            globalQueue.queueMessageSimple(messageId, "replay_message_" + messageId + ".3gp", "replay");
        } catch (NumberFormatException e) {
            Log.e("MainActivity", "Invalid message ID format: " + messageId);
            Toast.makeText(this, "Invalid message ID", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Get the current search context based on the active fragment
     */
    private SearchManager.SearchContext getCurrentSearchContext() {
        Fragment currentFragment = getCurrentFragment();
        if (currentFragment instanceof ContactsFragment) {
            return SearchManager.SearchContext.CONTACTS;
        } else if (currentFragment instanceof GroupsFragment) {
            return SearchManager.SearchContext.GROUPS;
        } else if (currentFragment.getClass().getSimpleName().contains("Board")) {
            return SearchManager.SearchContext.BOARDS;
        } else if (currentFragment.getClass().getSimpleName().contains("GroupPresentation") ||
                   currentFragment.getClass().getSimpleName().contains("GroupHomepage")) {
            return SearchManager.SearchContext.GROUP_PRESENTATION;
        }
        // Any other fragment falls back to contact search.
        return SearchManager.SearchContext.CONTACTS; // default
    }
    
    /**
     * Get current fragment helper method
     */
    private Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /**
     * Setup search callbacks for different fragment types
     */
    private void setupSearchCallbacks() {
        // Contact search callback
        searchManager.setContactSearchCallback((query, callback) -> {
            // The target fragment is looked up each time a query arrives. If a different fragment
            // is showing, the query is dropped and the callback is never invoked.
            Fragment currentFragment = getCurrentFragment();
            if (currentFragment instanceof ContactsFragment) {
                ((ContactsFragment) currentFragment).performSearch(query, callback);
            }
        });

        // Group search callback
        searchManager.setGroupSearchCallback((query, callback) -> {
            Fragment currentFragment = getCurrentFragment();
            if (currentFragment instanceof GroupsFragment) {
                ((GroupsFragment) currentFragment).performSearch(query, callback);
            }
        });

        // Board search callback: always returns no results
        searchManager.setBoardSearchCallback((query, callback) -> {
            // Board search answers at once with an empty list, so the caller always gets a reply
            // even though nothing is searched.
            callback.onBoardResults(new ArrayList<>());
        });

        // Group presentation search callback
        Log.d("MainActivity", "Setting up group presentation search callback");
        searchManager.setGroupPresentationSearchCallback((query) -> {
            Fragment currentFragment = getCurrentFragment();
            Log.d("MainActivity", "Group presentation search callback triggered with query: " + query);
            Log.d("MainActivity", "Current fragment: " + (currentFragment != null ? currentFragment.getClass().getSimpleName() : "null"));
            // The fragment is matched by a substring of its simple class name rather than by type.
            // Renaming such a fragment class silently stops the search from reaching it.
            if (currentFragment != null && 
                (currentFragment.getClass().getSimpleName().contains("GroupPresentation") ||
                 currentFragment.getClass().getSimpleName().contains("GroupHomepage"))) {
                try {
                    // Try to call performSearch method on the fragment
                    Log.d("MainActivity", "Attempting to call performSearch on fragment");
                    // getMethod finds only public methods, so the fragment must declare a public
                    // performSearch(String). If it is renamed or its parameters change, the call
                    // fails at runtime and the exception is only logged.
                    currentFragment.getClass().getMethod("performSearch", String.class)
                            .invoke(currentFragment, query);
                    Log.d("MainActivity", "Successfully called performSearch");
                } catch (Exception e) {
                    Log.e("MainActivity", "Failed to call performSearch on GroupPresentationFragment", e);
                }
            } else {
                Log.w("MainActivity", "Fragment is not GroupPresentationFragment, cannot perform search");
            }
        });

        // Contact selection callback
        searchManager.setContactSelectionCallback((contact) -> {
            Fragment currentFragment = getCurrentFragment();
            if (currentFragment instanceof ContactsFragment) {
                ((ContactsFragment) currentFragment).handleContactSelection(contact);
            }
        });

        // Group selection callback
        searchManager.setGroupSelectionCallback((group) -> {
            Fragment currentFragment = getCurrentFragment();
            if (currentFragment instanceof GroupsFragment) {
                ((GroupsFragment) currentFragment).handleGroupSelection(group);
            }
        });
        
        // Group creation callback
        searchManager.setGroupCreationCallback((groupName) -> {
            Fragment currentFragment = getCurrentFragment();
            if (currentFragment instanceof GroupsFragment) {
                ((GroupsFragment) currentFragment).handleGroupCreation(groupName);
            }
        });
    }

    /**
     * Set the current group
     */
    public void setCurrentGroup(Group group) {
        this.currentGroup = group;
        // Null is accepted and clears the selection. navigateToBoard then only shows a toast.
        Log.d("MainActivity", "Current group set: " + (group != null ? group.getName() : "null"));
    }
    
    /**
     * Navigate to the board for the current group
     */
    public void navigateToBoard() {
        // Without a selected group no board can be built, so the user is told and nothing else
        // changes.
        if (currentGroup == null) {
            Toast.makeText(this, "No group selected", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Create Board object from current group
        Board board = new Board();
        // The board takes the group's id both as its own id and as its group id.
        board.setId(currentGroup.getId());
        board.setGroupId(currentGroup.getId());
        board.setName(currentGroup.getName());
        board.setGroupName(currentGroup.getName());
        board.setMemberCount(currentGroup.getMemberCount());
        board.setUserRole(currentGroup.getUserRole());
        // The admin flag comes from the stored token, not from the group's user role.
        board.setAdmin(TokenManager.isAdmin(this));
        
        Fragment boardFragment = BoardEnhancedFragment.newInstance(board);
        loadFragment(boardFragment);
        
        // The bottom bar is updated after the fragment loads so the selected tab matches the shown
        // screen. This is skipped if the bar is not set up.
        if (bottomNavigation != null) {
            bottomNavigation.setSelectedItemId(R.id.nav_board);
        }
        
        Log.d("MainActivity", "Navigated to board for group: " + currentGroup.getName());
    }

    /**
     * Setup security status manager
     */
    private void setupSecurityStatusManager() {
        Log.d("MainActivity", "Setting up security status manager");

        securityStatusManager = new SecurityStatusManager(this);
        // Each feature change is passed on to be logged. The all-updated event is only logged.
        securityStatusManager.setStatusListener(new SecurityStatusManager.SecurityStatusListener() {
            @Override
            public void onSecurityStatusChanged(SecurityStatusManager.SecurityFeature feature,
                                               SecurityStatusManager.FeatureStatus status,
                                               String details) {
                updateSecurityIcon(feature, status);
            }

            @Override
            public void onAllStatusesUpdated() {
                Log.d("MainActivity", "All security statuses updated");
            }
        });

        // Start periodic status checks
        securityStatusManager.startPeriodicStatusCheck();
        // The refresh runs right after the periodic check starts, so statuses are reported without
        // waiting for the first interval.
        securityStatusManager.forceRefresh();

        Log.d("MainActivity", "Security status manager setup complete");
    }

    /**
     * Log the state change of a security feature
     */
    private void updateSecurityIcon(SecurityStatusManager.SecurityFeature feature, 
                                   SecurityStatusManager.FeatureStatus status) {
        // The body is posted to the UI thread, whichever thread the status listener fires on.
        runOnUiThread(() -> {
            // Log the status change
            String featureName = "";
            // A feature not listed leaves featureName empty, and the log line is still written.
            switch (feature) {
                case WHISPER_RSA_MODE:
                    featureName = "Whisper RSA";
                    break;
                case WHISPER_SIGNAL_MODE:
                    featureName = "Whisper Signal";
                    break;
                case WHISPER_EPHEMERAL_MESSAGES:
                    featureName = "Ephemeral";
                    break;
                case WHISPER_METADATA_PROTECTION:
                    featureName = "Metadata";
                    break;
            }
            
            switch (status) {
                case ACTIVE:
                    Log.d("MainActivity", featureName + " security feature is ACTIVE");
                    break;
                case ENABLED:
                    Log.d("MainActivity", featureName + " security feature is ENABLING");
                    break;
                case ERROR:
                    Log.d("MainActivity", featureName + " security feature has ERROR");
                    break;
                // Every status other than ACTIVE, ENABLED and ERROR is logged as DISABLED.
                default:
                    Log.d("MainActivity", featureName + " security feature is DISABLED");
                    break;
            }
        });
    }

    /**
     * Show status picker dialog
     */
    private void showStatusPicker() {
        // This covers inflation, view lookup and show. Any failure there ends in a toast instead
        // of a crash.
        try {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_status_picker, null);
            builder.setView(dialogView);

            androidx.appcompat.app.AlertDialog dialog = builder.create();

        // Get dialog views
        android.widget.RadioGroup radioGroupStatus = dialogView.findViewById(R.id.radioGroupStatus);
        android.widget.RadioButton radioAvailable = dialogView.findViewById(R.id.radioAvailable);
        android.widget.RadioButton radioBusy = dialogView.findViewById(R.id.radioBusy);
        android.widget.RadioButton radioAway = dialogView.findViewById(R.id.radioAway);
        android.widget.RadioButton radioInvisible = dialogView.findViewById(R.id.radioInvisible);
        android.widget.RadioButton radioUnavailable = dialogView.findViewById(R.id.radioUnavailable);
        android.widget.RadioButton radioCustom = dialogView.findViewById(R.id.radioCustom);
        com.google.android.material.textfield.TextInputLayout layoutCustomMessage = dialogView.findViewById(R.id.layoutCustomMessage);
        com.google.android.material.textfield.TextInputEditText editTextCustomMessage = dialogView.findViewById(R.id.editTextCustomMessage);

        // Color picker views
        android.widget.TextView labelCustomColor = dialogView.findViewById(R.id.labelCustomColor);
        android.widget.LinearLayout layoutColorPicker = dialogView.findViewById(R.id.layoutColorPicker);
        View colorRed = dialogView.findViewById(R.id.colorRed);
        View colorOrange = dialogView.findViewById(R.id.colorOrange);
        View colorGreen = dialogView.findViewById(R.id.colorGreen);
        View colorBlue = dialogView.findViewById(R.id.colorBlue);
        View colorPurple = dialogView.findViewById(R.id.colorPurple);

        com.google.android.material.button.MaterialButton buttonCancel = dialogView.findViewById(R.id.buttonCancel);
        com.google.android.material.button.MaterialButton buttonSave = dialogView.findViewById(R.id.buttonSave);

        // Set current status
        UserStatus currentStatus = statusManager.getCurrentStatus();
        // A one-element array lets the color click listener change the captured value from inside
        // a lambda. It starts as the current status color, so Custom keeps that color unless a
        // swatch is tapped.
        final String[] selectedColor = {currentStatus.getColor()};
        // Any status type not listed here, including AVAILABLE, selects Available.
        switch (currentStatus.getStatus()) {
            case BUSY:
                radioBusy.setChecked(true);
                break;
            case AWAY:
                radioAway.setChecked(true);
                break;
            case INVISIBLE:
                radioInvisible.setChecked(true);
                break;
            case UNAVAILABLE:
                radioUnavailable.setChecked(true);
                break;
            case CUSTOM:
                radioCustom.setChecked(true);
                // The checked-change listener is registered further down, so checking Custom here
                // does not fire it. The custom fields have to be shown directly.
                layoutCustomMessage.setVisibility(View.VISIBLE);
                labelCustomColor.setVisibility(View.VISIBLE);
                layoutColorPicker.setVisibility(View.VISIBLE);
                editTextCustomMessage.setText(currentStatus.getMessage());
                break;
            default:
                radioAvailable.setChecked(true);
                break;
        }

        // Show/hide custom message and color picker based on selection
        radioGroupStatus.setOnCheckedChangeListener((group, checkedId) -> {
            // The message field and color picker are shown only while Custom is checked.
            if (checkedId == R.id.radioCustom) {
                layoutCustomMessage.setVisibility(View.VISIBLE);
                labelCustomColor.setVisibility(View.VISIBLE);
                layoutColorPicker.setVisibility(View.VISIBLE);
            } else {
                layoutCustomMessage.setVisibility(View.GONE);
                labelCustomColor.setVisibility(View.GONE);
                layoutColorPicker.setVisibility(View.GONE);
            }
        });

        // Color selection listeners
        View.OnClickListener colorClickListener = v -> {
            // Reset runs before the highlight, so exactly one swatch stays enlarged. In the other
            // order the tapped swatch would be reset too.
            selectedColor[0] = getColorForView(v);
            // Reset all color selections
            resetColorSelection(colorRed, colorOrange, colorGreen, colorBlue, colorPurple);
            // Highlight selected color
            highlightSelectedColor(v);
        };

        colorRed.setOnClickListener(colorClickListener);
        colorOrange.setOnClickListener(colorClickListener);
        colorGreen.setOnClickListener(colorClickListener);
        colorBlue.setOnClickListener(colorClickListener);
        colorPurple.setOnClickListener(colorClickListener);

        // Set initial color selection
        highlightCurrentColor(selectedColor[0], colorRed, colorOrange, colorGreen, colorBlue, colorPurple);

        // Cancel button
        buttonCancel.setOnClickListener(v -> dialog.dismiss());

        // Save button
        buttonSave.setOnClickListener(new StatusPickerSaveListener(this, radioGroupStatus, editTextCustomMessage, selectedColor, dialog));

            dialog.show();
        } catch (Exception e) {
            Log.e("MainActivity", "Error showing status picker", e);
            android.widget.Toast.makeText(this, "Error showing status picker", android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The status picker's Save: saves the chosen status and refreshes the indicator.
     */
    void saveStatusFromPicker(android.widget.RadioGroup radioGroupStatus,
            com.google.android.material.textfield.TextInputEditText editTextCustomMessage, String[] selectedColor,
            androidx.appcompat.app.AlertDialog dialog, View v) {
        try {
            // When no radio button is checked, this is -1 and the final else saves Available.
            int selectedId = radioGroupStatus.getCheckedRadioButtonId();
            UserStatus.StatusType statusType;
            String message;
            String color;

            if (selectedId == R.id.radioBusy) {
                statusType = UserStatus.StatusType.BUSY;
                message = "Busy";
                color = "#FF5722"; // Deep orange
            } else if (selectedId == R.id.radioAway) {
                statusType = UserStatus.StatusType.AWAY;
                message = "Away";
                color = "#FF9800"; // Orange
            } else if (selectedId == R.id.radioInvisible) {
                statusType = UserStatus.StatusType.INVISIBLE;
                message = "Invisible";
                color = "#9E9E9E"; // Gray
            } else if (selectedId == R.id.radioUnavailable) {
                statusType = UserStatus.StatusType.UNAVAILABLE;
                message = "Unavailable";
                color = "#D32F2F"; // Dark Red
            } else if (selectedId == R.id.radioCustom) {
                statusType = UserStatus.StatusType.CUSTOM;
                // The message is trimmed, so blank input falls back to "Custom".
                message = editTextCustomMessage.getText().toString().trim();
                if (message.isEmpty()) {
                    message = "Custom";
                }
                color = selectedColor[0]; // Use selected color
            } else {
                statusType = UserStatus.StatusType.AVAILABLE;
                message = "Available";
                color = "#4CAF50"; // Green
            }

            // Create and save new status
            UserStatus newStatus = new UserStatus(statusType, message, color);
            // The status is saved before the indicator is refreshed, so the refresh reads the
            // new value.
            statusManager.saveStatus(newStatus);

            // Update UI
            statusManager.updateStatusIndicator(statusColorIndicator, textStatusMessage);

            android.widget.Toast.makeText(this, "Status updated", android.widget.Toast.LENGTH_SHORT).show();
            // The dialog is dismissed only after a successful save. If an exception is thrown
            // it stays open for another attempt.
            dialog.dismiss();
        } catch (Exception e) {
            Log.e("MainActivity", "Error saving status", e);
            android.widget.Toast.makeText(this, "Error saving status", android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Get color hex value for selected view
     */
    private String getColorForView(View v) {
        int id = v.getId();
        // The red swatch maps to the same value as the Busy preset, "#FF5722".
        if (id == R.id.colorRed) return "#FF5722"; // Deep orange
        if (id == R.id.colorOrange) return "#FF9800"; // Orange
        if (id == R.id.colorGreen) return "#4CAF50"; // Green
        if (id == R.id.colorBlue) return "#2196F3"; // Blue
        if (id == R.id.colorPurple) return "#9C27B0"; // Purple
        // Any view id not listed falls back to the same value as the blue swatch.
        return "#2196F3"; // Default blue
    }

    /**
     * Reset color selection visual feedback
     */
    private void resetColorSelection(View... colorViews) {
        for (View colorView : colorViews) {
            // This restores the unselected look that highlightSelectedColor changes: scale 1 and
            // no elevation.
            colorView.setScaleX(1.0f);
            colorView.setScaleY(1.0f);
            colorView.setElevation(0f);
        }
    }

    /**
     * Highlight selected color
     */
    private void highlightSelectedColor(View selectedView) {
        // A scale of 1.2 draws the swatch 20% larger, and the elevation lifts it above the others.
        selectedView.setScaleX(1.2f);
        selectedView.setScaleY(1.2f);
        selectedView.setElevation(8f);
    }

    /**
     * Highlight current color
     */
    private void highlightCurrentColor(String currentColor, View... colorViews) {
        for (View colorView : colorViews) {
            String viewColor = getColorForView(colorView);
            // This is an exact, case-sensitive string match, so "#ff5722" would highlight nothing.
            // The loop stops at the first match, so at most one swatch is highlighted.
            if (viewColor.equals(currentColor)) {
                highlightSelectedColor(colorView);
                break;
            }
        }
    }
}
