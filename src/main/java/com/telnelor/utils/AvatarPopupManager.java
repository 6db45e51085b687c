/*
 * Shows a brief animated avatar of a message sender centered over the current activity.
 * showSenderAvatar checks the shared isShowing flag, then fetchSenderInfo looks the user up by
 * numeric id through the API with a bearer token; once a request is sent, a good response, an
 * error response and a failure all end in displayAvatarPopup on the UI thread, with null falling
 * back to a person icon. displayAvatarPopup adds a pulsing circle and the avatar to the activity's
 * content view, bounces the avatar in and schedules hideAvatarPopup. hideAvatarPopup bounces it
 * out, and when the fade ends removePopupFromLayout detaches both views and clears the flag so
 * another popup can appear.
 */
package com.telnelor.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.telnelor.R;
import com.telnelor.models.ApiResponse;
import com.telnelor.models.User;
import com.telnelor.network.ApiClient;
import com.telnelor.network.ApiService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AvatarPopupManager {
    private static final String TAG = "AvatarPopupManager";
    /**
     * Milliseconds from the start of the bounce-in until the hide begins; the bounce-out then adds
     * up to 400 ms more.
     */
    private static final int POPUP_DURATION = 1000; // 1 second
    /**
     * Converted to pixels with the screen density, e.g. 120 dp at density 2.0 gives a 240 px
     * square.
     */
    private static final int AVATAR_SIZE_DP = 120;

    private Activity activity;
    private ImageView avatarPopup;
    private View circleAnimator;
    /**
     * Raised in displayAvatarPopup and lowered only in removePopupFromLayout or when no root
     * layout is found; while true, new show requests and late display calls return early.
     */
    private boolean isShowing = false;

    public AvatarPopupManager(Activity activity) {
        this.activity = activity;
    }

    public void showSenderAvatar(String senderId) {
        // A request made while a popup is visible is dropped, not queued.
        if (isShowing || activity == null || activity.isFinishing()) {
            return;
        }

        Log.d(TAG, "Showing avatar popup for sender: " + senderId);

        // Fetch sender info from API
        fetchSenderInfo(senderId);
    }

    private void fetchSenderInfo(String senderId) {
        // If either the client or the token is missing, the method returns with nothing displayed
        // at all.
        ApiClient apiClient = ApiClient.getInstance(activity);
        if (apiClient == null) {
            Log.e(TAG, "ApiClient is null, cannot fetch sender info");
            return;
        }

        ApiService apiService = apiClient.getApiService();
        String token = TokenManager.getToken(activity);

        if (token == null) {
            Log.e(TAG, "No auth token available");
            return;
        }

        try {
            // The API takes an int id; a non-numeric id such as "abc" lands in the catch block and
            // shows the default icon.
            int senderIdInt = Integer.parseInt(senderId);
            // The token is sent in the standard "Bearer <token>" authorization form.
            Call<ApiResponse<User>> call = apiService.getUserById("Bearer " + token, senderIdInt);
            call.enqueue(new Callback<ApiResponse<User>>() {
                @Override
                public void onResponse(Call<ApiResponse<User>> call, Response<ApiResponse<User>> response) {
                    // The body and its data must both be present; any missing piece is handled
                    // like an error and shows the default icon.
                    if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                        User sender = response.body().getData();
                        // runOnUiThread puts the view work on the main thread whatever thread
                        // delivers the callback.
                        activity.runOnUiThread(() -> displayAvatarPopup(sender));
                    } else {
                        Log.e(TAG, "Failed to fetch sender info: " + response.code());
                        activity.runOnUiThread(() -> displayAvatarPopup(null));
                    }
                }

                @Override
                public void onFailure(Call<ApiResponse<User>> call, Throwable t) {
                    Log.e(TAG, "Error fetching sender info: " + t.getMessage());
                    activity.runOnUiThread(() -> displayAvatarPopup(null));
                }
            });
        } catch (NumberFormatException e) {
            Log.e(TAG, "Invalid sender ID: " + senderId);
            // Called directly on the current thread, without runOnUiThread.
            displayAvatarPopup(null);
        }
    }

    private void displayAvatarPopup(User sender) {
        // Checked again because the network call took time: the activity may have finished or
        // another popup may already be up.
        if (isShowing || activity == null || activity.isFinishing()) {
            return;
        }

        isShowing = true;

        // Create avatar popup view
        avatarPopup = new ImageView(activity);

        // Set size
        float density = activity.getResources().getDisplayMetrics().density;
        // The cast truncates, e.g. 120 dp at density 1.5 gives exactly 180 px.
        int size = (int) (AVATAR_SIZE_DP * density);

        // FrameLayout params with CENTER gravity match the content view the popup is added to.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        params.gravity = Gravity.CENTER;
        avatarPopup.setLayoutParams(params);

        // Set styling
        avatarPopup.setBackground(activity.getResources().getDrawable(R.drawable.circle_avatar_border));
        avatarPopup.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Clips the image to the outline of the background drawable, so the border shape also
        // shapes the crop.
        avatarPopup.setClipToOutline(true);

        // Load avatar image
        if (sender != null && sender.getProfilePicture() != null) {
            // The stored picture name is prefixed with the avatars path before it is handed to
            // ImageLoader.
            ImageLoader.loadImage(activity, "/uploads/avatars/" + sender.getProfilePicture(), avatarPopup);
        } else {
            // Use default avatar - we'll use person icon
            avatarPopup.setImageResource(R.drawable.ic_person);
        }

        // Find container to add popup to (main content area)
        ViewGroup rootLayout = activity.findViewById(android.R.id.content);
        // The circle is added before the avatar, so the avatar is drawn on top of it.
        if (rootLayout != null) {
            // Add pulsing circle animation
            createPulsingCircle(rootLayout, size);

            // Add avatar on top of circle
            rootLayout.addView(avatarPopup);

            // Start with scale 0 for bounce-in effect
            avatarPopup.setScaleX(0.0f);
            // Zeroed before the animators start so the first drawn frame matches their start
            // values.
            avatarPopup.setScaleY(0.0f);
            avatarPopup.setAlpha(0.0f);

            // Create bounce-in animation
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(avatarPopup, "scaleX", 0.0f, 1.2f, 1.0f);
            // Keyframes 0 → 1.2 → 1.0 overshoot and settle, giving the bounce over 500 ms.
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(avatarPopup, "scaleY", 0.0f, 1.2f, 1.0f);
            ObjectAnimator alpha = ObjectAnimator.ofFloat(avatarPopup, "alpha", 0.0f, 1.0f);

            scaleX.setDuration(500);
            scaleY.setDuration(500);
            // The fade-in completes at 300 ms, before the scale settles at 500 ms.
            alpha.setDuration(300);

            scaleX.setInterpolator(new AccelerateDecelerateInterpolator());
            scaleY.setInterpolator(new AccelerateDecelerateInterpolator());

            // Start animations
            scaleX.start();
            scaleY.start();
            // The animators run in parallel; the hide posted next on the avatar view fires 1000 ms
            // after this point.
            alpha.start();

            // Set timer to hide after POPUP_DURATION
            avatarPopup.postDelayed(() -> hideAvatarPopup(), POPUP_DURATION);

            Log.d(TAG, "Avatar popup displayed for " + (sender != null ? sender.getUsername() : "unknown user"));
        } else {
            Log.e(TAG, "Could not find root layout to display popup");
            // Reset because nothing was attached; otherwise every later popup would be blocked.
            isShowing = false;
        }
    }

    /**
     * Builds a translucent green circle behind the avatar; the view is kept in circleAnimator so
     * removePopupFromLayout can detach it.
     */
    private void createPulsingCircle(ViewGroup rootLayout, int avatarSize) {
        // Create circle background
        circleAnimator = new View(activity);

        // Create an oval drawable
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(Color.parseColor("#4CAF50")); // Green color
        // Paint alpha 100 of 255 combines with the view alpha animated below, so the circle stays
        // faint.
        circle.getPaint().setAlpha(100); // Semi-transparent

        circleAnimator.setBackground(circle);

        // Size it larger than avatar
        int circleSize = (int) (avatarSize * 1.5f);
        // 1.5 times the avatar, e.g. 240 px becomes 360 px.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(circleSize, circleSize);
        params.gravity = Gravity.CENTER;
        circleAnimator.setLayoutParams(params);

        rootLayout.addView(circleAnimator);

        // Create pulsing animation
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(circleAnimator, "scaleX", 1.0f, 1.3f, 1.0f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(circleAnimator, "scaleY", 1.0f, 1.3f, 1.0f);
        // Opacity dips from 0.3 to 0.1 and back in step with the scale pulse.
        ObjectAnimator alpha = ObjectAnimator.ofFloat(circleAnimator, "alpha", 0.3f, 0.1f, 0.3f);

        scaleX.setDuration(1000);
        scaleY.setDuration(1000);
        alpha.setDuration(1000);

        // Repeats without end, so the circle keeps pulsing until removePopupFromLayout detaches
        // it.
        scaleX.setRepeatCount(ObjectAnimator.INFINITE);
        scaleY.setRepeatCount(ObjectAnimator.INFINITE);
        alpha.setRepeatCount(ObjectAnimator.INFINITE);

        scaleX.start();
        scaleY.start();
        alpha.start();
    }

    private void hideAvatarPopup() {
        // Makes the delayed hide a no-op if cleanup already removed the popup.
        if (avatarPopup == null || !isShowing) {
            return;
        }

        // Bounce-out animation
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(avatarPopup, "scaleX", 1.0f, 1.2f, 0.0f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(avatarPopup, "scaleY", 1.0f, 1.2f, 0.0f);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(avatarPopup, "alpha", 1.0f, 0.0f);

        scaleX.setDuration(400);
        scaleY.setDuration(400);
        alpha.setDuration(300);

        scaleX.setInterpolator(new AccelerateDecelerateInterpolator());
        scaleY.setInterpolator(new AccelerateDecelerateInterpolator());

        // When animation completes, remove from view
        alpha.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                removePopupFromLayout();
            }
        });

        // Start animations
        scaleX.start();
        scaleY.start();
        alpha.start();

        Log.d(TAG, "Avatar popup hidden");
    }

    private void removePopupFromLayout() {
        // Views are detached only while the activity is alive, but the fields and the flag below
        // are reset either way.
        if (activity != null && !activity.isFinishing()) {
            ViewGroup rootLayout = activity.findViewById(android.R.id.content);
            if (rootLayout != null && avatarPopup != null) {
                rootLayout.removeView(avatarPopup);
            }
            if (rootLayout != null && circleAnimator != null) {
                rootLayout.removeView(circleAnimator);
            }
        }
        avatarPopup = null;
        circleAnimator = null;
        // Lowered last, so the next showSenderAvatar call is accepted only after both views are
        // released.
        isShowing = false;
    }

    public void cleanup() {
        // Removes at once with no bounce-out; a pending delayed hide later finds avatarPopup null
        // and returns.
        if (isShowing && avatarPopup != null) {
            removePopupFromLayout();
        }
    }

    public boolean isCurrentlyShowing() {
        return isShowing;
    }
}
