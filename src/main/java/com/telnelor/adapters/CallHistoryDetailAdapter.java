/*
 * Shows detail rows of call log entries: date and time, duration, direction, device, status, play
 * button state and an audio expiry notice. onBindViewHolder works out each visual state from the
 * entry on every bind and sets every view it touches in each branch, so reused holders never show
 * a previous row's state. Taps on the play button reach OnAudioPlayListener only for entries that
 * can play; other rows show a toast with the reason or do nothing. updateEntries swaps the list
 * and redraws all rows.
 */
package com.telnelor.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telnelor.R;
import com.telnelor.models.CallLogEntry;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CallHistoryDetailAdapter extends RecyclerView.Adapter<CallHistoryDetailAdapter.CallHistoryViewHolder> {
    
    /**
     * Must be non-null: getItemCount and onBindViewHolder use it without a check.
     */
    private List<CallLogEntry> entries;
    private OnAudioPlayListener playListener;
    
    public interface OnAudioPlayListener {
        void onPlayAudio(CallLogEntry entry);
    }
    
    public CallHistoryDetailAdapter(List<CallLogEntry> entries, OnAudioPlayListener playListener) {
        this.entries = entries;
        this.playListener = playListener;
    }
    
    @NonNull
    @Override
    public CallHistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_call_history_detail, parent, false);
        return new CallHistoryViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(@NonNull CallHistoryViewHolder holder, int position) {
        // The play lambda captures this entry, so the callback gets the entry bound at this bind.
        CallLogEntry entry = entries.get(position);
        Context context = holder.itemView.getContext();
        
        // Full date and time display
        holder.fullDateTime.setText(formatFullDateTime(entry.getTimestamp()));
        
        // Format duration
        if (entry.getDurationSeconds() > 0) {
            // Splits whole seconds into minutes and seconds, so 125 gives "2:05"; zero or negative
            // durations show "0:00".
            int minutes = entry.getDurationSeconds() / 60;
            int seconds = entry.getDurationSeconds() % 60;
            holder.duration.setText(String.format(Locale.getDefault(), "%d:%02d", minutes, seconds));
        } else {
            holder.duration.setText("0:00");
        }
        
        // Set direction icon and label
        if ("incoming".equals(entry.getType())) {
            holder.directionIcon.setImageResource(R.drawable.ic_call_received);
            holder.directionIcon.setColorFilter(context.getColor(android.R.color.holo_green_dark));
            holder.directionLabel.setText("Received");
            holder.directionLabel.setTextColor(context.getColor(android.R.color.holo_green_dark));
        } else {
            holder.directionIcon.setImageResource(R.drawable.ic_call_made);
            holder.directionIcon.setColorFilter(context.getColor(R.color.theme_mander_primary));
            holder.directionLabel.setText("Sent");
            holder.directionLabel.setTextColor(context.getColor(R.color.theme_mander_primary));
        }
        
        // Device info
        holder.deviceInfo.setText(entry.getDeviceDisplay());
        
        // Status info
        holder.status.setText(entry.getStatusDisplay());
        
        // Setup play button based on whether the audio can be played
        if (entry.canPlayAudio()) {
            holder.playButton.setVisibility(View.VISIBLE);
            holder.playButton.setEnabled(true);
            holder.playButton.setAlpha(1.0f);
            
            // Icon color based on play status
            if (entry.hasBeenPlayed()) {
                holder.playButton.setImageResource(R.drawable.ic_replay);
                holder.playButton.setColorFilter(context.getColor(android.R.color.darker_gray));
            } else {
                holder.playButton.setImageResource(R.drawable.ic_play_circle);
                holder.playButton.setColorFilter(context.getColor(R.color.theme_mander_primary));
            }
            
            holder.playButton.setOnClickListener(v -> {
                if (playListener != null) {
                    playListener.onPlayAudio(entry);
                }
            });
            
        } else {
            holder.playButton.setVisibility(View.VISIBLE); // Always show button
            holder.playButton.setEnabled(true);
            // The button stays enabled so a tap can explain why it cannot play; the low alpha
            // marks it as unavailable.
            holder.playButton.setAlpha(0.3f);
            holder.playButton.setImageResource(R.drawable.ic_play_disabled);
            holder.playButton.setColorFilter(Color.GRAY);
            
            // Set appropriate click behavior based on reason
            if (entry.isAudioExpired()) {
                // A click listener is only set when a reason for the disabled state is known.
                // Other disabled rows have their listener cleared.
                holder.playButton.setOnClickListener(v -> {
                    // Uses the context captured at bind time to show the toast.
                    Toast.makeText(context, "Audio expired (48 hours)", Toast.LENGTH_SHORT).show();
                });
            } else if (entry.hasBeenPlayed() && entry.isAutoPlay()) {
                holder.playButton.setOnClickListener(v -> {
                    Toast.makeText(context, "Audio can only be played once", Toast.LENGTH_SHORT).show();
                });
            } else {
                holder.playButton.setOnClickListener(null);
            }
        }
        
        // Show AutoPlay status indicator
        if (entry.isAutoPlay()) {
            // Both branches make the indicator visible and set its text, so a reused row never
            // keeps the other label.
            holder.autoPlayIndicator.setVisibility(View.VISIBLE);
            holder.autoPlayIndicator.setText("\ud83d\udd0a AutoPlay");
        } else {
            holder.autoPlayIndicator.setVisibility(View.VISIBLE); // Always show
            holder.autoPlayIndicator.setText("\ud83d\udd14 Manual");
        }
        
        // Show expiration warning if close to expiring
        if (entry.getAudioExpiresAt() > 0) {
            // Remaining time is rounded up to whole hours. For example, 5 h 40 min left gives 6, and
            // 40 min left gives 1. No time left gives 0 or less, which falls into the expired branch.
            long millisUntilExpiration = entry.getAudioExpiresAt() - System.currentTimeMillis();
            long hoursUntilExpiration = (millisUntilExpiration + (1000 * 60 * 60) - 1) / (1000 * 60 * 60);
            // Only 1 to 6 hours left (rounded up) shows the orange countdown. More than 6 hides the
            // warning.
            if (hoursUntilExpiration <= 6 && hoursUntilExpiration > 0) { // At most 6 hours left
                holder.expirationWarning.setVisibility(View.VISIBLE);
                holder.expirationWarning.setText("\u23f0 Expires in " + hoursUntilExpiration + "h");
                holder.expirationWarning.setTextColor(context.getColor(android.R.color.holo_orange_dark));
            } else if (hoursUntilExpiration <= 0) {
                holder.expirationWarning.setVisibility(View.VISIBLE);
                holder.expirationWarning.setText("\u274c Expired");
                holder.expirationWarning.setTextColor(context.getColor(android.R.color.holo_red_dark));
            } else {
                holder.expirationWarning.setVisibility(View.GONE);
            }
        } else {
            // An expiry time of zero or less means the row has no expiry, so no notice shows.
            holder.expirationWarning.setVisibility(View.GONE);
        }
    }
    
    @Override
    public int getItemCount() {
        return entries.size();
    }
    
    /**
     * Keeps the given list object as is; it must not be null, and every row is rebound.
     */
    public void updateEntries(List<CallLogEntry> newEntries) {
        this.entries = newEntries;
        notifyDataSetChanged();
    }
    
    /**
     * Rewrites a "yyyy-MM-dd HH:mm:ss" timestamp in a month-name format in the device locale; any
     * parse failure returns the input unchanged, so odd formats still show as stored.
     */
    private String formatFullDateTime(String timestamp) {
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date date = inputFormat.parse(timestamp);
            
            SimpleDateFormat outputFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss", Locale.getDefault());
            return outputFormat.format(date);
        } catch (Exception e) {
            return timestamp;
        }
    }
    
    
    /**
     * Static because it holds only view references and needs no adapter state.
     */
    static class CallHistoryViewHolder extends RecyclerView.ViewHolder {
        TextView fullDateTime;
        TextView duration;
        ImageView directionIcon;
        TextView directionLabel;
        TextView deviceInfo;
        TextView status;
        ImageButton playButton;
        TextView autoPlayIndicator;
        TextView expirationWarning;
        
        CallHistoryViewHolder(@NonNull View itemView) {
            super(itemView);
            fullDateTime = itemView.findViewById(R.id.fullDateTime);
            duration = itemView.findViewById(R.id.duration);
            directionIcon = itemView.findViewById(R.id.directionIcon);
            directionLabel = itemView.findViewById(R.id.directionLabel);
            deviceInfo = itemView.findViewById(R.id.deviceInfo);
            status = itemView.findViewById(R.id.status);
            playButton = itemView.findViewById(R.id.playButton);
            autoPlayIndicator = itemView.findViewById(R.id.autoPlayIndicator);
            expirationWarning = itemView.findViewById(R.id.expirationWarning);
        }
    }
}
