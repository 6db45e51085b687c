/*
 * Describes a pin on a group board, either tied to a chat message through messageId or a
 * standalone text note. The constructor leaves isMessage and both display names unset. Callers
 * therefore set them before using getDisplayTitle or getPinInfo, which build their labels from
 * those fields.
 */
package com.telnelor.models;

public class BoardPin {
    private int id;
    private int groupId;
    private Integer messageId; // Can be null for text-only pins
    private int userId;
    private String content;
    private int pinnedBy;
    private String pinnedAt;
    private String originalUserName;
    private String pinnedByName;
    private boolean isMessage; // Flag to determine if it's a chat message or text pin

    public BoardPin() {}

    public BoardPin(int id, int groupId, Integer messageId, int userId, String content, int pinnedBy, String pinnedAt) {
        this.id = id;
        this.groupId = groupId;
        this.messageId = messageId;
        this.userId = userId;
        this.content = content;
        this.pinnedBy = pinnedBy;
        this.pinnedAt = pinnedAt;
    }

    // Getters and Setters
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public int getGroupId() { return groupId; }
    public void setGroupId(int groupId) { this.groupId = groupId; }

    public Integer getMessageId() { return messageId; }
    public void setMessageId(Integer messageId) { this.messageId = messageId; }

    public int getUserId() { return userId; }
    public void setUserId(int userId) { this.userId = userId; }

    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }

    public int getPinnedBy() { return pinnedBy; }
    public void setPinnedBy(int pinnedBy) { this.pinnedBy = pinnedBy; }

    public String getPinnedAt() { return pinnedAt; }
    public void setPinnedAt(String pinnedAt) { this.pinnedAt = pinnedAt; }

    public String getOriginalUserName() { return originalUserName; }
    public void setOriginalUserName(String originalUserName) { this.originalUserName = originalUserName; }

    public String getPinnedByName() { return pinnedByName; }
    public void setPinnedByName(String pinnedByName) { this.pinnedByName = pinnedByName; }

    public boolean isMessage() { return isMessage; }
    public void setMessage(boolean message) { isMessage = message; }

    // Helper method to determine if this is a text-only pin
    public boolean isTextPin() {
        // Based on messageId alone and independent of the isMessage flag, so the two can disagree
        // if only one of them is set.
        return messageId == null;
    }

    // Helper method to get display title
    public String getDisplayTitle() {
        // The title follows the isMessage flag, not messageId; for example, a pin with a messageId
        // but isMessage false still reads "Note by ...".
        if (isMessage()) {
            return "Message from " + getOriginalUserName();
        } else {
            return "Note by " + getOriginalUserName();
        }
    }

    // Helper method to get pin info
    public String getPinInfo() {
        // The pinned time is cut to its date part by formatDate, and a null name is written as the
        // text "null" by string concatenation.
        return "Pinned by " + getPinnedByName() + " on " + formatDate(getPinnedAt());
    }

    // Helper method to format date
    private String formatDate(String dateString) {
        // A null timestamp yields an empty string, so the info line ends with "on ".
        if (dateString == null) return "";
        try {
            // Keeps the first ten characters, which is the date portion of a value shaped
            // yyyy-MM-dd HH:mm:ss; a string shorter than ten characters throws and is returned
            // whole by the catch.
            return dateString.substring(0, 10); // Just the date part
        } catch (Exception e) {
            return dateString;
        }
    }
}
