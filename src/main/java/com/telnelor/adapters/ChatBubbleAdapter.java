/*
 * Displays a list of BoardMessage objects as chat rows in a RecyclerView, showing each as a sent
 * or received bubble according to isOwnMessage. For each message, bind chooses one body type: an
 * animated GIF loaded with Glide, a recognised video link, or plain text. A video link gets a
 * thumbnail, a source label, a tap-to-play action and three rating buttons that call ApiService.
 * Thumbnails, link previews and rating totals arrive asynchronously, so each reused view is tagged
 * with the URL it was last bound to, and callbacks for any other URL are dropped. updateMessages
 * swaps in the list, starts a delivery-status load through MessageDeliveryManager, and rebinds
 * when statuses arrive so sent bubbles can read the cached status icon.
 */
package com.telnelor.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.telnelor.R;
import com.telnelor.activities.UnifiedVideoPlayerActivity;
import com.telnelor.models.BoardMessage;
import com.telnelor.models.Message;
import com.telnelor.models.VideoRating;
import com.telnelor.models.VideoRatingResponse;
import com.telnelor.models.VideoRatingStats;
import com.telnelor.models.VideoRatingStatsResponse;
import com.telnelor.network.ApiClient;
import com.telnelor.network.ApiService;
import com.telnelor.utils.DeliveryStatusHelper;
import com.telnelor.utils.ImageLoader;
import com.telnelor.utils.MessageDeliveryManager;
import com.telnelor.utils.UrlPreviewGenerator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Uses a single row layout holding both the sent and received halves, so recycling never changes a
 * row's type. bind must reset every visibility it relies on, because each row can show a different
 * message next time.
 */
public class ChatBubbleAdapter extends RecyclerView.Adapter<ChatBubbleAdapter.MessageViewHolder> {

    /**
     * Used for Glide requests, Toasts, starting the player activity and reading the screen
     * density. When it is an Activity, the preview callback checks isDestroyed before touching
     * views.
     */
    private Context context;
    /**
     * Held by reference, not copied. getMessages returns this same list and the row click listener
     * passes it on, so caller edits appear only after a notify call.
     */
    private List<BoardMessage> messages;
    /**
     * Formats times as 24-hour hours and minutes in the device locale. It is built once and used
     * only from bind.
     */
    private SimpleDateFormat timeFormat;
    /**
     * Source of the per-message delivery status that bind reads for sent bubbles via
     * getCachedStatus.
     */
    private MessageDeliveryManager deliveryManager;
    private ApiService apiService;
    /**
     * Maps each thumbnail view to the last video URL loaded into it, so a late preview callback
     * can tell whether the view has since been rebound. Weak keys let entries disappear when a
     * view is garbage collected, without explicit removal.
     */
    private final Map<ImageView, String> thumbnailUrls = new WeakHashMap<>();

    /**
     * Fired from the whole-row listeners set in bind. The position is read with getAdapterPosition
     * at click time, so it can be RecyclerView.NO_POSITION (-1) while a row is being removed.
     */
    public interface OnMessageClickListener {
        void onMessageClick(BoardMessage message, int position, List<BoardMessage> messages);
        void onMessageLongClick(BoardMessage message, int position);
    }

    /**
     * Null until set. The row listeners read it at click time, so a listener set after rows are
     * bound still receives their clicks.
     */
    private OnMessageClickListener clickListener;

    /**
     * Creates the time format, delivery manager and API service once. Only updateMessages starts a
     * delivery-status load; a list given here relies on whatever the manager already has cached.
     */
    public ChatBubbleAdapter(Context context, List<BoardMessage> messages) {
        this.context = context;
        this.messages = messages;
        this.timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        this.deliveryManager = new MessageDeliveryManager(context);
        this.apiService = ApiClient.getInstance(context).getApiService();
    }

    public void setOnMessageClickListener(OnMessageClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses item_chat_bubble regardless of viewType; bind picks the visible half per
        // message.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_bubble, parent, false);
        return new MessageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        // The position indexes the current list field, which updateMessages may have replaced
        // since the last layout.
        BoardMessage message = messages.get(position);
        holder.bind(message);
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * Replaces the list reference, starts the asynchronous status load, then rebinds all rows with
     * notifyDataSetChanged. When statuses arrive, the callback triggers a second full rebind so
     * the icons can update.
     */
    public void updateMessages(List<BoardMessage> newMessages) {
        this.messages = newMessages;
        loadDeliveryStatus();
        notifyDataSetChanged();
    }

    public List<BoardMessage> getMessages() {
        return messages;
    }

    // Video URL helper methods
    private boolean isVideoUrl(String message) {
        if (message == null) return false;
        String lowerMessage = message.toLowerCase();
        return lowerMessage.contains("facebook.com/") ||
                lowerMessage.contains("fb.watch/") ||
                lowerMessage.contains("youtube.com/") ||
                lowerMessage.contains("youtu.be/") ||
                lowerMessage.contains("instagram.com/") ||
                lowerMessage.contains("tiktok.com/") ||
                lowerMessage.contains("vimeo.com/") ||
                lowerMessage.contains("dailymotion.com/");
    }

    /**
     * Splits on runs of whitespace and returns the first token that passes isVideoUrl. For "see
     * youtu.be/a or vimeo.com/1" the result is "youtu.be/a". Punctuation attached to the token
     * stays in the result. Null means no link, and bind then shows the text body.
     */
    private String extractVideoUrl(String message) {
        String[] words = message.split("\\s+");
        for (String word : words) {
            if (isVideoUrl(word)) {
                Log.d("VideoDetection", "Found video URL: " + word);
                return word;
            }
        }
        Log.d("VideoDetection", "No video URL found in: " + message);
        return null;
    }

    /**
     * Chooses the label shown beside the thumbnail. Checks run in order, so the first matching
     * host wins, and "Video" is the fallback for anything else.
     */
    private String getVideoSource(String url) {
        if (url.contains("facebook.com") || url.contains("fb.watch")) {
            return "Facebook";
        } else if (url.contains("youtube.com") || url.contains("youtu.be")) {
            return "YouTube";
        } else if (url.contains("instagram.com")) {
            return "Instagram";
        } else if (url.contains("tiktok.com")) {
            return "TikTok";
        } else if (url.contains("vimeo.com")) {
            return "Vimeo";
        } else if (url.contains("dailymotion.com")) {
            return "Dailymotion";
        }
        return "Video";
    }

    /**
     * Uses one of three routes. YouTube and Vimeo links whose ID can be extracted map directly to
     * a thumbnail image URL loaded by Glide. Every other link, and those two when no ID is found,
     * shows a coloured placeholder at once and asks UrlPreviewGenerator for an image to replace
     * it.
     */
    private void loadVideoThumbnail(String videoUrl, ImageView thumbnail) {
        // Set scale type first
        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Must be recorded before any asynchronous work starts. A later rebind of the same view
        // then overwrites it, and the pending preview callback sees the mismatch.
        thumbnailUrls.put(thumbnail, videoUrl);
        
        // For YouTube videos, we can generate direct thumbnail URLs
        if (videoUrl.contains("youtube.com") || videoUrl.contains("youtu.be")) {
            // A null ID, for example from a youtube.com link that is not in watch, youtu.be or
            // shorts form, is logged and falls through to the generic placeholder route below.
            String videoId = extractYouTubeVideoId(videoUrl);
            if (videoId != null) {
                String thumbnailUrl = "https://img.youtube.com/vi/" + videoId + "/hqdefault.jpg";
                Log.d("VideoThumbnail", "Loading YouTube thumbnail: " + thumbnailUrl);
                
                // Glide's into cancels any earlier request on the same view, so a recycled
                // thumbnail cannot later receive the previous message's image.
                Glide.with(context)
                    .load(thumbnailUrl)
                    .placeholder(createPlaceholder(0xFFFF0000, "\u25b6\ufe0f")) // YouTube red
                    .error(createPlaceholder(0xFFFF0000, "\u25b6\ufe0f"))
                    .centerCrop()
                    .into(thumbnail);
                return;
            } else {
                Log.e("VideoThumbnail", "Failed to extract YouTube ID from: " + videoUrl);
            }
        // For Vimeo videos, use vumbnail service
        } else if (videoUrl.contains("vimeo.com")) {
            // Without an ID this also falls through to the placeholder route and gets the grey
            // default colour.
            String videoId = extractVimeoVideoId(videoUrl);
            if (videoId != null) {
                String thumbnailUrl = "https://vumbnail.com/" + videoId + ".jpg";
                
                Glide.with(context)
                    .load(thumbnailUrl)
                    .placeholder(createPlaceholder(0xFF1AB7EA, "\ud83c\udfac")) // Vimeo blue
                    .error(createPlaceholder(0xFF1AB7EA, "\ud83c\udfac"))
                    .centerCrop()
                    .into(thumbnail);
                return;
            }
        }
        
            // For other platforms, use UrlPreviewGenerator
        int placeholderColor;
        // The colour and emoji are chosen by host. YouTube or Vimeo links reach this point only
        // when no ID was found, so they take the default branch.
        String placeholderEmoji;
        
        if (videoUrl.contains("facebook.com") || videoUrl.contains("fb.watch")) {
            placeholderColor = 0xFF1877F2; // Facebook blue
            placeholderEmoji = "\ud83d\udcf1";
        } else if (videoUrl.contains("instagram.com")) {
            placeholderColor = 0xFFE4405F; // Instagram pink
            placeholderEmoji = "\ud83d\udcf8";
        } else if (videoUrl.contains("tiktok.com")) {
            placeholderColor = 0xFF000000; // TikTok black
            placeholderEmoji = "\ud83c\udfb5";
        } else {
            placeholderColor = 0xFF6B7280; // Default grey
            placeholderEmoji = "\ud83c\udfac";
        }
        
        // Set synchronously, after cancelling any Glide load still pending from an earlier bind, so
        // a recycled view never shows the previous message's thumbnail while the preview request
        // is pending.
        Glide.with(context).clear(thumbnail);
        // Shown right away, so the row has a sized, coloured box during the preview lookup, which
        // may never succeed.
        thumbnail.setImageDrawable(createPlaceholder(placeholderColor, placeholderEmoji));
        
        // The branches assign placeholderColor and placeholderEmoji more than once, so they are
        // not effectively final. The anonymous callback needs these final copies to capture them.
        final int finalPlaceholderColor = placeholderColor;
        final String finalPlaceholderEmoji = placeholderEmoji;
        
        // The preview's image is applied only if both checks below pass. Otherwise the synchronous
        // placeholder stays.
        UrlPreviewGenerator.generatePreview(videoUrl, new UrlPreviewGenerator.PreviewCallback() {
            @Override
            public void onPreviewGenerated(UrlPreviewGenerator.UrlPreview preview) {
                // The view may have been rebound to another video since this request started.
                if (!videoUrl.equals(thumbnailUrls.get(thumbnail))) {
                    // For example, if this view was rebound from URL A to URL B, the map now holds
                    // B, and A's result returns here.
                    return;
                }
                // A preview that arrives after its screen is destroyed is dropped.
                if (context instanceof android.app.Activity && ((android.app.Activity) context).isDestroyed()) {
                    return;
                }
                // A null or empty image URL leaves the placeholder in place. A non-empty one goes
                // through Glide, with the same placeholder used while loading and on error.
                if (preview.imageUrl != null && !preview.imageUrl.isEmpty()) {
                    Log.d("VideoThumbnail", "Loading thumbnail from preview: " + preview.imageUrl);
                    
                    Glide.with(context)
                        .load(preview.imageUrl)
                        .placeholder(createPlaceholder(finalPlaceholderColor, finalPlaceholderEmoji))
                        .error(createPlaceholder(finalPlaceholderColor, finalPlaceholderEmoji))
                        .centerCrop()
                        .into(thumbnail);
                } else {
                    Log.w("VideoThumbnail", "No thumbnail URL found in preview");
                }
            }
            
            @Override
            public void onPreviewFailed(String error) {
                Log.e("VideoThumbnail", "Failed to generate preview: " + error);
                // Keep the placeholder on error
            }
        });
    }
    
    private String extractYouTubeVideoId(String url) {
        if (url.contains("youtube.com/watch?v=")) {
            String[] parts = url.split("v=");
            if (parts.length > 1) {
                String videoId = parts[1].split("&")[0]; // Remove any additional parameters
                return videoId;
            }
        } else if (url.contains("youtu.be/")) {
            String[] parts = url.split("youtu.be/");
            if (parts.length > 1) {
                String videoId = parts[1].split("\\?")[0]; // Remove query parameters
                return videoId;
            }
        } else if (url.contains("youtube.com/shorts/")) {
            String[] parts = url.split("youtube.com/shorts/");
            if (parts.length > 1) {
                String videoId = parts[1].split("\\?")[0]; // Remove query parameters
                return videoId;
            }
        }
        return null;
    }
    
    private String extractVimeoVideoId(String url) {
        if (url.contains("vimeo.com/")) {
            String[] parts = url.split("vimeo.com/");
            if (parts.length > 1) {
                String videoId = parts[1].split("\\?")[0]; // Remove query parameters
                return videoId.split("/")[0]; // Get first part before any additional paths
            }
        }
        return null;
    }

    /**
     * Returns a rounded rectangle filled with the given colour. The corner radius is 8
     * density-independent pixels converted using the display density; on a density-2.0 screen that
     * is 16 px.
     */
    private Drawable createPlaceholder(int color, String emoji) {
        // Create a simple placeholder drawable
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(8 * context.getResources().getDisplayMetrics().density);
        return drawable;
    }

    /**
     * Sets up one video row: thumbnail, source label, tap-to-play, rating buttons, then a fetch of
     * the current totals. It runs on every bind, so each call replaces the listeners left on a
     * recycled row.
     */
    private void setupVideoPreview(String videoUrl, ImageView thumbnail, TextView videoSource, 
                                  MaterialButton ratingFunny, MaterialButton ratingVeryFunny, MaterialButton ratingHilarious,
                                  TextView ratingCount, TextView hilariousIndicator, BoardMessage message) {
        // Load thumbnail
        loadVideoThumbnail(videoUrl, thumbnail);
        
        // Set video source
        videoSource.setText(getVideoSource(videoUrl));
        
        // Click thumbnail to open video
        thumbnail.setOnClickListener(v -> {
            openVideoInBrowser(videoUrl);
        });
        
        // Setup rating buttons
        setupRatingButtons(ratingFunny, ratingVeryFunny, ratingHilarious, ratingCount, hilariousIndicator, message, videoUrl);
        
        // Load existing ratings
        loadVideoRatings(videoUrl, ratingCount, hilariousIndicator);
    }
    
    /**
     * Each button sends one fixed rating key ("funny", "very_funny" or "hilarious") for the bound
     * URL, using the count and indicator views from this bind.
     */
    private void setupRatingButtons(MaterialButton ratingFunny, MaterialButton ratingVeryFunny, MaterialButton ratingHilarious,
                                   TextView ratingCount, TextView hilariousIndicator, BoardMessage message, String videoUrl) {
        // Funny rating
        ratingFunny.setOnClickListener(v -> {
            submitRating(videoUrl, "funny", ratingCount, hilariousIndicator);
        });
        
        // Very Funny rating
        ratingVeryFunny.setOnClickListener(v -> {
            submitRating(videoUrl, "very_funny", ratingCount, hilariousIndicator);
        });
        
        // Hilarious rating
        ratingHilarious.setOnClickListener(v -> {
            submitRating(videoUrl, "hilarious", ratingCount, hilariousIndicator);
        });
    }
    
    /**
     * Opens UnifiedVideoPlayerActivity with the URL and a fixed title as extras, rather than an
     * external browser. If startActivity throws, the exception is caught and shown as a short
     * Toast instead of crashing.
     */
    private void openVideoInBrowser(String videoUrl) {
        try {
            // Launch in-app video player
            Intent intent = new Intent(context, UnifiedVideoPlayerActivity.class);
            
            intent.putExtra("video_url", videoUrl);
            intent.putExtra("video_title", "Video");
            
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, "Could not open video", Toast.LENGTH_SHORT).show();
        }
    }
    
    private void submitRating(String videoUrl, String rating, TextView ratingCount, TextView hilariousIndicator) {
        
        // The rated item is identified only by its URL, so GIF and video ratings share the same
        // ApiService endpoint.
        VideoRating videoRating = new VideoRating(videoUrl, "anonymous", rating, "");
        Call<VideoRatingResponse> call = apiService.submitVideoRating(videoRating);
        
        call.enqueue(new Callback<VideoRatingResponse>() {
            @Override
            public void onResponse(Call<VideoRatingResponse> call, Response<VideoRatingResponse> response) {
                // A success requires both a 2xx status and a body. On success the toast turns
                // underscores into spaces, so "very_funny" becomes "Rated as very funny!", and the
                // server's total is shown as "(n)".
                if (response.isSuccessful() && response.body() != null) {
                    VideoRatingResponse ratingResponse = response.body();
                    
                    // Show success message
                    String message = "Rated as " + rating.replace("_", " ") + "!";
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    
                    // Update rating count
                    ratingCount.setText("(" + ratingResponse.getTotalRatings() + ")");
                    
                    // Update hilarious indicator
                    if (ratingResponse.isHilarious()) {
                        hilariousIndicator.setVisibility(View.VISIBLE);
                    } else {
                        hilariousIndicator.setVisibility(View.GONE);
                    }
                    
                } else {
                    Toast.makeText(context, "Failed to submit rating", Toast.LENGTH_SHORT).show();
                }
            }
            
            @Override
            public void onFailure(Call<VideoRatingResponse> call, Throwable t) {
                Toast.makeText(context, "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    /**
     * Tags the count view with the URL before sending the request. Both callbacks compare the tag
     * and return early when the view has been bound to another URL, so a stale total cannot
     * overwrite a recycled row. A non-success response or a failure resets the row to "(0)" and
     * hides the indicator.
     */
    private void loadVideoRatings(String videoUrl, TextView ratingCount, TextView hilariousIndicator) {
        ratingCount.setTag(videoUrl);
        Call<VideoRatingStatsResponse> call = apiService.getVideoRatings(videoUrl);
        
        call.enqueue(new Callback<VideoRatingStatsResponse>() {
            @Override
            public void onResponse(Call<VideoRatingStatsResponse> call, Response<VideoRatingStatsResponse> response) {
                // Compares with equals against the tag, so another bind for the same URL still
                // accepts this response.
                if (!videoUrl.equals(ratingCount.getTag())) return;
                if (response.isSuccessful() && response.body() != null) {
                    VideoRatingStats stats = response.body().getStats();
                    
                    // Update rating count
                    ratingCount.setText("(" + stats.getTotalRatings() + ")");
                    
                    // Update hilarious indicator
                    if (stats.isHilarious()) {
                        hilariousIndicator.setVisibility(View.VISIBLE);
                    } else {
                        hilariousIndicator.setVisibility(View.GONE);
                    }
                    
                } else {
                    // Default values if the request did not succeed
                    ratingCount.setText("(0)");
                                hilariousIndicator.setVisibility(View.GONE);
            }
        }

            @Override
            public void onFailure(Call<VideoRatingStatsResponse> call, Throwable t) {
                if (!videoUrl.equals(ratingCount.getTag())) return;
                // Default values on error
                ratingCount.setText("(0)");
                hilariousIndicator.setVisibility(View.GONE);
            }
        });
    }
    
    /**
     * Connects the three GIF buttons to submitGifRating, using the GIF URL as the rated item, then
     * loads its totals. With a null or empty URL it returns before touching any listener or count.
     */
    private void setupGifRating(BoardMessage message, MaterialButton ratingFunny, MaterialButton ratingVeryFunny, 
                                MaterialButton ratingHilarious, TextView ratingCount, boolean isSent) {
        String gifUrl = message.getGifUrl();
        if (gifUrl == null || gifUrl.isEmpty()) return;
        
        // Setup rating buttons for GIF
        ratingFunny.setOnClickListener(v -> submitGifRating(gifUrl, "funny", ratingCount));
        ratingVeryFunny.setOnClickListener(v -> submitGifRating(gifUrl, "very_funny", ratingCount));
        ratingHilarious.setOnClickListener(v -> submitGifRating(gifUrl, "hilarious", ratingCount));
        
        // Load existing ratings
        loadGifRatings(gifUrl, ratingCount);
    }
    
    /**
     * Like submitRating, but it updates only the count, and only when that view exists. The count
     * view comes from findViewById, and the layout may not contain it.
     */
    private void submitGifRating(String gifUrl, String ratingType, TextView ratingCount) {
        VideoRating gifRating = new VideoRating(gifUrl, "anonymous", ratingType, "");
        Call<VideoRatingResponse> call = apiService.submitVideoRating(gifRating);
        
        call.enqueue(new Callback<VideoRatingResponse>() {
            @Override
            public void onResponse(Call<VideoRatingResponse> call, Response<VideoRatingResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    VideoRatingResponse ratingResponse = response.body();
                    Toast.makeText(context, "Rated as " + ratingType.replace("_", " ") + "!", Toast.LENGTH_SHORT).show();
                    
                    // Update rating count
                    if (ratingCount != null) {
                        ratingCount.setText("(" + ratingResponse.getTotalRatings() + ")");
                    }
                } else {
                    Toast.makeText(context, "Failed to submit rating", Toast.LENGTH_SHORT).show();
            }
        }

            @Override
            public void onFailure(Call<VideoRatingResponse> call, Throwable t) {
                Toast.makeText(context, "Network error", Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    /**
     * Uses the same tag guard as loadVideoRatings. When the count view is null, the request still
     * runs and its result is discarded.
     */
    private void loadGifRatings(String gifUrl, TextView ratingCount) {
        if (ratingCount != null) {
            ratingCount.setTag(gifUrl);
        }
        Call<VideoRatingStatsResponse> call = apiService.getVideoRatings(gifUrl);
        
        call.enqueue(new Callback<VideoRatingStatsResponse>() {
        @Override
            public void onResponse(Call<VideoRatingStatsResponse> call, Response<VideoRatingStatsResponse> response) {
                // With a null view there is no tag to compare, so the guard passes and the later
                // null checks skip the update.
                if (ratingCount != null && !gifUrl.equals(ratingCount.getTag())) return;
                if (response.isSuccessful() && response.body() != null) {
                    VideoRatingStats stats = response.body().getStats();
                    if (ratingCount != null) {
                        ratingCount.setText("(" + stats.getTotalRatings() + ")");
                    }
                } else {
                    if (ratingCount != null) {
                        ratingCount.setText("(0)");
                    }
                }
            }
            
            @Override
            public void onFailure(Call<VideoRatingStatsResponse> call, Throwable t) {
                if (ratingCount != null && !gifUrl.equals(ratingCount.getTag())) return;
                if (ratingCount != null) {
                    ratingCount.setText("(0)");
                }
            }
        });
    }
    
    private String getCurrentUserId() {
        return "current_user_123";
    }
    
    /**
     * Removes every non-digit from the shown text, parses the rest, and writes back "(count +
     * increment)". For example, "(12)" with increment 1 becomes "12", then 12, then "(13)". Text
     * with no digits becomes an empty string, parseInt throws, and the count counts from 0. A
     * digit run too long for an int also throws and falls back to 0.
     */
    private void updateRatingCount(TextView ratingCount, int increment) {
        String currentText = ratingCount.getText().toString();
        int currentCount = 0;
        try {
            currentCount = Integer.parseInt(currentText.replaceAll("[^0-9]", ""));
        } catch (NumberFormatException e) {
            currentCount = 0;
        }
        ratingCount.setText("(" + (currentCount + increment) + ")");
    }
    
    // Bubble resizing method
    private void resizeBubble(LinearLayout bubble, String message, boolean hasVideo, boolean hasGif) {
        // Media rows, and text longer than 50 characters, fill the row width; shorter or null text
        // wraps its content. For example, a 51-character text gets MATCH_PARENT and a 50-character
        // text gets WRAP_CONTENT. The existing params object is changed and passed back through
        // setLayoutParams so the view lays itself out again.
        ViewGroup.LayoutParams params = bubble.getLayoutParams();
        
        if (hasVideo || hasGif) {
            // Video and GIF messages get full width
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            bubble.setLayoutParams(params);
        } else {
            // Text messages get responsive width based on message length
            if (message != null && message.length() > 50) {
                // Reached only for non-media text longer than 50 characters.
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            bubble.setLayoutParams(params);
        } else {
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                bubble.setLayoutParams(params);
            }
        }
    }

    /**
     * Passes the manager bare Message objects that carry only each board message's ID. The map
     * handed to the callback is not read here; instead the full rebind makes bind look up each
     * status through getCachedStatus. On an empty or null list no request is made.
     */
    private void loadDeliveryStatus() {
        if (messages == null || messages.isEmpty()) return;
        
        List<Message> messageList = new ArrayList<>();
        for (BoardMessage boardMessage : messages) {
            Message message = new Message();
            message.setId(boardMessage.getId());
            messageList.add(message);
        }
        
        // Errors are swallowed, so the rows keep whatever status icon the cache already gave them.
        deliveryManager.loadDeliveryStatus(messageList, new MessageDeliveryManager.DeliveryStatusCallback() {
            @Override
            public void onDeliveryStatusLoaded(Map<Integer, DeliveryStatusHelper.DeliveryStatus> statusMap) {
                // Rebind so the cached delivery status is shown
                notifyDataSetChanged();
            }
            
            @Override
            public void onError(String error) {
                // Silently handle error
            }
        });
    }

    /**
     * Holds the views of both halves of the row. bind sets the visibility of both containers and
     * of every media section, so nothing carries over from the message the row showed before.
     */
    class MessageViewHolder extends RecyclerView.ViewHolder {
        /**
         * Exactly one of these two containers is visible after each bind, chosen by isOwnMessage.
         */
        private View containerSent;
        private View containerReceived;
        
        // Sent message views
        private TextView textMessageSent;
        private TextView textTimeSent;
        private ImageView imageDeliveryStatusSent;
        private ImageView imageGifSent;
        
        // Received message views
        private TextView textMessageReceived;
        private TextView textSenderReceived;
        private TextView textTimeReceived;
        private ImageView imageAvatarReceived;
        private ImageView imageGifReceived;
        
        // Video preview views
        private LinearLayout videoPreviewContainerSent;
        /**
         * For each side, the video container, the GIF image and the text view are toggled
         * together, so only one body is visible at a time.
         */
        private LinearLayout videoPreviewContainerReceived;
        private LinearLayout chatBubbleSent;
        private LinearLayout chatBubbleReceived;
        private ImageView videoThumbnailSent;
        private ImageView videoThumbnailReceived;
        private TextView videoSourceSent;
        private TextView videoSourceReceived;
        private TextView videoRatingCountSent;
        private TextView videoRatingCountReceived;
        private TextView videoHilariousIndicatorSent;
        private TextView videoHilariousIndicatorReceived;
        
        // Video rating buttons
        private MaterialButton ratingFunnySent;
        private MaterialButton ratingVeryFunnySent;
        private MaterialButton ratingHilariousSent;
        private MaterialButton ratingFunnyReceived;
        private MaterialButton ratingVeryFunnyReceived;
        private MaterialButton ratingHilariousReceived;
        
        // GIF rating buttons
        private LinearLayout gifRatingContainerSent;
        /**
         * The GIF rating containers are checked for null before use in bind, so a layout without
         * them still binds.
         */
        private LinearLayout gifRatingContainerReceived;
        private MaterialButton gifRatingFunnySent;
        private MaterialButton gifRatingVeryFunnySent;
        private MaterialButton gifRatingHilariousSent;
        private MaterialButton gifRatingFunnyReceived;
        private MaterialButton gifRatingVeryFunnyReceived;
        private MaterialButton gifRatingHilariousReceived;
        private TextView gifRatingCountSent;
        private TextView gifRatingCountReceived;

        /**
         * Looks up every child view once per inflated row, so bind does no view searches while
         * scrolling.
         */
        public MessageViewHolder(View itemView) {
            super(itemView);
            
            containerSent = itemView.findViewById(R.id.containerSent);
            containerReceived = itemView.findViewById(R.id.containerReceived);
            
            // Sent message views
            textMessageSent = itemView.findViewById(R.id.textMessageSent);
            textTimeSent = itemView.findViewById(R.id.textTimeSent);
            imageDeliveryStatusSent = itemView.findViewById(R.id.imageDeliveryStatusSent);
            imageGifSent = itemView.findViewById(R.id.imageGifSent);
            
            // Received message views
            textMessageReceived = itemView.findViewById(R.id.textMessageReceived);
            textSenderReceived = itemView.findViewById(R.id.textSenderReceived);
            textTimeReceived = itemView.findViewById(R.id.textTimeReceived);
            imageAvatarReceived = itemView.findViewById(R.id.imageAvatarReceived);
            imageGifReceived = itemView.findViewById(R.id.imageGifReceived);
            
            // Video preview views
            videoPreviewContainerSent = itemView.findViewById(R.id.videoPreviewContainerSent);
            videoPreviewContainerReceived = itemView.findViewById(R.id.videoPreviewContainerReceived);
            chatBubbleSent = itemView.findViewById(R.id.chatBubbleSent);
            chatBubbleReceived = itemView.findViewById(R.id.chatBubbleReceived);
            videoThumbnailSent = itemView.findViewById(R.id.videoThumbnailSent);
            videoThumbnailReceived = itemView.findViewById(R.id.videoThumbnailReceived);
            videoSourceSent = itemView.findViewById(R.id.videoSourceSent);
            videoSourceReceived = itemView.findViewById(R.id.videoSourceReceived);
            videoRatingCountSent = itemView.findViewById(R.id.videoRatingCountSent);
            videoRatingCountReceived = itemView.findViewById(R.id.videoRatingCountReceived);
            videoHilariousIndicatorSent = itemView.findViewById(R.id.videoHilariousIndicatorSent);
            videoHilariousIndicatorReceived = itemView.findViewById(R.id.videoHilariousIndicatorReceived);
            
            // Video rating buttons
            ratingFunnySent = itemView.findViewById(R.id.ratingFunnySent);
            ratingVeryFunnySent = itemView.findViewById(R.id.ratingVeryFunnySent);
            ratingHilariousSent = itemView.findViewById(R.id.ratingHilariousSent);
            ratingFunnyReceived = itemView.findViewById(R.id.ratingFunnyReceived);
            ratingVeryFunnyReceived = itemView.findViewById(R.id.ratingVeryFunnyReceived);
            ratingHilariousReceived = itemView.findViewById(R.id.ratingHilariousReceived);
            
            // GIF rating buttons
            gifRatingContainerSent = itemView.findViewById(R.id.gifRatingContainerSent);
            gifRatingContainerReceived = itemView.findViewById(R.id.gifRatingContainerReceived);
            gifRatingFunnySent = itemView.findViewById(R.id.gifRatingFunnySent);
            gifRatingVeryFunnySent = itemView.findViewById(R.id.gifRatingVeryFunnySent);
            gifRatingHilariousSent = itemView.findViewById(R.id.gifRatingHilariousSent);
            gifRatingFunnyReceived = itemView.findViewById(R.id.gifRatingFunnyReceived);
            gifRatingVeryFunnyReceived = itemView.findViewById(R.id.gifRatingVeryFunnyReceived);
            gifRatingHilariousReceived = itemView.findViewById(R.id.gifRatingHilariousReceived);
            gifRatingCountSent = itemView.findViewById(R.id.gifRatingCountSent);
            gifRatingCountReceived = itemView.findViewById(R.id.gifRatingCountReceived);
        }

        /**
         * Chooses the side, fills in the text and time, decides the body type, sizes the bubble
         * and sets the row listeners. Sent rows also get a delivery icon, and received rows a
         * sender name and avatar.
         */
        public void bind(BoardMessage message) {
            // The timestamp is used as milliseconds since the epoch, which is what the Date
            // constructor expects.
            String timeStr = timeFormat.format(new Date(message.getTimestamp()));
            
            boolean isOwnMessage = message.isOwnMessage();
            
            if (isOwnMessage) {
                // Show sent message layout
                containerSent.setVisibility(View.VISIBLE);
                containerReceived.setVisibility(View.GONE);
                
                // Bind sent message data
                textMessageSent.setText(message.getMessage());
                textTimeSent.setText(timeStr);
                
                        // Check for GIF or video
        boolean hasGif = (message.isGif() || "gif".equals(message.getMessageType())) && 
                        message.getGifUrl() != null && !message.getGifUrl().isEmpty();
        // GIF wins over video. A message flagged as a GIF, or typed "gif", with a non-empty URL
        // shows only the GIF even if its text holds a video link. hasVideo is still computed and
        // passed to resizeBubble, where either flag makes the bubble full width.
        String videoUrl = extractVideoUrl(message.getMessage());
        boolean hasVideo = videoUrl != null;
        
        // Show GIF, video or text content
        if (hasGif) {
            // Hide text and video, show GIF
            imageGifSent.setVisibility(View.VISIBLE);
            videoPreviewContainerSent.setVisibility(View.GONE);
            textMessageSent.setVisibility(View.GONE);
            
            // Setup GIF rating for sent messages
            if (gifRatingContainerSent != null) {
                gifRatingContainerSent.setVisibility(View.VISIBLE);
                // true marks the sent side; the GIF's own URL is what gets rated.
                setupGifRating(message, gifRatingFunnySent, gifRatingVeryFunnySent, gifRatingHilariousSent, gifRatingCountSent, true);
            }
            
            // Load GIF from URL using Glide for animated GIFs
            Glide.with(context)
                .asGif()
                    .load(message.getGifUrl())
                    .fitCenter()
                    .into(imageGifSent);
        } else {
            // Hide GIF
            imageGifSent.setVisibility(View.GONE);
            
            // Hide GIF rating container
            if (gifRatingContainerSent != null) {
                gifRatingContainerSent.setVisibility(View.GONE);
            }
            
            // When the row was previously a GIF, the GIF image and rating container have already
            // been hidden above, so only one body remains visible.
            if (hasVideo) {
                // Show video preview, hide text message
                videoPreviewContainerSent.setVisibility(View.VISIBLE);
                textMessageSent.setVisibility(View.GONE);
                
                setupVideoPreview(videoUrl, videoThumbnailSent, videoSourceSent, 
                                ratingFunnySent, ratingVeryFunnySent, ratingHilariousSent, 
                                videoRatingCountSent, videoHilariousIndicatorSent, message);
            } else {
                // Hide video preview, show text message
                videoPreviewContainerSent.setVisibility(View.GONE);
                textMessageSent.setVisibility(View.VISIBLE);
            }
        }
                
                // Resize bubble based on content
                resizeBubble(chatBubbleSent, message.getMessage(), hasVideo, hasGif);
                
                // Set delivery status for own messages
                DeliveryStatusHelper.DeliveryStatus status = deliveryManager.getCachedStatus(message.getId());
                // Reads only the manager's cache. Until a status load has finished, the icon is
                // whatever getStatusIcon returns for the current cached value.
                int statusIcon = DeliveryStatusHelper.getStatusIcon(status);
                imageDeliveryStatusSent.setImageResource(statusIcon);
                
            } else {
                // Show received message layout
                containerSent.setVisibility(View.GONE);
                containerReceived.setVisibility(View.VISIBLE);
                
                // Bind received message data
                textMessageReceived.setText(message.getMessage());
                textSenderReceived.setText(message.getSenderName());
                textTimeReceived.setText(timeStr);
                
                // Load avatar using existing ImageLoader
                if (message.getSenderAvatar() != null && !message.getSenderAvatar().isEmpty()) {
                    // Passes the path "/uploads/avatars/" plus the stored name to ImageLoader.
                    // Without a name, the ic_person drawable is set, which also clears the avatar
                    // from the previous message on a recycled row.
                    String avatarUrl = "/uploads/avatars/" + message.getSenderAvatar();
                    ImageLoader.loadImage(context, avatarUrl, imageAvatarReceived);
                } else {
                    imageAvatarReceived.setImageResource(R.drawable.ic_person);
                }
                
                // Check for GIF or video
                boolean hasGif = (message.isGif() || "gif".equals(message.getMessageType())) && 
                                message.getGifUrl() != null && !message.getGifUrl().isEmpty();
                // The received side repeats the sent side's rules, including GIF priority and the
                // 50-character width threshold.
                String videoUrl = extractVideoUrl(message.getMessage());
                boolean hasVideo = videoUrl != null;
                
                // Show GIF, video or text content
                if (hasGif) {
                    // Hide text and video, show GIF
                    imageGifReceived.setVisibility(View.VISIBLE);
                    videoPreviewContainerReceived.setVisibility(View.GONE);
                    textMessageReceived.setVisibility(View.GONE);
                    
                    // Setup GIF rating for received messages
                    if (gifRatingContainerReceived != null) {
                        gifRatingContainerReceived.setVisibility(View.VISIBLE);
                        setupGifRating(message, gifRatingFunnyReceived, gifRatingVeryFunnyReceived, gifRatingHilariousReceived, gifRatingCountReceived, false);
                    }
                    
                    // Load GIF from URL using Glide for animated GIFs
                    Glide.with(context)
                        .asGif()
                            .load(message.getGifUrl())
                            .fitCenter()
                            .into(imageGifReceived);
                } else {
                    // Hide GIF
                    imageGifReceived.setVisibility(View.GONE);
                    
                    // Hide GIF rating container
                    if (gifRatingContainerReceived != null) {
                        gifRatingContainerReceived.setVisibility(View.GONE);
                    }
                    
                    if (hasVideo) {
                        // Show video preview, hide text message
                        videoPreviewContainerReceived.setVisibility(View.VISIBLE);
                        textMessageReceived.setVisibility(View.GONE);
                        
                        setupVideoPreview(videoUrl, videoThumbnailReceived, videoSourceReceived, 
                                        ratingFunnyReceived, ratingVeryFunnyReceived, ratingHilariousReceived, 
                                        videoRatingCountReceived, videoHilariousIndicatorReceived, message);
                    } else {
                        // Hide video preview, show text message
                        videoPreviewContainerReceived.setVisibility(View.GONE);
                        textMessageReceived.setVisibility(View.VISIBLE);
                    }
                }
                
                // Resize bubble based on content
                resizeBubble(chatBubbleReceived, message.getMessage(), hasVideo, hasGif);
            }

            // Set click listeners
            itemView.setOnClickListener(v -> {
                // The lambda captures this bind's message, while the position is read when the
                // click happens.
                if (clickListener != null) {
                    clickListener.onMessageClick(message, getAdapterPosition(), messages);
                }
            });

            // Returning true consumes the long press so no click follows. Returning false without
            // a listener lets normal handling continue.
            itemView.setOnLongClickListener(v -> {
                if (clickListener != null) {
                    clickListener.onMessageLongClick(message, getAdapterPosition());
                    return true;
                }
                return false;
            });
        }
    }
}
