/*
 * Runs the profile screen: it loads the signed-in user's profile from the API and fills the
 * header, then lets the user change the display name or password, upload an avatar and log out. It
 * also shows an inbox of contact requests that refreshes itself, a security health card and the
 * user's groups. Every call builds a "Bearer " header from TokenManager's token and goes through
 * apiService, which setupApiService sets once. onViewCreated fixes the order: views and adapters
 * first, then apiService and the image launcher, then listeners, theme and the asynchronous loads.
 * The health card has two writers, server health data and a local background test, and whichever
 * finishes last decides what the card shows.
 */
package com.telnelor.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telnelor.R;
import com.telnelor.activities.AdminPanelActivity;
import com.telnelor.activities.LoginActivity;
import com.telnelor.activities.MainActivity;
import com.telnelor.activities.SecuritySettingsActivity;
import com.telnelor.activities.TestingChecklistActivity;
import com.telnelor.adapters.GroupsAdapter;
import com.telnelor.adapters.InboxContactRequestsAdapter;
import com.telnelor.adapters.SecurityProtocolAdapter;
import com.telnelor.models.ApiResponse;
import com.telnelor.models.ClientHealth;
import com.telnelor.models.ContactRequest;
import com.telnelor.models.Group;
import com.telnelor.models.SecurityProtocol;
import com.telnelor.models.SecurityTestResponse;
import com.telnelor.models.User;
import com.telnelor.network.ApiClient;
import com.telnelor.network.ApiService;
import com.telnelor.utils.ErrorLogger;
import com.telnelor.utils.ImageLoader;
import com.telnelor.utils.ThemeManager;
import com.telnelor.utils.TokenManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The three lists contactRequests, securityProtocols and userGroups are each handed once to their
 * adapter in initViews. Later loads clear and refill the same list objects and then notify the
 * adapter. Replacing a list would leave its adapter showing the old one.
 */
public class ProfileFragment extends Fragment {

    private static final String TAG = "ProfileFragment";

    // Profile UI components
    private ImageView profileImageView;
    private TextView profileNameTextView;
    private TextView profileUsernameTextView;
    private TextView profileEmailTextView;
    private TextView profileRoleTextView;
    private EditText displayNameEditText;
    private Button updateProfileButton;
    private Button changePasswordButton;
    private Button logoutButton;
    private ImageView profileCameraOverlay;

    // Admin section
    private Button adminManagementButton;
    /**
     * Wired to debugAdminStatus, which can force the admin section visible whatever the loaded
     * admin flag says.
     */
    private Button debugAdminButton; // Debug button
    private Button deleteAccountButton;
    private MaterialButton testingChecklistButton;
    
    // Admin section visibility
    private View adminSection;

    // Inbox components
    private RecyclerView contactRequestsRecyclerView;
    private TextView inboxBadgeTextView;
    private TextView inboxEmptyTextView;
    /**
     * Built over contactRequests; its accept and reject callbacks both lead to
     * handleContactRequest.
     */
    private InboxContactRequestsAdapter inboxAdapter;
    
    // Health components
    private TextView healthScoreTextView;
    private TextView healthLevelTextView;
    private ProgressBar healthProgressBar;
    private RecyclerView securityProtocolsRecyclerView;
    private MaterialButton refreshHealthButton;
    private MaterialButton testProtocolsButton;
    private TextView healthLastUpdatedTextView;
    
    // Security protocols
    private SecurityProtocolAdapter protocolsAdapter;
    
    // Groups UI components
    private RecyclerView userGroupsRecyclerView;
    private TextView groupsCountTextView;
    private TextView groupsEmptyTextView;
    /**
     * The list userGroupsAdapter reads; loadUserGroups refills it in place.
     */
    private List<Group> userGroups;
    private GroupsAdapter userGroupsAdapter;
    
    // Data
    private User currentUser;
    /**
     * The same instance is passed to inboxAdapter, so updateInboxUI must clear and addAll rather
     * than assign a new list.
     */
    private List<ContactRequest> contactRequests;
    private ClientHealth currentClientHealth;
    /**
     * Rebuilt by updateSecurityProtocols from the server's "protocols" map and shown by
     * protocolsAdapter.
     */
    private List<SecurityProtocol> securityProtocols;
    
    // API
    private ApiService apiService;
    
    // Image picker launcher
    private ActivityResultLauncher<Intent> imagePickerLauncher;
    
    // Auto-refresh handler for inbox
    private Handler inboxUpdateHandler;

    /**
     * Only inflates the layout; attachToRoot is false because the fragment framework adds the
     * returned view to the container itself.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // Must come first: every later step reads the view fields set here, and an unset field
        // would throw a NullPointerException in setupListeners.
        initViews(view);
        // The load methods that follow need apiService; if it stays null they return early, some
        // with a "Please log in again" toast.
        setupApiService();
        // Registers the launcher that openImagePicker uses, so it has to exist before any click on
        // the avatar can call launch.
        setupImagePicker();
        setupListeners();
        applyTheme(view);
        // The four loads below are asynchronous and their callbacks can arrive in any order. The
        // health load at this point returns at once because currentUser is still null, and health
        // is requested again from the profile callback.
        loadUserProfile();
        loadInbox();
        loadClientHealth();
        loadUserGroups();
        // Besides scheduling the 30-second refresh, this posts a first run immediately, so two
        // inbox requests go out right after loadInbox above.
        startInboxUpdates();
        // Runs without the results dialog. Its result rewrites healthLevelTextView and the
        // progress bar, and it hides healthScoreTextView. If it finishes after the server health
        // response, its summary replaces the grade or score shown there.
        runSecurityTest(false); // Run background security test
    }

    /**
     * Finds every view and creates the three adapters and their backing lists. Some views are
     * null-checked by later code, so the layout may leave them out; the ones used without a check
     * must exist.
     */
    private void initViews(View view) {
        // Profile info views
        profileImageView = view.findViewById(R.id.profileImageView);
        profileNameTextView = view.findViewById(R.id.profileNameTextView);
        profileUsernameTextView = view.findViewById(R.id.profileUsernameTextView);
        profileEmailTextView = view.findViewById(R.id.profileEmailTextView);
        profileRoleTextView = view.findViewById(R.id.profileRoleTextView);
        
        // Edit profile views
        displayNameEditText = view.findViewById(R.id.displayNameEditText);
        updateProfileButton = view.findViewById(R.id.updateProfileButton);
        changePasswordButton = view.findViewById(R.id.changePasswordButton);
        logoutButton = view.findViewById(R.id.logoutButton);
        profileCameraOverlay = view.findViewById(R.id.profileCameraOverlay);
        
        // Admin views
        adminManagementButton = view.findViewById(R.id.adminManagementButton);
        debugAdminButton = view.findViewById(R.id.debugAdminButton); // Debug button
        deleteAccountButton = view.findViewById(R.id.deleteAccountButton);
        testingChecklistButton = view.findViewById(R.id.testingChecklistButton);
        
        // Admin section
        adminSection = view.findViewById(R.id.adminSection);
        
        // Inbox views
        contactRequestsRecyclerView = view.findViewById(R.id.contactRequestsRecyclerView);
        inboxBadgeTextView = view.findViewById(R.id.inboxBadgeTextView);
        inboxEmptyTextView = view.findViewById(R.id.inboxEmptyTextView);
        
        // Setup inbox RecyclerView
        contactRequests = new ArrayList<>();
        // The action word passed here, "accept" or "reject", is sent to the server as is and is
        // also used to build the toast text.
        inboxAdapter = new InboxContactRequestsAdapter(contactRequests, new InboxContactRequestsAdapter.OnContactRequestActionListener() {
            @Override
            public void onAcceptRequest(ContactRequest request) {
                handleContactRequest(request, "accept");
            }

            @Override
            public void onRejectRequest(ContactRequest request) {
                handleContactRequest(request, "reject");
            }
        });
        // Both RecyclerViews use a vertical LinearLayoutManager; without a layout manager a
        // RecyclerView lays out no rows.
        contactRequestsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        contactRequestsRecyclerView.setAdapter(inboxAdapter);
        
        // Health views
        healthScoreTextView = view.findViewById(R.id.healthScoreTextView);
        healthLevelTextView = view.findViewById(R.id.healthLevelTextView);
        healthProgressBar = view.findViewById(R.id.healthProgressBar);
        securityProtocolsRecyclerView = view.findViewById(R.id.securityProtocolsRecyclerView);
        refreshHealthButton = view.findViewById(R.id.refreshHealthButton);
        testProtocolsButton = view.findViewById(R.id.testProtocolsButton);
        healthLastUpdatedTextView = view.findViewById(R.id.healthLastUpdatedTextView);
        
        // Setup security protocols RecyclerView
        securityProtocols = new ArrayList<>();
        // The adapter gets securityProtocols itself, so updateSecurityProtocols can refill it in
        // place.
        protocolsAdapter = new SecurityProtocolAdapter(securityProtocols);
        protocolsAdapter.setOnProtocolManageListener(new SecurityProtocolAdapter.OnProtocolManageListener() {
            @Override
            public void onProtocolManage(SecurityProtocol protocol, int position) {
                handleProtocolManage(protocol);
            }
        });
        securityProtocolsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        securityProtocolsRecyclerView.setAdapter(protocolsAdapter);
        
        // Groups views
        userGroupsRecyclerView = view.findViewById(R.id.userGroupsRecyclerView);
        groupsCountTextView = view.findViewById(R.id.groupsCountTextView);
        groupsEmptyTextView = view.findViewById(R.id.groupsEmptyTextView);
        
        // Setup groups RecyclerView
        userGroups = new ArrayList<>();
        // A click opens the group's board through MainActivity. A long click or a default-PTT
        // change only shows a toast here, so group management stays on the Groups tab.
        userGroupsAdapter = new GroupsAdapter(requireContext(), userGroups, new GroupsAdapter.OnGroupClickListener() {
            @Override
            public void onGroupClick(Group group) {
                // Open the group's board
                openGroupBoard(group);
            }
            
            @Override
            public void onGroupLongClick(Group group) {
                Toast.makeText(requireContext(), "Use Groups tab for group management", Toast.LENGTH_SHORT).show();
            }
            
            @Override
            public void onDefaultPTTGroupChanged(Group group) {
                Toast.makeText(requireContext(), "Default PTT group changed to: " + group.getName(), Toast.LENGTH_SHORT).show();
            }
        });
        // userGroupsRecyclerView may be missing from the layout. The adapter is still created so
        // that loadUserGroups can update it.
        if (userGroupsRecyclerView != null) {
            userGroupsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            userGroupsRecyclerView.setAdapter(userGroupsAdapter);
        }

        // Initialize handler
        inboxUpdateHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * apiService stays null if ApiClient.getInstance returns null, and every network method checks
     * for that before calling.
     */
    private void setupApiService() {
        ApiClient apiClient = ApiClient.getInstance(requireContext());
        if (apiClient != null) {
            apiService = apiClient.getApiService();
        }
    }

    /**
     * Fetches the profile, stores it in currentUser and then redraws the header and reloads
     * health. Because updateProfile and debugAdminStatus call it again, health is re-synced after
     * each display-name change as well.
     */
    private void loadUserProfile() {
        // Safe context checking
        if (!isAdded() || getContext() == null) {
            Log.w(TAG, "Fragment not attached, skipping profile load");
            return;
        }
        
        // The check runs before reading the token, because getContext is null once the fragment is
        // detached.
        String token = TokenManager.getToken(getContext());
        if (token == null || apiService == null) {
            if (isAdded() && getContext() != null) {
                Toast.makeText(getContext(), "Please log in again", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        Log.d(TAG, "=== TOKEN DEBUG ===");
        Log.d(TAG, "Token length: " + token.length());
        
        // Only the token's length is logged, never its value.
        Call<ApiResponse<User>> call = apiService.getUserProfile("Bearer " + token);
        // Retrofit's enqueue runs the request off the main thread and, on Android, delivers the
        // callback on the main thread, so the callback may touch views directly.
        call.enqueue(new Callback<ApiResponse<User>>() {
            @Override
            public void onResponse(Call<ApiResponse<User>> call, Response<ApiResponse<User>> response) {
                // Check if fragment is still attached
                if (!isAdded() || getContext() == null) {
                    Log.w(TAG, "Fragment detached during profile load callback");
                    return;
                }
                
                Log.d(TAG, "=== API RESPONSE DEBUG ===");
                Log.d(TAG, "Response code: " + response.code());
                Log.d(TAG, "Response successful: " + response.isSuccessful());
                
                // A 2xx code with an empty body falls through to the failure toast, just like an
                // error status.
                if (response.isSuccessful() && response.body() != null) {
                    Log.d(TAG, "Response body exists: " + (response.body() != null));
                    Log.d(TAG, "Response data exists: " + (response.body().getData() != null));
                    
                    try {
                        Log.d(TAG, "=== RAW API RESPONSE ===");
                        Log.d(TAG, "Response status: " + response.body().getStatus());
                        Log.d(TAG, "Response message: " + response.body().getMessage());
                        
                        if (response.body().getData() != null) {
                            // Assigning currentUser before updateUI and loadClientHealth matters,
                            // because both read it and do nothing while it is null.
                            currentUser = response.body().getData();
                            Log.d(TAG, "=== USER OBJECT DEBUG ===");
                            Log.d(TAG, "User ID: " + currentUser.getId());
                            Log.d(TAG, "User email: " + currentUser.getEmail());
                            Log.d(TAG, "User username: " + currentUser.getUsername());
                            Log.d(TAG, "User admin status: " + currentUser.isAdmin());
                            Log.d(TAG, "User object class: " + currentUser.getClass().getName());
                            Log.d(TAG, "User toString: " + currentUser.toString());
                            
                            // Only update UI if fragment is still attached
                            if (isAdded()) {
                                updateUI();
                                // The health request waits for this point because it needs
                                // currentUser. Each successful profile reload therefore also sends
                                // the local whisper flags to the server again.
                                loadClientHealth();
                            }
                        } else {
                            Log.e(TAG, "Response data is null");
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error logging response details", e);
                        // Still try to update UI even if logging fails
                        if (response.body().getData() != null) {
                            currentUser = response.body().getData();
                            if (isAdded()) {
                                updateUI();
                            }
                        }
                    }
                } else {
                    Log.e(TAG, "Failed to load profile - Response: " + response.code());
                    try {
                        if (response.errorBody() != null) {
                            // errorBody().string() consumes the stream, so the error body can be
                            // read only once per response.
                            String errorBody = response.errorBody().string();
                            Log.e(TAG, "Error body: " + errorBody);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error reading error body", e);
                    }
                    if (isAdded() && getContext() != null) {
                        Toast.makeText(getContext(), "Failed to load profile", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<User>> call, Throwable t) {
                // The fragment may be detached when the call fails, so the toast is guarded while
                // the log line is not.
                Log.e(TAG, "Network failure: " + t.getMessage(), t);
                if (isAdded() && getContext() != null) {
                    Toast.makeText(getContext(), "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Draws the header from currentUser and does nothing before the first successful profile load.
     */
    private void updateUI() {
        if (currentUser == null) {
            return;
        }
        
        // Update profile information
        profileNameTextView.setText(currentUser.getDisplayName() != null ? currentUser.getDisplayName() : currentUser.getUsername());
        // When the display name is null, the name line falls back to the username. For username
        // "alex" with no display name, both the name and the edit field use the fallback rules:
        // the name shows "alex", the handle shows "@alex" and the edit field is empty.
        profileUsernameTextView.setText("@" + currentUser.getUsername());
        profileEmailTextView.setText(currentUser.getEmail());
        profileRoleTextView.setText(currentUser.isAdmin() ? "Administrator" : "User");
        profileRoleTextView.setBackgroundResource(currentUser.isAdmin() ? R.drawable.badge_admin : R.drawable.badge_user);
        
        // Update display name field
        displayNameEditText.setText(currentUser.getDisplayName() != null ? currentUser.getDisplayName() : "");
        
        // Load profile picture
        if (currentUser.getAvatarUrl() != null && !currentUser.getAvatarUrl().isEmpty()) {
            // A non-empty avatar URL wins. Otherwise a stored file name such as "p1.jpg" becomes
            // "/uploads/avatars/p1.jpg" before being passed to ImageLoader. With neither value
            // set, the image view keeps whatever it showed before.
            ImageLoader.loadCircularImage(requireContext(), currentUser.getAvatarUrl(), profileImageView);
        } else if (currentUser.getProfilePicture() != null) {
            ImageLoader.loadCircularImage(requireContext(), "/uploads/avatars/" + currentUser.getProfilePicture(), profileImageView);
        }
        
        // Show/hide admin section
        Log.d(TAG, "UpdateUI - User: " + currentUser.getEmail() + ", isAdmin: " + currentUser.isAdmin());
        Log.d(TAG, "AdminSection view: " + (adminSection != null ? "found" : "NULL"));
        
        // Only this branch and debugAdminStatus change the admin section's visibility. A non-admin
        // reload hides it again even after the debug button forced it visible.
        if (currentUser.isAdmin()) {
            if (adminSection != null) {
                adminSection.setVisibility(View.VISIBLE);
                Log.d(TAG, "Admin section set to VISIBLE");
            } else {
                Log.e(TAG, "AdminSection view is NULL!");
            }
        } else {
            if (adminSection != null) {
                adminSection.setVisibility(View.GONE);
                Log.d(TAG, "Admin section set to GONE");
            }
        }
    }
    
    /**
     * Refresh only the avatar image with cache-busting
     */
    private void refreshAvatar() {
        // Chooses the image source the same way updateUI does, but loads through the skip-cache
        // call. A cached picture for an unchanged URL or path is therefore not reused after an
        // upload.
        if (currentUser != null) {
            if (currentUser.getAvatarUrl() != null && !currentUser.getAvatarUrl().isEmpty()) {
                // Use skipCache version to force refresh
                ImageLoader.loadCircularImageSkipCache(requireContext(), currentUser.getAvatarUrl(), profileImageView);
            } else if (currentUser.getProfilePicture() != null) {
                ImageLoader.loadCircularImageSkipCache(requireContext(), "/uploads/avatars/" + currentUser.getProfilePicture(), profileImageView);
            }
        }
    }
    
    /**
     * Reload user profile and refresh avatar (used after avatar upload)
     */
    private void loadUserProfileAndRefreshAvatar() {
        // Used after an avatar upload. Unlike loadUserProfile, it does not reload health and does
        // not check attachment before requireContext.
        String token = TokenManager.getToken(requireContext());
        if (token == null || apiService == null) {
            Toast.makeText(requireContext(), "Please log in again", Toast.LENGTH_SHORT).show();
            return;
        }
        
        Call<ApiResponse<User>> call = apiService.getUserProfile("Bearer " + token);
        call.enqueue(new Callback<ApiResponse<User>>() {
            @Override
            public void onResponse(Call<ApiResponse<User>> call, Response<ApiResponse<User>> response) {
                if (!isAdded()) return;
                if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                    currentUser = response.body().getData();
                    // updateUI starts a normal image load, and refreshAvatar right after starts a
                    // cache-bypassing load of the same source into the same view.
                    updateUI();
                    refreshAvatar(); // Refresh avatar with cache-busting
                    Log.d(TAG, "User profile reloaded and avatar refreshed");
                } else {
                    Toast.makeText(requireContext(), "Failed to load profile", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<User>> call, Throwable t) {
                if (!isAdded()) return;
                Toast.makeText(requireContext(), "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Buttons clicked without a null check must exist in the layout. The guarded ones are
     * optional. setupGroupManagementListeners, called last, looks up manageGroupsButton through
     * requireView, so that button must exist too.
     */
    private void setupListeners() {
        updateProfileButton.setOnClickListener(v -> updateProfile());
        changePasswordButton.setOnClickListener(v -> showChangePasswordDialog());
        logoutButton.setOnClickListener(v -> showLogoutDialog());
        profileImageView.setOnClickListener(v -> openImagePicker());
        
        // Camera overlay button
        if (profileCameraOverlay != null) {
            // The camera overlay and the avatar image both open the same picker.
            profileCameraOverlay.setOnClickListener(v -> openImagePicker());
        }
        
        // Delete account button
        if (deleteAccountButton != null) {
            deleteAccountButton.setOnClickListener(v -> showDeleteAccountDialog());
        }
        
        // Testing checklist button
        if (testingChecklistButton != null) {
            // The checklist and admin-panel buttons only start their activities. Whether they are
            // reachable is decided by adminSection's visibility in updateUI.
            testingChecklistButton.setOnClickListener(v -> {
                Intent intent = new Intent(requireActivity(), TestingChecklistActivity.class);
                startActivity(intent);
            });
        }
        
        // Health listeners
        if (refreshHealthButton != null) {
            refreshHealthButton.setOnClickListener(v -> loadClientHealth());
        }
        
        if (testProtocolsButton != null) {
            testProtocolsButton.setOnClickListener(v -> testProtocols());
        }
        
        // Admin management button
        if (adminManagementButton != null) {
            adminManagementButton.setOnClickListener(v -> {
                startActivity(new Intent(requireActivity(), AdminPanelActivity.class));
            });
        }
        
        // Debug admin button
        if (debugAdminButton != null) {
            debugAdminButton.setOnClickListener(v -> debugAdminStatus());
        }
        
        // Setup group management listeners
        setupGroupManagementListeners();
    }

    /**
     * Sends the trimmed edit-field text as "display_name". An empty field is sent as an empty
     * string, not skipped.
     */
    private void updateProfile() {
        String displayName = displayNameEditText.getText().toString().trim();
        
        String token = TokenManager.getToken(requireContext());
        if (token == null || apiService == null) {
            Toast.makeText(requireContext(), "Please log in again", Toast.LENGTH_SHORT).show();
            return;
        }
        
        Map<String, String> request = new HashMap<>();
        request.put("display_name", displayName);
        
        Call<ApiResponse<Object>> call = apiService.updateProfile("Bearer " + token, request);
        call.enqueue(new Callback<ApiResponse<Object>>() {
            @Override
            public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                if (!isAdded()) return;
                if (response.isSuccessful()) {
                    Toast.makeText(requireContext(), "Profile updated successfully", Toast.LENGTH_SHORT).show();
                    // Reloading the whole profile redraws the header from server data instead of
                    // trusting the local text, and it also triggers a health re-sync.
                    loadUserProfile(); // Reload to get updated data
                } else {
                    Toast.makeText(requireContext(), "Failed to update profile", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
                if (!isAdded()) return;
                Toast.makeText(requireContext(), "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds the dialog with a null positive listener and attaches the real one in the show
     * listener. The dialog's default handling closes it on every positive click; the replaced
     * listener keeps it open when validation fails.
     */
    private void showChangePasswordDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_change_password, null);
        EditText currentPasswordEditText = dialogView.findViewById(R.id.currentPasswordEditText);
        EditText newPasswordEditText = dialogView.findViewById(R.id.newPasswordEditText);
        EditText confirmPasswordEditText = dialogView.findViewById(R.id.confirmPasswordEditText);
        
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
            .setTitle("Change Password")
            .setView(dialogView)
            .setPositiveButton("Change", null)
            .setNegativeButton("Cancel", null)
            .create();
        
        dialog.setOnShowListener(dialogInterface -> {
            // getButton returns the button only after the dialog has been shown, which is why this
            // runs inside the show listener.
            Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setOnClickListener(v -> {
                String currentPassword = currentPasswordEditText.getText().toString();
                String newPassword = newPasswordEditText.getText().toString();
                String confirmPassword = confirmPasswordEditText.getText().toString();
                
                // Current and new passwords must be non-empty. An empty confirmation is caught by
                // the match check below: new "abc" with confirm "" fails as a mismatch.
                if (currentPassword.isEmpty() || newPassword.isEmpty()) {
                    Toast.makeText(requireContext(), "All fields are required", Toast.LENGTH_SHORT).show();
                    return;
                }
                
                if (!newPassword.equals(confirmPassword)) {
                    Toast.makeText(requireContext(), "New passwords do not match", Toast.LENGTH_SHORT).show();
                    return;
                }
                
                // The dialog reference is passed on so it can be dismissed only after the server
                // accepts the change.
                changePassword(currentPassword, newPassword, dialog);
            });
        });
        
        dialog.show();
    }

    /**
     * Posts "current_password" and "new_password". On an error status or network failure the
     * dialog stays open for another attempt.
     */
    private void changePassword(String currentPassword, String newPassword, AlertDialog dialog) {
        String token = TokenManager.getToken(requireContext());
        if (token == null || apiService == null) {
            Toast.makeText(requireContext(), "Please log in again", Toast.LENGTH_SHORT).show();
            return;
        }
        
        Map<String, String> request = new HashMap<>();
        request.put("current_password", currentPassword);
        request.put("new_password", newPassword);
        
        Call<Void> call = apiService.changePassword("Bearer " + token, request);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (!isAdded()) return;
                if (response.isSuccessful()) {
                    Toast.makeText(requireContext(), "Password changed successfully", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                } else {
                    Toast.makeText(requireContext(), "Failed to change password", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                if (!isAdded()) return;
                Toast.makeText(requireContext(), "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showLogoutDialog() {
        // Logout runs only from the positive button. Cancel just closes the dialog.
        new AlertDialog.Builder(requireContext())
            .setTitle("Logout")
            .setMessage("Are you sure you want to logout?")
            .setPositiveButton("Logout", (dialog, which) -> performLogout())
            .setNegativeButton("Cancel", null)
            .show();
    }

    /**
     * Removes the stored credentials, keeps the first-run flag set, and replaces the task with
     * LoginActivity.
     */
    private void performLogout() {
        try {
            // Safe context checking
            if (!isAdded() || getContext() == null) {
                Log.e(TAG, "Fragment not attached, cannot logout");
                return;
            }
            
            Log.d(TAG, "=== LOGOUT STARTING v3.372 ===");
            
            // Clear auth credentials using direct preferences
            SharedPreferences prefs = requireContext().getSharedPreferences("TelneLor", Context.MODE_PRIVATE);
            // commit writes synchronously, so the credentials are already gone when LoginActivity
            // starts and reads the same "TelneLor" preferences.
            boolean credentialsCleared = prefs.edit()
                .remove("auth_token")
                .remove("user_id")
                .remove("username")
                .remove("email")
                .remove("is_admin")
                .commit(); // Use commit() for immediate synchronous save
            // commit returns whether the write reached storage. It is only logged, and logout
            // continues either way.
            Log.d(TAG, "Auth credentials cleared: " + credentialsCleared);
            
            // Keep first_run_completed set to true
            boolean firstRunFlagSet = prefs.edit()
                .putBoolean("first_run_completed", true)
                .commit(); // Use commit() for immediate synchronous save
            // Written in a second commit after the removals, so the login flow still treats first
            // run as done after logout.
            Log.d(TAG, "first_run_completed set to true: " + firstRunFlagSet);
            
            // Verify it was written
            boolean verified = prefs.getBoolean("first_run_completed", false);
            Log.d(TAG, "Verified first_run_completed: " + verified);
            
            // Navigate to LoginActivity
            if (getActivity() != null) {
                Intent intent = new Intent(requireActivity(), LoginActivity.class);
                // NEW_TASK together with CLEAR_TASK removes every activity of the task, so Back
                // from the login screen cannot return to this screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
                               Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                requireActivity().finish();
            }
            
            Toast.makeText(requireContext(), "Logged out successfully", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e(TAG, "Error during logout", e);
            // getContext here can be null if the failure came from detachment, unlike
            // requireContext, which throws.
            Toast.makeText(getContext(), "Error during logout", Toast.LENGTH_SHORT).show();
        }
    }

    private void setupImagePicker() {
        // The launcher's callback fires once the picker returns; only an OK result that carries a
        // data URI leads to uploadAvatar.
        imagePickerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == requireActivity().RESULT_OK && result.getData() != null) {
                        // The URI is handed to uploadAvatar, which reads it through the
                        // ContentResolver instead of needing a file path.
                        Uri imageUri = result.getData().getData();
                        if (imageUri != null) {
                            uploadAvatar(imageUri);
                        }
                    }
                }
            });
    }

    private void openImagePicker() {
        // ACTION_PICK on the external images collection asks a gallery-type app for one image. Its
        // result arrives in the callback registered in setupImagePicker.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        imagePickerLauncher.launch(intent);
    }

    /**
     * Copies the picked image into a cache file, sends it as multipart part "avatar", and deletes
     * the copy on every path that ends after the copy exists. The copy step happens on the calling
     * main thread, and only the upload itself is asynchronous.
     */
    private void uploadAvatar(Uri imageUri) {
        String token = TokenManager.getToken(requireContext());
        if (token == null || apiService == null) {
            Toast.makeText(requireContext(), "Please log in again", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Show loading message
        Toast.makeText(requireContext(), "Preparing image for upload...", Toast.LENGTH_SHORT).show();
        
        // Copy the picked image to a temporary file
        File tempFile = null;
        // Any exception before enqueue lands in the outer catch, which deletes a partly written
        // temp file and records the error through ErrorLogger.
        try {
            Log.d(TAG, "Selected image URI: " + imageUri.toString());
            
            // Get input stream from URI
            InputStream inputStream = requireContext().getContentResolver().openInputStream(imageUri);
            // openInputStream can return null for some providers, and that case is reported
            // separately from a thrown exception.
            if (inputStream == null) {
                String errorMsg = "Cannot access selected image";
                Toast.makeText(requireContext(), errorMsg, Toast.LENGTH_SHORT).show();
                // Log error
                ErrorLogger.getInstance(requireContext())
                    .logError("ERROR", "Avatar upload stream access failed", 
                             "Image URI: " + imageUri.toString() + "\nInputStream is null");
                return;
            }
            
            // Create temporary file in cache directory
            File cacheDir = new File(requireContext().getCacheDir(), "temp_uploads");
            // The temp_uploads folder under the app cache is created on first use. mkdirs' result
            // is not checked, and a failure shows up when the output stream is opened.
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            
            // The millisecond timestamp makes the name unique for uploads started in different
            // milliseconds, for example "temp_avatar_" followed by the current millis and ".jpg".
            String fileName = "temp_avatar_" + System.currentTimeMillis() + ".jpg";
            tempFile = new File(cacheDir, fileName);
            
            // Copy input stream to temporary file
            try (InputStream in = inputStream;
                 FileOutputStream outputStream = new FileOutputStream(tempFile)) {
                // Copies in 4096-byte chunks until read returns -1. The try-with-resources closes
                // both streams even when a read or write throws.
                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = in.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
            }
            
            // Verify file exists and has content
            if (!tempFile.exists() || tempFile.length() == 0) {
                // A zero-length copy, for example from an empty source, is rejected before any
                // request is sent.
                String errorMsg = "Failed to process image";
                Toast.makeText(requireContext(), errorMsg, Toast.LENGTH_SHORT).show();
                // Log error
                ErrorLogger.getInstance(requireContext())
                    .logError("ERROR", "Avatar upload temp file creation failed", 
                             "Image URI: " + imageUri.toString() + "\nTemp file: " + tempFile.getAbsolutePath());
                return;
            }
            
            Log.d(TAG, "Temp file created, size: " + tempFile.length() + " bytes");
            
            // Create MultipartBody.Part from temporary file
            RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), tempFile);
            // The server sees the form field "avatar" and the file name "avatar.jpg" for every
            // upload, whatever the picked image's real format.
            MultipartBody.Part body = MultipartBody.Part.createFormData("avatar", "avatar.jpg", requestFile);
            
            Toast.makeText(requireContext(), "Uploading avatar...", Toast.LENGTH_SHORT).show();
            
            // The token was read at the top of the method and is reused here.
            Call<ApiResponse<Map<String, String>>> call = apiService.uploadAvatar("Bearer " + token, body);
            
            // Store final reference for callback
            File finalTempFile = tempFile;
            
            // finalTempFile exists because the anonymous callback can only capture
            // effectively-final locals, and tempFile is reassigned above.
            call.enqueue(new Callback<ApiResponse<Map<String, String>>>() {
                @Override
                public void onResponse(Call<ApiResponse<Map<String, String>>> call, Response<ApiResponse<Map<String, String>>> response) {
                    Log.d(TAG, "Upload response code: " + response.code());
                    // When the fragment is detached, the temp file is still removed before
                    // returning, so it does not stay in the cache.
                    if (!isAdded()) {
                        if (finalTempFile != null && finalTempFile.exists()) {
                            finalTempFile.delete();
                        }
                        return;
                    }
                    
                    if (response.isSuccessful() && response.body() != null) {
                        // A 2xx response with a null body is treated as a failure, so the avatar
                        // is reloaded only when the server returned content.
                        Toast.makeText(requireContext(), "Avatar uploaded successfully", Toast.LENGTH_SHORT).show();
                        loadUserProfileAndRefreshAvatar(); // Reload user data and refresh avatar
                        
                        // Clean up temporary file
                        if (finalTempFile != null && finalTempFile.exists()) {
                            finalTempFile.delete();
                        }
                    } else {
                        // The message includes the status code, for example "Failed to upload
                        // avatar (HTTP 413)", and the error body is appended when it can be read.
                        String errorMsg = "Failed to upload avatar (HTTP " + response.code() + ")";
                        String errorBody = "";
                        
                        try {
                            if (response.errorBody() != null) {
                                errorBody = response.errorBody().string();
                                Log.e(TAG, "Error body: " + errorBody);
                                errorMsg += "\n" + errorBody;
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Error reading error body", e);
                        }
                        
                        Log.e(TAG, errorMsg);
                        // The user sees a short generic toast, while the detailed message goes to
                        // Logcat and ErrorLogger.
                        Toast.makeText(requireContext(), "Failed to upload avatar", Toast.LENGTH_SHORT).show();
                        
                        // Log error
                        ErrorLogger.getInstance(requireContext())
                            .logError("ERROR", "Avatar upload HTTP error", 
                                     "HTTP Status: " + response.code() + "\nResponse body: " + errorBody + "\nFile name: " + finalTempFile.getName() + "\nFile size: " + finalTempFile.length() + " bytes");
                    }
                    
                    // Clean up temporary file even on error
                    if (finalTempFile != null && finalTempFile.exists()) {
                        // This cleanup covers the error branch. After a success the file has
                        // already been deleted, so the exists check is false and nothing more
                        // happens.
                        finalTempFile.delete();
                    }
                }

                @Override
                public void onFailure(Call<ApiResponse<Map<String, String>>> call, Throwable t) {
                    // Network failures, timeouts and response-conversion errors all arrive here
                    // rather than in onResponse.
                    String errorMsg = "Upload error: " + t.getMessage();
                    Log.e(TAG, errorMsg, t);
                    if (!isAdded()) {
                        if (finalTempFile != null && finalTempFile.exists()) {
                            finalTempFile.delete();
                        }
                        return;
                    }
                    // The size logged below is read before the delete that follows, so it is the
                    // size of the file that was sent.
                    Toast.makeText(requireContext(), "Network error during upload", Toast.LENGTH_SHORT).show();
                    
                    // Log error
                    ErrorLogger.getInstance(requireContext())
                        .logError("ERROR", "Avatar upload network failure", 
                                 "Error: " + t.getMessage() + "\nEndpoint: upload-avatar\nFile size: " + (finalTempFile != null ? finalTempFile.length() : 0L) + " bytes", t);
                    
                    // Clean up temporary file on failure
                    if (finalTempFile != null && finalTempFile.exists()) {
                        finalTempFile.delete();
                    }
                }
            });
            
        } catch (Exception e) {
            // tempFile is null if the failure happened before the file was named, for example when
            // opening the stream threw.
            if (tempFile != null && tempFile.exists()) {
                tempFile.delete();
            }
            String errorMsg = "Error preparing image: " + e.getMessage();
            Log.e(TAG, errorMsg, e);
            Toast.makeText(requireContext(), "Error processing image", Toast.LENGTH_SHORT).show();
            
            // Log error
            ErrorLogger.getInstance(requireContext())
                .logError("ERROR", "Avatar upload file preparation error", 
                         "Image URI: " + imageUri.toString() + "\nError: " + e.getMessage(), e);
        }
    }

    /**
     * Get real file path from URI
     */
    private String getRealPathFromURI(Uri contentUri) {
        // A content URI is first looked up in the DATA column of the first returned row. If the
        // provider gives no usable path, the content is copied into the cache and that copy's path
        // is returned. A file URI returns its path directly. Any other scheme, or any exception,
        // gives null.
        try {
            if ("content".equals(contentUri.getScheme())) {
                // For content URIs, try to get the real file path using MediaStore
                String[] projection = {MediaStore.Images.Media.DATA};
                Cursor cursor = requireContext().getContentResolver().query(contentUri, projection, null, null, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                            String filePath = cursor.getString(columnIndex);
                            if (filePath != null && !filePath.isEmpty()) {
                                return filePath;
                            }
                        }
                    } finally {
                        // The finally block closes the cursor even when getColumnIndexOrThrow
                        // throws because the column is missing.
                        cursor.close();
                    }
                }
                
                // If MediaStore approach fails, try copying to app-specific directory
                return copyFileToAppDirectory(contentUri);
            } else if ("file".equals(contentUri.getScheme())) {
                return contentUri.getPath();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting file path: " + e.getMessage());
        }
        
        // Also reached when the scheme is neither "content" nor "file".
        return null;
    }
    
    /**
     * Copy file to app-specific directory when direct access fails
     */
    private String copyFileToAppDirectory(Uri contentUri) {
        // Same copy loop as uploadAvatar but with a 1024-byte buffer. It returns the absolute path
        // of the new cache file, and deleting that file is left to the caller.
        try {
            Log.d(TAG, "Attempting to open InputStream for URI: " + contentUri);
            InputStream inputStream = requireContext().getContentResolver().openInputStream(contentUri);
            if (inputStream == null) {
                Log.e(TAG, "InputStream is null for URI: " + contentUri);
                Toast.makeText(requireContext(), "Cannot access selected image", Toast.LENGTH_SHORT).show();
                return null;
            }
            
            // Create temp file in app-specific directory
            File tempDir = new File(requireContext().getCacheDir(), "temp_uploads");
            if (!tempDir.exists()) {
                tempDir.mkdirs();
            }
            
            String fileName = "temp_avatar_" + System.currentTimeMillis() + ".jpg";
            File tempFile = new File(tempDir, fileName);
            
            try (InputStream in = inputStream;
                 FileOutputStream outputStream = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = in.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
            }
            
            return tempFile.getAbsolutePath();
            
        } catch (Exception e) {
            Log.e(TAG, "Error copying file: " + e.getMessage(), e);
            
            // Check if it's a file access error
            String errorMessage = e.getMessage();
            // Exception messages containing ":opened" get the longer permission hint; all others
            // show the raw message.
            if (errorMessage != null && errorMessage.contains(":opened")) {
                Toast.makeText(requireContext(), "Cannot access image file. Please try a different image or check permissions.", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(requireContext(), "Error processing image: " + errorMessage, Toast.LENGTH_SHORT).show();
            }
            return null;
        }
    }
    
    // DEBUG: Manual admin status check
    private void debugAdminStatus() {
        // Only the token's length is logged, never its value.
        Log.d(TAG, "=== MANUAL ADMIN DEBUG ===");
        String token = TokenManager.getToken(requireContext());
        if (token != null) {
            Log.d(TAG, "Token exists, length: " + token.length());
            
            // Force reload profile
            loadUserProfile();
            
            // Check if user has admin privileges
            if (currentUser != null) {
                // loadUserProfile above is asynchronous, so this toast shows currentUser as it was
                // before the reload returns. Pressing the button again shows the refreshed values.
                String debugInfo = "User: " + currentUser.getEmail() + "\nAdmin: " + currentUser.isAdmin() + "\nID: " + currentUser.getId();
                Toast.makeText(requireContext(), debugInfo, Toast.LENGTH_LONG).show();
                Log.d(TAG, "Current user admin status: " + currentUser.isAdmin());
                
                // FORCE show admin section for debugging
                if (adminSection != null) {
                    // Forces the section visible whatever isAdmin says. The next updateUI call for
                    // a non-admin hides it again.
                    adminSection.setVisibility(View.VISIBLE);
                    Log.d(TAG, "FORCED admin section to VISIBLE for debugging");
                }
            } else {
                Toast.makeText(requireContext(), "No current user loaded", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(requireContext(), "No token found - please login again", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Fetches pending contact requests. Every failure, including a missing token, becomes an empty
     * list, so the inbox shows its empty state instead of an error.
     */
    private void loadInbox() {
        try {
            String token = TokenManager.getToken(requireContext());
            if (token == null || apiService == null) {
                // Silently handle missing auth - don't spam user with messages
                updateInboxUI(new ArrayList<>());
                return;
            }
            
            // Runs once from onViewCreated and again on every 30-second tick of startInboxUpdates.
            Call<ApiResponse<List<ContactRequest>>> call = apiService.getContactRequests("Bearer " + token);
            call.enqueue(new Callback<ApiResponse<List<ContactRequest>>>() {
                @Override
                public void onResponse(Call<ApiResponse<List<ContactRequest>>> call, Response<ApiResponse<List<ContactRequest>>> response) {
                    try {
                        if (response.isSuccessful() && response.body() != null) {
                            List<ContactRequest> requests = response.body().getData();
                            // A successful response with null data is drawn as zero requests.
                            updateInboxUI(requests != null ? requests : new ArrayList<>());
                        } else {
                            // Silently handle server errors - don't spam user
                            updateInboxUI(new ArrayList<>());
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error processing inbox response", e);
                        updateInboxUI(new ArrayList<>());
                    }
                }

                @Override
                public void onFailure(Call<ApiResponse<List<ContactRequest>>> call, Throwable t) {
                    // requireContext throws once the fragment is detached. This inner catch
                    // absorbs that, so the empty-list update below still runs.
                    try {
                        // Log the failure instead of showing it to the user
                        ErrorLogger.getInstance(requireContext())
                            .logError("ERROR", "Failed to load inbox", t.getMessage());
                    } catch (Exception e) {
                        Log.e(TAG, "Error logging inbox failure", e);
                    }
                    // Don't show toast to user - keep UI clean
                    updateInboxUI(new ArrayList<>());
                }
            });
        } catch (Exception e) {
            // Catches synchronous failures such as requireContext throwing when this runs
            // detached.
            Log.e(TAG, "Error in loadInbox", e);
            // Fail silently and keep UI clean
            updateInboxUI(new ArrayList<>());
        }
    }
    
    /**
     * Copies requests into the shared contactRequests list and switches between the badge plus
     * list and the empty text. A null argument is treated as empty.
     */
    private void updateInboxUI(List<ContactRequest> requests) {
        if (requests == null) {
            requests = new ArrayList<>();
        }
        
        try {
            // Clearing before addAll means the argument must not be contactRequests itself, or it
            // would be emptied before it is copied.
            if (contactRequests != null) {
                contactRequests.clear();
                contactRequests.addAll(requests);
            }
            
            if (inboxAdapter != null) {
                inboxAdapter.notifyDataSetChanged();
            }
            
            // The visibility switch only runs when all three views exist; otherwise only the data
            // and the adapter are updated.
            if (inboxBadgeTextView != null && inboxEmptyTextView != null && contactRequestsRecyclerView != null) {
                // The badge shows the count as text, for example three requests show "3". At zero
                // the badge and list hide and the empty text shows.
                if (requests.size() > 0) {
                    inboxBadgeTextView.setText(String.valueOf(requests.size()));
                    inboxBadgeTextView.setVisibility(View.VISIBLE);
                    inboxEmptyTextView.setVisibility(View.GONE);
                    contactRequestsRecyclerView.setVisibility(View.VISIBLE);
                } else {
                    inboxBadgeTextView.setVisibility(View.GONE);
                    inboxEmptyTextView.setVisibility(View.VISIBLE);
                    contactRequestsRecyclerView.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error updating inbox UI", e);
        }
    }
    
    /**
     * Sends "request_id" and "action" to the server, and updates the inbox locally on success
     * without a new fetch.
     */
    private void handleContactRequest(ContactRequest request, String action) {
        String token = TokenManager.getToken(requireContext());
        if (token == null || apiService == null) {
            Toast.makeText(requireContext(), "Please log in again", Toast.LENGTH_SHORT).show();
            return;
        }
        
        Map<String, Object> requestBody = new HashMap<>();
        requestBody.put("request_id", request.getId());
        requestBody.put("action", action);
        
        Call<ApiResponse<Object>> call = apiService.respondToContactRequest("Bearer " + token, requestBody);
        call.enqueue(new Callback<ApiResponse<Object>>() {
            @Override
            public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                if (response.isSuccessful()) {
                    // The past tense is made by appending "ed": "accept" gives "accepted" and
                    // "reject" gives "rejected".
                    Toast.makeText(requireContext(), "Contact request " + action + "ed", Toast.LENGTH_SHORT).show();
                    inboxAdapter.removeRequest(request);
                    // Passes a copy because updateInboxUI clears contactRequests before adding.
                    // Passing the list itself would empty the inbox. The badge count then matches
                    // whatever contactRequests holds after removeRequest.
                    updateInboxUI(new ArrayList<>(contactRequests));
                } else {
                    Toast.makeText(requireContext(), "Failed to " + action + " request", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
                // Network failures get the same message as a rejected response.
                Toast.makeText(requireContext(), "Failed to " + action + " request", Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    private void startInboxUpdates() {
        try {
            // Start periodic inbox updates
            if (inboxUpdateHandler != null) {
                // The runnable reschedules itself only while the fragment is added and not being
                // removed. Once either check fails, or onDestroyView clears the handler's queue,
                // the loop ends.
                Runnable updateRunnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (isAdded() && !isRemoving() && inboxUpdateHandler != null) {
                                loadInbox();
                                // The delay is 30000 ms, so while the screen stays up the inbox is
                                // fetched about twice a minute.
                                inboxUpdateHandler.postDelayed(this, 30000); // Update every 30 seconds
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Error in inbox update runnable", e);
                        }
                    }
                };
                
                // post runs the first tick as soon as the main thread is free, rather than after
                // 30 seconds.
                inboxUpdateHandler.post(updateRunnable);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error starting inbox updates", e);
        }
    }
    
    private void showDeleteAccountDialog() {
        // The first dialog's positive button opens a second confirmation dialog.
        new AlertDialog.Builder(requireContext())
            .setTitle("⚠️ Delete Account")
            .setMessage("This action cannot be undone!\n\n" +
                       "Deleting your account will:\n" +
                       "• Remove all your messages and data\n" +
                       "• Delete your contact list\n" +
                       "• Remove you from all groups\n" +
                       "• Permanently delete your profile\n\n" +
                       "Are you absolutely sure you want to delete your account?")
            .setPositiveButton("Yes, Delete My Account", (dialog, which) -> {
                // Show second confirmation
                showFinalDeleteConfirmation();
            })
            .setNegativeButton("Cancel", null)
            .show();
    }
    
    private void showFinalDeleteConfirmation() {
        // The confirmation field is an anonymous EditText subclass whose instance initializer sets
        // the hint.
        new AlertDialog.Builder(requireContext())
            .setTitle("Final Confirmation")
            .setMessage("Type 'DELETE' to confirm account deletion:")
            .setView(new EditText(requireContext()) {
                {
                    setHint("Type DELETE here");
                }
            })
            .setPositiveButton("Delete Account", (dialog, which) -> {
                // Account deletion is not implemented yet
                Toast.makeText(requireContext(), "Account deletion functionality will be implemented", Toast.LENGTH_LONG).show();
            })
            .setNegativeButton("Cancel", null)
            .show();
    }
    
    private void applyTheme(View view) {
        // The whole method sits in a try block, so a theming error is only logged and
        // onViewCreated goes on to start the data loads.
        try {
            // Apply theme to main view
            ThemeManager.applyThemeToView(requireContext(), view);
            
            // Apply theme to buttons
            if (updateProfileButton != null) {
                ThemeManager.applyThemeToButton(requireContext(), updateProfileButton);
            }
            
            if (changePasswordButton != null) {
                ThemeManager.applyThemeToButton(requireContext(), changePasswordButton);
            }
            
            if (logoutButton != null) {
                ThemeManager.applyThemeToButton(requireContext(), logoutButton);
            }
            
            if (adminManagementButton != null) {
                ThemeManager.applyThemeToButton(requireContext(), adminManagementButton);
            }
            
            if (deleteAccountButton != null) {
                ThemeManager.applyThemeToButton(requireContext(), deleteAccountButton);
            }
            
            // Apply theme to health components
            if (refreshHealthButton != null) {
                ThemeManager.applyThemeToButton(requireContext(), refreshHealthButton);
            }
            
            if (testProtocolsButton != null) {
                ThemeManager.applyThemeToButton(requireContext(), testProtocolsButton);
            }
            
            // Apply Tron Blue enforcement - black text only on blue containers
            applyTronThemeToProfile(view);
            
            // Reached only if every call above, including the TRON pass, returned without
            // throwing.
            Log.d(TAG, "Theme applied successfully");
        } catch (Exception e) {
            Log.e(TAG, "Failed to apply theme", e);
        }
    }
    
    // ==================== HEALTH-RELATED METHODS ====================
    
    /**
     * Sends the local whisper settings to the server, then shows the returned health
     */
    private void loadClientHealth() {
        // onViewCreated calls this before the asynchronous profile load has set currentUser. On
        // first display it therefore returns here, and health loads again once the profile arrives.
        if (currentUser == null) {
            // loadUserProfile calls this again once the user is known, so skipping here loses
            // nothing.
            Log.w(TAG, "Cannot load client health - user not loaded");
            return;
        }
        
        // Unlike the profile load, this gives no toast; a missing token or service only logs.
        String token = TokenManager.getToken(requireContext());
        if (token == null || apiService == null) {
            Log.e(TAG, "Cannot load client health - no token or API service");
            return;
        }
        
        Log.d(TAG, "Loading client health for user: " + currentUser.getId());
        
        // Get current settings from SharedPreferences
        SharedPreferences prefs = requireContext().getSharedPreferences("TelneLor", 
            Context.MODE_PRIVATE);
        
        // Each flag is read with a default of false, so a flag never saved is sent as off.
        // runSecurityTest reads the same four keys for its local score.
        Map<String, Object> whisperSettings = new HashMap<>();
        whisperSettings.put("whisper_signal_enabled", prefs.getBoolean("whisper_signal_enabled", false));
        whisperSettings.put("whisper_rsa_enabled", prefs.getBoolean("whisper_rsa_enabled", false));
        whisperSettings.put("whisper_ephemeral_messages_enabled", prefs.getBoolean("whisper_ephemeral_messages_enabled", false));
        whisperSettings.put("whisper_metadata_protection_enabled", prefs.getBoolean("whisper_metadata_protection_enabled", false));
        
        // Update settings first, then get updated health
        Call<ApiResponse<Map<String, Object>>> updateCall = apiService.updateClientHealth(
            "Bearer " + token, whisperSettings);
        
        // The server stores the flags and returns the health it computes from them. Any unusable
        // reply falls back to the plain GET endpoint.
        updateCall.enqueue(new Callback<ApiResponse<Map<String, Object>>>() {
            @Override
            public void onResponse(Call<ApiResponse<Map<String, Object>>> call, Response<ApiResponse<Map<String, Object>>> response) {
                // A reply counts only with a 2xx code, a body and non-null data. Anything else
                // counts as a failure.
                if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                    try {
                        Map<String, Object> healthData;
                        healthData = response.body().getData();
                        Log.d(TAG, "Client health updated and loaded successfully");
                        updateClientHealthUI(healthData);
                    } catch (Exception e) {
                        Log.e(TAG, "Error processing client health data", e);
                    }
                } else {
                    Log.e(TAG, "Failed to update client health - Response: " + response.code());
                    // Fallback to traditional health endpoint
                    loadClientHealthFallback();
                }
            }
            
            @Override
            public void onFailure(Call<ApiResponse<Map<String, Object>>> call, Throwable t) {
                Log.e(TAG, "Network error updating client health: " + t.getMessage(), t);
                // Fallback to traditional health endpoint
                loadClientHealthFallback();
            }
        });
    }
    
    /**
     * Fallback: Load health using traditional endpoint if the settings sync fails
     */
    private void loadClientHealthFallback() {
        // The fallback's own failures are only logged, so the card keeps whatever it last showed.
        String token = TokenManager.getToken(requireContext());
        if (token == null || apiService == null) {
            return;
        }
        
        Call<ApiResponse<Map<String, Object>>> call = apiService.getClientHealth("Bearer " + token);
        call.enqueue(new Callback<ApiResponse<Map<String, Object>>>() {
            @Override
            public void onResponse(Call<ApiResponse<Map<String, Object>>> call, Response<ApiResponse<Map<String, Object>>> response) {
                // Without usable data nothing is drawn and nothing is logged on this path.
                if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                    try {
                        Map<String, Object> healthData;
                        healthData = response.body().getData();
                        Log.d(TAG, "Client health loaded successfully (fallback)");
                        updateClientHealthUI(healthData);
                    } catch (Exception e) {
                        Log.e(TAG, "Error processing client health data (fallback)", e);
                    }
                }
            }
            
            @Override
            public void onFailure(Call<ApiResponse<Map<String, Object>>> call, Throwable t) {
                Log.e(TAG, "Network error loading client health (fallback): " + t.getMessage(), t);
            }
        });
    }
    
    /**
     * Update health card from either grade-based or score-based health data
     */
    private void updateClientHealthUI(Map<String, Object> healthData) {
        // Accepts two payload shapes. "grade" with "tier_info" drives the card from a letter
        // grade; otherwise "health_score" drives it from a number. Protocols and the timestamp are
        // read in both cases. Any bad cast or missing value throws into the catch at the end.
        try {
            // The grade shape is chosen only when both keys are present. A payload with "grade"
            // but no "tier_info" is read as score-based.
            if (healthData.containsKey("grade") && healthData.containsKey("tier_info")) {
                // Grade-based health data
                String grade = (String) healthData.get("grade");
                @SuppressWarnings("unchecked")
                Map<String, Object> tierInfo = (Map<String, Object>) healthData.get("tier_info");
                if (healthScoreTextView != null) {
                    healthScoreTextView.setText(grade);
                }
                // Colour and progress are set only when tier_info has a "name". Grade "B" gives
                // progress 75 and that grade's colour on both the text and the bar.
                if (healthLevelTextView != null && tierInfo.containsKey("name")) {
                    String tierName = (String) tierInfo.get("name");
                    healthLevelTextView.setText(tierName);
                    int color = getWhisperGradeColor(grade);
                    healthLevelTextView.setTextColor(color);
                    if (healthProgressBar != null) {
                        // getGradeProgress turns the letter into a bar value, because the grade
                        // shape carries no number.
                        int progress = getGradeProgress(grade);
                        healthProgressBar.setProgress(progress);
                        healthProgressBar.setProgressTintList(ColorStateList.valueOf(color));
                    }
                }
            } else if (healthData.containsKey("health_score")) {
                // Score-based health data
                int score = ((Number) healthData.get("health_score")).intValue();
                // The score is read through Number, so a JSON number parsed as a double, such as
                // 68.0, still becomes 68. The text then shows "68" and the bar is set to 68.
                if (healthScoreTextView != null) {
                    healthScoreTextView.setText(String.valueOf(score));
                }
                if (healthProgressBar != null) {
                    healthProgressBar.setProgress(score);
                }
                // The level label and colour come only from a nested map; a plain string in
                // "health_level" is skipped.
                if (healthData.containsKey("health_level") && healthData.get("health_level") instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> healthLevel = (Map<String, Object>) healthData.get("health_level");
                    if (healthLevel.containsKey("label") && healthLevelTextView != null) {
                        String label = (String) healthLevel.get("label");
                        healthLevelTextView.setText(label);
                        // "level" picks the colour through getHealthLevelColor, while "label" is
                        // the text shown.
                        String level = (String) healthLevel.get("level");
                        int color = getHealthLevelColor(level);
                        healthLevelTextView.setTextColor(color);
                        if (healthProgressBar != null) {
                            healthProgressBar.setProgressTintList(ColorStateList.valueOf(color));
                        }
                    }
                }
            }
            
            // Security protocols
            if (healthData.containsKey("protocols") && healthData.get("protocols") instanceof Map) {
                // The unchecked cast expects each protocol id to map to a map of fields;
                // updateSecurityProtocols reads those fields.
                @SuppressWarnings("unchecked")
                Map<String, Map<String, Object>> protocols = (Map<String, Map<String, Object>>) healthData.get("protocols");
                updateSecurityProtocols(protocols);
            }
            
            // Last updated timestamp
            if (healthData.containsKey("last_check") && healthLastUpdatedTextView != null) {
                // "last_check" wins when both timestamp keys exist.
                String lastUpdated = (String) healthData.get("last_check");
                healthLastUpdatedTextView.setText("Last updated: " + formatDateTime(lastUpdated));
            } else if (healthData.containsKey("last_updated") && healthLastUpdatedTextView != null) {
                String lastUpdated = (String) healthData.get("last_updated");
                healthLastUpdatedTextView.setText("Last updated: " + formatDateTime(lastUpdated));
            }
        } catch (Exception e) {
            Log.e(TAG, "Error updating client health UI", e);
        }
    }
    
    /**
     * Rebuilds the protocol list from a map of id to fields, in the map's iteration order. A
     * missing or non-numeric "points" throws into the catch, leaving only the entries built so far
     * and skipping the adapter refresh.
     */
    private void updateSecurityProtocols(Map<String, Map<String, Object>> protocols) {
        try {
            securityProtocols.clear();
            for (Map.Entry<String, Map<String, Object>> entry : protocols.entrySet()) {
                String protocolId = entry.getKey();
                Map<String, Object> protocolData = entry.getValue();
                
                SecurityProtocol protocol = new SecurityProtocol();
                protocol.setId(protocolId);
                protocol.setName((String) protocolData.get("name"));
                protocol.setDescription((String) protocolData.get("description"));
                protocol.setIcon((String) protocolData.get("icon"));
                // Going through Number accepts any numeric type the JSON converter produced, for
                // example 15.0 becomes 15.
                protocol.setPoints(((Number) protocolData.get("points")).intValue());
                protocol.setEnabled((Boolean) protocolData.get("enabled"));
                protocol.setStatus((String) protocolData.get("status"));
                securityProtocols.add(protocol);
            }
            
            if (protocolsAdapter != null) {
                protocolsAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error updating security protocols", e);
        }
    }
    
    /**
     * Maps the server's level string to a colour resource. Any string other than the first three
     * cases gets the "poor" colour.
     */
    private int getHealthLevelColor(String level) {
        switch (level) {
            case "excellent":
                return getResources().getColor(R.color.health_excellent, null);
            case "good":
                return getResources().getColor(R.color.health_good, null);
            case "fair":
                return getResources().getColor(R.color.health_fair, null);
            case "poor":
            default:
                return getResources().getColor(R.color.health_poor, null);
        }
    }
    
    /**
     * Any grade outside A+, A, B and C, for example "D", gets the same colour as "F".
     */
    private int getWhisperGradeColor(String grade) {
        switch (grade) {
            case "A+":
                return Color.parseColor("#6f42c1");
            case "A":
                return Color.parseColor("#28a745");
            case "B":
                return Color.parseColor("#17a2b8");
            case "C":
                return Color.parseColor("#ffc107");
            case "F":
            default:
                return Color.parseColor("#dc3545");
        }
    }
    
    /**
     * Grades map to bar values: A+ 100, A 90, B 75, C 50. Anything else, such as "D", gives 20.
     */
    private int getGradeProgress(String grade) {
        switch (grade) {
            case "A+":
                return 100;
            case "A":
                return 90;
            case "B":
                return 75;
            case "C":
                return 50;
            case "F":
            default:
                return 20;
        }
    }
    
    /**
     * Reformats a "yyyy-MM-dd HH:mm:ss" string into month-name form in the default locale. Text
     * that does not parse is returned unchanged.
     */
    private String formatDateTime(String dateTime) {
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat outputFormat = new SimpleDateFormat("MMM d, yyyy HH:mm");
            // SimpleDateFormat.parse reads from the start of the string, so trailing text after
            // the seconds is ignored rather than rejected.
            Date date = inputFormat.parse(dateTime);
            return outputFormat.format(date);
        } catch (Exception e) {
            // Show the raw value if it can't be parsed
            return dateTime;
        }
    }
    
    /**
     * The test-protocols button reaches the same check that onViewCreated runs silently, but with
     * the progress and results dialogs.
     */
    private void testProtocols() {
        // Trigger comprehensive security test
        runSecurityTest(true); // true means show dialog with results
    }
    
    /**
     * Run comprehensive security test and update health card
     * @param showDialog If true, shows dialog with detailed results
     */
    public void runSecurityTest(boolean showDialog) {
        // Returns at once when the fragment is detached; the preferences are read through this
        // context.
        Context context = getContext();
        if (context == null) return;
        
        // Get saved security settings from SharedPreferences
        SharedPreferences prefs = context.getSharedPreferences("TelneLor", Context.MODE_PRIVATE);
        
        // The toast and the modal progress dialog appear only for the user-started test, not for
        // the background run from onViewCreated.
        if (showDialog) {
            Toast.makeText(context, "Testing security protocols...", Toast.LENGTH_SHORT).show();
        }
        
        // Create a simple progress dialog for better UX
        final ProgressDialog progressDialog;
        if (showDialog) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Security Test");
            progressDialog.setMessage("Testing HTTPS connection to radio-server.example...");
            // The progress dialog cannot be cancelled, so it closes only through
            // showSecurityTestResult.
            progressDialog.setCancelable(false);
            progressDialog.show();
        } else {
            progressDialog = null;
        }
        
        // The test needs to run asynchronously
        new Thread(() -> {
            // The probe runs on its own thread because Android rejects network I/O on the main
            // thread.
            int finalScore = 0;
            StringBuilder finalResults = new StringBuilder();
            boolean finalHttpsWorking = false;
            
            // Test HTTPS connection to our actual API
            String testUrl = "https://radio-server.example/backend/api/ping.php";
            
            try {
                URL url = new URL(testUrl);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // Connect and read each have a 10-second limit, so an unreachable host fails in
                // about 10 seconds rather than hanging.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                
                int responseCode = conn.getResponseCode();
                // The cipher suite is available only after the handshake, which getResponseCode
                // above has already forced.
                String cipherSuite = conn.getCipherSuite();
                
                // Any HTTP status counts as a working HTTPS link, even 500, because a status could
                // only arrive over a completed TLS connection. It adds 25 points.
                if (responseCode > 0) {
                    finalHttpsWorking = true;
                    finalScore += 25; // HTTPS base score
                    finalResults.append("✅ HTTPS Connection: SUCCESS\n");
                    finalResults.append("   Cipher: ").append(cipherSuite != null ? cipherSuite : "Unknown").append("\n");
                    finalResults.append("   TLS: Encrypted connection established\n\n");
                } else {
                    finalResults.append("❌ HTTPS Connection: FAILED\n\n");
                }
                
                conn.disconnect();
            } catch (SSLException e) {
                // An SSLException is listed before the general catch, so handshake failures are
                // reported separately. Both leave finalHttpsWorking false.
                finalResults.append("❌ HTTPS Connection: SSL/TLS FAILED\n");
                finalResults.append("   Error: ").append(e.getMessage()).append("\n\n");
            } catch (Exception e) {
                finalResults.append("❌ HTTPS Connection: FAILED\n");
                finalResults.append("   Error: ").append(e.getMessage()).append("\n\n");
            }
            
            // Check if Whisper protocols are enabled
            boolean rsaEnabled = prefs.getBoolean("whisper_rsa_enabled", false);
            // Same keys and false defaults as loadClientHealth, so the local score and the server
            // sync read the same flags.
            boolean signalEnabled = prefs.getBoolean("whisper_signal_enabled", false);
            boolean metadataEnabled = prefs.getBoolean("whisper_metadata_protection_enabled", false);
            boolean ephemeralEnabled = prefs.getBoolean("whisper_ephemeral_messages_enabled", false);
            
            finalResults.append("🔐 SECURITY PROTOCOLS STATUS:\n\n");
            
            // Calculate score and build results for each protocol
            if (rsaEnabled) {
                // The points add up to 100: HTTPS 25, RSA 20, Signal 25, metadata protection 15,
                // ephemeral messages 15.
                finalScore += 20;
                finalResults.append("✅ RSA 2048-bit Encryption: ENABLED\n");
                finalResults.append("   Status: Active and protecting messages\n\n");
            } else {
                finalResults.append("⚪ RSA 2048-bit Encryption: DISABLED\n");
                finalResults.append("   Enable in Security Settings for enhanced protection\n\n");
            }
            
            if (signalEnabled) {
                finalScore += 25;
                finalResults.append("✅ Signal Protocol: ENABLED\n");
                finalResults.append("   Status: End-to-end encryption active\n\n");
            } else {
                finalResults.append("⚪ Signal Protocol: DISABLED\n");
                finalResults.append("   Enable in Security Settings for E2E encryption\n\n");
            }
            
            if (metadataEnabled) {
                finalScore += 15;
                finalResults.append("✅ Metadata Protection: ENABLED\n");
                finalResults.append("   Status: Message timing patterns hidden\n\n");
            } else {
                finalResults.append("⚪ Metadata Protection: DISABLED\n");
                finalResults.append("   Enable to hide message timing patterns\n\n");
            }
            
            if (ephemeralEnabled) {
                finalScore += 15;
                finalResults.append("✅ Ephemeral Messages: ENABLED\n");
                finalResults.append("   Status: Messages auto-delete after playback\n\n");
            } else {
                finalResults.append("⚪ Ephemeral Messages: DISABLED\n");
                finalResults.append("   Enable for auto-delete after playback\n\n");
            }
            
            // Determine security level
            String finalSecurityLevel;
            // Counts enabled protocols regardless of their points. The level depends on this count
            // and on whether RSA or Signal is among them.
            int enabledCount = (rsaEnabled ? 1 : 0) + (signalEnabled ? 1 : 0) + 
                              (metadataEnabled ? 1 : 0) + (ephemeralEnabled ? 1 : 0);
            
            // Prepend the summary header to the results
            if (finalHttpsWorking) {
                // With HTTPS up and all four flags on, the score is 100 and the level is max
                // security.
                if (enabledCount == 4) {
                    // All protocols enabled = MAX SECURITY
                    finalSecurityLevel = "🛡️ MAX SECURITY MODE";
                    // insert at 0 puts the summary header above the per-protocol lines that were
                    // appended earlier.
                    finalResults.insert(0, "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n  \ud83d\udee1\ufe0f MAX SECURITY MODE\n  Score: "
                        + finalScore
                        + "/100\n\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n\nAll security protocols are enabled!\nYour communications have maximum protection.\n\n");
                } else if (enabledCount >= 2 && (signalEnabled || rsaEnabled)) {
                    // At least 2 protocols including encryption
                    finalSecurityLevel = "🔒 SECURE ENCRYPTION";
                    // Needs two or more flags including RSA or Signal. RSA plus metadata gives 25
                    // + 20 + 15 = 60 and this level. Metadata plus ephemeral also has two flags
                    // but no RSA or Signal, so it scores 55 and falls to the normal level.
                    finalResults.insert(0, "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n  \ud83d\udd12 SECURE ENCRYPTION\n  Score: "
                        + finalScore
                        + "/100\n\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n\nEnhanced security protocols active.\nEnable remaining protocols for max security.\n\n");
                } else {
                    // HTTPS without enough Whisper protocols
                    finalSecurityLevel = "🔓 NORMAL ENCRYPTED";
                    finalResults.insert(0, "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n  \ud83d\udd13 NORMAL ENCRYPTED\n  Score: "
                        + finalScore
                        + "/100\n\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n\nBasic HTTPS encryption is active.\nEnable Whisper protocols for enhanced security.\n\n");
                }
            } else {
                // HTTPS failed
                finalSecurityLevel = "⚠️ CONNECTION FAILED";
                finalResults.insert(0, "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n  \u26a0\ufe0f CONNECTION FAILED\n  Score: 0/100\n\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n\nUnable to establish secure connection.\nCheck your network and try again.\n\n");
                // A failed connection zeroes the score even when flags are on. All four flags with
                // no HTTPS would have been 75 and become 0, matching the 0/100 in the header.
                finalScore = 0;
            }
            
            // Capture final values for use in UI thread
            final int finalScoreValue = finalScore;
            final String finalSecurityLevelValue = finalSecurityLevel;
            // Copied into finals because the values are handed to code running on another thread.
            final String finalResultsValue = finalResults.toString();
            
            // Update UI on main thread
            Activity activity = getActivity();
            // Results are dropped without drawing when the host activity is gone or finishing. The
            // progress dialog then never gets dismissed by this path.
            if (activity != null && !activity.isFinishing()) {
                // this is the fragment here, since a lambda has no this of its own. The runnable
                // receives the fragment and every computed value, and runOnUiThread makes it run
                // on the main thread.
                activity.runOnUiThread(new SecurityTestResultRunnable(this, progressDialog, finalScoreValue,
                    finalSecurityLevelValue, prefs, showDialog, finalResultsValue));
            }
        }).start();
    }

    /**
     * Shows a finished security test on the main thread: health card, last-tested time and, when
     * asked, the results dialog.
     */
    void showSecurityTestResult(ProgressDialog progressDialog,
            int finalScoreValue, String finalSecurityLevelValue, SharedPreferences prefs, boolean showDialog,
            String finalResultsValue) {
        // Dismiss progress dialog
        if (progressDialog != null) {
            // dismiss can throw if the dialog's window is already gone, and such a failure must
            // not stop the card update below.
            try {
                // Called on the main thread through runOnUiThread, so the view updates and dialogs
                // here are allowed.
                progressDialog.dismiss();
            } catch (Exception e) {
                // Ignore dismiss failures
            }
        }

        // Update health display with score and level
        updateHealthDisplay(finalScoreValue, finalSecurityLevelValue);

        // Update last tested time
        prefs.edit().putLong("last_security_test", System.currentTimeMillis()).apply();

        // Show detailed results if requested
        if (showDialog && isAdded() && getContext() != null) {
            // The results dialog needs an attached fragment. The card update and the saved test
            // time above happen either way.
            try {
                new androidx.appcompat.app.AlertDialog.Builder(getContext())
                    .setTitle("🔒 Security Test Results")
                    .setMessage(finalResultsValue)
                    .setPositiveButton("OK", null)
                    .setNeutralButton("Security Settings", (dialog, which) -> {
                        // Open security settings
                        if (isAdded() && getContext() != null) {
                            // The neutral button opens the security settings; the flags changed
                            // there are read by the next test or health sync.
                            Intent intent = new Intent(getContext(), 
                                SecuritySettingsActivity.class);
                            startActivity(intent);
                        }
                    })
                    .show();
            } catch (Exception e) {
                Log.e(TAG, "Error showing security test results dialog", e);
            }
        }
    }
    
    /**
     * Update health display UI with score and level
     */
    private void updateHealthDisplay(int score, String securityLevel) {
        // Hide the large health score card
        if (healthScoreTextView != null) {
            // The local test does not show the big number; only the level text and the bar carry
            // it. A later server health response sets text on the hidden view but does not make it
            // visible again.
            healthScoreTextView.setVisibility(View.GONE);
        }
        
        // Update health level card with concise status
        if (healthLevelTextView != null) {
            String levelText;
            // The level is matched by substring, so the emoji prefix does not matter. "🔒 SECURE
            // ENCRYPTION" shows "SECURE", and "⚠️ CONNECTION FAILED" matches none of the three and
            // shows "ERROR".
            if (securityLevel.contains("MAX SECURITY")) {
                levelText = "MAX SECURITY";
                healthLevelTextView.setTextColor(Color.parseColor("#4CAF50"));
            } else if (securityLevel.contains("SECURE ENCRYPTION")) {
                levelText = "SECURE";
                healthLevelTextView.setTextColor(Color.parseColor("#2196F3"));
            } else if (securityLevel.contains("NORMAL ENCRYPTED")) {
                levelText = "NORMAL";
                healthLevelTextView.setTextColor(Color.parseColor("#FF9800"));
            } else {
                levelText = "ERROR";
                healthLevelTextView.setTextColor(Color.parseColor("#F44336"));
            }
            healthLevelTextView.setText(levelText);
        }
        
        // Update progress bar
        if (healthProgressBar != null) {
            // The score is already on a 0–100 scale, for example 60, so it is set directly.
            healthProgressBar.setProgress(score);
        }
        
        // Update timestamp with day of month and time
        if (healthLastUpdatedTextView != null) {
            // Stamps the time the result was drawn, not a server time, using the device's default
            // locale.
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, HH:mm", Locale.getDefault());
            healthLastUpdatedTextView.setText("Last updated: " + sdf.format(new Date()));
        }
    }
    
    /**
     * Show detailed security test results
     */
    private void showSecurityTestResults(SecurityTestResponse response) {
        try {
            // Converts the results object to JSON and back into a JsonObject, so its nested fields
            // can be read by name whatever Java type getResults returns.
            Gson gson = new Gson();
            String resultsJson = gson.toJson(response.getResults());
            JsonObject resultsObj = gson.fromJson(resultsJson, JsonObject.class);
            
            StringBuilder resultsText = new StringBuilder();
            resultsText.append("🔒 COMPREHENSIVE SECURITY TEST RESULTS\n\n");
            resultsText.append("Tested on: ").append(response.getTimestamp()).append("\n\n");
            
            // Only these three keys are shown, in this order; other keys in the results are
            // ignored.
            String[] testTypes = {"whisper_mode", "rsa_encryption", "signal_protocol"};
            for (String testType : testTypes) {
                if (resultsObj.has(testType)) {
                    JsonObject testResult = resultsObj.getAsJsonObject(testType);
                    // "test_name" is required. If it is missing, get returns null, the next call
                    // throws, and the catch shows an error toast instead of the dialog.
                    String testName = testResult.get("test_name").getAsString();
                    double overallScore = testResult.has("overall_score") ? testResult.get("overall_score").getAsDouble() : 0.0;
                    String securityLevel = testResult.has("security_level") ? testResult.get("security_level").getAsString() : "Unknown";
                    
                    resultsText.append("═══ ").append(testName).append(" ═══\n");
                    // One decimal place, so an overall score of 92.34 shows as "92.3%".
                    resultsText.append("Overall Score: ").append(String.format("%.1f%%", overallScore)).append("\n");
                    resultsText.append("Security Level: ").append(securityLevel).append("\n");
                    
                    if (testResult.has("tests")) {
                        JsonArray tests = testResult.getAsJsonArray("tests");
                        for (int j = 0; j < tests.size(); j++) {
                            JsonObject test = tests.get(j).getAsJsonObject();
                            String name = test.get("name").getAsString();
                            String status = test.get("status").getAsString();
                            String message = test.has("message") ? test.get("message").getAsString() : "";
                            
                            // "passed", "warning" and "failed" get their own icons; any other
                            // status gets the pause icon.
                            String statusIcon = status.equals("passed") ? "✅" : 
                                              status.equals("warning") ? "⚠️" : 
                                              status.equals("failed") ? "❌" : "⏸️";
                            
                            resultsText.append("  ").append(statusIcon).append(" ").append(name);
                            if (!message.isEmpty()) {
                                resultsText.append(": ").append(message);
                            }
                            resultsText.append("\n");
                        }
                    }
                    
                    resultsText.append("\n");
                }
            }
            
            new androidx.appcompat.app.AlertDialog.Builder(requireContext())
                .setTitle("🔒 Security Test Results")
                .setMessage(resultsText.toString())
                .setPositiveButton("OK", null)
                .setNeutralButton("Export Results", (dialog, which) -> {
                    // Export results functionality
                    Toast.makeText(requireContext(), "Results exported", Toast.LENGTH_SHORT).show();
                })
                .show();
                
        } catch (Exception e) {
            Log.e(TAG, "Error parsing security test results", e);
            Toast.makeText(requireContext(), "Error displaying results: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * The id comes from the keys of the server's protocols map, as set in updateSecurityProtocols.
     */
    private void handleProtocolManage(SecurityProtocol protocol) {
        // Handle protocol management/configuration
        switch (protocol.getId()) {
            // Dispatch is by protocol id as sent in the server's protocols map. Only tor_network
            // has its own dialog; the others are switched in SecuritySettingsActivity.
            case "tor_network":
                showTorConnectionInfo();
                break;
            default:
                startActivity(new Intent(requireContext(), SecuritySettingsActivity.class));
                break;
        }
    }
    
    private void showTorConnectionInfo() {
        // The Tor status endpoint takes the user id as well as the token, so it cannot run before
        // the profile has loaded.
        if (currentUser == null) {
            Toast.makeText(requireContext(), "User not loaded", Toast.LENGTH_SHORT).show();
            return;
        }
        
        String token = TokenManager.getToken(requireContext());
        if (token == null || apiService == null) {
            Toast.makeText(requireContext(), "Please log in again", Toast.LENGTH_SHORT).show();
            return;
        }
        
        Toast.makeText(requireContext(), "Loading Tor connection info...", Toast.LENGTH_SHORT).show();
        
        // The dialog opens only after this request returns. A failure shows a toast, and the logs
        // record the status code and any server message.
        Call<ApiResponse<Map<String, Object>>> call = apiService.getTorStatus("Bearer " + token, currentUser.getId());
        call.enqueue(new Callback<ApiResponse<Map<String, Object>>>() {
            @Override
            public void onResponse(Call<ApiResponse<Map<String, Object>>> call, Response<ApiResponse<Map<String, Object>>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                    Map<String, Object> torStatus = response.body().getData();
                    displayTorConnectionDialog(torStatus);
                } else {
                    String message = "Failed to get Tor connection info";
                    Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
                    Log.e(TAG, "Tor status response code: " + response.code());
                    if (response.body() != null && response.body().getMessage() != null) {
                        Log.e(TAG, "Tor status error: " + response.body().getMessage());
                    }
                }
            }
            
            @Override
            public void onFailure(Call<ApiResponse<Map<String, Object>>> call, Throwable t) {
                String message = "Network error: " + t.getMessage();
                Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
                Log.e(TAG, "Tor status network error", t);
            }
        });
    }
    
    private void displayTorConnectionDialog(Map<String, Object> torStatus) {
        // Builds a text report from optional sections: status, test results, connection info, exit
        // node and recommendations. An absent key skips its section; a value of the wrong type
        // throws into the catch and shows an error toast.
        try {
            StringBuilder info = new StringBuilder();
            
            // Basic status
            boolean success = (Boolean) torStatus.getOrDefault("success", false);
            // getOrDefault supplies false only when the "success" key is absent.
            info.append("Status: ").append(success ? "✅ Connected" : "❌ Disconnected").append("\n\n");
            
            // Tor test results
            if (torStatus.containsKey("tor_test_results")) {
                @SuppressWarnings("unchecked")
                Map<String, Object> testResults = (Map<String, Object>) torStatus.get("tor_test_results");
                if (testResults != null) {
                    // Test results have their own "success" flag, which can disagree with the
                    // top-level status shown above.
                    boolean testSuccess = (Boolean) testResults.getOrDefault("success", false);
                    info.append("Network Test: ").append(testSuccess ? "✅ Pass" : "❌ Fail").append("\n");
                    
                    if (testResults.containsKey("message")) {
                        info.append("Test Message: ").append(testResults.get("message")).append("\n");
                    }
                    
                    // Details
                    if (testResults.containsKey("details")) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> details = (Map<String, Object>) testResults.get("details");
                        if (details != null) {
                            if (details.containsKey("tor_enabled_in_app")) {
                                boolean appEnabled = (Boolean) details.getOrDefault("tor_enabled_in_app", false);
                                info.append("App Setting: ").append(appEnabled ? "✅ Enabled" : "❌ Disabled").append("\n");
                            }
                            
                            if (details.containsKey("tor_detected")) {
                                boolean torDetected = (Boolean) details.getOrDefault("tor_detected", false);
                                info.append("Tor Routing: ").append(torDetected ? "✅ Active" : "⚠️ Not Detected").append("\n");
                            }
                        }
                    }
                }
                info.append("\n");
            }
            
            // Connection info
            if (torStatus.containsKey("connection_info")) {
                @SuppressWarnings("unchecked")
                Map<String, Object> connectionInfo = (Map<String, Object>) torStatus.get("connection_info");
                if (connectionInfo != null) {
                    info.append("Connection Details:\n");
                    if (connectionInfo.containsKey("client_ip")) {
                        info.append("• IP: ").append(connectionInfo.get("client_ip")).append("\n");
                    }
                    if (connectionInfo.containsKey("connection_time")) {
                        info.append("• Connected: ").append(connectionInfo.get("connection_time")).append("\n");
                    }
                }
                info.append("\n");
            }
            
            // Exit node check
            if (torStatus.containsKey("exit_node_check")) {
                @SuppressWarnings("unchecked")
                Map<String, Object> exitNodeCheck = (Map<String, Object>) torStatus.get("exit_node_check");
                if (exitNodeCheck != null) {
                    boolean isTorExit = (Boolean) exitNodeCheck.getOrDefault("is_tor_exit", false);
                    // confidence is read through Number, so 87.0 from JSON is shown as "87%
                    // confidence".
                    int confidence = ((Number) exitNodeCheck.getOrDefault("confidence", 0)).intValue();
                    info.append("Exit Node: ");
                    if (isTorExit) {
                        info.append("✅ Detected (").append(confidence).append("% confidence)");
                    } else {
                        info.append("⚠️ Not detected in known exit nodes");
                    }
                    info.append("\n\n");
                }
            }
            
            // Recommendations
            if (torStatus.containsKey("recommendations")) {
                @SuppressWarnings("unchecked")
                List<String> recommendations = (List<String>) torStatus.get("recommendations");
                if (recommendations != null && !recommendations.isEmpty()) {
                    info.append("Recommendations:\n");
                    for (String rec : recommendations) {
                        info.append("• ").append(rec).append("\n");
                    }
                }
            }
            
            // The Refresh button runs showTorConnectionInfo again, which fetches fresh data and
            // opens a new dialog.
            new AlertDialog.Builder(requireContext())
                .setTitle("🌐 Tor Network Status")
                .setMessage(info.toString())
                .setPositiveButton("OK", null)
                .setNeutralButton("Refresh", (dialog, which) -> showTorConnectionInfo())
                .show();
                
        } catch (Exception e) {
            Log.e(TAG, "Error displaying Tor connection info", e);
            Toast.makeText(requireContext(), "Error displaying Tor info", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Clearing the handler's queue here stops the inbox loop before the views it updates are
     * destroyed. The runnable's own isAdded check covers a tick already running.
     */
    @Override
    public void onDestroyView() {
        if (inboxUpdateHandler != null) {
            inboxUpdateHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroyView();
    }
    
    @Override
    public void onDestroy() {
        // Clears the same handler again. When the view was destroyed first the queue is already
        // empty, and removing from an empty queue does nothing.
        super.onDestroy();
        
        // Clean up
        if (inboxUpdateHandler != null) {
            inboxUpdateHandler.removeCallbacksAndMessages(null);
        }
    }
    
    /**
     * Apply TRON theme to Profile Fragment
     * Requirements: Black text only on blue containers, blue text elsewhere
     */
    private void applyTronThemeToProfile(View rootView) {
        // Runs only under the TRON theme and otherwise leaves the colours from applyTheme
        // unchanged.
        try {
            ThemeManager.Theme currentTheme = ThemeManager.getTheme(requireContext());
            // Order matters. The first pass colours TextViews nested deeper inside cards with the
            // accent colour too, since it skips only direct children of cards. The card pass that
            // follows resets all text inside cards to the primary text colour.
            if (currentTheme == ThemeManager.Theme.TRON) {
                // Apply blue text to TextViews outside card containers
                applyTronBlueToTextViews(rootView);
                
                // Apply blue background and black text to all blue container elements
                applyTronBlueToCardContainers(rootView);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to apply Tron theme to profile", e);
        }
    }
    
    /**
     * Recursively apply blue text to TextViews that are not direct children of card containers
     */
    private void applyTronBlueToTextViews(View view) {
        // Buttons and EditTexts are TextView subclasses, so they take the accent text colour as
        // well.
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            
            // Skip TextViews whose direct parent is a card container
            if (view.getParent() instanceof CardView || 
                view.getParent() instanceof MaterialCardView) {
                return;
            }
            
            // The accent colour is fetched from ThemeManager for each TextView visited.
            textView.setTextColor(ThemeManager.getAccentColor(requireContext()));
        } else if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                applyTronBlueToTextViews(viewGroup.getChildAt(i));
            }
        }
    }
    
    /**
     * Recursively apply blue backgrounds and black text to card containers
     */
    private void applyTronBlueToCardContainers(View view) {
        // Recursion stops at a card. The card gets the accent background and its text is
        // recoloured, but cards nested inside it get no background of their own.
        if (view instanceof CardView) {
            CardView cardView = (CardView) view;
            // The card background takes the same accent colour as text outside cards.
            cardView.setCardBackgroundColor(ThemeManager.getAccentColor(requireContext()));
            
            // Make all text in this card black
            applyBlackTextToCard(cardView);
        } else if (view instanceof MaterialCardView) {
            MaterialCardView materialCardView = (MaterialCardView) view;
            materialCardView.setCardBackgroundColor(ThemeManager.getAccentColor(requireContext()));
            
            // Make all text in this card black
            applyBlackTextToCard(materialCardView);
        } else if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                applyTronBlueToCardContainers(viewGroup.getChildAt(i));
            }
        }
    }
    
    /**
     * Apply black text to all text elements within a card container
     */
    private void applyBlackTextToCard(ViewGroup cardView) {
        // Walks every descendant of the card. TextViews get the primary text colour and ViewGroups
        // are searched in depth-first order.
        for (int i = 0; i < cardView.getChildCount(); i++) {
            View child = cardView.getChildAt(i);
            if (child instanceof TextView) {
                TextView textView = (TextView) child;
                textView.setTextColor(ThemeManager.getTextPrimaryColor(child.getContext()));
            } else if (child instanceof ViewGroup) {
                applyBlackTextToViewGroup((ViewGroup) child);
            }
        }
    }
    
    /**
     * Recursively apply black text to all TextViews within a ViewGroup
     */
    private void applyBlackTextToViewGroup(ViewGroup viewGroup) {
        // Same walk as applyBlackTextToCard but for any nested group, so text at any depth inside
        // a card is reached.
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof TextView) {
                TextView textView = (TextView) child;
                textView.setTextColor(ThemeManager.getTextPrimaryColor(child.getContext()));
            } else if (child instanceof ViewGroup) {
                applyBlackTextToViewGroup((ViewGroup) child);
            }
        }
    }
    
    // ==================== GROUP MANAGEMENT METHODS ====================
    
    /**
     * Setup group management event listeners
     */
    private void setupGroupManagementListeners() {
        // Groups adapter listeners are set up in the adapter initialization; the header's Manage
        // Groups button opens the screen of the groups this user owns
        requireView().findViewById(R.id.manageGroupsButton).setOnClickListener(v ->
            startActivity(new Intent(requireActivity(), com.telnelor.activities.ProfileAdvancedGroupManagementActivity.class)));
    }
    
    /**
     * Load user's groups
     */
    private void loadUserGroups() {
        // Returns silently without a service or token, leaving the group list and its empty state
        // as they were.
        if (apiService == null) return;
        
        String token = TokenManager.getToken(requireContext());
        if (token == null) return;
        
        // Despite the method name, this call is run with enqueue, so it is asynchronous like the
        // others.
        Call<ApiResponse<List<Group>>> call = apiService.getUserGroupsSync("Bearer " + token);
        call.enqueue(new Callback<ApiResponse<List<Group>>>() {
            @Override
            public void onResponse(Call<ApiResponse<List<Group>>> call, Response<ApiResponse<List<Group>>> response) {
                // Needs the body's own success flag as well as a 2xx code. Either one failing only
                // logs.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    List<Group> groups = response.body().getData();
                    
                    // Null data leaves the list, count and visibility unchanged, while an empty
                    // list switches to the empty state.
                    if (groups != null) {
                        userGroups.clear();
                        userGroups.addAll(groups);
                        userGroupsAdapter.notifyDataSetChanged();
                        
                        // Update UI
                        if (groupsCountTextView != null) {
                            // Three groups show "My Groups (3)".
                            groupsCountTextView.setText(String.format("My Groups (%d)", groups.size()));
                        }
                        
                        // Show/hide empty state
                        if (groupsEmptyTextView != null && userGroupsRecyclerView != null) {
                            // Visibility changes only when both views exist. Otherwise just the
                            // list and the count are updated.
                            if (groups.isEmpty()) {
                                groupsEmptyTextView.setVisibility(View.VISIBLE);
                                userGroupsRecyclerView.setVisibility(View.GONE);
                            } else {
                                groupsEmptyTextView.setVisibility(View.GONE);
                                userGroupsRecyclerView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } else {
                    Log.e(TAG, "Failed to load user groups");
                }
            }
            
            @Override
            public void onFailure(Call<ApiResponse<List<Group>>> call, Throwable t) {
                Log.e(TAG, "Error loading user groups: " + t.getMessage());
            }
        });
    }
    
    /**
     * Open group board
     */
    private void openGroupBoard(Group group) {
        // The toast always shows, but navigation happens only when the host activity is a
        // MainActivity; under any other host the click does nothing more.
        Toast.makeText(requireContext(), "Opening board for: " + group.getName(), Toast.LENGTH_SHORT).show();
        
        // Navigate to MainActivity and switch to board tab
        if (getActivity() instanceof MainActivity) {
            // The current group is set before navigateToBoard is called, so it is already set when
            // the board section is opened.
            MainActivity mainActivity = (MainActivity) getActivity();
            
            // Set the current group
            mainActivity.setCurrentGroup(group);
            
            // Navigate to board section
            mainActivity.navigateToBoard();
        }
    }
}
