/*
 * Pages through a group's top-rated content and lets the user rate the visible item. onCreate
 * reads the group id and starting page from the intent, builds the views and a ViewPager2 adapter
 * over contentList, and loadFeaturedContent then fills that list from the server. A missing token,
 * a failed load or an empty result closes the screen. Page changes and accepted ratings both lead
 * to updateRatingUI, which redraws the highlight, the rating line and the counts for the item at
 * currentPosition. After the server accepts a rating, the local item's counts are adjusted so the
 * screen updates without reloading.
 */
package com.telnelor.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.telnelor.R;
import com.telnelor.adapters.FeaturedContentAdapter;
import com.telnelor.models.ApiResponse;
import com.telnelor.models.RatedContent;
import com.telnelor.network.ApiClient;
import com.telnelor.network.ApiService;
import com.telnelor.utils.TokenManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FeaturedContentViewerActivity extends AppCompatActivity {
    
    /**
     * These are the rating values sent to the server and stored on RatedContent;
     * highlightRatingButton and getRatingDisplayName switch on the same strings.
     */
    private static final String RATING_FUNNY = "funny";
    private static final String RATING_REALLY_FUNNY = "really_funny";
    private static final String RATING_HILARIOUS = "hilarious";
    private static final String RATING_EPIC = "epic";
    
    private MaterialToolbar toolbar;
    private ViewPager2 viewPager;
    private MaterialButton btnRatingFunny;
    private MaterialButton btnRatingReallyFunny;
    private MaterialButton btnRatingHilarious;
    private MaterialButton btnRatingEpic;
    private TextView currentRatingText;
    private TextView ratingStatsText;
    private CircularProgressIndicator progressBar;
    
    private FeaturedContentAdapter adapter;
    private ApiService apiService;
    
    private int groupId;
    /**
     * This list is passed to the adapter at construction. loadFeaturedContent refills it in place
     * with clear and addAll and then notifies the adapter.
     */
    private List<RatedContent> contentList = new ArrayList<>();
    /**
     * Starts as the initial_position extra and then tracks the selected page. It is checked
     * against the list size before each use as an index.
     */
    private int currentPosition = 0;
    /**
     * Holds the user rating of the item at currentPosition; updateRatingUI resets it from the item
     * on every redraw.
     */
    private String currentUserRating = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_featured_content_viewer);
        
        // -1 marks a missing group_id extra, and the check below closes the screen in that case.
        groupId = getIntent().getIntExtra("group_id", -1);
        currentPosition = getIntent().getIntExtra("initial_position", 0);
        
        if (groupId == -1) {
            Toast.makeText(this, "Invalid group", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        
        // Views must be found before the toolbar, pager and buttons are configured, because each
        // setup method uses the fields filled by initViews.
        initViews();
        setupToolbar();
        setupViewPager();
        setupRatingButtons();
        
        // Obtained before loadFeaturedContent runs; submitRating also uses it when a rating button
        // is tapped.
        apiService = ApiClient.getInstance(this).getApiService();
        loadFeaturedContent();
    }
    
    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        viewPager = findViewById(R.id.viewPager);
        btnRatingFunny = findViewById(R.id.btnRatingFunny);
        btnRatingReallyFunny = findViewById(R.id.btnRatingReallyFunny);
        btnRatingHilarious = findViewById(R.id.btnRatingHilarious);
        btnRatingEpic = findViewById(R.id.btnRatingEpic);
        currentRatingText = findViewById(R.id.currentRatingText);
        ratingStatsText = findViewById(R.id.ratingStatsText);
        progressBar = findViewById(R.id.progressBar);
    }
    
    private void setupToolbar() {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Featured Content");
        }
    }
    
    private void setupViewPager() {
        adapter = new FeaturedContentAdapter(this, contentList);
        viewPager.setAdapter(adapter);
        
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Each swipe moves the rating target, because submitRating and updateRatingUI both
                // index contentList with this value.
                currentPosition = position;
                updateRatingUI();
            }
        });
    }
    
    private void setupRatingButtons() {
        btnRatingFunny.setOnClickListener(v -> submitRating(RATING_FUNNY));
        btnRatingReallyFunny.setOnClickListener(v -> submitRating(RATING_REALLY_FUNNY));
        btnRatingHilarious.setOnClickListener(v -> submitRating(RATING_HILARIOUS));
        btnRatingEpic.setOnClickListener(v -> submitRating(RATING_EPIC));
    }
    
    /**
     * Fetches the list asynchronously. Every failure path in the callbacks hides the progress
     * indicator, shows a toast and finishes the activity.
     */
    private void loadFeaturedContent() {
        String token = TokenManager.getToken(this);
        if (token == null) {
            Toast.makeText(this, "Authentication required", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        
        progressBar.setVisibility(View.VISIBLE);
        
        // The token is sent as a Bearer authorization value, together with a route string and the
        // group id.
        Call<ApiResponse<List<RatedContent>>> call = apiService.getTopRatedContent(
            "Bearer " + token, "group/top-rated-content", groupId);
        
        call.enqueue(new Callback<ApiResponse<List<RatedContent>>>() {
            @Override
            public void onResponse(Call<ApiResponse<List<RatedContent>>> call, 
                                 Response<ApiResponse<List<RatedContent>>> response) {
                progressBar.setVisibility(View.GONE);
                
                // A load counts as successful only with an HTTP 2xx status, a parsed body and the
                // body's own success flag.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    contentList.clear();
                    contentList.addAll(response.body().getData());
                    adapter.notifyDataSetChanged();
                    
                    if (!contentList.isEmpty()) {
                        // Ensure currentPosition is within bounds
                        if (currentPosition < 0 || currentPosition >= contentList.size()) {
                            currentPosition = 0;
                        }
                        // Passing false jumps straight to the page without a scroll animation.
                        // updateRatingUI is called directly so the rating controls are drawn even
                        // if no page change is reported.
                        viewPager.setCurrentItem(currentPosition, false);
                        updateRatingUI();
                    } else {
                        Toast.makeText(FeaturedContentViewerActivity.this, 
                            "No featured content available", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                } else {
                    Toast.makeText(FeaturedContentViewerActivity.this, 
                        "Failed to load featured content", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
            
            @Override
            public void onFailure(Call<ApiResponse<List<RatedContent>>> call, Throwable t) {
                // A network or conversion failure is handled like a rejected response: the message
                // is shown and the screen closes.
                progressBar.setVisibility(View.GONE);
                Toast.makeText(FeaturedContentViewerActivity.this, 
                    "Error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }
    
    /**
     * Does nothing before content has loaded or when the position is out of range, and silently
     * returns when there is no token.
     */
    private void submitRating(String rating) {
        if (contentList.isEmpty() || currentPosition >= contentList.size()) {
            return;
        }
        
        // The item is captured now, so the callback updates the item that was actually rated even
        // if the user swipes away before the reply arrives.
        RatedContent content = contentList.get(currentPosition);
        String token = TokenManager.getToken(this);
        
        if (token == null) {
            return;
        }
        
        // The request body holds a single key, for example rating mapped to "epic".
        Map<String, Object> ratingData = new HashMap<>();
        ratingData.put("rating", rating);
        
        Call<ApiResponse<Object>> call = apiService.rateContent(
            "Bearer " + token, "group/rate-content", content.getId(), ratingData);
        
        call.enqueue(new Callback<ApiResponse<Object>>() {
            @Override
            public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    // Update local content rating; a new rating replaces the user's earlier one
                    String previousRating = content.getUserRating();
                    currentUserRating = rating;
                    content.setUserRating(rating);
                    if (!rating.equals(previousRating)) {
                        if (previousRating != null) {
                            content.decrementRatingCount(previousRating);
                        }
                        content.incrementRatingCount(rating);
                    }
                    // Redraws from the item at currentPosition, which may not be the rated item if
                    // the page changed meanwhile.
                    updateRatingUI();
                    
                    Toast.makeText(FeaturedContentViewerActivity.this, 
                        "Rating submitted!", Toast.LENGTH_SHORT).show();
                } else {
                    // A rejected rating leaves the local item and its counts unchanged.
                    Toast.makeText(FeaturedContentViewerActivity.this, 
                        "Failed to submit rating", Toast.LENGTH_SHORT).show();
                }
            }
            
            @Override
            public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
                Toast.makeText(FeaturedContentViewerActivity.this, 
                    "Error submitting rating", Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    /**
     * Called after loading, on each page change and after an accepted rating; it returns early
     * while the list is empty or the index is out of range.
     */
    private void updateRatingUI() {
        if (contentList.isEmpty() || currentPosition >= contentList.size()) {
            return;
        }
        
        RatedContent content = contentList.get(currentPosition);
        // Refreshed from the item itself, so a swipe shows that item's stored rating rather than
        // the last one submitted.
        currentUserRating = content.getUserRating();
        
        // Reset all button states
        resetRatingButtonStyles();
        
        // Highlight user's rating if exists
        if (currentUserRating != null) {
            // All buttons were cleared just before, so at most one stays highlighted. A rating
            // outside the four constants highlights none and shows "Your rating: " with an empty
            // name.
            highlightRatingButton(currentUserRating);
            currentRatingText.setText("Your rating: " + getRatingDisplayName(currentUserRating));
        } else {
            currentRatingText.setText("Rate this content");
        }
        
        // Update rating stats
        updateRatingStats(content);
    }
    
    /**
     * Clears any highlight by painting all four rating buttons transparent.
     */
    private void resetRatingButtonStyles() {
        // Reset to default colors
        btnRatingFunny.setBackgroundColor(getColor(android.R.color.transparent));
        btnRatingReallyFunny.setBackgroundColor(getColor(android.R.color.transparent));
        btnRatingHilarious.setBackgroundColor(getColor(android.R.color.transparent));
        btnRatingEpic.setBackgroundColor(getColor(android.R.color.transparent));
    }
    
    private void highlightRatingButton(String rating) {
        int highlightColor = getColor(R.color.colorPrimary);
        
        // A rating string that matches none of the four constants leaves every button
        // unhighlighted.
        switch (rating) {
            case RATING_FUNNY:
                btnRatingFunny.setBackgroundColor(highlightColor);
                break;
            case RATING_REALLY_FUNNY:
                btnRatingReallyFunny.setBackgroundColor(highlightColor);
                break;
            case RATING_HILARIOUS:
                btnRatingHilarious.setBackgroundColor(highlightColor);
                break;
            case RATING_EPIC:
                btnRatingEpic.setBackgroundColor(highlightColor);
                break;
        }
    }
    
    private String getRatingDisplayName(String rating) {
        switch (rating) {
            case RATING_FUNNY: return "Funny";
            case RATING_REALLY_FUNNY: return "Really Funny";
            case RATING_HILARIOUS: return "Hilarious";
            case RATING_EPIC: return "Epic";
            default: return "";
        }
    }
    
    /**
     * Builds a summary such as "5 ratings • 😄 2 🔥 3" that lists only kinds with a nonzero count.
     * trim removes the trailing space left when the epic count is zero.
     */
    private void updateRatingStats(RatedContent content) {
        int totalRatings = content.getTotalRatings();
        if (totalRatings == 0) {
            ratingStatsText.setText("No ratings yet - be the first!");
        } else {
            StringBuilder stats = new StringBuilder();
            // The plural "s" is added only above one: 1 gives "1 rating" and 2 gives "2 ratings".
            stats.append(totalRatings).append(" rating").append(totalRatings > 1 ? "s" : "").append(" • ");
            
            if (content.getFunnyCount() > 0) {
                stats.append("😄 ").append(content.getFunnyCount()).append(" ");
            }
            if (content.getReallyFunnyCount() > 0) {
                stats.append("😂 ").append(content.getReallyFunnyCount()).append(" ");
            }
            if (content.getHilariousCount() > 0) {
                stats.append("🤣 ").append(content.getHilariousCount()).append(" ");
            }
            if (content.getEpicCount() > 0) {
                stats.append("🔥 ").append(content.getEpicCount());
            }
            
            ratingStatsText.setText(stats.toString().trim());
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow behaves the same as the back button.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
