/*
 * Fills RecyclerView cards with GroupEvent data in the layout item_group_event. onCreateViewHolder
 * inflates a card, and EventViewHolder looks up its child views once. onBindViewHolder takes the
 * event at the position and passes it to bind, which fills the text, shows or hides the optional
 * rows, picks the type icon and priority marker, and wires up the click handlers. The holders read
 * the adapter's context, listener and date formatters directly. The listener is looked up only
 * when a click happens, so a listener set after binding still receives clicks.
 */
package com.telnelor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.telnelor.R;
import com.telnelor.models.GroupEvent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class GroupEventsAdapter extends RecyclerView.Adapter<GroupEventsAdapter.EventViewHolder> {

    private Context context;
    private List<GroupEvent> events;
    private OnEventClickListener listener;
    /**
     * The 'Z' is quoted, so it is matched as a literal letter and not parsed as a zone, which
     * means the text is read in the formatter's default time zone.
     */
    private SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
    /**
     * Output format for the date row: the abbreviated month name followed by a two-digit day, in
     * the device locale.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd", Locale.getDefault());
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

    /**
     * Both callbacks receive the event and the adapter position that were captured when the card
     * was bound.
     */
    public interface OnEventClickListener {
        void onEventClick(GroupEvent event, int position);
        void onEventLongClick(GroupEvent event, int position);
    }

    /**
     * The list is kept by reference, so a caller that changes it must also call the matching
     * notify method.
     */
    public GroupEventsAdapter(Context context, List<GroupEvent> events) {
        this.context = context;
        this.events = events;
    }

    public void setOnEventClickListener(OnEventClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public EventViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_group_event, parent, false);
        return new EventViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull EventViewHolder holder, int position) {
        GroupEvent event = events.get(position);
        holder.bind(event, position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so onBindViewHolder is never reached with a null list.
        return events != null ? events.size() : 0;
    }

    /**
     * Not static, because binding needs the outer adapter's context, listener and formatters.
     */
    class EventViewHolder extends RecyclerView.ViewHolder {
        private CardView eventCard;
        private TextView eventTitle;
        private TextView eventDate;
        private TextView eventTime;
        private TextView eventDescription;
        private TextView eventLocation;
        private ImageView eventTypeIcon;
        private ImageView priorityIndicator;
        private ImageView hasImagesIcon;

        public EventViewHolder(@NonNull View itemView) {
            super(itemView);
            
            eventCard = itemView.findViewById(R.id.eventCard);
            eventTitle = itemView.findViewById(R.id.eventTitle);
            eventDate = itemView.findViewById(R.id.eventDate);
            eventTime = itemView.findViewById(R.id.eventTime);
            eventDescription = itemView.findViewById(R.id.eventDescription);
            eventLocation = itemView.findViewById(R.id.eventLocation);
            eventTypeIcon = itemView.findViewById(R.id.eventTypeIcon);
            priorityIndicator = itemView.findViewById(R.id.priorityIndicator);
            hasImagesIcon = itemView.findViewById(R.id.hasImagesIcon);
        }

        public void bind(GroupEvent event, int position) {
            // Set event title
            eventTitle.setText(event.getTitle());

            // Set event date
            try {
                // The expected input is yyyy-MM-dd'T'HH:mm:ss'Z'. It is shown as a short month
                // name and a two-digit day in the device locale. Google Calendar events carry only
                // their start.
                Date eventDateObj = event.getEventDate() != null
                        ? inputFormat.parse(event.getEventDate()) : event.getStartDateTime();
                // The date comes from the eventDate string when there is one, otherwise from the
                // startDateTime Date; if neither is present the row is cleared, so a reused card
                // does not keep an older date.
                if (eventDateObj != null) {
                    eventDate.setText(dateFormat.format(eventDateObj));
                } else {
                    eventDate.setText("");
                }
            } catch (ParseException e) {
                // If the string does not match inputFormat, the raw string is shown as it is
                // rather than leaving the row blank.
                eventDate.setText(event.getEventDate());
            }

            // Set event time
            if (event.isAllDay()) {
                // All-day events show fixed text in place of a time, and getFormattedDateTime is
                // not called for them.
                eventTime.setText("All Day");
            } else {
                eventTime.setText(event.getFormattedDateTime());
            }

            // Set description (show only if not empty)
            if (event.getDescription() != null && !event.getDescription().isEmpty()) {
                eventDescription.setText(event.getDescription());
                eventDescription.setVisibility(View.VISIBLE);
            } else {
                // GONE collapses the row's space, and the else branch is needed because a recycled
                // card may still show the previous event's description.
                eventDescription.setVisibility(View.GONE);
            }

            // Set location (show only if not empty)
            if (event.getLocation() != null && !event.getLocation().isEmpty()) {
                eventLocation.setText(event.getLocation());
                eventLocation.setVisibility(View.VISIBLE);
            } else {
                eventLocation.setVisibility(View.GONE);
            }

            // Set event type icon and color
            setEventTypeIcon(event.getEventType());

            // Set priority indicator
            setPriorityIndicator(event.getPriority());

            // Set images indicator
            if (event.hasImages()) {
                hasImagesIcon.setVisibility(View.VISIBLE);
                // The icon is tinted with the primary color each time it is shown.
                hasImagesIcon.setColorFilter(context.getResources().getColor(R.color.primary_color));
            } else {
                hasImagesIcon.setVisibility(View.GONE);
            }

            // Set click listeners
            eventCard.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onEventClick(event, position);
                }
            });

            eventCard.setOnLongClickListener(v -> {
                if (listener != null) {
                    listener.onEventLongClick(event, position);
                }
                // Returning true consumes the long press, so a normal click is not also delivered
                // after it.
                return true;
            });
        }

        private void setEventTypeIcon(String eventType) {
            int iconRes;
            int colorRes;

            // Lowercasing makes the match ignore case, so "Meeting" and "MEETING" both pick the
            // people icon; eventType must not be null or toLowerCase throws.
            switch (eventType.toLowerCase()) {
                case "meeting":
                    iconRes = R.drawable.ic_people;
                    colorRes = R.color.primary_color;
                    break;
                case "deadline":
                    iconRes = R.drawable.ic_history;
                    colorRes = R.color.error_color;
                    break;
                case "social":
                    iconRes = R.drawable.ic_groups;
                    colorRes = R.color.success_color;
                    break;
                // Any other type, including an empty one, gets the generic event icon in the
                // secondary text color.
                default:
                    iconRes = R.drawable.ic_event;
                    colorRes = R.color.text_secondary;
                    break;
            }

            eventTypeIcon.setImageResource(iconRes);
            eventTypeIcon.setColorFilter(context.getResources().getColor(colorRes));
        }

        /**
         * Priority 3 shows the marker in the error color and 1 shows it in the secondary color; 2
         * and every other value hide it. Each branch sets the visibility, so a reused card never
         * keeps an earlier marker.
         */
        private void setPriorityIndicator(int priority) {
            switch (priority) {
                case 3:
                    priorityIndicator.setVisibility(View.VISIBLE);
                    priorityIndicator.setColorFilter(context.getResources().getColor(R.color.error_color));
                    break;
                case 2:
                    priorityIndicator.setVisibility(View.GONE);
                    break;
                case 1:
                    priorityIndicator.setVisibility(View.VISIBLE);
                    priorityIndicator.setColorFilter(context.getResources().getColor(R.color.text_secondary));
                    break;
                default:
                    priorityIndicator.setVisibility(View.GONE);
                    break;
            }
        }
    }
}
