/*
 * Models one entry of an audio call log between a sender and a recipient, with delivery status,
 * device info and the playback state of its audio clip. JSON becomes entries in two ways.
 * fromJsonArray maps each array element by field name through Gson reflection, while
 * fromJsonObject reads known keys by hand and accepts numeric ids and 1/0 flags. The display
 * helpers pick the sender or recipient side from type, treating any value other than "incoming" as
 * outgoing. canPlayAudio combines the expiry time, the played flag and the auto-delete flag.
 */
package com.telnelor.models;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CallLogEntry {
    private String messageId;
    private String senderId;
    private String senderName;
    private String senderProfilePicture;
    private String recipientId;
    private String recipientName;
    private String recipientProfilePicture;
    /**
     * Kept as the raw text from the source; getFormattedTimestamp expects the pattern yyyy-MM-dd
     * HH:mm:ss.
     */
    private String timestamp;
    private String type; // "incoming" or "outgoing"
    private String status; // "sent", "delivered", "read", "failed"
    private String audioUrl;
    private int durationSeconds;
    private String deviceType;
    private String deviceName;
    private boolean isAutoPlay;
    private boolean hasBeenPlayed;
    /**
     * Epoch milliseconds, as isAudioExpired compares it with System.currentTimeMillis.
     */
    private long audioExpiresAt;
    private String errorMessage;
    private int retryCount;
    private boolean autoDeleteAfterRead;

    // Default constructor
    public CallLogEntry() {}

    // Constructor with all fields
    public CallLogEntry(String messageId, String senderId, String senderName, String senderProfilePicture,
                       String recipientId, String recipientName, String recipientProfilePicture,
                       String timestamp, String type, String status, String audioUrl, 
                       int durationSeconds, String deviceType, String deviceName,
                       boolean isAutoPlay, boolean hasBeenPlayed, long audioExpiresAt) {
        this.messageId = messageId;
        this.senderId = senderId;
        this.senderName = senderName;
        this.senderProfilePicture = senderProfilePicture;
        this.recipientId = recipientId;
        this.recipientName = recipientName;
        this.recipientProfilePicture = recipientProfilePicture;
        this.timestamp = timestamp;
        this.type = type;
        this.status = status;
        this.audioUrl = audioUrl;
        this.durationSeconds = durationSeconds;
        this.deviceType = deviceType;
        this.deviceName = deviceName;
        this.isAutoPlay = isAutoPlay;
        this.hasBeenPlayed = hasBeenPlayed;
        // errorMessage, retryCount and autoDeleteAfterRead are not constructor arguments and keep
        // their defaults (null, 0, false) until set.
        this.audioExpiresAt = audioExpiresAt;
    }

    // Getters
    public String getMessageId() { return messageId; }
    public String getSenderId() { return senderId; }
    public String getSenderName() { return senderName; }
    public String getSenderProfilePicture() { return senderProfilePicture; }
    public String getRecipientId() { return recipientId; }
    public String getRecipientName() { return recipientName; }
    public String getRecipientProfilePicture() { return recipientProfilePicture; }
    public String getTimestamp() { return timestamp; }
    public String getType() { return type; }
    /**
     * Alias of getType, so both return the same direction string.
     */
    public String getDirection() { return type; }
    public String getStatus() { return status; }
    public String getAudioUrl() { return audioUrl; }
    public int getDurationSeconds() { return durationSeconds; }
    /**
     * Same seconds value as getDurationSeconds, only widened to long.
     */
    public long getDuration() { return durationSeconds; }
    public String getDeviceType() { return deviceType; }
    public String getDeviceName() { return deviceName; }
    public boolean isAutoPlay() { return isAutoPlay; }
    public boolean hasBeenPlayed() { return hasBeenPlayed; }
    public long getAudioExpiresAt() { return audioExpiresAt; }
    public String getErrorMessage() { return errorMessage; }
    public int getRetryCount() { return retryCount; }
    /**
     * Named with get rather than is, unlike the other boolean accessors; Gson reads the field
     * directly, so this name does not affect parsing.
     */
    public boolean getAutoDeleteAfterRead() { return autoDeleteAfterRead; }

    // Setters
    public void setMessageId(String messageId) { this.messageId = messageId; }
    public void setSenderId(String senderId) { this.senderId = senderId; }
    public void setSenderName(String senderName) { this.senderName = senderName; }
    public void setSenderProfilePicture(String senderProfilePicture) { this.senderProfilePicture = senderProfilePicture; }
    public void setRecipientId(String recipientId) { this.recipientId = recipientId; }
    public void setRecipientName(String recipientName) { this.recipientName = recipientName; }
    public void setRecipientProfilePicture(String recipientProfilePicture) { this.recipientProfilePicture = recipientProfilePicture; }
    public void setTimestamp(String timestamp) { this.timestamp = timestamp; }
    public void setType(String type) { this.type = type; }
    public void setStatus(String status) { this.status = status; }
    public void setAudioUrl(String audioUrl) { this.audioUrl = audioUrl; }
    public void setDurationSeconds(int durationSeconds) { this.durationSeconds = durationSeconds; }
    public void setDeviceType(String deviceType) { this.deviceType = deviceType; }
    public void setDeviceName(String deviceName) { this.deviceName = deviceName; }
    public void setAutoPlay(boolean autoPlay) { this.isAutoPlay = autoPlay; }
    public void setHasBeenPlayed(boolean hasBeenPlayed) { this.hasBeenPlayed = hasBeenPlayed; }
    public void setAudioExpiresAt(long audioExpiresAt) { this.audioExpiresAt = audioExpiresAt; }
    public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }
    public void setRetryCount(int retryCount) { this.retryCount = retryCount; }
    public void setAutoDeleteAfterRead(boolean autoDeleteAfterRead) { this.autoDeleteAfterRead = autoDeleteAfterRead; }

    // Utility methods
    public String getFormattedTimestamp() {
        try {
            // Both formatters use the device's default locale, so parsing and the month
            // abbreviations follow it.
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date date = inputFormat.parse(timestamp);
            SimpleDateFormat outputFormat = new SimpleDateFormat("MMM dd, HH:mm", Locale.getDefault());
            // Drops year and seconds: a value of the form yyyy-MM-dd HH:mm:ss comes out as a month
            // abbreviation, a two-digit day and HH:mm.
            return outputFormat.format(date);
        } catch (Exception e) {
            // A null timestamp or text not matching the input pattern ends here, and the raw value
            // is returned unchanged, null included.
            return timestamp;
        }
    }

    public String getTypeDisplay() {
        // Only the exact lowercase "incoming" selects the incoming label; null or any other value
        // shows the outgoing one.
        return "incoming".equals(type) ? "\ud83d\udcde Incoming" : "\ud83d\udce4 Outgoing";
    }

    public String getStatusDisplay() {
        // status must be set before this is called, since a switch on a null String throws
        // NullPointerException.
        switch (status) {
            case "sent": return "\u2713 Sent";
            case "delivered": return "\u2713\u2713 Delivered";
            // A read entry shows the auto-deleted label instead when autoDeleteAfterRead is set,
            // whether or not the audio was played.
            case "read": return autoDeleteAfterRead ? "\ud83d\udeab Auto-deleted" : "\ud83d\udd0a Read";
            case "failed": return "\u274c Failed";
            // Statuses outside the four cases are shown as their raw text.
            default: return status;
        }
    }

    public String getParticipantDisplay() {
        if ("incoming".equals(type)) {
            // With no senderName the id is used, so senderId "42" gives "From: User 42"; if
            // senderId is also null the text becomes "From: User null".
            return "From: " + (senderName != null ? senderName : "User " + senderId);
        } else {
            // The outgoing side falls back from name to id to "Unknown"; for example, only
            // recipientId "7" gives "To: User 7".
            return "To: " + (recipientName != null ? recipientName : 
                recipientId != null ? "User " + recipientId : "Unknown");
        }
    }

    public String getDeviceDisplay() {
        // An empty name is treated like null and falls through to the type-only labels. For
        // example, name "Kitchen" with type "tablet" gives "Kitchen (tablet)", and no name with
        // type "tablet" gives "tablet Device".
        if (deviceName != null && !deviceName.isEmpty()) {
            return deviceName + " (" + (deviceType != null ? deviceType : "Unknown") + ")";
        } else if (deviceType != null) {
            return deviceType + " Device";
        } else {
            return "Unknown Device";
        }
    }

    public boolean isAudioExpired() {
        // The test is strictly after, so at exactly the expiry millisecond the audio still counts
        // as valid; an unset value of 0 makes this true.
        return System.currentTimeMillis() > audioExpiresAt;
    }

    /**
     * A clip already played stays playable when autoDeleteAfterRead is false; only the combination
     * of both flags blocks it.
     */
    public boolean canPlayAudio() {
        // Audio is playable if not expired, not auto-deleted, and has URL
        return !isAudioExpired() && 
               !(hasBeenPlayed && autoDeleteAfterRead) &&
               audioUrl != null && !audioUrl.isEmpty();
    }

    public String getContactDisplayName() {
        if ("incoming".equals(type)) {
            // Same fallback as getParticipantDisplay without the From/To prefix, so edits to one
            // usually belong in the other.
            return senderName != null ? senderName : "User " + senderId;
        } else {
            return recipientName != null ? recipientName : 
                recipientId != null ? "User " + recipientId : "Unknown";
        }
    }

    public String getContactProfilePicture() {
        // Returns the sender's picture for incoming entries and the recipient's for anything else,
        // either of which may be null.
        if ("incoming".equals(type)) {
            return senderProfilePicture;
        } else {
            return recipientProfilePicture;
        }
    }

    // Static method to parse from JSON array
    public static List<CallLogEntry> fromJsonArray(String jsonString) {
        List<CallLogEntry> callLog = new ArrayList<>();
        // A null jsonString fails at the log call with a NullPointerException, which the final
        // catch logs before the empty list is returned.
        try {
            // Debug log the JSON string
            Log.d("CallLogEntry", "Parsing JSON: " + jsonString.substring(0, Math.min(200, jsonString.length())) + "...");
            
            JsonParser parser = new JsonParser();
            JsonElement element = parser.parse(jsonString);
            
            // A top-level value that is not an array, such as a single object, is ignored and
            // yields an empty list.
            if (element.isJsonArray()) {
                JsonArray jsonArray = element.getAsJsonArray();
                Gson gson = new Gson();
                
                for (JsonElement item : jsonArray) {
                    try {
                        // Gson maps keys straight to the declared field names, such as "messageId"
                        // and "autoDeleteAfterRead", since this class has no @SerializedName
                        // annotations; fromJsonObject is not used on this path.
                        CallLogEntry entry = gson.fromJson(item, CallLogEntry.class);
                        // A JSON null element gives a null entry, which is skipped rather than
                        // added.
                        if (entry != null) {
                            callLog.add(entry);
                        }
                    } catch (Exception e) {
                        Log.e("CallLogEntry", "Failed to parse individual call log entry: " + item.toString(), e);
                        // Continue with next entry instead of failing completely
                    }
                }
            }
        } catch (JsonSyntaxException e) {
            // Logs the whole input, unlike the 200-character preview written before parsing.
            Log.e("CallLogEntry", "Malformed JSON in call log response", e);
            Log.e("CallLogEntry", "JSON content: " + jsonString);
            // Return empty list instead of throwing exception
        } catch (Exception e) {
            Log.e("CallLogEntry", "Error parsing call log JSON", e);
        }
        return callLog;
    }

    // Convert from JsonObject
    public static CallLogEntry fromJsonObject(JsonObject json) {
        // Any exception while reading a field aborts the whole entry: the stack trace is printed
        // and null is returned, so callers must null-check.
        try {
            CallLogEntry entry = new CallLogEntry();
            
            // Parse messageId - can be number in JSON
            if (json.has("messageId")) {
                // Ids are read as int and turned into decimal strings, so 42 becomes "42"; a
                // numeric string also works, but a JSON null or non-numeric text throws and the
                // method returns null.
                entry.messageId = String.valueOf(json.get("messageId").getAsInt());
            }
            
            if (json.has("senderId")) {
                entry.senderId = String.valueOf(json.get("senderId").getAsInt());
            }
            
            if (json.has("recipientId")) {
                entry.recipientId = String.valueOf(json.get("recipientId").getAsInt());
            }
            
            if (json.has("durationSeconds")) {
                // Read as int; a missing key leaves 0.
                entry.durationSeconds = json.get("durationSeconds").getAsInt();
            }
            
            if (json.has("audioExpiresAt")) {
                // Read as long; without the key the entry keeps 0.
                entry.audioExpiresAt = json.get("audioExpiresAt").getAsLong();
            }

            // Parse string fields
            if (json.has("senderName")) {
                // Unlike deviceName and the picture fields below, these string reads have no JSON
                // null check, so a null value throws and the method returns null.
                entry.senderName = json.get("senderName").getAsString();
            }
            if (json.has("recipientName")) {
                entry.recipientName = json.get("recipientName").getAsString();
            }
            if (json.has("timestamp")) {
                entry.timestamp = json.get("timestamp").getAsString();
            }
            if (json.has("type")) {
                entry.type = json.get("type").getAsString();
            }
            if (json.has("status")) {
                entry.status = json.get("status").getAsString();
            }
            if (json.has("audioUrl")) {
                entry.audioUrl = json.get("audioUrl").getAsString();
            }
            if (json.has("deviceType")) {
                entry.deviceType = json.get("deviceType").getAsString();
            }
            // A JSON null here leaves the field null instead of failing the entry.
            if (json.has("deviceName") && !json.get("deviceName").isJsonNull()) {
                entry.deviceName = json.get("deviceName").getAsString();
            }
            if (json.has("senderProfilePicture") && !json.get("senderProfilePicture").isJsonNull()) {
                entry.senderProfilePicture = json.get("senderProfilePicture").getAsString();
            }
            if (json.has("recipientProfilePicture") && !json.get("recipientProfilePicture").isJsonNull()) {
                entry.recipientProfilePicture = json.get("recipientProfilePicture").getAsString();
            }
            
            // Parse boolean fields - handle both boolean and numeric (1/0) values
            if (json.has("isAutoPlay")) {
                JsonElement autoPlayElement = json.get("isAutoPlay");
                // Objects, arrays and JSON null are not primitives, so they leave the flag false.
                if (autoPlayElement.isJsonPrimitive()) {
                    JsonPrimitive primitive = autoPlayElement.getAsJsonPrimitive();
                    if (primitive.isBoolean()) {
                        entry.isAutoPlay = primitive.getAsBoolean();
                    } else {
                        // Any number above zero counts as true, so 1 gives true and 0 gives false;
                        // a non-numeric string such as "yes" throws and the method returns null.
                        entry.isAutoPlay = primitive.getAsDouble() > 0;
                    }
                }
            }
            if (json.has("hasBeenPlayed")) {
                JsonElement hasBeenPlayedElement = json.get("hasBeenPlayed");
                if (hasBeenPlayedElement.isJsonPrimitive()) {
                    JsonPrimitive primitive = hasBeenPlayedElement.getAsJsonPrimitive();
                    if (primitive.isBoolean()) {
                        entry.hasBeenPlayed = primitive.getAsBoolean();
                    } else {
                        // Same boolean-or-number rule as isAutoPlay.
                        entry.hasBeenPlayed = primitive.getAsDouble() > 0;
                    }
                }
            }
            if (json.has("autoDeleteAfterRead")) {
                JsonElement autoDeleteElement = json.get("autoDeleteAfterRead");
                if (autoDeleteElement.isJsonPrimitive()) {
                    JsonPrimitive primitive = autoDeleteElement.getAsJsonPrimitive();
                    if (primitive.isBoolean()) {
                        entry.autoDeleteAfterRead = primitive.getAsBoolean();
                    } else {
                        // Same rule again; no keys are read for errorMessage or retryCount, so
                        // they stay at their defaults.
                        entry.autoDeleteAfterRead = primitive.getAsDouble() > 0;
                    }
                }
            }
            
            return entry;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
