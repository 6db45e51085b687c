/*
 * Lists the groups returned by getMyGroups, or only one of them when a group_id extra is given,
 * and lets the user switch each group's "chat", "poll" and "voice" features on and off. Toggling a
 * switch builds a full copy of that group's feature map with one key changed, and sends it through
 * updateGroupFeatures. On success, the map the server returns is stored back into the same Group
 * object the adapter holds, and the rows are rebound. On failure the stored map is untouched, so
 * rebinding puts the switches back to their previous state. A single lazily created progress
 * dialog covers both the load and each update.
 */
package com.telnelor.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.telnelor.R;
import com.telnelor.models.ApiResponse;
import com.telnelor.models.Group;
import com.telnelor.network.ApiClient;
import com.telnelor.network.ApiService;
import com.telnelor.utils.TokenManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GroupManagementActivity extends AppCompatActivity {
    
    private static final String TAG = "GroupManagement";
    
    private RecyclerView recyclerView;
    private TextView emptyView;
    private GroupManagementAdapter adapter;
    /**
     * Created on first use in showProgress and reused afterwards; it is not cancelable, so the
     * user waits for each call to finish.
     */
    private ProgressDialog progressDialog;
    private ApiService apiService;
    
    // Intent data for specific group management
    private int specificGroupId = -1;
    private String specificGroupName = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_management);
        
        // Get intent data if managing specific group
        Intent intent = getIntent();
        // Only read when the extra is present; otherwise the -1 and null defaults keep the "all
        // groups" mode and its title.
        if (intent.hasExtra("group_id")) {
            specificGroupId = intent.getIntExtra("group_id", -1);
            specificGroupName = intent.getStringExtra("group_name");
        }
        
        // Set title
        if (getSupportActionBar() != null) {
            // For example, a group_name of "Chess" gives the title "Manage Chess".
            String title = (specificGroupName != null) ? "Manage " + specificGroupName : "Manage My Groups";
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        
        // Initialize views
        recyclerView = findViewById(R.id.recyclerViewGroups);
        emptyView = findViewById(R.id.textEmptyGroups);
        
        // Setup RecyclerView
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new GroupManagementAdapter();
        recyclerView.setAdapter(adapter);
        
        // Initialize API service
        ApiClient apiClient = ApiClient.getInstance(this);
        // Without a client there is no way to load anything, so the screen closes.
        if (apiClient != null) {
            apiService = apiClient.getApiService();
            loadMyGroups();
        } else {
            Toast.makeText(this, "Failed to initialize API client", Toast.LENGTH_SHORT).show();
            finish();
        }
    }
    
    /**
     * Needs a token; without one the activity closes. Both callbacks dismiss the progress dialog
     * shown below.
     */
    private void loadMyGroups() {
        String token = TokenManager.getToken(this);
        if (token == null) {
            Toast.makeText(this, "Please login first", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        
        showProgress("Loading your groups...");
        
        Call<ApiResponse<List<Group>>> call = apiService.getMyGroups("Bearer " + token);
        call.enqueue(new Callback<ApiResponse<List<Group>>>() {
            @Override
            public void onResponse(Call<ApiResponse<List<Group>>> call, Response<ApiResponse<List<Group>>> response) {
                hideProgress();
                
                if (response.isSuccessful() && response.body() != null) {
                    List<Group> groups = response.body().getData();
                    // A null or empty response shows the empty view with whatever text the layout
                    // gives it.
                    if (groups != null && !groups.isEmpty()) {
                        // If specific group ID is set, filter to show only that group
                        if (specificGroupId != -1) {
                            List<Group> filteredGroups = new ArrayList<>();
                            for (Group group : groups) {
                                if (group.getId() == specificGroupId) {
                                    filteredGroups.add(group);
                                    break;
                                }
                            }
                            groups = filteredGroups;
                        }
                        
                        if (!groups.isEmpty()) {
                            adapter.setGroups(groups);
                            recyclerView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            // Specific group not found or no management permissions
                            recyclerView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                            if (specificGroupId != -1) {
                                emptyView.setText("You don't have management permissions for this group");
                            }
                        }
                    } else {
                        recyclerView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // On an HTTP failure the views keep their current visibility and only a toast
                    // is shown.
                    Toast.makeText(GroupManagementActivity.this, "Failed to load groups", Toast.LENGTH_SHORT).show();
                }
            }
            
            @Override
            public void onFailure(Call<ApiResponse<List<Group>>> call, Throwable t) {
                hideProgress();
                Log.e(TAG, "Failed to load groups", t);
                Toast.makeText(GroupManagementActivity.this, "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    /**
     * Sends the complete feature map, not just the changed key. With no token it returns before
     * showing progress, so the switch stays where the user put it.
     */
    private void updateGroupFeatures(Group group, Map<String, Boolean> features) {
        String token = TokenManager.getToken(this);
        if (token == null) {
            return;
        }
        
        showProgress("Updating features...");
        
        Call<ApiResponse<Map<String, Boolean>>> call = apiService.updateGroupFeatures(
            "Bearer " + token, 
            group.getId(), 
            features
        );
        
        call.enqueue(new Callback<ApiResponse<Map<String, Boolean>>>() {
            @Override
            public void onResponse(Call<ApiResponse<Map<String, Boolean>>> call, Response<ApiResponse<Map<String, Boolean>>> response) {
                // Any exception while reading the response is caught below, where it is shown as a
                // toast and the rows are rebound.
                try {
                    hideProgress();
                    
                    // Debug: Log response details
                    Log.d(TAG, "API Response - Code: " + response.code() + ", Successful: " + response.isSuccessful());
                    
                    if (response.isSuccessful() && response.body() != null) {
                        Log.d(TAG, "API Response Body - Success: " + response.body().isSuccess() + ", Message: " + response.body().getMessage());
                        Log.d(TAG, "API Response Data: " + response.body().getData());
                        
                        // On success, the server's map is stored if it sent one, and otherwise the
                        // map that was sent. The return skips the error handling below.
                        if (response.body().isSuccess()) {
                            Toast.makeText(GroupManagementActivity.this, "Features updated successfully", Toast.LENGTH_SHORT).show();
                            // Update local group object - safely check for null
                            if (response.body().getData() != null) {
                                group.setFeatures(response.body().getData());
                                // Rebinds every row from the updated Group objects so the switches
                                // match the server.
                                adapter.notifyDataSetChanged();
                            } else {
                                group.setFeatures(features);
                            }
                            return;
                        }
                    }
                    
                    // Message priority: the body's message, then the HTTP code, then this default.
                    // For example, a 403 with no body gives "HTTP 403 error", and a 200 whose body
                    // reports failure with no message keeps the default.
                    String errorMsg = "Failed to update features";
                    
                    // Try to get error message from response body
                    if (response.body() != null && response.body().getMessage() != null) {
                        errorMsg = response.body().getMessage();
                    } else if (!response.isSuccessful()) {
                        errorMsg = "HTTP " + response.code() + " error";
                    }
                    
                    Toast.makeText(GroupManagementActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                    Log.e(TAG, "API Error: " + errorMsg + ", Response Code: " + response.code());
                    // The Group's map was not changed on this path, so rebinding returns the
                    // toggled switch to its previous state.
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    // Handle any other errors
                    Log.e(TAG, "Error processing response", e);
                    Toast.makeText(GroupManagementActivity.this, "Error processing response: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    adapter.notifyDataSetChanged();
                }
            }
            
            @Override
            public void onFailure(Call<ApiResponse<Map<String, Boolean>>> call, Throwable t) {
                hideProgress();
                Log.e(TAG, "Failed to update features - Network error", t);
                Toast.makeText(GroupManagementActivity.this, "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                // Same revert as on the error path: rows are redrawn from the unchanged Group
                // maps.
                adapter.notifyDataSetChanged();
            }
        });
    }
    
    // Applies a single feature toggle immediately
    private void updateGroupFeaturesSingle(Group group, String featureType, boolean enabled) {
        // Get current features
        Map<String, Boolean> currentFeatures = group.getFeatures() != null ? new HashMap<>(group.getFeatures()) : null;
        if (currentFeatures == null) {
            // Initialize default features if null
            currentFeatures = new HashMap<>();
            currentFeatures.put("chat", true);
            currentFeatures.put("poll", true);
            currentFeatures.put("voice", true);
        }
        
        // Update the specific feature
        currentFeatures.put(featureType, enabled);
        
        // Auto-apply to backend
        updateGroupFeatures(group, currentFeatures);
    }
    
    private void showProgress(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
        }
        // The message is replaced on each call, so one dialog serves both loading and updating.
        progressDialog.setMessage(message);
        progressDialog.show();
    }
    
    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
    
    @Override
    protected void onDestroy() {
        // Dismisses a dialog that is still showing so it is not left attached to the window of a
        // destroyed activity.
        hideProgress();
        super.onDestroy();
    }
    
    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation behaves exactly like the back button.
        onBackPressed();
        return true;
    }
    
    // Adapter for RecyclerView
    private class GroupManagementAdapter extends RecyclerView.Adapter<GroupManagementAdapter.ViewHolder> {
        
        private List<Group> groups = new ArrayList<>();
        
        /**
         * Keeps the given list reference and redraws all rows.
         */
        public void setGroups(List<Group> groups) {
            this.groups = groups;
            notifyDataSetChanged();
        }
        
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_group_management, parent, false);
            return new ViewHolder(view);
        }
        
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            Group group = groups.get(position);
            holder.bind(group);
        }
        
        @Override
        public int getItemCount() {
            return groups.size();
        }
        
        class ViewHolder extends RecyclerView.ViewHolder {
            TextView textGroupName;
            TextView textMemberCount;
            SwitchMaterial checkboxChat;
            SwitchMaterial checkboxPolls;
            SwitchMaterial checkboxVoice;
            LinearLayout layoutChatFeature;
            LinearLayout layoutPollsFeature;
            LinearLayout layoutVoiceFeature;
            
            ViewHolder(View itemView) {
                super(itemView);
                textGroupName = itemView.findViewById(R.id.textGroupName);
                textMemberCount = itemView.findViewById(R.id.textMemberCount);
                checkboxChat = itemView.findViewById(R.id.checkboxChat);
                checkboxPolls = itemView.findViewById(R.id.checkboxPolls);
                checkboxVoice = itemView.findViewById(R.id.checkboxVoice);
                layoutChatFeature = itemView.findViewById(R.id.layoutChatFeature);
                layoutPollsFeature = itemView.findViewById(R.id.layoutPollsFeature);
                layoutVoiceFeature = itemView.findViewById(R.id.layoutVoiceFeature);
            }
            
            void bind(Group group) {
                textGroupName.setText(group.getName());
                textMemberCount.setText(group.getMemberCount() + " members");
                
                // Get features and set checkboxes
                Map<String, Boolean> features = group.getFeatures();
                // A null map means all three features are on. getOrDefault below also treats any
                // missing key as on.
                if (features == null) {
                    features = new HashMap<>();
                    features.put("chat", true);
                    features.put("poll", true);
                    features.put("voice", true);
                }
                
                boolean chatEnabled = features.getOrDefault("chat", true);
                boolean pollsEnabled = features.getOrDefault("poll", true);
                boolean voiceEnabled = features.getOrDefault("voice", true);
                
                // Set initial state without triggering listeners
                checkboxChat.setOnCheckedChangeListener(null);
                checkboxPolls.setOnCheckedChangeListener(null);
                checkboxVoice.setOnCheckedChangeListener(null);
                checkboxChat.setChecked(chatEnabled);
                checkboxPolls.setChecked(pollsEnabled);
                checkboxVoice.setChecked(voiceEnabled);
                
                // Set visual state (grayed out if disabled)
                updateFeatureVisualState(layoutChatFeature, chatEnabled);
                updateFeatureVisualState(layoutPollsFeature, pollsEnabled);
                updateFeatureVisualState(layoutVoiceFeature, voiceEnabled);
                
                // Set up listeners for auto-apply changes
                checkboxChat.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    updateFeatureVisualState(layoutChatFeature, isChecked);
                    updateGroupFeaturesSingle(group, "chat", isChecked);
                });
                
                checkboxPolls.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    updateFeatureVisualState(layoutPollsFeature, isChecked);
                    updateGroupFeaturesSingle(group, "poll", isChecked);
                });
                
                checkboxVoice.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    updateFeatureVisualState(layoutVoiceFeature, isChecked);
                    updateGroupFeaturesSingle(group, "voice", isChecked);
                });
            }
            
            /**
             * Dims a disabled feature to 0.4 alpha and disables its children. The switch is
             * skipped so the feature can still be turned back on.
             */
            private void updateFeatureVisualState(LinearLayout featureLayout, boolean enabled) {
                float alpha = enabled ? 1.0f : 0.4f;
                featureLayout.setAlpha(alpha);
                
                // Also enable/disable the children other than the switch
                featureLayout.setEnabled(enabled);
                for (int i = 0; i < featureLayout.getChildCount(); i++) {
                    android.view.View child = featureLayout.getChildAt(i);
                    if (!(child instanceof SwitchMaterial)) {
                        child.setEnabled(enabled);
                    }
                }
            }
        }
    }
}
