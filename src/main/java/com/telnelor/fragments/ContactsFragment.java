package com.telnelor.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.telnelor.R;
import com.telnelor.activities.CallHistoryActivity;
import com.telnelor.activities.MainActivity;
import com.telnelor.adapters.ContactRequestsAdapter;
import com.telnelor.adapters.ContactsAdapter;
import com.telnelor.models.ApiResponse;
import com.telnelor.models.CallLogEntry;
import com.telnelor.models.ContactRequest;
import com.telnelor.models.User;
import com.telnelor.network.ApiClient;
import com.telnelor.utils.CacheManager;
import com.telnelor.utils.ErrorLogger;
import com.telnelor.utils.SearchManager;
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
 * Screen that lists either the user's contacts or, after loadGroupMembers, the members of one
 * group, plus a section of pending contact requests. contactsList is what the list shows. Every
 * update clears and refills that same list in place, then calls notifyDataSetChanged, so the list
 * object itself is never replaced.
 */
public class ContactsFragment extends Fragment implements ContactsAdapter.OnContactClickListener, ContactRequestsAdapter.OnRequestActionListener {
    private static final String TAG = "ContactsFragment";
    private RecyclerView recyclerViewContacts, recyclerViewRequests;
    private CardView layoutPendingRequests;
    private View progressBar, emptyView;
    public ContactsAdapter contactsAdapter;
    private ContactRequestsAdapter requestsAdapter;
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    private List<User> contactsList = new ArrayList<>();
    /**
     * Filled only by full contact loads, from the cache or the network. Searches and group member
     * loads never write it, so every filter runs against the complete contact set.
     */
    private List<User> originalContactsList = new ArrayList<>(); // Keep original list for filtering
    private List<ContactRequest> requestsList = new ArrayList<>();
    /**
     * When true, onResume and the periodic refresh do not call loadContacts. Only loadGroupMembers
     * sets it; loadContacts and loadNormalContacts clear it.
     */
    private boolean isInGroupMode = false; // Track if we're showing group members
    /**
     * -1 means no group. handleGroupMemberMute refuses to act while it is -1.
     */
    private int currentGroupId = -1; // Track current group for group actions

    // Periodic refresh for contact status
    private static final long STATUS_REFRESH_INTERVAL = 60000; // 60 seconds
    /**
     * Bound to the main looper so the refresh runnable runs on the UI thread and may touch views.
     */
    private Handler statusRefreshHandler = new Handler(Looper.getMainLooper());
    private Runnable statusRefreshRunnable;

    // Smart caching for contacts
    private static final long CONTACTS_CACHE_DURATION = 120000; // 2 minutes cache
    private long lastContactsLoadTime = 0;
    /**
     * One-shot flag read and reset by loadContacts. Set it before calling loadContacts to skip the
     * cache once.
     */
    private boolean forceRefreshOnNextLoad = false;

    // Search debouncing
    private Handler searchHandler = new Handler(Looper.getMainLooper());
    private static final int SEARCH_DELAY_MS = 300; // 300ms delay
    private Runnable searchRunnable;

    // Search settings
    private boolean isAutoSearchEnabled = true;

    // Broadcast receiver for contact highlighting
    private BroadcastReceiver contactHighlightReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // One receiver serves three actions, registered in onResume. A row highlighted on
            // HIGHLIGHT_CONTACT is cleared on PTT_PLAYBACK_FINISHED for the same sender.
            if ("HIGHLIGHT_CONTACT".equals(intent.getAction())) {
                String senderId = intent.getStringExtra("sender_id");
                if (senderId != null && contactsAdapter != null) {
                    try {
                        // sender_id arrives as a string. Anything that is not a decimal int,
                        // including empty or out-of-range text, is logged and ignored.
                        int id = Integer.parseInt(senderId);
                        contactsAdapter.highlightContact(id);
                        Log.d(TAG, "Contact highlighted for sender: " + id);
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "Invalid sender ID for highlighting: " + senderId);
                    }
                }
            } else if ("PTT_PLAYBACK_FINISHED".equals(intent.getAction())) {
                String senderId = intent.getStringExtra("sender_id");
                if (senderId != null && contactsAdapter != null) {
                    try {
                        int id = Integer.parseInt(senderId);
                        contactsAdapter.clearHighlight(id);
                        Log.d(TAG, "Contact highlight cleared for sender: " + id);
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "Invalid sender ID for clearing highlight: " + senderId);
                    }
                }
            } else if ("com.telnelor.WHISPER_MODE_CHANGED".equals(intent.getAction())) {
                boolean isEnabled = intent.getBooleanExtra("whisper_mode_enabled", false);
                Log.d(TAG, "Received whisper mode change broadcast: " + isEnabled);
                updateWhisperModeIcon(isEnabled);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contacts, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        applyTheme(view);
        // initViews and both adapter setups must run before loadContacts. Load callbacks call
        // setLoading and contactsAdapter.notifyDataSetChanged, which need these views and the
        // adapter to exist.
        initViews(view);
        setupRecyclerView();
        setupRequestsRecyclerView();
        loadSearchSettings();
        // isInGroupMode lives on the fragment instance, so a recreated view in group mode does not
        // reload contacts.
        if (!isInGroupMode) {
            loadContacts();
        }
        loadPendingRequests();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!isInGroupMode) {
            // An empty list also appears after a search with no matches. Resuming then reloads the
            // full contact list and replaces that result.
            if (contactsList.isEmpty()) {
                Log.d(TAG, "No cached contacts, loading from network");
                loadContacts();
            } else {
                Log.d(TAG, "Using cached contacts (" + contactsList.size() + " contacts)");
                contactsAdapter.notifyDataSetChanged();
                updateEmptyView();
            }
        }

        // Register broadcast receiver for contact highlighting
        IntentFilter filter = new IntentFilter();
        filter.addAction("HIGHLIGHT_CONTACT");
        filter.addAction("PTT_PLAYBACK_FINISHED");
        filter.addAction("com.telnelor.WHISPER_MODE_CHANGED");
        // Registered in onResume and unregistered in onPause, so highlight and whisper broadcasts
        // reach this screen only while it is resumed.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(contactHighlightReceiver, filter);
        Log.d(TAG, "Contact highlight broadcast receiver registered");

        startStatusRefresh();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregister broadcast receiver
        try {
            // Wrapped so an unregister failure cannot stop stopStatusRefresh below from running.
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(contactHighlightReceiver);
            Log.d(TAG, "Contact highlight broadcast receiver unregistered");
        } catch (Exception e) {
            Log.e(TAG, "Error unregistering broadcast receiver: " + e.getMessage());
        }

        stopStatusRefresh();
    }

    private void initViews(View view) {
        recyclerViewContacts = view.findViewById(R.id.recyclerViewContacts);
        recyclerViewRequests = view.findViewById(R.id.recyclerViewRequests);
        layoutPendingRequests = view.findViewById(R.id.layoutPendingRequests);
        progressBar = view.findViewById(R.id.progressBar);
        emptyView = view.findViewById(R.id.emptyView);

        // Initialize security status bar (without whisper mode - that's in main header only)
        initSecurityStatusBar(view);
    }

    /**
     * Each icon is only ever made visible here, never hidden. Icons for disabled modes keep the
     * visibility set in the layout. RSA defaults to on and the others to off.
     */
    private void initSecurityStatusBar(View view) {
        // Find security status bar elements
        View securityStatusBar = view.findViewById(R.id.securityStatusBarWrapper);
        ImageView iconRSAEncryption = view.findViewById(R.id.iconRSAEncryptionContacts);
        ImageView iconE2EEncryption = view.findViewById(R.id.iconE2EEncryptionContacts);
        ImageView iconSignalProtocol = view.findViewById(R.id.iconSignalProtocolContacts);
        ImageView iconCustomProtocol = view.findViewById(R.id.iconCustomProtocolContacts);
        ImageView iconTrafficObfuscation = view.findViewById(R.id.iconTrafficObfuscationContacts);
        ImageView iconMetadataProtection = view.findViewById(R.id.iconMetadataProtectionContacts);
        ImageView iconAnonymousMode = view.findViewById(R.id.iconAnonymousModeContacts);

        // Get SharedPreferences to check enabled security modes
        SharedPreferences prefs = requireContext().getSharedPreferences("TelneLor", Context.MODE_PRIVATE);
        // Only logged. The bar is shown whether or not any mode is enabled.
        boolean hasAnySecurityEnabled = false;

        // Check RSA (enabled by default)
        boolean rsaEnabled = prefs.getBoolean("security_rsa_enabled", true);
        Log.d(TAG, "RSA Enabled: " + rsaEnabled);
        if (rsaEnabled && iconRSAEncryption != null) {
            iconRSAEncryption.setVisibility(View.VISIBLE);
            hasAnySecurityEnabled = true;
        }

        // Check E2E
        boolean e2eEnabled = prefs.getBoolean("whisper_rsa_enabled", false);
        if (e2eEnabled && iconE2EEncryption != null) {
            iconE2EEncryption.setVisibility(View.VISIBLE);
            hasAnySecurityEnabled = true;
        }

        // Check Signal Protocol
        boolean signalEnabled = prefs.getBoolean("whisper_signal_enabled", false);
        if (signalEnabled && iconSignalProtocol != null) {
            iconSignalProtocol.setVisibility(View.VISIBLE);
            hasAnySecurityEnabled = true;
        }

        // Check Custom Protocol
        boolean customEnabled = prefs.getBoolean("security_custom_protocol_enabled", false);
        if (customEnabled && iconCustomProtocol != null) {
            iconCustomProtocol.setVisibility(View.VISIBLE);
            hasAnySecurityEnabled = true;
        }

        // Check Traffic Obfuscation
        boolean obfuscationEnabled = prefs.getBoolean("security_obfuscation_enabled", false);
        if (obfuscationEnabled && iconTrafficObfuscation != null) {
            iconTrafficObfuscation.setVisibility(View.VISIBLE);
            hasAnySecurityEnabled = true;
        }

        // Check Metadata Protection
        boolean metadataEnabled = prefs.getBoolean("whisper_metadata_protection_enabled", false);
        if (metadataEnabled && iconMetadataProtection != null) {
            iconMetadataProtection.setVisibility(View.VISIBLE);
            hasAnySecurityEnabled = true;
        }

        // Check Anonymous Mode
        boolean anonymousEnabled = prefs.getBoolean("security_anonymous_enabled", false);
        if (anonymousEnabled && iconAnonymousMode != null) {
            iconAnonymousMode.setVisibility(View.VISIBLE);
            hasAnySecurityEnabled = true;
        }

        Log.d(TAG, "Has any security enabled: " + hasAnySecurityEnabled);

        // ALWAYS show the security bar for now (for debugging)
        if (securityStatusBar != null) {
            // The wrapper is made visible here, while the theme is applied to the inner card,
            // securityStatusBar.
            securityStatusBar.setVisibility(View.VISIBLE);
            Log.d(TAG, "Security status bar forced to VISIBLE for debugging");
            // Apply theme to security status bar
            applySecurityBarTheme(view);
        } else {
            Log.e(TAG, "Security status bar view is null!");
        }
    }

    /**
     * Only logs. Returns early when the view has already been destroyed.
     */
    private void updateWhisperModeIcon(boolean isEnabled) {
        // Whisper mode is controlled from the main header icon only
        if (getView() == null) return;

        Log.d(TAG, "Whisper mode update handled by main header only");
    }

    private void applySecurityBarTheme(View view) {
        try {
            // Theme failures are caught, so a bad theme value cannot stop initSecurityStatusBar.
            CardView securityCard = view.findViewById(R.id.securityStatusBar);
            if (securityCard != null) {
                ThemeManager.Theme theme = ThemeManager.getTheme(requireContext());

                // TRON uses its own surface colour and elevation 12; other themes use the theme
                // surface colour and elevation 8.
                if (theme == ThemeManager.Theme.TRON) {
                    securityCard.setCardBackgroundColor(ContextCompat.getColor(requireContext(), R.color.theme_tron_surface));
                    securityCard.setCardElevation(12f);
                } else {
                    securityCard.setCardBackgroundColor(ThemeManager.getSurfaceColor(requireContext()));
                    securityCard.setCardElevation(8f);
                }

                // Apply outline shadow color
                if (theme == ThemeManager.Theme.TRON) {
                    securityCard.setOutlineAmbientShadowColor(ContextCompat.getColor(requireContext(), R.color.theme_primary));
                    securityCard.setOutlineSpotShadowColor(ContextCompat.getColor(requireContext(), R.color.theme_primary));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error applying security bar theme", e);
        }
    }

    private void setupRecyclerView() {
        // The adapter is built with contactsList. All later changes refill this list and notify
        // the adapter.
        contactsAdapter = new ContactsAdapter(requireContext(), contactsList, this);
        recyclerViewContacts.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerViewContacts.setAdapter(contactsAdapter);
    }

    private void setupRequestsRecyclerView() {
        requestsAdapter = new ContactRequestsAdapter(this);
        recyclerViewRequests.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerViewRequests.setAdapter(requestsAdapter);
    }

    private void setupEmailSearch() {
    }

    /**
     * Resolves isAutoSearchEnabled. A successful response wins, and defaults to true if the key is
     * missing. An unsuccessful response or an error reads the local "PTTPrefs" value, which also
     * defaults to true. "PTTPrefs" is a different preferences file from the "TelneLor" file read
     * in initSecurityStatusBar.
     */
    private void loadSearchSettings() {
        compositeDisposable.add(
                ApiClient.getInstance(requireContext()).getApiService().getAppSettings()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                response -> {
                                    Log.d(TAG, "Settings API response: " + response.toString());
                                    if (response.isSuccess() && response.getData() != null) {
                                        JsonObject settings = response.getData();
                                        Log.d(TAG, "Settings data: " + settings.toString());

                                        // Check if contact_auto_search_enabled exists in the response
                                        if (settings.has("contact_auto_search_enabled")) {
                                            // The server value overwrites any local preference.
                                            // The local value is not updated from it.
                                            isAutoSearchEnabled = settings.get("contact_auto_search_enabled").getAsBoolean();
                                            Log.d(TAG, "Search settings loaded from server: autoSearch=" + isAutoSearchEnabled);
                                        } else {
                                            // If no setting exists, default to true
                                            isAutoSearchEnabled = true;
                                            Log.d(TAG, "No contact_auto_search_enabled in response, using default: true");
                                        }
                                    } else {
                                        // Fallback to local preferences if API fails
                                        SharedPreferences prefs = requireContext().getSharedPreferences("PTTPrefs", Context.MODE_PRIVATE);
                                        isAutoSearchEnabled = prefs.getBoolean("contact_auto_search_enabled", true);
                                        Log.d(TAG, "API failed, using local search settings: autoSearch=" + isAutoSearchEnabled);
                                    }
                                },
                                throwable -> {
                                    // Fallback to local preferences if API fails
                                    SharedPreferences prefs = requireContext().getSharedPreferences("PTTPrefs", Context.MODE_PRIVATE);
                                    isAutoSearchEnabled = prefs.getBoolean("contact_auto_search_enabled", true);
                                    Log.d(TAG, "Error loading server settings, using local: autoSearch=" + isAutoSearchEnabled + ", error: " + throwable.getMessage());
                                }
                        )
        );
    }


    private void filterContacts(String searchQuery) {
        Log.d(TAG, "filterContacts called with query: '" + searchQuery + "', originalList size: " + originalContactsList.size());

        // Queries of 2 or more characters go to the server search, which merges in local matches.
        // Shorter queries filter only local contacts. For example, "a" filters locally and "al"
        // queries the server. An empty query matches every contact, because contains("") is always
        // true.
        if (searchQuery.length() >= 2) {
            // For 2+ characters, search the database for all users (including non-contacts)
            searchDatabaseUsers(searchQuery);
            return;
        }

        // For less than 2 characters, filter only local contacts
        if (originalContactsList.isEmpty()) {
            // Returns without touching contactsList, so whatever was on screen stays.
            Log.d(TAG, "Original contacts list is empty, cannot filter");
            return;
        }

        List<User> filteredContacts = new ArrayList<>();
        String query = searchQuery.toLowerCase();

        for (User contact : originalContactsList) {
            boolean matchesUsername = contact.getUsername() != null &&
                    contact.getUsername().toLowerCase().contains(query);
            boolean matchesEmail = contact.getEmail() != null &&
                    contact.getEmail().toLowerCase().contains(query);
            boolean matchesDisplayName = contact.getDisplayName() != null &&
                    contact.getDisplayName().toLowerCase().contains(query);

            if (matchesUsername || matchesEmail || matchesDisplayName) {
                filteredContacts.add(contact);
                Log.d(TAG, "Local match found: " + contact.getUsername() + " (username:" + matchesUsername + ", email:" + matchesEmail + ", display:" + matchesDisplayName + ")");
            }
        }

        Log.d(TAG, "Local filter complete: " + filteredContacts.size() + " matches out of " + originalContactsList.size() + " total contacts");
        contactsList.clear();
        contactsList.addAll(filteredContacts);
        contactsAdapter.notifyDataSetChanged();
        updateEmptyView();
    }

    private void searchDatabaseUsers(String query) {
        Log.d(TAG, "searchDatabaseUsers called with query: '" + query + "'");

        compositeDisposable.add(
                ApiClient.getInstance(requireContext()).getApiService().searchUsersByQuery(query)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                response -> {
                                    if (response.isSuccess() && response.getData() != null) {
                                        List<User> searchResults = response.getData();
                                        Log.d(TAG, "Database search found " + searchResults.size() + " users");

                                        // Show both local contact matches and database results
                                        List<User> combinedResults = new ArrayList<>();

                                        // First add matching local contacts
                                        String localQuery = query.toLowerCase();
                                        // Local matches come first, so existing contacts are
                                        // listed ahead of non-contacts from the server.
                                        for (User contact : originalContactsList) {
                                            boolean matchesUsername = contact.getUsername() != null &&
                                                    contact.getUsername().toLowerCase().contains(localQuery);
                                            boolean matchesEmail = contact.getEmail() != null &&
                                                    contact.getEmail().toLowerCase().contains(localQuery);
                                            boolean matchesDisplayName = contact.getDisplayName() != null &&
                                                    contact.getDisplayName().toLowerCase().contains(localQuery);

                                            if (matchesUsername || matchesEmail || matchesDisplayName) {
                                                combinedResults.add(contact);
                                            }
                                        }

                                        // Then add database search results that aren't already in contacts
                                        for (User searchUser : searchResults) {
                                            // Server results are de-duplicated by id against the
                                            // full contact list, not against the local matches
                                            // above. An existing contact therefore appears only if
                                            // it matched locally. Server hits for existing
                                            // contacts are always dropped.
                                            boolean alreadyInContacts = false;
                                            for (User contact : originalContactsList) {
                                                if (contact.getId() == searchUser.getId()) {
                                                    alreadyInContacts = true;
                                                    break;
                                                }
                                            }
                                            if (!alreadyInContacts) {
                                                combinedResults.add(searchUser);
                                            }
                                        }

                                        contactsList.clear();
                                        contactsList.addAll(combinedResults);
                                        contactsAdapter.notifyDataSetChanged();
                                        updateEmptyView();

                                        Log.d(TAG, "Combined search results: " + combinedResults.size() + " total (local + database)");
                                    } else {
                                        // An unsuccessful response leaves the displayed list
                                        // unchanged. Only a stream error falls back to the
                                        // local-only filter.
                                        Log.e(TAG, "Database search failed: " + response.getMessage());
                                    }
                                },
                                throwable -> {
                                    Log.e(TAG, "Database search error: " + throwable.getMessage());
                                    // Fall back to local search only
                                    filterLocalContacts(query);
                                }
                        )
        );
    }

    /**
     * Same matching rule as filterContacts, without the 2-character threshold. Used as the
     * fallback when the server search errors.
     */
    private void filterLocalContacts(String query) {
        if (originalContactsList.isEmpty()) return;

        List<User> filteredContacts = new ArrayList<>();
        String searchQuery = query.toLowerCase();

        for (User contact : originalContactsList) {
            boolean matches = (contact.getUsername() != null && contact.getUsername().toLowerCase().contains(searchQuery)) ||
                    (contact.getEmail() != null && contact.getEmail().toLowerCase().contains(searchQuery)) ||
                    (contact.getDisplayName() != null && contact.getDisplayName().toLowerCase().contains(searchQuery));

            if (matches) {
                filteredContacts.add(contact);
            }
        }

        contactsList.clear();
        contactsList.addAll(filteredContacts);
        contactsAdapter.notifyDataSetChanged();
        updateEmptyView();
    }

    /**
     * Does nothing when no full contact load has happened, so the current list stays as it is.
     */
    private void restoreAllContacts() {
        Log.d(TAG, "restoreAllContacts called - originalContactsList size: " +
                (originalContactsList != null ? originalContactsList.size() : "null") +
                ", contactsList current size: " +
                (contactsList != null ? contactsList.size() : "null"));

        if (originalContactsList == null || originalContactsList.isEmpty()) {
            Log.d(TAG, "Cannot restore contacts - originalContactsList is " +
                    (originalContactsList != null ? "empty" : "null"));
            return;
        }

        contactsList.clear();
        contactsList.addAll(originalContactsList);
        contactsAdapter.notifyDataSetChanged();
        updateEmptyView();

        Log.d(TAG, "Restored all contacts: " + originalContactsList.size() + " contacts restored");
    }

    private void loadContacts() {
        loadContacts(false);
    }

    /**
     * Chooses between cache and network. If a background refresh is requested or the force flag is
     * set, the cache is skipped and the network load shows the spinner. Otherwise a non-empty
     * cache is shown at once and a silent network fetch follows. An empty cache or a cache error
     * falls back to a network load with the spinner.
     */
    private void loadContacts(boolean isBackgroundRefresh) {
        // Any call to loadContacts leaves group mode. This includes the reloads after removing a
        // contact, accepting a request or sending one, so those actions also switch the screen
        // back to the full contact list.
        isInGroupMode = false; // Always show all contacts in normal mode

        CacheManager cacheManager = CacheManager.getInstance(requireContext());

        // Check if we need fresh data or can use cache
        if (isBackgroundRefresh || forceRefreshOnNextLoad) {
            Log.d(TAG, "Force refresh requested, fetching from network");
            // The flag is reset before the fetch, so one force request skips the cache exactly
            // once. A failed fetch does not re-arm it.
            forceRefreshOnNextLoad = false;
            fetchContactsFromNetwork(true);
        } else {
            // Try to load from cache first for fast display
            Log.d(TAG, "Attempting to load contacts from cache first");
            compositeDisposable.add(cacheManager.getCachedContacts()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            cachedContacts -> {
                                // An empty cached list counts as a miss. A user with zero contacts
                                // therefore always takes the network path with the spinner.
                                if (!cachedContacts.isEmpty()) {
                                    Log.d(TAG, "Loaded " + cachedContacts.size() + " contacts from cache");
                                    contactsList.clear();
                                    contactsList.addAll(cachedContacts);
                                    originalContactsList.clear();
                                    originalContactsList.addAll(cachedContacts);
                                    contactsAdapter.notifyDataSetChanged();
                                    updateEmptyView();
                                    // After showing cached data, the network fetch runs with
                                    // updateUI false, so no spinner covers the list that is
                                    // already visible. The fresh data still replaces both lists
                                    // when it arrives.
                                    lastContactsLoadTime = System.currentTimeMillis();

                                    // After loading from cache, always fetch fresh data in background
                                    fetchContactsFromNetwork(false);
                                } else {
                                    Log.d(TAG, "Cache empty or expired, fetching from network");
                                    fetchContactsFromNetwork(true);
                                }
                            },
                            error -> {
                                Log.e(TAG, "Error loading cached contacts", error);
                                // Fall back to network on cache error
                                fetchContactsFromNetwork(true);
                            }
                    ));
        }
    }

    /**
     * updateUI only controls whether the spinner is shown. handleContactsLoaded hides it in every
     * case.
     */
    private void fetchContactsFromNetwork(boolean updateUI) {
        if (updateUI) {
            setLoading(true);
        }

        // Catches failures raised while building the request, such as requireContext() on a
        // detached fragment. Errors from the request itself go to handleContactsError.
        try {
            Log.d(TAG, "Fetching contacts from network");
            compositeDisposable.add(
                    ApiClient.getInstance(requireContext()).getApiService().getContacts()
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    response -> {
                                        // The UI update runs before the cache write, so the screen
                                        // does not wait for the cache.
                                        handleContactsLoaded(response);

                                        // Update cache with fresh data
                                        if (response != null && response.isSuccess() && response.getData() != null) {
                                            // The cache write is subscribed outside
                                            // compositeDisposable, so clearing the view's
                                            // disposables does not cancel it.
                                            CacheManager cacheManager = CacheManager.getInstance(requireContext());
                                            cacheManager.cacheContacts(response.getData())
                                                .subscribe(
                                                    () -> Log.d(TAG, "Contacts cached successfully"),
                                                    error -> Log.e(TAG, "Error caching contacts", error)
                                                );
                                        }
                                    },
                                    this::handleContactsError
                            )
            );
        } catch (Exception e) {
            setLoading(false);
            ErrorLogger.getInstance(requireContext()).logError("CRASH", "Exception in fetchContactsFromNetwork", Log.getStackTraceString(e));
            Toast.makeText(getContext(), "Failed to fetch contacts", Toast.LENGTH_SHORT).show();
        }
    }

    // Method to load group members when in group talk mode
    public void loadGroupMembers(int groupId, String groupName) {
        // Group mode and the group id are set before the request. From this point onResume and the
        // periodic refresh stop reloading contacts, even if the request later fails or the token
        // check below returns early. In those cases the old list stays on screen while group mode
        // remains on.
        setLoading(true);
        isInGroupMode = true;
        currentGroupId = groupId;

        try {
            Log.d(TAG, "Loading group members for group " + groupId + " (" + groupName + ")");

            // Get token for authorization
            String token = TokenManager.getToken(requireContext());
            // By this point group mode is already on. Returning here without a token leaves it on
            // until loadNormalContacts or another loadContacts call.
            if (token == null) {
                setLoading(false);
                Toast.makeText(requireContext(), "Please log in again", Toast.LENGTH_SHORT).show();
                return;
            }

            // The token is passed with the "Bearer " scheme prefix in the authorization argument.
            compositeDisposable.add(
                    ApiClient.getInstance(requireContext()).getApiService().getGroupMembers("Bearer " + token, groupId)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    response -> {
                                        setLoading(false);

                                        if (response != null && response.isSuccess() && response.getData() != null) {
                                            handleGroupMembersLoaded(response.getData(), groupName);
                                        } else {
                                            String errorMsg = "Failed to load group members";
                                            if (response != null && response.getMessage() != null) {
                                                errorMsg = response.getMessage();
                                            }
                                            Log.e(TAG, "Failed to load group members: " + errorMsg);
                                            Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                                        }
                                    },
                                    error -> {
                                        setLoading(false);
                                        Log.e(TAG, "Error loading group members", error);
                                        Toast.makeText(getContext(), "Failed to load group members", Toast.LENGTH_SHORT).show();
                                    }
                            )
            );

        } catch (Exception e) {
            setLoading(false);
            Log.e(TAG, "Exception in loadGroupMembers", e);
            Toast.makeText(getContext(), "Failed to start group members loading", Toast.LENGTH_SHORT).show();
        }
    }

    // Handle loaded group members
    private void handleGroupMembersLoaded(List<User> members, String groupName) {
        // Only contactsList gets the members. originalContactsList still holds the full contact
        // set, so local filtering keeps searching contacts, not group members. Duplicate checks
        // that read contactsList compare against these members while group mode is on.
        Log.d(TAG, "Loaded " + members.size() + " group members");

        // Update the contacts list with group members
        contactsList.clear();
        contactsList.addAll(members);

        contactsAdapter.notifyDataSetChanged();
        updateEmptyView();

        Toast.makeText(getContext(), "Group: " + groupName + " (" + members.size() + " members)", Toast.LENGTH_SHORT).show();
        Log.d(TAG, "✅ Group members loaded and displayed successfully");
    }

    // Method to switch back to normal contacts view
    public void loadNormalContacts() {
        // The group id is reset before the reload so group mute cannot target the old group.
        isInGroupMode = false;
        currentGroupId = -1;
        loadContacts();
    }

    // Force refresh contacts list (useful after accepting friend requests)
    public void forceRefreshContacts() {
        Log.d(TAG, "Force refresh contacts requested");
        // Set before loadContacts so the cache is skipped and the spinner is shown.
        forceRefreshOnNextLoad = true;
        loadContacts();
    }

    private void loadPendingRequests() {
        compositeDisposable.add(
                ApiClient.getInstance(requireContext()).getApiService().getPendingContactRequests()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::handleRequestsLoaded, this::handleRequestsError)
        );
    }

    private void sendContactRequest(String email) {
        // Rejects only the empty string. The server does any further checking.
        if (email.isEmpty()) {
            Toast.makeText(getContext(), "Please enter an email address", Toast.LENGTH_SHORT).show();
            return;
        }

        Map<String, String> request = new HashMap<>();
        request.put("email", email);

        compositeDisposable.add(
                ApiClient.getInstance(requireContext()).getApiService().sendContactRequest(request)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                response -> {
                                    if (response.isSuccess()) {
                                        Toast.makeText(getContext(), "Contact request sent!", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(getContext(), response.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                },
                                throwable -> Toast.makeText(getContext(), "Failed to send request: " + throwable.getMessage(), Toast.LENGTH_SHORT).show()
                        )
        );
    }

    /**
     * A success replaces both the displayed and the full list. A failure leaves both unchanged and
     * only shows a toast.
     */
    private void handleContactsLoaded(ApiResponse<List<User>> response) {
        setLoading(false);

        try {
            if (response.isSuccess() && response.getData() != null) {
                Log.d(TAG, "handleContactsLoaded - received " + response.getData().size() + " contacts");
                contactsList.clear();
                contactsList.addAll(response.getData());

                // Store original list for filtering
                originalContactsList.clear();
                originalContactsList.addAll(response.getData());
                Log.d(TAG, "handleContactsLoaded - stored " + originalContactsList.size() + " contacts in originalContactsList");

                contactsAdapter.notifyDataSetChanged();
                updateEmptyView();

                // Update cache timestamp
                lastContactsLoadTime = System.currentTimeMillis();
                Log.d(TAG, "Updated contacts cache timestamp");

                // Log successful contact loading
                ErrorLogger.getInstance(requireContext()).logError("INFO", "Contacts loaded successfully", "Count: " + response.getData().size());
            } else {
                ErrorLogger.getInstance(requireContext()).logError("ERROR", "Failed to load contacts", "Response success: " + response.isSuccess() + ", Data null: " + (response.getData() == null) + ", Message: " + response.getMessage());
                Toast.makeText(getContext(), "Failed to load contacts", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            ErrorLogger.getInstance(requireContext()).logError("CRASH", "Exception in handleContactsLoaded", Log.getStackTraceString(e));
            Toast.makeText(getContext(), "Error displaying contacts", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Both lists keep their old content; the empty view is re-evaluated against it.
     */
    private void handleContactsError(Throwable error) {
        setLoading(false);
        ErrorLogger.getInstance(requireContext()).logError("ERROR", "Contacts network error", "Error: " + error.getMessage() + "\n" + Log.getStackTraceString(error));
        Toast.makeText(getContext(), "Network error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
        updateEmptyView();
    }

    /**
     * Visibility changes only on success. An unsuccessful response leaves the section as it was.
     */
    private void handleRequestsLoaded(ApiResponse<List<ContactRequest>> response) {
        if (response.isSuccess() && response.getData() != null) {
            requestsList.clear();
            requestsList.addAll(response.getData());
            requestsAdapter.updateRequests(requestsList);

            // Show/hide pending requests section
            layoutPendingRequests.setVisibility(requestsList.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Hidden silently, with no toast.
     */
    private void handleRequestsError(Throwable error) {
        // Silently handle error for requests - don't block UI
        layoutPendingRequests.setVisibility(View.GONE);
    }

    /**
     * The list is hidden while loading, so the spinner and the list are never shown together.
     */
    private void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        recyclerViewContacts.setVisibility(loading ? View.GONE : View.VISIBLE);
    }

    /**
     * Based on the displayed list, so an empty search result or an empty group shows the same
     * empty view.
     */
    private void updateEmptyView() {
        emptyView.setVisibility(contactsList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void showAddContactDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireContext());
        builder.setTitle("Add Contact");

        // Create a simple email input dialog
        final EditText input = new EditText(requireContext());
        input.setHint("Enter email address");
        input.setInputType(android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        // Add a margin to the input field
        LinearLayout layout = new LinearLayout(requireContext());
        // setPadding takes raw pixels.
        layout.setPadding(50, 40, 50, 40);
        layout.addView(input);

        builder.setView(layout);

        builder.setPositiveButton("Search", (dialog, which) -> {
            // Trimmed before the empty check, so input of only spaces is rejected.
            String email = input.getText().toString().trim();
            if (!email.isEmpty()) {
                searchUserByEmail(email);
            } else {
                Toast.makeText(getContext(), "Please enter an email address", Toast.LENGTH_SHORT).show();
            }
        });

        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());

        builder.show();
    }

    private void searchUserByEmail(String email) {
        setLoading(true);

        // Use search endpoint to find the user by email
        compositeDisposable.add(
                ApiClient.getInstance(requireContext()).getApiService().searchUsers(email)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                response -> {
                                    setLoading(false);
                                    handleSearchResult(response, email);
                                },
                                throwable -> {
                                    setLoading(false);
                                    Toast.makeText(getContext(), "Search failed: " + throwable.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                        )
        );
    }

    private void handleSearchResult(ApiResponse<List<User>> response, String searchEmail) {
        if (response.isSuccess() && response.getData() != null) {
            List<User> users = response.getData();

            if (users.isEmpty()) {
                Toast.makeText(getContext(), "No user found with email: " + searchEmail, Toast.LENGTH_SHORT).show();
            } else {
                // Filter out users that are already in contacts
                List<User> nonContactUsers = new ArrayList<>();
                for (User user : users) {
                    boolean alreadyInContacts = false;
                    // Compares against contactsList, which holds whatever is displayed: a filtered
                    // list, search results or group members. That is not always the full contact
                    // list.
                    for (User existingContact : contactsList) {
                        if (existingContact.getId() == user.getId()) {
                            alreadyInContacts = true;
                            break;
                        }
                    }
                    if (!alreadyInContacts) {
                        nonContactUsers.add(user);
                    }
                }

                if (nonContactUsers.isEmpty()) {
                    Toast.makeText(getContext(), "User found but already in your contacts", Toast.LENGTH_SHORT).show();
                } else {
                    // Show dialog with option to send friend request
                    showContactInvitationDialog(nonContactUsers);
                }
            }
        } else {
            Toast.makeText(getContext(), "Search failed", Toast.LENGTH_SHORT).show();
        }
    }

    private void showContactInvitationDialog(List<User> users) {
        // Exactly one match skips the picker and goes straight to the confirmation dialog.
        if (users.size() == 1) {
            // Single user found - show invitation dialog
            showSingleUserInvitationDialog(users.get(0));
        } else {
            // Multiple users found - show selection dialog
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireContext());
            builder.setTitle("Found " + users.size() + " users - Select to send friend request");

            String[] userNames = new String[users.size()];
            for (int i = 0; i < users.size(); i++) {
                User user = users.get(i);
                String displayName = (user.getDisplayName() != null && !user.getDisplayName().isEmpty()) ?
                        user.getDisplayName() : user.getUsername();
                userNames[i] = displayName + " (" + user.getEmail() + ")";
            }

            builder.setItems(userNames, (dialog, which) -> {
                User selectedUser = users.get(which);
                showSingleUserInvitationDialog(selectedUser);
            });

            builder.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());
            builder.show();
        }
    }

    private void showSingleUserInvitationDialog(User user) {
        String displayName = (user.getDisplayName() != null && !user.getDisplayName().isEmpty()) ?
                user.getDisplayName() : user.getUsername();

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireContext());
        builder.setTitle("Send Friend Request");
        builder.setMessage("Would you like to send a friend request to " + displayName + "?\n\nThey will receive a notification and can accept or decline your request.");
        builder.setPositiveButton("Send Request", (dialog, which) -> sendContactRequestToUser(user));
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());
        builder.show();
    }

    /**
     * Refreshes pending requests on success. Unlike the two-argument sendContactRequest, it does
     * not reload contacts.
     */
    private void sendContactRequestToUser(User user) {
        String displayName = (user.getDisplayName() != null && !user.getDisplayName().isEmpty()) ?
                user.getDisplayName() : user.getUsername();

        Toast.makeText(getContext(), "Sending friend request to " + displayName + "...", Toast.LENGTH_SHORT).show();

        Map<String, String> requestBody = new HashMap<>();
        // The server field is always named "email". When the user has no email, the username is
        // sent under that key instead.
        requestBody.put("email", user.getEmail() != null ? user.getEmail() : user.getUsername());

        // A Retrofit enqueue is not tracked by compositeDisposable and is not cancelled in
        // onDestroyView. Retrofit on Android runs these callbacks on the main thread, which is why
        // each one checks getContext() before showing a toast.
        ApiClient.getInstance(getContext()).getApiService().sendContactRequestSync(requestBody).enqueue(new Callback<ApiResponse<String>>() {
            @Override
            public void onResponse(Call<ApiResponse<String>> call, Response<ApiResponse<String>> response) {
                if (getContext() == null) return;

                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    Toast.makeText(getContext(), "Friend request sent to " + displayName + "!\n\nCheck your inbox for status updates.", Toast.LENGTH_LONG).show();

                    // Refresh pending requests
                    loadPendingRequests();
                } else {
                    String errorMsg = "Failed to send friend request";
                    if (response.body() != null && response.body().getMessage() != null) {
                        errorMsg = response.body().getMessage();
                    }
                    Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<String>> call, Throwable t) {
                if (getContext() == null) return;
                Log.e(TAG, "Failed to send friend request", t);
                Toast.makeText(getContext(), "Network error: Failed to send friend request to " + displayName, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showUserSelectionDialog(List<User> users) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireContext());
        builder.setTitle("Select User to Add");

        String[] userNames = new String[users.size()];
        for (int i = 0; i < users.size(); i++) {
            User user = users.get(i);
            String displayName = (user.getDisplayName() != null && !user.getDisplayName().isEmpty()) ?
                    user.getDisplayName() : user.getUsername();
            userNames[i] = displayName + " (" + user.getEmail() + ")";
        }

        builder.setItems(userNames, (dialog, which) -> {
            User selectedUser = users.get(which);
            addUserToContacts(selectedUser);
        });

        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());
        builder.show();
    }

    /**
     * The already-in-contacts check reads the displayed list.
     */
    private void addUserToContacts(User user) {
        // Check if already in contacts
        for (User existingUser : contactsList) {
            if (existingUser.getId() == user.getId()) {
                String displayName = (user.getDisplayName() != null && !user.getDisplayName().isEmpty()) ?
                        user.getDisplayName() : user.getUsername();
                Toast.makeText(getContext(), displayName + " is already in your contacts", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Send actual contact request instead of directly adding
        String displayName = (user.getDisplayName() != null && !user.getDisplayName().isEmpty()) ?
                user.getDisplayName() : user.getUsername();

        // The username, not the email, is passed as the identifier. It ends up under the "email"
        // key in sendContactRequest below.
        sendContactRequest(user.getUsername(), displayName);
    }

    private void sendContactRequest(String userIdentifier, String displayName) {
        if (getContext() != null) {
            Toast.makeText(getContext(), "Sending contact request to " + displayName + "...", Toast.LENGTH_SHORT).show();
        }

        // Use the contact requests API endpoint
        java.util.Map<String, String> requestBody = new java.util.HashMap<>();
        requestBody.put("email", userIdentifier);

        ApiClient.getInstance(getContext()).getApiService().sendContactRequestSync(requestBody).enqueue(new retrofit2.Callback<ApiResponse<String>>() {
            @Override
            public void onResponse(retrofit2.Call<ApiResponse<String>> call, retrofit2.Response<ApiResponse<String>> response) {
                if (getContext() == null) return;

                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    Toast.makeText(getContext(), "Contact request sent to " + displayName + "! They will receive a notification.", Toast.LENGTH_LONG).show();
                    // Force refresh contacts list to show the new contact if accepted immediately
                    forceRefreshOnNextLoad = true;
                    // A success forces a network reload of contacts. This also leaves group mode.
                    loadContacts();
                } else {
                    String errorMsg = "Failed to send contact request";
                    if (response.body() != null && response.body().getMessage() != null) {
                        errorMsg = response.body().getMessage();
                    }
                    Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(retrofit2.Call<ApiResponse<String>> call, Throwable t) {
                if (getContext() == null) return;
                Log.e(TAG, "Failed to send contact request", t);
                Toast.makeText(getContext(), "Network error: Failed to send contact request to " + displayName, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onContactClick(User contact) {
        // Make contact the selected recipient for push-to-talk
        selectContactForTalking(contact);

        // Expand PTT drawer after selecting recipient
        if (getActivity() instanceof MainActivity) {
            // The drawer expands only when hosted by MainActivity. The recipient is still selected
            // by the call above.
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.expandPTTDrawer();
        }
    }

    @Override
    public void onContactLongClick(User contact) {
        showContactOptionsMenu(contact);
    }

    private void showContactOptionsMenu(User contact) {
        String displayName = (contact.getDisplayName() != null && !contact.getDisplayName().isEmpty()) ?
                contact.getDisplayName() : contact.getUsername();

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireContext());
        builder.setTitle(displayName);

        String[] options = {
                "Talk to " + displayName,
                "View Profile",
                "Call History",
                "Remove Contact"
        };

        builder.setItems(options, (dialog, which) -> {
            // The case indices follow the order of the options array above. Reorder both together.
            switch (which) {
                case 0: // Talk to contact
                    selectContactForTalking(contact);
                    break;
                case 1: // View Profile
                    showContactProfile(contact);
                    break;
                case 2: // Call History
                    showCallHistory(contact);
                    break;
                case 3: // Remove Contact
                    showRemoveContactDialog(contact);
                    break;
            }
        });

        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());
        builder.show();
    }

    private void selectContactForTalking(User contact) {
        try {
            if (getActivity() instanceof MainActivity && contact != null) {
                MainActivity mainActivity = (MainActivity) getActivity();

                // Get display name with fallback
                String displayName = contact.getDisplayName();
                if (displayName == null || displayName.isEmpty()) {
                    displayName = contact.getUsername();
                }
                // Name fallback: display name, then username, then "User <id>". A display name of
                // only spaces passes the first check but fails this trimmed one, so it becomes,
                // for example, "User 42" rather than the username.
                if (displayName == null || displayName.trim().isEmpty()) {
                    displayName = "User " + contact.getId();
                }

                // The recipient is always sent with type "user", even for group members.
                mainActivity.setCurrentRecipient("user", contact.getId(), displayName);

                Toast.makeText(getContext(), "Selected: " + displayName, Toast.LENGTH_SHORT).show();
            } else {
                Log.e(TAG, "Cannot select contact - activity or contact is null");
                if (getContext() != null) {
                    Toast.makeText(getContext(), "Error selecting contact", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error selecting contact for talking", e);
            if (getContext() != null) {
                Toast.makeText(getContext(), "Error selecting contact", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void showContactProfile(User contact) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireContext());
        builder.setTitle("Contact Profile");

        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 40);

        String displayName = (contact.getDisplayName() != null && !contact.getDisplayName().isEmpty()) ?
                contact.getDisplayName() : contact.getUsername();

        // Add profile information
        TextView nameView = new TextView(requireContext());
        nameView.setText("Name: " + displayName);
        nameView.setTextSize(16);
        nameView.setPadding(0, 0, 0, 10);

        TextView usernameView = new TextView(requireContext());
        usernameView.setText("Username: " + (contact.getUsername() != null ? contact.getUsername() : "N/A"));
        usernameView.setTextSize(14);
        usernameView.setPadding(0, 0, 0, 10);

        TextView emailView = new TextView(requireContext());
        emailView.setText("Email: " + (contact.getEmail() != null ? contact.getEmail() : "N/A"));
        emailView.setTextSize(14);
        emailView.setPadding(0, 0, 0, 10);

        TextView statusView = new TextView(requireContext());
        // Reflects the last loaded online flag. The periodic refresh keeps it current only while
        // the screen is resumed.
        statusView.setText("Status: " + (contact.isOnline() ? "Online" : "Offline"));
        statusView.setTextSize(14);
        statusView.setPadding(0, 0, 0, 10);

        layout.addView(nameView);
        layout.addView(usernameView);
        layout.addView(emailView);
        layout.addView(statusView);

        builder.setView(layout);

        builder.setPositiveButton("Close", (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    private void showCallHistory(User contact) {
        String displayName = (contact.getDisplayName() != null && !contact.getDisplayName().isEmpty()) ?
                contact.getDisplayName() : contact.getUsername();
        CallHistoryActivity.start(requireContext(), String.valueOf(contact.getId()), displayName, "user");
    }

    private void showRemoveContactDialog(User contact) {
        String displayName = (contact.getDisplayName() != null && !contact.getDisplayName().isEmpty()) ?
                contact.getDisplayName() : contact.getUsername();

        new androidx.appcompat.app.AlertDialog.Builder(requireContext())
                .setTitle("Remove Contact")
                .setMessage("Are you sure you want to remove " + displayName + " from your contacts?")
                .setPositiveButton("Remove", (dialog, which) -> removeContact(contact))
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void removeContact(User contact) {
        compositeDisposable.add(
                ApiClient.getInstance(requireContext()).getApiService().deleteContact(contact.getId())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                response -> {
                                    String displayName = (contact.getDisplayName() != null && !contact.getDisplayName().isEmpty()) ?
                                            contact.getDisplayName() : contact.getUsername();
                                    Toast.makeText(getContext(), displayName + " removed from contacts", Toast.LENGTH_SHORT).show();
                                    // Refresh contacts list
                                    forceRefreshOnNextLoad = true;
                                    // Forces a network reload, which also leaves group mode.
                                    loadContacts();
                                },
                                error -> {
                                    Log.e(TAG, "Error removing contact", error);
                                    Toast.makeText(getContext(), "Failed to remove contact", Toast.LENGTH_SHORT).show();
                                }
                        )
        );
    }

    @Override
    public void onReplayLastMessage(User contact) {
        if (contact.getLastMessageId() != null && !contact.getLastMessageId().isEmpty()) {
            // The highlight is cleared below before playback starts. It is cleared even if the
            // host is not MainActivity, in which case nothing plays.
            String displayName = (contact.getDisplayName() != null && !contact.getDisplayName().isEmpty()) ?
                    contact.getDisplayName() : contact.getUsername();

            // Clear the highlight immediately when replay is clicked
            contactsAdapter.clearHighlight(contact.getId());

            // Use MainActivity to play the message
            if (getActivity() instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.playMessageById(contact.getLastMessageId());
                Toast.makeText(getContext(), "Replaying message from " + displayName, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), "No message to replay", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onToggleFavorite(User contact) {
        Log.d(TAG, "onToggleFavorite called for contact: " + contact.getId());
        String displayName = (contact.getDisplayName() != null && !contact.getDisplayName().isEmpty()) ?
                contact.getDisplayName() : contact.getUsername();

        // Optimistic update: the star flips before the request. A failed or thrown call restores
        // the previous state on the UI thread.
        boolean newFavoriteState = !contact.isFavorite();
        contact.setFavorite(newFavoriteState);
        contactsAdapter.notifyDataSetChanged();

        // Make the favorite API call in background thread
        new Thread(() -> {
            // requireContext() here throws IllegalStateException if the fragment has detached. The
            // catch below handles that, and the revert is then skipped because getActivity() is
            // null.
            try {
                Log.d(TAG, "Background thread started for favorite toggle");
                Map<String, Object> request = new HashMap<>();
                request.put("user_id", contact.getId());
                Call<ApiResponse<Object>> call;

                if (!newFavoriteState) {
                    request.put("action", "remove");
                    Log.d(TAG, "Making API call to remove favorite: " + contact.getId());
                    call = ApiClient.getInstance(requireContext()).getApiService().removeContactFromFavoritesSync(request);
                } else {
                    request.put("action", "add");
                    Log.d(TAG, "Making API call to add favorite: " + contact.getId());
                    call = ApiClient.getInstance(requireContext()).getApiService().addContactToFavoritesSync(request);
                }

                // execute() blocks the calling thread. That is why this runs on its own Thread:
                // Android forbids network calls on the main thread. The call is outside
                // compositeDisposable, so destroying the view does not cancel it.
                Response<ApiResponse<Object>> response = call.execute();

                // Update UI on main thread
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                            Log.d(TAG, "Favorite API call successful");
                            String action = newFavoriteState ? "added to" : "removed from";
                            Toast.makeText(getContext(), displayName + " " + action + " favorites", Toast.LENGTH_SHORT).show();
                        } else {
                            Log.e(TAG, "Favorite API call failed - reverting UI");
                            // Revert the UI change
                            contact.setFavorite(!newFavoriteState);
                            contactsAdapter.notifyDataSetChanged();
                            Toast.makeText(getContext(), "Failed to update favorite", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception in favorite toggle thread", e);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        // Revert the UI change
                        contact.setFavorite(!newFavoriteState);
                        contactsAdapter.notifyDataSetChanged();
                        Toast.makeText(getContext(), "Network error", Toast.LENGTH_SHORT).show();
                    });
                }
            }
        }).start();
    }

    @Override
    public void onViewCallLog(User contact) {
        Log.d(TAG, "onViewCallLog called for contact: " + contact.getId());
        String displayName = (contact.getDisplayName() != null && !contact.getDisplayName().isEmpty()) ?
                contact.getDisplayName() : contact.getUsername();
        showCallLogDialog(contact, displayName);
    }

    @Override
    public void onToggleMute(User contact) {
        Log.d(TAG, "onToggleMute called for contact: " + contact.getId());
        String displayName = (contact.getDisplayName() != null && !contact.getDisplayName().isEmpty()) ?
                contact.getDisplayName() : contact.getUsername();

        // The group mute API is used only when the member can be muted and group mode is on. Every
        // other case, including a member that can't be muted while in group mode, goes to the
        // per-contact mute API.
        if (contact.canBeMuted() && isInGroupMode) {
            // This is a group member - use group mute API
            handleGroupMemberMute(contact, displayName);
        } else {
            // This is a regular contact - use direct messaging mute API
            handleContactMute(contact, displayName);
        }
    }

    /**
     * Optimistic update: the muted flag flips and the row redraws before the request. An
     * unsuccessful response or an error flips it back. The per-contact flag (isMuted) is separate
     * from the group flag (isMutedInGroup).
     */
    private void handleContactMute(User contact, String displayName) {
        boolean newMutedState = !contact.isMuted();
        contact.setMuted(newMutedState);
        contactsAdapter.notifyDataSetChanged();

        Map<String, Object> request = new HashMap<>();
        request.put("contact_id", contact.getId());
        request.put("is_muted", newMutedState);

        compositeDisposable.add(
            ApiClient.getInstance(requireContext()).getApiService().toggleContactMute(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    response -> {
                        if (response.isSuccess()) {
                            String action = newMutedState ? "muted" : "unmuted";
                            Toast.makeText(getContext(), displayName + " " + action + " for you", Toast.LENGTH_SHORT).show();
                        } else {
                            contact.setMuted(!newMutedState);
                            contactsAdapter.notifyDataSetChanged();
                            Toast.makeText(getContext(), "Failed to update mute status", Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> {
                        Log.e(TAG, "Error toggling contact mute status", error);
                        contact.setMuted(!newMutedState);
                        contactsAdapter.notifyDataSetChanged();
                        Toast.makeText(getContext(), "Network error", Toast.LENGTH_SHORT).show();
                    }
                )
        );
    }

    private void handleGroupMemberMute(User contact, String displayName) {
        // Without a group id nothing changes locally and no request is sent.
        if (currentGroupId == -1) {
            Toast.makeText(getContext(), "Group information not available", Toast.LENGTH_SHORT).show();
            return;
        }

        // Same optimistic flip-then-revert as handleContactMute, but on the group-specific flag
        // and with the group id in the request path.
        boolean newMutedState = !contact.isMutedInGroup();
        contact.setMutedInGroup(newMutedState);
        contactsAdapter.notifyDataSetChanged();

        Map<String, Object> request = new HashMap<>();
        request.put("member_id", contact.getId());
        request.put("is_muted", newMutedState);

        compositeDisposable.add(
            ApiClient.getInstance(requireContext()).getApiService().muteGroupMember(currentGroupId, request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    response -> {
                        if (response.isSuccess()) {
                            String action = newMutedState ? "muted" : "unmuted";
                            Toast.makeText(getContext(), displayName + " " + action + " in group", Toast.LENGTH_SHORT).show();
                        } else {
                            contact.setMutedInGroup(!newMutedState);
                            contactsAdapter.notifyDataSetChanged();
                            Toast.makeText(getContext(), "Failed to update group mute status", Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> {
                        Log.e(TAG, "Error toggling group member mute status", error);
                        contact.setMutedInGroup(!newMutedState);
                        contactsAdapter.notifyDataSetChanged();
                        Toast.makeText(getContext(), "Network error", Toast.LENGTH_SHORT).show();
                    }
                )
        );
    }

    @Override
    public void onAcceptRequest(ContactRequest request) {
        // Accept and decline share one endpoint and differ only in the action value.
        java.util.Map<String, Object> requestBody = new java.util.HashMap<>();
        requestBody.put("request_id", request.getId());
        requestBody.put("action", "accept");

        compositeDisposable.add(
                ApiClient.getInstance(requireContext()).getApiService().respondToContactRequest(requestBody)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                response -> {
                                    if (response.isSuccess()) {
                                        Toast.makeText(getContext(), "Contact request accepted!", Toast.LENGTH_SHORT).show();
                                        requestsAdapter.removeRequest(request);
                                        // List.remove(Object) matches by ContactRequest.equals.
                                        // The adapter keeps its own copy and is updated separately
                                        // by removeRequest.
                                        requestsList.remove(request);

                                        // Hide section if no more requests
                                        layoutPendingRequests.setVisibility(requestsList.isEmpty() ? View.GONE : View.VISIBLE);

                                        // Refresh contacts list to show changes
                                        forceRefreshOnNextLoad = true;
                                        // Only accepting reloads contacts, because a new contact
                                        // can appear. Declining and cancelling touch only the
                                        // requests section.
                                        loadContacts();
                                    } else {
                                        Toast.makeText(getContext(), response.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                },
                                throwable -> Toast.makeText(getContext(), "Failed to accept request: " + throwable.getMessage(), Toast.LENGTH_SHORT).show()
                        )
        );
    }

    @Override
    public void onDeclineRequest(ContactRequest request) {
        java.util.Map<String, Object> requestBody = new java.util.HashMap<>();
        requestBody.put("request_id", request.getId());
        requestBody.put("action", "decline");

        compositeDisposable.add(
                ApiClient.getInstance(requireContext()).getApiService().respondToContactRequest(requestBody)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                response -> {
                                    if (response.isSuccess()) {
                                        Toast.makeText(getContext(), "Contact request declined", Toast.LENGTH_SHORT).show();
                                        requestsAdapter.removeRequest(request);
                                        requestsList.remove(request);

                                        // Hide section if no more requests
                                        layoutPendingRequests.setVisibility(requestsList.isEmpty() ? View.GONE : View.VISIBLE);
                                    } else {
                                        Toast.makeText(getContext(), response.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                },
                                throwable -> Toast.makeText(getContext(), "Failed to decline request: " + throwable.getMessage(), Toast.LENGTH_SHORT).show()
                        )
        );
    }

    @Override
    public void onCancelRequest(ContactRequest request) {
        java.util.Map<String, Object> requestBody = new java.util.HashMap<>();
        // Cancelling uses its own endpoint, and the body carries no action field.
        requestBody.put("request_id", request.getId());

        compositeDisposable.add(
                ApiClient.getInstance(requireContext()).getApiService().cancelContactRequest(requestBody)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                response -> {
                                    if (response.isSuccess()) {
                                        Toast.makeText(getContext(), "Friend request cancelled", Toast.LENGTH_SHORT).show();
                                        requestsAdapter.removeRequest(request);
                                        requestsList.remove(request);

                                        // Hide section if no more requests
                                        layoutPendingRequests.setVisibility(requestsList.isEmpty() ? View.GONE : View.VISIBLE);
                                    } else {
                                        Toast.makeText(getContext(), response.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                },
                                throwable -> Toast.makeText(getContext(), "Failed to cancel request: " + throwable.getMessage(), Toast.LENGTH_SHORT).show()
                        )
        );
    }

    /**
     * Failures are caught so that setup in onViewCreated still continues.
     */
    private void applyTheme(View view) {
        try {
            // Apply theme to all views in the fragment
            ThemeManager.applyThemeToView(requireContext(), view);

            // Special handling for TRON theme
            ThemeManager.Theme currentTheme = ThemeManager.getTheme(requireContext());
            // Set after the general pass so that, for TRON, this background is the final one.
            if (currentTheme == ThemeManager.Theme.TRON) {
                // Apply TRON gradient background to the main view
                view.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.tron_gradient_background));
            }

            Log.d(TAG, "Theme applied successfully");
        } catch (Exception e) {
            Log.e(TAG, "Failed to apply theme", e);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // clear() rather than dispose() keeps the CompositeDisposable usable. In RxJava a disposed
        // composite disposes anything added later at once, which would silently cancel every
        // request made after the view is recreated.
        compositeDisposable.clear();
        stopStatusRefresh();

        // Clean up search handler
        if (searchHandler != null && searchRunnable != null) {
            searchHandler.removeCallbacks(searchRunnable);
        }
    }

    private void startStatusRefresh() {
        // Initialize the runnable if not already done
        if (statusRefreshRunnable == null) {
            statusRefreshRunnable = new Runnable() {
                // The runnable reposts itself even when it skips the reload (group mode, not
                // visible, no context). The chain therefore keeps ticking until stopStatusRefresh
                // removes it in onPause or onDestroyView.
                @Override
                public void run() {
                    // Refresh when in contacts mode and fragment is visible (online status can be stale)
                    if (!isInGroupMode && isVisible() && getContext() != null) {
                        Log.d(TAG, "Refreshing contact status automatically");
                        loadContacts(); // Refresh contact list to update online status
                    }
                    // Schedule next refresh
                    statusRefreshHandler.postDelayed(this, STATUS_REFRESH_INTERVAL);
                }
            };
        }
        // First refresh runs after an initial delay
        statusRefreshHandler.removeCallbacks(statusRefreshRunnable);
        // The first refresh runs 30000 ms after resume; the runnable then reposts itself every
        // STATUS_REFRESH_INTERVAL (60000 ms). For example, resuming at t=0 gives refreshes at 30
        // s, 90 s and 150 s. removeCallbacks just above stops repeated onResume calls from
        // starting parallel chains.
        statusRefreshHandler.postDelayed(statusRefreshRunnable, 30000); // Refresh after 30 seconds
        Log.d(TAG, "Status refresh started - will refresh every 30 seconds");
    }

    /**
     * Safe to call before startStatusRefresh has ever run, because the runnable is still null
     * then.
     */
    private void stopStatusRefresh() {
        if (statusRefreshRunnable != null && statusRefreshHandler != null) {
            statusRefreshHandler.removeCallbacks(statusRefreshRunnable);
            Log.d(TAG, "Status refresh stopped");
        }
    }

    private void showCallLogDialog(User contact, String displayName) {
        Log.d(TAG, "Showing call log dialog for contact: " + contact.getId());

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireContext());
        builder.setTitle("Call Log - " + displayName);

        // Create layout for call log display
        android.widget.LinearLayout layout = new android.widget.LinearLayout(requireContext());
        layout.setOrientation(android.widget.LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 40);

        // Add loading indicator
        TextView loadingText = new TextView(requireContext());
        loadingText.setText("Loading call history...");
        loadingText.setGravity(android.view.Gravity.CENTER);
        layout.addView(loadingText);

        // Add progress bar
        android.widget.ProgressBar progressBar = new android.widget.ProgressBar(requireContext());
        // This progressBar is the dialog's own local spinner and shadows the field. The fragment's
        // spinner is not touched.
        progressBar.setIndeterminate(true);
        android.widget.LinearLayout.LayoutParams progressParams = new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
        );
        progressParams.gravity = android.view.Gravity.CENTER;
        progressParams.topMargin = 20;
        progressBar.setLayoutParams(progressParams);
        layout.addView(progressBar);

        builder.setView(layout);
        builder.setNegativeButton("Close", null);

        // The dialog is shown with placeholder content first. loadCallLogForContact later replaces
        // the children of the same layout in place.
        androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.show();

        // Load call log data
        loadCallLogForContact(contact, dialog, layout);
    }

    /**
     * The request is tracked by compositeDisposable. If the view is destroyed first, the open
     * dialog keeps its loading placeholder.
     */
    private void loadCallLogForContact(User contact, androidx.appcompat.app.AlertDialog dialog, android.widget.LinearLayout layout) {
        compositeDisposable.add(
                ApiClient.getInstance(requireContext()).getApiService().getCallLogForContact(contact.getId())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                response -> {
                                    if (response.isSuccess() && response.getData() != null) {
                                        displayCallLogEntries(response.getData(), layout);
                                    } else {
                                        // An unsuccessful response or missing data shows this text
                                        // in the red error style, not as an empty list.
                                        showCallLogError("No call history found", layout);
                                    }
                                },
                                error -> {
                                    Log.e(TAG, "Error loading call log", error);
                                    showCallLogError("Failed to load call history", layout);
                                }
                        )
        );
    }

    private void displayCallLogEntries(List<CallLogEntry> callLogEntries, android.widget.LinearLayout layout) {
        // Clear existing views
        layout.removeAllViews();

        // An empty list shows a neutral message, not the red error text.
        if (callLogEntries.isEmpty()) {
            TextView noDataText = new TextView(requireContext());
            noDataText.setText("No calls found with this contact");
            noDataText.setGravity(android.view.Gravity.CENTER);
            noDataText.setTextSize(16);
            layout.addView(noDataText);
            return;
        }

        // Create scrollable layout for call entries
        android.widget.ScrollView scrollView = new android.widget.ScrollView(requireContext());
        android.widget.LinearLayout scrollLayout = new android.widget.LinearLayout(requireContext());
        scrollLayout.setOrientation(android.widget.LinearLayout.VERTICAL);

        for (CallLogEntry entry : callLogEntries) {
            // Create entry layout
            android.widget.LinearLayout entryLayout = new android.widget.LinearLayout(requireContext());
            entryLayout.setOrientation(android.widget.LinearLayout.HORIZONTAL);
            entryLayout.setPadding(0, 10, 0, 10);
            entryLayout.setGravity(android.view.Gravity.CENTER_VERTICAL);

            // Direction icon
            android.widget.ImageView directionIcon = new android.widget.ImageView(requireContext());
            // 32 by 32 raw pixels, so the icon's physical size changes with screen density.
            android.widget.LinearLayout.LayoutParams iconParams = new android.widget.LinearLayout.LayoutParams(32, 32);
            iconParams.rightMargin = 16;
            directionIcon.setLayoutParams(iconParams);

            // Any direction other than exactly "outgoing", including null, is drawn as received.
            if ("outgoing".equals(entry.getDirection())) {
                directionIcon.setImageResource(R.drawable.ic_call_made);
                directionIcon.setColorFilter(android.graphics.Color.parseColor("#4CAF50")); // Green
            } else {
                directionIcon.setImageResource(R.drawable.ic_call_received);
                directionIcon.setColorFilter(android.graphics.Color.parseColor("#2196F3")); // Blue
            }
            entryLayout.addView(directionIcon);

            // Text content layout
            android.widget.LinearLayout textLayout = new android.widget.LinearLayout(requireContext());
            textLayout.setOrientation(android.widget.LinearLayout.VERTICAL);
            textLayout.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
            ));

            // Date/time
            TextView dateTime = new TextView(requireContext());
            dateTime.setText(formatDateTime(entry.getTimestamp()));
            dateTime.setTextSize(14);
            dateTime.setTextColor(ThemeManager.getTextPrimaryColor(requireContext()));
            textLayout.addView(dateTime);

            // Direction and duration
            TextView details = new TextView(requireContext());
            String directionText = "outgoing".equals(entry.getDirection()) ? "Sent" : "Received";
            // A duration of 0 or less adds no duration text.
            if (entry.getDuration() > 0) {
                directionText += " • " + formatDuration(entry.getDuration());
            }
            details.setText(directionText);
            details.setTextSize(12);
            details.setTextColor(ThemeManager.getTextSecondaryColor(requireContext()));
            textLayout.addView(details);

            entryLayout.addView(textLayout);
            scrollLayout.addView(entryLayout);

            // Add separator
            View separator = new View(requireContext());
            separator.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 1
            ));
            separator.setBackgroundColor(android.graphics.Color.parseColor("#E0E0E0"));
            scrollLayout.addView(separator);
        }

        scrollView.addView(scrollLayout);
        // Fixed at 400 raw pixels. Longer call logs scroll inside this area.
        scrollView.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 400 // Fixed height
        ));

        layout.addView(scrollView);
    }

    private void showCallLogError(String errorMessage, android.widget.LinearLayout layout) {
        layout.removeAllViews();
        TextView errorText = new TextView(requireContext());
        errorText.setText(errorMessage);
        errorText.setGravity(android.view.Gravity.CENTER);
        errorText.setTextSize(16);
        errorText.setTextColor(android.graphics.Color.parseColor("#F44336")); // Red
        layout.addView(errorText);
    }

    private String formatDateTime(String timestamp) {
        try {
            // Parse timestamp and format it nicely
            java.text.SimpleDateFormat inputFormat = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault());
            // Output is month abbreviation, day and year, a line break, then 12-hour time with
            // AM/PM. Both formats use the device's default locale and time zone, so no zone shift
            // is applied.
            java.text.SimpleDateFormat outputFormat = new java.text.SimpleDateFormat("MMM dd, yyyy\nhh:mm a", java.util.Locale.getDefault());

            java.util.Date date = inputFormat.parse(timestamp);
            return outputFormat.format(date);
        } catch (Exception e) {
            // Any parse failure, including a null timestamp, returns the input unchanged.
            return timestamp; // Return original if parsing fails
        }
    }

    /**
     * Examples: 45 gives "45s", 125 gives "2m 5s", 3600 gives "60m 0s". There is no hours unit.
     */
    private String formatDuration(long seconds) {
        if (seconds < 60) {
            return seconds + "s";
        } else {
            long minutes = seconds / 60;
            long remainingSeconds = seconds % 60;
            return minutes + "m " + remainingSeconds + "s";
        }
    }

    /**
     * Searches users by query, falling back to local contacts on network error.
     */
    public void performSearch(String query, SearchManager.ContactSearchResultCallback callback) {
        Log.d(TAG, "performSearch called with query: '" + query + "'");

        // A null or blank query returns an empty result at once, with no request.
        if (query == null || query.trim().isEmpty()) {
            callback.onContactResults(new ArrayList<>());
            return;
        }

        // Use the existing database search functionality
        compositeDisposable.add(
                ApiClient.getInstance(requireContext()).getApiService().searchUsersByQuery(query.trim())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                response -> {
                                    Log.d(TAG, "Database search response received for query: '" + query + "'");

                                    if (response.isSuccess() && response.getData() != null) {
                                        List<User> searchResults = response.getData();
                                        Log.d(TAG, "Search found " + searchResults.size() + " users for query: '" + query + "'");
                                        callback.onContactResults(searchResults);
                                    } else {
                                        // An unsuccessful response yields an empty result. Only a
                                        // stream error triggers the local fallback below.
                                        Log.e(TAG, "Search failed: " + response.getMessage());
                                        callback.onContactResults(new ArrayList<>());
                                    }
                                },
                                throwable -> {
                                    Log.e(TAG, "Search error for query '" + query + "': " + throwable.getMessage());
                                    // Fall back to local search
                                    List<User> filteredContacts = new ArrayList<>();
                                    // Falls back to the displayed list when no full load has
                                    // happened yet.
                                    List<User> searchList = originalContactsList.isEmpty() ? contactsList : originalContactsList;

                                    if (searchList != null) {
                                        String searchQuery = query.toLowerCase();
                                        for (User contact : searchList) {
                                            boolean matches = (contact.getUsername() != null && contact.getUsername().toLowerCase().contains(searchQuery)) ||
                                                    (contact.getEmail() != null && contact.getEmail().toLowerCase().contains(searchQuery)) ||
                                                    (contact.getDisplayName() != null && contact.getDisplayName().toLowerCase().contains(searchQuery));

                                            if (matches) {
                                                filteredContacts.add(contact);
                                            }
                                        }
                                    }

                                    Log.d(TAG, "Fallback local search found " + filteredContacts.size() + " contacts");
                                    callback.onContactResults(filteredContacts);
                                }
                        )
        );
    }

    /**
     * Handle contact selection from search results
     */
    public void handleContactSelection(User contact) {
        Log.d(TAG, "handleContactSelection called for: " + contact.getUsername());

        // Check if the contact is already in the user's contacts
        boolean isAlreadyContact = false;
        // Same rule as in handleSearchResult: this checks the displayed list, which may be
        // filtered or hold group members.
        for (User existingContact : contactsList) {
            if (existingContact.getId() == contact.getId()) {
                isAlreadyContact = true;
                break;
            }
        }

        if (isAlreadyContact) {
            // Contact is already in the list - show options to manage it
            String displayName = (contact.getDisplayName() != null && !contact.getDisplayName().isEmpty()) ?
                    contact.getDisplayName() : contact.getUsername();
            Toast.makeText(getContext(), displayName + " is already in your contacts", Toast.LENGTH_SHORT).show();
            showContactOptionsMenu(contact);
        } else {
            // Contact is not in the list - show invitation dialog to send friend request
            showSingleUserInvitationDialog(contact);
        }
    }

}
