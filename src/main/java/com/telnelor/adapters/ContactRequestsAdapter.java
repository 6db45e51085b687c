/*
 * Shows contact requests in a RecyclerView with two row layouts, one for incoming and one for
 * outgoing requests. getItemViewType maps each request's direction to view type 0 or 1,
 * onCreateViewHolder picks the layout from it, and the ViewHolder records the direction and looks
 * up only that layout's buttons. bind fills the text and shows action buttons only for pending
 * requests, forwarding taps to OnRequestActionListener. The adapter keeps its own list, refilled
 * by updateRequests and trimmed one item at a time by removeRequest.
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

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for displaying contact requests (incoming and outgoing)
 */
public class ContactRequestsAdapter extends RecyclerView.Adapter<ContactRequestsAdapter.ViewHolder> {
    
    public interface OnRequestActionListener {
        void onAcceptRequest(ContactRequest request);
        void onDeclineRequest(ContactRequest request);
        void onCancelRequest(ContactRequest request);
    }
    
    private List<ContactRequest> requests = new ArrayList<>();
    private OnRequestActionListener listener;
    
    public ContactRequestsAdapter(OnRequestActionListener listener) {
        this.listener = listener;
    }
    
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Choose layout based on whether it's incoming or outgoing
        int layoutId = viewType == 0 ? R.layout.item_contact_request : R.layout.item_contact_request_outgoing;
        View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutId, parent, false);
        // viewType is passed on so the holder knows which buttons its layout has.
        return new ViewHolder(view, viewType);
    }
    
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ContactRequest request = requests.get(position);
        holder.bind(request);
    }
    
    @Override
    public int getItemViewType(int position) {
        ContactRequest request = requests.get(position);
        // The same 0/1 values are tested in onCreateViewHolder and the ViewHolder constructor; all
        // three must agree.
        return request.isIncoming() ? 0 : 1; // 0 = incoming, 1 = outgoing
    }
    
    @Override
    public int getItemCount() {
        return requests.size();
    }
    
    public void updateRequests(List<ContactRequest> newRequests) {
        requests.clear();
        // Clears and copies into the adapter's own list, so later changes to the caller's list do
        // not reach the rows; a null argument throws from addAll.
        requests.addAll(newRequests);
        notifyDataSetChanged();
    }
    
    public void removeRequest(ContactRequest request) {
        // indexOf relies on ContactRequest equality; a request not in the list is ignored, and
        // notifyItemRemoved updates only that row instead of rebinding all.
        int position = requests.indexOf(request);
        if (position >= 0) {
            requests.remove(position);
            notifyItemRemoved(position);
        }
    }
    
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView textViewUsername;
        TextView textViewEmail;
        TextView textViewStatus;
        
        // For incoming requests
        Button buttonAccept;
        Button buttonDecline;
        
        // For outgoing requests
        Button buttonCancel;
        
        boolean isIncoming;
        
        ViewHolder(@NonNull View itemView, int viewType) {
            super(itemView);
            isIncoming = viewType == 0;
            
            textViewUsername = itemView.findViewById(R.id.textViewUsername);
            textViewEmail = itemView.findViewById(R.id.textViewEmail);
            textViewStatus = itemView.findViewById(R.id.textViewStatus);
            
            // Each holder looks up only its own direction's buttons; the others stay null, which
            // bind checks for.
            if (isIncoming) {
                buttonAccept = itemView.findViewById(R.id.buttonAccept);
                buttonDecline = itemView.findViewById(R.id.buttonDecline);
            } else {
                buttonCancel = itemView.findViewById(R.id.buttonCancel);
            }
        }
        
        void bind(ContactRequest request) {
            // Set user info - use display name if available, otherwise username
            String displayText;
            // Only null falls back to the username; an empty display name is shown as empty.
            if (request.getDisplayName() != null) {
                displayText = request.getDisplayName();
            } else {
                displayText = request.getUsername();
            }
            textViewUsername.setText(displayText);
            textViewEmail.setText(request.getEmail());
            
            // Set status if available
            if (textViewStatus != null) {
                textViewStatus.setText(request.getStatusDisplayText());
            }
            
            // Show/hide action buttons based on status and direction
            if (isIncoming && request.isPending() && buttonAccept != null && buttonDecline != null) {
                // Show Accept/Decline buttons only for incoming pending requests
                buttonAccept.setVisibility(View.VISIBLE);
                buttonDecline.setVisibility(View.VISIBLE);
                
                // Set click listeners for Accept/Decline
                buttonAccept.setOnClickListener(v -> {
                    if (listener != null) {
                        // Passes the request captured at this bind; the adapter does not change
                        // its list here.
                        listener.onAcceptRequest(request);
                    }
                });
                
                buttonDecline.setOnClickListener(v -> {
                    if (listener != null) {
                        listener.onDeclineRequest(request);
                    }
                });
            } else if (buttonAccept != null && buttonDecline != null) {
                // Hide Accept/Decline buttons for non-pending or outgoing requests
                buttonAccept.setVisibility(View.GONE);
                // Reached only by incoming holders, since outgoing ones have no accept or decline
                // button; hides them once a request is no longer pending.
                buttonDecline.setVisibility(View.GONE);
            }
            
            if (!isIncoming && buttonCancel != null) {
                // For outgoing requests, show Cancel button if pending
                if (request.isPending()) {
                    // Outgoing rows show Cancel only while pending; otherwise it is hidden so a
                    // recycled row does not keep a stale button.
                    buttonCancel.setVisibility(View.VISIBLE);
                    buttonCancel.setOnClickListener(v -> {
                        if (listener != null) {
                            listener.onCancelRequest(request);
                        }
                    });
                } else {
                    buttonCancel.setVisibility(View.GONE);
                }
            }
        }
    }
}
