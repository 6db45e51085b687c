/*
 * Lists a group's information pages fetched from the server and lets users who may manage the
 * group add, edit and delete them. onCreate reads the group id, the manage flag and the name from
 * the launching intent, builds the views, then starts the first fetch. Taps open the viewer, while
 * managers' long presses open a menu leading to the editor, a delete confirmation or the viewer.
 * The pages list is shared with the adapter and refilled in place; a successful delete or an OK
 * result from the editor triggers a fresh fetch.
 */
package com.telnelor.activities;

import android.content.Intent;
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
import com.telnelor.adapters.GroupPagesAdapter;
import com.telnelor.models.ApiResponse;
import com.telnelor.models.GroupPage;
import com.telnelor.network.ApiClient;
import com.telnelor.network.ApiService;
import com.telnelor.utils.ThemeManager;
import com.telnelor.utils.TokenManager;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GroupPagesListActivity extends AppCompatActivity {
    /**
     * Passed to startActivityForResult and matched in onActivityResult, so results from the page
     * editor can be told apart from others.
     */
    private static final int PAGE_EDITOR_REQUEST = 1001;

    /**
     * Holds -1 when the launching intent has no group_id extra, and onCreate then closes the
     * screen.
     */
    private int groupId;
    /**
     * Read only from the intent; it decides whether the add button shows, which empty-state text
     * appears, what a long press does, and the can_edit flag sent to the viewer.
     */
    private boolean canManage = false;
    private String groupName = "";

    private RecyclerView pagesRecyclerView;
    private TextView emptyStateTextView;
    private LinearLayout emptyStateLayout;
    private FloatingActionButton addPageFab;

    private GroupPagesAdapter pagesAdapter;
    /**
     * This same instance is handed to the adapter, so loadPages must clear and refill it rather
     * than assign a new list, or the adapter would keep showing the old one.
     */
    private List<GroupPage> pages = new ArrayList<>();
    private ApiService apiService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initializeViews calls findViewById, or every lookup would
        // come back null.
        setContentView(R.layout.activity_group_pages_list);

        // Apply theme
        ThemeManager.applyThemeToActivity(this);

        // Get parameters
        groupId = getIntent().getIntExtra("group_id", -1);
        canManage = getIntent().getBooleanExtra("can_manage", false);
        groupName = getIntent().getStringExtra("group_name");

        android.util.Log.d("GroupPagesList", "Activity started with: groupId=" + groupId +
                ", canManage=" + canManage + ", groupName=" + groupName);

        // A missing group id ends the activity here, before any views are wired or any request is
        // sent.
        if (groupId == -1) {
            Toast.makeText(this, "Invalid group", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // setupViews uses the fields that initializeViews assigns, and loadPages needs apiService,
        // so these steps must stay in this order.
        initializeViews();
        setupViews();

        apiService = ApiClient.getInstance(this).getApiService();
        loadPages();
    }

    private void initializeViews() {
        // Setup toolbar
        androidx.appcompat.widget.Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar exists here because the toolbar was installed as the support action bar
        // on the line before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(groupName + " - Information Pages");

        pagesRecyclerView = findViewById(R.id.pagesRecyclerView);
        emptyStateTextView = findViewById(R.id.emptyStateTextView);
        emptyStateLayout = findViewById(R.id.emptyStateLayout);
        addPageFab = findViewById(R.id.addPageFab);
    }

    private void setupViews() {
        // Setup RecyclerView
        pagesAdapter = new GroupPagesAdapter(this, pages);
        // A tap always opens the viewer; a long press shows the manage menu only when canManage is
        // true and otherwise behaves like a tap.
        pagesAdapter.setOnPageClickListener(new GroupPagesAdapter.OnPageClickListener() {
            @Override
            public void onPageClick(GroupPage page) {
                openPageViewer(page.getId());
            }

            @Override
            public void onPageLongClick(GroupPage page) {
                if (canManage) {
                    showPageContextMenu(page);
                } else {
                    openPageViewer(page.getId());
                }
            }
        });
        pagesRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        pagesRecyclerView.setAdapter(pagesAdapter);

        // Show FAB only for users who can manage the group
        android.util.Log.d("GroupPagesList", "Setting up FAB visibility. canManage=" + canManage);
        if (canManage) {
            addPageFab.setVisibility(View.VISIBLE);
            android.util.Log.d("GroupPagesList", "User can manage - showing Add Page button");
        } else {
            addPageFab.setVisibility(View.GONE);
            android.util.Log.d("GroupPagesList", "User cannot manage - hiding Add Page button");
        }
        // The listener is set even when the button is hidden, since a GONE view cannot be tapped;
        // passing -1 makes openPageEditor leave out page_id so the editor gets no page to load.
        addPageFab.setOnClickListener(v -> {
            android.util.Log.d("GroupPagesList", "FAB clicked!");
            openPageEditor(-1); // -1 for new page
        });

        setupEmptyState();
    }

    /**
     * Only the message text is chosen here; whether the empty layout is visible is decided later
     * by updateEmptyState after a successful load.
     */
    private void setupEmptyState() {
        if (canManage) {
            emptyStateTextView.setText("No information pages yet.\n" +
                    "Tap the + button to create your first page.\n\n" +
                    "Pages are great for sharing:\n" +
                    "• Group rules and guidelines\n" +
                    "• FAQ and helpful information\n" +
                    "• Resources and links\n" +
                    "• About your group");
        } else {
            emptyStateTextView.setText("No information pages available in this group.");
        }
    }

    /**
     * On a full success the list contents are replaced and the empty state is toggled; every error
     * path only logs and shows a toast, leaving the current list and visibility untouched.
     */
    private void loadPages() {
        String token = TokenManager.getToken(this);
        // Without a token no request is made, so on first load the list stays empty and the
        // empty-state layout is never toggled.
        if (token == null) {
            android.util.Log.e("GroupPagesList", "No authentication token available");
            Toast.makeText(this, "Authentication required", Toast.LENGTH_SHORT).show();
            return;
        }

        android.util.Log.d("GroupPagesList", "Loading pages for group: " + groupId);

        // The path is built from the group id, e.g. groupId 42 gives "group/42/pages", and the id
        // is also passed on its own.
        Call<ApiResponse<List<GroupPage>>> call = apiService.getGroupPages("Bearer " + token, "group/" + groupId + "/pages", groupId);
        call.enqueue(new Callback<ApiResponse<List<GroupPage>>>() {
            @Override
            public void onResponse(Call<ApiResponse<List<GroupPage>>> call, Response<ApiResponse<List<GroupPage>>> response) {
                // Success needs both an HTTP 2xx with a body and the API's own success flag with
                // non-null data; a 2xx whose flag is false shows the server's message instead.
                if (response.isSuccessful() && response.body() != null) {
                    ApiResponse<List<GroupPage>> apiResponse = response.body();

                    if (apiResponse.isSuccess() && apiResponse.getData() != null) {
                        // Clearing before adding keeps the same list instance the adapter holds,
                        // and notifyDataSetChanged is used because every row may have changed.
                        pages.clear();
                        pages.addAll(apiResponse.getData());
                        pagesAdapter.notifyDataSetChanged();
                        updateEmptyState();

                        android.util.Log.d("GroupPagesList", "Loaded " + pages.size() + " pages");
                    } else {
                        android.util.Log.e("GroupPagesList", "API error: " + apiResponse.getMessage());
                        Toast.makeText(GroupPagesListActivity.this, apiResponse.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    android.util.Log.e("GroupPagesList", "Response error: " + response.code());
                    Toast.makeText(GroupPagesListActivity.this, "Failed to load pages", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<List<GroupPage>>> call, Throwable t) {
                android.util.Log.e("GroupPagesList", "Network error loading pages", t);
                Toast.makeText(GroupPagesListActivity.this, "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Exactly one of the empty layout and the list is visible after each call, chosen by whether
     * pages is empty.
     */
    private void updateEmptyState() {
        if (pages.isEmpty()) {
            emptyStateLayout.setVisibility(View.VISIBLE);
            pagesRecyclerView.setVisibility(View.GONE);
        } else {
            emptyStateLayout.setVisibility(View.GONE);
            pagesRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    private void openPageViewer(int pageId) {
        Intent intent = new Intent(this, PageViewerActivity.class);
        intent.putExtra("page_id", pageId);
        intent.putExtra("group_id", groupId);
        intent.putExtra("can_edit", canManage);
        startActivity(intent);
    }

    private void showPageContextMenu(GroupPage page) {
        // The item positions 0, 1 and 2 are the cases of the switch below, so reordering these
        // labels means reordering the cases too.
        String[] options = {"✏️ Edit Page", "🗑️ Delete Page", "👁️ View Page"};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(page.getTitle());
        builder.setItems(options, (dialog, which) -> {
            switch (which) {
                case 0: // Edit page
                    openPageEditor(page.getId());
                    break;
                case 1: // Delete page
                    confirmDeletePage(page);
                    break;
                case 2: // View page
                    openPageViewer(page.getId());
                    break;
            }
        });

        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    private void confirmDeletePage(GroupPage page) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Delete Page");
        builder.setMessage("Are you sure you want to delete \"" + page.getTitle() + "\"?\n\n" +
                "This action cannot be undone.");

        // The delete request is sent only from this button, so every deletion passes through this
        // confirmation.
        builder.setPositiveButton("Delete", (dialog, which) -> {
            deletePage(page.getId());
        });

        builder.setNegativeButton("Cancel", null);

        AlertDialog dialog = builder.create();
        dialog.show();
        // getButton returns the button only once the dialog is shown, which is why create and show
        // come before recoloring it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                getColor(android.R.color.holo_red_dark));
    }

    private void openPageEditor(int pageId) {
        Intent intent = new Intent(this, PageEditorActivity.class);
        intent.putExtra("group_id", groupId);
        // A new page is signalled to the editor by leaving page_id out, not by sending -1.
        if (pageId != -1) {
            intent.putExtra("page_id", pageId);
        }
        startActivityForResult(intent, PAGE_EDITOR_REQUEST);
    }


    /**
     * Unlike loadPages, a missing token here returns with no message, so the user sees nothing
     * happen.
     */
    private void deletePage(int pageId) {
        String token = TokenManager.getToken(this);
        if (token == null) return;



        android.util.Log.d("GroupPagesList", "Deleting page: " + pageId);

        // The page is addressed by its own id under "pages", not through the group path used for
        // loading.
        Call<ApiResponse<Object>> call = apiService.deleteGroupPage("Bearer " + token, "pages", pageId);
        call.enqueue(new Callback<ApiResponse<Object>>() {
            @Override
            public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                // On success the whole list is fetched again rather than the row being removed
                // locally, so it matches the server's state.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    Toast.makeText(GroupPagesListActivity.this, "Page deleted", Toast.LENGTH_SHORT).show();
                    loadPages(); // Reload to refresh list
                } else {
                    // An unsuccessful HTTP response usually has no parsed body, which is why the
                    // log falls back to "Unknown error".
                    android.util.Log.e("GroupPagesList", "Delete failed: " +
                            (response.body() != null ? response.body().getMessage() : "Unknown error"));
                    Toast.makeText(GroupPagesListActivity.this, "Failed to delete page", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
                android.util.Log.e("GroupPagesList", "Delete network error", t);
                Toast.makeText(GroupPagesListActivity.this, "Network error deleting page", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the editor reloads; a cancelled edit leaves the list as it was.
        if (requestCode == PAGE_EDITOR_REQUEST && resultCode == RESULT_OK) {
            loadPages(); // Reload pages after the editor saved
        }
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // The up arrow enabled in initializeViews reports this id, and it simply closes the
        // screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
