/*
 * Feeds a RecyclerView list of User contacts: it inflates one row layout per contact and binds the
 * name, avatar, status color, highlight background and four action buttons. Taps on the row and on
 * each button are forwarded to a single OnContactClickListener along with the bound User. The
 * adapter holds the caller's list by reference, so the highlight and last-message methods change
 * the User objects in place and then ask RecyclerView to rebind. Each bind reads the current theme
 * from ThemeManager and restyles the card, row background and icons, so a theme switch shows on
 * screen only once rows are rebound. Row views are recycled, so bind sets visibility, colors and
 * listeners again in each branch instead of relying on what a previous contact left behind.
 */
package com.telnelor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.telnelor.R;
import com.telnelor.models.User;
import com.telnelor.utils.ImageLoader;
import com.telnelor.utils.ThemeManager;

import java.util.List;

public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ContactViewHolder> {

    /**
     * The same List object the caller passed to the constructor or to updateContacts; changes made
     * by either side are shared, and RecyclerView sees them only after a notify call.
     */
    private List<User> contacts;
    private OnContactClickListener listener;
    private Context context;

    /**
     * Callbacks for a tap or long press on the row and for each action button. bind hands every
     * callback the User bound at that moment. Each call site checks the listener for null first,
     * so a null listener leaves the row inert instead of crashing.
     */
    public interface OnContactClickListener {
        void onContactClick(User user);
        void onContactLongClick(User user);
        void onReplayLastMessage(User user);
        void onToggleFavorite(User user);
        void onToggleMute(User user);
        void onViewCallLog(User user);
    }

    /**
     * The context is kept for theme lookups, resource colors, drawables and image loading during
     * bind; the list is stored as given, not copied.
     */
    public ContactsAdapter(Context context, List<User> contacts, OnContactClickListener listener) {
        this.context = context;
        this.contacts = contacts;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ContactViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; attaching it here as
        // well would give the view two parents.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_contact, parent, false);
        return new ContactViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ContactViewHolder holder, int position) {
        // RecyclerView only passes positions from 0 to getItemCount()-1 of the list that is
        // current at that moment.
        User contact = contacts.get(position);
        holder.bind(contact, listener, context);
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    /**
     * Replaces the list and rebinds every row; notifyDataSetChanged carries no per-item detail, so
     * inserts and removals are not animated individually.
     */
    public void updateContacts(List<User> newContacts) {
        this.contacts = newContacts;
        notifyDataSetChanged();
    }
    
    /**
     * Sets the new-message flag on the first contact with a matching id and rebinds only that row,
     * which makes bind draw the highlight drawable. An id that is not in the list changes nothing.
     * The flag lives on the User object, so it survives later rebinds until clearHighlight runs or
     * a new list replaces it.
     */
    public void highlightContact(int userId) {
        for (int i = 0; i < contacts.size(); i++) {
            if (contacts.get(i).getId() == userId) {
                contacts.get(i).setHasNewMessage(true);
                notifyItemChanged(i);
                break;
            }
        }
    }
    
    /**
     * Reverses highlightContact: it clears the flag on the first matching contact and rebinds that
     * row, so bind restores the theme background.
     */
    public void clearHighlight(int userId) {
        for (int i = 0; i < contacts.size(); i++) {
            if (contacts.get(i).getId() == userId) {
                contacts.get(i).setHasNewMessage(false);
                notifyItemChanged(i);
                break;
            }
        }
    }
    
    /**
     * Stores the message id on the first matching contact, which is what makes that row's replay
     * button visible. All rows are rebound afterwards, even when no contact matched.
     */
    public void setLastMessageForContact(int userId, String messageId) {
        for (User contact : contacts) {
            if (contact.getId() == userId) {
                contact.setLastMessageId(messageId);
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Caches the view lookups for one row. The fields are filled once per inflated view and reused
     * for each contact the view is recycled to show.
     */
    static class ContactViewHolder extends RecyclerView.ViewHolder {
        private TextView textUsername;
        private TextView textEmail;
        private ImageView imageAvatar;
        private View statusIndicator;
        private ImageView btnReplay;
        private ImageView btnFavorite;
        private ImageView btnCallLog;
        private ImageView btnMute;
        /**
         * Stays null unless the row root's first child is a CardView; in that case bind skips all
         * card styling.
         */
        private CardView cardView;

        public ContactViewHolder(@NonNull View itemView) {
            super(itemView);
            textUsername = itemView.findViewById(R.id.textUsername);
            textEmail = itemView.findViewById(R.id.textEmail);
            imageAvatar = itemView.findViewById(R.id.imageAvatar);
            statusIndicator = itemView.findViewById(R.id.statusIndicator);
            btnReplay = itemView.findViewById(R.id.btnReplay);
            btnFavorite = itemView.findViewById(R.id.btnFavorite);
            btnCallLog = itemView.findViewById(R.id.btnCallLog);
            btnMute = itemView.findViewById(R.id.btnMute);
            
            // Get the CardView background - it's the first child of the root
            if (itemView instanceof ViewGroup && ((ViewGroup)itemView).getChildCount() > 0) {
                // The card is found by its position rather than by id, so it must be the root's
                // first child; a layout that wraps it differently leaves cardView null.
                View firstChild = ((ViewGroup)itemView).getChildAt(0);
                if (firstChild instanceof CardView) {
                    cardView = (CardView) firstChild;
                }
            }
        }

        /**
         * Sets, in order, the name, card styling, avatar, status color, row background, button
         * styling and click listeners. Every lambda captures this contact. Rebinding a recycled
         * view replaces those listeners, so a tap always reports the contact currently shown.
         */
        public void bind(User contact, OnContactClickListener listener, Context context) {
            // Use friendly name if available, otherwise use username
            String displayName = (contact.getDisplayName() != null && !contact.getDisplayName().isEmpty()) 
                    ? contact.getDisplayName() 
                    : contact.getUsername();
            // If the display name is null or empty, the username is used instead; for example,
            // display name "" and username "user42" show "user42".
            textUsername.setText(displayName);
            // Hide email
            textEmail.setVisibility(View.GONE);
            
            // Apply theme colors to text
            textUsername.setTextColor(ThemeManager.getContactTextColor(context));
            
            // Apply theme colors and opacity to CardView background
            if (cardView != null) {
                // Each theme branch sets elevation, stroke width (when the card is a
                // MaterialCardView) and background color, because a recycled card may still carry
                // the values from a contact bound under another theme.
                ThemeManager.Theme currentTheme = ThemeManager.getTheme(context);
                if (currentTheme == ThemeManager.Theme.TRON) {
                    // Tron contact color at 80% opacity
                    int tronContactColor = context.getColor(R.color.theme_tron_contact_background);
                    // Color.argb keeps the resource color's red, green and blue and replaces its
                    // alpha; 204/255 = 0.8, so an opaque 0xFF102030 becomes 0xCC102030.
                    int tronWithOpacity = android.graphics.Color.argb(204, // 80% opacity
                            android.graphics.Color.red(tronContactColor),
                            android.graphics.Color.green(tronContactColor),
                            android.graphics.Color.blue(tronContactColor));
                    
                    // Set background color with opacity
                    cardView.setCardBackgroundColor(tronWithOpacity);
                    
                    cardView.setCardElevation(0f); // No elevation for flat Tron look
                    
                    // Tron border stroke
                    if (cardView instanceof com.google.android.material.card.MaterialCardView) {
                        com.google.android.material.card.MaterialCardView materialCard = 
                            (com.google.android.material.card.MaterialCardView) cardView;
                        materialCard.setStrokeColor(context.getColor(R.color.tron_border));
                        // MaterialCardView takes stroke width in pixels, so the border is 2 px
                        // whatever the screen density.
                        materialCard.setStrokeWidth(2);
                    }
                    
                    // %08X prints the packed ARGB int as eight uppercase hex digits with alpha
                    // first, for example #CC102030.
                    android.util.Log.d("ContactsAdapter", "Applied Tron theme: " + String.format("#%08X", tronWithOpacity));
                } else if (currentTheme == ThemeManager.Theme.DEFAULT) {
                    // Remove any stroke/border from CardView for Default theme
                    cardView.setCardElevation(2f);
                    if (cardView instanceof com.google.android.material.card.MaterialCardView) {
                        com.google.android.material.card.MaterialCardView materialCard = 
                            (com.google.android.material.card.MaterialCardView) cardView;
                        materialCard.setStrokeWidth(0);
                    }
                    
                    // For Default theme, use a more opaque background
                    int baseContactColor = ThemeManager.getContactBackgroundColor(context);
                    // 217/255 is about 0.85; an opaque 0xFF102030 becomes 0xD9102030, which is
                    // slightly more opaque than the Tron card.
                    int contactWithOpacity = android.graphics.Color.argb(217, // 85% opacity
                            android.graphics.Color.red(baseContactColor),
                            android.graphics.Color.green(baseContactColor),
                            android.graphics.Color.blue(baseContactColor));
                    cardView.setCardBackgroundColor(contactWithOpacity);
                } else {
                    // For other non-Tron, non-Default themes (Custom, etc.) apply normal theme color
                    cardView.setCardElevation(2f);
                    if (cardView instanceof com.google.android.material.card.MaterialCardView) {
                        com.google.android.material.card.MaterialCardView materialCard = 
                            (com.google.android.material.card.MaterialCardView) cardView;
                        materialCard.setStrokeWidth(0);
                    }
                    // Custom and any other themes use the contact background color exactly as
                    // ThemeManager returns it, alpha included.
                    cardView.setCardBackgroundColor(ThemeManager.getContactBackgroundColor(context));
                }
            }

            // Load profile picture
            if (contact.getProfilePicture() != null && !contact.getProfilePicture().isEmpty()) {
                // Builds a server-relative path from the stored file name, so "a1.png" becomes
                // "/uploads/avatars/a1.png". The placeholder branch matters because without it a
                // recycled view would keep the previous contact's avatar.
                String imageUrl = "/uploads/avatars/" + contact.getProfilePicture();
                ImageLoader.loadImage(context, imageUrl, imageAvatar);
            } else {
                // Placeholder for contacts without profile pictures
                imageAvatar.setImageResource(R.drawable.ic_person);
            }

            // Set status indicator color based on activity status
            int statusColor = getStatusColor(contact, context);
            statusIndicator.setBackgroundColor(statusColor);
            
            // Highlight background if user has new message
            if (contact.hasNewMessage()) {
                // Use the highlight background drawable
                itemView.setBackgroundColor(itemView.getContext().getColor(R.color.message_received_highlight));
                itemView.setBackground(itemView.getContext().getDrawable(R.drawable.contact_highlight_background));
            } else {
                // For Tron theme, don't set any background
                ThemeManager.Theme currentTheme = ThemeManager.getTheme(context);
                // Rows without a new message are reset per theme, so a recycled view that was
                // highlighted loses the highlight drawable. Under Tron the row stays transparent,
                // so whatever lies behind the list shows through the 80% card.
                if (currentTheme == ThemeManager.Theme.TRON) {
                    // Remove all backgrounds for Tron
                    itemView.setBackground(null);
                    itemView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                } else if (currentTheme == ThemeManager.Theme.CUSTOM) {
                    // Use custom surface color for item background
                    itemView.setBackground(ThemeManager.getCustomElementBackground(context, "surface_color"));
                } else {
                    itemView.setBackgroundColor(ThemeManager.getSurfaceColor(context));
                    // Remove the highlight background when no new messages
                    itemView.setBackground(null);
                }
            }

            // Show/hide replay button based on whether there's a last message
            if (contact.getLastMessageId() != null && !contact.getLastMessageId().isEmpty()) {
                // The replay button appears only when the last message id is non-null and
                // non-empty, which setLastMessageForContact provides.
                btnReplay.setVisibility(View.VISIBLE);
            } else {
                btnReplay.setVisibility(View.GONE);
            }

            itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onContactClick(contact);
                }
            });

            // Returning true consumes the long press, so the ordinary click listener does not also
            // fire when the finger lifts.
            itemView.setOnLongClickListener(v -> {
                if (listener != null) {
                    listener.onContactLongClick(contact);
                }
                return true;
            });

            // Setup button click listeners with theme-appropriate styling
            ThemeManager.Theme currentIconTheme = ThemeManager.getTheme(context);
            
            // Use appropriate background drawables for all themes
            if (currentIconTheme == ThemeManager.Theme.TRON) {
                // Use dedicated Tron drawables
                btnReplay.setBackground(context.getDrawable(R.drawable.tron_action_button));
                // The same button background is applied to all four buttons, but only the replay
                // icon is tinted in this block; the favorite, call log and mute tints are set in
                // their own sections because they depend on the theme and the contact's state.
                btnCallLog.setBackground(context.getDrawable(R.drawable.tron_action_button));
                btnMute.setBackground(context.getDrawable(R.drawable.tron_action_button));
                btnFavorite.setBackground(context.getDrawable(R.drawable.tron_action_button));
                
                // Set Tron accent colors for icons
                btnReplay.setColorFilter(context.getColor(R.color.theme_tron_accent));
            } else {
                // Use professional button background for all other themes (DEFAULT, CUSTOM, etc.)
                btnReplay.setBackground(context.getDrawable(R.drawable.professional_action_button));
                btnCallLog.setBackground(context.getDrawable(R.drawable.professional_action_button));
                btnMute.setBackground(context.getDrawable(R.drawable.professional_action_button));
                btnFavorite.setBackground(context.getDrawable(R.drawable.professional_action_button));
                
                // Let background drawable handle theme colors, just set basic icon color
                btnReplay.setColorFilter(ThemeManager.getTextPrimaryColor(context));
            }
            
            // Replay button
            btnReplay.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onReplayLastMessage(contact);
                }
            });

            // Favorite button
            if (contact.isFavorite()) {
                // Both the star image and its tint are set in every branch (Tron accent or yellow
                // when favorite, white or gray when not), so recycling cannot leave a stale star.
                btnFavorite.setImageResource(android.R.drawable.btn_star_big_on);
                // Use theme colors for favorite star
                if (currentIconTheme == ThemeManager.Theme.TRON) {
                    btnFavorite.setColorFilter(context.getColor(R.color.theme_tron_accent));
                } else {
                    btnFavorite.setColorFilter(0xFFFFFF00); // Yellow for non-Tron
                }
            } else {
                btnFavorite.setImageResource(android.R.drawable.btn_star_big_off);
                // Use theme colors for inactive favorite star
                if (currentIconTheme == ThemeManager.Theme.TRON) {
                    btnFavorite.setColorFilter(context.getColor(R.color.white));
                } else {
                    btnFavorite.setColorFilter(0xFF888888); // Gray for non-Tron
                }
            }
            // The log lines before and after the callback bracket it; if the "completed" line is
            // missing from logcat, onToggleFavorite threw.
            btnFavorite.setOnClickListener(v -> {
                android.util.Log.d("ContactsAdapter", "Favorite button clicked for contact: " + contact.getId());
                if (listener != null) {
                    android.util.Log.d("ContactsAdapter", "Calling onToggleFavorite for contact: " + contact.getId());
                    listener.onToggleFavorite(contact);
                    android.util.Log.d("ContactsAdapter", "onToggleFavorite call completed for contact: " + contact.getId());
                } else {
                    android.util.Log.e("ContactsAdapter", "Listener is null!");
                }
            });

            // Call log button
            if (currentIconTheme == ThemeManager.Theme.TRON) {
                btnCallLog.setColorFilter(context.getColor(R.color.theme_tron_accent));
            } else {
                // Use theme primary text color for call log icon
                btnCallLog.setColorFilter(ThemeManager.getTextPrimaryColor(context));
            }
            // The call log icon is tinted by theme alone, not by contact state; the tap forwards
            // the contact to onViewCallLog.
            btnCallLog.setOnClickListener(v -> {
                android.util.Log.d("ContactsAdapter", "Call log button clicked for contact: " + contact.getId());
                if (listener != null) {
                    listener.onViewCallLog(contact);
                } else {
                    android.util.Log.e("ContactsAdapter", "Listener is null for call log!");
                }
            });

            // Mute button - handle group mutes and user choice
            boolean isGroupMuted = contact.isMutedInGroup();
            // Two separate mute sources are read: a group mute and the contact's own mute flag.
            boolean isContactMuted = contact.isMuted();
            
            // Always show the mute button
            btnMute.setVisibility(View.VISIBLE);
            
            // This branch is entered whenever the contact is muted in a group, so a group mute
            // outranks the contact's own mute state and both show the same volume-off icon, with
            // different tints outside Tron.
            if (isGroupMuted || (contact.canBeMuted() && isGroupMuted)) {
                // Muted by group
                btnMute.setImageResource(R.drawable.ic_volume_off);
                if (currentIconTheme == ThemeManager.Theme.TRON) {
                    btnMute.setColorFilter(context.getColor(R.color.theme_tron_accent));
                } else {
                    btnMute.setColorFilter(0xFFFF0000); // Red for forced mute
                }
            } else if (isContactMuted) {
                // User-muted contact
                btnMute.setImageResource(R.drawable.ic_volume_off);
                // Use theme colors for user mute state
                if (currentIconTheme == ThemeManager.Theme.TRON) {
                    btnMute.setColorFilter(context.getColor(R.color.theme_tron_accent));
                } else {
                    // A contact muted by its own flag gets orange outside Tron, which sets it
                    // apart from the red used for a group mute.
                    btnMute.setColorFilter(android.graphics.Color.parseColor("#FF9800")); // Warning orange for non-Tron
                }
            } else {
                // Active contact
                btnMute.setImageResource(R.drawable.ic_volume_on);
                // Use theme colors for active state
                if (currentIconTheme == ThemeManager.Theme.TRON) {
                    btnMute.setColorFilter(context.getColor(R.color.white)); // White for mute button on Tron contact boxes
                } else {
                    btnMute.setColorFilter(0xFF888888); // Gray for non-Tron
                }
            }
            
            // A tap only reports the contact. The icon changes only after the listener updates the
            // User and the row is rebound.
            btnMute.setOnClickListener(v -> {
                android.util.Log.d("ContactsAdapter", "Mute button clicked for contact: " + contact.getId());
                if (listener != null) {
                    listener.onToggleMute(contact);
                } else {
                    android.util.Log.e("ContactsAdapter", "Listener is null for mute!");
                }
            });
        }
        
        /**
         * Maps the status string to a fixed color. "offline" and any unrecognised value fall
         * through to red, so "busy" gives #F44336.
         */
        private int getStatusColor(User contact, Context context) {
            // New messages are shown by the background color, not the status indicator
            String activityStatus = contact.getActivityStatus();
            
            switch (activityStatus) {
                case "active":
                    return android.graphics.Color.parseColor("#4CAF50"); // Green - user is active
                case "idle":
                    return android.graphics.Color.parseColor("#FF8F00"); // Darker amber - user is idle
                case "away":
                    return android.graphics.Color.parseColor("#9E9E9E"); // Grey - user is away
                case "offline":
                default:
                    return android.graphics.Color.parseColor("#F44336"); // Red - user is offline
            }
        }
    }
}
