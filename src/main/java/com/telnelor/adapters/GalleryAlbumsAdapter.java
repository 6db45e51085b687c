/*
 * Feeds a list of gallery albums into a RecyclerView, one card per album. Each card shows the
 * album name, an optional description, the image count, an optional creator and a cover image.
 * onCreateViewHolder inflates the row, and the view holder looks up its child views once.
 * onBindViewHolder fills those views for a position and attaches click handlers that pass the
 * album and its position to a single listener. The adapter reads the caller's list directly, and
 * updateAlbums swaps in a new list and redraws every row.
 */
package com.telnelor.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telnelor.R;
import com.telnelor.models.GalleryAlbum;
import com.telnelor.utils.ImageLoader;

import java.util.List;

public class GalleryAlbumsAdapter extends RecyclerView.Adapter<GalleryAlbumsAdapter.AlbumViewHolder> {

    private Context context;
    private List<GalleryAlbum> albums;
    /**
     * Read when a row is clicked, not when it is bound, so a listener set after binding still
     * receives clicks; while it is null, clicks are only logged.
     */
    private OnAlbumClickListener onAlbumClickListener;

    public interface OnAlbumClickListener {
        void onAlbumClick(GalleryAlbum album, int position);
        void onAlbumLongClick(GalleryAlbum album, int position);
    }

    /**
     * Keeps the caller's list object itself rather than a copy, so changes the caller makes to it
     * appear only after the adapter is told to refresh, for example through updateAlbums.
     */
    public GalleryAlbumsAdapter(Context context, List<GalleryAlbum> albums) {
        this.context = context;
        this.albums = albums;
    }

    public void setOnAlbumClickListener(OnAlbumClickListener listener) {
        this.onAlbumClickListener = listener;
    }

    @NonNull
    @Override
    public AlbumViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false gives the row the parent's layout params while leaving
        // RecyclerView to attach it.
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_gallery_album, parent, false);
        return new AlbumViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AlbumViewHolder holder, int position) {
        GalleryAlbum album = albums.get(position);

        // Set album name
        holder.albumName.setText(album.getName());

        // Set description (if available)
        if (album.getDescription() != null && !album.getDescription().isEmpty()) {
            holder.albumDescription.setText(album.getDescription());
            holder.albumDescription.setVisibility(View.VISIBLE);
        } else {
            // GONE removes the row's space, not just its text; visibility is set in both branches
            // because recycled holders keep whatever state the previous album left.
            holder.albumDescription.setVisibility(View.GONE);
        }

        // Set image count
        String imageCountText = album.getImageCount() + " " +
                (album.getImageCount() == 1 ? "image" : "images");
        // Pluralised by exact count: 1 gives "1 image", while 0 or 3 give "0 images" and "3
        // images".
        holder.imageCount.setText(imageCountText);

        // Set creator name (if available)
        if (album.getCreatorName() != null && !album.getCreatorName().isEmpty()) {
            holder.creatorName.setText("by " + album.getCreatorName());
            holder.creatorName.setVisibility(View.VISIBLE);
        } else {
            holder.creatorName.setVisibility(View.GONE);
        }

        // Load cover image
        if (album.getCoverImageUrl() != null && !album.getCoverImageUrl().isEmpty()) {
            // Loading is delegated to ImageLoader; when there is no URL the placeholder is set
            // explicitly, so a recycled row does not keep another album's cover.
            ImageLoader.loadImage(context, album.getCoverImageUrl(), holder.coverImage);
        } else {
            // Default placeholder
            holder.coverImage.setImageResource(R.drawable.ic_photo);
        }

        // Set click listener
        holder.itemView.setOnClickListener(v -> {
            // The lambda captures the album and position from this bind, so the reported position
            // is the one that was current when the row was bound.
            Log.d("GalleryAlbumsAdapter", "Album clicked: " + album.getName() + " at position " + position);
            if (onAlbumClickListener != null) {
                Log.d("GalleryAlbumsAdapter", "Calling onAlbumClick listener");
                onAlbumClickListener.onAlbumClick(album, position);
            } else {
                Log.e("GalleryAlbumsAdapter", "No onAlbumClickListener set!");
            }
        });

        // Set long click listener
        holder.itemView.setOnLongClickListener(v -> {
            Log.d("GalleryAlbumsAdapter", "Long click detected on album: " + album.getName());
            if (onAlbumClickListener != null) {
                Log.d("GalleryAlbumsAdapter", "Calling onAlbumLongClick listener");
                onAlbumClickListener.onAlbumLongClick(album, position);
                // Returning true marks the long press as consumed; with no listener, false leaves
                // it unhandled by this view.
                return true;
            } else {
                Log.w("GalleryAlbumsAdapter", "No onAlbumClickListener set!");
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows instead of failing.
        return albums != null ? albums.size() : 0;
    }

    /**
     * Static holder that looks up each child view once at creation, so binding does no view
     * searches.
     */
    static class AlbumViewHolder extends RecyclerView.ViewHolder {
        ImageView coverImage;
        TextView albumName;
        TextView albumDescription;
        TextView imageCount;
        TextView creatorName;

        public AlbumViewHolder(@NonNull View itemView) {
            super(itemView);
            coverImage = itemView.findViewById(R.id.albumCoverImage);
            albumName = itemView.findViewById(R.id.albumName);
            albumDescription = itemView.findViewById(R.id.albumDescription);
            imageCount = itemView.findViewById(R.id.imageCount);
            creatorName = itemView.findViewById(R.id.creatorName);
        }
    }

    public void updateAlbums(List<GalleryAlbum> newAlbums) {
        this.albums = newAlbums;
        // notifyDataSetChanged rebinds every visible row, because no per-item difference between
        // the old and new lists is computed.
        notifyDataSetChanged();
    }
}
