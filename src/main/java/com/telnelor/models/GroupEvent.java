package com.telnelor.models;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Gson model of a group calendar event (GET events.php?group_id=, POST/PUT events.php).
 *
 * eventDate is text in the form yyyy-MM-dd'T'HH:mm:ss'Z' (read in the device time zone, like the
 * rest of the app does); startTime and endTime are "HH:mm". startDateTime and endDateTime are
 * Dates (ApiClient's Gson reads "yyyy-MM-dd HH:mm:ss"); events imported from Google Calendar
 * carry only these. When the server sent no Date, they are derived from eventDate and the times.
 * fromGoogleCalendar is local state and is never sent.
 */
public class GroupEvent {
    private static final String[] EVENT_DATE_FORMATS = {
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd"
    };

    @SerializedName("id")
    private int id;

    @SerializedName("group_id")
    private int groupId;

    @SerializedName("title")
    private String title;

    @SerializedName("description")
    private String description;

    @SerializedName("location")
    private String location;

    @SerializedName("event_date")
    private String eventDate;

    @SerializedName("start_time")
    private String startTime;

    @SerializedName("end_time")
    private String endTime;

    @SerializedName("start_date_time")
    private Date startDateTime;

    @SerializedName("end_date_time")
    private Date endDateTime;

    /** "meeting", "deadline", "social", ... */
    @SerializedName("event_type")
    private String eventType;

    /** 1 low, 2 normal, 3 high. */
    @SerializedName("priority")
    private int priority;

    @SerializedName("is_all_day")
    private boolean allDay;

    @SerializedName("has_images")
    private boolean hasImages;

    @SerializedName("google_event_id")
    private String googleEventId;

    private transient boolean fromGoogleCalendar;

    public GroupEvent() {}

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public int getGroupId() { return groupId; }
    public void setGroupId(int groupId) { this.groupId = groupId; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public String getLocation() { return location; }
    public void setLocation(String location) { this.location = location; }

    public String getEventDate() { return eventDate; }
    public void setEventDate(String eventDate) { this.eventDate = eventDate; }

    public String getStartTime() { return startTime; }
    public void setStartTime(String startTime) { this.startTime = startTime; }

    public String getEndTime() { return endTime; }
    public void setEndTime(String endTime) { this.endTime = endTime; }

    /** The event type, or "general" when none was given; never null. */
    public String getEventType() {
        return eventType != null && !eventType.isEmpty() ? eventType : "general";
    }
    public void setEventType(String eventType) { this.eventType = eventType; }

    public int getPriority() { return priority; }
    public void setPriority(int priority) { this.priority = priority; }

    public boolean isAllDay() { return allDay; }
    public void setAllDay(boolean allDay) { this.allDay = allDay; }

    public boolean hasImages() { return hasImages; }

    public String getGoogleEventId() { return googleEventId; }
    public void setGoogleEventId(String googleEventId) { this.googleEventId = googleEventId; }

    public boolean isFromGoogleCalendar() { return fromGoogleCalendar; }
    public void setFromGoogleCalendar(boolean fromGoogleCalendar) { this.fromGoogleCalendar = fromGoogleCalendar; }

    public void setStartDateTime(Date startDateTime) { this.startDateTime = startDateTime; }
    public void setEndDateTime(Date endDateTime) { this.endDateTime = endDateTime; }

    /**
     * The stored start, or else the day of eventDate at startTime (or at eventDate's own time;
     * midnight for all-day events). Null when there is no usable date.
     */
    public Date getStartDateTime() {
        if (startDateTime != null) {
            return startDateTime;
        }
        Date day = parseEventDate();
        if (day == null) {
            return null;
        }
        if (allDay) {
            return atTime(day, 0, 0);
        }
        int[] start = parseTime(startTime);
        return start != null ? atTime(day, start[0], start[1]) : day;
    }

    /**
     * The stored end, or else the day of eventDate at endTime. Without an end time it is one hour
     * after the start, or the end of the day for all-day events. Null when there is no start.
     */
    public Date getEndDateTime() {
        if (endDateTime != null) {
            return endDateTime;
        }
        Date start = getStartDateTime();
        if (start == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(start);
        if (allDay) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            return calendar.getTime();
        }
        int[] end = parseTime(endTime);
        if (end != null) {
            Date endAt = atTime(start, end[0], end[1]);
            if (!endAt.before(start)) {
                return endAt;
            }
        }
        calendar.add(Calendar.HOUR_OF_DAY, 1);
        return calendar.getTime();
    }

    /**
     * The time span for display, e.g. "10:00 - 11:30", or only the start when no end is known;
     * "All Day" for all-day events and "" when no time is known.
     */
    public String getFormattedDateTime() {
        if (allDay) {
            return "All Day";
        }
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        String start = startTime != null && !startTime.isEmpty() ? startTime
                : startDateTime != null ? timeFormat.format(startDateTime) : null;
        String end = endTime != null && !endTime.isEmpty() ? endTime
                : endDateTime != null ? timeFormat.format(endDateTime) : null;
        if (start == null) {
            Date derived = getStartDateTime();
            if (derived == null) {
                return "";
            }
            start = timeFormat.format(derived);
        }
        return end != null ? start + " - " + end : start;
    }

    private Date parseEventDate() {
        if (eventDate == null || eventDate.isEmpty()) {
            return null;
        }
        for (String pattern : EVENT_DATE_FORMATS) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(eventDate);
            } catch (ParseException ignored) {
                // try the next pattern
            }
        }
        return null;
    }

    /** "H:mm" or "HH:mm" (seconds ignored) as {hour, minute}; null when unreadable. */
    private static int[] parseTime(String time) {
        if (time == null) {
            return null;
        }
        String[] parts = time.trim().split(":");
        if (parts.length < 2) {
            return null;
        }
        try {
            int hour = Integer.parseInt(parts[0].trim());
            int minute = Integer.parseInt(parts[1].trim());
            if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
                return null;
            }
            return new int[]{hour, minute};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Date atTime(Date day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
