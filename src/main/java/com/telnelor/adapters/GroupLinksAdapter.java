/*
 * Lists GroupLink entries in rows inflated from item_group_link, each showing a title, an icon
 * text and a subtitle. Tapping a row first tries to open its URL in another app through an
 * ACTION_VIEW intent, then tells the listener; a long press only tells the listener. updateLinks
 * swaps in a new list and redraws every row.
 */
package com.telnelor.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telnelor.R;
import com.telnelor.models.GroupLink;
import com.telnelor.utils.ThemeManager;

import java.util.List;

public class GroupLinksAdapter extends RecyclerView.Adapter<GroupLinksAdapter.LinkViewHolder> {

    private List<GroupLink> links;
    private Context context;
    private OnLinkClickListener listener;

    public interface OnLinkClickListener {
        void onLinkClick(GroupLink link);
        void onLinkLongClick(GroupLink link);
    }

    /**
     * Static holder that looks up the row's child views once per inflated row.
     */
    static class LinkViewHolder extends RecyclerView.ViewHolder {
        TextView iconTextView;
        TextView titleTextView;
        TextView descriptionTextView;
        ImageView moreOptionsImageView;

        LinkViewHolder(View itemView) {
            super(itemView);
            iconTextView = itemView.findViewById(R.id.linkIconTextView);
            titleTextView = itemView.findViewById(R.id.linkTitleTextView);
            descriptionTextView = itemView.findViewById(R.id.linkDescriptionTextView);
            moreOptionsImageView = itemView.findViewById(R.id.moreOptionsImageView);
        }
    }

    public GroupLinksAdapter(Context context, List<GroupLink> links) {
        this.context = context;
        this.links = links;
    }

    public void setOnLinkClickListener(OnLinkClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public LinkViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_group_link, parent, false);
        return new LinkViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LinkViewHolder holder, int position) {
        GroupLink link = links.get(position);

        holder.titleTextView.setText(link.getTitle());
        holder.iconTextView.setText(link.getDisplayIcon());
        
        // Show description if available, otherwise show URL
        if (link.getDescription() != null && !link.getDescription().isEmpty()) {
            holder.descriptionTextView.setText(link.getDescription());
            holder.descriptionTextView.setVisibility(View.VISIBLE);
        } else {
            holder.descriptionTextView.setText(link.getUrl());
            holder.descriptionTextView.setVisibility(View.VISIBLE);
        }

        // Apply theme to the view
        ThemeManager.applyThemeToView(context, holder.itemView);

        // Click listeners
        holder.itemView.setOnClickListener(v -> {
            // The link opens before the listener is called, and a failure to open it only shows a
            // toast, so the listener is still notified.
            openLink(link);
            if (listener != null) {
                listener.onLinkClick(link);
            }
        });

        holder.itemView.setOnLongClickListener(v -> {
            if (listener != null) {
                listener.onLinkLongClick(link);
            }
            return true;
        });
    }

    @Override
    public int getItemCount() {
        // Unlike the members adapter, this does not check for null, so the list must never be
        // null.
        return links.size();
    }

    private void openLink(GroupLink link) {
        try {
            String url = link.getUrl();
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "https://" + url;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, "Unable to open link", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Replaces the list reference and redraws every row, because there is no per-item diff.
     */
    public void updateLinks(List<GroupLink> newLinks) {
        this.links = newLinks;
        notifyDataSetChanged();
    }
}
