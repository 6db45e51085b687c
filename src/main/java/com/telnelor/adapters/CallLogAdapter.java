/*
 * Binds call log entries to RecyclerView rows and sends taps back to two caller-supplied
 * listeners. onCreateViewHolder inflates a row, runs the Tron theme pass once per inflated view
 * and caches the child views in CallLogViewHolder. onBindViewHolder then fills those views from
 * the entry at each position: colors, duration, device glyph, direction icon, avatar and
 * play-button state. Rows are recycled, so each bind sets every property again instead of trusting
 * what the view held before. updateEntries swaps the backing list and redraws all rows.
 */
package com.telnelor.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telnelor.R;
import com.telnelor.models.CallLogEntry;
import com.telnelor.utils.ImageLoader;
import com.telnelor.utils.ThemeManager;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class CallLogAdapter extends RecyclerView.Adapter<CallLogAdapter.CallLogViewHolder> {

    /**
     * Kept as the list passed in, not a copy; bind and getItemCount read it directly, so the
     * adapter must be notified after any change to it.
     */
    private List<CallLogEntry> entries;
    /**
     * Either listener may be null; each click handler checks before calling it.
     */
    private OnPlayClickListener playClickListener;
    private OnContactClickListener contactClickListener;

    public interface OnPlayClickListener {
        void onPlayClick(CallLogEntry entry);
    }

    public interface OnContactClickListener {
        void onContactClick(CallLogEntry entry);
    }

    public CallLogAdapter(List<CallLogEntry> entries, 
                         OnPlayClickListener playClickListener,
                         OnContactClickListener contactClickListener) {
        this.entries = entries;
        this.playClickListener = playClickListener;
        this.contactClickListener = contactClickListener;
    }

    @NonNull
    @Override
    public CallLogViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_call_log, parent, false);
        
        // Apply Tron theme to call log item view
        applyTronThemeToCallLogItem(view, parent.getContext());
        
        return new CallLogViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CallLogViewHolder holder, int position) {
        CallLogEntry entry = entries.get(position);
        
        // Contact name with error status
        if ("failed".equals(entry.getStatus())) {
            // Failed calls get a marker prefix and a fixed red color; the else branch resets the
            // theme color, which a recycled row that last showed a failed call would otherwise
            // keep.
            holder.contactName.setText("❌ " + entry.getContactDisplayName());
            holder.contactName.setTextColor(holder.itemView.getContext()
                .getColor(android.R.color.holo_red_dark));
        } else {
            holder.contactName.setText(entry.getContactDisplayName());
            // Apply theme-aware text color
            holder.contactName.setTextColor(ThemeManager.getTextPrimaryColor(holder.itemView.getContext()));
        }
        
        // Date and time
        holder.dateTime.setText(entry.getFormattedTimestamp());
        // Apply theme-aware secondary text color
        holder.dateTime.setTextColor(ThemeManager.getTextSecondaryColor(holder.itemView.getContext()));
        
        // Duration
        if (entry.getDurationSeconds() > 0) {
            // Positive durations split into minutes and zero-padded seconds, e.g. 125 s gives 2
            // and 5, shown as 2:05; minutes never roll into hours, so 3725 s shows 62:05. Zero or
            // negative values show 0:00.
            int minutes = entry.getDurationSeconds() / 60;
            int seconds = entry.getDurationSeconds() % 60;
            holder.duration.setText(String.format("%d:%02d", minutes, seconds));
        } else {
            holder.duration.setText("0:00");
        }
        // Apply theme-aware secondary text color for duration
        holder.duration.setTextColor(ThemeManager.getTextSecondaryColor(holder.itemView.getContext()));
        
        // Device type indicator
        if (entry.getDeviceType() != null) {
            // Matching ignores case through toLowerCase; any other value keeps this default glyph,
            // while a null type hides the indicator.
            String deviceEmoji = "📱"; // Default
            switch (entry.getDeviceType().toLowerCase()) {
                case "ios":
                    deviceEmoji = "🍎";
                    break;
                case "android":
                    deviceEmoji = "🤖";
                    break;
                case "web":
                    deviceEmoji = "🌐";
                    break;
            }
            holder.deviceIndicator.setText(deviceEmoji);
            holder.deviceIndicator.setVisibility(View.VISIBLE);
        } else {
            holder.deviceIndicator.setVisibility(View.GONE);
        }
        
        // Call type icon (incoming/outgoing)
        if ("incoming".equals(entry.getType())) {
            // Only the exact string "incoming" gets the received icon in green; every other type,
            // null included, is drawn as outgoing in the theme primary color.
            holder.callTypeIcon.setImageResource(R.drawable.ic_call_received);
            holder.callTypeIcon.setColorFilter(holder.itemView.getContext()
                .getColor(android.R.color.holo_green_dark));
        } else {
            holder.callTypeIcon.setImageResource(R.drawable.ic_call_made);
            // Use theme color for outgoing calls
            holder.callTypeIcon.setColorFilter(holder.itemView.getContext()
                .getColor(R.color.theme_mander_primary));
        }
        
        // Profile picture
        String profilePicture = entry.getContactProfilePicture();
        if (profilePicture != null && !profilePicture.isEmpty()) {
            // Build relative avatar path
            String avatarUrl = "uploads/avatars/" + profilePicture;
            
            // The picture name is prefixed with a relative folder, e.g. abc.png becomes
            // uploads/avatars/abc.png, and passed to ImageLoader as is.
            ImageLoader.loadCircularImage(
                holder.itemView.getContext(),
                avatarUrl,
                holder.profileImage
            );
        } else {
            holder.profileImage.setImageResource(R.drawable.ic_person);
        }
        
        // Play button visibility and state
        if (entry.canPlayAudio()) {
            // Audio available and can be played
            holder.playButton.setVisibility(View.VISIBLE);
            // Branches are tested in order, so a playable entry shows the active button even if
            // already played. Each visible branch sets enabled and alpha explicitly because a
            // recycled button may still carry another row's dimmed state.
            holder.playButton.setEnabled(true);
            holder.playButton.setAlpha(1.0f);
            
            // Update button icon based on play status
            if (entry.hasBeenPlayed()) {
                holder.playButton.setImageResource(R.drawable.ic_replay);
            } else {
                holder.playButton.setImageResource(R.drawable.ic_play_circle);
            }
            
            // The lambda captures this bind's entry, so the button reports the entry it was last
            // bound to.
            holder.playButton.setOnClickListener(v -> {
                if (playClickListener != null) {
                    playClickListener.onPlayClick(entry);
                }
            });
        } else if (entry.hasBeenPlayed() && entry.getAutoDeleteAfterRead()) {
            // Audio has been played and will be auto-deleted - show blocked state
            holder.playButton.setVisibility(View.VISIBLE);
            // Played, marked for deletion after reading and not playable: drawn at 0.6 alpha to
            // set it apart from the 0.3 of an unplayable URL below.
            holder.playButton.setEnabled(false);
            holder.playButton.setAlpha(0.6f);
            holder.playButton.setImageResource(R.drawable.ic_block);
        } else if (entry.getAudioUrl() != null && !entry.getAudioUrl().isEmpty()) {
            // Audio URL exists but cannot be played - show disabled
            holder.playButton.setVisibility(View.VISIBLE);
            holder.playButton.setEnabled(false);
            holder.playButton.setAlpha(0.3f);
            holder.playButton.setImageResource(R.drawable.ic_play_disabled);
        } else {
            // No audio available
            holder.playButton.setVisibility(View.GONE);
        }
        
        // Click on entire item
        holder.itemView.setOnClickListener(v -> {
            // Check if it was a failed call
            if ("failed".equals(entry.getStatus()) && entry.getErrorMessage() != null) {
                // Show error details dialog
                new android.app.AlertDialog.Builder(v.getContext())
                    .setTitle("Call Failed")
                    .setMessage("Failed after " + entry.getRetryCount() + " attempts\n\nReason: " + 
                               entry.getErrorMessage())
                    .setPositiveButton("OK", null)
                    .setNeutralButton("View History", (dialog, which) -> {
                        // The neutral button leads to the same contact callback as a plain tap; OK
                        // has no handler and only dismisses.
                        if (contactClickListener != null) {
                            contactClickListener.onContactClick(entry);
                        }
                    })
                    .show();
            } else {
                // Normal behavior
                if (contactClickListener != null) {
                    // Reached for non-failed calls and for failed ones with no error message,
                    // which skip the dialog.
                    contactClickListener.onContactClick(entry);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    public void updateEntries(List<CallLogEntry> newEntries) {
        // Swaps the reference, and notifyDataSetChanged rebinds every row since no per-item diff
        // is computed.
        this.entries = newEntries;
        notifyDataSetChanged();
    }

    static class CallLogViewHolder extends RecyclerView.ViewHolder {
        CircleImageView profileImage;
        TextView contactName;
        TextView dateTime;
        TextView duration;
        TextView deviceIndicator; // Shows device type
        ImageView callTypeIcon;
        ImageButton playButton;

        CallLogViewHolder(@NonNull View itemView) {
            super(itemView);
            // Each id must exist in item_call_log, since onBindViewHolder uses every field without
            // null checks.
            profileImage = itemView.findViewById(R.id.profileImage);
            contactName = itemView.findViewById(R.id.contactName);
            dateTime = itemView.findViewById(R.id.dateTime);
            duration = itemView.findViewById(R.id.duration);
            callTypeIcon = itemView.findViewById(R.id.callTypeIcon);
            playButton = itemView.findViewById(R.id.playButton);
            deviceIndicator = itemView.findViewById(R.id.deviceIndicator);
        }
    }

    /**
     * Apply Tron theme styling to call log item
     */
    private void applyTronThemeToCallLogItem(View itemView, Context context) {
        try {
            // Runs per inflated view, not per bind, so recycled rows keep whatever theme was
            // active when they were inflated.
            com.telnelor.utils.ThemeManager.Theme currentTheme = com.telnelor.utils.ThemeManager.getTheme(context);
            
            if (currentTheme == com.telnelor.utils.ThemeManager.Theme.TRON) {
                // Apply accent color background to call log card items
                if (itemView instanceof androidx.cardview.widget.CardView) {
                    androidx.cardview.widget.CardView cardView = (androidx.cardview.widget.CardView) itemView;
                    cardView.setCardBackgroundColor(com.telnelor.utils.ThemeManager.getAccentColor(context));
                }
                
                // Update text colors for readability on the accent background
                updateCallLogTextColorsForTron(itemView);
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed so the row is still returned and bound with
            // default styling.
            Log.e("CallLogAdapter", "Failed to apply Tron theme to call log item", e);
        }
    }
    
    /**
     * Update text colors for better readability on the accent background
     */
    private void updateCallLogTextColorsForTron(View itemView) {
        // Depth-first walk that gives every TextView at any depth the primary text color.
        // onBindViewHolder later sets its own colors on name, date and duration, so this pass
        // lasts only on the other TextViews.
        if (itemView instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) itemView;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                if (child instanceof android.widget.TextView) {
                    android.widget.TextView textView = (android.widget.TextView) child;
                    // Use the theme's primary text color
                    int readableColor = com.telnelor.utils.ThemeManager.getTextPrimaryColor(child.getContext());
                    textView.setTextColor(readableColor);
                } else if (child instanceof ViewGroup) {
                    // Recursively update child ViewGroups
                    updateCallLogTextColorsForTron(child);
                }
            }
        }
    }
}
