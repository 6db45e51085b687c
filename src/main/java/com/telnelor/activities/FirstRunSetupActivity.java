/*
 * Runs a first-launch setup flow that stores the user's theme, push-to-talk button and
 * push-to-talk mode in the "TelneLor" shared preferences, then starts LoginActivity in a cleared
 * task. onCreate either forwards straight to LoginActivity when the stored flags show setup is
 * done, or inflates activity_simple_wizard and wires a four-step wizard whose step counter lives
 * in a one-element array shared by click-listener lambdas. A second, pager-based flow built from
 * FirstRunSetupAdapter pages keeps its choices in instance fields and writes them through
 * saveUserPreferences or saveDefaultPreferences. Both flows set first_run_completed, which
 * shouldShowFirstRunSetup reads on later launches. Permission requests from either flow use
 * request code 100, and onRequestPermissionsResult refreshes the simple wizard's status labels by
 * id.
 */
package com.telnelor.activities;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.telnelor.R;
import com.telnelor.adapters.FirstRunSetupAdapter;
import com.telnelor.utils.ThemeManager;

import java.util.ArrayList;
import java.util.List;

/**
 * First-run wizard. It records theme, PTT button, PTT mode and related choices in the "TelneLor"
 * preferences, then opens LoginActivity.
 */
public class FirstRunSetupActivity extends AppCompatActivity {

    /**
     * Views of the pager-based flow, assigned by initializeViews; the simple wizard looks up its
     * own views as locals instead and never touches these fields.
     */
    private ViewPager2 setupViewPager;
    private MaterialButton nextButton;
    private MaterialButton skipButton;
    private MaterialButton finishButton;
    private TextView stepIndicator;
    private FirstRunSetupAdapter setupAdapter;

    /**
     * Zero-based page index of the pager flow, so 4 is the fifth and last page. onBackPressed
     * reads this field, so while it stays 0 a Back press is routed to the simple wizard's btnBack.
     */
    private int currentStep = 0;
    /**
     * Used only for the indicator text, e.g. currentStep 2 shows "3 of 5"; the upper bound in
     * nextStep and updateButtons is the literal 4, which equals TOTAL_STEPS - 1.
     */
    private final int TOTAL_STEPS = 5;

    // User selections
    private String selectedTheme = "default";
    /**
     * Set by the calendar switch listener and forced back to false when no Google account was
     * found when the page was built.
     */
    private boolean enableGoogleCalendarSync = false;
    /**
     * Written unchanged as side_button_action by saveUserPreferences; no listener in this class
     * assigns it.
     */
    private String sideButtonAction = "ptt";

    // Google Calendar sync
    private boolean requestGoogleCalendarPermission = false;

    // PTT Button Configuration
    private String selectedPttButton = "vol_up"; // Default to volume up
    /**
     * Holds the tag of the checked mode option, "hold" or "toggle", as set by setupPttModeOptions.
     */
    private String pttMode = "hold"; // hold or toggle
    /**
     * Mirrors the always-on switch; also drives the battery warning card's visibility.
     */
    private boolean alwaysOnMode = false;
    /**
     * Empty until the simulated mapping sets "Custom Button". mapButtonSelection returns this for
     * the "custom" choice, so picking Custom without mapping stores an empty display name.
     */
    private String customButtonName = "";

    /**
     * Decides between forwarding and showing the wizard. The manual_launch extra forces the wizard
     * even when setup already ran; otherwise shouldShowFirstRunSetup decides. On the forwarding
     * path the method returns before setContentView, so no layout is inflated for an activity that
     * finishes immediately.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("FirstRunSetup", "onCreate started");

        // Check if this is a manual launch (for testing or initial setup)
        boolean isManualLaunch = getIntent().getBooleanExtra("manual_launch", false);
        Log.d("FirstRunSetup", "Manual launch: " + isManualLaunch);

        // Check if setup should be shown (first run and no theme selected)
        if (!isManualLaunch && !shouldShowFirstRunSetup()) {
            Log.d("FirstRunSetup", "Should not show - starting main activity");
            // Setup already completed, go directly to main activity
            startMainActivity();
            return;
        }

        // The layout must be set before initializeSimpleWizard, because every findViewById there
        // resolves against activity_simple_wizard and a missing view would make the later listener
        // setup fail.
        setContentView(R.layout.activity_simple_wizard);
        initializeSimpleWizard();
    }

    /**
     * Wires the four-step wizard. The step lives in a one-element int array local to this method
     * because lambdas can only capture effectively final locals; the array lets Next and Back
     * change the step while updateStep and updatePermissionsStatus read it. That local shadows the
     * currentStep field, which only the pager flow and onBackPressed use. Choices are not tracked
     * as they change: the Finish listener reads the radio groups' checked ids at click time.
     */
    private void initializeSimpleWizard() {
        // Get UI elements
        TextView stepIndicator = findViewById(R.id.stepIndicator);
        // Receives the 1-based step number directly, so how full it looks depends on the max
        // declared in the layout.
        ProgressBar progressBar = findViewById(R.id.progressBar);

        // Get step views
        View step1 = findViewById(R.id.step1Welcome);
        View step2 = findViewById(R.id.step2Theme);
        View step3 = findViewById(R.id.step3Button);
        View step4 = findViewById(R.id.step4Permissions);

        // Get navigation buttons
        Button btnBack = findViewById(R.id.btnBack);
        Button btnSkip = findViewById(R.id.btnSkip);
        Button btnNext = findViewById(R.id.btnNext);
        Button btnFinish = findViewById(R.id.btnFinish);

        // Get theme radio group
        RadioGroup themeRadioGroup = findViewById(R.id.themeRadioGroup);

        // Get button and mode radio groups
        RadioGroup buttonRadioGroup = findViewById(R.id.buttonRadioGroup);
        RadioGroup modeRadioGroup = findViewById(R.id.modeRadioGroup);

        // Track current step
        final int[] currentStep = {1}; // Start at step 1

        // Update UI for the current step
        Runnable updateStep = () -> {
            // Update UI
            stepIndicator.setText("Step " + currentStep[0] + " of 4");
            progressBar.setProgress(currentStep[0]);

            // Show current step
            step1.setVisibility(currentStep[0] == 1 ? View.VISIBLE : View.GONE);
            // Exactly one of the four step views is visible for each value 1 to 4; the others are
            // GONE so they take no space.
            step2.setVisibility(currentStep[0] == 2 ? View.VISIBLE : View.GONE);
            step3.setVisibility(currentStep[0] == 3 ? View.VISIBLE : View.GONE);
            step4.setVisibility(currentStep[0] == 4 ? View.VISIBLE : View.GONE);

            // Update buttons
            btnBack.setVisibility(currentStep[0] > 1 ? View.VISIBLE : View.GONE);
            // Next shows on steps 1 to 3 and Finish only on 4, so exactly one of them is visible;
            // for example step 3 shows Back, Next and Skip, while step 4 shows Back and Finish.
            btnNext.setVisibility(currentStep[0] < 4 ? View.VISIBLE : View.GONE);
            btnFinish.setVisibility(currentStep[0] == 4 ? View.VISIBLE : View.GONE);

            // Always show skip button until step 4
            btnSkip.setVisibility(currentStep[0] < 4 ? View.VISIBLE : View.GONE);
        };

        // Permission elements
        MaterialButton btnGrantAllPermissions = findViewById(R.id.btnGrantAllPermissions);
        // These labels live inside the step-4 view and are refreshed by updatePermissionsStatus
        // and onRequestPermissionsResult.
        TextView permissionsStatusText = findViewById(R.id.permissionsStatusText);
        TextView micPermissionStatus = findViewById(R.id.micPermissionStatus);
        TextView cameraPermissionStatus = findViewById(R.id.cameraPermissionStatus);
        TextView storagePermissionStatus = findViewById(R.id.storagePermissionStatus);
        TextView locationPermissionStatus = findViewById(R.id.locationPermissionStatus);

        // Initialize UI
        updateStep.run();

        // Update permissions status when step 4 is shown
        final int[] stepState = currentStep;
        // All these final aliases refer to the same objects as the originals; stepState and
        // stepRef are the same array as the local currentStep, so an increment through stepRef is
        // what updateStep sees when it runs.
        final RadioGroup modeGroupRef = modeRadioGroup;
        final int[] stepRef = stepState;
        final Button finishBtnRef = btnFinish;
        final Button nextBtnRef = btnNext;
        final Button skipBtnRef = btnSkip;
        final Button backBtnRef = btnBack;
        // Refreshes the four per-permission labels and the summary only while the wizard is on
        // step 4; on other steps it does nothing, which lets Next and Back call it
        // unconditionally. On API 33 (TIRAMISU) and later the storage row reflects
        // READ_MEDIA_IMAGES, earlier WRITE_EXTERNAL_STORAGE.
        Runnable updatePermissionsStatus = () -> {
            if (stepRef[0] == 4) {
                updatePermissionStatus(micPermissionStatus, Manifest.permission.RECORD_AUDIO);
                updatePermissionStatus(cameraPermissionStatus, Manifest.permission.CAMERA);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    updatePermissionStatus(storagePermissionStatus, Manifest.permission.READ_MEDIA_IMAGES);
                } else {
                    updatePermissionStatus(storagePermissionStatus, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                updatePermissionStatus(locationPermissionStatus, Manifest.permission.ACCESS_FINE_LOCATION);
                updateOverallPermissionsStatus(permissionsStatusText);
            }
        };

        // Handle next button clicks
        nextBtnRef.setOnClickListener(v -> {
            // Capped at 4 so Next cannot run past the last step. The step is changed first so both
            // runnables see the new value; arriving at 4 is what triggers the permission refresh.
            if (stepRef[0] < 4) {
                stepRef[0]++;
                updateStep.run();
                updatePermissionsStatus.run();
            }
        });

        // Handle back button clicks
        backBtnRef.setOnClickListener(v -> {
            // Floor of 1 mirrors Next's cap of 4; stepping back from 4 to 3 makes the permission
            // refresh a no-op.
            if (stepRef[0] > 1) {
                stepRef[0]--;
                updateStep.run();
                updatePermissionsStatus.run();
            }
        });

        // Handle skip button clicks
        skipBtnRef.setOnClickListener(v -> {
            // saveDefaultPreferences writes the full default key set; the second edit below then
            // rewrites five of those keys with the same values. Both editors use apply, so the
            // writes are queued in order and the in-memory preferences already hold them when
            // LoginActivity starts.
            try {
                // Use default theme and skip setup
                saveDefaultPreferences();

                SharedPreferences prefs = getSharedPreferences("TelneLor", MODE_PRIVATE);
                prefs.edit()
                     .putBoolean("first_run_completed", true)
                     .putString("selected_theme", "default")
                     .putBoolean("hardware_button_enabled", true)
                     .putString("selected_button", "Volume Up")
                     .putString("ptt_mode", "hold")
                     .apply();

                // startMainActivity also finishes this activity, so nothing else in the wizard
                // runs after a successful skip.
                Toast.makeText(this, "Setup skipped - using defaults", Toast.LENGTH_SHORT).show();
                startMainActivity();
            } catch (Exception e) {
                // Any exception from saving or launching ends here; finish() closes the wizard
                // without opening LoginActivity.
                Log.e("FirstRunSetup", "Error during skip", e);
                finish(); // At least close the setup activity
            }
        });

        // Handle finish button clicks
        final RadioGroup buttonGroupRef = buttonRadioGroup;
        final RadioGroup themeGroupRef = themeRadioGroup;
        // Maps each group's checked radio id to a stored value and falls back to the first option
        // when nothing matches: no theme checked gives "default", radioPower gives "power", and
        // any mode other than radioToggle gives "hold".
        finishBtnRef.setOnClickListener(v -> {
            // Save selections
            SharedPreferences prefs = getSharedPreferences("TelneLor", MODE_PRIVATE);
            // One editor gathers every key below so they are applied together by the single apply
            // call.
            SharedPreferences.Editor editor = prefs.edit();

            // Save theme selection
            String selectedTheme = "default";
            if (themeGroupRef.getCheckedRadioButtonId() == R.id.radioTron) {
                selectedTheme = "tron";
            } else if (themeGroupRef.getCheckedRadioButtonId() == R.id.radioTalky) {
                selectedTheme = "talky";
            } else if (themeGroupRef.getCheckedRadioButtonId() == R.id.radioRangers) {
                selectedTheme = "rangers";
            } else if (themeGroupRef.getCheckedRadioButtonId() == R.id.radioMarcus) {
                selectedTheme = "marcus";
            }

            // The internal code is turned into a display label when saved, so vol_down is stored
            // as "Volume Down"; this flow writes selected_button but not ptt_button.
            String selectedButton = "vol_up";
            if (buttonGroupRef.getCheckedRadioButtonId() == R.id.radioVolDown) {
                selectedButton = "vol_down";
            } else if (buttonGroupRef.getCheckedRadioButtonId() == R.id.radioPower) {
                selectedButton = "power";
            }

            // This local shadows the pttMode field; the field set by the pager flow is not
            // consulted here.
            String pttMode = "hold";
            if (modeGroupRef.getCheckedRadioButtonId() == R.id.radioToggle) {
                pttMode = "toggle";
            }

            // Save ALL preferences
            editor.putBoolean("first_run_completed", true);
            editor.putString("selected_theme", selectedTheme);
            // Nested ternary: vol_up becomes "Volume Up", vol_down "Volume Down", and anything
            // else, which here can only be power, becomes "Power".
            editor.putString("selected_button", selectedButton.equals("vol_up") ? "Volume Up" :
                            selectedButton.equals("vol_down") ? "Volume Down" : "Power");
            editor.putString("ptt_mode", pttMode);
            editor.putBoolean("hardware_button_enabled", true); // Always enable hardware button
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so the values are readable by the next activity right away.
            editor.apply();

            // Apply the selected theme
            try {
                // Same string-to-enum mapping as getThemeEnum, with DEFAULT for unmatched strings.
                // A failure inside ThemeManager.setTheme is only logged, so the preferences stay
                // saved and navigation still happens.
                ThemeManager.Theme theme = ThemeManager.Theme.DEFAULT;
                switch (selectedTheme) {
                    case "tron": theme = ThemeManager.Theme.TRON; break;
                    case "talky": theme = ThemeManager.Theme.TALKY; break;
                    case "rangers": theme = ThemeManager.Theme.RANGERS; break;
                    case "marcus": theme = ThemeManager.Theme.MARCUS; break;
                }
                ThemeManager.setTheme(this, theme);
                Log.d("FirstRunSetup", "Theme applied: " + selectedTheme);
            } catch (Exception e) {
                Log.e("FirstRunSetup", "Failed to apply theme: " + selectedTheme, e);
            }

            // Show confirmation
            Toast.makeText(this, "Setup completed!", Toast.LENGTH_SHORT).show();

            // Go to main activity on the main looper
            android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
            // Posting to the main looper defers startMainActivity until this click callback has
            // returned; if the launch throws, finish() still closes the wizard.
            handler.post(() -> {
                try {
                    startMainActivity();
                } catch (Exception e) {
                    Log.e("FirstRunSetup", "Failed to start main activity", e);
                    finish(); // At least close the setup activity
                }
            });
        });

        // Permission button listeners
        btnGrantAllPermissions.setOnClickListener(v -> {
            // Asks only for permissions not yet held; the answers come back through
            // onRequestPermissionsResult with request code 100.
            requestAllPermissions();
        });
    }

    /**
     * Setup is shown only when first_run_completed is absent or false and selected_theme is
     * absent. Either key alone suppresses it: preferences holding selected_theme = "tron" but no
     * completion flag return false.
     */
    private boolean shouldShowFirstRunSetup() {
        SharedPreferences prefs = getSharedPreferences("TelneLor", MODE_PRIVATE);

        // Check if theme has been selected and if first run completed flag is missing
        boolean hasSelectedTheme = prefs.contains("selected_theme");
        // The false default means a missing key counts as a first run.
        boolean isFirstRun = !prefs.getBoolean("first_run_completed", false);

        // Show setup only if first run AND no theme is selected
        return isFirstRun && !hasSelectedTheme;
    }

    /**
     * Binds the pager flow's views to fields and routes Next, Skip and Finish to nextStep,
     * skipToMain and finishSetup. A layout containing setupViewPager and the button ids must
     * already be set, or the listener calls fail on null views. Finish starts hidden;
     * updateButtons shows it on the last page.
     */
    private void initializeViews() {
        setupViewPager = findViewById(R.id.setupViewPager);
        nextButton = findViewById(R.id.nextButton);
        skipButton = findViewById(R.id.skipButton);
        finishButton = findViewById(R.id.finishButton);
        stepIndicator = findViewById(R.id.stepIndicator);

        // Set up button click listeners
        nextButton.setOnClickListener(v -> nextStep());
        skipButton.setOnClickListener(v -> skipToMain());
        finishButton.setOnClickListener(v -> finishSetup());

        // Hide finish button initially
        finishButton.setVisibility(View.GONE);
    }

    /**
     * Builds five SetupStep pages in display order, which must match the indices currentStep uses:
     * 0 welcome, 1 theme, 2 calendar, 3 side button, 4 permissions. Each create*StepView inflates
     * its content and registers listeners that write the instance fields, so choices are kept
     * while other pages are shown.
     */
    private void setupViewPager() {
        // Create setup steps
        List<FirstRunSetupAdapter.SetupStep> steps = new ArrayList<>();

        // Step 1: Welcome
        steps.add(new FirstRunSetupAdapter.SetupStep(
            "Welcome to Whisper Radio!",
            "Let's customize your experience with a quick setup",
            R.drawable.ic_welcome,
            createWelcomeStepView()
        ));

        // Step 2: Theme Selection
        steps.add(new FirstRunSetupAdapter.SetupStep(
            "Choose Your Theme",
            "Select the look and feel that suits you best",
            R.drawable.ic_palette,
            createThemeSelectionStepView()
        ));

        // Step 3: Google Calendar Sync
        steps.add(new FirstRunSetupAdapter.SetupStep(
            "Google Calendar Sync",
            "Sync your group events with Google Calendar",
            R.drawable.ic_google_calendar,
            createCalendarSyncStepView()
        ));

        // Step 4: Side Button Configuration
        steps.add(new FirstRunSetupAdapter.SetupStep(
            "Configure Side Button",
            "Choose what happens when you press the physical side button",
            R.drawable.ic_smartphone,
            createSideButtonConfigStepView()
        ));

        // Step 5: Permissions
        steps.add(new FirstRunSetupAdapter.SetupStep(
            "App Permissions",
            "Grant permissions for full app functionality",
            R.drawable.ic_lock,
            createPermissionsStepView()
        ));

        setupAdapter = new FirstRunSetupAdapter(steps);
        // Swiping is disabled next, so the page only changes through nextStep and onBackPressed
        // and stays matched to currentStep.
        setupViewPager.setAdapter(setupAdapter);

        // Disable swiping - users must use buttons
        setupViewPager.setUserInputEnabled(false);
    }

    /**
     * Inflating with a null parent ignores the layout root's layout_ attributes; the view is
     * handed to the adapter unattached.
     */
    private View createWelcomeStepView() {
        // This will be inflated from setup_step_welcome.xml
        View view = getLayoutInflater().inflate(R.layout.setup_step_welcome, null);
        return view;
    }

    /**
     * Fills the theme group with five options, Default first and checked, and adds the preview
     * listener only after all options exist.
     */
    private View createThemeSelectionStepView() {
        // This will be inflated from setup_step_theme.xml
        View view = getLayoutInflater().inflate(R.layout.setup_step_theme, null);

        RadioGroup themeRadioGroup = view.findViewById(R.id.themeRadioGroup);
        // Only Default passes isDefault true, so addThemeOption sets selectedTheme to "default"
        // and that radio starts checked; because the listener is registered afterwards, that
        // initial check triggers no preview.
        addThemeOption(themeRadioGroup, "Default", "default", "Clean light theme", true);
        addThemeOption(themeRadioGroup, "Tron", "tron", "Dark theme with cyan accents", false);
        addThemeOption(themeRadioGroup, "Talky", "talky", "Professional walkie-talkie design", false);
        addThemeOption(themeRadioGroup, "Rangers", "rangers", "Texas Rangers blue theme", false);
        addThemeOption(themeRadioGroup, "Marcus", "marcus", "Blue theme with enhanced contrast", false);

        // Add theme preview functionality
        themeRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // The button is looked up through the activity's findViewById, which searches the
            // activity's content view rather than this page's view; the null check skips the
            // update when it is not found. The tag holds the internal value set by addThemeOption.
            RadioButton selectedRadioButton = findViewById(checkedId);
            if (selectedRadioButton != null) {
                String theme = selectedRadioButton.getTag().toString();
                selectedTheme = theme;
                // Each change both records the choice and repaints the current screen in that
                // theme.
                previewTheme(theme);
            }
        });

        return view;
    }

    /**
     * Inflates theme_option_item with the group as parent so its layout params apply, but with
     * attachToRoot false, then adds it explicitly. The radio's tag carries the internal value such
     * as "tron" while its text shows the display name; listeners read the tag.
     */
    private void addThemeOption(RadioGroup group, String name, String value, String description, boolean isDefault) {
        View themeOption = getLayoutInflater().inflate(R.layout.theme_option_item, group, false);

        RadioButton radioButton = themeOption.findViewById(R.id.themeRadioButton);
        TextView themeName = themeOption.findViewById(R.id.themeName);
        TextView themeDescription = themeOption.findViewById(R.id.themeDescription);
        MaterialCardView themePreview = themeOption.findViewById(R.id.themePreview);

        radioButton.setText(name);
        radioButton.setTag(value);
        radioButton.setChecked(isDefault);
        themeName.setText(name);
        themeDescription.setText(description);

        // The default option also seeds selectedTheme, so the field is valid even if the user
        // never changes the selection.
        if (isDefault) {
            selectedTheme = value;
        }

        // Set theme preview colors
        setThemePreviewColors(themePreview, value);

        group.addView(themeOption);
    }

    /**
     * Unmatched values fall to the default branch, so "default" and any unknown string share
     * theme_default_background.
     */
    private void setThemePreviewColors(MaterialCardView preview, String theme) {
        switch (theme) {
            case "tron":
                preview.setCardBackgroundColor(getColor(R.color.theme_tron_background));
                break;
            case "talky":
                preview.setCardBackgroundColor(getColor(R.color.theme_talky_background));
                break;
            case "rangers":
                preview.setCardBackgroundColor(getColor(R.color.theme_rangers_background));
                break;
            case "marcus":
                preview.setCardBackgroundColor(getColor(R.color.theme_marcus_background));
                break;
            default:
                preview.setCardBackgroundColor(getColor(R.color.theme_default_background));
                break;
        }
    }

    /**
     * Calls ThemeManager.setTheme first, then repaints the view tree, system bars and action bar
     * without recreating the activity.
     */
    private void previewTheme(String theme) {
        // Apply the theme immediately and update UI
        ThemeManager.Theme themeEnum = getThemeEnum(theme);
        ThemeManager.setTheme(this, themeEnum);

        // Apply theme to current views immediately
        applyThemeToCurrentViews(themeEnum);
    }

    /**
     * Starts from android.R.id.content, the container holding this activity's layout. Any
     * exception from the ThemeManager calls is logged rather than propagated to the radio
     * listener.
     */
    private void applyThemeToCurrentViews(ThemeManager.Theme theme) {
        try {
            View rootView = findViewById(android.R.id.content);
            if (rootView != null) {
                // Apply theme to all views recursively
                applyThemeToViewRecursively(rootView, theme);
            }

            // Update status bar and navigation bar colors
            updateSystemBarsColors(theme);

            // Update action bar colors
            updateActionBarColors(theme);

        } catch (Exception e) {
            Log.e("FirstRunSetup", "Error applying theme preview", e);
        }
    }

    /**
     * Depth-first walk over the whole tree. The theme argument is passed down, but
     * ThemeManager.applyThemeToView receives only the context and view, so the colours come from
     * ThemeManager's current theme; setTheme therefore has to run before this walk.
     */
    private void applyThemeToViewRecursively(View view, ThemeManager.Theme theme) {
        if (view == null) return;

        // Apply theme to this view
        ThemeManager.applyThemeToView(this, view);

        // Apply theme to child views if it's a ViewGroup
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup viewGroup = (android.view.ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                applyThemeToViewRecursively(viewGroup.getChildAt(i), theme);
            }
        }
    }

    /**
     * The theme parameter is not read; both colours come from ThemeManager, so they reflect
     * whatever setTheme last stored. The status bar gets the dark primary and the navigation bar
     * the primary colour.
     */
    private void updateSystemBarsColors(ThemeManager.Theme theme) {
        int primaryColor = ThemeManager.getPrimaryColor(this);
        int primaryDarkColor = ThemeManager.getPrimaryDarkColor(this);

        // Update status bar
        getWindow().setStatusBarColor(primaryDarkColor);

        // Update navigation bar
        getWindow().setNavigationBarColor(primaryColor);
    }

    /**
     * Skipped when the activity has no support action bar.
     */
    private void updateActionBarColors(ThemeManager.Theme theme) {
        if (getSupportActionBar() != null) {
            int primaryColor = ThemeManager.getPrimaryColor(this);
            getSupportActionBar().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(primaryColor));
        }
    }

    /**
     * Every string that is not one of the four named themes, including "default", maps to DEFAULT.
     */
    private ThemeManager.Theme getThemeEnum(String theme) {
        switch (theme) {
            case "tron": return ThemeManager.Theme.TRON;
            case "talky": return ThemeManager.Theme.TALKY;
            case "rangers": return ThemeManager.Theme.RANGERS;
            case "marcus": return ThemeManager.Theme.MARCUS;
            default: return ThemeManager.Theme.DEFAULT;
        }
    }

    /**
     * Shows one of three states, chosen from the last signed-in Google account when the page is
     * built: calendar scope granted, signed in without the scope, or not signed in.
     */
    private View createCalendarSyncStepView() {
        // This will be inflated from setup_step_calendar.xml
        View view = getLayoutInflater().inflate(R.layout.setup_step_calendar, null);

        SwitchMaterial calendarSyncSwitch = view.findViewById(R.id.calendarSyncSwitch);
        TextView calendarStatusText = view.findViewById(R.id.calendarStatusText);
        MaterialButton googleSignInButton = view.findViewById(R.id.googleSignInButton);

        // Check if user is already signed in to Google
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        // A null account means nobody is signed in, which disables the switch in the else branch
        // below.
        if (account != null) {
            // Check if calendar permission is granted
            if (account.getGrantedScopes().contains(new com.google.android.gms.common.api.Scope("https://www.googleapis.com/auth/calendar"))) {
                // Scope equality compares the scope URI, so this matches only when the full
                // calendar scope was granted; the switch then starts checked.
                calendarStatusText.setText("✓ Google Calendar access already granted");
                calendarStatusText.setTextColor(getColor(R.color.success_color));
                googleSignInButton.setVisibility(View.GONE);
                calendarSyncSwitch.setChecked(true);
                calendarSyncSwitch.setEnabled(true);
            } else {
                // Signed in without the scope: the switch's checked and enabled state is left as
                // the layout defines it.
                calendarStatusText.setText("Google account connected, but Calendar permission needed");
                calendarStatusText.setTextColor(getColor(R.color.warning_color));
                googleSignInButton.setText("Grant Calendar Permission");
                googleSignInButton.setVisibility(View.VISIBLE);
            }
        } else {
            // Not signed in: the switch is disabled and the button offers sign-in.
            calendarStatusText.setText("Sign in with Google to enable Calendar sync");
            calendarStatusText.setTextColor(getColor(R.color.text_secondary));
            googleSignInButton.setText("Sign in with Google");
            googleSignInButton.setVisibility(View.VISIBLE);
            calendarSyncSwitch.setEnabled(false);
        }

        // Handle calendar sync toggle
        calendarSyncSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // account was captured once when the page was built, so signing in later does not lift
            // this guard. Checking with no account reverts both switch and field to false;
            // setChecked(false) re-enters this listener with isChecked false, which just stores
            // false again.
            enableGoogleCalendarSync = isChecked;
            if (isChecked && account == null) {
                Toast.makeText(this, "Please sign in with Google first", Toast.LENGTH_SHORT).show();
                buttonView.setChecked(false);
                enableGoogleCalendarSync = false;
            }
        });

        // Handle Google sign-in button
        googleSignInButton.setOnClickListener(v -> {
            // Only remember that calendar permission should be requested after setup
            requestGoogleCalendarPermission = true;
            // No sign-in happens here; the flag is saved as request_google_calendar_permission by
            // saveUserPreferences.
            Toast.makeText(this, "Please complete setup, then sign in to enable Calendar sync", Toast.LENGTH_LONG).show();
        });

        return view;
    }

    /**
     * Builds the side-button page: button choice, PTT mode and the always-on switch, each writing
     * its own field.
     */
    private View createSideButtonConfigStepView() {
        // This will be inflated from setup_step_side_button.xml
        View view = getLayoutInflater().inflate(R.layout.setup_step_side_button, null);

        RadioGroup buttonSelectionGroup = view.findViewById(R.id.buttonSelectionRadioGroup);
        setupButtonSelectionOptions(buttonSelectionGroup, view);

        RadioGroup pttModeGroup = view.findViewById(R.id.pttModeRadioGroup);
        setupPttModeOptions(pttModeGroup);

        SwitchMaterial alwaysOnSwitch = view.findViewById(R.id.alwaysOnSwitch);
        MaterialCardView batteryWarningCard = view.findViewById(R.id.batteryWarningCard);

        // Handle always-on mode toggle
        alwaysOnSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The battery warning card is visible exactly while always-on is checked.
            alwaysOnMode = isChecked;
            batteryWarningCard.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        });

        return view;
    }

    /**
     * Adds four options with Volume Up checked by default; choosing Custom reveals the mapping
     * layout, and the map button runs a timed placeholder that marks the custom button as mapped.
     */
    private void setupButtonSelectionOptions(RadioGroup group, View rootView) {
        LinearLayout customButtonLayout = rootView.findViewById(R.id.customButtonLayout);
        MaterialButton mapCustomButtonBtn = rootView.findViewById(R.id.mapCustomButtonBtn);
        TextView customButtonStatus = rootView.findViewById(R.id.customButtonStatus);

        // Add button selection options with Volume Up as default
        addButtonSelectionOption(group, "Volume Up", "vol_up", "Physical volume up button", true);
        addButtonSelectionOption(group, "Volume Down", "vol_down", "Physical volume down button", false);
        addButtonSelectionOption(group, "Power Button", "power", "Device power button", false);
        addButtonSelectionOption(group, "Custom", "custom", "Map your own button", false);

        // Handle button selection changes
        group.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            // Same activity-level lookup as the theme listener; the tag gives the internal code
            // such as "power".
            RadioButton selectedButton = findViewById(checkedId);
            if (selectedButton != null) {
                String buttonTag = selectedButton.getTag().toString();
                selectedPttButton = buttonTag;

                // Show/hide custom button mapping
                if ("custom".equals(buttonTag)) {
                    // Any non-custom choice hides the mapping layout again, but customButtonName
                    // keeps its last value.
                    customButtonLayout.setVisibility(View.VISIBLE);
                } else {
                    customButtonLayout.setVisibility(View.GONE);
                }
            }
        });

        // Handle custom button mapping
        mapCustomButtonBtn.setOnClickListener(v -> {
            // The button is disabled for the 3000 ms wait so repeated taps cannot queue more
            // callbacks. The no-argument Handler binds to the current thread's looper, which for a
            // click listener is the main thread, so the callback may touch views.
            mapCustomButtonBtn.setText("Press any button now...");
            mapCustomButtonBtn.setEnabled(false);

            // No key press is captured; the mapping is simulated after a delay
            new android.os.Handler().postDelayed(() -> {
                // Sets a fixed name regardless of the device, then re-enables the button as "Remap
                // Button".
                customButtonName = "Custom Button";
                customButtonStatus.setText("✓ Custom button mapped");
                mapCustomButtonBtn.setText("Remap Button");
                mapCustomButtonBtn.setEnabled(true);
            }, 3000);
        });
    }

    /**
     * Adds Hold to Talk (checked, seeding pttMode) and Push to Toggle, then keeps pttMode equal to
     * the checked option's tag.
     */
    private void setupPttModeOptions(RadioGroup group) {
        // Add PTT mode options with Hold to Talk as default
        addPttModeOption(group, "Hold to Talk", "hold", "Press and hold button to transmit", true);
        addPttModeOption(group, "Push to Toggle", "toggle", "Press once to start, press again to stop", false);

        group.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            // Same activity-level lookup; the tag is "hold" or "toggle".
            RadioButton selectedButton = findViewById(checkedId);
            if (selectedButton != null) {
                pttMode = selectedButton.getTag().toString();
            }
        });
    }

    /**
     * Same pattern as addThemeOption, with side_button_option_item; the option marked default
     * seeds selectedPttButton.
     */
    private void addButtonSelectionOption(RadioGroup group, String name, String value, String description, boolean isDefault) {
        View option = getLayoutInflater().inflate(R.layout.side_button_option_item, group, false);

        RadioButton radioButton = option.findViewById(R.id.sideButtonRadioButton);
        TextView optionName = option.findViewById(R.id.sideButtonOptionName);
        TextView optionDescription = option.findViewById(R.id.sideButtonOptionDescription);

        radioButton.setText(name);
        radioButton.setTag(value);
        radioButton.setChecked(isDefault);
        optionName.setText(name);
        optionDescription.setText(description);

        if (isDefault) {
            selectedPttButton = value;
        }

        group.addView(option);
    }

    /**
     * Reuses side_button_option_item and its ids for mode options; the default option seeds
     * pttMode.
     */
    private void addPttModeOption(RadioGroup group, String name, String value, String description, boolean isDefault) {
        View option = getLayoutInflater().inflate(R.layout.side_button_option_item, group, false);

        RadioButton radioButton = option.findViewById(R.id.sideButtonRadioButton);
        TextView optionName = option.findViewById(R.id.sideButtonOptionName);
        TextView optionDescription = option.findViewById(R.id.sideButtonOptionDescription);

        radioButton.setText(name);
        radioButton.setTag(value);
        radioButton.setChecked(isDefault);
        optionName.setText(name);
        optionDescription.setText(description);

        if (isDefault) {
            pttMode = value;
        }

        group.addView(option);
    }

    /**
     * Builds the permission page: one row per permission plus a summary area with text,
     * description and icon.
     */
    private View createPermissionsStepView() {
        // This will be inflated from setup_step_permissions.xml
        View view = getLayoutInflater().inflate(R.layout.setup_step_permissions, null);

        LinearLayout permissionsContainer = view.findViewById(R.id.permissionsContainer);
        MaterialButton grantAllBtn = view.findViewById(R.id.grantAllPermissionsBtn);
        TextView statusText = view.findViewById(R.id.permissionsStatusText);
        TextView statusDescription = view.findViewById(R.id.permissionsStatusDescription);
        ImageView statusIcon = view.findViewById(R.id.permissionsStatusIcon);

        // Setup permission items
        setupPermissionItems(permissionsContainer, statusText, statusDescription, statusIcon);

        // Handle grant all permissions button
        grantAllBtn.setOnClickListener(v -> {
            // requestPermissions returns immediately and the user answers later, so this refresh
            // shows the counts from before the answer; onRequestPermissionsResult handles the
            // result.
            requestAllPermissions();
            updatePermissionsStatus(statusText, statusDescription, statusIcon);
        });

        return view;
    }

    /**
     * Adds rows for camera, microphone, storage and location, plus notifications on API 33 and
     * later, then fills the summary from the current grant state.
     */
    private void setupPermissionItems(LinearLayout container, TextView statusText, TextView statusDescription, ImageView statusIcon) {
        // Camera permission
        addPermissionItem(container,
            "Camera Access",
            "Required for taking photos and recording videos",
            "Used for: Profile photos, group images, video messages",
            Manifest.permission.CAMERA,
            R.drawable.ic_camera,
            statusText, statusDescription, statusIcon);

        // Microphone permission
        addPermissionItem(container,
            "Microphone Access",
            "Required for voice recording and PTT functionality",
            "Used for: Voice messages, PTT communication, audio recording",
            Manifest.permission.RECORD_AUDIO,
            R.drawable.ic_lock,
            statusText, statusDescription, statusIcon);

        // Storage permission
        addPermissionItem(container,
            "Storage Access",
            "Required for saving media and app data",
            "Used for: Saving photos, audio files, app settings",
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            R.drawable.ic_file,
            statusText, statusDescription, statusIcon);

        // Location permission (optional)
        addPermissionItem(container,
            "Location Access",
            "Optional - for location sharing features",
            "Used for: Sharing location with group members",
            Manifest.permission.ACCESS_FINE_LOCATION,
            R.drawable.ic_lock,
            statusText, statusDescription, statusIcon);

        // Notification permission (Android 13+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Notifications are added only on API 33 (TIRAMISU) and later, matching the five-entry
            // list in updatePermissionsStatus.
            addPermissionItem(container,
                "Notification Access",
                "Required for app notifications and alerts",
                "Used for: Message alerts, group notifications, system updates",
                Manifest.permission.POST_NOTIFICATIONS,
                R.drawable.ic_lock,
                statusText, statusDescription, statusIcon);
        }

        // Check current permission status
        updatePermissionsStatus(statusText, statusDescription, statusIcon);
    }

    /**
     * Inflates one permission_item row, fills its texts and status from a one-time permission
     * check, and makes the row request that single permission on tap.
     */
    private void addPermissionItem(LinearLayout container, String name, String description, String reason,
                                 String permission, int iconRes, TextView statusText, TextView statusDescription, ImageView statusIcon) {
        View item = getLayoutInflater().inflate(R.layout.permission_item, container, false);

        ImageView icon = item.findViewById(R.id.permissionIcon);
        TextView nameText = item.findViewById(R.id.permissionName);
        TextView descText = item.findViewById(R.id.permissionDescription);
        TextView reasonText = item.findViewById(R.id.permissionReason);
        ImageView statusIconItem = item.findViewById(R.id.permissionStatusIcon);
        TextView statusTextItem = item.findViewById(R.id.permissionStatusText);

        // Set icon with fallback
        try {
            // Any exception while setting the icon falls back to ic_lock.
            icon.setImageResource(iconRes);
        } catch (Exception e) {
            icon.setImageResource(R.drawable.ic_lock); // Fallback icon
        }

        nameText.setText(name);
        descText.setText(description);
        reasonText.setText(reason);

        // Check current permission status
        boolean isGranted = ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
        // Status is computed once when the row is built and is not re-read after a grant.
        updatePermissionItemStatus(statusIconItem, statusTextItem, isGranted);

        // Handle click to request permission
        item.setOnClickListener(v -> {
            // isGranted is fixed at build time, so a row missing the permission requests it on
            // every tap and a granted row ignores taps; the request shares code 100 with
            // requestAllPermissions.
            if (!isGranted) {
                ActivityCompat.requestPermissions(this, new String[]{permission}, 100);
            }
        });

        container.addView(item);
    }

    /**
     * Granted rows get ic_menu_save in the success colour; others get ic_dialog_alert in the
     * warning colour with "Tap to Grant".
     */
    private void updatePermissionItemStatus(ImageView icon, TextView text, boolean isGranted) {
        if (isGranted) {
            icon.setImageResource(android.R.drawable.ic_menu_save);
            icon.setColorFilter(getColor(R.color.success_color));
            text.setText("Granted");
            text.setTextColor(getColor(R.color.success_color));
        } else {
            icon.setImageResource(android.R.drawable.ic_dialog_alert);
            icon.setColorFilter(getColor(R.color.warning_color));
            text.setText("Tap to Grant");
            text.setTextColor(getColor(R.color.warning_color));
        }
    }

    /**
     * Counts granted permissions from a fixed list and shows either the all-granted message or a
     * count, e.g. "3 of 5 permissions granted" on API 33 and later with camera, microphone and
     * location granted.
     */
    private void updatePermissionsStatus(TextView statusText, TextView statusDescription, ImageView statusIcon) {
        String[] permissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION
        };

        // On API 33 and later the list is replaced by a five-entry list that adds
        // POST_NOTIFICATIONS.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions = new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS
            };
        }

        int grantedCount = 0;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                grantedCount++;
            }
        }

        // Success needs every listed permission; one missing permission gives the warning state.
        if (grantedCount == permissions.length) {
            statusText.setText("All Permissions Granted");
            statusDescription.setText("You can continue to the next step");
            statusIcon.setImageResource(android.R.drawable.ic_menu_save);
            statusIcon.setColorFilter(getColor(R.color.success_color));
        } else {
            statusText.setText("Permissions Required");
            statusDescription.setText(grantedCount + " of " + permissions.length + " permissions granted");
            statusIcon.setImageResource(android.R.drawable.ic_dialog_alert);
            statusIcon.setColorFilter(getColor(R.color.warning_color));
        }
    }

    /**
     * Advances the pager up to index 4 with a smooth scroll, then updates the indicator and swaps
     * Next for Finish on the last page.
     */
    private void nextStep() {
        if (currentStep < 4) { // 5 steps (0-4)
            currentStep++;
            setupViewPager.setCurrentItem(currentStep, true);
            updateStepIndicator();
            updateButtons();
        }
    }

    /**
     * Converts the zero-based index to a 1-based label, e.g. index 0 shows "1 of 5".
     */
    private void updateStepIndicator() {
        stepIndicator.setText((currentStep + 1) + " of " + TOTAL_STEPS);
    }

    /**
     * Only index 4 shows Finish; every other index shows Next, so the two buttons are never
     * visible together.
     */
    private void updateButtons() {
        if (currentStep == 4) { // Last step (5th step)
            nextButton.setVisibility(View.GONE);
            finishButton.setVisibility(View.VISIBLE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
            finishButton.setVisibility(View.GONE);
        }
    }

    /**
     * Saves the default key set before leaving, so shouldShowFirstRunSetup returns false on the
     * next launch.
     */
    private void skipToMain() {
        // Save default preferences and skip setup
        saveDefaultPreferences();
        startMainActivity();
    }

    /**
     * Preferences are saved before startMainActivity, which finishes this activity.
     */
    private void finishSetup() {
        // Save user preferences and finish setup
        saveUserPreferences();

        // Show success message
        Toast.makeText(this, "Setup completed! Welcome to Whisper Radio!", Toast.LENGTH_LONG).show();

        startMainActivity();
    }

    /**
     * Writes every setup key with its default: default theme, calendar sync off, "ptt" action,
     * vol_up button shown as "Volume Up", hold mode, always-on off, empty custom name and hardware
     * button on. request_google_calendar_permission is not written here.
     */
    private void saveDefaultPreferences() {
        SharedPreferences prefs = getSharedPreferences("TelneLor", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("first_run_completed", true);
        editor.putString("selected_theme", "default");
        editor.putBoolean("google_calendar_sync_enabled", false);
        editor.putString("side_button_action", "ptt");
        editor.putString("ptt_button", "vol_up"); // Default to Volume Up
        editor.putString("ptt_mode", "hold"); // Default to Hold to Talk
        editor.putBoolean("always_on_mode", false);
        editor.putString("custom_button_name", "");
        editor.putBoolean("hardware_button_enabled", true);
        editor.putString("selected_button", "Volume Up"); // Default display value

        editor.apply();
    }

    /**
     * Writes the pager flow's fields to the same keys as saveDefaultPreferences, plus
     * request_google_calendar_permission, and then applies the chosen theme.
     */
    private void saveUserPreferences() {
        SharedPreferences prefs = getSharedPreferences("TelneLor", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("first_run_completed", true);
        editor.putString("selected_theme", selectedTheme);
        editor.putBoolean("google_calendar_sync_enabled", enableGoogleCalendarSync);
        editor.putString("side_button_action", sideButtonAction);
        editor.putBoolean("request_google_calendar_permission", requestGoogleCalendarPermission);

        // Save PTT button configuration
        editor.putString("ptt_button", selectedPttButton);
        editor.putString("ptt_mode", pttMode);
        editor.putBoolean("always_on_mode", alwaysOnMode);
        editor.putString("custom_button_name", customButtonName);

        // Save the selected button for display in home page
        String selectedButtonDisplay = mapButtonSelection(selectedPttButton);
        // The display label comes from mapButtonSelection, e.g. "custom" stores customButtonName.
        editor.putString("selected_button", selectedButtonDisplay);
        editor.putBoolean("hardware_button_enabled", true); // Enable by default

        editor.apply();

        // Apply the selected theme
        ThemeManager.Theme theme = getThemeEnum(selectedTheme);
        // The theme is set after the preferences are queued, so the selected_theme key and
        // ThemeManager agree when the next activity starts.
        ThemeManager.setTheme(this, theme);
    }

    /**
     * NEW_TASK together with CLEAR_TASK replaces the whole task with LoginActivity, so Back from
     * there cannot return to setup; finish() also ends this instance.
     */
    private void startMainActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Back is handled in order: pager index above 0, then the simple wizard's visible btnBack,
     * otherwise the default behaviour.
     */
    @Override
    public void onBackPressed() {
        // Go to previous setup step if not on first step
        if (currentStep > 0) {
            // Steps the pager back one page. At index 0, Back steps the simple wizard back or
            // uses the default behaviour.
            currentStep--;
            setupViewPager.setCurrentItem(currentStep, true);
            updateStepIndicator();
            updateButtons();
        } else {
            // performClick runs btnBack's listener, so Back on wizard steps 2 to 4 moves one step
            // back like the on-screen button; on step 1 btnBack is GONE and the default behaviour
            // finishes the activity.
            Button btnBack = findViewById(R.id.btnBack);
            if (btnBack != null && btnBack.getVisibility() == View.VISIBLE) {
                btnBack.performClick();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Writes the same "Granted" or "Tap to Grant" texts and colours as updatePermissionItemStatus,
     * but to a single label.
     */
    private void updatePermissionStatus(TextView statusView, String permission) {
        boolean isGranted = ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
        if (isGranted) {
            statusView.setText("Granted");
            statusView.setTextColor(getColor(R.color.success_color));
        } else {
            statusView.setText("Tap to Grant");
            statusView.setTextColor(getColor(R.color.warning_color));
        }
    }

    /**
     * Checks five permissions on API 33 and later (adding READ_MEDIA_IMAGES and
     * POST_NOTIFICATIONS) and four earlier (adding WRITE_EXTERNAL_STORAGE); e.g. 4 of 5 granted
     * shows "4 of 5 permissions granted" in the warning colour.
     */
    private void updateOverallPermissionsStatus(TextView statusText) {
        List<String> permissionsList = new ArrayList<>();
        permissionsList.add(Manifest.permission.RECORD_AUDIO);
        permissionsList.add(Manifest.permission.CAMERA);
        permissionsList.add(Manifest.permission.ACCESS_FINE_LOCATION);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionsList.add(Manifest.permission.READ_MEDIA_IMAGES);
            permissionsList.add(Manifest.permission.POST_NOTIFICATIONS);
        } else {
            permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        int granted = 0;
        for (String permission : permissionsList) {
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                granted++;
            }
        }

        if (granted == permissionsList.size()) {
            statusText.setText("All permissions granted! You can continue.");
            statusText.setTextColor(getColor(R.color.success_color));
        } else {
            statusText.setText(granted + " of " + permissionsList.size() + " permissions granted");
            statusText.setTextColor(getColor(R.color.warning_color));
        }
    }

    /**
     * Builds a list of seven permissions on API 33 and later or five earlier, keeps only those not
     * yet granted and requests them in one dialog with code 100; when none are missing it shows a
     * toast instead.
     */
    private void requestAllPermissions() {
        List<String> permissionsList = new ArrayList<>();
        permissionsList.add(Manifest.permission.RECORD_AUDIO);
        permissionsList.add(Manifest.permission.CAMERA);
        permissionsList.add(Manifest.permission.ACCESS_FINE_LOCATION);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionsList.add(Manifest.permission.READ_MEDIA_IMAGES);
            permissionsList.add(Manifest.permission.READ_MEDIA_VIDEO);
            permissionsList.add(Manifest.permission.READ_MEDIA_AUDIO);
            permissionsList.add(Manifest.permission.POST_NOTIFICATIONS);
        } else {
            permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            permissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        List<String> needed = new ArrayList<>();
        for (String permission : permissionsList) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                needed.add(permission);
            }
        }

        if (!needed.isEmpty()) {
            // toArray with a zero-length array allocates a correctly sized String array for the
            // request.
            ActivityCompat.requestPermissions(this, needed.toArray(new String[0]), 100);
        } else {
            Toast.makeText(this, "All permissions already granted!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Refreshes the simple wizard's labels from the live grant state rather than from
     * grantResults, so the labels also cover permissions not in this request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 100) {
            // Looked up by id at result time because the listeners that built these labels keep
            // them only as locals.
            TextView permissionsStatusText = findViewById(R.id.permissionsStatusText);
            TextView micPermissionStatus = findViewById(R.id.micPermissionStatus);
            TextView cameraPermissionStatus = findViewById(R.id.cameraPermissionStatus);
            TextView storagePermissionStatus = findViewById(R.id.storagePermissionStatus);
            TextView locationPermissionStatus = findViewById(R.id.locationPermissionStatus);

            // Update all permission statuses
            updatePermissionStatus(micPermissionStatus, Manifest.permission.RECORD_AUDIO);
            updatePermissionStatus(cameraPermissionStatus, Manifest.permission.CAMERA);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                updatePermissionStatus(storagePermissionStatus, Manifest.permission.READ_MEDIA_IMAGES);
            } else {
                updatePermissionStatus(storagePermissionStatus, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            updatePermissionStatus(locationPermissionStatus, Manifest.permission.ACCESS_FINE_LOCATION);

            updateOverallPermissionsStatus(permissionsStatusText);

            // Show result
            int granted = 0;
            // Counts only the permissions in this request; e.g. three requested and two allowed
            // gives "2 of 3 permissions granted". An interrupted request delivers empty arrays,
            // which gives "0 of 0".
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_GRANTED) granted++;
            }

            String message = granted + " of " + permissions.length + " permissions granted";
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Turns an internal button code into the label stored as selected_button: known codes map to
     * fixed labels, "custom" returns customButtonName, and any other string returns "Volume Down".
     */
    private String mapButtonSelection(String selectedButton) {
        switch (selectedButton) {
            case "vol_up":
                return "Volume Up";
            case "vol_down":
                return "Volume Down";
            case "power":
                return "Power";
            case "custom":
                return customButtonName;
            default:
                return "Volume Down"; // Default fallback
        }
    }
}
