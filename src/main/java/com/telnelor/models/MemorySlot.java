/*
 * Holds one numbered quick-access recording slot: where the recording lives locally and remotely,
 * its length in milliseconds, a title and when it was recorded. A slot starts empty through the
 * no-arg or number-only constructor, or filled through the four-argument one. clearRecording
 * returns a slot to empty while keeping its number and owner. The formatting helpers turn duration
 * and date into display text, and isEmpty and isValidForSending gate use of the recording.
 */
package com.telnelor.models;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Model class for memory slots (quick access recordings)
 */
public class MemorySlot {
    private int slotNumber;
    private String recordingPath;     // Local file path
    private String recordingUrl;      // Remote URL
    private long duration;            // Duration in milliseconds
    private String title;             // Slot title
    private String description;       // Optional description
    private Date recordedAt;          // When it was recorded
    private boolean hasRecording;     // Whether slot has a recording
    private int userId;               // Owner user ID
    
    public MemorySlot() {
        this.hasRecording = false;
        this.duration = 0;
        this.recordedAt = new Date();
    }
    
    public MemorySlot(int slotNumber) {
        this();
        this.slotNumber = slotNumber;
        this.title = "Memory " + slotNumber;
    }
    
    /**
     * Does not chain to this(), so it sets recordedAt itself. It marks the slot as recorded
     * whatever recordingPath holds; with a null path, isEmpty still reports true.
     */
    public MemorySlot(int slotNumber, String recordingPath, long duration, String title) {
        this.slotNumber = slotNumber;
        this.recordingPath = recordingPath;
        this.duration = duration;
        this.title = title;
        this.hasRecording = true;
        this.recordedAt = new Date();
    }
    
    // Getters and Setters
    public int getSlotNumber() { return slotNumber; }
    public void setSlotNumber(int slotNumber) { this.slotNumber = slotNumber; }
    
    public String getRecordingPath() { return recordingPath; }
    public void setRecordingPath(String recordingPath) { this.recordingPath = recordingPath; }
    
    public String getRecordingUrl() { return recordingUrl; }
    public void setRecordingUrl(String recordingUrl) { this.recordingUrl = recordingUrl; }
    
    public long getDuration() { return duration; }
    public void setDuration(long duration) { this.duration = duration; }
    
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    
    public Date getRecordedAt() { return recordedAt; }
    public void setRecordedAt(Date recordedAt) { this.recordedAt = recordedAt; }
    
    public boolean hasRecording() { return hasRecording; }
    public void setHasRecording(boolean hasRecording) { this.hasRecording = hasRecording; }
    
    public int getUserId() { return userId; }
    public void setUserId(int userId) { this.userId = userId; }
    
    // Utility methods
    public String getFormattedDuration() {
        if (duration == 0) {
            return "0:00";
        }
        
        // Integer division drops partial seconds, and minutes are not wrapped into hours. 125000
        // ms gives 125 s, then "2:05"; 999 ms gives "0:00"; 3725000 ms gives "62:05".
        long totalSeconds = duration / 1000;
        long minutes = totalSeconds / 60;
        long seconds = totalSeconds % 60;
        
        return String.format(Locale.getDefault(), "%d:%02d", minutes, seconds);
    }
    
    public String getFormattedRecordedDate() {
        if (recordedAt == null) return "";
        
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
        // callers. The pattern yields an abbreviated month, the day and 24-hour time, with month
        // names following the device default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, HH:mm", Locale.getDefault());
        return sdf.format(recordedAt);
    }
    
    public boolean isEmpty() {
        // A slot whose only source is recordingUrl still counts as empty, because a non-empty
        // local path is required.
        return !hasRecording || recordingPath == null || recordingPath.isEmpty();
    }
    
    /**
     * title and recordedAt are left untouched as well, so getDisplayTitle keeps showing the old
     * title after clearing.
     */
    public void clearRecording() {
        this.recordingPath = null;
        this.recordingUrl = null;
        this.duration = 0;
        this.hasRecording = false;
        this.description = null;
        // Keep slot number and userId
    }
    
    public String getDisplayTitle() {
        if (title != null && !title.isEmpty()) {
            return title;
        }
        return "Memory " + slotNumber;
    }
    
    public String getSlotLabel() {
        return String.valueOf(slotNumber);
    }
    
    public boolean isValidForSending() {
        // Worked boundary: a duration of 1499 ms fails, 1500 ms passes.
        return hasRecording && recordingPath != null && duration >= 1500; // Minimum 1.5 seconds
    }
    
    /**
     * Leaves out the path, URL, description and userId.
     */
    @Override
    public String toString() {
        return "MemorySlot{" +
                "slotNumber=" + slotNumber +
                ", hasRecording=" + hasRecording +
                ", duration=" + duration +
                ", title='" + title + '\'' +
                ", recordedAt=" + recordedAt +
                '}';
    }
}
