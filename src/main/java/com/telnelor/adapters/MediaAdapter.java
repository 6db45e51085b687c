/*
 * Fills a list of media tiles from one of two sources, chosen by which constructor is used. Media
 * items open MediaViewerActivity on tap, while GroupMedia items send taps and long presses to an
 * OnMediaClickListener. onBindViewHolder and getItemCount branch on useGroupMedia and read only
 * the matching list, because the other list stays null in group mode. Both bind paths follow the
 * same steps: turn a relative path into a full URL for Glide, pick a display name, show a readable
 * file size, and show a play icon for videos.
 */
package com.telnelor.adapters;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.telnelor.R;
import com.telnelor.activities.MediaViewerActivity;
import com.telnelor.models.GroupMedia;
import com.telnelor.models.Media;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.MediaViewHolder> {
    /**
     * Set only by the Media constructor and null in group mode, which is why bindGroupMedia takes
     * its context from the row view.
     */
    private Context context;
    private List<Media> mediaList;
    private List<GroupMedia> groupMediaList;
    private OnMediaClickListener clickListener;
    private SimpleDateFormat dateFormat;
    /**
     * Set only by the GroupMedia constructor and never changed, so an adapter stays in one mode
     * for its whole life.
     */
    private boolean useGroupMedia = false;

    public interface OnMediaClickListener {
        void onMediaClick(GroupMedia media);
        void onMediaLongClick(GroupMedia media);
    }

    /**
     * Media mode starts with an empty list, so getItemCount returns 0 before setMediaList is
     * called.
     */
    public MediaAdapter(Context context) {
        this.context = context;
        this.mediaList = new ArrayList<>();
        this.dateFormat = new SimpleDateFormat("MMM d", Locale.getDefault());
    }

    /**
     * Group mode keeps the given list by reference, and mediaList stays null.
     */
    public MediaAdapter(List<GroupMedia> groupMediaList, OnMediaClickListener clickListener) {
        this.groupMediaList = groupMediaList;
        this.clickListener = clickListener;
        this.useGroupMedia = true;
        this.dateFormat = new SimpleDateFormat("MMM d", Locale.getDefault());
    }

    /**
     * Only changes what is shown in Media mode; in group mode, onBindViewHolder and getItemCount
     * never read mediaList.
     */
    public void setMediaList(List<Media> mediaList) {
        this.mediaList = mediaList;
        notifyDataSetChanged();
    }

    @Override
    public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_media, parent, false);
        return new MediaViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MediaViewHolder holder, int position) {
        if (useGroupMedia) {
            bindGroupMedia(holder, position);
        } else {
            bindMedia(holder, position);
        }
    }

    /**
     * The display name is the last path segment of the media URL. When the URL is null or empty,
     * it falls back to the sender name and then to a fixed label.
     */
    private void bindMedia(MediaViewHolder holder, int position) {
        Media media = mediaList.get(position);

        // Load thumbnail with Glide
        String thumbnailUrl = getFullServerUrl(media.getThumbnailUrl());
        Log.d("MediaAdapter", "Loading Media thumbnail: " + thumbnailUrl + " (original: " + media.getThumbnailUrl() + ")");
        Glide.with(context)
                .load(thumbnailUrl)
                .placeholder(R.drawable.ic_media_placeholder)
                .error(R.drawable.ic_media_error)
                .centerCrop()
                .into(holder.ivThumbnail);

        // Set media info - extract filename from URL or use sender name
        String filename = media.getUrl() == null || media.getUrl().isEmpty() ? null : extractFilenameFromUrl(media.getUrl());

        if (filename == null || filename.isEmpty()) {
            filename = media.getSenderName();
        }
        if (filename == null || filename.isEmpty()) {
            filename = "Media File";
        }

        // Clean up any newline characters from the filename
        filename = filename.trim().replaceAll("[\\n\\r\\t]", "");
        holder.tvSender.setText(filename);

        // Show file size
        String fileSizeText = formatFileSize(media.getFileSize());
        // The timestamp view shows the file size here, not a time.
        holder.tvTimestamp.setText(fileSizeText);

        // Show media type overlay for videos
        if ("video".equals(media.getType())) {
            holder.ivMediaType.setVisibility(View.VISIBLE);
            holder.ivMediaType.setImageResource(R.drawable.ic_play_circle);
        } else {
            holder.ivMediaType.setVisibility(View.GONE);
        }

        // Set click listener to navigate to MediaViewerActivity
        holder.itemView.setOnClickListener(v -> {
            // The viewer receives the raw media URL, not the full URL built for the thumbnail,
            // along with the type and the sender name under these extra keys.
            Intent intent = new Intent(context, MediaViewerActivity.class);
            intent.putExtra("media_url", media.getUrl());
            intent.putExtra("media_type", media.getType());
            intent.putExtra("sender_name", media.getSenderName());

            context.startActivity(intent);
        });
    }

    /**
     * Takes its Context from the row view because the context field is null in this mode. The
     * thumbnail path is preferred, and the file path is used when no thumbnail path exists.
     */
    private void bindGroupMedia(MediaViewHolder holder, int position) {
        GroupMedia media = groupMediaList.get(position);
        Context ctx = holder.itemView.getContext();

        // Load thumbnail with Glide
        String mediaPath = media.getThumbnailPath() != null ? media.getThumbnailPath() : media.getFilePath();
        String thumbnailUrl = getFullServerUrl(mediaPath);
        Log.d("MediaAdapter", "Loading GroupMedia thumbnail: " + thumbnailUrl + " (original: " + mediaPath + ")");
        Glide.with(ctx)
                .load(thumbnailUrl)
                .placeholder(R.drawable.ic_media_placeholder)
                .error(R.drawable.ic_media_error)
                .centerCrop()
                .into(holder.ivThumbnail);

        // Set media info - extract filename from path or use original name
        String filename = media.getOriginalName();

        // The original name takes precedence; otherwise the last segment of the stored file path
        // is used.
        if (filename == null || filename.isEmpty()) {
            // Extract filename from filePath URL
            filename = extractFilenameFromUrl(media.getFilePath());
        }

        if (filename == null || filename.isEmpty()) {
            filename = "Unknown File";
        }

        // Clean up any newline characters from the filename
        filename = filename.trim().replaceAll("[\\n\\r\\t]", "");

        holder.tvSender.setText(filename);

        // Show file size
        long fileSize = media.getFileSize();
        String fileSizeText = formatFileSize(fileSize);
        holder.tvTimestamp.setText(fileSizeText);

        // Show media type overlay for videos
        if ("video".equals(media.getMediaType())) {
            holder.ivMediaType.setVisibility(View.VISIBLE);
            holder.ivMediaType.setImageResource(R.drawable.ic_play_circle);
        } else {
            holder.ivMediaType.setVisibility(View.GONE);
        }

        // Set click listeners
        holder.itemView.setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.onMediaClick(media);
            }
        });

        // Returning true consumes the long press, so the normal click listener does not also fire
        // for it.
        holder.itemView.setOnLongClickListener(v -> {
            if (clickListener != null) {
                clickListener.onMediaLongClick(media);
            }
            return true;
        });
    }

    @Override
    public int getItemCount() {
        // Reads only the list for the current mode, since the other list is null in group mode.
        return useGroupMedia ? groupMediaList.size() : mediaList.size();
    }

    /**
     * Construct full server URL from relative path
     */
    private String getFullServerUrl(String relativePath) {
        // A null or empty path gives null, and an absolute http or https URL passes through
        // unchanged. Anything else is appended to a fixed base URL, with a leading slash added if
        // missing, so "uploads/a.jpg" and "/uploads/a.jpg" give the same result.
        if (relativePath == null || relativePath.isEmpty()) {
            return null;
        }

        if (relativePath.startsWith("http://") || relativePath.startsWith("https://")) {
            // Already a full URL
            return relativePath;
        }

        // Construct full URL using server base URL
        String baseUrl = "https://server.example";

        if (!relativePath.startsWith("/")) {
            relativePath = "/" + relativePath;
        }

        return baseUrl + relativePath;
    }

    /**
     * Extract filename from URL path
     */
    private String extractFilenameFromUrl(String url) {
        // Never returns null or empty: a null or empty input gives a fixed label, and any other
        // input gives a nonempty result.
        if (url == null || url.isEmpty()) {
            return "Unknown file";
        }

        try {
            // Remove query parameters if present
            int queryIndex = url.indexOf('?');
            // Strips a query string, so "/files/clip.mp4?t=5" becomes "/files/clip.mp4". Because
            // the test is index > 0, a string that begins with '?' is kept whole.
            if (queryIndex > 0) {
                url = url.substring(0, queryIndex);
            }

            // Extract filename from path
            int lastSlash = url.lastIndexOf('/');
            // Returns the text after the last slash, which is "clip.mp4" in the example above.
            // When there is no slash, or the slash is the last character as in "/files/", the
            // whole string is returned.
            if (lastSlash >= 0 && lastSlash < url.length() - 1) {
                return url.substring(lastSlash + 1);
            }

            return url;
        } catch (Exception e) {
            return "Unknown file";
        }
    }

    /**
     * Format file size in human readable format
     */
    private String formatFileSize(long sizeInBytes) {
        // Uses 1024-based steps with one decimal place: 500 gives "500 B", 1536 gives "1.5 KB" and
        // 5242880 gives "5.0 MB". String.format uses the default locale, so the decimal separator
        // may be a comma.
        if (sizeInBytes < 1024) {
            return sizeInBytes + " B";
        } else if (sizeInBytes < 1024 * 1024) {
            return String.format("%.1f KB", sizeInBytes / 1024.0);
        } else if (sizeInBytes < 1024 * 1024 * 1024) {
            return String.format("%.1f MB", sizeInBytes / (1024.0 * 1024));
        } else {
            return String.format("%.1f GB", sizeInBytes / (1024.0 * 1024 * 1024));
        }
    }

    /**
     * Holds the four views of item_media, looked up once when a row is created so that binds avoid
     * repeated findViewById calls.
     */
    static class MediaViewHolder extends RecyclerView.ViewHolder {
        ImageView ivThumbnail;
        ImageView ivMediaType;
        TextView tvSender;
        TextView tvTimestamp;

        MediaViewHolder(View itemView) {
            super(itemView);
            ivThumbnail = itemView.findViewById(R.id.iv_thumbnail);
            ivMediaType = itemView.findViewById(R.id.iv_media_type);
            tvSender = itemView.findViewById(R.id.tv_sender);
            tvTimestamp = itemView.findViewById(R.id.tv_timestamp);
        }
    }
}
