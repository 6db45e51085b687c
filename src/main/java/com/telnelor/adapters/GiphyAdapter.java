/*
 * Shows GIF previews in a RecyclerView from a list the adapter owns. Each animated preview is
 * loaded through Glide, and taps are reported to one listener. updateGifs replaces the whole list
 * and redraws every row, while addGifs appends items and announces only the inserted range, which
 * suits results that arrive in pages. The view holder is an inner class that reads the adapter's
 * context and listener when it binds and when it is clicked.
 */
package com.telnelor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.telnelor.R;
import com.telnelor.models.GiphyGif;

import java.util.ArrayList;
import java.util.List;

public class GiphyAdapter extends RecyclerView.Adapter<GiphyAdapter.GifViewHolder> {
    
    private List<GiphyGif> gifs;
    private Context context;
    private OnGifClickListener clickListener;
    
    public interface OnGifClickListener {
        void onGifClick(GiphyGif gif);
    }
    
    public GiphyAdapter(Context context) {
        this.context = context;
        // The adapter owns this list; both update methods copy elements into it, so neither keeps
        // a reference to the caller's list.
        this.gifs = new ArrayList<>();
    }
    
    public void setOnGifClickListener(OnGifClickListener listener) {
        this.clickListener = listener;
    }
    
    public void updateGifs(List<GiphyGif> newGifs) {
        // Cleared first, so a null argument leaves the grid empty.
        gifs.clear();
        if (newGifs != null) {
            gifs.addAll(newGifs);
        }
        notifyDataSetChanged();
    }
    
    public void addGifs(List<GiphyGif> newGifs) {
        if (newGifs != null && !newGifs.isEmpty()) {
            // With 20 items and 10 new ones, rows 20 to 29 are announced as inserted, so the
            // existing rows are not rebound.
            int startPosition = gifs.size();
            gifs.addAll(newGifs);
            notifyItemRangeInserted(startPosition, newGifs.size());
        }
    }
    
    @NonNull
    @Override
    public GifViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with the parent's context rather than the stored one, without attaching the
        // row; RecyclerView attaches it itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_gif_preview, parent, false);
        return new GifViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(@NonNull GifViewHolder holder, int position) {
        GiphyGif gif = gifs.get(position);
        holder.bind(gif);
    }
    
    @Override
    public int getItemCount() {
        return gifs.size();
    }
    
    class GifViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageGif;
        
        public GifViewHolder(@NonNull View itemView) {
            super(itemView);
            imageGif = itemView.findViewById(R.id.imageGifPreview);
        }
        
        public void bind(GiphyGif gif) {
            String previewUrl = gif.getPreviewUrl();
            if (previewUrl != null) {
                // asGif keeps the preview animated. DiskCacheStrategy.ALL caches both the source
                // and the transformed result. The placeholder shows while the GIF loads, and the
                // error drawable replaces it if loading fails.
                Glide.with(context)
                        .asGif()
                        .load(previewUrl)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerCrop()
                        .placeholder(R.drawable.ic_gif_placeholder)
                        .error(R.drawable.ic_gif_error)
                        .into(imageGif);
            } else {
                // Clearing cancels any request still pending for this recycled view, so an earlier
                // GIF cannot land in it later.
                Glide.with(context).clear(imageGif);
                imageGif.setImageDrawable(null);
            }
            
            itemView.setOnClickListener(v -> {
                if (clickListener != null) {
                    clickListener.onGifClick(gif);
                }
            });
        }
    }
}
