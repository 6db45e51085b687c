/*
 * Shows a single image or video passed in intent extras, or hands PDFs and Office-type documents
 * to their own viewers. onCreate reads the extras first. If the type, given or guessed from the
 * file name, is pdf, word, powerpoint or excel, it starts the matching activity and finishes
 * without inflating its own layout. Otherwise loadMedia sends the "video" type to loadVideo and
 * every other type to loadImage, and showError replaces both views with a message on failure.
 */
package com.telnelor.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.material.appbar.MaterialToolbar;
import com.telnelor.R;
import com.telnelor.utils.FileTypeUtils;
import com.telnelor.utils.ImageLoader;

public class MediaViewerActivity extends AppCompatActivity {

    private MaterialToolbar toolbar;
    private ImageView imageView;
    private VideoView videoView;
    private ProgressBar progressBar;
    private TextView tvError;

    /**
     * Read from extras in onCreate; mediaType may be replaced by the guess from the file
     * extension.
     */
    private String mediaUrl;
    private String mediaType;
    private String fileName;
    private String senderName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get intent data
        mediaUrl = getIntent().getStringExtra("media_url");
        mediaType = getIntent().getStringExtra("media_type");
        fileName = getIntent().getStringExtra("file_name");
        senderName = getIntent().getStringExtra("sender_name");

        // Check if this should go to a specialized viewer
        if (shouldRouteToSpecializedViewer()) {
            // Routing happens before setContentView, so in this case the views are never looked up
            // and stay null; that is why onPause and onDestroy null-check videoView.
            routeToSpecializedViewer();
            return;
        }

        setContentView(R.layout.activity_media_viewer);

        initViews();
        setupToolbar();
        loadMedia();
    }

    /**
     * Check if media should be routed to a specialized viewer
     */
    private boolean shouldRouteToSpecializedViewer() {
        // Determine media type from file extension if not provided
        if (mediaType == null && fileName != null) {
            // An explicit media_type extra always wins; the guess is used only when it is absent
            // and a file name exists.
            mediaType = FileTypeUtils.getFileTypeFromExtension(fileName);
        }

        // Route PDF and document files to specialized viewers
        return "pdf".equals(mediaType) ||
               "word".equals(mediaType) ||
               "powerpoint".equals(mediaType) ||
               "excel".equals(mediaType);
    }

    /**
     * Route to the appropriate specialized viewer
     */
    private void routeToSpecializedViewer() {
        Intent intent = null;

        if ("pdf".equals(mediaType)) {
            intent = new Intent(this, PDFViewerActivity.class);
            // PDFViewerActivity reads exactly these two keys, fileName and filePath, and needs
            // both, treating filePath as a full http URL or a path appended to its base address.
            intent.putExtra("fileName", fileName);
            intent.putExtra("filePath", mediaUrl);
        } else if ("word".equals(mediaType) || "powerpoint".equals(mediaType) || "excel".equals(mediaType)) {
            intent = new Intent(this, DocumentViewerActivity.class);
            intent.putExtra("document_url", mediaUrl);
            intent.putExtra("document_type", mediaType);
            intent.putExtra("file_name", fileName);
        }

        if (intent != null) {
            startActivity(intent);
        }
        // Runs in both branches so that pressing back in the viewer does not return to this empty
        // activity.
        finish();
    }

    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        imageView = findViewById(R.id.image_view);
        videoView = findViewById(R.id.video_view);
        progressBar = findViewById(R.id.progress_bar);
        tvError = findViewById(R.id.tv_error);
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(senderName != null ? senderName : "Media");
        }
    }

    private void loadMedia() {
        // Null or empty URLs show the error before the progress bar is ever shown.
        if (mediaUrl == null || mediaUrl.isEmpty()) {
            showError("Media URL is empty");
            return;
        }

        progressBar.setVisibility(View.VISIBLE);

        // Any type other than video, including null, takes the image path.
        if ("video".equals(mediaType)) {
            loadVideo();
        } else {
            loadImage();
        }
    }

    private void loadImage() {
        imageView.setVisibility(View.VISIBLE);
        videoView.setVisibility(View.GONE);

        // Only images go through buildImageUrl; the video path parses mediaUrl as-is.
        String fullUrl = ImageLoader.buildImageUrl(mediaUrl);

        // Debug: Show the URL being loaded
        Log.d("MediaViewer", "Loading image from URL: " + fullUrl);

        // Gallery photos need an authenticated load
        if (fullUrl.contains("/api/photo_gallery.php")) {
            ImageLoader.loadAuthenticatedPhoto(this, fullUrl, imageView);
        } else {
            // Load regular images directly with Glide
            Glide.with(this)
                    .load(fullUrl)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .error(R.drawable.ic_media_error)
                    .into(imageView);
        }

        // Both loads above are asynchronous, so the bar is hidden once the request is issued, not
        // when the image appears.
        progressBar.setVisibility(View.GONE);
    }

    private void loadVideo() {
        imageView.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);

        try {
            // Uri.parse does not validate the string, so a bad address shows up later through the
            // error listener rather than in the catch below.
            Uri videoUri = Uri.parse(mediaUrl);
            videoView.setVideoURI(videoUri);

            // Start looping playback once prepared
            videoView.setOnPreparedListener(mp -> {
                // The spinner stays until the player is prepared, then playback starts and loops.
                progressBar.setVisibility(View.GONE);
                videoView.start();
                mp.setLooping(true);
            });

            // Returning true marks the error as handled, so VideoView does not show its own error
            // dialog.
            videoView.setOnErrorListener((mp, what, extra) -> {
                showError("Failed to load video");
                return true;
            });

            // Add click listener for play/pause
            videoView.setOnClickListener(v -> {
                // Tapping the video toggles between pause and play.
                if (videoView.isPlaying()) {
                    videoView.pause();
                } else {
                    videoView.start();
                }
            });

        } catch (Exception e) {
            showError("Error loading video: " + e.getMessage());
        }
    }

    private void showError(String message) {
        progressBar.setVisibility(View.GONE);
        imageView.setVisibility(View.GONE);
        videoView.setVisibility(View.GONE);
        tvError.setVisibility(View.VISIBLE);
        tvError.setText(message);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow behaves like the back button.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback pauses when the screen is left and does not restart by itself; the user taps to
        // resume.
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (videoView != null) {
            // Releases the player when the activity is destroyed.
            videoView.stopPlayback();
        }
    }
}
