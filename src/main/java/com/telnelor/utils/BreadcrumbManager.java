/*
 * Keeps the folders from root to the current one and redraws them as a clickable trail in a
 * LinearLayout. Each mutating call changes breadcrumbPath and then rebuildBreadcrumb recreates
 * every child view. An empty path means the root is current, and the container's parent is hidden.
 * Clicks on earlier items reach the listener as a root click or a folder with its index; the
 * listener decides what to load.
 */
package com.telnelor.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnelor.R;
import com.telnelor.models.BoardFolder;

import java.util.ArrayList;
import java.util.List;

public class BreadcrumbManager {
    private Context context;
    private LinearLayout breadcrumbContainer;
    /**
     * The last element is the current folder; an empty list means the root.
     */
    private List<BoardFolder> breadcrumbPath;
    private OnBreadcrumbClickListener listener;

    public interface OnBreadcrumbClickListener {
        void onRootClick();
        void onBreadcrumbClick(BoardFolder folder, int position);
    }

    public BreadcrumbManager(Context context, LinearLayout breadcrumbContainer) {
        this.context = context;
        this.breadcrumbContainer = breadcrumbContainer;
        this.breadcrumbPath = new ArrayList<>();
    }

    public void setOnBreadcrumbClickListener(OnBreadcrumbClickListener listener) {
        this.listener = listener;
    }

    public void updateBreadcrumb(List<BoardFolder> folderPath) {
        breadcrumbPath.clear();
        // Copies the elements, so later changes to the caller's list do not touch the path.
        breadcrumbPath.addAll(folderPath);
        rebuildBreadcrumb();
    }

    public void navigateToFolder(BoardFolder folder) {
        // Add folder to breadcrumb path
        if (!breadcrumbPath.contains(folder)) {
            breadcrumbPath.add(folder);
        } else {
            // If folder already in path, truncate to that point
            int index = breadcrumbPath.indexOf(folder);
            // The field is replaced with the subList view of the first index + 1 elements.
            breadcrumbPath = breadcrumbPath.subList(0, index + 1);
        }
        rebuildBreadcrumb();
    }

    public void navigateBack() {
        if (!breadcrumbPath.isEmpty()) {
            breadcrumbPath.remove(breadcrumbPath.size() - 1);
            rebuildBreadcrumb();
        }
    }

    public BoardFolder getCurrentFolder() {
        // Null when at root, which getCurrentFolderId passes on as a null id.
        return breadcrumbPath.isEmpty() ? null : breadcrumbPath.get(breadcrumbPath.size() - 1);
    }

    public Integer getCurrentFolderId() {
        BoardFolder current = getCurrentFolder();
        return current != null ? current.getId() : null;
    }

    public boolean isAtRoot() {
        return breadcrumbPath.isEmpty();
    }

    public List<BoardFolder> getBreadcrumbPath() {
        // Returns a copy so callers cannot change the internal path.
        return new ArrayList<>(breadcrumbPath);
    }

    private void rebuildBreadcrumb() {
        breadcrumbContainer.removeAllViews();

        // Show/hide breadcrumb container based on whether we have folders
        View parentScrollView = (View) breadcrumbContainer.getParent();
        if (breadcrumbPath.isEmpty()) {
            parentScrollView.setVisibility(View.GONE);
            return;
        } else {
            parentScrollView.setVisibility(View.VISIBLE);
        }

        // Add root item
        addBreadcrumbItem("\ud83d\udcc1 Root", false, () -> {
            if (listener != null) {
                listener.onRootClick();
            }
        });

        // Add folder path items
        for (int i = 0; i < breadcrumbPath.size(); i++) {
            BoardFolder folder = breadcrumbPath.get(i);
            // Only the last folder is bold and inert, e.g. [A, B] renders Root › A › B with Root
            // and A clickable.
            boolean isLast = (i == breadcrumbPath.size() - 1);

            // Add separator
            addSeparator();

            // Add folder breadcrumb item
            final int position = i;
            addBreadcrumbItem(folder.getFolderName(), isLast, () -> {
                if (listener != null) {
                    listener.onBreadcrumbClick(folder, position);
                }
            });
        }
    }

    private void addBreadcrumbItem(String text, boolean isCurrent, Runnable onClick) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated against the container for its layout params but not attached; addView below
        // attaches it.
        TextView breadcrumbItem = (TextView) inflater.inflate(R.layout.item_breadcrumb, breadcrumbContainer, false);

        breadcrumbItem.setText(text);

        if (isCurrent) {
            // Current folder - bold and not clickable
            breadcrumbItem.setTextColor(context.getColor(R.color.colorPrimary));
            breadcrumbItem.setTypeface(null, android.graphics.Typeface.BOLD);
            breadcrumbItem.setClickable(false);
        } else {
            // Parent folders - clickable
            breadcrumbItem.setTextColor(context.getColor(R.color.text_secondary));
            breadcrumbItem.setClickable(true);
            breadcrumbItem.setBackground(context.getDrawable(R.drawable.breadcrumb_clickable_background));
            breadcrumbItem.setOnClickListener(v -> onClick.run());
        }

        breadcrumbContainer.addView(breadcrumbItem);
    }

    private void addSeparator() {
        TextView separator = new TextView(context);
        separator.setText(" \u203a ");
        separator.setTextColor(context.getColor(R.color.text_secondary));
        separator.setTextSize(14);
        
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // Margins are raw pixels, not density-scaled.
        params.setMargins(4, 0, 4, 0);
        separator.setLayoutParams(params);
        
        breadcrumbContainer.addView(separator);
    }

    public void clear() {
        breadcrumbPath.clear();
        rebuildBreadcrumb();
    }
}
