/*
 * Shows and edits the user's availability status and shift times, with each request run on an io
 * thread and answered on the main thread. The form is filled from the status fetch started in
 * onCreateView, and a successful update runs that fetch again so the screen shows what the server
 * holds. Status requests share one Disposable and shift requests use another, and a new request in
 * either slot cancels the pending one. Shift times are picked in two chained dialogs, start then
 * end, and are sent only when both are set.
 */
package com.telnelor.fragments;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.telnelor.R;
import com.telnelor.network.ApiClient;
import com.telnelor.network.ApiService;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class StatusFragment extends Fragment {

    /**
     * Server values, parallel by index to STATUS_LABELS. The spinner shows the labels and its
     * position indexes this array, e.g. position 2 sends in_meeting.
     */
    private static final String[] STATUS_OPTIONS = {
        "available", "busy", "in_meeting", "on_break", "off_duty", "emergency"
    };
    
    /**
     * Must keep the same length and order as STATUS_OPTIONS.
     */
    private static final String[] STATUS_LABELS = {
        "Available", "Busy", "In Meeting", "On Break", "Off Duty", "Emergency"
    };

    private Spinner statusSpinner;
    private EditText customMessageEdit;
    private EditText locationEdit;
    private TextView currentStatusText;
    private TextView shiftStartText;
    private TextView shiftEndText;
    private Button btnSetStatus;
    private Button btnSetShift;
    private Button btnClearShift;

    private ApiService apiService;
    /**
     * Shared by the status update and the status load. Starting either of them
     * disposes whichever one is still pending, so its callback never runs.
     */
    private Disposable statusDisposable;
    /**
     * Holds only the latest shift request; updateShiftSchedule disposes of a pending one before
     * starting another.
     */
    private Disposable shiftDisposable;
    
    /**
     * Times in HH:mm form from the pickers or the server. Null means not chosen, and a shift
     * request needs both.
     */
    private String selectedShiftStart;
    private String selectedShiftEnd;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate, so it exists before onCreateView starts the first status load.
        apiService = ApiClient.getInstance(requireContext()).getApiService();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_status, container, false);

        initViews(view);
        setupStatusSpinner();
        setupListeners();
        // Runs after the spinner has its adapter, because updateUI may select a spinner position.
        loadCurrentStatus();

        return view;
    }

    private void initViews(View view) {
        statusSpinner = view.findViewById(R.id.statusSpinner);
        customMessageEdit = view.findViewById(R.id.editCustomMessage);
        locationEdit = view.findViewById(R.id.editLocation);
        currentStatusText = view.findViewById(R.id.textCurrentStatus);

        btnSetStatus = view.findViewById(R.id.btnSetStatus);
        shiftStartText = view.findViewById(R.id.textShiftStart);
        shiftEndText = view.findViewById(R.id.textShiftEnd);
        btnSetShift = view.findViewById(R.id.btnSetShift);
        btnClearShift = view.findViewById(R.id.btnClearShift);
    }

    private void setupStatusSpinner() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, STATUS_LABELS);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        statusSpinner.setAdapter(adapter);
    }

    private void setupListeners() {
        btnSetStatus.setOnClickListener(v -> updateStatus());

        btnSetShift.setOnClickListener(v -> showTimePickerForShiftStart());

        btnClearShift.setOnClickListener(v -> {
            selectedShiftStart = null;
            selectedShiftEnd = null;
            shiftStartText.setText("Not set");
            shiftEndText.setText("Not set");
            // Both times are null here, so updateShiftSchedule returns before making any request
            // and the clear only changes what this screen holds.
            updateShiftSchedule();
        });
    }

    /**
     * First step of the shift chain: choosing a start stores it and opens the end picker at once.
     * Both dialogs open at the current time in 24-hour mode. Cancelling either dialog stops the
     * chain and leaves the other stored value as it was.
     */
    private void showTimePickerForShiftStart() {
        Calendar calendar = Calendar.getInstance();
        TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(),
                (view, hourOfDay, minute) -> {
                    // Locale.US keeps the digits ASCII; hour 9 and minute 5 become "09:05".
                    selectedShiftStart = String.format(Locale.US, "%02d:%02d", hourOfDay, minute);
                    shiftStartText.setText("Start: " + selectedShiftStart);
                    showTimePickerForShiftEnd();
                },
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                true);
        timePickerDialog.setTitle("Select Shift Start Time");
        timePickerDialog.show();
    }

    private void showTimePickerForShiftEnd() {
        Calendar calendar = Calendar.getInstance();
        TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(),
                (view, hourOfDay, minute) -> {
                    selectedShiftEnd = String.format(Locale.US, "%02d:%02d", hourOfDay, minute);
                    shiftEndText.setText("End: " + selectedShiftEnd);
                    // The start time was stored by the previous dialog, so this call sends both
                    // times.
                    updateShiftSchedule();
                },
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                true);
        timePickerDialog.setTitle("Select Shift End Time");
        timePickerDialog.show();
    }

    private void updateStatus() {
        // The position indexes STATUS_OPTIONS, which relies on the spinner's adapter listing the
        // labels in the same order.
        String statusType = STATUS_OPTIONS[statusSpinner.getSelectedItemPosition()];
        String customMessage = customMessageEdit.getText().toString().trim();
        String location = locationEdit.getText().toString().trim();

        Map<String, Object> request = new HashMap<>();
        request.put("status_type", statusType);
        // A blank message or location is left out of the request rather than sent empty.
        if (!customMessage.isEmpty()) {
            request.put("custom_message", customMessage);
        }
        if (!location.isEmpty()) {
            request.put("location", location);
        }

        // Cancels a pending status load or update, so only this request's callback runs.
        if (statusDisposable != null && !statusDisposable.isDisposed()) {
            statusDisposable.dispose();
        }

        statusDisposable = apiService.updateUserStatus(request)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                response -> {
                    if (response.isSuccess()) {
                        Toast.makeText(getContext(), "Status updated successfully", Toast.LENGTH_SHORT).show();
                        // The reload reuses statusDisposable and replaces this finished request's
                        // handle.
                        loadCurrentStatus(); // Refresh to show updated status
                    } else {
                        Toast.makeText(getContext(), "Failed to update status: " + response.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                },
                throwable -> Toast.makeText(getContext(), "Error updating status: " + throwable.getMessage(), Toast.LENGTH_SHORT).show()
            );
    }

    private void updateShiftSchedule() {
        // Both times are needed; a single one is never sent.
        if (selectedShiftStart == null || selectedShiftEnd == null) {
            return;
        }

        Map<String, String> request = new HashMap<>();
        request.put("shift_start", selectedShiftStart);
        request.put("shift_end", selectedShiftEnd);

        // Only the newest shift request reports back; an earlier pending one is cancelled.
        if (shiftDisposable != null && !shiftDisposable.isDisposed()) {
            shiftDisposable.dispose();
        }

        shiftDisposable = apiService.updateShiftSchedule(request)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                response -> {
                    if (response.isSuccess()) {
                        Toast.makeText(getContext(), "Shift schedule updated", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getContext(), "Failed to update shift: " + response.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                },
                throwable -> Toast.makeText(getContext(), "Error updating shift: " + throwable.getMessage(), Toast.LENGTH_SHORT).show()
            );
    }

    /**
     * Fills the form from the server. Failures and non-success responses leave the screen
     * unchanged.
     */
    private void loadCurrentStatus() {
        if (statusDisposable != null && !statusDisposable.isDisposed()) {
            statusDisposable.dispose();
        }

        statusDisposable = apiService.getUserStatus()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                response -> {
                    if (response.isSuccess()) {
                        updateUI(response.getData());
                    }
                },
                throwable -> {
                    // Errors are silently ignored
                }
            );
    }

    private void updateUI(Map<String, Object> statusData) {
        // A success with no data changes nothing.
        if (statusData == null) return;

        String statusType = (String) statusData.get("status_type");
        String customMessage = (String) statusData.get("custom_message");
        String location = (String) statusData.get("location");
        String shiftStart = (String) statusData.get("shift_start");
        String shiftEnd = (String) statusData.get("shift_end");
        Boolean isOnline = (Boolean) statusData.get("is_online");

        // Update current status display
        String statusText = "Current Status: ";
        // With no status type the line falls back to is_online: true shows Available, and false or
        // missing shows Offline.
        if (statusType != null) {
            statusText += getStatusLabel(statusType);
            if (customMessage != null && !customMessage.isEmpty()) {
                statusText += " - " + customMessage;
            }
        } else {
            statusText += (isOnline != null && isOnline) ? "Available" : "Offline";
        }
        currentStatusText.setText(statusText);

        // Update form fields
        if (statusType != null) {
            // Set spinner to current status
            for (int i = 0; i < STATUS_OPTIONS.length; i++) {
                // An unknown status type leaves the spinner where it was.
                if (STATUS_OPTIONS[i].equals(statusType)) {
                    statusSpinner.setSelection(i);
                    break;
                }
            }
        }

        // Only values that are present overwrite the inputs, so a missing message keeps whatever
        // the field already holds.
        if (customMessage != null) {
            customMessageEdit.setText(customMessage);
        }

        if (location != null) {
            locationEdit.setText(location);
        }

        // Both server times must be present to be adopted. Otherwise the labels read Not set, but
        // selectedShiftStart and selectedShiftEnd keep their old values.
        if (shiftStart != null && shiftEnd != null) {
            selectedShiftStart = shiftStart;
            selectedShiftEnd = shiftEnd;
            shiftStartText.setText("Start: " + shiftStart);
            shiftEndText.setText("End: " + shiftEnd);
        } else {
            shiftStartText.setText("Not set");
            shiftEndText.setText("Not set");
        }
    }

    /**
     * Maps a server value to its label by index, e.g. on_break gives On Break; an unknown value is
     * shown as it is.
     */
    private String getStatusLabel(String statusType) {
        for (int i = 0; i < STATUS_OPTIONS.length; i++) {
            if (STATUS_OPTIONS[i].equals(statusType)) {
                return STATUS_LABELS[i];
            }
        }
        return statusType;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the last pending requests so their callbacks do not run after destruction.
        if (statusDisposable != null && !statusDisposable.isDisposed()) {
            statusDisposable.dispose();
        }
        if (shiftDisposable != null && !shiftDisposable.isDisposed()) {
            shiftDisposable.dispose();
        }
    }
}
