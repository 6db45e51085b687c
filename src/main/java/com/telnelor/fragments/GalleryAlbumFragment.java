package com.telnelor.fragments;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.telnelor.R;
import com.telnelor.activities.FullScreenImageActivity;
import com.telnelor.adapters.GalleryPhotosAdapter;
import com.telnelor.models.ApiResponse;
import com.telnelor.models.GalleryPhoto;
import com.telnelor.network.ApiClient;
import com.telnelor.network.ApiService;
import com.telnelor.utils.TokenManager;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Photos of one group album (a photo gallery: the album id is the gallery id) in a three-column
 * grid, loaded from photo_gallery.php (path "group/gallery/photos"). Tapping a photo opens
 * FullScreenImageActivity on it with the whole album to swipe through. With canManage the user
 * can upload photos (path "group/gallery/upload", parts "photos[]") and delete a photo from its
 * long-press menu (path "photo").
 *
 * Hosted by GalleryAlbumActivity, which creates it through newInstance.
 */
public class GalleryAlbumFragment extends Fragment {

    private static final String TAG = "GalleryAlbumFragment";

    private static final String ARG_ALBUM_ID = "album_id";
    private static final String ARG_ALBUM_NAME = "album_name";
    private static final String ARG_GROUP_ID = "group_id";
    private static final String ARG_CAN_MANAGE = "can_manage";

    private int albumId;
    private String albumName;
    private int groupId;
    private boolean canManage;

    private TextView albumTitleTextView;
    private TextView albumStatsTextView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView photosRecyclerView;
    private View emptyStateLayout;
    private TextView emptyStateTextView;
    private Button addFirstPhotoButton;
    private FloatingActionButton addPhotoFab;
    private ProgressBar progressBar;

    private final List<GalleryPhoto> photos = new ArrayList<>();
    private GalleryPhotosAdapter photosAdapter;
    private ApiService apiService;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final List<Call<?>> pendingCalls = new ArrayList<>();

    /** Picker for one or more images; registered before the fragment is created. */
    private final ActivityResultLauncher<String> pickImagesLauncher =
            registerForActivityResult(new ActivityResultContracts.GetMultipleContents(), uris -> {
                if (uris != null && !uris.isEmpty()) {
                    uploadPhotos(uris);
                }
            });

    public static GalleryAlbumFragment newInstance(int albumId, String albumName, int groupId, boolean canManage) {
        GalleryAlbumFragment fragment = new GalleryAlbumFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ALBUM_ID, albumId);
        args.putString(ARG_ALBUM_NAME, albumName);
        args.putInt(ARG_GROUP_ID, groupId);
        args.putBoolean(ARG_CAN_MANAGE, canManage);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            albumId = args.getInt(ARG_ALBUM_ID, -1);
            albumName = args.getString(ARG_ALBUM_NAME);
            groupId = args.getInt(ARG_GROUP_ID, -1);
            canManage = args.getBoolean(ARG_CAN_MANAGE, false);
        } else {
            albumId = -1;
            groupId = -1;
        }
        apiService = ApiClient.getInstance(requireContext()).getApiService();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gallery_album, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageButton backButton = view.findViewById(R.id.backButton);
        albumTitleTextView = view.findViewById(R.id.albumTitleTextView);
        albumStatsTextView = view.findViewById(R.id.albumStatsTextView);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh);
        photosRecyclerView = view.findViewById(R.id.photosRecyclerView);
        emptyStateLayout = view.findViewById(R.id.emptyStateLayout);
        emptyStateTextView = view.findViewById(R.id.emptyStateTextView);
        addFirstPhotoButton = view.findViewById(R.id.addFirstPhotoButton);
        addPhotoFab = view.findViewById(R.id.addPhotoFab);
        progressBar = view.findViewById(R.id.progressBar);

        backButton.setOnClickListener(v -> requireActivity().onBackPressed());
        albumTitleTextView.setText(albumName != null && !albumName.isEmpty() ? albumName : "Album");
        albumStatsTextView.setText("");

        photosAdapter = new GalleryPhotosAdapter(requireContext(), photos);
        photosAdapter.setOnPhotoClickListener(new GalleryPhotosAdapter.OnPhotoClickListener() {
            @Override
            public void onPhotoClick(GalleryPhoto photo, int position) {
                openFullScreen(position);
            }

            @Override
            public void onPhotoLongClick(GalleryPhoto photo, int position) {
                if (canManage) {
                    showPhotoOptions(photo, position);
                }
            }
        });
        photosRecyclerView.setLayoutManager(new GridLayoutManager(requireContext(), 3));
        photosRecyclerView.setAdapter(photosAdapter);

        swipeRefreshLayout.setOnRefreshListener(this::loadPhotos);

        addPhotoFab.setVisibility(canManage ? View.VISIBLE : View.GONE);
        addPhotoFab.setOnClickListener(v -> pickImages());
        addFirstPhotoButton.setVisibility(canManage ? View.VISIBLE : View.GONE);
        addFirstPhotoButton.setOnClickListener(v -> pickImages());
        emptyStateTextView.setText(canManage
                ? "No photos in this album yet."
                : "No photos available in this album.");

        if (albumId == -1 || groupId == -1) {
            Toast.makeText(requireContext(), "Invalid album", Toast.LENGTH_SHORT).show();
            requireActivity().finish();
            return;
        }

        Log.d(TAG, "Album " + albumId + " (" + albumName + ") of group " + groupId + ", canManage " + canManage);
        loadPhotos();
    }

    private void loadPhotos() {
        String token = TokenManager.getToken(requireContext());
        if (token == null) {
            swipeRefreshLayout.setRefreshing(false);
            Toast.makeText(requireContext(), "Authentication error. Please log in again.", Toast.LENGTH_SHORT).show();
            return;
        }

        swipeRefreshLayout.setRefreshing(true);
        Call<ApiResponse<List<GalleryPhoto>>> call = apiService.getGalleryPhotos(
                "Bearer " + token, "group/gallery/photos", groupId, albumId);
        pendingCalls.add(call);
        call.enqueue(new Callback<ApiResponse<List<GalleryPhoto>>>() {
            @Override
            public void onResponse(Call<ApiResponse<List<GalleryPhoto>>> call, Response<ApiResponse<List<GalleryPhoto>>> response) {
                pendingCalls.remove(call);
                if (!isViewAlive()) return;
                swipeRefreshLayout.setRefreshing(false);
                ApiResponse<List<GalleryPhoto>> body = response.body();
                if (response.isSuccessful() && body != null && body.isSuccess()) {
                    photos.clear();
                    if (body.getData() != null) {
                        photos.addAll(body.getData());
                    }
                    photosAdapter.notifyDataSetChanged();
                    updateState();
                    Log.d(TAG, "Loaded " + photos.size() + " photos");
                } else {
                    Log.e(TAG, "Failed to load photos: HTTP " + response.code()
                            + (body != null ? ", " + body.getMessage() : ""));
                    Toast.makeText(requireContext(), "Failed to load photos", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<List<GalleryPhoto>>> call, Throwable t) {
                pendingCalls.remove(call);
                if (call.isCanceled() || !isViewAlive()) return;
                swipeRefreshLayout.setRefreshing(false);
                Log.e(TAG, "Network error loading photos", t);
                Toast.makeText(requireContext(), "Error loading photos", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private boolean isViewAlive() {
        return isAdded() && getView() != null;
    }

    private void updateState() {
        int count = photos.size();
        albumStatsTextView.setText(count == 0 ? "No photos" : count + (count == 1 ? " photo" : " photos"));
        boolean empty = photos.isEmpty();
        photosRecyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
        emptyStateLayout.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    /** Opens the album full screen on the tapped photo; the pager holds every photo of the album. */
    private void openFullScreen(int position) {
        ArrayList<String> photoUrls = new ArrayList<>();
        ArrayList<String> mimeTypes = new ArrayList<>();
        int startPosition = 0;
        for (int i = 0; i < photos.size(); i++) {
            GalleryPhoto photo = photos.get(i);
            String url = photo.getFileUrl() != null && !photo.getFileUrl().isEmpty()
                    ? photo.getFileUrl() : photo.getThumbnailUrl();
            if (url == null || url.isEmpty()) {
                continue;
            }
            if (i == position) {
                startPosition = photoUrls.size();
            }
            photoUrls.add(url);
            mimeTypes.add(guessMimeType(photo.getOriginalName(), url));
        }
        if (photoUrls.isEmpty()) {
            Toast.makeText(requireContext(), "Photo not available", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(requireContext(), FullScreenImageActivity.class);
        intent.putStringArrayListExtra("photo_urls", photoUrls);
        intent.putStringArrayListExtra("mime_types", mimeTypes);
        intent.putExtra("current_position", startPosition);
        intent.putExtra("album_name", albumName);
        startActivity(intent);
    }

    /** MIME type after the file extension of the name (or else the URL); image/jpeg by default. */
    private static String guessMimeType(String name, String url) {
        for (String candidate : new String[]{name, url}) {
            if (candidate == null) continue;
            String path = candidate;
            int query = path.indexOf('?');
            if (query >= 0) path = path.substring(0, query);
            int dot = path.lastIndexOf('.');
            if (dot >= 0 && dot < path.length() - 1) {
                String extension = path.substring(dot + 1).toLowerCase(Locale.US);
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                if (mime != null) {
                    return mime;
                }
            }
        }
        return "image/jpeg";
    }

    private void showPhotoOptions(GalleryPhoto photo, int position) {
        String[] options = {"View Photo", "Delete Photo"};
        new AlertDialog.Builder(requireContext())
                .setTitle(photo.getOriginalName() != null ? photo.getOriginalName() : "Photo")
                .setItems(options, (dialog, which) -> {
                    if (which == 0) {
                        openFullScreen(position);
                    } else {
                        confirmDeletePhoto(photo);
                    }
                })
                .show();
    }

    private void confirmDeletePhoto(GalleryPhoto photo) {
        new AlertDialog.Builder(requireContext())
                .setTitle("Delete Photo")
                .setMessage("Are you sure you want to delete this photo?\n\nThis action cannot be undone.")
                .setPositiveButton("Delete", (dialog, which) -> deletePhoto(photo))
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void deletePhoto(GalleryPhoto photo) {
        String token = TokenManager.getToken(requireContext());
        if (token == null) return;

        Call<ApiResponse<Object>> call = apiService.deletePhoto("Bearer " + token, "photo", photo.getId());
        pendingCalls.add(call);
        call.enqueue(new Callback<ApiResponse<Object>>() {
            @Override
            public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                pendingCalls.remove(call);
                if (!isViewAlive()) return;
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    Toast.makeText(requireContext(), "Photo deleted", Toast.LENGTH_SHORT).show();
                    loadPhotos();
                } else {
                    Toast.makeText(requireContext(), "Failed to delete photo", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
                pendingCalls.remove(call);
                if (call.isCanceled() || !isViewAlive()) return;
                Log.e(TAG, "Network error deleting photo", t);
                Toast.makeText(requireContext(), "Error deleting photo", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void pickImages() {
        if (!canManage) return;
        pickImagesLauncher.launch("image/*");
    }

    /**
     * Reads the chosen images off the main thread, then sends them in one multipart request.
     * If any image cannot be read, nothing is uploaded.
     */
    private void uploadPhotos(List<Uri> imageUris) {
        String token = TokenManager.getToken(requireContext());
        if (token == null) {
            Toast.makeText(requireContext(), "Authentication error. Please log in again.", Toast.LENGTH_SHORT).show();
            return;
        }
        ContentResolver resolver = requireContext().getContentResolver();

        progressBar.setVisibility(View.VISIBLE);
        addPhotoFab.setEnabled(false);
        disposables.add(Single.fromCallable(() -> buildPhotoParts(resolver, imageUris))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(parts -> sendPhotos(token, parts), throwable -> {
                    finishUpload();
                    Log.e(TAG, "Error preparing photos", throwable);
                    Toast.makeText(requireContext(), "Error preparing photo: " + throwable.getMessage(), Toast.LENGTH_SHORT).show();
                }));
    }

    private static List<MultipartBody.Part> buildPhotoParts(ContentResolver resolver, List<Uri> imageUris) throws IOException {
        List<MultipartBody.Part> parts = new ArrayList<>();
        long stamp = System.currentTimeMillis();
        for (int i = 0; i < imageUris.size(); i++) {
            Uri uri = imageUris.get(i);
            String type = resolver.getType(uri);
            if (type == null) {
                type = "image/jpeg";
            }
            byte[] bytes = readBytes(resolver, uri);
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
            String fileName = "photo_" + stamp + "_" + i + "." + (extension != null ? extension : "jpg");
            RequestBody body = RequestBody.create(bytes, MediaType.parse(type));
            parts.add(MultipartBody.Part.createFormData("photos[]", fileName, body));
        }
        return parts;
    }

    private static byte[] readBytes(ContentResolver resolver, Uri uri) throws IOException {
        try (InputStream input = resolver.openInputStream(uri)) {
            if (input == null) {
                throw new IOException("Cannot open " + uri);
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    private void sendPhotos(String token, List<MultipartBody.Part> parts) {
        Call<ApiResponse<Map<String, Object>>> call = apiService.uploadPhotosToGallery(
                "Bearer " + token, "group/gallery/upload", groupId, albumId, parts);
        pendingCalls.add(call);
        call.enqueue(new Callback<ApiResponse<Map<String, Object>>>() {
            @Override
            public void onResponse(Call<ApiResponse<Map<String, Object>>> call, Response<ApiResponse<Map<String, Object>>> response) {
                pendingCalls.remove(call);
                if (!isViewAlive()) return;
                finishUpload();
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    Toast.makeText(requireContext(), "Photos uploaded successfully", Toast.LENGTH_SHORT).show();
                    loadPhotos();
                } else {
                    String message = response.body() != null && response.body().getMessage() != null
                            ? response.body().getMessage() : "HTTP " + response.code();
                    Log.e(TAG, "Upload failed: " + message);
                    Toast.makeText(requireContext(), "Failed to upload photos: " + message, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<Map<String, Object>>> call, Throwable t) {
                pendingCalls.remove(call);
                if (call.isCanceled() || !isViewAlive()) return;
                finishUpload();
                Log.e(TAG, "Network error uploading photos", t);
                Toast.makeText(requireContext(), "Error uploading photos", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void finishUpload() {
        progressBar.setVisibility(View.GONE);
        addPhotoFab.setEnabled(true);
    }

    @Override
    public void onDestroyView() {
        disposables.clear();
        for (Call<?> call : new ArrayList<>(pendingCalls)) {
            call.cancel();
        }
        pendingCalls.clear();
        super.onDestroyView();
    }
}
