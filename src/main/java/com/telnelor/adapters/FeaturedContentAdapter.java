/*
 * Shows a list of rated content items; each row has a title, a description, a "Posted by" meta
 * line and a media area that bind fills according to the item's content type. Images go through
 * ImageLoader, GIFs through Glide, and videos appear as a thumbnail with a play button. Tapping a
 * GIF or a video thumbnail opens UnifiedVideoPlayerActivity with the URL, a title and the message
 * id as extras. bind first hides every media view and shows the spinner, and each loader then
 * reveals only the views it needs, so the loaders depend on that reset having run. The holder also
 * has helpers that fill a WebView or VideoView inline.
 */
package com.telnelor.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.telnelor.R;
import com.telnelor.activities.UnifiedVideoPlayerActivity;
import com.telnelor.models.RatedContent;
import com.telnelor.utils.ImageLoader;
import com.telnelor.utils.PlatformDetector;

import java.util.List;

public class FeaturedContentAdapter extends RecyclerView.Adapter<FeaturedContentAdapter.ViewHolder> {
    
    /**
     * Used for inflation, Glide, ImageLoader, toasts and starting activities; the inner ViewHolder
     * reads it directly.
     */
    private Context context;
    private List<RatedContent> contentList;
    
    public FeaturedContentAdapter(Context context, List<RatedContent> contentList) {
        this.context = context;
        this.contentList = contentList;
    }
    
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_featured_content, parent, false);
        return new ViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        RatedContent content = contentList.get(position);
        holder.bind(content);
    }
    
    @Override
    public int getItemCount() {
        return contentList.size();
    }
    
    /**
     * Non-static, so its methods can reach the adapter's context field.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        VideoView videoView;
        ImageView playButton;
        WebView webView;
        View videoContainer;
        TextView contentTitle;
        TextView contentDescription;
        TextView contentMeta;
        CircularProgressIndicator loadingIndicator;
        
        ViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imageView);
            videoView = itemView.findViewById(R.id.videoView);
            playButton = itemView.findViewById(R.id.playButton);
            webView = itemView.findViewById(R.id.webView);
            videoContainer = itemView.findViewById(R.id.videoContainer);
            contentTitle = itemView.findViewById(R.id.contentTitle);
            contentDescription = itemView.findViewById(R.id.contentDescription);
            contentMeta = itemView.findViewById(R.id.contentMeta);
            loadingIndicator = itemView.findViewById(R.id.loadingIndicator);
        }
        
        /**
         * Text fields are set first. The media area is then reset and handed to exactly one loader
         * chosen by content type.
         */
        void bind(RatedContent content) {
            // Set basic info
            contentTitle.setText(content.getFileName());
            contentDescription.setText(content.getMessageText());
            // With sender "user42", the meta line reads "Posted by user42 • " followed by the
            // breakdown text; a null value is printed as "null" by string concatenation.
            contentMeta.setText("Posted by " + content.getSenderName() + " • " + content.getRatingsBreakdown());
            
            // Clear previous state
            Glide.with(context).clear(imageView);
            // The preceding Glide clear cancels any pending Glide request for this recycled
            // ImageView, so an image from the previously bound item cannot land after the new one
            // is set. Nulling the drawable blanks the view until the new load arrives.
            imageView.setImageDrawable(null);
            imageView.setVisibility(View.GONE);
            videoContainer.setVisibility(View.GONE);
            webView.setVisibility(View.GONE);
            playButton.setVisibility(View.GONE);
            loadingIndicator.setVisibility(View.VISIBLE);
            
            // Log content for debugging
            android.util.Log.d("FeaturedContent", "Binding content: type=" + content.getContentType() + 
                ", url=" + content.getContentUrl());
            
            // Check content type and handle appropriately
            String contentType = content.getContentType();
            String url = content.getContentUrl();
            
            // The literal comes first in each equals check, so a null type matches nothing and
            // ends in the final else as an image. For type "video", a URL ending in ".gif" or
            // hosted on giphy.com or tenor.com loads as a GIF, so ".../clip.gif" goes to loadGif
            // and ".../clip.mp4" goes to loadVideoThumbnail.
            if ("image".equals(contentType)) {
                // Direct image
                loadImage(content);
            } else if ("gif".equals(contentType)) {
                // GIF content
                loadGif(content);
            } else if ("video".equals(contentType)) {
                // Video content - try to determine the best way to display it
                if (url != null && (url.endsWith(".gif") || url.contains("giphy.com") || url.contains("tenor.com"))) {
                    // GIF can be treated as an animated image
                    loadGif(content);
                } else {
                    // Regular video - show thumbnail instead of trying to embed
                    loadVideoThumbnail(content);
                }
            } else {
                // For any unknown content type, try loading as image
                loadImage(content);
            }
        }
        
        /**
         * Shows only the image view and hides the spinner; the WebView stays hidden because bind
         * already hid it.
         */
        private void loadImage(RatedContent content) {
            imageView.setVisibility(View.VISIBLE);
            videoContainer.setVisibility(View.GONE);
            playButton.setVisibility(View.GONE);
            loadingIndicator.setVisibility(View.GONE);
            
            // Load image
            String imageUrl = content.getContentUrl();
            android.util.Log.d("FeaturedContent", "Loading image: " + imageUrl);
            
            // Check if this is from the photo gallery (needs authentication)
            if (imageUrl != null && imageUrl.contains("/api/photo_gallery.php")) {
                // Photo gallery URLs go through the authenticated loader. The match is by
                // substring, so any URL containing that path takes this branch.
                ImageLoader.loadAuthenticatedPhoto(context, imageUrl, imageView);
            } else {
                // Regular image loading
                ImageLoader.loadImage(context, imageUrl, imageView);
            }
            
            // Log image clicks
            String finalImageUrl = imageUrl;
            // Tapping an image only logs the URL and opens no viewer, unlike GIFs and videos.
            imageView.setOnClickListener(v -> android.util.Log.d("FeaturedContent", "Image clicked: " + finalImageUrl));
        }
        
        private void loadGif(RatedContent content) {
            imageView.setVisibility(View.VISIBLE);
            videoContainer.setVisibility(View.GONE);
            playButton.setVisibility(View.GONE);
            loadingIndicator.setVisibility(View.GONE);
            
            // Load GIF
            String gifUrl = content.getContentUrl();
            android.util.Log.d("FeaturedContent", "Loading GIF: " + gifUrl);
            
            // asGif decodes the file as an animation. skipMemoryCache(true) keeps its frames out
            // of Glide's memory cache, so a rebind fetches again from the disk cache or the
            // network. fitCenter scales the GIF to fit without cropping.
            Glide.with(context)
                .asGif()
                .load(gifUrl)
                .skipMemoryCache(true)
                .fitCenter()
                .into(imageView);
            
            // Add click listener to open full screen
            String finalGifUrl = gifUrl;
            imageView.setOnClickListener(v -> {
                try {
                    // The extra keys must match what the player reads. The title falls back to
                    // "GIF", and the message id is sent as a string, so 57 becomes "57". If
                    // startActivity fails, the error is only logged.
                    Intent intent = new Intent(context, UnifiedVideoPlayerActivity.class);
                    intent.putExtra("video_url", finalGifUrl);
                    intent.putExtra("video_title", content.getFileName() != null ? content.getFileName() : "GIF");
                    intent.putExtra("message_id", String.valueOf(content.getMessageId()));
                    context.startActivity(intent);
                } catch (Exception e) {
                    android.util.Log.e("FeaturedContent", "Error opening GIF: " + e.getMessage());
                }
            });
        }
        
        /**
         * Embeds a YouTube player inline. The WebView is shown and the spinner hidden before the
         * id is checked, so when extractVideoId returns null the view stays visible but empty.
         */
        private void loadYouTubeVideo(String url) {
            webView.setVisibility(View.VISIBLE);
            loadingIndicator.setVisibility(View.GONE);
            
            String videoId = PlatformDetector.extractVideoId(url, PlatformDetector.Platform.YOUTUBE);
            if (videoId != null) {
                String embedUrl = "https://www.youtube.com/embed/" + videoId + "?autoplay=0&rel=0&showinfo=0";
                
                String html = generateVideoHtml(embedUrl);
                
                WebSettings webSettings = webView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                
                // A plain WebViewClient keeps navigations inside this WebView instead of handing
                // them to an external browser.
                webView.setWebViewClient(new WebViewClient());
                // The YouTube base URL gives the generated page that origin, whereas
                // loadVideoInWebView passes a null base.
                webView.loadDataWithBaseURL("https://www.youtube.com", html, "text/html", "UTF-8", null);
            }
        }
        
        /**
         * Same WebView setup as the YouTube path, but it puts the given URL straight into the
         * iframe and loads the page with no base URL.
         */
        private void loadVideoInWebView(String videoUrl) {
            webView.setVisibility(View.VISIBLE);
            loadingIndicator.setVisibility(View.GONE);
            
            // Generate HTML with embedded iframe
            String html = generateVideoHtml(videoUrl);
            
            // Configure WebView
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            
            // Set WebViewClient to prevent opening in external browser
            webView.setWebViewClient(new WebViewClient());
            
            // Load the HTML
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        }
        
        /**
         * Plays a URL in the inline VideoView. The play button is shown while the video prepares;
         * after that, taps on the video toggle between pause and play.
         */
        private void loadLocalVideo(String videoUrl) {
            videoContainer.setVisibility(View.VISIBLE);
            loadingIndicator.setVisibility(View.GONE);
            
            try {
                Uri videoUri = Uri.parse(videoUrl);
                videoView.setVideoURI(videoUri);
                
                // Show play button
                playButton.setVisibility(View.VISIBLE);
                
                // Once prepared, playback starts at once and loops, so the play button is hidden.
                videoView.setOnPreparedListener(mp -> {
                    playButton.setVisibility(View.GONE);
                    videoView.start();
                    mp.setLooping(true);
                });
                
                // Returning true marks the error as handled, so VideoView shows no error dialog of
                // its own; the play button is shown again instead.
                videoView.setOnErrorListener((mp, what, extra) -> {
                    playButton.setVisibility(View.VISIBLE);
                    return true;
                });
                
                playButton.setOnClickListener(v -> {
                    videoView.start();
                    playButton.setVisibility(View.GONE);
                });
                
                videoView.setOnClickListener(v -> {
                    if (videoView.isPlaying()) {
                        videoView.pause();
                        playButton.setVisibility(View.VISIBLE);
                    } else {
                        videoView.start();
                        playButton.setVisibility(View.GONE);
                    }
                });
                
            } catch (Exception e) {
                // A failure to parse or set the URI is only printed; the container stays visible
                // as already set.
                e.printStackTrace();
            }
        }
        
        /**
         * Shows the thumbnail, the video container and the play button together, with the spinner
         * hidden. A tap on any of the three opens the full-screen player instead of playing
         * inline.
         */
        private void loadVideoThumbnail(RatedContent content) {
            // Show the thumbnail with a play button
            imageView.setVisibility(View.VISIBLE);
            videoContainer.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.VISIBLE);
            loadingIndicator.setVisibility(View.GONE);
            
            // With no thumbnail URL, the ic_play_circle placeholder is shown, so a recycled view
            // never keeps a previous image.
            String thumbnailUrl = content.getThumbnailUrl();
            String videoUrl = content.getContentUrl();
            
            // Load thumbnail
            if (thumbnailUrl != null && !thumbnailUrl.isEmpty()) {
                ImageLoader.loadImage(context, thumbnailUrl, imageView);
            } else {
                // Use a placeholder icon if no thumbnail
                imageView.setImageResource(R.drawable.ic_play_circle);
            }
            
            // All click handlers open full screen player - NO inline video
            View.OnClickListener openVideoListener = v -> {
                try {
                    // The URL is checked at tap time; if it is null or empty, a toast is shown and
                    // no activity is started.
                    if (videoUrl == null || videoUrl.isEmpty()) {
                        android.widget.Toast.makeText(context, "Video URL not available", 
                            android.widget.Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Intent intent = new Intent(context, UnifiedVideoPlayerActivity.class);
                    intent.putExtra("video_url", videoUrl);
                    intent.putExtra("video_title", content.getFileName() != null ? content.getFileName() : "Video");
                    intent.putExtra("message_id", String.valueOf(content.getMessageId()));
                    context.startActivity(intent);
                } catch (Exception e) {
                    android.util.Log.e("FeaturedContent", "Error opening video: " + e.getMessage(), e);
                    android.widget.Toast.makeText(context, 
                        "Could not open video: " + e.getMessage(), 
                        android.widget.Toast.LENGTH_SHORT).show();
                }
            };
            
            // Set click listeners on all views
            imageView.setOnClickListener(openVideoListener);
            // The same listener instance is attached to all three views, so every tap target sends
            // the same extras.
            playButton.setOnClickListener(openVideoListener);
            videoContainer.setOnClickListener(openVideoListener);
        }
        
        /**
         * Wraps a URL in a page with a black background and one borderless iframe that is 100%
         * wide and 100vh tall; the URL goes into the single-quoted src attribute.
         */
        private String generateVideoHtml(String videoUrl) {
            return "<!DOCTYPE html>" +
                   "<html><head>" +
                   "<meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
                   "<style>" +
                   "body { margin: 0; padding: 0; background: #000; }" +
                   "iframe { width: 100%; height: 100vh; border: none; }" +
                   "</style>" +
                   "</head><body>" +
                   "<iframe src='" + videoUrl + "' " +
                   "frameborder='0' " +
                   "allow='accelerometer; autoplay; clipboard-write; encrypted-media; gyroscope; picture-in-picture' " +
                   "allowfullscreen></iframe>" +
                   "</body></html>";
        }
    }
}
