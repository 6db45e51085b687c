/*
 * Lists GroupPage entries in rows inflated from item_group_page, showing the title, a type label,
 * an icon text and a line saying who created the page and when. Taps and long presses are passed
 * to the listener and nothing more. updatePages swaps in a new list and redraws every row.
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
import com.telnelor.models.GroupPage;
import com.telnelor.utils.ThemeManager;

import java.util.List;

public class GroupPagesAdapter extends RecyclerView.Adapter<GroupPagesAdapter.PageViewHolder> {

    private List<GroupPage> pages;
    private Context context;
    private OnPageClickListener listener;

    public interface OnPageClickListener {
        void onPageClick(GroupPage page);
        void onPageLongClick(GroupPage page);
    }

    static class PageViewHolder extends RecyclerView.ViewHolder {
        TextView iconTextView;
        TextView titleTextView;
        TextView typeTextView;
        TextView createdInfoTextView;
        ImageView moreOptionsImageView;

        PageViewHolder(View itemView) {
            super(itemView);
            iconTextView = itemView.findViewById(R.id.pageIconTextView);
            titleTextView = itemView.findViewById(R.id.pageTitleTextView);
            typeTextView = itemView.findViewById(R.id.pageTypeTextView);
            createdInfoTextView = itemView.findViewById(R.id.pageCreatedInfoTextView);
            moreOptionsImageView = itemView.findViewById(R.id.moreOptionsImageView);
        }
    }

    public GroupPagesAdapter(Context context, List<GroupPage> pages) {
        this.context = context;
        this.pages = pages;
    }

    public void setOnPageClickListener(OnPageClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public PageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_group_page, parent, false);
        return new PageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PageViewHolder holder, int position) {
        // The list must not be null, because neither this method nor getItemCount checks for it.
        GroupPage page = pages.get(position);

        holder.titleTextView.setText(page.getTitle());
        holder.typeTextView.setText(page.getPageTypeDisplay());
        holder.iconTextView.setText(page.getPageIcon());

        // Created info
        String createdInfo = "Created by " + page.getCreatedByName();
        if (page.getCreatedAt() != null) {
            // The bullet separator and the date are added only when a creation timestamp exists;
            // otherwise the line is just "Created by" and the name.
            createdInfo += " \u2022 " + formatTimestamp(page.getCreatedAt());
        }
        holder.createdInfoTextView.setText(createdInfo);

        // Apply theme to the view
        ThemeManager.applyThemeToView(context, holder.itemView);

        // Click listeners
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onPageClick(page);
            }
        });

        // Returning true consumes the long press, so the normal click handler does not also fire.
        holder.itemView.setOnLongClickListener(v -> {
            if (listener != null) {
                listener.onPageLongClick(page);
            }
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }

    /**
     * Keeps the first ten characters, which is the yyyy-MM-dd part of an ISO-style timestamp such
     * as yyyy-MM-ddTHH:mm:ssZ. A string shorter than ten characters makes substring throw, and the
     * catch turns that into an empty string.
     */
    private String formatTimestamp(String timestamp) {
        try {
            // Extract just the date part
            return timestamp.substring(0, 10);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Replaces the list reference and redraws every row.
     */
    public void updatePages(List<GroupPage> newPages) {
        this.pages = newPages;
        notifyDataSetChanged();
    }
}
