package com.telnelor.activities;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.telnelor.R;
import com.telnelor.models.ApiResponse;
import com.telnelor.models.EventNotificationSettings;
import com.telnelor.models.GroupEvent;
import com.telnelor.network.ApiClient;
import com.telnelor.network.ApiService;
import com.telnelor.services.EventNotificationService;
import com.telnelor.utils.ThemeManager;
import com.telnelor.utils.TokenManager;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Creates or edits one group calendar event through events.php.
 *
 * Extras: "group_id" and "group_name" always; "selected_date" (millis) when FullCalendarActivity
 * creates an event for the highlighted day; "event_id" plus "event_title", "event_description",
 * "event_location" (and, from GroupPresentationFragment, "event_date", "event_start_time",
 * "event_end_time", "event_all_day") to edit an event; "view_mode" true shows the event read-only.
 * When an event is edited without its date, the group's events are fetched once to fill in the
 * date, times, type and priority; until those are known they are not sent, so a save never
 * overwrites the stored schedule with a guess.
 *
 * Both callers start this screen with request code 100. A successful save schedules the event's
 * reminders (EventNotificationService) and returns RESULT_OK with the boolean extra "event_saved"
 * set to true.
 */
public class EventCreatorActivity extends AppCompatActivity {

    private static final String TAG = "EventCreatorActivity";

    /** The extra the callers read in onActivityResult. */
    public static final String EXTRA_EVENT_SAVED = "event_saved";

    /** Values of event_type, in spinner order; GroupEventsAdapter knows the last three. */
    private static final String[] EVENT_TYPES = {"general", "meeting", "deadline", "social"};
    private static final String[] EVENT_TYPE_LABELS = {"General", "Meeting", "Deadline", "Social"};

    /** Spinner positions 0..2 map to priority 1 (low), 2 (normal), 3 (high). */
    private static final String[] PRIORITY_LABELS = {"Low", "Normal", "High"};
    private static final int DEFAULT_PRIORITY_POSITION = 1;

    /** Formats events.php uses for event_date; the first is the one sent. */
    private static final String[] EVENT_DATE_FORMATS = {
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd"
    };

    // UI
    private TextInputLayout titleLayout;
    private EditText titleEdit;
    private EditText descriptionEdit;
    private EditText locationEdit;
    private TextView selectedDateText;
    private Button selectDateButton;
    private CheckBox allDayCheckbox;
    private View timeSelectionLayout;
    private TextView startTimeText;
    private Button startTimeButton;
    private TextView endTimeText;
    private Button endTimeButton;
    private Spinner eventTypeSpinner;
    private Spinner prioritySpinner;
    private Button saveEventButton;
    private ProgressBar progressBar;

    // Intent data
    private int groupId;
    private String groupName;
    private int eventId;
    private boolean viewMode;

    // Form state
    /** Day of the event; its hour and minute are the start time. */
    private final Calendar startCalendar = Calendar.getInstance();
    private int endHour;
    private int endMinute;
    private boolean allDay;
    /** Whether the date/time fields hold the event's real values (always true when creating). */
    private boolean scheduleKnown;
    /** Parts of an unknown schedule that the user has picked. */
    private boolean datePicked;
    private boolean startPicked;
    private boolean endPicked;
    /** Whether the type/priority spinners hold the event's real values. */
    private boolean classificationKnown;
    private int initialTypePosition;
    private int initialPriorityPosition = DEFAULT_PRIORITY_POSITION;
    private boolean saving;
    /** True while the form is filled from code, so listeners do not take it for user input. */
    private boolean populating;

    private ApiService apiService;
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_creator);

        ThemeManager.applyThemeToActivity(this);

        Intent intent = getIntent();
        groupId = intent.getIntExtra("group_id", -1);
        groupName = intent.getStringExtra("group_name");
        eventId = intent.getIntExtra("event_id", -1);
        viewMode = intent.getBooleanExtra("view_mode", false);

        // A new event needs its group; an existing one is addressed by its own id.
        if (!isEditing() && groupId == -1) {
            Toast.makeText(this, "Invalid group", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        apiService = ApiClient.getInstance(this).getApiService();

        initializeViews();
        setupSpinners();
        setupListeners();
        populateFromIntent(intent);
        updateScheduleViews();
        applyViewMode();

        Log.d(TAG, "Opened for group " + groupId + ", event " + eventId + ", viewMode " + viewMode);

        // The edit callers that do not pass the schedule get it from the server.
        if (isEditing() && !scheduleKnown && groupId != -1) {
            loadEventDetails();
        }
    }

    private boolean isEditing() {
        return eventId != -1;
    }

    private void initializeViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(viewMode ? "Event Details" : isEditing() ? "Edit Event" : "New Event");
            if (groupName != null && !groupName.isEmpty()) {
                getSupportActionBar().setSubtitle(groupName);
            }
        }

        titleLayout = findViewById(R.id.titleLayout);
        titleEdit = findViewById(R.id.titleEdit);
        descriptionEdit = findViewById(R.id.descriptionEdit);
        locationEdit = findViewById(R.id.locationEdit);
        selectedDateText = findViewById(R.id.selectedDateText);
        selectDateButton = findViewById(R.id.selectDateButton);
        allDayCheckbox = findViewById(R.id.allDayCheckbox);
        timeSelectionLayout = findViewById(R.id.timeSelectionLayout);
        startTimeText = findViewById(R.id.startTimeText);
        startTimeButton = findViewById(R.id.startTimeButton);
        endTimeText = findViewById(R.id.endTimeText);
        endTimeButton = findViewById(R.id.endTimeButton);
        eventTypeSpinner = findViewById(R.id.eventTypeSpinner);
        prioritySpinner = findViewById(R.id.prioritySpinner);
        saveEventButton = findViewById(R.id.saveEventButton);
        progressBar = findViewById(R.id.progressBar);
    }

    private void setupSpinners() {
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, EVENT_TYPE_LABELS);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        eventTypeSpinner.setAdapter(typeAdapter);

        ArrayAdapter<String> priorityAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, PRIORITY_LABELS);
        priorityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        prioritySpinner.setAdapter(priorityAdapter);
        prioritySpinner.setSelection(DEFAULT_PRIORITY_POSITION);
    }

    private void setupListeners() {
        selectDateButton.setOnClickListener(v -> showDatePicker());
        startTimeButton.setOnClickListener(v -> showTimePicker(true));
        endTimeButton.setOnClickListener(v -> showTimePicker(false));
        allDayCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            allDay = isChecked;
            // Only the user's change counts as choosing the schedule, not the form being filled.
            if (!populating) {
                markSchedulePicked();
            }
            updateScheduleViews();
        });
        saveEventButton.setOnClickListener(v -> saveEvent());
        titleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing a title clears the "required" error.
                if (s.length() > 0) {
                    titleLayout.setError(null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * Fills the form from the extras. A new event starts on the selected (or current) day at the
     * next full hour and lasts one hour.
     */
    private void populateFromIntent(Intent intent) {
        populating = true;
        if (isEditing()) {
            setTextIfPresent(titleEdit, intent.getStringExtra("event_title"));
            setTextIfPresent(descriptionEdit, intent.getStringExtra("event_description"));
            setTextIfPresent(locationEdit, intent.getStringExtra("event_location"));

            String eventDate = intent.getStringExtra("event_date");
            Date day = parseEventDate(eventDate);
            if (day != null) {
                applySchedule(day,
                        intent.getStringExtra("event_start_time"),
                        intent.getStringExtra("event_end_time"),
                        intent.getBooleanExtra("event_all_day", false));
                scheduleKnown = true;
            } else {
                setDefaultSchedule(System.currentTimeMillis());
                scheduleKnown = false;
            }
            classificationKnown = false;
        } else {
            long selectedDate = intent.getLongExtra("selected_date", -1L);
            setDefaultSchedule(selectedDate > 0 ? selectedDate : System.currentTimeMillis());
            scheduleKnown = true;
            classificationKnown = true;
        }
        initialTypePosition = eventTypeSpinner.getSelectedItemPosition();
        initialPriorityPosition = prioritySpinner.getSelectedItemPosition();
        populating = false;
    }

    private static void setTextIfPresent(EditText editText, String value) {
        if (value != null) {
            editText.setText(value);
        }
    }

    /** Day of dayMillis, starting at the next full hour of now, ending one hour later. */
    private void setDefaultSchedule(long dayMillis) {
        Calendar now = Calendar.getInstance();
        int startHour = Math.min(now.get(Calendar.HOUR_OF_DAY) + 1, 23);

        startCalendar.setTimeInMillis(dayMillis);
        setTimeOfDay(startCalendar, startHour, 0);

        if (startHour < 23) {
            endHour = startHour + 1;
            endMinute = 0;
        } else {
            endHour = 23;
            endMinute = 59;
        }
        allDay = false;
        allDayCheckbox.setChecked(false);
    }

    /** Sets the form to the given day and "HH:mm" times (missing times keep sensible defaults). */
    private void applySchedule(Date day, String startTime, String endTime, boolean isAllDay) {
        startCalendar.setTime(day);
        int[] start = parseTime(startTime);
        if (start == null) {
            // Without an explicit start the time part of event_date (if any) is the start.
            start = new int[]{startCalendar.get(Calendar.HOUR_OF_DAY), startCalendar.get(Calendar.MINUTE)};
        }
        setTimeOfDay(startCalendar, start[0], start[1]);

        int[] end = parseTime(endTime);
        if (end != null) {
            endHour = end[0];
            endMinute = end[1];
        } else if (start[0] < 23) {
            endHour = start[0] + 1;
            endMinute = start[1];
        } else {
            endHour = 23;
            endMinute = 59;
        }
        allDay = isAllDay;
        allDayCheckbox.setChecked(isAllDay);
    }

    /** An unknown schedule becomes known once its date and its times (or all-day) are picked. */
    private void markSchedulePicked() {
        if (!scheduleKnown) {
            scheduleKnown = datePicked && (allDay || (startPicked && endPicked));
        }
    }

    private static void setTimeOfDay(Calendar calendar, int hour, int minute) {
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * While an edited event's schedule is unknown the fields not yet picked say so instead of
     * showing placeholders, which would not be saved anyway.
     */
    private void updateScheduleViews() {
        SimpleDateFormat dayFormat = new SimpleDateFormat("EEE, MMM d, yyyy", Locale.getDefault());
        if (!scheduleKnown) {
            selectedDateText.setText(datePicked ? dayFormat.format(startCalendar.getTime()) : "Unchanged");
            startTimeText.setText(startPicked
                    ? formatTime(startCalendar.get(Calendar.HOUR_OF_DAY), startCalendar.get(Calendar.MINUTE))
                    : "Unchanged");
            endTimeText.setText(endPicked ? formatTime(endHour, endMinute) : "Unchanged");
            timeSelectionLayout.setVisibility(View.VISIBLE);
            return;
        }
        selectedDateText.setText(dayFormat.format(startCalendar.getTime()));
        startTimeText.setText(formatTime(startCalendar.get(Calendar.HOUR_OF_DAY), startCalendar.get(Calendar.MINUTE)));
        endTimeText.setText(formatTime(endHour, endMinute));
        timeSelectionLayout.setVisibility(allDay ? View.GONE : View.VISIBLE);
    }

    private static String formatTime(int hour, int minute) {
        return String.format(Locale.US, "%02d:%02d", hour, minute);
    }

    /** In view mode every input is read-only and nothing can be saved. */
    private void applyViewMode() {
        if (!viewMode) {
            return;
        }
        setFormEnabled(false);
        saveEventButton.setVisibility(View.GONE);
        invalidateOptionsMenu();
    }

    private void setFormEnabled(boolean enabled) {
        titleEdit.setEnabled(enabled);
        descriptionEdit.setEnabled(enabled);
        locationEdit.setEnabled(enabled);
        selectDateButton.setEnabled(enabled);
        allDayCheckbox.setEnabled(enabled);
        startTimeButton.setEnabled(enabled);
        endTimeButton.setEnabled(enabled);
        eventTypeSpinner.setEnabled(enabled);
        prioritySpinner.setEnabled(enabled);
        saveEventButton.setEnabled(enabled);
    }

    private void showDatePicker() {
        DatePickerDialog dialog = new DatePickerDialog(this, (view, year, month, dayOfMonth) -> {
            startCalendar.set(Calendar.YEAR, year);
            startCalendar.set(Calendar.MONTH, month);
            startCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            datePicked = true;
            markSchedulePicked();
            updateScheduleViews();
        }, startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH),
                startCalendar.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    private void showTimePicker(boolean isStart) {
        int hour = isStart ? startCalendar.get(Calendar.HOUR_OF_DAY) : endHour;
        int minute = isStart ? startCalendar.get(Calendar.MINUTE) : endMinute;
        TimePickerDialog dialog = new TimePickerDialog(this, (view, hourOfDay, pickedMinute) -> {
            if (isStart) {
                // Moving the start keeps the event's length where the day allows it.
                int lengthMinutes = (endHour * 60 + endMinute)
                        - (startCalendar.get(Calendar.HOUR_OF_DAY) * 60 + startCalendar.get(Calendar.MINUTE));
                setTimeOfDay(startCalendar, hourOfDay, pickedMinute);
                if (lengthMinutes <= 0) {
                    lengthMinutes = 60;
                }
                int endTotal = Math.min(hourOfDay * 60 + pickedMinute + lengthMinutes, 23 * 60 + 59);
                endHour = endTotal / 60;
                endMinute = endTotal % 60;
                startPicked = true;
            } else {
                endHour = hourOfDay;
                endMinute = pickedMinute;
                endPicked = true;
            }
            markSchedulePicked();
            updateScheduleViews();
        }, hour, minute, DateFormat.is24HourFormat(this));
        dialog.show();
    }

    /**
     * Edit callers that pass only the texts leave the schedule unknown; this looks the event up
     * in the group's list (events.php has no single-event read) and fills in the rest.
     */
    private void loadEventDetails() {
        String token = TokenManager.getToken(this);
        if (token == null) {
            return;
        }
        setLoading(true);
        disposables.add(callAsSingle(apiService.getGroupEvents("Bearer " + token, groupId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    setLoading(false);
                    ApiResponse<List<GroupEvent>> body = response.body();
                    if (response.isSuccessful() && body != null && body.isSuccess() && body.getData() != null) {
                        for (GroupEvent event : body.getData()) {
                            if (event.getId() == eventId) {
                                populateFromEvent(event);
                                return;
                            }
                        }
                        Log.w(TAG, "Event " + eventId + " not found in group " + groupId);
                    } else {
                        Log.w(TAG, "Could not load events: HTTP " + response.code());
                    }
                }, throwable -> {
                    setLoading(false);
                    Log.e(TAG, "Error loading event details", throwable);
                }));
    }

    private void populateFromEvent(GroupEvent event) {
        populating = true;
        if (event.getTitle() != null) titleEdit.setText(event.getTitle());
        if (event.getDescription() != null) descriptionEdit.setText(event.getDescription());
        if (event.getLocation() != null) locationEdit.setText(event.getLocation());

        Date day = parseEventDate(event.getEventDate());
        if (day == null) {
            day = event.getStartDateTime();
        }
        if (day != null) {
            applySchedule(day, event.getStartTime(), event.getEndTime(), event.isAllDay());
            scheduleKnown = true;
            updateScheduleViews();
        }

        String type = event.getEventType();
        int typePosition = 0;
        for (int i = 0; i < EVENT_TYPES.length; i++) {
            if (EVENT_TYPES[i].equalsIgnoreCase(type)) {
                typePosition = i;
                break;
            }
        }
        eventTypeSpinner.setSelection(typePosition);
        int priority = event.getPriority();
        int priorityPosition = priority >= 1 && priority <= 3 ? priority - 1 : DEFAULT_PRIORITY_POSITION;
        prioritySpinner.setSelection(priorityPosition);
        initialTypePosition = typePosition;
        initialPriorityPosition = priorityPosition;
        classificationKnown = true;
        populating = false;
    }

    private void saveEvent() {
        if (viewMode || saving) {
            return;
        }

        String title = titleEdit.getText().toString().trim();
        if (title.isEmpty()) {
            titleLayout.setError("Title is required");
            titleEdit.requestFocus();
            Toast.makeText(this, "Please enter an event title", Toast.LENGTH_SHORT).show();
            return;
        }
        titleLayout.setError(null);

        int startMinutes = startCalendar.get(Calendar.HOUR_OF_DAY) * 60 + startCalendar.get(Calendar.MINUTE);
        int endMinutes = endHour * 60 + endMinute;
        if (scheduleKnown && !allDay && endMinutes <= startMinutes) {
            Toast.makeText(this, "End time must be after start time", Toast.LENGTH_SHORT).show();
            return;
        }

        String token = TokenManager.getToken(this);
        if (token == null) {
            Toast.makeText(this, "Authentication error. Please log in again.", Toast.LENGTH_SHORT).show();
            return;
        }

        Map<String, Object> eventData = new HashMap<>();
        eventData.put("title", title);
        eventData.put("description", descriptionEdit.getText().toString().trim());
        eventData.put("location", locationEdit.getText().toString().trim());

        if (scheduleKnown) {
            Calendar eventDay = (Calendar) startCalendar.clone();
            if (allDay) {
                setTimeOfDay(eventDay, 0, 0);
            }
            // Written in the device time zone, the way the app reads event_date back.
            eventData.put("event_date", new SimpleDateFormat(EVENT_DATE_FORMATS[0], Locale.US).format(eventDay.getTime()));
            eventData.put("is_all_day", allDay);
            if (!allDay) {
                eventData.put("start_time", formatTime(startCalendar.get(Calendar.HOUR_OF_DAY), startCalendar.get(Calendar.MINUTE)));
                eventData.put("end_time", formatTime(endHour, endMinute));
            }
        }

        int typePosition = eventTypeSpinner.getSelectedItemPosition();
        int priorityPosition = prioritySpinner.getSelectedItemPosition();
        if (classificationKnown || typePosition != initialTypePosition) {
            eventData.put("event_type", EVENT_TYPES[Math.max(typePosition, 0)]);
        }
        if (classificationKnown || priorityPosition != initialPriorityPosition) {
            eventData.put("priority", Math.max(priorityPosition, 0) + 1);
        }

        Call<ApiResponse<GroupEvent>> call;
        if (isEditing()) {
            Log.d(TAG, "Updating event " + eventId + ": " + eventData);
            call = apiService.updateEvent("Bearer " + token, eventId, eventData);
        } else {
            eventData.put("group_id", groupId);
            Log.d(TAG, "Creating event in group " + groupId + ": " + eventData);
            call = apiService.createEventWithMap("Bearer " + token, eventData);
        }

        saving = true;
        setLoading(true);
        disposables.add(callAsSingle(call)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleSaveResponse, throwable -> {
                    saving = false;
                    setLoading(false);
                    Log.e(TAG, "Network error saving event", throwable);
                    Toast.makeText(this, "Network error: " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                }));
    }

    private void handleSaveResponse(Response<ApiResponse<GroupEvent>> response) {
        saving = false;
        setLoading(false);
        ApiResponse<GroupEvent> body = response.body();
        if (response.isSuccessful() && body != null && body.isSuccess()) {
            Log.d(TAG, "Event saved");
            Toast.makeText(this, isEditing() ? "Event updated" : "Event created", Toast.LENGTH_SHORT).show();
            if (body.getData() != null) {
                // Reminders before the saved event, with the default notification settings
                EventNotificationService.scheduleEventNotifications(this, body.getData(),
                        new EventNotificationSettings(groupId));
            }
            Intent result = new Intent();
            result.putExtra(EXTRA_EVENT_SAVED, true);
            setResult(RESULT_OK, result);
            finish();
            return;
        }

        String message = body != null && body.getMessage() != null && !body.getMessage().isEmpty()
                ? body.getMessage()
                : "HTTP " + response.code();
        Log.e(TAG, "Save failed: " + message);
        Toast.makeText(this, "Failed to save event: " + message, Toast.LENGTH_LONG).show();
    }

    private void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        if (!viewMode) {
            setFormEnabled(!loading);
        }
    }

    /**
     * Runs a Retrofit call on the subscribing thread; disposing cancels the request.
     */
    private static <T> Single<Response<T>> callAsSingle(Call<T> call) {
        return Single.create(emitter -> {
            emitter.setCancellable(call::cancel);
            try {
                emitter.onSuccess(call.execute());
            } catch (Throwable t) {
                emitter.tryOnError(t);
            }
        });
    }

    /** Opens the typed location in a maps app so the user can check or look it up. */
    private void openLocationInMaps() {
        String location = locationEdit.getText().toString().trim();
        if (location.isEmpty()) {
            Toast.makeText(this, "Enter a location first", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(location)));
        try {
            startActivity(mapIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No map app available", Toast.LENGTH_SHORT).show();
        }
    }

    private static Date parseEventDate(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        for (String pattern : EVENT_DATE_FORMATS) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(value.trim());
            } catch (ParseException ignored) {
                // try the next pattern
            }
        }
        return null;
    }

    /** "H:mm" or "HH:mm[:ss]" as {hour, minute}; null when missing or unreadable. */
    private static int[] parseTime(String time) {
        if (time == null) {
            return null;
        }
        String[] parts = time.trim().split(":");
        if (parts.length < 2) {
            return null;
        }
        try {
            int hour = Integer.parseInt(parts[0].trim());
            int minute = Integer.parseInt(parts[1].trim());
            if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
                return null;
            }
            return new int[]{hour, minute};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_event_creator, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem saveItem = menu.findItem(R.id.action_save);
        if (saveItem != null) {
            saveItem.setVisible(!viewMode);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.action_save) {
            saveEvent();
            return true;
        } else if (id == R.id.action_map) {
            openLocationInMaps();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }
}
