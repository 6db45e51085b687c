package com.telnelor.activities;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.telnelor.R;
import com.telnelor.fragments.BoardEnhancedFragment;
import com.telnelor.fragments.ContactsFragment;
import com.telnelor.fragments.GroupsFragment;
import com.telnelor.models.Board;
import com.telnelor.models.Group;
import com.telnelor.models.UserStatus;
import com.telnelor.security.SecurityStatusManager;
import com.telnelor.services.HardwareButtonReceiver;
import com.telnelor.services.PTTService;
import com.telnelor.utils.AudioRecorder;
import com.telnelor.utils.SearchManager;
import com.telnelor.utils.StatusManager;
import com.telnelor.utils.TokenManager;
import java.util.ArrayList;

/**
 * Main screen. It routes search and selection callbacks to the visible fragment, manages the
 * current group and the user status picker, and logs security feature states.
 */
public class MainActivity extends AppCompatActivity implements
        PTTService.PTTServiceListener,
        AudioRecorder.RecordingListener,
        HardwareButtonReceiver.HardwareButtonListener {

    // UI Components
    private BottomNavigationView bottomNavigation;
    private TextView textStatusMessage;
    private View statusColorIndicator;

    // Search Manager
    private SearchManager searchManager;

    // App Managers
    private SecurityStatusManager securityStatusManager;
    private StatusManager statusManager;

    // Current state
    private Group currentGroup = null;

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
        buttonSave.setOnClickListener(v -> {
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
        });

            dialog.show();
        } catch (Exception e) {
            Log.e("MainActivity", "Error showing status picker", e);
            android.widget.Toast.makeText(this, "Error showing status picker", android.widget.Toast.LENGTH_SHORT).show();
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
