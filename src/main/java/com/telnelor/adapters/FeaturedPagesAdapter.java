/*
 * Shows a list of GroupPage titles in a RecyclerView and reports taps back to an optional
 * listener. The caller supplies the list and can set the listener at any time. Each bind writes
 * the page title into the row and installs a click handler that passes the page and the position
 * it was bound at to whichever listener is set when the tap happens.
 */
package com.telnelor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telnelor.R;
import com.telnelor.models.GroupPage;

import java.util.List;

public class FeaturedPagesAdapter extends RecyclerView.Adapter<FeaturedPagesAdapter.ViewHolder> {

    private Context context;
    private List<GroupPage> pages;
    /**
     * Stays null until setOnPageClickListener is called; until then, row taps do nothing.
     */
    private OnPageClickListener listener;

    public interface OnPageClickListener {
        void onPageClick(GroupPage page, int position);
    }

    public FeaturedPagesAdapter(Context context, List<GroupPage> pages) {
        this.context = context;
        // The list is kept by reference, so a change the caller makes to it only shows after the
        // caller notifies the adapter.
        this.pages = pages;
    }

    public void setOnPageClickListener(OnPageClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_featured_page, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        GroupPage page = pages.get(position);
        // The position given to bind is the one reported on click, so it reflects the list as it
        // was at bind time.
        holder.bind(page, position);
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView pageTitle;

        public ViewHolder(View itemView) {
            super(itemView);
            pageTitle = itemView.findViewById(R.id.pageTitle);
        }

        public void bind(GroupPage page, int position) {
            pageTitle.setText(page.getTitle());

            // The lambda reads the listener field when tapped rather than at bind time, so a
            // listener set after binding still receives clicks.
            itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onPageClick(page, position);
                }
            });
        }
    }
}
