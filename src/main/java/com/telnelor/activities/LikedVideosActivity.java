/*
 * Screen listing the videos a user has liked within one group, with a search box, the user's own
 * counts and a top-three podium. onCreate reads the group id from the intent and closes at once if
 * it is absent. It then builds the views and list adapter, and loadData starts two independent
 * Retrofit calls, one for the leaderboard and one for the liked videos, each authorised with the
 * bearer token from TokenManager. The leaderboard reply fills the podium and stats; the videos
 * reply fills the list or the empty state. Search and clear refetch only the list, while a
 * successful unlike refetches both.
 */
package com.telnelor.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.telnelor.R;
import com.telnelor.adapters.LikedVideosAdapter;
import com.telnelor.models.ApiResponse;
import com.telnelor.models.GroupLeaderboardResponse;
import com.telnelor.models.LikedVideo;
import com.telnelor.models.LikedVideosResponse;
import com.telnelor.models.UserScore;
import com.telnelor.network.ApiClient;
import com.telnelor.network.ApiService;
import com.telnelor.utils.TokenManager;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LikedVideosActivity extends AppCompatActivity {
    private static final String TAG = "LikedVideosActivity";
    
    // UI Components
    private ImageView imageViewBack;
    private TextView textViewScore;
    private EditText editTextSearch;
    private MaterialButton buttonSearch;
    private MaterialButton buttonClear;
    private TextView textViewTotalLiked;
    private TextView textViewLikesReceived;
    private TextView textViewVideosPosted;
    private LinearLayout layoutFirstPlace;
    private LinearLayout layoutSecondPlace;
    private LinearLayout layoutThirdPlace;
    private CircleImageView imageViewFirstAvatar;
    private CircleImageView imageViewSecondAvatar;
    private CircleImageView imageViewThirdAvatar;
    private TextView textViewFirstName;
    private TextView textViewFirstScore;
    private TextView textViewSecondName;
    private TextView textViewSecondScore;
    private TextView textViewThirdName;
    private TextView textViewThirdScore;
    private RecyclerView recyclerViewLikedVideos;
    private LinearLayout layoutEmptyState;
    
    // Data
    private LikedVideosAdapter adapter;
    private ApiService apiService;
    /**
     * -1 is the missing-extra marker checked in onCreate. Every leaderboard and liked-videos
     * request is scoped to this id.
     */
    private int groupId;
    private String groupName;
    /**
     * Search text sent with every liked-videos request. The empty default means the first load is
     * unfiltered, and only the search and clear buttons change it.
     */
    private String currentSearch = "";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_liked_videos);
        
        // Get intent data
        groupId = getIntent().getIntExtra("group_id", -1);
        groupName = getIntent().getStringExtra("group_name");
        
        if (groupId == -1) {
            Toast.makeText(this, "Invalid group", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        
        // Views and listeners are wired before apiService is assigned. Click handlers only run
        // after onCreate returns, and loadData, the first code here to use apiService, is called
        // after the assignment.
        initViews();
        setupRecyclerView();
        setupClickListeners();
        
        // Initialize API service
        apiService = ApiClient.getInstance(this).getApiService();
        
        // Load data
        loadData();
    }
    
    private void initViews() {
        // Header
        imageViewBack = findViewById(R.id.imageViewBack);
        textViewScore = findViewById(R.id.textViewScore);
        
        // Search
        editTextSearch = findViewById(R.id.editTextSearch);
        buttonSearch = findViewById(R.id.buttonSearch);
        buttonClear = findViewById(R.id.buttonClear);
        
        // Stats
        textViewTotalLiked = findViewById(R.id.textViewTotalLiked);
        textViewLikesReceived = findViewById(R.id.textViewLikesReceived);
        textViewVideosPosted = findViewById(R.id.textViewVideosPosted);
        
        // Podium
        layoutFirstPlace = findViewById(R.id.layoutFirstPlace);
        layoutSecondPlace = findViewById(R.id.layoutSecondPlace);
        layoutThirdPlace = findViewById(R.id.layoutThirdPlace);
        imageViewFirstAvatar = findViewById(R.id.imageViewFirstAvatar);
        imageViewSecondAvatar = findViewById(R.id.imageViewSecondAvatar);
        imageViewThirdAvatar = findViewById(R.id.imageViewThirdAvatar);
        textViewFirstName = findViewById(R.id.textViewFirstName);
        textViewFirstScore = findViewById(R.id.textViewFirstScore);
        textViewSecondName = findViewById(R.id.textViewSecondName);
        textViewSecondScore = findViewById(R.id.textViewSecondScore);
        textViewThirdName = findViewById(R.id.textViewThirdName);
        textViewThirdScore = findViewById(R.id.textViewThirdScore);
        
        // List
        recyclerViewLikedVideos = findViewById(R.id.recyclerViewLikedVideos);
        layoutEmptyState = findViewById(R.id.layoutEmptyState);
    }
    
    private void setupRecyclerView() {
        // The adapter starts with an empty list; rows appear only once updateVideosList passes it
        // a non-empty reply.
        adapter = new LikedVideosAdapter(new ArrayList<>(), new LikedVideosAdapter.OnVideoClickListener() {
            @Override
            public void onVideoClick(LikedVideo video) {
                // Open video URL
                openVideoUrl(video.getVideoUrl());
            }
            
            @Override
            public void onUnlikeClick(LikedVideo video) {
                // Unlike the video using message ID
                unlikeVideo(video);
            }
        });
        
        recyclerViewLikedVideos.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewLikedVideos.setAdapter(adapter);
    }
    
    private void setupClickListeners() {
        imageViewBack.setOnClickListener(v -> finish());
        
        buttonSearch.setOnClickListener(v -> {
            // The query is trimmed, so "  clip " searches for "clip". Searching refetches only the
            // video list; the podium and stats are not reloaded.
            currentSearch = editTextSearch.getText().toString().trim();
            loadLikedVideos();
        });
        
        buttonClear.setOnClickListener(v -> {
            editTextSearch.setText("");
            currentSearch = "";
            loadLikedVideos();
        });
    }
    
    /**
     * Starts two asynchronous requests whose replies may arrive in either order. Each callback
     * touches only its own views, so neither depends on the other finishing first.
     */
    private void loadData() {
        loadLeaderboard();
        loadLikedVideos();
    }
    
    private void loadLeaderboard() {
        String token = TokenManager.getToken(this);
        // With no stored token, the request is skipped silently, and the podium and stats keep
        // whatever they showed.
        if (token == null) {
            return;
        }
        
        Call<GroupLeaderboardResponse> call = apiService.getGroupLeaderboard("Bearer " + token, groupId);
        call.enqueue(new Callback<GroupLeaderboardResponse>() {
            @Override
            public void onResponse(Call<GroupLeaderboardResponse> call, Response<GroupLeaderboardResponse> response) {
                // A reply after the screen is gone is dropped: Glide refuses to load for a destroyed activity.
                if (isFinishing() || isDestroyed()) return;
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    GroupLeaderboardResponse leaderboardResponse = response.body();
                    Log.d(TAG, "Leaderboard API success - users: " + 
                        (leaderboardResponse.getLeaderboard() != null ? leaderboardResponse.getLeaderboard().size() : 0));
                    updatePodium(leaderboardResponse.getLeaderboard());
                    updateUserStats(leaderboardResponse.getUserStats());
                } else {
                    // Any unsuccessful reply, including an HTTP success whose body reports
                    // failure, clears the podium through updatePodium(null), while the user stats
                    // texts are left as they were.
                    Log.e(TAG, "Leaderboard API error: " + response.code() + " - " + response.message());
                    updatePodium(null);
                }
            }
            
            @Override
            public void onFailure(Call<GroupLeaderboardResponse> call, Throwable t) {
                Log.e(TAG, "Leaderboard API failure: " + t.getMessage(), t);
                updatePodium(null);
            }
        });
    }
    
    private void loadLikedVideos() {
        String token = TokenManager.getToken(this);
        if (token == null) {
            return;
        }
        
        Call<LikedVideosResponse> call = apiService.getLikedVideos("Bearer " + token, groupId, currentSearch, 50);
        call.enqueue(new Callback<LikedVideosResponse>() {
            @Override
            public void onResponse(Call<LikedVideosResponse> call, Response<LikedVideosResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    List<LikedVideo> videos = response.body().getData();
                    updateVideosList(videos);
                } else {
                    Log.e(TAG, "Liked videos API error: " + response.code());
                    Toast.makeText(LikedVideosActivity.this, "Failed to load liked videos", Toast.LENGTH_SHORT).show();
                }
            }
            
            @Override
            public void onFailure(Call<LikedVideosResponse> call, Throwable t) {
                Log.e(TAG, "Liked videos API failure: " + t.getMessage(), t);
                Toast.makeText(LikedVideosActivity.this, "Network error", Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    /**
     * Fills up to three podium slots from the first three entries, in the order the list gives
     * them. Every slot is hidden first, so a shorter list, or null after an error, leaves no stale
     * entry on screen. For example, with two entries, first and second are shown and the third
     * slot stays hidden.
     */
    private void updatePodium(List<UserScore> leaderboard) {
        // Always hide podiums and start fresh
        layoutFirstPlace.setVisibility(View.GONE);
        layoutSecondPlace.setVisibility(View.GONE);
        layoutThirdPlace.setVisibility(View.GONE);
        
        if (leaderboard == null || leaderboard.isEmpty()) {
            Log.d(TAG, "No leaderboard data available");
            return;
        }
        
        // Check if we have first place
        if (leaderboard.size() > 0) {
            UserScore first = leaderboard.get(0);
            layoutFirstPlace.setVisibility(View.VISIBLE);
            
            String firstName = getDisplayUsername(first);
            textViewFirstName.setText(firstName);
            textViewFirstScore.setText(String.valueOf(first.getGroupScore()));
            loadUserAvatarById(imageViewFirstAvatar, first.getUserId());
            Log.d(TAG, "First place: " + firstName + " (ID: " + first.getUserId() + ", score: " + first.getGroupScore() + ")");
        }
        
        // Check if we have second place
        if (leaderboard.size() > 1) {
            UserScore second = leaderboard.get(1);
            layoutSecondPlace.setVisibility(View.VISIBLE);
            
            String secondName = getDisplayUsername(second);
            textViewSecondName.setText(secondName);
            textViewSecondScore.setText(String.valueOf(second.getGroupScore()));
            loadUserAvatarById(imageViewSecondAvatar, second.getUserId());
            Log.d(TAG, "Second place: " + secondName + " (ID: " + second.getUserId() + ", score: " + second.getGroupScore() + ")");
        }
        
        // Check if we have third place
        if (leaderboard.size() > 2) {
            UserScore third = leaderboard.get(2);
            layoutThirdPlace.setVisibility(View.VISIBLE);
            
            String thirdName = getDisplayUsername(third);
            textViewThirdName.setText(thirdName);
            textViewThirdScore.setText(String.valueOf(third.getGroupScore()));
            loadUserAvatarById(imageViewThirdAvatar, third.getUserId());
            Log.d(TAG, "Third place: " + thirdName + " (ID: " + third.getUserId() + ", score: " + third.getGroupScore() + ")");
        }
    }
    
    /**
     * Get the best available display name for a user
     */
    private String getDisplayUsername(UserScore user) {
        // Picks the trimmed display name, then the trimmed username, then an id label. Blank
        // values and the literal text "null" count as missing. For example, display name "  " with
        // username "ops " gives "ops", and both missing for id 7 gives "User #7".
        if (user == null) return "Unknown User";
        
        String displayName = user.getDisplayName();
        String username = user.getUsername();
        
        // Check display name first
        if (displayName != null && !displayName.trim().isEmpty() && !displayName.equals("null")) {
            return displayName.trim();
        }
        
        // Check username
        if (username != null && !username.trim().isEmpty() && !username.equals("null")) {
            return username.trim();
        }
        
        // Fallback
        return "User #" + user.getUserId();
    }
    
    /**
     * Load user avatar by ID using the direct endpoint
     */
    private void loadUserAvatarById(CircleImageView imageView, int userId) {
        // Use the direct avatar endpoint
        String avatarUrl = "https://media.radio-server.example/api/users/avatar/" + userId;
        Log.d(TAG, "Loading avatar by ID: " + avatarUrl);
        
        // The avatar URL is built from the user id alone, so no profile field is needed. The
        // placeholder shows while loading and stays if the request fails, and Glide ties the load
        // to this activity's lifecycle.
        Glide.with(this)
            .load(avatarUrl)
            .placeholder(R.drawable.ic_avatar_placeholder)
            .error(R.drawable.ic_avatar_placeholder)
            .into(imageView);
    }
    
    /**
     * Load user avatar from profile picture filename
     */
    private void loadUserAvatar(CircleImageView imageView, String profilePicture) {
        // Check if profile picture exists and is valid
        if (profilePicture != null && !profilePicture.isEmpty() && !profilePicture.equals("null")) {
            String avatarUrl = "https://media.radio-server.example/uploads/avatars/" + profilePicture;
            Log.d(TAG, "Loading avatar: " + avatarUrl);
            
            Glide.with(this)
                .load(avatarUrl)
                .placeholder(R.drawable.ic_avatar_placeholder)
                .error(R.drawable.ic_avatar_placeholder)
                .into(imageView);
        } else {
            Log.d(TAG, "No profile picture, using placeholder for user");
            // Always show placeholder if no valid profile picture
            imageView.setImageResource(R.drawable.ic_avatar_placeholder);
        }
    }
    
    private void updateUserStats(UserScore userStats) {
        // A null stats object leaves the score and stats texts as they were, which on first load
        // means the layout's defaults.
        if (userStats != null) {
            textViewScore.setText("Score: " + userStats.getScore());
            textViewTotalLiked.setText("Total Liked: " + userStats.getTotalLiked());
            textViewLikesReceived.setText("Likes Received: " + userStats.getLikesReceived());
            textViewVideosPosted.setText("Videos Posted: " + userStats.getVideosPosted());
        }
    }
    
    private void updateVideosList(List<LikedVideo> videos) {
        // A null or empty reply shows the empty state instead. The adapter is not updated in that
        // case, so it still holds its previous items while the list is hidden.
        if (videos == null || videos.isEmpty()) {
            recyclerViewLikedVideos.setVisibility(View.GONE);
            layoutEmptyState.setVisibility(View.VISIBLE);
        } else {
            recyclerViewLikedVideos.setVisibility(View.VISIBLE);
            layoutEmptyState.setVisibility(View.GONE);
            adapter.updateVideos(videos);
        }
    }
    
    private void openVideoUrl(String url) {
        // Any exception from parsing or launching, such as no installed app handling the URI, is
        // caught and reported with a toast instead of ending the activity.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Error opening video URL: " + e.getMessage(), e);
            Toast.makeText(this, "Cannot open video URL", Toast.LENGTH_SHORT).show();
        }
    }
    
    private void unlikeVideo(LikedVideo video) {
        String token = TokenManager.getToken(this);
        // Without a token, the unlike tap does nothing and gives no feedback.
        if (token == null) return;
        
        // Call the unlike API with the message ID
        Call<ApiResponse<Void>> call = apiService.unlikeVideo("Bearer " + token, video.getMessageId());
        call.enqueue(new Callback<ApiResponse<Void>>() {
            @Override
            public void onResponse(Call<ApiResponse<Void>> call, Response<ApiResponse<Void>> response) {
                // Success is judged by HTTP status alone, without reading the body. A success
                // reloads the podium, the stats and the list, not only the list.
                if (response.isSuccessful()) {
                    Toast.makeText(LikedVideosActivity.this, "Video unliked", Toast.LENGTH_SHORT).show();
                    // Reload data
                    loadData();
                } else {
                    Toast.makeText(LikedVideosActivity.this, "Failed to unlike video", Toast.LENGTH_SHORT).show();
                }
            }
            
            @Override
            public void onFailure(Call<ApiResponse<Void>> call, Throwable t) {
                Log.e(TAG, "Unlike API failure: " + t.getMessage(), t);
                Toast.makeText(LikedVideosActivity.this, "Network error", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
