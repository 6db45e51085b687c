package com.telnelor.activities;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.telnelor.R;
import com.telnelor.fragments.BoardEnhancedFragment;
import com.telnelor.fragments.BoardFragment;
import com.telnelor.fragments.BoardsListFragment;
import com.telnelor.fragments.ContactsFragment;
import com.telnelor.fragments.GroupPresentationFragment;
import com.telnelor.fragments.ProfileFragment;
import com.telnelor.models.Group;
import com.telnelor.network.ApiClient;
import com.telnelor.services.HardwareButtonReceiver;
import com.telnelor.services.PTTService;
import com.telnelor.utils.AudioRecorder;
import com.telnelor.utils.CrashLogger;
import com.telnelor.utils.DebugLogger;
import com.telnelor.utils.ErrorLogger;
import com.telnelor.utils.PTTSoundEffects;
import com.telnelor.utils.TokenManager;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Hosts the bottom-navigation tabs and the PTT controls, and receives callbacks from the PTT
 * service, the audio recorder and the hardware button receiver.
 */
public class MainActivity extends AppCompatActivity implements PTTService.PTTServiceListener, AudioRecorder.RecordingListener, HardwareButtonReceiver.HardwareButtonListener {

    private PTTSoundEffects pttSoundEffects;
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    private boolean isPTTControlsExpanded = true;
    /**
     * A null type together with an id of -1 means no recipient is selected. -1 is the same
     * sentinel the restore methods treat as "nothing stored".
     */
    private String currentRecipientType = null;
    private int currentRecipientId = -1;
    private String currentRecipientName = "Select a contact or group";
    /**
     * Only updateBoardButtonState and loadFirstBoardChat read this. Null means no group page is
     * open, so the board button is disabled.
     */
    private Group currentGroupForBoard = null;
    private View layoutPTTContent;

    private CrashLogger crashLogger;
    private SharedPreferences prefs;
    private TextView textCurrentSelection;

    private BottomNavigationView bottomNavigation;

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
                textCurrentSelection.setText("Tap to select contact/group");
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
        
        // Requires an open group page. Without one the user gets a toast and nothing is loaded.
        if (currentGroupForBoard == null) {
            Log.e("MainActivity", "No group page open");
            Toast.makeText(this, "Please open a group first", Toast.LENGTH_SHORT).show();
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
}
