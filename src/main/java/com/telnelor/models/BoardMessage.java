package com.telnelor.models;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Gson model of a group board chat message (GET board/messages/{groupId}, and the items of
 * VideoMessagesResponse). A message is plain text, a GIF (message_type "gif" with gif_url) or a
 * text holding a video link.
 *
 * The time is kept as epoch milliseconds. The server may send it as "timestamp" (seconds or
 * milliseconds) or only as "created_at" ("yyyy-MM-dd HH:mm:ss"); getTimestamp handles both.
 */
public class BoardMessage {
    private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    @SerializedName("id")
    private int id;

    @SerializedName("sender_id")
    private int senderId;

    @SerializedName("sender_name")
    private String senderName;

    /** Avatar file name only; ChatBubbleAdapter prefixes /uploads/avatars/. */
    @SerializedName("sender_avatar")
    private String senderAvatar;

    @SerializedName("message")
    private String message;

    /** "text", "gif", ... */
    @SerializedName("message_type")
    private String messageType;

    @SerializedName("gif_url")
    private String gifUrl;

    @SerializedName("is_gif")
    private boolean gif;

    @SerializedName("is_pinned")
    private boolean pinned;

    /** Sent by the server for the signed-in user's own messages; BoardFragment recomputes it from sender_id. */
    @SerializedName("is_own_message")
    private boolean ownMessage;

    @SerializedName("timestamp")
    private long timestamp;

    @SerializedName("created_at")
    private String createdAt;

    public BoardMessage() {}

    /**
     * A message built on the client (for example the board's sample messages). id and senderId
     * stay 0.
     */
    public BoardMessage(String message, String senderName, long timestamp, boolean ownMessage) {
        this.message = message;
        this.senderName = senderName;
        this.timestamp = timestamp;
        this.ownMessage = ownMessage;
        this.messageType = "text";
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public int getSenderId() { return senderId; }
    public String getSenderName() { return senderName; }
    public String getSenderAvatar() { return senderAvatar; }

    public String getMessage() { return message; }

    /**
     * The text content of the message, as copied to the clipboard. Same value as getMessage.
     */
    public String getContent() { return message; }

    public String getMessageType() { return messageType; }
    public String getGifUrl() { return gifUrl; }
    public boolean isGif() { return gif; }

    public boolean isPinned() { return pinned; }
    public void setPinned(boolean pinned) { this.pinned = pinned; }

    public boolean isOwnMessage() { return ownMessage; }
    public void setOwnMessage(boolean ownMessage) { this.ownMessage = ownMessage; }

    /**
     * Epoch milliseconds. A "timestamp" below 10^12 is taken as seconds. Without a timestamp,
     * created_at is parsed in the device time zone; 0 when neither can be read.
     */
    public long getTimestamp() {
        if (timestamp > 0) {
            return timestamp < 1_000_000_000_000L ? timestamp * 1000L : timestamp;
        }
        if (createdAt != null && !createdAt.isEmpty()) {
            try {
                Date date = new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US).parse(createdAt);
                if (date != null) {
                    return date.getTime();
                }
            } catch (ParseException e) {
                return 0L;
            }
        }
        return 0L;
    }
}
