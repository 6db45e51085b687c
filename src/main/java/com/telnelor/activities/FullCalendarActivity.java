/*
 * Shows a group's events in a month calendar, lists the events of the chosen day, and links them
 * with the user's Google Calendar. onCreate reads the group from the intent and builds a Google
 * Calendar client from either a sign-in that holds the Calendar scope or an account name saved in
 * preferences. It then wires the views and loads the group's events from the app's server. Picking
 * a day filters the loaded events by their date text and appends that day's Google events, fetched
 * in the background. Connecting without a sign-in runs getResultsFromApi, whose steps return
 * through onActivityResult or onRequestPermissionsResult and re-enter it until MakeRequestTask
 * confirms the account works.
 */
package com.telnelor.activities;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CalendarView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Scope;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.calendar.CalendarScopes;
import com.google.api.services.calendar.model.CalendarList;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventDateTime;
import com.google.api.services.calendar.model.EventReminder;
import com.google.api.services.calendar.model.Events;
import com.telnelor.R;
import com.telnelor.adapters.GroupEventsAdapter;
import com.telnelor.models.ApiResponse;
import com.telnelor.models.Group;
import com.telnelor.models.GroupEvent;
import com.telnelor.network.ApiClient;
import com.telnelor.network.ApiService;
import com.telnelor.utils.TokenManager;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Expects the group_id and group_name extras, and can_manage decides whether a long press opens
 * the edit, delete and share menu. Google requests run on plain threads or AsyncTasks. Their
 * results come back to the UI thread through runOnUiThread or onPostExecute before any view or
 * toast is touched.
 */
public class FullCalendarActivity extends AppCompatActivity {
    
    // OAuth 2.0 Constants
    private static final String[] SCOPES = {CalendarScopes.CALENDAR};
    /**
     * Request codes for the Google setup steps, which onActivityResult and
     * onRequestPermissionsResult tell apart by these values. None of them equals 100, the code the
     * event creator screens use.
     */
    private static final int REQUEST_ACCOUNT_PICKER = 1000;
    private static final int REQUEST_AUTHORIZATION = 1001;
    private static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
    private static final int REQUEST_PERMISSION_GET_ACCOUNTS = 1003;
    
    /**
     * Key for the chosen Google account name in the GoogleCalendar preferences file. It is read at
     * startup, by setupGoogleCalendarSync and by chooseAccount, written after the account picker
     * returns, and removed on disconnect.
     */
    private static final String PREF_ACCOUNT_NAME = "accountName";
    
    /**
     * Bound in initializeViews, which ends the screen when calendarView, eventsRecyclerView,
     * selectedDateText or noEventsText is missing from the layout.
     */
    private CalendarView calendarView;
    private RecyclerView eventsRecyclerView;
    private GroupEventsAdapter eventsAdapter;
    private TextView selectedDateText;
    private View noEventsText;
    private TextView syncStatusText;
    private FloatingActionButton addEventFab;
    private FloatingActionButton syncGoogleFab;
    private View googleCalendarCard;
    private TextView googleAccountText;
    
    /**
     * Built by getIntentData only when a group_id extra is present. While it is null, the server
     * load and save methods return early and the toolbar shows a plain title.
     */
    private Group group;
    /**
     * Every event of the group as last returned by the server. loadGroupEvents replaces its
     * contents in place, and filterEventsForDate reads from it.
     */
    private List<GroupEvent> allEvents = new ArrayList<>();
    /**
     * Events shown for the chosen day: the matches from allEvents, followed by any Google events
     * for that day appended by loadGoogleCalendarEventsForDate. It is the list handed to the
     * adapter, so each change to it is followed by notifyDataSetChanged. Syncing to Google works
     * on this list only.
     */
    private List<GroupEvent> selectedDateEvents = new ArrayList<>();
    /**
     * Header format for the chosen day: full weekday name, short month, two-digit day and
     * four-digit year.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, MMM dd, yyyy", Locale.getDefault());
    /**
     * Starts at the current moment and is replaced on each date pick. The filters use only its
     * year, month and day; the time of day is carried along unchanged.
     */
    private java.util.Calendar currentSelectedDate = java.util.Calendar.getInstance();
    /**
     * Null when ApiClient returned no instance, in which case the load and save paths return
     * early.
     */
    private ApiService apiService;
    
    // Google Calendar API
    private GoogleAccountCredential mCredential;
    /**
     * Calendar client built on mCredential. It is null until a connection is set up and becomes
     * null again after a disconnect or a startup failure. Day loads, sync, import, single add and
     * delete all send their requests through it.
     */
    private com.google.api.services.calendar.Calendar mService = null;
    /**
     * Set to true as soon as a client object is built for an account, without any request being
     * sent. It therefore means an account is set, not that a call has succeeded.
     */
    private boolean isGoogleCalendarConnected = false;
    
    // Store Google event IDs for sync
    private Map<String, Event> googleEventsCache = new HashMap<>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_calendar_enhanced);
        
        // Runs first so that the group is known before the toolbar title is set and the server
        // load starts.
        getIntentData();
        
        // Initialize Google Calendar FIRST (before views)
        // This ensures mCredential is ready
        initializeGoogleCalendar();
        
        // Then initialize UI views
        initializeViews();
        // setupToolbar needs the group for its title, and setupEventsList needs the views bound
        // above. setupGoogleCalendarSync reads the flag set by initializeGoogleCalendar, so the
        // card and button reflect the account found at startup.
        setupToolbar();
        setupCalendar();
        setupEventsList();
        setupGoogleCalendarSync();
        // Called last because its callback writes into the adapter and views created by the calls
        // above.
        loadGroupEvents();
    }
    
    /**
     * -1 marks a missing group_id; in that case group stays null and the name extra is ignored.
     * openEventCreator and editEvent send the same -1 onward when there is no group.
     */
    private void getIntentData() {
        Intent intent = getIntent();
        int groupId = intent.getIntExtra("group_id", -1);
        String groupName = intent.getStringExtra("group_name");
        
        if (groupId != -1) {
            group = new Group();
            group.setId(groupId);
            group.setName(groupName);
        }
    }
    
    /**
     * Tries two sources in order: the last Google sign-in, accepted only if it was granted the
     * full Calendar scope, then an account name saved in the GoogleCalendar preferences. Either
     * source produces a credential and a client with the same settings. If neither is available,
     * mService stays null and the flag stays false.
     */
    private void initializeGoogleCalendar() {
        try {
            // Initialize credential
            mCredential = GoogleAccountCredential.usingOAuth2(
                getApplicationContext(), Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff());
            
            // Check if user is already signed in with Google
            com.google.android.gms.auth.api.signin.GoogleSignInAccount account = 
                com.google.android.gms.auth.api.signin.GoogleSignIn.getLastSignedInAccount(this);
                
            // A sign-in that was not granted the CALENDAR scope falls through to the saved-account
            // check below.
            if (account != null && account.getGrantedScopes().contains(new Scope(CalendarScopes.CALENDAR))) {
                // Use the signed-in account
                mCredential.setSelectedAccountName(account.getEmail());
                
                // Create calendar service
                HttpTransport transport = new NetHttpTransport();
                JsonFactory jsonFactory = GsonFactory.getDefaultInstance();
                mService = new com.google.api.services.calendar.Calendar.Builder(
                    transport, jsonFactory, mCredential)
                    .setApplicationName("PTT Radio Calendar")
                    .build();
                    
                isGoogleCalendarConnected = true;
                Log.d("FullCalendar", "Google Calendar initialized successfully");
            } else {
                // Check if we have a saved account
                SharedPreferences settings = getSharedPreferences("GoogleCalendar", MODE_PRIVATE);
                // The name is stored by the account picker path in onActivityResult. Null here
                // means no account has been picked since the last disconnect, or none ever was.
                String accountName = settings.getString(PREF_ACCOUNT_NAME, null);
                
                if (accountName != null) {
                    // Restore saved account
                    mCredential.setSelectedAccountName(accountName);
                    
                    // Create calendar service
                    HttpTransport transport = new NetHttpTransport();
                    JsonFactory jsonFactory = GsonFactory.getDefaultInstance();
                    mService = new com.google.api.services.calendar.Calendar.Builder(
                        transport, jsonFactory, mCredential)
                        .setApplicationName("PTT Radio Calendar")
                        .build();
                        
                    isGoogleCalendarConnected = true;
                    Log.d("FullCalendar", "Google Calendar initialized from saved account");
                } else {
                    Log.d("FullCalendar", "No Google Calendar account found");
                }
            }
        } catch (Exception e) {
            // Any failure in the sign-in lookup or the builder resets both fields, so the screen
            // opens as not connected instead of stopping.
            Log.e("FullCalendar", "Failed to initialize Google Calendar", e);
            isGoogleCalendarConnected = false;
            mService = null;
        }
    }
    
    /**
     * A missing view or a failure while setting up ApiClient is caught below, shown as a toast,
     * and the activity is finished.
     */
    private void initializeViews() {
        try {
            Log.d("FullCalendar", "Starting view initialization");
            
            // Initialize views with null checks
            calendarView = findViewById(R.id.calendarView);
            eventsRecyclerView = findViewById(R.id.eventsRecyclerView);
            selectedDateText = findViewById(R.id.selectedDateText);
            noEventsText = findViewById(R.id.noEventsText);
            syncStatusText = findViewById(R.id.syncStatusText);
            addEventFab = findViewById(R.id.addEventFab);
            syncGoogleFab = findViewById(R.id.syncGoogleFab);
            googleCalendarCard = findViewById(R.id.googleCalendarCard);
            googleAccountText = findViewById(R.id.googleAccountText);
            
            // Check if critical views are found
            if (calendarView == null) {
                // Throwing sends control to the catch block, which ends the screen at this point
                // rather than at a later use of the missing view.
                throw new RuntimeException("CalendarView not found in layout");
            }
            if (eventsRecyclerView == null) {
                throw new RuntimeException("EventsRecyclerView not found in layout");
            }
            if (selectedDateText == null) {
                throw new RuntimeException("SelectedDateText not found in layout");
            }
            if (noEventsText == null) {
                throw new RuntimeException("NoEventsText not found in layout");
            }
            
            // Initialize API service with error handling
            ApiClient apiClient = ApiClient.getInstance(this);
            // A null client leaves apiService null. The server methods then return early, and the
            // screen can show only the calendar and Google data.
            if (apiClient != null) {
                apiService = apiClient.getApiService();
                Log.d("FullCalendar", "API service initialized successfully");
            } else {
                Log.w("FullCalendar", "ApiClient is null - network features may not work");
            }
            
            Log.d("FullCalendar", "Views initialized successfully");
            
        } catch (Exception e) {
            Log.e("FullCalendar", "Failed to initialize views: " + e.getMessage(), e);
            Toast.makeText(this, "Calendar initialization failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
            finish();
        }
    }
    
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The title is the group name followed by " Calendar", or just "Calendar" when no
            // group came in.
            getSupportActionBar().setTitle(group != null ? group.getName() + " Calendar" : "Calendar");
        }
    }
    
    private void setupCalendar() {
        // Set initial date
        java.util.Calendar today = java.util.Calendar.getInstance();
        // The header shows today, matching the starting value of currentSelectedDate. The list for
        // today fills once the loadGroupEvents request returns.
        selectedDateText.setText(dateFormat.format(today.getTime()));
        
        // Customize calendar appearance
        calendarView.setSelectedWeekBackgroundColor(Color.parseColor("#E3F2FD"));
        calendarView.setFocusedMonthDateColor(Color.parseColor("#1976D2"));
        calendarView.setWeekDayTextAppearance(R.style.CalendarWeekDayText);
        calendarView.setDateTextAppearance(R.style.CalendarDateText);
        
        // Handle date change
        calendarView.setOnDateChangeListener((view, year, month, dayOfMonth) -> {
            // CalendarView reports a zero-based month, the same numbering java.util.Calendar.set
            // uses, so the values pass straight through. The hour and minute of the current moment
            // are kept.
            java.util.Calendar selectedDate = java.util.Calendar.getInstance();
            selectedDate.set(year, month, dayOfMonth);
            currentSelectedDate = selectedDate;
            
            selectedDateText.setText(dateFormat.format(selectedDate.getTime()));
            // Local filtering runs first because it clears the day list. The Google events fetched
            // next are appended to that fresh list when their request returns.
            filterEventsForDate(selectedDate);
            
            // Also load Google Calendar events for this date
            if (isGoogleCalendarConnected) {
                loadGoogleCalendarEventsForDate(selectedDate);
            }
        });
    }
    
    private void setupEventsList() {
        // The adapter is given selectedDateEvents itself. The filter, merge and delete paths
        // change that list and then notify the adapter.
        eventsAdapter = new GroupEventsAdapter(this, selectedDateEvents);
        eventsAdapter.setOnEventClickListener(new GroupEventsAdapter.OnEventClickListener() {
            @Override
            public void onEventClick(GroupEvent event, int position) {
                showEventDetails(event);
            }

            @Override
            public void onEventLongClick(GroupEvent event, int position) {
                // Edit, delete and share are offered only when there is a group and the caller
                // passed can_manage as true.
                if (group != null && getIntent().getBooleanExtra("can_manage", false)) {
                    showEventOptions(event);
                }
            }
        });
        
        eventsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        eventsRecyclerView.setAdapter(eventsAdapter);
        
        addEventFab.setOnClickListener(v -> openEventCreator());
        
        // The same button connects when no account is set, and opens the sync, import and view
        // menu once one is.
        syncGoogleFab.setOnClickListener(v -> {
            if (!isGoogleCalendarConnected) {
                connectGoogleCalendar();
            } else {
                showGoogleCalendarOptions();
            }
        });
    }
    
    /**
     * Called at startup and again after each connect or disconnect. It redraws the card, its
     * account label and the button icon from isGoogleCalendarConnected.
     */
    private void setupGoogleCalendarSync() {
        if (isGoogleCalendarConnected) {
            googleCalendarCard.setVisibility(View.VISIBLE);
            
            // Get account name for display
            com.google.android.gms.auth.api.signin.GoogleSignInAccount account = 
                com.google.android.gms.auth.api.signin.GoogleSignIn.getLastSignedInAccount(this);
                
            // The label takes the signed-in account first, then the credential's selected name,
            // then the saved preference. If all three are null, the card warns that the account is
            // unknown.
            String accountName = null;
            if (account != null) {
                accountName = account.getEmail();
            } else if (mCredential != null && mCredential.getSelectedAccountName() != null) {
                accountName = mCredential.getSelectedAccountName();
            } else {
                SharedPreferences settings = getSharedPreferences("GoogleCalendar", MODE_PRIVATE);
                accountName = settings.getString(PREF_ACCOUNT_NAME, null);
            }
            
            if (accountName != null) {
                googleAccountText.setText("✅ Connected: " + accountName);
                googleAccountText.setTextColor(getColor(R.color.online_color));
            } else {
                googleAccountText.setText("⚠️ Connected: (Unknown Account)");
                googleAccountText.setTextColor(getColor(R.color.error_color));
            }
            
            syncGoogleFab.setImageResource(R.drawable.ic_sync);
        } else {
            googleCalendarCard.setVisibility(View.GONE);
            syncGoogleFab.setImageResource(R.drawable.ic_google_calendar);
        }
        
        // Set up disconnect button
        View disconnectButton = findViewById(R.id.disconnectGoogleButton);
        // The disconnect button is optional in the layout. When it is present, its listener is set
        // again on every call, with the same effect each time.
        if (disconnectButton != null) {
            disconnectButton.setOnClickListener(v -> disconnectGoogleCalendar());
        }
    }
    
    /**
     * This never starts a sign-in flow. It reuses an existing sign-in that already holds the
     * Calendar scope, explains what to do when the sign-in lacks it, and without a sign-in connects
     * through an account the user picks (getResultsFromApi).
     */
    private void connectGoogleCalendar() {
        // Connect only if the signed-in account already has the Calendar scope
        com.google.android.gms.auth.api.signin.GoogleSignInAccount account = 
            com.google.android.gms.auth.api.signin.GoogleSignIn.getLastSignedInAccount(this);
            
        if (account != null && account.getGrantedScopes().contains(new Scope(CalendarScopes.CALENDAR))) {
            // User is already signed in with Calendar permissions
            mCredential.setSelectedAccountName(account.getEmail());
            
            // Create the calendar service
            HttpTransport transport = new NetHttpTransport();
            JsonFactory jsonFactory = GsonFactory.getDefaultInstance();
            mService = new com.google.api.services.calendar.Calendar.Builder(
                transport, jsonFactory, mCredential)
                .setApplicationName("PTT Radio Calendar")
                .build();
                
            // The account is marked connected without a test request, so a problem with the grant
            // only shows up when a later sync or load runs.
            isGoogleCalendarConnected = true;
            setupGoogleCalendarSync();
            Toast.makeText(this, "Google Calendar connected successfully!", Toast.LENGTH_SHORT).show();
            
        } else if (account != null) {
            // Signed in but no calendar permission
            showSyncErrorDialog("Calendar Permission Required", 
                "You need to grant Calendar permissions to sync events with Google Calendar.\n\n" +
                "Please sign out and sign in again, making sure to grant Calendar permissions when prompted.");
                
        } else {
            // Not signed in: use the saved or a picked account
            getResultsFromApi();
        }
    }
    
    /**
     * Disconnects with no follow-up action.
     */
    private void disconnectGoogleCalendar() {
        disconnectGoogleCalendar(null);
    }
    
    /**
     * Nothing changes until the user confirms; Cancel leaves all state as it was and never runs
     * onDisconnected. Confirming clears the saved name, the credential's account, the client and
     * the cache, then redraws the card. The last Google sign-in is not touched, so a later
     * connectGoogleCalendar can reconnect through it.
     */
    private void disconnectGoogleCalendar(Runnable onDisconnected) {
        new AlertDialog.Builder(this)
            .setTitle("Disconnect Google Calendar")
            .setMessage("Are you sure you want to disconnect your Google Calendar?")
            .setPositiveButton("Disconnect", (dialog, which) -> {
                // Clear saved account
                SharedPreferences settings = getSharedPreferences("GoogleCalendar", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.remove(PREF_ACCOUNT_NAME);
                editor.apply();
                
                // Reset credential
                mCredential.setSelectedAccountName(null);
                
                // Reset service
                mService = null;
                
                isGoogleCalendarConnected = false;
                googleEventsCache.clear();
                setupGoogleCalendarSync();
                
                Toast.makeText(this, "Google Calendar disconnected", Toast.LENGTH_SHORT).show();
                // Runs only after the state is cleared, so a follow-up such as
                // connectGoogleCalendar starts from the disconnected state.
                if (onDisconnected != null) onDisconnected.run();
            })
            .setNegativeButton("Cancel", null)
            .show();
    }
    
    /**
     * Attempt to call the API, after verifying that all the preconditions are
     * satisfied. The preconditions are: Google Play Services installed, an
     * account was selected and the device currently has online access. If any
     * of the preconditions are not satisfied, the app will prompt the user as
     * appropriate.
     */
    private void getResultsFromApi() {
        // Each failing check starts one step and returns. That step's result handler calls this
        // method again, so the chain moves forward one check per round until MakeRequestTask runs.
        if (!isGooglePlayServicesAvailable()) {
            acquireGooglePlayServices();
        } else if (mCredential.getSelectedAccountName() == null) {
            chooseAccount();
        } else if (!isDeviceOnline()) {
            // Having no network ends the chain with a message, and nothing retries it
            // automatically.
            Snackbar.make(findViewById(android.R.id.content),
                    "No network connection available.", Snackbar.LENGTH_LONG).show();
        } else {
            // MakeRequestTask builds its own client from the credential and only checks that
            // requests succeed. The activity's mService is set by the connect paths and by
            // onActivityResult.
            new MakeRequestTask(mCredential).execute();
        }
    }
    
    /**
     * Attempts to set the account used with the API credentials. If an account
     * name was previously saved it will use that one; otherwise an account
     * picker dialog will be shown to the user. Note that the setting the
     * account to use with the credentials object requires the app to have the
     * Manifest.permission.GET_ACCOUNTS permission, which is requested here if it is not already
     * present.
     */
    private void chooseAccount() {
        // Without GET_ACCOUNTS, the permission is requested, and onRequestPermissionsResult calls
        // back here only if it is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS}, REQUEST_PERMISSION_GET_ACCOUNTS);
        } else {
            SharedPreferences settings = getSharedPreferences("GoogleCalendar", MODE_PRIVATE);
            String accountName = settings.getString(PREF_ACCOUNT_NAME, null);
            // A saved name skips the picker. The call to getResultsFromApi that follows now passes
            // its account check, so it cannot loop back here.
            if (accountName != null) {
                mCredential.setSelectedAccountName(accountName);
                getResultsFromApi();
            } else {
                // Start a dialog from which the user can choose an account
                startActivityForResult(mCredential.newChooseAccountIntent(),
                        REQUEST_ACCOUNT_PICKER);
            }
        }
    }
    
    /**
     * Checks whether the device currently has a network connection.
     * @return true if the device has a network connection, false otherwise.
     */
    private boolean isDeviceOnline() {
        ConnectivityManager connMgr =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network. That case counts as
        // offline, the same as a network that exists but is not connected.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }
    
    /**
     * Check that Google Play services APK is installed and up to date.
     * @return true if Google Play Services is available and up to date.
     */
    private boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability apiAvailability =
                GoogleApiAvailability.getInstance();
        final int connectionStatusCode =
                apiAvailability.isGooglePlayServicesAvailable(this);
        // Any status other than SUCCESS counts as unavailable, including an outdated or disabled
        // install.
        return connectionStatusCode == ConnectionResult.SUCCESS;
    }
    
    /**
     * Attempt to resolve a missing, out-of-date, invalid or disabled Google
     * Play Services installation via a user dialog, if possible.
     */
    private void acquireGooglePlayServices() {
        // A status the user cannot fix shows nothing, so the connect chain ends here without a
        // message.
        GoogleApiAvailability apiAvailability =
                GoogleApiAvailability.getInstance();
        final int connectionStatusCode =
                apiAvailability.isGooglePlayServicesAvailable(this);
        if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
            showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
        }
    }
    
    /**
     * Display an error dialog showing that Google Play Services is missing
     * or out of date.
     * @param connectionStatusCode code describing the presence (or lack of)
     *     Google Play Services on this device.
     */
    void showGooglePlayServicesAvailabilityErrorDialog(
            final int connectionStatusCode) {
        // The dialog's outcome returns to onActivityResult under REQUEST_GOOGLE_PLAY_SERVICES,
        // which retries getResultsFromApi on RESULT_OK. The onCancelled handler of MakeRequestTask
        // also calls this method, passing the status carried by the exception.
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        Dialog dialog = apiAvailability.getErrorDialog(
                this,
                connectionStatusCode,
                REQUEST_GOOGLE_PLAY_SERVICES);
        dialog.show();
    }
    
    private void showGoogleCalendarOptions() {
        String[] options = {"Sync Events to Google", "Import from Google", "View in Google Calendar"};
        
        new AlertDialog.Builder(this)
            .setTitle("Google Calendar Options")
            .setItems(options, (dialog, which) -> {
                // Positions follow the options array: 0 syncs the chosen day's events, 1 imports
                // upcoming Google events, and 2 opens Google Calendar.
                switch (which) {
                    case 0: 
                        syncEventsToGoogle();
                        break;
                    case 1: 
                        importFromGoogleCalendar();
                        break;
                    case 2: 
                        openGoogleCalendarApp();
                        break;
                }
            })
            .show();
    }
    
    /**
     * Pushes each event of the chosen day to the primary calendar on a background thread. Events
     * that carry a Google ID are updated under that ID; the others are inserted and their new ID
     * is written back to the server. The user cannot dismiss the progress dialog, and it is closed
     * on the UI thread in both outcomes.
     */
    private void syncEventsToGoogle() {
        // An empty day returns before any dialog or thread is created.
        if (selectedDateEvents.isEmpty()) {
            Toast.makeText(this, "No events to sync for selected date", Toast.LENGTH_SHORT).show();
            return;
        }
        
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Syncing events to Google Calendar...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        
        // Use a background thread for network operation
        new Thread(() -> {
            try {
                // All events share one try block, so an IOException on one event stops the rest.
                // Events sent before it stay in Google Calendar, and only the error dialog is
                // shown.
                for (GroupEvent groupEvent : selectedDateEvents) {
                    final Event googleEvent;
                    final String googleEventId = groupEvent.getGoogleEventId();
                    
                    // Create Google Event
                    googleEvent = new Event()
                        .setSummary(groupEvent.getTitle())
                        .setDescription(groupEvent.getDescription() + "\n\nFrom: " + group.getName())
                        .setLocation(groupEvent.getLocation());
                    
                    // Set start time
                    DateTime startDateTime = new DateTime(groupEvent.getStartDateTime());
                    // Start and end carry the device's time zone ID alongside the instant.
                    EventDateTime start = new EventDateTime()
                        .setDateTime(startDateTime)
                        .setTimeZone(java.util.TimeZone.getDefault().getID());
                    googleEvent.setStart(start);
                    
                    // Set end time
                    DateTime endDateTime = new DateTime(groupEvent.getEndDateTime());
                    EventDateTime end = new EventDateTime()
                        .setDateTime(endDateTime)
                        .setTimeZone(java.util.TimeZone.getDefault().getID());
                    googleEvent.setEnd(end);
                    
                    // Set reminders
                    EventReminder[] reminderOverrides = new EventReminder[] {
                        new EventReminder().setMethod("email").setMinutes(24 * 60),
                        new EventReminder().setMethod("popup").setMinutes(30),
                    };
                    // Email reminder at 24 × 60 = 1440 minutes (one day before) and popup 30
                    // minutes before. Setting useDefault to false makes these two replace the
                    // calendar's default reminders.
                    Event.Reminders reminders = new Event.Reminders()
                        .setUseDefault(false)
                        .setOverrides(Arrays.asList(reminderOverrides));
                    googleEvent.setReminders(reminders);
                    
                    // A non-empty ID means the event was synced or imported before, so it is
                    // updated in place rather than inserted a second time. Google events merged
                    // into the day list also carry an ID and take this path.
                    if (googleEventId != null && !googleEventId.isEmpty()) {
                        // Update existing event
                        mService.events().update("primary", googleEventId, googleEvent).execute();
                    } else {
                        // Insert new event
                        Event createdEvent = mService.events().insert("primary", googleEvent).execute();
                        // Save the Google event ID
                        saveGoogleEventId(groupEvent.getId(), createdEvent.getId());
                    }
                }
                
                // Reached only after a full pass. The last-synced label shows the local time in
                // 12-hour form with AM or PM.
                runOnUiThread(() -> {
                    progressDialog.dismiss();
                    Toast.makeText(this, "Events synced to Google Calendar successfully!", Toast.LENGTH_LONG).show();
                    syncStatusText.setText("Last synced: " + 
                        new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(new Date()));
                    syncStatusText.setVisibility(View.VISIBLE);
                });
                
            } catch (IOException e) {
                Log.e("FullCalendar", "Error syncing events", e);
                runOnUiThread(() -> {
                    progressDialog.dismiss();
                    // The shared dialog lets the user retry the whole day's sync or reconnect.
                    showSyncErrorDialog("Failed to sync events with Google Calendar", 
                        "Please check your internet connection and try again. Make sure you have granted Calendar permissions.");
                });
            }
        }).start();
    }
    
    /**
     * Fetches up to 50 events from the primary calendar between now and thirty days ahead, then
     * lets the user pick which to copy into the group.
     */
    private void importFromGoogleCalendar() {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Importing events from Google Calendar...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        
        // Use a background thread for network operation
        new Thread(() -> {
            try {
                DateTime now = new DateTime(System.currentTimeMillis());
                // 30L × 24 × 60 × 60 × 1000 = 2,592,000,000 ms, which is thirty days. The L keeps
                // the product in long arithmetic, since it exceeds the int maximum of
                // 2,147,483,647.
                DateTime oneMonthLater = new DateTime(System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000);
                
                // Setting singleEvents to true expands recurring events into separate instances,
                // which the API requires before it accepts ordering by startTime.
                Events events = mService.events().list("primary")
                    .setMaxResults(50)
                    .setTimeMin(now)
                    .setTimeMax(oneMonthLater)
                    .setOrderBy("startTime")
                    .setSingleEvents(true)
                    .execute();
                
                final java.util.List<Event> eventList = events.getItems();
                
                runOnUiThread(() -> {
                    progressDialog.dismiss();
                    
                    // A null item list is handled the same way as an empty one.
                    if (eventList != null && !eventList.isEmpty()) {
                        // Show dialog to select which events to import
                        showImportDialog(eventList);
                    } else {
                        Toast.makeText(this, "No upcoming events found in Google Calendar", Toast.LENGTH_SHORT).show();
                    }
                });
                
            } catch (IOException e) {
                Log.e("FullCalendar", "Error importing events", e);
                runOnUiThread(() -> {
                    progressDialog.dismiss();
                    Toast.makeText(this, "Failed to import events from Google Calendar", Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }
    
    /**
     * Builds one label per event: its summary plus a short start date and time. checkedItems
     * starts all false and is kept in step with the ticks, so on Import the ticked positions
     * select events from the same list. For example, ticking rows 0 and 2 of three imports
     * googleEvents.get(0) and googleEvents.get(2).
     */
    private void showImportDialog(java.util.List<Event> googleEvents) {
        String[] eventTitles = new String[googleEvents.size()];
        boolean[] checkedItems = new boolean[googleEvents.size()];
        
        for (int i = 0; i < googleEvents.size(); i++) {
            Event event = googleEvents.get(i);
            DateTime start = event.getStart().getDateTime();
            // All-day events have no dateTime, only a date, so the date is used for the label
            // instead.
            if (start == null) {
                start = event.getStart().getDate(); // Handle all-day events
            }
            
            SimpleDateFormat format = new SimpleDateFormat("MMM dd, hh:mm a", Locale.getDefault());
            eventTitles[i] = event.getSummary() + " - " + format.format(new Date(start.getValue()));
        }
        
        new AlertDialog.Builder(this)
            .setTitle("Select Events to Import")
            .setMultiChoiceItems(eventTitles, checkedItems, (dialog, which, isChecked) -> {
                checkedItems[which] = isChecked;
            })
            .setPositiveButton("Import", (dialog, which) -> {
                java.util.List<Event> selectedEvents = new ArrayList<>();
                for (int i = 0; i < checkedItems.length; i++) {
                    if (checkedItems[i]) {
                        selectedEvents.add(googleEvents.get(i));
                    }
                }
                
                // Pressing Import with nothing ticked does nothing.
                if (!selectedEvents.isEmpty()) {
                    importSelectedEvents(selectedEvents);
                }
            })
            .setNegativeButton("Cancel", null)
            .show();
    }
    
    /**
     * Each chosen Google event becomes a new group event saved through the server. It keeps its
     * Google ID, so a later sync updates it rather than inserting it again. Only timed events get
     * a start and end. All-day events are saved without times, whereas
     * convertGoogleEventToGroupEvent falls back to the date.
     */
    private void importSelectedEvents(java.util.List<Event> events) {
        for (Event googleEvent : events) {
            GroupEvent groupEvent = new GroupEvent();
            groupEvent.setTitle(googleEvent.getSummary());
            groupEvent.setDescription(googleEvent.getDescription());
            groupEvent.setLocation(googleEvent.getLocation());
            groupEvent.setGoogleEventId(googleEvent.getId());
            
            // Convert times
            DateTime start = googleEvent.getStart().getDateTime();
            if (start != null) {
                groupEvent.setStartDateTime(new Date(start.getValue()));
            }
            
            DateTime end = googleEvent.getEnd().getDateTime();
            if (end != null) {
                groupEvent.setEndDateTime(new Date(end.getValue()));
            }
            
            saveGroupEvent(groupEvent);
        }
        
        // The count is the number of events submitted; saveGroupEvent only logs the outcome of
        // each save.
        Toast.makeText(this, events.size() + " events imported successfully!", Toast.LENGTH_SHORT).show();
        loadGroupEvents(); // Reload events
    }
    
    /**
     * Launches the installed Google Calendar app by its package name. When the app has no launch
     * intent, the web calendar opens in a browser instead. Failing to start either one ends in a
     * toast.
     */
    private void openGoogleCalendarApp() {
        try {
            Intent intent = getPackageManager().getLaunchIntentForPackage("com.google.android.calendar");
            if (intent != null) {
                startActivity(intent);
            } else {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
                    android.net.Uri.parse("https://calendar.google.com"));
                startActivity(browserIntent);
            }
        } catch (Exception e) {
            Toast.makeText(this, "Unable to open Google Calendar", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Fetches the primary calendar's events for one local day and appends them to the day list
     * after the local matches. Returns at once when there is no client. A failed request yields
     * null, and a null or empty result leaves the list untouched.
     */
    private void loadGoogleCalendarEventsForDate(java.util.Calendar date) {
        if (mService == null) return;
        
        // Use AsyncTask for network operations
        new AsyncTask<java.util.Calendar, Void, java.util.List<Event>>() {
            @Override
            protected java.util.List<Event> doInBackground(java.util.Calendar... params) {
                try {
                    // The day is cloned twice so the caller's Calendar, often currentSelectedDate,
                    // is not changed. The window runs from 00:00:00 to 23:59:59 of that day in the
                    // device time zone.
                    java.util.Calendar startOfDay = (java.util.Calendar) params[0].clone();
                    startOfDay.set(java.util.Calendar.HOUR_OF_DAY, 0);
                    startOfDay.set(java.util.Calendar.MINUTE, 0);
                    startOfDay.set(java.util.Calendar.SECOND, 0);
                    
                    java.util.Calendar endOfDay = (java.util.Calendar) params[0].clone();
                    endOfDay.set(java.util.Calendar.HOUR_OF_DAY, 23);
                    endOfDay.set(java.util.Calendar.MINUTE, 59);
                    endOfDay.set(java.util.Calendar.SECOND, 59);
                    
                    DateTime startDateTime = new DateTime(startOfDay.getTimeInMillis());
                    DateTime endDateTime = new DateTime(endOfDay.getTimeInMillis());
                    
                    Events events = mService.events().list("primary")
                        .setTimeMin(startDateTime)
                        .setTimeMax(endDateTime)
                        .setOrderBy("startTime")
                        .setSingleEvents(true)
                        .execute();
                    
                    return events.getItems();
                    
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            
            @Override
            protected void onPostExecute(java.util.List<Event> googleEvents) {
                if (googleEvents != null && !googleEvents.isEmpty()) {
                    // Merge with local events
                    for (Event googleEvent : googleEvents) {
                        GroupEvent groupEvent = convertGoogleEventToGroupEvent(googleEvent);
                        // contains uses GroupEvent's equals. Entries it does not match are
                        // appended, so the local events stay ahead of the Google ones.
                        if (!selectedDateEvents.contains(groupEvent)) {
                            selectedDateEvents.add(groupEvent);
                        }
                    }
                    eventsAdapter.notifyDataSetChanged();
                    updateEventsVisibility();
                }
            }
        }.execute(date);
    }
    
    /**
     * Marks the result as coming from Google, which hides the Add to Google Calendar button in
     * showEventDetails. For all-day events, the date stands in for dateTime on each side, and a
     * side with neither is left unset.
     */
    private GroupEvent convertGoogleEventToGroupEvent(Event googleEvent) {
        GroupEvent groupEvent = new GroupEvent();
        groupEvent.setTitle(googleEvent.getSummary());
        groupEvent.setDescription(googleEvent.getDescription());
        groupEvent.setLocation(googleEvent.getLocation());
        groupEvent.setGoogleEventId(googleEvent.getId());
        groupEvent.setFromGoogleCalendar(true);
        
        // Convert times
        DateTime start = googleEvent.getStart().getDateTime();
        if (start == null) {
            start = googleEvent.getStart().getDate();
        }
        if (start != null) {
            groupEvent.setStartDateTime(new Date(start.getValue()));
        }
        
        DateTime end = googleEvent.getEnd().getDateTime();
        if (end == null) {
            end = googleEvent.getEnd().getDate();
        }
        if (end != null) {
            groupEvent.setEndDateTime(new Date(end.getValue()));
        }
        
        return groupEvent;
    }
    
    /**
     * Stores the Google ID on the server's copy of a group event by sending a single
     * google_event_id field to updateEvent. It is called from the sync thread and from the
     * background task in addSingleEventToGoogle. The request is queued, and its outcome is only
     * logged.
     */
    private void saveGoogleEventId(int groupEventId, String googleEventId) {
        // Guard clauses to prevent NullPointerException
        if (apiService == null) {
            Log.w("GoogleCalendar", "apiService is null, cannot save Google Event ID");
            return;
        }
        
        // Without a token, nothing is sent.
        String token = TokenManager.getToken(this);
        if (token == null) {
            Log.w("GoogleCalendar", "No auth token, cannot save Google Event ID");
            return;
        }
        
        Log.d("GoogleCalendar", "Saving Google Event ID: " + googleEventId + " for event ID: " + groupEventId);
        
        Map<String, Object> data = new HashMap<>();
        data.put("google_event_id", googleEventId);
        
        // The same "Bearer " + token form is used by every server call on this screen.
        apiService.updateEvent("Bearer " + token, groupEventId, data)
            .enqueue(new Callback<ApiResponse<GroupEvent>>() {
                @Override
                public void onResponse(Call<ApiResponse<GroupEvent>> call, 
                                     Response<ApiResponse<GroupEvent>> response) {
                    // Success needs a 2xx status, a body, and the body's own success flag.
                    // Otherwise the server's message is logged when a body came back.
                    if (response.isSuccessful() && response.body() != null && 
                        response.body().isSuccess()) {
                        Log.d("GoogleCalendar", "Google Event ID saved successfully");
                    } else {
                        Log.e("GoogleCalendar", "Failed to save Google Event ID: " + 
                            (response.body() != null ? response.body().getMessage() : "Unknown error"));
                    }
                }
                
                @Override
                public void onFailure(Call<ApiResponse<GroupEvent>> call, Throwable t) {
                    Log.e("GoogleCalendar", "Network error saving Google Event ID: " + t.getMessage());
                }
            });
    }
    
    /**
     * Creates a group event on the server for the current group, and returns without sending when
     * there is no API service, group or token. The group ID set here replaces whatever the event
     * carried.
     */
    private void saveGroupEvent(GroupEvent event) {
        // Guard clauses to prevent NullPointerException
        if (apiService == null || group == null) {
            return;
        }
        
        String token = TokenManager.getToken(this);
        if (token == null) {
            return;
        }
        
        event.setGroupId(group.getId());
        apiService.createEvent("Bearer " + token, event)
            .enqueue(new Callback<ApiResponse<GroupEvent>>() {
                @Override
                public void onResponse(Call<ApiResponse<GroupEvent>> call, Response<ApiResponse<GroupEvent>> response) {
                    Log.d("FullCalendar", "Imported event saved: " + response.isSuccessful());
                }
                
                @Override
                public void onFailure(Call<ApiResponse<GroupEvent>> call, Throwable t) {
                    Log.e("FullCalendar", "Failed to save imported event", t);
                }
            });
    }
    
    /**
     * Fetches all events of the group, replaces allEvents, and refreshes the day list for
     * currentSelectedDate. If an account is set, it then appends that day's Google events. Runs at
     * startup, after an import, and when the event creator reports event_saved.
     */
    private void loadGroupEvents() {
        // Guard clauses to prevent NullPointerException
        if (group == null || apiService == null) {
            return;
        }
        
        String token = TokenManager.getToken(this);
        if (token == null) {
            return;
        }
        
        apiService.getGroupEvents("Bearer " + token, group.getId())
            .enqueue(new Callback<ApiResponse<List<GroupEvent>>>() {
                @Override
                public void onResponse(Call<ApiResponse<List<GroupEvent>>> call, 
                                     Response<ApiResponse<List<GroupEvent>>> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        // A 2xx reply whose body reports failure or carries no data changes
                        // nothing on screen. Only a non-2xx reply or a missing body empties the
                        // day list.
                        if (response.body().isSuccess() && response.body().getData() != null) {
                            // Clearing and refilling keeps the same list object that
                            // filterEventsForDate reads.
                            allEvents.clear();
                            allEvents.addAll(response.body().getData());
                            
                            // Show events for the selected date
                            filterEventsForDate(currentSelectedDate);
                            
                            // Also load Google Calendar events if connected
                            if (isGoogleCalendarConnected) {
                                loadGoogleCalendarEventsForDate(currentSelectedDate);
                            }
                        }
                    } else {
                        // Show empty state
                        showNoEventsState();
                    }
                }
                
                @Override
                public void onFailure(Call<ApiResponse<List<GroupEvent>>> call, Throwable t) {
                    Log.e("FullCalendar", "Failed to load group events", t);
                    showNoEventsState();
                    
                    // Show user-friendly error message
                    Toast.makeText(FullCalendarActivity.this, 
                        "Failed to load events. Please check your internet connection and try again.", 
                        Toast.LENGTH_LONG).show();
                }
            });
    }
    
    /**
     * Matches by text. The chosen day is formatted as yyyy-MM-dd, and an event is kept when its
     * date string starts with those ten characters. A stored value that continues with a time
     * therefore still matches, while one in another format never does. Events with no date are
     * skipped.
     */
    private void filterEventsForDate(java.util.Calendar date) {
        selectedDateEvents.clear();
        
        SimpleDateFormat dateCompare = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String selectedDateStr = dateCompare.format(date.getTime());
        
        for (GroupEvent event : allEvents) {
            try {
                // Match events whose date string starts with the selected "yyyy-MM-dd"
                String eventDateStr = event.getEventDate();
                if (eventDateStr != null && eventDateStr.startsWith(selectedDateStr)) {
                    selectedDateEvents.add(event);
                }
            } catch (Exception e) {
                // Skip events with invalid dates
            }
        }
        
        eventsAdapter.notifyDataSetChanged();
        updateEventsVisibility();
    }
    
    /**
     * Shows either the empty-state view or the list, never both.
     */
    private void updateEventsVisibility() {
        if (selectedDateEvents.isEmpty()) {
            noEventsText.setVisibility(View.VISIBLE);
            eventsRecyclerView.setVisibility(View.GONE);
        } else {
            noEventsText.setVisibility(View.GONE);
            eventsRecyclerView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Empties only the day list; allEvents keeps what was loaded before.
     */
    private void showNoEventsState() {
        selectedDateEvents.clear();
        eventsAdapter.notifyDataSetChanged();
        updateEventsVisibility();
    }
    
    /**
     * Builds the message from whichever of description, location, start and end are set, skipping
     * null ones. Events that did not come from Google get a button to copy them there. Google ones
     * are labelled with their source instead.
     */
    private void showEventDetails(GroupEvent event) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(event.getTitle());
        
        StringBuilder details = new StringBuilder();
        if (event.getDescription() != null) {
            details.append(event.getDescription()).append("\n\n");
        }
        if (event.getLocation() != null) {
            details.append("Location: ").append(event.getLocation()).append("\n");
        }
        if (event.getStartDateTime() != null) {
            SimpleDateFormat format = new SimpleDateFormat("EEE, MMM dd, yyyy hh:mm a", Locale.getDefault());
            details.append("Start: ").append(format.format(event.getStartDateTime())).append("\n");
        }
        if (event.getEndDateTime() != null) {
            SimpleDateFormat format = new SimpleDateFormat("EEE, MMM dd, yyyy hh:mm a", Locale.getDefault());
            details.append("End: ").append(format.format(event.getEndDateTime())).append("\n");
        }
        
        if (event.isFromGoogleCalendar()) {
            details.append("\nSource: Google Calendar");
        }
        
        builder.setMessage(details.toString());
        
        // Add options based on event source
        if (!event.isFromGoogleCalendar()) {
            builder.setPositiveButton("Add to Google Calendar", (dialog, which) -> {
                addSingleEventToGoogle(event);
            });
        }
        builder.setNeutralButton("Close", null);
        
        builder.show();
    }
    
    /**
     * Inserts one group event into the primary calendar and stores the new ID on the server.
     * Without an account, it starts the connect flow and returns, so the user taps again once
     * connected. Unlike the bulk sync, it sets no reminders and adds start or end only when
     * present.
     */
    private void addSingleEventToGoogle(GroupEvent groupEvent) {
        if (!isGoogleCalendarConnected) {
            Toast.makeText(this, "Please connect Google Calendar first", Toast.LENGTH_SHORT).show();
            connectGoogleCalendar();
            return;
        }
        
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Adding event to Google Calendar...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        
        // Use AsyncTask for network operation
        new AsyncTask<GroupEvent, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(GroupEvent... params) {
                try {
                    GroupEvent event = params[0];
                    
                    Log.d("GoogleCalendar", "Starting to add event to Google Calendar: " + event.getTitle());
                    
                    // Check if mService is properly initialized
                    if (mService == null) {
                        Log.e("GoogleCalendar", "Google Calendar service is null");
                        return false;
                    }
                    
                    Event googleEvent = new Event()
                        .setSummary(event.getTitle())
                        .setDescription(event.getDescription() + "\n\nFrom: " + group.getName())
                        .setLocation(event.getLocation());
                    
                    // Set start time
                    if (event.getStartDateTime() != null) {
                        DateTime startDateTime = new DateTime(event.getStartDateTime());
                        EventDateTime start = new EventDateTime()
                            .setDateTime(startDateTime)
                            .setTimeZone(java.util.TimeZone.getDefault().getID());
                        googleEvent.setStart(start);
                    }
                    
                    // Set end time
                    if (event.getEndDateTime() != null) {
                        DateTime endDateTime = new DateTime(event.getEndDateTime());
                        EventDateTime end = new EventDateTime()
                            .setDateTime(endDateTime)
                            .setTimeZone(java.util.TimeZone.getDefault().getID());
                        googleEvent.setEnd(end);
                    }
                    
                    Log.d("GoogleCalendar", "Attempting to insert event into Google Calendar");
                    // "primary" addresses the account's main calendar, the same target used by
                    // sync, import, day loads and delete.
                    Event createdEvent = mService.events().insert("primary", googleEvent).execute();
                    Log.d("GoogleCalendar", "Event inserted successfully, ID: " + createdEvent.getId());
                    
                    // Queued from this background thread; the true result below does not wait for
                    // it.
                    saveGoogleEventId(event.getId(), createdEvent.getId());
                    return true;
                    
                } catch (IOException e) {
                    Log.e("GoogleCalendar", "IOException adding event to Google Calendar: " + e.getMessage(), e);
                    return false;
                } catch (Exception e) {
                    Log.e("GoogleCalendar", "General exception adding event to Google Calendar: " + e.getMessage(), e);
                    return false;
                }
            }
            
            @Override
            protected void onPostExecute(Boolean success) {
                progressDialog.dismiss();
                if (success) {
                    Toast.makeText(FullCalendarActivity.this, "Event added to Google Calendar!", Toast.LENGTH_SHORT).show();
                } else {
                    showSyncErrorDialog("Failed to add event to Google Calendar", 
                        "The event could not be added to your Google Calendar. This might be due to:\n\n" +
                        "• Network connectivity issues\n" +
                        "• Calendar permissions not granted\n" +
                        "• Google Calendar service temporarily unavailable\n\n" +
                        "Please check your connection and try again.");
                }
            }
        }.execute(groupEvent);
    }
    
    /**
     * Positions map to the options array: 0 edits, 1 deletes, 2 shares.
     */
    private void showEventOptions(GroupEvent event) {
        String[] options = {"Edit", "Delete", "Share"};
        
        new AlertDialog.Builder(this)
            .setTitle(event.getTitle())
            .setItems(options, (dialog, which) -> {
                switch (which) {
                    case 0: editEvent(event); break;
                    case 1: deleteEvent(event); break;
                    case 2: shareEvent(event); break;
                }
            })
            .show();
    }
    
    /**
     * Opens the event creator with the event's ID, title, description and location; times are not
     * passed. It shares request code 100 with openEventCreator, so both return through the same
     * reload check in onActivityResult.
     */
    private void editEvent(GroupEvent event) {
        // Open event editor with existing event data
        Intent intent = new Intent(this, EventCreatorActivity.class);
        intent.putExtra("group_id", group != null ? group.getId() : -1);
        intent.putExtra("group_name", group != null ? group.getName() : "");
        intent.putExtra("event_id", event.getId());
        intent.putExtra("event_title", event.getTitle());
        intent.putExtra("event_description", event.getDescription());
        intent.putExtra("event_location", event.getLocation());
        startActivityForResult(intent, 100);
    }
    
    /**
     * After confirmation, removes the Google copy if the event has a Google ID, then asks the
     * server to delete the event. Only a 2xx reply with a success body takes the event out of both
     * lists and refreshes the screen. Otherwise the event stays and a toast reports the failure.
     */
    private void deleteEvent(GroupEvent event) {
        new AlertDialog.Builder(this)
            .setTitle("Delete Event")
            .setMessage("Are you sure you want to delete this event?")
            .setPositiveButton("Delete", (dialog, which) -> {
                // Delete from Google Calendar if synced
                if (event.getGoogleEventId() != null && !event.getGoogleEventId().isEmpty()) {
                    // Runs in its own background task, before and separately from the server
                    // request below.
                    deleteFromGoogleCalendar(event.getGoogleEventId());
                }
                
                String token = TokenManager.getToken(this);
                if (token == null) {
                    return;
                }
                apiService.deleteEvent("Bearer " + token, event.getId()).enqueue(new Callback<ApiResponse<Object>>() {
                    @Override
                    public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                        if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                            // Removes the same object the user pressed: from the day list and, for
                            // events loaded from the server, from allEvents.
                            allEvents.remove(event);
                            selectedDateEvents.remove(event);
                            eventsAdapter.notifyDataSetChanged();
                            updateEventsVisibility();
                            
                            Toast.makeText(FullCalendarActivity.this, "Event deleted", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(FullCalendarActivity.this, "Failed to delete event", Toast.LENGTH_SHORT).show();
                        }
                    }
                    
                    @Override
                    public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
                        Toast.makeText(FullCalendarActivity.this, "Error deleting event", Toast.LENGTH_SHORT).show();
                    }
                });
            })
            .setNegativeButton("Cancel", null)
            .show();
    }
    
    /**
     * Deletes one event from the primary calendar in the background. It does nothing without an
     * account or client, and a failed request is only printed.
     */
    private void deleteFromGoogleCalendar(String googleEventId) {
        if (!isGoogleCalendarConnected || mService == null) return;
        
        // Use AsyncTask for network operation
        new AsyncTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                try {
                    mService.events().delete("primary", params[0]).execute();
                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }.execute(googleEventId);
    }
    
    /**
     * Shared failure dialog for sync, single add and missing permission. Retry reruns the whole
     * day's sync when a client exists, and otherwise starts connecting. Check Connection asks to
     * disconnect and, once confirmed, connects again.
     */
    private void showSyncErrorDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        
        // Add retry button
        builder.setPositiveButton("Retry Sync", (dialog, which) -> {
            if (isGoogleCalendarConnected && mService != null) {
                syncEventsToGoogle();
            } else {
                connectGoogleCalendar();
            }
        });
        
        // Add reconnect button
        builder.setNegativeButton("Check Connection", (dialog, which) -> {
            disconnectGoogleCalendar(this::connectGoogleCalendar);
        });
        
        builder.setNeutralButton("Cancel", null);
        
        builder.show();
    }
    
    /**
     * Builds plain text from the title plus whichever of description, location and start time are
     * set. It offers the text through the system chooser to any app that accepts ACTION_SEND.
     */
    private void shareEvent(GroupEvent event) {
        StringBuilder shareText = new StringBuilder();
        shareText.append(event.getTitle()).append("\n");
        
        if (event.getDescription() != null) {
            shareText.append(event.getDescription()).append("\n");
        }
        if (event.getLocation() != null) {
            shareText.append("Location: ").append(event.getLocation()).append("\n");
        }
        if (event.getStartDateTime() != null) {
            SimpleDateFormat format = new SimpleDateFormat("EEE, MMM dd, yyyy hh:mm a", Locale.getDefault());
            shareText.append("When: ").append(format.format(event.getStartDateTime()));
        }
        
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, event.getTitle());
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText.toString());
        
        startActivity(Intent.createChooser(shareIntent, "Share Event"));
    }
    
    /**
     * Opens the creator for a new event in this group, or with -1 and an empty name when there is
     * no group. The result returns under request code 100.
     */
    private void openEventCreator() {
        Intent intent = new Intent(this, EventCreatorActivity.class);
        intent.putExtra("group_id", group != null ? group.getId() : -1);
        intent.putExtra("group_name", group != null ? group.getName() : "");
        
        // Pass selected date
        java.util.Calendar selectedDate = java.util.Calendar.getInstance();
        // The date last chosen in the CalendarView is handed to the creator in milliseconds.
        selectedDate.setTimeInMillis(currentSelectedDate.getTimeInMillis());
        intent.putExtra("selected_date", selectedDate.getTimeInMillis());
        
        startActivityForResult(intent, 100);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Codes 1000 to 1003 are steps of the Google connect chain, and most of them end by
        // calling getResultsFromApi again. Code 100 is the event creator.
        switch(requestCode) {
            case REQUEST_GOOGLE_PLAY_SERVICES:
                // Any result other than OK ends the chain with a message.
                if (resultCode != RESULT_OK) {
                    Snackbar.make(findViewById(android.R.id.content),
                            "This app requires Google Play Services. Please install " +
                                    "Google Play Services on your device and relaunch this app.", Snackbar.LENGTH_LONG).show();
                } else {
                    getResultsFromApi();
                }
                break;
            case REQUEST_ACCOUNT_PICKER:
                // The chosen name is saved for the next start, set on the credential and used to
                // build the client. getResultsFromApi then sends a test request through
                // MakeRequestTask. Cancelling the picker leaves everything unchanged.
                if (resultCode == RESULT_OK && data != null &&
                        data.getExtras() != null) {
                    String accountName =
                            data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        SharedPreferences settings =
                                getSharedPreferences("GoogleCalendar", MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString(PREF_ACCOUNT_NAME, accountName);
                        editor.apply();
                        mCredential.setSelectedAccountName(accountName);
                        
                        // Create the calendar service
                        HttpTransport transport = new NetHttpTransport();
                        JsonFactory jsonFactory = GsonFactory.getDefaultInstance();
                        mService = new com.google.api.services.calendar.Calendar.Builder(
                            transport, jsonFactory, mCredential)
                            .setApplicationName("PTT Radio Calendar")
                            .build();
                            
                        isGoogleCalendarConnected = true;
                        setupGoogleCalendarSync();
                        getResultsFromApi();
                    }
                }
                break;
            case REQUEST_AUTHORIZATION:
                // The user granted the consent that MakeRequestTask asked for, so the same test
                // request is tried again. A refusal ends the chain.
                if (resultCode == RESULT_OK) {
                    getResultsFromApi();
                }
                break;
            case 100:
                if (resultCode == RESULT_OK && data != null) {
                    // Reloads only when the creator reports a save; a plain back press keeps the
                    // current list.
                    if (data.getBooleanExtra("event_saved", false)) {
                        loadGroupEvents(); // Reload events to include the new one
                    }
                }
                break;
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a grant continues to chooseAccount. A refusal, or an empty result array, ends the
        // connect flow without a message.
        if (requestCode == REQUEST_PERMISSION_GET_ACCOUNTS) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                chooseAccount();
            }
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow enabled in setupToolbar acts like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * An asynchronous task that handles the Google Calendar API call.
     * Placing the API calls in their own task ensures the UI stays responsive.
     */
    private class MakeRequestTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The task's own client, built in the constructor from the credential it was given. It
         * shadows the activity's mService, which this task never sets.
         */
        private com.google.api.services.calendar.Calendar mService = null;
        private Exception mLastError = null;
        
        /**
         * Uses the same transport, JSON factory and application name as the activity's clients.
         */
        MakeRequestTask(GoogleAccountCredential credential) {
            HttpTransport transport = new NetHttpTransport();
            JsonFactory jsonFactory = GsonFactory.getDefaultInstance();
            mService = new com.google.api.services.calendar.Calendar.Builder(
                    transport, jsonFactory, credential)
                    .setApplicationName("PTT Radio Calendar")
                    .build();
        }
        
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Test connection by listing calendars
                String pageToken = null;
                // Pages through the account's calendar list until there is no next-page token. The
                // data is discarded; reaching the end only proves the credential works.
                do {
                    CalendarList calendarList = mService.calendarList().list()
                            .setPageToken(pageToken)
                            .execute();
                    pageToken = calendarList.getNextPageToken();
                } while (pageToken != null);
                
                return true;
            } catch (Exception e) {
                mLastError = e;
                // Cancelling makes AsyncTask call onCancelled instead of onPostExecute. There,
                // mLastError is turned into a dialog, a consent screen or a message.
                cancel(true);
                return false;
            }
        }
        
        @Override
        protected void onPostExecute(Boolean success) {
            // The follow-up load uses the activity's mService, not this task's client, and returns
            // at once if that field is still null.
            if (success) {
                // Google Calendar is connected
                isGoogleCalendarConnected = true;
                setupGoogleCalendarSync();
                Toast.makeText(FullCalendarActivity.this, 
                    "Google Calendar connected successfully!", 
                    Toast.LENGTH_SHORT).show();
                    
                // Load events for the selected date
                loadGoogleCalendarEventsForDate(currentSelectedDate);
            }
        }
        
        @Override
        protected void onCancelled() {
            if (mLastError != null) {
                // A Play Services problem shows the fix dialog. A missing consent launches the
                // consent screen, whose result returns as REQUEST_AUTHORIZATION and triggers a
                // retry. Any other error shows its text.
                if (mLastError instanceof GooglePlayServicesAvailabilityIOException) {
                    showGooglePlayServicesAvailabilityErrorDialog(
                            ((GooglePlayServicesAvailabilityIOException) mLastError)
                                    .getConnectionStatusCode());
                } else if (mLastError instanceof UserRecoverableAuthIOException) {
                    startActivityForResult(
                            ((UserRecoverableAuthIOException) mLastError).getIntent(),
                            FullCalendarActivity.REQUEST_AUTHORIZATION);
                } else {
                    Snackbar.make(findViewById(android.R.id.content),
                        "The following error occurred:\n" + mLastError.getMessage(),
                        Snackbar.LENGTH_LONG).show();
                }
            } else {
                // Reached when the task was cancelled without an error being recorded.
                Snackbar.make(findViewById(android.R.id.content),
                    "Request cancelled.",
                    Snackbar.LENGTH_SHORT).show();
            }
        }
    }
}
