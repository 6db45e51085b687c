/*
 * Shows liked videos in a RecyclerView, one row per LikedVideo, and reports row taps back to the
 * caller through OnVideoClickListener. The adapter keeps a reference to the list it is given, and
 * updateVideos swaps that reference and rebinds every row. Each recycled ViewHolder looks up its
 * views once. Then bind fills them from one video: the poster name, the reformatted liked date,
 * the URL, any message text besides the URL, and three click handlers that report that video.
 */
package com.telnelor.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.telnelor.R;
import com.telnelor.models.LikedVideo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LikedVideosAdapter extends RecyclerView.Adapter<LikedVideosAdapter.ViewHolder> {

    /**
     * Held by reference, so changes made to this list elsewhere show up only after a notify call
     * such as the one in updateVideos.
     */
    private List<LikedVideo> videos;
    /**
     * May be null; every click handler checks it before calling.
     */
    private OnVideoClickListener listener;

    public interface OnVideoClickListener {
        void onVideoClick(LikedVideo video);
        void onUnlikeClick(LikedVideo video);
    }

    public LikedVideosAdapter(List<LikedVideo> videos, OnVideoClickListener listener) {
        this.videos = videos;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_liked_video, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        LikedVideo video = videos.get(position);
        holder.bind(video, listener);
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    /**
     * Replaces the whole list and rebinds every row, since no per-item difference is worked out.
     */
    public void updateVideos(List<LikedVideo> newVideos) {
        this.videos = newVideos;
        notifyDataSetChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView textViewPosterName;
        private TextView textViewLikedDate;
        private TextView textViewVideoUrl;
        private TextView textViewMessageText;
        private MaterialButton buttonViewVideo;
        private MaterialButton buttonUnlike;

        public ViewHolder(View itemView) {
            super(itemView);
            textViewPosterName = itemView.findViewById(R.id.textViewPosterName);
            textViewLikedDate = itemView.findViewById(R.id.textViewLikedDate);
            textViewVideoUrl = itemView.findViewById(R.id.textViewVideoUrl);
            textViewMessageText = itemView.findViewById(R.id.textViewMessageText);
            buttonViewVideo = itemView.findViewById(R.id.buttonViewVideo);
            buttonUnlike = itemView.findViewById(R.id.buttonUnlike);
        }

        /**
         * Runs on every bind of a recycled row, so every view state is set again here, including
         * visibility and the click handlers. Leaving one out would show the previous video's data.
         * The handlers capture this video, so a tap reports the item that was bound last.
         */
        public void bind(LikedVideo video, OnVideoClickListener listener) {
            // Set poster name
            String posterName = (video.getPosterDisplayName() != null && !video.getPosterDisplayName().isEmpty())
                ? video.getPosterDisplayName()
                : video.getPosterUsername();
            textViewPosterName.setText(posterName);

            // Format and set liked date
            String formattedDate = formatDate(video.getLikedAt());
            textViewLikedDate.setText(formattedDate);

            // Set video URL (clickable)
            textViewVideoUrl.setText(video.getVideoUrl());

            // Set message text if available
            String messageText = extractNonUrlText(video.getMessageText(), video.getVideoUrl());
            // Visibility is set on both branches because a recycled row may still be shown or
            // hidden from an earlier video.
            if (messageText != null && !messageText.trim().isEmpty()) {
                textViewMessageText.setVisibility(View.VISIBLE);
                textViewMessageText.setText(messageText);
            } else {
                textViewMessageText.setVisibility(View.GONE);
            }

            // Set up click listeners
            buttonViewVideo.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onVideoClick(video);
                }
            });

            // Tapping the URL text does the same as the view button.
            textViewVideoUrl.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onVideoClick(video);
                }
            });

            buttonUnlike.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onUnlikeClick(video);
                }
            });
        }

        /**
         * Reads text in the form yyyy-MM-dd HH:mm:ss and rewrites it as an abbreviated month, a
         * two-digit day and the year in the default locale. Any parse failure falls into the
         * catch, and the raw string is shown unchanged.
         */
        private String formatDate(String dateString) {
            try {
                SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                SimpleDateFormat outputFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
                Date date = inputFormat.parse(dateString);
                return outputFormat.format(date);
            } catch (Exception e) {
                return dateString; // Return original if parsing fails
            }
        }

        /**
         * Removes every occurrence of the video URL from the message, collapses runs of whitespace
         * to one space, and returns null when nothing is left. For example, "Watch <url>   now"
         * becomes "Watch now". A message that is only the URL yields null, and bind then hides the
         * view. A null message or a null URL returns the message as it is.
         */
        private String extractNonUrlText(String fullMessage, String videoUrl) {
            if (fullMessage == null || videoUrl == null) {
                return fullMessage;
            }

            // Remove the URL from the message text to get the remaining text
            String cleanedMessage = fullMessage.replace(videoUrl, "").trim();

            // Remove extra whitespace and return the cleaned text
            cleanedMessage = cleanedMessage.replaceAll("\\s+", " ").trim();

            return cleanedMessage.isEmpty() ? null : cleanedMessage;
        }
    }
}
