package com.telnelor.activities;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.telnelor.R;
import com.telnelor.fragments.SettingsFragment;
import com.telnelor.services.HardwareButtonReceiver;
import com.telnelor.services.PTTService;
import com.telnelor.utils.AudioRecorder;
import com.telnelor.utils.CrashLogger;
import com.telnelor.utils.DebugLogger;
import com.telnelor.utils.MuteManager;
import com.telnelor.utils.SearchManager;
import com.telnelor.utils.ThemeManager;

public class MainActivity extends AppCompatActivity implements 
    PTTService.PTTServiceListener, 
    AudioRecorder.RecordingListener,
    HardwareButtonReceiver.HardwareButtonListener {
    
    // UI Components  
    private TextView textCurrentSelection;
    private TextView textRecordingStatus;
    private TextView textRecordingDuration;
    private TextView textAppVersion;
    private TextView buttonPTT;
    private ImageButton buttonMute;
    private ImageButton buttonMemoryBank;
    private View buttonSelectRecipient;
    private View layoutRecordingStatus;
    private View recordingIndicator;
    private View incomingCallIndicator;
    private ImageView iconWhisperModeMain;
    private View layoutPTTHandle;
    private View layoutPTTContent;
    
    // Avatar elements
    private FrameLayout avatarContainer;
    private ImageView avatarImage;
    private Animation avatarPulseAnimation;
    
    // State management
    private SharedPreferences prefs;
    private String currentRecipientName = "Select a contact or group";
    private CrashLogger crashLogger;
    
    // Search functionality
    private SearchManager searchManager;
    
    // Bottom Navigation
    private BottomNavigationView bottomNavigation;
    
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
}
