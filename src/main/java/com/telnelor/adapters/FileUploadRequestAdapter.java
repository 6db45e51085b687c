/*
 * Lists file-upload requests in a RecyclerView and lets a reviewer approve or deny the pending
 * ones. Each row shows the group, the requester and the request date, plus the message when there
 * is one. A pending request shows Approve and Deny buttons that call the listener. Any other
 * request shows its status, reviewer, review date and admin notes instead. Dates are reformatted
 * by formatDate, which returns the original text when parsing fails.
 */
package com.telnelor.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telnelor.R;
import com.telnelor.models.FileUploadRequest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FileUploadRequestAdapter extends RecyclerView.Adapter<FileUploadRequestAdapter.RequestViewHolder> {

    private List<FileUploadRequest> requests;
    private OnRequestClickListener listener;

    /**
     * Implemented by the caller, which decides what approving or denying does. The adapter only
     * forwards the tapped request.
     */
    public interface OnRequestClickListener {
        void onApprove(FileUploadRequest request);
        void onDeny(FileUploadRequest request);
    }

    public FileUploadRequestAdapter(List<FileUploadRequest> requests, OnRequestClickListener listener) {
        this.requests = requests;
        this.listener = listener;
    }

    @NonNull
    @Override
    public RequestViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_file_upload_request, parent, false);
        return new RequestViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RequestViewHolder holder, int position) {
        FileUploadRequest request = requests.get(position);

        holder.groupNameText.setText(request.getGroupName());
        holder.requestedByText.setText("Requested by: " + request.getRequestedByName());
        // The raw timestamp is passed through formatDate, so an unparseable value is still shown,
        // unchanged, after "Date: ".
        holder.requestDateText.setText("Date: " + formatDate(request.getRequestedAt()));

        // Show request message if available
        if (request.getRequestMessage() != null && !request.getRequestMessage().isEmpty()) {
            // The message view is shown only for a non-null, non-empty message. Otherwise it is
            // hidden, so a recycled row never shows the previous request's text.
            holder.requestMessageText.setText(request.getRequestMessage());
            holder.requestMessageText.setVisibility(View.VISIBLE);
        } else {
            holder.requestMessageText.setVisibility(View.GONE);
        }

        // Show approve/deny buttons for pending requests
        if (request.isPending()) {
            // Both branches set the visibility of all four views (the two buttons, the status and
            // the notes), which keeps recycled rows from mixing pending and reviewed layouts.
            holder.approveButton.setVisibility(View.VISIBLE);
            holder.denyButton.setVisibility(View.VISIBLE);
            holder.statusText.setVisibility(View.GONE);
            holder.adminNotesText.setVisibility(View.GONE);

            // Click handlers are set only in the pending branch. The hidden buttons of a reviewed
            // row may keep an older handler, but they cannot be tapped while GONE.
            holder.approveButton.setOnClickListener(v -> {
                if (listener != null) listener.onApprove(request);
            });

            holder.denyButton.setOnClickListener(v -> {
                if (listener != null) listener.onDeny(request);
            });
        } else {
            holder.approveButton.setVisibility(View.GONE);
            holder.denyButton.setVisibility(View.GONE);
            holder.statusText.setVisibility(View.VISIBLE);

            // Show status
            String statusText = request.getStatus().toUpperCase();
            // Builds a line such as "APPROVED by <reviewer> on <formatted date>", leaving out each
            // part whose value is null. The status is upper-cased, so "denied" becomes "DENIED".
            if (request.getReviewedByName() != null) {
                statusText += " by " + request.getReviewedByName();
            }
            if (request.getReviewedAt() != null) {
                statusText += " on " + formatDate(request.getReviewedAt());
            }
            holder.statusText.setText(statusText);

            // Show admin notes if available
            if (request.getAdminNotes() != null && !request.getAdminNotes().isEmpty()) {
                // Notes follow the same rule as the request message: shown only when non-empty,
                // otherwise hidden.
                holder.adminNotesText.setText("Notes: " + request.getAdminNotes());
                holder.adminNotesText.setVisibility(View.VISIBLE);
            } else {
                holder.adminNotesText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return requests.size();
    }

    /**
     * Converts "yyyy-MM-dd HH:mm:ss" text to "MMM dd, yyyy HH:mm" in the default locale. Any
     * exception, including one from a null or badly shaped input, returns the input as it was. New
     * formatters are created on each call, so no SimpleDateFormat is shared between calls.
     */
    private String formatDate(String dateString) {
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat outputFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.getDefault());
            Date date = inputFormat.parse(dateString);
            return outputFormat.format(date);
        } catch (Exception e) {
            return dateString;
        }
    }

    /**
     * Static, with package-private fields, so onBindViewHolder can set the views directly; the
     * lookups happen once per holder.
     */
    static class RequestViewHolder extends RecyclerView.ViewHolder {
        TextView groupNameText;
        TextView requestedByText;
        TextView requestDateText;
        TextView requestMessageText;
        TextView statusText;
        TextView adminNotesText;
        Button approveButton;
        Button denyButton;

        RequestViewHolder(@NonNull View itemView) {
            super(itemView);
            groupNameText = itemView.findViewById(R.id.tvGroupName);
            requestedByText = itemView.findViewById(R.id.tvRequestedBy);
            requestDateText = itemView.findViewById(R.id.tvRequestDate);
            requestMessageText = itemView.findViewById(R.id.tvRequestMessage);
            statusText = itemView.findViewById(R.id.tvStatus);
            adminNotesText = itemView.findViewById(R.id.tvAdminNotes);
            approveButton = itemView.findViewById(R.id.btnApprove);
            denyButton = itemView.findViewById(R.id.btnDeny);
        }
    }
}
