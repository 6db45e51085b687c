package com.telnelor.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.telnelor.R;
import com.telnelor.fragments.ContactsFragment;
import com.telnelor.fragments.GroupsFragment;
import com.telnelor.services.HardwareButtonReceiver;
import com.telnelor.services.PTTService;
import com.telnelor.utils.AudioRecorder;
import com.telnelor.utils.GlobalAudioQueue;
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
    private TextView buttonPTT;
    private TextView textAppVersion;
    private BottomNavigationView bottomNavigation;
    private ImageButton buttonMute;
    
    
    // State
    private SharedPreferences prefs;
    private boolean isAudioPlaybackActive = false;
    
    
    // Screen-off wake lock for PTT functionality
    private PowerManager.WakeLock screenOffWakeLock;
    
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
                String userId = prefs.getString("user_id", null);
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
    
}
