/*
 * Displays a media link passed in through intent extras and then asks the user how funny it was.
 * onCreate reads the URL, title and message id, then sends the URL either to an in-activity GIF
 * viewer loaded with Glide or to whatever external app handles ACTION_VIEW for it. Both paths lead
 * into showRatingDialog: the GIF path once Glide delivers the drawable, and the external path
 * through the openedExternalPlayer flag checked in onResume. A chosen rating is posted through the
 * Retrofit ApiService when one was obtained, and a toast reports the outcome.
 */
package com.telnelor.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.telnelor.R;
import com.telnelor.models.VideoRating;
import com.telnelor.models.VideoRatingResponse;
import com.telnelor.network.ApiClient;
import com.telnelor.network.ApiService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UnifiedVideoPlayerActivity extends AppCompatActivity {
    private static final String TAG = "UnifiedVideoPlayer";
    
    /**
     * Required extra; a null or empty value ends the activity in onCreate before anything else is
     * set up.
     */
    private String mediaUrl;
    private String mediaTitle;
    /**
     * Sent along with the rating; replaced by an empty string when the extra is absent.
     */
    private String messageId;
    private ImageView gifImageView;
    /**
     * Stays null when ApiClient.getInstance returns null, in which case submitRating skips the
     * network call and just shows the confirmation toast.
     */
    private ApiService apiService;
    /**
     * Set just before the external viewer is launched and cleared by the next onResume, which uses
     * it to show the rating dialog once per launch.
     */
    private boolean openedExternalPlayer = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Any exception during setup, including one thrown from the GIF or external launch path,
        // is reported with a toast and closes the activity.
        try {
            Intent intent = getIntent();
            mediaUrl = intent.getStringExtra("video_url");
            mediaTitle = intent.getStringExtra("video_title");
            messageId = intent.getStringExtra("message_id");
            
            if (mediaUrl == null || mediaUrl.isEmpty()) {
                Toast.makeText(this, "Invalid media URL", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            
            Log.d(TAG, "Opening media: " + mediaUrl);
            
            // Initialize API service
            ApiClient apiClient = ApiClient.getInstance(this);
            if (apiClient != null) {
                apiService = apiClient.getApiService();
            }
            
            // Check if it's a GIF file
            if (isGifUrl(mediaUrl)) {
                showGif(mediaUrl);
            } else {
                openInExternalApp(mediaUrl);
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Error: " + e.getMessage(), e);
            Toast.makeText(this, "Error opening media", Toast.LENGTH_SHORT).show();
            finish();
        }
    }
    
    /**
     * Case-insensitive check: a URL ending in .gif, or on one of the listed hosts, counts as a
     * GIF. For example, a path ending in abc.gifv on the third host passes the last clause because
     * it contains .gif without ending in it, while a .GIF URL followed by a query string on an
     * unlisted host matches nothing and goes to the external app.
     */
    private boolean isGifUrl(String url) {
        if (url == null) return false;
        String lowerUrl = url.toLowerCase();
        return lowerUrl.endsWith(".gif") || 
               lowerUrl.contains("giphy.com") ||
               lowerUrl.contains("tenor.com") ||
               (lowerUrl.contains("imgur.com") && lowerUrl.contains(".gif"));
    }
    
    private void showGif(String gifUrl) {
        // The layout is set only on this path; the external-app path leaves the activity without
        // content of its own.
        setContentView(R.layout.activity_gif_viewer);
        
        gifImageView = findViewById(R.id.gifImageView);
        ImageView closeButton = findViewById(R.id.buttonClose);
        
        if (closeButton != null) {
            // Gives the GIF view an exit, since the rating dialog's dismiss listener does not
            // finish the activity for GIF URLs.
            closeButton.setOnClickListener(v -> finish());
        }
        
        // Load GIF with Glide
        Glide.with(this)
            .asGif()
            .load(gifUrl)
            .into(new CustomTarget<GifDrawable>() {
                @Override
                public void onResourceReady(@NonNull GifDrawable resource, 
                                          Transition<? super GifDrawable> transition) {
                    if (gifImageView != null) {
                        gifImageView.setImageDrawable(resource);
                        // Starts the animation explicitly, since nothing else in this target does.
                        resource.start();
                    }
                    // Show rating dialog after GIF loads
                    showRatingDialog();
                }
                
                @Override
                public void onLoadCleared(Drawable placeholder) {
                    if (gifImageView != null) {
                        // Called when Glide releases the resource, for example through the clear
                        // in onDestroy; swapping in the placeholder keeps the view from drawing a
                        // released drawable.
                        gifImageView.setImageDrawable(placeholder);
                    }
                }
                
                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    Toast.makeText(UnifiedVideoPlayerActivity.this, 
                                 "Could not load GIF", Toast.LENGTH_SHORT).show();
                    // A failed load closes the activity without offering a rating.
                    finish();
                }
            });
    }
    
    private void openInExternalApp(String videoUrl) {
        try {
            // Set before startActivity so the flag is already true by the time onResume next runs.
            openedExternalPlayer = true;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl));
            startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Could not open external app: " + e.getMessage());
            Toast.makeText(this, "No app available to open this video", Toast.LENGTH_SHORT).show();
            // Reached, for example, when no installed app resolves the intent.
            finish();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // If we opened an external player and now returning, show rating
        if (openedExternalPlayer) {
            // Cleared first so a later resume does not show the dialog again.
            openedExternalPlayer = false;
            showRatingDialog();
        }
    }
    
    private void showRatingDialog() {
        // Falls back to a generic label when the title extra is missing or empty.
        String displayTitle = (mediaTitle != null && !mediaTitle.isEmpty()) 
            ? mediaTitle : "Rate this";
        
        new AlertDialog.Builder(this)
            .setTitle("How funny was it?")
            .setMessage(displayTitle)
            .setPositiveButton("🤣 Hilarious", (dialog, which) -> {
                submitRating("hilarious");
            })
            .setNeutralButton("😂 Very Funny", (dialog, which) -> {
                submitRating("very_funny");
            })
            .setNegativeButton("😄 Funny", (dialog, which) -> {
                submitRating("funny");
            })
            .setOnDismissListener(dialog -> {
                // Only finish if not showing GIF
                if (!isGifUrl(mediaUrl)) {
                    finish();
                }
            })
            .show();
    }
    
    private void submitRating(String rating) {
        if (apiService != null && mediaUrl != null) {
            // The user is sent as the fixed string anonymous.
            VideoRating videoRating = new VideoRating(
                mediaUrl,
                "anonymous",
                rating,
                messageId != null ? messageId : ""
            );
            
            Call<VideoRatingResponse> call = apiService.submitVideoRating(videoRating);
            // Runs asynchronously; Retrofit on Android delivers both callbacks on the main thread,
            // so the toasts can be shown directly.
            call.enqueue(new Callback<VideoRatingResponse>() {
                @Override
                public void onResponse(Call<VideoRatingResponse> call, 
                                     Response<VideoRatingResponse> response) {
                    // For example very_funny is shown as very funny.
                    String displayRating = rating.replace("_", " ");
                    if (response.isSuccessful()) {
                        Toast.makeText(UnifiedVideoPlayerActivity.this, 
                                     "Rated as " + displayRating + "!", 
                                     Toast.LENGTH_SHORT).show();
                    } else {
                        // A response with a non-2xx status shows a different message from success.
                        Toast.makeText(UnifiedVideoPlayerActivity.this, 
                                     "Rating saved locally", 
                                     Toast.LENGTH_SHORT).show();
                    }
                }
                
                @Override
                public void onFailure(Call<VideoRatingResponse> call, Throwable t) {
                    String displayRating = rating.replace("_", " ");
                    Toast.makeText(UnifiedVideoPlayerActivity.this, 
                                 "Rated as " + displayRating + "!", 
                                 Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            // Without a service or URL the rating is not sent anywhere, but the same confirmation
            // toast is shown.
            String displayRating = rating.replace("_", " ");
            Toast.makeText(this, "Rated as " + displayRating + "!", Toast.LENGTH_SHORT).show();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clear Glide resources
        if (gifImageView != null) {
            Glide.with(this).clear(gifImageView);
        }
    }
}
