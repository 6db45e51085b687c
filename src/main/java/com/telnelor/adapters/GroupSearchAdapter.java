/*
 * Shows group search results in rows inflated from item_group_search_result, and adds one extra
 * last row that offers to create a group named after the search query. getItemCount adds that row
 * only when the query is non-blank, and onBindViewHolder treats any position at or past the end of
 * the results as the create row. updateSearchResults sets the list and the query together, then
 * redraws, so the count and the binding always agree.
 */
package com.telnelor.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telnelor.R;
import com.telnelor.models.Group;
import com.telnelor.utils.ImageLoader;
import com.telnelor.utils.ThemeManager;

import java.util.List;

public class GroupSearchAdapter extends RecyclerView.Adapter<GroupSearchAdapter.ViewHolder> {

    /**
     * onGroupClick fires for a result row; onCreateGroupClick receives the query with surrounding
     * spaces trimmed off.
     */
    public interface OnSearchResultClickListener {
        void onGroupClick(Group group);
        void onCreateGroupClick(String groupName);
    }

    private Context context;
    private List<Group> searchResults;
    /**
     * Null until updateSearchResults is first called, so a newly built adapter shows no create
     * row.
     */
    private String searchQuery;
    private OnSearchResultClickListener listener;

    public GroupSearchAdapter(Context context, List<Group> searchResults, OnSearchResultClickListener listener) {
        this.context = context;
        this.searchResults = searchResults;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_group_search_result, parent, false);
        return new ViewHolder(view);
    }

    public void updateSearchResults(List<Group> newResults, String query) {
        this.searchResults = newResults;
        this.searchQuery = query;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // For example, three results with the query "chess" give four rows: positions 0 to 2 are
        // groups and position 3 is the create row.
        if (position < searchResults.size()) {
            // Regular group search result
            Group group = searchResults.get(position);

            // Load group avatar
            if (group.getAvatar() != null && !group.getAvatar().isEmpty()) {
                // The stored avatar is a file name; the relative upload path is put in front of it
                // and handed to ImageLoader as it is.
                String avatarUrl = "/uploads/avatars/" + group.getAvatar();
                ImageLoader.loadCircularImage(context, avatarUrl, holder.groupIcon);
                // The tint is cleared for a loaded avatar and set again in the else branch, so a
                // recycled row never tints a photo or leaves a default icon untinted.
                holder.groupIcon.setBackgroundTintList(null);
            } else {
                // Use default group icon
                holder.groupIcon.setImageResource(R.drawable.ic_group);
                holder.groupIcon.setBackgroundTintList(ColorStateList.valueOf(ThemeManager.getPrimaryColor(context)));
            }

            // Set group details
            holder.groupName.setText(group.getDisplayName());
            // For example, a public group with 12 members shows "12 members • Public".
            holder.groupDetails.setText(group.getMemberCount() + " members \u2022 " +
                    (group.isPublic() ? "Public" : "Private"));

            holder.actionText.setText("Join");

            // Click listener
            holder.itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onGroupClick(group);
                }
            });
        } else {
            // This is the "Create group" option
            holder.groupIcon.setImageResource(R.drawable.ic_add);
            // The create row always uses the primary color from the resources, while the default
            // group icon uses ThemeManager's primary color.
            holder.groupIcon.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.primary_color)));
            
            // The label shows the query untrimmed, while the click handler passes the trimmed
            // query.
            holder.groupName.setText("Create \"" + searchQuery + "\"");
            holder.groupDetails.setText("Create a new group with this name");
            holder.actionText.setText("Create");

            // Click listener for create group
            holder.itemView.setOnClickListener(v -> {
                // This repeats the non-blank check from getItemCount, so no group is created with
                // an empty or blank name.
                if (listener != null && searchQuery != null && !searchQuery.trim().isEmpty()) {
                    listener.onCreateGroupClick(searchQuery.trim());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Add 1 for the "Create group" option if we have a search query
        int count = searchResults.size();
        // The blank test matches the click guard, so the create row appears only when tapping it
        // can create something.
        if (searchQuery != null && !searchQuery.trim().isEmpty()) {
            count += 1;
        }
        return count;
    }

    /**
     * Static holder for the icon, name, details and action text, shared by both kinds of row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView groupIcon;
        TextView groupName;
        TextView groupDetails;
        TextView actionText;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            groupIcon = itemView.findViewById(R.id.groupIcon);
            groupName = itemView.findViewById(R.id.groupName);
            groupDetails = itemView.findViewById(R.id.groupDetails);
            actionText = itemView.findViewById(R.id.actionText);
        }
    }
}
