/*
 * Shows the photos of one group gallery in a three-column grid and lets permitted users upload,
 * recaption and delete them through the app's API. onCreate reads the group and gallery ids and
 * the two permission flags from the launching intent, wires the views, then fetches the photo
 * list. Every successful upload, caption edit or delete refetches the whole list through
 * loadGalleryPhotos instead of patching it locally. The photos list is shared with the adapter, so
 * it is refilled in place before the adapter is notified. Successful uploads and deletes set
 * RESULT_OK so the caller can tell that the gallery changed.
 */
package com.telnelor.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.telnelor.R;
import com.telnelor.adapters.GalleryPhotosAdapter;
import com.telnelor.models.ApiResponse;
import com.telnelor.models.GalleryPhoto;
import com.telnelor.network.ApiClient;
import com.telnelor.network.ApiService;
import com.telnelor.utils.ThemeManager;
import com.telnelor.utils.TokenManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GalleryDetailActivity extends AppCompatActivity {
    
    /**
     * Request code for the image picker; onActivityResult only reacts when the returned code
     * matches it.
     */
    private static final int PICK_IMAGES_REQUEST = 1001;
    
    /**
     * Group id from the intent, -1 when the extra is missing; it is sent with both the list and
     * the upload requests.
     */
    private int groupId;
    /**
     * Gallery id from the intent, -1 when missing; it is sent with the same requests as groupId.
     */
    private int galleryId;
    private String galleryName;
    /**
     * canManage decides whether a long press opens the photo options dialog; canUpload below
     * decides the FAB visibility and the empty-state text.
     */
    private boolean canManage;
    private boolean canUpload;
    
    // UI Components
    private RecyclerView photosRecyclerView;
    private TextView emptyStateTextView;
    private LinearLayout emptyStateLayout;
    private FloatingActionButton uploadPhotosFab;
    
    // Data
    private List<GalleryPhoto> photos = new ArrayList<>();
    /**
     * The adapter is built over the same photos list object, which is why loads clear and refill
     * that list rather than replacing it.
     */
    private GalleryPhotosAdapter photosAdapter;
    /**
     * Assigned in onCreate after the views are set up; no request is made before that assignment.
     */
    private ApiService apiService;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is inflated before the theme is applied and before any findViewById call in
        // initializeViews.
        setContentView(R.layout.activity_gallery_detail);
        
        // Apply theme
        ThemeManager.applyThemeToActivity(this);
        
        // Get data from intent
        groupId = getIntent().getIntExtra("group_id", -1);
        galleryId = getIntent().getIntExtra("gallery_id", -1);
        galleryName = getIntent().getStringExtra("gallery_name");
        canManage = getIntent().getBooleanExtra("can_manage", false);
        canUpload = getIntent().getBooleanExtra("can_upload", false);
        
        // A missing id closes the activity before any view or network setup, so every later method
        // can rely on valid ids.
        if (groupId == -1 || galleryId == -1) {
            Toast.makeText(this, "Invalid gallery", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        
        // Initialize views
        initializeViews();
        // setupViews needs the views found by initializeViews and the permission flags read above,
        // so this order must hold.
        setupViews();
        
        // Initialize API
        apiService = ApiClient.getInstance(this).getApiService();
        
        // Load photos
        loadGalleryPhotos();
    }
    
    private void initializeViews() {
        // Setup toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar is non-null here because the toolbar was just installed with
        // setSupportActionBar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Falls back to a fixed title when the intent carried no gallery name.
        getSupportActionBar().setTitle(galleryName != null ? galleryName : "Gallery");
        
        // Initialize RecyclerView
        photosRecyclerView = findViewById(R.id.photosRecyclerView);
        
        // Initialize empty state
        emptyStateTextView = findViewById(R.id.emptyStateTextView);
        emptyStateLayout = findViewById(R.id.emptyStateLayout);
        
        // FAB for uploading
        uploadPhotosFab = findViewById(R.id.uploadPhotosFab);
    }
    
    private void setupViews() {
        // Setup adapter
        photosAdapter = new GalleryPhotosAdapter(this, photos);
        // A tap always opens the viewer; a long press is ignored unless canManage is true.
        photosAdapter.setOnPhotoClickListener(new GalleryPhotosAdapter.OnPhotoClickListener() {
            @Override
            public void onPhotoClick(GalleryPhoto photo, int position) {
                openPhotoViewer(photo, position);
            }
            
            @Override
            public void onPhotoLongClick(GalleryPhoto photo, int position) {
                if (canManage) {
                    showPhotoOptionsDialog(photo);
                }
            }
        });
        
        // Setup RecyclerView
        photosRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        // The grid has three columns, so for example seven photos fill two full rows and one cell
        // of a third.
        photosRecyclerView.setAdapter(photosAdapter);
        
        // Setup FAB
        if (canUpload) {
            // Only users with upload rights see the FAB; for everyone else it is GONE and takes no
            // layout space.
            uploadPhotosFab.setVisibility(View.VISIBLE);
            uploadPhotosFab.setOnClickListener(v -> pickImages());
        } else {
            uploadPhotosFab.setVisibility(View.GONE);
        }
        
        // Setup empty state
        setupEmptyState();
    }
    
    private void setupEmptyState() {
        // The empty-state text only mentions the + button when the FAB is actually shown.
        if (canUpload) {
            emptyStateTextView.setText("No photos in this gallery yet.\nTap the + button to upload photos.");
        } else {
            emptyStateTextView.setText("No photos available in this gallery.");
        }
    }
    
    private void loadGalleryPhotos() {
        // Without a stored token no request is made and the current list stays on screen
        // unchanged.
        String token = TokenManager.getToken(this);
        if (token == null) return;
        
        // The endpoint path is passed as an argument together with the group and gallery ids and
        // the bearer token.
        Call<ApiResponse<List<GalleryPhoto>>> call = apiService.getGalleryPhotos(
            "Bearer " + token, "group/gallery/photos", groupId, galleryId
        );
        
        call.enqueue(new Callback<ApiResponse<List<GalleryPhoto>>>() {
            @Override
            public void onResponse(Call<ApiResponse<List<GalleryPhoto>>> call, Response<ApiResponse<List<GalleryPhoto>>> response) {
                // A load counts only when the HTTP status is successful, a body exists and its
                // success flag is set; otherwise the previous list is kept and a toast is shown.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    // Clearing and adding into the same list keeps the adapter's reference valid;
                    // assigning a new list would leave the adapter showing stale data.
                    photos.clear();
                    photos.addAll(response.body().getData());
                    photosAdapter.notifyDataSetChanged();
                    
                    // The grid and empty-state visibility is only recomputed after a successful
                    // load.
                    updateEmptyState();
                } else {
                    Toast.makeText(GalleryDetailActivity.this, "Failed to load photos", Toast.LENGTH_SHORT).show();
                }
            }
            
            @Override
            public void onFailure(Call<ApiResponse<List<GalleryPhoto>>> call, Throwable t) {
                Toast.makeText(GalleryDetailActivity.this, "Error loading photos", Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    private void updateEmptyState() {
        // Exactly one of the grid and the empty-state layout is visible: the empty state for zero
        // photos, the grid otherwise.
        if (photos.isEmpty()) {
            photosRecyclerView.setVisibility(View.GONE);
            emptyStateLayout.setVisibility(View.VISIBLE);
        } else {
            photosRecyclerView.setVisibility(View.VISIBLE);
            emptyStateLayout.setVisibility(View.GONE);
        }
    }
    
    private void pickImages() {
        // GET_CONTENT with EXTRA_ALLOW_MULTIPLE lets the user pick one or several images from any
        // provider that serves image types.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(Intent.createChooser(intent, "Select Photos"), PICK_IMAGES_REQUEST);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // A cancelled pick, a null result or a different request code does nothing.
        if (requestCode == PICK_IMAGES_REQUEST && resultCode == RESULT_OK && data != null) {
            List<Uri> selectedImages = new ArrayList<>();
            
            // Several selections arrive as ClipData, a single one usually as getData; ClipData is
            // checked first so a multi-selection is never reduced to one image.
            if (data.getClipData() != null) {
                // Multiple images selected
                int count = data.getClipData().getItemCount();
                for (int i = 0; i < count; i++) {
                    Uri imageUri = data.getClipData().getItemAt(i).getUri();
                    selectedImages.add(imageUri);
                }
            } else if (data.getData() != null) {
                // Single image selected
                selectedImages.add(data.getData());
            }
            
            // An empty selection sends no request at all.
            if (!selectedImages.isEmpty()) {
                uploadPhotos(selectedImages);
            }
        }
    }
    
    private void uploadPhotos(List<Uri> imageUris) {
        String token = TokenManager.getToken(this);
        if (token == null) return;
        
        List<MultipartBody.Part> photoParts = new ArrayList<>();
        
        // Each image is read fully into memory and wrapped in a request body typed with the MIME
        // type reported by the content resolver.
        for (int i = 0; i < imageUris.size(); i++) {
            Uri imageUri = imageUris.get(i);
            
            try (InputStream imageStream = getContentResolver().openInputStream(imageUri)) {
                RequestBody requestFile = RequestBody.create(
                    MediaType.parse(getContentResolver().getType(imageUri)),
                    imageStream.readAllBytes()
                );
                
                // Every part uses the field name photos[] and a generated file name from the
                // current time and the loop index, so three images get suffixes _0, _1 and _2, all
                // ending in .jpg whatever the real type.
                MultipartBody.Part photoPart = MultipartBody.Part.createFormData(
                    "photos[]", "photo_" + System.currentTimeMillis() + "_" + i + ".jpg", requestFile
                );
                
                photoParts.add(photoPart);
                
            } catch (Exception e) {
                // A failure on any image aborts the whole upload, so images read before it are not
                // sent either.
                Toast.makeText(this, "Error preparing photo: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        
        // All parts go out in one multipart request to the upload endpoint.
        if (!photoParts.isEmpty()) {
            Call<ApiResponse<Map<String, Object>>> call = apiService.uploadPhotosToGallery(
                "Bearer " + token, "group/gallery/upload", groupId, galleryId, photoParts
            );
            
            call.enqueue(new Callback<ApiResponse<Map<String, Object>>>() {
                @Override
                public void onResponse(Call<ApiResponse<Map<String, Object>>> call, Response<ApiResponse<Map<String, Object>>> response) {
                    if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                        Toast.makeText(GalleryDetailActivity.this, "Photos uploaded successfully", Toast.LENGTH_SHORT).show();
                        // On success the list is refetched so the new photos appear, and the
                        // result is marked as changed for the caller.
                        loadGalleryPhotos(); // Reload photos
                        setResult(RESULT_OK); // Notify parent of changes
                    } else {
                        Toast.makeText(GalleryDetailActivity.this, "Failed to upload photos", Toast.LENGTH_SHORT).show();
                    }
                }
                
                @Override
                public void onFailure(Call<ApiResponse<Map<String, Object>>> call, Throwable t) {
                    Toast.makeText(GalleryDetailActivity.this, "Error uploading photos", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
    
    /**
     * The photo is shown in the shared media viewer; its caption is passed under the sender_name
     * extra.
     */
    private void openPhotoViewer(GalleryPhoto photo, int position) {
        // Use existing MediaViewerActivity to view photo
        Intent intent = new Intent(this, MediaViewerActivity.class);
        intent.putExtra("media_url", photo.getFileUrl());
        intent.putExtra("media_type", "image");
        intent.putExtra("file_name", photo.getOriginalName());
        intent.putExtra("sender_name", photo.getCaption());
        startActivity(intent);
    }
    
    private void showPhotoOptionsDialog(GalleryPhoto photo) {
        String[] options = {"View Photo", "Edit Caption", "Delete Photo"};
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(photo.getOriginalName());
        // The which index follows the order of the options array: 0 view, 1 edit caption, 2
        // delete.
        builder.setItems(options, (dialog, which) -> {
            switch (which) {
                case 0: // View
                    // This path comes from the dialog, not from a grid tap, so -1 is passed as the
                    // position.
                    openPhotoViewer(photo, -1);
                    break;
                case 1: // Edit Caption
                    showEditCaptionDialog(photo);
                    break;
                case 2: // Delete
                    confirmDeletePhoto(photo);
                    break;
            }
        });
        builder.show();
    }
    
    private void showEditCaptionDialog(GalleryPhoto photo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Edit Caption");
        
        EditText editText = new EditText(this);
        editText.setText(photo.getCaption());
        editText.setHint("Enter photo caption");
        builder.setView(editText);
        
        builder.setPositiveButton("Update", (dialog, which) -> {
            // The caption is trimmed before sending; a blank field sends an empty caption.
            String newCaption = editText.getText().toString().trim();
            updatePhotoCaption(photo.getId(), newCaption);
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }
    
    private void updatePhotoCaption(int photoId, String caption) {
        String token = TokenManager.getToken(this);
        if (token == null) return;
        
        Map<String, Object> photoData = new HashMap<>();
        // Only the caption field is sent, so the request changes nothing else on the photo.
        photoData.put("caption", caption);
        
        Call<ApiResponse<Object>> call = apiService.updatePhoto(
            "Bearer " + token, "photo", photoId, photoData
        );
        
        call.enqueue(new Callback<ApiResponse<Object>>() {
            @Override
            public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    Toast.makeText(GalleryDetailActivity.this, "Caption updated", Toast.LENGTH_SHORT).show();
                    loadGalleryPhotos(); // Reload photos
                } else {
                    Toast.makeText(GalleryDetailActivity.this, "Failed to update caption", Toast.LENGTH_SHORT).show();
                }
            }
            
            @Override
            public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
                Toast.makeText(GalleryDetailActivity.this, "Error updating caption", Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    private void confirmDeletePhoto(GalleryPhoto photo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Delete Photo");
        builder.setMessage("Are you sure you want to delete this photo?\n\nThis action cannot be undone.");
        // The delete request is only sent after the user confirms; Cancel just closes the dialog.
        builder.setPositiveButton("Delete", (dialog, which) -> deletePhoto(photo));
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }
    
    private void deletePhoto(GalleryPhoto photo) {
        String token = TokenManager.getToken(this);
        if (token == null) return;
        
        // The photo is addressed by its own id alone, without the group or gallery id.
        Call<ApiResponse<Object>> call = apiService.deletePhoto(
            "Bearer " + token, "photo", photo.getId()
        );
        
        call.enqueue(new Callback<ApiResponse<Object>>() {
            @Override
            public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    Toast.makeText(GalleryDetailActivity.this, "Photo deleted", Toast.LENGTH_SHORT).show();
                    // Refetching removes the deleted photo from the grid and may switch to the
                    // empty state when it was the last one.
                    loadGalleryPhotos(); // Reload photos
                    setResult(RESULT_OK); // Notify parent of changes
                } else {
                    Toast.makeText(GalleryDetailActivity.this, "Failed to delete photo", Toast.LENGTH_SHORT).show();
                }
            }
            
            @Override
            public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
                Toast.makeText(GalleryDetailActivity.this, "Error deleting photo", Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_gallery_detail, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The up arrow behaves like Back, and the refresh item refetches the photo list from the
        // server.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_refresh:
                loadGalleryPhotos();
                return true;
        }
        // Items not handled above fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
