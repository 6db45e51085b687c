/*
 * Renders a RecyclerView list of polls as cards, each with status styling, a vote total and one
 * inflated row per option. onBindViewHolder hands each Poll to PollViewHolder.bind, which fills
 * the card's views and then rebuilds the option rows through setupPollOptions and
 * createPollOptionView. Each poll's active, voted and show-results flags decide whether a row
 * shows results or stays plain, and canUserVote decides whether it accepts taps. Taps on the card,
 * the results button and a votable option go out through the single OnPollClickListener, which is
 * read when the tap happens, so it may be set before or after binding.
 */
package com.telnelor.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.telnelor.R;
import com.telnelor.models.Poll;
import com.telnelor.models.PollOption;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PollsAdapter extends RecyclerView.Adapter<PollsAdapter.PollViewHolder> {

    private Context context;
    /**
     * Held by reference: updatePolls clears and refills this same list object, so the caller's
     * list passed to the constructor changes with it.
     */
    private List<Poll> polls;
    private OnPollClickListener listener;

    /**
     * The optionIndex given to onVoteClick is the zero-based position of the option in
     * poll.getOptions().
     */
    public interface OnPollClickListener {
        void onPollClick(Poll poll);
        void onVoteClick(Poll poll, int optionIndex);
        void onResultsClick(Poll poll);
    }

    public PollsAdapter(Context context, List<Poll> polls) {
        this.context = context;
        this.polls = polls;
    }

    public void setOnPollClickListener(OnPollClickListener listener) {
        this.listener = listener;
    }

    /**
     * Clears first and then copies newPolls in, so passing the adapter's own list instance would
     * leave it empty. notifyDataSetChanged then rebinds every visible row.
     */
    public void updatePolls(List<Poll> newPolls) {
        this.polls.clear();
        this.polls.addAll(newPolls);
        notifyDataSetChanged();
    }

    @Override
    public PollViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Uses the adapter's context, not the parent's, and attachToRoot false because
        // RecyclerView attaches the item view itself.
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_poll, parent, false);
        return new PollViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PollViewHolder holder, int position) {
        Poll poll = polls.get(position);
        holder.bind(poll);
    }

    @Override
    public int getItemCount() {
        return polls.size();
    }

    class PollViewHolder extends RecyclerView.ViewHolder {
        private CardView cardPoll;
        private TextView textTitle;
        private TextView textDescription;
        private TextView textCreator;
        private TextView textTimeStamp;
        private TextView textStatus;
        private TextView textTotalVotes;
        private LinearLayout layoutOptions;
        private ImageView iconStatus;
        private Button btnViewResults;
        private View statusIndicator;

        public PollViewHolder(View itemView) {
            super(itemView);

            cardPoll = itemView.findViewById(R.id.cardPoll);
            textTitle = itemView.findViewById(R.id.textPollTitle);
            textDescription = itemView.findViewById(R.id.textPollDescription);
            textCreator = itemView.findViewById(R.id.textPollCreator);
            textTimeStamp = itemView.findViewById(R.id.textPollTimeStamp);
            textStatus = itemView.findViewById(R.id.textPollStatus);
            textTotalVotes = itemView.findViewById(R.id.textTotalVotes);
            layoutOptions = itemView.findViewById(R.id.layoutPollOptions);
            iconStatus = itemView.findViewById(R.id.iconPollStatus);
            btnViewResults = itemView.findViewById(R.id.btnViewResults);
            statusIndicator = itemView.findViewById(R.id.statusIndicator);
        }

        /**
         * Text, visibility and click listeners are set again on each call because holders are
         * recycled between polls and would otherwise keep the previous poll's content and
         * callbacks.
         */
        public void bind(Poll poll) {
            // Set basic poll info
            textTitle.setText(poll.getTitle());

            // Handle optional description
            if (poll.getDescription() != null && !poll.getDescription().isEmpty()) {
                textDescription.setVisibility(View.VISIBLE);
                textDescription.setText(poll.getDescription());
            } else {
                textDescription.setVisibility(View.GONE);
            }

            textCreator.setText("by " + poll.getCreatorName());
            textTimeStamp.setText(formatTimeStamp(poll.getCreatedAt()));

            // Set status with color-coded indicator
            setupStatusIndicator(poll);

            // Set total votes with proper pluralization
            String voteText = poll.getTotalVotes() + " vote";
            // Only exactly one vote is singular: 1 gives "1 vote", while 0 and 2 give "0 votes"
            // and "2 votes".
            if (poll.getTotalVotes() != 1) voteText += "s";
            textTotalVotes.setText("\ud83d\udc65 " + voteText);

            // Setup poll options
            setupPollOptions(poll);

            // Set button click listeners
            btnViewResults.setOnClickListener(v -> {
                // The lambda captures this bind's poll and reads the listener at tap time, so a
                // recycled holder reports the poll it now shows.
                if (listener != null) {
                    listener.onResultsClick(poll);
                }
            });

            // Card click listener
            cardPoll.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onPollClick(poll);
                }
            });
        }

        /**
         * Builds a fresh oval drawable on each call. The drawable, the status text and the status
         * icon tint all take the same color resource, chosen by the exact lowercase status string.
         */
        private void setupStatusIndicator(Poll poll) {
            // Create colored circular indicator
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.OVAL);

            switch (poll.getStatus()) {
                case "active":
                    textStatus.setText("\ud83d\udd34 LIVE");
                    textStatus.setTextColor(ContextCompat.getColor(context, R.color.poll_active));
                    drawable.setColor(ContextCompat.getColor(context, R.color.poll_active));
                    iconStatus.setImageResource(R.drawable.ic_poll_active);
                    iconStatus.setColorFilter(ContextCompat.getColor(context, R.color.poll_active));
                    break;
                case "closed":
                    textStatus.setText("\u23f9\ufe0f CLOSED");
                    textStatus.setTextColor(ContextCompat.getColor(context, R.color.poll_closed));
                    drawable.setColor(ContextCompat.getColor(context, R.color.poll_closed));
                    iconStatus.setImageResource(R.drawable.ic_poll_closed);
                    iconStatus.setColorFilter(ContextCompat.getColor(context, R.color.poll_closed));
                    break;
                case "expired":
                    textStatus.setText("\u23f0 EXPIRED");
                    textStatus.setTextColor(ContextCompat.getColor(context, R.color.poll_expired));
                    drawable.setColor(ContextCompat.getColor(context, R.color.poll_expired));
                    iconStatus.setImageResource(R.drawable.ic_poll_expired);
                    iconStatus.setColorFilter(ContextCompat.getColor(context, R.color.poll_expired));
                    break;
            }

            statusIndicator.setBackground(drawable);
        }

        private void setupPollOptions(Poll poll) {
            // Removes old rows first because this layout belongs to a recycled holder. Without
            // this, rows from earlier polls would pile up.
            layoutOptions.removeAllViews();

            // With a null option list the card shows no option rows.
            if (poll.getOptions() == null) return;

            for (int i = 0; i < poll.getOptions().size(); i++) {
                final PollOption option = poll.getOptions().get(i);
                // The loop index becomes the row's vote index, which is reported to onVoteClick
                // and compared with getUserVote.
                final int optionIndex = i;

                View optionView = createPollOptionView(poll, option, optionIndex);
                layoutOptions.addView(optionView);
            }
        }

        /**
         * Inflates one option row with attachToRoot false, because the caller adds it. The row
         * then either hides all result views or fills them, and a vote tap is wired only when
         * canUserVote is true.
         */
        private View createPollOptionView(Poll poll, PollOption option, int optionIndex) {
            View optionView = LayoutInflater.from(context)
                    .inflate(R.layout.item_poll_option, layoutOptions, false);

            TextView textOption = optionView.findViewById(R.id.textPollOption);
            ProgressBar progressBar = optionView.findViewById(R.id.progressPollOption);
            TextView textPercentage = optionView.findViewById(R.id.textPollPercentage);
            TextView textVoteCount = optionView.findViewById(R.id.textPollVoteCount);
            View optionContainer = optionView.findViewById(R.id.optionContainer);
            ImageView voteIcon = optionView.findViewById(R.id.voteIcon);

            // Set option text
            textOption.setText(option.getText());

            // Handle different states: active+not voted, active+voted, closed+voted, closed+didn't vote
            boolean showClosedResults = poll.isActive() && !poll.hasUserVoted() && !poll.isShowResultsBeforeVoting();

            // True only for an active poll that the user has not voted in and that hides results
            // before voting. In that case the row shows just the option text on the votable
            // background.
            if (showClosedResults) {
                // Poll is active but user hasn't voted - hide all result indicators
                progressBar.setVisibility(View.GONE);
                textPercentage.setVisibility(View.GONE);
                textVoteCount.setVisibility(View.GONE);
                voteIcon.setVisibility(View.GONE);

                // Show as votable option
                optionContainer.setBackgroundResource(R.drawable.poll_option_votable);
            } else {
                // Show results (either poll is closed, or user has voted, or the poll allows showing results before voting)
                progressBar.setVisibility(View.VISIBLE);
                textPercentage.setVisibility(View.VISIBLE);
                textVoteCount.setVisibility(View.VISIBLE);

                // Setup progress bar
                progressBar.setProgress((int) option.getPercentage());
                // The bar takes the truncated int while the label keeps one decimal, so 66.66
                // gives a bar of 66 and "66.7%". String.format uses the default locale, so the
                // decimal separator can differ.
                textPercentage.setText(String.format("%.1f%%", option.getPercentage()));
                textVoteCount.setText(String.valueOf(option.getVoteCount()));

                // Dynamic color based on percentage
                int progressColor = getProgressBarColor(option.getPercentage());
                // Tints the bar's progress drawable with a color picked by getProgressBarColor
                // from the same percentage.
                progressBar.getProgressDrawable().setColorFilter(progressColor, PorterDuff.Mode.SRC_IN);

                // Highlight user's vote
                if (poll.getUserVote() != null && poll.getUserVote() == optionIndex) {
                    // The null check runs before the == so that unboxing getUserVote against the
                    // int index cannot throw. Only the matching index gets the voted background
                    // and the check icon.
                    optionContainer.setBackgroundResource(R.drawable.poll_option_voted);
                    voteIcon.setVisibility(View.VISIBLE);
                    voteIcon.setImageResource(R.drawable.ic_check_circle);
                    voteIcon.setColorFilter(ContextCompat.getColor(context, R.color.poll_user_vote));
                } else {
                    optionContainer.setBackgroundResource(R.drawable.poll_option_default);
                    voteIcon.setVisibility(View.GONE);
                }
            }

            // Click listener for voting logic
            if (poll.canUserVote()) {
                optionContainer.setOnClickListener(v -> {
                    if (listener != null) {
                        listener.onVoteClick(poll, optionIndex);
                    }
                });
                optionContainer.setClickable(true);
                optionContainer.setFocusable(true);
            } else {
                // Each row is freshly inflated, so there is no older listener to remove. Marking
                // it non-clickable and non-focusable keeps it out of touch and focus handling.
                optionContainer.setClickable(false);
                optionContainer.setFocusable(false);
            }

            return optionView;
        }

        /**
         * Bands include their lower edge: 60 or more is high, 30 up to below 60 is medium, and
         * below 30 is low. For example, 45.0 gives medium and 29.9 gives low.
         */
        private int getProgressBarColor(float percentage) {
            if (percentage >= 60) {
                return ContextCompat.getColor(context, R.color.poll_high_percentage);
            } else if (percentage >= 30) {
                return ContextCompat.getColor(context, R.color.poll_medium_percentage);
            } else {
                return ContextCompat.getColor(context, R.color.poll_low_percentage);
            }
        }

        /**
         * Reads the fixed "yyyy-MM-dd HH:mm:ss" pattern and rewrites it as month abbreviation, day
         * and time in the default locale. Both formatters are built on each call, so no instance
         * is shared between binds.
         */
        private String formatTimeStamp(String timestamp) {
            try {
                SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                SimpleDateFormat outputFormat = new SimpleDateFormat("MMM dd, HH:mm", Locale.getDefault());
                Date date = inputFormat.parse(timestamp);
                return outputFormat.format(date);
            } catch (ParseException e) {
                return timestamp; // Return as-is if parsing fails
            }
        }
    }
}
