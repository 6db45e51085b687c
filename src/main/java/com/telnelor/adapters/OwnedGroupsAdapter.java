/*
 * Renders each Group as a management card with an avatar, a member count, visibility, board state
 * and a color-coded file-upload status, plus five action buttons. onBindViewHolder fills every
 * view on each bind. It also sets new button listeners that capture the Group being bound, so a
 * recycled card always acts on its current group. Each button calls one method of the
 * OnGroupActionListener given at construction, and each call is skipped when that listener is
 * null. The list is held by reference and is never modified by this class.
 */
package com.telnelor.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.telnelor.R;
import com.telnelor.models.Group;

import java.util.List;

public class OwnedGroupsAdapter extends RecyclerView.Adapter<OwnedGroupsAdapter.GroupViewHolder> {
    
    /**
     * Held by reference; item count and binding read the caller's list directly.
     */
    private List<Group> groups;
    private OnGroupActionListener listener;
    
    public interface OnGroupActionListener {
        void onConfigureGroup(Group group);
        void onDeleteGroup(Group group);
        void onViewMembers(Group group);
        void onManageBoard(Group group);
        void onViewAnalytics(Group group);
    }
    
    public OwnedGroupsAdapter(List<Group> groups, OnGroupActionListener listener) {
        this.groups = groups;
        this.listener = listener;
    }
    
    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.item_owned_group_management, parent, false);
        return new GroupViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(GroupViewHolder holder, int position) {
        Group group = groups.get(position);
        
        // Set basic info
        holder.groupName.setText(group.getDisplayName());
        // A null description shows "No description"; an empty string is shown as it is.
        holder.groupDescription.setText(group.getDescription() != null ? group.getDescription() : "No description");
        // Example: a member count of 12 reads "12 members".
        holder.memberCount.setText(group.getMemberCount() + " members");
        
        // Load group avatar
        if (group.getAvatar() != null && !group.getAvatar().isEmpty()) {
            // Glide shows the group drawable while the avatar loads and again if loading fails; a
            // null or empty avatar skips Glide and sets that drawable directly.
            Glide.with(holder.itemView.getContext())
                .load(group.getAvatar())
                .placeholder(R.drawable.ic_group)
                .error(R.drawable.ic_group)
                .into(holder.groupAvatar);
        } else {
            holder.groupAvatar.setImageResource(R.drawable.ic_group);
        }
        
        // Set visibility and approval status
        String visibility = group.isPublic() ? "\ud83c\udf0d Public" : "\ud83d\udd12 Private";
        // The approval note is appended to the public or private label, so both appear on one
        // line.
        if (group.requiresApproval()) {
            visibility += " \u2022 \u270b Requires Approval";
        }
        holder.groupVisibility.setText(visibility);
        
        // Set board status
        if (group.isBoardEnabled()) {
            holder.boardStatus.setText("\ud83d\udccb Board Enabled");
            holder.boardStatus.setVisibility(View.VISIBLE);
        } else {
            // GONE hides the label and frees its space; the other branch sets VISIBLE, so a
            // recycled card does not stay hidden.
            holder.boardStatus.setVisibility(View.GONE);
        }
        
        // Set file upload status
        String uploadStatus = group.getFileUploadStatusDisplay();
        holder.fileUploadStatus.setText("\ud83d\udce4 " + uploadStatus);
        
        // Color code the status
        int statusColorRes;
        // The checks run in this order, so approved wins if more than one status method returns
        // true; when none is true, the secondary text color is used.
        if (group.isFileUploadApproved()) {
            statusColorRes = R.color.success_color;
        } else if (group.isFileUploadPending()) {
            statusColorRes = android.R.color.holo_orange_dark;
        } else if (group.isFileUploadDenied()) {
            statusColorRes = android.R.color.holo_red_dark;
        } else {
            statusColorRes = R.color.theme_text_secondary;
        }
        // Resolves the chosen color resource with the card's own context.
        int statusColor = holder.itemView.getContext().getResources().getColor(statusColorRes);
        holder.fileUploadStatus.setTextColor(statusColor);
        
        // Set button click listeners
        holder.btnConfigure.setOnClickListener(v -> {
            // Each bind replaces these listeners, and they capture this group object instead of
            // looking up a position at click time.
            if (listener != null) listener.onConfigureGroup(group);
        });
        
        holder.btnMembers.setOnClickListener(v -> {
            if (listener != null) listener.onViewMembers(group);
        });
        
        holder.btnBoard.setOnClickListener(v -> {
            if (listener != null) listener.onManageBoard(group);
        });
        
        holder.btnAnalytics.setOnClickListener(v -> {
            if (listener != null) listener.onViewAnalytics(group);
        });
        
        holder.btnDelete.setOnClickListener(v -> {
            if (listener != null) listener.onDeleteGroup(group);
        });
        
        // Board button is only active when the board is enabled
        holder.btnBoard.setEnabled(group.isBoardEnabled());
        // Half opacity marks the disabled board button; both the enabled state and the alpha are
        // set on every bind because card views are reused.
        holder.btnBoard.setAlpha(group.isBoardEnabled() ? 1.0f : 0.5f);
    }
    
    @Override
    public int getItemCount() {
        return groups.size();
    }
    
    /**
     * Static holder that only caches the view references, found once per inflated card; all values
     * are set in onBindViewHolder.
     */
    static class GroupViewHolder extends RecyclerView.ViewHolder {
        ImageView groupAvatar;
        TextView groupName;
        TextView groupDescription;
        TextView memberCount;
        TextView groupVisibility;
        TextView boardStatus;
        TextView fileUploadStatus;
        Button btnConfigure;
        Button btnMembers;
        Button btnBoard;
        Button btnAnalytics;
        Button btnDelete;
        
        GroupViewHolder(View itemView) {
            super(itemView);
            groupAvatar = itemView.findViewById(R.id.imageGroupAvatar);
            groupName = itemView.findViewById(R.id.textGroupName);
            groupDescription = itemView.findViewById(R.id.textGroupDescription);
            memberCount = itemView.findViewById(R.id.textMemberCount);
            groupVisibility = itemView.findViewById(R.id.textGroupVisibility);
            boardStatus = itemView.findViewById(R.id.textBoardStatus);
            fileUploadStatus = itemView.findViewById(R.id.textFileUploadStatus);
            btnConfigure = itemView.findViewById(R.id.btnConfigure);
            btnMembers = itemView.findViewById(R.id.btnMembers);
            btnBoard = itemView.findViewById(R.id.btnBoard);
            btnAnalytics = itemView.findViewById(R.id.btnAnalytics);
            btnDelete = itemView.findViewById(R.id.btnDelete);
        }
    }
}
