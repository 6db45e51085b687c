/*
 * Full-screen image viewer that takes a list of media items and a start index from the launching
 * intent, keeps only the items that report isImage, and shows them in a swipeable pager above a
 * horizontal thumbnail strip. currentPosition is the shared state: swiping updates it through the
 * pager's page callback, and tapping a thumbnail updates it through onImageClick. Both paths
 * refresh the counter and title text. onCreate runs its steps in a fixed order, so the list is
 * filtered before either adapter is built, and both adapters read the same filtered list.
 */
package com.telnelor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.telnelor.R;
import com.telnelor.adapters.ImageGalleryAdapter;
import com.telnelor.adapters.ImageThumbnailAdapter;
import com.telnelor.models.MediaFeedItem;

import java.util.ArrayList;
import java.util.List;

public class ImageGalleryActivity extends AppCompatActivity implements ImageThumbnailAdapter.OnImageClickListener {

    private ViewPager2 galleryViewPager;
    private RecyclerView thumbnailRecyclerView;
    private TextView imageCountText;
    private TextView imageTitleText;
    
    private ImageGalleryAdapter galleryAdapter;
    private ImageThumbnailAdapter thumbnailAdapter;
    
    private List<MediaFeedItem> imageList = new ArrayList<>();
    /**
     * Index into the filtered imageList for the page on screen. updateImageInfo, shareCurrentImage
     * and the thumbnail highlight all read it, and each guards it against the list size before
     * use.
     */
    private int currentPosition = 0;
    private String folderName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_gallery);

        initViews();
        getIntentData();
        setupViewPager();
        setupThumbnailRecycler();
        updateImageInfo();
    }

    private void initViews() {
        galleryViewPager = findViewById(R.id.galleryViewPager);
        thumbnailRecyclerView = findViewById(R.id.thumbnailRecyclerView);
        imageCountText = findViewById(R.id.imageCountText);
        imageTitleText = findViewById(R.id.imageTitleText);

        findViewById(R.id.backButton).setOnClickListener(v -> finish());
        findViewById(R.id.shareButton).setOnClickListener(v -> shareCurrentImage());
    }

    private void getIntentData() {
        Intent intent = getIntent();
        if (intent != null) {
            currentPosition = intent.getIntExtra("position", 0);
            folderName = intent.getStringExtra("folderName");
            
            ArrayList<MediaFeedItem> receivedList = intent.getParcelableArrayListExtra("imageList");
            if (receivedList != null) {
                imageList = receivedList;
            }
        }
        
        if (imageList.isEmpty()) {
            Toast.makeText(this, "No images to display", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        
        // Filter only images
        List<MediaFeedItem> filteredImages = new ArrayList<>();
        for (MediaFeedItem item : imageList) {
            if (item.isImage()) {
                filteredImages.add(item);
            }
        }
        // From here on imageList holds only images, so later indexes refer to this shorter list;
        // for example, items [video, image, image] become a two-entry list.
        imageList = filteredImages;
        
        if (imageList.isEmpty()) {
            Toast.makeText(this, "No images found in folder", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void setupViewPager() {
        galleryAdapter = new ImageGalleryAdapter(this, imageList);
        galleryViewPager.setAdapter(galleryAdapter);
        
        // Set initial position
        if (currentPosition < imageList.size()) {
            // Passing false jumps straight to the starting page without a scroll animation. An
            // index at or past the end is ignored, and the pager stays on page 0.
            galleryViewPager.setCurrentItem(currentPosition, false);
        }
        
        galleryViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Keeps currentPosition, the counter text and the highlighted thumbnail in step on
                // every page change. It relies on thumbnailAdapter, which onCreate assigns right
                // after this method.
                currentPosition = position;
                updateImageInfo();
                thumbnailAdapter.setSelectedPosition(position);
                thumbnailRecyclerView.smoothScrollToPosition(position);
            }
        });
    }

    private void setupThumbnailRecycler() {
        // The activity itself is passed as the click listener, so thumbnail taps arrive in
        // onImageClick. The highlight starts at the same index the pager opened on.
        thumbnailAdapter = new ImageThumbnailAdapter(this, imageList, this);
        thumbnailAdapter.setSelectedPosition(currentPosition);
        
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        thumbnailRecyclerView.setLayoutManager(layoutManager);
        thumbnailRecyclerView.setAdapter(thumbnailAdapter);
        
        // Scroll to current position
        thumbnailRecyclerView.scrollToPosition(currentPosition);
    }

    private void updateImageInfo() {
        if (currentPosition < imageList.size()) {
            MediaFeedItem currentImage = imageList.get(currentPosition);
            
            // Shown one-based: index 2 in a list of 5 reads "3 of 5".
            imageCountText.setText(String.format("%d of %d", currentPosition + 1, imageList.size()));
            
            // The title falls back from the original file name, to the stored file name, to a
            // numbered label, treating null and empty alike; with both names empty at index 2, the
            // title is "Image 3".
            String title = currentImage.getOriginalFileName();
            if (title == null || title.isEmpty()) {
                title = currentImage.getFileName();
            }
            if (title == null || title.isEmpty()) {
                title = "Image " + (currentPosition + 1);
            }
            imageTitleText.setText(title);
        }
    }

    private void shareCurrentImage() {
        if (currentPosition < imageList.size()) {
            MediaFeedItem currentImage = imageList.get(currentPosition);
            
            // Create share intent
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // Only the file path is shared, as plain text; no image data or content URI is
            // attached.
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Shared from PTT Radio");
            shareIntent.putExtra(Intent.EXTRA_TEXT, "Check out this image: " + currentImage.getFilePath());
            
            startActivity(Intent.createChooser(shareIntent, "Share Image"));
        }
    }

    @Override
    public void onImageClick(int position) {
        currentPosition = position;
        // Animated jump. The resulting page change also fires onPageSelected, which moves the
        // thumbnail highlight.
        galleryViewPager.setCurrentItem(position, true);
        updateImageInfo();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
