/*
 * Shows one group's presentation screen: a header, a pager of presentation media, pages and links,
 * photo albums, documents, events, recent photos and top-rated content. onCreate rebuilds a Group
 * from the arguments, and onCreateView binds the views, attaches adapters and listeners, and then
 * starts every loader through loadGroupData. Each loader refills one list field in place and then
 * refreshes that section's adapter and visibility, so the requests can finish in any order.
 * Manager and owner controls follow the role that loadGroupDetails copies in from the user's group
 * list. Child screens report back through onActivityResult, which reruns the matching loader.
 */
package com.telnelor.fragments;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.telnelor.R;
import com.telnelor.activities.EventCreatorActivity;
import com.telnelor.activities.FeaturedContentViewerActivity;
import com.telnelor.activities.FullCalendarActivity;
import com.telnelor.activities.PageViewerActivity;
import com.telnelor.activities.PhotoGalleryActivity;
import com.telnelor.adapters.FeaturedPagesAdapter;
import com.telnelor.adapters.GalleryAlbumsAdapter;
import com.telnelor.adapters.GalleryPhotosAdapter;
import com.telnelor.adapters.GroupDocumentsAdapter;
import com.telnelor.adapters.GroupEventsAdapter;
import com.telnelor.adapters.GroupLinksAdapter;
import com.telnelor.adapters.GroupMembersAdapter;
import com.telnelor.adapters.GroupPagesAdapter;
import com.telnelor.adapters.MediaGalleryAdapter;
import com.telnelor.adapters.RatedContentAdapter;
import com.telnelor.dialogs.DocumentUploadDialog;
import com.telnelor.dialogs.DocumentVisibilityDialog;
import com.telnelor.dialogs.PDFViewerDialog;
import com.telnelor.models.ApiResponse;
import com.telnelor.models.BoardFolder;
import com.telnelor.models.BoardMedia;
import com.telnelor.models.EventNotificationSettings;
import com.telnelor.models.GalleryAlbum;
import com.telnelor.models.GalleryPhoto;
import com.telnelor.models.Group;
import com.telnelor.models.GroupDocument;
import com.telnelor.models.GroupEvent;
import com.telnelor.models.GroupLink;
import com.telnelor.models.GroupPage;
import com.telnelor.models.PhotoGallery;
import com.telnelor.models.PresentationStyle;
import com.telnelor.models.RatedContent;
import com.telnelor.models.User;
import com.telnelor.network.ApiClient;
import com.telnelor.network.ApiService;
import com.telnelor.utils.ImageLoader;
import com.telnelor.utils.MediaUtils;
import com.telnelor.utils.ThemeManager;
import com.telnelor.utils.TokenManager;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The list fields are created once and are not replaced. The loaders clear them and add the new
 * items, then notify the adapter that was given the list. Adapters built over these fields in
 * setupViews therefore stay bound to live data. Only the paginated pages, links and gallery
 * adapters are rebuilt from scratch.
 */
public class GroupPresentationFragment extends Fragment {

    private ImageView groupAvatarImageView;
    private TextView groupNameTextView;
    private TextView groupDescriptionTextView;
    
    // Constants for pagination
    private static final int MAX_ITEMS_COLLAPSED = 10;
    private RecyclerView upcomingEventsRecyclerView;
    private CalendarView miniCalendarView;
    private LinearLayout noEventsTextView;
    private ImageView addEventButton;
    private LinearLayout viewAllEventsButton;
    private CardView calendarSection;
    private EventNotificationSettings eventSettings;
    private ViewPager2 mediaViewPager;
    private LinearLayout membersButton;
    private LinearLayout noMediaTextView;
    private LinearLayout informationManagementLayout;
    private LinearLayout createPageButton;
    private LinearLayout createLinkButton;
    private LinearLayout galleryButton;
    private LinearLayout customizeButton;
    private LinearLayout pagesLinksContainer;
    private CardView pagesSection;
    private CardView linksSection;
    private RecyclerView pagesRecyclerView;
    private RecyclerView linksRecyclerView;
    private RecyclerView galleryRecyclerView;
    private GroupPagesAdapter pagesAdapter;
    private GroupLinksAdapter linksAdapter;
    /**
     * Backs the media pager adapter. It holds only the items from the "Presentation" board folder
     * that pass isPresentationMedia, and it is emptied on every failure path of the two media
     * requests.
     */
    private List<BoardMedia> mediaFiles = new ArrayList<>();
    private MediaGalleryAdapter mediaGalleryAdapter;
    private GroupMembersAdapter groupMembersAdapter;
    private Group group;
    /**
     * Filled by loadGroupMembers and shown by the members bottom sheet. The adapter created there
     * reads this same list.
     */
    private List<User> groupMembers = new ArrayList<>();
    /**
     * The group's full page list, shown first from the preferences cache and then from the server.
     * It is the source for search filtering, show-more pagination and featuredPages.
     */
    private List<GroupPage> pages = new ArrayList<>();
    /**
     * The subset of pages with isFeatured set, in the same order. loadFeaturedPages rebuilds it
     * whenever pages is refilled, and featuredPagesAdapter reads it directly.
     */
    private List<GroupPage> featuredPages = new ArrayList<>();
    private List<GroupLink> links = new ArrayList<>();
    /**
     * Albums converted from the server's PhotoGallery objects by convertPhotoGalleryToAlbum.
     * getDisplayedGallery reads it when no search is active.
     */
    private List<GalleryAlbum> galleryAlbums = new ArrayList<>();
    /**
     * Backs documentsAdapter. It is filled from the background OkHttp answer on the UI thread, and
     * it is also changed by uploads and visibility edits without a reload.
     */
    private List<GroupDocument> documents = new ArrayList<>();
    private List<GroupDocument> surveys = new ArrayList<>();
    /**
     * Backs eventsAdapter and decides whether the calendar card is shown at all.
     * updateEventsVisibility hides the card while this list is empty.
     */
    private List<GroupEvent> groupEvents = new ArrayList<>();
    private GalleryAlbumsAdapter galleryAlbumsAdapter;
    private GroupDocumentsAdapter documentsAdapter;
    private GroupDocumentsAdapter surveysAdapter;
    private GroupEventsAdapter eventsAdapter;
    private ApiService apiService;
    /**
     * Holds the RxJava subscriptions for members and presentation media. onDestroyView clears it,
     * which disposes them, so a result that arrives after the view is gone is dropped. clear,
     * unlike dispose, leaves the container usable for a later view. The Retrofit Call and OkHttp
     * requests are not tracked here, and several of their callbacks check isAdded() or
     * getActivity() instead.
     */
    private final CompositeDisposable viewDisposables = new CompositeDisposable();
    private View gallerySection;
    private RecyclerView recentPhotosRecyclerView;
    private LinearLayout noPhotosLayout;
    private TextView viewFullGalleryButton;
    /**
     * Backs the recent-photos grid. loadRecentPhotos empties it before each request and appends
     * the server's photos on success.
     */
    private List<GalleryPhoto> recentPhotos = new ArrayList<>();
    private GalleryPhotosAdapter recentPhotosAdapter;
    private androidx.cardview.widget.CardView featuredPageCard;
    private TextView featuredPageTitle;
    private RecyclerView featuredPagesRecyclerView;
    private FeaturedPagesAdapter featuredPagesAdapter;
    private View noFeaturedPageLayout;
    private LinearLayout documentsSection;
    private LinearLayout surveysSection;
    private RecyclerView documentsRecyclerView;
    private com.google.android.material.card.MaterialCardView topRatedContentCard;
    private RecyclerView topRatedContentRecyclerView;
    private LinearLayout noRatedContentLayout;
    private TextView viewAllRatedContentButton;
    /**
     * Mirrors the last list passed to updateTopRatedContent. openRatedContentViewer looks up the
     * clicked item's index here.
     */
    private List<RatedContent> topRatedContent = new ArrayList<>();
    private RecyclerView surveysRecyclerView;
    
    // Create and Customize cards
    private View createPageCard;
    private View addLinkCard;
    private View customizeCard;
    
    // Gallery management
    private ImageView galleryAddButton;
    private View documentsAddButton;
    private View galleryEmptyState;
    private View linksEmptyState;
    private View pagesEmptyState;
    
    // Show More functionality
    private MaterialButton showMorePagesButton;
    private MaterialButton showMoreLinksButton; 
    private MaterialButton showMoreGalleryButton;
    /**
     * Show-more toggles. While false, a section is capped at MAX_ITEMS_COLLAPSED items.
     * performSearch leaves them alone, so a section expanded before a search stays expanded while
     * filtering.
     */
    private boolean pagesExpanded = false;
    private boolean linksExpanded = false;
    private boolean galleryExpanded = false;
    
    // Search filtered lists
    private List<GroupPage> filteredPages = new ArrayList<>();
    /**
     * Filled only while currentSearchQuery is non-empty. The getDisplayed* methods and
     * updateExpandButtons read these lists in that case, and the full lists otherwise.
     */
    private List<GroupLink> filteredLinks = new ArrayList<>();
    private List<GalleryAlbum> filteredGallery = new ArrayList<>();
    /**
     * Stored lower-cased and trimmed by performSearch. The empty string means that no search is
     * active.
     */
    private String currentSearchQuery = "";
    
    // Presentation styling
    private PresentationStyle currentStyle;

    /**
     * Only the id, name, avatar and description travel in the bundle. The role, owner and settings
     * are absent until loadGroupDetails copies them in, so canManageGroup and isOwner first answer
     * for a Group that has no role set.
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
        // The Group is rebuilt from the arguments on every creation, including after the system
        // recreates the fragment. Server-side fields such as the role are lost then and reloaded
        // when onCreateView calls loadGroupData again.
        super.onCreate(savedInstanceState);
        // Without arguments, group stays null. loadGroupData then returns at once, and most
        // sections keep the hidden or empty state that initializeViews gave them.
        if (getArguments() != null) {
            int groupId = getArguments().getInt("group_id");
            String groupName = getArguments().getString("group_name");
            String groupAvatar = getArguments().getString("group_avatar");
            String groupDescription = getArguments().getString("group_description");
            
            group = new Group();
            group.setId(groupId);
            group.setName(groupName);
            group.setAvatar(groupAvatar);
            group.setDescription(groupDescription);
        }
        
        // requireContext is valid here because onCreate runs after the fragment is attached. The
        // same ApiService is reused by most requests. Several gallery and event methods ask
        // ApiClient for its service again.
        apiService = ApiClient.getInstance(requireContext()).getApiService();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
        // The order matters. initializeViews binds every view field, and setupViews attaches
        // adapters and listeners to them. Only then does loadGroupData start requests whose
        // callbacks write into those fields.
        View view = inflater.inflate(R.layout.fragment_group_presentation, container, false);
        
        initializeViews(view);
        // setupViews runs before onCreateView returns, so getView() is still null inside it.
        // setupSectionClickListeners handles this by posting a retry. The style methods that use
        // getView() run only from later network callbacks.
        setupViews(view);
        // Loads everything except events, which setupCalendar already requested during setupViews.
        loadGroupData();
        
        return view;
    }

    @Override
    public void onResume() {
        // This pairs with onPause, so the activity holds this group as the board's current group
        // only while this fragment is resumed.
        super.onResume();
        // Update the currently open group in MainActivity when fragment resumes
        if (getActivity() instanceof com.telnelor.activities.MainActivity) {
            ((com.telnelor.activities.MainActivity) getActivity()).setCurrentGroupForBoard(group);
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Clear the current group when fragment is paused
        if (getActivity() instanceof com.telnelor.activities.MainActivity) {
            ((com.telnelor.activities.MainActivity) getActivity()).clearCurrentGroupForBoard();
        }
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the Rx subscriptions stop here. Enqueued Retrofit and OkHttp calls still complete
        // and run their callbacks afterwards.
        viewDisposables.clear();
    }
    
    /**
     * Each findViewById returns null when the inflated layout lacks that id. Most later code
     * checks the fields for null before using them.
     */
    private void initializeViews(View view) {
        // Set up back button
        ImageButton backButton = view.findViewById(R.id.backButton);
        if (backButton != null) {
            backButton.setOnClickListener(v -> {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            });
        }
        
        // From here on, the fields are bound in order. The hide calls that follow act only on
        // views already bound at that point.
        groupAvatarImageView = view.findViewById(R.id.groupAvatarImageView);
        groupNameTextView = view.findViewById(R.id.groupNameTextView);
        groupDescriptionTextView = view.findViewById(R.id.groupDescriptionTextView);
        mediaViewPager = view.findViewById(R.id.mediaViewPager);
        membersButton = view.findViewById(R.id.membersButton);
        noMediaTextView = view.findViewById(R.id.noMediaTextView);
        informationManagementLayout = view.findViewById(R.id.informationManagementLayout);
        
        createPageButton = view.findViewById(R.id.createPageButton);
        createLinkButton = view.findViewById(R.id.createLinkButton);
        galleryButton = view.findViewById(R.id.galleryButton);
        customizeButton = view.findViewById(R.id.customizeButton);
        pagesLinksContainer = view.findViewById(R.id.pagesLinksContainer);
        pagesSection = view.findViewById(R.id.pagesSection);
        linksSection = view.findViewById(R.id.linksSection);
        pagesRecyclerView = view.findViewById(R.id.pagesRecyclerView);
        linksRecyclerView = view.findViewById(R.id.linksRecyclerView);
        
        // Start hidden - will be shown once content loads
        if (pagesSection != null) pagesSection.setVisibility(View.GONE);
        if (linksSection != null) linksSection.setVisibility(View.GONE);
        if (gallerySection != null) gallerySection.setVisibility(View.GONE);
        
        gallerySection = view.findViewById(R.id.gallerySection);
        documentsSection = view.findViewById(R.id.documentsSection);
        
        // Start hidden - will be shown by loadGalleryAlbums() and loadGroupDocuments()
        if (gallerySection != null) gallerySection.setVisibility(View.GONE);
        if (documentsSection != null) documentsSection.setVisibility(View.GONE);
        
        surveysSection = view.findViewById(R.id.surveysSection);
        galleryRecyclerView = view.findViewById(R.id.galleryRecyclerView);
        documentsRecyclerView = view.findViewById(R.id.documentsRecyclerView);
        surveysRecyclerView = view.findViewById(R.id.surveysRecyclerView);
        
        // Start hidden - will be shown by loadSurveysSection()
        if (surveysSection != null) surveysSection.setVisibility(View.GONE);
        
        // Calendar tab views
        calendarSection = view.findViewById(R.id.calendarSection);
        miniCalendarView = view.findViewById(R.id.miniCalendarView);
        upcomingEventsRecyclerView = view.findViewById(R.id.upcomingEventsRecyclerView);
        noEventsTextView = view.findViewById(R.id.noEventsTextView);
        addEventButton = view.findViewById(R.id.addEventButton);
        viewAllEventsButton = view.findViewById(R.id.viewAllEventsButton);
        
        // Recent photos views
        recentPhotosRecyclerView = view.findViewById(R.id.recentPhotosRecyclerView);
        noPhotosLayout = view.findViewById(R.id.noPhotosLayout);
        viewFullGalleryButton = view.findViewById(R.id.viewFullGalleryButton);
        
        // Top rated content views
        topRatedContentCard = view.findViewById(R.id.topRatedContentCard);
        topRatedContentRecyclerView = view.findViewById(R.id.topRatedContentRecyclerView);
        noRatedContentLayout = view.findViewById(R.id.noRatedContentLayout);
        viewAllRatedContentButton = view.findViewById(R.id.viewAllRatedContentButton);
        
        // Featured page views
        featuredPageCard = view.findViewById(R.id.featuredPageCard);
        featuredPageTitle = view.findViewById(R.id.featuredPageTitle);
        featuredPagesRecyclerView = view.findViewById(R.id.featuredPagesRecyclerView);
        noFeaturedPageLayout = view.findViewById(R.id.noFeaturedPageLayout);
        
        // The featured adapter is created once, over the featuredPages field itself.
        // loadFeaturedPages clears and refills that list before calling notifyDataSetChanged, so
        // the adapter is never replaced.
        if (featuredPagesRecyclerView != null) {
            featuredPagesRecyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
            featuredPagesAdapter = new FeaturedPagesAdapter(requireContext(), featuredPages);
            featuredPagesRecyclerView.setAdapter(featuredPagesAdapter);
            
            // Set up click listener
            featuredPagesAdapter.setOnPageClickListener(new FeaturedPagesAdapter.OnPageClickListener() {
                @Override
                public void onPageClick(GroupPage page, int position) {
                    // Featured and regular page taps both go through openPageViewer, which sends
                    // can_edit from the role at tap time.
                    openPageViewer(page.getId());
                }
            });
        }
        
        // Start hidden - will be shown by updateEventsVisibility() when events exist
        if (calendarSection != null) calendarSection.setVisibility(View.GONE);
        
        // New UI views
        createPageCard = view.findViewById(R.id.createPageCard);
        addLinkCard = view.findViewById(R.id.addLinkCard);
        customizeCard = view.findViewById(R.id.customizeCard);
        galleryAddButton = view.findViewById(R.id.galleryAddButton);
        documentsAddButton = view.findViewById(R.id.documentsAddButton);
        galleryEmptyState = view.findViewById(R.id.galleryEmptyState);
        linksEmptyState = view.findViewById(R.id.linksEmptyState);
        pagesEmptyState = view.findViewById(R.id.pagesEmptyState);
        
        // Show More buttons
        showMorePagesButton = view.findViewById(R.id.showMorePagesButton);
        showMoreLinksButton = view.findViewById(R.id.showMoreLinksButton);
        showMoreGalleryButton = view.findViewById(R.id.showMoreGalleryButton);
    }
    
    /**
     * Attaches the media adapter and the card and show-more listeners. It then runs the setup
     * helpers in order: information icons with the pages and links adapters, then the gallery and
     * documents adapters, then the calendar. setupCalendar already fires the events request, so
     * that load starts here rather than in loadGroupData.
     */
    private void setupViews(View view) {
        // Apply theme
        ThemeManager.applyThemeToView(requireContext(), view);
        
        if (mediaViewPager != null) {
            mediaGalleryAdapter = new MediaGalleryAdapter(requireContext(), mediaFiles);
            mediaGalleryAdapter.setOnMediaClickListener(new MediaGalleryAdapter.OnMediaClickListener() {
                @Override
                public void onMediaClick(BoardMedia media, int position) {
                    // The call is qualified with the outer class because inside this anonymous
                    // listener a plain onMediaClick(media, position) would call the listener's own
                    // method again.
                    GroupPresentationFragment.this.onMediaClick(media, position);
                }
                
                @Override
                public void onMediaLongClick(BoardMedia media, int position) {
                }
            });
            mediaViewPager.setAdapter(mediaGalleryAdapter);
        }
        
        if (membersButton != null) {
            // The sheet shows whatever groupMembers holds when it opens. It may still be empty if
            // the members request has not answered yet.
            membersButton.setOnClickListener(v -> showMembersBottomSheet());
        }
        
        // Set up new button listeners
        if (createPageCard != null) {
            createPageCard.setOnClickListener(v -> {
                android.util.Log.d("GroupPresentation", "Create Page card clicked!");
                // -1 stands for a new page. openPageEditor leaves out the page_id extra for it,
                // and the editor's result comes back under request code 1001.
                openPageEditor(-1); // Create new page
            });
        }
        
        if (addLinkCard != null) {
            addLinkCard.setOnClickListener(v -> {
                android.util.Log.d("GroupPresentation", "Add Link card clicked!");
                showCreateLinkDialog();
            });
        }
        
        // At startup the customize card follows canManageGroup. updateUIVisibility later switches
        // it to isOwner when loadGroupDetails answers, so a manager who is not the owner sees the
        // card briefly and then loses it.
        if (customizeCard != null) {
            customizeCard.setOnClickListener(v -> {
                android.util.Log.d("GroupPresentation", "Customize card clicked!");
                openPresentationCustomization();
            });
            // Show customize card only for group managers
            if (group != null && group.canManageGroup()) {
                customizeCard.setVisibility(View.VISIBLE);
            } else {
                customizeCard.setVisibility(View.GONE);
            }
        }
        
        // Show More buttons
        if (showMorePagesButton != null) {
            showMorePagesButton.setOnClickListener(v -> {
                // Each toggle flips one flag, but updateDisplayedContent rebuilds all three
                // paginated adapters and relabels every show-more button.
                pagesExpanded = !pagesExpanded;
                updateDisplayedContent();
            });
        }
        
        if (showMoreLinksButton != null) {
            showMoreLinksButton.setOnClickListener(v -> {
                linksExpanded = !linksExpanded;
                updateDisplayedContent();
            });
        }
        
        if (showMoreGalleryButton != null) {
            showMoreGalleryButton.setOnClickListener(v -> {
                galleryExpanded = !galleryExpanded;
                updateDisplayedContent();
            });
        }
        
        // Setup scrollable information icons and management
        setupInformationManagement(view);
        
        // Setup group homepage content
        setupGroupHomepage();
        
        // Setup calendar section
        setupCalendar();
        
        // Display group info if already set
        if (group != null) {
            // The header uses the argument values at once, before any request. group is non-null
            // here whenever arguments were present.
            displayGroupInfo();
        }
    }
    
    /**
     * Starts eight independent loads back to back (details, members, media, pages, links, style,
     * albums and documents), and loadGalleryAlbums adds the recent-photo and top-rated loads. They
     * run in parallel and finish in any order, so each callback updates only its own section. A
     * null group stops all of them.
     */
    private void loadGroupData() {
        if (group == null) return;
        
        loadGroupDetails();
        loadGroupMembers();
        loadGroupMedia();
        loadGroupPages();
        loadGroupLinks();
        loadPresentationStyle();
        
        // Load additional sections
        loadGalleryAlbums();
        loadGroupDocuments();
        loadSurveysSection();
    }
    
    /**
     * The user's role is not part of the arguments. It is found by fetching every group the user
     * belongs to and picking the entry with this group's id. The role and settings from that entry
     * are copied into the local group, and then the role-based controls are recomputed.
     */
    private void loadGroupDetails() {
        String token = TokenManager.getToken(requireContext());
        // Without a token or a group, nothing is requested, and the controls keep the visibility
        // that setupViews gave them.
        if (token == null || group == null) return;
        
        android.util.Log.d("GroupPresentation", "Loading full group details for group ID: " + group.getId());
        
        // Load the full group with user context (including role)
        apiService.getMyGroups("Bearer " + token).enqueue(new Callback<ApiResponse<List<Group>>>() {
            @Override
            public void onResponse(Call<ApiResponse<List<Group>>> call, Response<ApiResponse<List<Group>>> response) {
                try {
                    if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                        List<Group> myGroups = response.body().getData();
                        Group fullGroup = null;
                        
                        // Find our group in the user's groups list (null-safe)
                        for (Group g : myGroups) {
                            // The list may contain null entries, and they are skipped. Matching is
                            // by id alone, and the first match wins.
                            if (g != null && g.getId() == group.getId()) {
                                fullGroup = g;
                                break;
                            }
                        }
                        
                        // A null role from the server does not overwrite the local one. The owner
                        // id, the public and approval flags, and the board and file-management
                        // switches are copied unconditionally.
                        if (fullGroup != null) {
                            android.util.Log.d("GroupPresentation", "Loaded group details - User role: " + fullGroup.getUserRole());
                            android.util.Log.d("GroupPresentation", "Can manage group: " + fullGroup.canManageGroup());
                            
                            // Update our group with the full details including user role
                            if (fullGroup.getUserRole() != null) {
                                group.setUserRole(fullGroup.getUserRole());
                            }
                            
                            // Update other essential fields
                            group.setOwnerId(fullGroup.getOwnerId());
                            group.setPublic(fullGroup.isPublic());
                            group.setRequiresApproval(fullGroup.requiresApproval());
                            group.setBoardEnabled(fullGroup.isBoardEnabled());
                            group.setFileManagementEnabled(fullGroup.isFileManagementEnabled());
                            
                            // Update UI based on new permissions
                            updateUIVisibility();
                        } else {
                            android.util.Log.w("GroupPresentation", "Group not found in user's groups list - user may not be a member");
                            // Still update UI (will show as view-only)
                            updateUIVisibility();
                        }
                    } else {
                        android.util.Log.e("GroupPresentation", "Failed to load user groups: " + 
                            (response.body() != null ? response.message() : "null response"));
                    }
                } catch (Exception e) {
                    // An exception anywhere in the handling is logged and swallowed, so the
                    // controls keep whatever visibility they had before this response.
                    android.util.Log.e("GroupPresentation", "Exception while processing group details response", e);
                }
            }
            
            @Override
            public void onFailure(Call<ApiResponse<List<Group>>> call, Throwable t) {
                android.util.Log.e("GroupPresentation", "Error loading user groups", t);
            }
        });
    }
    
    private void updateUIVisibility() {
        if (group == null) return;
        
        // Create, add-link, gallery-add and document upload controls follow canManageGroup, while
        // both customize controls follow isOwner. A manager who is not the owner sees the first
        // group but not the second.
        boolean canManage = group.canManageGroup();
        android.util.Log.d("GroupPresentation", "updateUIVisibility() - canManage: " + canManage + ", userRole: " + group.getUserRole());
        
        // Show/hide admin-only buttons
        if (createPageCard != null) {
            createPageCard.setVisibility(canManage ? View.VISIBLE : View.GONE);
            android.util.Log.d("GroupPresentation", "createPageCard visibility: " + (canManage ? "VISIBLE" : "GONE"));
        }
        
        if (addLinkCard != null) {
            addLinkCard.setVisibility(canManage ? View.VISIBLE : View.GONE);
            android.util.Log.d("GroupPresentation", "addLinkCard visibility: " + (canManage ? "VISIBLE" : "GONE"));
        }
        
        // Customize card is ONLY visible to owners (not admins)
        boolean isOwner = group.isOwner();
        if (customizeCard != null) {
            customizeCard.setVisibility(isOwner ? View.VISIBLE : View.GONE);
            android.util.Log.d("GroupPresentation", "customizeCard visibility: " + (isOwner ? "VISIBLE (owner)" : "GONE (not owner)"));
        }
        
        if (galleryAddButton != null) {
            galleryAddButton.setVisibility(canManage ? View.VISIBLE : View.GONE);
            android.util.Log.d("GroupPresentation", "galleryAddButton visibility: " + (canManage ? "VISIBLE" : "GONE"));
        }
        
        if (documentsAddButton != null) {
            documentsAddButton.setVisibility(canManage ? View.VISIBLE : View.GONE);
        }
        
        // Customize button is also only visible to owners
        if (customizeButton != null) {
            customizeButton.setVisibility(isOwner ? View.VISIBLE : View.GONE);
            android.util.Log.d("GroupPresentation", "customizeButton visibility: " + (isOwner ? "VISIBLE (owner)" : "GONE (not owner)"));
        }
        
        // The add event button follows canManageGroup too, and events may have arrived first
        updateEventsVisibility();
    }
    
    // Get paginated lists (limited to MAX_ITEMS_COLLAPSED unless expanded)
    private List<GroupPage> getDisplayedPages() {
        // Uses the full list when no search is active and the filtered list otherwise, then caps
        // it unless expanded. With 14 pages, no search and pagesExpanded false, items 0 to 9 are
        // returned, and updateExpandButtons labels the button "Show More Pages (4+)". subList
        // returns a view backed by the source list, so a later refill of pages or filteredPages
        // changes what that view holds.
        List<GroupPage> sourcePages = currentSearchQuery.isEmpty() ? pages : filteredPages;
        if (pagesExpanded || sourcePages.size() <= MAX_ITEMS_COLLAPSED) {
            return sourcePages;
        }
        // This line is reached only when the size exceeds the cap, so the min always picks
        // MAX_ITEMS_COLLAPSED.
        return sourcePages.subList(0, Math.min(MAX_ITEMS_COLLAPSED, sourcePages.size()));
    }
    
    private List<GroupLink> getDisplayedLinks() {
        // Same rule as pages: the filtered list while searching, and the first MAX_ITEMS_COLLAPSED
        // items while collapsed. It also returns a subList view rather than a copy.
        List<GroupLink> sourceLinks = currentSearchQuery.isEmpty() ? links : filteredLinks;
        if (linksExpanded || sourceLinks.size() <= MAX_ITEMS_COLLAPSED) {
            return sourceLinks;
        }
        return sourceLinks.subList(0, Math.min(MAX_ITEMS_COLLAPSED, sourceLinks.size()));
    }
    
    private List<GalleryAlbum> getDisplayedGallery() {
        // Same source and cap rule as pages and links.
        List<GalleryAlbum> sourceGallery = currentSearchQuery.isEmpty() ? galleryAlbums : filteredGallery;
        if (galleryExpanded || sourceGallery.size() <= MAX_ITEMS_COLLAPSED) {
            return sourceGallery;
        }
        // Unlike pages and links, the gallery result is copied into a new ArrayList, so the album
        // adapter keeps its own snapshot of the first ten albums even when galleryAlbums is
        // refilled later.
        return new ArrayList<>(sourceGallery.subList(0, Math.min(MAX_ITEMS_COLLAPSED, sourceGallery.size())));
    }
    
    // Perform search across all content types
    public void performSearch(String query) {
        // Case-insensitive substring search. Pages match on title or content, links on title or
        // URL, and albums on name or description. Both sides are lower-cased with the default
        // locale. query must not be null.
        android.util.Log.d("GroupPresentation", "performSearch called with query: " + query);
        // For the input " Budget " the stored query is "budget", so a page titled "Q3 Budget" or a
        // link whose URL contains "budget" matches. A blank query trims to empty and clears the
        // search.
        currentSearchQuery = query.toLowerCase().trim();
        
        if (currentSearchQuery.isEmpty()) {
            // Clear search - reset filtered lists
            filteredPages.clear();
            filteredLinks.clear();
            filteredGallery.clear();
        } else {
            // Filter Pages - search in title AND content
            filteredPages.clear();
            android.util.Log.d("GroupPresentation", "Filtering " + pages.size() + " pages for query: " + currentSearchQuery);
            for (GroupPage page : pages) {
                android.util.Log.d("GroupPresentation", "Checking page: " + page.getTitle() + " (content preview: " + (page.getContent() != null ? page.getContent().substring(0, Math.min(50, page.getContent().length())) + "..." : "null") + ")");
                // Page titles must be non-null, because the title is lower-cased without a check.
                // Content may be null and then simply fails to match.
                boolean matchesTitle = page.getTitle().toLowerCase().contains(currentSearchQuery);
                boolean matchesContent = page.getContent() != null && page.getContent().toLowerCase().contains(currentSearchQuery);
                
                if (matchesTitle || matchesContent) {
                    android.util.Log.d("GroupPresentation", "Page MATCHES: " + page.getTitle());
                    filteredPages.add(page);
                }
            }
            
            // Filter Links
            filteredLinks.clear();
            android.util.Log.d("GroupPresentation", "Filtering " + links.size() + " links for query: " + currentSearchQuery);
            for (GroupLink link : links) {
                android.util.Log.d("GroupPresentation", "Checking link: " + link.getTitle() + " (URL: " + link.getUrl() + ")");
                // Link titles and URLs are both dereferenced, so each link needs both.
                if (link.getTitle().toLowerCase().contains(currentSearchQuery) || 
                    link.getUrl().toLowerCase().contains(currentSearchQuery)) {
                    android.util.Log.d("GroupPresentation", "Link MATCHES: " + link.getTitle());
                    filteredLinks.add(link);
                }
            }
            
            // Filter Gallery  
            filteredGallery.clear();
            android.util.Log.d("GroupPresentation", "Filtering " + galleryAlbums.size() + " gallery albums for query: " + currentSearchQuery);
            for (GalleryAlbum gallery : galleryAlbums) {
                android.util.Log.d("GroupPresentation", "Checking gallery: " + gallery.getName() + " (description: " + gallery.getDescription() + ")");
                // Album names must be non-null. A null description only fails that half of the
                // test.
                if (gallery.getName().toLowerCase().contains(currentSearchQuery) ||
                    (gallery.getDescription() != null && gallery.getDescription().toLowerCase().contains(currentSearchQuery))) {
                    android.util.Log.d("GroupPresentation", "Gallery MATCHES: " + gallery.getName());
                    filteredGallery.add(gallery);
                }
            }
        }
        
        // Only the adapters and the show-more buttons are refreshed. The section cards keep the
        // visibility the loaders last gave them, whatever the filter leaves.
        updateDisplayedContent();
    }
    
    // Update UI with paginated content
    private void updateDisplayedContent() {
        // Update adapters with paginated lists
        if (pagesAdapter != null) {
            // The null check skips rebuilding until setupInformationManagement has made a first
            // adapter. setupPagesAdapter then builds the adapter again with its click listener and
            // attaches it, and that listener-bearing instance is the one the list shows.
            pagesAdapter = new GroupPagesAdapter(requireContext(), getDisplayedPages());
            setupPagesAdapter();
            pagesRecyclerView.setAdapter(pagesAdapter);
        }
        
        if (linksAdapter != null) {
            linksAdapter = new GroupLinksAdapter(requireContext(), getDisplayedLinks());
            setupLinksAdapter();
            linksRecyclerView.setAdapter(linksAdapter);
        }
        
        // The gallery is rebuilt whenever its RecyclerView exists, without checking for an
        // existing adapter, through setupGalleryAdapter.
        if (galleryRecyclerView != null) {
            setupGalleryAdapter();
        }
        
        updateExpandButtons();
    }
    
    // Update Show More button text and visibility
    private void updateExpandButtons() {
        // Each button is shown only when its source list has more than MAX_ITEMS_COLLAPSED items,
        // and the count in the label is the hidden remainder. With 23 links, no search and links
        // collapsed, the label is "Show More Links (13+)". Expanded, it reads "Show Less Links"
        // with the ic_expand_less icon. The source lists follow the same search rule as the
        // getDisplayed* methods.
        List<GroupPage> sourcePages = currentSearchQuery.isEmpty() ? pages : filteredPages;
        if (showMorePagesButton != null) {
            if (sourcePages.size() > MAX_ITEMS_COLLAPSED) {
                showMorePagesButton.setVisibility(View.VISIBLE);
                showMorePagesButton.setText(pagesExpanded ? 
                    "Show Less Pages" : 
                    "Show More Pages (" + (sourcePages.size() - MAX_ITEMS_COLLAPSED) + "+)");
                // The four arguments are the start, top, end and bottom drawables, and 0 means
                // none. Only the trailing icon is set, and it swaps between expand and collapse.
                showMorePagesButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 
                    pagesExpanded ? R.drawable.ic_expand_less : R.drawable.ic_expand, 0);
            } else {
                showMorePagesButton.setVisibility(View.GONE);
            }
        }
        
        List<GroupLink> sourceLinks = currentSearchQuery.isEmpty() ? links : filteredLinks;
        if (showMoreLinksButton != null) {
            if (sourceLinks.size() > MAX_ITEMS_COLLAPSED) {
                showMoreLinksButton.setVisibility(View.VISIBLE);
                showMoreLinksButton.setText(linksExpanded ? 
                    "Show Less Links" : 
                    "Show More Links (" + (sourceLinks.size() - MAX_ITEMS_COLLAPSED) + "+)");
                showMoreLinksButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 
                    linksExpanded ? R.drawable.ic_expand_less : R.drawable.ic_expand, 0);
            } else {
                showMoreLinksButton.setVisibility(View.GONE);
            }
        }
        
        List<GalleryAlbum> sourceGallery = currentSearchQuery.isEmpty() ? galleryAlbums : filteredGallery;
        if (showMoreGalleryButton != null) {
            if (sourceGallery.size() > MAX_ITEMS_COLLAPSED) {
                showMoreGalleryButton.setVisibility(View.VISIBLE);
                showMoreGalleryButton.setText(galleryExpanded ? 
                    "Show Less Albums" : 
                    "Show More Albums (" + (sourceGallery.size() - MAX_ITEMS_COLLAPSED) + "+)");
                showMoreGalleryButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 
                    galleryExpanded ? R.drawable.ic_expand_less : R.drawable.ic_expand, 0);
            } else {
                showMoreGalleryButton.setVisibility(View.GONE);
            }
        }
        
        // Log for debugging
        android.util.Log.d("GroupPresentation", "Pages: showing " + getDisplayedPages().size() + " of " + sourcePages.size());
        android.util.Log.d("GroupPresentation", "Links: showing " + getDisplayedLinks().size() + " of " + sourceLinks.size());
        android.util.Log.d("GroupPresentation", "Gallery: showing " + getDisplayedGallery().size() + " of " + sourceGallery.size());
    }
    
    /**
     * Requires a non-null group, which the only caller checks. groupDescriptionTextView is used
     * without a null check, unlike the name view, so the layout must contain it.
     */
    private void displayGroupInfo() {
        android.util.Log.d("GroupPresentation", "displayGroupInfo called for group: " + 
            (group != null ? group.getName() : "null"));
            
        if (groupNameTextView != null) {
            groupNameTextView.setText(group.getName());
        }
        
        // Handle description - always show, even if empty
        String description = group.getDescription();
        if (description != null && !description.isEmpty()) {
            groupDescriptionTextView.setText(description);
            groupDescriptionTextView.setVisibility(View.VISIBLE);
        } else {
            // Show a default description for professional presentation
            groupDescriptionTextView.setText("Professional group presentation and collaboration space");
            groupDescriptionTextView.setVisibility(View.VISIBLE);
        }
        
        // Display avatar using ImageLoader
        android.util.Log.d("GroupPresentation", "=== AVATAR LOADING DEBUG ===");
        android.util.Log.d("GroupPresentation", "Group name: " + group.getName());
        android.util.Log.d("GroupPresentation", "Group ID: " + group.getId());
        android.util.Log.d("GroupPresentation", "Avatar path: " + group.getAvatar());
        android.util.Log.d("GroupPresentation", "Avatar is null? " + (group.getAvatar() == null));
        android.util.Log.d("GroupPresentation", "Avatar is empty? " + (group.getAvatar() != null && group.getAvatar().isEmpty()));
        android.util.Log.d("GroupPresentation", "groupAvatarImageView is null? " + (groupAvatarImageView == null));
        
        // Only an exception thrown by the ImageLoader call itself reaches the catch, which falls
        // back to the ic_group icon. A missing or empty avatar path goes straight to that icon.
        if (groupAvatarImageView != null) {
            if (group.getAvatar() != null && !group.getAvatar().isEmpty()) {
                try {
                    android.util.Log.d("GroupPresentation", "Calling ImageLoader.loadGroupAvatar with: " + group.getAvatar());
                    ImageLoader.loadGroupAvatar(requireContext(), group.getAvatar(), groupAvatarImageView);
                } catch (Exception e) {
                    android.util.Log.e("GroupPresentation", "Error loading avatar: " + e.getMessage());
                    groupAvatarImageView.setImageResource(R.drawable.ic_group);
                }
            } else {
                android.util.Log.d("GroupPresentation", "No avatar path, showing default ic_group");
                groupAvatarImageView.setImageResource(R.drawable.ic_group);
            }
        }
        
        updateMemberCount();
    }
    
    /**
     * Runs on the io scheduler and delivers on the main thread. The subscription joins
     * viewDisposables, so a response after onDestroyView is dropped. A failed or empty response
     * leaves the previous members in place. group is dereferenced without a check because
     * loadGroupData has already checked it.
     */
    private void loadGroupMembers() {
        String token = TokenManager.getToken(requireContext());
        if (token == null) return;
        
        viewDisposables.add(
            apiService.getGroupMembers("Bearer " + token, group.getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    response -> {
                        // groupMembers is refilled in place: the members sheet's adapter holds it.
                        if (response.isSuccess() && response.getData() != null) {
                            groupMembers.clear();
                            groupMembers.addAll(response.getData());
                            updateMemberCount();
                        }
                    },
                    error -> android.util.Log.e("GroupPresentation", "Error loading members", error)
                )
        );
    }
    
    private void loadGroupMedia() {
        // Media loads in two steps: find the board folder named exactly "Presentation", then list
        // that folder. A missing folder, missing data or an error all end in the empty state. It
        // runs from loadGroupData and again from onActivityResult for request 1002.
        String token = TokenManager.getToken(requireContext());
        // These two Rx requests take no bearer token argument, unlike most of the others here, and
        // both are tied to viewDisposables.
        if (token == null || group == null) return;
        
        // First get the Presentation folder for this group
        viewDisposables.add(
            apiService.getBoardFolders(group.getId(), null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    response -> {
                        // A response with no folder data is handled like a missing "Presentation"
                        // folder: the pager is emptied and the placeholder is shown.
                        if (response.isSuccess() && response.getData() != null) {
                            BoardFolder presentationFolder = null;
                            
                            // Look for "Presentation" folder
                            for (BoardFolder folder : response.getData()) {
                                // The match is exact and case-sensitive, so a folder named
                                // "presentation" or "Presentation " is not found. When several
                                // folders share the name, the first one in the response wins.
                                if ("Presentation".equals(folder.getFolderName())) {
                                    presentationFolder = folder;
                                    break;
                                }
                            }
                            
                            // The second request is added to viewDisposables as well, so both
                            // steps stop together when the view is destroyed.
                            if (presentationFolder != null) {
                                // Load media from Presentation folder
                                loadMediaFromPresentationFolder(presentationFolder.getId(), token);
                            } else {
                                // No Presentation folder found - show empty state
                                mediaFiles.clear();
                                updateMediaDisplay();
                                android.util.Log.d("GroupPresentation", "No Presentation folder found for group " + group.getId());
                            }
                        } else {
                            // No folders - show empty state
                            mediaFiles.clear();
                            updateMediaDisplay();
                            android.util.Log.d("GroupPresentation", "No folders found for group " + group.getId());
                        }
                    },
                    error -> {
                        android.util.Log.e("GroupPresentation", "Error loading folders", error);
                        mediaFiles.clear();
                        updateMediaDisplay();
                    }
                )
        );
    }
    
    /**
     * Replaces mediaFiles with the folder's items that pass isPresentationMedia. For a folder of 5
     * files where 2 have the type "video", the pager shows 3. A non-success response, null data or
     * an error each leave the pager empty.
     */
    private void loadMediaFromPresentationFolder(int folderId, String token) {
        viewDisposables.add(
            apiService.getBoardMediaWithFolder(group.getId(), folderId, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    response -> {
                        if (response.isSuccess() && response.getData() != null) {
                            mediaFiles.clear();
                            // Keep only presentation-type media
                            for (BoardMedia media : response.getData()) {
                                if (isPresentationMedia(media)) {
                                    mediaFiles.add(media);
                                }
                            }
                            updateMediaDisplay();
                            android.util.Log.d("GroupPresentation", "Loaded " + mediaFiles.size() + " presentation media files from Presentation folder");
                        } else {
                            // No media in folder - show empty state
                            mediaFiles.clear();
                            updateMediaDisplay();
                            android.util.Log.d("GroupPresentation", "No media found in Presentation folder");
                        }
                    },
                    error -> {
                        android.util.Log.e("GroupPresentation", "Error loading media from Presentation folder", error);
                        mediaFiles.clear();
                        updateMediaDisplay();
                    }
                )
        );
    }
    
    /**
     * A case-insensitive whitelist of type labels. It accepts both generic kinds such as "image"
     * or "document" and extensions such as "png" or "pdf". A null type is excluded, and so are
     * "webp" and "bmp", although isImageType accepts them.
     */
    private boolean isPresentationMedia(BoardMedia media) {
        if (media.getFileType() == null) return false;
        
        String fileType = media.getFileType().toLowerCase();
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
    
    /**
     * The placeholder and the pager are mutually exclusive. The adapter is notified only in the
     * non-empty branch, because in the empty branch the pager is hidden instead.
     */
    private void updateMediaDisplay() {
        if (mediaFiles.isEmpty()) {
            // Show empty state
            if (mediaViewPager != null) {
                mediaViewPager.setVisibility(View.GONE);
            }
            if (noMediaTextView != null) {
                noMediaTextView.setVisibility(View.VISIBLE);
            }
        } else {
            // Show media content
            if (mediaViewPager != null) {
                mediaViewPager.setVisibility(View.VISIBLE);
            }
            if (noMediaTextView != null) {
                noMediaTextView.setVisibility(View.GONE);
            }
            
            if (mediaGalleryAdapter != null) {
                mediaGalleryAdapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * groupMembersAdapter exists only after showMembersBottomSheet has run once, so before that
     * this does nothing. Despite the method name, no count view is touched.
     */
    private void updateMemberCount() {
        if (groupMembersAdapter != null) {
            groupMembersAdapter.notifyDataSetChanged();
        }
    }
    
    private void onMediaClick(BoardMedia media, int position) {
        // The type is compared after lower-casing, so "PDF" also opens the PDF viewer dialog with
        // the file's URL and name. Image and other types only show a toast naming the file.
        if (media.getFileType() != null && media.getFileType().toLowerCase().equals("pdf")) {
            // Use PDF viewer dialog for PDF files
            PDFViewerDialog pdfDialog = new PDFViewerDialog(requireContext());
            pdfDialog.showPDF(media.getFileUrl(), media.getFileName());
        } else if (isImageType(media.getFileType())) {
            Toast.makeText(requireContext(), "Viewing image: " + media.getFileName(), Toast.LENGTH_SHORT).show();
        } else {
            // For other file types, just show info for now
            Toast.makeText(requireContext(), "Opening: " + media.getFileName(), Toast.LENGTH_SHORT).show();
        }
    }
    
    private boolean isImageType(String fileType) {
        if (fileType == null) return false;
        String lowerFileType = fileType.toLowerCase();
        return lowerFileType.equals("image") || 
               lowerFileType.equals("jpg") || 
               lowerFileType.equals("jpeg") || 
               lowerFileType.equals("png") || 
               lowerFileType.equals("gif") ||
               lowerFileType.equals("webp") ||
               lowerFileType.equals("bmp");
    }
    
    private void showMembersBottomSheet() {
        // Each opening builds a new adapter over the shared groupMembers list and stores it in the
        // field. A members load that finishes later therefore refreshes the most recently opened
        // sheet. group must be non-null for the title.
        BottomSheetDialog bottomSheet = new BottomSheetDialog(requireContext());
        View bottomSheetView = LayoutInflater.from(requireContext())
            .inflate(R.layout.bottom_sheet_group_members, null);
        
        TextView titleTextView = bottomSheetView.findViewById(R.id.titleTextView);
        RecyclerView membersRecyclerView = bottomSheetView.findViewById(R.id.membersRecyclerView);
        
        titleTextView.setText(group.getName() + " Members");
        // Setup members recycler view
        groupMembersAdapter = new GroupMembersAdapter(requireContext(), groupMembers);
        membersRecyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        membersRecyclerView.setAdapter(groupMembersAdapter);
        
        bottomSheet.setContentView(bottomSheetView);
        bottomSheet.show();
    }
    
    private void setupInformationManagement(View rootView) {
        // Hides the old management layout and wires the four section icons to scrollToSection,
        // which opens a separate screen for each. It then creates the pages and links adapters.
        // Those last lines sit outside the group check, so pagesRecyclerView and linksRecyclerView
        // must be present in the layout.
        android.util.Log.d("GroupPresentation", "setupInformationManagement() called");
        
        if (getActivity() == null || getContext() == null) {
            android.util.Log.e("GroupPresentation", "Activity or Context is null, cannot setup UI");
            return;
        }
        
        // Hide old management layout
        if (informationManagementLayout != null) {
            android.util.Log.d("GroupPresentation", "Hiding old informationManagementLayout");
            informationManagementLayout.setVisibility(View.GONE);
        } else {
            android.util.Log.w("GroupPresentation", "informationManagementLayout is null");
        }
        
        android.util.Log.d("GroupPresentation", "RootView is: " + (rootView != null ? "not null" : "NULL"));
        android.util.Log.d("GroupPresentation", "Group is: " + (group == null ? "NULL" : "not null"));
        
        // Setup information icon click listeners
        if (rootView != null && group != null) {
            View informationButton = rootView.findViewById(R.id.informationButton);
            View linksButton = rootView.findViewById(R.id.linksButton);
            View calendarButton = rootView.findViewById(R.id.calendarButton);
            // This local variable shadows the galleryButton field. It looks up the same id, so the
            // click listener lands on the same view that applyPresentationStyle later tints.
            View galleryButton = rootView.findViewById(R.id.galleryButton);
            
            android.util.Log.d("GroupPresentation", "informationButton found: " + (informationButton != null));
            android.util.Log.d("GroupPresentation", "linksButton found: " + (linksButton != null));
            android.util.Log.d("GroupPresentation", "calendarButton found: " + (calendarButton != null));
            android.util.Log.d("GroupPresentation", "galleryButton found: " + (galleryButton != null));
            
            
            if (informationButton != null) {
                android.util.Log.d("GroupPresentation", "Setting up informationButton click listener");
                informationButton.setOnClickListener(v -> {
                    android.util.Log.d("GroupPresentation", "Information section clicked!");
                    scrollToSection("information");
                });
            }
            
            if (linksButton != null) {
                android.util.Log.d("GroupPresentation", "Setting up linksButton click listener");
                linksButton.setOnClickListener(v -> {
                    android.util.Log.d("GroupPresentation", "Links section clicked!");
                    scrollToSection("links");
                });
            }
            
            if (calendarButton != null) {
                android.util.Log.d("GroupPresentation", "Setting up calendarButton click listener");
                calendarButton.setOnClickListener(v -> {
                    android.util.Log.d("GroupPresentation", "Calendar section clicked!");
                    scrollToSection("calendar");
                });
            }
            
            if (galleryButton != null) {
                android.util.Log.d("GroupPresentation", "Setting up galleryButton click listener");
                galleryButton.setOnClickListener(v -> {
                    android.util.Log.d("GroupPresentation", "Gallery section clicked!");
                    scrollToSection("gallery");
                });
            }
        } else {
            android.util.Log.e("GroupPresentation", "Cannot setup click listeners - rootView or group is null");
        }
        
        // Initialize pages and links adapters
        setupPagesAdapter();
        pagesRecyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        setupLinksAdapter();
        linksRecyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
    }
    
    private void setupPagesAdapter() {
        // This is the only place the page click listener is defined, so every rebuild of the pages
        // list has to go through here to stay clickable. The adapter wraps getDisplayedPages,
        // which means the current search and cap at the time of the call.
        pagesAdapter = new GroupPagesAdapter(requireContext(), getDisplayedPages());
        pagesAdapter.setOnPageClickListener(new GroupPagesAdapter.OnPageClickListener() {
            @Override
            public void onPageClick(GroupPage page) {
                openPageViewer(page.getId());
            }
            
            @Override
            public void onPageLongClick(GroupPage page) {
                // The role is checked when the long press happens, so a role that arrives after
                // setup still takes effect without rebuilding the adapter.
                if (group != null && group.canManageGroup()) {
                    showPageOptionsDialog(page);
                }
            }
        });
        pagesRecyclerView.setAdapter(pagesAdapter);
    }
    
    private void setupLinksAdapter() {
        // Built like the pages adapter, over getDisplayedLinks. The link options dialog is reached
        // only through a manager's long press.
        linksAdapter = new GroupLinksAdapter(requireContext(), getDisplayedLinks());
        linksAdapter.setOnLinkClickListener(new GroupLinksAdapter.OnLinkClickListener() {
            @Override
            public void onLinkClick(GroupLink link) {
            }
            
            @Override
            public void onLinkLongClick(GroupLink link) {
                if (group != null && group.canManageGroup()) {
                    showLinkOptionsDialog(link);
                }
            }
        });
        linksRecyclerView.setAdapter(linksAdapter);
    }
    
    private void setupGalleryAdapter() {
        android.util.Log.d("GroupPresentation", "setupGalleryAdapter called");
        
        // Replaces the adapter that setupGroupHomepage made over the full galleryAlbums list with
        // one over the capped or filtered list. Tapping always opens the album. A long press
        // always calls showAlbumOptionsDialog, which does its own role check.
        galleryAlbumsAdapter = new GalleryAlbumsAdapter(requireContext(), getDisplayedGallery());
        galleryAlbumsAdapter.setOnAlbumClickListener(new GalleryAlbumsAdapter.OnAlbumClickListener() {
            @Override
            public void onAlbumClick(GalleryAlbum album, int position) {
                android.util.Log.d("GroupPresentation", "Gallery album clicked: " + album.getName());
                // Open full gallery view
                openGalleryAlbum(album);
            }
            
            @Override
            public void onAlbumLongClick(GalleryAlbum album, int position) {
                android.util.Log.d("GroupPresentation", "Gallery album long clicked: " + album.getName());
                // Show options (edit, delete)
                showAlbumOptionsDialog(album);
            }
        });
        android.util.Log.d("GroupPresentation", "Gallery click listener set");
        galleryRecyclerView.setAdapter(galleryAlbumsAdapter);
    }
    
    private void loadGroupPages() {
        if (group == null) {
            android.util.Log.d("GroupPresentation", "Cannot load pages - group is null");
            return;
        }
        
        // The pages loader needs both a group and a token. Without a token, neither the cache nor
        // the server is read.
        String token = TokenManager.getToken(requireContext());
        if (token == null) {
            android.util.Log.d("GroupPresentation", "Cannot load pages - token is null");
            return;
        }
        
        // First, load cached data if available
        String cacheKey = "group_pages_" + group.getId();
        // Cached pages are shown first and then overwritten by the network result. The key is
        // "group_pages_" plus the group id, so group 42 reads "group_pages_42" from the
        // "group_cache" preferences file. An empty or unparsable cache is ignored. An API failure
        // below clears pages, while a network failure keeps the cached pages on screen.
        String cachedData = requireContext().getSharedPreferences("group_cache", Context.MODE_PRIVATE)
            .getString(cacheKey, null);
        
        if (cachedData != null) {
            try {
                // Gson loses generic types at runtime, so the anonymous TypeToken subclass carries
                // List<GroupPage> for it. Without it, the elements would come back as maps instead
                // of GroupPage objects.
                com.google.gson.Gson gson = new com.google.gson.Gson();
                com.google.gson.reflect.TypeToken<List<GroupPage>> typeToken = 
                    new com.google.gson.reflect.TypeToken<List<GroupPage>>() {};
                List<GroupPage> cachedPages = gson.fromJson(cachedData, typeToken.getType());
                
                // A cached empty list counts as no cache, and nothing is drawn from it. Any parse
                // failure is logged, and the network request below still runs.
                if (cachedPages != null && !cachedPages.isEmpty()) {
                    pages.clear();
                    pages.addAll(cachedPages);
                    android.util.Log.d("GroupPresentation", "Loaded " + pages.size() + " pages from cache");
                    
                    // Show cached data immediately
                    if (pagesAdapter != null) {
                        updateDisplayedContent();
                    }
                    updatePagesVisibility();
                    // The featured subset is recomputed from whichever list has just landed in
                    // pages, cached or fresh.
                    loadFeaturedPages();
                }
            } catch (Exception e) {
                android.util.Log.e("GroupPresentation", "Error loading cached pages", e);
            }
        }
        
        // Then load fresh data from server
        android.util.Log.d("GroupPresentation", "Loading pages for group " + group.getId());
        
        Call<ApiResponse<List<GroupPage>>> call = apiService.getGroupPages(
            "Bearer " + token, 
            "group/pages", 
            group.getId()
        );
        
        call.enqueue(new Callback<ApiResponse<List<GroupPage>>>() {
            @Override
            public void onResponse(Call<ApiResponse<List<GroupPage>>> call, 
                                 Response<ApiResponse<List<GroupPage>>> response) {
                android.util.Log.d("GroupPresentation", "Pages response: code=" + response.code() + ", successful=" + response.isSuccessful());
                if (!isAdded()) return; // the user may have left the page before the answer came
                
                // Two levels of success: an HTTP 2xx with a body, and then the API's own success
                // flag with non-null data. Each failure path clears pages.
                if (response.isSuccessful() && response.body() != null) {
                    if (response.body().isSuccess() && response.body().getData() != null) {
                        pages.clear();
                        pages.addAll(response.body().getData());
                        android.util.Log.d("GroupPresentation", "Loaded " + pages.size() + " pages successfully");
                        
                        // Save to cache
                        try {
                            com.google.gson.Gson gson = new com.google.gson.Gson();
                            // The cache holds exactly what the server returned and replaces the
                            // previous entry. apply writes in the background, so the UI update
                            // below does not wait for the disk.
                            String jsonData = gson.toJson(pages);
                            requireContext().getSharedPreferences("group_cache", Context.MODE_PRIVATE)
                                .edit()
                                .putString(cacheKey, jsonData)
                                .apply();
                            android.util.Log.d("GroupPresentation", "Cached pages data");
                        } catch (Exception e) {
                            android.util.Log.e("GroupPresentation", "Error caching pages", e);
                        }
                        
                        if (pagesAdapter != null) {
                            updateDisplayedContent();
                        }
                        updatePagesVisibility();
                        loadFeaturedPages();
                    } else {
                        android.util.Log.w("GroupPresentation", "Pages API returned unsuccessful response: " + response.body().getMessage());
                        // loadFeaturedPages is not called on this path, so the featured card keeps
                        // its last contents while the pages section empties.
                        pages.clear();
                        if (pagesAdapter != null) {
                            updateDisplayedContent();
                        }
                        updatePagesVisibility();
                    }
                } else {
                    android.util.Log.e("GroupPresentation", "Pages response unsuccessful: " + response.code() + " " + response.message());
                    pages.clear();
                    if (pagesAdapter != null) {
                        updateDisplayedContent();
                    }
                    updatePagesVisibility();
                }
            }
            
            @Override
            public void onFailure(Call<ApiResponse<List<GroupPage>>> call, Throwable t) {
                if (!isAdded()) return;
                android.util.Log.e("GroupPresentation", "Error loading pages", t);
                if (pagesAdapter != null) {
                    updateDisplayedContent();
                }
                updatePagesVisibility();
            }
        });
    }
    
    private void loadFeaturedPages() {
        // Rebuilds featuredPages from pages, skipping null entries. With 3 featured pages out of
        // 12, the card title reads "Featured Pages (3)". The card's visibility is also set by
        // applySectionVisibility, and whichever of the two runs last decides it.
        featuredPages.clear();
        
        android.util.Log.d("GroupPresentation", "Loading featured pages from " + pages.size() + " total pages");
        
        // Filter featured pages with null safety
        for (GroupPage page : pages) {
            if (page != null && page.isFeatured()) {
                featuredPages.add(page);
                android.util.Log.d("GroupPresentation", "Added featured page: " + page.getTitle());
            }
        }
        
        android.util.Log.d("GroupPresentation", "Found " + featuredPages.size() + " featured pages");
        
        if (!featuredPages.isEmpty()) {
            // Update the single featured page card title
            if (featuredPageTitle != null) {
                featuredPageTitle.setText("Featured Pages (" + featuredPages.size() + ")");
            }
            
            // Update the featured pages adapter
            if (featuredPagesAdapter != null) {
                featuredPagesAdapter.notifyDataSetChanged();
            }
            
            // Show the featured page section
            if (featuredPageCard != null) {
                featuredPageCard.setVisibility(View.VISIBLE);
            }
            if (featuredPagesRecyclerView != null) {
                featuredPagesRecyclerView.setVisibility(View.VISIBLE);
            }
            if (noFeaturedPageLayout != null) {
                noFeaturedPageLayout.setVisibility(View.GONE);
            }
            
            android.util.Log.d("GroupPresentation", "Featured page card shown with " + featuredPages.size() + " pages");
        } else {
            // Hide the featured page section when no featured pages exist
            if (featuredPageCard != null) {
                featuredPageCard.setVisibility(View.GONE);
            }
            if (featuredPagesRecyclerView != null) {
                featuredPagesRecyclerView.setVisibility(View.GONE);
            }
            if (noFeaturedPageLayout != null) {
                noFeaturedPageLayout.setVisibility(View.VISIBLE);
            }
            
            android.util.Log.d("GroupPresentation", "No featured pages found");
        }
    }
    
    private void showFeaturedPagesDialog() {
        // Lists the titles of the featured pages. A choice opens PageViewerActivity with page_id
        // and group_id. Unlike openPageViewer, it does not send can_edit.
        if (featuredPages.isEmpty()) return;
        
        // Show dialog to select which featured page to view
        String[] pageTitles = new String[featuredPages.size()];
        for (int i = 0; i < featuredPages.size(); i++) {
            pageTitles[i] = featuredPages.get(i).getTitle();
        }
        
        new androidx.appcompat.app.AlertDialog.Builder(requireContext())
            .setTitle("Select Featured Page")
            .setItems(pageTitles, (dialog, which) -> {
                GroupPage selectedPage = featuredPages.get(which);
                android.content.Intent intent = new android.content.Intent(requireContext(), com.telnelor.activities.PageViewerActivity.class);
                intent.putExtra("page_id", selectedPage.getId());
                intent.putExtra("group_id", group.getId());
                startActivity(intent);
            })
            .setNegativeButton("Cancel", null)
            .show();
    }
    
    private void loadGroupLinks() {
        if (group == null) {
            android.util.Log.d("GroupPresentation", "Cannot load links - group is null");
            return;
        }
        
        String token = TokenManager.getToken(requireContext());
        if (token == null) {
            android.util.Log.d("GroupPresentation", "Cannot load links - token is null");
            return;
        }
        
        // First, load cached data if available
        String cacheKey = "group_links_" + group.getId();
        // Links use the same cache-then-network pattern, with key "group_links_" plus the group id
        // in the "group_cache" file. An API failure clears links, while a network failure keeps
        // the cached links on screen.
        String cachedData = requireContext().getSharedPreferences("group_cache", Context.MODE_PRIVATE)
            .getString(cacheKey, null);
        
        if (cachedData != null) {
            try {
                com.google.gson.Gson gson = new com.google.gson.Gson();
                com.google.gson.reflect.TypeToken<List<GroupLink>> typeToken = 
                    new com.google.gson.reflect.TypeToken<List<GroupLink>>() {};
                List<GroupLink> cachedLinks = gson.fromJson(cachedData, typeToken.getType());
                
                if (cachedLinks != null && !cachedLinks.isEmpty()) {
                    links.clear();
                    links.addAll(cachedLinks);
                    android.util.Log.d("GroupPresentation", "Loaded " + links.size() + " links from cache");
                    
                    // Show cached data immediately
                    if (linksAdapter != null) {
                        updateDisplayedContent();
                    }
                    updateLinksVisibility();
                }
            } catch (Exception e) {
                android.util.Log.e("GroupPresentation", "Error loading cached links", e);
            }
        }
        
        // Then load fresh data from server
        android.util.Log.d("GroupPresentation", "Loading links for group " + group.getId());
        
        Call<ApiResponse<List<GroupLink>>> call = apiService.getGroupLinks(
            "Bearer " + token, 
            "group/links", 
            group.getId()
        );
        
        call.enqueue(new Callback<ApiResponse<List<GroupLink>>>() {
            @Override
            public void onResponse(Call<ApiResponse<List<GroupLink>>> call, 
                                 Response<ApiResponse<List<GroupLink>>> response) {
                android.util.Log.d("GroupPresentation", "Links response: code=" + response.code() + ", successful=" + response.isSuccessful());
                if (!isAdded()) return; // the user may have left the page before the answer came
                
                if (response.isSuccessful() && response.body() != null) {
                    if (response.body().isSuccess() && response.body().getData() != null) {
                        // Success replaces links and rewrites the cache entry, so the next time
                        // the screen opens it shows this list before the server answers.
                        links.clear();
                        links.addAll(response.body().getData());
                        android.util.Log.d("GroupPresentation", "Loaded " + links.size() + " links successfully");
                        
                        // Save to cache
                        try {
                            com.google.gson.Gson gson = new com.google.gson.Gson();
                            String jsonData = gson.toJson(links);
                            requireContext().getSharedPreferences("group_cache", Context.MODE_PRIVATE)
                                .edit()
                                .putString(cacheKey, jsonData)
                                .apply();
                            android.util.Log.d("GroupPresentation", "Cached links data");
                        } catch (Exception e) {
                            android.util.Log.e("GroupPresentation", "Error caching links", e);
                        }
                        
                        if (linksAdapter != null) {
                            updateDisplayedContent();
                        }
                        updateLinksVisibility();
                    } else {
                        android.util.Log.w("GroupPresentation", "Links API returned unsuccessful response: " + response.body().getMessage());
                        links.clear();
                        if (linksAdapter != null) {
                            updateDisplayedContent();
                        }
                        updateLinksVisibility();
                    }
                } else {
                    android.util.Log.e("GroupPresentation", "Links response unsuccessful: " + response.code() + " " + response.message());
                    links.clear();
                    if (linksAdapter != null) {
                        updateDisplayedContent();
                    }
                    updateLinksVisibility();
                }
            }
            
            @Override
            public void onFailure(Call<ApiResponse<List<GroupLink>>> call, Throwable t) {
                if (!isAdded()) return;
                android.util.Log.e("GroupPresentation", "Error loading links", t);
                if (linksAdapter != null) {
                    updateDisplayedContent();
                }
                updateLinksVisibility();
            }
        });
    }
    
    private void updatePagesVisibility() {
        // Visibility follows getDisplayedPages, so an active search counts. The card hides only
        // when that list is empty. The empty-state view is hidden when there is content and is
        // never shown, because the whole card is gone in the empty case.
        if (pagesSection != null) {
            List<GroupPage> displayedPages = getDisplayedPages();
            
            // Hide entire section when there is nothing to show
            if (displayedPages.isEmpty()) {
                pagesSection.setVisibility(View.GONE);
                android.util.Log.d("GroupPresentation", "Pages section hidden - no content");
            } else {
                // Show section when there is content
                pagesSection.setVisibility(View.VISIBLE);
                android.util.Log.d("GroupPresentation", "Pages visibility updated: VISIBLE (" + displayedPages.size() + " pages)");
                if (pagesEmptyState != null) {
                    pagesEmptyState.setVisibility(View.GONE);
                }
                if (pagesRecyclerView != null) {
                    pagesRecyclerView.setVisibility(View.VISIBLE);
                }
            }
        }
    }
    
    private void updateLinksVisibility() {
        // Same rule as pages: the links card exists only while getDisplayedLinks is non-empty.
        if (linksSection != null) {
            List<GroupLink> displayedLinks = getDisplayedLinks();
            
            // Hide entire section when there is nothing to show
            if (displayedLinks.isEmpty()) {
                linksSection.setVisibility(View.GONE);
                android.util.Log.d("GroupPresentation", "Links section hidden - no content");
            } else {
                // Show section when there is content
                linksSection.setVisibility(View.VISIBLE);
                android.util.Log.d("GroupPresentation", "Links visibility updated: VISIBLE (" + displayedLinks.size() + " links)");
                if (linksEmptyState != null) {
                    linksEmptyState.setVisibility(View.GONE);
                }
                if (linksRecyclerView != null) {
                    linksRecyclerView.setVisibility(View.VISIBLE);
                }
            }
        }
    }
    
    /**
     * With request code 1001, onActivityResult reloads pages when the editor returns RESULT_OK. A
     * pageId of -1 opens the editor without page_id.
     */
    private void openPageEditor(int pageId) {
        android.content.Intent intent = new android.content.Intent(requireContext(), 
            com.telnelor.activities.PageEditorActivity.class);
        intent.putExtra("group_id", group.getId());
        if (pageId != -1) {
            intent.putExtra("page_id", pageId);
        }
        startActivityForResult(intent, 1001); // Request code for page editor
    }
    
    /**
     * can_edit reflects the role at tap time. The viewer is not started for a result, so edits
     * made there are not reloaded on return.
     */
    private void openPageViewer(int pageId) {
        android.content.Intent intent = new android.content.Intent(requireContext(), 
            com.telnelor.activities.PageViewerActivity.class);
        intent.putExtra("group_id", group.getId());
        intent.putExtra("page_id", pageId);
        intent.putExtra("can_edit", group.canManageGroup());
        startActivity(intent);
    }
    
    /**
     * Request code 1002 reloads only the presentation media on RESULT_OK. Albums and recent photos
     * are not refetched.
     */
    private void openMediaGallery() {
        android.content.Intent intent = new android.content.Intent(requireContext(), 
            com.telnelor.activities.PhotoGalleryActivity.class);
        intent.putExtra("group_id", group.getId());
        intent.putExtra("can_manage", group.canManageGroup());
        startActivityForResult(intent, 1002);
    }
    
    private void showCreateLinkDialog() {
        // Title and URL are required, while description and icon may be left blank. An
        // AlertDialog's positive button dismisses the dialog after its listener runs, so when
        // validation fails the typed values are lost and only the toast remains.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("Create Link");
        
        View dialogView = LayoutInflater.from(requireContext())
            .inflate(R.layout.dialog_create_link, null);
        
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
            
            if (title.isEmpty() || url.isEmpty()) {
                Toast.makeText(requireContext(), "Title and URL are required", Toast.LENGTH_SHORT).show();
                return;
            }
            
            createLink(title, url, description, icon);
        });
        
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }
    
    private void createLink(String title, String url, String description, String icon) {
        // Nothing is sent without a token. On success, the whole links list is reloaded from the
        // server, and that reload also rewrites the cache.
        String token = TokenManager.getToken(requireContext());
        if (token == null) return;
        
        Map<String, Object> linkData = new HashMap<>();
        linkData.put("title", title);
        linkData.put("url", url);
        // Blank optional fields are left out of the request map rather than sent as empty strings.
        // updateLink does the opposite.
        if (!description.isEmpty()) linkData.put("description", description);
        if (!icon.isEmpty()) linkData.put("icon", icon);
        
        Call<ApiResponse<Map<String, Object>>> call = apiService.createGroupLink(
            "Bearer " + token, 
            "group/links", 
            group.getId(), 
            linkData
        );
        
        call.enqueue(new Callback<ApiResponse<Map<String, Object>>>() {
            @Override
            public void onResponse(Call<ApiResponse<Map<String, Object>>> call, 
                                 Response<ApiResponse<Map<String, Object>>> response) {
                if (!isAdded()) return;
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    Toast.makeText(requireContext(), "Link created", Toast.LENGTH_SHORT).show();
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
    
    private void showPageOptionsDialog(GroupPage page) {
        // The item index maps to the action: 0 opens the editor for this page id, and 1 asks for
        // confirmation before deleting. The only caller is the long-press listener, which has
        // already checked canManageGroup.
        String[] options = {"Edit", "Delete"};
        
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(page.getTitle());
        builder.setItems(options, (dialog, which) -> {
            switch (which) {
                case 0: // Edit
                    openPageEditor(page.getId());
                    break;
                case 1: // Delete
                    confirmDeletePage(page);
                    break;
            }
        });
        builder.show();
    }
    
    private void showLinkOptionsDialog(GroupLink link) {
        // The same index mapping as for pages: 0 opens the prefilled edit dialog, and 1 asks for
        // confirmation. It is reached only from a manager's long press.
        String[] options = {"Edit", "Delete"};
        
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(link.getTitle());
        builder.setItems(options, (dialog, which) -> {
            switch (which) {
                case 0: // Edit
                    showEditLinkDialog(link);
                    break;
                case 1: // Delete
                    confirmDeleteLink(link);
                    break;
            }
        });
        builder.show();
    }

    
    private void confirmDeletePage(GroupPage page) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("Delete Page");
        builder.setMessage("Are you sure you want to delete \"" + page.getTitle() + "\"?");
        builder.setPositiveButton("Delete", (dialog, which) -> deletePage(page));
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }
    
    private void confirmDeleteLink(GroupLink link) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("Delete Link");
        builder.setMessage("Are you sure you want to delete \"" + link.getTitle() + "\"?");
        builder.setPositiveButton("Delete", (dialog, which) -> deleteLink(link));
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }
    
    private void deletePage(GroupPage page) {
        // The page is deleted by id through the "pages" route. On success, the list is reloaded
        // from the server instead of removing the page locally, which also refreshes the featured
        // card and the cache.
        String token = TokenManager.getToken(requireContext());
        if (token == null) return;
        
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
        // Mirrors deletePage for links. On success, loadGroupLinks refetches the list and rewrites
        // its cache entry.
        String token = TokenManager.getToken(requireContext());
        if (token == null) return;
        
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
        // Reuses the create-link layout, prefilled with the current values. A null description or
        // icon leaves the field blank, because TextView.setText(null) shows empty text.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("Edit Link");
        
        View dialogView = LayoutInflater.from(requireContext())
            .inflate(R.layout.dialog_create_link, null);
        
        EditText titleEditText = dialogView.findViewById(R.id.titleEditText);
        EditText urlEditText = dialogView.findViewById(R.id.urlEditText);
        EditText descriptionEditText = dialogView.findViewById(R.id.descriptionEditText);
        EditText iconEditText = dialogView.findViewById(R.id.iconEditText);
        
        // Pre-fill existing values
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
            
            if (title.isEmpty() || url.isEmpty()) {
                Toast.makeText(requireContext(), "Title and URL are required", Toast.LENGTH_SHORT).show();
                return;
            }
            
            updateLink(link.getId(), title, url, description, icon);
        });
        
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }
    
    private void updateLink(int linkId, String title, String url, String description, String icon) {
        // Unlike createLink, all four fields are sent even when blank, so a cleared field goes to
        // the server as an empty string.
        String token = TokenManager.getToken(requireContext());
        if (token == null) return;
        
        Map<String, Object> linkData = new HashMap<>();
        linkData.put("title", title);
        linkData.put("url", url);
        linkData.put("description", description);
        linkData.put("icon", icon);
        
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
        // The style is fetched on every view creation and again after request 1003. Both callbacks
        // go through methods that check getView(), so an answer after the view is gone does
        // nothing.
        String token = TokenManager.getToken(requireContext());
        if (token == null) return;
        
        Call<ApiResponse<PresentationStyle>> call = apiService.getGroupPresentationStyle(
            "Bearer " + token, "group/style", group.getId());
            
        call.enqueue(new Callback<ApiResponse<PresentationStyle>>() {
            @Override
            public void onResponse(Call<ApiResponse<PresentationStyle>> call, 
                                 Response<ApiResponse<PresentationStyle>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    // A successful response with null data sets currentStyle to null.
                    // applyPresentationStyle then returns at once, so neither custom nor default
                    // styling runs on that path.
                    currentStyle = response.body().getData();
                    applyPresentationStyle();
                } else {
                    // No custom style found, apply default
                    currentStyle = null;
                    applyDefaultStyle();
                }
            }
            
            @Override
            public void onFailure(Call<ApiResponse<PresentationStyle>> call, Throwable t) {
                // If API fails, just use default styling
                currentStyle = null;
                applyDefaultStyle();
            }
        });
    }
    
    private void applyPresentationStyle() {
        // Each style field is optional, and a null field skips its step. Colors go through
        // Color.parseColor, which accepts forms such as "#RRGGBB" and "#AARRGGBB" and throws
        // IllegalArgumentException otherwise. The catch then applies the default theme over
        // whatever steps had already run.
        if (currentStyle == null || getView() == null) return;

        try {
            android.util.Log.d("GroupPresentation", "Applying presentation style...");
            
            // Apply header styling
            CollapsingToolbarLayout collapsingToolbar = getView().findViewById(R.id.collapsingToolbar);
            if (collapsingToolbar != null && currentStyle.getHeaderGradientStart() != null) {
                // The header start color is used for both the collapsed toolbar scrim and the
                // status bar scrim.
                int headerColor = Color.parseColor(currentStyle.getHeaderGradientStart());
                collapsingToolbar.setContentScrimColor(headerColor);
                collapsingToolbar.setStatusBarScrimColor(headerColor);
            }

            // Load header image if available
            String headerImageUrl = currentStyle.getHeaderImageUrl();
            if (headerImageUrl != null && !headerImageUrl.isEmpty() && 
                "image".equals(currentStyle.getHeaderStyle())) {
                // The header image goes into groupAvatarImageView, replacing the avatar. This
                // happens only when the header style is exactly "image" and a URL is present.
                ImageView headerImage = getView().findViewById(R.id.groupAvatarImageView);
                if (headerImage != null && getContext() != null) {
                    android.util.Log.d("GroupPresentation", "Loading header image: " + headerImageUrl);
                    Glide.with(getContext())
                        .load(headerImageUrl)
                        .centerCrop()
                        .into(headerImage);
                }
            }

            // Apply primary color to action buttons
            if (currentStyle.getPrimaryColor() != null) {
                // One parsed color tints all four action buttons. Tinting a view that was not
                // found is skipped.
                int primaryColor = Color.parseColor(currentStyle.getPrimaryColor());
                if (createPageButton != null) {
                    createPageButton.setBackgroundTintList(ColorStateList.valueOf(primaryColor));
                }
                if (createLinkButton != null) {
                    createLinkButton.setBackgroundTintList(ColorStateList.valueOf(primaryColor));
                }
                if (galleryButton != null) {
                    galleryButton.setBackgroundTintList(ColorStateList.valueOf(primaryColor));
                }
                if (customizeButton != null) {
                    customizeButton.setBackgroundTintList(ColorStateList.valueOf(primaryColor));
                }
            }

            // Apply background color
            if (currentStyle.getBackgroundColor() != null) {
                // The background color goes on the fragment's root view, behind every section.
                int backgroundColor = Color.parseColor(currentStyle.getBackgroundColor());
                getView().setBackgroundColor(backgroundColor);
            }

            // Apply theme-aware surface color to cards
            if (currentStyle.getSurfaceColor() != null) {
                int surfaceColor = Color.parseColor(currentStyle.getSurfaceColor());
                applyCardSurfaceColor(surfaceColor);
            }

            // Apply theme-aware text colors
            if (currentStyle.getTextPrimaryColor() != null) {
                int textColor = Color.parseColor(currentStyle.getTextPrimaryColor());
                if (groupDescriptionTextView != null) {
                    groupDescriptionTextView.setTextColor(textColor);
                }
            }

            // Apply card styling for pages and links sections
            applyCardStyle(currentStyle.getCardStyle());
            
            // Apply layout spacing
            applyLayoutStyle(currentStyle.getLayoutStyle());
            
            // Apply section visibility settings
            applySectionVisibility();
            
        } catch (Exception e) {
            // If styling fails, just continue with default
            android.util.Log.e("GroupPresentation", "Error applying presentation style", e);
            // The same fallback as when no style exists, so a malformed color string degrades to
            // the app theme instead of breaking the screen.
            applyDefaultStyle();
        }
    }
    
    /**
     * Only the CardView sections take the surface color. The gallery, documents and surveys
     * sections are not cards and keep their own backgrounds.
     */
    private void applyCardSurfaceColor(int surfaceColor) {
        // Apply theme-aware surface color to main content cards
        if (pagesSection != null) {
            pagesSection.setCardBackgroundColor(surfaceColor);
        }
        if (linksSection != null) {
            linksSection.setCardBackgroundColor(surfaceColor);
        }
        if (calendarSection != null) {
            calendarSection.setCardBackgroundColor(surfaceColor);
        }
        if (topRatedContentCard != null) {
            topRatedContentCard.setCardBackgroundColor(surfaceColor);
        }
        if (featuredPageCard != null) {
            featuredPageCard.setCardBackgroundColor(surfaceColor);
        }
    }
    
    private void applyCardStyle(String cardStyle) {
        // A null or unknown name falls back to "elevated". setCardElevation and setStrokeWidth
        // take pixels, so 8 means 8 px, not 8 dp. Only topRatedContentCard is a MaterialCardView
        // that can carry a stroke. With "outlined" it gets a 2 px stroke in the fixed #E0E0E0
        // color, while the other cards only lose their elevation.
        if (cardStyle == null) cardStyle = "elevated";
        
        float elevation;
        int strokeWidth;
        
        switch (cardStyle) {
            case "flat":
                elevation = 0f;
                strokeWidth = 0;
                break;
            case "outlined":
                elevation = 0f;
                strokeWidth = 2;
                break;
            case "elevated":
            default:
                elevation = 8f;
                strokeWidth = 0;
                break;
        }
        
        // Apply to sections
        if (pagesSection != null) {
            pagesSection.setCardElevation(elevation);
        }
        if (linksSection != null) {
            linksSection.setCardElevation(elevation);
        }
        if (calendarSection != null) {
            calendarSection.setCardElevation(elevation);
        }
        if (topRatedContentCard != null) {
            topRatedContentCard.setCardElevation(elevation);
            if (strokeWidth > 0) {
                topRatedContentCard.setStrokeWidth(strokeWidth);
                topRatedContentCard.setStrokeColor(Color.parseColor("#E0E0E0"));
            } else {
                topRatedContentCard.setStrokeWidth(0);
            }
        }
        if (featuredPageCard != null) {
            featuredPageCard.setCardElevation(elevation);
        }
    }
    
    private void applyLayoutStyle(String layoutStyle) {
        // A null or unknown name means "standard". The padding values are in dp and are scaled by
        // the display density below.
        if (layoutStyle == null) layoutStyle = "standard";
        
        int padding;
        switch (layoutStyle) {
            case "compact":
                padding = 8; // dp
                break;
            case "spacious":
                padding = 24; // dp
                break;
            case "standard":
            default:
                padding = 16; // dp
                break;
        }
        
        // Convert dp to px
        float density = getResources().getDisplayMetrics().density;
        // The cast truncates. "spacious" at density 2.0 gives 24 × 2.0 = 48 px, and "standard" at
        // density 1.3 gives 16 × 1.3 = 20.8, stored as 20 px. The same padding goes on all four
        // sides.
        int paddingPx = (int) (padding * density);
        
        // Apply padding to content sections
        View contentContainer = getView().findViewById(R.id.pagesLinksContainer);
        // getView() is assumed non-null here, which applyPresentationStyle checked before calling.
        if (contentContainer != null) {
            contentContainer.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
        }
    }
    
    private void applySectionVisibility() {
        // Apply show/hide settings to sections
        
        // Control Featured Pages section
        if (featuredPageCard != null) {
            // A null style shows everything. Only these three sections are driven by the style
            // flags.
            boolean showFeaturedPages = currentStyle == null || currentStyle.shouldShowFeaturedPages();
            featuredPageCard.setVisibility(showFeaturedPages ? View.VISIBLE : View.GONE);
        }
        
        // Control Recent Photos section
        View recentPhotosSection = getView().findViewById(R.id.gallerySection);
        // The "recent photos" view is looked up by the gallerySection id, the same view that the
        // album loaders show and hide. Whichever runs last wins.
        if (recentPhotosSection != null) {
            boolean showRecentPhotos = currentStyle == null || currentStyle.shouldShowRecentPhotos();
            recentPhotosSection.setVisibility(showRecentPhotos ? View.VISIBLE : View.GONE);
        }
        
        // Control Top Rated Content section
        if (topRatedContentCard != null) {
            boolean showTopRated = currentStyle == null || currentStyle.shouldShowTopRatedContent();
            topRatedContentCard.setVisibility(showTopRated ? View.VISIBLE : View.GONE);
        }
        
    }
    
    private void applyDefaultStyle() {
        // Falls back to the ThemeManager theme on the root view, the same call setupViews made at
        // startup.
        if (getView() != null) {
            ThemeManager.applyThemeToView(requireContext(), getView());
        }
    }
    
    private void openPresentationCustomization() {
        android.content.Intent intent = new android.content.Intent(requireContext(), 
            com.telnelor.activities.PresentationCustomizationActivity.class);
        // Request code 1003 makes onActivityResult refetch and reapply the style when
        // customization returns RESULT_OK.
        intent.putExtra("group_id", group.getId());
        startActivityForResult(intent, 1003);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Dispatch is by request code: 1001 pages, 1002 presentation media, 1003 style and 100
        // events. Code 2001 from openCalendarActivity has no branch here, so returning from that
        // screen reloads nothing.
        if (requestCode == 1001 && resultCode == android.app.Activity.RESULT_OK) {
            // Page was created/edited, reload pages
            loadGroupPages();
        }
        if (requestCode == 1002 && resultCode == android.app.Activity.RESULT_OK) {
            // Gallery was modified, reload presentation media
            loadGroupMedia();
        }
        if (requestCode == 1003 && resultCode == android.app.Activity.RESULT_OK) {
            // Presentation style was updated, reload styling
            loadPresentationStyle();
        }
        // For events, RESULT_OK is not enough: the result intent must also carry event_saved set
        // to true before events reload and the toast appears.
        if (requestCode == 100 && resultCode == android.app.Activity.RESULT_OK && data != null) {
            // Event was created or updated
            boolean eventSaved = data.getBooleanExtra("event_saved", false);
            if (eventSaved) {
                // Reload calendar events
                loadGroupEvents();
                Toast.makeText(requireContext(), "Event saved successfully", Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    // Setup group homepage horizontal layout
    private void setupGroupHomepage() {
        // Initialize gallery albums adapter
        galleryAlbumsAdapter = new GalleryAlbumsAdapter(requireContext(), galleryAlbums);
        // This first album adapter wraps the full galleryAlbums list. setupGalleryAdapter replaces
        // it with one over the capped or filtered list as soon as albums arrive or the display
        // changes.
        galleryAlbumsAdapter.setOnAlbumClickListener(new GalleryAlbumsAdapter.OnAlbumClickListener() {
            @Override
            public void onAlbumClick(GalleryAlbum album, int position) {
                // Open full gallery view - always available, no permission check needed
                openGalleryAlbum(album);
            }
            
            @Override
            public void onAlbumLongClick(GalleryAlbum album, int position) {
                // Show options (edit, delete)
                showAlbumOptionsDialog(album);
            }
        });
        
        // Setup gallery recycler view
        if (galleryRecyclerView != null) {
            // LinearLayoutManager defaults to a vertical list, so the albums stack top to bottom.
            galleryRecyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
            galleryRecyclerView.setAdapter(galleryAlbumsAdapter);
        }
        
        // Initialize documents adapter
        documentsAdapter = new GroupDocumentsAdapter(requireContext(), documents);
        // Tapping and the download button work for everyone. Only a manager's long press opens the
        // edit, visibility, download and delete options.
        documentsAdapter.setOnDocumentClickListener(new GroupDocumentsAdapter.OnDocumentClickListener() {
            @Override
            public void onDocumentClick(GroupDocument document, int position) {
                // Open document preview
                openDocument(document);
            }
            
            @Override
            public void onDocumentLongClick(GroupDocument document, int position) {
                // Show options (edit, delete) for admins
                if (group != null && group.canManageGroup()) {
                    showDocumentOptionsDialog(document);
                }
            }
            
            @Override
            public void onDownloadClick(GroupDocument document, int position) {
                // Download document
                downloadDocument(document);
            }
        });
        
        // Setup documents recycler view
        if (documentsRecyclerView != null) {
            documentsRecyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
            documentsRecyclerView.setAdapter(documentsAdapter);
        }
        
        // Setup click listeners
        setupSectionClickListeners();
    }
    
    // Setup click listeners for section headers and buttons
    private void setupSectionClickListeners() {
        // The first call comes from onCreateView, when getView() is still null, so it posts itself
        // again after 100 ms on the main looper. By then onCreateView has returned and the view
        // exists. The retry repeats while the fragment is attached and the view is still missing.
        android.util.Log.d("GroupPresentation", "setupSectionClickListeners() called");
        
        // Make sure we have the root view
        View rootView = getView();
        if (rootView == null) {
            android.util.Log.e("GroupPresentation", "RootView is null in setupSectionClickListeners, will retry");
            // If view is not ready, try again after a short delay
            if (getView() == null && isAdded()) {
                new android.os.Handler().postDelayed(() -> setupSectionClickListeners(), 100);
            }
            return;
        }
        
        // Section header action buttons (using IDs from the layout)
        View galleryAddButton = rootView.findViewById(R.id.galleryAddButton);
        // These are the same add buttons that updateUIVisibility shows or hides. A hidden button
        // keeps its listener but cannot be tapped while it is GONE.
        View documentsAddButton = rootView.findViewById(R.id.documentsAddButton);
        View documentsManageButton = rootView.findViewById(R.id.documentsManageButton);
        
        android.util.Log.d("GroupPresentation", "galleryAddButton found: " + (galleryAddButton != null));
        android.util.Log.d("GroupPresentation", "documentsAddButton found: " + (documentsAddButton != null));
        android.util.Log.d("GroupPresentation", "documentsManageButton found: " + (documentsManageButton != null));
        
        if (galleryAddButton != null) {
            android.util.Log.d("GroupPresentation", "Setting up galleryAddButton click listener");
            galleryAddButton.setOnClickListener(v -> {
                android.util.Log.d("GroupPresentation", "Gallery Add button clicked!");
                showCreateAlbumDialog();
            });
        }
        
        if (documentsAddButton != null) {
            android.util.Log.d("GroupPresentation", "Setting up documentsAddButton click listener");
            documentsAddButton.setOnClickListener(v -> {
                android.util.Log.d("GroupPresentation", "Documents Add button clicked!");
                showDocumentUploadDialog();
            });
        }
        
        if (documentsManageButton != null) {
            android.util.Log.d("GroupPresentation", "Setting up documentsManageButton click listener");
            documentsManageButton.setOnClickListener(v -> {
                android.util.Log.d("GroupPresentation", "Documents Manage button clicked!");
                Toast.makeText(getContext(), "Media Management coming soon", Toast.LENGTH_SHORT).show();
            });
        }
    }
    
    // Load gallery albums from server
    private void loadGalleryAlbums() {
        // Show gallery section
        if (gallerySection != null) {
            // The section is forced visible first, and then updateGalleryVisibility hides it again
            // while galleryAlbums is still empty. It reappears when loadPhotoGalleries brings
            // albums.
            gallerySection.setVisibility(View.VISIBLE);
        }
        // The call is asynchronous. The updateGalleryVisibility on the next line sees the old
        // albums, which are empty on the first load.
        loadPhotoGalleries();
        updateGalleryVisibility();
        
        // Setup recent photos and load top rated content
        setupRecentPhotos();
        loadRecentPhotos();
        setupTopRatedContent();
        loadTopRatedContent();
    }
    
    private void loadPhotoGalleries() {
        // Converts each PhotoGallery into a GalleryAlbum and rebuilds the paginated adapter.
        // Failures are only logged and leave the previous albums. An active search is not
        // reapplied, so filteredGallery keeps matches from the old list until the next
        // performSearch.
        if (group == null) return;
        
        ApiClient apiClient = ApiClient.getInstance(requireContext());
        if (apiClient == null) return;
        
        android.util.Log.d("GroupPresentation", "Loading photo galleries for group " + group.getId());
        
        // The token is read straight from the "TelneLor" preferences rather than TokenManager. A
        // missing token does not stop the request.
        String token = requireContext().getSharedPreferences("TelneLor", Context.MODE_PRIVATE)
                .getString("auth_token", "");
        
        apiClient.getApiService().getGroupGalleries("Bearer " + token, "group/galleries", group.getId())
                .enqueue(new Callback<ApiResponse<List<PhotoGallery>>>() {
                    @Override
                    public void onResponse(Call<ApiResponse<List<PhotoGallery>>> call, 
                                         Response<ApiResponse<List<PhotoGallery>>> response) {
                        android.util.Log.d("GroupPresentation", "Photo galleries response: code=" + 
                                response.code() + ", successful=" + response.isSuccessful());
                        
                        if (response.isSuccessful() && response.body() != null) {
                            ApiResponse<List<PhotoGallery>> apiResponse = response.body();
                            if (apiResponse.isSuccess() && apiResponse.getData() != null) {
                                List<PhotoGallery> photoGalleries = apiResponse.getData();
                                android.util.Log.d("GroupPresentation", "Loaded " + photoGalleries.size() + " photo galleries successfully");
                                
                                // Convert PhotoGallery to GalleryAlbum for display
                                galleryAlbums.clear();
                                // Order is kept, so the albums appear in the order the server
                                // returned them.
                                for (PhotoGallery photoGallery : photoGalleries) {
                                    GalleryAlbum album = convertPhotoGalleryToAlbum(photoGallery);
                                    galleryAlbums.add(album);
                                }
                                
                                // Update adapter
                                if (galleryRecyclerView != null && isAdded()) {
                                    // The attachment check covers only the adapter rebuild.
                                    // galleryAlbums is refilled even if the fragment has detached
                                    // in the meantime.
                                    setupGalleryAdapter();
                                }
                                updateGalleryVisibility();
                            } else {
                                android.util.Log.w("GroupPresentation", "Photo galleries API error: " + apiResponse.getMessage());
                            }
                        } else {
                            android.util.Log.e("GroupPresentation", "Failed to load photo galleries: " + response.code());
                        }
                    }
                    
                    @Override
                    public void onFailure(Call<ApiResponse<List<PhotoGallery>>> call, Throwable t) {
                        android.util.Log.e("GroupPresentation", "Network error loading photo galleries", t);
                    }
                });
    }
    
    private GalleryAlbum convertPhotoGalleryToAlbum(PhotoGallery photoGallery) {
        // The display name, not the internal gallery name, becomes the album name that titles and
        // search use. The photo count becomes the image count.
        GalleryAlbum album = new GalleryAlbum();
        album.setId(photoGallery.getId());
        album.setName(photoGallery.getDisplayName());
        album.setDescription(photoGallery.getDescription());
        album.setCoverImageUrl(photoGallery.getCoverPhotoUrl());
        album.setImageCount(photoGallery.getPhotoCount());
        album.setCreatedAt(photoGallery.getCreatedAt());
        return album;
    }
    
    private void loadGroupDocuments() {
        // Show documents section for all users
        if (documentsSection != null) {
            // The section is made visible before the token check, so it appears even when nothing
            // can be loaded.
            documentsSection.setVisibility(View.VISIBLE);
        }
        updateDocumentsVisibility();
        
        String token = TokenManager.getToken(requireContext());
        if (token == null) return;
        
        // The group's documents, from the collection DocumentUploadDialog uploads to and
        // DocumentVisibilityDialog updates. OkHttp answers on a background thread.
        okhttp3.Request request = new okhttp3.Request.Builder()
            .url("https://server.example/api/group_documents/" + group.getId())
            .addHeader("Authorization", "Bearer " + token)
            .build();
        // The body is read on OkHttp's background thread, and only the list swap and adapter
        // update move to the UI thread.
        new okhttp3.OkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, java.io.IOException e) {
                android.util.Log.e("GroupPresentation", "Error loading documents", e);
            }
            
            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) throws java.io.IOException {
                // string() consumes the body, so it can be read only once. For a non-2xx code,
                // parsing is skipped and result stays null.
                String body = response.body() != null ? response.body().string() : "";
                ApiResponse<List<GroupDocument>> result = response.isSuccessful() ? new com.google.gson.Gson().fromJson(body,
                    new com.google.gson.reflect.TypeToken<ApiResponse<List<GroupDocument>>>() {}.getType()) : null;
                // getActivity() is checked here, on the background thread, before the hop to the
                // UI thread. Any failed or empty result leaves the earlier documents in place.
                if (result == null || !result.isSuccess() || result.getData() == null || getActivity() == null) {
                    android.util.Log.w("GroupPresentation", "Documents not loaded: HTTP " + response.code());
                    return;
                }
                // documentsAdapter was created in setupGroupHomepage before any load started, so
                // it is non-null here.
                getActivity().runOnUiThread(() -> {
                    documents.clear();
                    documents.addAll(result.getData());
                    documentsAdapter.notifyDataSetChanged();
                    updateDocumentsVisibility();
                });
            }
        });
    }
    
    // Update gallery section visibility
    private void updateGalleryVisibility() {
        if (gallerySection != null) {
            // Same rule as pages and links: the whole card hides when the displayed list is empty.
            // The list is read through getDisplayedGallery, so a search in effect at the time
            // counts.
            List<GalleryAlbum> displayedGalleries = getDisplayedGallery();
            
            // Hide entire section when there is nothing to show
            if (displayedGalleries.isEmpty()) {
                gallerySection.setVisibility(View.GONE);
                android.util.Log.d("GroupPresentation", "Gallery section hidden - no content");
            } else {
                // Show section when there is content
                gallerySection.setVisibility(View.VISIBLE);
                android.util.Log.d("GroupPresentation", "Gallery visibility updated: VISIBLE (" + displayedGalleries.size() + " galleries)");
                if (galleryEmptyState != null) {
                    galleryEmptyState.setVisibility(View.GONE);
                }
                if (galleryRecyclerView != null) {
                    galleryRecyclerView.setVisibility(View.VISIBLE);
                }
            }
        }
    }
    
    private void updateDocumentsVisibility() {
        if (documentsSection != null) {
            // Always show the documents section
            documentsSection.setVisibility(View.VISIBLE);
        }
    }
    
    // Show surveys section
    private void loadSurveysSection() {
        if (surveysSection != null) {
            // Shows the surveys section without making any request.
            surveysSection.setVisibility(View.VISIBLE);
        }
    }
    
    // Create album dialog for owners/admins
    private void showCreateAlbumDialog() {
        // The album name is required and the description is optional. As with the link dialog, the
        // Create button closes the dialog even when validation fails.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("Create Album");
        
        View dialogView = LayoutInflater.from(requireContext())
            .inflate(R.layout.dialog_create_album, null);
        
        EditText nameEditText = dialogView.findViewById(R.id.albumNameEditText);
        EditText descriptionEditText = dialogView.findViewById(R.id.albumDescriptionEditText);
        
        builder.setView(dialogView);
        
        builder.setPositiveButton("Create", (dialog, which) -> {
            String name = nameEditText.getText().toString().trim();
            String description = descriptionEditText.getText().toString().trim();
            
            if (name.isEmpty()) {
                Toast.makeText(requireContext(), "Album name is required", Toast.LENGTH_SHORT).show();
                return;
            }
            
            createGalleryAlbum(name, description);
        });
        
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }
    
    private void showDocumentUploadDialog() {
        // Show the document upload dialog
        DocumentUploadDialog dialog = DocumentUploadDialog.newInstance(group.getId());
        // An uploaded document is inserted at the top of the local list, and only that row is
        // announced. The server is not queried again.
        dialog.setOnDocumentUploadListener(new DocumentUploadDialog.OnDocumentUploadListener() {
            @Override
            public void onDocumentUploaded(GroupDocument document) {
                // Add the new document to the list and refresh
                documents.add(0, document);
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
    
    private void createGalleryAlbum(String name, String description) {
        // The request body carries action "create", the group id, the display name, the
        // description, is_public set to true, and a gallery_name derived from the name.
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
        ProgressDialog progressDialog = new ProgressDialog(requireContext());
        // The progress dialog cannot be cancelled. Both callbacks dismiss it before showing a
        // result.
        progressDialog.setMessage("Creating album...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        
        // Create request data
        Map<String, Object> albumData = new HashMap<>();
        albumData.put("action", "create");
        albumData.put("group_id", group.getId());
        albumData.put("display_name", name);
        albumData.put("description", description);
        albumData.put("is_public", true);
        // Generate a simple gallery name from display name
        String galleryName = name.toLowerCase()
                .replaceAll("[^a-z0-9]", "_")  // Replace non-alphanumeric with underscore
                .replaceAll("_{2,}", "_");     // Replace multiple underscores with single
        // The name is lower-cased, every character outside a–z and 0–9 becomes "_", and then runs
        // of underscores collapse to one. "Team Photos!" becomes "team_photos_". "Café Night"
        // becomes "caf_night", because "é" and the space each become "_" and then merge. Leading
        // and trailing underscores stay.
        albumData.put("gallery_name", galleryName);
        
        // Get auth token
        String token = requireContext().getSharedPreferences("TelneLor", Context.MODE_PRIVATE)
                .getString("auth_token", "");
        
        // Make API call
        apiClient.getApiService().createPhotoGallery("Bearer " + token, "group/" + group.getId() + "/galleries", group.getId(), albumData)
                .enqueue(new Callback<ApiResponse<Map<String, Object>>>() {
                    @Override
                    public void onResponse(Call<ApiResponse<Map<String, Object>>> call, 
                                         Response<ApiResponse<Map<String, Object>>> response) {
                        // On success, the album list is refetched through loadPhotoGalleries
                        // rather than built locally. Failures show the server's message when there
                        // is one, and otherwise a fixed text or the HTTP code.
                        progressDialog.dismiss();
                        
                        if (response.isSuccessful() && response.body() != null) {
                            ApiResponse<Map<String, Object>> apiResponse = response.body();
                            if (apiResponse.isSuccess()) {
                                Toast.makeText(requireContext(), 
                                    "Album '" + name + "' created successfully!", 
                                    Toast.LENGTH_LONG).show();
                                
                                // Refresh gallery list
                                loadPhotoGalleries();
                            } else {
                                String errorMsg = apiResponse.getMessage() != null ? 
                                    apiResponse.getMessage() : "Failed to create album";
                                Toast.makeText(requireContext(), errorMsg, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(requireContext(), 
                                "Server error: " + response.code(), 
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    
                    @Override
                    public void onFailure(Call<ApiResponse<Map<String, Object>>> call, Throwable t) {
                        progressDialog.dismiss();
                        Toast.makeText(requireContext(), 
                            "Network error: " + t.getMessage(), 
                            Toast.LENGTH_LONG).show();
                        android.util.Log.e("GroupPresentation", "Failed to create album", t);
                    }
                });
    }
    
    // Open individual album for photo management
    private void openGalleryAlbum(GalleryAlbum album) {
        // can_manage is computed at tap time. Any exception from starting the activity, such as
        // ActivityNotFoundException, becomes a toast instead of a crash.
        android.util.Log.d("GroupPresentation", "Opening gallery album: " + album.getName() + " (ID: " + album.getId() + ")");
        
        // Safety check
        if (group == null) {
            android.util.Log.e("GroupPresentation", "Group is null! Cannot open album");
            Toast.makeText(requireContext(), "Error: Group not loaded", Toast.LENGTH_SHORT).show();
            return;
        }
        
        try {
            // The album id and name, the group id and the manage flag are all the album screen
            // receives.
            Intent intent = new Intent(requireContext(), com.telnelor.activities.GalleryAlbumActivity.class);
            intent.putExtra("album_id", album.getId());
            intent.putExtra("album_name", album.getName());
            intent.putExtra("group_id", group.getId());
            intent.putExtra("can_manage", group.canManageGroup());
            
            android.util.Log.d("GroupPresentation", "Starting GalleryAlbumActivity with albumId: " + album.getId() + ", canManage: " + group.canManageGroup());
            startActivity(intent);
        } catch (Exception e) {
            android.util.Log.e("GroupPresentation", "Error opening gallery album", e);
            Toast.makeText(requireContext(), "Error opening album: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    
    // Open document in viewer
    private void openDocument(GroupDocument document) {
        // Opening goes straight to MediaUtils with the file URL, the original name and the
        // uploader name. This path does not use the FileSecurityManager check that
        // downloadDocument performs.
        MediaUtils.openMediaFile(requireContext(), document.getFileUrl(), document.getOriginalName(),
            document.getUploaderName());
    }
    
    /**
     * Secure document download with authorization
     */
    private void downloadDocument(GroupDocument document) {
        // Check storage permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Runtime permissions exist from API 23. Below that the check is skipped and the
            // manifest grant applies. From API 29 DownloadManager needs no storage permission for
            // the public Downloads folder.
            if (requireContext().checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) 
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                // This reuses code 1001, which onActivityResult also uses for the page editor.
                // Permission results arrive through a separate callback, so the two do not
                // collide. This call returns without downloading.
                requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1001);
                return;
            }
        }
        
        // Show security check progress
        ProgressDialog securityDialog = new ProgressDialog(requireContext());
        // A non-cancellable dialog covers the access check, and each of the three callbacks
        // dismisses it on the UI thread.
        securityDialog.setTitle("Validating Access");
        securityDialog.setMessage("Checking download permissions...");
        securityDialog.setCancelable(false);
        securityDialog.show();
        
        // Validate document access and get secure URL. FileSecurityManager answers on OkHttp's
        // thread, so each answer is handled on the UI thread.
        android.app.Activity activity = requireActivity();
        // There are three outcomes. Allowed brings a URL for startSecureDownload, denied carries a
        // reason code and message, and error carries a message.
        com.telnelor.utils.FileSecurityManager.validateDocumentAccess(requireContext(), document.getId(), 
            new com.telnelor.utils.FileSecurityManager.SecurityCheckCallback() {
                @Override
                public void onAccessAllowed(String secureUrl) {
                    // activity is captured before the request, so each runnable has a target for
                    // runOnUiThread without calling getActivity() again later.
                    activity.runOnUiThread(() -> {
                    securityDialog.dismiss();
                    startSecureDownload(document, secureUrl);
                    });
                }
                
                @Override
                public void onAccessDenied(String reason, String message) {
                    activity.runOnUiThread(() -> {
                    securityDialog.dismiss();
                    
                    // "permission_required" offers to ask for access, and
                    // "download_limit_exceeded" explains the limit. Any other reason is shown as a
                    // toast with the server's message.
                    if ("permission_required".equals(reason)) {
                        // Show permission request dialog
                        showDownloadPermissionDialog(document, message);
                    } else if ("download_limit_exceeded".equals(reason)) {
                        // Show download limit dialog
                        showDownloadLimitDialog(message);
                    } else {
                        Toast.makeText(requireContext(), "Access denied: " + message, Toast.LENGTH_LONG).show();
                    }
                    });
                }
                
                @Override
                public void onError(String error) {
                    activity.runOnUiThread(() -> {
                    securityDialog.dismiss();
                    Toast.makeText(requireContext(), "Security check failed: " + error, Toast.LENGTH_SHORT).show();
                    });
                }
            });
    }
    
    /**
     * Start secure download with authorization headers
     */
    private void startSecureDownload(GroupDocument document, String secureUrl) {
        // Create progress dialog
        ProgressDialog progressDialog = new ProgressDialog(requireContext());
        // The progress dialog spans only the enqueue call, because DownloadManager performs the
        // transfer itself and reports through its own notification. An empty secureUrl falls back
        // to a fixed endpoint with the document id as a parameter, and secureUrl must be non-null.
        progressDialog.setTitle("Downloading");
        progressDialog.setMessage("Downloading " + document.getTitle() + "...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.show();
        
        // Get auth token for secure download
        String token = TokenManager.getToken(requireContext());
        
        // Use validated URL or fallback
        String downloadUrl = !secureUrl.isEmpty() ? secureUrl : 
            "https://files.example/api/download_document.php?id=" + document.getId();
        
        // Use DownloadManager for secure download with headers
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
        
        // Add authorization header
        request.addRequestHeader("Authorization", "Bearer " + token);
        // The bearer token travels as a request header on the DownloadManager request, so the
        // system downloader sends it with the fetch.
        request.setDescription("Downloading " + document.getTitle());
        request.setTitle(document.getTitle());
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The file goes to the public Downloads folder under its original name, or under the title
        // when the original name is null.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, 
            document.getOriginalName() != null ? document.getOriginalName() : document.getTitle());
        
        DownloadManager downloadManager = (DownloadManager) requireContext().getSystemService(Context.DOWNLOAD_SERVICE);
        
        try {
            // enqueue only queues the download, so success here means it started, not that it
            // finished.
            downloadManager.enqueue(request);
            progressDialog.dismiss();
            
            // Update download count
            document.setDownloadCount(document.getDownloadCount() + 1);
            // The download count is raised locally by one and the whole list is redrawn. The
            // server's count is not read back.
            documentsAdapter.notifyDataSetChanged();
            
            Toast.makeText(requireContext(), "Download started: " + document.getTitle(), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            progressDialog.dismiss();
            android.util.Log.e("GroupPresentation", "Download error", e);
            Toast.makeText(requireContext(), "Download failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Show dialog for requesting download permission
     */
    private void showDownloadPermissionDialog(GroupDocument document, String message) {
        // Shows the server's message with a question appended. The reason typed into the field is
        // trimmed and may be empty when it is sent.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("Permission Required");
        builder.setMessage(message + "\n\nWould you like to request permission to download this document?");
        
        // Create input for reason
        EditText reasonInput = new EditText(requireContext());
        reasonInput.setHint("Reason for download (optional)");
        reasonInput.setMaxLines(3);
        builder.setView(reasonInput);
        
        // Confirming passes the trimmed reason, possibly empty, to requestDownloadPermission.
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
        // Shows the server's message with fixed advice appended. Closing it does nothing else.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("Download Limit Reached");
        builder.setMessage(message + "\n\nYou have reached your daily download limit. Please try again tomorrow or contact a group administrator.");
        builder.setPositiveButton("OK", null);
        builder.show();
    }
    
    /**
     * Request download permission from server
     */
    private void requestDownloadPermission(GroupDocument document, String reason) {
        // There are four outcomes, and each dismisses the progress dialog on the UI thread. The
        // granted callback only reports that the request was sent and awaits approval; it does not
        // start a download.
        ProgressDialog progressDialog = new ProgressDialog(requireContext());
        progressDialog.setTitle("Requesting Permission");
        progressDialog.setMessage("Sending download request...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        
        // As with the access check, the answers arrive on OkHttp's thread.
        android.app.Activity activity = requireActivity();
        com.telnelor.utils.FileSecurityManager.requestDownloadPermission(requireContext(), document.getId(), reason,
            new com.telnelor.utils.FileSecurityManager.DownloadPermissionCallback() {
                @Override
                public void onPermissionGranted() {
                    // activity was captured before the request, so this runnable does not depend
                    // on getActivity() at answer time.
                    activity.runOnUiThread(() -> {
                    progressDialog.dismiss();
                    Toast.makeText(requireContext(), "Permission request sent. You will be notified when approved.", Toast.LENGTH_LONG).show();
                    });
                }
                
                @Override
                public void onPermissionRequired(String message) {
                    activity.runOnUiThread(() -> {
                    progressDialog.dismiss();
                    Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
                    });
                }
                
                @Override
                public void onPermissionDenied(String reason) {
                    activity.runOnUiThread(() -> {
                    progressDialog.dismiss();
                    Toast.makeText(requireContext(), "Permission request failed: " + reason, Toast.LENGTH_SHORT).show();
                    });
                }
                
                @Override
                public void onError(String error) {
                    activity.runOnUiThread(() -> {
                    progressDialog.dismiss();
                    Toast.makeText(requireContext(), "Error requesting permission: " + error, Toast.LENGTH_SHORT).show();
                    });
                }
            });
    }
    
    // Show album options dialog
    private void showAlbumOptionsDialog(GalleryAlbum album) {
        android.util.Log.d("GroupPresentation", "showAlbumOptionsDialog called for album: " + album.getName());
        // The role check lives here because both album long-press listeners call this for every
        // user. Non-managers get no dialog. Index 1 goes through confirmDeleteAlbum.
        if (group == null || !group.canManageGroup()) return;
        
        String[] options = {"Edit", "Delete"};
        
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(album.getName());
        builder.setItems(options, (dialog, which) -> {
            switch (which) {
                case 0: // Edit
                    showEditAlbumDialog(album);
                    break;
                case 1: // Delete
                    confirmDeleteAlbum(album);
                    break;
            }
        });
        builder.show();
    }
    
    // Show document options dialog for admins
    private void showDocumentOptionsDialog(GroupDocument document) {
        // The index order must match the options array: 0 edit, 1 visibility, 2 download, 3
        // delete. Reordering one without the other sends choices to the wrong action.
        String[] options = {"Edit", "Visibility Settings", "Download", "Delete"};
        
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(document.getTitle());
        builder.setItems(options, (dialog, which) -> {
            switch (which) {
                case 0: // Edit
                    showEditDocumentDialog(document);
                    break;
                case 1: // Visibility Settings
                    showDocumentVisibilityDialog(document);
                    break;
                case 2: // Download
                    downloadDocument(document);
                    break;
                case 3: // Delete
                    confirmDeleteDocument(document);
                    break;
            }
        });
        builder.show();
    }
    
    // Album management methods
    private void showEditAlbumDialog(GalleryAlbum album) {
        Toast.makeText(requireContext(), "Album editing coming soon", Toast.LENGTH_SHORT).show();
    }
    
    private void showEditDocumentDialog(GroupDocument document) {
        Toast.makeText(requireContext(), "Document editing coming soon", Toast.LENGTH_SHORT).show();
    }
    
    private void showDocumentVisibilityDialog(GroupDocument document) {
        // The dialog gets the document itself and reports an updated copy back through the
        // listener.
        DocumentVisibilityDialog dialog = DocumentVisibilityDialog.newInstance(document);
        dialog.setOnVisibilityChangedListener(new DocumentVisibilityDialog.OnVisibilityChangedListener() {
            @Override
            public void onVisibilityChanged(GroupDocument updatedDocument) {
                // Update the document in the list
                for (int i = 0; i < documents.size(); i++) {
                    // The entry with the same id is replaced in place, and only that row is
                    // redrawn. If the id is no longer in the list, nothing changes.
                    if (documents.get(i).getId() == updatedDocument.getId()) {
                        documents.set(i, updatedDocument);
                        documentsAdapter.notifyItemChanged(i);
                        break;
                    }
                }
                // Refresh documents section visibility
                updateDocumentsVisibility();
            }
        });
        dialog.show(getParentFragmentManager(), "document_visibility");
    }
    
    private void confirmDeleteAlbum(GalleryAlbum album) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("Delete Album");
        builder.setMessage("Are you sure you want to delete \"" + album.getName() + "\"?");
        builder.setPositiveButton("Delete", (dialog, which) -> deleteAlbum(album));
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }
    
    private void confirmDeleteDocument(GroupDocument document) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("Delete Document");
        builder.setMessage("Are you sure you want to delete \"" + document.getTitle() + "\"?");
        builder.setPositiveButton("Delete", (dialog, which) -> deleteDocument(document));
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }
    
    private void deleteAlbum(GalleryAlbum album) {
        // The album is removed locally on success instead of reloading. List.remove uses
        // GalleryAlbum.equals. The album passed in is the same object held in galleryAlbums,
        // because every gallery adapter list is built from that list's elements.
        if (group == null) return;
        
        ApiClient apiClient = ApiClient.getInstance(requireContext());
        if (apiClient == null) return;
        
        String token = requireContext().getSharedPreferences("TelneLor", Context.MODE_PRIVATE)
                .getString("auth_token", "");
        
        // Show loading
        ProgressDialog progressDialog = new ProgressDialog(requireContext());
        progressDialog.setMessage("Deleting album...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        
        // Make DELETE request
        String path = "group/" + group.getId() + "/gallery/" + album.getId();
        // The route path embeds both the group id and the album id, and both are passed separately
        // as well.
        apiClient.getApiService().deletePhotoGallery("Bearer " + token, path, group.getId(), album.getId())
                .enqueue(new Callback<ApiResponse<Object>>() {
                    @Override
                    public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                        progressDialog.dismiss();
                        
                        if (response.isSuccessful() && response.body() != null) {
                            ApiResponse<Object> apiResponse = response.body();
                            if (apiResponse.isSuccess()) {
                                Toast.makeText(requireContext(), 
                                    "Album deleted successfully", 
                                    Toast.LENGTH_SHORT).show();
                                
                                // Remove from local list and refresh
                                galleryAlbums.remove(album);
                                // The adapter is rebuilt over the new paginated list, then the
                                // card is hidden if no album is left to show.
                                if (galleryRecyclerView != null) {
                                    setupGalleryAdapter();
                                }
                                updateGalleryVisibility();
                                
                            } else {
                                String errorMsg = apiResponse.getMessage() != null ? 
                                    apiResponse.getMessage() : "Failed to delete album";
                                Toast.makeText(requireContext(), errorMsg, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(requireContext(), 
                                "Server error: " + response.code(), 
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    
                    @Override
                    public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
                        progressDialog.dismiss();
                        Toast.makeText(requireContext(), 
                            "Network error: " + t.getMessage(), 
                            Toast.LENGTH_LONG).show();
                        android.util.Log.e("GroupPresentation", "Failed to delete album", t);
                    }
                });
    }
    
    private void deleteDocument(GroupDocument document) {
        Toast.makeText(requireContext(), "Document deletion coming soon", Toast.LENGTH_SHORT).show();
    }
    
    // Calendar tab setup methods
    private void setupCalendar() {
        // Initialize events adapter
        eventsAdapter = new GroupEventsAdapter(requireContext(), groupEvents);
        // A tap opens read-only details for everyone. A long press gives managers View, Edit and
        // Delete, while others get the same details view.
        eventsAdapter.setOnEventClickListener(new GroupEventsAdapter.OnEventClickListener() {
            @Override
            public void onEventClick(GroupEvent event, int position) {
                // Open event details for all users
                openEventDetails(event);
            }
            
            @Override
            public void onEventLongClick(GroupEvent event, int position) {
                // Show options (edit, delete) for admins only
                if (group != null && group.canManageGroup()) {
                    // The role is read at press time, so a role that arrives after setupCalendar
                    // still applies.
                    showEventOptionsDialog(event);
                } else {
                    // For non-admins, just open details
                    openEventDetails(event);
                }
            }
        });
        
        // Setup upcoming events recycler view
        if (upcomingEventsRecyclerView != null) {
            upcomingEventsRecyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
            upcomingEventsRecyclerView.setAdapter(eventsAdapter);
        }
        
        // Setup mini calendar
        if (miniCalendarView != null) {
            // CalendarView months are zero-based, hence month + 1. Month index 2 and day 5 format
            // as "-03-05" after the four-digit year. The selected date is only logged, and the
            // event list is not filtered by it.
            miniCalendarView.setOnDateChangeListener((view, year, month, dayOfMonth) -> {
                // Handle date selection
                String selectedDate = String.format(Locale.getDefault(), "%04d-%02d-%02d", year, month + 1, dayOfMonth);
                android.util.Log.d("GroupPresentation", "Calendar date selected: " + selectedDate);
            });
        }
        
        // Setup add event button
        if (addEventButton != null) {
            addEventButton.setOnClickListener(v -> {
                // The button is shown only to managers by updateEventsVisibility, and the tap
                // checks the current role again.
                if (group != null && group.canManageGroup()) {
                    openEventCreator();
                } else {
                    Toast.makeText(requireContext(), "Only moderators can create events", Toast.LENGTH_SHORT).show();
                }
            });
        }
        
        // Setup view all events button
        if (viewAllEventsButton != null) {
            viewAllEventsButton.setOnClickListener(v -> {
                openFullCalendarView();
            });
        }
        
        // Load events for this group
        loadGroupEvents();
    }
    
    private void loadGroupEvents() {
        // Replaces groupEvents from the server and then recomputes the calendar card. It runs from
        // setupCalendar and again after an event save comes back under request code 100.
        if (group == null) return;
        
        String token = TokenManager.getToken(requireContext());
        if (token == null) return;
        
        android.util.Log.d("GroupPresentation", "Loading events for group " + group.getId());
        
        // Events use their own route, without the extra path argument the pages and links requests
        // take.
        apiService.getGroupEvents("Bearer " + token, group.getId()).enqueue(new Callback<ApiResponse<List<GroupEvent>>>() {
            @Override
            public void onResponse(Call<ApiResponse<List<GroupEvent>>> call, Response<ApiResponse<List<GroupEvent>>> response) {
                // Every failure path empties groupEvents: an unsuccessful body, an HTTP error and a
                // network error alike. The calendar section is therefore shown only after a real
                // load.
                if (response.isSuccessful() && response.body() != null) {
                    if (response.body().isSuccess() && response.body().getData() != null) {
                        groupEvents.clear();
                        groupEvents.addAll(response.body().getData());
                        android.util.Log.d("GroupPresentation", "Loaded " + groupEvents.size() + " events successfully");
                        
                        if (eventsAdapter != null) {
                            eventsAdapter.notifyDataSetChanged();
                        }
                        updateEventsVisibility();
                    } else {
                        android.util.Log.w("GroupPresentation", "Events API returned unsuccessful response");
                        // Show no events
                        groupEvents.clear();
                        if (eventsAdapter != null) eventsAdapter.notifyDataSetChanged();
                        updateEventsVisibility();
                    }
                } else {
                    android.util.Log.e("GroupPresentation", "Events response unsuccessful: " + response.code());
                    // Show no events
                    groupEvents.clear();
                    if (eventsAdapter != null) eventsAdapter.notifyDataSetChanged();
                    updateEventsVisibility();
                }
            }
            
            @Override
            public void onFailure(Call<ApiResponse<List<GroupEvent>>> call, Throwable t) {
                android.util.Log.e("GroupPresentation", "Error loading events", t);
                // Show no events
                groupEvents.clear();
                if (eventsAdapter != null) eventsAdapter.notifyDataSetChanged();
                updateEventsVisibility();
            }
        });
    }
    
    private void addSampleEvents() {
        // Sample events used as a fallback when events can't be loaded
        groupEvents.clear();
        
        GroupEvent event1 = new GroupEvent();
        event1.setId(1);
        event1.setGroupId(group.getId());
        event1.setTitle("Team Meeting");
        event1.setDescription("Weekly team sync to discuss project progress");
        event1.setEventDate("2025-08-25T10:00:00Z");
        event1.setStartTime("10:00");
        event1.setEndTime("11:30");
        event1.setLocation("Conference Room A");
        event1.setEventType("meeting");
        event1.setPriority(2);
        
        GroupEvent event2 = new GroupEvent();
        event2.setId(2);
        event2.setGroupId(group.getId());
        event2.setTitle("Project Deadline");
        event2.setDescription("Final submission due");
        event2.setEventDate("2025-08-30T23:59:00Z");
        event2.setAllDay(true);
        event2.setEventType("deadline");
        event2.setPriority(3);
        
        groupEvents.add(event1);
        groupEvents.add(event2);
        
        if (eventsAdapter != null) {
            eventsAdapter.notifyDataSetChanged();
        }
        
    }
    
    private void updateEventsVisibility() {
        // The card is shown only while groupEvents is non-empty, so inside the visible branch the
        // empty-state view is always hidden and the list always shown. addEventButton is updated
        // only in that branch, and with no events it keeps whatever visibility it last had.
        if (calendarSection == null) return;
        
        // Hide or show entire calendar section based on events
        if (groupEvents.isEmpty()) {
            calendarSection.setVisibility(View.GONE);
            android.util.Log.d("GroupPresentation", "Calendar section hidden - no events");
        } else {
            calendarSection.setVisibility(View.VISIBLE);
            android.util.Log.d("GroupPresentation", "Calendar section visible - " + groupEvents.size() + " events");
            
            // Enable/disable add button based on permissions
            if (addEventButton != null) {
                // A null group counts as no permission.
                boolean canManage = group != null && group.canManageGroup();
                addEventButton.setVisibility(canManage ? View.VISIBLE : View.GONE);
            }
            
            // Update empty state and recycler view visibility
            if (noEventsTextView != null) {
                noEventsTextView.setVisibility(groupEvents.isEmpty() ? View.VISIBLE : View.GONE);
            }
            if (upcomingEventsRecyclerView != null) {
                upcomingEventsRecyclerView.setVisibility(groupEvents.isEmpty() ? View.GONE : View.VISIBLE);
            }
        }
    }
    
    private void openEventDetails(GroupEvent event) {
        // Open event details in the creator activity in read-only mode
        Intent intent = new Intent(requireContext(), com.telnelor.activities.EventCreatorActivity.class);
        // With a null group, the id is sent as -1 and the name as an empty string. view_mode true
        // opens the creator read-only. Request code 100 still lets a save made from that screen
        // reload the events.
        intent.putExtra("group_id", group != null ? group.getId() : -1);
        intent.putExtra("group_name", group != null ? group.getName() : "");
        intent.putExtra("event_id", event.getId());
        intent.putExtra("event_title", event.getTitle());
        intent.putExtra("event_description", event.getDescription());
        intent.putExtra("event_location", event.getLocation());
        intent.putExtra("event_date", event.getEventDate());
        intent.putExtra("event_start_time", event.getStartTime());
        intent.putExtra("event_end_time", event.getEndTime());
        intent.putExtra("event_all_day", event.isAllDay());
        intent.putExtra("view_mode", true); // Indicate this is view-only mode
        startActivityForResult(intent, 100);
    }
    
    private void openEventCreator() {
        // Open event creation interface
        Intent intent = new Intent(requireContext(), com.telnelor.activities.EventCreatorActivity.class);
        // Only the group id and name are sent, with no event extras. A result with event_saved
        // true reloads events through onActivityResult.
        intent.putExtra("group_id", group != null ? group.getId() : -1);
        intent.putExtra("group_name", group != null ? group.getName() : "");
        startActivityForResult(intent, 100);
    }
    
    private void openFullCalendarView() {
        // Open full calendar view with all group events
        Intent intent = new Intent(requireContext(), com.telnelor.activities.FullCalendarActivity.class);
        // Started without a result, so changes made in the full calendar do not reload this card.
        intent.putExtra("group_id", group != null ? group.getId() : -1);
        intent.putExtra("group_name", group != null ? group.getName() : "");
        startActivity(intent);
    }
    
    private void showEventOptionsDialog(GroupEvent event) {
        // The item index maps to the action: 0 view, 1 edit, 2 delete after confirmation. Only a
        // manager's long press reaches this dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(event.getTitle());
        
        String[] options = {"View Event", "Edit Event", "Delete Event"};
        builder.setItems(options, (dialog, which) -> {
            switch (which) {
                case 0: // View Event
                    openEventDetails(event);
                    break;
                case 1: // Edit Event
                    editEvent(event);
                    break;
                case 2: // Delete Event
                    confirmDeleteEvent(event);
                    break;
            }
        });
        
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }
    
    private void editEvent(GroupEvent event) {
        // The editor gets the extras FullCalendarActivity gives it; request code 100 reloads the
        // events when it reports a save.
        Intent intent = new Intent(requireContext(), com.telnelor.activities.EventCreatorActivity.class);
        // Unlike openEventDetails, this sends no date, time or all-day extras and no view_mode.
        intent.putExtra("group_id", group != null ? group.getId() : -1);
        intent.putExtra("group_name", group != null ? group.getName() : "");
        intent.putExtra("event_id", event.getId());
        intent.putExtra("event_title", event.getTitle());
        intent.putExtra("event_description", event.getDescription());
        intent.putExtra("event_location", event.getLocation());
        startActivityForResult(intent, 100);
    }
    
    private void confirmDeleteEvent(GroupEvent event) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("Delete Event");
        builder.setMessage("Are you sure you want to delete \"" + event.getTitle() + "\"?");
        builder.setPositiveButton("Delete", (dialog, which) -> deleteEvent(event));
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }
    
    private void deleteEvent(GroupEvent event) {
        // A missing token asks the user to log in again, before any request is made.
        String token = TokenManager.getToken(requireContext());
        if (token == null) {
            Toast.makeText(requireContext(), "Please log in again", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Get ApiClient for delete operation
        ApiClient apiClient = ApiClient.getInstance(requireContext());
        if (apiClient == null) {
            Toast.makeText(requireContext(), "Network error", Toast.LENGTH_SHORT).show();
            return;
        }
        
        apiClient.getApiService().deleteEvent("Bearer " + token, event.getId()).enqueue(new Callback<ApiResponse<Object>>() {
            @Override
            public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                // Success is judged by the HTTP status alone, not by the body's success flag as
                // the other deletions do. The event is removed locally using GroupEvent.equals,
                // and the card is rechecked, so deleting the last event hides the calendar
                // section.
                if (response.isSuccessful()) {
                    // Remove from local list
                    groupEvents.remove(event);
                    // The whole list is redrawn rather than just the removed row.
                    if (eventsAdapter != null) {
                        eventsAdapter.notifyDataSetChanged();
                    }
                    updateEventsVisibility();
                    Toast.makeText(requireContext(), "Event deleted", Toast.LENGTH_SHORT).show();
                } else {
                    android.util.Log.e("GroupPresentation", "Delete event failed: " + response.code());
                    Toast.makeText(requireContext(), "Failed to delete event", Toast.LENGTH_SHORT).show();
                }
            }
            
            @Override
            public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
                android.util.Log.e("GroupPresentation", "Delete event error: " + t.getMessage());
                Toast.makeText(requireContext(), "Network error", Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    // Open the screen for a section when its button is clicked
    private void scrollToSection(String sectionName) {
        // Each of the names "calendar", "gallery", "information" and "links" opens its own
        // activity, and nothing is scrolled. Any other name only shows a toast.
        android.util.Log.d("GroupPresentation", "Button clicked for section: " + sectionName);
        
        // Navigate to appropriate management activities
        if ("calendar".equals(sectionName)) {
            openCalendarActivity();
        } else if ("gallery".equals(sectionName)) {
            openFullGallery();
        } else if ("information".equals(sectionName)) {
            openInformationPages();
        } else if ("links".equals(sectionName)) {
            openGroupLinks();
        } else {
            // Show feedback for other sections
            Toast.makeText(requireContext(), "Clicked: " + sectionName + " section", Toast.LENGTH_SHORT).show();
        }
    }
    
    private void openCalendarActivity() {
        // Unlike openFullCalendarView, this passes can_manage. group must be non-null.
        android.util.Log.d("GroupPresentation", "Opening calendar activity for group: " + group.getId());
        Intent intent = new Intent(requireContext(), FullCalendarActivity.class);
        intent.putExtra("group_id", group.getId());
        intent.putExtra("group_name", group.getName());
        intent.putExtra("can_manage", group.canManageGroup());
        startActivityForResult(intent, 2001);
    }
    
    private void openFullGallery() {
        // show_all_albums is set to true. Request code 1002 reloads the presentation media on
        // RESULT_OK, as openMediaGallery does.
        android.util.Log.d("GroupPresentation", "Opening full gallery for group: " + group.getId());
        Intent intent = new Intent(requireContext(), com.telnelor.activities.PhotoGalleryActivity.class);
        intent.putExtra("group_id", group.getId());
        intent.putExtra("can_manage", group.canManageGroup());
        intent.putExtra("show_all_albums", true); // Show all albums, not just recent photos
        startActivityForResult(intent, 1002);
    }
    
    private void openInformationPages() {
        // Opens the list screen for this group's pages with can_manage set from the current role.
        // group must be non-null. It is not started for a result, so the pages here do not reload
        // on return.
        android.util.Log.d("GroupPresentation", "Opening information pages for group: " + group.getId());
        Intent intent = new Intent(requireContext(), com.telnelor.activities.GroupPagesListActivity.class);
        intent.putExtra("group_id", group.getId());
        intent.putExtra("group_name", group.getName());
        intent.putExtra("can_manage", group.canManageGroup());
        startActivity(intent);
    }
    
    private void openGroupLinks() {
        // The links counterpart of openInformationPages. It sends the same three extras and is not
        // awaited either.
        android.util.Log.d("GroupPresentation", "Opening group links for group: " + group.getId());
        Intent intent = new Intent(requireContext(), com.telnelor.activities.GroupLinksListActivity.class);
        intent.putExtra("group_id", group.getId());
        intent.putExtra("group_name", group.getName());
        intent.putExtra("can_manage", group.canManageGroup());
        startActivity(intent);
    }
    
    // Recent photos methods
    private void setupRecentPhotos() {
        // Binds a three-column grid over recentPhotos, which loadRecentPhotos refills. The
        // view-all button opens PhotoGalleryActivity under request code 1002.
        if (recentPhotosRecyclerView == null) return;
        
        // Setup grid layout for photos (3 columns)
        androidx.recyclerview.widget.GridLayoutManager gridLayoutManager = 
            new androidx.recyclerview.widget.GridLayoutManager(requireContext(), 3);
        recentPhotosRecyclerView.setLayoutManager(gridLayoutManager);
        
        // Initialize adapter
        recentPhotosAdapter = new GalleryPhotosAdapter(requireContext(), recentPhotos);
        recentPhotosRecyclerView.setAdapter(recentPhotosAdapter);
        
        // Set click listener
        recentPhotosAdapter.setOnPhotoClickListener(new GalleryPhotosAdapter.OnPhotoClickListener() {
            @Override
            public void onPhotoClick(GalleryPhoto photo, int position) {
                openPhotoViewer(photo);
            }
            
            @Override
            public void onPhotoLongClick(GalleryPhoto photo, int position) {
            }
        });
        
        // Setup view all button
        if (viewFullGalleryButton != null) {
            // The view-all button goes through openMediaGallery, whose result reloads only the
            // presentation media.
            viewFullGalleryButton.setOnClickListener(v -> openMediaGallery());
        }
    }
    
    private void loadRecentPhotos() {
        // recentPhotos is cleared before the request is made. Every failure path therefore ends on
        // the empty placeholder through updateRecentPhotosVisibility, and success appends the
        // server's photos to the cleared list.
        if (group == null) return;
        
        android.util.Log.d("GroupPresentation", "Loading recent photos for group " + group.getId());
        
        // Clear existing photos first
        recentPhotos.clear();
        
        // Without an ApiClient, the placeholder is shown at once and no request is made.
        ApiClient apiClient = ApiClient.getInstance(requireContext());
        if (apiClient == null) {
            updateRecentPhotosVisibility();
            return;
        }
        
        String token = requireContext().getSharedPreferences("TelneLor", Context.MODE_PRIVATE)
                .getString("auth_token", "");
        
        apiClient.getApiService().getRecentPhotos("Bearer " + token, "group/recent-photos", group.getId())
                .enqueue(new Callback<ApiResponse<List<GalleryPhoto>>>() {
                    @Override
                    public void onResponse(Call<ApiResponse<List<GalleryPhoto>>> call, 
                                         Response<ApiResponse<List<GalleryPhoto>>> response) {
                        android.util.Log.d("GroupPresentation", "Recent photos response: code=" + 
                                response.code() + ", successful=" + response.isSuccessful());
                        
                        if (response.isSuccessful() && response.body() != null) {
                            ApiResponse<List<GalleryPhoto>> apiResponse = response.body();
                            if (apiResponse.isSuccess() && apiResponse.getData() != null) {
                                List<GalleryPhoto> photos = apiResponse.getData();
                                android.util.Log.d("GroupPresentation", "Loaded " + photos.size() + " recent photos successfully");
                                
                                // The photos are appended rather than replacing the list, relying
                                // on the clear done before the request.
                                recentPhotos.addAll(photos);
                                if (recentPhotosAdapter != null) {
                                    recentPhotosAdapter.notifyDataSetChanged();
                                }
                                updateRecentPhotosVisibility();
                            } else {
                                android.util.Log.w("GroupPresentation", "Recent photos API error: " + apiResponse.getMessage());
                                updateRecentPhotosVisibility();
                            }
                        } else {
                            android.util.Log.e("GroupPresentation", "Failed to load recent photos: " + response.code());
                            updateRecentPhotosVisibility();
                        }
                    }
                    
                    @Override
                    public void onFailure(Call<ApiResponse<List<GalleryPhoto>>> call, Throwable t) {
                        android.util.Log.e("GroupPresentation", "Network error loading recent photos", t);
                        updateRecentPhotosVisibility();
                    }
                });
    }
    
    private void updateRecentPhotosVisibility() {
        // Both the grid and the placeholder must be present, and otherwise nothing changes.
        // Exactly one of the two is visible afterwards.
        if (recentPhotosRecyclerView == null || noPhotosLayout == null) return;
        
        if (recentPhotos.isEmpty()) {
            recentPhotosRecyclerView.setVisibility(View.GONE);
            noPhotosLayout.setVisibility(View.VISIBLE);
        } else {
            recentPhotosRecyclerView.setVisibility(View.VISIBLE);
            noPhotosLayout.setVisibility(View.GONE);
        }
    }
    
    private void openPhotoViewer(GalleryPhoto photo) {
        // The photo's caption is sent in the sender_name extra, and the type is fixed to "image".
        Intent intent = new Intent(requireContext(), com.telnelor.activities.MediaViewerActivity.class);
        intent.putExtra("media_url", photo.getFileUrl());
        intent.putExtra("media_type", "image");
        intent.putExtra("file_name", photo.getOriginalName());
        intent.putExtra("sender_name", photo.getCaption());
        startActivity(intent);
    }
    
    // Top rated content methods
    private void setupTopRatedContent() {
        // The adapter starts empty and is not kept in a field. updateTopRatedContent gets it back
        // from the RecyclerView and pushes new items through updateContent.
        if (topRatedContentRecyclerView == null) return;
        
        // Setup grid layout for rated content (3 columns)
        topRatedContentRecyclerView.setLayoutManager(new GridLayoutManager(requireContext(), 3));
        
        // Initialize adapter
        RatedContentAdapter adapter = new RatedContentAdapter(requireContext(), new ArrayList<>());
        // Only taps are handled. They open the viewer at the tapped item's position in
        // topRatedContent.
        adapter.setOnRatedContentClickListener(new RatedContentAdapter.OnRatedContentClickListener() {
            @Override
            public void onRatedContentClick(RatedContent content) {
                openRatedContentViewer(content);
            }
            
            @Override
            public void onRateContent(RatedContent content, int rating) {
            }
        });
        topRatedContentRecyclerView.setAdapter(adapter);
        
        // Setup view all button
        if (viewAllRatedContentButton != null) {
            viewAllRatedContentButton.setOnClickListener(v -> {
                Toast.makeText(requireContext(), "View all rated content - feature coming soon!", Toast.LENGTH_SHORT).show();
            });
        }
    }
    
    private void loadTopRatedContent() {
        // Requires a group, an ApiService and a token. Each failure path shows the empty state by
        // passing an empty list.
        if (group == null || apiService == null) return;
        
        String token = TokenManager.getToken(requireContext());
        if (token == null) return;
        
        // Load top rated content from the API
        Call<ApiResponse<List<RatedContent>>> call = apiService.getTopRatedContent("Bearer " + token, "group/top-rated", group.getId());
        call.enqueue(new Callback<ApiResponse<List<RatedContent>>>() {
            @Override
            public void onResponse(Call<ApiResponse<List<RatedContent>>> call, Response<ApiResponse<List<RatedContent>>> response) {
                if (!isAdded()) return; // Check if fragment is still attached
                
                // Success requires the HTTP status, a body and the API's success flag. The data
                // list is then handed on as it came.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    List<RatedContent> ratedContent = response.body().getData();
                    updateTopRatedContent(ratedContent);
                } else {
                    // Fallback to empty list
                    updateTopRatedContent(new ArrayList<>());
                }
            }
            
            @Override
            public void onFailure(Call<ApiResponse<List<RatedContent>>> call, Throwable t) {
                if (!isAdded()) return;
                
                // Fallback to empty list
                updateTopRatedContent(new ArrayList<>());
            }
        });
    }
    
    private void updateTopRatedContent(List<RatedContent> ratedContent) {
        // Keeps topRatedContent in step with the adapter, because openRatedContentViewer looks up
        // positions in that field.
        if (!isAdded() || topRatedContentRecyclerView == null) return;
        
        topRatedContent.clear();
        topRatedContent.addAll(ratedContent);
        
        // The cast relies on setupTopRatedContent having attached a RatedContentAdapter. If no
        // adapter is attached, only the field and the visibility update.
        RatedContentAdapter adapter = (RatedContentAdapter) topRatedContentRecyclerView.getAdapter();
        if (adapter != null) {
            adapter.updateContent(ratedContent);
        }
        
        // Update visibility
        if (ratedContent.isEmpty()) {
            // An empty list hides the grid and shows noRatedContentLayout. Content does the
            // reverse.
            topRatedContentRecyclerView.setVisibility(View.GONE);
            noRatedContentLayout.setVisibility(View.VISIBLE);
        } else {
            topRatedContentRecyclerView.setVisibility(View.VISIBLE);
            noRatedContentLayout.setVisibility(View.GONE);
        }
    }
    
    private void updateTopRatedContentVisibility() {
        // Same rule as applySectionVisibility for this card: it is shown unless a loaded style
        // turns it off.
        if (topRatedContentCard == null) return;
        
        // Check if presentation style allows showing top rated content
        boolean shouldShow = currentStyle == null || currentStyle.shouldShowTopRatedContent();
        topRatedContentCard.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
    }
    
    private void openRatedContentViewer(RatedContent content) {
        // Find the position of the content in the list
        int position = topRatedContent.indexOf(content);
        
        // Get group ID from arguments
        int groupId = getArguments() != null ? getArguments().getInt("group_id", -1) : -1;
        
        // The viewer gets the group id from the arguments rather than from group, plus the index
        // of the tapped item. Either value is -1 when the arguments are missing or the item is not
        // in topRatedContent. No content list is passed along.
        Intent intent = new Intent(requireContext(), FeaturedContentViewerActivity.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("initial_position", position);
        startActivity(intent);
    }
}
