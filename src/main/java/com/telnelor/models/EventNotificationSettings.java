/*
 * Holds one group's event notification preferences, with defaults that switch everything on, set a
 * one-day lead and a 09:00 send time. A master switch gates the four per-type flags inside
 * shouldSendNotification, while getDaysBeforeText and isValid read the lead-day count and the send
 * time. The lead-day setter ignores out-of-range input, so the stored count stays within 0 to 30
 * from construction onward.
 */
package com.telnelor.models;

/**
 * Model class for event notification settings
 */
public class EventNotificationSettings {
    
    private int groupId;
    private boolean notificationsEnabled = true;
    /**
     * Default 1; setDaysBeforeNotification does not clamp, it drops bad input, so calling it with
     * 45 or -1 keeps whatever value was there before.
     */
    private int daysBeforeNotification = 1; // 0 to 30
    private boolean oneHourBeforeEnabled = true;
    private boolean sendToAllMembers = true;
    private boolean allowMemberOptOut = true;
    /**
     * The setter takes any string, including null or an empty or badly formatted time; only
     * isValid looks at it, and only for null or empty.
     */
    private String notificationTime = "09:00"; // Time to send notifications
    
    // Notification types
    private boolean newEventNotification = true;
    private boolean eventUpdateNotification = true;
    private boolean eventCancelledNotification = true;
    private boolean eventReminderNotification = true;
    
    public EventNotificationSettings() {
    }
    
    public EventNotificationSettings(int groupId) {
        // The field initializers already give every default, so the call to this() adds nothing
        // but keeps both constructors on the same path.
        this();
        this.groupId = groupId;
    }
    
    public int getGroupId() { return groupId; }
    public void setGroupId(int groupId) { this.groupId = groupId; }
    
    public boolean isNotificationsEnabled() { return notificationsEnabled; }
    public void setNotificationsEnabled(boolean enabled) { this.notificationsEnabled = enabled; }
    
    public int getDaysBeforeNotification() { return daysBeforeNotification; }
    public void setDaysBeforeNotification(int days) { 
        // Both ends are inclusive: 0 and 30 are stored, 31 is ignored.
        if (days >= 0 && days <= 30) {
            this.daysBeforeNotification = days;
        }
    }
    
    public boolean isOneHourBeforeEnabled() { return oneHourBeforeEnabled; }
    public void setOneHourBeforeEnabled(boolean enabled) { this.oneHourBeforeEnabled = enabled; }
    
    public boolean isSendToAllMembers() { return sendToAllMembers; }
    public void setSendToAllMembers(boolean sendToAll) { this.sendToAllMembers = sendToAll; }
    
    public boolean isAllowMemberOptOut() { return allowMemberOptOut; }
    public void setAllowMemberOptOut(boolean allow) { this.allowMemberOptOut = allow; }
    
    public String getNotificationTime() { return notificationTime; }
    public void setNotificationTime(String time) { this.notificationTime = time; }
    
    public boolean isNewEventNotification() { return newEventNotification; }
    public void setNewEventNotification(boolean enabled) { this.newEventNotification = enabled; }
    
    public boolean isEventUpdateNotification() { return eventUpdateNotification; }
    public void setEventUpdateNotification(boolean enabled) { this.eventUpdateNotification = enabled; }
    
    public boolean isEventCancelledNotification() { return eventCancelledNotification; }
    public void setEventCancelledNotification(boolean enabled) { this.eventCancelledNotification = enabled; }
    
    public boolean isEventReminderNotification() { return eventReminderNotification; }
    public void setEventReminderNotification(boolean enabled) { this.eventReminderNotification = enabled; }
    
    /**
     * Check if a specific notification type should be sent
     */
    public boolean shouldSendNotification(String notificationType) {
        // Checked before the type switch, so with notifications off every type, known or unknown,
        // gives false.
        if (!notificationsEnabled) return false;
        
        // Matching is case-insensitive, so "NEW_EVENT" selects newEventNotification; a null type
        // throws NullPointerException here, but only while the master switch is on.
        switch (notificationType.toLowerCase()) {
            case "new_event":
                return newEventNotification;
            case "event_update":
                return eventUpdateNotification;
            case "event_cancelled":
                return eventCancelledNotification;
            case "event_reminder":
                return eventReminderNotification;
            default:
                // Any unrecognised type is sent, for example "event_rsvp" returns true whenever
                // notifications are enabled.
                return true;
        }
    }
    
    /**
     * Get human-readable description of days before notification
     */
    public String getDaysBeforeText() {
        // Only 1 gets the singular wording: 0 gives "Same day", 1 gives "1 day before", 7 gives "7
        // days before".
        switch (daysBeforeNotification) {
            case 0:
                return "Same day";
            case 1:
                return "1 day before";
            default:
                return daysBeforeNotification + " days before";
        }
    }
    
    /**
     * Validate settings
     */
    public boolean isValid() {
        // The no-arg constructor leaves groupId at 0, which fails here until a positive id is set;
        // the time check rejects null or empty but accepts any other text, such as "9am".
        return groupId > 0 && 
               daysBeforeNotification >= 0 && 
               daysBeforeNotification <= 30 &&
               notificationTime != null &&
               !notificationTime.isEmpty();
    }
}
