/*
 * Lists pending contact requests with sender name, email and a relative request time, and forwards
 * accept or reject taps for the bound request to a listener. The caller keeps control of the list:
 * updateRequests swaps it out with a full refresh, while removeRequest deletes one entry from the
 * held list and animates only that row. formatTime turns each timestamp into a short relative
 * label on every bind.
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
import com.telnelor.models.ContactRequest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class InboxContactRequestsAdapter extends RecyclerView.Adapter<InboxContactRequestsAdapter.ViewHolder> {

    /**
     * Held by reference; removeRequest mutates this list in place, so the list the caller passed
     * in shrinks too.
     */
    private List<ContactRequest> contactRequests;
    private OnContactRequestActionListener listener;

    public interface OnContactRequestActionListener {
        void onAcceptRequest(ContactRequest request);
        void onRejectRequest(ContactRequest request);
    }

    public InboxContactRequestsAdapter(List<ContactRequest> contactRequests, OnContactRequestActionListener listener) {
        this.contactRequests = contactRequests;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_contact_request_inbox, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ContactRequest request = contactRequests.get(position);

        // Display sender name (use username if available, fallback to email)
        String displayName = request.getUsername() != null
            ? request.getUsername()
            : request.getEmail();
        // Only null falls back to email; an empty username is shown as an empty name.
        holder.senderNameTextView.setText(displayName);
        holder.senderEmailTextView.setText(request.getEmail());

        // Format request time
        String timeText = formatTime(request.getCreatedAt());
        holder.requestTimeTextView.setText(timeText);

        // Set click listeners
        holder.acceptButton.setOnClickListener(v -> {
            // The lambda captures the request object itself, so the listener gets the bound item
            // even if positions shift later.
            if (listener != null) {
                listener.onAcceptRequest(request);
            }
        });

        holder.rejectButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onRejectRequest(request);
            }
        });
    }

    @Override
    public int getItemCount() {
        return contactRequests != null ? contactRequests.size() : 0;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView senderNameTextView;
        TextView senderEmailTextView;
        TextView requestTimeTextView;
        Button acceptButton;
        Button rejectButton;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            senderNameTextView = itemView.findViewById(R.id.senderNameTextView);
            senderEmailTextView = itemView.findViewById(R.id.senderEmailTextView);
            requestTimeTextView = itemView.findViewById(R.id.requestTimeTextView);
            acceptButton = itemView.findViewById(R.id.acceptButton);
            rejectButton = itemView.findViewById(R.id.rejectButton);
        }
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" in the device's default time zone and turns the age into a
     * label: under 1 minute gives "Just now", under 60 minutes "Nm ago", under 24 hours "Nh ago",
     * under 7 days "Nd ago", and otherwise "MMM dd". Example: a request 90 minutes old gives
     * minutes 90 and hours 1, so "1h ago". A future timestamp gives a negative diff, which falls
     * into "Just now". A null or unparseable string reaches the catch.
     */
    private String formatTime(String timestamp) {
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date date = inputFormat.parse(timestamp);
            
            if (date != null) {
                long now = System.currentTimeMillis();
                long diff = now - date.getTime();
                
                // The integer divisions truncate. The largest divisor, 86,400,000, fits in an int,
                // and diff is a long, so the quotients do not overflow.
                long minutes = diff / (1000 * 60);
                long hours = diff / (1000 * 60 * 60);
                long days = diff / (1000 * 60 * 60 * 24);
                
                if (minutes < 1) {
                    return "Just now";
                } else if (minutes < 60) {
                    return minutes + "m ago";
                } else if (hours < 24) {
                    return hours + "h ago";
                } else if (days < 7) {
                    return days + "d ago";
                } else {
                    SimpleDateFormat outputFormat = new SimpleDateFormat("MMM dd", Locale.getDefault());
                    return outputFormat.format(date);
                }
            }
        } catch (Exception e) {
            // Unparseable timestamp is shown as "Unknown"
        }
        return "Unknown";
    }

    // Method to update the list
    public void updateRequests(List<ContactRequest> newRequests) {
        // Replaces the reference rather than copying the list, and redraws every row.
        this.contactRequests = newRequests;
        notifyDataSetChanged();
    }
    
    // Method to remove a specific request
    public void removeRequest(ContactRequest request) {
        // indexOf uses equals, so the request must be equal to an element in the list; a request
        // that is not found is ignored.
        int position = contactRequests.indexOf(request);
        if (position >= 0) {
            contactRequests.remove(position);
            // notifyItemRemoved, instead of a full refresh, lets RecyclerView animate just this
            // row and shift the rows after it.
            notifyItemRemoved(position);
        }
    }
}
