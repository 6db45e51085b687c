/*
 * A horizontally scrolling view that draws BreadcrumbItem titles separated by chevron icons. init
 * builds a single horizontal LinearLayout child. Every list change calls updateBreadcrumbView,
 * which recreates all children and then scrolls to the right end so the last item stays visible.
 * The last item is bold and inert; earlier items pass their index to the listener, which chooses
 * where to navigate.
 */
package com.telnelor.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnelor.R;

import java.util.ArrayList;
import java.util.List;

public class BreadcrumbNavigator extends HorizontalScrollView {
    
    private LinearLayout breadcrumbContainer;
    /**
     * The last element is the current location shown in bold.
     */
    private List<BreadcrumbItem> breadcrumbs = new ArrayList<>();
    private BreadcrumbClickListener clickListener;
    
    public interface BreadcrumbClickListener {
        void onBreadcrumbClick(BreadcrumbItem item, int position);
    }
    
    public static class BreadcrumbItem {
        private String id;
        private String title;
        private boolean isRoot;
        
        public BreadcrumbItem(String id, String title, boolean isRoot) {
            this.id = id;
            this.title = title;
            this.isRoot = isRoot;
        }
        
        public String getId() { return id; }
        public String getTitle() { return title; }
        public boolean isRoot() { return isRoot; }
    }
    
    /**
     * Each of the three constructors, for creation in code and from XML, ends in init so the
     * container always exists.
     */
    public BreadcrumbNavigator(Context context) {
        super(context);
        init();
    }
    
    public BreadcrumbNavigator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public BreadcrumbNavigator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    
    private void init() {
        breadcrumbContainer = new LinearLayout(getContext());
        breadcrumbContainer.setOrientation(LinearLayout.HORIZONTAL);
        breadcrumbContainer.setGravity(Gravity.CENTER_VERTICAL);
        // Padding values are raw pixels.
        breadcrumbContainer.setPadding(16, 8, 16, 8);
        
        // HorizontalScrollView holds exactly one child; WRAP_CONTENT width lets the row grow past
        // the screen so it can scroll.
        addView(breadcrumbContainer, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));
    }
    
    public void setBreadcrumbClickListener(BreadcrumbClickListener listener) {
        this.clickListener = listener;
    }
    
    public void setBreadcrumbs(List<BreadcrumbItem> items) {
        breadcrumbs.clear();
        // Copies the items, so the caller's list can change without affecting the view.
        breadcrumbs.addAll(items);
        updateBreadcrumbView();
    }
    
    public void addBreadcrumb(BreadcrumbItem item) {
        breadcrumbs.add(item);
        updateBreadcrumbView();
    }
    
    public void navigateBack() {
        // Never removes the last remaining item: with only [Root] nothing happens, unlike clear,
        // which empties the list.
        if (breadcrumbs.size() > 1) {
            breadcrumbs.remove(breadcrumbs.size() - 1);
            updateBreadcrumbView();
        }
    }
    
    public void clear() {
        breadcrumbs.clear();
        updateBreadcrumbView();
    }
    
    public BreadcrumbItem getCurrentItem() {
        return breadcrumbs.isEmpty() ? null : breadcrumbs.get(breadcrumbs.size() - 1);
    }
    
    /**
     * Rebuilds from scratch; the scroll is posted so it runs after layout has measured the new
     * children, otherwise the old width would be used.
     */
    private void updateBreadcrumbView() {
        breadcrumbContainer.removeAllViews();
        
        for (int i = 0; i < breadcrumbs.size(); i++) {
            BreadcrumbItem item = breadcrumbs.get(i);
            boolean isLast = (i == breadcrumbs.size() - 1);
            
            // Create breadcrumb text view
            TextView textView = createBreadcrumbText(item, isLast, i);
            breadcrumbContainer.addView(textView);
            
            // Add separator if not last item
            if (!isLast) {
                ImageView separator = createSeparator();
                breadcrumbContainer.addView(separator);
            }
        }
        
        // Scroll to end to show current location
        post(() -> fullScroll(FOCUS_RIGHT));
    }
    
    private TextView createBreadcrumbText(BreadcrumbItem item, boolean isLast, int position) {
        TextView textView = new TextView(getContext());
        textView.setText(item.getTitle());
        textView.setTextSize(14);
        textView.setPadding(12, 8, 12, 8);
        textView.setGravity(Gravity.CENTER);
        
        if (isLast) {
            // Current location - bold and not clickable
            textView.setTextColor(ThemeManager.getTextPrimaryColor(getContext()));
            textView.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            // Clickable location
            textView.setTextColor(ThemeManager.getTextSecondaryColor(getContext()));
            textView.setTypeface(Typeface.DEFAULT);
            textView.setBackground(getContext().getDrawable(R.drawable.selectable_item_background));
            
            textView.setOnClickListener(v -> {
                if (clickListener != null) {
                    // position is the item's index in breadcrumbs, since separators are not
                    // counted.
                    clickListener.onBreadcrumbClick(item, position);
                }
            });
        }
        
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        textView.setLayoutParams(params);
        
        return textView;
    }
    
    private ImageView createSeparator() {
        ImageView separator = new ImageView(getContext());
        separator.setImageResource(R.drawable.ic_chevron_right);
        separator.setColorFilter(ThemeManager.getTextSecondaryColor(getContext()));
        
        // A fixed 20 by 20 pixel icon, centered vertically against the text.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(20, 20);
        params.setMargins(8, 0, 8, 0);
        params.gravity = Gravity.CENTER_VERTICAL;
        separator.setLayoutParams(params);
        
        return separator;
    }
}
