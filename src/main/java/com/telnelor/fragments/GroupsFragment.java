/*
 * Shows the signed-in user's groups in a RecyclerView and hosts the dialogs for joining, creating
 * and managing them. loadGroups fills groupsList from CacheManager first and then from
 * getUserGroups, and the same results go into originalGroupsList, which later decides membership
 * on a tap and restores the list after member rows are shown. Management starts from a long press
 * in showGroupOptionsMenu and branches into dialogs whose requests mostly run through RxJava on
 * the io scheduler, with results delivered to the main thread; many successful changes end in
 * another loadGroups. Image and file pickers report back through onActivityResult by request code,
 * and fields such as currentGroupForAvatarChange, currentGroupForBoardAvatarChange,
 * currentGroupForUpload and cameraPhotoUri carry the target group or file across that round trip,
 * so each is set before its picker starts.
 */
package com.telnelor.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telnelor.R;
import com.telnelor.activities.GroupManagementActivity;
import com.telnelor.activities.GroupAdvancedSettingsActivity;
import com.telnelor.activities.MainActivity;
import com.telnelor.adapters.GroupsAdapter;
import com.telnelor.models.ApiResponse;
import com.telnelor.models.BoardFolder;
import com.telnelor.models.BoardMedia;
import com.telnelor.models.Group;
import com.telnelor.models.GroupQuota;
import com.telnelor.models.GroupQuotaRequest;
import com.telnelor.models.User;
import com.telnelor.network.ApiClient;
import com.telnelor.network.ApiService;
import com.telnelor.utils.CacheManager;
import com.telnelor.utils.CrashLogger;
import com.telnelor.utils.LocalCache;
import com.telnelor.utils.LogUploader;
import com.telnelor.utils.ThemeManager;
import com.telnelor.utils.TokenManager;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * The adapter built in initRecyclerView gets this fragment as its listener, so taps, long presses
 * and default PTT changes on a row arrive in onGroupClick, onGroupLongClick and
 * onDefaultPTTGroupChanged below.
 */
public class GroupsFragment extends Fragment implements GroupsAdapter.OnGroupClickListener {
    
    /**
     * Looked up in initViews. setLoading swaps the list and the spinner, and updateEmptyView shows
     * emptyViewGroups whenever groupsList is empty, whatever the reason.
     */
    private RecyclerView recyclerViewGroups;
    private ProgressBar progressBarGroups;
    private LinearLayout emptyViewGroups;
    
    private GroupsAdapter groupsAdapter;
    /**
     * Created in initViews, so a request method called before onViewCreated would find it null.
     * The Rx requests that are added to it are disposed in onDestroy.
     */
    private CompositeDisposable compositeDisposable;
    /**
     * The rows on screen: joined groups, search results or member rows converted to Group objects.
     * It is the list handed to the adapter, so it is changed in place with clear and addAll, and
     * each such change is followed by notifyDataSetChanged.
     */
    private List<Group> groupsList;
    /**
     * The joined groups from the last cache or server load. It is left alone while search results
     * or member rows replace groupsList, which lets isUserMemberOfGroup and goBackToGroups rely on
     * it.
     */
    private List<Group> originalGroupsList;
    private List<Group> searchResults;
    
    // Track group members view state
    private boolean isViewingMembers = false;
    /**
     * Set to the group's name by showGroupMembers and reset to an empty string by goBackToGroups.
     */
    private String currentGroupName = "";
    
    // Search functionality
    private android.os.Handler searchHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    private Runnable searchRunnable;
    private static final int SEARCH_DELAY_MS = 500; // Debounce delay
    
    // Offline support
    private LocalCache localCache;
    
    // Avatar selection
    private static final int PICK_IMAGE_REQUEST = 1001;
    /**
     * The image chosen in the create dialog. It is cleared when a create dialog opens and when a
     * create request finishes.
     */
    private Uri selectedImageUri = null;
    /**
     * The preview ImageView of the create dialog opened most recently. onActivityResult draws the
     * picked image into it for PICK_IMAGE_REQUEST; it is replaced, not cleared, when another
     * create dialog opens.
     */
    private ImageView currentAvatarPreview;
    
    // Board avatar upload (separate from group avatar)
    private Group currentGroupForBoardAvatarChange = null;
    
    // Presentation media upload
    private static final int PICK_PRESENTATION_MEDIA_REQUEST = 1002;
    /**
     * Set together with presentationFolderId by openPresentationMediaPicker just before the picker
     * starts, read by uploadFileToPresentation when the result comes back, and reset to null and 0
     * only after a successful upload, so after a failure both still point at the last target.
     */
    private Group currentGroupForUpload = null;
    private int presentationFolderId = 0;
    
    // The advanced settings screen reports back under its own code, apart from the avatar pickers
    private static final int GROUP_SETTINGS_REQUEST = 105;
    
    /**
     * Where the camera saves a photo taken for a group or board avatar (codes 101 and 103); the
     * camera returns no data of its own.
     */
    private Uri cameraPhotoUri = null;
    
    /**
     * Inflates with attachToRoot false because the fragment manager attaches the returned view
     * itself.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_groups, container, false);
    }
    
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // Every step below rethrows its own failure so it lands in the single catch at the end of
        // this method.
        try {
            android.util.Log.d("GroupsFragment", "onViewCreated started");
            
            // Apply theme to this fragment
            applyTheme(view);
            
            // Order matters: initViews creates the lists and compositeDisposable that
            // initRecyclerView hands to the adapter, and loadGroups needs both the adapter and
            // compositeDisposable before its first request can be added.
            initViews(view);
            initRecyclerView();
            loadGroups();
            
            android.util.Log.d("GroupsFragment", "onViewCreated completed successfully");
        } catch (Exception e) {
            // A failure in any step leaves the fragment with whatever was set up before it and
            // only a short toast; nothing retries the setup.
            android.util.Log.e("GroupsFragment", "Error in onViewCreated", e);
            // Show error message to user
            if (getContext() != null) {
                Toast.makeText(getContext(), "Error loading Groups page", Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    private void initViews(View view) {
        try {
            recyclerViewGroups = view.findViewById(R.id.recyclerViewGroups);
            progressBarGroups = view.findViewById(R.id.progressBarGroups);
            emptyViewGroups = view.findViewById(R.id.emptyViewGroups);
            
            // Checked at once so a layout without these ids fails here rather than later inside
            // setLoading or updateEmptyView, where the null would surface far from its cause.
            if (recyclerViewGroups == null || progressBarGroups == null || emptyViewGroups == null) {
                throw new RuntimeException("One or more views not found in layout");
            }
            
            compositeDisposable = new CompositeDisposable();
            groupsList = new ArrayList<>();
            originalGroupsList = new ArrayList<>();
            searchResults = new ArrayList<>();
            // handleGroupsLoaded writes each successful server result here with a fresh tag,
            // beside the CacheManager copy that fetchGroupsFromServer writes.
            localCache = new LocalCache(requireContext());
            
            android.util.Log.d("GroupsFragment", "All views initialized successfully");
        } catch (Exception e) {
            android.util.Log.e("GroupsFragment", "Error in initViews", e);
            throw e; // Re-throw to be caught by onViewCreated
        }
    }
    
    private void initRecyclerView() {
        try {
            Context context = getContext();
            if (context == null) {
                throw new RuntimeException("Context is null in initRecyclerView");
            }
            
            // The adapter receives groupsList itself. The fragment never hands it a new list; it
            // edits groupsList in place and calls notifyDataSetChanged, so replacing the field
            // with another list object would leave the adapter showing the old one.
            groupsAdapter = new GroupsAdapter(context, groupsList, this);
            recyclerViewGroups.setLayoutManager(new LinearLayoutManager(context));
            recyclerViewGroups.setAdapter(groupsAdapter);
            
            android.util.Log.d("GroupsFragment", "RecyclerView initialized successfully");
        } catch (Exception e) {
            android.util.Log.e("GroupsFragment", "Error in initRecyclerView", e);
            throw e;
        }
    }
    
    private void setupSearch() {
        // Search is handled by the unified search bar
    }
    
    private void loadGroups() {
        android.util.Log.d("GroupsFragment", "=== STARTING loadGroups() ===");
        
        // First load from cache immediately for better UX
        CacheManager cacheManager = CacheManager.getInstance(requireContext());
        
        android.util.Log.d("GroupsFragment", "Loading groups from cache first");
        
        // Cached groups arrive on the main thread and lead to one of three outcomes: a non-empty
        // cache with at least one member count above zero is shown at once and refreshed quietly;
        // a non-empty cache where every count is zero is cleared and refetched with the spinner;
        // an empty cache or a cache error goes straight to the server with the spinner.
        compositeDisposable.add(
            cacheManager.getCachedGroups()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    cachedGroups -> {
                        if (!cachedGroups.isEmpty()) {
                            android.util.Log.d("GroupsFragment", "Loaded " + cachedGroups.size() + " groups from cache");
                            
                            // Check if cached groups have correct member counts
                            // If all groups show 0 members, cache might be corrupted
                            boolean allZeroMemberCounts = true;
                            // Example: member counts 0, 5 and 0 stop the loop at the second group
                            // and the cache is shown; counts 0, 0 and 0 run to the end, keep the
                            // flag true and send the flow into the clearing branch below.
                            for (Group group : cachedGroups) {
                                if (group.getMemberCount() > 0) {
                                    allZeroMemberCounts = false;
                                    break;
                                }
                            }
                            
                            if (allZeroMemberCounts && !cachedGroups.isEmpty()) {
                                android.util.Log.w("GroupsFragment", "All cached groups have 0 member count - clearing cache and fetching fresh data");
                                // The fetch follows whether the clear succeeds or fails, and the
                                // return below keeps the zero-count list from ever reaching the
                                // screen.
                                cacheManager.clearGroupsCache()
                                    .subscribe(() -> {
                                        // After clearing, fetch from server
                                        fetchGroupsFromServer(true);
                                    }, error -> {
                                        // If clearing fails, still try to fetch from server
                                        fetchGroupsFromServer(true);
                                    });
                                return;
                            }
                            
                            // Show cached data immediately
                            groupsList.clear();
                            // Both lists get the cached groups, so tapping a cached group already
                            // counts as membership and opens it before the server has answered.
                            groupsList.addAll(cachedGroups);
                            originalGroupsList.clear();
                            originalGroupsList.addAll(cachedGroups);
                            groupsAdapter.notifyDataSetChanged();
                            // The server fetch that follows passes showLoading false so the cached
                            // rows stay visible; setLoading(true) would hide the RecyclerView
                            // until the answer came.
                            updateEmptyView();
                            
                            // Then fetch fresh data in background
                            fetchGroupsFromServer(false);
                        } else {
                            android.util.Log.d("GroupsFragment", "Cache empty or expired, fetching from network");
                            fetchGroupsFromServer(true);
                        }
                    },
                    error -> {
                        android.util.Log.e("GroupsFragment", "Error loading cached groups", error);
                        // Fallback to network fetch
                        fetchGroupsFromServer(true);
                    }
                )
        );
    }
    
    private void fetchGroupsFromServer(boolean showLoading) {
        // Only the first fetch for an empty or unusable cache shows the spinner; the quiet refresh
        // after a cached list skips it, yet handleGroupsLoaded or handleGroupsError still call
        // setLoading(false) at the end.
        if (showLoading) {
            setLoading(true);
        }
        
        android.util.Log.d("GroupsFragment", "Fetching groups from server");
        
        try {
            ApiClient apiClient = ApiClient.getInstance(requireContext());
            if (apiClient == null) {
                android.util.Log.e("GroupsFragment", "ApiClient is null!");
                handleGroupsError(new Exception("ApiClient not initialized"));
                return;
            }
            
            android.util.Log.d("GroupsFragment", "ApiClient obtained successfully");
            
            // Check if ApiService is available
            if (apiClient.getApiService() == null) {
                android.util.Log.e("GroupsFragment", "ApiService is null!");
                handleGroupsError(new Exception("ApiService not initialized"));
                return;
            }
            
            // A missing token stops here with a toast, and setLoading(false) undoes the spinner
            // that may have been shown above.
            String token = TokenManager.getToken(requireContext());
            if (token == null) {
                android.util.Log.e("GroupsFragment", "Token is null! User not logged in");
                Toast.makeText(getContext(), "Please log in again", Toast.LENGTH_LONG).show();
                setLoading(false);
                return;
            }
            
            final String finalToken = token;
            android.util.Log.d("GroupsFragment", "Token available, length: " + finalToken.length());
            android.util.Log.d("GroupsFragment", "Making API call to getUserGroups()");
            
            // Runs on the io scheduler and delivers to the main thread. handleGroupsLoaded updates
            // the screen first, then the same data is written back to the CacheManager so the next
            // loadGroups starts from it.
            compositeDisposable.add(
                apiClient.getApiService().getUserGroups("Bearer " + finalToken)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        response -> {
                            android.util.Log.d("GroupsFragment", "=== API RESPONSE RECEIVED ===");
                            android.util.Log.d("GroupsFragment", "Response success: " + (response != null ? response.isSuccess() : "null response"));
                            
                            if (response != null && response.getData() != null) {
                                android.util.Log.d("GroupsFragment", "Groups count: " + response.getData().size());
                            } else {
                                android.util.Log.w("GroupsFragment", "Response data is null");
                            }
                            
                            handleGroupsLoaded(response);
                            
                            // Cache the fresh data
                            if (response != null && response.isSuccess() && response.getData() != null) {
                                // This write is not added to compositeDisposable and its outcome
                                // is only logged; the screen has already been updated either way.
                                CacheManager.getInstance(requireContext())
                                    .cacheGroups(response.getData())
                                    .subscribe(
                                        () -> android.util.Log.d("GroupsFragment", "Groups cached successfully"),
                                        error -> android.util.Log.e("GroupsFragment", "Error caching groups", error)
                                    );
                            }
                        },
                        error -> {
                            android.util.Log.e("GroupsFragment", "=== API ERROR RECEIVED ===");
                            android.util.Log.e("GroupsFragment", "Error type: " + error.getClass().getSimpleName());
                            android.util.Log.e("GroupsFragment", "Error message: " + error.getMessage());
                            handleGroupsError(error);
                        }
                    )
            );
            
            android.util.Log.d("GroupsFragment", "API call submitted successfully");
        } catch (Exception e) {
            // Catches failures thrown while building the call, such as requireContext throwing
            // IllegalStateException when the fragment is no longer attached; failures of the
            // request itself arrive in the error callback instead.
            android.util.Log.e("GroupsFragment", "Exception in loadGroups()", e);
            handleGroupsError(e);
        }
    }
    
    private void handleGroupsLoaded(ApiResponse<List<Group>> response) {
        android.util.Log.d("GroupsFragment", "=== handleGroupsLoaded() called ===");
        
        // The spinner is cleared first, on every path through this method, including a null or
        // failed response.
        setLoading(false);
        
        if (response == null) {
            android.util.Log.e("GroupsFragment", "Response is null!");
            Toast.makeText(getContext(), "No response from server", Toast.LENGTH_LONG).show();
            updateEmptyView();
            return;
        }
        
        android.util.Log.d("GroupsFragment", "Response success: " + response.isSuccess());
        android.util.Log.d("GroupsFragment", "Response message: " + response.getMessage());
        android.util.Log.d("GroupsFragment", "Response data null: " + (response.getData() == null));
        
        // Only a successful response with data replaces the lists; a failed one leaves the
        // previous rows, for example the cached ones, in place and only toasts the server's
        // message or the fixed fallback.
        if (response.isSuccess() && response.getData() != null) {
            android.util.Log.d("GroupsFragment", "Processing " + response.getData().size() + " groups");
            
            // Log each group for debugging
            for (Group group : response.getData()) {
                android.util.Log.d("GroupsFragment", "Group: " + group.getName() + ", Member Count: " + group.getMemberCount());
            }
            
            groupsList.clear();
            groupsList.addAll(response.getData());
            
            originalGroupsList.clear();
            originalGroupsList.addAll(response.getData());
            
            // Timestamp-based ETag
            String etag = "etag_" + System.currentTimeMillis();
            // The tag is "etag_" followed by the current millisecond count, so each successful
            // load stores a new tag.
            localCache.cacheGroups(response.getData(), etag);
            android.util.Log.d("GroupsFragment", "Groups cached successfully");
            
            groupsAdapter.notifyDataSetChanged();
            // Member rows, if any were shown, are gone now that groupsList holds groups again, so
            // the flag follows the list.
            isViewingMembers = false; // We are viewing groups, not members
            
            updateEmptyView();
            
            android.util.Log.d("GroupsFragment", "Groups loaded successfully: " + response.getData().size() + " groups");
            Toast.makeText(getContext(), "Loaded " + response.getData().size() + " groups", Toast.LENGTH_SHORT).show();
        } else {
            String message = "Failed to load groups";
            if (response.getMessage() != null) {
                message = response.getMessage();
            }
            android.util.Log.e("GroupsFragment", "Failed to load groups: " + message);
            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            updateEmptyView();
        }
    }
    
    private void handleGroupsError(Throwable throwable) {
        setLoading(false);
        
        String errorMessage = "Network error";
        if (throwable != null) {
            android.util.Log.e("GroupsFragment", "Error loading groups", throwable);
            throwable.printStackTrace();
            
            // Retrofit's HttpException carries the status code, so a 500 reply shows "Server
            // error: 500"; any other error shows its own message, and "Network error" stays when
            // the message or the throwable is null.
            if (throwable instanceof retrofit2.HttpException) {
                retrofit2.HttpException httpException = (retrofit2.HttpException) throwable;
                errorMessage = "Server error: " + httpException.code();
            } else if (throwable.getMessage() != null) {
                errorMessage = throwable.getMessage();
            }
        }
        
        if (getContext() != null) {
            Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
        }
        updateEmptyView();
    }
    
    private void setLoading(boolean loading) {
        // The list and the spinner are shown exclusively of each other; the empty view is left to
        // updateEmptyView, so callers pair the two where both matter.
        progressBarGroups.setVisibility(loading ? View.VISIBLE : View.GONE);
        recyclerViewGroups.setVisibility(loading ? View.GONE : View.VISIBLE);
    }
    
    private void updateEmptyView() {
        // Reads groupsList as it is at this moment, so callers change the list first and call this
        // afterwards.
        emptyViewGroups.setVisibility(groupsList.isEmpty() ? View.VISIBLE : View.GONE);
    }
    
    private void searchGroupsWithDropdown(String query) {
        // Search is handled by the unified search bar
        android.util.Log.d("GroupsFragment", "searchGroupsWithDropdown deprecated, use unified search instead");
    }
    
    private void showSearchDropdown() {
    }
    
    private void hideSearchDropdown() {
    }
    
    private void showCreateGroupDialog() {
        showCreateGroupDialog("");
    }
    
    private void showCreateGroupDialog(String prefillName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("Create Group");
        
        // Create layout for dialog
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 40);
        
        // Group name input
        EditText groupNameInput = new EditText(requireContext());
        groupNameInput.setHint("Group name");
        groupNameInput.setTextColor(getResources().getColor(android.R.color.black));
        groupNameInput.setHintTextColor(getResources().getColor(android.R.color.darker_gray));
        // A name passed from the unified search bar is trimmed; null or blank text leaves the
        // field empty with its hint showing.
        if (prefillName != null && !prefillName.trim().isEmpty()) {
            groupNameInput.setText(prefillName.trim());
        }
        layout.addView(groupNameInput);
        
        // Group description input
        EditText groupDescInput = new EditText(requireContext());
        groupDescInput.setHint("Group description (optional)");
        groupDescInput.setTextColor(getResources().getColor(android.R.color.black));
        groupDescInput.setHintTextColor(getResources().getColor(android.R.color.darker_gray));
        layout.addView(groupDescInput);
        
        // Avatar selection section
        LinearLayout avatarLayout = new LinearLayout(requireContext());
        avatarLayout.setOrientation(LinearLayout.HORIZONTAL);
        avatarLayout.setPadding(0, 20, 0, 20);
        
        // Avatar preview
        ImageView avatarPreview = new ImageView(requireContext());
        LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(200, 200); // Size in pixels for better visibility
        avatarPreview.setLayoutParams(avatarParams);
        avatarPreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatarPreview.setImageResource(R.drawable.ic_group); // Default avatar
        avatarPreview.setBackground(getResources().getDrawable(R.drawable.circle_background));
        avatarPreview.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.primary_color)));
        avatarPreview.setPadding(20, 20, 20, 20); // Add padding for better appearance
        
        // Store reference for later use
        currentAvatarPreview = avatarPreview;
        // currentAvatarPreview is the only link from the picker result back to this open dialog,
        // since onActivityResult has no other handle on the dialog's views.
        selectedImageUri = null;
        
        // Select Avatar button
        Button selectAvatarBtn = new Button(requireContext());
        selectAvatarBtn.setText("Select Avatar");
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        selectAvatarBtn.setLayoutParams(btnParams);
        selectAvatarBtn.setOnClickListener(v -> {
            try {
                // ACTION_PICK on the MediaStore images collection is tried first; if no app
                // resolves it, ACTION_GET_CONTENT with CATEGORY_OPENABLE is tried; with neither,
                // the user only sees a toast. Both report under PICK_IMAGE_REQUEST.
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                
                if (intent.resolveActivity(requireActivity().getPackageManager()) != null) {
                    startActivityForResult(intent, PICK_IMAGE_REQUEST);
                } else {
                    // Fallback: try with different action
                    Intent fallbackIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    fallbackIntent.setType("image/*");
                    fallbackIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    
                    if (fallbackIntent.resolveActivity(requireActivity().getPackageManager()) != null) {
                        startActivityForResult(fallbackIntent, PICK_IMAGE_REQUEST);
                    } else {
                        Toast.makeText(requireContext(), "No gallery app available", Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
                android.util.Log.e("GroupsFragment", "Error opening gallery", e);
                Toast.makeText(requireContext(), "Unable to open gallery", Toast.LENGTH_SHORT).show();
            }
        });
        
        avatarLayout.addView(avatarPreview);
        avatarLayout.addView(selectAvatarBtn);
        layout.addView(avatarLayout);
        
        // Radio buttons for group type
        RadioGroup visibilityGroup = new RadioGroup(requireContext());
        
        RadioButton listedRadio = new RadioButton(requireContext());
        RadioButton unlistedRadio = new RadioButton(requireContext());
        
        listedRadio.setText("Listed (Anyone can find this group)");
        listedRadio.setTextColor(getResources().getColor(android.R.color.black));
        unlistedRadio.setText("Unlisted (Hidden from search)");
        unlistedRadio.setTextColor(getResources().getColor(android.R.color.black));
        
        visibilityGroup.addView(listedRadio);
        visibilityGroup.addView(unlistedRadio);
        // Listed is the default. It is checked through the group, once both buttons are in it, so
        // that tapping Unlisted unchecks it; isListed is read from this button alone.
        visibilityGroup.check(listedRadio.getId());
        layout.addView(visibilityGroup);
        
        // PIN input field
        EditText pinInput = new EditText(requireContext());
        pinInput.setHint("4-digit PIN (optional for protection)");
        pinInput.setTextColor(getResources().getColor(android.R.color.black));
        pinInput.setHintTextColor(getResources().getColor(android.R.color.darker_gray));
        // The keyboard is numeric and masks the digits, but nothing limits the length while
        // typing; onCreateGroupConfirmed checks length and content when Create is pressed.
        pinInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pinInput.setMaxLines(1);
        layout.addView(pinInput);
        
        builder.setView(layout);
        
        // CreateGroupClickListener is given this fragment and the four inputs;
        // onCreateGroupConfirmed takes those same inputs plus the dialog and the button index. A
        // positive button closes the dialog on click, so a rejected name or PIN means opening the
        // dialog again.
        builder.setPositiveButton("Create", new CreateGroupClickListener(this, groupNameInput, groupDescInput, listedRadio, pinInput));
        
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());
        
        builder.show();
    }

    /**
     * The create-group dialog's Create button: checks the name and PIN, then creates the group.
     */
    void onCreateGroupConfirmed(EditText groupNameInput, EditText groupDescInput, RadioButton listedRadio,
            EditText pinInput, DialogInterface dialog, int which) {
        // Name, description and PIN are trimmed first, so " Team " becomes "Team" and a PIN made
        // only of spaces counts as no PIN.
        String groupName = groupNameInput.getText().toString().trim();
        String groupDesc = groupDescInput.getText().toString().trim();
        boolean isListed = listedRadio.isChecked();
        String pin = pinInput.getText().toString().trim();

        if (groupName.isEmpty()) {
            Toast.makeText(getContext(), "Please enter a group name", Toast.LENGTH_SHORT).show();
            return;
        }

        // Validate PIN if provided
        if (!pin.isEmpty()) {
            // An empty PIN means no protection and is left out of the request; a given one must be
            // four characters that parse as an int, so "0427" passes, "427" fails on length and
            // "12a4" fails on parsing.
            if (pin.length() != 4) {
                Toast.makeText(getContext(), "PIN must be exactly 4 digits", Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                Integer.parseInt(pin); // Check if numeric
            } catch (NumberFormatException e) {
                Toast.makeText(getContext(), "PIN must be 4 digits only", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // selectedImageUri is read at this moment, so the image picked through this dialog's
        // button goes along; null creates the group without an avatar.
        createGroup(groupName, groupDesc, isListed, pin, selectedImageUri);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        android.util.Log.e("GroupsFragment", "=== ON ACTIVITY RESULT ===");
        android.util.Log.e("GroupsFragment", "Request Code: " + requestCode);
        android.util.Log.e("GroupsFragment", "Result Code: " + resultCode);
        android.util.Log.e("GroupsFragment", "PICK_IMAGE_REQUEST = " + PICK_IMAGE_REQUEST);
        android.util.Log.e("GroupsFragment", "PICK_PRESENTATION_MEDIA_REQUEST = " + PICK_PRESENTATION_MEDIA_REQUEST);
        
        // Each picker reports back here by request code: 1001 is the create-group avatar, 101 and
        // 102 an existing group's avatar, 103 and 104 the board avatar, and 1002 presentation
        // media. A cancelled picker or a missing Intent falls through to the final branch, which
        // only logs. The camera (101, 103) saved its photo to cameraPhotoUri. Returning from the
        // settings screen reloads the list.
        if ((requestCode == 101 || requestCode == 103) && resultCode == Activity.RESULT_OK && cameraPhotoUri != null) {
            // Rewritten before the branches below so the 101 and 103 branches read the camera
            // photo through data.getData(), exactly as they read a gallery result.
            data = new Intent().setData(cameraPhotoUri);
        }
        // Checked first and regardless of resultCode, so leaving the settings screen by any means
        // reloads the list.
        if (requestCode == GROUP_SETTINGS_REQUEST) {
            loadGroups();
        } else if (requestCode == PICK_IMAGE_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
            android.util.Log.e("GroupsFragment", "✓ TAKING PICK_IMAGE_REQUEST PATH (AVATAR)");
            // This URI is kept until a create request finishes or a new create dialog opens.
            selectedImageUri = data.getData();
            
            // A picker that returns OK without a URI changes nothing; the preview keeps its
            // default icon.
            if (selectedImageUri != null) {
                if (currentAvatarPreview != null) {
                    // Set the selected image to avatar preview
                    currentAvatarPreview.setImageURI(selectedImageUri);
                    currentAvatarPreview.setPadding(0, 0, 0, 0); // Remove padding when image is set
                }
                Toast.makeText(getContext(), "Avatar selected for group creation", Toast.LENGTH_SHORT).show();
            }
        } else if ((requestCode == 101 || requestCode == 102) && resultCode == Activity.RESULT_OK && data != null) {
            android.util.Log.e("GroupsFragment", "✓ TAKING EXISTING GROUP AVATAR PATH");
            Uri imageUri = data.getData();
            
            // currentGroupForAvatarChange is set when the avatar menu opens; if it is null the
            // chosen image is dropped without a message.
            if (imageUri != null && currentGroupForAvatarChange != null) {
                uploadGroupAvatar(currentGroupForAvatarChange, imageUri);
            }
        } else if ((requestCode == 103 || requestCode == 104) && resultCode == Activity.RESULT_OK && data != null) {
            android.util.Log.e("GroupsFragment", "✓ TAKING BOARD AVATAR PATH");
            Uri imageUri = data.getData();
            
            // currentGroupForBoardAvatarChange is set only when a board camera or gallery activity
            // actually starts, so the upload goes to the group chosen in that menu.
            if (imageUri != null && currentGroupForBoardAvatarChange != null) {
                uploadBoardAvatar(currentGroupForBoardAvatarChange, imageUri);
            }
        } else if (requestCode == PICK_PRESENTATION_MEDIA_REQUEST && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            android.util.Log.e("GroupsFragment", "✓ TAKING PRESENTATION MEDIA PATH");
            Uri fileUri = data.getData();
            // The target group and folder come from the fields set in openPresentationMediaPicker,
            // not from this Intent, which only carries the file.
            uploadFileToPresentation(fileUri);
        } else {
            android.util.Log.e("GroupsFragment", "✗ NO MATCHING PATH FOUND");
        }
    }
    
    private void createGroup(String name, String description, boolean isListed, String pin, Uri avatarUri) {
        // The spinner set here is cleared by whichever step ends the chain: a failure inside
        // uploadGroupAvatar or either callback of createGroupWithAvatar. With an avatar the order
        // is copy the image, upload it alone, read back its filename, then send the create request
        // with that filename.
        setLoading(true);
        
        if (avatarUri != null) {
            // First upload avatar, then create group with avatar
            uploadGroupAvatar(avatarUri, avatarFilename -> {
                createGroupWithAvatar(name, description, isListed, pin, avatarFilename);
            });
        } else {
            // Create group without avatar
            createGroupWithAvatar(name, description, isListed, pin, null);
        }
    }
    
    private void uploadGroupAvatar(Uri avatarUri, AvatarUploadCallback callback) {
        try {
            // Two methods share this name: this one, for a group that does not exist yet, uploads
            // to the standalone endpoint and hands the returned filename to callback; the Group
            // overload further down uploads to an existing group's id.
            InputStream inputStream = requireContext().getContentResolver().openInputStream(avatarUri);
            if (inputStream == null) {
                Toast.makeText(getContext(), "Failed to read selected image", Toast.LENGTH_SHORT).show();
                setLoading(false);
                return;
            }
            
            // The name is "group_avatar_" followed by the current millisecond count, so two
            // uploads started apart do not write the same cache file.
            File tempFile = new File(requireContext().getCacheDir(), 
                "group_avatar_" + System.currentTimeMillis() + ".jpg");
            // try-with-resources closes both streams even when the copy throws; that exception
            // then reaches the outer catch, which clears the spinner and shows its message.
            try (InputStream in = inputStream;
                 FileOutputStream outputStream = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[1024];
                int read;
                // read returns -1 at the end of the stream; with a non-empty buffer it does not
                // return 0, so the loop ends only at the end of the data.
                while ((read = in.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, read);
                }
            }
            
            RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), tempFile);
            MultipartBody.Part body = MultipartBody.Part.createFormData("avatar", tempFile.getName(), requestFile);
            
            String token = TokenManager.getToken(requireContext());
            if (token == null) {
                setLoading(false);
                Toast.makeText(getContext(), "Authentication required for avatar upload", Toast.LENGTH_SHORT).show();
                return;
            }
            
            // Retrofit's enqueue delivers these callbacks on the Android main thread, so views and
            // toasts are touched directly. Both callbacks delete the temp file first, once the
            // request has been answered or has failed.
            ApiClient.getInstance(requireContext()).getApiService()
                .uploadGroupAvatarStandalone("Bearer " + token, body)
                .enqueue(new retrofit2.Callback<ApiResponse<Map<String, String>>>() {
                    @Override
                    public void onResponse(retrofit2.Call<ApiResponse<Map<String, String>>> call, 
                                         retrofit2.Response<ApiResponse<Map<String, String>>> response) {
                        tempFile.delete(); // Clean up
                        
                        if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                            // Get the uploaded filename
                            Map<String, String> data = response.body().getData();
                            // A success without a "filename" key ends the chain here: the group is
                            // not created and only the spinner is cleared with a toast.
                            if (data != null && data.containsKey("filename")) {
                                String filename = data.get("filename");
                                // Refresh groups list to show new avatar
                                android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
                                // The list reload waits 500 ms and is skipped if the fragment has
                                // left its activity by then; the create request in callback starts
                                // at once and reloads again on its own success.
                                mainHandler.postDelayed(() -> {
                                    if (isAdded() && getContext() != null) {
                                        loadGroups();
                                    }
                                }, 500);
                                // Continue with group creation
                                callback.onSuccess(filename);
                            } else {
                                setLoading(false);
                                Toast.makeText(getContext(), "Avatar uploaded but filename not received", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            setLoading(false);
                            // For a non-2xx reply Retrofit gives no parsed body, so the fixed text
                            // is shown; a 2xx reply whose body says failure shows the server's
                            // message.
                            String errorMsg = response.body() != null ? response.body().getMessage() : "Failed to upload avatar";
                            Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                        }
                    }
                    
                    @Override
                    public void onFailure(retrofit2.Call<ApiResponse<Map<String, String>>> call, Throwable t) {
                        tempFile.delete(); // Clean up
                        setLoading(false);
                        Toast.makeText(getContext(), "Avatar upload failed: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
                
        } catch (Exception e) {
            setLoading(false);
            Toast.makeText(getContext(), "Error processing avatar: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Called only with the server's filename after a successful upload; failures never reach it,
     * because the upload method clears the spinner and toasts itself.
     */
    private interface AvatarUploadCallback {
        void onSuccess(String filename);
    }
    
    private void createGroupWithAvatar(String name, String description, boolean isListed, String pin, String avatarFilename) {
        // Example body: name "Team", description "", is_listed true, plus pin "0427" only when one
        // was given and avatar only when an upload returned a filename. An empty description is
        // still sent as an empty string.
        Map<String, Object> request = new HashMap<>();
        request.put("name", name);
        request.put("description", description);
        request.put("is_listed", isListed);
        
        if (pin != null && !pin.isEmpty()) {
            request.put("pin", pin);
        }
        
        if (avatarFilename != null && !avatarFilename.isEmpty()) {
            request.put("avatar", avatarFilename);
        }
        
        compositeDisposable.add(
            ApiClient.getInstance(requireContext()).getApiService().createGroup(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    response -> {
                        setLoading(false);
                        selectedImageUri = null; // Reset selected image
                        
                        if (response.isSuccess()) {
                            System.out.println("Group created successfully");
                            // A successful create reloads the whole list, which puts the new group
                            // into originalGroupsList so tapping it opens it rather than the join
                            // flow.
                            Toast.makeText(getContext(), "Group created successfully", Toast.LENGTH_SHORT).show();
                            loadGroups(); // Reload groups list
                        } else {
                            String message = "Failed to create group";
                            if (response != null && response.getMessage() != null) {
                                message = response.getMessage();
                            }
                            System.out.println("Failed to create group: " + message);
                            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                        }
                    },
                    throwable -> {
                        setLoading(false);
                        selectedImageUri = null; // Reset selected image
                        
                        String errorMessage = "Failed to create group";
                        if (throwable != null && throwable.getMessage() != null) {
                            throwable.printStackTrace();
                            errorMessage = throwable.getMessage();
                        }
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                    }
                )
        );
    }
    
    
    private void searchPublicGroups(String query) {
        setLoading(true);
        
        compositeDisposable.add(
            ApiClient.getInstance(requireContext()).getApiService().searchGroups(query)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    response -> {
                        setLoading(false);
                        // Handle search results
                        handlePublicGroupsLoaded(response);
                    },
                    throwable -> {
                        setLoading(false);
                        String errorMessage = "Search failed";
                        if (throwable != null && throwable.getMessage() != null) {
                            throwable.printStackTrace();
                            errorMessage = "Search failed: " + throwable.getMessage();
                        }
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                    }
                )
        );
    }
    
    private void handlePublicGroupsLoaded(ApiResponse<List<Group>> response) {
        // Search results replace groupsList only; originalGroupsList keeps the joined groups, so
        // tapping a result that is not among them starts the join flow.
        if (response.isSuccess() && response.getData() != null) {
            // Update the current list with search results
            groupsList.clear();
            groupsList.addAll(response.getData());
            groupsAdapter.notifyDataSetChanged();
            
            System.out.println("Public groups loaded successfully: " + response.getData().size() + " groups");
            updateEmptyView();
        } else {
            String message = "No public groups found";
            if (response != null && response.getMessage() != null) {
                message = response.getMessage();
            }
            System.out.println("Failed to load public groups: " + message);
            
            // Show empty state for search results
            groupsList.clear();
            // A failed or empty search clears the rows so the empty view appears; no toast is
            // shown in this branch.
            groupsAdapter.notifyDataSetChanged();
            updateEmptyView();
            // Don't show toast for empty search results - let the empty view handle it
        }
    }
    
    private void joinGroup(Group group) {
        // Check if group requires PIN
        if (group.hasPin()) {
            // hasPin chooses between asking for the PIN and joining at once with a null PIN, which
            // performGroupJoin leaves out of the request.
            showPinEntryDialog(group);
        } else {
            // Direct join for non-PIN groups
            performGroupJoin(group, null);
        }
    }
    
    private void showPinEntryDialog(Group group) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("🔐 Enter PIN");
        builder.setMessage("'" + group.getName() + "' requires a PIN to join");
        
        // Create PIN input field
        EditText pinInput = new EditText(requireContext());
        pinInput.setHint("Enter 4-digit PIN");
        pinInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pinInput.setMaxLines(1);
        pinInput.setPadding(32, 32, 32, 32);
        
        // Set input filter for 4-digit PIN
        pinInput.setFilters(new android.text.InputFilter[] {
            new android.text.InputFilter.LengthFilter(4)
        });
        
        builder.setView(pinInput);
        
        builder.setPositiveButton("Join", (dialog, which) -> {
            String enteredPin = pinInput.getText().toString().trim();
            
            // The LengthFilter caps typing at four characters, so this check only has to reject
            // shorter input and non-digits: "12" gets the length toast and "12a4" the numbers
            // toast. Either way the dialog has already closed.
            if (enteredPin.length() == 4) {
                try {
                    // Verify PIN is numeric
                    Integer.parseInt(enteredPin);
                    performGroupJoin(group, enteredPin);
                } catch (NumberFormatException e) {
                    Toast.makeText(requireContext(), "PIN must contain only numbers", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(requireContext(), "PIN must be exactly 4 digits", Toast.LENGTH_SHORT).show();
            }
        });
        
        builder.setNegativeButton("Cancel", null);
        
        // create then show, so that requestFocus and the keyboard request below act on the view
        // inside the dialog that is now visible.
        AlertDialog dialog = builder.create();
        dialog.show();
        
        // Focus on PIN input
        pinInput.requestFocus();
        android.view.inputmethod.InputMethodManager imm = 
            (android.view.inputmethod.InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // SHOW_IMPLICIT asks for the keyboard without forcing it, so the system may still keep
            // it hidden.
            imm.showSoftInput(pinInput, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
        }
    }
    
    private void performGroupJoin(Group group, String pin) {
        setLoading(true);
        
        Map<String, Object> request = new HashMap<>();
        // The body is {group_id} or {group_id, pin}; a null pin is left out entirely rather than
        // sent as a null value.
        request.put("group_id", group.getId());
        
        if (pin != null) {
            request.put("pin", pin);
        }
        
        compositeDisposable.add(
            ApiClient.getInstance(requireContext()).getApiService().joinGroup(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    response -> {
                        setLoading(false);
                        
                        if (response.isSuccess()) {
                            String message;
                            // The local Group's requiresApproval picks the wording; the response
                            // is not read to tell a pending request from a completed join.
                            if (group.requiresApproval()) {
                                message = "✅ Join request sent for '" + group.getName() + "'!\n" +
                                         "You'll be notified when approved by moderators.";
                            } else {
                                message = "🎉 Successfully joined '" + group.getName() + "'!\n" +
                                         "Welcome to the group!";
                            }
                            
                            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                            
                            // Reload groups to show the newly joined group
                            loadGroups();
                        } else {
                            String errorMsg = response.getMessage();
                            // Any failure message containing "pin" in any letter case, such as
                            // "Invalid PIN", is shown as an incorrect PIN; anything else shows the
                            // server text or "Unknown error".
                            if (errorMsg != null && errorMsg.toLowerCase().contains("pin")) {
                                Toast.makeText(getContext(), 
                                             "❌ Incorrect PIN. Please try again.", 
                                             Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getContext(), 
                                             "❌ Failed to join group: " + (errorMsg != null ? errorMsg : "Unknown error"), 
                                             Toast.LENGTH_LONG).show();
                            }
                        }
                    },
                    throwable -> {
                        setLoading(false);
                        
                        String errorMessage = "❌ Failed to join group";
                        if (throwable != null && throwable.getMessage() != null) {
                            String msg = throwable.getMessage().toLowerCase();
                            // Matching is on the lowercased error text, in this order: "pin",
                            // "401" or "403" mean a wrong PIN, then "404", then "409". Retrofit's
                            // HttpException message reads like "HTTP 403 Forbidden", which is how
                            // the status code is found here.
                            if (msg.contains("pin") || msg.contains("401") || msg.contains("403")) {
                                errorMessage = "❌ Incorrect PIN. Access denied.";
                            } else if (msg.contains("404")) {
                                errorMessage = "❌ Group not found or no longer available.";
                            } else if (msg.contains("409")) {
                                errorMessage = "❌ You're already a member of this group.";
                            } else {
                                errorMessage = "❌ " + throwable.getMessage();
                            }
                            throwable.printStackTrace();
                        }
                        
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
                    }
                )
        );
    }
    
    @Override
    public void onGroupClick(Group group) {
        // Groups found in originalGroupsList open their presentation in MainActivity. Member rows
        // do nothing. Any other group is treated as not joined and goes to the join flow.
        try {
            // Each attempt is logged with id and name, or "null" for both when group is null,
            // before any check runs.
            CrashLogger.getInstance(requireContext()).logInfo("GroupsFragment", "onGroupClick", "Group selection attempt - ID: " + (group != null ? group.getId() : "null") + ", Name: " + (group != null ? group.getName() : "null"));
            
            if (group == null) {
                CrashLogger.getInstance(requireContext()).logError("GroupsFragment", "onGroupClick", "Group is null", new IllegalArgumentException("Group parameter is null"));
                return;
            }
            
            // Member rows carry the negated member id; they are people, not groups to open or join
            if (group.getId() <= 0) return;
            
            // Check if user is member of this group
            if (isUserMemberOfGroup(group)) {
                // User is member - open group presentation
                if (getActivity() instanceof MainActivity) {
                    // openGroupPresentation exists only on MainActivity; under any other host the
                    // tap is logged as an error and nothing opens.
                    CrashLogger.getInstance(requireContext()).logInfo("GroupsFragment", "onGroupClick", "Opening group presentation for: " + group.getName());
                    ((MainActivity) getActivity()).openGroupPresentation(group);
                } else {
                    CrashLogger.getInstance(requireContext()).logError("GroupsFragment", "onGroupClick", "Activity is not MainActivity", new IllegalStateException("Activity is not MainActivity"));
                }
            } else {
                // User is not member - show join dialog
                CrashLogger.getInstance(requireContext()).logInfo("GroupsFragment", "onGroupClick", "User is not a member of group: " + group.getName() + ", showing join dialog");
                joinGroup(group);
            }
        } catch (Exception e) {
            // Any exception in the flow is logged to CrashLogger and not rethrown, so a failing
            // tap leaves the list as it was.
            CrashLogger.getInstance(requireContext()).logError("GroupsFragment", "onGroupClick", "Exception in group selection", e);
        }
    }
    
    private boolean isUserMemberOfGroup(Group group) {
        // Check if the group exists in user's joined groups list
        if (originalGroupsList != null) {
            // Membership is judged only by id against originalGroupsList, which keeps the joined
            // groups even while search results or member rows are shown.
            for (Group userGroup : originalGroupsList) {
                // Example: with ids 3, 7 and 9 in originalGroupsList, a tap on 7 opens the
                // presentation and a tap on 8 goes to the join flow. The scan is linear in the
                // number of joined groups.
                if (userGroup.getId() == group.getId()) {
                    return true; // User is a member of this group
                }
            }
        }
        return false; // User is not a member of this group
    }
    
    @Override
    public void onGroupLongClick(Group group) {
        // A long press is the only way into management here: the menu leads to members, the
        // management menu, deletion and leaving.
        com.telnelor.utils.DebugManager.forceLog("GroupsFragment", "LONG CLICK detected for group: " + group.getId());
        CrashLogger.getInstance(requireContext()).logInfo("GroupsFragment", "onGroupLongClick", "Long click detected for group: " + group.getId());
        
        // Show context menu for group management
        showGroupOptionsMenu(group);
    }
    
    @Override
    public void onDefaultPTTGroupChanged(Group group) {
        // Get current default group ID from SharedPreferences
        int defaultGroupId = requireContext().getSharedPreferences("TelneLor", Context.MODE_PRIVATE).getInt("default_ptt_group_id", -1);
        
        // The stored id, -1 when nothing is stored, is compared with this group's id to tell
        // whether the change made this group the default or removed it; this method only reads the
        // preference.
        if (defaultGroupId == group.getId()) {
            Toast.makeText(requireContext(), "Set '" + group.getName() + "' as default PTT group", Toast.LENGTH_SHORT).show();
            // The default PTT group is the one the PTT button talks to
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).setCurrentRecipient("group", group.getId(), group.getName());
            }
        } else {
            // Removing the default does not touch MainActivity's current recipient, which stays at
            // whatever it was.
            Toast.makeText(requireContext(), "Removed '" + group.getName() + "' as default PTT group", Toast.LENGTH_SHORT).show();
        }
    }
    
    private void showGroupOptionsMenu(Group group) {
        // Add crash logging for debugging
        CrashLogger.getInstance(requireContext()).logInfo("GroupsFragment", "showGroupOptionsMenu", "Called for group: " + group.getId());
        
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(group.getName());
        
        // Get current user ID from SharedPreferences
        int currentUserId = requireContext().getSharedPreferences("TelneLor", Context.MODE_PRIVATE).getInt("user_id", -1);
        
        // The stored user_id, -1 when absent, is only logged; the entries below come from the
        // Group's own canManageGroup and canDeleteGroup.
        CrashLogger.getInstance(requireContext()).logInfo("GroupsFragment", "showGroupOptionsMenu", "Current user ID: " + currentUserId + ", Group owner ID: " + group.getOwnerId() + ", Is owner: " + (group.getOwnerId() == currentUserId));
        
        // Build options list dynamically
        java.util.List<String> optionsList = new java.util.ArrayList<>();
        // Options are collected in a list so entries can be left out; the click handler maps back
        // by label text, so each label here must match its case in the switch exactly, emoji
        // included.
        optionsList.add("View Members");
        
        // Show different options based on role
        if (group.canManageGroup()) {
            optionsList.add("⚙️ Manage Group");
        }
        
        // Test entry for Manage Group, always shown
        optionsList.add("🧪 Manage Group (Test)");
        
        if (group.canDeleteGroup()) {
            optionsList.add("🗑️ Delete Group");
        }
        
        optionsList.add("🚪 Leave Group");
        
        String[] options = optionsList.toArray(new String[0]);
        
        builder.setItems(options, (dialog, which) -> {
            // which indexes options, the array actually shown, so it stays correct whichever
            // entries were left out.
            String selectedOption = options[which];
            CrashLogger.getInstance(requireContext()).logInfo("GroupsFragment", "menuClick", "Item clicked: " + selectedOption + " for group: " + group.getId());
            
            switch (selectedOption) {
                case "View Members":
                    CrashLogger.getInstance(requireContext()).logInfo("GroupsFragment", "viewMembersClick", "About to call viewGroupMembers for group: " + group.getId());
                    viewGroupMembers(group);
                    break;
                case "⚙️ Manage Group":
                    showCentralizedGroupManagement(group);
                    break;
                case "🧪 Manage Group (Test)":
                    showCentralizedGroupManagement(group);
                    break;
                case "🗑️ Delete Group":
                    confirmDeleteGroup(group);
                    break;
                case "🚪 Leave Group":
                    confirmLeaveGroup(group);
                    break;
            }
        });
        
        builder.show();
    }
    
    private void viewGroupMembers(Group group) {
        // The spinner hides the list while members load; each exit below clears it again.
        setLoading(true);
        
        // Add comprehensive error handling and logging for debugging
        LogUploader logUploader = LogUploader.getInstance(requireContext());
        CrashLogger.getInstance(requireContext()).logInfo("GroupsFragment", "viewGroupMembers", "Starting for group: " + group.getId());
        
        try {
            logUploader.logDebug("PTT_DEBUG", "Starting viewGroupMembers for group: " + group.getId());
            
            ApiClient apiClient = ApiClient.getInstance(requireContext());
            if (apiClient == null) {
                logUploader.logError("PTT_DEBUG", "ApiClient.getInstance returned null");
                setLoading(false);
                Toast.makeText(getContext(), "API client initialization failed", Toast.LENGTH_SHORT).show();
                return;
            }
            
            ApiService apiService = apiClient.getApiService();
            if (apiService == null) {
                logUploader.logError("PTT_DEBUG", "ApiService is null");
                setLoading(false);
                Toast.makeText(getContext(), "API service initialization failed", Toast.LENGTH_SHORT).show();
                return;
            }
            
            logUploader.logDebug("PTT_DEBUG", "Making API call to getGroupMembers for group ID: " + group.getId());
            
            // The token comes from the "auth_token" entry in the TelneLor preferences, not from
            // TokenManager. A missing entry gives the header "Bearer " with nothing after it.
            String token = requireContext().getSharedPreferences("TelneLor", Context.MODE_PRIVATE).getString("auth_token", "");
            // Results arrive on the main thread. A success with data opens showGroupMembersDialog;
            // anything else toasts the server message or the fixed fallback, and the list comes
            // back.
            compositeDisposable.add(
                apiService.getGroupMembers("Bearer " + token, group.getId())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        response -> {
                            logUploader.logDebug("PTT_DEBUG", "API response received for group members");
                            logUploader.logDebug("PTT_DEBUG", "Response object: " + (response != null ? "not null" : "null"));
                            if (response != null) {
                                logUploader.logDebug("PTT_DEBUG", "Response.isSuccess(): " + response.isSuccess());
                                logUploader.logDebug("PTT_DEBUG", "Response.getMessage(): " + response.getMessage());
                                logUploader.logDebug("PTT_DEBUG", "Response.getData(): " + (response.getData() != null ? "not null, size=" + response.getData().size() : "null"));
                                logUploader.logDebug("PTT_DEBUG", "Response.getStatus(): " + response.getStatus());
                            }
                            
                            setLoading(false);
                            // The spinner is cleared before the dialog opens, so the group list is
                            // visible behind it.
                            if (response.isSuccess() && response.getData() != null) {
                                logUploader.logDebug("PTT_DEBUG", "Group members loaded successfully: " + response.getData().size() + " members");
                                showGroupMembersDialog(group, response.getData());
                            } else {
                                String message = "Failed to load group members";
                                if (response != null && response.getMessage() != null) {
                                    message = response.getMessage();
                                }
                                logUploader.logError("PTT_DEBUG", "API response failed - isSuccess: " + (response != null ? response.isSuccess() : "null") + ", message: " + message);
                                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                            }
                        },
                        throwable -> {
                            logUploader.logException("PTT_DEBUG", "API call failed with exception", throwable);
                            logUploader.logError("PTT_DEBUG", "Exception class: " + (throwable != null ? throwable.getClass().getSimpleName() : "null"));
                            logUploader.logError("PTT_DEBUG", "Exception message: " + (throwable != null ? throwable.getMessage() : "null"));
                            
                            // Log HTTP response details if available
                            if (throwable instanceof retrofit2.HttpException) {
                                retrofit2.HttpException httpException = (retrofit2.HttpException) throwable;
                                logUploader.logError("PTT_DEBUG", "HTTP error code: " + httpException.code());
                                logUploader.logError("PTT_DEBUG", "HTTP error message: " + httpException.message());
                                // Reading the error body can itself throw, for example on an IO
                                // error, so it has its own catch; it affects only what is logged.
                                try {
                                    String errorBody = httpException.response().errorBody() != null ? 
                                        httpException.response().errorBody().string() : "null";
                                    logUploader.logError("PTT_DEBUG", "HTTP error body: " + errorBody);
                                } catch (Exception e) {
                                    logUploader.logError("PTT_DEBUG", "Failed to read error body: " + e.getMessage());
                                }
                            }
                            
                            setLoading(false);
                            String errorMessage = "Failed to load group members";
                            if (throwable != null && throwable.getMessage() != null) {
                                throwable.printStackTrace();
                                errorMessage = "Network error: " + throwable.getMessage();
                            }
                            
                            logUploader.logError("PTT_DEBUG", "Final error message: " + errorMessage);
                            Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                        }
                    )
            );
        } catch (Exception e) {
            // Failures before the request is sent, such as a detached fragment, also clear the
            // spinner and show the exception's message.
            logUploader.logException("PTT_DEBUG", "Exception in viewGroupMembers before API call", e);
            setLoading(false);
            Toast.makeText(getContext(), "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    
    private void showGroupMembersDialog(Group group, java.util.List<User> members) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(group.getName() + " Members (" + members.size() + ")");
        
        // Get current user ID to check permissions
        int currentUserId = requireContext().getSharedPreferences("TelneLor", Context.MODE_PRIVATE).getInt("user_id", -1);
        
        // The signed-in user's row is found by the stored user_id; if it is not in the list,
        // including when the id is -1, no row can be managed in this dialog.
        CrashLogger.getInstance(requireContext()).logInfo("GroupsFragment", "showGroupMembersDialog", "Current user ID: " + currentUserId + ", Group owner ID: " + group.getOwnerId());
        
        // Check if current user is owner or moderator
        User currentUser = null;
        // The first member with a matching id wins; the loop stops there.
        for (User member : members) {
            if (member.getId() == currentUserId) {
                currentUser = member;
                break;
            }
        }
        // An effectively final copy, so the listeners created in the loop below can capture it.
        User finalCurrentUser = currentUser;
        
        boolean canManageMembers = (currentUser != null && (currentUser.isOwner() || currentUser.isModerator()));
        
        CrashLogger.getInstance(requireContext()).logInfo("GroupsFragment", "showGroupMembersDialog", "Current user found: " + (currentUser != null) + ", Is owner: " + (currentUser != null && currentUser.isOwner()) + ", Is moderator: " + (currentUser != null && currentUser.isModerator()) + ", Can manage: " + canManageMembers);
        
        // Create custom layout for better member display
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 40);
        
        for (User member : members) {
            // Create member item layout
            LinearLayout memberLayout = new LinearLayout(requireContext());
            memberLayout.setOrientation(LinearLayout.HORIZONTAL);
            memberLayout.setPadding(0, 20, 0, 20);
            
            // Create avatar circle
            TextView avatarView = new TextView(requireContext());
            avatarView.setLayoutParams(new LinearLayout.LayoutParams(120, 120));
            avatarView.setGravity(android.view.Gravity.CENTER);
            avatarView.setTextSize(18);
            avatarView.setTextColor(getResources().getColor(android.R.color.white));
            avatarView.setBackground(getResources().getDrawable(R.drawable.circle_background));
            avatarView.setBackgroundTintList(ColorStateList.valueOf(com.telnelor.utils.ThemeManager.getPrimaryColor(requireContext())));
            
            // Set avatar text (first letter of display name)
            String displayName = member.getDisplayName() != null ? member.getDisplayName() : member.getUsername();
            // The display name falls back to the username, and the circle shows its first
            // character in upper case: "alice" gives "A". When the chosen name is null or empty
            // the circle shows "?".
            if (displayName != null && !displayName.isEmpty()) {
                avatarView.setText(String.valueOf(displayName.charAt(0)).toUpperCase());
            } else {
                avatarView.setText("?");
            }
            
            // Create text layout
            LinearLayout textLayout = new LinearLayout(requireContext());
            textLayout.setOrientation(LinearLayout.VERTICAL);
            textLayout.setPadding(30, 0, 0, 0);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            textLayout.setLayoutParams(textParams);
            
            // Display name
            TextView nameView = new TextView(requireContext());
            nameView.setText(displayName);
            nameView.setTextSize(16);
            nameView.setTextColor(com.telnelor.utils.ThemeManager.getTextPrimaryColor(requireContext()));
            nameView.setTypeface(nameView.getTypeface(), android.graphics.Typeface.BOLD);
            
            // Username (if different from display name)
            TextView usernameView = new TextView(requireContext());
            // The @username line appears only when a display name exists and differs from the
            // username; otherwise it is hidden, which also covers the case where the display name
            // fell back to the username.
            if (member.getDisplayName() != null && !member.getDisplayName().equals(member.getUsername())) {
                usernameView.setText("@" + member.getUsername());
                usernameView.setTextSize(14);
                usernameView.setTextColor(com.telnelor.utils.ThemeManager.getTextSecondaryColor(requireContext()));
            } else {
                usernameView.setVisibility(android.view.View.GONE);
            }
            
            // Online status
            TextView statusView = new TextView(requireContext());
            if (member.isOnline()) {
                statusView.setText("● Online");
                statusView.setTextColor(android.graphics.Color.parseColor("#4CAF50")); // Green
            } else {
                statusView.setText("● Offline");
                statusView.setTextColor(android.graphics.Color.parseColor("#757575")); // Gray
            }
            statusView.setTextSize(12);
            
            // Add owner/moderator badge
            if (member.isOwner()) {
                // Badges are added to textLayout before the name, so they sit above it. Owner and
                // moderator exclude each other, but an admin badge can appear with either of them.
                TextView ownerBadge = new TextView(requireContext());
                ownerBadge.setText("OWNER");
                ownerBadge.setTextSize(10);
                ownerBadge.setTextColor(getResources().getColor(android.R.color.white));
                ownerBadge.setBackground(getResources().getDrawable(R.drawable.rounded_background));
                ownerBadge.setBackgroundTintList(ColorStateList.valueOf(android.graphics.Color.parseColor("#E91E63")));
                ownerBadge.setPadding(20, 10, 20, 10);
                textLayout.addView(ownerBadge);
            } else if (member.isModerator()) {
                TextView modBadge = new TextView(requireContext());
                modBadge.setText("MODERATOR");
                modBadge.setTextSize(10);
                modBadge.setTextColor(getResources().getColor(android.R.color.white));
                modBadge.setBackground(getResources().getDrawable(R.drawable.rounded_background));
                modBadge.setBackgroundTintList(ColorStateList.valueOf(android.graphics.Color.parseColor("#9C27B0")));
                modBadge.setPadding(20, 10, 20, 10);
                textLayout.addView(modBadge);
            }
            
            // Add admin badge if user is admin
            if (member.isAdmin()) {
                TextView adminBadge = new TextView(requireContext());
                adminBadge.setText("ADMIN");
                adminBadge.setTextSize(10);
                adminBadge.setTextColor(getResources().getColor(android.R.color.white));
                adminBadge.setBackground(getResources().getDrawable(R.drawable.rounded_background));
                adminBadge.setBackgroundTintList(ColorStateList.valueOf(android.graphics.Color.parseColor("#FF5722")));
                adminBadge.setPadding(20, 10, 20, 10);
                textLayout.addView(adminBadge);
            }
            
            textLayout.addView(nameView);
            textLayout.addView(usernameView);
            textLayout.addView(statusView);
            
            // Add views to member layout
            memberLayout.addView(avatarView);
            memberLayout.addView(textLayout);
            
            // Check if current user can manage this specific member
            boolean canManageThisMember = false;
            // The user's own row is never manageable. An owner may manage anyone who is not an
            // owner; a moderator only rows whose isMember is true, which leaves out owners and
            // other moderators. Example: a moderator can long press a plain member but not another
            // moderator.
            if (finalCurrentUser != null && member.getId() != currentUserId) {
                // Owner can manage everyone except owners
                if (finalCurrentUser.isOwner() && !member.isOwner()) {
                    canManageThisMember = true;
                }
                // Moderator can manage members but not owners or other moderators
                else if (finalCurrentUser.isModerator() && member.isMember()) {
                    canManageThisMember = true;
                }
            }
            
            // Add long-click listener for member management
            if (canManageThisMember) {
                // Manageable rows get both listeners: a long press opens the actions dialog and a
                // plain tap only hints at the long press. Other rows only toast the name on tap.
                memberLayout.setOnLongClickListener(v -> {
                    showMemberActionsDialog(group, member, finalCurrentUser);
                    return true;
                });
                
                memberLayout.setOnClickListener(v -> {
                    Toast.makeText(getContext(), "Long press " + displayName + " for member actions", Toast.LENGTH_SHORT).show();
                });
            } else {
                memberLayout.setOnClickListener(v -> {
                    Toast.makeText(getContext(), "Selected: " + displayName, Toast.LENGTH_SHORT).show();
                });
            }
            
            // Add background and margin
            memberLayout.setBackground(getResources().getDrawable(R.drawable.rounded_background));
            memberLayout.setBackgroundTintList(ColorStateList.valueOf(com.telnelor.utils.ThemeManager.getSurfaceColor(requireContext())));
            LinearLayout.LayoutParams memberParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            memberParams.setMargins(0, 10, 0, 10);
            memberLayout.setLayoutParams(memberParams);
            
            layout.addView(memberLayout);
        }
        
        // Make the layout scrollable if there are many members
        android.widget.ScrollView scrollView = new android.widget.ScrollView(requireContext());
        // The ScrollView wraps the rows so a long member list scrolls inside the dialog instead of
        // growing past the screen.
        scrollView.addView(layout);
        scrollView.setLayoutParams(new android.widget.FrameLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            800 // Fixed height for scrolling
        ));
        
        builder.setView(scrollView);
        builder.setPositiveButton("Close", (dialog, which) -> dialog.dismiss());
        
        Toast.makeText(getContext(), "Loaded " + members.size() + " members", Toast.LENGTH_SHORT).show();
        
        builder.show();
    }
    
    private void showMemberActionsDialog(Group group, User member, User currentUser) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        
        String memberName = member.getDisplayName() != null ? member.getDisplayName() : member.getUsername();
        builder.setTitle("Manage " + memberName);
        
        // Build options based on current user's role and target member's role
        java.util.List<String> options = new java.util.ArrayList<>();
        
        // An owner, for any non-owner: Promote when isMember, Demote when isModerator, and Remove
        // in both cases. A moderator: Remove only for members. View Profile is added for everyone
        // after the role entries.
        if (currentUser.isOwner()) {
            // Owner can promote/demote anyone except owners
            if (!member.isOwner()) {
                if (member.isMember()) {
                    options.add("Promote to Moderator");
                } else if (member.isModerator()) {
                    options.add("Demote to Member");
                }
                options.add("Remove from Group");
            }
        } else if (currentUser.isModerator()) {
            // Moderator can only remove regular members
            if (member.isMember()) {
                options.add("Remove from Group");
            }
        }
        
        // Always allow viewing profile
        options.add("View Profile");
        
        if (options.isEmpty()) {
            Toast.makeText(getContext(), "No actions available for this member", Toast.LENGTH_SHORT).show();
            return;
        }
        
        String[] optionsArray = options.toArray(new String[0]);
        builder.setItems(optionsArray, (dialog, which) -> {
            // which indexes optionsArray and the switch matches on label text, so role-dependent
            // entries cannot shift an action into the wrong place.
            String selectedOption = optionsArray[which];
            
            switch (selectedOption) {
                case "Promote to Moderator":
                    promoteMember(group, member);
                    break;
                case "Demote to Member":
                    demoteMember(group, member);
                    break;
                case "Remove from Group":
                    removeMemberFromGroup(group, member);
                    break;
                case "View Profile":
                    Toast.makeText(getContext(), "Profile for " + memberName + " (ID: " + member.getId() + ")", Toast.LENGTH_LONG).show();
                    break;
            }
        });
        
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        builder.show();
    }
    
    private void promoteMember(Group group, User member) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        String memberName = member.getDisplayName() != null ? member.getDisplayName() : member.getUsername();
        
        builder.setTitle("Promote Member");
        builder.setMessage("Are you sure you want to promote " + memberName + " to moderator?");
        
        builder.setPositiveButton("Promote", (dialog, which) -> {
            // Only the confirmed button sends the request; performPromoteMember then rebuilds the
            // member dialog through refreshGroupMembers.
            performPromoteMember(group.getId(), member.getId());
        });
        
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        builder.show();
    }
    
    private void demoteMember(Group group, User member) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        String memberName = member.getDisplayName() != null ? member.getDisplayName() : member.getUsername();
        
        builder.setTitle("Demote Moderator");
        builder.setMessage("Are you sure you want to demote " + memberName + " to regular member?");
        
        builder.setPositiveButton("Demote", (dialog, which) -> {
            performDemoteMember(group.getId(), member.getId());
        });
        
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        builder.show();
    }
    
    private void performPromoteMember(int groupId, int memberId) {
        setLoading(true);
        
        Map<String, Object> request = new HashMap<>();
        // The body is {user_id}; the group id travels as its own argument to promoteMember. The
        // token is read from the "auth_token" preference, not from TokenManager.
        request.put("user_id", memberId);
        
        ApiService apiService = ApiClient.getInstance(requireContext()).getApiService();
        String token = requireContext().getSharedPreferences("TelneLor", Context.MODE_PRIVATE).getString("auth_token", "");
        
        compositeDisposable.add(
            apiService.promoteMember("Bearer " + token, groupId, request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    response -> {
                        setLoading(false);
                        if (response.isSuccess()) {
                            // On success the member dialog is built again from fresh server data
                            // by refreshGroupMembers; a failure shows the server's message or the
                            // fixed text.
                            Toast.makeText(getContext(), "Member promoted to moderator successfully", Toast.LENGTH_SHORT).show();
                            // Refresh the members list
                            refreshGroupMembers(groupId);
                        } else {
                            Toast.makeText(getContext(), response.getMessage() != null ? response.getMessage() : "Failed to promote member", Toast.LENGTH_SHORT).show();
                        }
                    },
                    throwable -> {
                        setLoading(false);
                        Toast.makeText(getContext(), "Error promoting member: " + throwable.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                )
        );
    }
    
    private void performDemoteMember(int groupId, int memberId) {
        setLoading(true);
        
        Map<String, Object> request = new HashMap<>();
        // Same shape as the promote request: {user_id} in the body, the group id as a separate
        // argument, and a refresh through refreshGroupMembers on success.
        request.put("user_id", memberId);
        
        ApiService apiService = ApiClient.getInstance(requireContext()).getApiService();
        String token = requireContext().getSharedPreferences("TelneLor", Context.MODE_PRIVATE).getString("auth_token", "");
        
        compositeDisposable.add(
            apiService.demoteMember("Bearer " + token, groupId, request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    response -> {
                        setLoading(false);
                        if (response.isSuccess()) {
                            Toast.makeText(getContext(), "Moderator demoted to member successfully", Toast.LENGTH_SHORT).show();
                            // Refresh the members list
                            refreshGroupMembers(groupId);
                        } else {
                            Toast.makeText(getContext(), response.getMessage() != null ? response.getMessage() : "Failed to demote member", Toast.LENGTH_SHORT).show();
                        }
                    },
                    throwable -> {
                        setLoading(false);
                        Toast.makeText(getContext(), "Error demoting member: " + throwable.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                )
        );
    }
    
    private void refreshGroupMembers(int groupId) {
        // Find the group and reload its members
        for (Group group : groupsList) {
            // The group is looked up by id in groupsList, the rows on screen now; if no row has
            // that id, for example while member rows with negative ids are shown, nothing reloads.
            if (group.getId() == groupId) {
                viewGroupMembers(group);
                break;
            }
        }
    }
    
    private void removeMemberFromGroup(Group group, User member) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        String memberName = member.getDisplayName() != null ? member.getDisplayName() : member.getUsername();
        
        builder.setTitle("Remove Member");
        builder.setMessage("Are you sure you want to remove " + memberName + " from " + group.getName() + "?");
        
        builder.setPositiveButton("Remove", (dialog, which) -> {
            performRemoveMember(group.getId(), member.getId());
        });
        
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        builder.show();
    }
    
    private void performRemoveMember(int groupId, int memberId) {
        setLoading(true);
        
        ApiService apiService = ApiClient.getInstance(requireContext()).getApiService();
        String token = requireContext().getSharedPreferences("TelneLor", Context.MODE_PRIVATE).getString("auth_token", "");
        
        // This path refreshes the member dialog on success; performMemberRemoval, reached from the
        // Manage Members menu, calls the same removeMember endpoint but only toasts.
        compositeDisposable.add(
            apiService.removeMember("Bearer " + token, groupId, memberId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    response -> {
                        setLoading(false);
                        if (response.isSuccess()) {
                            Toast.makeText(getContext(), "Member removed from group successfully", Toast.LENGTH_SHORT).show();
                            // Refresh the members list
                            refreshGroupMembers(groupId);
                        } else {
                            Toast.makeText(getContext(), response.getMessage() != null ? response.getMessage() : "Failed to remove member", Toast.LENGTH_SHORT).show();
                        }
                    },
                    throwable -> {
                        setLoading(false);
                        Toast.makeText(getContext(), "Error removing member: " + throwable.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                )
        );
    }
    
    private void showEditGroupDialog(Group group) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("Edit Group: " + group.getName());
        
        // Create layout for edit options
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 40);
        
        // Description editing
        TextView descLabel = new TextView(requireContext());
        descLabel.setText("Description:");
        descLabel.setTextSize(16);
        descLabel.setPadding(0, 0, 0, 20);
        
        // The field starts empty, not with the current description, so saving without typing sends
        // an empty description.
        EditText descriptionInput = new EditText(requireContext());
        descriptionInput.setHint("Enter group description");
        descriptionInput.setMinLines(3);
        descriptionInput.setMaxLines(5);
        
        layout.addView(descLabel);
        layout.addView(descriptionInput);
        
        builder.setView(layout);
        
        builder.setPositiveButton("Save", (dialog, which) -> {
            String newDescription = descriptionInput.getText().toString().trim();
            updateGroupDescription(group, newDescription);
        });
        
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        
        builder.show();
    }
    
    /**
     * Set by showChangeAvatarDialog and read by onActivityResult for codes 101 and 102; it keeps
     * the last group chosen and is not cleared after an upload.
     */
    private Group currentGroupForAvatarChange = null;
    
    private void showChangeAvatarDialog(Group group) {
        // Set before any choice is made, so it already points at this group when a camera or
        // gallery result comes back.
        currentGroupForAvatarChange = group;
        
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("Change Avatar: " + group.getName());
        
        String[] options = {"Take Photo", "Choose from Gallery", "Remove Avatar"};
        builder.setItems(options, (dialog, which) -> {
            // which is the position in options: 0 camera, 1 gallery, 2 removal.
            switch (which) {
                case 0: // Take Photo
                    // cameraIntent stores the photo's URI in cameraPhotoUri before the camera
                    // starts; when no camera app resolves the Intent nothing happens and no
                    // message is shown.
                    Intent takePhotoIntent = cameraIntent();
                    if (takePhotoIntent.resolveActivity(requireActivity().getPackageManager()) != null) {
                        startActivityForResult(takePhotoIntent, 101);
                    }
                    break;
                case 1: // Choose from Gallery
                    try {
                        Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK);
                        pickPhotoIntent.setType("image/*");
                        pickPhotoIntent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        pickPhotoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        
                        if (pickPhotoIntent.resolveActivity(requireActivity().getPackageManager()) != null) {
                            startActivityForResult(pickPhotoIntent, 102);
                        } else {
                            // Fallback: try with different action
                            Intent fallbackIntent = new Intent(Intent.ACTION_GET_CONTENT);
                            fallbackIntent.setType("image/*");
                            fallbackIntent.addCategory(Intent.CATEGORY_OPENABLE);
                            
                            if (fallbackIntent.resolveActivity(requireActivity().getPackageManager()) != null) {
                                startActivityForResult(fallbackIntent, 102);
                            } else {
                                Toast.makeText(requireContext(), "No gallery app available", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (Exception e) {
                        android.util.Log.e("GroupsFragment", "Error opening gallery for group avatar", e);
                        Toast.makeText(requireContext(), "Unable to open gallery", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 2: // Remove Avatar
                    confirmRemoveGroupAvatar(group);
                    break;
            }
        });
        
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        builder.show();
    }
    
    /**
     * A camera intent that saves the photo to a new cache file, shared through the app's
     * FileProvider and kept in cameraPhotoUri for the result.
     */
    private Intent cameraIntent() {
        // Only the path is chosen here; the camera app writes the file through the granted URI.
        File photo = new File(requireContext().getCacheDir(), "camera_" + System.currentTimeMillis() + ".jpg");
        // FileProvider.getUriForFile throws IllegalArgumentException when no path configured for
        // that authority covers the cache directory. Each call replaces cameraPhotoUri, so only
        // the latest camera request can be delivered.
        cameraPhotoUri = androidx.core.content.FileProvider.getUriForFile(requireContext(),
            requireContext().getPackageName() + ".provider", photo);
        // EXTRA_OUTPUT makes the camera save to that URI and commonly return no data Intent, which
        // is why onActivityResult builds one from cameraPhotoUri.
        return new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, cameraPhotoUri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }
    
    private void updateGroupDescription(Group group, String newDescription) {
        String token = TokenManager.getToken(requireContext());
        if (token == null) {
            Toast.makeText(getContext(), "Please log in again", Toast.LENGTH_SHORT).show();
            return;
        }
        
        Map<String, Object> request = new HashMap<>();
        request.put("description", newDescription);
        
        // Retrofit callbacks run on the main thread. On success the local Group takes the new text
        // at once and loadGroups then replaces the list from the server.
        ApiClient.getInstance(requireContext()).getApiService()
            .updateGroupDescription("Bearer " + token, group.getId(), request)
            .enqueue(new retrofit2.Callback<ApiResponse<Object>>() {
                @Override
                public void onResponse(retrofit2.Call<ApiResponse<Object>> call, 
                                     retrofit2.Response<ApiResponse<Object>> response) {
                    if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                        Toast.makeText(getContext(), "Group description updated", Toast.LENGTH_SHORT).show();
                        // Update local data
                        group.setDescription(newDescription);
                        loadGroups(); // Refresh list
                    } else {
                        String errorMsg = response.body() != null ? response.body().getMessage() : "Failed to update description";
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                }
                
                @Override
                public void onFailure(retrofit2.Call<ApiResponse<Object>> call, Throwable t) {
                    Toast.makeText(getContext(), "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
    }
    
    private void uploadGroupAvatar(Group group, Uri imageUri) {
        String token = TokenManager.getToken(requireContext());
        if (token == null) {
            Toast.makeText(getContext(), "Please log in again", Toast.LENGTH_SHORT).show();
            return;
        }
        
        try {
            // Convert Uri to File
            InputStream inputStream = requireContext().getContentResolver().openInputStream(imageUri);
            if (inputStream == null) {
                Toast.makeText(getContext(), "Failed to read image", Toast.LENGTH_SHORT).show();
                return;
            }
            
            // A fixed name, so each upload overwrites group_avatar_temp.jpg in the cache; both
            // callbacks delete it once the request is answered or fails.
            File tempFile = new File(requireContext().getCacheDir(), "group_avatar_temp.jpg");
            try (InputStream in = inputStream;
                 FileOutputStream outputStream = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = in.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
            }
            
            // Create multipart request
            RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), tempFile);
            MultipartBody.Part body = MultipartBody.Part.createFormData("avatar", tempFile.getName(), requestFile);
            
            // The part is named "avatar" and goes to the group's own id, unlike the standalone
            // upload used while creating a group.
            ApiClient.getInstance(requireContext()).getApiService()
                .uploadGroupAvatar("Bearer " + token, group.getId(), body)
                .enqueue(new retrofit2.Callback<ApiResponse<Map<String, String>>>() {
                    @Override
                    public void onResponse(retrofit2.Call<ApiResponse<Map<String, String>>> call, 
                                         retrofit2.Response<ApiResponse<Map<String, String>>> response) {
                        tempFile.delete(); // Clean up
                        
                        if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                            Toast.makeText(getContext(), "Group avatar updated", Toast.LENGTH_SHORT).show();
                            // Refresh entire group list to ensure avatar is updated everywhere
                            android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
                            // The reload waits 500 ms and is skipped if the fragment is no longer
                            // added by then.
                            mainHandler.postDelayed(() -> {
                                if (isAdded() && getContext() != null) {
                                    loadGroups(); // Complete refresh to show new avatar
                                }
                            }, 500);
                        } else {
                            String errorMsg = response.body() != null ? response.body().getMessage() : "Failed to upload avatar";
                            Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                        }
                    }
                    
                    @Override
                    public void onFailure(retrofit2.Call<ApiResponse<Map<String, String>>> call, Throwable t) {
                        tempFile.delete(); // Clean up
                        Toast.makeText(getContext(), "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
                
        } catch (Exception e) {
            Toast.makeText(getContext(), "Error processing image: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    
    private void uploadBoardAvatar(Group group, Uri imageUri) {
        String token = TokenManager.getToken(requireContext());
        if (token == null) {
            Toast.makeText(getContext(), "Please log in again", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Unlike the group avatar upload for an existing group, this one shows the spinner, so
        // every exit below clears it.
        setLoading(true);
        
        try {
            // Convert Uri to File
            InputStream inputStream = requireContext().getContentResolver().openInputStream(imageUri);
            if (inputStream == null) {
                Toast.makeText(getContext(), "Failed to read image", Toast.LENGTH_SHORT).show();
                setLoading(false);
                return;
            }
            
            // A fixed name, overwritten on each upload and deleted in both callbacks.
            File tempFile = new File(requireContext().getCacheDir(), "board_avatar_temp.jpg");
            try (InputStream in = inputStream;
                 FileOutputStream outputStream = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = in.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
            }
            
            // Board-specific parameters
            Map<String, Object> request = new HashMap<>();
            request.put("group_id", group.getId());
            request.put("action", "upload_board_avatar");
            
            RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), tempFile);
            // The part name "board_avatar" is what tells this upload apart from a group avatar
            // sent to the same endpoint and group id.
            MultipartBody.Part body = MultipartBody.Part.createFormData("board_avatar", tempFile.getName(), requestFile);
            
            // Use the same endpoint but different parameter name for board avatar
            ApiClient.getInstance(requireContext()).getApiService()
                .uploadGroupAvatar("Bearer " + token, group.getId(), body)
                .enqueue(new retrofit2.Callback<ApiResponse<Map<String, String>>>() {
                    @Override
                    public void onResponse(retrofit2.Call<ApiResponse<Map<String, String>>> call, 
                                         retrofit2.Response<ApiResponse<Map<String, String>>> response) {
                        tempFile.delete(); // Clean up
                        setLoading(false);
                        
                        if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                            Toast.makeText(getContext(), "Board avatar updated for " + group.getName(), Toast.LENGTH_SHORT).show();
                            // Refresh entire group list to ensure avatar is updated everywhere
                            android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
                            mainHandler.postDelayed(() -> {
                                if (isAdded() && getContext() != null) {
                                    loadGroups(); // Complete refresh to show new avatar
                                }
                            }, 500);
                        } else {
                            String errorMsg = response.body() != null ? response.body().getMessage() : "Failed to upload board avatar";
                            Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                        }
                    }
                    
                    @Override
                    public void onFailure(retrofit2.Call<ApiResponse<Map<String, String>>> call, Throwable t) {
                        tempFile.delete(); // Clean up
                        setLoading(false);
                        Toast.makeText(getContext(), "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
                
        } catch (Exception e) {
            setLoading(false);
            Toast.makeText(getContext(), "Error processing board avatar: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    
    private void confirmRemoveGroupAvatar(Group group) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("Remove Avatar");
        builder.setMessage("Are you sure you want to remove the group avatar?");
        
        builder.setPositiveButton("Remove", (dialog, which) -> {
            removeGroupAvatar(group);
        });
        
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        builder.show();
    }
    
    private void removeGroupAvatar(Group group) {
        String token = TokenManager.getToken(requireContext());
        if (token == null) {
            Toast.makeText(getContext(), "Please log in again", Toast.LENGTH_SHORT).show();
            return;
        }
        
        ApiClient.getInstance(requireContext()).getApiService()
            .removeGroupAvatar("Bearer " + token, group.getId())
            .enqueue(new retrofit2.Callback<ApiResponse<Object>>() {
                @Override
                public void onResponse(retrofit2.Call<ApiResponse<Object>> call, 
                                     retrofit2.Response<ApiResponse<Object>> response) {
                    // A 2xx reply whose body reports success reloads the list; otherwise the
                    // body's message, or the fixed text when there is no body, is shown.
                    if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                        Toast.makeText(getContext(), "Group avatar removed", Toast.LENGTH_SHORT).show();
                        loadGroups(); // Refresh list
                    } else {
                        String errorMsg = response.body() != null ? response.body().getMessage() : "Failed to remove avatar";
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                }
                
                @Override
                public void onFailure(retrofit2.Call<ApiResponse<Object>> call, Throwable t) {
                    Toast.makeText(getContext(), "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
    }
    
    private void showGroupInfoDialog(Group group) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("Group Info");
        
        // One field per line: Name, Created (or "Unknown" when null), Members, Type as Public or
        // Private from isPublic, and ID.
        String info = "Name: " + group.getName() + "\n" +
                     "Created: " + (group.getCreatedAt() != null ? group.getCreatedAt() : "Unknown") + "\n" +
                     "Members: " + group.getMemberCount() + "\n" +
                     "Type: " + (group.isPublic() ? "Public" : "Private") + "\n" +
                     "ID: " + group.getId();
        
        builder.setMessage(info);
        builder.setPositiveButton("OK", (dialog, which) -> dialog.dismiss());
        builder.show();
    }
    
    private void showGroupQuotaDialog(Group group) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("Quotas & Limits: " + group.getName());
        
        // Create custom layout for quota information
        View dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_group_quota, null);
        // The views are filled by loadGroupQuotas, whose request starts before builder.show(); its
        // callbacks fill them whenever the reply arrives, usually while the dialog is already
        // showing.
        builder.setView(dialogView);
        
        // Initialize views from custom layout
        TextView tvStorageUsed = dialogView.findViewById(R.id.tvStorageUsed);
        TextView tvStorageLimit = dialogView.findViewById(R.id.tvStorageLimit);
        TextView tvBandwidthUsed = dialogView.findViewById(R.id.tvBandwidthUsed);
        TextView tvBandwidthLimit = dialogView.findViewById(R.id.tvBandwidthLimit);
        EditText etStorageLimit = dialogView.findViewById(R.id.etStorageLimit);
        EditText etBandwidthLimit = dialogView.findViewById(R.id.etBandwidthLimit);
        SwitchCompat switchFileUploads = dialogView.findViewById(R.id.switchFileUploads);
        ProgressBar progressStorage = dialogView.findViewById(R.id.progressStorage);
        ProgressBar progressBandwidth = dialogView.findViewById(R.id.progressBandwidth);
        
        // Load current quota data
        loadGroupQuotas(group.getId(), 
            tvStorageUsed, tvStorageLimit, tvBandwidthUsed, tvBandwidthLimit,
            etStorageLimit, etBandwidthLimit, switchFileUploads, progressStorage, progressBandwidth);
        
        // Setup save button
        builder.setPositiveButton("Update", (dialog, which) -> {
            // The fields hold megabytes as typed; updateGroupQuotas converts them to bytes and
            // rejects text that is not a number.
            String newStorageLimit = etStorageLimit.getText().toString().trim();
            String newBandwidthLimit = etBandwidthLimit.getText().toString().trim();
            boolean allowUploads = switchFileUploads.isChecked();
            
            updateGroupQuotas(group.getId(), newStorageLimit, newBandwidthLimit, allowUploads);
        });
        
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        builder.show();
    }
    
    private void exportMembersList(Group group) {
        setLoading(true);
        
        String token = requireContext().getSharedPreferences("TelneLor", Context.MODE_PRIVATE).getString("auth_token", "");
        
        compositeDisposable.add(
            ApiClient.getInstance(requireContext()).getApiService().getGroupMembers("Bearer " + token, group.getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    response -> {
                        setLoading(false);
                        if (response.isSuccess() && response.getData() != null) {
                            StringBuilder membersList = new StringBuilder();
                            // Example text: "Members of Team:", a blank line, then one line per
                            // member such as "• Alice (@alice)"; the part in brackets is left out
                            // when the username is null or empty.
                            membersList.append("Members of ").append(group.getName()).append(":\n\n");
                            
                            for (User member : response.getData()) {
                                membersList.append("• ").append(member.getDisplayName());
                                if (member.getUsername() != null && !member.getUsername().isEmpty()) {
                                    membersList.append(" (@").append(member.getUsername()).append(")");
                                }
                                membersList.append("\n");
                            }
                            
                            // Share the members list
                            Intent shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.putExtra(Intent.EXTRA_TEXT, membersList.toString());
                            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Members of " + group.getName());
                            shareIntent.setType("text/plain");
                            
                            // The chooser lets the user send the text to any app that accepts
                            // text/plain.
                            Intent chooser = Intent.createChooser(shareIntent, "Export Members List");
                            startActivity(chooser);
                            
                        } else {
                            Toast.makeText(getContext(), "Failed to load members list", Toast.LENGTH_SHORT).show();
                        }
                    },
                    throwable -> {
                        setLoading(false);
                        Log.e("GroupsFragment", "Export members error", throwable);
                        Toast.makeText(getContext(), "Failed to export members list", Toast.LENGTH_SHORT).show();
                    }
                )
        );
    }
    
    private void deleteGroup(Group group) {
        setLoading(true);
        
        // Reached only after both confirmations; success reloads the list and a failed response
        // toasts "Failed to delete group: " with the server message.
        compositeDisposable.add(
            ApiClient.getInstance(requireContext()).getApiService().deleteGroup(group.getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    response -> {
                        setLoading(false);
                        if (response.isSuccess()) {
                            Toast.makeText(getContext(), "Group deleted successfully", Toast.LENGTH_SHORT).show();
                            loadGroups(); // Refresh list
                        } else {
                            Toast.makeText(getContext(), "Failed to delete group: " + response.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    },
                    throwable -> {
                        setLoading(false);
                        String errorMessage = "Failed to delete group";
                        // An HTTP error shows its code, as in "Server error: 403"; other errors
                        // show their own message when it exists.
                        if (throwable instanceof retrofit2.HttpException) {
                            retrofit2.HttpException httpException = (retrofit2.HttpException) throwable;
                            errorMessage = "Server error: " + httpException.code();
                        } else if (throwable.getMessage() != null) {
                            errorMessage = throwable.getMessage();
                        }
                        Log.e("GroupsFragment", "Delete group error", throwable);
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                    }
                )
        );
    }
    
    private void confirmLeaveGroup(Group group) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("Leave Group");
        builder.setMessage("Are you sure you want to leave " + group.getName() + "?");
        
        builder.setPositiveButton("Leave", (dialog, which) -> leaveGroup(group));
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());
        
        builder.show();
    }
    
    private void leaveGroup(Group group) {
        setLoading(true);
        
        // Here the token comes from TokenManager, and the call takes the group id first and the
        // Authorization value second.
        compositeDisposable.add(
            ApiClient.getInstance(requireContext()).getApiService().leaveGroup(group.getId(), "Bearer " + TokenManager.getToken(requireContext()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    response -> {
                        setLoading(false);
                        if (response.isSuccess()) {
                            Toast.makeText(getContext(), "Left group: " + group.getName(), Toast.LENGTH_SHORT).show();
                            loadGroups(); // Refresh the groups list
                        } else {
                            Toast.makeText(getContext(), "Failed to leave group", Toast.LENGTH_SHORT).show();
                        }
                    },
                    throwable -> {
                        setLoading(false);
                        String errorMessage = "Failed to leave group";
                        if (throwable != null && throwable.getMessage() != null) {
                            throwable.printStackTrace();
                            errorMessage = throwable.getMessage();
                        }
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                    }
                )
        );
    }
    
    /**
     * Apply current theme to this fragment
     */
    private void applyTheme(View view) {
        try {
            Context context = getContext();
            if (context == null) {
                android.util.Log.w("GroupsFragment", "Context is null in applyTheme");
                return;
            }
            
            // ThemeManager applies the theme to the root view; a failure is only logged so the
            // page still loads.
            ThemeManager.applyThemeToView(context, view);
            android.util.Log.d("GroupsFragment", "Theme applied successfully");
        } catch (Exception e) {
            android.util.Log.e("GroupsFragment", "Failed to apply theme", e);
        }
    }
    
    /**
     * Shows the members of a specific group in the current RecyclerView
     * @param groupId The ID of the group to show members for
     * @param groupName The name of the group (for display purposes)
     */
    public void showGroupMembers(int groupId, String groupName) {
        try {
            android.util.Log.d("GroupsFragment", "Showing members for group: " + groupName + " (ID: " + groupId + ")");
            
            // The spinner hides the current rows until the member list arrives.
            setLoading(true);
            
            String token = requireContext().getSharedPreferences("TelneLor", Context.MODE_PRIVATE)
                .getString("auth_token", "");
                
            // Members replace groupsList only; originalGroupsList keeps the groups for
            // goBackToGroups and for the membership check on a tap.
            compositeDisposable.add(
                ApiClient.getInstance(requireContext()).getApiService()
                    .getGroupMembers("Bearer " + token, groupId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        response -> {
                            setLoading(false);
                            if (response.isSuccess() && response.getData() != null) {
                                android.util.Log.d("GroupsFragment", "Loaded " + response.getData().size() + " members for group: " + groupName);
                                
                                // Convert User objects to Group objects for display
                                List<Group> memberGroups = new ArrayList<>();
                                // Each user becomes a Group row: the id is the negated user id
                                // (user 42 becomes -42), the name is the display name or the
                                // username when that is null or empty, the member count is 1 and
                                // the avatar is the user's avatar URL. onGroupClick ignores ids at
                                // or below zero.
                                for (User member : response.getData()) {
                                    Group memberGroup = new Group();
                                    memberGroup.setId(-member.getId()); // Use negative ID to distinguish from real groups
                                    
                                    // Set name with fallback logic
                                    String memberName = member.getDisplayName();
                                    if (memberName == null || memberName.isEmpty()) {
                                        memberName = member.getUsername();
                                    }
                                    memberGroup.setName(memberName);
                                    
                                    memberGroup.setMemberCount(1); // Individual member
                                    memberGroup.setAvatar(member.getAvatarUrl());
                                    memberGroups.add(memberGroup);
                                }
                                
                                // The member flag and name are set only on this success path; a
                                // failed response leaves the groups on screen and isViewingMembers
                                // unchanged.
                                groupsList.clear();
                                groupsList.addAll(memberGroups);
                                groupsAdapter.notifyDataSetChanged();
                                
                                // Update state
                                isViewingMembers = true;
                                currentGroupName = groupName;
                                
                                // Show success message
                                if (getContext() != null) {
                                    Toast.makeText(getContext(), 
                                        "Showing " + response.getData().size() + " members of " + groupName, 
                                        Toast.LENGTH_SHORT).show();
                                }
                            }
                        },
                        throwable -> {
                            setLoading(false);
                            android.util.Log.e("GroupsFragment", "Error loading group members", throwable);
                            if (getContext() != null) {
                                Toast.makeText(getContext(), "Failed to load group members", Toast.LENGTH_SHORT).show();
                            }
                        }
                    )
            );
            
        } catch (Exception e) {
            android.util.Log.e("GroupsFragment", "Error in showGroupMembers", e);
        }
    }
    
    /**
     * Go back to showing all groups (instead of group members)
     */
    public void goBackToGroups() {
        // Does nothing unless member rows are shown; otherwise it restores the saved groups from
        // memory without a server call.
        if (isViewingMembers && originalGroupsList != null) {
            // Restore original groups list
            groupsList.clear();
            groupsList.addAll(originalGroupsList);
            groupsAdapter.notifyDataSetChanged();
            
            // Update state
            isViewingMembers = false;
            currentGroupName = "";
            
            android.util.Log.d("GroupsFragment", "Returned to groups view");
        }
    }
    
    /**
     * Checks if currently viewing group members instead of groups
     */
    public boolean isViewingMembers() {
        return isViewingMembers;
    }
    
    /**
     * Filter members by name (used when searching while viewing members)
     */
    private void filterMembers(String query) {
        if (!isViewingMembers || originalGroupsList == null) {
            return;
        }
        
        // A case-insensitive substring test on the row name: "li" keeps "Alice" and "Eli". It
        // narrows the rows currently in groupsList rather than a separately saved member list.
        List<Group> filteredMembers = new ArrayList<>();
        for (Group member : groupsList) {
            if (member.getName().toLowerCase().contains(query.toLowerCase())) {
                filteredMembers.add(member);
            }
        }
        
        groupsList.clear();
        groupsList.addAll(filteredMembers);
        groupsAdapter.notifyDataSetChanged();
        
        android.util.Log.d("GroupsFragment", "Filtered members: " + filteredMembers.size() + " matches for '" + query + "'");
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        if (compositeDisposable != null) {
            // Disposing stops the Rx requests still held, so their callbacks no longer reach this
            // fragment's views; requests sent with Retrofit's enqueue are not part of it.
            compositeDisposable.dispose();
        }
        
        if (searchHandler != null && searchRunnable != null) {
            searchHandler.removeCallbacks(searchRunnable);
        }
    }
    
    // =============== UNIFIED SEARCH SYSTEM INTEGRATION ===============
    
    /**
     * Perform search for the unified search system
     */
    public void performSearch(String query, com.telnelor.utils.SearchManager.GroupSearchResultCallback callback) {
        // The query is lowercased before it is sent, and nothing on screen changes here; the
        // results only go to the caller's callback.
        android.util.Log.d("GroupsFragment", "performSearch called with query: " + query);
        
        // Search public groups using API
        compositeDisposable.add(
            ApiClient.getInstance(requireContext()).getApiService().searchGroups(query.toLowerCase())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    response -> {
                        android.util.Log.d("GroupsFragment", "=== SEARCH API RESPONSE RECEIVED ===");
                        android.util.Log.d("GroupsFragment", "Response object: " + (response != null ? "NOT NULL" : "NULL"));
                        
                        if (response != null) {
                            android.util.Log.d("GroupsFragment", "Response success: " + response.isSuccess());
                            android.util.Log.d("GroupsFragment", "Response message: " + response.getMessage());
                            android.util.Log.d("GroupsFragment", "Response data: " + (response.getData() == null ? "NULL" : "NOT NULL"));
                            
                            if (response.getData() != null) {
                                android.util.Log.d("GroupsFragment", "Response data size: " + response.getData().size());
                                
                                // Log each group for debugging
                                for (int i = 0; i < response.getData().size(); i++) {
                                    Group group = response.getData().get(i);
                                    android.util.Log.d("GroupsFragment", "Group " + i + ": " + group.getName() + " (ID: " + group.getId() + ")");
                                }
                            }
                        }
                        
                        // A local list, separate from the field of the same name; it stays empty
                        // when the response failed or had no data, and the error callback also
                        // passes an empty list, so the caller is answered in both cases.
                        List<Group> searchResults = new ArrayList<>();
                        
                        if (response.isSuccess() && response.getData() != null) {
                            android.util.Log.d("GroupsFragment", "Adding " + response.getData().size() + " groups to search results");
                            searchResults.addAll(response.getData());
                        } else {
                            android.util.Log.d("GroupsFragment", "No groups found or search failed: " + (response != null ? response.getMessage() : "null response"));
                        }
                        
                        android.util.Log.d("GroupsFragment", "Final search results count: " + searchResults.size());
                        android.util.Log.d("GroupsFragment", "Calling callback.onGroupResults with " + searchResults.size() + " groups");
                        callback.onGroupResults(searchResults);
                    },
                    error -> {
                        android.util.Log.e("GroupsFragment", "Search API error", error);
                        callback.onGroupResults(new ArrayList<>());
                    }
                )
        );
    }
    
    /**
     * Handle group selection from unified search
     */
    public void handleGroupSelection(Group group) {
        // The same path as a tap on a row: membership test, then the presentation or the join
        // flow.
        onGroupClick(group);
    }
    
    /**
     * Handle group creation from unified search
     */
    public void handleGroupCreation(String groupName) {
        // Opens the create dialog with the search text as the prefilled name.
        showCreateGroupDialog(groupName);
    }
    
    // =============== QUOTA MANAGEMENT ===============
    
    /**
     * Load current quota data for a group and populate the UI
     */
    private void loadGroupQuotas(int groupId, TextView tvStorageUsed, TextView tvStorageLimit, 
            TextView tvBandwidthUsed, TextView tvBandwidthLimit, 
            EditText etStorageLimit, EditText etBandwidthLimit, 
            SwitchCompat switchFileUploads, ProgressBar progressStorage, ProgressBar progressBandwidth) {
        
        // Errors go to GroupQuotasErrorConsumer, built with this fragment and the same nine views
        // that onLoadGroupQuotasError takes.
        compositeDisposable.add(
            ApiClient.getInstance(requireContext()).getApiService().getGroupQuotas(groupId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    response -> {
                        if (response.isSuccess() && response.getData() != null) {
                            GroupQuota quota = response.getData();
                            
                            // Update UI with quota information
                            tvStorageUsed.setText("Used: " + formatBytes(quota.getStorageUsed()));
                            tvStorageLimit.setText("/ " + formatBytes(quota.getStorageLimit()));
                            // formatBytes renders the texts, e.g. 26214400 as "25.0 MB". The edit
                            // fields get whole megabytes by integer division, so 157286400 bytes
                            // shows 150 and 1.5 MB shows 1.
                            etStorageLimit.setText(String.valueOf(quota.getStorageLimit() / (1024 * 1024))); // Convert to MB
                            
                            tvBandwidthUsed.setText("Used today: " + formatBytes(quota.getBandwidthUsed()));
                            tvBandwidthLimit.setText("/ " + formatBytes(quota.getBandwidthLimit()));
                            etBandwidthLimit.setText(String.valueOf(quota.getBandwidthLimit() / (1024 * 1024))); // Convert to MB
                            
                            switchFileUploads.setChecked(quota.isUploadsEnabled());
                            
                            // Update progress bars
                            int storagePercentage = quota.getStorageLimit() > 0 ? 
                                (int)((quota.getStorageUsed() * 100) / quota.getStorageLimit()) : 0;
                            // Percent of limit, with a zero or negative limit giving 0: 26214400
                            // bytes used of 104857600 gives 2621440000 / 104857600 = 25.
                            progressStorage.setProgress(storagePercentage);
                            
                            int bandwidthPercentage = quota.getBandwidthLimit() > 0 ? 
                                (int)((quota.getBandwidthUsed() * 100) / quota.getBandwidthLimit()) : 0;
                            progressBandwidth.setProgress(bandwidthPercentage);
                        }
                    },
                    new GroupQuotasErrorConsumer(this, tvStorageUsed, tvStorageLimit, tvBandwidthUsed, tvBandwidthLimit,
                        etStorageLimit, etBandwidthLimit, switchFileUploads, progressStorage, progressBandwidth)
                )
        );
    }

    /**
     * A failed quota load: tells the user and fills the dialog with the default limits.
     */
    void onLoadGroupQuotasError(TextView tvStorageUsed, TextView tvStorageLimit, TextView tvBandwidthUsed,
            TextView tvBandwidthLimit, EditText etStorageLimit, EditText etBandwidthLimit,
            SwitchCompat switchFileUploads, ProgressBar progressStorage, ProgressBar progressBandwidth,
            Throwable throwable) {
        android.util.Log.e("GroupsFragment", "Error loading group quotas", throwable);
        if (getContext() != null) {
            Toast.makeText(getContext(), "Failed to load quota information", Toast.LENGTH_SHORT).show();
        }

        // Set default values
        tvStorageUsed.setText("Used: 0 MB");
        // These defaults, 100 MB storage, 500 MB daily bandwidth and uploads on, also fill the
        // edit fields, so pressing Update after a failed load sends them.
        tvStorageLimit.setText("/ 100 MB");
        tvBandwidthUsed.setText("Used today: 0 MB");
        tvBandwidthLimit.setText("/ 500 MB");
        etStorageLimit.setText("100");
        etBandwidthLimit.setText("500");
        switchFileUploads.setChecked(true);
        progressStorage.setProgress(0);
        progressBandwidth.setProgress(0);
    }
    
    /**
     * Update group quotas with API call
     */
    private void updateGroupQuotas(int groupId, String storageLimitMB, String bandwidthLimitMB, boolean allowUploads) {
        try {
            // Megabytes to bytes in long arithmetic: "100" gives 104857600. Empty or non-numeric
            // text throws NumberFormatException before any request is built, which the catch below
            // turns into a toast.
            long storageLimitBytes = Long.parseLong(storageLimitMB) * 1024 * 1024;
            long bandwidthLimitBytes = Long.parseLong(bandwidthLimitMB) * 1024 * 1024;
            
            GroupQuotaRequest request = new GroupQuotaRequest();
            request.setStorageLimit(storageLimitBytes);
            request.setBandwidthLimit(bandwidthLimitBytes);
            request.setUploadsEnabled(allowUploads);
            
            compositeDisposable.add(
                ApiClient.getInstance(requireContext()).getApiService().updateGroupQuotas(groupId, request)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        response -> {
                            // Both callbacks only toast; the dialog has already closed and nothing
                            // is reloaded.
                            if (response.isSuccess()) {
                                Toast.makeText(getContext(), "Group quotas updated successfully", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getContext(), "Failed to update quotas: " + response.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        },
                        throwable -> {
                            android.util.Log.e("GroupsFragment", "Error updating group quotas", throwable);
                            Toast.makeText(getContext(), "Error updating quotas", Toast.LENGTH_SHORT).show();
                        }
                    )
            );
            
        } catch (NumberFormatException e) {
            Toast.makeText(getContext(), "Please enter valid numbers for limits", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Format bytes to human readable format
     */
    private String formatBytes(long bytes) {
        // Below 1024 the raw count is printed, e.g. 512 gives "512 B", which also keeps index 0 of
        // the unit string below from being used.
        if (bytes < 1024) return bytes + " B";
        // Unit index from the position of the highest set bit (10 bits per unit)
        int exp = (63 - Long.numberOfLeadingZeros(bytes)) / 10;
        // Example: 5000000 has its highest set bit at position 22, so exp is 2, the divisor is 1
        // << 20 = 1048576, and the result is "4.8 MB"; 1536 gives exp 1 and "1.5 KB".
        // String.format uses the default locale, so the decimal separator may be a comma.
        return String.format("%.1f %sB", (double) bytes / (1L << (exp * 10)), " KMGTPE".charAt(exp));
    }
    
    /**
     * Show modern group settings activity
     */
    private void showGroupSettingsDialog(Group group) {
        android.util.Log.d("GroupsFragment", "showGroupSettingsDialog - group.getUserRole(): " + group.getUserRole());
        // The extras passed are group_id, group_name, group_description, is_public, user_role and
        // the file upload status with its dates, as ProfileAdvancedGroupManagementActivity passes them.
        Intent intent = new Intent(requireContext(), GroupAdvancedSettingsActivity.class);
        // The extras are read by GroupAdvancedSettingsActivity; renaming a key here means renaming
        // it there too.
        intent.putExtra("group_id", group.getId());
        intent.putExtra("group_name", group.getName());
        intent.putExtra("group_description", group.getDescription());
        intent.putExtra("is_public", group.isPublic());
        intent.putExtra("user_role", group.getUserRole());
        intent.putExtra("file_upload_status", group.getFileUploadStatus());
        intent.putExtra("file_upload_requested_at", group.getFileUploadRequestedAt());
        intent.putExtra("file_upload_approved_at", group.getFileUploadApprovedAt());
        
        // Returns through onActivityResult under GROUP_SETTINGS_REQUEST, which reloads the list
        // whatever the result code.
        startActivityForResult(intent, GROUP_SETTINGS_REQUEST);
    }
    
    /**
     * Show upload limits configuration dialog
     */
    private void showUploadLimitsDialog(Group group) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("📤 Upload Limits: " + group.getName());
        
        View dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_upload_limits, null);
        builder.setView(dialogView);
        
        // Initialize views
        com.google.android.material.switchmaterial.SwitchMaterial switchAllowUploads = 
            dialogView.findViewById(R.id.switchAllowUploads);
        com.google.android.material.slider.Slider sliderMaxFileSize = 
            dialogView.findViewById(R.id.sliderMaxFileSize);
        com.google.android.material.slider.Slider sliderMaxStorage = 
            dialogView.findViewById(R.id.sliderMaxStorage);
        TextView textMaxFileSize = dialogView.findViewById(R.id.textMaxFileSize);
        TextView textMaxStorage = dialogView.findViewById(R.id.textMaxStorage);
        
        // Set current values
        switchAllowUploads.setChecked(group.getAllowFileUploads());
        // The switch and sliders start from the Group's own values, and the labels show the same
        // values in whole megabytes.
        sliderMaxFileSize.setValue(group.getMaxFileSizeMb());
        sliderMaxStorage.setValue(group.getMaxStorageMb());
        textMaxFileSize.setText(group.getMaxFileSizeMb() + " MB per file");
        textMaxStorage.setText(group.getMaxStorageMb() + " MB total storage");
        
        // Update labels when sliders change
        sliderMaxFileSize.addOnChangeListener(new FileSizeLimitSliderListener(textMaxFileSize));
        
        // FileSizeLimitSliderListener and StorageLimitSliderListener each receive their label; the
        // static onFileSizeLimitChanged and onStorageLimitChanged below write the same label
        // formats used here.
        sliderMaxStorage.addOnChangeListener(new StorageLimitSliderListener(textMaxStorage));
        
        builder.setPositiveButton("Save", (dialog, which) -> {
            // Get values from UI
            boolean allowUploads = switchAllowUploads.isChecked();
            // Slider values are floats, and the cast drops the fraction, so 12.7 becomes 12.
            int maxFileSize = (int)sliderMaxFileSize.getValue();
            int maxStorage = (int)sliderMaxStorage.getValue();
            
            updateUploadLimits(group.getId(), allowUploads, maxFileSize, maxStorage);
        });
        
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /**
     * The upload-limit dialog's storage slider moved: shows the new total.
     */
    static void onStorageLimitChanged(TextView textMaxStorage, com.google.android.material.slider.Slider slider,
            float value, boolean fromUser) {
        // The cast truncates, so 250.9 shows "250 MB total storage".
        textMaxStorage.setText((int)value + " MB total storage");
    }

    /**
     * The upload-limit dialog's per-file slider moved: shows the new size.
     */
    static void onFileSizeLimitChanged(TextView textMaxFileSize, com.google.android.material.slider.Slider slider,
            float value, boolean fromUser) {
        // The cast truncates, so 10.9 shows "10 MB per file".
        textMaxFileSize.setText((int)value + " MB per file");
    }
    
    /**
     * Confirm group deletion with warnings
     */
    private void confirmDeleteGroup(Group group) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("🗑️ Delete Group");
        builder.setMessage("Are you sure you want to delete '" + group.getName() + "'?\n\n" +
                          "⚠️ This action cannot be undone. All messages, media, and member data will be permanently deleted.");
        
        // The first DELETE only opens the second dialog; nothing is sent yet.
        builder.setPositiveButton("DELETE", (dialog, which) -> {
            // Second confirmation with group name typing
            showFinalDeleteConfirmation(group);
        });
        
        builder.setNegativeButton("Cancel", null);
        
        AlertDialog alertDialog = builder.create();
        // The dialog's buttons exist only once it is shown, so their colour is set in the show
        // listener rather than right after create.
        alertDialog.setOnShowListener(dialogInterface -> {
            Button deleteButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            deleteButton.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
        });
        
        alertDialog.show();
    }
    
    /**
     * Final confirmation with group name typing
     */
    private void showFinalDeleteConfirmation(Group group) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("⚠️ FINAL WARNING");
        builder.setMessage("Type the group name to confirm deletion:\n\n" + group.getName());
        
        EditText confirmationInput = new EditText(requireContext());
        confirmationInput.setHint("Enter group name exactly");
        confirmationInput.setPadding(32, 32, 32, 32);
        builder.setView(confirmationInput);
        
        builder.setPositiveButton("PERMANENTLY DELETE", (dialog, which) -> {
            String typedName = confirmationInput.getText().toString().trim();
            // An exact, case-sensitive match after trimming what was typed: for a group named
            // "Team A", "Team A " deletes but "team a" cancels. The group's own name is not
            // trimmed.
            if (typedName.equals(group.getName())) {
                performGroupDeletion(group);
            } else {
                Toast.makeText(requireContext(), 
                              "Group name doesn't match. Deletion cancelled.", 
                              Toast.LENGTH_LONG).show();
            }
        });
        
        builder.setNegativeButton("Cancel", null);
        
        AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(dialogInterface -> {
            Button deleteButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            deleteButton.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
        });
        
        alertDialog.show();
    }
    
    /**
     * Perform group deletion
     */
    private void performGroupDeletion(Group group) {
        deleteGroup(group);
    }
    
    /**
     * Show expiration management dialog
     */
    private void showGroupExpirationDialog(Group group) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("⏰ Set Expiration: " + group.getName());
        
        String[] options = {
            "Set Custom Date",
            "30 Days from Now",
            "60 Days from Now", 
            "90 Days from Now",
            "Remove Expiration"
        };
        
        builder.setItems(options, (dialog, which) -> {
            // which follows the options array: 0 opens the date picker, 1 to 3 pass 30, 60 or 90
            // days, and 4 removes the expiration.
            switch (which) {
                case 0:
                    showCustomDatePicker(group);
                    break;
                case 1:
                    setGroupExpiration(group, 30);
                    break;
                case 2:
                    setGroupExpiration(group, 60);
                    break;
                case 3:
                    setGroupExpiration(group, 90);
                    break;
                case 4:
                    removeGroupExpiration(group);
                    break;
            }
        });
        
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }
    
    /**
     * Show custom date picker
     */
    private void showCustomDatePicker(Group group) {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        
        DatePickerDialog datePickerDialog = new DatePickerDialog(requireContext(),
            (view, selectedYear, selectedMonth, selectedDay) -> {
                // selectedDate keeps the current time of day and only changes the date, so its gap
                // to today is close to a whole number of days.
                Calendar selectedDate = Calendar.getInstance();
                selectedDate.set(selectedYear, selectedMonth, selectedDay);
                
                // Check if date is in the future
                Calendar today = Calendar.getInstance();
                // today is read after selectedDate, so picking today's date leaves selectedDate a
                // few milliseconds earlier and it is rejected.
                if (selectedDate.before(today)) {
                    Toast.makeText(requireContext(), "Please select a future date", Toast.LENGTH_SHORT).show();
                    return;
                }
                
                // Calculate days from now
                long diffInMillis = selectedDate.getTimeInMillis() - today.getTimeInMillis();
                // 86,400,000 ms is one day and fits in an int. The result is rounded to the
                // nearest whole day.
                int daysFromNow = (int) Math.round(diffInMillis / (double) (1000 * 60 * 60 * 24));
                
                // Example: tomorrow is just under 86,400,000 ms away and rounds to 1; across a
                // change to daylight saving, a 23-hour gap is about 0.96 days and still rounds to
                // 1.
                setGroupExpiration(group, daysFromNow);
            }, year, month, day);
        
        // Set minimum date to tomorrow
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        // year, month and day were read before the add, so the dialog's initial values are
        // today's, while the earliest selectable date is tomorrow at the current time.
        datePickerDialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
        
        datePickerDialog.show();
    }
    
    /**
     * Set group expiration
     */
    private void setGroupExpiration(Group group, int daysFromNow) {
        Calendar calendar = Calendar.getInstance();
        // Calendar.add rolls over month and year ends, so adding 30 days near a month's end lands
        // in the next month.
        calendar.add(Calendar.DAY_OF_MONTH, daysFromNow);
        
        // The toast shows the date as abbreviated month, two-digit day and four-digit year.
        String expirationDate = DateFormat.format("MMM dd, yyyy", calendar).toString();
        
        Toast.makeText(requireContext(), 
                      "Group '" + group.getName() + "' will expire on " + expirationDate + 
                      "\n\n⚠️ All content will be permanently deleted when the group expires.", 
                      Toast.LENGTH_LONG).show();
        
        Log.d("GroupsFragment", "Set expiration for group " + group.getId() + " to " + daysFromNow + " days from now");
    }
    
    /**
     * Remove group expiration
     */
    private void removeGroupExpiration(Group group) {
        Toast.makeText(requireContext(), 
                      "Expiration removed from '" + group.getName() + "'", 
                      Toast.LENGTH_SHORT).show();
        
        Log.d("GroupsFragment", "Removed expiration for group " + group.getId());
    }
    
    /**
     * Update upload limits for group
     */
    private void updateUploadLimits(int groupId, boolean allowUploads, int maxFileSizeMb, int maxStorageMb) {
        setLoading(true);
        
        // For now, show a placeholder message
        Toast.makeText(requireContext(), 
                      String.format("Upload limits updated:\n" +
                                  "File uploads: %s\n" +
                                  "Max file size: %d MB\n" +
                                  "Max storage: %d MB",
                      allowUploads ? "Enabled" : "Disabled",
                      maxFileSizeMb,
                      maxStorageMb), 
                      Toast.LENGTH_LONG).show();
        
        setLoading(false);
    }
    
    /**
     * Open group management activity for the selected group
     */
    private void openGroupManagement(Group group) {
        try {
            // Passes group_id and group_name; a failure to start the activity is logged to
            // CrashLogger and shown as a toast.
            Intent intent = new Intent(requireContext(), GroupManagementActivity.class);
            intent.putExtra("group_id", group.getId());
            intent.putExtra("group_name", group.getName());
            startActivity(intent);
        } catch (Exception e) {
            CrashLogger.getInstance(requireContext()).logError("GroupsFragment", "openGroupManagement", 
                "Failed to open group management for group: " + group.getId(), e);
            Toast.makeText(requireContext(), "Failed to open group management", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Update groups adapter and empty view
     */
    private void updateGroupsAdapter() {
        if (groupsAdapter != null) {
            groupsAdapter.notifyDataSetChanged();
        }
        updateEmptyView();
    }
    
    // ========== CENTRALIZED GROUP MANAGEMENT METHODS ==========
    
    /**
     * Show centralized group management interface with ALL management options
     */
    private void showCentralizedGroupManagement(Group group) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("Manage: " + group.getName());
        
        List<String> managementOptions = new ArrayList<>();
        managementOptions.add("👥 Manage Members");
        managementOptions.add("📝 Edit Group Info");
        managementOptions.add("🖼️ Change Group Avatar");
        
        // Add board-specific options based on board status
        if (group.isBoardEnabled()) {
            // Board entries depend on isBoardEnabled: an enabled board offers avatar, settings and
            // disable; a disabled board offers only enable.
            managementOptions.add("🎨 Change Board Avatar");
            managementOptions.add("📋 Board Settings");
            managementOptions.add("🚫 Disable Board");
        } else {
            managementOptions.add("✅ Enable Board");
        }
        
        managementOptions.add("📺 Presentation Media");
        managementOptions.add("⚙️ Group Settings");
        managementOptions.add("🔧 Group Features");
        
        // Set Expiration is listed only for users the Group reports as allowed to delete it.
        if (group.canDeleteGroup()) {
            managementOptions.add("⏰ Set Expiration");
        }
        
        String[] options = managementOptions.toArray(new String[0]);
        builder.setItems(options, (dialog, which) -> {
            // Dispatch is by label text, so each label added above must match its case in the
            // switch exactly.
            String selectedOption = options[which];
            
            switch (selectedOption) {
                case "👥 Manage Members":
                    showMemberManagementDialog(group);
                    break;
                case "📝 Edit Group Info":
                    showEditGroupDialog(group);
                    break;
                case "🖼️ Change Group Avatar":
                    showChangeAvatarDialog(group);
                    break;
                case "🎨 Change Board Avatar":
                    showChangeBoardAvatarDialog(group);
                    break;
                case "📋 Board Settings":
                    showBoardSettingsDialog(group);
                    break;
                case "🚫 Disable Board":
                    confirmDisableBoard(group);
                    break;
                case "✅ Enable Board":
                    confirmEnableBoard(group);
                    break;
                case "📺 Presentation Media":
                    showPresentationMediaManager(group);
                    break;
                case "⚙️ Group Settings":
                    showGroupSettingsDialog(group);
                    break;
                case "🔧 Group Features":
                    openGroupManagement(group);
                    break;
                case "⏰ Set Expiration":
                    showGroupExpirationDialog(group);
                    break;
            }
        });
        
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        builder.show();
    }
    
    /**
     * Show member management dialog with member-specific actions
     */
    private void showMemberManagementDialog(Group group) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("Manage Members: " + group.getName());
        
        // Create a layout for the member management dialog
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 50, 50, 50);
        
        List<String> memberOptions = new ArrayList<>();
        memberOptions.add("👥 View All Members");
        memberOptions.add("🚫 Remove Members");
        memberOptions.add("👑 Promote to Moderator");
        memberOptions.add("👤 Demote Moderator");
        memberOptions.add("📧 Invite Members");
        
        String[] options = memberOptions.toArray(new String[0]);
        // The Promote, Demote and Remove actions each fetch the current member list before
        // offering names; Invite asks for a name or address instead.
        builder.setItems(options, (dialog, which) -> {
            String selectedOption = options[which];
            
            switch (selectedOption) {
                case "👥 View All Members":
                    viewGroupMembers(group);
                    break;
                case "🚫 Remove Members":
                    showRemoveMembersInterface(group);
                    break;
                case "👑 Promote to Moderator":
                    showPromoteMemberInterface(group);
                    break;
                case "👤 Demote Moderator":
                    showDemoteMemberInterface(group);
                    break;
                case "📧 Invite Members":
                    showInviteMembersInterface(group);
                    break;
            }
        });
        
        builder.setNegativeButton("Back", (dialog, which) -> dialog.dismiss());
        builder.show();
    }
    
    /**
     * Show remove members interface - allows selecting members to remove
     */
    private void showRemoveMembersInterface(Group group) {
        setLoading(true);
        
        ApiService apiService = ApiClient.getInstance(requireContext()).getApiService();
        String token = requireContext().getSharedPreferences("TelneLor", Context.MODE_PRIVATE).getString("auth_token", "");
        
        // The fetched list goes to showMemberRemovalDialog on the main thread; failures clear the
        // spinner and toast.
        compositeDisposable.add(
            apiService.getGroupMembers("Bearer " + token, group.getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    response -> {
                        setLoading(false);
                        if (response.isSuccess() && response.getData() != null) {
                            showMemberRemovalDialog(group, response.getData());
                        } else {
                            Toast.makeText(requireContext(), "Failed to load group members", Toast.LENGTH_SHORT).show();
                        }
                    },
                    throwable -> {
                        setLoading(false);
                        Toast.makeText(requireContext(), "Error loading members: " + throwable.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                )
        );
    }
    
    /**
     * Show member removal dialog with selectable members
     */
    private void showMemberRemovalDialog(Group group, List<User> members) {
        // Get current user ID to prevent self-removal
        int currentUserId = requireContext().getSharedPreferences("TelneLor", Context.MODE_PRIVATE).getInt("user_id", -1);
        
        // Filter out current user and group owner
        List<User> removableMembers = new ArrayList<>();
        // Example: with the current user id 5 and owner id 1, members 1, 5, 8 and 9 leave 8 and 9
        // to choose from.
        for (User member : members) {
            if (member.getId() != currentUserId && member.getId() != group.getOwnerId()) {
                removableMembers.add(member);
            }
        }
        
        if (removableMembers.isEmpty()) {
            Toast.makeText(requireContext(), "No members can be removed from this group", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Create member selection dialog
        String[] memberNames = new String[removableMembers.size()];
        for (int i = 0; i < removableMembers.size(); i++) {
            User member = removableMembers.get(i);
            String displayName = member.getDisplayName() != null ? member.getDisplayName() : member.getUsername();
            // Each entry shows the name and the id, as in "Alice (ID: 8)", so two members with the
            // same display name can be told apart.
            memberNames[i] = displayName + " (ID: " + member.getId() + ")";
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("Remove Member from " + group.getName());
        
        builder.setItems(memberNames, (dialog, which) -> {
            // which indexes removableMembers, which was built in the same order as memberNames.
            User selectedMember = removableMembers.get(which);
            confirmMemberRemoval(group, selectedMember);
        });
        
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        builder.show();
    }
    
    /**
     * Confirm member removal with user feedback
     */
    private void confirmMemberRemoval(Group group, User member) {
        String memberName = member.getDisplayName() != null ? member.getDisplayName() : member.getUsername();
        
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("Remove Member?");
        builder.setMessage("Are you sure you want to remove " + memberName + " from " + group.getName() + "?");
        
        builder.setPositiveButton("Remove", (dialog, which) -> {
            performMemberRemoval(group, member);
        });
        
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        builder.show();
    }
    
    /**
     * Perform actual member removal with backend integration
     */
    private void performMemberRemoval(Group group, User member) {
        setLoading(true);
        
        ApiService apiService = ApiClient.getInstance(requireContext()).getApiService();
        String token = requireContext().getSharedPreferences("TelneLor", Context.MODE_PRIVATE).getString("auth_token", "");
        
        compositeDisposable.add(
            apiService.removeMember("Bearer " + token, group.getId(), member.getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    response -> {
                        setLoading(false);
                        // Success only toasts; no list or dialog is refreshed here.
                        if (response.isSuccess()) {
                            String memberName = member.getDisplayName() != null ? member.getDisplayName() : member.getUsername();
                            Toast.makeText(requireContext(), memberName + " removed from " + group.getName(), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(requireContext(), response.getMessage() != null ? response.getMessage() : "Failed to remove member", Toast.LENGTH_SHORT).show();
                        }
                    },
                    throwable -> {
                        setLoading(false);
                        Toast.makeText(requireContext(), "Error removing member: " + throwable.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                )
        );
    }
    
    // ======================== PROMOTION/DEMOTION FUNCTIONALITY ========================
    
    /**
     * Show promote member interface - allows selecting members to promote to moderator
     */
    private void showPromoteMemberInterface(Group group) {
        setLoading(true);
        
        ApiService apiService = ApiClient.getInstance(requireContext()).getApiService();
        String token = requireContext().getSharedPreferences("TelneLor", Context.MODE_PRIVATE).getString("auth_token", "");
        
        compositeDisposable.add(
            apiService.getGroupMembers("Bearer " + token, group.getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    response -> {
                        setLoading(false);
                        if (response.isSuccess() && response.getData() != null) {
                            showMemberPromotionDialog(group, response.getData());
                        } else {
                            Toast.makeText(requireContext(), "Failed to load group members", Toast.LENGTH_SHORT).show();
                        }
                    },
                    throwable -> {
                        setLoading(false);
                        Toast.makeText(requireContext(), "Error loading members: " + throwable.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                )
        );
    }
    
    /**
     * Show member promotion dialog with selectable members
     */
    private void showMemberPromotionDialog(Group group, List<User> members) {
        // Get current user ID to prevent self-promotion and exclude owner
        int currentUserId = requireContext().getSharedPreferences("TelneLor", Context.MODE_PRIVATE).getInt("user_id", -1);
        
        // Filter out current user and group owner
        List<User> promotableMembers = new ArrayList<>();
        // Only regular members other than self and the owner are offered.
        for (User member : members) {
            // Example: with the current user id 5 and owner id 1, a plain member 8 is offered,
            // while moderator 9 and members 1 and 5 are not.
            if (member.getId() != currentUserId && 
                member.getId() != group.getOwnerId() && member.isMember()) {
                promotableMembers.add(member);
            }
        }
        
        if (promotableMembers.isEmpty()) {
            Toast.makeText(requireContext(), "No members can be promoted in this group", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Create member selection dialog
        String[] memberNames = new String[promotableMembers.size()];
        for (int i = 0; i < promotableMembers.size(); i++) {
            User member = promotableMembers.get(i);
            String displayName = member.getDisplayName() != null ? member.getDisplayName() : member.getUsername();
            memberNames[i] = displayName + " (ID: " + member.getId() + ")";
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("Promote to Moderator in " + group.getName());
        
        builder.setItems(memberNames, (dialog, which) -> {
            // which maps into promotableMembers, built in the same order as memberNames.
            User selectedMember = promotableMembers.get(which);
            confirmMemberPromotion(group, selectedMember);
        });
        
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        builder.show();
    }
    
    /**
     * Confirm member promotion with user feedback
     */
    private void confirmMemberPromotion(Group group, User member) {
        String memberName = member.getDisplayName() != null ? member.getDisplayName() : member.getUsername();
        
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("Promote to Moderator?");
        builder.setMessage("Are you sure you want to promote " + memberName + " to moderator in " + group.getName() + "?");
        
        builder.setPositiveButton("Promote", (dialog, which) -> {
            performMemberPromotion(group, member);
        });
        
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        builder.show();
    }
    
    /**
     * Perform actual member promotion with backend integration
     */
    private void performMemberPromotion(Group group, User member) {
        setLoading(true);
        
        Map<String, Object> request = new HashMap<>();
        // The same request as performPromoteMember, but success only toasts instead of rebuilding
        // the member dialog.
        request.put("user_id", member.getId());
        
        ApiService apiService = ApiClient.getInstance(requireContext()).getApiService();
        String token = requireContext().getSharedPreferences("TelneLor", Context.MODE_PRIVATE).getString("auth_token", "");
        
        compositeDisposable.add(
            apiService.promoteMember("Bearer " + token, group.getId(), request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    response -> {
                        setLoading(false);
                        if (response.isSuccess()) {
                            String memberName = member.getDisplayName() != null ? member.getDisplayName() : member.getUsername();
                            Toast.makeText(requireContext(), memberName + " promoted to moderator in " + group.getName(), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(requireContext(), response.getMessage() != null ? response.getMessage() : "Failed to promote member", Toast.LENGTH_SHORT).show();
                        }
                    },
                    throwable -> {
                        setLoading(false);
                        Toast.makeText(requireContext(), "Error promoting member: " + throwable.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                )
        );
    }
    
    /**
     * Show demote member interface - allows selecting moderators to demote to member
     */
    private void showDemoteMemberInterface(Group group) {
        setLoading(true);
        
        ApiService apiService = ApiClient.getInstance(requireContext()).getApiService();
        String token = requireContext().getSharedPreferences("TelneLor", Context.MODE_PRIVATE).getString("auth_token", "");
        
        compositeDisposable.add(
            apiService.getGroupMembers("Bearer " + token, group.getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    response -> {
                        setLoading(false);
                        if (response.isSuccess() && response.getData() != null) {
                            showMemberDemotionDialog(group, response.getData());
                        } else {
                            Toast.makeText(requireContext(), "Failed to load group members", Toast.LENGTH_SHORT).show();
                        }
                    },
                    throwable -> {
                        setLoading(false);
                        Toast.makeText(requireContext(), "Error loading members: " + throwable.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                )
        );
    }
    
    /**
     * Show member demotion dialog with selectable members
     */
    private void showMemberDemotionDialog(Group group, List<User> members) {
        // Get current user ID to prevent self-demotion and exclude owner
        int currentUserId = requireContext().getSharedPreferences("TelneLor", Context.MODE_PRIVATE).getInt("user_id", -1);
        
        // Filter out current user and group owner
        List<User> demotableMembers = new ArrayList<>();
        // Only moderators other than self and the owner are offered.
        for (User member : members) {
            // Example: with the current user id 5 and owner id 1, moderator 9 is offered while
            // plain member 8 is not.
            if (member.getId() != currentUserId && 
                member.getId() != group.getOwnerId() && member.isModerator()) {
                demotableMembers.add(member);
            }
        }
        
        if (demotableMembers.isEmpty()) {
            Toast.makeText(requireContext(), "No moderators can be demoted in this group", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Create member selection dialog
        String[] memberNames = new String[demotableMembers.size()];
        for (int i = 0; i < demotableMembers.size(); i++) {
            User member = demotableMembers.get(i);
            String displayName = member.getDisplayName() != null ? member.getDisplayName() : member.getUsername();
            memberNames[i] = displayName + " (ID: " + member.getId() + ")";
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("Demote Moderator in " + group.getName());
        
        builder.setItems(memberNames, (dialog, which) -> {
            // which maps into demotableMembers, built in the same order as memberNames.
            User selectedMember = demotableMembers.get(which);
            confirmMemberDemotion(group, selectedMember);
        });
        
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        builder.show();
    }
    
    /**
     * Confirm member demotion with user feedback
     */
    private void confirmMemberDemotion(Group group, User member) {
        String memberName = member.getDisplayName() != null ? member.getDisplayName() : member.getUsername();
        
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("Demote Moderator?");
        builder.setMessage("Are you sure you want to demote " + memberName + " from moderator in " + group.getName() + "?");
        
        builder.setPositiveButton("Demote", (dialog, which) -> {
            performMemberDemotion(group, member);
        });
        
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        builder.show();
    }
    
    /**
     * Perform actual member demotion with backend integration
     */
    private void performMemberDemotion(Group group, User member) {
        setLoading(true);
        
        Map<String, Object> request = new HashMap<>();
        // The same request as performDemoteMember, but success only toasts instead of rebuilding
        // the member dialog.
        request.put("user_id", member.getId());
        
        ApiService apiService = ApiClient.getInstance(requireContext()).getApiService();
        String token = requireContext().getSharedPreferences("TelneLor", Context.MODE_PRIVATE).getString("auth_token", "");
        
        compositeDisposable.add(
            apiService.demoteMember("Bearer " + token, group.getId(), request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    response -> {
                        setLoading(false);
                        if (response.isSuccess()) {
                            String memberName = member.getDisplayName() != null ? member.getDisplayName() : member.getUsername();
                            Toast.makeText(requireContext(), memberName + " demoted from moderator in " + group.getName(), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(requireContext(), response.getMessage() != null ? response.getMessage() : "Failed to demote member", Toast.LENGTH_SHORT).show();
                        }
                    },
                    throwable -> {
                        setLoading(false);
                        Toast.makeText(requireContext(), "Error demoting member: " + throwable.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                )
        );
    }
    
    // ======================== INVITE FUNCTIONALITY ========================
    
    /**
     * Show invite members interface - dialog to enter username/email for invitation
     */
    private void showInviteMembersInterface(Group group) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("Invite Members to " + group.getName());
        
        // Create layout with text input
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 10);
        
        EditText usernameInput = new EditText(requireContext());
        usernameInput.setHint("Enter username or email");
        // The email variation keeps the keyboard suited to addresses; a plain username is accepted
        // too, since the text is not checked for a format.
        usernameInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        layout.addView(usernameInput);
        
        // Add some spacing
        TextView instructions = new TextView(requireContext());
        instructions.setText("Enter the username or email address of the person you want to invite to this group.");
        instructions.setTextSize(14);
        instructions.setPadding(0, 20, 0, 0);
        layout.addView(instructions);
        
        builder.setView(layout);
        
        builder.setPositiveButton("Send Invite", (dialog, which) -> {
            String userInput = usernameInput.getText().toString().trim();
            // Blank input after trimming only toasts; the dialog has already closed by then.
            if (!userInput.isEmpty()) {
                performMemberInvitation(group, userInput);
            } else {
                Toast.makeText(requireContext(), "Please enter a username or email", Toast.LENGTH_SHORT).show();
            }
        });
        
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        
        AlertDialog dialog = builder.create();
        dialog.show();
        
        // Focus on input and show keyboard
        usernameInput.requestFocus();
        android.view.inputmethod.InputMethodManager imm = 
            (android.view.inputmethod.InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // SOFT_INPUT_STATE_VISIBLE asks the window to show the keyboard; it is set only when
            // an InputMethodManager is available.
            dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }
    
    /**
     * Perform actual member invitation with backend integration
     */
    private void performMemberInvitation(Group group, String usernameOrEmail) {
        setLoading(true);
        
        Map<String, Object> request = new HashMap<>();
        // The text is sent as typed under one key, whether it is a username or an address.
        request.put("username_or_email", usernameOrEmail);
        
        ApiService apiService = ApiClient.getInstance(requireContext()).getApiService();
        String token = requireContext().getSharedPreferences("TelneLor", Context.MODE_PRIVATE).getString("auth_token", "");
        
        compositeDisposable.add(
            apiService.inviteMember("Bearer " + token, group.getId(), request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    response -> {
                        setLoading(false);
                        if (response.isSuccess()) {
                            Toast.makeText(requireContext(), "Invitation sent to " + usernameOrEmail + " for " + group.getName(), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(requireContext(), response.getMessage() != null ? response.getMessage() : "Failed to send invitation", Toast.LENGTH_SHORT).show();
                        }
                    },
                    throwable -> {
                        setLoading(false);
                        Toast.makeText(requireContext(), "Error sending invitation: " + throwable.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                )
        );
    }
    
    // ======================== BOARD MANAGEMENT FUNCTIONALITY ========================
    
    /**
     * Show change board avatar interface
     */
    private void showChangeBoardAvatarDialog(Group group) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("Change Board Avatar: " + group.getName());
        
        String[] options = {
            "📷 Take Photo",
            "🖼️ Choose from Gallery", 
            "🗑️ Remove Board Avatar"
        };
        
        builder.setItems(options, (dialog, which) -> {
            switch (which) {
                case 0: // Take Photo
                    Intent takePhotoIntent = cameraIntent();
                    // The target group is stored only when an activity will actually start, so a
                    // missing camera leaves the previous target in place.
                    if (takePhotoIntent.resolveActivity(requireActivity().getPackageManager()) != null) {
                        currentGroupForBoardAvatarChange = group;
                        startActivityForResult(takePhotoIntent, 103);
                    } else {
                        Toast.makeText(requireContext(), "Camera not available", Toast.LENGTH_SHORT).show();
                    }
                    break;
                    
                case 1: // Choose from Gallery
                    try {
                        Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK);
                        pickPhotoIntent.setType("image/*");
                        pickPhotoIntent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        pickPhotoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        
                        // Check if there's an app that can handle this intent
                        PackageManager pm = requireActivity().getPackageManager();
                        // One PackageManager serves both the ACTION_PICK check and the
                        // ACTION_GET_CONTENT fallback; both report under 104.
                        if (pickPhotoIntent.resolveActivity(pm) != null) {
                            currentGroupForBoardAvatarChange = group;
                            startActivityForResult(pickPhotoIntent, 104);
                        } else {
                            // Fallback: try with different action
                            Intent fallbackIntent = new Intent(Intent.ACTION_GET_CONTENT);
                            fallbackIntent.setType("image/*");
                            fallbackIntent.addCategory(Intent.CATEGORY_OPENABLE);
                            
                            if (fallbackIntent.resolveActivity(pm) != null) {
                                currentGroupForBoardAvatarChange = group;
                                startActivityForResult(fallbackIntent, 104);
                            } else {
                                Toast.makeText(requireContext(), "No gallery app available", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (Exception e) {
                        android.util.Log.e("GroupsFragment", "Error opening gallery for board avatar", e);
                        Toast.makeText(requireContext(), "Unable to open gallery", Toast.LENGTH_SHORT).show();
                    }
                    break;
                    
                case 2: // Remove Board Avatar
                    confirmRemoveBoardAvatar(group);
                    break;
            }
        });
        
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        builder.show();
    }
    
    /**
     * Show board settings dialog - manage board features
     */
    private void showBoardSettingsDialog(Group group) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("Board Settings: " + group.getName());
        
        String[] options = {
            "💬 Toggle Chat",
            "📊 Toggle Polls", 
            "📁 Toggle Files",
            "🎤 Toggle PTT",
            "🔒 Board Permissions"
        };
        
        builder.setItems(options, (dialog, which) -> {
            // which follows the options order: the first four pass a feature name to
            // toggleBoardFeature and the last opens the permissions entry.
            switch (which) {
                case 0: // Toggle Chat
                    toggleBoardFeature(group, "chat");
                    break;
                case 1: // Toggle Polls
                    toggleBoardFeature(group, "polls");
                    break;
                case 2: // Toggle Files
                    toggleBoardFeature(group, "files");
                    break;
                case 3: // Toggle PTT
                    toggleBoardFeature(group, "ptt");
                    break;
                case 4: // Board Permissions
                    showBoardPermissionsDialog(group);
                    break;
            }
        });
        
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        builder.show();
    }
    
    /**
     * Toggle specific board feature (placeholder)
     */
    private void toggleBoardFeature(Group group, String feature) {
        Toast.makeText(requireContext(), "Toggle " + feature + " for board - Coming soon", Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Show board permissions dialog (placeholder)
     */
    private void showBoardPermissionsDialog(Group group) {
        Toast.makeText(requireContext(), "Board permissions interface - Coming soon", Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Confirm disabling board
     */
    private void confirmDisableBoard(Group group) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("Disable Board?");
        builder.setMessage("This will disable chat, polls, files, and other board features for " + group.getName() + 
                          ". Only PTT functionality will remain. This action can be reversed.");
        
        builder.setPositiveButton("Disable Board", (dialog, which) -> {
            performBoardToggle(group, false);
        });
        
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        builder.show();
    }
    
    /**
     * Confirm enabling board
     */
    private void confirmEnableBoard(Group group) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("Enable Board?");
        builder.setMessage("This will enable board features (chat, polls, files) for " + group.getName() + 
                          " in addition to PTT functionality.");
        
        builder.setPositiveButton("Enable Board", (dialog, which) -> {
            performBoardToggle(group, true);
        });
        
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        builder.show();
    }
    
    /**
     * Perform actual board toggle with backend integration
     */
    private void performBoardToggle(Group group, boolean enable) {
        setLoading(true);
        
        // Get auth token
        String token = requireContext().getSharedPreferences("TelneLor", Context.MODE_PRIVATE).getString("auth_token", "");
        
        // Prepare request map
        Map<String, Object> request = new HashMap<>();
        // Body: {group_id, board_settings: {board_enabled: true or false}}, sent to the general
        // group settings endpoint.
        request.put("group_id", group.getId());
        
        // Board settings object
        Map<String, Object> boardSettings = new HashMap<>();
        boardSettings.put("board_enabled", enable);
        
        request.put("board_settings", boardSettings);
        
        // Make API call
        ApiService apiService = ApiClient.getInstance(requireContext()).getApiService();
        
        // Use the updateGroupSettings method with token and request
        compositeDisposable.add(
            apiService.updateGroupSettings("Bearer " + token, request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    response -> {
                        setLoading(false);
                        if (response.isSuccess()) {
                            // Update local group object
                            group.setBoardEnabled(enable);
                            
                            // The local Group's flag is set before the reload, so the management
                            // menu reflects the change even before new data arrives.
                            String action = enable ? "enabled" : "disabled";
                            Toast.makeText(requireContext(), "Board " + action + " for " + group.getName(), Toast.LENGTH_SHORT).show();
                            
                            // Refresh groups list to reflect changes
                            loadGroups();
                            
                            // Broadcast the board settings change
                            Intent intent = new Intent("com.telnelor.BOARD_SETTINGS_CHANGED");
                            // Sent through LocalBroadcastManager, so only receivers registered in
                            // this app's process for that action receive it; the Intent carries no
                            // extras.
                            androidx.localbroadcastmanager.content.LocalBroadcastManager
                                .getInstance(requireContext())
                                .sendBroadcast(intent);
                        } else {
                            String action = enable ? "enable" : "disable";
                            Toast.makeText(requireContext(), 
                                response.getMessage() != null ? response.getMessage() : "Failed to " + action + " board", 
                                Toast.LENGTH_SHORT).show();
                        }
                    },
                    throwable -> {
                        setLoading(false);
                        String action = enable ? "enable" : "disable";
                        Toast.makeText(requireContext(), 
                            "Error: Failed to " + action + " board: " + throwable.getMessage(), 
                            Toast.LENGTH_SHORT).show();
                    }
                )
        );
    }
    
    /**
     * Confirm removing board avatar
     */
    private void confirmRemoveBoardAvatar(Group group) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("Remove Board Avatar?");
        builder.setMessage("This will remove the custom board avatar for " + group.getName() + 
                          " and use the default board appearance.");
        
        builder.setPositiveButton("Remove", (dialog, which) -> {
            performRemoveBoardAvatar(group);
        });
        
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        builder.show();
    }
    
    /**
     * Perform actual board avatar removal with backend integration
     */
    private void performRemoveBoardAvatar(Group group) {
        setLoading(true);
        
        Map<String, Object> request = new HashMap<>();
        // Body {group_id, action: "remove_board_avatar"}, sent to the same settings endpoint as
        // the board toggle.
        request.put("group_id", group.getId());
        request.put("action", "remove_board_avatar");
        
        ApiService apiService = ApiClient.getInstance(requireContext()).getApiService();
        String token = requireContext().getSharedPreferences("TelneLor", Context.MODE_PRIVATE).getString("auth_token", "");
        compositeDisposable.add(
            apiService.updateGroupSettings("Bearer " + token, request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    response -> {
                        setLoading(false);
                        if (response.isSuccess()) {
                            Toast.makeText(requireContext(), "Board avatar removed for " + group.getName(), Toast.LENGTH_SHORT).show();
                            loadGroups(); // Refresh to update UI
                        } else {
                            Toast.makeText(requireContext(), response.getMessage() != null ? response.getMessage() : "Failed to remove board avatar", Toast.LENGTH_SHORT).show();
                        }
                    },
                    throwable -> {
                        setLoading(false);
                        Toast.makeText(requireContext(), "Error removing board avatar: " + throwable.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                )
        );
    }
    
    // ========== PRESENTATION MEDIA MANAGEMENT ==========
    
    /**
     * Show presentation media manager for the group
     */
    private void showPresentationMediaManager(Group group) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("📺 Presentation Media: " + group.getName());
        
        List<String> mediaOptions = new ArrayList<>();
        mediaOptions.add("📁 View Current Media");
        mediaOptions.add("📤 Upload New Media");
        
        // Delete and Reorder are listed only for users who can manage the group; View and Upload
        // are listed for everyone.
        if (group.canManageGroup()) {
            mediaOptions.add("🗑️ Delete Media");
            mediaOptions.add("↕️ Reorder Media");
        }
        
        String[] options = mediaOptions.toArray(new String[0]);
        builder.setItems(options, (dialog, which) -> {
            String selectedOption = options[which];
            
            switch (selectedOption) {
                case "📁 View Current Media":
                    viewPresentationMedia(group);
                    break;
                case "📤 Upload New Media":
                    uploadPresentationMedia(group);
                    break;
                case "🗑️ Delete Media":
                    deletePresentationMedia(group);
                    break;
                case "↕️ Reorder Media":
                    reorderPresentationMedia(group);
                    break;
            }
        });
        
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }
    
    /**
     * View current presentation media for the group
     */
    private void viewPresentationMedia(Group group) {
        String token = TokenManager.getToken(requireContext());
        if (token == null) {
            Toast.makeText(requireContext(), "Please login again", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // The spinner stays on through the folder lookup and is cleared either by
        // loadPresentationFolderMedia or by any exit in the callbacks below.
        setLoading(true);
        
        // Get folders first to find the "Presentation" folder
        ApiService apiService = ApiClient.getInstance(requireContext()).getApiService();
        compositeDisposable.add(
            apiService.getBoardFolders(group.getId(), null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    response -> {
                        if (response.isSuccess() && response.getData() != null) {
                            // Look for "Presentation" folder
                            BoardFolder presentationFolder = null;
                            for (BoardFolder folder : response.getData()) {
                                // The folder match is exact and case-sensitive on the name
                                // "Presentation", the same name createPresentationFolder uses.
                                if ("Presentation".equals(folder.getFolderName())) {
                                    presentationFolder = folder;
                                    break;
                                }
                            }
                            
                            if (presentationFolder != null) {
                                loadPresentationFolderMedia(group, presentationFolder.getId());
                            } else {
                                setLoading(false);
                                Toast.makeText(requireContext(), "No 'Presentation' folder found. Upload media first to create it.", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            setLoading(false);
                            Toast.makeText(requireContext(), "No presentation media found", Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> {
                        setLoading(false);
                        Toast.makeText(requireContext(), "Error loading media: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                )
        );
    }
    
    /**
     * Load media from the Presentation folder
     */
    private void loadPresentationFolderMedia(Group group, int folderId) {
        // Media are fetched by group id and folder id; showPresentationMediaList filters them
        // further by type.
        ApiService apiService = ApiClient.getInstance(requireContext()).getApiService();
        
        compositeDisposable.add(
            apiService.getBoardMediaWithFolder(group.getId(), folderId, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    response -> {
                        setLoading(false);
                        if (response.isSuccess() && response.getData() != null) {
                            showPresentationMediaList(group, response.getData());
                        } else {
                            Toast.makeText(requireContext(), "No media found in Presentation folder", Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> {
                        setLoading(false);
                        Toast.makeText(requireContext(), "Error loading presentation media: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                )
        );
    }
    
    /**
     * Show presentation media list in a dialog
     */
    private void showPresentationMediaList(Group group, List<BoardMedia> mediaList) {
        if (mediaList.isEmpty()) {
            Toast.makeText(requireContext(), "No presentation media available for this group", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Filter for images and PDFs only
        List<BoardMedia> presentationMedia = new ArrayList<>();
        for (BoardMedia media : mediaList) {
            // Only items isPresentationMedia accepts are listed, so an empty result after
            // filtering gets its own message.
            if (isPresentationMedia(media)) {
                presentationMedia.add(media);
            }
        }
        
        if (presentationMedia.isEmpty()) {
            Toast.makeText(requireContext(), "No suitable presentation media found (images/PDFs only)", Toast.LENGTH_SHORT).show();
            return;
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("Current Presentation Media (" + presentationMedia.size() + " items)");
        
        String[] mediaNames = new String[presentationMedia.size()];
        for (int i = 0; i < presentationMedia.size(); i++) {
            BoardMedia media = presentationMedia.get(i);
            // Each entry shows name and type, as in "📄 slide1.png (image)".
            mediaNames[i] = "📄 " + media.getFileName() + " (" + media.getFileType() + ")";
        }
        
        builder.setItems(mediaNames, (dialog, which) -> {
            BoardMedia selectedMedia = presentationMedia.get(which);
            Toast.makeText(requireContext(), "Selected: " + selectedMedia.getFileName(), Toast.LENGTH_SHORT).show();
        });
        
        builder.setNegativeButton("Close", null);
        builder.show();
    }
    
    /**
     * Check if media is suitable for presentation
     */
    private boolean isPresentationMedia(BoardMedia media) {
        if (media.getFileType() == null) return false;
        
        // Lowercased first: "image" and "pdf" must match whole, while jpg, jpeg, png and gif may
        // appear anywhere, so "image/png" and "PNG" pass and "video/mp4" fails.
        String fileType = media.getFileType().toLowerCase();
        return fileType.equals("image") || 
               fileType.equals("pdf") || 
               fileType.contains("jpg") || 
               fileType.contains("jpeg") || 
               fileType.contains("png") || 
               fileType.contains("gif");
    }
    
    /**
     * Upload new presentation media
     * Automatically creates server-side folder if needed
     */
    private void uploadPresentationMedia(Group group) {
        android.util.Log.e("GroupsFragment", "=== UPLOAD PRESENTATION MEDIA STARTED ===");
        android.util.Log.e("GroupsFragment", "Group ID: " + group.getId() + ", Name: " + group.getName());
        
        // Check if uploads are allowed for this group
        if (!group.getAllowFileUploads()) {
            // The Group's own allow flag gates the upload before any request is made.
            android.util.Log.e("GroupsFragment", "ERROR: File uploads not allowed for group");
            Toast.makeText(requireContext(), "File uploads are not enabled for this group", Toast.LENGTH_LONG).show();
            return;
        }
        
        android.util.Log.e("GroupsFragment", "✓ File uploads allowed, checking for Presentation folder...");
        
        // Automatically check for/create "Presentation" folder server-side, then open file picker
        ensurePresentationFolderExists(group);
    }
    
    /**
     * Ensure the Presentation folder exists on server, then open file picker
     */
    private void ensurePresentationFolderExists(Group group) {
        setLoading(true);
        
        // The token only gates the flow here; without one the spinner is cleared and nothing is
        // requested.
        String token = TokenManager.getToken(requireContext());
        if (token == null) {
            setLoading(false);
            Toast.makeText(requireContext(), "Please login again", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // First, try to get existing folders to check if Presentation folder exists
        ApiService apiService = ApiClient.getInstance(requireContext()).getApiService();
        compositeDisposable.add(
            apiService.getBoardFolders(group.getId(), null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    response -> {
                        // Three ways on: an existing Presentation folder opens the picker at once,
                        // while a missing folder, a failed listing or a request error all lead to
                        // createPresentationFolder.
                        setLoading(false);
                        if (response.isSuccess() && response.getData() != null) {
                            // Check if Presentation folder already exists
                            BoardFolder presentationFolder = null;
                            for (BoardFolder folder : response.getData()) {
                                if ("Presentation".equals(folder.getFolderName())) {
                                    presentationFolder = folder;
                                    break;
                                }
                            }
                            
                            if (presentationFolder != null) {
                                // Folder exists, open file picker
                                openPresentationMediaPicker(group, presentationFolder.getId());
                            } else {
                                // Folder doesn't exist, create it
                                createPresentationFolder(group);
                            }
                        } else {
                            // Failed to get folders, try to create one
                            createPresentationFolder(group);
                        }
                    },
                    error -> {
                        setLoading(false);
                        android.util.Log.e("GroupsFragment", "Error checking folders", error);
                        // If we can't check folders, try to create one
                        createPresentationFolder(group);
                    }
                )
        );
    }
    
    /**
     * Create the Presentation folder server-side for this group
     */
    private void createPresentationFolder(Group group) {
        setLoading(true);
        
        String token = TokenManager.getToken(requireContext());
        
        Map<String, Object> request = new HashMap<>();
        // Body {folder_name: "Presentation", board_id, description}; board_id carries the group's
        // id.
        request.put("folder_name", "Presentation");
        request.put("board_id", group.getId());
        request.put("description", "Automatically created folder for presentation media");
        
        ApiService apiService = ApiClient.getInstance(requireContext()).getApiService();
        compositeDisposable.add(
            apiService.createFolder(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    response -> {
                        setLoading(false);
                        if (response.isSuccess() && response.getData() != null) {
                            // folder_id may arrive as an Integer or as another type whose text
                            // parses as an int, such as the string "12"; a null id ends the flow
                            // with a toast.
                            Object folderIdObj = response.getData().get("folder_id");
                            if (folderIdObj != null) {
                                int folderId = folderIdObj instanceof Integer ? 
                                    (Integer) folderIdObj : Integer.parseInt(folderIdObj.toString());
                                Toast.makeText(requireContext(), "Created 'Presentation' folder", Toast.LENGTH_SHORT).show();
                                openPresentationMediaPicker(group, folderId);
                            } else {
                                Toast.makeText(requireContext(), "Error: Could not get folder ID", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(requireContext(), 
                                "Failed to create Presentation folder: " + 
                                (response.getMessage() != null ? response.getMessage() : "Unknown error"), 
                                Toast.LENGTH_LONG).show();
                        }
                    },
                    error -> {
                        setLoading(false);
                        // A request error leads to one more listing through
                        // findExistingPresentationFolder, which never creates a folder, so create
                        // and list cannot call each other in a loop.
                        android.util.Log.e("GroupsFragment", "Error creating folder", error);
                        
                        // If creation fails, try to find an existing "Presentation" folder
                        android.util.Log.d("GroupsFragment", "Folder creation failed, checking for existing 'Presentation' folder");
                        findExistingPresentationFolder(group);
                    }
                )
        );
    }
    
    /**
     * Find existing Presentation folder and open file picker
     */
    private void findExistingPresentationFolder(Group group) {
        setLoading(true);
        
        ApiService apiService = ApiClient.getInstance(requireContext()).getApiService();
        compositeDisposable.add(
            apiService.getBoardFolders(group.getId(), null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    response -> {
                        setLoading(false);
                        if (response.isSuccess() && response.getData() != null) {
                            android.util.Log.d("GroupsFragment", "API returned " + response.getData().size() + " folders for board " + group.getId());
                            android.util.Log.d("GroupsFragment", "Response message: " + response.getMessage());
                            
                            // The first folder named exactly "Presentation" opens the picker and
                            // returns; if none matches, the user is told the folder could not be
                            // found or created.
                            for (BoardFolder folder : response.getData()) {
                                android.util.Log.d("GroupsFragment", "Checking folder: '" + folder.getFolderName() + "' (ID: " + folder.getId() + ")");
                                android.util.Log.d("GroupsFragment", "Folder toString: " + folder.toString());
                                if ("Presentation".equals(folder.getFolderName())) {
                                    android.util.Log.d("GroupsFragment", "Found existing 'Presentation' folder with ID: " + folder.getId());
                                    // Found existing Presentation folder, open file picker
                                    openPresentationMediaPicker(group, folder.getId());
                                    return;
                                }
                            }
                            Toast.makeText(requireContext(), "Could not find or create 'Presentation' folder", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(requireContext(), 
                                "Error loading folders: " + 
                                (response.getMessage() != null ? response.getMessage() : "Unknown error"), 
                                Toast.LENGTH_LONG).show();
                        }
                    },
                    error -> {
                        setLoading(false);
                        android.util.Log.e("GroupsFragment", "Error loading folders", error);
                        Toast.makeText(requireContext(), 
                            "Error loading folders: " + error.getMessage(), 
                            Toast.LENGTH_LONG).show();
                    }
                )
        );
    }
    
    /**
     * Open file picker for presentation media
     */
    private void openPresentationMediaPicker(Group group, int folderId) {
        android.util.Log.e("GroupsFragment", "=== OPENING PRESENTATION MEDIA PICKER ===");
        android.util.Log.e("GroupsFragment", "Group: " + group.getName() + " (ID: " + group.getId() + ")");
        android.util.Log.e("GroupsFragment", "Folder ID: " + folderId);
        android.util.Log.e("GroupsFragment", "Request Code: " + PICK_PRESENTATION_MEDIA_REQUEST);
        
        // These two fields are the only link to onActivityResult, which calls
        // uploadFileToPresentation with nothing but the chosen URI.
        currentGroupForUpload = group;
        presentationFolderId = folderId;
        
        // Launch file picker for images and PDFs
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        String[] mimeTypes = {
            "image/jpeg", "image/jpg", "image/png", "image/gif", "image/webp", "application/pdf"
        };
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        
        android.util.Log.e("GroupsFragment", "✓ Intent created, starting activity for result...");
        try {
            // The chooser wraps the intent; an ActivityNotFoundException is caught and explained
            // to the user.
            startActivityForResult(Intent.createChooser(intent, "Select Presentation Media"), PICK_PRESENTATION_MEDIA_REQUEST);
            android.util.Log.e("GroupsFragment", "✓ Activity started successfully");
        } catch (android.content.ActivityNotFoundException e) {
            android.util.Log.e("GroupsFragment", "ERROR: No file manager found", e);
            Toast.makeText(requireContext(), "No file manager found. Please install a file manager app.", Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Upload file to presentation folder
     */
    private void uploadFileToPresentation(Uri fileUri) {
        android.util.Log.e("GroupsFragment", "=== UPLOAD FILE TO PRESENTATION STARTED ===");
        android.util.Log.e("GroupsFragment", "File URI: " + fileUri);
        
        if (currentGroupForUpload == null) {
            android.util.Log.e("GroupsFragment", "ERROR: Group not selected");
            Toast.makeText(requireContext(), "Error: Group not selected", Toast.LENGTH_SHORT).show();
            return;
        }
        
        android.util.Log.e("GroupsFragment", "✓ Group: " + currentGroupForUpload.getName() + " (ID: " + currentGroupForUpload.getId() + ")");
        android.util.Log.e("GroupsFragment", "✓ Folder ID: " + presentationFolderId);
        
        String token = TokenManager.getToken(requireContext());
        if (token == null) {
            android.util.Log.e("GroupsFragment", "ERROR: No auth token");
            Toast.makeText(requireContext(), "Please login again", Toast.LENGTH_SHORT).show();
            return;
        }
        
        android.util.Log.e("GroupsFragment", "✓ Auth token available, starting upload...");
        
        setLoading(true);
        
        try {
            // Get file input stream
            ContentResolver contentResolver = requireContext().getContentResolver();
            
            // Validate file type first
            String mimeType = contentResolver.getType(fileUri);
            // The MIME type comes from the content resolver, not the file name; null or anything
            // outside the allowed list stops here, e.g. image/bmp.
            if (!isValidPresentationFileType(mimeType)) {
                setLoading(false);
                Toast.makeText(requireContext(), "Invalid file type. Please select images (JPG, PNG, GIF) or PDF files only.", Toast.LENGTH_LONG).show();
                return;
            }
            
            // Without a display name the upload is named "presentation_file_" followed by the
            // millisecond count, with no extension.
            String fileName = getFileName(fileUri);
            if (fileName == null) {
                fileName = "presentation_file_" + System.currentTimeMillis();
            }
            
            InputStream inputStream = contentResolver.openInputStream(fileUri);
            // Read the whole stream; available() does not report the full size
            java.io.ByteArrayOutputStream byteStream = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                byteStream.write(buffer, 0, bytesRead);
            }
            inputStream.close();
            // The whole file is held in memory as one byte array before sending, so memory use
            // grows with the file's size.
            byte[] fileBytes = byteStream.toByteArray();
            
            // Create request body with correct MIME type
            RequestBody requestBody = RequestBody.create(
                MediaType.parse(mimeType != null ? mimeType : "application/octet-stream"),
                fileBytes
            );
            
            // Three multipart parts: the file under "file" with its MIME type, or
            // application/octet-stream when unknown, and the group and folder ids as text/plain
            // numbers.
            MultipartBody.Part filePart = MultipartBody.Part.createFormData("file", fileName, requestBody);
            RequestBody groupIdBody = RequestBody.create(
                MediaType.parse("text/plain"), 
                String.valueOf(currentGroupForUpload.getId())
            );
            RequestBody folderIdBody = RequestBody.create(
                MediaType.parse("text/plain"), 
                String.valueOf(presentationFolderId)
            );
            
            // Upload to presentation folder
            ApiService apiService = ApiClient.getInstance(requireContext()).getApiService();
            
            android.util.Log.e("GroupsFragment", "✓ Making API call to uploadMediaToFolder");
            android.util.Log.e("GroupsFragment", "  - Group ID: " + currentGroupForUpload.getId());
            android.util.Log.e("GroupsFragment", "  - Folder ID: " + presentationFolderId);
            android.util.Log.e("GroupsFragment", "  - File name: " + fileName);
            android.util.Log.e("GroupsFragment", "  - File size: " + fileBytes.length + " bytes");
            android.util.Log.e("GroupsFragment", "  - MIME type: " + mimeType);
            
            compositeDisposable.add(
                apiService.uploadMediaToFolder(groupIdBody, folderIdBody, filePart)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    response -> {
                        android.util.Log.e("GroupsFragment", "=== API RESPONSE RECEIVED ===");
                        android.util.Log.e("GroupsFragment", "Success: " + response.isSuccess());
                        android.util.Log.e("GroupsFragment", "Message: " + response.getMessage());
                        setLoading(false);
                        if (response.isSuccess()) {
                            android.util.Log.e("GroupsFragment", "✅ UPLOAD SUCCESSFUL");
                            Toast.makeText(requireContext(), "✅ Presentation media uploaded successfully!", Toast.LENGTH_SHORT).show();
                            
                            // Reset for next upload
                            currentGroupForUpload = null;
                            presentationFolderId = 0;
                        } else {
                            // On failure currentGroupForUpload and presentationFolderId stay set,
                            // so a new pick returns to the same target.
                            android.util.Log.e("GroupsFragment", "❌ UPLOAD FAILED: " + response.getMessage());
                            Toast.makeText(requireContext(), 
                                "Upload failed: " + (response.getMessage() != null ? response.getMessage() : "Unknown error"), 
                                Toast.LENGTH_LONG).show();
                        }
                    },
                    error -> {
                        android.util.Log.e("GroupsFragment", "❌ UPLOAD ERROR", error);
                        setLoading(false);
                        Toast.makeText(requireContext(), "Upload error: " + error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                )
            );
            
        } catch (Exception e) {
            // IO errors while opening or reading, including a null stream from openInputStream,
            // land here, clear the spinner and show the message.
            android.util.Log.e("GroupsFragment", "❌ EXCEPTION DURING FILE PREPARATION", e);
            setLoading(false);
            Toast.makeText(requireContext(), "Error preparing file: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Check if file type is valid for presentations
     */
    private boolean isValidPresentationFileType(String mimeType) {
        // An exact, case-sensitive comparison: image/jpeg, image/jpg, image/png, image/gif,
        // image/webp and application/pdf pass; "IMAGE/PNG" would not.
        if (mimeType == null) return false;
        
        // Supported image formats
        if (mimeType.equals("image/jpeg") || 
            mimeType.equals("image/jpg") || 
            mimeType.equals("image/png") || 
            mimeType.equals("image/gif") || 
            mimeType.equals("image/webp")) {
            return true;
        }
        
        // PDF documents
        if (mimeType.equals("application/pdf")) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Get filename from URI
     */
    private String getFileName(Uri uri) {
        String fileName = null;
        try {
            // Queries all columns and reads DISPLAY_NAME from the first row; MediaStore's
            // DISPLAY_NAME is the same "_display_name" column that document providers expose, so
            // picker URIs work too.
            Cursor cursor = requireContext().getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                int nameIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                // A missing column or an empty cursor leaves null for the caller to replace; only
                // an exception falls back to the URI's last path segment.
                if (nameIndex != -1 && cursor.moveToFirst()) {
                    fileName = cursor.getString(nameIndex);
                }
                cursor.close();
            }
        } catch (Exception e) {
            fileName = uri.getLastPathSegment();
        }
        return fileName;
    }
    
    /**
     * Delete presentation media from the group (placeholder)
     */
    private void deletePresentationMedia(Group group) {
        Toast.makeText(requireContext(), "Loading presentation media for deletion...", Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Reorder presentation media (placeholder)
     */
    private void reorderPresentationMedia(Group group) {
        Toast.makeText(requireContext(), "Media reordering feature coming soon...", Toast.LENGTH_SHORT).show();
    }
}
