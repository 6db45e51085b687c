/*
 * Admin screen that lists file upload requests for one status at a time and lets the admin approve
 * or deny each. onCreateView binds the views, attaches the adapter to the shared requests list,
 * sets the button listeners, and then fetches the ApiService and runs the first load. loadRequests
 * refills that list in place and switches between the list and an empty message. The adapter's
 * approve and deny callbacks open a dialog whose positive button calls reviewRequest, which
 * reloads with the current filter after a successful review. The nested classes are the JSON
 * bodies these calls send and receive.
 */
package com.telnelor.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telnelor.R;
import com.telnelor.adapters.FileUploadRequestAdapter;
import com.telnelor.models.FileUploadRequest;
import com.telnelor.network.ApiClient;
import com.telnelor.network.ApiService;
import com.telnelor.utils.TokenManager;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AdminManagementFragment extends Fragment {
    
    private RecyclerView recyclerView;
    private TextView emptyView;
    private Button refreshButton;
    private Button viewApprovedButton;
    private Button viewDeniedButton;
    
    private FileUploadRequestAdapter adapter;
    private ApiService apiService;
    /**
     * Sent with every load; the approved and denied buttons change it, and refresh and post-review
     * reloads reuse whatever value it last had.
     */
    private String currentFilter = "pending";
    /**
     * The adapter holds this same instance, so loadRequests must change it in place rather than
     * replace it.
     */
    private List<FileUploadRequest> requests = new ArrayList<>();
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_admin_management, container, false);
        
        initViews(view);
        setupRecyclerView();
        setupButtons();
        
        // Set before loadRequests runs, and before any button click can reach loadRequests, since
        // clicks only happen after the view is returned.
        apiService = ApiClient.getInstance(requireContext()).getApiService();
        loadRequests();
        
        return view;
    }
    
    private void initViews(View view) {
        recyclerView = view.findViewById(R.id.recyclerViewRequests);
        emptyView = view.findViewById(R.id.emptyView);
        refreshButton = view.findViewById(R.id.btnRefresh);
        viewApprovedButton = view.findViewById(R.id.btnViewApproved);
        viewDeniedButton = view.findViewById(R.id.btnViewDenied);
    }
    
    private void setupRecyclerView() {
        adapter = new FileUploadRequestAdapter(requests, new FileUploadRequestAdapter.OnRequestClickListener() {
            @Override
            public void onApprove(FileUploadRequest request) {
                showApprovalDialog(request);
            }
            
            @Override
            public void onDeny(FileUploadRequest request) {
                showDenialDialog(request);
            }
        });
        
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
    }
    
    private void setupButtons() {
        refreshButton.setOnClickListener(v -> loadRequests());
        
        viewApprovedButton.setOnClickListener(v -> {
            currentFilter = "approved";
            loadRequests();
        });
        
        viewDeniedButton.setOnClickListener(v -> {
            currentFilter = "denied";
            loadRequests();
        });
    }
    
    private void loadRequests() {
        String token = TokenManager.getToken(getContext());
        if (token == null) {
            Toast.makeText(getContext(), "Authentication required", Toast.LENGTH_SHORT).show();
            return;
        }
        
        Call<FileUploadRequestResponse> call = apiService.getFileUploadRequests(
            "Bearer " + token, true, currentFilter);
        
        call.enqueue(new Callback<FileUploadRequestResponse>() {
            @Override
            public void onResponse(Call<FileUploadRequestResponse> call, Response<FileUploadRequestResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    FileUploadRequestResponse requestResponse = response.body();
                    if (requestResponse.isSuccess()) {
                        // Clearing and refilling the same list, then notifying, is how the adapter
                        // sees the new rows.
                        requests.clear();
                        requests.addAll(requestResponse.getRequests());
                        adapter.notifyDataSetChanged();
                        
                        // An empty result hides the list and shows a message that names the
                        // current filter, for example "No denied requests" after pressing the
                        // denied button.
                        if (requests.isEmpty()) {
                            recyclerView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                            emptyView.setText(getEmptyMessage());
                        } else {
                            recyclerView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        }
                    } else {
                        // The server's message is appended so the admin sees why the load was
                        // refused.
                        showError("Failed to load requests: " + requestResponse.getMessage());
                    }
                } else {
                    showError("Failed to load requests");
                }
            }
            
            @Override
            public void onFailure(Call<FileUploadRequestResponse> call, Throwable t) {
                showError("Network error: " + t.getMessage());
            }
        });
    }
    
    /**
     * Any filter value other than the three known ones falls back to a generic message.
     */
    private String getEmptyMessage() {
        switch (currentFilter) {
            case "pending":
                return "No pending requests";
            case "approved":
                return "No approved requests";
            case "denied":
                return "No denied requests";
            default:
                return "No requests found";
        }
    }
    
    /**
     * Approval and denial share one layout; they differ only in title, button text and the notes
     * hint.
     */
    private void showApprovalDialog(FileUploadRequest request) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_admin_approval, null);
        
        TextView groupNameView = dialogView.findViewById(R.id.tvGroupName);
        TextView requestedByView = dialogView.findViewById(R.id.tvRequestedBy);
        TextView requestMessageView = dialogView.findViewById(R.id.tvRequestMessage);
        EditText adminNotesEdit = dialogView.findViewById(R.id.etAdminNotes);
        
        groupNameView.setText("Group: " + request.getGroupName());
        requestedByView.setText("Requested by: " + request.getRequestedByName());
        // A null request message shows as "No message" rather than the text "null".
        requestMessageView.setText("Message: " + (request.getRequestMessage() != null ? request.getRequestMessage() : "No message"));
        
        builder.setView(dialogView)
                .setTitle("Approve File Upload Request")
                .setPositiveButton("Approve", (dialog, which) -> {
                    // Notes are trimmed, so an untouched field sends an empty string rather than
                    // null.
                    String adminNotes = adminNotesEdit.getText().toString().trim();
                    reviewRequest(request.getId(), "approve", adminNotes);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
    
    private void showDenialDialog(FileUploadRequest request) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_admin_approval, null);
        
        TextView groupNameView = dialogView.findViewById(R.id.tvGroupName);
        TextView requestedByView = dialogView.findViewById(R.id.tvRequestedBy);
        TextView requestMessageView = dialogView.findViewById(R.id.tvRequestMessage);
        EditText adminNotesEdit = dialogView.findViewById(R.id.etAdminNotes);
        
        groupNameView.setText("Group: " + request.getGroupName());
        requestedByView.setText("Requested by: " + request.getRequestedByName());
        requestMessageView.setText("Message: " + (request.getRequestMessage() != null ? request.getRequestMessage() : "No message"));
        // The only field change from the approval dialog is this hint; the notes are sent as
        // adminNotes in the same way.
        adminNotesEdit.setHint("Reason for denial (optional)");
        
        builder.setView(dialogView)
                .setTitle("Deny File Upload Request")
                .setPositiveButton("Deny", (dialog, which) -> {
                    String adminNotes = adminNotesEdit.getText().toString().trim();
                    reviewRequest(request.getId(), "deny", adminNotes);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
    
    /**
     * The action string is "approve" or "deny", as passed by the two dialogs, and goes straight
     * into the request body.
     */
    private void reviewRequest(int requestId, String action, String adminNotes) {
        String token = TokenManager.getToken(getContext());
        if (token == null) {
            showError("Authentication required");
            return;
        }
        
        ReviewRequestData reviewData = new ReviewRequestData();
        reviewData.requestId = requestId;
        reviewData.action = action;
        reviewData.adminNotes = adminNotes;
        
        Call<BaseResponse> call = apiService.reviewFileUploadRequest("Bearer " + token, reviewData);
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                // The callback can arrive after the fragment has lost its context, and returning
                // here keeps the toast and reload from running without one.
                if (getContext() == null) {
                    return;
                }
                if (response.isSuccessful() && response.body() != null) {
                    BaseResponse baseResponse = response.body();
                    if (baseResponse.isSuccess()) {
                        Toast.makeText(getContext(), baseResponse.getMessage(), Toast.LENGTH_SHORT).show();
                        // Reloading with the current filter refreshes the list so the list
                        // reflects the change the server made.
                        loadRequests(); // Reload the list
                    } else {
                        showError("Failed to review request: " + baseResponse.getMessage());
                    }
                } else {
                    showError("Failed to review request");
                }
            }
            
            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                showError("Network error: " + t.getMessage());
            }
        });
    }
    
    /**
     * Used from network callbacks, so a missing context makes it a no-op instead of a toast on a
     * null context.
     */
    private void showError(String message) {
        if (getContext() == null) {
            return;
        }
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }
    
    /**
     * Body of the list call; getRequests turns a missing list into an empty one, so loadRequests
     * can addAll without a null check.
     */
    public static class FileUploadRequestResponse {
        private boolean success;
        private String message;
        private List<FileUploadRequest> requests;
        
        public boolean isSuccess() { return success; }
        public String getMessage() { return message; }
        public List<FileUploadRequest> getRequests() { return requests != null ? requests : new ArrayList<>(); }
    }
    
    /**
     * Body of the review call; its message is shown to the admin on both success and failure.
     */
    public static class BaseResponse {
        private boolean success;
        private String message;
        
        public boolean isSuccess() { return success; }
        public String getMessage() { return message; }
    }
    
    /**
     * Request body for a review, filled field by field in reviewRequest.
     */
    public static class ReviewRequestData {
        public int requestId;
        public String action;
        public String adminNotes;
    }
}
