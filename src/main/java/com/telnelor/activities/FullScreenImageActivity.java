/*
 * Shows a swipeable, full-screen set of media items passed in by URL, with an "n / total" counter
 * and an optional album title. onCreate hides the status bar and action bar and reads the URL
 * list, the matching MIME types, the start position and the album name from the intent. It logs
 * each item and then binds the views and the ViewPager2. The counter is set first from the start
 * position and then refreshed on each page change.
 */
package com.telnelor.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.telnelor.R;
import com.telnelor.adapters.FullScreenImageAdapter;

import java.util.ArrayList;

public class FullScreenImageActivity extends AppCompatActivity {

    private ViewPager2 viewPager;
    private TextView positionTextView;
    private TextView albumNameTextView;
    private ImageView backButton;
    private ArrayList<String> photoUrls;
    private ArrayList<String> mimeTypes;
    private int currentPosition;
    private String albumName;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Make the activity full screen
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        // Hide the action bar
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        
        setContentView(R.layout.activity_full_screen_image);
        
        // Get data from intent
        photoUrls = getIntent().getStringArrayListExtra("photo_urls");
        mimeTypes = getIntent().getStringArrayListExtra("mime_types");
        currentPosition = getIntent().getIntExtra("current_position", 0);
        albumName = getIntent().getStringExtra("album_name");
        
        // Missing extras become empty lists, so the logging loop, the adapter and the counter
        // never receive null. The two lists are matched by index.
        if (photoUrls == null) photoUrls = new ArrayList<>();
        if (mimeTypes == null) mimeTypes = new ArrayList<>();

        Log.d("FullScreenImageActivity", "Received " + photoUrls.size() + " URLs");
        for (int i = 0; i < photoUrls.size(); i++) {
            String url = photoUrls.get(i);
            // mimeTypes may be shorter than photoUrls; an item with no matching type is logged as
            // "unknown".
            String mimeType = i < mimeTypes.size() ? mimeTypes.get(i) : "unknown";
            Log.d("FullScreenImageActivity", "Item " + i + ": " + url + " (MIME: " + mimeType + ")");
        }

        initializeViews();
        setupViewPager();
    }
    
    private void initializeViews() {
        viewPager = findViewById(R.id.fullScreenViewPager);
        positionTextView = findViewById(R.id.photoPositionText);
        albumNameTextView = findViewById(R.id.albumNameText);
        backButton = findViewById(R.id.backButton);

        // Set album name
        if (albumNameTextView != null && albumName != null) {
            albumNameTextView.setText(albumName);
        }

        // Setup back button
        if (backButton != null) {
            backButton.setOnClickListener(v -> finish());
        }

        // Sets the counter for the start position before the pager reports any page.
        updatePosition(currentPosition);
    }
    
    private void setupViewPager() {
        FullScreenImageAdapter adapter = new FullScreenImageAdapter(this, photoUrls, mimeTypes);
        viewPager.setAdapter(adapter);
        // Jumps to the requested start item without a scroll animation.
        viewPager.setCurrentItem(currentPosition, false);
        
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                updatePosition(position);
            }
        });
    }
    
    private void updatePosition(int position) {
        if (positionTextView != null && photoUrls != null) {
            // Positions are zero-based, so position 2 of 5 items displays "3 / 5".
            positionTextView.setText((position + 1) + " / " + photoUrls.size());
        }
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
