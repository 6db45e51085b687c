package com.telnelor.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.telnelor.R;
import com.telnelor.models.MediaFeedItem;

import java.util.List;

/**
 * Pages of ImageGalleryActivity's ViewPager2: each MediaFeedItem image shown whole (fit to the
 * page) from its full file, with a spinner until Glide has it. The thumbnail is only a fallback
 * for items without a file path. Paths are resolved against the same server as the thumbnail
 * strip (ImageThumbnailAdapter); absolute URLs are used as they are.
 */
public class ImageGalleryAdapter extends RecyclerView.Adapter<ImageGalleryAdapter.ImageViewHolder> {

    private static final String TAG = "ImageGalleryAdapter";

    private final Context context;
    private final List<MediaFeedItem> imageList;

    public ImageGalleryAdapter(Context context, List<MediaFeedItem> imageList) {
        this.context = context;
        this.imageList = imageList;
    }

    @NonNull
    @Override
    public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_gallery_image, parent, false);
        return new ImageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ImageViewHolder holder, int position) {
        MediaFeedItem item = imageList.get(position);

        String path = item.getFilePath();
        if (path == null || path.isEmpty()) {
            path = item.getThumbnailUrl();
        }
        String imageUrl = getFullServerUrl(path);
        Log.d(TAG, "Loading image " + position + ": " + imageUrl);

        if (imageUrl == null) {
            Glide.with(context).clear(holder.galleryImageView);
            holder.imageProgressBar.setVisibility(View.GONE);
            holder.galleryImageView.setImageResource(R.drawable.ic_broken_image);
            return;
        }

        holder.imageProgressBar.setVisibility(View.VISIBLE);
        Glide.with(context)
            .load(imageUrl)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .error(R.drawable.ic_broken_image)
            .fitCenter()
            .listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    Log.e(TAG, "Failed to load " + model, e);
                    holder.imageProgressBar.setVisibility(View.GONE);
                    // false lets Glide show the error drawable.
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    holder.imageProgressBar.setVisibility(View.GONE);
                    return false;
                }
            })
            .into(holder.galleryImageView);
    }

    @Override
    public void onViewRecycled(@NonNull ImageViewHolder holder) {
        super.onViewRecycled(holder);
        Glide.with(context).clear(holder.galleryImageView);
    }

    @Override
    public int getItemCount() {
        return imageList != null ? imageList.size() : 0;
    }

    /**
     * Absolute http(s) URLs pass through; other paths are joined to the server base with exactly
     * one slash. Null for a null or empty path.
     */
    private static String getFullServerUrl(String relativePath) {
        if (relativePath == null || relativePath.isEmpty()) {
            return null;
        }
        if (relativePath.startsWith("http://") || relativePath.startsWith("https://")) {
            return relativePath;
        }
        // Same base as ImageThumbnailAdapter, so the page and its thumbnail come from one server.
        String baseUrl = "https://radio-server.example/api/".replace("/api/", "");
        if (!relativePath.startsWith("/")) {
            relativePath = "/" + relativePath;
        }
        return baseUrl + relativePath;
    }

    static class ImageViewHolder extends RecyclerView.ViewHolder {
        final ImageView galleryImageView;
        final ProgressBar imageProgressBar;

        ImageViewHolder(@NonNull View itemView) {
            super(itemView);
            galleryImageView = itemView.findViewById(R.id.galleryImageView);
            imageProgressBar = itemView.findViewById(R.id.imageProgressBar);
        }
    }
}
