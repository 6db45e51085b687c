/*
 * Shows the steps of a first-run setup flow in a RecyclerView. Each SetupStep carries a title, a
 * description, an icon resource and an optional custom view. When a step is bound, its holder's
 * content container is emptied and then given that step's view. Because a view can have only one
 * parent, a step's view is moved out of wherever it currently sits before it is attached.
 */
package com.telnelor.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telnelor.R;

import java.util.List;

public class FirstRunSetupAdapter extends RecyclerView.Adapter<FirstRunSetupAdapter.SetupStepViewHolder> {

    private List<SetupStep> steps;

    /**
     * A plain public-field holder. The contentView belongs to the step and moves into whichever
     * holder last bound it.
     */
    public static class SetupStep {
        public String title;
        public String description;
        public int iconRes;
        /**
         * May be null, in which case the step shows only its icon, title and description.
         */
        public View contentView;  // Custom view for this step

        public SetupStep(String title, String description, int iconRes, View contentView) {
            this.title = title;
            this.description = description;
            this.iconRes = iconRes;
            this.contentView = contentView;
        }
    }

    public FirstRunSetupAdapter(List<SetupStep> steps) {
        this.steps = steps;
    }

    @NonNull
    @Override
    public SetupStepViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_setup_step, parent, false);
        return new SetupStepViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SetupStepViewHolder holder, int position) {
        SetupStep step = steps.get(position);
        holder.bind(step);
    }

    @Override
    public int getItemCount() {
        return steps.size();
    }

    public static class SetupStepViewHolder extends RecyclerView.ViewHolder {
        private ImageView stepIcon;
        private TextView stepTitle;
        private TextView stepDescription;
        private ViewGroup stepContentContainer;

        public SetupStepViewHolder(@NonNull View itemView) {
            super(itemView);
            stepIcon = itemView.findViewById(R.id.stepIcon);
            stepTitle = itemView.findViewById(R.id.stepTitle);
            stepDescription = itemView.findViewById(R.id.stepDescription);
            stepContentContainer = itemView.findViewById(R.id.stepContentContainer);
        }

        public void bind(SetupStep step) {
            // iconRes is passed straight to setImageResource, so it must be a drawable resource
            // id.
            stepIcon.setImageResource(step.iconRes);
            stepTitle.setText(step.title);
            stepDescription.setText(step.description);

            // Clear previous content
            stepContentContainer.removeAllViews();

            // Add custom content view if provided
            if (step.contentView != null) {
                // removeAllViews above detaches the previous step's view, so a reused holder never
                // shows two content views. addView throws IllegalStateException if contentView
                // still has another parent, so it is detached from that parent first.
                if (step.contentView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) step.contentView.getParent()).removeView(step.contentView);
                }
                // A content view can appear in only one holder at a time. If the same step is
                // bound into a second holder, the view is pulled out of the first, which is left
                // with an empty container.
                stepContentContainer.addView(step.contentView);
            }
        }
    }
}
