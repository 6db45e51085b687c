/*
 * Binds a list of Group objects to rows showing name, member count, a public or private icon, an
 * avatar and a default-PTT checkmark, and forwards taps to an OnGroupClickListener. The default
 * PTT group lives in a SharedPreferences file opened once in the constructor.
 * toggleDefaultPTTGroup writes it, updateDefaultPTTCheckmark reads it on every bind, and a full
 * refresh after each write keeps all checkmarks in step. Click handlers look up the group by the
 * holder's current adapter position in the shared groups list, so the caller must notify the
 * adapter whenever it changes that list. Theme colours are applied once, when a row is inflated.
 */
package com.telnelor.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.telnelor.R;
import com.telnelor.models.Group;
import com.telnelor.utils.CrashLogger;
import com.telnelor.utils.ImageLoader;
import com.telnelor.utils.ThemeManager;

import java.util.List;

/**
 * Adapter for the group list. It also owns the default PTT choice, kept under the
 * "default_ptt_group_id" and "default_ptt_group_name" keys in the "TelneLor" preferences file, and
 * reports each change to the listener.
 */
public class GroupsAdapter extends RecyclerView.Adapter<GroupsAdapter.GroupViewHolder> {
    
    private Context context;
    /**
     * The caller's list is kept by reference, not copied; item count, binding and every click
     * lookup read it directly.
     */
    private List<Group> groups;
    private OnGroupClickListener listener;
    /**
     * Opened once here and read on each bind, so a checkmark shows whatever value is stored at the
     * moment its row is bound.
     */
    private SharedPreferences prefs;
    
    /**
     * onDefaultPTTGroupChanged is called after the preference has already been written, so the
     * listener can read the new default from the same preferences file.
     */
    public interface OnGroupClickListener {
        void onGroupClick(Group group);
        void onGroupLongClick(Group group);
        void onDefaultPTTGroupChanged(Group group);
    }
    
    public GroupsAdapter(Context context, List<Group> groups, OnGroupClickListener listener) {
        this.context = context;
        this.groups = groups;
        this.listener = listener;
        this.prefs = context.getSharedPreferences("TelneLor", Context.MODE_PRIVATE);
    }
    
    @NonNull
    @Override
    public GroupViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The theme is applied here rather than in bind, so it runs once per inflated view;
        // recycled holders keep the colours chosen when they were created.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_group, parent, false);
        
        // Apply Tron theme to inflated group item
        applyTronThemeToGroupItem(view, parent.getContext());
        
        return new GroupViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(@NonNull GroupViewHolder holder, int position) {
        Group group = groups.get(position);
        holder.bind(group);
    }
    
    @Override
    public int getItemCount() {
        return groups.size();
    }
    
    public class GroupViewHolder extends RecyclerView.ViewHolder {
        private TextView textViewGroupName;
        private TextView textViewMemberCount;
        private ImageView imageViewGroupIcon;
        private ImageView imageViewGroupType;
        private ImageView imageViewDefaultPTT;
        private View layoutDefaultPTT;
        
        public GroupViewHolder(@NonNull View itemView) {
            super(itemView);
            
            textViewGroupName = itemView.findViewById(R.id.textViewGroupName);
            textViewMemberCount = itemView.findViewById(R.id.textViewMemberCount);
            imageViewGroupIcon = itemView.findViewById(R.id.imageViewGroupIcon);
            imageViewGroupType = itemView.findViewById(R.id.imageViewGroupType);
            imageViewDefaultPTT = itemView.findViewById(R.id.imageViewDefaultPTT);
            layoutDefaultPTT = itemView.findViewById(R.id.layoutDefaultPTT);
            
            // Set click listener for default PTT selection
            layoutDefaultPTT.setOnClickListener(v -> {
                try {
                    if (listener != null) {
                        // The position is read at click time rather than captured at bind, because
                        // items may have moved since; NO_POSITION is returned while the row is
                        // being removed or a layout is pending after a full refresh.
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION && position >= 0 && position < groups.size()) {
                            Group group = groups.get(position);
                            // The preference write comes before the listener call so the listener
                            // sees the new default; the toggle also triggers notifyDataSetChanged
                            // for all rows.
                            toggleDefaultPTTGroup(group);
                            listener.onDefaultPTTGroupChanged(group);
                        }
                    }
                } catch (Exception e) {
                    // Any exception is logged and swallowed, so a failing row does not crash the
                    // tap.
                    CrashLogger.getInstance(v.getContext()).logError("GroupsAdapter", "onDefaultPTTClick", "Exception in default PTT click", e);
                }
            });
            
            // Set click listener for the main group item
            itemView.setOnClickListener(v -> {
                try {
                    if (listener != null) {
                        int position = getAdapterPosition();
                        CrashLogger.getInstance(v.getContext()).logInfo("GroupsAdapter", "onClick", "Group click at position: " + position + ", total groups: " + groups.size());
                        
                        if (position != RecyclerView.NO_POSITION) {
                            if (position >= 0 && position < groups.size()) {
                                Group group = groups.get(position);
                                CrashLogger.getInstance(v.getContext()).logInfo("GroupsAdapter", "onClick", "Valid group click: " + (group != null ? group.getName() : "null"));
                                listener.onGroupClick(group);
                            } else {
                                // The IndexOutOfBoundsException is created only to carry a stack
                                // trace into the log; it is not thrown.
                                CrashLogger.getInstance(v.getContext()).logError("GroupsAdapter", "onClick", "Position out of bounds: " + position + " >= " + groups.size(), new IndexOutOfBoundsException("Position out of bounds"));
                            }
                        } else {
                            CrashLogger.getInstance(v.getContext()).logError("GroupsAdapter", "onClick", "NO_POSITION returned from getAdapterPosition()", new IllegalStateException("NO_POSITION"));
                        }
                    }
                } catch (Exception e) {
                    CrashLogger.getInstance(v.getContext()).logError("GroupsAdapter", "onClick", "Exception in group click", e);
                }
            });
            
            itemView.setOnLongClickListener(v -> {
                try {
                    if (listener != null) {
                        int position = getAdapterPosition();
                        CrashLogger.getInstance(v.getContext()).logInfo("GroupsAdapter", "onLongClick", "Group long click at position: " + position + ", total groups: " + groups.size());
                        
                        if (position != RecyclerView.NO_POSITION) {
                            if (position >= 0 && position < groups.size()) {
                                Group group = groups.get(position);
                                CrashLogger.getInstance(v.getContext()).logInfo("GroupsAdapter", "onLongClick", "Valid group long click: " + (group != null ? group.getName() : "null"));
                                listener.onGroupLongClick(group);
                                // Returning true marks the long press as consumed, so the normal
                                // click listener does not also fire; every other path falls
                                // through to return false.
                                return true;
                            } else {
                                CrashLogger.getInstance(v.getContext()).logError("GroupsAdapter", "onLongClick", "Position out of bounds: " + position + " >= " + groups.size(), new IndexOutOfBoundsException("Position out of bounds"));
                            }
                        } else {
                            CrashLogger.getInstance(v.getContext()).logError("GroupsAdapter", "onLongClick", "NO_POSITION returned from getAdapterPosition()", new IllegalStateException("NO_POSITION"));
                        }
                    }
                } catch (Exception e) {
                    CrashLogger.getInstance(v.getContext()).logError("GroupsAdapter", "onLongClick", "Exception in group long click", e);
                }
                return false;
            });
        }
        
        public void bind(Group group) {
            // Set group name
            textViewGroupName.setText(group.getDisplayName());
            
            // Set member count
            Log.d("GroupsAdapter", "Binding group: " + group.getName() + ", Member Count: " + group.getMemberCount());
            // The count is concatenated as-is, e.g. a count of 3 gives "3 members".
            textViewMemberCount.setText(group.getMemberCount() + " members");
            
            // Set group type icon
            if (group.isPublic()) {
                imageViewGroupType.setImageResource(R.drawable.ic_public);
                imageViewGroupType.setContentDescription("Public group");
            } else {
                imageViewGroupType.setImageResource(R.drawable.ic_private);
                imageViewGroupType.setContentDescription("Private group");
            }
            
            // Load group avatar if available
            if (group.getAvatar() != null && !group.getAvatar().isEmpty()) {
                // The avatar name is appended to a relative path, e.g. "a.png" becomes
                // "/uploads/avatars/a.png", and that string is what ImageLoader receives.
                String avatarUrl = "/uploads/avatars/" + group.getAvatar();
                ImageLoader.loadCircularImage(context, avatarUrl, imageViewGroupIcon);
            } else {
                // Setting the fallback icon explicitly matters because holders are recycled;
                // without it a row could keep the previous group's avatar.
                imageViewGroupIcon.setImageResource(R.drawable.ic_group);
            }
            
            // Update default PTT checkmark
            updateDefaultPTTCheckmark(group);
        }
        
        /**
         * Marks the row as default if either the stored id equals this group's id or the stored
         * name equals this group's name, so a group whose id differs but whose name matches is
         * still marked. The defaults -1 and "" stand for nothing stored.
         */
        private void updateDefaultPTTCheckmark(Group group) {
            int defaultGroupId = prefs.getInt("default_ptt_group_id", -1);
            String defaultGroupName = prefs.getString("default_ptt_group_name", "");
            
            // The isEmpty check stops a group with an empty name from matching the "" default when
            // no name is stored.
            boolean isDefault = (defaultGroupId == group.getId()) || 
                               (defaultGroupName.equals(group.getName()) && !defaultGroupName.isEmpty());
            
            if (isDefault) {
                // Highlight the default group's checkmark with the primary color
                imageViewDefaultPTT.setAlpha(1.0f);
                imageViewDefaultPTT.setScaleX(1.1f);
                imageViewDefaultPTT.setScaleY(1.1f);
                // Only alpha, scale and background tint differ between the two states; the
                // checkmark itself stays visible on every row.
                imageViewDefaultPTT.setBackgroundTintList(ColorStateList.valueOf(
                    context.getResources().getColor(R.color.primary_color)));
            } else {
                // Show semi-transparent grey checkmark for non-default groups
                imageViewDefaultPTT.setAlpha(0.6f);
                imageViewDefaultPTT.setScaleX(1.0f);
                imageViewDefaultPTT.setScaleY(1.0f);
                imageViewDefaultPTT.setBackgroundTintList(ColorStateList.valueOf(
                    Color.parseColor("#30000000")));
            }
        }
    }
    
    /**
     * Compares only the stored id. Tapping the current default clears both keys; tapping any other
     * group overwrites both with its id and name. Example: with id 7 stored, tapping group 7
     * removes the default, while tapping group 9 stores 9. apply() writes to disk in the
     * background, but the in-memory preferences change at once, so the rebind triggered below
     * already reads the new value.
     */
    private void toggleDefaultPTTGroup(Group group) {
        // Get current default group
        int currentDefaultId = prefs.getInt("default_ptt_group_id", -1);
        
        if (currentDefaultId == group.getId()) {
            // If this group is already default, remove it as default
            prefs.edit()
                .remove("default_ptt_group_id")
                .remove("default_ptt_group_name")
                .apply();
        } else {
            // Set this group as default
            prefs.edit()
                .putInt("default_ptt_group_id", group.getId())
                .putString("default_ptt_group_name", group.getName())
                .apply();
        }
        
        // Refresh all items to update checkmarks
        notifyDataSetChanged();
    }
    
    /**
     * Apply Tron theme to a group list item
     */
    private void applyTronThemeToGroupItem(View itemView, Context context) {
        // The cast below assumes the item layout's root view is a MaterialCardView; any exception
        // in this block is logged and the row keeps its inflated styling.
        try {
            if (ThemeManager.getTheme(context) == ThemeManager.Theme.TRON) {
                // Apply Tron styling to group item card
                MaterialCardView cardView = (MaterialCardView) itemView;
                if (cardView != null) {
                    cardView.setCardBackgroundColor(ThemeManager.getAccentColor(context));
                }
                
                // Apply Tron styling to group text components
                TextView groupName = itemView.findViewById(R.id.textViewGroupName);
                if (groupName != null) {
                    groupName.setTextColor(ThemeManager.getTextPrimaryColor(groupName.getContext()));
                }
                
                TextView memberCount = itemView.findViewById(R.id.textViewMemberCount);
                if (memberCount != null) {
                    memberCount.setTextColor(ThemeManager.getTextSecondaryColor(memberCount.getContext()));
                }
            }
        } catch (Exception e) {
            Log.e("GroupsAdapter", "Failed to apply Tron theme to group item", e);
        }
    }
}
