/*
 * Shows compliance data fetched through ApiService: a statistics summary, a list of policies with
 * a spinner filter, and recordings that can be opened, logged and checked for integrity. When the
 * view is created it binds views, attaches listeners, then starts the policy and statistics
 * requests. Each request runs on the io scheduler, delivers its result on the main thread, and is
 * held in one CompositeDisposable that onDestroy clears. Policies loaded first fill both the
 * spinner and the policy list, and the spinner position later selects a policy id for the
 * recordings request. Opening a recording logs access on the server first, and only a successful
 * log opens the details dialog, from which verification can be requested.
 */
package com.telnelor.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telnelor.R;
import com.telnelor.network.ApiClient;
import com.telnelor.network.ApiService;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ComplianceFragment extends Fragment {
    
    private TextView textComplianceStats;
    private Spinner spinnerPolicyFilter;
    private RecyclerView recyclerViewRecordings;
    private RecyclerView recyclerViewPolicies;
    private Button btnViewRecordings;
    private Button btnViewPolicies;
    private Button btnExportReport;
    private CardView cardStats;
    
    private ApiService apiService;
    /**
     * Every request subscription is added here so onDestroy can cancel any still pending in one
     * call.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * Replaced wholesale by each successful policy load; spinner positions map onto this list
     * shifted by one, so it must stay in the order the spinner adapter was built from.
     */
    private List<Map<String, Object>> policies = new ArrayList<>();
    /**
     * Replaced by each successful recordings load; the adapter built afterwards holds this same
     * list reference.
     */
    private List<Map<String, Object>> recordings = new ArrayList<>();
    
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_compliance, container, false);
        
        // Must run before listeners and loads, because both use the views and apiService assigned
        // in initViews.
        initViews(view);
        setupListeners();
        // Requests only start here; their results arrive later on the main thread and fill the
        // spinner and stats text.
        loadData();
        
        return view;
    }
    
    private void initViews(View view) {
        textComplianceStats = view.findViewById(R.id.textComplianceStats);
        spinnerPolicyFilter = view.findViewById(R.id.spinnerPolicyFilter);
        recyclerViewRecordings = view.findViewById(R.id.recyclerViewRecordings);
        recyclerViewPolicies = view.findViewById(R.id.recyclerViewPolicies);
        btnViewRecordings = view.findViewById(R.id.btnViewRecordings);
        btnViewPolicies = view.findViewById(R.id.btnViewPolicies);
        btnExportReport = view.findViewById(R.id.btnExportReport);
        cardStats = view.findViewById(R.id.cardStats);
        
        recyclerViewRecordings.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerViewPolicies.setLayoutManager(new LinearLayoutManager(getContext()));
        
        // apiService is set here rather than at construction because it needs a Context, which
        // requireContext only supplies once the fragment is attached.
        apiService = ApiClient.getInstance(requireContext()).getApiService();
    }
    
    private void setupListeners() {
        // Hiding needs no request, but each show reloads recordings with the current spinner
        // filter.
        btnViewRecordings.setOnClickListener(v -> {
            if (recyclerViewRecordings.getVisibility() == View.VISIBLE) {
                recyclerViewRecordings.setVisibility(View.GONE);
                btnViewRecordings.setText("View Recordings");
            } else {
                // The load is asynchronous, so the list becomes visible at once and shows its
                // previous adapter, or nothing, until the response arrives.
                loadRecordings();
                recyclerViewRecordings.setVisibility(View.VISIBLE);
                // Showing one list always hides the other, and the other button's label is reset
                // to match.
                recyclerViewPolicies.setVisibility(View.GONE);
                btnViewRecordings.setText("Hide Recordings");
                btnViewPolicies.setText("View Policies");
            }
        });
        
        btnViewPolicies.setOnClickListener(v -> {
            if (recyclerViewPolicies.getVisibility() == View.VISIBLE) {
                recyclerViewPolicies.setVisibility(View.GONE);
                btnViewPolicies.setText("View Policies");
            } else {
                // A new adapter is built from the current policies list on every show, so a list
                // reloaded since the last show is picked up; before any load succeeds it is empty.
                setupPoliciesRecyclerView();
                recyclerViewPolicies.setVisibility(View.VISIBLE);
                recyclerViewRecordings.setVisibility(View.GONE);
                btnViewPolicies.setText("Hide Policies");
                btnViewRecordings.setText("View Recordings");
            }
        });
        
        btnExportReport.setOnClickListener(v -> exportComplianceReport());
    }
    
    private void loadData() {
        loadPolicies();
        loadStats();
    }
    
    private void loadPolicies() {
        compositeDisposable.add(
            apiService.getCompliancePolicies(null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    response -> {
                        // A response without success is dropped silently, leaving policies and the
                        // spinner unchanged.
                        if (response.isSuccess()) {
                            policies = response.getData();
                            setupPolicyFilter();
                        }
                    },
                    throwable -> {
                        // On failure the spinner stays unfilled, so loadRecordings sees no
                        // selection and requests without a policy id.
                        Toast.makeText(getContext(), "Failed to load policies", Toast.LENGTH_SHORT).show();
                    }
                )
        );
    }
    
    private void loadStats() {
        compositeDisposable.add(
            apiService.getComplianceStats(null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    response -> {
                        if (response.isSuccess()) {
                            // Only successful responses reach the display; otherwise the stats
                            // text keeps whatever the layout gave it.
                            updateStatsDisplay(response.getData());
                        }
                    },
                    throwable -> {
                        // Errors while loading stats are ignored
                    }
                )
        );
    }
    
    private void setupPolicyFilter() {
        List<String> policyNames = new ArrayList<>();
        // Position zero means no filter, so the policy at list index i appears at spinner position
        // i plus one.
        policyNames.add("All Policies");
        for (Map<String, Object> policy : policies) {
            policyNames.add((String) policy.get("name"));
        }
        
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), 
            android.R.layout.simple_spinner_item, policyNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerPolicyFilter.setAdapter(adapter);
    }
    
    private void loadRecordings() {
        Integer policyId = null;
        // Example: spinner position 3 gives index 2, the third policy, whose id is sent; position
        // 0, or -1 when nothing is selected, leaves policyId null so no policy filter is sent.
        if (spinnerPolicyFilter.getSelectedItemPosition() > 0) {
            int policyIndex = spinnerPolicyFilter.getSelectedItemPosition() - 1;
            // The id is read through Number so any numeric type the parsed response holds can be
            // turned into an int.
            policyId = ((Number) policies.get(policyIndex).get("id")).intValue();
        }
        
        compositeDisposable.add(
            apiService.getComplianceRecordings(policyId, 50)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    response -> {
                        if (response.isSuccess()) {
                            recordings = response.getData();
                            setupRecordingsRecyclerView();
                        }
                    },
                    throwable -> {
                        Toast.makeText(getContext(), "Failed to load recordings", Toast.LENGTH_SHORT).show();
                    }
                )
        );
    }
    
    private void setupRecordingsRecyclerView() {
        // A fresh adapter wraps the just-loaded list, and its item clicks call back into
        // onRecordingClick.
        RecordingAdapter adapter = new RecordingAdapter(recordings, this::onRecordingClick);
        recyclerViewRecordings.setAdapter(adapter);
    }
    
    private void setupPoliciesRecyclerView() {
        PolicyAdapter adapter = new PolicyAdapter(policies);
        recyclerViewPolicies.setAdapter(adapter);
    }
    
    /**
     * Access is logged before details are shown: the dialog opens only on a successful log
     * response, so a failed or unsuccessful log never reveals the details.
     */
    private void onRecordingClick(Map<String, Object> recording) {
        // Log access when viewing recording
        Map<String, Object> accessRequest = new java.util.HashMap<>();
        // Only the recording id and a fixed reason string are sent in the access request.
        accessRequest.put("recording_id", recording.get("id"));
        accessRequest.put("reason", "User access from compliance panel");
        
        compositeDisposable.add(
            apiService.logComplianceAccess(accessRequest)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    response -> {
                        if (response.isSuccess()) {
                            Toast.makeText(getContext(), "Access logged", Toast.LENGTH_SHORT).show();
                            showRecordingDetails(recording);
                        }
                    },
                    throwable -> {
                        Toast.makeText(getContext(), "Failed to log access", Toast.LENGTH_SHORT).show();
                    }
                )
        );
    }
    
    private void showRecordingDetails(Map<String, Object> recording) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("Recording Details");
        
        StringBuilder details = new StringBuilder();
        // A missing key is appended as the text null, because StringBuilder prints a null object
        // that way.
        details.append("Policy: ").append(recording.get("policy_name")).append("\n");
        details.append("Recorded: ").append(recording.get("recorded_at")).append("\n");
        details.append("Retention Until: ").append(recording.get("retention_until")).append("\n");
        details.append("Type: ").append(recording.get("compliance_type")).append("\n");
        
        builder.setMessage(details.toString());
        // Choosing this button sends a separate verification request; the dialog itself shows no
        // result.
        builder.setPositiveButton("Verify Integrity", (dialog, which) -> {
            verifyRecording(recording);
        });
        builder.setNegativeButton("Close", (dialog, which) -> dialog.dismiss());
        builder.show();
    }
    
    private void verifyRecording(Map<String, Object> recording) {
        Map<String, Object> verifyRequest = new java.util.HashMap<>();
        // Only the recording id is sent; the server's answer decides validity.
        verifyRequest.put("recording_id", recording.get("id"));
        
        compositeDisposable.add(
            apiService.verifyRecordingIntegrity(verifyRequest)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    response -> {
                        if (response.isSuccess()) {
                            Map<String, Object> verification = response.getData();
                            // Boolean.TRUE.equals counts a missing, null or non-boolean valid
                            // field as false, so such answers show the failure message.
                            boolean valid = Boolean.TRUE.equals(verification.get("valid"));
                            
                            String message = valid ? "Recording integrity verified ✓" : "Recording integrity check failed ✗";
                            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                        }
                    },
                    throwable -> {
                        Toast.makeText(getContext(), "Failed to verify recording", Toast.LENGTH_SHORT).show();
                    }
                )
        );
    }
    
    private void exportComplianceReport() {
        Map<String, Object> exportRequest = new java.util.HashMap<>();
        // The range runs from thirty days before today to today, both written as ISO
        // year-month-day strings by LocalDate.toString.
        exportRequest.put("start_date", LocalDate.now().minusDays(30).toString());
        exportRequest.put("end_date", LocalDate.now().toString());
        
        compositeDisposable.add(
            apiService.exportComplianceReport(exportRequest)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    response -> {
                        if (response.isSuccess()) {
                            // Only the success flag is used; any data in the response is ignored.
                            Toast.makeText(getContext(), "Report exported successfully", Toast.LENGTH_SHORT).show();
                        }
                    },
                    throwable -> {
                        Toast.makeText(getContext(), "Failed to export report", Toast.LENGTH_SHORT).show();
                    }
                )
        );
    }
    
    private void updateStatsDisplay(Map<String, Object> stats) {
        StringBuilder statsText = new StringBuilder();
        statsText.append("Compliance Statistics:\n");
        // As in the details dialog, any missing statistic is shown as null.
        statsText.append("Total Recordings: ").append(stats.get("total_recordings")).append("\n");
        statsText.append("Active: ").append(stats.get("active_recordings")).append("\n");
        statsText.append("Archived: ").append(stats.get("archived_recordings")).append("\n");
        statsText.append("Expired: ").append(stats.get("expired_recordings")).append("\n");
        statsText.append("Policies in Use: ").append(stats.get("policies_in_use"));
        
        textComplianceStats.setText(statsText.toString());
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing disposes pending subscriptions so their callbacks no longer run once the
        // fragment is destroyed, while leaving the container usable.
        compositeDisposable.clear();
    }
    
    // Adapter for Recordings
    private static class RecordingAdapter extends RecyclerView.Adapter<RecordingAdapter.ViewHolder> {
        /**
         * The list passed in is kept by reference, not copied, so it must not change without the
         * adapter being told.
         */
        private final List<Map<String, Object>> recordings;
        private final OnRecordingClickListener listener;
        
        public interface OnRecordingClickListener {
            void onRecordingClick(Map<String, Object> recording);
        }
        
        public RecordingAdapter(List<Map<String, Object>> recordings, OnRecordingClickListener listener) {
            this.recordings = recordings;
            this.listener = listener;
        }
        
        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The built-in two-line item layout supplies the text1 and text2 views that ViewHolder
            // looks up.
            View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
            return new ViewHolder(view);
        }
        
        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            Map<String, Object> recording = recordings.get(position);
            holder.bind(recording, listener);
        }
        
        @Override
        public int getItemCount() {
            return recordings.size();
        }
        
        static class ViewHolder extends RecyclerView.ViewHolder {
            private final android.widget.TextView text1;
            private final android.widget.TextView text2;
            
            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                text1 = itemView.findViewById(android.R.id.text1);
                text2 = itemView.findViewById(android.R.id.text2);
            }
            
            public void bind(Map<String, Object> recording, OnRecordingClickListener listener) {
                // The id is turned into text by string concatenation, so a null id shows as null.
                text1.setText("Recording #" + recording.get("id"));
                
                String details = "Policy: " + recording.get("policy_name") + " | " +
                                "Expires: " + recording.get("retention_until");
                text2.setText(details);
                
                // The click listener is set again on each bind because holders are recycled, which
                // makes a click report the recording currently bound, not the first one shown.
                itemView.setOnClickListener(v -> listener.onRecordingClick(recording));
            }
        }
    }
    
    // Adapter for Policies
    private static class PolicyAdapter extends RecyclerView.Adapter<PolicyAdapter.ViewHolder> {
        /**
         * Holds the list it was given; setupPoliciesRecyclerView makes a new adapter rather than
         * updating this one.
         */
        private final List<Map<String, Object>> policies;
        
        public PolicyAdapter(List<Map<String, Object>> policies) {
            this.policies = policies;
        }
        
        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
            return new ViewHolder(view);
        }
        
        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            Map<String, Object> policy = policies.get(position);
            holder.bind(policy);
        }
        
        @Override
        public int getItemCount() {
            return policies.size();
        }
        
        static class ViewHolder extends RecyclerView.ViewHolder {
            private final android.widget.TextView text1;
            private final android.widget.TextView text2;
            
            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                text1 = itemView.findViewById(android.R.id.text1);
                text2 = itemView.findViewById(android.R.id.text2);
            }
            
            public void bind(Map<String, Object> policy) {
                // The cast expects name to be a String, the same assumption setupPolicyFilter
                // makes.
                text1.setText((String) policy.get("name"));
                
                // Auto-record shows Yes only for a boolean true; a missing, null or non-boolean
                // value shows No.
                String details = "Type: " + policy.get("compliance_type") + " | " +
                                "Retention: " + policy.get("retention_days") + " days | " +
                                "Auto-record: " + (Boolean.TRUE.equals(policy.get("auto_record")) ? "Yes" : "No");
                text2.setText(details);
            }
        }
    }
}
