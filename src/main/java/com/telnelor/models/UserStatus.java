/*
 * Holds a user's presence state (one of six fixed kinds), a display message and a color string,
 * and maps that state to a packed Android color int and a label. The nested enum turns wire
 * strings into kinds, falling back to AVAILABLE for any unknown value. Only CUSTOM reads the
 * stored color and message, so for the five fixed kinds those two fields are carried but ignored
 * by getColorResource and getDefaultMessage.
 */
package com.telnelor.models;

import android.graphics.Color;

public class UserStatus {
    private StatusType status;
    private String message;
    private String color;
    
    public enum StatusType {
        AVAILABLE("available"),
        BUSY("busy"),
        AWAY("away"),
        INVISIBLE("invisible"),
        UNAVAILABLE("unavailable"),
        CUSTOM("custom");
        
        private final String value;
        
        StatusType(String value) {
            this.value = value;
        }
        
        public String getValue() {
            return value;
        }
        
        /**
         * Compares by exact, case-sensitive string, e.g. "busy" gives BUSY but "Busy" or null
         * gives AVAILABLE, so a bad value silently becomes available rather than failing.
         */
        public static StatusType fromString(String value) {
            for (StatusType type : values()) {
                if (type.value.equals(value)) {
                    return type;
                }
            }
            return AVAILABLE;
        }
    }
    
    /**
     * Defaults match what the AVAILABLE case of both switch methods yields, so a fresh status
     * agrees with its own derived color and label.
     */
    public UserStatus() {
        this.status = StatusType.AVAILABLE;
        this.message = "Available";
        this.color = "#4CAF50";
    }
    
    public UserStatus(StatusType status, String message, String color) {
        this.status = status;
        this.message = message;
        this.color = color;
    }
    
    public StatusType getStatus() {
        return status;
    }
    
    public void setStatus(StatusType status) {
        this.status = status;
    }
    
    public String getMessage() {
        return message;
    }
    
    public void setMessage(String message) {
        this.message = message;
    }
    
    public String getColor() {
        return color;
    }
    
    public void setColor(String color) {
        this.color = color;
    }
    
    public int getColorResource() {
        // Switching on a null status throws NullPointerException, so status must be set before
        // calling this or getDefaultMessage.
        switch (status) {
            case AVAILABLE:
                return android.graphics.Color.parseColor("#4CAF50"); // Green
            case BUSY:
                return android.graphics.Color.parseColor("#FF5722"); // Deep orange
            case AWAY:
                return android.graphics.Color.parseColor("#FF9800"); // Orange
            case INVISIBLE:
                return android.graphics.Color.parseColor("#9E9E9E"); // Gray
            case UNAVAILABLE:
                return android.graphics.Color.parseColor("#D32F2F"); // Dark Red
            case CUSTOM:
                // Only CUSTOM depends on the color field, which must be a string Color.parseColor
                // accepts, such as "#RRGGBB"; a malformed one makes parseColor throw
                // IllegalArgumentException.
                return android.graphics.Color.parseColor(color);
            default:
                return android.graphics.Color.parseColor("#4CAF50");
        }
    }
    
    public String getDefaultMessage() {
        switch (status) {
            case AVAILABLE:
                return "Available";
            case BUSY:
                return "Busy";
            case AWAY:
                return "Away";
            case INVISIBLE:
                return "Invisible";
            case UNAVAILABLE:
                return "Unavailable";
            case CUSTOM:
                // CUSTOM is the only case that returns the stored message, and it uses "Custom"
                // when that message is null.
                return message != null ? message : "Custom";
            default:
                return "Available";
        }
    }
}
