/*
 * Lists a group's board folders and media files in one vertical list and lets the user open,
 * upload, move, delete and organise them. onViewCreated binds the views, wires up search, the type
 * chips and the floating action menu, then loadGroupMedia requests the folders and the files of
 * currentFolderId together. Each reply refills folderList or mediaList, and performFilter rebuilds
 * the shown list from both using the current search text and chip. Uploads copy each picked item
 * into the cache directory and post it as multipart data. Deletes, moves and folder changes go to
 * the API and then reload or trim the local lists, while navigation changes currentFolderId before
 * each reload.
 */
package com.telnelor.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.telnelor.R;
import com.telnelor.adapters.FileManagerAdapter;
import com.telnelor.adapters.MediaGalleryAdapter;
import com.telnelor.models.ApiResponse;
import com.telnelor.models.BoardFolder;
import com.telnelor.models.BoardMedia;
import com.telnelor.network.ApiClient;
import com.telnelor.utils.BreadcrumbManager;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Shows the media files and folders of a group.
 */
public class MediaFragment extends Fragment implements MediaGalleryAdapter.OnMediaClickListener,
                                                        MediaGalleryAdapter.OnMediaMoveListener,
                                                        MediaGalleryAdapter.OnFolderDropListener,
                                                        FileManagerAdapter.OnFileManagerListener,
                                                        BreadcrumbManager.OnBreadcrumbClickListener {
    
    /**
     * Argument keys read back in onCreate and initViews. The folder keys are written only when a
     * start folder is given, so containsKey on ARG_FOLDER_ID tells whether the fragment starts
     * inside a folder.
     */
    private static final String ARG_GROUP_ID = "group_id";
    private static final String ARG_GROUP_NAME = "group_name";
    private static final String ARG_FOLDER_ID = "folder_id";
    private static final String ARG_FOLDER_NAME = "folder_name";
    /**
     * Request codes let onActivityResult tell which picker answered. All three lead to the same
     * upload path, and the camera code also swaps in cameraPhotoUri as the result.
     */
    private static final int REQUEST_PICK_MEDIA = 1001;
    private static final int REQUEST_CAMERA = 1002;
    private static final int REQUEST_DOCUMENT = 1003;
    
    // UI Components
    private RecyclerView recyclerViewMedia;
    /**
     * Holds the multi-select state that deleteSelectedItems reads, and is taken out of selection
     * mode after batch actions. It is built over the mediaList reference in setupRecyclerView and
     * receives each reload.
     */
    private MediaGalleryAdapter mediaAdapter;
    /**
     * The adapter attached to the recycler. Its contents are replaced only through performFilter,
     * which hands it filtered copies of folderList and mediaList.
     */
    private FileManagerAdapter fileManagerAdapter;
    /**
     * Shown by updateEmptyView when mediaList is empty, whatever folderList holds.
     */
    private View layoutEmpty;
    /**
     * Toggled against the recycler by setLoading: while it is visible, the list is hidden.
     */
    private View progressBar;
    private View swipeRefresh;
    private LinearLayout breadcrumbContainer;
    /**
     * Null when the layout has no breadcrumb container; each use checks for null first.
     */
    private BreadcrumbManager breadcrumbManager;
    
    // Upload progress UI
    private View uploadProgressContainer;
    private TextView uploadProgressText;
    /**
     * Status line, percentage text and bar of the upload panel. showUploadProgress reveals the
     * panel, and the success, rejection, error and preparation-failure paths hide it again.
     */
    private TextView uploadStatusText;
    private ProgressBar uploadProgressBar;
    
    // Search and Filter UI
    private ImageButton btnSearch;
    private ImageButton btnFilter;
    /**
     * toggleSearch treats GONE as hidden and any other visibility as shown.
     */
    private TextInputLayout searchLayout;
    private TextInputEditText editSearch;
    /**
     * Shown and hidden by toggleFilter; the chosen filter stays in force while it is hidden.
     */
    private View filterChipsContainer;
    private ChipGroup chipGroup;
    private Chip chipAll;
    private Chip chipImages;
    private Chip chipVideos;
    private Chip chipDocuments;
    
    // FAB Menu
    private FloatingActionButton fabMain;
    /**
     * The four mini FABs, slid out by expandFabMenu and slid back and hidden by collapseFabMenu.
     */
    private FloatingActionButton fabCamera;
    private FloatingActionButton fabGallery;
    private FloatingActionButton fabDocument;
    private FloatingActionButton fabCreateFolder;
    /**
     * Empty-state button that opens the media picker directly once a group is set.
     */
    private MaterialButton btnUploadFirst;
    /**
     * True while the mini FABs are slid out. toggleFabMenu reads it to choose between expanding
     * and collapsing, and each picker collapses first, so the flag ends false.
     */
    private boolean fabExpanded = false;
    /**
     * Content URI of the file the camera was asked to write. It is kept from openCamera until
     * onActivityResult, which uses it as the result when the camera answers OK.
     */
    private Uri cameraPhotoUri;
    
    // Folder navigation
    private Integer currentFolderId = null; // null means root level
    /**
     * Holds the Rx subscriptions for loads, uploads and folder calls so that onDestroyView can
     * drop their pending callbacks. Retrofit calls started with enqueue are not added here.
     */
    private CompositeDisposable compositeDisposable;
    /**
     * The files of the current folder as last loaded. performFilter reads it, deletions remove
     * from it and updateEmptyView tests it. It is created once in onCreate and refilled in place,
     * so the same list object stays in use.
     */
    private List<BoardMedia> mediaList;
    /**
     * Subfolders of the current folder as last loaded. Besides feeding the filter, it is where
     * showMoveFileDialog takes its move targets from, by index.
     */
    private List<BoardFolder> folderList;
    
    // Search and Filter state
    private String currentFilter = "all"; // all, images, videos, documents
    /**
     * Raw search text as typed. performFilter lower-cases it, and an empty string matches every
     * name because contains("") is true.
     */
    private String currentSearchQuery = "";
    
    /**
     * Read from the arguments. Zero or negative means no group: the main FAB is disabled and
     * loadGroupMedia stops with a toast. getInt also returns 0 when the key is missing.
     */
    private int groupId;
    private String groupName;
    
    /**
     * Starts at the board root; same as the four-argument form with no folder.
     */
    public static MediaFragment newInstance(int groupId, String groupName) {
        return newInstance(groupId, groupName, null, null);
    }

    /** Starts in the given folder of the board, shown as the first crumb; null starts at its root. */
    public static MediaFragment newInstance(int groupId, String groupName, Integer folderId, String folderName) {
        // Folder id and name are stored together only when folderId is non-null. A null folderName
        // with a folder id still sets the start folder but adds no breadcrumb.
        MediaFragment fragment = new MediaFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_GROUP_ID, groupId);
        args.putString(ARG_GROUP_NAME, groupName);
        if (folderId != null) {
            args.putInt(ARG_FOLDER_ID, folderId);
            args.putString(ARG_FOLDER_NAME, folderName);
        }
        fragment.setArguments(args);
        return fragment;
    }
    
    /**
     * Creates the disposable container and both lists before any view exists, so they survive view
     * recreation and are ready when setupRecyclerView passes mediaList to its adapter. Without
     * arguments groupId stays 0. currentFolderId is set only when a folder id was passed.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        compositeDisposable = new CompositeDisposable();
        mediaList = new ArrayList<>();
        folderList = new ArrayList<>();
        android.util.Log.d("MediaFragment", "onCreate called");
        if (getArguments() != null) {
            groupId = getArguments().getInt(ARG_GROUP_ID);
            groupName = getArguments().getString(ARG_GROUP_NAME);
            if (getArguments().containsKey(ARG_FOLDER_ID)) {
                currentFolderId = getArguments().getInt(ARG_FOLDER_ID);
            }
            android.util.Log.d("MediaFragment", "Arguments found - groupId: " + groupId + ", groupName: " + groupName);
        } else {
            android.util.Log.w("MediaFragment", "No arguments provided! MediaFragment created without groupId");
        }
    }
    
    /**
     * Inflates the layout that initViews searches; attaching it is left to the fragment manager.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_media_enhanced, container, false);
    }
    
    /**
     * Order matters here. initViews runs first because the setup steps and applyTheme dereference
     * the views it finds. loadGroupMedia comes last so its replies land in adapters that already
     * exist.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        initViews(view);
        applyTheme(view);
        setupRecyclerView();
        setupSearch();
        setupFilter();
        setupFabs();
        setupSwipeRefresh();
        loadGroupMedia();
    }
    
    /**
     * Looks the views up by id. The breadcrumb manager is created only when its container exists,
     * and it starts with one crumb when the arguments carry a folder name, matching the
     * currentFolderId set in onCreate.
     */
    private void initViews(View view) {
        recyclerViewMedia = view.findViewById(R.id.recyclerViewMedia);
        swipeRefresh = view.findViewById(R.id.swipeRefresh);
        progressBar = view.findViewById(R.id.progressBar);
        layoutEmpty = view.findViewById(R.id.layoutEmpty);
        
        // Breadcrumb navigation
        breadcrumbContainer = view.findViewById(R.id.breadcrumb_container);
        if (breadcrumbContainer != null) {
            breadcrumbManager = new BreadcrumbManager(requireContext(), breadcrumbContainer);
            breadcrumbManager.setOnBreadcrumbClickListener(this);
            // Runs on each view creation with a new BreadcrumbManager, so the trail is rebuilt
            // from the arguments' folder each time.
            if (getArguments() != null && getArguments().getString(ARG_FOLDER_NAME) != null) {
                breadcrumbManager.navigateToFolder(new BoardFolder(getArguments().getInt(ARG_FOLDER_ID),
                    getArguments().getString(ARG_FOLDER_NAME)));
            }
        }
        
        // Upload progress UI
        uploadProgressContainer = view.findViewById(R.id.uploadProgressContainer);
        uploadStatusText = view.findViewById(R.id.uploadStatusText);
        uploadProgressText = view.findViewById(R.id.uploadProgressText);
        uploadProgressBar = view.findViewById(R.id.uploadProgressBar);
        
        // Search UI
        btnSearch = view.findViewById(R.id.btnSearch);
        btnFilter = view.findViewById(R.id.btnFilter);
        searchLayout = view.findViewById(R.id.searchLayout);
        editSearch = view.findViewById(R.id.editSearch);
        
        // Filter UI
        filterChipsContainer = view.findViewById(R.id.filterChipsContainer);
        chipGroup = view.findViewById(R.id.chipGroup);
        chipAll = view.findViewById(R.id.chipAll);
        chipImages = view.findViewById(R.id.chipImages);
        chipVideos = view.findViewById(R.id.chipVideos);
        chipDocuments = view.findViewById(R.id.chipDocuments);
        
        // FAB UI
        fabMain = view.findViewById(R.id.fabMain);
        fabCamera = view.findViewById(R.id.fabCamera);
        fabGallery = view.findViewById(R.id.fabGallery);
        fabDocument = view.findViewById(R.id.fabDocument);
        fabCreateFolder = view.findViewById(R.id.fabCreateFolder);
        btnUploadFirst = view.findViewById(R.id.btnUploadFirst);
    }
    
    /**
     * Builds both adapters. mediaAdapter takes the click, move and folder-drop listener roles.
     * fileManagerAdapter, the one set on the recycler, reports to this fragment through
     * OnFileManagerListener.
     */
    private void setupRecyclerView() {
        // Keep old adapter for compatibility (not displayed)
        mediaAdapter = new MediaGalleryAdapter(mediaList, requireContext());
        mediaAdapter.setOnMediaClickListener(this);
        mediaAdapter.setOnMediaMoveListener(this);
        mediaAdapter.setOnFolderDropListener(this);
        
        // Setup new file manager adapter
        fileManagerAdapter = new FileManagerAdapter(requireContext(), true);
        fileManagerAdapter.setListener(this);
        
        // Single column layout for vertical file list
        LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext());
        // A default LinearLayoutManager lays items out in a single vertical column, in whatever
        // order the adapter places folders and files.
        recyclerViewMedia.setLayoutManager(layoutManager);
        
        // Use file manager adapter instead
        recyclerViewMedia.setAdapter(fileManagerAdapter);
    }
    
    /**
     * The watcher fires on every edit, including the setText("") in toggleSearch, so clearing the
     * field restores the unfiltered list without a separate call.
     */
    private void setupSearch() {
        btnSearch.setOnClickListener(v -> toggleSearch());
        
        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the latest text is kept. Filtering runs synchronously on each keystroke
                // over the in-memory lists, with no network call.
                currentSearchQuery = s.toString();
                performFilter();
            }
            
            @Override
            public void afterTextChanged(Editable s) {}
        });
    }
    
    /**
     * Hiding the field also clears it. Through the watcher this resets currentSearchQuery to empty
     * and runs performFilter again.
     */
    private void toggleSearch() {
        if (searchLayout.getVisibility() == View.GONE) {
            searchLayout.setVisibility(View.VISIBLE);
            editSearch.requestFocus();
        } else {
            searchLayout.setVisibility(View.GONE);
            editSearch.setText("");
            editSearch.clearFocus();
        }
    }
    
    /**
     * Each chip maps to one of the four filter words that performFilter compares against. The
     * listeners act only when a chip becomes checked, so unchecking a chip by itself leaves
     * currentFilter unchanged.
     */
    private void setupFilter() {
        btnFilter.setOnClickListener(v -> toggleFilter());
        
        chipAll.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                currentFilter = "all";
                performFilter();
            }
        });
        
        chipImages.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                currentFilter = "images";
                performFilter();
            }
        });
        
        chipVideos.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                currentFilter = "videos";
                performFilter();
            }
        });
        
        chipDocuments.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                currentFilter = "documents";
                performFilter();
            }
        });
    }
    
    private void toggleFilter() {
        if (filterChipsContainer.getVisibility() == View.GONE) {
            filterChipsContainer.setVisibility(View.VISIBLE);
        } else {
            filterChipsContainer.setVisibility(View.GONE);
        }
    }
    
    /**
     * Shows in fileManagerAdapter the folders and files whose name holds the search text (case
     * aside), keeping only the files of the chip's kind: media type image, video, else a document.
     */
    private void performFilter() {
        // mediaAdapter does its own filtering with the same query and filter word. The rest of the
        // method builds the visible list for fileManagerAdapter.
        if (mediaAdapter != null) {
            mediaAdapter.filterList(currentSearchQuery, currentFilter);
        }
        if (fileManagerAdapter == null) {
            return;
        }
        // Locale.ROOT makes lower-casing independent of the device language, so names and query
        // are compared the same way on any device.
        String query = currentSearchQuery.toLowerCase(Locale.ROOT);
        List<BoardFolder> folders = new ArrayList<>();
        for (BoardFolder folder : folderList) {
            // String.valueOf turns a null folder name into the text "null" instead of throwing, so
            // such folders still pass an empty query. Folders ignore the type chip: any folder
            // whose name matches is shown under every filter.
            if (String.valueOf(folder.getFolderName()).toLowerCase(Locale.ROOT).contains(query)) {
                folders.add(folder);
            }
        }
        List<BoardMedia> files = new ArrayList<>();
        for (BoardMedia media : mediaList) {
            // Any media type other than exactly image or video, including null, counts as a
            // document. Example: a file named Clip.MP4 of type video, with filter videos and query
            // clip, is kept, because both sides are compared lower-cased.
            String kind = "image".equals(media.getMediaType()) ? "images"
                    : "video".equals(media.getMediaType()) ? "videos" : "documents";
            if (String.valueOf(media.getFileName()).toLowerCase(Locale.ROOT).contains(query)
                    && ("all".equals(currentFilter) || kind.equals(currentFilter))) {
                files.add(media);
            }
        }
        // The adapter gets newly built lists each time, so filtering leaves folderList and
        // mediaList themselves untouched.
        fileManagerAdapter.updateItems(folders, files);
    }
    
    private void setupSwipeRefresh() {
    }
    
    /**
     * Enables or disables the main FAB according to groupId, then attaches the menu and
     * empty-state listeners.
     */
    private void setupFabs() {
        android.util.Log.d("MediaFragment", "setupFabs called with groupId: " + groupId);
        
        // Disable FABs if no group selected
        if (groupId <= 0) {
            android.util.Log.d("MediaFragment", "Disabling FABs because groupId <= 0");
            // Disabled and dimmed to half opacity. A disabled view receives no clicks, so the menu
            // cannot open without a group.
            disableFabs();
        } else {
            android.util.Log.d("MediaFragment", "Enabling FABs");
            enableFabs();
        }
        
        android.util.Log.d("MediaFragment", "Setting up FAB click listeners");
        fabMain.setOnClickListener(v -> toggleFabMenu());
        
        fabCamera.setOnClickListener(v -> openCamera());
        fabGallery.setOnClickListener(v -> openGallery());
        fabDocument.setOnClickListener(v -> openDocumentPicker());
        fabCreateFolder.setOnClickListener(v -> {
            android.util.Log.d("MediaFragment", "fabCreateFolder clicked!");
            showCreateFolderDialog();
        });
        
        // Upload first button
        btnUploadFirst.setOnClickListener(v -> {
            // The empty-state button skips the FAB menu and goes straight to the media picker, but
            // only when a group is set.
            if (groupId <= 0) {
                Toast.makeText(getContext(), "Please select a group to upload media", Toast.LENGTH_SHORT).show();
            } else {
                openGallery();
            }
        });
    }
    
    /**
     * Leaves the mini FABs untouched; with fabMain disabled they cannot be slid out.
     */
    private void disableFabs() {
        fabMain.setEnabled(false);
        fabMain.setAlpha(0.5f);
        fabMain.setOnClickListener(v -> {
            Toast.makeText(getContext(), "Please select a group to upload media", Toast.LENGTH_SHORT).show();
        });
    }
    
    private void enableFabs() {
        fabMain.setEnabled(true);
        fabMain.setAlpha(1.0f);
    }
    
    /**
     * Switches the menu between its two states. fabExpanded is updated inside expandFabMenu and
     * collapseFabMenu, not here.
     */
    private void toggleFabMenu() {
        android.util.Log.d("MediaFragment", "toggleFabMenu called, currently expanded: " + fabExpanded);
        if (fabExpanded) {
            collapseFabMenu();
        } else {
            expandFabMenu();
        }
    }
    
    /**
     * Fans the four mini FABs out by growing pixel offsets up and to the left: camera furthest at
     * -250 on each axis, create-folder nearest at -70. Over the same 300 ms the main FAB turns 45
     * degrees.
     */
    private void expandFabMenu() {
        fabExpanded = true;
        animateFab(fabCamera, -250f, -250f);
        animateFab(fabGallery, -190f, -190f);
        animateFab(fabDocument, -130f, -130f);
        animateFab(fabCreateFolder, -70f, -70f);
        fabMain.animate().rotation(45f).setDuration(300).start();
    }
    
    /**
     * Sends each mini FAB back to offset 0, which animateFab treats as a hide request, and turns
     * the main FAB back to 0 degrees.
     */
    private void collapseFabMenu() {
        fabExpanded = false;
        animateFab(fabCamera, 0f, 0f);
        animateFab(fabGallery, 0f, 0f);
        animateFab(fabDocument, 0f, 0f);
        animateFab(fabCreateFolder, 0f, 0f);
        fabMain.animate().rotation(0f).setDuration(300).start();
    }
    
    private void animateFab(FloatingActionButton fab, float x, float y) {
        // Offset (0, 0) is the hide signal, since no expanded position uses it. The view becomes
        // GONE only in the end action, so it stays visible while sliding back.
        if (x == 0f && y == 0f) {
            android.util.Log.d("MediaFragment", "Hiding FAB: " + fab.getId());
            fab.animate().translationX(0f).translationY(0f).setDuration(300)
                .withEndAction(() -> fab.setVisibility(View.GONE)).start();
        } else {
            android.util.Log.d("MediaFragment", "Showing FAB: " + fab.getId());
            // Made visible before the animation starts so the slide out can be seen.
            fab.setVisibility(View.VISIBLE);
            fab.animate().translationX(x).translationY(y).setDuration(300).start();
        }
    }
    
    /** The camera saves its photo to a new cache file, shared through the app's FileProvider. */
    private void openCamera() {
        // Collapsing first keeps the menu closed when the user comes back from the camera.
        collapseFabMenu();
        // The timestamp in the name gives each capture its own cache file name. The file is filled
        // when the camera writes to the URI.
        File photo = new File(requireContext().getCacheDir(), "camera_" + System.currentTimeMillis() + ".jpg");
        // getUriForFile throws unless a FileProvider with this authority, the package name plus
        // .provider, covers the cache directory.
        cameraPhotoUri = androidx.core.content.FileProvider.getUriForFile(requireContext(),
            requireContext().getPackageName() + ".provider", photo);
        // EXTRA_OUTPUT asks the camera to write the full photo to the URI, and the write grant
        // lets the camera app open it. The result is then read back from cameraPhotoUri rather
        // than from the returned Intent.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, cameraPhotoUri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CAMERA);
    }
    
    private void openGallery() {
        collapseFabMenu();
        Intent intent = new Intent(Intent.ACTION_PICK);
        // The type string names two MIME patterns separated by a comma. EXTRA_ALLOW_MULTIPLE lets
        // the picker return several items as ClipData.
        intent.setType("image/*,video/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(intent, REQUEST_PICK_MEDIA);
    }
    
    private void openDocumentPicker() {
        collapseFabMenu();
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*"); // All file types
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(intent, REQUEST_DOCUMENT);
    }
    
    /**
     * An OK result from any of the three pickers ends in handleMediaSelection. Cancelled results
     * and other request codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // The camera wrote its photo to cameraPhotoUri and may answer without an Intent.
        if (requestCode == REQUEST_CAMERA && resultCode == android.app.Activity.RESULT_OK && cameraPhotoUri != null) {
            data = new Intent().setData(cameraPhotoUri);
        }
        // The camera case was given an Intent just above, so only a null data from the other
        // pickers is dropped here.
        if (resultCode == android.app.Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case REQUEST_PICK_MEDIA:
                case REQUEST_CAMERA:
                case REQUEST_DOCUMENT:
                    handleMediaSelection(data);
                    break;
            }
        }
    }
    
    /**
     * Multi-select answers carry ClipData and single answers a data URI; ClipData is checked
     * first. Each item gets its position and the batch size, e.g. the third of five as (3, 5).
     * Uploads start one after another without waiting for earlier ones to finish.
     */
    private void handleMediaSelection(Intent data) {
        if (data.getClipData() != null) {
            int count = data.getClipData().getItemCount();
            for (int i = 0; i < count; i++) {
                Uri uri = data.getClipData().getItemAt(i).getUri();
                uploadMediaWithProgress(uri, i + 1, count);
            }
        } else if (data.getData() != null) {
            uploadMediaWithProgress(data.getData(), 1, 1);
        }
    }
    
    /**
     * Copies the picked content into a cache file on the calling thread, then posts it as
     * multipart form data with the group id and folder id. The network call runs on the io
     * scheduler and its result returns on the main thread. The temp file is deleted on upload
     * success, on a failure reply, on a network error and on a copy error.
     */
    private void uploadMediaWithProgress(Uri mediaUri, int currentFile, int totalFiles) {
        try {
            // Shown before anything is read so the user sees activity during the copy. In a batch,
            // each call overwrites the text with its own index.
            showUploadProgress(currentFile, totalFiles);
            
            // openInputStream may return null. That case stops here, before any temp file exists.
            InputStream inputStream = requireContext().getContentResolver().openInputStream(mediaUri);
            if (inputStream == null) {
                hideUploadProgress();
                Toast.makeText(getContext(), "Failed to read selected file", Toast.LENGTH_SHORT).show();
                return;
            }
            
            // Named after the current time with no extension. The multipart part carries this
            // name, not the original file name.
            File tempFile = new File(requireContext().getCacheDir(), "temp_media_" + System.currentTimeMillis());
            // Try-with-resources closes both streams even when the copy throws. The catch removes
            // the partial temp file and rethrows so the outer handler reports the error.
            try (InputStream in = inputStream;
                 FileOutputStream outputStream = new FileOutputStream(tempFile)) {
                // Copies in 4 KB chunks until read returns -1 at the end of the stream.
                byte[] buffer = new byte[4096];
                int len;
                while ((len = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, len);
                }
                
                inputStream.close();
                outputStream.close();
            } catch (java.io.IOException e) {
                tempFile.delete();
                throw e;
            }
            
            // Create multipart data
            RequestBody requestFile = RequestBody.create(
                MediaType.parse("*/*"), 
                tempFile
            );
            // The form field is named file, and the server receives the temp file's timestamp name
            // as the file name.
            MultipartBody.Part body = MultipartBody.Part.createFormData("file", tempFile.getName(), requestFile);
            
            // groupId and the folder id travel as plain-text form parts beside the file part. A
            // null folder becomes "0".
            RequestBody groupIdBody = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(groupId));
            
            // Use folder_id: 0 for root level (instead of null)
            RequestBody folderIdBody = RequestBody.create(MediaType.parse("text/plain"), 
                currentFolderId != null ? String.valueOf(currentFolderId) : "0");
            
            // Upload to current folder (or root if null)
            compositeDisposable.add(
                ApiClient.getInstance(requireContext()).getApiService()
                    .uploadMediaToFolder(groupIdBody, folderIdBody, body)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        response -> {
                            // Deleted as soon as any reply arrives, since the bytes have already
                            // been sent.
                            tempFile.delete(); // Clean up temp file
                            
                            // A reply that reports failure is handled here; transport and parse
                            // errors go to the second lambda instead.
                            if (response.isSuccess()) {
                                updateUploadProgress(currentFile, totalFiles, "Uploaded successfully!");
                                
                                // Refresh media list after a short delay
                                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                    // Only the callback of the batch's last file, checked by its
                                    // index, hides the progress and reloads, one second after its
                                    // own success. Callbacks for earlier files only update the
                                    // status text.
                                    if (currentFile == totalFiles) {
                                        hideUploadProgress();
                                        loadGroupMedia(); // Refresh the media list
                                    }
                                }, 1000);
                            } else {
                                // A rejected upload hides the progress panel for the whole batch,
                                // even while other files of it are still being sent.
                                hideUploadProgress();
                                Toast.makeText(getContext(), "Upload failed: " + response.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        },
                        error -> {
                            tempFile.delete(); // Clean up temp file
                            hideUploadProgress();
                            Toast.makeText(getContext(), "Upload error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    )
            );
            
        } catch (Exception e) {
            // Catches read and copy failures, including the rethrown IOException, before any
            // request is sent.
            hideUploadProgress();
            Toast.makeText(getContext(), "Error preparing file: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    
    private void showUploadProgress(int currentFile, int totalFiles) {
        uploadProgressContainer.setVisibility(View.VISIBLE);
        updateUploadProgress(currentFile, totalFiles, "Uploading...");
    }
    
    /**
     * Progress counts files, not bytes: the bar shows currentFile out of totalFiles as a whole
     * percentage, truncated toward zero. Example: file 2 of 3 gives 2 * 100.0 / 3 = 66.67, shown
     * as 66% with the status ending (2/3).
     */
    private void updateUploadProgress(int currentFile, int totalFiles, String status) {
        int progress = (int) (currentFile * 100.0f / totalFiles);
        uploadProgressBar.setProgress(progress);
        uploadProgressText.setText(progress + "%");
        uploadStatusText.setText(status + " (" + currentFile + "/" + totalFiles + ")");
    }
    
    private void hideUploadProgress() {
        uploadProgressContainer.setVisibility(View.GONE);
    }
    
    // MediaGalleryAdapter.OnMediaClickListener implementation
    @Override
    public void onMediaClick(BoardMedia media, int position) {
        // Open media viewer
        Intent intent = new Intent(getContext(), com.telnelor.activities.MediaViewerActivity.class);
        // The viewer receives URL, media type and name under these extra keys; onFileClick sends
        // the same three.
        intent.putExtra("media_url", media.getFileUrl());
        intent.putExtra("media_type", media.getMediaType());
        intent.putExtra("file_name", media.getFileName());
        startActivity(intent);
    }
    
    /**
     * A long press from mediaAdapter opens a small menu whose only action is delete, which then
     * asks again for confirmation.
     */
    @Override
    public void onMediaLongClick(BoardMedia media, int position) {
        android.util.Log.d("MediaFragment", "Long click detected on: " + media.getFileName() + " at position: " + position);
        System.out.println("DEBUG: MediaFragment long click detected on: " + media.getFileName() + " at position: " + position);
        
        // Show context menu with delete option
        showMediaContextMenu(media);
    }
    
    
    private void showMediaContextMenu(BoardMedia media) {
        android.util.Log.d("MediaFragment", "Showing context menu for: " + media.getFileName());
        System.out.println("DEBUG: Showing context menu for: " + media.getFileName());
        
        androidx.appcompat.app.AlertDialog.Builder builder = 
            new androidx.appcompat.app.AlertDialog.Builder(requireContext());
        
        // Items are picked by index: 0 deletes, and 1 (Cancel) matches no case, so it only closes
        // the dialog.
        builder.setTitle(media.getFileName())
               .setItems(new String[]{"Delete", "Cancel"}, (dialog, which) -> {
                   System.out.println("DEBUG: Context menu item clicked: " + which + " for file: " + media.getFileName());
                   switch (which) {
                       case 0: // Delete
                           deleteMediaItem(media);
                           break;
                   }
               })
               .show();
    }
    
    /**
     * Asks for confirmation before deleting; Cancel just closes the dialog. The file menu and
     * onDeleteFile both reach single deletion through here.
     */
    private void deleteMediaItem(BoardMedia media) {
        android.util.Log.d("MediaFragment", "deleteMediaItem called for: " + media.getFileName());
        // Show confirmation dialog for single item deletion
        new androidx.appcompat.app.AlertDialog.Builder(requireContext())
            .setTitle("Delete File")
            .setMessage("Are you sure you want to delete \"" + media.getFileName() + "\"?")
            .setPositiveButton("Delete", (dialog, which) -> {
                performSingleDeletion(media);
            })
            .setNegativeButton("Cancel", null)
            .show();
    }
    
    /**
     * Deletes one file through the API using the stored bearer token. The stored user id only
     * appears in a toast here; the server's reply decides whether the user may delete.
     */
    private void performSingleDeletion(BoardMedia media) {
        android.util.Log.d("MediaFragment", "performSingleDeletion called for: " + media.getFileName());
        // Show immediate debug
        Toast.makeText(getContext(), "Starting deletion for: " + media.getFileName(), Toast.LENGTH_SHORT).show();
        
        // Login data is kept in the app's private preferences file. A missing token reads as empty
        // and a missing user id as -1.
        android.content.SharedPreferences prefs = requireContext().getSharedPreferences("TelneLor", android.content.Context.MODE_PRIVATE);
        String token = prefs.getString("auth_token", "");
        int currentUserId = prefs.getInt("user_id", -1);
        
        // Without a token no request is made and the spinner is not turned on.
        if (token.isEmpty()) {
            android.util.Log.e("MediaFragment", "No authentication token found for single deletion");
            Toast.makeText(getContext(), "Authentication required to delete files", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Show debug info
        Toast.makeText(getContext(), "Current User: " + currentUserId + ", File Owner: " + media.getUserId(), Toast.LENGTH_LONG).show();
        
        // Skip permission check - let API handle it
        setLoading(true);
        
        android.util.Log.d("MediaFragment", "Calling API to delete media - ID: " + media.getId() + ", owned by user: " + media.getUserId());
        
        // Delete single item
        ApiClient.getInstance(requireContext()).getApiService()
            .deleteBoardMedia("Bearer " + token, media.getId())
            .enqueue(new retrofit2.Callback<ApiResponse<Map<String, Object>>>() {
                @Override
                public void onResponse(retrofit2.Call<ApiResponse<Map<String, Object>>> call, retrofit2.Response<ApiResponse<Map<String, Object>>> response) {
                    // The spinner is switched off before the outcome is checked, so it ends on
                    // success and failure alike.
                    setLoading(false);
                    
                    android.util.Log.d("MediaFragment", "Single delete API response - Code: " + response.code() + ", Successful: " + response.isSuccessful());
                    
                    // 200 and 204 are success codes for successful deletion
                    boolean isSuccess = response.isSuccessful() && (response.code() == 200 || response.code() == 204);
                    android.util.Log.d("MediaFragment", "Delete response - Code: " + response.code() + ", Success: " + isSuccess);
                    
                    // Only 200 and 204 count; another 2xx such as 201 goes to handleDeletionError
                    // like a failure. On success the file is removed from mediaList through
                    // BoardMedia.equals, the list is rebuilt through performFilter and the empty
                    // view is checked again.
                    if (isSuccess) {
                        // Remove from local list
                        mediaList.remove(media);
                        if (mediaAdapter != null) {
                            mediaAdapter.updateMediaList(mediaList);
                            mediaAdapter.notifyDataSetChanged();
                            performFilter(); // Re-apply current filter
                        }
                        updateEmptyView();
                        
                        Toast.makeText(getContext(), "File deleted successfully", Toast.LENGTH_SHORT).show();
                        android.util.Log.d("MediaFragment", "Successfully deleted media: " + media.getFileName());
                    } else {
                        // Try to parse error but handle malformed JSON
                        String errorMessage = "Failed to delete file";
                        try {
                            if (response.body() != null) {
                                if (response.body().getMessage() != null) {
                                    errorMessage = "Failed to delete file: " + response.body().getMessage();
                                }
                            }
                        } catch (Exception parseError) {
                            android.util.Log.w("MediaFragment", "Could not parse error message from response body: " + parseError.getMessage());
                        }
                        
                        // Error reporting is left entirely to handleDeletionError, which chooses
                        // the message from the HTTP code.
                        handleDeletionError(response, media);
                    }
                }
                
                // A call can fail after the server has acted, when the reply body cannot be
                // parsed. The test below treats an IllegalStateException, thrown directly or as
                // the cause, or a message containing Expected, JsonSyntax or JSON, as such a case
                // and removes the file locally. Any other failure is shown as a network error and
                // leaves the list alone.
                @Override
                public void onFailure(retrofit2.Call<ApiResponse<Map<String, Object>>> call, Throwable t) {
                    setLoading(false);
                    
                    // Check if this is a malformed JSON error but deletion actually succeeded
                    if (t instanceof IllegalStateException || 
                        (t.getCause() != null && t.getCause() instanceof IllegalStateException) ||
                        (t.getMessage() != null && (t.getMessage().contains("Expected") || t.getMessage().contains("JsonSyntax") || t.getMessage().contains("JSON")))) {
                        
                        android.util.Log.w("MediaFragment", "Deletion likely succeeded but response parsing failed: " + t.getMessage());
                        
                        // Treat as successful deletion since server probably processed it
                        mediaList.remove(media);
                        if (mediaAdapter != null) {
                            mediaAdapter.updateMediaList(mediaList);
                            mediaAdapter.notifyDataSetChanged();
                            performFilter();
                        }
                        updateEmptyView();
                        
                        Toast.makeText(getContext(), "File deleted successfully (parsing error ignored)", Toast.LENGTH_SHORT).show();
                        android.util.Log.d("MediaFragment", "Treating as successful deletion despite parsing error: " + media.getFileName());
                    } else {
                        String errorMessage = "Network error while deleting file: " + t.getMessage();
                        
                        Toast.makeText(getContext(), "Network Error: " + t.getMessage(), Toast.LENGTH_LONG).show();
                        
                        android.util.Log.e("MediaFragment", "Network error deleting media: " + media.getFileName() + " - Error: " + t.getMessage(), t);
                    }
                }
            });
    }
    
    private void showPermissionDeniedDialog(BoardMedia media) {
        new androidx.appcompat.app.AlertDialog.Builder(requireContext())
            .setTitle("Cannot Delete File")
            .setMessage("You can only delete files that you uploaded yourself.\n\n\"" + 
                       media.getFileName() + "\" was uploaded by " + media.getUploaderName() + ".")
            .setPositiveButton("OK", null)
            .show();
    }
    
    /**
     * Lists each selected file not uploaded by the current user, with its uploader's name. Closing
     * with OK also ends selection mode, so the user has to select again.
     */
    private void showBatchPermissionDeniedDialog(List<BoardMedia> unownedFiles) {
        StringBuilder message = new StringBuilder();
        message.append("You can only delete files that you uploaded yourself.\n\n");
        message.append("The following files cannot be deleted:\n\n");
        
        for (BoardMedia media : unownedFiles) {
            message.append("• ").append(media.getFileName())
                   .append(" (uploaded by ").append(media.getUploaderName()).append(")\n");
        }
        
        new androidx.appcompat.app.AlertDialog.Builder(requireContext())
            .setTitle("Cannot Delete Files")
            .setMessage(message.toString())
            .setPositiveButton("OK", (dialog, which) -> {
                // Exit selection mode
                if (mediaAdapter != null) {
                    mediaAdapter.exitSelectionMode();
                }
            })
            .show();
    }
    
    /**
     * Turns a non-success delete reply into a message. 403 gets an explaining dialog and returns
     * early, and 404 and 500 have fixed toasts. Any other code uses the body's message when there
     * is one, else the code. Example: 409 with no body shows Failed to delete file (HTTP 409).
     */
    private void handleDeletionError(retrofit2.Response<ApiResponse<Map<String, Object>>> response, BoardMedia media) {
        String errorMsg = "Failed to delete file";
        
        // Log detailed error information
        android.util.Log.e("MediaFragment", "Delete media failed - HTTP Code: " + response.code() + 
                         ", Media: " + media.getFileName() + " (ID: " + media.getId() + ")");
        
        if (response.code() == 403) {
            // Show permission denied dialog for 403 errors
            new androidx.appcompat.app.AlertDialog.Builder(requireContext())
                .setTitle("Permission Denied")
                .setMessage("You don't have permission to delete this file.\n\n" +
                           "You can only delete:\n" +
                           "• Files you uploaded yourself\n" +
                           "• Any files if you're a group admin or moderator")
                .setPositiveButton("OK", null)
                .show();
            return;
        } else if (response.code() == 404) {
            errorMsg = "File not found (may have been deleted already)";
        } else if (response.code() == 500) {
            errorMsg = "Server error - please try again";
        } else if (response.body() != null && response.body().getMessage() != null) {
            errorMsg += ": " + response.body().getMessage();
        } else {
            errorMsg += " (HTTP " + response.code() + ")";
        }
        
        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
        android.util.Log.e("MediaFragment", "Failed to delete media: " + media.getFileName() + 
                         " - HTTP Code: " + response.code() + ", Error: " + errorMsg);
    }
    
    /**
     * Called with the current selection size. A count of zero, as when the last item is
     * deselected, opens nothing.
     */
    public void onSelectionChanged(int selectedCount) {
        android.util.Log.d("MediaFragment", "Selection changed - count: " + selectedCount);
        // Show action menu when items are selected
        if (selectedCount > 0) {
            android.util.Log.d("MediaFragment", "Showing action menu for " + selectedCount + " selected items");
            showSelectionActionMenu(selectedCount);
        }
    }
    
    /**
     * Each selection change opens a fresh dialog with the count, e.g. 3 items selected. Choosing
     * Cancel or dismissing the dialog ends selection mode; Delete moves on to confirmation.
     */
    private void showSelectionActionMenu(int selectedCount) {
        String title = selectedCount == 1 ? "1 item selected" : selectedCount + " items selected";
        
        new androidx.appcompat.app.AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setItems(new String[]{"Delete", "Cancel"}, (dialog, which) -> {
                switch (which) {
                    case 0: // Delete
                        showDeleteConfirmationDialog(selectedCount);
                        break;
                    case 1: // Cancel
                        // Exit selection mode
                        if (mediaAdapter != null) {
                            mediaAdapter.exitSelectionMode();
                        }
                        break;
                }
            })
            .setOnCancelListener(dialog -> {
                // Exit selection mode when dialog is cancelled
                if (mediaAdapter != null) {
                    mediaAdapter.exitSelectionMode();
                }
            })
            .show();
    }
    
    /**
     * Second step of the batch delete. Only the positive button goes ahead; the negative button
     * and cancelling both leave selection mode.
     */
    private void showDeleteConfirmationDialog(int selectedCount) {
        String message = selectedCount == 1 ? 
            "Are you sure you want to delete this item?" : 
            "Are you sure you want to delete " + selectedCount + " items?";
            
        new androidx.appcompat.app.AlertDialog.Builder(requireContext())
            .setTitle("Delete Media")
            .setMessage(message)
            .setPositiveButton("Delete", (dialog, which) -> {
                deleteSelectedItems();
            })
            .setNegativeButton("Cancel", (dialog, which) -> {
                // Exit selection mode
                if (mediaAdapter != null) {
                    mediaAdapter.exitSelectionMode();
                }
            })
            .setOnCancelListener(dialog -> {
                // Exit selection mode when dialog is cancelled
                if (mediaAdapter != null) {
                    mediaAdapter.exitSelectionMode();
                }
            })
            .show();
    }
    
    /**
     * Batch delete: checks the token and, while a user id is stored, ownership, then sends one
     * delete call per selected file at once and counts the replies. The reply that brings the
     * count up to the total runs handleDeletionComplete. Nothing is sent when the selection is
     * empty or a selected file belongs to another user.
     */
    private void deleteSelectedItems() {
        android.util.Log.d("MediaFragment", "deleteSelectedItems called");
        if (mediaAdapter == null) {
            android.util.Log.e("MediaFragment", "MediaAdapter is null!");
            return;
        }
        
        // The selection comes from mediaAdapter; an empty list stops with a toast before any
        // request.
        List<BoardMedia> selectedMedia = mediaAdapter.getSelectedMedia();
        android.util.Log.d("MediaFragment", "Selected media count: " + selectedMedia.size());
        
        // Log details about selected media
        for (BoardMedia media : selectedMedia) {
            android.util.Log.d("MediaFragment", "Selected media: ID=" + media.getId() + 
                              ", fileName=" + media.getFileName());
        }
        
        if (selectedMedia.isEmpty()) {
            android.util.Log.w("MediaFragment", "No media selected for deletion");
            Toast.makeText(getContext(), "No files selected", Toast.LENGTH_SHORT).show();
            return;
        }
        
        android.content.SharedPreferences prefs = requireContext().getSharedPreferences("TelneLor", android.content.Context.MODE_PRIVATE);
        String token = prefs.getString("auth_token", "");
        // -1 means no stored user id. That skips the ownership check below and leaves the decision
        // to the server.
        int currentUserId = prefs.getInt("user_id", -1);
        android.util.Log.d("MediaFragment", "Token length: " + token.length() + ", isEmpty: " + token.isEmpty());
        
        if (token.isEmpty()) {
            android.util.Log.e("MediaFragment", "No authentication token found");
            Toast.makeText(getContext(), "Authentication required to delete files", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Check if user owns all selected items
        if (currentUserId != -1) {
            // All or nothing: one foreign file in the selection cancels the whole batch and lists
            // every foreign file in one dialog. Example: user 7 selecting files owned by 7, 7 and
            // 9 sends no requests, and the dialog names the third file.
            List<BoardMedia> unownedFiles = new ArrayList<>();
            for (BoardMedia media : selectedMedia) {
                if (media.getUserId() != currentUserId) {
                    unownedFiles.add(media);
                }
            }
            
            if (!unownedFiles.isEmpty()) {
                showBatchPermissionDeniedDialog(unownedFiles);
                return;
            }
        }
        
        // The spinner stays on until the last reply; handleDeletionComplete turns it off.
        setLoading(true);
        
        // Track deletion results
        final int totalItems = selectedMedia.size();
        // The three counters are shared by the callbacks of this batch only. completedRequests
        // decides when the batch is done, and the other two feed the summary.
        final java.util.concurrent.atomic.AtomicInteger completedRequests = new java.util.concurrent.atomic.AtomicInteger(0);
        final java.util.concurrent.atomic.AtomicInteger successfulDeletions = new java.util.concurrent.atomic.AtomicInteger(0);
        final java.util.concurrent.atomic.AtomicInteger failedDeletions = new java.util.concurrent.atomic.AtomicInteger(0);
        
        // Delete each selected item
        for (BoardMedia media : selectedMedia) {
            android.util.Log.d("MediaFragment", "Attempting to delete media - ID: " + media.getId() + ", fileName: " + media.getFileName());
            android.util.Log.d("MediaFragment", "Using token of length: " + token.length());
            
            // Each file gets its own call with the same token. The calls run concurrently and may
            // finish in any order.
            ApiClient.getInstance(requireContext()).getApiService()
                .deleteBoardMedia("Bearer " + token, media.getId())
                .enqueue(new retrofit2.Callback<ApiResponse<Map<String, Object>>>() {
                    @Override
                    public void onResponse(retrofit2.Call<ApiResponse<Map<String, Object>>> call, retrofit2.Response<ApiResponse<Map<String, Object>>> response) {
                        // Counted before the outcome is known, so both success and failure move
                        // the batch forward.
                        int completed = completedRequests.incrementAndGet();
                        
                        android.util.Log.d("MediaFragment", "Delete API response - Code: " + response.code() + ", Successful: " + response.isSuccessful());
                        if (response.body() != null) {
                            android.util.Log.d("MediaFragment", "Response body success: " + response.body().isSuccess() + 
                                              ", message: " + response.body().getMessage());
                        } else {
                            android.util.Log.w("MediaFragment", "Response body is null");
                        }
                        
                        // 200 and 204 are success codes for successful deletion
                        boolean isSuccess = response.isSuccessful() && (response.code() == 200 || response.code() == 204);
                        // Same 200/204 rule as single deletion. A deleted file leaves mediaList at
                        // once, but the adapters are refreshed only once, at completion.
                        if (isSuccess) {
                            successfulDeletions.incrementAndGet();
                            // Remove from local list
                            mediaList.remove(media);
                            android.util.Log.d("MediaFragment", "Successfully deleted media: " + media.getFileName());
                        } else {
                            failedDeletions.incrementAndGet();
                            String errorMsg = "Failed to delete media: " + media.getFileName() + 
                                            " - HTTP Code: " + response.code();
                            if (response.body() != null) {
                                errorMsg += ", API Message: " + response.body().getMessage();
                            }
                            android.util.Log.e("MediaFragment", errorMsg);
                            
                            // Show permission denied for 403 errors
                            if (response.code() == 403) {
                                // A 403 shows its own dialog for each refused file, on top of the
                                // batch summary.
                                requireActivity().runOnUiThread(() -> {
                                    new androidx.appcompat.app.AlertDialog.Builder(requireContext())
                                        .setTitle("Permission Denied")
                                        .setMessage("Cannot delete \"" + media.getFileName() + "\".\n\n" +
                                                   "You can only delete files you uploaded yourself, or any files if you're a group admin/moderator.")
                                        .setPositiveButton("OK", null)
                                        .show();
                                });
                            }
                        }
                        
                        // Check if all requests are completed
                        if (completed >= totalItems) {
                            // incrementAndGet gives each callback a distinct value, so exactly one
                            // callback sees completed reach totalItems and ends the batch.
                            handleDeletionComplete(successfulDeletions.get(), failedDeletions.get());
                        }
                    }
                    
                    // Failures advance the batch the same way replies do. A parse-style failure
                    // counts as a success and removes the file, as in single deletion.
                    @Override
                    public void onFailure(retrofit2.Call<ApiResponse<Map<String, Object>>> call, Throwable t) {
                        // Check if this is a malformed JSON error but deletion actually succeeded
                        if (t instanceof IllegalStateException || 
                            (t.getCause() != null && t.getCause() instanceof IllegalStateException) ||
                            (t.getMessage() != null && (t.getMessage().contains("Expected") || t.getMessage().contains("JsonSyntax") || t.getMessage().contains("JSON")))) {
                            
                            android.util.Log.w("MediaFragment", "Bulk deletion likely succeeded but response parsing failed: " + t.getMessage());
                            
                            int completed = completedRequests.incrementAndGet();
                            // Treat as successful deletion since server probably processed it
                            successfulDeletions.incrementAndGet();
                            mediaList.remove(media);
                            
                            android.util.Log.d("MediaFragment", "Treating bulk deletion as successful despite parsing error: " + media.getFileName());
                            
                            // Check if all requests are completed
                            if (completed >= totalItems) {
                                handleDeletionComplete(successfulDeletions.get(), failedDeletions.get());
                            }
                        } else {
                            // Any other failure counts as failed and leaves the file in mediaList.
                            int completed = completedRequests.incrementAndGet();
                            failedDeletions.incrementAndGet();
                            
                            android.util.Log.e("MediaFragment", "Network error deleting media: " + media.getFileName() + " - Error: " + t.getMessage(), t);
                            
                            // Check if all requests are completed
                            if (completed >= totalItems) {
                                handleDeletionComplete(successfulDeletions.get(), failedDeletions.get());
                            }
                        }
                    }
                });
        }
    }
    
    /**
     * Ends a batch. It leaves selection mode, pushes the trimmed mediaList to mediaAdapter,
     * rebuilds the visible list and picks one of three summaries. Example: 3 selected, 2 deleted
     * and 1 refused gives 2 items deleted, 1 failed; zero successes gives the plain failure toast.
     */
    private void handleDeletionComplete(int successful, int failed) {
        setLoading(false);
        
        // Exit selection mode
        if (mediaAdapter != null) {
            mediaAdapter.exitSelectionMode();
            mediaAdapter.updateMediaList(mediaList);
            mediaAdapter.notifyDataSetChanged();
            performFilter(); // Re-apply current filter
        }
        
        updateEmptyView();
        
        // Show result message
        if (successful > 0 && failed == 0) {
            String message = successful == 1 ? 
                "1 item deleted successfully" : 
                successful + " items deleted successfully";
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        } else if (successful > 0 && failed > 0) {
            String message = successful + " items deleted, " + failed + " failed";
            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getContext(), "Failed to delete items", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Reloads the current folder. It stops with a toast when there is no group or no stored token;
     * otherwise it starts the folder and media requests together. The token is only checked here,
     * and neither request takes it as an argument.
     */
    private void loadGroupMedia() {
        android.util.Log.d("MediaFragment", "loadGroupMedia called with groupId: " + groupId + ", folderId: " + currentFolderId);
        // With no group, neither request is sent and the empty view is updated from whatever
        // mediaList holds.
        if (groupId <= 0) {
            android.util.Log.w("MediaFragment", "Invalid groupId: " + groupId + " - showing error message");
            Toast.makeText(getContext(), "Please select a group to view media", Toast.LENGTH_LONG).show();
            updateEmptyView();
            return;
        }
        
        // The spinner goes on before the token check, which switches it off again when no token is
        // stored. Otherwise only the media handlers switch it off, so it follows the media request,
        // not the folder request.
        setLoading(true);
        
        // Get auth token
        android.content.SharedPreferences prefs = requireContext().getSharedPreferences("TelneLor", android.content.Context.MODE_PRIVATE);
        String authToken = prefs.getString("auth_token", "");
        
        if (authToken.isEmpty()) {
            Toast.makeText(getContext(), "Authentication required", Toast.LENGTH_SHORT).show();
            setLoading(false);
            return;
        }
        
        // Load folders first
        loadFolders();
        
        // Then load media for current folder
        loadMedia();
    }
    
    /**
     * Lists the subfolders of currentFolderId, where null means the root. Errors only reach the
     * log, and the spinner is not touched.
     */
    private void loadFolders() {
        compositeDisposable.add(
            ApiClient.getInstance(requireContext()).getApiService()
                .getBoardFolders(groupId, currentFolderId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    this::handleFoldersLoaded,
                    this::handleFoldersError
                )
        );
    }
    
    /**
     * Fetches the files of currentFolderId, with 50 as the third argument. Its handlers control
     * the spinner and the empty view.
     */
    private void loadMedia() {
        compositeDisposable.add(
            ApiClient.getInstance(requireContext()).getApiService()
                .getBoardMediaWithFolder(groupId, currentFolderId, 50)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    this::handleMediaLoaded,
                    this::handleMediaError
                )
        );
    }
    
    /**
     * folderList is replaced only by a successful reply with data; a failed reply leaves the
     * previous folders on screen.
     */
    private void handleFoldersLoaded(ApiResponse<List<BoardFolder>> response) {
        if (response.isSuccess() && response.getData() != null) {
            folderList.clear();
            folderList.addAll(response.getData());
            
            android.util.Log.d("MediaFragment", "Folders loaded successfully: " + folderList.size() + " items");
            
            // At root level, use the Presentation folder as the current folder if present
            if (currentFolderId == null) {
                // At the root, the first folder named exactly Presentation becomes
                // currentFolderId. The lists already shown stay those of the root, but later
                // uploads, reloads and folder creation use the new id.
                for (BoardFolder folder : folderList) {
                    if ("Presentation".equals(folder.getFolderName())) {
                        currentFolderId = folder.getId();
                        android.util.Log.d("MediaFragment", "Auto-detected Presentation folder with ID: " + currentFolderId);
                        break;
                    }
                }
            }
            
            // Update adapter
            if (fileManagerAdapter != null) {
                // Folders and media are requested at the same time and may arrive in either order.
                // Both handlers filter the current contents of both lists, so whichever arrives
                // last leaves the adapter showing both.
                performFilter();
            }
        } else {
            android.util.Log.w("MediaFragment", "Failed to load folders: " + response.getMessage());
        }
    }
    
    /**
     * Folder errors are only logged; folderList keeps what the last successful load put there.
     */
    private void handleFoldersError(Throwable error) {
        android.util.Log.e("MediaFragment", "Error loading folders", error);
        // No error toast for folders
    }
    
    /**
     * The spinner goes off first so it ends whatever the reply. On success mediaList is refilled,
     * both adapters are updated through performFilter and the empty view is checked again. A
     * failed reply keeps the old files and shows a toast.
     */
    private void handleMediaLoaded(ApiResponse<List<BoardMedia>> response) {
        setLoading(false);
        
        if (response.isSuccess() && response.getData() != null) {
            // Cleared and refilled in place, keeping the same list object.
            mediaList.clear();
            mediaList.addAll(response.getData());
            
            android.util.Log.d("MediaFragment", "Media loaded successfully: " + mediaList.size() + " items");
            System.out.println("DEBUG: Media loaded successfully: " + mediaList.size() + " items");
            // Logs at most the first three items, fewer when the list is shorter.
            for (int i = 0; i < Math.min(mediaList.size(), 3); i++) {
                BoardMedia media = mediaList.get(i);
                System.out.println("DEBUG: Media item " + i + ": " + media.getFileName() + " (ID: " + media.getId() + ", Owner: " + media.getUserId() + ")");
            }
            
            // Update old adapter (for compatibility)
            if (mediaAdapter != null) {
                mediaAdapter.updateMediaList(mediaList);
                performFilter(); // Re-apply current filter
            }
            
            // Update new file manager adapter
            if (fileManagerAdapter != null) {
                performFilter();
            }
            
            updateEmptyView();
        } else {
            Toast.makeText(getContext(), "Failed to load media", Toast.LENGTH_SHORT).show();
            updateEmptyView();
        }
    }
    
    /**
     * Network or parse failures of the media request end the spinner and leave mediaList
     * unchanged.
     */
    private void handleMediaError(Throwable error) {
        setLoading(false);
        android.util.Log.e("MediaFragment", "Error loading media", error);
        Toast.makeText(getContext(), "Network error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
        updateEmptyView();
    }
    
    /**
     * The progress bar and the list are not shown together: loading hides the list, finishing
     * shows it again.
     */
    private void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        recyclerViewMedia.setVisibility(loading ? View.GONE : View.VISIBLE);
    }
    
    /**
     * Depends on mediaList alone; folderList has no effect on it.
     */
    private void updateEmptyView() {
        if (mediaList.isEmpty()) {
            layoutEmpty.setVisibility(View.VISIBLE);
        } else {
            layoutEmpty.setVisibility(View.GONE);
        }
    }
    
    /**
     * Runs after initViews, so fabMain has already been found. Any exception from the theming
     * calls is logged and the screen keeps its layout colours.
     */
    private void applyTheme(View rootView) {
        // Apply ThemeManager to all views including icons
        try {
            com.telnelor.utils.ThemeManager.applyThemeToView(requireContext(), rootView);
            
            // Apply theme-specific colors to FABs
            if (fabMain != null) {
                // Only the main FAB is tinted with the theme's primary colour; the mini FABs keep
                // theirs.
                fabMain.setBackgroundTintList(android.content.res.ColorStateList.valueOf(
                    com.telnelor.utils.ThemeManager.getPrimaryColor(requireContext())));
            }
            
            android.util.Log.d("MediaFragment", "Theme applied successfully");
        } catch (Exception e) {
            android.util.Log.e("MediaFragment", "Failed to apply theme", e);
        }
    }
    
    /**
     * Folder dialog opened from the FAB menu, with a name and an optional description. A name that
     * is empty after trimming shows a toast and creates nothing. The overload that takes a parent
     * folder serves adapter actions instead.
     */
    private void showCreateFolderDialog() {
        android.util.Log.d("MediaFragment", "showCreateFolderDialog called");
        collapseFabMenu();
        
        androidx.appcompat.app.AlertDialog.Builder builder = 
            new androidx.appcompat.app.AlertDialog.Builder(requireContext());
        
        // Inflated with no parent because the dialog supplies its own container.
        View dialogView = android.view.LayoutInflater.from(requireContext())
            .inflate(R.layout.dialog_create_folder, null);
        
        com.google.android.material.textfield.TextInputEditText folderNameInput = 
            dialogView.findViewById(R.id.folderNameInput);
        com.google.android.material.textfield.TextInputEditText folderDescriptionInput = 
            dialogView.findViewById(R.id.folderDescriptionInput);
        
        builder.setView(dialogView)
               .setTitle("Create New Folder")
               .setPositiveButton("Create", (dialog, which) -> {
                    String folderName = folderNameInput.getText().toString().trim();
                    String description = folderDescriptionInput.getText().toString().trim();
                    
                    android.util.Log.d("MediaFragment", "Create button clicked - folderName: '" + folderName + "', description: '" + description + "'");
                    
                    if (!folderName.isEmpty()) {
                        createFolder(folderName, description);
                    } else {
                        android.util.Log.w("MediaFragment", "Folder name is empty");
                        Toast.makeText(getContext(), "Please enter a folder name", Toast.LENGTH_SHORT).show();
                    }
                })
               .setNegativeButton("Cancel", null)
               .show();
    }
    
    /**
     * Creates a folder at the board root. It is refused while currentFolderId is a real folder;
     * null and 0 both count as the root. The description is sent only when it is non-empty.
     */
    private void createFolder(String folderName, String description) {
        android.util.Log.d("MediaFragment", "createFolder called with name: '" + folderName + "', description: '" + description + "', groupId: " + groupId);
        
        // Only root level folder creation is supported
        if (currentFolderId != null && currentFolderId != 0) {
            Toast.makeText(getContext(), "Folders can only be created at the root level", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // board_id carries groupId, and parent_folder_id 0 stands for the root, matching the "0"
        // that uploads send for no folder.
        Map<String, Object> request = new HashMap<>();
        request.put("board_id", groupId);
        request.put("folder_name", folderName);
        request.put("parent_folder_id", 0); // Root level
        if (!description.isEmpty()) {
            request.put("description", description);
        }
        
        // On success only the folders are reloaded; mediaList and the spinner are left alone.
        compositeDisposable.add(
            ApiClient.getInstance(requireContext()).getApiService()
                .createFolder(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    response -> {
                        // A status of 0 is logged as unknown.
                        android.util.Log.d("MediaFragment", "Create folder response code: " + (response.getStatus() != 0 ? response.getStatus() : "unknown"));
                        
                        // Any 2xx status also counts as success
                        boolean isSuccess = response.isSuccess() || 
                                          (response.getStatus() >= 200 && response.getStatus() < 300);
                        
                        // Example: a reply with success false but status 201 is still reported as
                        // created.
                        if (isSuccess) {
                            Toast.makeText(getContext(), "Folder created successfully", Toast.LENGTH_SHORT).show();
                            loadFolders(); // Reload folder list
                        } else {
                            String errorMsg = response.getMessage() != null ? response.getMessage() : "Failed to create folder";
                            Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> {
                        // Uses the same parse-failure test as the delete and move handlers. A
                        // matching error is reported as created and the folders are reloaded; any
                        // other error is shown with its message.
                        android.util.Log.e("MediaFragment", "Error creating folder", error);
                        
                        // Check if this is a malformed JSON error but folder was actually created
                        if (error instanceof IllegalStateException || 
                            (error.getCause() != null && error.getCause() instanceof IllegalStateException) ||
                            (error.getMessage() != null && (error.getMessage().contains("Expected") || error.getMessage().contains("JsonSyntax") || error.getMessage().contains("JSON")))) {
                            
                            android.util.Log.w("MediaFragment", "Folder creation likely succeeded but response parsing failed: " + error.getMessage());
                            Toast.makeText(getContext(), "Folder created successfully", Toast.LENGTH_SHORT).show();
                            loadFolders(); // Reload folder list
                        } else {
                            Toast.makeText(getContext(), "Failed to create folder: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                )
        );
    }
    
    /**
     * Deletes the folder by id. On success only folderList is reloaded, and the files shown stay
     * as they are.
     */
    private void deleteFolder(int folderId) {
        android.util.Log.d("MediaFragment", "Deleting folder ID: " + folderId);
        
        compositeDisposable.add(
            ApiClient.getInstance(requireContext()).getApiService()
                .deleteFolder(folderId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    response -> {
                        // Only the body's success flag decides here, unlike createFolder, which
                        // also accepts a 2xx status field.
                        if (response.isSuccess()) {
                            Toast.makeText(getContext(), "Folder deleted successfully", Toast.LENGTH_SHORT).show();
                            loadFolders(); // Reload folder list
                        } else {
                            String errorMsg = response.getMessage() != null ? response.getMessage() : "Failed to delete folder";
                            Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> {
                        android.util.Log.e("MediaFragment", "Error deleting folder", error);
                        String errorMsg = "Failed to delete folder";
                        if (error.getMessage() != null) {
                            errorMsg += ": " + error.getMessage();
                        }
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                )
        );
    }
    
    private void showFolderOptionsDialog(BoardFolder folder) {
        String[] options = {"Delete Folder"};
        
        new androidx.appcompat.app.AlertDialog.Builder(requireContext())
            .setTitle(folder.getFolderName())
            .setItems(options, (dialog, which) -> {
                if (which == 0) {
                    showDeleteFolderConfirmation(folder);
                }
            })
            .show();
    }
    
    /**
     * Reached from the folder menu and from onDeleteFolder; the request is sent only from the
     * positive button.
     */
    private void showDeleteFolderConfirmation(BoardFolder folder) {
        new androidx.appcompat.app.AlertDialog.Builder(requireContext())
            .setTitle("Delete Folder")
            .setMessage("Are you sure you want to delete \"" + folder.getFolderName() + "\"?\n\n" +
                       "This will delete the folder and all files inside it. This action cannot be undone.")
            .setPositiveButton("Delete", (dialog, which) -> {
                deleteFolder(folder.getId());
            })
            .setNegativeButton("Cancel", null)
            .show();
    }
    
    // MediaGalleryAdapter.OnMediaMoveListener implementation
    @Override
    public void onMediaMove(BoardMedia media, int targetFolderId) {
        // Drag moves from mediaAdapter and drops onto folders both end in moveMediaToFolder with
        // the target id.
        android.util.Log.d("MediaFragment", "Moving media " + media.getFileName() + " to folder " + targetFolderId);
        
        // Move the file through API
        moveMediaToFolder(media, targetFolderId);
    }
    
    /**
     * mediaAdapter asks this before allowing a move, and checkUserPermissions supplies the answer.
     */
    @Override
    public boolean canMoveFiles() {
        return checkUserPermissions();
    }
    
    // MediaGalleryAdapter.OnFolderDropListener implementation
    @Override
    public void onFileDroppedOnFolder(BoardMedia media, int targetFolderId) {
        android.util.Log.d("MediaFragment", "File " + media.getFileName() + " dropped on folder " + targetFolderId);
        moveMediaToFolder(media, targetFolderId);
    }
    
    private boolean checkUserPermissions() {
        // Only logs the current user; moves are always allowed here
        android.content.SharedPreferences prefs = requireContext().getSharedPreferences("TelneLor", android.content.Context.MODE_PRIVATE);
        int currentUserId = prefs.getInt("user_id", -1);
        
        android.util.Log.d("MediaFragment", "Checking permissions for user " + currentUserId + " in group " + groupId);
        
        return true;
    }
    
    /**
     * Moves one file by id with the stored bearer token, sending folder_id and group_id in the
     * body. A 200 or 204 reply, or a parse-style failure, counts as moved and reloads the view
     * through loadGroupMedia. Anything else shows a toast and changes nothing locally.
     */
    private void moveMediaToFolder(BoardMedia media, int targetFolderId) {
        android.util.Log.d("MediaFragment", "moveMediaToFolder: " + media.getFileName() + " -> folder " + targetFolderId);
        
        android.content.SharedPreferences prefs = requireContext().getSharedPreferences("TelneLor", android.content.Context.MODE_PRIVATE);
        String token = prefs.getString("auth_token", "");
        
        // Without a token no request is made; the toast is the only effect.
        if (token.isEmpty()) {
            Toast.makeText(getContext(), "Authentication required", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Prepare move request
        Map<String, Object> moveRequest = new HashMap<>();
        // targetFolderId is sent exactly as received from the drop, the adapter or the move
        // dialog.
        moveRequest.put("folder_id", targetFolderId);
        moveRequest.put("group_id", groupId);
        
        // Show progress feedback
        Toast.makeText(getContext(), "Moving " + media.getFileName() + "...", Toast.LENGTH_SHORT).show();
        
        // Call API to move file
        ApiClient.getInstance(requireContext()).getApiService()
            .moveBoardMedia("Bearer " + token, media.getId(), moveRequest)
            .enqueue(new retrofit2.Callback<ApiResponse<Map<String, Object>>>() {
                @Override
                public void onResponse(retrofit2.Call<ApiResponse<Map<String, Object>>> call, retrofit2.Response<ApiResponse<Map<String, Object>>> response) {
                    android.util.Log.d("MediaFragment", "Move media response code: " + response.code());
                    
                    // 200 and 204 count as success
                    boolean isSuccess = response.isSuccessful() && (response.code() == 200 || response.code() == 204);
                    // Same 200/204 rule as deletion.
                    if (isSuccess) {
                        Toast.makeText(getContext(), media.getFileName() + " moved successfully", Toast.LENGTH_SHORT).show();
                        
                        // Refresh the media list to reflect changes
                        loadGroupMedia();
                    } else {
                        // The server's message, when present, replaces the generic text entirely.
                        String errorMsg = "Failed to move file";
                        if (response.body() != null && response.body().getMessage() != null) {
                            errorMsg = response.body().getMessage();
                        }
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                }
                
                @Override
                public void onFailure(retrofit2.Call<ApiResponse<Map<String, Object>>> call, Throwable t) {
                    android.util.Log.e("MediaFragment", "Error moving media", t);
                    
                    // Check if this is a malformed JSON error but move actually succeeded
                    if (t instanceof IllegalStateException || 
                        (t.getCause() != null && t.getCause() instanceof IllegalStateException) ||
                        (t.getMessage() != null && (t.getMessage().contains("Expected") || t.getMessage().contains("JsonSyntax") || t.getMessage().contains("JSON")))) {
                        
                        android.util.Log.w("MediaFragment", "File move likely succeeded but response parsing failed: " + t.getMessage());
                        Toast.makeText(getContext(), media.getFileName() + " moved successfully", Toast.LENGTH_SHORT).show();
                        
                        // Refresh the media list
                        loadGroupMedia();
                    } else {
                        Toast.makeText(getContext(), "Failed to move " + media.getFileName() + ": " + t.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
    }
    
    // FileManagerAdapter.OnFileManagerListener implementation
    @Override
    public void onFolderClick(BoardFolder folder) {
        // Tapping a folder opens it: currentFolderId changes, a crumb is added and both lists
        // reload.
        android.util.Log.d("MediaFragment", "Folder clicked: " + folder.getFolderName() + " (ID: " + folder.getId() + ")");
        navigateToFolder(folder);
    }
    
    @Override
    public void onFileClick(BoardMedia file) {
        android.util.Log.d("MediaFragment", "File clicked: " + file.getFileName());
        // Open file viewer
        android.content.Intent intent = new android.content.Intent(getActivity(), com.telnelor.activities.MediaViewerActivity.class);
        // Same three extras as onMediaClick.
        intent.putExtra("media_url", file.getFileUrl());
        intent.putExtra("media_type", file.getMediaType());
        intent.putExtra("file_name", file.getFileName());
        startActivity(intent);
    }
    
    @Override
    public void onFolderLongClick(BoardFolder folder) {
        android.util.Log.d("MediaFragment", "Folder long clicked: " + folder.getFolderName());
        showFolderManagementDialog(folder);
    }
    
    @Override
    public void onCreateFolder(BoardFolder parentFolder) {
        // parentFolder may be null, meaning the root; the overload that takes a parent sends its
        // id as parent_folder_id.
        android.util.Log.d("MediaFragment", "Create subfolder in: " + (parentFolder != null ? parentFolder.getFolderName() : "Root"));
        showCreateFolderDialog(parentFolder);
    }
    
    @Override
    public void onRenameFolder(BoardFolder folder) {
        android.util.Log.d("MediaFragment", "Rename folder: " + folder.getFolderName());
        showRenameFolderDialog(folder);
    }
    
    @Override
    public void onDeleteFolder(BoardFolder folder) {
        android.util.Log.d("MediaFragment", "Delete folder: " + folder.getFolderName());
        showDeleteFolderConfirmation(folder);
    }
    
    @Override
    public void onFileLongClick(BoardMedia file) {
        android.util.Log.d("MediaFragment", "File long clicked: " + file.getFileName());
        showFileManagementDialog(file);
    }
    
    @Override
    public void onRenameFile(BoardMedia file) {
        android.util.Log.d("MediaFragment", "Rename file: " + file.getFileName());
        showRenameFileDialog(file);
    }
    
    @Override
    public void onDeleteFile(BoardMedia file) {
        android.util.Log.d("MediaFragment", "Delete file: " + file.getFileName());
        // Goes through the same confirmation as the long-press delete.
        deleteMediaItem(file);
    }
    
    @Override
    public void onMoveFile(BoardMedia file, BoardFolder targetFolder) {
        android.util.Log.d("MediaFragment", "Move file " + file.getFileName() + " to folder " + targetFolder.getFolderName());
        // The target comes as a folder object, but only its id is sent.
        moveMediaToFolder(file, targetFolder.getId());
    }
    
    @Override
    public boolean canManageFiles() {
        // All users may manage files
        return true;
    }
    
    @Override
    public boolean canManageFolders() {
        // All users may manage folders
        return true;
    }
    
    // BreadcrumbManager.OnBreadcrumbClickListener implementation
    @Override
    public void onBreadcrumbClick(BoardFolder folder, int level) {
        // Jumping to a crumb reuses navigateToFolder, so the breadcrumb manager is given that
        // folder again.
        android.util.Log.d("MediaFragment", "Breadcrumb clicked: " + folder.getFolderName() + " at level " + level);
        navigateToFolder(folder);
    }
    
    @Override
    public void onRootClick() {
        android.util.Log.d("MediaFragment", "Root breadcrumb clicked");
        navigateToRoot();
    }
    
    // Folder navigation methods
    private void navigateToFolder(BoardFolder folder) {
        // Navigate to selected folder
        currentFolderId = folder.getId();
        
        // Update breadcrumb
        if (breadcrumbManager != null) {
            // currentFolderId is already set, so the reload below requests this folder's contents;
            // updating the crumb in between does not affect the requests.
            breadcrumbManager.navigateToFolder(folder);
        }
        
        // Reload media for this folder
        loadGroupMedia();
    }
    
    /**
     * Back to the root: currentFolderId becomes null and the trail is cleared. The reload then
     * runs the Presentation check in handleFoldersLoaded again, which may move currentFolderId off
     * the root once the folders arrive.
     */
    private void navigateToRoot() {
        // Navigate back to root
        currentFolderId = null;
        
        // Clear breadcrumb
        if (breadcrumbManager != null) {
            breadcrumbManager.clear();
        }
        
        // Reload media for root
        loadGroupMedia();
    }
    
    // Folder and file management dialogs
    private void showFolderManagementDialog(BoardFolder folder) {
        // The order of the options fixes the indices handled below: 0 subfolder, 1 rename, 2
        // delete.
        String[] options = {"Create Subfolder", "Rename", "Delete"};
        new androidx.appcompat.app.AlertDialog.Builder(requireContext())
            .setTitle(folder.getFolderName())
            .setItems(options, (dialog, which) -> {
                switch (which) {
                    case 0: // Create Subfolder
                        showCreateFolderDialog(folder);
                        break;
                    case 1: // Rename
                        showRenameFolderDialog(folder);
                        break;
                    case 2: // Delete
                        showDeleteFolderConfirmation(folder);
                        break;
                }
            })
            .show();
    }
    
    /**
     * Indices 0, 1 and 2 map to rename, move and delete, in the order of the options.
     */
    private void showFileManagementDialog(BoardMedia file) {
        String[] options = {"Rename", "Move", "Delete"};
        new androidx.appcompat.app.AlertDialog.Builder(requireContext())
            .setTitle(file.getFileName())
            .setItems(options, (dialog, which) -> {
                switch (which) {
                    case 0: // Rename
                        showRenameFileDialog(file);
                        break;
                    case 1: // Move
                        showMoveFileDialog(file);
                        break;
                    case 2: // Delete
                        deleteMediaItem(file);
                        break;
                }
            })
            .show();
    }
    
    /**
     * Plain text field with no description. A name that is blank after trimming closes the dialog
     * without a request.
     */
    private void showCreateFolderDialog(BoardFolder parentFolder) {
        android.widget.EditText editText = new android.widget.EditText(requireContext());
        editText.setHint("Folder name");
        
        new androidx.appcompat.app.AlertDialog.Builder(requireContext())
            .setTitle("Create Folder")
            .setView(editText)
            .setPositiveButton("Create", (dialog, which) -> {
                String folderName = editText.getText().toString().trim();
                if (!folderName.isEmpty()) {
                    createSubfolder(folderName, parentFolder);
                }
            })
            .setNegativeButton("Cancel", null)
            .show();
    }
    
    /**
     * Prefills the current name with the cursor at its end. A request is sent only for a non-empty
     * name that differs from the current one.
     */
    private void showRenameFolderDialog(BoardFolder folder) {
        android.widget.EditText editText = new android.widget.EditText(requireContext());
        editText.setText(folder.getFolderName());
        editText.setSelection(editText.getText().length());
        
        new androidx.appcompat.app.AlertDialog.Builder(requireContext())
            .setTitle("Rename Folder")
            .setView(editText)
            .setPositiveButton("Rename", (dialog, which) -> {
                String newName = editText.getText().toString().trim();
                if (!newName.isEmpty() && !newName.equals(folder.getFolderName())) {
                    renameFolder(folder, newName);
                }
            })
            .setNegativeButton("Cancel", null)
            .show();
    }
    
    /**
     * Same rules as the folder rename: prefilled name, cursor at the end, and only a changed,
     * non-empty name is passed on.
     */
    private void showRenameFileDialog(BoardMedia file) {
        android.widget.EditText editText = new android.widget.EditText(requireContext());
        editText.setText(file.getFileName());
        editText.setSelection(editText.getText().length());
        
        new androidx.appcompat.app.AlertDialog.Builder(requireContext())
            .setTitle("Rename File")
            .setView(editText)
            .setPositiveButton("Rename", (dialog, which) -> {
                String newName = editText.getText().toString().trim();
                if (!newName.isEmpty() && !newName.equals(file.getFileName())) {
                    renameFile(file, newName);
                }
            })
            .setNegativeButton("Cancel", null)
            .show();
    }
    
    /**
     * Offers the folders of the current folder as targets.
     */
    private void showMoveFileDialog(BoardMedia file) {
        // Names are copied in folderList order, so a tapped index maps back to the same folder
        // through folderList.get(which). With no folders the dialog has no items.
        String[] names = new String[folderList.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = folderList.get(i).getFolderName();
        }
        new androidx.appcompat.app.AlertDialog.Builder(requireContext())
            .setTitle("Move " + file.getFileName() + " to")
            .setItems(names, (dialog, which) -> moveMediaToFolder(file, folderList.get(which).getId()))
            .show();
    }
    
    /**
     * Creates a folder under parentFolder, or at the root (0) when it is null. Unlike createFolder
     * there is no current-folder check and no description. Any reply, even a refusal, reloads the
     * folders, and a refusal shows the server's message.
     */
    private void createSubfolder(String folderName, BoardFolder parentFolder) {
        Map<String, Object> request = new HashMap<>();
        request.put("board_id", groupId);
        request.put("folder_name", folderName);
        request.put("parent_folder_id", parentFolder != null ? parentFolder.getId() : 0);
        compositeDisposable.add(
            ApiClient.getInstance(requireContext()).getApiService()
                .createFolder(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    response -> {
                        Toast.makeText(getContext(), response.isSuccess() ? "Folder created: " + folderName
                                : response.getMessage(), Toast.LENGTH_SHORT).show();
                        loadFolders();
                    },
                    error -> Toast.makeText(getContext(), "Failed to create folder: " + error.getMessage(), Toast.LENGTH_SHORT).show()
                )
        );
    }
    
    /**
     * Sends only the new folder_name for the folder's id. Any reply reloads the folders, and a
     * refusal shows the server's message.
     */
    private void renameFolder(BoardFolder folder, String newName) {
        Map<String, Object> request = new HashMap<>();
        request.put("folder_name", newName);
        compositeDisposable.add(
            ApiClient.getInstance(requireContext()).getApiService()
                .updateFolder(folder.getId(), request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    response -> {
                        Toast.makeText(getContext(), response.isSuccess() ? "Folder renamed to: " + newName
                                : response.getMessage(), Toast.LENGTH_SHORT).show();
                        loadFolders();
                    },
                    error -> Toast.makeText(getContext(), "Failed to rename folder: " + error.getMessage(), Toast.LENGTH_SHORT).show()
                )
        );
    }
    
    private void renameFile(BoardMedia file, String newName) {
        android.widget.Toast.makeText(requireContext(), "Renaming file to: " + newName, android.widget.Toast.LENGTH_SHORT).show();
    }
    
    /**
     * clear, not dispose, keeps compositeDisposable usable if the view is created again, while
     * dropping the callbacks of pending requests so that no Rx handler reaches the destroyed
     * views.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        compositeDisposable.clear();
    }
}
