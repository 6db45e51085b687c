/*
 * Shows one group's links in a list, fetched from the server, and lets users with manage rights
 * add, edit and delete them. onCreate reads the group_id, can_manage and group_name extras and
 * finishes at once if there is no group id. It then builds the views and starts the first fetch.
 * The links field is refilled in place on each successful fetch, and the adapter is told to
 * redraw. Every add, edit or delete ends by calling loadLinks again, so the list always shows the
 * server's state rather than a local patch.
 */
package com.telnelor.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.telnelor.R;
import com.telnelor.adapters.GroupLinksAdapter;
import com.telnelor.dialogs.AddLinkDialog;
import com.telnelor.models.ApiResponse;
import com.telnelor.models.GroupLink;
import com.telnelor.network.ApiService;
import com.telnelor.utils.ThemeManager;
import com.telnelor.utils.TokenManager;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows the links of one group. Links open on tap. Adding, and editing or deleting by long press,
 * are offered only when the can_manage extra is true.
 */
public class GroupLinksListActivity extends AppCompatActivity {

    // UI Components
    private RecyclerView linksRecyclerView;
    private TextView emptyStateTextView;
    private LinearLayout emptyStateLayout;
    private FloatingActionButton addLinkFab;

    // Data
    private int groupId;
    /**
     * Read once in onCreate. It gates the add button, the long-press options menu and the wording
     * of the empty-state text.
     */
    private boolean canManage = false;
    private String groupName = "";
    /**
     * Cleared and refilled by loadLinks rather than reassigned, so the reference handed to the
     * adapter in setupViews stays the one being updated.
     */
    private List<GroupLink> links = new ArrayList<>();
    private GroupLinksAdapter linksAdapter;

    // API Services
    private ApiService apiService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_links_list);
        ThemeManager.applyThemeToActivity(this);

        // Get data from intent
        groupId = getIntent().getIntExtra("group_id", -1);
        canManage = getIntent().getBooleanExtra("can_manage", false);
        groupName = getIntent().getStringExtra("group_name");

        // The early return keeps views and network calls from being set up for an activity that is
        // already finishing.
        if (groupId == -1) {
            Toast.makeText(this, "Invalid group", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // initializeViews must run first: setupViews uses the recycler view, the add button and
        // the empty-state text view it looks up, and the toolbar title needs groupName read above.
        initializeViews();
        setupViews();
        
        // Initialize API service
        apiService = com.telnelor.network.ApiClient.getInstance(this).getApiService();
        
        // apiService is assigned on the line before, and loadLinks dereferences it.
        loadLinks();
    }

    private void initializeViews() {
        // Toolbar setup
        androidx.appcompat.widget.Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(groupName + " - Links");

        // Find views
        linksRecyclerView = findViewById(R.id.linksRecyclerView);
        emptyStateTextView = findViewById(R.id.emptyStateTextView);
        emptyStateLayout = findViewById(R.id.emptyStateLayout);
        addLinkFab = findViewById(R.id.addLinkFab);
    }

    private void setupViews() {
        // Setup RecyclerView
        linksAdapter = new GroupLinksAdapter(this, links);
        linksAdapter.setOnLinkClickListener(new GroupLinksAdapter.OnLinkClickListener() {
            @Override
            public void onLinkClick(GroupLink link) {
                openLink(link.getUrl());
            }

            @Override
            public void onLinkLongClick(GroupLink link) {
                // Without manage rights a long press does nothing, so the edit and delete paths
                // cannot be reached.
                if (canManage) {
                    showLinkOptions(link);
                }
            }
        });
        linksRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        linksRecyclerView.setAdapter(linksAdapter);

        // Setup FAB
        android.util.Log.d("GroupLinksList", "Setting up FAB visibility. canManage=" + canManage);
        // The button is removed from layout, not just disabled, for users who cannot manage.
        if (canManage) {
            addLinkFab.setVisibility(View.VISIBLE);
            android.util.Log.d("GroupLinksList", "User can manage - showing Add Link button");
        } else {
            addLinkFab.setVisibility(View.GONE);
            android.util.Log.d("GroupLinksList", "User cannot manage - hiding Add Link button");
        }
        
        addLinkFab.setOnClickListener(v -> {
            android.util.Log.d("GroupLinksList", "FAB clicked!");
            Toast.makeText(GroupLinksListActivity.this, "Add Link button clicked!", Toast.LENGTH_SHORT).show();
            showAddLinkDialog();
        });

        // Setup empty state
        setupEmptyState();
    }

    /**
     * Only picks the wording; whether the empty-state layout is shown is decided later by
     * updateEmptyState.
     */
    private void setupEmptyState() {
        if (canManage) {
            emptyStateTextView.setText("No links yet.\nTap the + button to add your first link.\n\nLinks are great for sharing:\n• Important websites and resources\n• Social media pages\n• Documentation and guides\n• Related tools and services");
        } else {
            emptyStateTextView.setText("No links available in this group.");
        }
    }

    /**
     * Reads the token on each call. With no token it shows a toast and leaves the current list as
     * it is.
     */
    private void loadLinks() {
        String token = TokenManager.getToken(this);
        if (token == null) {
            android.util.Log.e("GroupLinksList", "No authentication token available");
            Toast.makeText(this, "Authentication required", Toast.LENGTH_SHORT).show();
            return;
        }

        android.util.Log.d("GroupLinksList", "Loading links for group: " + groupId);
        
        // The token goes in with a "Bearer " prefix; for group 7 the path string is
        // "group/7/links".
        apiService.getGroupLinks("Bearer " + token, "group/" + groupId + "/links", groupId)
                .enqueue(new Callback<ApiResponse<List<GroupLink>>>() {
                    @Override
                    public void onResponse(Call<ApiResponse<List<GroupLink>>> call, Response<ApiResponse<List<GroupLink>>> response) {
                        // Two checks: the HTTP layer must succeed with a body, then the API
                        // payload must report success with non-null data. A failure at either
                        // level keeps the old list and only shows a toast.
                        if (response.isSuccessful() && response.body() != null) {
                            ApiResponse<List<GroupLink>> apiResponse = response.body();
                            if (apiResponse.isSuccess() && apiResponse.getData() != null) {
                                // Success - update UI
                                links.clear();
                                links.addAll(apiResponse.getData());
                                linksAdapter.notifyDataSetChanged();
                                // Visibility is switched only after a successful load, so on
                                // errors the layout's initial visibility is left unchanged.
                                updateEmptyState();
                                
                                android.util.Log.d("GroupLinksList", "Loaded " + links.size() + " links");
                            } else {
                                android.util.Log.e("GroupLinksList", "API error: " + apiResponse.getMessage());
                                Toast.makeText(GroupLinksListActivity.this, 
                                             apiResponse.getMessage(), 
                                             Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            android.util.Log.e("GroupLinksList", "Response error: " + response.code());
                            Toast.makeText(GroupLinksListActivity.this, 
                                         "Failed to load links", 
                                         Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ApiResponse<List<GroupLink>>> call, Throwable t) {
                        android.util.Log.e("GroupLinksList", "Network error loading links", t);
                        Toast.makeText(GroupLinksListActivity.this, 
                                     "Network error: " + t.getMessage(), 
                                     Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void updateEmptyState() {
        if (links.isEmpty()) {
            emptyStateLayout.setVisibility(View.VISIBLE);
            linksRecyclerView.setVisibility(View.GONE);
        } else {
            emptyStateLayout.setVisibility(View.GONE);
            linksRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds a scheme when none is given, then hands the URL to whatever app handles ACTION_VIEW.
     */
    private void openLink(String url) {
        try {
            // Ensure URL has protocol
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "https://" + url;
            }
            
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            android.util.Log.e("GroupLinksList", "Error opening link: " + url, e);
            Toast.makeText(this, "Error opening link", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The same dialog class serves adding and editing; the edit variant in showEditLinkDialog also
     * receives the link. Either way the listener triggers a full reload.
     */
    private void showAddLinkDialog() {
        AddLinkDialog dialog = new AddLinkDialog(this, groupId, new AddLinkDialog.OnLinkAddedListener() {
            @Override
            public void onLinkAdded() {
                loadLinks(); // Reload links after adding
            }
        });
        dialog.show();
    }

    private void showEditLinkDialog(GroupLink link) {
        AddLinkDialog dialog = new AddLinkDialog(this, groupId, link, new AddLinkDialog.OnLinkAddedListener() {
            @Override
            public void onLinkAdded() {
                loadLinks(); // Reload links after updating
            }
        });
        dialog.show();
    }

    private void showLinkOptions(GroupLink link) {
        String[] options = {"Edit", "Delete"};
        new AlertDialog.Builder(this)
                .setTitle(link.getTitle())
                .setItems(options, (dialog, which) -> {
                    // which indexes the options array: 0 is Edit, and any other value is Delete.
                    if (which == 0) {
                        showEditLinkDialog(link);
                    } else {
                        showDeleteLinkConfirmation(link);
                    }
                })
                .show();
    }

    private void showDeleteLinkConfirmation(GroupLink link) {
        new AlertDialog.Builder(this)
                .setTitle("Delete Link")
                .setMessage("Are you sure you want to delete \"" + link.getTitle() + "\"?")
                .setPositiveButton("Delete", (dialog, which) -> {
                    // The delete request is only sent after the user confirms in this dialog.
                    deleteLink(link);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void deleteLink(GroupLink link) {
        String token = TokenManager.getToken(this);
        // With no token, nothing is sent and the user sees no message.
        if (token == null) return;

        android.util.Log.d("GroupLinksList", "Delete link: " + link.getId());
        
        apiService.deleteGroupLink("Bearer " + token, "links", link.getId())
                .enqueue(new Callback<ApiResponse<Object>>() {
                    @Override
                    public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                        // Success needs the HTTP result, a body and the API flag. The list is then
                        // refetched, not trimmed locally.
                        if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                            Toast.makeText(GroupLinksListActivity.this, "Link deleted", Toast.LENGTH_SHORT).show();
                            loadLinks();
                        } else {
                            Toast.makeText(GroupLinksListActivity.this, "Failed to delete link", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
                        Toast.makeText(GroupLinksListActivity.this, "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // The home arrow enabled in initializeViews closes the activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
