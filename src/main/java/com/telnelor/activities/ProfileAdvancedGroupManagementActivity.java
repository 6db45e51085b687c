/*
 * Shows the groups in which the signed-in user has the owner role, and lets that user create,
 * configure or delete them. loadOwnedGroups fetches all of the user's groups with a Retrofit call
 * and keeps only those whose role is "owner". It refills the list shared with OwnedGroupsAdapter
 * and switches between the list and the empty-state text. Create and delete go through
 * reloadAfter, which runs an RxJava request off the main thread, shows the result in a toast and
 * reloads the list. The adapter calls back into the OnGroupActionListener methods, and onDestroy
 * stops the pending Retrofit call and the RxJava subscriptions held in fields.
 */
package com.telnelor.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telnelor.R;
import com.telnelor.adapters.OwnedGroupsAdapter;
import com.telnelor.models.ApiResponse;
import com.telnelor.models.Group;
import com.telnelor.network.ApiClient;
import com.telnelor.network.ApiService;
import com.telnelor.utils.TokenManager;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileAdvancedGroupManagementActivity extends AppCompatActivity implements OwnedGroupsAdapter.OnGroupActionListener {
    
    private RecyclerView recyclerViewOwnedGroups;
    private TextView textEmptyGroups;
    private Button btnCreateGroup;
    private OwnedGroupsAdapter adapter;
    /**
     * Filled in place and never reassigned, so the list object handed to the adapter in
     * setupRecyclerView is the same one that loadOwnedGroups refreshes.
     */
    private List<Group> ownedGroups = new ArrayList<>();
    private ApiService apiService;
    /**
     * Holds the create and delete subscriptions from reloadAfter; onDestroy clears it so their
     * results stop reaching this activity.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * The latest group-list request, kept so that a newer load or onDestroy can cancel it.
     */
    private Call<ApiResponse<List<Group>>> groupsCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_advanced_group_management);
        
        setupToolbar();
        initViews();
        setupRecyclerView();
        setupListeners();
        
        // apiService must be set before loadOwnedGroups runs, because the request is built from
        // it; the button listeners only use it after a tap.
        apiService = ApiClient.getInstance(this).getApiService();
        // onResume loads again right after onCreate, so on first start that second call cancels
        // this one. Its onFailure then returns quietly, because the call reports itself as
        // canceled.
        loadOwnedGroups();
    }
    
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Advanced Group Management");
        }
    }
    
    private void initViews() {
        recyclerViewOwnedGroups = findViewById(R.id.recyclerViewOwnedGroups);
        textEmptyGroups = findViewById(R.id.textEmptyGroups);
        btnCreateGroup = findViewById(R.id.btnCreateGroup);
    }
    
    private void setupRecyclerView() {
        adapter = new OwnedGroupsAdapter(ownedGroups, this);
        recyclerViewOwnedGroups.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewOwnedGroups.setAdapter(adapter);
    }
    
    private void setupListeners() {
        btnCreateGroup.setOnClickListener(v -> {
            // Open create group dialog
            showCreateGroupDialog();
        });
    }
    
    private void loadOwnedGroups() {
        String token = TokenManager.getToken(this);
        // With no stored token nothing is requested, and the list keeps whatever it last showed.
        if (token == null) {
            showError("Authentication required");
            return;
        }
        
        // Cancelling the previous request stops an older, slower response from overwriting a newer
        // list.
        if (groupsCall != null) groupsCall.cancel();
        Call<ApiResponse<List<Group>>> call = apiService.getUserGroupsSync("Bearer " + token);
        groupsCall = call;
        call.enqueue(new Callback<ApiResponse<List<Group>>>() {
            @Override
            public void onResponse(Call<ApiResponse<List<Group>>> call, Response<ApiResponse<List<Group>>> response) {
                // A non-2xx status or an empty body gets a generic message. A body whose success
                // flag is false gets the server's own message text.
                if (response.isSuccessful() && response.body() != null) {
                    ApiResponse<List<Group>> apiResponse = response.body();
                    if (apiResponse.isSuccess()) {
                        List<Group> allGroups = apiResponse.getData();
                        
                        // Filter for groups where user is owner
                        ownedGroups.clear();
                        for (Group group : allGroups) {
                            // Calling equalsIgnoreCase on the literal means a null role is simply
                            // skipped, and "Owner" or "OWNER" both count as owner.
                            if ("owner".equalsIgnoreCase(group.getUserRole())) {
                                ownedGroups.add(group);
                            }
                        }
                        
                        // The whole list is refreshed, because after filtering, rows may have been
                        // added or removed anywhere.
                        adapter.notifyDataSetChanged();
                        updateEmptyState();
                    } else {
                        showError("Failed to load groups: " + apiResponse.getMessage());
                    }
                } else {
                    showError("Failed to load groups");
                }
            }
            
            @Override
            public void onFailure(Call<ApiResponse<List<Group>>> call, Throwable t) {
                // A failure caused by cancel, from either a newer load or onDestroy, is not a real
                // error and gets no toast.
                if (call.isCanceled()) return;
                showError("Network error: " + t.getMessage());
            }
        });
    }
    
    /**
     * Called only after a successful load, so the empty text means the server returned no owned
     * groups; a failed load leaves the last state showing.
     */
    private void updateEmptyState() {
        if (ownedGroups.isEmpty()) {
            recyclerViewOwnedGroups.setVisibility(View.GONE);
            textEmptyGroups.setVisibility(View.VISIBLE);
        } else {
            recyclerViewOwnedGroups.setVisibility(View.VISIBLE);
            textEmptyGroups.setVisibility(View.GONE);
        }
    }
    
    private void showCreateGroupDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_create_group, null);
        
        EditText editGroupName = dialogView.findViewById(R.id.editGroupName);
        EditText editGroupDescription = dialogView.findViewById(R.id.editGroupDescription);
        
        builder.setView(dialogView)
                .setTitle("Create New Group")
                .setPositiveButton("Create", (dialog, which) -> {
                    String name = editGroupName.getText().toString().trim();
                    String description = editGroupDescription.getText().toString().trim();
                    
                    // The name is trimmed first, so a name of only spaces counts as empty. The
                    // description may be empty and is sent as an empty string.
                    if (!name.isEmpty()) {
                        createGroup(name, description);
                    } else {
                        Toast.makeText(this, "Group name is required", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
    
    /** Creates a listed group without a PIN, as the Groups tab's create dialog does by default. */
    private void createGroup(String name, String description) {
        Map<String, Object> request = new HashMap<>();
        request.put("name", name);
        request.put("description", description);
        request.put("is_listed", true);
        reloadAfter(apiService.createGroup(request), "Group created successfully");
    }
    
    /** Runs a create or delete, tells how it went and reloads the owned groups. */
    private void reloadAfter(Observable<? extends ApiResponse<?>> call, String done) {
        disposables.add(call.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // If the server reports failure, the toast shows the server's message instead
                    // of the success text. The list is reloaded either way, so the screen matches
                    // what the server now holds.
                    Toast.makeText(this, response.isSuccess() ? done : response.getMessage(), Toast.LENGTH_SHORT).show();
                    loadOwnedGroups();
                }, error -> showError("Network error: " + error.getMessage())));
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    private void showError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
    
    // OwnedGroupsAdapter.OnGroupActionListener implementation
    
    @Override
    public void onConfigureGroup(Group group) {
        // The group's fields go into extras by key name, and the settings screen reads them from
        // there, so renaming a key here means changing it there too.
        Intent intent = new Intent(this, GroupAdvancedSettingsActivity.class);
        intent.putExtra("group_id", group.getId());
        intent.putExtra("group_name", group.getName());
        intent.putExtra("group_description", group.getDescription());
        intent.putExtra("is_public", group.isPublic());
        intent.putExtra("user_role", group.getUserRole());
        // File upload data
        intent.putExtra("file_upload_status", group.getFileUploadStatus());
        intent.putExtra("file_upload_requested_at", group.getFileUploadRequestedAt());
        intent.putExtra("file_upload_approved_at", group.getFileUploadApprovedAt());
        startActivity(intent);
    }
    
    @Override
    public void onViewMembers(Group group) {
        // TODO: Navigate to member management
        Toast.makeText(this, "Member management coming soon", Toast.LENGTH_SHORT).show();
    }
    
    @Override
    public void onManageBoard(Group group) {
        // Decided from the already-loaded Group, with no server call.
        if (group.isBoardEnabled()) {
            // TODO: Navigate to board management
            Toast.makeText(this, "Board management coming soon", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Board is not enabled for this group", Toast.LENGTH_SHORT).show();
        }
    }
    
    @Override
    public void onViewAnalytics(Group group) {
        // TODO: Navigate to group analytics
        Toast.makeText(this, "Analytics coming soon", Toast.LENGTH_SHORT).show();
    }
    
    @Override
    public void onDeleteGroup(Group group) {
        // Confirmation comes first. Only the Delete button reaches performDeleteGroup, while
        // Cancel just closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle("Delete Group")
                .setMessage("Are you sure you want to delete '" + group.getName() + "'? This action cannot be undone and will remove all messages, files, and members.")
                .setPositiveButton("Delete", (dialog, which) -> {
                    performDeleteGroup(group);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
    
    private void performDeleteGroup(Group group) {
        // The deleted group disappears from the screen only through the reload that reloadAfter
        // triggers after the response.
        reloadAfter(apiService.deleteGroup(group.getId()), "Group deleted successfully");
    }
    
    @Override
    protected void onResume() {
        // Also runs when the user returns from GroupAdvancedSettingsActivity, so changes made
        // there show up in the list.
        super.onResume();
        // Refresh data when returning to this activity
        loadOwnedGroups();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing stops pending create and delete results from showing toasts or reloading after
        // the activity is gone; the group-list call is cancelled for the same reason.
        disposables.clear();
        if (groupsCall != null) groupsCall.cancel();
    }
}
