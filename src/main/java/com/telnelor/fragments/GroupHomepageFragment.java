/*
 * Shows one group's homepage: a header with name, description, avatar and member count, a pager of
 * presentation media, a carousel of featured pages, lists of pages, links, gallery albums and
 * documents, and manager-only add and edit controls. onCreate rebuilds a Group from the fragment
 * arguments and fetches the ApiService, and onCreateView binds views, builds the adapters and then
 * starts every load. Each loader is asynchronous (Retrofit callbacks, plus RxJava for board media)
 * and refills a list that an adapter holds by reference, then notifies it. The role that
 * loadGroupInfo fetches decides through canManageGroup which controls are shown or wired. Child
 * activities are started with request codes 1001, 1002 and 1003, and onActivityResult reloads the
 * matching data.
 */
package com.telnelor.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.telnelor.R;
import com.telnelor.activities.FullCalendarActivity;
import com.telnelor.activities.GalleryAlbumActivity;
import com.telnelor.activities.GroupLinksListActivity;
import com.telnelor.activities.GroupPagesListActivity;
import com.telnelor.activities.PageEditorActivity;
import com.telnelor.activities.PageViewerActivity;
import com.telnelor.activities.PhotoGalleryActivity;
import com.telnelor.activities.PresentationCustomizationActivity;
import com.telnelor.adapters.GalleryAlbumsAdapter;
import com.telnelor.adapters.GroupDocumentsAdapter;
import com.telnelor.adapters.GroupLinksAdapter;
import com.telnelor.adapters.GroupMembersAdapter;
import com.telnelor.adapters.GroupPagesAdapter;
import com.telnelor.adapters.MediaGalleryAdapter;
import com.telnelor.dialogs.DocumentUploadDialog;
import com.telnelor.dialogs.DocumentVisibilityDialog;
import com.telnelor.dialogs.PDFViewerDialog;
import com.telnelor.models.ApiResponse;
import com.telnelor.models.BoardFolder;
import com.telnelor.models.BoardMedia;
import com.telnelor.models.GalleryAlbum;
import com.telnelor.models.Group;
import com.telnelor.models.GroupDocument;
import com.telnelor.models.GroupLink;
import com.telnelor.models.GroupPage;
import com.telnelor.models.PhotoGallery;
import com.telnelor.models.User;
import com.telnelor.network.ApiClient;
import com.telnelor.network.ApiService;
import com.telnelor.utils.FileSecurityManager;
import com.telnelor.utils.ImageLoader;
import com.telnelor.utils.ThemeManager;
import com.telnelor.utils.TokenManager;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * GroupHomepageFragment - Group presentation with pages, links, gallery albums and documents
 *
 * Features:
 * - Media gallery with ViewPager
 * - Group presentation info with avatars
 * - Pages and Links management from group homepage
 * - Calendar and Links integration
 */
public class GroupHomepageFragment extends Fragment {

    // UI Elements
    private ImageView groupAvatarImageView;
    private TextView groupNameTextView;
    private TextView groupDescriptionTextView;
    private ViewPager2 mediaViewPager;
    private MaterialButton membersButton;
    /**
     * Despite its name this is a LinearLayout; updateMediaDisplay shows it in place of
     * mediaViewPager whenever mediaFiles is empty and hides it otherwise.
     */
    private LinearLayout noMediaTextView;
    /**
     * Looked up only so setupInformationManagement can set it to GONE; its buttons are wired one
     * by one through their own ids instead.
     */
    private LinearLayout informationManagementLayout;

    // Information management elements
    private LinearLayout createPageButton;
    private LinearLayout createLinkButton;
    private LinearLayout galleryButton;
    private LinearLayout customizeButton;
    private LinearLayout pagesLinksContainer;
    private LinearLayout pagesSection;
    private LinearLayout linksSection;
    private RecyclerView pagesRecyclerView;
    private RecyclerView linksRecyclerView;

    // Action buttons
    private LinearLayout informationButton;
    private LinearLayout linksButton;
    private LinearLayout calendarButton;
    /**
     * Bound to R.id.galleryButton, the same id as galleryButton, so both fields name one view and
     * whichever method sets its click listener last decides what a tap does.
     */
    private LinearLayout galleryNavButton;

    // Featured pages elements
    private View featuredPagesCard;
    /**
     * Placeholder shown instead of featuredPagesCard when loadFeaturedPages finds no featured
     * page; the two views are always toggled together, one VISIBLE and one GONE.
     */
    private LinearLayout noFeaturedPageLayout;
    private TextView featuredPageTitle;
    private TextView featuredPagePreview;
    private TextView featuredPageType;
    private TextView featuredPageDate;
    private MaterialButton addPageButton;
    private ImageButton featuredPrevButton;
    private ImageButton featuredNextButton;
    private MaterialButton featuredReadMoreButton;
    /**
     * Container that updateFeaturedPageIndicators empties and refills with one dot per featured
     * page on every carousel move.
     */
    private LinearLayout featuredPageIndicators;

    /**
     * All four FABs start hidden; setupFloatingActionButtons attaches click handlers only for
     * managers, and showContextualFAB reveals at most one of them at a time.
     */
    private FloatingActionButton fabAddInformation;
    private FloatingActionButton fabAddLinks;
    private FloatingActionButton fabAddCalendar;
    private FloatingActionButton fabAddGallery;

    private LinearLayout gallerySection;
    private LinearLayout documentsSection;
    private LinearLayout surveysSection;
    private RecyclerView galleryRecyclerView;
    private RecyclerView documentsRecyclerView;
    private RecyclerView surveysRecyclerView;

    // Adapters
    private MediaGalleryAdapter mediaGalleryAdapter;
    /**
     * Replaced with a fresh adapter over groupMembers each time the members bottom sheet opens, so
     * it belongs to the latest sheet only.
     */
    private GroupMembersAdapter groupMembersAdapter;
    private GroupPagesAdapter pagesAdapter;
    private GroupLinksAdapter linksAdapter;
    private GalleryAlbumsAdapter galleryAlbumsAdapter;
    private GroupDocumentsAdapter documentsAdapter;
    private GroupDocumentsAdapter surveysAdapter;

    // Featured pages data
    private List<GroupPage> featuredPages = new ArrayList<>();
    /**
     * Position inside featuredPages, kept between 0 and featuredPages.size() - 1 by the prev and
     * next handlers; loadFeaturedPages resets it to 0 whenever it rebuilds the list.
     */
    private int currentFeaturedIndex = 0;

    // API service for group management
    private ApiService apiService;
    /**
     * Holds the RxJava subscriptions from the board-media loaders; Retrofit calls made with
     * enqueue are not added here.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    // Data
    private Group group;
    /**
     * The adapters below receive these list objects directly, so every reload clears and refills
     * the same instance; assigning a new list to any of these fields would leave its adapter
     * showing the old one.
     */
    private List<BoardMedia> mediaFiles = new ArrayList<>();
    /**
     * Read by updateMemberCount and the members bottom sheet; the count shown on membersButton is
     * taken from this list's size.
     */
    private List<User> groupMembers = new ArrayList<>();
    private List<GroupPage> pages = new ArrayList<>();
    private List<GroupLink> links = new ArrayList<>();
    private List<GalleryAlbum> galleryAlbums = new ArrayList<>();
    /**
     * Grows through the upload dialog (inserted at index 0) and changes through the visibility
     * dialog, which replaces an entry with the same id.
     */
    private List<GroupDocument> documents = new ArrayList<>();
    private List<GroupDocument> surveys = new ArrayList<>();
    /**
     * Last style returned by the server, or null when none was returned or the call failed;
     * applyPresentationStyle does nothing while it is null.
     */
    private com.telnelor.models.PresentationStyle currentStyle;

    /**
     * Packs the group's id, name, avatar and description into the argument bundle under the keys
     * that onCreate reads back; no "user_role" key is written here.
     */
    public static GroupPresentationFragment newInstance(Group group) {
        GroupPresentationFragment fragment = new GroupPresentationFragment();
        Bundle args = new Bundle();
        args.putInt("group_id", group.getId());
        args.putString("group_name", group.getName());
        args.putString("group_avatar", group.getAvatar());
        args.putString("group_description", group.getDescription());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            int groupId = getArguments().getInt("group_id");
            String groupName = getArguments().getString("group_name");
            String groupAvatar = getArguments().getString("group_avatar");
            String groupDescription = getArguments().getString("group_description");
            String userRole = getArguments().getString("user_role", "member");

            // Create a basic group object with essential data
            group = new Group();
            // When the arguments carry no "user_role" key the role falls back to "member", so
            // manager controls stay hidden until loadGroupInfo replaces the role with the server's
            // value.
            group.setId(groupId);
            group.setName(groupName);
            group.setAvatar(groupAvatar);
            group.setDescription(groupDescription);
            group.setUserRole(userRole);

            Log.d("GroupHomepage", "Group created with role: " + userRole + ", canManage: " + group.canManageGroup());
        }

        // requireContext() is safe here because onCreate runs while the fragment is attached; the
        // service is shared by every loader below.
        apiService = ApiClient.getInstance(requireContext()).getApiService();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group_homepage, container, false);

        // Order matters: views must be bound before setupViews uses the fields, and adapters must
        // exist before loadGroupData starts callbacks that notify them.
        initializeViews(view);
        setupViews(view);
        // Loads start before the view is returned, so getView() is still null while they are
        // issued; every result arrives later on the main thread.
        loadGroupData();

        return view;
    }

    @Override
    public void onDestroyView() {
        // clear() disposes the current subscriptions yet keeps the container usable, which matters
        // because the same fragment instance can build a new view and subscribe again.
        disposables.clear();
        super.onDestroyView();
    }

    private void initializeViews(View view) {
        // Each id is looked up once here; setupViews and all later methods work through these
        // fields rather than searching the view again.
        groupAvatarImageView = view.findViewById(R.id.groupAvatarImageView);
        groupNameTextView = view.findViewById(R.id.groupNameTextView);
        groupDescriptionTextView = view.findViewById(R.id.groupDescriptionTextView);
        mediaViewPager = view.findViewById(R.id.mediaViewPager);
        membersButton = view.findViewById(R.id.membersButton);
        noMediaTextView = view.findViewById(R.id.noMediaTextView);
        informationManagementLayout = view.findViewById(R.id.informationManagementLayout);

        // Initialize information management elements
        createPageButton = view.findViewById(R.id.createPageButton);
        createLinkButton = view.findViewById(R.id.createLinkButton);
        galleryButton = view.findViewById(R.id.galleryButton);
        customizeButton = view.findViewById(R.id.customizeButton);
        pagesLinksContainer = view.findViewById(R.id.pagesLinksContainer);
        pagesSection = view.findViewById(R.id.pagesSection);
        linksSection = view.findViewById(R.id.linksSection);
        pagesRecyclerView = view.findViewById(R.id.pagesRecyclerView);
        linksRecyclerView = view.findViewById(R.id.linksRecyclerView);

        // Initialize action buttons
        informationButton = view.findViewById(R.id.informationButton);
        linksButton = view.findViewById(R.id.linksButton);
        calendarButton = view.findViewById(R.id.calendarButton);
        // Same id as galleryButton above, so galleryNavButton and galleryButton hold one object.
        galleryNavButton = view.findViewById(R.id.galleryButton);

        // Initialize Featured Pages elements
        featuredPagesCard = view.findViewById(R.id.featuredPagesCard);
        noFeaturedPageLayout = view.findViewById(R.id.noFeaturedPageLayout);
        featuredPageTitle = view.findViewById(R.id.featuredPageTitle);
        featuredPagePreview = view.findViewById(R.id.featuredPagePreview);
        featuredPageType = view.findViewById(R.id.featuredPageType);
        featuredPageDate = view.findViewById(R.id.featuredPageDate);
        addPageButton = view.findViewById(R.id.addPageButton);
        featuredPrevButton = view.findViewById(R.id.featuredPrevButton);
        featuredNextButton = view.findViewById(R.id.featuredNextButton);
        featuredReadMoreButton = view.findViewById(R.id.featuredReadMoreButton);
        featuredPageIndicators = view.findViewById(R.id.featuredPageIndicators);

        // Initialize Floating Action Buttons
        fabAddInformation = view.findViewById(R.id.fabAddInformation);
        fabAddLinks = view.findViewById(R.id.fabAddLinks);
        fabAddCalendar = view.findViewById(R.id.fabAddCalendar);
        fabAddGallery = view.findViewById(R.id.fabAddGallery);

        // Initialize Gallery elements
        gallerySection = view.findViewById(R.id.gallerySection);
        documentsSection = view.findViewById(R.id.documentsSection);
        surveysSection = view.findViewById(R.id.surveysSection);
        galleryRecyclerView = view.findViewById(R.id.galleryRecyclerView);
        documentsRecyclerView = view.findViewById(R.id.documentsRecyclerView);
        surveysRecyclerView = view.findViewById(R.id.surveysRecyclerView);
    }

    /**
     * Wires every part of the screen in a fixed order: theme, media pager, members button,
     * navigation buttons, featured carousel, information management, then the albums and documents
     * section.
     */
    private void setupViews(View view) {
        // Apply modern theme
        ThemeManager.applyThemeToView(requireContext(), view);

        // Setup media ViewPager gallery
        mediaGalleryAdapter = new MediaGalleryAdapter(requireContext(), mediaFiles);
        // The adapter's callback is forwarded to the fragment's own onMediaClick; long clicks are
        // accepted and ignored.
        mediaGalleryAdapter.setOnMediaClickListener(new MediaGalleryAdapter.OnMediaClickListener() {
            @Override
            public void onMediaClick(BoardMedia media, int position) {
                GroupHomepageFragment.this.onMediaClick(media, position);
            }

            @Override
            public void onMediaLongClick(BoardMedia media, int position) {
                // Optional: Implement long click functionality if needed
            }
        });
        mediaViewPager.setAdapter(mediaGalleryAdapter);

        // Setup members button
        membersButton.setOnClickListener(v -> showMembersBottomSheet());

        // Setup new navigation buttons
        setupNavigationButtons();

        // Setup Featured Pages navigation
        setupFeaturedPages();

        // Temporary test: Force call loadFeaturedPages after 3 seconds
        view.postDelayed(() -> {
            Log.e("GroupPresentation", "***** FORCE TEST: Calling loadFeaturedPages after delay *****");
            if (pages != null && !pages.isEmpty() && featuredPages.isEmpty()) {
                Log.e("GroupPresentation",
                        "***** FORCE TEST: Pages available, size=" + pages.size() + " *****");
                loadFeaturedPages();
            } else {
                Log.e("GroupPresentation", "***** FORCE TEST: No pages available *****");
            }
        }, 3000);

        // Setup information management (now includes pages/links functionality)
        setupInformationManagement(view);

        // Setup Gallery system for group homepage
        setupGroupHomepage();

        // Apply group presentation info immediately if available
        if (group != null) {
            // Draws the header from the argument data at once, before any network result is in;
            // member count starts from the list as it is now.
            displayGroupInfo();
        }
    }

    private void loadGroupData() {
        // Without a group there is no id for any endpoint, so nothing is requested at all.
        if (group == null) return;

        // Load all group data
        loadGroupInfo(); // Load complete group info including user role
        // These calls run in this order but reply in any order; each callback touches only its own
        // list and views, so no reply depends on another having arrived.
        loadGroupMembers();
        loadGroupPages();
        loadGroupLinks();
        loadPresentationStyle();

        // Load gallery and documents data
        loadGalleryAlbums();
        loadGroupDocuments();
        loadSurveysSection();
    }

    /**
     * Load complete group information including user role
     */
    private void loadGroupInfo() {
        // Returns without a request when no token is stored, leaving the role from the arguments
        // in place.
        String token = TokenManager.getToken(requireContext());
        if (token == null || group == null) return;

        // Get updated group info from groups list to get user role
        Call<ApiResponse<List<Group>>> call = apiService.getUserGroupsSync("Bearer " + token);
        // There is no single-group request here: the whole list of the user's groups is fetched
        // and searched for a matching id.
        call.enqueue(new Callback<ApiResponse<List<Group>>>() {
            @Override
            public void onResponse(Call<ApiResponse<List<Group>>> call, Response<ApiResponse<List<Group>>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    ApiResponse<List<Group>> apiResponse = response.body();
                    if (apiResponse.isSuccess() && apiResponse.getData() != null) {
                        // Find our group in the list to get complete info including user role
                        for (Group g : apiResponse.getData()) {
                            // Only the first entry with the same id is used; if none matches, the
                            // role and the controls stay as they were.
                            if (g.getId() == group.getId()) {
                                // Update our group object with complete data including userRole
                                String userRole = g.getUserRole();
                                // A null role from the server becomes "member", so
                                // canManageGroup() is never asked about a null role.
                                group.setUserRole(userRole != null ? userRole : "member");
                                // Re-running setupSectionClickListeners after the role changes is
                                // what shows or hides the add buttons and attaches FAB handlers
                                // for managers.
                                Log.d("GroupHomepage", "Group role loaded from API: " + group.getUserRole() + ", canManage: " + group.canManageGroup());

                                // Update click listeners now that we have the role
                                setupSectionClickListeners();
                                break;
                            }
                        }
                    }
                } else {
                    Log.e("GroupHomepage", "Failed to load group info: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<List<Group>>> call, Throwable t) {
                Log.e("GroupHomepage", "Error loading group info", t);
            }
        });
    }

    private void displayGroupInfo() {
        // Called from setupViews only when group is set, so the uses of group below rely on that
        // caller's check.
        Log.d("GroupPresentation", "displayGroupInfo called for group: " + (group != null ? group.getName() : "null"));

        // Set group name in the TextView
        if (groupNameTextView != null) {
            groupNameTextView.setText(group.getName());
        }

        // Set description
        String description = group.getDescription();
        // A null or empty description is replaced by a fixed default text, so the description view
        // is always VISIBLE either way.
        if (description != null && !description.isEmpty()) {
            groupDescriptionTextView.setText(description);
            groupDescriptionTextView.setVisibility(View.VISIBLE);
        } else {
            groupDescriptionTextView.setText("Professional group presentation and collaboration space");
            groupDescriptionTextView.setVisibility(View.VISIBLE);
        }

        // Load avatar with debug logging
        Log.d("GroupPresentation", "Loading avatar for group: " + group.getName() + ", avatar: " + group.getAvatar());
        if (groupAvatarImageView != null) {
            if (group.getAvatar() != null && !group.getAvatar().isEmpty()) {
                // Any exception thrown while starting the image load falls back to the bundled
                // group icon, as does an empty or missing avatar.
                try {
                    ImageLoader.loadImage(requireContext(), group.getAvatar(), groupAvatarImageView);
                } catch (Exception e) {
                    groupAvatarImageView.setImageResource(R.drawable.ic_group);
                }
            } else {
                groupAvatarImageView.setImageResource(R.drawable.ic_group);
            }
        }

        // Update member count
        updateMemberCount();
    }

    private void loadGroupMembers() {
        String token = TokenManager.getToken(requireContext());
        if (token == null) return;

        // TODO: Implement API call to get group members
    }

    /**
     * Runs in two steps: fetch the board folders, find the one named "Presentation", then load
     * that folder's media; any failure along the way clears mediaFiles and shows the empty state.
     */
    private void loadGroupMedia() {
        String token = TokenManager.getToken(requireContext());
        if (token == null || group == null) return;

        // First, get the Presentation folder
        disposables.add(
            apiService.getBoardFolders(group.getId(), null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(folderResponse -> {
                    // Reached on the main thread because of observeOn, so the view updates below
                    // need no extra thread switch.
                    if (folderResponse.isSuccess() && folderResponse.getData() != null) {
                        BoardFolder presentationFolder = null;

                        // Find the "Presentation" folder
                        for (BoardFolder folder : folderResponse.getData()) {
                            // The match is exact and case-sensitive, and the first folder with
                            // that name wins; a folder named "presentation" would not be found.
                            if ("Presentation".equals(folder.getFolderName())) {
                                presentationFolder = folder;
                                break;
                            }
                        }

                        if (presentationFolder != null) {
                            loadMediaFromPresentationFolder(presentationFolder.getId(), token);
                        } else {
                            // No Presentation folder found, show empty state
                            mediaFiles.clear();
                            // Clearing first means stale media from an earlier load never stays on
                            // screen when the folder has gone missing.
                            updateMediaDisplay();
                            Log.d("GroupPresentation", "No Presentation folder found for group " + group.getId());
                        }
                    } else {
                        mediaFiles.clear();
                        updateMediaDisplay();
                        Log.d("GroupPresentation", "No folders found for group " + group.getId());
                    }
                }, throwable -> {
                    Log.e("GroupPresentation", "Error loading folders", throwable);
                    mediaFiles.clear();
                    updateMediaDisplay();
                })
        );
    }

    private void loadMediaFromPresentationFolder(int folderId, String token) {

        // Nested subscription: this second request starts only after the folder id is known and is
        // tracked in the same disposables container.
        disposables.add(
            apiService.getBoardMediaWithFolder(group.getId(), folderId, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mediaResponse -> {
                    if (mediaResponse.isSuccess() && mediaResponse.getData() != null) {
                        // Cleared only when the request succeeded with data, then refilled with
                        // entries that pass isPresentationMedia; other types such as "video" are
                        // dropped.
                        mediaFiles.clear();

                        // Filter for presentation media files from Presentation folder
                        for (BoardMedia media : mediaResponse.getData()) {
                            if (isPresentationMedia(media)) {
                                mediaFiles.add(media);
                            }
                        }

                        updateMediaDisplay();
                        Log.d("GroupPresentation", "Loaded " + mediaFiles.size() + " presentation media files from Presentation folder");
                    } else {
                        mediaFiles.clear();
                        updateMediaDisplay();
                        Log.d("GroupPresentation", "No media found in Presentation folder");
                    }
                }, throwable -> {
                    Log.e("GroupPresentation", "Error loading media from Presentation folder", throwable);
                    mediaFiles.clear();
                    updateMediaDisplay();
                })
        );
    }

    private boolean isPresentationMedia(BoardMedia media) {
        // Filter for media types suitable for presentation
        if (media.getFileType() == null) return false;

        // Lower-casing first makes the match case-insensitive, so "PNG" and "png" both pass; a
        // null type is rejected before this point.
        String fileType = media.getFileType().toLowerCase();
        // Accepts nine names in total; note that "webp" and "bmp" pass isImageType but not this
        // filter, so such files never reach the pager.
        return fileType.equals("image") ||
               fileType.equals("pdf") ||
               fileType.equals("jpg") ||
               fileType.equals("jpeg") ||
               fileType.equals("png") ||
               fileType.equals("gif") ||
               fileType.equals("document") ||
               fileType.equals("presentation") ||
               fileType.equals("spreadsheet");
    }

    private void updateMediaDisplay() {
        // With no items the pager is hidden rather than refreshed; the adapter is notified only
        // when it has entries to show.
        if (mediaFiles.isEmpty()) {
            mediaViewPager.setVisibility(View.GONE);
            noMediaTextView.setVisibility(View.VISIBLE);
        } else {
            mediaViewPager.setVisibility(View.VISIBLE);
            noMediaTextView.setVisibility(View.GONE);
            mediaGalleryAdapter.notifyDataSetChanged();
        }
    }

    private void updateMemberCount() {
        // The count comes straight from groupMembers.size(), so it reflects whatever that list
        // holds at the moment of the call.
        int memberCount = groupMembers.size();
        // Singular only for exactly one: 0 gives "0 members", 1 gives "1 member", 2 gives "2
        // members".
        String memberText = memberCount == 1 ? "member" : "members";
        membersButton.setText(memberCount + " " + memberText);
    }

    private void onMediaClick(BoardMedia media, int position) {
        // Only a type of "pdf" (any case) opens the full-screen PDF dialog; image types are
        // recognised but trigger no action, and other types do nothing.
        if (media.getFileType() != null && media.getFileType().toLowerCase().equals("pdf")) {
            // Open PDF in full screen viewer
            PDFViewerDialog pdfDialog = new PDFViewerDialog(requireContext());
            pdfDialog.showPDF(media.getFileUrl(), media.getFileName());
        } else if (isImageType(media.getFileType())) {
            // TODO: Open image in full-screen viewer (similar to PDF)
        }
    }

    private boolean isImageType(String fileType) {
        // Null means unknown and counts as not an image; the remaining check is case-insensitive
        // over seven names.
        if (fileType == null) return false;
        String type = fileType.toLowerCase();
        return type.equals("image") ||
               type.equals("jpg") ||
               type.equals("jpeg") ||
               type.equals("png") ||
               type.equals("gif") ||
               type.equals("webp") ||
               type.equals("bmp");
    }

    private void showMembersBottomSheet() {
        // A new bottom sheet and a new adapter are built on every tap, both wrapping the shared
        // groupMembers list.
        BottomSheetDialog bottomSheet = new BottomSheetDialog(requireContext());
        View bottomSheetView = LayoutInflater.from(requireContext()).inflate(R.layout.bottom_sheet_group_members, null);

        TextView titleTextView = bottomSheetView.findViewById(R.id.titleTextView);
        RecyclerView membersRecyclerView = bottomSheetView.findViewById(R.id.membersRecyclerView);

        // Uses group without a null check, so this sheet relies on group having been set in
        // onCreate.
        titleTextView.setText(group.getName() + " Members");

        groupMembersAdapter = new GroupMembersAdapter(requireContext(), groupMembers);
        membersRecyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        membersRecyclerView.setAdapter(groupMembersAdapter);

        bottomSheet.setContentView(bottomSheetView);
        bottomSheet.show();
    }

    private void setupNavigationButtons() {
        // Each of the four header buttons both opens its screen and calls showContextualFAB, so
        // the FAB that matches the chosen section is revealed for managers.
        Log.d("GroupHomepage", "Setting up navigation buttons");

        // Information button - show information pages list
        if (informationButton != null) {
            // Null checks let the same fragment work with a layout that leaves out some of these
            // buttons.
            informationButton.setOnClickListener(v -> {
                Log.d("GroupHomepage", "Information button clicked");
                showInformationPages();
                showContextualFAB("information");
            });
        }

        // Links button - show group links list
        if (linksButton != null) {
            linksButton.setOnClickListener(v -> {
                Log.d("GroupHomepage", "Links button clicked");
                showGroupLinks();
                showContextualFAB("links");
            });
        }

        // Calendar button - show calendar events list
        if (calendarButton != null) {
            calendarButton.setOnClickListener(v -> {
                Log.d("GroupHomepage", "Calendar button clicked");
                showCalendarEvents();
                showContextualFAB("calendar");
            });
        }

        // Gallery button - open photo gallery
        if (galleryNavButton != null) {
            // This listener lives on the same view as galleryButton; setupInformationManagement
            // runs after this and replaces it when group is set, so the
            // showContextualFAB("gallery") call is then no longer reached from this button.
            galleryNavButton.setOnClickListener(v -> {
                Log.d("GroupHomepage", "Gallery nav button clicked");
                openFullGallery();
                showContextualFAB("gallery");
            });
        }
    }

    private void setupInformationManagement(View rootView) {
        Log.d("GroupPresentation", "setupInformationManagement() called");

        // Hide the old information management layout
        if (informationManagementLayout != null) {
            Log.d("GroupPresentation", "Hiding old informationManagementLayout");
            // The old management block is hidden unconditionally, while its individual buttons are
            // still wired below by id.
            informationManagementLayout.setVisibility(View.GONE);
        } else {
            Log.w("GroupPresentation", "informationManagementLayout is null");
        }

        // Setup click listeners directly - no permission checks
        Log.d("GroupPresentation", "RootView is: " + (rootView != null ? "not null" : "NULL"));
        Log.d("GroupPresentation", "Group is: " + (group == null ? "NULL" : "not null"));

        // When group is null none of the four management buttons gets a listener, since each
        // action needs the group id.
        if (rootView != null && group != null) {
            // Find all button views directly from the layout
            View createPageListItem = rootView.findViewById(R.id.createPageButton);
            View createLinkListItem = rootView.findViewById(R.id.createLinkButton);
            View galleryListItem = rootView.findViewById(R.id.galleryButton);
            View customizeListItem = rootView.findViewById(R.id.customizeButton);

            Log.d("GroupPresentation", "createPageListItem found: " + (createPageListItem != null));
            Log.d("GroupPresentation", "createLinkListItem found: " + (createLinkListItem != null));
            Log.d("GroupPresentation", "galleryListItem found: " + (galleryListItem != null));
            Log.d("GroupPresentation", "customizeListItem found: " + (customizeListItem != null));

            // Set up click listeners
            if (createPageListItem != null) {
                Log.d("GroupPresentation", "Setting up createPageListItem click listener");
                createPageListItem.setOnClickListener(v -> {
                    Log.d("GroupPresentation", "Create Page clicked!");
                    // -1 means "new page": openPageEditor omits the page_id extra for that value.
                    openPageEditor(-1);
                });
            }

            if (createLinkListItem != null) {
                Log.d("GroupPresentation", "Setting up createLinkListItem click listener");
                createLinkListItem.setOnClickListener(v -> {
                    Log.d("GroupPresentation", "Add Link clicked!");
                    showCreateLinkDialog();
                });
            }

            // Same view as galleryNavButton, so this listener overwrites the one set in
            // setupNavigationButtons.
            if (galleryListItem != null) {
                Log.d("GroupPresentation", "Setting up galleryListItem click listener");
                galleryListItem.setOnClickListener(v -> {
                    Log.d("GroupPresentation", "Gallery button clicked!");
                    openFullGallery();
                });
            }

            if (customizeListItem != null) {
                Log.d("GroupPresentation", "Setting up customizeListItem click listener");
                customizeListItem.setOnClickListener(v -> {
                    Log.d("GroupPresentation", "Customize clicked!");
                    openPresentationCustomization();
                });
            }
        } else {
            Log.e("GroupPresentation", "Cannot setup click listeners - rootView or group is null");
        }

        // Setup pages adapter
        pagesAdapter = new GroupPagesAdapter(requireContext(), pages);
        // Taps open the read-only viewer for any user; a long press opens the edit and delete
        // options dialog.
        pagesAdapter.setOnPageClickListener(new GroupPagesAdapter.OnPageClickListener() {
            @Override
            public void onPageClick(GroupPage page) {
                openPageViewer(page.getId());
            }

            @Override
            public void onPageLongClick(GroupPage page) {
                Log.d("GroupPresentation", "Page long press - showing options dialog");
                showPageOptionsDialog(page);
            }
        });
        pagesRecyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        pagesRecyclerView.setAdapter(pagesAdapter);

        // Setup links adapter - long press for options
        linksAdapter = new GroupLinksAdapter(requireContext(), links);
        linksAdapter.setOnLinkClickListener(new GroupLinksAdapter.OnLinkClickListener() {
            @Override
            public void onLinkClick(GroupLink link) {
            }

            @Override
            public void onLinkLongClick(GroupLink link) {
                // Links differ from pages here: only a manager's long press opens the options, and
                // a plain tap is accepted but does nothing.
                if (group != null && group.canManageGroup()) {
                    showLinkOptionsDialog(link);
                }
            }
        });
        linksRecyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        linksRecyclerView.setAdapter(linksAdapter);
    }

    private void loadGroupPages() {
        // Guards come first so no callback is ever queued for a missing group or token.
        if (group == null) {
            Log.d("GroupPresentation", "Cannot load pages - group is null");
            return;
        }

        String token = TokenManager.getToken(requireContext());
        if (token == null) {
            Log.d("GroupPresentation", "Cannot load pages - token is null");
            return;
        }

        Log.d("GroupPresentation", "Loading pages for group " + group.getId());

        // The route string and the group id are both passed; the service declaration decides how
        // each is placed in the request.
        Call<ApiResponse<List<GroupPage>>> call = apiService.getGroupPages(
            "Bearer " + token,
            "group/" + group.getId() + "/pages",
            group.getId()
        );

        call.enqueue(new Callback<ApiResponse<List<GroupPage>>>() {
            @Override
            public void onResponse(Call<ApiResponse<List<GroupPage>>> call, Response<ApiResponse<List<GroupPage>>> response) {
                Log.d("GroupPresentation", "FEATURED_DEBUG: Pages response: code=" + response.code() + ", successful=" + response.isSuccessful());
                Log.d("GroupPresentation", "FEATURED_DEBUG: Response body is null: " + (response.body() == null));

                // Debug logging of the raw response
                Log.e("GroupPresentation", "***** Pages API Response: code=" + response.code() + ", successful=" + response.isSuccessful() + " *****");
                if (response.isSuccessful() && response.body() != null) {
                    Log.e("GroupPresentation", "***** RESPONSE SUCCESSFUL, BODY NOT NULL *****");
                    Log.e("GroupPresentation", "***** RESPONSE isSuccess: " + response.body().isSuccess() + " *****");
                    Log.e("GroupPresentation", "***** RESPONSE data null: " + (response.body().getData() == null) + " *****");
                    if (response.body().getData() != null) {
                        Log.e("GroupPresentation", "***** RESPONSE data size: " + response.body().getData().size() + " *****");
                    }
                }

                if (response.isSuccessful() && response.body() != null) {
                    Log.d("GroupPresentation", "FEATURED_DEBUG: Response body is not null. isSuccess: " + response.body().isSuccess());
                    Log.d("GroupPresentation", "FEATURED_DEBUG: Response data is null: " + (response.body().getData() == null));

                    // FORCIBLY call loadFeaturedPages if we have data
                    Log.e("GroupPresentation", "***** FORCE LOADING FEATURED PAGES FOR TESTING *****");
                    // When isSuccess is true and data is present, pages are refilled and the
                    // carousel is rebuilt here. The block below then repeats that on success, or
                    // clears pages on failure without rebuilding featuredPages.
                    if (response.body() != null && response.body().isSuccess() && response.body().getData() != null) {
                        // Refilling the shared list in place keeps pagesAdapter pointing at the
                        // data it shows.
                        pages.clear();
                        pages.addAll(response.body().getData());
                        pagesAdapter.notifyDataSetChanged();
                        updatePagesVisibility();

                        // CRITICAL: Load featured pages from the loaded pages
                        Log.e("GroupPresentation", "***** FORCING FEATURED PAGES CALL - DATA SIZE: " + response.body().getData().size() + " *****");
                        // Rebuilding the carousel after pages changes keeps featuredPages a subset
                        // of the current pages.
                        loadFeaturedPages();
                    } else {
                        Log.e("GroupPresentation", "***** CANNOT FORCE FEATURED PAGES - BODY OR DATA IS NULL *****");
                    }
                    if (response.body().isSuccess() && response.body().getData() != null) {
                        pages.clear();
                        pages.addAll(response.body().getData());
                        Log.d("GroupPresentation", "Loaded " + pages.size() + " pages successfully");

                        // Debug: log page details
                        for (int i = 0; i < pages.size(); i++) {
                            GroupPage page = pages.get(i);
                            Log.d("GroupPresentation", "Page " + i + ": " + page.getTitle() + " | Featured: " + page.isFeatured() + " | Published: " + page.isPublished());
                        }

                        pagesAdapter.notifyDataSetChanged();
                        updatePagesVisibility();

                        // Load featured pages from the loaded pages
                        loadFeaturedPages();
                    } else {
                        Log.w("GroupPresentation", "Pages API returned unsuccessful response: " + response.body().getMessage());
                        // Clear existing pages on API error
                        pages.clear();
                        pagesAdapter.notifyDataSetChanged();
                        updatePagesVisibility();
                    }
                } else {
                    // HTTP failure: the body is logged if it can be read, then the page list is
                    // emptied and the section hidden.
                    Log.e("GroupPresentation", "Pages response unsuccessful: " + response.code() + " " + response.message());
                    // ResponseBody.string() can throw an IOException and can be read only once, so
                    // it is wrapped here and read a single time.
                    try {
                        String errorBody = response.errorBody() != null ? response.errorBody().string() : "No error body";
                        Log.e("GroupPresentation", "Error body: " + errorBody);
                    } catch (Exception e) {
                        Log.e("GroupPresentation", "Error reading error body", e);
                    }
                    // Clear existing pages on HTTP error
                    pages.clear();
                    // On every failure path the pages section ends up GONE, because
                    // updatePagesVisibility reads the now empty list.
                    pagesAdapter.notifyDataSetChanged();
                    updatePagesVisibility();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<List<GroupPage>>> call, Throwable t) {
                Log.e("GroupPresentation", "Error loading pages", t);
                // Clear existing pages on network failure
                pages.clear();
                pagesAdapter.notifyDataSetChanged();
                updatePagesVisibility();
            }
        });
    }

    private void loadGroupLinks() {
        // Mirrors loadGroupPages: stop early without a group or token, otherwise fetch and refill
        // the shared links list.
        if (group == null) {
            Log.d("GroupPresentation", "Cannot load links - group is null");
            return;
        }

        String token = TokenManager.getToken(requireContext());
        if (token == null) {
            Log.d("GroupPresentation", "Cannot load links - token is null");
            return;
        }

        Log.d("GroupPresentation", "Loading links for group " + group.getId());

        Call<ApiResponse<List<GroupLink>>> call = apiService.getGroupLinks(
            "Bearer " + token,
            "group/links",
            group.getId()
        );

        call.enqueue(new Callback<ApiResponse<List<GroupLink>>>() {
            @Override
            public void onResponse(Call<ApiResponse<List<GroupLink>>> call, Response<ApiResponse<List<GroupLink>>> response) {
                Log.d("GroupPresentation", "Links response: code=" + response.code() + ", successful=" + response.isSuccessful());

                if (response.isSuccessful() && response.body() != null) {
                    // Success with data replaces the list; a reply with success false or null data
                    // clears it, as do HTTP errors and network failures below.
                    if (response.body().isSuccess() && response.body().getData() != null) {
                        links.clear();
                        links.addAll(response.body().getData());
                        Log.d("GroupPresentation", "Loaded " + links.size() + " links successfully");
                        linksAdapter.notifyDataSetChanged();
                        updateLinksVisibility();
                    } else {
                        Log.w("GroupPresentation", "Links API returned unsuccessful response: " + response.body().getMessage());
                        // Clear existing links on API error
                        links.clear();
                        linksAdapter.notifyDataSetChanged();
                        updateLinksVisibility();
                    }
                } else {
                    Log.e("GroupPresentation", "Links response unsuccessful: " + response.code() + " " + response.message());
                    // Clear existing links on HTTP error
                    links.clear();
                    linksAdapter.notifyDataSetChanged();
                    updateLinksVisibility();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<List<GroupLink>>> call, Throwable t) {
                Log.e("GroupPresentation", "Error loading links", t);
                // Clear existing links on network failure
                links.clear();
                linksAdapter.notifyDataSetChanged();
                updateLinksVisibility();
            }
        });
    }

    private void updatePagesVisibility() {
        // Show/hide pages section immediately based on content
        if (pagesSection != null) {
            // Hides the whole section when there are no pages instead of showing an empty list;
            // the view may be absent from the layout, hence the null check.
            pagesSection.setVisibility(pages.isEmpty() ? View.GONE : View.VISIBLE);
            Log.d("GroupPresentation", "Pages visibility updated: " + (pages.isEmpty() ? "GONE" : "VISIBLE") + " (" + pages.size() + " pages)");
        }
    }

    private void updateLinksVisibility() {
        // Show/hide links section immediately based on content
        if (linksSection != null) {
            // Same rule as for pages: zero links means the links section is GONE.
            linksSection.setVisibility(links.isEmpty() ? View.GONE : View.VISIBLE);
            Log.d("GroupPresentation", "Links visibility updated: " + (links.isEmpty() ? "GONE" : "VISIBLE") + " (" + links.size() + " links)");
        }
    }

    private void openPageEditor(int pageId) {
        // Request code 1001 makes onActivityResult reload pages when the editor returns RESULT_OK;
        // a pageId of -1 sends no page_id, which opens the editor for a new page.
        Intent intent = new Intent(requireContext(), PageEditorActivity.class);
        intent.putExtra("group_id", group.getId());
        if (pageId != -1) {
            intent.putExtra("page_id", pageId);
        }
        startActivityForResult(intent, 1001);
    }

    private void openPageViewer(int pageId) {
        // can_edit is computed from the role known at the time of the tap, so a viewer opened
        // before loadGroupInfo replies carries the argument role.
        Intent intent = new Intent(requireContext(), PageViewerActivity.class);
        intent.putExtra("group_id", group.getId());
        intent.putExtra("page_id", pageId);
        intent.putExtra("can_edit", group.canManageGroup());
        startActivity(intent);
    }

    private void openMediaGallery() {
        // Uses request code 1002, the same as openFullGallery, so a RESULT_OK return reloads the
        // presentation media.
        Intent intent = new Intent(requireContext(), PhotoGalleryActivity.class);
        intent.putExtra("group_id", group.getId());
        intent.putExtra("can_manage", group.canManageGroup());
        startActivityForResult(intent, 1002);
    }

    private void openFullGallery() {
        // This method checks group itself because it is reachable from two buttons, and shows a
        // toast instead of failing.
        if (group == null) {
            Log.e("GroupHomepage", "Cannot open gallery - group is null");
            Toast.makeText(requireContext(), "Group information not loaded yet. Please try again.", Toast.LENGTH_SHORT).show();
            return;
        }

        Log.d("GroupHomepage", "Opening full gallery for group: " + group.getId() + ", canManage: " + group.canManageGroup() + ", role: " + group.getUserRole());

        try {
            Intent intent = new Intent(requireContext(), PhotoGalleryActivity.class);
            intent.putExtra("group_id", group.getId());
            intent.putExtra("can_manage", group.canManageGroup());
            // show_all_albums is set only on this route, distinguishing it from openMediaGallery.
            intent.putExtra("show_all_albums", true); // Show all albums when coming from main gallery button
            startActivityForResult(intent, 1002);
        } catch (Exception e) {
            Log.e("GroupHomepage", "Error opening gallery", e);
            Toast.makeText(requireContext(), "Error opening gallery: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void showInformationPages() {
        // Started with startActivity, so nothing is reloaded when the pages list activity returns.
        Log.d("GroupHomepage", "*** NEW VERSION - Showing information pages for group: " + group.getId());

        try {
            // Open dedicated pages list activity
            Intent intent = new Intent(requireContext(), GroupPagesListActivity.class);
            intent.putExtra("group_id", group.getId());
            intent.putExtra("can_manage", group.canManageGroup());
            intent.putExtra("group_name", group.getName());
            startActivity(intent);
        } catch (Exception e) {
            Log.e("GroupHomepage", "Error opening pages list", e);
            Toast.makeText(requireContext(), "Error opening pages: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void showGroupLinks() {
        Log.d("GroupHomepage", "*** NEW VERSION - Showing group links for group: " + group.getId());

        try {
            // Open dedicated links list activity
            Intent intent = new Intent(requireContext(), GroupLinksListActivity.class);
            intent.putExtra("group_id", group.getId());
            intent.putExtra("can_manage", group.canManageGroup());
            intent.putExtra("group_name", group.getName());
            startActivity(intent);
        } catch (Exception e) {
            Log.e("GroupHomepage", "Error opening links list", e);
            Toast.makeText(requireContext(), "Error opening links: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void showCalendarEvents() {
        // Uses request code 2001, which onActivityResult does not check, so returning from the
        // calendar reloads nothing.
        Log.d("GroupHomepage", "Showing calendar events for group: " + group.getId());

        // Open Calendar Activity for this group
        Intent intent = new Intent(requireContext(), FullCalendarActivity.class);
        intent.putExtra("group_id", group.getId());
        intent.putExtra("group_name", group.getName());
        intent.putExtra("can_manage", group.canManageGroup());
        startActivityForResult(intent, 2001);
    }

    private void showCreateLinkDialog() {
        // Create a more complete dialog for creating links
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("Create Link");

        // Create the dialog layout
        View dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_create_link, null);
        EditText titleEditText = dialogView.findViewById(R.id.titleEditText);
        EditText urlEditText = dialogView.findViewById(R.id.urlEditText);
        EditText descriptionEditText = dialogView.findViewById(R.id.descriptionEditText);
        EditText iconEditText = dialogView.findViewById(R.id.iconEditText);

        builder.setView(dialogView);

        builder.setPositiveButton("Create", (dialog, which) -> {
            String title = titleEditText.getText().toString().trim();
            String url = urlEditText.getText().toString().trim();
            String description = descriptionEditText.getText().toString().trim();
            String icon = iconEditText.getText().toString().trim();

            // Title and URL are trimmed before the check, so input of only spaces counts as empty.
            if (!title.isEmpty() && !url.isEmpty()) {
                createLink(title, url, description, icon);
            } else {
                Toast.makeText(requireContext(), "Title and URL are required", Toast.LENGTH_SHORT).show();
            }
        });

        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    private void createLink(String title, String url, String description, String icon) {
        String token = TokenManager.getToken(requireContext());
        if (token == null) return;

        // Description and icon are sent only when non-empty, so the request body holds two to four
        // keys.
        Map<String, Object> linkData = new HashMap<>();
        linkData.put("title", title);
        linkData.put("url", url);
        if (!description.isEmpty()) {
            linkData.put("description", description);
        }
        if (!icon.isEmpty()) {
            linkData.put("icon", icon);
        }

        // The group id is passed alongside the "group/links" route; how the service places it is
        // decided by its declaration.
        Call<ApiResponse<Map<String, Object>>> call = apiService.createGroupLink(
            "Bearer " + token,
            "group/links",
            group.getId(),
            linkData
        );

        call.enqueue(new Callback<ApiResponse<Map<String, Object>>>() {
            @Override
            public void onResponse(Call<ApiResponse<Map<String, Object>>> call, Response<ApiResponse<Map<String, Object>>> response) {
                // The reply can arrive after the fragment is detached; returning early avoids
                // requireContext() throwing IllegalStateException.
                if (!isAdded()) return;
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    Toast.makeText(requireContext(), "Link created", Toast.LENGTH_SHORT).show();
                    // A successful create is followed by a full reload of the list rather than a
                    // local insert, so the shown list matches the server.
                    loadGroupLinks();
                } else {
                    Toast.makeText(requireContext(), "Failed to create link", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<Map<String, Object>>> call, Throwable t) {
                if (!isAdded()) return;
                Toast.makeText(requireContext(), "Error creating link", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showCreateEventDialog() {
        // TODO: Implement event creation dialog
        Toast.makeText(requireContext(), "Calendar event creation coming soon", Toast.LENGTH_SHORT).show();

    }

    private void showPageOptionsDialog(GroupPage page) {
        // The item index chosen in the dialog maps to options: 0 edits the page, 1 asks for delete
        // confirmation.
        String[] options = {"Edit", "Delete"};

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        // Built from whatever GroupPage the adapter handed in; the dialog does not check the role.
        builder.setTitle(page.getTitle());
        builder.setItems(options, (dialog, which) -> {
            switch (which) {
                case 0: openPageEditor(page.getId()); break;
                case 1: confirmDeletePage(page); break;
            }
        });
        builder.show();
    }

    private void showLinkOptionsDialog(GroupLink link) {
        // Index 0 opens the edit dialog for the link, 1 asks for delete confirmation.
        String[] options = {"Edit", "Delete"};

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(link.getTitle());
        builder.setItems(options, (dialog, which) -> {
            switch (which) {
                case 0: showEditLinkDialog(link); break;
                case 1: confirmDeleteLink(link); break;
            }
        });
        builder.show();
    }

    private void confirmDeletePage(GroupPage page) {
        // Nothing is deleted until the user taps Delete; Cancel closes the dialog with no effect.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("Delete Page");
        builder.setMessage("Are you sure you want to delete \"" + page.getTitle() + "\"?");
        builder.setPositiveButton("Delete", (dialog, which) -> deletePage(page));
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    private void confirmDeleteLink(GroupLink link) {
        // Same two-step confirmation as for pages, ending in deleteLink.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("Delete Link");
        builder.setMessage("Are you sure you want to delete \"" + link.getTitle() + "\"?");
        builder.setPositiveButton("Delete", (dialog, which) -> deleteLink(link));
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    private void deletePage(GroupPage page) {
        // Without a token the delete is skipped silently, with no toast.
        String token = TokenManager.getToken(requireContext());
        if (token == null) return;

        // The route here is "pages" with the page id, unlike the group-scoped route used for
        // loading.
        Call<ApiResponse<Object>> call = apiService.deleteGroupPage(
            "Bearer " + token,
            "pages",
            page.getId()
        );

        call.enqueue(new Callback<ApiResponse<Object>>() {
            @Override
            public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                if (!isAdded()) return;
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    Toast.makeText(requireContext(), "Page deleted", Toast.LENGTH_SHORT).show();
                    // On success the whole page list is fetched again, which also rebuilds the
                    // featured carousel.
                    loadGroupPages();
                } else {
                    Toast.makeText(requireContext(), "Failed to delete page", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
                if (!isAdded()) return;
                Toast.makeText(requireContext(), "Error deleting page", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void deleteLink(GroupLink link) {
        String token = TokenManager.getToken(requireContext());
        if (token == null) return;

        // Uses the "links" route with the link id; success reloads the full link list through
        // loadGroupLinks.
        Call<ApiResponse<Object>> call = apiService.deleteGroupLink(
            "Bearer " + token,
            "links",
            link.getId()
        );

        call.enqueue(new Callback<ApiResponse<Object>>() {
            @Override
            public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                if (!isAdded()) return;
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    Toast.makeText(requireContext(), "Link deleted", Toast.LENGTH_SHORT).show();
                    loadGroupLinks();
                } else {
                    Toast.makeText(requireContext(), "Failed to delete link", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
                if (!isAdded()) return;
                Toast.makeText(requireContext(), "Error deleting link", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showEditLinkDialog(GroupLink link) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("Edit Link");

        // Create the dialog layout (reuse the same layout as create)
        View dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_create_link, null);
        // Reuses the create layout, pre-filled from the link so unchanged fields are sent back as
        // they were.
        EditText titleEditText = dialogView.findViewById(R.id.titleEditText);
        EditText urlEditText = dialogView.findViewById(R.id.urlEditText);
        EditText descriptionEditText = dialogView.findViewById(R.id.descriptionEditText);
        EditText iconEditText = dialogView.findViewById(R.id.iconEditText);

        // Pre-populate with existing link data
        titleEditText.setText(link.getTitle());
        urlEditText.setText(link.getUrl());
        descriptionEditText.setText(link.getDescription());
        iconEditText.setText(link.getIcon());

        builder.setView(dialogView);

        builder.setPositiveButton("Update", (dialog, which) -> {
            String title = titleEditText.getText().toString().trim();
            String url = urlEditText.getText().toString().trim();
            String description = descriptionEditText.getText().toString().trim();
            String icon = iconEditText.getText().toString().trim();

            // Same rule as create: title and URL must be non-empty after trimming or only a toast
            // appears.
            if (!title.isEmpty() && !url.isEmpty()) {
                updateLink(link.getId(), title, url, description, icon);
            } else {
                Toast.makeText(requireContext(), "Title and URL are required", Toast.LENGTH_SHORT).show();
            }
        });

        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    private void updateLink(int linkId, String title, String url, String description, String icon) {
        String token = TokenManager.getToken(requireContext());
        if (token == null) return;

        // Unlike createLink, all four keys are always sent, so clearing the description or icon
        // sends an empty string for it.
        Map<String, Object> linkData = new HashMap<>();
        linkData.put("title", title);
        linkData.put("url", url);
        linkData.put("description", description);
        linkData.put("icon", icon);

        // The link id selects the record; a successful reply triggers loadGroupLinks to show the
        // stored values.
        Call<ApiResponse<Object>> call = apiService.updateGroupLink(
            "Bearer " + token,
            "links",
            linkId,
            linkData
        );

        call.enqueue(new Callback<ApiResponse<Object>>() {
            @Override
            public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                if (!isAdded()) return;
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    Toast.makeText(requireContext(), "Link updated", Toast.LENGTH_SHORT).show();
                    loadGroupLinks();
                } else {
                    Toast.makeText(requireContext(), "Failed to update link", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
                if (!isAdded()) return;
                Toast.makeText(requireContext(), "Error updating link", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void loadPresentationStyle() {
        // Returns without a token; otherwise any reply decides between the server style and the
        // default theme.
        String token = TokenManager.getToken(requireContext());
        if (token == null) return;

        Call<ApiResponse<com.telnelor.models.PresentationStyle>> call = apiService.getGroupPresentationStyle(
            "Bearer " + token,
            "group/style",
            group.getId()
        );

        call.enqueue(new Callback<ApiResponse<com.telnelor.models.PresentationStyle>>() {
            @Override
            public void onResponse(Call<ApiResponse<com.telnelor.models.PresentationStyle>> call,
                                 Response<ApiResponse<com.telnelor.models.PresentationStyle>> response) {
                // Only a successful reply sets currentStyle; anything else nulls it and re-applies
                // the default theme.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    currentStyle = response.body().getData();
                    applyPresentationStyle();
                } else {
                    // Use default style if none found
                    currentStyle = null;
                    applyDefaultStyle();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<com.telnelor.models.PresentationStyle>> call, Throwable t) {
                // Use default style on failure
                currentStyle = null;
                applyDefaultStyle();
            }
        });
    }

    private void applyPresentationStyle() {
        // The view may be gone by the time the reply arrives, in which case nothing is painted.
        if (currentStyle == null || getView() == null) return;

        try {
            // Apply header gradient to group name
            if (currentStyle.getHeaderGradientStart() != null) {
                // Color.parseColor accepts forms like "#RRGGBB" and "#AARRGGBB" and throws
                // IllegalArgumentException otherwise, which the catch below handles.
                int headerColor = Color.parseColor(currentStyle.getHeaderGradientStart());
                groupNameTextView.setTextColor(headerColor);
            }

            // Apply primary color to buttons
            if (currentStyle.getPrimaryColor() != null) {
                // One parsed colour tints the four management buttons and the members button
                // alike.
                int primaryColor = Color.parseColor(currentStyle.getPrimaryColor());

                if (createPageButton != null) createPageButton.setBackgroundTintList(ColorStateList.valueOf(primaryColor));
                if (createLinkButton != null) createLinkButton.setBackgroundTintList(ColorStateList.valueOf(primaryColor));
                if (galleryButton != null) galleryButton.setBackgroundTintList(ColorStateList.valueOf(primaryColor));
                if (customizeButton != null) customizeButton.setBackgroundTintList(ColorStateList.valueOf(primaryColor));
                if (membersButton != null) membersButton.setBackgroundTintList(ColorStateList.valueOf(primaryColor));
            }

            // Apply background color
            if (currentStyle.getBackgroundColor() != null) {
                int backgroundColor = Color.parseColor(currentStyle.getBackgroundColor());
                getView().setBackgroundColor(backgroundColor);
            }

            // Apply text primary color
            if (currentStyle.getTextPrimaryColor() != null) {
                int textColor = Color.parseColor(currentStyle.getTextPrimaryColor());
                groupDescriptionTextView.setTextColor(textColor);
            }

        } catch (Exception e) {
            // Colours applied before a parse failure stay set; the default theme is then applied
            // over the whole view.
            Log.e("GroupPresentation", "Error applying presentation style", e);
            // Fall back to default style
            applyDefaultStyle();
        }
    }

    private void applyDefaultStyle() {
        // Re-applies the theme that setupViews used, when a view exists to apply it to.
        if (getView() != null) {
            ThemeManager.applyThemeToView(requireContext(), getView());
        }
    }

    private void openPresentationCustomization() {
        // Request code 1003 makes onActivityResult fetch the style again after the customization
        // screen returns RESULT_OK.
        Intent intent = new Intent(requireContext(), PresentationCustomizationActivity.class);
        intent.putExtra("group_id", group.getId());
        startActivityForResult(intent, 1003);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK triggers a reload; 1001 reloads pages, 1002 reloads presentation media,
        // 1003 reloads the style, and any other code is ignored.
        if (requestCode == 1001 && resultCode == getActivity().RESULT_OK) {
            // Page was created or edited, reload pages
            loadGroupPages();
        } else if (requestCode == 1002 && resultCode == getActivity().RESULT_OK) {
            // Returned from the gallery, reload media
            loadGroupMedia();
        } else if (requestCode == 1003 && resultCode == getActivity().RESULT_OK) {
            // Presentation style was updated, reload style
            loadPresentationStyle();
        }
    }

    // ===== GROUP HOMEPAGE ENHANCEMENT METHODS =====

    /**
     * Setup the enhanced group homepage with albums and documents
     */
    private void setupGroupHomepage() {
        // Builds the album and document adapters over the shared lists, then hands off to
        // setupSectionClickListeners for the role-dependent buttons.
        Log.d("GroupHomepage", "setupGroupHomepage called");
        // Setup Gallery Albums Adapter
        galleryAlbumsAdapter = new GalleryAlbumsAdapter(requireContext(), galleryAlbums);

        // Create the click listener and set it
        GalleryAlbumsAdapter.OnAlbumClickListener clickListener = new GalleryAlbumsAdapter.OnAlbumClickListener() {
            @Override
            public void onAlbumClick(GalleryAlbum album, int position) {
                Log.d("GroupHomepage", "Gallery album clicked: " + album.getName() + " at position " + position);
                openGalleryAlbum(album);
            }

            @Override
            public void onAlbumLongClick(GalleryAlbum album, int position) {
                Log.d("GroupHomepage", "Gallery album long clicked: " + album.getName());
                // Album options are offered only to managers; a plain tap opens the album for
                // everyone.
                if (group != null && group.canManageGroup()) {
                    showAlbumOptionsDialog(album);
                }
            }
        };

        // Set before the adapter is attached to its RecyclerView, so no click can reach an adapter
        // without a listener.
        galleryAlbumsAdapter.setOnAlbumClickListener(clickListener);
        Log.d("GroupHomepage", "Gallery adapter click listener set");

        // Setup RecyclerViews
        if (galleryRecyclerView != null) {
            galleryRecyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
            galleryRecyclerView.setAdapter(galleryAlbumsAdapter);
            Log.d("GroupHomepage", "Gallery adapter attached to RecyclerView");
        } else {
            Log.e("GroupHomepage", "galleryRecyclerView is null!");
        }

        // Setup Documents Adapter
        documentsAdapter = new GroupDocumentsAdapter(requireContext(), documents);
        documentsAdapter.setOnDocumentClickListener(new GroupDocumentsAdapter.OnDocumentClickListener() {
            @Override
            public void onDocumentClick(GroupDocument document, int position) {
                openDocument(document);
            }

            @Override
            public void onDocumentLongClick(GroupDocument document, int position) {
                // Document options need manager rights, while opening and downloading are offered
                // to every user.
                if (group != null && group.canManageGroup()) {
                    showDocumentOptionsDialog(document);
                }
            }

            @Override
            public void onDownloadClick(GroupDocument document, int position) {
                downloadDocument(document);
            }
        });

        if (documentsRecyclerView != null) {
            documentsRecyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
            documentsRecyclerView.setAdapter(documentsAdapter);
        }

        // Setup click listeners for section headers
        setupSectionClickListeners();
    }

    private void setupSectionClickListeners() {
        Log.d("GroupPresentation", "setupSectionClickListeners() called");

        // Called first from within onCreateView, before the view is returned, so getView() is null
        // then and the first run always takes the retry path.
        View rootView = getView();
        if (rootView == null) {
            Log.e("GroupPresentation", "RootView is null in setupSectionClickListeners, will retry");
            // Try again later when view is ready
            if (getView() == null && isAdded()) {
                // The retry is posted 100 ms later on the current thread's looper, and only while
                // the fragment is still added.
                new android.os.Handler().postDelayed(() -> setupSectionClickListeners(), 100);
            }
            return;
        }

        // Check if group is loaded, if not retry after a delay
        if (group == null) {
            // While group is null this re-posts itself every 500 ms with no limit on attempts.
            Log.w("GroupPresentation", "Group is null in setupSectionClickListeners, will retry after group loads");
            new android.os.Handler().postDelayed(() -> setupSectionClickListeners(), 500);
            return;
        }

        // Setup Gallery Add button (only for managers)
        View galleryAddButton = rootView.findViewById(R.id.galleryAddButton);
        // Looked up from the live root view each time, so later calls after the role changes act
        // on the current buttons.
        View documentsAddButton = rootView.findViewById(R.id.documentsAddButton);
        View documentsManageButton = rootView.findViewById(R.id.documentsManageButton);

        Log.d("GroupPresentation", "galleryAddButton found: " + (galleryAddButton != null));
        Log.d("GroupPresentation", "documentsAddButton found: " + (documentsAddButton != null));
        Log.d("GroupPresentation", "documentsManageButton found: " + (documentsManageButton != null));
        Log.d("GroupPresentation", "Group role: " + group.getUserRole() + ", canManage: " + group.canManageGroup());

        // Setup Gallery Add button visibility and listener
        if (galleryAddButton != null) {
            // Managers get the button made VISIBLE with a listener; others get it hidden, though a
            // listener set earlier is not removed.
            if (group.canManageGroup()) {
                galleryAddButton.setVisibility(View.VISIBLE);
                Log.d("GroupPresentation", "Setting up galleryAddButton click listener (user is owner/moderator)");
                galleryAddButton.setOnClickListener(v -> {
                    Log.d("GroupPresentation", "Gallery Add button clicked!");
                    showCreateAlbumDialog();
                });
            } else {
                galleryAddButton.setVisibility(View.GONE);
                Log.d("GroupPresentation", "Hiding galleryAddButton (user is not owner/moderator)");
            }
        }

        // Setup Documents Add button visibility and listener
        if (documentsAddButton != null) {
            // Uses the same role rule as the gallery button: managers see it and can open the
            // upload dialog.
            if (group.canManageGroup()) {
                documentsAddButton.setVisibility(View.VISIBLE);
                Log.d("GroupPresentation", "Setting up documentsAddButton click listener (user is owner/moderator)");
                documentsAddButton.setOnClickListener(v -> {
                    Log.d("GroupPresentation", "Documents Add button clicked!");
                    showDocumentUploadDialog();
                });
            } else {
                documentsAddButton.setVisibility(View.GONE);
                Log.d("GroupPresentation", "Hiding documentsAddButton (user is not owner/moderator)");
            }
        }

        // Setup Documents Manage button visibility and listener
        if (documentsManageButton != null) {
            if (group.canManageGroup()) {
                documentsManageButton.setVisibility(View.VISIBLE);
                Log.d("GroupPresentation", "Setting up documentsManageButton click listener (user is owner/moderator)");
                documentsManageButton.setOnClickListener(v -> {
                    Log.d("GroupPresentation", "Documents Manage button clicked!");
                    // TODO: Open document management
                });
            } else {
                documentsManageButton.setVisibility(View.GONE);
                Log.d("GroupPresentation", "Hiding documentsManageButton (user is not owner/moderator)");
            }
        }

        // Setup Floating Action Buttons with permission logic
        setupFloatingActionButtons();
    }

    private void setupFloatingActionButtons() {
        // Runs on every pass of setupSectionClickListeners, so FABs are hidden again each time the
        // role is refreshed.
        Log.d("GroupPresentation", "Setting up floating action buttons");

        // Check if FABs are found
        boolean fabsFound = (fabAddInformation != null && fabAddLinks != null &&
                            fabAddCalendar != null && fabAddGallery != null);
        Log.d("GroupPresentation", "All FABs found: " + fabsFound);

        // Hide all FABs by default, they will be shown contextually when switching tabs
        if (fabAddInformation != null) fabAddInformation.setVisibility(View.GONE);
        // Hidden here regardless of role; only showContextualFAB makes one visible.
        if (fabAddLinks != null) fabAddLinks.setVisibility(View.GONE);
        if (fabAddCalendar != null) fabAddCalendar.setVisibility(View.GONE);
        if (fabAddGallery != null) fabAddGallery.setVisibility(View.GONE);

        // Set up click listeners only if user has permission
        if (group != null && group.canManageGroup()) {
            // Handlers are attached only when the role allows managing; for other users the FABs
            // have no handler from this method and stay hidden.
            Log.d("GroupPresentation", "User has manage permissions - setting up FAB click listeners");

            if (fabAddInformation != null) {
                fabAddInformation.setOnClickListener(v -> {
                    Log.d("GroupPresentation", "Information FAB clicked!");
                    openPageEditor(-1);
                });
            }

            if (fabAddLinks != null) {
                fabAddLinks.setOnClickListener(v -> {
                    Log.d("GroupPresentation", "Links FAB clicked!");
                    showCreateLinkDialog();
                });
            }

            if (fabAddCalendar != null) {
                fabAddCalendar.setOnClickListener(v -> {
                    Log.d("GroupPresentation", "Calendar FAB clicked!");
                    showCreateEventDialog();
                });
            }

            if (fabAddGallery != null) {
                fabAddGallery.setOnClickListener(v -> {
                    Log.d("GroupPresentation", "Gallery FAB clicked!");
                    showCreateAlbumDialog();
                });
            }
        } else {
            Log.d("GroupPresentation", "User does not have manage permissions - FABs will remain hidden");
        }
    }

    /**
     * Show FAB contextually when switching tabs (hide all other FABs)
     */
    private void showContextualFAB(String context) {
        Log.d("GroupPresentation", "Showing contextual FAB for: " + context);

        // Hide all FABs first
        if (fabAddInformation != null) fabAddInformation.setVisibility(View.GONE);
        if (fabAddLinks != null) fabAddLinks.setVisibility(View.GONE);
        if (fabAddCalendar != null) fabAddCalendar.setVisibility(View.GONE);
        if (fabAddGallery != null) fabAddGallery.setVisibility(View.GONE);

        // Show only the relevant FAB based on context and user permissions
        if (group != null && group.canManageGroup()) {
            // All four are hidden first, then at most one is shown; an unknown context string or a
            // non-manager leaves all four hidden.
            switch (context) {
                case "information":
                    if (fabAddInformation != null) fabAddInformation.setVisibility(View.VISIBLE);
                    break;
                case "links":
                    if (fabAddLinks != null) fabAddLinks.setVisibility(View.VISIBLE);
                    break;
                case "calendar":
                    if (fabAddCalendar != null) fabAddCalendar.setVisibility(View.VISIBLE);
                    break;
                case "gallery":
                    if (fabAddGallery != null) fabAddGallery.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * Load gallery albums for the current group
     */
    private void loadGalleryAlbums() {
        // Show gallery
        if (gallerySection != null) {
            // The section is visible before the reply arrives; an empty album list is left for the
            // adapter to show.
            gallerySection.setVisibility(View.VISIBLE);
        }

        // updateGalleryVisibility runs straight away, before the asynchronous reply; it is called
        // again inside the callback.
        loadPhotoGalleries();
        updateGalleryVisibility();
    }

    /**
     * Load photo galleries from the backend
     */
    private void loadPhotoGalleries() {
        // Returns quietly when group is null; an error toast is not shown here, unlike
        // createGalleryAlbum.
        if (group == null) return;

        ApiClient apiClient = ApiClient.getInstance(requireContext());

        if (apiClient == null) return;

        Log.d("GroupPresentation", "Loading photo galleries for group " + group.getId());

        // This token comes straight from shared preferences, unlike the TokenManager used by other
        // loaders, and a missing value is read as an empty string without stopping the request.
        String token = requireContext().getSharedPreferences("TelneLor", android.content.Context.MODE_PRIVATE)
            .getString("auth_token", "");

        apiClient.getApiService().getGroupGalleries("Bearer " + token, "group/galleries", group.getId())
            .enqueue(new Callback<ApiResponse<List<PhotoGallery>>>() {
                @Override
                public void onResponse(Call<ApiResponse<List<PhotoGallery>>> call, Response<ApiResponse<List<PhotoGallery>>> response) {
                    Log.d("GroupPresentation", "Photo galleries response: code=" + response.code() + ", successful=" + response.isSuccessful());

                    if (response.isSuccessful() && response.body() != null) {
                        ApiResponse<List<PhotoGallery>> apiResponse = response.body();
                        if (apiResponse.isSuccess() && apiResponse.getData() != null) {
                            // Each PhotoGallery is converted one by one into the GalleryAlbum
                            // model that the adapter displays.
                            List<PhotoGallery> photoGalleries = apiResponse.getData();
                            Log.d("GroupPresentation", "Loaded " + photoGalleries.size() + " photo galleries successfully");

                            // Convert PhotoGallery to GalleryAlbum format for display
                            galleryAlbums.clear();
                            // The shared list is cleared and refilled in place so
                            // galleryAlbumsAdapter keeps the same reference.
                            for (PhotoGallery photoGallery : photoGalleries) {
                                GalleryAlbum album = convertPhotoGalleryToAlbum(photoGallery);
                                galleryAlbums.add(album);
                            }

                            if (galleryAlbumsAdapter != null) {
                                galleryAlbumsAdapter.notifyDataSetChanged();
                            }
                            updateGalleryVisibility();
                        } else {
                            // On an unsuccessful reply, HTTP error or network failure the list is
                            // not cleared, so the albums already shown stay on screen.
                            Log.w("GroupPresentation", "Photo galleries API error: " + apiResponse.getMessage());
                        }
                    } else {
                        Log.e("GroupPresentation", "Failed to load photo galleries: " + response.code());
                    }
                }

                @Override
                public void onFailure(Call<ApiResponse<List<PhotoGallery>>> call, Throwable t) {
                    Log.e("GroupPresentation", "Network error loading photo galleries", t);
                }
            });
    }

    /**
     * Convert PhotoGallery to GalleryAlbum for compatibility with existing UI
     */
    private GalleryAlbum convertPhotoGalleryToAlbum(PhotoGallery photoGallery) {
        // Copies six fields; the gallery's display name becomes the album name and its cover photo
        // URL becomes the cover image URL.
        GalleryAlbum album = new GalleryAlbum();
        album.setId(photoGallery.getId());
        album.setName(photoGallery.getDisplayName());
        album.setDescription(photoGallery.getDescription());
        album.setCoverImageUrl(photoGallery.getCoverPhotoUrl());
        album.setImageCount(photoGallery.getPhotoCount());
        album.setCreatedAt(photoGallery.getCreatedAt());
        return album;
    }

    /**
     * Load group documents section
     */
    private void loadGroupDocuments() {
        // Show documents section for all group members
        if (documentsSection != null) {
            // Visible for every member, with or without documents; no request is made here.
            documentsSection.setVisibility(View.VISIBLE);
        }

        // TODO: Implement actual API call to load documents from backend
        // For now, documents list will remain empty until API is implemented

        updateDocumentsVisibility();
    }

    /**
     * Keep gallery section visible
     */
    private void updateGalleryVisibility() {
        // Always show gallery section - let the adapter handle empty state
        if (gallerySection != null) {
            // Unlike pages and links, this section is never hidden when empty.
            gallerySection.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keep documents section visible
     */
    private void updateDocumentsVisibility() {
        // Always show documents section for all group members
        if (documentsSection != null) {
            documentsSection.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Load surveys section - always visible as a feature
     */
    private void loadSurveysSection() {
        // Always show surveys section
        if (surveysSection != null) {
            // Shown for everyone; no surveys are loaded and surveysAdapter is never attached here.
            surveysSection.setVisibility(View.VISIBLE);
        }

        // TODO: Load actual surveys data
    }

    /**
     * Show create album dialog
     */
    private void showCreateAlbumDialog() {
        // The name is trimmed and must be non-empty; the description may be empty and is sent as
        // is.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("Create Album");

        // Create the dialog layout
        View dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_create_album, null);
        EditText nameEditText = dialogView.findViewById(R.id.albumNameEditText);
        EditText descriptionEditText = dialogView.findViewById(R.id.albumDescriptionEditText);

        builder.setView(dialogView);

        builder.setPositiveButton("Create", (dialog, which) -> {
            String name = nameEditText.getText().toString().trim();
            String description = descriptionEditText.getText().toString().trim();

            if (!name.isEmpty()) {
                createGalleryAlbum(name, description);
            } else {
                Toast.makeText(requireContext(), "Album name is required", Toast.LENGTH_SHORT).show();
            }
        });

        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /**
     * Show document upload dialog
     */
    private void showDocumentUploadDialog() {
        // The dialog receives the group id, so group must be set when a manager taps the add
        // button.
        DocumentUploadDialog dialog = DocumentUploadDialog.newInstance(group.getId());
        dialog.setOnDocumentUploadListener(new DocumentUploadDialog.OnDocumentUploadListener() {
            @Override
            public void onDocumentUploaded(GroupDocument document) {
                // Inserting at 0 and notifying only that position places the newest upload at the
                // top without rebinding the rest.
                documents.add(0, document); // Add to beginning of list
                documentsAdapter.notifyItemInserted(0);
                updateDocumentsVisibility();
                Toast.makeText(requireContext(), "Document uploaded successfully", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onUploadFailed(String error) {
                Toast.makeText(requireContext(), "Upload failed: " + error, Toast.LENGTH_SHORT).show();
            }
        });
        dialog.show(getParentFragmentManager(), "document_upload");
    }

    /**
     * Create a new gallery album
     */
    private void createGalleryAlbum(String name, String description) {
        // Checks for a group and an API client before showing the progress dialog, so those
        // failures never leave a dialog open.
        if (group == null) {
            Toast.makeText(requireContext(), "Group not available", Toast.LENGTH_SHORT).show();
            return;
        }
        
        ApiClient apiClient = ApiClient.getInstance(requireContext());
        if (apiClient == null) {
            Toast.makeText(requireContext(), "Network not available", Toast.LENGTH_SHORT).show();
            return;
        }

        // Show loading
        android.app.ProgressDialog progressDialog = new android.app.ProgressDialog(requireContext());
        progressDialog.setMessage("Creating album...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Create album data
        Map<String, Object> albumData = new HashMap<>();
        albumData.put("action", "create");
        albumData.put("group_id", group.getId());
        albumData.put("display_name", name);
        albumData.put("description", description);
        albumData.put("is_public", true); // Default to public for group galleries

        // Generate gallery name from display name
        String galleryName = name.toLowerCase()
            .replaceAll("[^a-z0-9]", "_")
            .replaceAll("_{2,}", "_");
        // gallery_name is derived from the display name by lowercasing, turning each character
        // outside a-z and 0-9 into "_", then collapsing runs of two or more: "My  Trip!" gives
        // "my__trip_" and then "my_trip_". Leading and trailing underscores are kept.
        albumData.put("gallery_name", galleryName);

        // Make API call to create photo gallery
        String token = requireContext().getSharedPreferences("TelneLor", android.content.Context.MODE_PRIVATE)
            .getString("auth_token", "");

        // Both the group route and the group id are passed, and the body also carries group_id and
        // an action of "create".
        apiClient.getApiService().createPhotoGallery("Bearer " + token, "group/" + group.getId() + "/galleries",
                                                   group.getId(), albumData)
            .enqueue(new Callback<ApiResponse<Map<String, Object>>>() {
                @Override
                public void onResponse(Call<ApiResponse<Map<String, Object>>> call, Response<ApiResponse<Map<String, Object>>> response) {
                    progressDialog.dismiss();

                    if (response.isSuccessful() && response.body() != null) {
                        ApiResponse<Map<String, Object>> apiResponse = response.body();
                        if (apiResponse.isSuccess()) {
                            // On success the whole gallery list is fetched again rather than
                            // inserting the new album locally.
                            Toast.makeText(requireContext(), "Album '" + name + "' created successfully!", Toast.LENGTH_LONG).show();

                            // Reload galleries to show the new album
                            loadPhotoGalleries();
                        } else {
                            String errorMsg = apiResponse.getMessage() != null ?
                                              apiResponse.getMessage() : "Failed to create album";
                            Toast.makeText(requireContext(), errorMsg, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(requireContext(), "Server error: " + response.code(), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(Call<ApiResponse<Map<String, Object>>> call, Throwable t) {
                    progressDialog.dismiss();
                    Toast.makeText(requireContext(), "Network error: " + t.getMessage(), Toast.LENGTH_LONG).show();
                    Log.e("GroupPresentation", "Failed to create album", t);
                }
            });
    }

    /**
     * Open gallery album
     */
    private void openGalleryAlbum(GalleryAlbum album) {
        // Logged first so the album's name and id appear even when the open fails below.
        Log.d("GroupHomepage", "Opening gallery album: " + album.getName() + " (ID: " + album.getId() + ")");

        if (group == null) {
            Log.e("GroupHomepage", "Group is null! Cannot open album");
            Toast.makeText(requireContext(), "Error: Group not loaded", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // Extras carry the album id and name plus the group id and current role-based
            // can_manage flag.
            Intent intent = new Intent(requireContext(), GalleryAlbumActivity.class);
            intent.putExtra("album_id", album.getId());
            intent.putExtra("album_name", album.getName());
            intent.putExtra("group_id", group.getId());
            intent.putExtra("can_manage", group.canManageGroup());

            Log.d("GroupHomepage", "Starting GalleryAlbumActivity with albumId: " + album.getId() +
                  ", albumName: " + album.getName() +
                  ", groupId: " + group.getId() +
                  ", canManage: " + group.canManageGroup());

            startActivity(intent);
        } catch (Exception e) {
            Log.e("GroupHomepage", "Error opening gallery album", e);
            Toast.makeText(requireContext(), "Error opening album: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Open document for viewing
     */
    private void openDocument(GroupDocument document) {
        // TODO: Open document viewer/downloader

    }

    /**
     * Download document with security validation
     */
    private void downloadDocument(GroupDocument document) {
        // Check storage permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // On API 23 to 28, without WRITE_EXTERNAL_STORAGE this asks for the permission and
            // returns, so this call does not start the download. From API 29 DownloadManager needs
            // no storage permission for the public Downloads folder. Code 1001 is also the page
            // editor's request code, but permission results arrive through
            // onRequestPermissionsResult, not onActivityResult.
            if (requireContext().checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1001);
                return;
            }
        }

        // Shown before the asynchronous check and dismissed in each of the three callbacks, so it
        // never stays open.
        android.app.ProgressDialog securityDialog = new android.app.ProgressDialog(requireContext());
        securityDialog.setTitle("Validating Access");
        securityDialog.setMessage("Checking download permissions...");
        securityDialog.setCancelable(false);
        securityDialog.show();

        // Validate document access with security manager
        FileSecurityManager.validateDocumentAccess(requireContext(), document.getId(),
            new FileSecurityManager.SecurityCheckCallback() {
                @Override
                public void onAccessAllowed(String secureUrl) {
                    securityDialog.dismiss();
                    startSecureDownload(document, secureUrl);
                }

                @Override
                public void onAccessDenied(String reason, String message) {
                    securityDialog.dismiss();
                    // Two reason codes get their own dialogs; any other code becomes a generic
                    // toast with the server's message.
                    if ("permission_required".equals(reason)) {
                        // Show permission request dialog
                        showDownloadPermissionDialog(document, message);
                    } else if ("download_limit_exceeded".equals(reason)) {
                        // Show limit exceeded dialog
                        showDownloadLimitDialog(message);
                    } else {
                        Toast.makeText(requireContext(), "Access denied: " + message, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onError(String error) {
                    securityDialog.dismiss();
                    Toast.makeText(requireContext(), "Security check failed: " + error, Toast.LENGTH_SHORT).show();
                }
            });
    }

    /**
     * Start secure download using Android DownloadManager
     */
    private void startSecureDownload(GroupDocument document, String secureUrl) {
        // Show progress dialog
        android.app.ProgressDialog progressDialog = new android.app.ProgressDialog(requireContext());
        // The dialog is dismissed as soon as the request is queued; it does not track progress,
        // since DownloadManager runs the transfer in the system service.
        progressDialog.setTitle("Downloading");
        progressDialog.setMessage("Downloading " + document.getTitle() + "...");
        progressDialog.setProgressStyle(android.app.ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Get auth token for secure download
        String token = com.telnelor.utils.TokenManager.getToken(requireContext());
        // The URL from the security check is used unless it is empty, in which case one is built
        // from the document id; the request then gets an Authorization header with the bearer
        // token.
        String downloadUrl = secureUrl.isEmpty() ?
            "https://downloads.example/api/download_document.php?id=" + document.getId() :
            secureUrl;

        // Create download request
        android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(
            android.net.Uri.parse(downloadUrl));

        // Add authorization header
        request.addRequestHeader("Authorization", "Bearer " + token);

        // Set download details
        request.setDescription("Downloading " + document.getTitle());
        request.setTitle(document.getTitle());
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        // Set destination
        String fileName = document.getOriginalName() != null ?
            document.getOriginalName() : document.getTitle();
        // The file is named after the original name when known, otherwise after the title, and is
        // written to the public Downloads folder.
        request.setDestinationInExternalPublicDir(android.os.Environment.DIRECTORY_DOWNLOADS, fileName);

        // Enqueue download
        android.app.DownloadManager downloadManager = (android.app.DownloadManager)
            requireContext().getSystemService(android.content.Context.DOWNLOAD_SERVICE);

        try {
            // enqueue only queues the transfer; success here means the request was accepted, not
            // that the file finished downloading.
            downloadManager.enqueue(request);
            progressDialog.dismiss();
            // Update download count locally
            document.setDownloadCount(document.getDownloadCount() + 1);
            // The download count is raised locally by one and the whole list rebound, without
            // asking the server for the stored value.
            documentsAdapter.notifyDataSetChanged();
            Toast.makeText(requireContext(), "Download started: " + document.getTitle(), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            progressDialog.dismiss();
            Log.e("GroupPresentation", "Download error", e);
            Toast.makeText(requireContext(), "Download failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Show dialog for requesting download permission
     */
    private void showDownloadPermissionDialog(GroupDocument document, String message) {
        // Adds an optional free-text reason field; an empty reason is passed through as an empty
        // string.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("Permission Required");
        builder.setMessage(message + "\n\nWould you like to request permission to download this document?");

        // Add text input for reason
        EditText reasonInput = new EditText(requireContext());
        reasonInput.setHint("Reason for download (optional)");
        reasonInput.setMaxLines(3);
        builder.setView(reasonInput);

        builder.setPositiveButton("Request Permission", (dialog, which) -> {
            String reason = reasonInput.getText().toString().trim();
            requestDownloadPermission(document, reason);
        });

        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /**
     * Show dialog for download limit exceeded
     */
    private void showDownloadLimitDialog(String message) {
        // Informational only: the dialog has a single OK button and starts no request.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("Download Limit Reached");
        builder.setMessage(message + "\n\nYou have reached your daily download limit. Please try again tomorrow or contact a group administrator.");
        builder.setPositiveButton("OK", null);
        builder.show();
    }

    /**
     * Request permission to download document
     */
    private void requestDownloadPermission(GroupDocument document, String reason) {
        // Each of the four callbacks dismisses this dialog, then reports the outcome in a toast.
        android.app.ProgressDialog progressDialog = new android.app.ProgressDialog(requireContext());
        progressDialog.setTitle("Requesting Permission");
        progressDialog.setMessage("Sending download request...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        FileSecurityManager.requestDownloadPermission(requireContext(), document.getId(), reason,
            new FileSecurityManager.DownloadPermissionCallback() {
                @Override
                public void onPermissionGranted() {
                    progressDialog.dismiss();
                    // The granted callback is reported as a request that was sent, with approval
                    // notified later.
                    Toast.makeText(requireContext(), "Permission request sent. You will be notified when approved.", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onPermissionRequired(String message) {
                    progressDialog.dismiss();
                    Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onPermissionDenied(String reason) {
                    progressDialog.dismiss();
                    Toast.makeText(requireContext(), "Permission request failed: " + reason, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onError(String error) {
                    progressDialog.dismiss();
                    Toast.makeText(requireContext(), "Error requesting permission: " + error, Toast.LENGTH_SHORT).show();
                }
            });
    }

    /**
     * Show album options dialog (edit, delete)
     */
    private void showAlbumOptionsDialog(GalleryAlbum album) {
        // Index 0 maps to edit and 1 to delete confirmation, mirroring the page and link option
        // dialogs.
        String[] options = {"Edit", "Delete"};

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(album.getName());
        builder.setItems(options, (dialog, which) -> {
            switch (which) {
                case 0: showEditAlbumDialog(album); break;
                case 1: confirmDeleteAlbum(album); break;
            }
        });
        builder.show();
    }

    /**
     * Show document options dialog
     */
    private void showDocumentOptionsDialog(GroupDocument document) {
        // Options map by index: 0 edit, 1 visibility, 2 download, 3 delete confirmation;
        // reordering the array means reordering the switch.
        String[] options = {"Edit", "Visibility Settings", "Download", "Delete"};

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(document.getTitle());
        builder.setItems(options, (dialog, which) -> {
            switch (which) {
                case 0: showEditDocumentDialog(document); break;
                case 1: showDocumentVisibilityDialog(document); break;
                case 2: downloadDocument(document); break;
                case 3: confirmDeleteDocument(document); break;
            }
        });
        builder.show();
    }

    /**
     * Show edit album dialog
     */
    private void showEditAlbumDialog(GalleryAlbum album) {
        // TODO: Implement edit album dialog
    }

    /**
     * Show edit document dialog
     */
    private void showEditDocumentDialog(GroupDocument document) {
        // TODO: Implement edit document dialog
    }

    /**
     * Show document visibility dialog
     */
    private void showDocumentVisibilityDialog(GroupDocument document) {
        // The dialog works on the document passed in; the result comes back through the listener
        // below.
        DocumentVisibilityDialog dialog = DocumentVisibilityDialog.newInstance(document);
        dialog.setOnVisibilityChangedListener(new DocumentVisibilityDialog.OnVisibilityChangedListener() {
            @Override
            public void onVisibilityChanged(GroupDocument updatedDocument) {
                // Update the document in the list
                for (int i = 0; i < documents.size(); i++) {
                    // Matches by id and replaces only the first entry with that id; if none
                    // matches the list is left unchanged.
                    if (documents.get(i).getId() == updatedDocument.getId()) {
                        documents.set(i, updatedDocument);
                        documentsAdapter.notifyItemChanged(i);
                        break;
                    }
                }
                updateDocumentsVisibility();
            }
        });
        dialog.show(getParentFragmentManager(), "document_visibility");
    }

    /**
     * Confirm delete album
     */
    private void confirmDeleteAlbum(GalleryAlbum album) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        // Confirms before calling deleteAlbum.
        builder.setTitle("Delete Album");
        builder.setMessage("Are you sure you want to delete \"" + album.getName() + "\"?");
        builder.setPositiveButton("Delete", (dialog, which) -> deleteAlbum(album));
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /**
     * Confirm delete document
     */
    private void confirmDeleteDocument(GroupDocument document) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        // Confirms before calling deleteDocument.
        builder.setTitle("Delete Document");
        builder.setMessage("Are you sure you want to delete \"" + document.getTitle() + "\"?");
        builder.setPositiveButton("Delete", (dialog, which) -> deleteDocument(document));
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /**
     * Delete album
     */
    private void deleteAlbum(GalleryAlbum album) {
        // TODO: Implement delete album API call
    }

    /**
     * Delete document
     */
    private void deleteDocument(GroupDocument document) {
        // TODO: Implement delete document API call
    }

    /**
     * Setup Featured Pages carousel
     */
    private void setupFeaturedPages() {
        // Setup listeners
        if (addPageButton != null) {
            // The add button is made visible and wired without any role check.
            addPageButton.setVisibility(View.VISIBLE);
            addPageButton.setOnClickListener(v -> {
                Log.d("GroupPresentation", "Add Page button clicked!");
                openPageEditor(-1);
            });
        }

        if (featuredPrevButton != null) {
            // The carousel buttons step through featuredPages; their enabled state is set by
            // displayFeaturedPage.
            featuredPrevButton.setOnClickListener(v -> showPreviousFeaturedPage());
        }
        if (featuredNextButton != null) {
            featuredNextButton.setOnClickListener(v -> showNextFeaturedPage());
        }
        if (featuredReadMoreButton != null) {
            featuredReadMoreButton.setOnClickListener(v -> openCurrentFeaturedPage());
        }
    }

    /**
     * Load featured pages for the carousel
     */
    private void loadFeaturedPages() {
        // Rebuilt from scratch each time from the current pages list, so it never keeps a page
        // that was removed or unfeatured.
        featuredPages.clear();

        Log.e("GroupPresentation", "***** LOADING FEATURED PAGES FROM " + pages.size() + " TOTAL PAGES *****");
        Log.d("GroupPresentation", "Loading featured pages from " + pages.size() + " total pages");

        // Filter featured pages
        for (GroupPage page : pages) {
            // Null entries in pages are skipped instead of throwing.
            if (page != null) {
                Log.d("GroupPresentation", "Page: " + page.getTitle() + " - Featured: " + page.isFeatured());
                if (page.isFeatured()) {
                    featuredPages.add(page);
                    Log.d("GroupPresentation", "Added featured page: " + page.getTitle());
                }
            }
        }

        Log.e("GroupPresentation", "***** FOUND " + featuredPages.size() + " FEATURED PAGES *****");
        Log.d("GroupPresentation", "Found " + featuredPages.size() + " featured pages");

        if (!featuredPages.isEmpty()) {
            // Any rebuild with featured pages returns the carousel to its first entry, even if
            // another was shown before.
            currentFeaturedIndex = 0;
            displayFeaturedPage(currentFeaturedIndex);
            updateFeaturedPageIndicators();

            // Show featured pages card
            if (featuredPagesCard != null) {
                featuredPagesCard.setVisibility(View.VISIBLE);
                Log.d("GroupPresentation", "Featured pages card made visible");
            }
            if (noFeaturedPageLayout != null) {
                noFeaturedPageLayout.setVisibility(View.GONE);
                Log.d("GroupPresentation", "No featured page placeholder hidden");
            }
        } else {
            // Show only "no featured page" placeholder
            if (featuredPagesCard != null) {
                featuredPagesCard.setVisibility(View.GONE);
                Log.d("GroupPresentation", "Featured pages card hidden - no featured pages");
            }
            if (noFeaturedPageLayout != null) {
                noFeaturedPageLayout.setVisibility(View.VISIBLE);
                Log.d("GroupPresentation", "No featured page placeholder shown");
            }
        }
    }

    /**
     * Display a specific featured page
     */
    private void displayFeaturedPage(int index) {
        // An index outside the list returns without changing any view.
        if (index < 0 || index >= featuredPages.size()) return;

        GroupPage page = featuredPages.get(index);

        if (featuredPageTitle != null) {
            featuredPageTitle.setText(page.getTitle());
        }

        // Set page type
        if (featuredPageType != null) {
            String pageType = page.getPageType();
            if (pageType != null && !pageType.isEmpty()) {
                // Capitalize first letter
                String formattedType = pageType.substring(0, 1).toUpperCase() + pageType.substring(1).toLowerCase();
                // Only the first character is upper-cased and the rest lower-cased, so "NEWS" and
                // "news" both become "News"; a null or empty type shows "Custom".
                featuredPageType.setText(formattedType);
            } else {
                featuredPageType.setText("Custom");
            }
        }

        // Set updated date
        if (featuredPageDate != null) {
            String updatedAt = page.getUpdatedAt();
            if (updatedAt != null && !updatedAt.isEmpty()) {
                try {
                    // Parse and format the date
                    java.text.SimpleDateFormat inputFormat = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault());
                    // The stored value must match yyyy-MM-dd HH:mm:ss exactly; it is shown as
                    // "Updated " plus a MMM d, yyyy form, and a parse failure falls back to
                    // "Recently updated".
                    java.text.SimpleDateFormat outputFormat = new java.text.SimpleDateFormat("MMM d, yyyy", java.util.Locale.getDefault());
                    java.util.Date date = inputFormat.parse(updatedAt);
                    featuredPageDate.setText("Updated " + outputFormat.format(date));
                } catch (Exception e) {
                    // Fallback to simple text
                    featuredPageDate.setText("Recently updated");
                }
            } else {
                featuredPageDate.setText("Recently created");
            }
        }

        // Strip HTML tags for preview
        if (featuredPagePreview != null) {
            String content = page.getContent();
            // HTML is turned into plain text, trimmed, and every run of whitespace collapsed to
            // one space before the length limit is applied.
            if (content != null && !content.isEmpty()) {
                // Remove HTML tags and decode HTML entities
                String plainText = android.text.Html.fromHtml(content, android.text.Html.FROM_HTML_MODE_COMPACT)
                    .toString()
                    .trim()
                    .replaceAll("\\s+", " "); // Replace multiple spaces/newlines with single space

                // Limit preview length
                if (plainText.length() > 200) {
                    // Example: 250 characters are cut to 200; if the last space is at 187 (greater
                    // than 150) the text is cut there and "..." added, giving 190 characters. If
                    // the last space is at 120, all 200 are kept plus "...".
                    plainText = plainText.substring(0, 200);
                    // Cut at the last complete word
                    int lastSpace = plainText.lastIndexOf(' ');
                    if (lastSpace > 150) {
                        plainText = plainText.substring(0, lastSpace);
                    }
                    plainText += "...";
                }
                featuredPagePreview.setText(plainText);
            } else {
                featuredPagePreview.setText("This page doesn't have content yet. Click 'Read More' to view the full page.");
            }
        }

        // Update button states
        if (featuredPrevButton != null) {
            // Example with 3 featured pages: at index 0 previous is disabled and dimmed to 0.3
            // alpha; at index 2 next is disabled; at index 1 both are enabled.
            featuredPrevButton.setEnabled(index > 0);
            featuredPrevButton.setAlpha(index > 0 ? 1.0f : 0.3f);
        }
        if (featuredNextButton != null) {
            featuredNextButton.setEnabled(index < featuredPages.size() - 1);
            featuredNextButton.setAlpha(index < featuredPages.size() - 1 ? 1.0f : 0.3f);
        }
    }

    /**
     * Update featured page indicators dots
     */
    private void updateFeaturedPageIndicators() {
        if (featuredPageIndicators == null) return;

        // All old dots are removed first, so the count always equals featuredPages.size().
        featuredPageIndicators.removeAllViews();

        for (int i = 0; i < featuredPages.size(); i++) {
            View dot = new View(requireContext());
            // The current dot is 10 dp and the others 8 dp, converted with the display density: at
            // density 2.0 that is 20 and 16 pixels.
            int size = (i == currentFeaturedIndex) ? 10 : 8;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                (int)(size * getResources().getDisplayMetrics().density),
                (int)(size * getResources().getDisplayMetrics().density)
            );
            // setMargins takes pixels, so these 4-pixel gaps are not scaled by density like the
            // dot sizes.
            params.setMargins(4, 0, 4, 0);
            dot.setLayoutParams(params);
            dot.setBackgroundResource(R.drawable.circle_background);
            // The current dot is tinted with the primary colour and the others with the secondary
            // text colour.
            dot.setBackgroundTintList(ColorStateList.valueOf(
                i == currentFeaturedIndex ?
                getResources().getColor(R.color.primary_color, null) :
                getResources().getColor(R.color.text_secondary, null)
            ));
            featuredPageIndicators.addView(dot);
        }
    }

    /**
     * Show previous featured page
     */
    private void showPreviousFeaturedPage() {
        if (currentFeaturedIndex > 0) {
            // Bounds are checked before moving, so taps at the first entry change nothing.
            currentFeaturedIndex--;
            displayFeaturedPage(currentFeaturedIndex);
            updateFeaturedPageIndicators();
        }
    }

    /**
     * Show next featured page
     */
    private void showNextFeaturedPage() {
        if (currentFeaturedIndex < featuredPages.size() - 1) {
            // Stops at the last entry; size() - 1 is -1 for an empty list, so no move happens
            // then.
            currentFeaturedIndex++;
            displayFeaturedPage(currentFeaturedIndex);
            updateFeaturedPageIndicators();
        }
    }

    /**
     * Open current featured page for reading
     */
    private void openCurrentFeaturedPage() {
        if (currentFeaturedIndex >= 0 && currentFeaturedIndex < featuredPages.size()) {
            // Opens the viewer for the shown featured page, with can_edit taken from the role
            // known at tap time.
            GroupPage page = featuredPages.get(currentFeaturedIndex);
            Intent intent = new Intent(requireContext(), PageViewerActivity.class);
            intent.putExtra("page_id", page.getId());
            intent.putExtra("group_id", group.getId());
            intent.putExtra("can_edit", group.canManageGroup());
            startActivity(intent);
        }
    }
}
