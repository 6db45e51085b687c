/*
 * Shows group members in rows inflated from item_group_member, each with a name, a role label, an
 * avatar and an online dot. onBindViewHolder sets each of these fields on both branches of its
 * checks, so a recycled row never shows the previous member's state. A tap passes the member to
 * the click listener, which is read only when the click happens.
 */
package com.telnelor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telnelor.R;
import com.telnelor.models.User;
import com.telnelor.utils.ImageLoader;

import java.util.List;

public class GroupMembersAdapter extends RecyclerView.Adapter<GroupMembersAdapter.ViewHolder> {

    private Context context;
    private List<User> members;
    private OnMemberClickListener onMemberClickListener;

    public interface OnMemberClickListener {
        void onMemberClick(User member);
    }

    public GroupMembersAdapter(Context context, List<User> members) {
        this.context = context;
        this.members = members;
    }

    public void setOnMemberClickListener(OnMemberClickListener listener) {
        this.onMemberClickListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_group_member, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        User member = members.get(position);
        
        // Set member name
        holder.memberNameTextView.setText(member.getDisplayName());
        
        // Set role (Admin badge or Member)
        if (member.isAdmin()) {
            // Both the text and the color are set on each branch, so the admin color does not
            // carry over onto a reused row for an ordinary member.
            holder.memberRoleTextView.setText("Admin");
            holder.memberRoleTextView.setTextColor(context.getColor(R.color.primary_color));
        } else {
            holder.memberRoleTextView.setText("Member");
            holder.memberRoleTextView.setTextColor(context.getColor(R.color.theme_text_secondary));
        }
        
        // Load member avatar
        if (member.getAvatarUrl() != null && !member.getAvatarUrl().isEmpty()) {
            ImageLoader.loadImage(context, member.getAvatarUrl(), holder.memberAvatarImageView);
        } else {
            holder.memberAvatarImageView.setImageResource(R.drawable.ic_person);
        }
        
        // Set online status indicator
        if (member.isOnline()) {
            // Offline members have the dot set to GONE rather than INVISIBLE, so it takes up no
            // space.
            holder.onlineIndicator.setVisibility(View.VISIBLE);
        } else {
            holder.onlineIndicator.setVisibility(View.GONE);
        }
        
        holder.itemView.setOnClickListener(v -> {
            if (onMemberClickListener != null) {
                onMemberClickListener.onMemberClick(member);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so the binding code never runs against a null list.
        return members != null ? members.size() : 0;
    }

    /**
     * Static holder that caches the four views of a member row, found by their IDs.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView memberAvatarImageView;
        TextView memberNameTextView;
        TextView memberRoleTextView;
        View onlineIndicator;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            memberAvatarImageView = itemView.findViewById(R.id.memberAvatarImageView);
            memberNameTextView = itemView.findViewById(R.id.memberNameTextView);
            memberRoleTextView = itemView.findViewById(R.id.memberRoleTextView);
            onlineIndicator = itemView.findViewById(R.id.onlineIndicator);
        }
    }
}
