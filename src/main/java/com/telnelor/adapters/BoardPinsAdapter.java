/*
 * Shows pinned board items in a RecyclerView, choosing each row's look from the pin's content.
 * Content that parses as JSON with type "link" is shown as a link whose icon depends on the URL's
 * domain, and tapping it opens the URL in an outside app. Every other pin is shown as message or
 * plain text, and taps go to the click listener. The unpin button always goes to the listener.
 * removePin edits the held list in place and animates just that row.
 */
package com.telnelor.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.telnelor.R;
import com.telnelor.models.BoardPin;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class BoardPinsAdapter extends RecyclerView.Adapter<BoardPinsAdapter.ViewHolder> {

    private Context context;
    private List<BoardPin> pins;
    private SimpleDateFormat dateFormat;
    private OnPinClickListener clickListener;

    public interface OnPinClickListener {
        void onPinClick(BoardPin pin);
        void onUnpinClick(BoardPin pin);
    }

    public BoardPinsAdapter(Context context, List<BoardPin> pins) {
        this.context = context;
        this.pins = pins;
        // A long date pattern (month name, day, year) built here but not used by the holder
        // methods.
        this.dateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
    }

    public void setOnPinClickListener(OnPinClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_board_pin, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        BoardPin pin = pins.get(position);
        holder.bind(pin);
    }

    @Override
    public int getItemCount() {
        return pins.size();
    }

    public void updateItems(List<BoardPin> newPins) {
        this.pins = newPins;
        notifyDataSetChanged();
    }

    /**
     * Finds the pin with indexOf, so matching follows BoardPin's equals. It removes the entry from
     * the list object handed to the constructor or to updateItems, which changes the caller's list
     * too. A pin that is not found changes nothing.
     */
    public void removePin(BoardPin pin) {
        int position = pins.indexOf(pin);
        if (position >= 0) {
            pins.remove(position);
            notifyItemRemoved(position);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iconType;
        TextView textContent;
        TextView textPinnedBy;
        TextView textReason;
        ImageView buttonUnpin;

        ViewHolder(View itemView) {
            super(itemView);
            iconType = itemView.findViewById(R.id.iconType);
            textContent = itemView.findViewById(R.id.textContent);
            textPinnedBy = itemView.findViewById(R.id.textPinnedBy);
            textReason = itemView.findViewById(R.id.textReason);
            buttonUnpin = itemView.findViewById(R.id.buttonUnpin);
        }

        void bind(BoardPin pin) {
            // Detect pin type from content JSON
            String pinType = detectPinType(pin.getContent());
            
            // Set type-specific properties
            if ("link".equals(pinType)) {
                setupLinkPin(pin);
            } else if (pin.isMessage()) {
                setupMessagePin(pin);
            } else {
                setupTextPin(pin);
            }

            // Always show the pin info
            textReason.setVisibility(View.VISIBLE);
            textReason.setText(pin.getPinInfo());

            // Set click listeners
            itemView.setOnClickListener(v -> {
                if ("link".equals(pinType)) {
                    openLink(pin);
                } else if (clickListener != null) {
                    clickListener.onPinClick(pin);
                }
            });

            buttonUnpin.setOnClickListener(v -> {
                if (clickListener != null) {
                    clickListener.onUnpinClick(pin);
                }
            });
        }
        
        /**
         * Null content, content that is not a JSON object, and JSON with no "type" field all give
         * "text". For example, {"type":"link"} gives "link", and a plain sentence gives "text".
         */
        private String detectPinType(String content) {
            if (content == null) return "text";
            
            try {
                JSONObject json = new JSONObject(content);
                return json.optString("type", "text");
            } catch (Exception e) {
                return "text";
            }
        }
        
        private void setupLinkPin(BoardPin pin) {
            try {
                JSONObject json = new JSONObject(pin.getContent());
                String title = json.optString("title", "Shared Link");
                String url = json.optString("url", "");
                json.optString("description", "");
                
                // Set link icon based on domain
                if (url.contains("youtube.com") || url.contains("youtu.be")) {
                    iconType.setImageResource(R.drawable.ic_play_circle);
                } else if (url.contains("facebook.com")) {
                    iconType.setImageResource(R.drawable.ic_chat);
                } else if (url.contains("instagram.com")) {
                    iconType.setImageResource(R.drawable.ic_photo);
                } else {
                    iconType.setImageResource(R.drawable.ic_attach);
                }
                
                textContent.setText(title);
                textPinnedBy.setText("Shared link \u2022 Tap to open");
                
            } catch (Exception e) {
                iconType.setImageResource(R.drawable.ic_attach);
                textContent.setText("Shared Link");
                textPinnedBy.setText(pin.getDisplayTitle());
            }
        }
        
        private void setupMessagePin(BoardPin pin) {
            iconType.setImageResource(R.drawable.ic_chat);
            textContent.setText(pin.getContent());
            textPinnedBy.setText(pin.getDisplayTitle());
        }
        
        private void setupTextPin(BoardPin pin) {
            iconType.setImageResource(R.drawable.ic_chat);
            textContent.setText(pin.getContent());
            textPinnedBy.setText(pin.getDisplayTitle());
        }
        
        private void openLink(BoardPin pin) {
            try {
                JSONObject json = new JSONObject(pin.getContent());
                String url = json.optString("url", "");
                // A link pin with no "url" field, or an empty one, shows a toast and does not
                // start an activity.
                if (!url.isEmpty()) {
                    Intent intent = new Intent(
                        Intent.ACTION_VIEW, 
                        Uri.parse(url)
                    );
                    context.startActivity(intent);
                } else {
                    Toast.makeText(context, "Invalid link", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Toast.makeText(context, "Error opening link", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
