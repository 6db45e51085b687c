/*
 * Shows one row per attached image path, with a placeholder picture and a remove button, and
 * reports taps on either to an optional listener. The path list is held by reference, and a null
 * list yields zero items. The listener is set separately through setOnImageClickListener, and a
 * tap before that call does nothing.
 */
package com.telnelor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.telnelor.R;

import java.util.List;

public class ImageAttachmentAdapter extends RecyclerView.Adapter<ImageAttachmentAdapter.ImageViewHolder> {

    private Context context;
    private List<String> imagePaths;
    private OnImageClickListener listener;

    public interface OnImageClickListener {
        void onImageClick(String imagePath, int position);
        void onRemoveImage(String imagePath, int position);
    }

    public ImageAttachmentAdapter(Context context, List<String> imagePaths) {
        this.context = context;
        this.imagePaths = imagePaths;
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_image_attachment, parent, false);
        return new ImageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, int position) {
        String imagePath = imagePaths.get(position);
        holder.bind(imagePath, position);
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty rather than failing.
        return imagePaths != null ? imagePaths.size() : 0;
    }

    public void setOnImageClickListener(OnImageClickListener listener) {
        this.listener = listener;
    }

    class ImageViewHolder extends RecyclerView.ViewHolder {
        private ImageView attachedImage;
        private ImageButton removeButton;

        public ImageViewHolder(View itemView) {
            super(itemView);
            attachedImage = itemView.findViewById(R.id.attachedImage);
            removeButton = itemView.findViewById(R.id.removeButton);
        }

        /**
         * Both click lambdas capture the path and the position passed in at bind time. They are
         * replaced on each bind, so a recycled holder reports the item it was most recently bound
         * to.
         */
        public void bind(String imagePath, int position) {
            // Shows a placeholder; the image at imagePath is not loaded
            attachedImage.setImageResource(R.drawable.ic_image);
            
            attachedImage.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onImageClick(imagePath, position);
                }
            });
            
            removeButton.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onRemoveImage(imagePath, position);
                }
            });
        }
    }
}
