/*
 * Shows a checklist of tests grouped into collapsible categories, one RecyclerView row per
 * category, with that category's item rows inflated inside it on each bind. Checked state lives on
 * each TestItem. setCompletedTests copies it in from a set of ids, and checkbox changes write it
 * back and report it to the listener. The listener also receives Go-button taps for items that
 * have a target activity. Category headers toggle expansion with a rotation animation, expandAll
 * and collapseAll change every category and redraw, and getTotalTests and getCompletedCount count
 * across all categories from the same item flags.
 */
package com.telnelor.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telnelor.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class TestingChecklistAdapter extends RecyclerView.Adapter<TestingChecklistAdapter.CategoryViewHolder> {
    
    private final Context context;
    private final List<TestCategory> categories;
    /**
     * Holds the last set passed to setCompletedTests; binding reads the items' isChecked flags,
     * not this set.
     */
    private Set<String> completedTests;
    private final OnTestItemListener listener;
    
    public static class TestCategory {
        public String name;
        public List<TestItem> items;
        /**
         * Kept on the model so expansion survives recycling and rebinding.
         */
        public boolean isExpanded;
        
        public TestCategory(String name) {
            this.name = name;
            this.items = new ArrayList<>();
            this.isExpanded = false;
        }
        
        public void addItem(TestItem item) {
            items.add(item);
        }
    }
    
    public static class TestItem {
        public String id;
        public String name;
        public boolean isChecked;
        public String description;
        /**
         * Only whether this is non-empty matters to binding; the item itself is what goes to the
         * listener.
         */
        public String targetActivity; // Activity class to navigate to for testing
        
        public TestItem(String id, String name) {
            this.id = id;
            this.name = name;
            this.isChecked = false;
        }
        
        public TestItem(String id, String name, String description) {
            this(id, name);
            this.description = description;
        }
        
        public TestItem(String id, String name, String description, String targetActivity) {
            this(id, name, description);
            this.targetActivity = targetActivity;
        }
    }
    
    public interface OnTestItemListener {
        void onTestChecked(TestItem item, boolean checked);
        void onNavigateToTest(TestItem item);
    }
    
    public TestingChecklistAdapter(Context context, List<TestCategory> categories, OnTestItemListener listener) {
        this.context = context;
        this.categories = categories;
        this.listener = listener;
    }
    
    /**
     * Every item's flag is overwritten: ids absent from the set become unchecked, and a null set
     * unchecks everything.
     */
    public void setCompletedTests(Set<String> completedTests) {
        this.completedTests = completedTests;
        
        // Update checked status for all items
        for (TestCategory category : categories) {
            for (TestItem item : category.items) {
                item.isChecked = completedTests != null && completedTests.contains(item.id);
            }
        }
        
        notifyDataSetChanged();
    }
    
    public void expandAll() {
        for (TestCategory category : categories) {
            category.isExpanded = true;
        }
        notifyDataSetChanged();
    }
    
    public void collapseAll() {
        for (TestCategory category : categories) {
            category.isExpanded = false;
        }
        notifyDataSetChanged();
    }
    
    /**
     * Counts items whether or not they are checked; an empty category adds zero.
     */
    public int getTotalTests() {
        int total = 0;
        for (TestCategory category : categories) {
            total += category.items.size();
        }
        return total;
    }
    
    /**
     * Reads the isChecked flags, so the result reflects both setCompletedTests and any checkbox
     * changes made since.
     */
    public int getCompletedCount() {
        int completed = 0;
        for (TestCategory category : categories) {
            for (TestItem item : category.items) {
                if (item.isChecked) {
                    completed++;
                }
            }
        }
        return completed;
    }
    
    @NonNull
    @Override
    public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_test_category, parent, false);
        return new CategoryViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(@NonNull CategoryViewHolder holder, int position) {
        TestCategory category = categories.get(position);
        holder.bind(category);
    }
    
    @Override
    public int getItemCount() {
        return categories.size();
    }
    
    class CategoryViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout categoryHeader;
        private final ImageView expandIcon;
        private final TextView categoryName;
        private final TextView categoryProgress;
        private final LinearLayout itemsContainer;
        private final View badgeBackground;
        
        CategoryViewHolder(@NonNull View itemView) {
            super(itemView);
            
            categoryHeader = itemView.findViewById(R.id.categoryHeader);
            expandIcon = itemView.findViewById(R.id.expandIcon);
            categoryName = itemView.findViewById(R.id.categoryName);
            categoryProgress = itemView.findViewById(R.id.categoryProgress);
            itemsContainer = itemView.findViewById(R.id.itemsContainer);
            // The badge is taken as the direct parent of categoryProgress, so the layout must keep
            // that TextView directly inside the badge view.
            badgeBackground = (View) categoryProgress.getParent();
        }
        
        void bind(TestCategory category) {
            categoryName.setText(category.name);
            updateProgress(category);
            
            // Set expand/collapse state
            itemsContainer.setVisibility(category.isExpanded ? View.VISIBLE : View.GONE);
            // 180 degrees marks the expanded state and 0 the collapsed one.
            expandIcon.setRotation(category.isExpanded ? 180 : 0);
            
            // Handle expand/collapse
            categoryHeader.setOnClickListener(v -> {
                category.isExpanded = !category.isExpanded;
                itemsContainer.setVisibility(category.isExpanded ? View.VISIBLE : View.GONE);
                expandIcon.animate()
                        .rotation(category.isExpanded ? 180 : 0)
                        .setDuration(200)
                        .start();
            });
            
            // Create test items
            itemsContainer.removeAllViews();
            // The container was cleared just above because holders are reused; without that, a
            // recycled holder would append rows to the previous category's rows.
            for (TestItem item : category.items) {
                View itemView = LayoutInflater.from(context)
                        .inflate(R.layout.item_test_item, itemsContainer, false);
                bindItem(itemView, item, category);
                itemsContainer.addView(itemView);
            }
        }
        
        private void bindItem(View itemView, TestItem item, TestCategory category) {
            CheckBox checkbox = itemView.findViewById(R.id.checkbox);
            TextView testName = itemView.findViewById(R.id.testName);
            TextView testDescription = itemView.findViewById(R.id.testDescription);
            Button btnGo = itemView.findViewById(R.id.btnGo);
            
            testName.setText(item.name);
            // The checked state is applied before a listener is attached, so binding does not fire
            // onTestChecked.
            checkbox.setChecked(item.isChecked);
            
            // Set description if available
            if (item.description != null && !item.description.isEmpty()) {
                testDescription.setText(item.description);
                testDescription.setVisibility(View.VISIBLE);
            } else {
                testDescription.setVisibility(View.GONE);
            }
            
            // Show/hide Go button based on whether there's a target activity
            if (item.targetActivity != null && !item.targetActivity.isEmpty()) {
                btnGo.setVisibility(View.VISIBLE);
                // The listener may be null, in which case a tap does nothing.
                btnGo.setOnClickListener(v -> {
                    if (listener != null) {
                        listener.onNavigateToTest(item);
                    }
                });
            } else {
                btnGo.setVisibility(View.GONE);
            }
            
            // Handle checkbox changes
            checkbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                item.isChecked = isChecked;
                updateProgress(category);
                testName.setPaintFlags(isChecked ?
                        testName.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG :
                        testName.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                if (listener != null) {
                    listener.onTestChecked(item, isChecked);
                }
            });
            
            // Strike through text if completed
            testName.setPaintFlags(item.isChecked ? 
                    testName.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG : 
                    testName.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }
        
        /**
         * Recounts from the flags: 2 checked of 5 shows "2/5" with the partial background, 5 of 5
         * uses the complete one, and 0 of 5 uses the default. An empty category shows 0/0, which
         * equals its size, so it takes the complete background.
         */
        private void updateProgress(TestCategory category) {
            int completed = 0;
            for (TestItem item : category.items) {
                if (item.isChecked) {
                    completed++;
                }
            }
            
            categoryProgress.setText(completed + "/" + category.items.size());
            
            // Change background color based on completion
            if (completed == category.items.size()) {
                badgeBackground.setBackgroundResource(R.drawable.badge_background_complete);
            } else if (completed > 0) {
                badgeBackground.setBackgroundResource(R.drawable.badge_background_partial);
            } else {
                badgeBackground.setBackgroundResource(R.drawable.badge_background);
            }
        }
    }
}
