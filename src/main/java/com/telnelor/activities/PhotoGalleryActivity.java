package com.telnelor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.telnelor.R;
import com.telnelor.adapters.PhotoGalleryAdapter;
import com.telnelor.models.ApiResponse;
import com.telnelor.models.PhotoGallery;
import com.telnelor.network.ApiClient;
import com.telnelor.network.ApiService;
import com.telnelor.utils.ThemeManager;
import com.telnelor.utils.TokenManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists a group's photo galleries (photo_gallery.php, path "group/galleries") in a grid; tapping
 * one opens GalleryDetailActivity. Managers can create a gallery with the floating button.
 *
 * Extras: "group_id" (required), "can_manage", "show_all_albums". Without show_all_albums only
 * galleries that hold photos are listed to members; managers always see every gallery, since
 * they fill the empty ones. Callers start this screen with request code 1002 and reload their
 * media on RESULT_OK, which is set once a gallery was created or a gallery's photos changed.
 */
public class PhotoGalleryActivity extends AppCompatActivity {

    private static final String TAG = "PhotoGalleryActivity";

    /** Request code of GalleryDetailActivity; it reports uploads and deletions with RESULT_OK. */
    private static final int REQUEST_GALLERY_DETAIL = 2101;

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView galleriesRecyclerView;
    private View emptyLayout;
    private TextView emptyStateTextView;
    private Button emptyCreateButton;
    private FloatingActionButton createGalleryFab;

    private int groupId;
    private boolean canManage;
    private boolean showAllAlbums;

    private final List<PhotoGallery> galleries = new ArrayList<>();
    private PhotoGalleryAdapter galleryAdapter;
    private ApiService apiService;
    private Call<ApiResponse<List<PhotoGallery>>> pendingLoad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_gallery);

        ThemeManager.applyThemeToActivity(this);

        groupId = getIntent().getIntExtra("group_id", -1);
        canManage = getIntent().getBooleanExtra("can_manage", false);
        showAllAlbums = getIntent().getBooleanExtra("show_all_albums", false);

        if (groupId == -1) {
            Toast.makeText(this, "Invalid group", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        apiService = ApiClient.getInstance(this).getApiService();
        initializeViews();
        setupViews();

        Log.d(TAG, "Galleries of group " + groupId + ", canManage " + canManage + ", showAll " + showAllAlbums);
        loadGalleries();
    }

    private void initializeViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Photo Galleries");
        }

        swipeRefreshLayout = findViewById(R.id.swipe_refresh);
        galleriesRecyclerView = findViewById(R.id.galleriesRecyclerView);
        emptyLayout = findViewById(R.id.layout_empty);
        emptyStateTextView = findViewById(R.id.emptyStateTextView);
        emptyCreateButton = findViewById(R.id.emptyCreateButton);
        createGalleryFab = findViewById(R.id.createGalleryFab);
    }

    private void setupViews() {
        galleryAdapter = new PhotoGalleryAdapter(this, galleries);
        galleryAdapter.setOnGalleryClickListener(new PhotoGalleryAdapter.OnGalleryClickListener() {
            @Override
            public void onGalleryClick(PhotoGallery gallery) {
                openGallery(gallery);
            }

            @Override
            public void onGalleryLongClick(PhotoGallery gallery) {
                showGalleryInfo(gallery);
            }

            @Override
            public void onGalleryMenuClick(PhotoGallery gallery) {
                showGalleryInfo(gallery);
            }
        });
        galleriesRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        galleriesRecyclerView.setAdapter(galleryAdapter);

        swipeRefreshLayout.setOnRefreshListener(this::loadGalleries);

        createGalleryFab.setVisibility(canManage ? View.VISIBLE : View.GONE);
        createGalleryFab.setOnClickListener(v -> showCreateGalleryDialog());
        emptyCreateButton.setVisibility(canManage ? View.VISIBLE : View.GONE);
        emptyCreateButton.setOnClickListener(v -> showCreateGalleryDialog());
        emptyStateTextView.setText(canManage
                ? "No photo galleries yet.\nCreate one to start sharing photos."
                : "No photo galleries yet.");
    }

    private void loadGalleries() {
        String token = TokenManager.getToken(this);
        if (token == null) {
            swipeRefreshLayout.setRefreshing(false);
            Toast.makeText(this, "Authentication error. Please log in again.", Toast.LENGTH_SHORT).show();
            return;
        }

        if (pendingLoad != null) {
            pendingLoad.cancel();
        }
        swipeRefreshLayout.setRefreshing(true);
        pendingLoad = apiService.getGroupGalleries("Bearer " + token, "group/galleries", groupId);
        pendingLoad.enqueue(new Callback<ApiResponse<List<PhotoGallery>>>() {
            @Override
            public void onResponse(Call<ApiResponse<List<PhotoGallery>>> call, Response<ApiResponse<List<PhotoGallery>>> response) {
                if (isFinishing() || isDestroyed()) return;
                swipeRefreshLayout.setRefreshing(false);
                ApiResponse<List<PhotoGallery>> body = response.body();
                if (response.isSuccessful() && body != null && body.isSuccess()) {
                    showGalleries(body.getData() != null ? body.getData() : new ArrayList<>());
                } else {
                    Log.e(TAG, "Failed to load galleries: HTTP " + response.code()
                            + (body != null ? ", " + body.getMessage() : ""));
                    Toast.makeText(PhotoGalleryActivity.this, "Failed to load galleries", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<List<PhotoGallery>>> call, Throwable t) {
                if (call.isCanceled() || isFinishing() || isDestroyed()) return;
                swipeRefreshLayout.setRefreshing(false);
                Log.e(TAG, "Network error loading galleries", t);
                Toast.makeText(PhotoGalleryActivity.this, "Error loading galleries", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showGalleries(List<PhotoGallery> loaded) {
        galleries.clear();
        for (PhotoGallery gallery : loaded) {
            if (showAllAlbums || canManage || !gallery.isEmpty()) {
                galleries.add(gallery);
            }
        }
        galleryAdapter.notifyDataSetChanged();
        Log.d(TAG, "Showing " + galleries.size() + " of " + loaded.size() + " galleries");

        boolean empty = galleries.isEmpty();
        galleriesRecyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
        emptyLayout.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    private void openGallery(PhotoGallery gallery) {
        // The gallery's own can_manage flag also grants management of that one gallery.
        boolean manageGallery = canManage || gallery.canManage();
        Intent intent = new Intent(this, GalleryDetailActivity.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("gallery_id", gallery.getId());
        intent.putExtra("gallery_name", gallery.getDisplayName());
        intent.putExtra("can_manage", manageGallery);
        intent.putExtra("can_upload", manageGallery);
        startActivityForResult(intent, REQUEST_GALLERY_DETAIL);
    }

    private void showGalleryInfo(PhotoGallery gallery) {
        StringBuilder message = new StringBuilder();
        if (gallery.getDescription() != null && !gallery.getDescription().trim().isEmpty()) {
            message.append(gallery.getDescription().trim()).append("\n\n");
        }
        message.append(gallery.getFormattedPhotoCount())
                .append(" \u2022 ").append(gallery.getVisibilityText());
        if (gallery.getCreatedAt() != null && !gallery.getCreatedAt().isEmpty()) {
            message.append("\nCreated ").append(gallery.getCreatedAt());
        }

        String icon = gallery.getGalleryIcon();
        new AlertDialog.Builder(this)
                .setTitle(icon.isEmpty() ? gallery.getDisplayName() : icon + " " + gallery.getDisplayName())
                .setMessage(message.toString())
                .setPositiveButton("Open", (dialog, which) -> openGallery(gallery))
                .setNegativeButton("Close", null)
                .show();
    }

    private void showCreateGalleryDialog() {
        if (!canManage) return;

        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_create_gallery, null);
        EditText nameEditText = dialogView.findViewById(R.id.galleryNameEditText);
        EditText descriptionEditText = dialogView.findViewById(R.id.galleryDescriptionEditText);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Create Gallery")
                .setView(dialogView)
                .setPositiveButton("Create", null)
                .setNegativeButton("Cancel", null)
                .create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String name = nameEditText.getText().toString().trim();
            if (name.isEmpty()) {
                nameEditText.setError("Please enter a gallery name");
                return;
            }
            createGallery(name, descriptionEditText.getText().toString().trim());
            dialog.dismiss();
        }));
        dialog.show();
    }

    /**
     * Same request as the group homepage's album creation: a public gallery whose gallery_name
     * is the display name reduced to lower-case letters, digits and single underscores.
     */
    private void createGallery(String name, String description) {
        String token = TokenManager.getToken(this);
        if (token == null) {
            Toast.makeText(this, "Authentication error. Please log in again.", Toast.LENGTH_SHORT).show();
            return;
        }

        Map<String, Object> galleryData = new HashMap<>();
        galleryData.put("action", "create");
        galleryData.put("group_id", groupId);
        galleryData.put("display_name", name);
        galleryData.put("description", description);
        galleryData.put("is_public", true);
        galleryData.put("gallery_name", name.toLowerCase()
                .replaceAll("[^a-z0-9]", "_")
                .replaceAll("_{2,}", "_"));

        swipeRefreshLayout.setRefreshing(true);
        apiService.createPhotoGallery("Bearer " + token, "group/" + groupId + "/galleries", groupId, galleryData)
                .enqueue(new Callback<ApiResponse<Map<String, Object>>>() {
                    @Override
                    public void onResponse(Call<ApiResponse<Map<String, Object>>> call, Response<ApiResponse<Map<String, Object>>> response) {
                        if (isFinishing() || isDestroyed()) return;
                        swipeRefreshLayout.setRefreshing(false);
                        ApiResponse<Map<String, Object>> body = response.body();
                        if (response.isSuccessful() && body != null && body.isSuccess()) {
                            Toast.makeText(PhotoGalleryActivity.this, "Gallery '" + name + "' created", Toast.LENGTH_SHORT).show();
                            setResult(RESULT_OK);
                            loadGalleries();
                        } else {
                            String message = body != null && body.getMessage() != null
                                    ? body.getMessage() : "Server error: " + response.code();
                            Log.e(TAG, "Create gallery failed: " + message);
                            Toast.makeText(PhotoGalleryActivity.this, "Failed to create gallery: " + message, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ApiResponse<Map<String, Object>>> call, Throwable t) {
                        if (isFinishing() || isDestroyed()) return;
                        swipeRefreshLayout.setRefreshing(false);
                        Log.e(TAG, "Network error creating gallery", t);
                        Toast.makeText(PhotoGalleryActivity.this, "Network error: " + t.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_GALLERY_DETAIL && resultCode == RESULT_OK) {
            // Photos were uploaded or deleted: counts and covers changed here and for the caller.
            setResult(RESULT_OK);
            loadGalleries();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_photo_gallery, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.action_refresh) {
            loadGalleries();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (pendingLoad != null) {
            pendingLoad.cancel();
        }
        super.onDestroy();
    }
}
