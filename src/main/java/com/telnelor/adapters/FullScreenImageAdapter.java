/*
 * Shows a pageable list of media in full screen, playing videos in a VideoView and loading
 * everything else as an image. A MIME-type list, matched to the URL list by index, decides each
 * item's kind; entries missing from it default to "image/jpeg". Video rows get a system
 * MediaController and a custom play/pause button, and the progress bar stays visible until the
 * video is prepared. Image rows hand the URL to ImageLoader and hide the progress bar right away.
 */
package com.telnelor.adapters;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.telnelor.R;
import com.telnelor.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class FullScreenImageAdapter extends RecyclerView.Adapter<FullScreenImageAdapter.ImageViewHolder> {

    private Context context;
    private List<String> imageUrls;
    /**
     * Matched to imageUrls by index and may be shorter than it. It is never null after
     * construction.
     */
    private List<String> mimeTypes;

    public FullScreenImageAdapter(Context context, List<String> imageUrls, List<String> mimeTypes) {
        this.context = context;
        this.imageUrls = imageUrls;
        // A null list becomes an empty one, so the size check in onBindViewHolder works and every
        // item falls back to an image.
        this.mimeTypes = mimeTypes != null ? mimeTypes : new ArrayList<>();
    }

    // Constructor without mime types; every item is treated as an image
    public FullScreenImageAdapter(Context context, List<String> imageUrls) {
        // With no MIME types, every position resolves to "image/jpeg" and takes the image branch.
        this(context, imageUrls, null);
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_full_screen_image, parent, false);
        return new ImageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, int position) {
        String mediaUrl = imageUrls.get(position);
        // Positions beyond the MIME list default to an image. For example, with 3 URLs and 1 MIME
        // type, positions 1 and 2 are images. A null entry is kept, and the null check below also
        // sends it to the image branch.
        String mimeType = position < mimeTypes.size() ? mimeTypes.get(position) : "image/jpeg";

        // Debug log to check what we're loading
        Log.d("FullScreenAdapter", "Loading item " + position + ": " + mediaUrl + " (MIME: " + mimeType + ")");

        // Show progress bar
        holder.progressBar.setVisibility(View.VISIBLE);

        // Check if this is a video based on MIME type
        if (mimeType != null && mimeType.startsWith("video/")) {
            // Show VideoView for videos
            holder.imageView.setVisibility(View.GONE);
            // Every branch sets all three of imageView, videoView and the overlay, so a recycled
            // holder never shows both an image and a video.
            holder.videoView.setVisibility(View.VISIBLE);
            holder.videoControlsOverlay.setVisibility(View.VISIBLE);

            // Build full URL for video
            String fullVideoUrl = ImageLoader.buildImageUrl(mediaUrl);
            // The video URL is expanded with ImageLoader.buildImageUrl before use, while the image
            // branch passes the raw URL to loadImage.
            Log.d("FullScreenAdapter", "Loading video: " + mediaUrl + " -> " + fullVideoUrl);

            // Set up video player
            Uri videoUri = Uri.parse(fullVideoUrl);
            // Setting the URI starts asynchronous preparation, and the prepared listener set below
            // hides the progress bar.
            holder.videoView.setVideoURI(videoUri);

            // Set up media controller for built-in controls
            MediaController mediaController = new MediaController(context);
            // A new MediaController is created and anchored to this holder's VideoView on each
            // bind.
            mediaController.setAnchorView(holder.videoView);
            holder.videoView.setMediaController(mediaController);

            // Set up custom play/pause button
            holder.playPauseButton.setOnClickListener(v -> {
                // The button toggles on isPlaying and swaps its icon to the action the next tap
                // will take: the play icon after pausing, the pause icon after starting.
                if (holder.videoView.isPlaying()) {
                    holder.videoView.pause();
                    holder.playPauseButton.setImageResource(R.drawable.ic_play_arrow);
                } else {
                    holder.videoView.start();
                    holder.playPauseButton.setImageResource(R.drawable.ic_pause);
                }
            });

            // Set up listeners
            holder.videoView.setOnPreparedListener(mp -> {
                // The spinner is cleared only here, so a video row shows progress until the player
                // reports it is prepared.
                holder.progressBar.setVisibility(View.GONE);
                // Update play button state
                holder.playPauseButton.setImageResource(R.drawable.ic_play_arrow);
            });
        } else {
            // Show ImageView for images
            holder.videoView.setVisibility(View.GONE);
            // Hides the video parts so a holder last used for a video shows only the image.
            holder.imageView.setVisibility(View.VISIBLE);
            holder.videoControlsOverlay.setVisibility(View.GONE);

            // Load image
            ImageLoader.loadImage(context, mediaUrl, holder.imageView);
            // Hidden right after loadImage returns, not from a load callback, so the spinner does
            // not cover the image's loading time.
            holder.progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // A null URL list gives zero items, so onBindViewHolder is never called and never reads
        // from it.
        return imageUrls != null ? imageUrls.size() : 0;
    }

    /**
     * Holds both the image and the video views, so one row layout serves either media kind and
     * binding only switches visibility.
     */
    static class ImageViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        VideoView videoView;
        LinearLayout videoControlsOverlay;
        ImageView playPauseButton;
        ProgressBar progressBar;

        public ImageViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.fullScreenImageView);
            videoView = itemView.findViewById(R.id.fullScreenVideoView);
            videoControlsOverlay = itemView.findViewById(R.id.videoControlsOverlay);
            playPauseButton = itemView.findViewById(R.id.playPauseButton);
            progressBar = itemView.findViewById(R.id.imageLoadingProgress);
        }
    }
}
