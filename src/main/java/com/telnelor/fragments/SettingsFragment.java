/*
 * Runs the app's settings screen. The main menu's cards either open another activity or page, or
 * swap the fragment's root children for an inflated sub-settings layout. Those layouts' controls
 * read and write keys in the private "TelneLor" SharedPreferences file and start or stop services.
 * onViewCreated must assign prefs before any binder runs, because the binders read it directly.
 * Group management fetches the user's groups, keeps those owned by the stored user_id, and runs
 * member and upload-permission requests as RxJava subscriptions held until onDestroyView. Update
 * checks report through listeners that hop to the UI thread.
 */
package com.telnelor.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.telnelor.R;
import com.telnelor.activities.AdminPanelActivity;
import com.telnelor.activities.DashboardActivity;
import com.telnelor.activities.DebuggingActivity;
import com.telnelor.activities.FirstRunSetupActivity;
import com.telnelor.activities.SecuritySettingsActivity;
import com.telnelor.adapters.GroupsAdapter;
import com.telnelor.models.ApiResponse;
import com.telnelor.models.Group;
import com.telnelor.models.User;
import com.telnelor.network.ApiClient;
import com.telnelor.network.ApiService;
import com.telnelor.services.AutoPlayScheduleService;
import com.telnelor.services.KeepAliveService;
import com.telnelor.services.LockScreenPTTService;
import com.telnelor.services.PTTService;
import com.telnelor.utils.AudioPlayer;
import com.telnelor.utils.AudioRecorder;
import com.telnelor.utils.CrashLogger;
import com.telnelor.utils.LockScreenPTTDiagnostics;
import com.telnelor.utils.ThemeManager;
import com.telnelor.utils.TokenManager;
import com.telnelor.utils.UpdateChecker;
import com.telnelor.utils.UpdateInstaller;
import com.telnelor.utils.WhisperManager;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds the view fields bound by initViews, which setupDeviceSettings and setupMessageSettings
 * use. The sub-settings binders instead look up local variables with the same names inside each
 * inflated layout, so a field and a local of the same name can point at different views.
 */
public class SettingsFragment extends Fragment {
    
    /**
     * Private "TelneLor" preferences file, assigned first in onViewCreated. Nearly every handler
     * reads or writes it without a null check, so any setup call made before that assignment would
     * fail.
     */
    private SharedPreferences prefs;
    private SwitchMaterial switchHardwareButton, switchLockScreenPTT, switchKeepAlive, switchSamsungMode;
    private SwitchMaterial switchPTTSoundEffects, switchDefaultContactAction, switchDefaultGroupAction;
    private SwitchMaterial switchAutoPlay, switchMute, switchScheduleAutoPlay, switchAutoDeleteRecordings;
    private SwitchMaterial switchPTTSounds;
    private View layoutSelectButton, layoutDefaultContactAction, layoutDefaultGroupAction;
    private TextView textSelectedButton;
    private TextView textSelectedSound;
    private View settingsMainView, settingsDeviceView, settingsAppearanceView;
    private View settingsGroupView, settingsMessageView, settingsOtherView;
    private GroupsAdapter groupsAdapter;
    private RecyclerView recyclerYourGroups;
    /**
     * Filled only from loadUserGroups' response. It is cleared and refilled as a whole, so the
     * adapter, when one is set, sees the server's list in server order rather than a merge with
     * older entries.
     */
    private List<Group> userGroups = new ArrayList<>();
    private Spinner spinnerThemeSelection;
    private View layoutNotificationSound, layoutScheduleSettings, layoutAbout;
    private View layoutTestMicrophone, btnCheckForUpdates;
    private Button btnMuteAll;
    private View layoutButtonAction;
    private TextView textButtonAction;
    /**
     * Holds the group request subscriptions. It is cleared in onDestroyView.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * Assigned in onViewCreated before loadUserGroups starts, which is why the group-load failure
     * callback can use it without a check. The catch blocks elsewhere test it for null because
     * they may run before it is set.
     */
    private CrashLogger crashLogger;
    private View layoutLockScreenPTTDiagnostics;
    
    /**
     * Inflates without attaching to the container. The returned root is what getView() later
     * returns, and showSubSettings and returnToMainMenu cast it to ViewGroup, so fragment_settings
     * must have a ViewGroup at its root.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }
    
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // One try wraps the whole start-up sequence, so a failure in any step skips every later
        // one. For example, an exception in initViews leaves the theme unapplied, the menu cards
        // without listeners and the groups unloaded, and the user sees only the toast.
        try {
            // Initialize preferences first
            prefs = requireContext().getSharedPreferences("TelneLor", Context.MODE_PRIVATE);
            crashLogger = CrashLogger.getInstance(requireContext());
            
            Log.d("SettingsFragment", "Starting settings initialization");
            
            // Order matters here: views must be found before the Tron walk recolours them, and
            // setupMainMenu attaches the card listeners to the same hierarchy.
            initViews(view);
            Log.d("SettingsFragment", "Views initialized successfully");
            
            // Apply theme colors to all views
            applyThemeToViews(view);
            Log.d("SettingsFragment", "Theme applied successfully");
            
            // Set up sophisticated main menu
            setupMainMenu();
            Log.d("SettingsFragment", "Main menu setup successfully");
            
            // Load user groups
            loadUserGroups();
            Log.d("SettingsFragment", "User groups loading started");
            
        } catch (Exception e) {
            Log.e("SettingsFragment", "Failed to initialize settings", e);
            if (crashLogger != null) {
                crashLogger.logError("SettingsFragment", "onViewCreated", "Failed to initialize settings: " + e.getMessage(), e);
            }
            Toast.makeText(requireContext(), "Failed to load settings: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Looks up controls in the main layout. findViewById returns null for any id the layout lacks,
     * so fields such as btnMuteAll or layoutScheduleSettings may stay null, and several later
     * users null-check them before use.
     */
    private void initViews(View view) {
        // Initialize switches
        switchHardwareButton = view.findViewById(R.id.switchHardwareButton);
        switchLockScreenPTT = view.findViewById(R.id.switchLockScreenPTT);
        switchKeepAlive = view.findViewById(R.id.switchKeepAlive);
        switchSamsungMode = view.findViewById(R.id.switchSamsungMode);
        // The field named for effects is bound to the switchPTTSounds id. setupDeviceSettings
        // stores its state under ptt_sounds_enabled, defaulting to true.
        switchPTTSoundEffects = view.findViewById(R.id.switchPTTSounds);
        
        // Initialize hardware button related views
        layoutSelectButton = view.findViewById(R.id.layoutSelectButton);
        textSelectedButton = view.findViewById(R.id.textSelectedButton);
        layoutButtonAction = view.findViewById(R.id.layoutButtonAction);
        textButtonAction = view.findViewById(R.id.textButtonAction);
        layoutLockScreenPTTDiagnostics = view.findViewById(R.id.layoutLockScreenPTTDiagnostics);
        layoutDefaultContactAction = view.findViewById(R.id.layoutDefaultContactAction);
        switchDefaultContactAction = view.findViewById(R.id.switchDefaultContactAction);
        layoutDefaultGroupAction = view.findViewById(R.id.layoutDefaultGroupAction);
        switchDefaultGroupAction = view.findViewById(R.id.switchDefaultGroupAction);
        
        // Initialize appearance related views
        spinnerThemeSelection = view.findViewById(R.id.spinnerThemeSelection);
        
        // Initialize messages settings
        switchAutoPlay = view.findViewById(R.id.switchAutoPlay);
        switchMute = view.findViewById(R.id.switchMute);
        btnMuteAll = view.findViewById(R.id.btnMuteAll);
        switchScheduleAutoPlay = view.findViewById(R.id.switchScheduleAutoPlay);
        layoutScheduleSettings = view.findViewById(R.id.layoutScheduleSettings);
        layoutTestMicrophone = view.findViewById(R.id.layoutTestMicrophone);
        
        // Initialize update check button
        btnCheckForUpdates = view.findViewById(R.id.btnCheckForUpdates);
    }
    
    /**
     * Finds the menu cards through getView() on every call. After returnToMainMenu inflates a
     * fresh layout, the lookups therefore reach the new cards. A missing card is simply skipped,
     * and a null getView() throws inside the try and is only logged.
     */
    private void setupMainMenu() {
        try {
            // Set up sophisticated menu cards
            View cardAppearance = getView().findViewById(R.id.cardAppearance);
            View cardSecurity = getView().findViewById(R.id.cardSecurity);
            View cardAudio = getView().findViewById(R.id.cardAudio);
            View cardHardware = getView().findViewById(R.id.cardHardware);
            View cardAdvanced = getView().findViewById(R.id.cardAdvanced);
            View cardStatus = getView().findViewById(R.id.cardStatus);
            View cardIncidentReport = getView().findViewById(R.id.cardIncidentReport);
            View cardCompliance = getView().findViewById(R.id.cardCompliance);
            
            // Appearance, audio, hardware and advanced open in place inside this fragment through
            // showSubSettings. Security starts its own activity, and status, incident report and
            // compliance replace this fragment through showPage.
            if (cardAppearance != null) {
                cardAppearance.setOnClickListener(v -> showSubSettings("appearance"));
            }
            
            if (cardSecurity != null) {
                cardSecurity.setOnClickListener(v -> {
                    // Launch security settings activity
                    Intent intent = new Intent(getActivity(), SecuritySettingsActivity.class);
                    startActivity(intent);
                });
            }
            
            if (cardAudio != null) {
                cardAudio.setOnClickListener(v -> showSubSettings("audio"));
            }
            
            if (cardHardware != null) {
                cardHardware.setOnClickListener(v -> showSubSettings("hardware"));
            }
            
            if (cardAdvanced != null) {
                cardAdvanced.setOnClickListener(v -> showSubSettings("advanced"));
            }
            
            if (cardStatus != null) {
                // Each click builds a new page fragment, so every visit starts from that page's
                // initial state rather than from a kept instance.
                cardStatus.setOnClickListener(v -> showPage(new StatusFragment()));
            }
            
            if (cardIncidentReport != null) {
                cardIncidentReport.setOnClickListener(v -> showPage(new IncidentReportFragment()));
            }
            
            if (cardCompliance != null) {
                cardCompliance.setOnClickListener(v -> showPage(new ComplianceFragment()));
            }
            
            // Set up group management card
            setupGroupManagement();
            
        } catch (Exception e) {
            Log.e("SettingsFragment", "Error setting up sophisticated menu cards", e);
        }
    }
    
    /** Shows a page in MainActivity's container in place of settings; Back returns here. */
    private void showPage(Fragment page) {
        // addToBackStack(null) is what lets Back pop the page and bring this fragment back.
        // Without it, the replace would remove settings from the container with nothing to return
        // to.
        getParentFragmentManager().beginTransaction()
            .replace(R.id.fragmentContainer, page)
            .addToBackStack(null)
            .commit();
    }
    
    /**
     * Swaps content inside the existing root instead of running a fragment transaction, so a
     * sub-screen is not a back-stack entry. The way back inside this fragment is the layout's
     * backButton, which is wired to returnToMainMenu.
     */
    private void showSubSettings(String settingsType) {
        try {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // getView() is the view that onCreateView returned. The cast requires it to be a
            // ViewGroup, and a null view throws here and is caught below.
            ViewGroup container = (ViewGroup) getView();
            
            // Clear current content
            container.removeAllViews();
            
            // Load appropriate sub-settings layout
            View subSettingsView = null;
            // The root has already been emptied before this switch. An unknown type matches no
            // case and leaves subSettingsView null, so nothing is added and the screen stays blank
            // until the view is rebuilt.
            switch (settingsType) {
                case "appearance":
                    subSettingsView = inflater.inflate(R.layout.fragment_settings_appearance, container, false);
                    // Each binder runs before addView and wires controls on the still-detached
                    // view. For that reason the binders search the passed view rather than
                    // getView().
                    setupAppearanceSettings(subSettingsView);
                    break;
                case "hardware":
                    subSettingsView = inflater.inflate(R.layout.fragment_settings_hardware, container, false);
                    setupHardwareSettings(subSettingsView);
                    break;
                case "audio":
                    subSettingsView = inflater.inflate(R.layout.fragment_settings_audio, container, false);
                    setupAudioSettings(subSettingsView);
                    break;
                case "security":
                    subSettingsView = inflater.inflate(R.layout.fragment_settings_security, container, false);
                    setupSecuritySettings(subSettingsView);
                    break;
                case "advanced":
                    subSettingsView = inflater.inflate(R.layout.fragment_settings_advanced, container, false);
                    setupAdvancedSettings(subSettingsView);
                    break;
            }
            
            if (subSettingsView != null) {
                container.addView(subSettingsView);
                
                // Set up back button
                ImageButton backButton = subSettingsView.findViewById(R.id.backButton);
                if (backButton != null) {
                    backButton.setOnClickListener(v -> returnToMainMenu());
                }
            }
            
        } catch (Exception e) {
            Log.e("SettingsFragment", "Error showing sub settings: " + settingsType, e);
        }
    }
    
    /**
     * Rebuilds the menu by inflating fragment_settings again as a child of the root and re-running
     * setupMainMenu, which also re-binds the group card. initViews, applyThemeToViews and
     * loadUserGroups are not called again here.
     */
    private void returnToMainMenu() {
        try {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            ViewGroup container = (ViewGroup) getView();
            
            // Clear current content
            container.removeAllViews();
            
            // Load original layout
            View mainView = inflater.inflate(R.layout.fragment_settings, container, false);
            container.addView(mainView);
            
            // Re-setup everything
            setupMainMenu();
            
        } catch (Exception e) {
            Log.e("SettingsFragment", "Error returning to main menu", e);
        }
    }
    
    /**
     * Overwrites the spinnerThemeSelection field with this sub-screen's spinner. setupThemeSpinner
     * and the custom theme dialog's Cancel handler then act on the visible spinner rather than on
     * the one from the main layout.
     */
    private void setupAppearanceSettings(View view) {
        try {
            // Theme selection
            spinnerThemeSelection = view.findViewById(R.id.spinnerThemeSelection);
            if (spinnerThemeSelection != null) {
                // Set up theme spinner
                setupThemeSpinner();
            }
            
            // Run Setup Wizard button
            Button btnRunSetupWizard = view.findViewById(R.id.btnRunSetupWizard);
            if (btnRunSetupWizard != null) {
                // Starts the setup wizard with manual_launch set to true, then finishes the host
                // activity, so leaving the wizard does not return to this screen.
                btnRunSetupWizard.setOnClickListener(v -> {
                    Intent intent = new Intent(getActivity(), FirstRunSetupActivity.class);
                    intent.putExtra("manual_launch", true);
                    startActivity(intent);
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                });
            }
            
        } catch (Exception e) {
            Log.e("SettingsFragment", "Error setting up appearance settings", e);
        }
    }
    
    /**
     * Binds each hardware switch to its preference key. Every switch receives its stored value
     * before its listener is attached, so loading the screen writes nothing and starts no service.
     * keep_alive_enabled defaults to true and the other flags to false.
     */
    private void setupHardwareSettings(View view) {
        try {
            // Get switches
            SwitchMaterial switchHardwareButton = view.findViewById(R.id.switchHardwareButton);
            SwitchMaterial switchDualVolumeButton = view.findViewById(R.id.switchDualVolumeButton);
            SwitchMaterial switchLockScreenPTT = view.findViewById(R.id.switchLockScreenPTT);
            SwitchMaterial switchKeepAlive = view.findViewById(R.id.switchKeepAlive);
            SwitchMaterial switchSamsungMode = view.findViewById(R.id.switchSamsungMode);
            
            // Load current settings
            boolean hardwareButtonEnabled = prefs.getBoolean("hardware_button_enabled", false);
            boolean dualVolumeEnabled = prefs.getBoolean("dual_volume_button_enabled", false);
            boolean lockScreenPTTEnabled = prefs.getBoolean("lock_screen_ptt_enabled", false);
            boolean keepAliveEnabled = prefs.getBoolean("keep_alive_enabled", true);
            boolean samsungModeEnabled = prefs.getBoolean("samsung_mode_enabled", false);
            
            // Set switch states
            if (switchHardwareButton != null) {
                switchHardwareButton.setChecked(hardwareButtonEnabled);
                // Re-finds the three dependent rows on each toggle and shows or hides them
                // together with the switch. This path writes hardware_button_enabled directly and
                // does not check the microphone permission.
                switchHardwareButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    prefs.edit().putBoolean("hardware_button_enabled", isChecked).apply();
                    
                    // Show/hide related cards based on hardware button
                    View layoutSelectButton = view.findViewById(R.id.layoutSelectButton);
                    View layoutDefaultContactAction = view.findViewById(R.id.layoutDefaultContactAction);
                    View layoutDefaultGroupAction = view.findViewById(R.id.layoutDefaultGroupAction);
                    
                    if (layoutSelectButton != null) {
                        layoutSelectButton.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    }
                    if (layoutDefaultContactAction != null) {
                        layoutDefaultContactAction.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    }
                    if (layoutDefaultGroupAction != null) {
                        layoutDefaultGroupAction.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    }
                });
                
                // Set initial visibility
                View layoutSelectButton = view.findViewById(R.id.layoutSelectButton);
                // The initial visibility mirrors the stored value: with hardware_button_enabled
                // false, all three rows start GONE. This only runs when the layout has the
                // hardware switch.
                View layoutDefaultContactAction = view.findViewById(R.id.layoutDefaultContactAction);
                View layoutDefaultGroupAction = view.findViewById(R.id.layoutDefaultGroupAction);
                
                if (layoutSelectButton != null) {
                    layoutSelectButton.setVisibility(hardwareButtonEnabled ? View.VISIBLE : View.GONE);
                }
                if (layoutDefaultContactAction != null) {
                    layoutDefaultContactAction.setVisibility(hardwareButtonEnabled ? View.VISIBLE : View.GONE);
                }
                if (layoutDefaultGroupAction != null) {
                    layoutDefaultGroupAction.setVisibility(hardwareButtonEnabled ? View.VISIBLE : View.GONE);
                }
            }
            
            if (switchDualVolumeButton != null) {
                switchDualVolumeButton.setChecked(dualVolumeEnabled);
                switchDualVolumeButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    prefs.edit().putBoolean("dual_volume_button_enabled", isChecked).apply();
                });
            }
            
            if (switchLockScreenPTT != null) {
                switchLockScreenPTT.setChecked(lockScreenPTTEnabled);
                switchLockScreenPTT.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    // Only the flag is stored; this handler starts or stops no lock-screen
                    // service.
                    prefs.edit().putBoolean("lock_screen_ptt_enabled", isChecked).apply();
                });
            }
            
            if (switchKeepAlive != null) {
                switchKeepAlive.setChecked(keepAliveEnabled);
                // The flag is written before the service helper runs, so a service that reads
                // keep_alive_enabled at start already sees the new value.
                switchKeepAlive.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    prefs.edit().putBoolean("keep_alive_enabled", isChecked).apply();
                    if (isChecked) {
                        KeepAliveService.startKeepAliveService(requireContext());
                    } else {
                        KeepAliveService.stopKeepAliveService(requireContext());
                    }
                });
            }
            
            if (switchSamsungMode != null) {
                switchSamsungMode.setChecked(samsungModeEnabled);
                switchSamsungMode.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    prefs.edit().putBoolean("samsung_mode_enabled", isChecked).apply();
                });
            }
            
            // Set up select button action
            View layoutSelectButton = view.findViewById(R.id.layoutSelectButton);
            TextView textSelectedButton = view.findViewById(R.id.textSelectedButton);
            if (layoutSelectButton != null && textSelectedButton != null) {
                // Shows the stored button name, defaulting to Volume Down.
                // showButtonSelectionDialog updates the label by searching getView(), which
                // reaches this sub-screen's TextView once it is attached.
                String selectedButton = prefs.getString("selected_button", "Volume Down");
                textSelectedButton.setText(selectedButton);
                layoutSelectButton.setOnClickListener(v -> showButtonSelectionDialog());
            }
            
            // Set up diagnostics button
            View layoutLockScreenPTTDiagnostics = view.findViewById(R.id.layoutLockScreenPTTDiagnostics);
            if (layoutLockScreenPTTDiagnostics != null) {
                layoutLockScreenPTTDiagnostics.setOnClickListener(v -> {
                    LockScreenPTTDiagnostics.showDiagnosticsDialog(getContext());
                });
            }
            
            // Set up default contact and group action switches
            SwitchMaterial switchDefaultContactAction = view.findViewById(R.id.switchDefaultContactAction);
            SwitchMaterial switchDefaultGroupAction = view.findViewById(R.id.switchDefaultGroupAction);
            
            if (switchDefaultContactAction != null) {
                boolean defaultContactEnabled = prefs.getBoolean("default_contact_action", false);
                switchDefaultContactAction.setChecked(defaultContactEnabled);
                switchDefaultContactAction.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    prefs.edit().putBoolean("default_contact_action", isChecked).apply();
                });
            }
            
            if (switchDefaultGroupAction != null) {
                boolean defaultGroupEnabled = prefs.getBoolean("default_group_action", false);
                switchDefaultGroupAction.setChecked(defaultGroupEnabled);
                switchDefaultGroupAction.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    prefs.edit().putBoolean("default_group_action", isChecked).apply();
                });
            }
            
        } catch (Exception e) {
            Log.e("SettingsFragment", "Error setting up hardware settings", e);
        }
    }
    
    
    /**
     * Binds auto-play, its schedule, the mute-all toggle and the notification sound pickers.
     * auto_play_enabled defaults to true and schedule_auto_play_enabled to false.
     */
    private void setupAudioSettings(View view) {
        try {
            // Auto-play settings
            SwitchMaterial switchAutoPlay = view.findViewById(R.id.switchAutoPlay);
            if (switchAutoPlay != null) {
                boolean autoPlayEnabled = prefs.getBoolean("auto_play_enabled", true);
                switchAutoPlay.setChecked(autoPlayEnabled);
                switchAutoPlay.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    prefs.edit().putBoolean("auto_play_enabled", isChecked).apply();
                });
            }
            
            // Schedule auto-play
            SwitchMaterial switchScheduleAutoPlay = view.findViewById(R.id.switchScheduleAutoPlay);
            View layoutScheduleSettings = view.findViewById(R.id.layoutScheduleSettings);
            if (switchScheduleAutoPlay != null) {
                boolean scheduleEnabled = prefs.getBoolean("schedule_auto_play_enabled", false);
                switchScheduleAutoPlay.setChecked(scheduleEnabled);
                
                // The schedule rows follow the stored flag before the listener exists, so opening
                // the screen neither starts nor stops AutoPlayScheduleService.
                if (layoutScheduleSettings != null) {
                    layoutScheduleSettings.setVisibility(scheduleEnabled ? View.VISIBLE : View.GONE);
                }
                
                switchScheduleAutoPlay.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    prefs.edit().putBoolean("schedule_auto_play_enabled", isChecked).apply();
                    if (layoutScheduleSettings != null) {
                        layoutScheduleSettings.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    }
                    // The service switches auto-play by the schedule and stops itself when the
                    // schedule is off.
                    Intent scheduleIntent = new Intent(requireContext(), AutoPlayScheduleService.class);
                    if (isChecked) {
                        requireContext().startService(scheduleIntent);
                    } else {
                        requireContext().stopService(scheduleIntent);
                    }
                });
            }
            
            // Time setting buttons
            Button buttonStartTime = view.findViewById(R.id.buttonStartTime);
            Button buttonEndTime = view.findViewById(R.id.buttonEndTime);
            
            if (buttonStartTime != null) {
                // The button shows the stored display string. The numeric schedule_start_hour and
                // schedule_start_minute keys are written only by showTimePicker, so the 8:00 AM
                // default exists only as text until a time is picked.
                String startTime = prefs.getString("schedule_start_time", "8:00 AM");
                buttonStartTime.setText(startTime);
                buttonStartTime.setOnClickListener(v -> showTimePicker(true, buttonStartTime));
            }
            
            if (buttonEndTime != null) {
                String endTime = prefs.getString("schedule_end_time", "4:30 PM");
                buttonEndTime.setText(endTime);
                buttonEndTime.setOnClickListener(v -> showTimePicker(false, buttonEndTime));
            }
            
            // Mute all button
            Button btnMuteAll = view.findViewById(R.id.btnMuteAll);
            if (btnMuteAll != null) {
                boolean isMuted = prefs.getBoolean("mute_all_enabled", false);
                btnMuteAll.setText(isMuted ? "Unmute All" : "Mute All");
                
                // Reads the flag at click time rather than the value captured at setup, so
                // repeated taps alternate. A stored false becomes true, the label shows Unmute All
                // and the toast says "All contacts muted"; the next tap reverses all three.
                btnMuteAll.setOnClickListener(v -> {
                    boolean currentlyMuted = prefs.getBoolean("mute_all_enabled", false);
                    prefs.edit().putBoolean("mute_all_enabled", !currentlyMuted).apply();
                    btnMuteAll.setText(!currentlyMuted ? "Unmute All" : "Mute All");
                    Toast.makeText(getContext(), 
                        !currentlyMuted ? "All contacts muted" : "All contacts unmuted", 
                        Toast.LENGTH_SHORT).show();
                });
            }
            
            // Notification sound buttons
            Button buttonSelectSystemSound = view.findViewById(R.id.buttonSelectSystemSound);
            Button buttonUploadCustomSound = view.findViewById(R.id.buttonUploadCustomSound);
            TextView textCurrentNotificationSound = view.findViewById(R.id.textCurrentNotificationSound);
            
            if (buttonSelectSystemSound != null) {
                buttonSelectSystemSound.setOnClickListener(v -> selectSystemNotificationSound());
            }
            
            if (buttonUploadCustomSound != null) {
                buttonUploadCustomSound.setOnClickListener(v -> selectCustomSoundFile());
            }
            
            if (textCurrentNotificationSound != null) {
                String currentSound = prefs.getString("notification_sound_name", "Default notification sound");
                textCurrentNotificationSound.setText("Current: " + currentSound);
            }
            
        } catch (Exception e) {
            Log.e("SettingsFragment", "Error setting up audio settings", e);
        }
    }
    
    /**
     * Opens a 12-hour picker that starts at 8:00 whatever the button shows. On selection it writes
     * the display text to the button and stores both that text and the 24-hour hour and minute.
     */
    private void showTimePicker(boolean isStartTime, Button button) {
        try {
            String currentTime = button.getText().toString();
            int hour = 8;  // Default
            int minute = 0;
            
            TimePickerDialog timePickerDialog = new TimePickerDialog(
                getContext(),
                (view, selectedHour, selectedMinute) -> {
                    // Converts the 24-hour hour for display: 0 gives 12 AM, 12 gives 12 PM, 13
                    // gives 1 PM and 23 gives 11 PM. For example, 16:30 shows as "4:30 PM" while
                    // schedule_end_hour stores 16.
                    String amPm = selectedHour >= 12 ? "PM" : "AM";
                    int displayHour = selectedHour > 12 ? selectedHour - 12 : selectedHour;
                    if (displayHour == 0) displayHour = 12;
                    
                    String timeString = String.format("%d:%02d %s", displayHour, selectedMinute, amPm);
                    button.setText(timeString);
                    
                    // Save to preferences
                    String key = isStartTime ? "schedule_start_time" : "schedule_end_time";
                    // The display string ("8:00 AM") labels the button; AutoPlayScheduleService
                    // reads the hour and minute as numbers.
                    String prefix = isStartTime ? "schedule_start_" : "schedule_end_";
                    // All three keys go through one editor, so a reader of these preferences never
                    // sees a new hour paired with the previous minute from this write.
                    prefs.edit().putString(key, timeString)
                        .putInt(prefix + "hour", selectedHour)
                        .putInt(prefix + "minute", selectedMinute).apply();
                },
                hour,
                minute,
                false  // 12-hour format
            );
            
            timePickerDialog.show();
            
        } catch (Exception e) {
            Log.e("SettingsFragment", "Error showing time picker", e);
        }
    }
    
    /**
     * The result returns through onActivityResult under REQUEST_CODE_RINGTONE. If no activity
     * handles the picker intent, startActivityForResult throws ActivityNotFoundException, which
     * ends in this catch with a toast.
     */
    private void selectSystemNotificationSound() {
        try {
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Notification Sound");
            startActivityForResult(intent, REQUEST_CODE_RINGTONE);
        } catch (Exception e) {
            Log.e("SettingsFragment", "Error selecting system sound", e);
            Toast.makeText(getContext(), "Unable to open sound picker", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE returns a document URI on which onActivityResult
     * can take a persistable read grant. That keeps the chosen file readable after the app
     * restarts.
     */
    private void selectCustomSoundFile() {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("audio/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(intent, "Select Audio File"), REQUEST_CODE_AUDIO_FILE);
        } catch (Exception e) {
            Log.e("SettingsFragment", "Error selecting custom sound", e);
            Toast.makeText(getContext(), "Unable to open file picker", Toast.LENGTH_SHORT).show();
        }
    }
    
    /** Used by both ringtone-picker launches and matched in onActivityResult. */
    private static final int REQUEST_CODE_RINGTONE = 1001;
    /**
     * A code distinct from the ringtone one, so onActivityResult can tell a picked document (URI
     * in data) from a ringtone (URI in an extra).
     */
    private static final int REQUEST_CODE_AUDIO_FILE = 1002;
    
    /**
     * Binds the six security toggles. Each write is followed by updateSecurityStatus so the
     * summary counts the new value, and the summary is also filled once at the end for the loaded
     * state.
     */
    private void setupSecuritySettings(View view) {
        try {
            // Get security switches
            SwitchMaterial switchRsaAes = view.findViewById(R.id.switchRsaAesEncryption);
            SwitchMaterial switchTor = view.findViewById(R.id.switchTorNetwork);
            SwitchMaterial switchTrafficObfuscation = view.findViewById(R.id.switchTrafficObfuscation);
            SwitchMaterial switchMetadataProtection = view.findViewById(R.id.switchMetadataProtection);
            SwitchMaterial switchAnonymousMode = view.findViewById(R.id.switchAnonymousMode);
            SwitchMaterial switchIncognitoMode = view.findViewById(R.id.switchIncognitoMode);
            Button buttonClearData = view.findViewById(R.id.buttonClearData);
            
            // Load current settings
            if (switchRsaAes != null) {
                boolean rsaAesEnabled = prefs.getBoolean("rsa_aes_encryption", false);
                switchRsaAes.setChecked(rsaAesEnabled);
                switchRsaAes.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    prefs.edit().putBoolean("rsa_aes_encryption", isChecked).apply();
                    // apply() updates the in-memory preference map at once, so the getBoolean
                    // calls in updateSecurityStatus already see isChecked even before the disk
                    // write finishes.
                    updateSecurityStatus(view);
                });
            }
            
            if (switchTor != null) {
                boolean torEnabled = prefs.getBoolean("tor_network", false);
                switchTor.setChecked(torEnabled);
                switchTor.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    prefs.edit().putBoolean("tor_network", isChecked).apply();
                    updateSecurityStatus(view);
                });
            }
            
            if (switchTrafficObfuscation != null) {
                boolean obfuscationEnabled = prefs.getBoolean("traffic_obfuscation", false);
                switchTrafficObfuscation.setChecked(obfuscationEnabled);
                switchTrafficObfuscation.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    prefs.edit().putBoolean("traffic_obfuscation", isChecked).apply();
                    updateSecurityStatus(view);
                });
            }
            
            if (switchMetadataProtection != null) {
                boolean metadataEnabled = prefs.getBoolean("metadata_protection", false);
                switchMetadataProtection.setChecked(metadataEnabled);
                switchMetadataProtection.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    prefs.edit().putBoolean("metadata_protection", isChecked).apply();
                    updateSecurityStatus(view);
                });
            }
            
            if (switchAnonymousMode != null) {
                boolean anonymousEnabled = prefs.getBoolean("anonymous_mode", false);
                switchAnonymousMode.setChecked(anonymousEnabled);
                switchAnonymousMode.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    prefs.edit().putBoolean("anonymous_mode", isChecked).apply();
                    updateSecurityStatus(view);
                });
            }
            
            if (switchIncognitoMode != null) {
                boolean incognitoEnabled = prefs.getBoolean("incognito_mode", false);
                switchIncognitoMode.setChecked(incognitoEnabled);
                switchIncognitoMode.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    prefs.edit().putBoolean("incognito_mode", isChecked).apply();
                    updateSecurityStatus(view);
                });
            }
            
            if (buttonClearData != null) {
                buttonClearData.setOnClickListener(v -> showClearDataDialog());
            }
            
            // Update security status
            updateSecurityStatus(view);
            
        } catch (Exception e) {
            Log.e("SettingsFragment", "Error setting up security settings", e);
        }
    }
    
    /**
     * Wires the advanced tools. The admin row is shown only when user_role equals "admin"; the
     * default is "user", so a missing role hides the row.
     */
    private void setupAdvancedSettings(View view) {
        try {
            Button btnCheckForUpdates = view.findViewById(R.id.btnCheckForUpdates);
            View layoutTestMicrophone = view.findViewById(R.id.layoutTestMicrophone);
            View layoutNetworkDashboard = view.findViewById(R.id.layoutNetworkDashboard);
            View layoutDebugging = view.findViewById(R.id.layoutDebugging);
            View layoutAdminPanelButton = view.findViewById(R.id.layoutAdminPanelButton);
            TextView textAppVersion = view.findViewById(R.id.textAppVersion);
            
            if (btnCheckForUpdates != null) {
                btnCheckForUpdates.setOnClickListener(v -> {
                    Log.d("SettingsFragment", "Check for Updates button clicked!");
                    checkForUpdates();
                });
                Log.d("SettingsFragment", "Advanced settings - Update check handler set");
            }
            
            if (layoutTestMicrophone != null) {
                layoutTestMicrophone.setOnClickListener(v -> testMicrophone());
            }
            
            if (layoutNetworkDashboard != null) {
                layoutNetworkDashboard.setOnClickListener(v -> {
                    Intent intent = new Intent(getActivity(), DashboardActivity.class);
                    startActivity(intent);
                });
            }
            
            if (layoutDebugging != null) {
                layoutDebugging.setOnClickListener(v -> startActivity(new Intent(getActivity(), DebuggingActivity.class)));
            }
            
            if (layoutAdminPanelButton != null) {
                // Show/hide based on admin status
                String role = prefs.getString("user_role", "user");
                // An exact, case-sensitive match: a stored "Admin" would hide the panel button.
                if ("admin".equals(role)) {
                    layoutAdminPanelButton.setVisibility(View.VISIBLE);
                    layoutAdminPanelButton.setOnClickListener(v -> {
                        Intent intent = new Intent(getActivity(), AdminPanelActivity.class);
                        startActivity(intent);
                    });
                } else {
                    layoutAdminPanelButton.setVisibility(View.GONE);
                }
            }
            
            if (textAppVersion != null) {
                try {
                    // Reads versionName from this app's own installed package.
                    // NameNotFoundException falls back to the label "PTT Radio v?.?".
                    PackageInfo pInfo = requireContext().getPackageManager().getPackageInfo(requireContext().getPackageName(), 0);
                    String version = pInfo.versionName;
                    textAppVersion.setText("PTT Radio v" + version);
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e("SettingsFragment", "Failed to get app version", e);
                    textAppVersion.setText("PTT Radio v?.?");
                }
            }
            
        } catch (Exception e) {
            Log.e("SettingsFragment", "Error setting up advanced settings", e);
        }
    }
    
    private void showMainMenu() {
    }
    
    private void showSubmenu(String submenu) {
    }
    
    /**
     * Binds the switches that initViews found, rather than those of an inflated sub-screen.
     * switchHardwareButton, switchLockScreenPTT, switchKeepAlive, switchSamsungMode,
     * layoutSelectButton and layoutLockScreenPTTDiagnostics are used without null checks, so the
     * main layout must contain them.
     */
    private void setupDeviceSettings() {
        // Load current preferences
        boolean hardwareButtonEnabled = PTTService.isHardwareButtonEnabled(prefs);
        boolean lockScreenPTTEnabled = prefs.getBoolean("lock_screen_ptt_enabled", false);
        boolean keepAliveEnabled = prefs.getBoolean("keep_alive_enabled", true);
        boolean samsungModeEnabled = prefs.getBoolean("samsung_mode_enabled", false);
        boolean pttSoundsEnabled = prefs.getBoolean("ptt_sounds_enabled", true);
        
        // States are set before any listener below is attached, so loading triggers no permission
        // check, toast or service start.
        switchHardwareButton.setChecked(hardwareButtonEnabled);
        switchLockScreenPTT.setChecked(lockScreenPTTEnabled);
        switchKeepAlive.setChecked(keepAliveEnabled);
        switchSamsungMode.setChecked(samsungModeEnabled);
        if (switchPTTSoundEffects != null) {
            switchPTTSoundEffects.setChecked(pttSoundsEnabled);
        }
        
        // Show/hide related controls based on hardware button state
        layoutSelectButton.setVisibility(hardwareButtonEnabled ? View.VISIBLE : View.GONE);
        
        // Hide the separate button action layout
        if (layoutButtonAction != null) {
            layoutButtonAction.setVisibility(View.GONE);
        }
        
        if (layoutDefaultContactAction != null) {
            layoutDefaultContactAction.setVisibility(hardwareButtonEnabled ? View.VISIBLE : View.GONE);
        }
        
        if (layoutDefaultGroupAction != null) {
            layoutDefaultGroupAction.setVisibility(hardwareButtonEnabled ? View.VISIBLE : View.GONE);
        }
        
        // Load saved button action
        String buttonAction = prefs.getString("button_action", "Default");
        if (textButtonAction != null) {
            textButtonAction.setText(buttonAction);
        }
        
        // Set up listeners
        switchHardwareButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Check microphone permission when hardware button toggle is clicked
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO) 
                    == PackageManager.PERMISSION_GRANTED) {
                // Permission granted, update hardware button setting
                PTTService.enableHardwareButton(prefs, isChecked);
                // With the microphone permission granted, the setting goes through
                // PTTService.enableHardwareButton, and the select-button and default-action rows
                // follow the new state while the button-action row stays hidden.
                layoutSelectButton.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                
                // Hide the separate button action layout
                if (layoutButtonAction != null) {
                    layoutButtonAction.setVisibility(View.GONE);
                }
                
                if (layoutDefaultContactAction != null) {
                    layoutDefaultContactAction.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                }
                
                if (layoutDefaultGroupAction != null) {
                    layoutDefaultGroupAction.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                }
            } else {
                // Permission denied, show warning and reset toggle
                switchHardwareButton.setChecked(false);
                Toast.makeText(requireContext(), 
                    "Microphone permission required for hardware PTT", Toast.LENGTH_SHORT).show();
            }
        });
        
        switchLockScreenPTT.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Check microphone permission when lock screen PTT is enabled
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO) 
                    == PackageManager.PERMISSION_GRANTED) {
                // The flag is written only when the permission is granted. Lock-screen PTT then
                // runs as a foreground service, which startForegroundService requires API 26 or
                // newer to call.
                prefs.edit().putBoolean("lock_screen_ptt_enabled", isChecked).apply();
                
                // Start/stop lock screen PTT service
                Intent lockScreenIntent = new Intent(requireContext(), LockScreenPTTService.class);
                if (isChecked) {
                    requireContext().startForegroundService(lockScreenIntent);
                } else {
                    requireContext().stopService(lockScreenIntent);
                }
            } else {
                // Permission denied, show warning and reset toggle
                switchLockScreenPTT.setChecked(false);
                Toast.makeText(requireContext(), 
                    "Microphone permission required for lock screen PTT", Toast.LENGTH_SHORT).show();
            }
        });
        
        switchKeepAlive.setOnCheckedChangeListener((buttonView, isChecked) -> {
            prefs.edit().putBoolean("keep_alive_enabled", isChecked).apply();
            
            // Start/stop keep alive service
            Intent keepAliveIntent = new Intent(requireContext(), KeepAliveService.class);
            if (isChecked) {
                // Here keep-alive is started through a direct Intent, while setupHardwareSettings
                // uses KeepAliveService's static helpers.
                requireContext().startForegroundService(keepAliveIntent);
            } else {
                requireContext().stopService(keepAliveIntent);
            }
        });
        
        switchSamsungMode.setOnCheckedChangeListener((buttonView, isChecked) -> {
            prefs.edit().putBoolean("samsung_mode_enabled", isChecked).apply();
        });
        
        if (switchPTTSoundEffects != null) {
            switchPTTSoundEffects.setOnCheckedChangeListener((buttonView, isChecked) -> {
                prefs.edit().putBoolean("ptt_sounds_enabled", isChecked).apply();
            });
        }
        
        // Opens the four-choice list whose Custom entry captures a raw key code, unlike
        // showButtonSelectionDialog's list.
        layoutSelectButton.setOnClickListener(v -> showHardwareButtonSelectionDialog());
        
        // Set up default contact and group action switches
        if (switchDefaultContactAction != null) {
            boolean defaultContactEnabled = prefs.getBoolean("default_contact_action", false);
            switchDefaultContactAction.setChecked(defaultContactEnabled);
            switchDefaultContactAction.setOnCheckedChangeListener((buttonView, isChecked) -> {
                prefs.edit().putBoolean("default_contact_action", isChecked).apply();
            });
        }
        
        if (switchDefaultGroupAction != null) {
            boolean defaultGroupEnabled = prefs.getBoolean("default_group_action", false);
            switchDefaultGroupAction.setChecked(defaultGroupEnabled);
            switchDefaultGroupAction.setOnCheckedChangeListener((buttonView, isChecked) -> {
                prefs.edit().putBoolean("default_group_action", isChecked).apply();
            });
        }
        
        // Set up diagnostics button
        layoutLockScreenPTTDiagnostics.setOnClickListener(v -> {
            LockScreenPTTDiagnostics.showDiagnosticsDialog(getContext());
        });
    }
    
    /**
     * No-argument overload. It relies on the spinnerThemeSelection field that initViews bound,
     * which must be non-null because setupThemeSpinner uses it unchecked.
     */
    private void setupAppearanceSettings() {
        // Set up theme spinner
        setupThemeSpinner();
        
        // Calendar sync and side button settings
        setupCalendarSyncSettings();
        setupSideButtonSettings();
    }
    
    private void setupCalendarSyncSettings() {
    }
    
    private void setupSideButtonSettings() {
    }
    
    /**
     * Binds the message controls that initViews found. Each of them is null-checked, so this
     * method tolerates a layout lacking any of them.
     */
    private void setupMessageSettings() {
        // Load current preferences
        boolean autoPlayEnabled = prefs.getBoolean("auto_play_enabled", true);
        // mute_enabled is a separate key from mute_all_enabled: the switch and the button below
        // toggle different flags.
        boolean muteEnabled = prefs.getBoolean("mute_enabled", false);
        boolean scheduleEnabled = prefs.getBoolean("schedule_auto_play_enabled", false);
        
        if (switchAutoPlay != null) switchAutoPlay.setChecked(autoPlayEnabled);
        if (switchMute != null) switchMute.setChecked(muteEnabled);
        if (switchScheduleAutoPlay != null) switchScheduleAutoPlay.setChecked(scheduleEnabled);
        
        // Set up Mute All button
        boolean muteAllEnabled = prefs.getBoolean("mute_all_enabled", false);
        if (btnMuteAll != null) {
            btnMuteAll.setText(muteAllEnabled ? "Unmute All" : "Mute All");
        }
        
        // Show/hide schedule settings
        if (layoutScheduleSettings != null) {
            layoutScheduleSettings.setVisibility(scheduleEnabled ? View.VISIBLE : View.GONE);
        }
        
        // Set up listeners
        if (switchAutoPlay != null) {
            switchAutoPlay.setOnCheckedChangeListener((buttonView, isChecked) -> {
                prefs.edit().putBoolean("auto_play_enabled", isChecked).apply();
            });
        }
        
        if (switchMute != null) {
            switchMute.setOnCheckedChangeListener((buttonView, isChecked) -> {
                prefs.edit().putBoolean("mute_enabled", isChecked).apply();
            });
        }
        
        if (btnMuteAll != null) {
            // The same toggle as in the audio sub-screen: it reads the stored flag on each click
            // and writes the opposite, with label and toast matching the new state.
            btnMuteAll.setOnClickListener(v -> {
                boolean isMuted = prefs.getBoolean("mute_all_enabled", false);
                if (isMuted) {
                    // Unmute all
                    prefs.edit().putBoolean("mute_all_enabled", false).apply();
                    btnMuteAll.setText("Mute All");
                    Toast.makeText(requireContext(), "All contacts unmuted", Toast.LENGTH_SHORT).show();
                } else {
                    // Mute all
                    prefs.edit().putBoolean("mute_all_enabled", true).apply();
                    btnMuteAll.setText("Unmute All");
                    Toast.makeText(requireContext(), "All contacts muted", Toast.LENGTH_SHORT).show();
                }
            });
        }
        
        
        if (switchScheduleAutoPlay != null) {
            switchScheduleAutoPlay.setOnCheckedChangeListener((buttonView, isChecked) -> {
                prefs.edit().putBoolean("schedule_auto_play_enabled", isChecked).apply();
                
                // Show/hide schedule settings
                if (layoutScheduleSettings != null) {
                    layoutScheduleSettings.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                }
                
                // Update schedule service
                Intent scheduleIntent = new Intent(requireContext(), AutoPlayScheduleService.class);
                if (isChecked) {
                    // Uses startForegroundService here, whereas setupAudioSettings starts the same
                    // service with startService.
                    requireContext().startForegroundService(scheduleIntent);
                } else {
                    requireContext().stopService(scheduleIntent);
                }
            });
        }
        
        if (layoutTestMicrophone != null) {
            layoutTestMicrophone.setOnClickListener(v -> testMicrophone());
        }
    }
    
    /**
     * Finds the group card through getView(), so it also works on the layout rebuilt by
     * returnToMainMenu. A missing card is logged as a warning.
     */
    private void setupGroupManagement() {
        try {
            // Set up Group Management card click handler
            View cardGroupManagement = getView().findViewById(R.id.cardGroupManagement);
            if (cardGroupManagement != null) {
                // Each tap issues a fresh request, so the dialog reflects the server's groups at
                // that moment rather than the userGroups list.
                cardGroupManagement.setOnClickListener(v -> {
                    showGroupManagementDialog();
                });
                
                // Update the card subtitle
                updateGroupManagementSubtitle();
                
                Log.d("SettingsFragment", "Group Management card set up successfully");
            } else {
                Log.w("SettingsFragment", "cardGroupManagement not found");
            }
        } catch (Exception e) {
            Log.e("SettingsFragment", "Error setting up group management", e);
        }
    }
    
    private void updateGroupManagementSubtitle() {
        try {
            TextView subtitle = getView().findViewById(R.id.textGroupManagementSubtitle);
            if (subtitle != null) {
                // Generic message, no group count
                subtitle.setText("Manage groups you own or moderate");
            }
        } catch (Exception e) {
            Log.e("SettingsFragment", "Error updating group management subtitle", e);
        }
    }
    
    /**
     * Unlike the other setup methods, it rethrows after logging, so the caller's handling decides
     * what a failure means.
     */
    private void setupOtherSettings() {
        try {
            Log.d("SettingsFragment", "Setting up Other Settings");
            
            // Check for Updates button
            if (btnCheckForUpdates != null) {
                btnCheckForUpdates.setOnClickListener(v -> {
                    Log.d("SettingsFragment", "Check for Updates button clicked!");
                    checkForUpdates();
                });
                Log.d("SettingsFragment", "Update check handler set");
            } else {
                Log.w("SettingsFragment", "btnCheckForUpdates is null");
            }
            
            Log.d("SettingsFragment", "Other Settings setup completed");
            
        } catch (Exception e) {
            Log.e("SettingsFragment", "Error in setupOtherSettings", e);
            throw e;
        }
    }
    
    /**
     * themeOptions and themes are parallel arrays: spinner position i maps to themes[i], so adding
     * a theme means adding to both at the same index. The current theme is found by linear search;
     * a theme absent from the array leaves index 0, the default light theme.
     */
    private void setupThemeSpinner() {
        String[] themeOptions = {"Default (Light)", "Tron (Dark Futuristic)", "Talky (Professional Walkie-Talkie)", "Rangers (Red White Blue)", "Marcus (Blue)", "Custom"};
        ThemeManager.Theme[] themes = {ThemeManager.Theme.DEFAULT, ThemeManager.Theme.TRON, ThemeManager.Theme.TALKY, ThemeManager.Theme.RANGERS, ThemeManager.Theme.MARCUS, ThemeManager.Theme.CUSTOM};
        
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_item, themeOptions);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerThemeSelection.setAdapter(adapter);
        
        // Set current theme selection
        ThemeManager.Theme currentTheme = ThemeManager.getTheme(requireContext());
        int selectedIndex = 0; // Default to first option
        for (int i = 0; i < themes.length; i++) {
            if (themes[i] == currentTheme) {
                selectedIndex = i;
                break;
            }
        }
        // setSelection happens before the listener is attached. The Spinner still reports its
        // selection to onItemSelected once laid out, and the equality check below turns that
        // initial call into a no-op.
        spinnerThemeSelection.setSelection(selectedIndex);
        
        // Handle theme selection changes
        spinnerThemeSelection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ThemeManager.Theme selectedTheme = themes[position];
                // Reselecting the active theme does nothing. CUSTOM only opens the designer and is
                // saved only by its Apply Theme button, while the other themes are saved at once
                // and followed by the restart prompt.
                if (selectedTheme != ThemeManager.getTheme(requireContext())) {
                    if (selectedTheme == ThemeManager.Theme.CUSTOM) {
                        showCustomThemeDialog();
                    } else {
                        ThemeManager.setTheme(requireContext(), selectedTheme);
                        showThemeRestartDialog();
                    }
                }
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });
    }
    
    /**
     * Loads the groups into userGroups without blocking. With no token it returns silently, and a
     * non-success response leaves the previous list untouched; only transport failures are logged.
     */
    private void loadUserGroups() {
        String token = TokenManager.getToken(requireContext());
        if (token == null) return;
        
        ApiService apiService = ApiClient.getInstance(requireContext()).getApiService();
        // The returned Call is queued with enqueue rather than executed on this thread. Retrofit
        // on Android delivers the callbacks on the main thread, so the adapter can be notified
        // directly.
        Call<ApiResponse<List<Group>>> call = apiService.getUserGroupsSync("Bearer " + token);
        
        call.enqueue(new Callback<ApiResponse<List<Group>>>() {
            @Override
            public void onResponse(Call<ApiResponse<List<Group>>> call, Response<ApiResponse<List<Group>>> response) {
                // Three conditions must all hold for an update: an HTTP 2xx status, the API's own
                // success flag, and non-null data. If any fails, userGroups keeps its old
                // contents.
                if (response.isSuccessful() && response.body() != null) {
                    ApiResponse<List<Group>> apiResponse = response.body();
                    if (apiResponse.isSuccess() && apiResponse.getData() != null) {
                        userGroups.clear();
                        userGroups.addAll(apiResponse.getData());
                        if (groupsAdapter != null) {
                            groupsAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            
            @Override
            public void onFailure(Call<ApiResponse<List<Group>>> call, Throwable t) {
                crashLogger.logError("SettingsFragment", "loadUserGroups", "Failed to load user groups", new Exception(t));
            }
        });
    }
    
    /**
     * Writes selected_button and the textSelectedButton field from the main layout. Choosing
     * Custom defers to key capture instead of saving the word "Custom".
     */
    private void showHardwareButtonSelectionDialog() {
        String[] buttons = {"Volume Up", "Volume Down", "Camera Button", "Custom"};
        new AlertDialog.Builder(requireContext())
            .setTitle("Select Hardware Button")
            .setItems(buttons, (dialog, which) -> {
                String selectedButton = buttons[which];
                if ("Custom".equals(selectedButton)) {
                    showCustomKeyDetectionDialog();
                } else {
                    textSelectedButton.setText(selectedButton);
                    prefs.edit().putString("selected_button", selectedButton).apply();
                }
            })
            .show();
    }
    
    /**
     * Captures the next key-down while the dialog has focus and saves both its readable name and
     * its raw key code.
     */
    private void showCustomKeyDetectionDialog() {
        AlertDialog customDialog = new AlertDialog.Builder(requireContext())
            .setTitle("Custom Key Detection")
            .setMessage("Press any key on your device to use it as PTT button...")
            .setCancelable(true)
            .setNegativeButton("Cancel", null)
            .create();
        
        // Set up key detection
        customDialog.getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        );
        // setFlags changes only the bits in its mask, so the second call keeps the first flag: the
        // window ends up with both NOT_TOUCH_MODAL and WATCH_OUTSIDE_TOUCH set.
        customDialog.getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
        );
        
        // Dialog passes keys to this listener before its own handling, and returning true consumes
        // them, so even Back becomes the chosen key. Volume down, for example, is stored as
        // "Custom (KEYCODE_VOLUME_DOWN)" with key code 25. Only ACTION_DOWN is consumed; the
        // matching ACTION_UP returns false.
        customDialog.setOnKeyListener((dialogInterface, keyCode, keyEvent) -> {
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                String keyName = KeyEvent.keyCodeToString(keyCode);
                String customKeyName = "Custom (" + keyName + ")";
                
                // Save the custom key code
                prefs.edit()
                    .putString("selected_button", customKeyName)
                    .putInt("custom_key_code", keyCode)
                    .apply();
                
                textSelectedButton.setText(customKeyName);
                customDialog.dismiss();
                return true;
            }
            return false;
        });
        
        customDialog.show();
    }
    
    /**
     * Writes one of two actions to button_action and shows it in the textButtonAction field, which
     * must be bound. The descriptions array is index-aligned with actions.
     */
    private void showButtonActionSelectionDialog() {
        String[] actions = {"Default", "Last Received"};
        String[] actionDescriptions = {
            "Send to currently selected contact",
            "Send to last person who sent you a message"
        };
        
        new AlertDialog.Builder(requireContext())
            .setTitle("Select Button Action")
            .setItems(actions, (dialog, which) -> {
                String selectedAction = actions[which];
                textButtonAction.setText(selectedAction);
                prefs.edit().putString("button_action", selectedAction).apply();
                
                String description = actionDescriptions[which];
            })
            .show();
    }
    
    /**
     * Default and Silent are stored by name under notification_sound. Custom Sound instead opens
     * the ringtone picker, whose result onActivityResult stores under notification_sound_uri.
     */
    private void showNotificationSoundDialog() {
        String[] sounds = {"Default", "Custom Sound", "Silent"};
        
        new AlertDialog.Builder(requireContext())
            .setTitle("Select Notification Sound")
            .setItems(sounds, (dialog, which) -> {
                String selectedSound = sounds[which];
                if (which == 1) { // Custom Sound
                    // Open the system ringtone picker
                    Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                    startActivityForResult(intent, REQUEST_CODE_RINGTONE);
                } else {
                    prefs.edit().putString("notification_sound", selectedSound).apply();
                }
            })
            .show();
    }
    
    /**
     * Only checks the microphone permission and explains with a toast; it makes no permission
     * request. With the permission held, recording starts only after the user confirms.
     */
    private void testMicrophone() {
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO) 
                != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(requireContext(), "Microphone permission required", Toast.LENGTH_SHORT).show();
            return;
        }
        
        new AlertDialog.Builder(requireContext())
            .setTitle("Test Microphone")
            .setMessage("This will record a 3-second audio test. Tap OK to start recording.")
            .setPositiveButton("OK", (dialog, which) -> recordMicrophoneTest())
            .setNegativeButton("Cancel", null)
            .show();
    }
    
    /**
     * Records three seconds with the app's AudioRecorder, then plays them back with its
     * AudioPlayer and deletes the file, telling the user each step.
     */
    private void recordMicrophoneTest() {
        // The Context is captured once so callbacks arriving after the three-second delay do not
        // call requireContext(), which throws once the fragment is detached.
        Context context = requireContext();
        AudioRecorder recorder = new AudioRecorder(context);
        recorder.setRecordingListener(new AudioRecorder.RecordingListener() {
            @Override
            public void onRecordingStarted() {
                Toast.makeText(context, "Recording... speak now", Toast.LENGTH_SHORT).show();
            }
            
            @Override
            public void onRecordingFinished(String filePath, int durationMs) {
                Toast.makeText(context, "Playing back your recording", Toast.LENGTH_SHORT).show();
                AudioPlayer player = new AudioPlayer(context);
                player.setPlaybackListener(new AudioPlayer.PlaybackListener() {
                    @Override
                    public void onPlaybackStarted() {
                    }
                    
                    @Override
                    public void onPlaybackFinished() {
                        AudioRecorder.deleteAudioFile(filePath);
                        Toast.makeText(context, "Microphone test complete", Toast.LENGTH_SHORT).show();
                    }
                    
                    @Override
                    public void onPlaybackError(String error) {
                        AudioRecorder.deleteAudioFile(filePath);
                        Toast.makeText(context, "Playback failed: " + error, Toast.LENGTH_SHORT).show();
                    }
                });
                player.playAudioFromFile(filePath);
            }
            
            @Override
            public void onRecordingError(String error) {
                Toast.makeText(context, "Microphone test failed: " + error, Toast.LENGTH_SHORT).show();
            }
            
            @Override
            public void onMaxDurationReached() {
            }
        });
        recorder.startRecording();
        // stopRecording is posted to the main looper 3000 ms after the start. onRecordingFinished
        // then starts playback, and the file is deleted whether playback finishes or fails.
        new Handler(Looper.getMainLooper()).postDelayed(recorder::stopRecording, 3000);
    }
    
    private void showCreateGroupDialog() {
    }
    
    /**
     * Fetches groups fresh, keeps those whose owner id equals the stored user_id, and opens a
     * picker. When no group is owned, a toast appears instead. Every failure path ends in a toast.
     */
    private void showGroupManagementDialog() {
        // Get user's groups where they are owner
        String token = TokenManager.getToken(requireContext());
        if (token == null) {
            Toast.makeText(requireContext(), "Please log in to manage groups", Toast.LENGTH_SHORT).show();
            return;
        }
        
        ApiClient apiClient = ApiClient.getInstance(requireContext());
        apiClient.getApiService().getUserGroupsSync("Bearer " + token)
            .enqueue(new Callback<ApiResponse<List<Group>>>() {
                @Override
                public void onResponse(Call<ApiResponse<List<Group>>> call, Response<ApiResponse<List<Group>>> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        ApiResponse<List<Group>> apiResponse = response.body();
                        if (apiResponse.isSuccess() && apiResponse.getData() != null) {
                            List<Group> allGroups = apiResponse.getData();
                            List<Group> managedGroups = new ArrayList<>();
                            
                            // Filter groups where user is owner
                            for (Group group : allGroups) {
                                checkUserRoleAndAddToList(group, managedGroups);
                            }
                            
                            // With no stored user_id the id is -1, so no group matches unless its
                            // owner id is -1, and this branch shows the toast.
                            if (managedGroups.isEmpty()) {
                                Toast.makeText(requireContext(), "You don't manage any groups", Toast.LENGTH_SHORT).show();
                            } else {
                                showGroupSelectionDialog(managedGroups);
                            }
                        } else {
                            Toast.makeText(requireContext(), "Failed to load groups", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(requireContext(), "Failed to load groups", Toast.LENGTH_SHORT).show();
                    }
                }
                
                @Override
                public void onFailure(Call<ApiResponse<List<Group>>> call, Throwable t) {
                    Log.e("SettingsFragment", "Error loading groups", t);
                    Toast.makeText(requireContext(), "Error loading groups: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
    }
    
    /**
     * Re-reads user_id for each group. A group counts as managed only when its owner id matches;
     * moderator status is not consulted.
     */
    private void checkUserRoleAndAddToList(Group group, List<Group> managedGroups) {
        // Only groups owned by the current user count as managed
        SharedPreferences prefs = requireContext().getSharedPreferences("TelneLor", Context.MODE_PRIVATE);
        int currentUserId = prefs.getInt("user_id", -1);
        
        if (group.getOwnerId() == currentUserId) {
            managedGroups.add(group);
        }
    }
    
    /**
     * groupNames is built index-aligned with groups, so the clicked position maps straight back to
     * its Group.
     */
    private void showGroupSelectionDialog(List<Group> groups) {
        String[] groupNames = new String[groups.size()];
        for (int i = 0; i < groups.size(); i++) {
            groupNames[i] = groups.get(i).getName();
        }
        
        new AlertDialog.Builder(requireContext())
            .setTitle("Select Group to Manage")
            .setItems(groupNames, (dialog, which) -> {
                Group selectedGroup = groups.get(which);
                showGroupManagementOptions(selectedGroup);
            })
            .setNegativeButton("Cancel", null)
            .show();
    }
    
    /**
     * The switch below keys on each option's position in the array, so reordering the options
     * means renumbering the cases.
     */
    private void showGroupManagementOptions(Group group) {
        String[] options = {"Manage Settings", "View Board", "Manage Members", "Upload Media"};
        
        new AlertDialog.Builder(requireContext())
            .setTitle("Manage " + group.getName())
            .setItems(options, (dialog, which) -> {
                switch (which) {
                    case 0: // Manage Settings
                        showGroupSettingsDialog(group);
                        break;
                    case 2: // Manage Members
                        showGroupMembersDialog(group);
                        break;
                    case 3: // Upload Media
                        showMediaUploadDialog(group);
                        break;
                }
            })
            .show();
    }
    
    /**
     * The switch shows its layout default until loadFileUploadPermission's response sets it. If
     * the token is missing, that load returns without a request and the default stays.
     */
    private void showGroupSettingsDialog(Group group) {
        View dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_group_settings, null);
        
        TextView groupNameText = dialogView.findViewById(R.id.textGroupName);
        SwitchMaterial switchFileUploads = dialogView.findViewById(R.id.switchAllowFileUploads);
        TextView fileUploadStatusText = dialogView.findViewById(R.id.textFileUploadStatus);
        
        groupNameText.setText(group.getName());
        
        // Load current file upload permission
        loadFileUploadPermission(group.getId(), switchFileUploads, fileUploadStatusText);
        
        // A null listener still creates the Save button, which gives the dialog its default
        // dismiss-on-click. The real listener is attached in onShow, once getButton returns the
        // created button.
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
            .setTitle("Group Settings")
            .setView(dialogView)
            .setPositiveButton("Save", null) // Set to null to override later
            .setNegativeButton("Cancel", null)
            .create();
        
        // Override positive button to prevent auto-dismiss
        dialog.setOnShowListener(dialogInterface -> {
            // Replacing the click listener removes the automatic dismissal, so the dialog closes
            // only when updateFileUploadPermission reports success.
            Button saveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            saveButton.setOnClickListener(v -> {
                updateFileUploadPermission(group.getId(), switchFileUploads.isChecked(), dialog);
            });
        });
        
        // Only updates the label; nothing is sent until Save. It also fires when the loaded value
        // is applied with setChecked, keeping the label and switch in step.
        switchFileUploads.setOnCheckedChangeListener((buttonView, isChecked) -> {
            fileUploadStatusText.setText(isChecked ? 
                "Members can upload media files" : 
                "Media uploads disabled");
        });
        
        dialog.show();
    }
    
    /**
     * Runs the request on the io scheduler and applies the result on the main thread. The
     * subscription goes into compositeDisposable, so a response arriving after onDestroyView is
     * dropped.
     */
    private void loadFileUploadPermission(int groupId, SwitchMaterial switchFileUploads, TextView statusText) {
        String token = TokenManager.getToken(requireContext());
        if (token == null) return;
        
        ApiClient apiClient = ApiClient.getInstance(requireContext());
        compositeDisposable.add(
            apiClient.getApiService().getGroupFileUploadPermission(groupId, "Bearer " + token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    response -> {
                        if (response.isSuccess() && response.getData() != null) {
                            // Unboxes the map value directly. If allow_uploads is missing or not a
                            // Boolean, the cast or unboxing throws inside the success consumer,
                            // and RxJava routes that to the error consumer, which only logs it.
                            boolean allowUploads = (Boolean) response.getData().get("allow_uploads");
                            switchFileUploads.setChecked(allowUploads);
                            statusText.setText(allowUploads ? 
                                "Members can upload media files" : 
                                "Media uploads disabled");
                        }
                    },
                    error -> {
                        Log.e("SettingsFragment", "Error loading file upload permission", error);
                    }
                )
        );
    }
    
    /**
     * Sends {"allow_uploads": value}. The dialog closes only on success, so a rejection or error
     * keeps it open for another Save. With no token the method returns silently.
     */
    private void updateFileUploadPermission(int groupId, boolean allowUploads, AlertDialog dialog) {
        String token = TokenManager.getToken(requireContext());
        if (token == null) return;
        
        Map<String, Object> settings = new HashMap<>();
        settings.put("allow_uploads", allowUploads);
        
        ApiClient apiClient = ApiClient.getInstance(requireContext());
        compositeDisposable.add(
            apiClient.getApiService().updateGroupFileUploadPermission(groupId, "Bearer " + token, settings)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    response -> {
                        // The API's success flag decides the outcome. On failure the server's
                        // message is shown when present, otherwise a generic one.
                        if (response.isSuccess()) {
                            Toast.makeText(requireContext(), 
                                allowUploads ? "Media uploads enabled for group" : "Media uploads disabled for group", 
                                Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                        } else {
                            Toast.makeText(requireContext(),
                                response.getMessage() != null ? response.getMessage() : "Failed to update setting",
                                Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> {
                        Log.e("SettingsFragment", "Error updating file upload permission", error);
                        Toast.makeText(requireContext(), "Error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                )
        );
    }
    
    /**
     * Loads the members and opens a list dialog. Role changes and removals also call it to
     * refresh, and each call builds a new dialog rather than updating one already open.
     */
    private void showGroupMembersDialog(Group group) {
        String token = TokenManager.getToken(requireContext());
        if (token == null) {
            Toast.makeText(requireContext(), "Please log in to manage members", Toast.LENGTH_SHORT).show();
            return;
        }
        
        ApiClient apiClient = ApiClient.getInstance(requireContext());
        CompositeDisposable disposable = new CompositeDisposable();
        
        // Get real group members from API
        compositeDisposable.add(
            apiClient.getApiService().getGroupMembers("Bearer " + token, group.getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    response -> {
                        if (response.isSuccess() && response.getData() != null) {
                            List<User> members = response.getData();
                            
                            // An empty member list shows a toast instead of an empty dialog.
                            if (members.isEmpty()) {
                                Toast.makeText(requireContext(), "No members found", Toast.LENGTH_SHORT).show();
                            } else {
                                showMembersList(group, members);
                            }
                        } else {
                            Toast.makeText(requireContext(), "Failed to load group members", Toast.LENGTH_SHORT).show();
                        }
                    },
                    throwable -> {
                        Log.e("SettingsFragment", "Error loading group members", throwable);
                        Toast.makeText(requireContext(), "Error loading members: " + throwable.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                )
        );
    }
    
    /**
     * Builds the list in code: a ScrollView around a vertical LinearLayout with one row per
     * member. Management buttons appear only when the current user owns the group, and never on
     * their own row.
     */
    private void showMembersList(Group group, List<User> members) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("👥 " + group.getName() + " Members (" + members.size() + ")");
        
        // Create main layout
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        // setPadding takes pixels, so this spacing looks smaller on denser screens.
        layout.setPadding(24, 16, 24, 16);
        
        ScrollView scrollView = new ScrollView(requireContext());
        scrollView.addView(layout);
        
        // Check if current user is owner
        SharedPreferences prefs = requireContext().getSharedPreferences("TelneLor", Context.MODE_PRIVATE);
        int currentUserId = prefs.getInt("user_id", -1);
        // Ownership is decided locally from the stored user_id, which defaults to -1 when missing.
        boolean isOwner = group.getOwnerId() == currentUserId;
        
        // Add each member with role and management options
        for (User member : members) {
            LinearLayout memberLayout = new LinearLayout(requireContext());
            memberLayout.setOrientation(LinearLayout.HORIZONTAL);
            memberLayout.setPadding(0, 12, 0, 12);
            memberLayout.setGravity(android.view.Gravity.CENTER_VERTICAL);
            
            // Member info
            LinearLayout memberInfo = new LinearLayout(requireContext());
            memberInfo.setOrientation(LinearLayout.VERTICAL);
            memberInfo.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            
            TextView nameText = new TextView(requireContext());
            nameText.setText(member.getUsername());
            nameText.setTextSize(16);
            nameText.setTypeface(null, android.graphics.Typeface.BOLD);
            
            TextView roleText = new TextView(requireContext());
            String role = getRoleForMember(group, member);
            String roleEmoji = getRoleEmoji(role);
            roleText.setText(roleEmoji + " " + role.toUpperCase());
            roleText.setTextSize(12);
            roleText.setTextColor(0xFF666666);
            
            memberInfo.addView(nameText);
            memberInfo.addView(roleText);
            memberLayout.addView(memberInfo);
            
            // Add management buttons if user is owner and not managing themselves
            if (isOwner && member.getId() != currentUserId) {
                Button manageButton = new Button(requireContext());
                manageButton.setText("⚙️");
                manageButton.setTextSize(12);
                LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                buttonParams.setMargins(8, 0, 0, 0);
                manageButton.setLayoutParams(buttonParams);
                
                manageButton.setOnClickListener(v -> showMemberManagementOptions(group, member));
                memberLayout.addView(manageButton);
            }
            
            layout.addView(memberLayout);
            
            // Add separator line (except for last member)
            if (members.indexOf(member) < members.size() - 1) {
                View separator = new View(requireContext());
                separator.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 1));
                separator.setBackgroundColor(0xFFE0E0E0);
                layout.addView(separator);
            }
        }
        
        builder.setView(scrollView);
        builder.setPositiveButton("Done", null);
        
        // Add "Add Member" button if user is owner
        if (isOwner) {
            builder.setNeutralButton("Add Member", (dialog, which) -> {
            });
        }
        
        builder.show();
    }
    
    /**
     * Derives the role from ownership alone: "owner" when the ids match, otherwise "member".
     */
    private String getRoleForMember(Group group, User member) {
        // The group owner is shown as "owner", everyone else as "member"
        if (group.getOwnerId() == member.getId()) {
            return "owner";
        }
        
        return "member";
    }
    
    /**
     * Lower-cases the role before matching; null and unrecognised roles both get the generic
     * person icon.
     */
    private String getRoleEmoji(String role) {
        if (role == null) return "👤";
        switch (role.toLowerCase()) {
            case "owner": return "👑";
            case "moderator": return "🛡️";
            default: return "👤";
        }
    }
    
    /**
     * The options are built as a list because their number varies with the role. For a "member":
     * View Profile, Promote to Moderator and Remove from Group. The click handler therefore
     * dispatches on the option text rather than its position.
     */
    private void showMemberManagementOptions(Group group, User member) {
        String currentRole = getRoleForMember(group, member);
        List<String> options = new ArrayList<>();
        
        options.add("👤 View Profile");
        if ("member".equals(currentRole)) {
            options.add("🛡️ Promote to Moderator");
        } else if ("moderator".equals(currentRole)) {
            options.add("👤 Demote to Member");
        }
        
        options.add("🚫 Remove from Group");
        
        String[] optionArray = options.toArray(new String[0]);
        
        new AlertDialog.Builder(requireContext())
            .setTitle("Manage " + member.getUsername())
            .setItems(optionArray, (dialog, which) -> {
                String selectedOption = optionArray[which];
                
                // Dispatch depends on substrings of the labels, so renaming an option, for example
                // dropping "Promote", stops its action from running.
                if (selectedOption.contains("View Profile")) {
                    // No action for viewing a profile
                } else if (selectedOption.contains("Promote")) {
                    changeMemberRole(group, member, "moderator");
                } else if (selectedOption.contains("Demote")) {
                    changeMemberRole(group, member, "member");
                } else if (selectedOption.contains("Remove")) {
                    confirmRemoveMember(group, member);
                }
            })
            .setNegativeButton("Cancel", null)
            .show();
    }
    
    /**
     * Asks for confirmation before any request; Cancel sends nothing.
     */
    private void changeMemberRole(Group group, User member, String newRole) {
        new AlertDialog.Builder(requireContext())
            .setTitle("Change Role")
            .setMessage("Change " + member.getUsername() + " role to " + newRole.toUpperCase() + "?")
            .setPositiveButton("Confirm", (dialog, which) -> {
                updateMemberRole(group, member, newRole);
            })
            .setNegativeButton("Cancel", null)
            .show();
    }
    
    /**
     * "moderator" calls promoteMember and any other value calls demoteMember. The body carries
     * only user_id, with the group id passed as a separate argument. A missing token stops the
     * method with a toast.
     */
    private void updateMemberRole(Group group, User member, String newRole) {
        String token = TokenManager.getToken(requireContext());
        if (token == null) {
            Toast.makeText(requireContext(), "Please log in", Toast.LENGTH_SHORT).show();
            return;
        }
        
        ApiClient apiClient = ApiClient.getInstance(requireContext());
        CompositeDisposable disposable = new CompositeDisposable();
        
        Map<String, Object> requestBody = new HashMap<>();
        requestBody.put("user_id", member.getId());
        
        // Show loading message
        Toast.makeText(requireContext(), "Updating role...", Toast.LENGTH_SHORT).show();
        
        io.reactivex.rxjava3.core.Observable<ApiResponse<Object>> apiCall;
        if ("moderator".equals(newRole)) {
            apiCall = apiClient.getApiService().promoteMember("Bearer " + token, group.getId(), requestBody);
        } else {
            apiCall = apiClient.getApiService().demoteMember("Bearer " + token, group.getId(), requestBody);
        }
        
        compositeDisposable.add(
            apiCall.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                response -> {
                    // On success, showGroupMembersDialog is called again to reload the list from
                    // the server rather than patching the open dialog.
                    if (response.isSuccess()) {
                        Toast.makeText(requireContext(), 
                            member.getUsername() + " role changed to " + newRole.toUpperCase(), 
                            Toast.LENGTH_SHORT).show();
                        // Refresh the members list
                        showGroupMembersDialog(group);
                    } else {
                        Toast.makeText(requireContext(), "Failed to change role", Toast.LENGTH_SHORT).show();
                    }
                },
                throwable -> {
                    Log.e("SettingsFragment", "Error changing member role", throwable);
                    Toast.makeText(requireContext(), "Error: " + throwable.getMessage(), Toast.LENGTH_SHORT).show();
                }
            )
        );
    }
    
    
    /**
     * Confirmation step; only Remove triggers removeMemberFromGroup.
     */
    private void confirmRemoveMember(Group group, User member) {
        new AlertDialog.Builder(requireContext())
            .setTitle("Remove Member")
            .setMessage("Remove " + member.getUsername() + " from " + group.getName() + "?\n\nThis action cannot be undone.")
            .setPositiveButton("Remove", (dialog, which) -> {
                removeMemberFromGroup(group, member);
            })
            .setNegativeButton("Cancel", null)
            .show();
    }
    
    /**
     * Shows a progress toast, then sends the removal. Success reloads the members through
     * showGroupMembersDialog, and failure or error shows a toast. The subscription lives in
     * compositeDisposable.
     */
    private void removeMemberFromGroup(Group group, User member) {
        String token = TokenManager.getToken(requireContext());
        if (token == null) {
            Toast.makeText(requireContext(), "Please log in", Toast.LENGTH_SHORT).show();
            return;
        }
        
        ApiClient apiClient = ApiClient.getInstance(requireContext());
        CompositeDisposable disposable = new CompositeDisposable();
        
        // Show loading message
        Toast.makeText(requireContext(), "Removing member...", Toast.LENGTH_SHORT).show();
        
        compositeDisposable.add(
            apiClient.getApiService().removeMember("Bearer " + token, group.getId(), member.getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    response -> {
                        if (response.isSuccess()) {
                            Toast.makeText(requireContext(), 
                                member.getUsername() + " removed from " + group.getName(), 
                                Toast.LENGTH_SHORT).show();
                            // Refresh the members list
                            showGroupMembersDialog(group);
                        } else {
                            Toast.makeText(requireContext(), "Failed to remove member", Toast.LENGTH_SHORT).show();
                        }
                    },
                    throwable -> {
                        Log.e("SettingsFragment", "Error removing member", throwable);
                        Toast.makeText(requireContext(), "Error: " + throwable.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                )
        );
    }
    
    /**
     * Only shows directions; no upload starts from here.
     */
    private void showMediaUploadDialog(Group group) {
        // Point the user to the board tab for uploads
        Toast.makeText(requireContext(), "To upload media to " + group.getName() + ", go to the Board tab and select your group", Toast.LENGTH_LONG).show();
    }
    
    /**
     * Builds the theme designer in code. Colour swatches and presets write through
     * ThemeManager.setCustomColor as soon as they are tapped, and the transparency buttons write
     * custom_theme_ keys directly, so Cancel undoes none of them. Apply only switches the theme to
     * CUSTOM and recreates the activity.
     */
    private void showCustomThemeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("🎨 Custom Theme Designer");
        
        // Create scrollable custom theme layout
        LinearLayout mainLayout = new LinearLayout(requireContext());
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setPadding(32, 24, 32, 24);
        
        TextView descTextView = new TextView(requireContext());
        descTextView.setText("Customize your PTT Radio colors:");
        descTextView.setTextSize(16);
        descTextView.setPadding(0, 0, 0, 24);
        mainLayout.addView(descTextView);
        
        // Core Colors Section
        TextView coreColorsTitle = new TextView(requireContext());
        coreColorsTitle.setText("🎨 Core Colors:");
        coreColorsTitle.setTextSize(14);
        coreColorsTitle.setTypeface(null, android.graphics.Typeface.BOLD);
        mainLayout.addView(coreColorsTitle);
        
        // Add comprehensive color options
        addColorOption(mainLayout, "Primary Color", "primary_color", ThemeManager.getPrimaryColor(requireContext()));
        addColorOption(mainLayout, "Accent Color", "accent_color", ThemeManager.getAccentColor(requireContext()));
        addColorOption(mainLayout, "Background", "background_color", ThemeManager.getBackgroundColor(requireContext()));
        addColorOption(mainLayout, "Surface Color", "surface_color", ThemeManager.getSurfaceColor(requireContext()));
        
        // Button Colors Section
        TextView buttonColorsTitle = new TextView(requireContext());
        buttonColorsTitle.setText("\n🔘 Button Colors:");
        buttonColorsTitle.setTextSize(14);
        buttonColorsTitle.setTypeface(null, android.graphics.Typeface.BOLD);
        mainLayout.addView(buttonColorsTitle);
        
        addColorOption(mainLayout, "PTT Button", "ptt_button_color", ThemeManager.getPTTButtonColor(requireContext()));
        // The Whisper Button preview starts from the accent colour and Contact Name from the
        // primary text colour, while any pick is saved under their own keys.
        addColorOption(mainLayout, "Whisper Button", "whisper_button_color", ThemeManager.getAccentColor(requireContext()));
        addColorOption(mainLayout, "Button Text", "button_text_color", ThemeManager.getButtonTextColor(requireContext()));
        
        // Text Colors Section
        TextView textColorsTitle = new TextView(requireContext());
        textColorsTitle.setText("\n📝 Text Colors:");
        textColorsTitle.setTextSize(14);
        textColorsTitle.setTypeface(null, android.graphics.Typeface.BOLD);
        mainLayout.addView(textColorsTitle);
        
        addColorOption(mainLayout, "Primary Text", "text_primary_color", ThemeManager.getTextPrimaryColor(requireContext()));
        addColorOption(mainLayout, "Secondary Text", "text_secondary_color", ThemeManager.getTextSecondaryColor(requireContext()));
        addColorOption(mainLayout, "Contact Name", "contact_text_color", ThemeManager.getTextPrimaryColor(requireContext()));
        
        // Navigation Icons Section
        TextView iconColorsTitle = new TextView(requireContext());
        iconColorsTitle.setText("\n🔝 Navigation Icons:");
        iconColorsTitle.setTextSize(14);
        iconColorsTitle.setTypeface(null, android.graphics.Typeface.BOLD);
        mainLayout.addView(iconColorsTitle);
        
        addColorOption(mainLayout, "Top Icons", "top_icon_color", ThemeManager.getTopNavigationIconColor(requireContext()));
        addColorOption(mainLayout, "Bottom Icons", "bottom_icon_color", ThemeManager.getBottomNavigationIconColor(requireContext()));
        addColorOption(mainLayout, "Settings Icons", "settings_icon_color", ThemeManager.getNavigationIconColor(requireContext()));
        
        // Advanced Options Section
        TextView advancedTitle = new TextView(requireContext());
        advancedTitle.setText("\n⚙️ Advanced:");
        advancedTitle.setTextSize(14);
        advancedTitle.setTypeface(null, android.graphics.Typeface.BOLD);
        mainLayout.addView(advancedTitle);
        
        addColorOption(mainLayout, "Contact Background", "contact_background_color", ThemeManager.getContactBackgroundColor(requireContext()));
        // Add Border Color option
        addColorOption(mainLayout, "Border Color", "border_color", 0xFF888888); // Default gray
        // Each transparency row saves an alpha value under "custom_theme_" plus its key; the
        // colour rows save through ThemeManager instead.
        addTransparencyOption(mainLayout, "Background Transparency", "background_transparency");
        addTransparencyOption(mainLayout, "Surface Transparency", "surface_transparency");
        addTransparencyOption(mainLayout, "Button Transparency", "button_transparency");
        
        // Preset themes section
        TextView presetTitle = new TextView(requireContext());
        presetTitle.setText("\n🎨 Quick Presets:");
        presetTitle.setTextSize(14);
        presetTitle.setTypeface(null, android.graphics.Typeface.BOLD);
        mainLayout.addView(presetTitle);
        
        LinearLayout presetsLayout = new LinearLayout(requireContext());
        presetsLayout.setOrientation(LinearLayout.HORIZONTAL);
        presetsLayout.setPadding(0, 16, 0, 0);
        
        // Color presets
        addColorPreset(presetsLayout, "🌙 Midnight", 0xFF1a1a2e, 0xFF16213e, 0xFF0f3460);
        // Each preset carries three colours, which addColorPreset spreads over five colour keys.
        addColorPreset(presetsLayout, "🌊 Ocean", 0xFF006994, 0xFF007bb8, 0xFF4fc3f7);
        addColorPreset(presetsLayout, "🔥 Fire", 0xFFd32f2f, 0xFFf44336, 0xFFff8a80);
        addColorPreset(presetsLayout, "🌿 Nature", 0xFF2e7d32, 0xFF4caf50, 0xFF81c784);
        
        mainLayout.addView(presetsLayout);
        
        ScrollView scrollView = new ScrollView(requireContext());
        scrollView.addView(mainLayout);
        
        builder.setView(scrollView);
        // recreate() rebuilds the activity so the new colours are read. This fragment's view is
        // destroyed along with it, so nothing after the call should rely on it.
        builder.setPositiveButton("Apply Theme", (dialog, which) -> {
            ThemeManager.setTheme(requireContext(), ThemeManager.Theme.CUSTOM);
            if (getActivity() != null) {
                getActivity().recreate();
            }
            Toast.makeText(requireContext(), "🎨 Custom theme applied! Restart app for full effect.", Toast.LENGTH_LONG).show();
        });
        // Cancel compares the spinner position with the enum ordinal of CUSTOM and resets it by
        // ordinal. That relies on setupThemeSpinner's themes array listing the Theme values in
        // declaration order.
        builder.setNegativeButton("Cancel", (dialog, which) -> {
            // Reset spinner to previous selection
            if (spinnerThemeSelection != null && spinnerThemeSelection.getSelectedItemPosition() == ThemeManager.Theme.CUSTOM.ordinal()) {
                ThemeManager.Theme currentTheme = ThemeManager.getTheme(requireContext());
                spinnerThemeSelection.setSelection(currentTheme.ordinal());
            }
        });
        // Reset to Defaults removes "custom_theme_" plus each of seven colour names. Other saved
        // keys, such as the transparency entries and the icon colours, are kept.
        builder.setNeutralButton("Reset to Defaults", (dialog, which) -> {
            // Reset custom colors to defaults
            SharedPreferences prefs = requireContext().getSharedPreferences("TelneLor", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Remove custom color preferences
            String[] colorKeys = {"primary_color", "accent_color", "background_color", "surface_color", 
                                 "ptt_button_color", "text_primary_color", "text_secondary_color"};
            for (String key : colorKeys) {
                editor.remove("custom_theme_" + key);
            }
            editor.apply();
            Toast.makeText(requireContext(), "Custom colors reset to defaults", Toast.LENGTH_SHORT).show();
        });
        
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    
    /**
     * currentColor is captured when the row is built. After a pick, the preview button changes
     * colour, but reopening the picker still offers the original colour in its last cell.
     */
    private void addColorOption(LinearLayout layout, String colorName, String colorKey, int currentColor) {
        LinearLayout colorLayout = new LinearLayout(requireContext());
        colorLayout.setOrientation(LinearLayout.HORIZONTAL);
        colorLayout.setPadding(0, 16, 0, 16);
        colorLayout.setGravity(android.view.Gravity.CENTER_VERTICAL);
        
        TextView colorText = new TextView(requireContext());
        colorText.setText(colorName);
        colorText.setTextSize(14);
        colorText.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        colorLayout.addView(colorText);
        
        // Color preview button
        Button colorButton = new Button(requireContext());
        colorButton.setText("   ");
        // The preview is sized 120 by 80 pixels; setBackgroundColor replaces the button's default
        // background drawable.
        colorButton.setBackgroundColor(currentColor);
        colorButton.setLayoutParams(new LinearLayout.LayoutParams(120, 80));
        colorButton.setPadding(0, 0, 0, 0);
        colorButton.setOnClickListener(v -> {
            showColorPickerDialog(colorName, colorKey, currentColor, colorButton);
        });
        colorLayout.addView(colorButton);
        
        layout.addView(colorLayout);
    }
    
    /**
     * Labels are transparency while the stored values are opacity: 0% gives 255, 25% gives 192,
     * 50% gives 128 and 75% gives 64. The default 255 highlights 0%, and a stored alpha matching
     * none of the values, such as 200, highlights no button.
     */
    private void addTransparencyOption(LinearLayout layout, String optionName, String optionKey) {
        LinearLayout transparencyLayout = new LinearLayout(requireContext());
        transparencyLayout.setOrientation(LinearLayout.HORIZONTAL);
        transparencyLayout.setPadding(0, 16, 0, 16);
        transparencyLayout.setGravity(android.view.Gravity.CENTER_VERTICAL);
        
        TextView optionText = new TextView(requireContext());
        optionText.setText(optionName);
        optionText.setTextSize(14);
        optionText.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        transparencyLayout.addView(optionText);
        
        // Transparency level buttons
        LinearLayout levelLayout = new LinearLayout(requireContext());
        levelLayout.setOrientation(LinearLayout.HORIZONTAL);
        
        String[] levels = {"0%", "25%", "50%", "75%"};
        int[] alphaValues = {255, 192, 128, 64}; // Full, 75%, 50%, 25% opacity
        
        SharedPreferences prefs = requireContext().getSharedPreferences("TelneLor", Context.MODE_PRIVATE);
        int currentAlpha = prefs.getInt("custom_theme_" + optionKey, 255);
        
        for (int i = 0; i < levels.length; i++) {
            Button levelButton = new Button(requireContext());
            levelButton.setText(levels[i]);
            levelButton.setTextSize(10);
            levelButton.setPadding(16, 8, 16, 8);
            
            // Highlight current selection
            if (currentAlpha == alphaValues[i]) {
                levelButton.setBackgroundColor(ThemeManager.getPrimaryColor(requireContext()));
                levelButton.setTextColor(0xFFFFFFFF);
            } else {
                levelButton.setBackgroundColor(0xFFCCCCCC);
                levelButton.setTextColor(0xFF000000);
            }
            
            final int alpha = alphaValues[i];
            final int levelIndex = i;
            // The click saves the alpha, then repaints the siblings by identity against the
            // clicked view v. Every child of levelLayout is one of these Buttons, which the cast
            // relies on.
            levelButton.setOnClickListener(v -> {
                // Save transparency setting
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("custom_theme_" + optionKey, alpha);
                editor.apply();
                
                // Update button appearances
                for (int j = 0; j < levelLayout.getChildCount(); j++) {
                    Button btn = (Button) levelLayout.getChildAt(j);
                    if (btn == v) {
                        btn.setBackgroundColor(ThemeManager.getPrimaryColor(requireContext()));
                        btn.setTextColor(0xFFFFFFFF);
                    } else {
                        btn.setBackgroundColor(0xFFCCCCCC);
                        btn.setTextColor(0xFF000000);
                    }
                }
                
                Toast.makeText(requireContext(), optionName + " set to " + levels[levelIndex], Toast.LENGTH_SHORT).show();
            });
            
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            params.setMargins(2, 0, 2, 0);
            levelButton.setLayoutParams(params);
            
            levelLayout.addView(levelButton);
        }
        
        transparencyLayout.addView(levelLayout);
        layout.addView(transparencyLayout);
    }
    
    /**
     * A preset writes five colours: surface reuses primary, and the PTT button reuses accent. The
     * theme itself is not switched to CUSTOM here.
     */
    private void addColorPreset(LinearLayout layout, String presetName, int primary, int accent, int background) {
        LinearLayout presetLayout = new LinearLayout(requireContext());
        presetLayout.setOrientation(LinearLayout.VERTICAL);
        presetLayout.setPadding(16, 8, 16, 8);
        presetLayout.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.rounded_background));
        presetLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        
        // Color swatches
        LinearLayout swatchLayout = new LinearLayout(requireContext());
        swatchLayout.setOrientation(LinearLayout.HORIZONTAL);
        
        View primarySwatch = new View(requireContext());
        primarySwatch.setBackgroundColor(primary);
        primarySwatch.setLayoutParams(new LinearLayout.LayoutParams(0, 40, 1.0f));
        swatchLayout.addView(primarySwatch);
        
        View accentSwatch = new View(requireContext());
        accentSwatch.setBackgroundColor(accent);
        accentSwatch.setLayoutParams(new LinearLayout.LayoutParams(0, 40, 1.0f));
        swatchLayout.addView(accentSwatch);
        
        View backgroundSwatch = new View(requireContext());
        backgroundSwatch.setBackgroundColor(background);
        backgroundSwatch.setLayoutParams(new LinearLayout.LayoutParams(0, 40, 1.0f));
        swatchLayout.addView(backgroundSwatch);
        
        presetLayout.addView(swatchLayout);
        
        // Preset name
        TextView nameText = new TextView(requireContext());
        nameText.setText(presetName);
        nameText.setTextSize(10);
        nameText.setGravity(android.view.Gravity.CENTER);
        nameText.setPadding(0, 8, 0, 0);
        presetLayout.addView(nameText);
        
        // Click to apply preset
        presetLayout.setOnClickListener(v -> {
            ThemeManager.setCustomColor(requireContext(), "primary_color", primary);
            ThemeManager.setCustomColor(requireContext(), "accent_color", accent);
            ThemeManager.setCustomColor(requireContext(), "background_color", background);
            ThemeManager.setCustomColor(requireContext(), "surface_color", primary);
            ThemeManager.setCustomColor(requireContext(), "ptt_button_color", accent);
            
            Toast.makeText(requireContext(), "Applied " + presetName + " preset", Toast.LENGTH_SHORT).show();
        });
        
        layout.addView(presetLayout);
    }
    
    /**
     * Shows a six-column grid of 25 fixed colours plus the current one, 26 cells in all. That
     * fills four full rows and two cells of a fifth, so the grid rows do not follow the source
     * rows, whose grays group holds only five.
     */
    private void showColorPickerDialog(String colorName, String colorKey, int currentColor, Button previewButton) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("Choose " + colorName);
        
        // Create color grid
        GridLayout colorGrid = new GridLayout(requireContext());
        colorGrid.setColumnCount(6);
        colorGrid.setPadding(32, 32, 32, 32);
        
        // Common colors
        int[] colors = {
            0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFF00, 0xFF00FFFF, 0xFFFF00FF, // Primary colors
            0xFF000000, 0xFFFFFFFF, 0xFF888888, 0xFFCCCCCC, 0xFF444444, // Grays
            0xFFFF9800, 0xFF9C27B0, 0xFF3F51B5, 0xFF009688, 0xFF4CAF50, 0xFFFFEB3B, // Material colors
            0xFF795548, 0xFF607D8B, 0xFFE91E63, 0xFF2196F3, 0xFFFF5722, 0xFF8BC34A,
            0xFFFFC107, 0xFF673AB7, currentColor // Current color
        };
        
        // Each button captures its own colour value; a tap saves it under colorKey and repaints
        // the preview button passed in.
        for (int color : colors) {
            Button colorButton = new Button(requireContext());
            colorButton.setText("  ");
            colorButton.setBackgroundColor(color);
            
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = 120;
            params.height = 120;
            params.setMargins(8, 8, 8, 8);
            colorButton.setLayoutParams(params);
            
            // A button reaches the dialog through its parent grid's tag. setTag runs before
            // show(), so the tag is in place before any click.
            colorButton.setOnClickListener(v -> {
                ThemeManager.setCustomColor(requireContext(), colorKey, color);
                previewButton.setBackgroundColor(color);
                ((AlertDialog) ((View) v.getParent()).getTag()).dismiss();
            });
            
            colorGrid.addView(colorButton);
        }
        
        ScrollView scrollView = new ScrollView(requireContext());
        scrollView.addView(colorGrid);
        builder.setView(scrollView);
        
        AlertDialog colorDialog = builder.create();
        // Set color dialog as tag so color buttons can dismiss it
        colorGrid.setTag(colorDialog);
        colorDialog.show();
    }
    
    /**
     * Restarts through the package's launch intent with CLEAR_TOP, then finishes this activity.
     * getLaunchIntentForPackage returns null for an app without a launcher activity, and addFlags
     * would then throw.
     */
    private void showThemeRestartDialog() {
        new AlertDialog.Builder(requireContext())
            .setTitle("Theme Applied")
            .setMessage("The new theme has been saved. The app will restart to apply the changes.")
            .setPositiveButton("Restart Now", (dialog, which) -> {
                // Restart the app
                Intent intent = requireActivity().getPackageManager()
                    .getLaunchIntentForPackage(requireActivity().getPackageName());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                requireActivity().finish();
            })
            .setNegativeButton("Later", null)
            .show();
    }
    
    /**
     * Only these two request codes with RESULT_OK are handled; a cancelled pick leaves the stored
     * sound as it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Both ringtone-picker launches use REQUEST_CODE_RINGTONE and land here, and the custom
        // file pick REQUEST_CODE_AUDIO_FILE. The picker returns a null URI when Silent is chosen, so nothing is stored and the
        // previous sound URI stays.
        if ((requestCode == REQUEST_CODE_RINGTONE || requestCode == REQUEST_CODE_AUDIO_FILE) && resultCode == Activity.RESULT_OK) {
            // The sources deliver the URI differently: the ringtone picker puts it in an extra,
            // while the document picker returns it as the intent's data.
            Uri soundUri = requestCode == REQUEST_CODE_RINGTONE
                ? data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI) : data.getData();
            if (soundUri != null) {
                if (requestCode == REQUEST_CODE_AUDIO_FILE) {
                    // A persistable read grant keeps a picked document readable across restarts.
                    // Ringtone URIs come from the system picker and receive no grant here.
                    requireContext().getContentResolver().takePersistableUriPermission(soundUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                prefs.edit().putString("notification_sound_uri", soundUri.toString()).apply();
                Toast.makeText(requireContext(), "Custom notification sound selected", Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    /**
     * Shows a non-cancelable wait dialog, which each of the four listener callbacks dismisses.
     * Each callback hops to the UI thread with runOnUiThread before touching dialogs, whichever
     * thread UpdateChecker calls from. requireActivity() throws if the fragment has been detached
     * when the result arrives.
     */
    private void checkForUpdates() {
        Log.d("SettingsFragment", "Manual update check triggered");
        
        // Show progress dialog
        AlertDialog progressDialog = new AlertDialog.Builder(requireContext())
            .setTitle("Checking for Updates")
            .setMessage("Please wait...")
            .setCancelable(false)
            .create();
        progressDialog.show();
        
        UpdateChecker.checkForUpdatesManually(requireContext(), new UpdateChecker.UpdateCheckListener() {
            @Override
            public void onUpdateAvailable(String latestVersion, String changelog, String downloadUrl) {
                requireActivity().runOnUiThread(() -> {
                    progressDialog.dismiss();
                    Log.d("SettingsFragment", "Update available: " + latestVersion);
                    showUpdateAvailableDialog(latestVersion, changelog, downloadUrl);
                });
            }
            
            @Override
            public void onMandatoryUpdateRequired(String latestVersion, String changelog, String downloadUrl) {
                requireActivity().runOnUiThread(() -> {
                    progressDialog.dismiss();
                    Log.d("SettingsFragment", "Mandatory update required: " + latestVersion);
                    showMandatoryUpdateDialog(latestVersion, changelog, downloadUrl);
                });
            }
            
            @Override
            public void onNoUpdateAvailable(String currentVersion) {
                requireActivity().runOnUiThread(() -> {
                    progressDialog.dismiss();
                    Log.d("SettingsFragment", "No update available, current version: " + currentVersion);
                    showNoUpdatesDialog(currentVersion);
                });
            }
            
            @Override
            public void onUpdateCheckFailed(String error) {
                requireActivity().runOnUiThread(() -> {
                    progressDialog.dismiss();
                    Log.e("SettingsFragment", "Update check failed: " + error);
                    Toast.makeText(requireContext(), "Failed to check for updates: " + error, Toast.LENGTH_LONG).show();
                });
            }
        });
    }
    
    /**
     * A version dialog for when online checking is unavailable. Download Latest opens a fixed APK
     * address in a browser, with a toast if no activity can handle it.
     */
    private void showOfflineUpdateCheck(String currentVersion) {
        new AlertDialog.Builder(requireContext())
            .setTitle("📱 App Version Info")
            .setMessage("Current version: " + currentVersion + "\n\n" +
                       "Unable to check for updates online at this time.\n\n" +
                       "Please check your internet connection or try again later.")
            .setPositiveButton("Download Latest", (dialog, which) -> {
                try {
                    // Open the latest APK download link in browser
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
                            Uri.parse("https://radio.example/whisper-latest.apk"));
                    startActivity(browserIntent);
                } catch (Exception e) {
                    Toast.makeText(requireContext(), "Could not open download link", Toast.LENGTH_SHORT).show();
                }
            })
            .setNegativeButton("OK", null)
            .show();
    }
    
    /**
     * setCancelable(false) blocks Back and outside taps, but Update Now still closes the dialog
     * after launching the browser, as AlertDialog buttons dismiss by default.
     */
    private void showMandatoryUpdateDialog(String latestVersion, String changelog, String downloadUrl) {
        new AlertDialog.Builder(requireContext())
            .setTitle("⚠️ Mandatory Update Required")
            .setMessage("Version " + latestVersion + " is required to continue using the app.\n\n" +
                       "What's New:\n" + changelog + "\n\n" +
                       "Please download the update now.")
            .setCancelable(false) // Can't dismiss without updating
            .setPositiveButton("Update Now", (dialog, which) -> {
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                    startActivity(browserIntent);
                } catch (Exception e) {
                    Toast.makeText(requireContext(), "Unable to open download link", Toast.LENGTH_SHORT).show();
                }
            })
            .show();
    }
    
    /**
     * In-app install needs the install-unknown-apps permission. Without it, the user is offered
     * the settings screen or a browser download, and the method returns before offering the direct
     * install.
     */
    private void showUpdateAvailableDialog(String latestVersion, String changelog, String downloadUrl) {
        // Check if we can install packages
        if (!UpdateInstaller.canInstallPackages(requireContext())) {
            // Show dialog explaining permission is needed
            new AlertDialog.Builder(requireContext())
                .setTitle("⚠️ Permission Required")
                .setMessage("To install updates automatically, please enable 'Install unknown apps' permission for PTT Radio.\n\n" +
                           "After enabling the permission, try checking for updates again.")
                .setPositiveButton("Open Settings", (dialog, which) -> {
                    UpdateInstaller.openInstallPermissionSettings(requireContext());
                })
                .setNegativeButton("Manual Download", (dialog, which) -> {
                    // Fallback to browser download
                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                        startActivity(browserIntent);
                    } catch (Exception e) {
                        Toast.makeText(requireContext(), "Could not open download link", Toast.LENGTH_SHORT).show();
                    }
                })
                .show();
            return;
        }
        
        // Show update dialog with direct download option
        new AlertDialog.Builder(requireContext())
            .setTitle("🎉 Update Available!")
            .setMessage("Version " + latestVersion + " is now available.\n\n" +
                       "What's New:\n" + changelog + "\n\n" +
                       "The update will be downloaded and installed automatically.")
            .setPositiveButton("Download & Install", (dialog, which) -> {
                downloadAndInstallUpdate(downloadUrl, latestVersion);
            })
            .setNegativeButton("Manual Download", (dialog, which) -> {
                // Fallback to browser download
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                    startActivity(browserIntent);
                } catch (Exception e) {
                    Toast.makeText(requireContext(), "Could not open download link", Toast.LENGTH_SHORT).show();
                }
            })
            .setNeutralButton("Later", null)
            .show();
    }
    
    /**
     * Embeds the version string in the file name, between "whisper-" and ".apk". The progress text
     * advances with each stage. The Retry and Try Again buttons call this method again with the
     * same arguments, which opens a fresh progress dialog.
     */
    private void downloadAndInstallUpdate(String downloadUrl, String version) {
        // Show progress dialog
        AlertDialog progressDialog = new AlertDialog.Builder(requireContext())
            .setTitle("Downloading Update")
            .setMessage("Preparing to download PTT Radio v" + version + "...")
            .setCancelable(false)
            .create();
        progressDialog.show();
        
        String fileName = "whisper-" + version + ".apk";
        
        UpdateInstaller.downloadAndInstallUpdate(requireContext(), downloadUrl, fileName, 
            new UpdateInstaller.UpdateInstallListener() {
                @Override
                public void onDownloadStarted() {
                    requireActivity().runOnUiThread(() -> {
                        progressDialog.setMessage("Downloading update... Please wait.");
                    });
                }
                
                @Override
                public void onDownloadCompleted(String filePath) {
                    // Download completion leaves the dialog open; it closes only when installation
                    // starts or fails.
                    requireActivity().runOnUiThread(() -> {
                        progressDialog.setMessage("Download complete! Preparing to install...");
                    });
                }
                
                @Override
                public void onDownloadFailed(String error) {
                    requireActivity().runOnUiThread(() -> {
                        progressDialog.dismiss();
                        new AlertDialog.Builder(requireContext())
                            .setTitle("❌ Download Failed")
                            .setMessage("Failed to download update: " + error)
                            .setPositiveButton("Retry", (dialog, which) -> {
                                downloadAndInstallUpdate(downloadUrl, version);
                            })
                            .setNegativeButton("Cancel", null)
                            .show();
                    });
                }
                
                @Override
                public void onInstallStarted() {
                    // The progress dialog is dismissed here, as the system installer takes over
                    // the screen.
                    requireActivity().runOnUiThread(() -> {
                        progressDialog.dismiss();
                        Toast.makeText(requireContext(), "Opening installer... Please follow the installation prompts.", Toast.LENGTH_LONG).show();
                    });
                }
                
                @Override
                public void onInstallFailed(String error) {
                    requireActivity().runOnUiThread(() -> {
                        progressDialog.dismiss();
                        new AlertDialog.Builder(requireContext())
                            .setTitle("❌ Installation Failed")
                            .setMessage("Failed to install update: " + error)
                            .setPositiveButton("Try Again", (dialog, which) -> {
                                downloadAndInstallUpdate(downloadUrl, version);
                            })
                            .setNegativeButton("Cancel", null)
                            .show();
                    });
                }
            });
    }
    
    private void showNoUpdatesDialog(String currentVersion) {
        new AlertDialog.Builder(requireContext())
            .setTitle("✅ You're Up to Date!")
            .setMessage("You have the latest version: " + currentVersion)
            .setPositiveButton("OK", null)
            .show();
    }
    
    /**
     * Builds the about text from the package's version name and code plus getBuildDate(). System
     * Info opens a second dialog. A NameNotFoundException for this app's own package shows a toast
     * instead.
     */
    private void showAboutDialog() {
        try {
            PackageInfo pInfo = requireContext().getPackageManager().getPackageInfo(requireContext().getPackageName(), 0);
            String version = pInfo.versionName;
            int versionCode = pInfo.versionCode;
            
            String aboutMessage = "PTT Radio\n\n" +
                    "Version: " + version + " (Build " + versionCode + ")\n" +
                    "Build Date: " + getBuildDate() + "\n\n" +
                    "Professional Push-to-Talk Communication\n\n" +
                    "Features:\n" +
                    "• Real-time voice messaging\n" +
                    "• Group communication\n" +
                    "• Hardware button support\n" +
                    "• Lock screen PTT\n" +
                    "• Multiple themes\n" +
                    "• Client health monitoring\n\n" +
                    "Developer: PTT Radio Team\n" +
                    "Website: radio.example\n\n" +
                    "© 2025 PTT Radio. All rights reserved.";
            
            new AlertDialog.Builder(requireContext())
                .setTitle("About PTT Radio")
                .setMessage(aboutMessage)
                .setPositiveButton("OK", null)
                .setNeutralButton("System Info", (dialog, which) -> showSystemInfoDialog())
                .show();
                
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            Toast.makeText(requireContext(), "Could not retrieve app info", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Formats the package's lastUpdateTime, the time it was last installed or updated on this
     * device, in the user's short date format. Any failure returns "Unknown".
     */
    private String getBuildDate() {
        try {
            PackageInfo pInfo = requireContext().getPackageManager().getPackageInfo(requireContext().getPackageName(), 0);
            long timestamp = pInfo.lastUpdateTime;
            return DateFormat.getDateFormat(requireContext()).format(new Date(timestamp));
        } catch (Exception e) {
            return "Unknown";
        }
    }
    
    /**
     * Collects device, package and permission details into one string. A failure while reading
     * package info adds a note instead, and the rest of the dialog still shows.
     */
    private void showSystemInfoDialog() {
        StringBuilder systemInfo = new StringBuilder();
        
        // Device Information
        systemInfo.append("Device Information:\n\n");
        systemInfo.append("Device: ").append(android.os.Build.MANUFACTURER).append(" ").append(android.os.Build.MODEL).append("\n");
        systemInfo.append("Android Version: ").append(android.os.Build.VERSION.RELEASE).append("\n");
        systemInfo.append("API Level: ").append(android.os.Build.VERSION.SDK_INT).append("\n");
        systemInfo.append("Build: ").append(android.os.Build.DISPLAY).append("\n");
        systemInfo.append("Hardware: ").append(android.os.Build.HARDWARE).append("\n");
        systemInfo.append("CPU ABI: ").append(android.os.Build.CPU_ABI).append("\n\n");
        
        // App Information
        systemInfo.append("App Information:\n\n");
        try {
            PackageInfo pInfo = requireContext().getPackageManager().getPackageInfo(requireContext().getPackageName(), 0);
            systemInfo.append("Package: ").append(pInfo.packageName).append("\n");
            systemInfo.append("Version Code: ").append(pInfo.versionCode).append("\n");
            systemInfo.append("Target SDK: ").append(pInfo.applicationInfo.targetSdkVersion).append("\n");
            systemInfo.append("Min SDK: ").append(pInfo.applicationInfo.minSdkVersion).append("\n");
        } catch (Exception e) {
            systemInfo.append("Could not retrieve package info\n");
        }
        
        // Permissions Status
        systemInfo.append("\nPermissions:\n");
        systemInfo.append("Microphone: ").append(ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED ? "✅ Granted" : "❌ Denied").append("\n");
        
        // Battery optimization status
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // isIgnoringBatteryOptimizations exists from API 23 (M), so older devices skip this
            // entry. "Enabled" means the app is not exempt from battery optimisation.
            android.os.PowerManager pm = (android.os.PowerManager) requireContext().getSystemService(Context.POWER_SERVICE);
            boolean isOptimized = !pm.isIgnoringBatteryOptimizations(requireContext().getPackageName());
            systemInfo.append("Battery Optimization: ").append(isOptimized ? "⚠️ Enabled" : "✅ Disabled").append("\n");
        }
        
        new AlertDialog.Builder(requireContext())
            .setTitle("System Information")
            .setMessage(systemInfo.toString())
            .setPositiveButton("OK", null)
            .show();
    }
    
    
    /**
     * Disable unchecks switchAutoDeleteRecordings, then turns Whisper Mode off through
     * WhisperManager; that switch field must be bound before Disable is tapped.
     */
    private void showWhisperModeWarningDialog() {
        new androidx.appcompat.app.AlertDialog.Builder(requireContext())
            .setTitle("🤫 Whisper Mode Enabled")
            .setMessage("Whisper Mode makes ALL your messages ephemeral and private:\n\n" +
                       "🔥 AUTO-DELETE: All messages (sent & received) delete after playback\n" +
                       "🔒 SECURE CLEANUP: Files are overwritten with random data before deletion\n" +
                       "📱 DEVICE PRIVACY: Regular cleanup of temporary audio files\n" +
                       "⚡ EMERGENCY WIPE: Panic button to delete all audio immediately\n\n" +
                       "This provides maximum privacy but messages are permanently lost after playing once.\n\n" +
                       "Use the whisper button 🔇 for individual private messages, or enable Whisper Mode for all messages.")
            .setPositiveButton("I Understand", null)
            .setNegativeButton("Disable", (dialog, which) -> {
                switchAutoDeleteRecordings.setChecked(false);
                WhisperManager.getInstance(requireContext()).disableWhisperMode();
            })
            .show();
    }
    
    
    /**
     * Only TRON gets per-view colour changes; other themes keep the layout's own colours. Failures
     * are logged and never stop start-up.
     */
    private void applyThemeToViews(View rootView) {
        try {
            // Apply theme-specific styling
            ThemeManager.Theme currentTheme = ThemeManager.getTheme(requireContext());
            if (currentTheme == ThemeManager.Theme.TRON) {
                applyTronThemeToViews(rootView);
            }
        } catch (Exception e) {
            if (crashLogger != null) {
                crashLogger.logError("SettingsFragment", "applyThemeToViews", "Failed to apply theme", e);
            }
        }
    }
    
    /**
     * A depth-first walk. TextViews, including Buttons and switches, which extend TextView, get
     * the primary text colour, except textAutoPlayLabel, which turns orange. ViewGroups recurse
     * into their children, and other views are left alone.
     */
    private void applyTronThemeToViews(View view) {
        try {
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                // Apply orange styling to specific elements
                if (textView.getId() == R.id.textAutoPlayLabel) {
                    textView.setTextColor(ContextCompat.getColor(requireContext(), R.color.theme_tron_orange));
                } else {
                    textView.setTextColor(ThemeManager.getTextPrimaryColor(requireContext()));
                }
            } else if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    applyTronThemeToViews(viewGroup.getChildAt(i));
                }
            }
        } catch (Exception e) {
            // The catch sits at each level of the walk, so a failure in one subtree skips only
            // that subtree's remaining children.
            if (crashLogger != null) {
                crashLogger.logError("SettingsFragment", "applyTronThemeToViews", "Failed to apply Tron theme", e);
            }
        }
    }
    
    /**
     * Counts six flags and maps the count to a tier: 0 is none, 1–2 basic, 3–4 enhanced and 5–6
     * maximum. With three enabled, for example, it shows "Enhanced security (3/6 features)". The
     * total of 6 is written into the text, so adding a flag means changing the text as well.
     */
    private void updateSecurityStatus(View view) {
        try {
            TextView textSecurityStatus = view.findViewById(R.id.textSecurityStatus);
            if (textSecurityStatus != null) {
                int activeFeatures = 0;
                
                // Count active security features
                if (prefs.getBoolean("rsa_aes_encryption", false)) activeFeatures++;
                if (prefs.getBoolean("tor_network", false)) activeFeatures++;
                if (prefs.getBoolean("traffic_obfuscation", false)) activeFeatures++;
                if (prefs.getBoolean("metadata_protection", false)) activeFeatures++;
                if (prefs.getBoolean("anonymous_mode", false)) activeFeatures++;
                if (prefs.getBoolean("incognito_mode", false)) activeFeatures++;
                
                String statusText;
                if (activeFeatures == 0) {
                    statusText = "⚠️ No security features enabled";
                } else if (activeFeatures <= 2) {
                    statusText = "🔒 Basic security (" + activeFeatures + "/6 features)";
                } else if (activeFeatures <= 4) {
                    statusText = "🔐 Enhanced security (" + activeFeatures + "/6 features)";
                } else {
                    statusText = "✅ Maximum security (" + activeFeatures + "/6 features)";
                }
                
                textSecurityStatus.setText(statusText);
            }
        } catch (Exception e) {
            Log.e("SettingsFragment", "Error updating security status", e);
        }
    }
    
    /**
     * After confirmation, clears the preferences, deletes the cache directory and closes every
     * activity of the task with finishAffinity. Failures are logged and shown in a toast.
     */
    private void showClearDataDialog() {
        new AlertDialog.Builder(requireContext())
            .setTitle("⚠️ Clear All Data")
            .setMessage("This will permanently delete:\n\n" +
                       "• All message history\n" +
                       "• User preferences\n" +
                       "• Cached data\n" +
                       "• Login information\n\n" +
                       "You will need to log in again. This action cannot be undone.")
            .setPositiveButton("Clear Data", (dialog, which) -> {
                // clear() removes every key in the TelneLor file, including user_id, user_role and
                // the custom_theme_ keys that this class reads.
                try {
                    // Clear all preferences
                    prefs.edit().clear().apply();
                    
                    // Delete cache directory
                    deleteRecursive(requireContext().getCacheDir());
                    
                    Toast.makeText(getContext(), "All data cleared successfully", Toast.LENGTH_LONG).show();
                    
                    // Close the app
                    requireActivity().finishAffinity();
                    
                } catch (Exception e) {
                    Log.e("SettingsFragment", "Error clearing data", e);
                    Toast.makeText(getContext(), "Failed to clear data: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            })
            .setNegativeButton("Cancel", null)
            .show();
    }
    
    /**
     * Deletes in post-order, children first, because File.delete fails on a non-empty directory.
     * listFiles returns null for a plain file or an unreadable directory, which ends the
     * recursion. Children's results are ignored; the return value only says whether this file
     * itself was deleted. Called on the cache directory, it removes that directory too.
     */
    private static boolean deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        return file.delete();
    }
    
    /**
     * Pre-selects the stored name. A stored value outside this list, such as "Camera Button" or a
     * "Custom (...)" key from showHardwareButtonSelectionDialog, leaves Volume Down at index 1
     * checked. Tapping an item saves it and closes at once, with no OK step.
     */
    private void showButtonSelectionDialog() {
        String[] buttons = {"None (Dual Volume Only)", "Volume Down", "Volume Up", "Both Volume Buttons"};
        String currentButton = prefs.getString("selected_button", "Volume Down");
        int selectedIndex = 1; // Default to Volume Down
        
        // Find current selection
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i].equals(currentButton)) {
                selectedIndex = i;
                break;
            }
        }
        
        new AlertDialog.Builder(requireContext())
            .setTitle("Select Hardware Button")
            .setSingleChoiceItems(buttons, selectedIndex, (dialog, which) -> {
                String selectedButton = buttons[which];
                prefs.edit().putString("selected_button", selectedButton).apply();
                
                // Looks up the label through getView(), so it finds whichever layout currently
                // holds textSelectedButton. getView() is null once the view is destroyed.
                TextView selectedButtonText = getView().findViewById(R.id.textSelectedButton);
                if (selectedButtonText != null) {
                    selectedButtonText.setText(selectedButton);
                }
                
                dialog.dismiss();
            })
            .setNegativeButton("Cancel", null)
            .show();
    }
    
    /**
     * An action outside this list, such as "Last Received" from showButtonActionSelectionDialog,
     * leaves index 0, Default, checked. Choosing an item saves it and closes at once.
     */
    private void showButtonActionDialog() {
        String[] actions = {"Default", "Quick Record", "Push-to-Talk", "Toggle Mute"};
        String currentAction = prefs.getString("button_action", "Default");
        int selectedIndex = 0; // Default
        
        // Find current selection
        for (int i = 0; i < actions.length; i++) {
            if (actions[i].equals(currentAction)) {
                selectedIndex = i;
                break;
            }
        }
        
        new AlertDialog.Builder(requireContext())
            .setTitle("Select Button Action")
            .setSingleChoiceItems(actions, selectedIndex, (dialog, which) -> {
                String selectedAction = actions[which];
                prefs.edit().putString("button_action", selectedAction).apply();
                
                TextView buttonActionText = getView().findViewById(R.id.textButtonAction);
                if (buttonActionText != null) {
                    buttonActionText.setText(selectedAction);
                }
                
                dialog.dismiss();
            })
            .setNegativeButton("Cancel", null)
            .show();
    }
    
    /**
     * The group names are a fixed list, not the server groups in userGroups. An index of -1 checks
     * no item, which is what the "None Selected" default produces.
     */
    private void showDefaultGroupDialog() {
        String[] groups = {"General", "Work Team", "Friends", "Family", "Emergency"};
        String currentGroup = prefs.getString("default_ptt_group", "None Selected");
        int selectedIndex = -1; // No default selection
        
        // Find current selection
        for (int i = 0; i < groups.length; i++) {
            if (groups[i].equals(currentGroup)) {
                selectedIndex = i;
                break;
            }
        }
        
        new AlertDialog.Builder(requireContext())
            .setTitle("Select Default Group for Hardware PTT")
            .setSingleChoiceItems(groups, selectedIndex, (dialog, which) -> {
                String selectedGroup = groups[which];
                prefs.edit().putString("default_ptt_group", selectedGroup).apply();
                
                TextView defaultGroupText = getView().findViewById(R.id.textDefaultGroup);
                if (defaultGroupText != null) {
                    defaultGroupText.setText(selectedGroup);
                }
                
                dialog.dismiss();
            })
            .setNeutralButton("None", (dialog, which) -> {
                // "None Selected" matches no list entry, so the dialog reopens with nothing
                // checked.
                prefs.edit().putString("default_ptt_group", "None Selected").apply();
                
                TextView defaultGroupText = getView().findViewById(R.id.textDefaultGroup);
                if (defaultGroupText != null) {
                    defaultGroupText.setText("None Selected");
                }
            })
            .setNegativeButton("Cancel", null)
            .show();
    }
    
    /**
     * clear() rather than dispose() keeps the container usable if the fragment creates a new view.
     * Pending group request callbacks are dropped, so they cannot touch views of the destroyed
     * hierarchy.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        compositeDisposable.clear();
    }
    
}
