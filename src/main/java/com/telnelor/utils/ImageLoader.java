package com.telnelor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.telnelor.R;

/**
 * Static helpers that turn server image paths into full URLs and load them into an ImageView with
 * Glide. Every loader sets a drawable directly for a null or empty path instead of starting a
 * request. Each loader has its own fallback icon.
 */
public class ImageLoader {
    private static final String TAG = "ImageLoader";
    
    public static String buildImageUrl(String imagePath) {
        String imageUrl;
        
        // Matches both "http" and "https". Such paths are kept as given, but the clean-up
        // replacements below still run on them.
        if (imagePath.startsWith("http")) {
            // Already a full URL
            imageUrl = imagePath;
        } else if (imagePath.startsWith("/")) {
            // Absolute URL without domain - use current server base URL
            String baseUrl = "https://radio-server.example/api/".replace("/api/", "");
            // Removing "/api/" also removes the trailing slash, so with this base a slash is
            // always added here before the path is joined.
            if (!baseUrl.endsWith("/")) {
                baseUrl += "/";
            }
            // Remove leading slash from imagePath to avoid double slashes
            imageUrl = baseUrl + imagePath.substring(1);
        } else {
            // Relative URL - treated as an avatar file name
            String baseUrl = "https://radio-server.example/api/".replace("/api/", "");
            // Same base and slash rule as the branch above; bare names get the avatar folder in
            // front.
            if (!baseUrl.endsWith("/")) {
                baseUrl += "/";
            }
            imageUrl = baseUrl + "uploads/avatars/" + imagePath;
        }
        
        // Fix common URL path issues
        imageUrl = imageUrl.replace("//uploads/", "/uploads/");           // Fix double slashes before uploads
        // The line above turns "//uploads/p.jpg", built as "...example//uploads/p.jpg", into
        // "...example/uploads/p.jpg". This one handles a relative path that already carries the
        // folder: "uploads/avatars/a.jpg" is built as ".../uploads/avatars/uploads/avatars/a.jpg"
        // and collapsed to ".../uploads/avatars/a.jpg". Each replace is a single pass, so a longer
        // repeat is shortened by only one pair per match.
        imageUrl = imageUrl.replace("/uploads/avatars/uploads/avatars/", "/uploads/avatars/");  // Fix duplicate avatar paths
        // "/uploads/uploads/p.jpg" is built as ".../uploads/uploads/p.jpg" and reduced to
        // ".../uploads/p.jpg". Reordering the three replacements can change which pattern matches
        // first.
        imageUrl = imageUrl.replace("/uploads/uploads/", "/uploads/");    // Fix duplicate uploads paths
        
        // Log production server image loading for debugging
        if (imageUrl.contains("radio-server.example") && imageUrl.contains("uploads/avatars/")) {
            // Logged only for avatar URLs on this host.
            Log.d(TAG, "Loading from production HTTPS server: " + imageUrl);
        }
        
        return imageUrl;
    }
    
    /**
     * Person avatar loader: ic_person for a missing path and on failure, ic_loading while
     * fetching.
     */
    public static void loadImage(Context context, String imagePath, ImageView imageView) {
        if (imagePath == null || imagePath.isEmpty()) {
            imageView.setImageResource(R.drawable.ic_person); // Default person icon
            return;
        }
        
        String imageUrl = buildImageUrl(imagePath);
        
        // Use authenticated image loading for photo_gallery.php URLs
        if (imageUrl.contains("/api/photo_gallery.php")) {
            // The gallery endpoint needs a bearer token, which a plain URL load would not send.
            // Here the photo icon is the fallback, not the person icon.
            loadAuthenticatedImage(context, imageUrl, imageView, R.drawable.ic_photo);
        } else {
            Glide.with(context)
                    .load(imageUrl)
                    .placeholder(R.drawable.ic_loading) // Loading placeholder
                    .error(R.drawable.ic_person)        // Error fallback
                    .diskCacheStrategy(DiskCacheStrategy.ALL) // Cache for performance
                    .into(imageView);
        }
    }
    
    /**
     * Same flow as loadImage, but the group icon is both the empty-path and the failure drawable.
     */
    public static void loadGroupAvatar(Context context, String imagePath, ImageView imageView) {
        if (imagePath == null || imagePath.isEmpty()) {
            imageView.setImageResource(R.drawable.ic_group); // Default group icon
            return;
        }
        
        String imageUrl = buildImageUrl(imagePath);
        
        // DEBUG: Log group avatar URL for troubleshooting
        android.util.Log.d("ImageLoader", "Loading group avatar: " + imagePath + " -> " + imageUrl);
        
        // Use authenticated image loading for photo_gallery.php URLs
        if (imageUrl.contains("/api/photo_gallery.php")) {
            loadAuthenticatedImage(context, imageUrl, imageView, R.drawable.ic_group);
        } else {
            Glide.with(context)
                    .load(imageUrl)
                    .placeholder(R.drawable.ic_loading) // Loading placeholder
                    .error(R.drawable.ic_group)         // Error fallback
                    .diskCacheStrategy(DiskCacheStrategy.ALL) // Cache for performance
                    .into(imageView);
        }
    }
    
    /**
     * Generic method for loading authenticated images with fallback resource
     */
    public static void loadAuthenticatedImage(Context context, String imageUrl, ImageView imageView, int fallbackResource) {
        // Get auth token
        SharedPreferences prefs = context.getSharedPreferences("TelneLor", Context.MODE_PRIVATE);
        // The token is read from the "TelneLor" preferences on every call, so a new login applies
        // to the next load. A missing token reads as "".
        String authToken = prefs.getString("auth_token", "");
        
        // Without a token no request is made and the fallback is set directly.
        if (!authToken.isEmpty()) {
            // Create URL with auth headers
            GlideUrl glideUrl = new GlideUrl(imageUrl, new LazyHeaders.Builder()
                    .addHeader("Authorization", "Bearer " + authToken)
                    .build());
            
            // Glide keys its caches on the URL, not the headers. With DiskCacheStrategy.ALL, a
            // copy cached under one token is reused for the same URL under another.
            Glide.with(context)
                    .load(glideUrl)
                    .placeholder(R.drawable.ic_loading) // Loading placeholder
                    .error(fallbackResource)            // Error fallback
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(imageView);
        } else {
            // No auth token, show fallback
            imageView.setImageResource(fallbackResource);
        }
    }
    
    // Load circular image (for avatars) with listener for debugging
    public static void loadCircularImage(Context context, String imagePath, ImageView imageView) {
        if (imagePath == null || imagePath.isEmpty()) {
            imageView.setImageResource(R.drawable.ic_person);
            return;
        }
        
        String imageUrl = buildImageUrl(imagePath);
        
        // Debug logging for image loading
        android.util.Log.d("ImageLoader", "Loading circular image: " + imagePath + " -> " + imageUrl);
        
        // Unlike loadImage, no token is attached, even for photo_gallery.php URLs. The listener
        // only logs; Glide still sets the image or error drawable.
        Glide.with(context)
                .load(imageUrl)
                .placeholder(R.drawable.ic_loading)
                .error(R.drawable.ic_person)
                .circleCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .listener(new com.bumptech.glide.request.RequestListener<android.graphics.drawable.Drawable>() {
                    @Override
                    public boolean onLoadFailed(com.bumptech.glide.load.engine.GlideException e, Object model, com.bumptech.glide.request.target.Target<android.graphics.drawable.Drawable> target, boolean isFirstResource) {
                        // Glide may pass a null exception, hence the "Unknown" text.
                        android.util.Log.e("ImageLoader", "Failed to load image: " + imageUrl + " Error: " + (e != null ? e.getMessage() : "Unknown"));
                        return false; // Allow error placeholder to be shown
                    }

                    @Override
                    public boolean onResourceReady(android.graphics.drawable.Drawable resource, Object model, com.bumptech.glide.request.target.Target<android.graphics.drawable.Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                        android.util.Log.d("ImageLoader", "Successfully loaded image: " + imageUrl);
                        return false; // Allow image to be displayed
                    }
                })
                .into(imageView);
    }
    
    // Load circular image without cache (forces fresh load every time)
    public static void loadCircularImageSkipCache(Context context, String imagePath, ImageView imageView) {
        // Both memory and disk caches are bypassed, so a changed image at the same URL is always
        // fetched again. Every call is a network request.
        if (imagePath == null || imagePath.isEmpty()) {
            imageView.setImageResource(R.drawable.ic_person);
            return;
        }
        
        String imageUrl = buildImageUrl(imagePath);
        
        Glide.with(context)
                .load(imageUrl)
                .placeholder(R.drawable.ic_loading)
                .error(R.drawable.ic_person)
                .circleCrop()
                .skipMemoryCache(true)  // Don't use memory cache
                .diskCacheStrategy(DiskCacheStrategy.NONE)  // Don't use disk cache
                .into(imageView);
    }
    
    // Load photo thumbnail for gallery
    public static void loadPhotoThumbnail(Context context, String imagePath, ImageView imageView) {
        // Gallery thumbnails use ic_image_error both for a missing path and on failure.
        if (imagePath == null || imagePath.isEmpty()) {
            imageView.setImageResource(R.drawable.ic_image_error);
            return;
        }
        
        String imageUrl = buildImageUrl(imagePath);
        
        // Check if this is a photo_gallery.php URL that needs authentication
        if (imageUrl.contains("/api/photo_gallery.php")) {
            loadAuthenticatedPhoto(context, imageUrl, imageView);
        } else {
            Glide.with(context)
                    .load(imageUrl)
                    .placeholder(R.drawable.ic_loading)
                    .error(R.drawable.ic_image_error)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .listener(new com.bumptech.glide.request.RequestListener<android.graphics.drawable.Drawable>() {
                        @Override
                        public boolean onLoadFailed(com.bumptech.glide.load.engine.GlideException e, Object model, com.bumptech.glide.request.target.Target<android.graphics.drawable.Drawable> target, boolean isFirstResource) {
                            android.util.Log.e("ImageLoader", "Failed to load photo thumbnail: " + imageUrl + " Error: " + (e != null ? e.getMessage() : "Unknown"));
                            return false; // Allow error placeholder to be shown
                        }

                        @Override
                        public boolean onResourceReady(android.graphics.drawable.Drawable resource, Object model, com.bumptech.glide.request.target.Target<android.graphics.drawable.Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                            android.util.Log.d("ImageLoader", "Successfully loaded photo thumbnail: " + imageUrl);
                            return false; // Allow image to be displayed
                        }
                    })
                    .into(imageView);
        }
    }
    
    /**
     * Loads authenticated photo from photo_gallery.php endpoint
     */
    public static void loadAuthenticatedPhoto(Context context, String imageUrl, ImageView imageView) {
        // Get auth token
        SharedPreferences prefs = context.getSharedPreferences("TelneLor", Context.MODE_PRIVATE);
        // Like loadAuthenticatedImage, but fixed to ic_image_error and with logging. Without a
        // token it sets that icon and logs a warning instead of requesting.
        String authToken = prefs.getString("auth_token", "");
        
        if (!authToken.isEmpty()) {
            // Create URL with auth headers
            GlideUrl glideUrl = new GlideUrl(imageUrl, new LazyHeaders.Builder()
                    .addHeader("Authorization", "Bearer " + authToken)
                    .build());
            
            Glide.with(context)
                    .load(glideUrl)
                    .placeholder(R.drawable.ic_loading)
                    .error(R.drawable.ic_image_error)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .listener(new com.bumptech.glide.request.RequestListener<android.graphics.drawable.Drawable>() {
                        @Override
                        public boolean onLoadFailed(com.bumptech.glide.load.engine.GlideException e, Object model, com.bumptech.glide.request.target.Target<android.graphics.drawable.Drawable> target, boolean isFirstResource) {
                            android.util.Log.e("ImageLoader", "Failed to load authenticated photo: " + imageUrl + " Error: " + (e != null ? e.getMessage() : "Unknown"));
                            return false; // Allow error placeholder to be shown
                        }

                        @Override
                        public boolean onResourceReady(android.graphics.drawable.Drawable resource, Object model, com.bumptech.glide.request.target.Target<android.graphics.drawable.Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                            android.util.Log.d("ImageLoader", "Successfully loaded authenticated photo: " + imageUrl);
                            return false; // Allow image to be displayed
                        }
                    })
                    .into(imageView);
        } else {
            // No auth token, show error
            imageView.setImageResource(R.drawable.ic_image_error);
            android.util.Log.w("ImageLoader", "No auth token available for authenticated photo: " + imageUrl);
        }
    }
}
