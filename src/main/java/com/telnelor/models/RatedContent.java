package com.telnelor.models;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a top-rated board item from featured_content.php (path
 * "group/top-rated-content"). Ratings use the keys funny, really_funny, hilarious and epic,
 * shown as 😄, 😂, 🤣 and 🔥. After a rating is accepted, FeaturedContentViewerActivity updates
 * the item locally with setUserRating, decrementRatingCount and incrementRatingCount instead of
 * reloading it.
 */
public class RatedContent {

    private static final String RATING_FUNNY = "funny";
    private static final String RATING_REALLY_FUNNY = "really_funny";
    private static final String RATING_HILARIOUS = "hilarious";
    private static final String RATING_EPIC = "epic";

    /**
     * Id of the rated content item; rateContent sends it as content_id.
     */
    @SerializedName("id")
    private int id;

    /**
     * The board message that carried the content.
     */
    @SerializedName("message_id")
    private int messageId;

    /**
     * "image", "gif" or "video".
     */
    @SerializedName("content_type")
    private String contentType;

    @SerializedName("content_url")
    private String contentUrl;

    @SerializedName("thumbnail_url")
    private String thumbnailUrl;

    @SerializedName("file_name")
    private String fileName;

    @SerializedName("message_text")
    private String messageText;

    @SerializedName("sender_name")
    private String senderName;

    @SerializedName("total_ratings")
    private int totalRatings;

    @SerializedName("funny_count")
    private int funnyCount;

    @SerializedName("really_funny_count")
    private int reallyFunnyCount;

    @SerializedName("hilarious_count")
    private int hilariousCount;

    @SerializedName("epic_count")
    private int epicCount;

    /**
     * The current user's rating key, or null when they have not rated this item.
     */
    @SerializedName("user_rating")
    private String userRating;

    public int getId() {
        return id;
    }

    public int getMessageId() {
        return messageId;
    }

    public String getContentType() {
        return contentType;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public String getMessageText() {
        return messageText;
    }

    public String getSenderName() {
        return senderName;
    }

    /**
     * The poster's name for display: the sender name, or "Unknown" when there is none.
     */
    public String getPosterName() {
        return senderName != null && !senderName.isEmpty() ? senderName : "Unknown";
    }

    public int getTotalRatings() {
        return totalRatings;
    }

    public int getFunnyCount() {
        return funnyCount;
    }

    public int getReallyFunnyCount() {
        return reallyFunnyCount;
    }

    public int getHilariousCount() {
        return hilariousCount;
    }

    public int getEpicCount() {
        return epicCount;
    }

    public String getUserRating() {
        return userRating;
    }

    public void setUserRating(String userRating) {
        this.userRating = userRating;
    }

    /**
     * Counts one more rating of the given key and one more in the total. An unknown key only
     * raises the total.
     */
    public void incrementRatingCount(String rating) {
        if (rating != null) {
            switch (rating) {
                case RATING_FUNNY: funnyCount++; break;
                case RATING_REALLY_FUNNY: reallyFunnyCount++; break;
                case RATING_HILARIOUS: hilariousCount++; break;
                case RATING_EPIC: epicCount++; break;
                default: break;
            }
        }
        totalRatings++;
    }

    /**
     * Counts one rating of the given key and one in the total fewer, never going below 0. An
     * unknown key only lowers the total.
     */
    public void decrementRatingCount(String rating) {
        if (rating != null) {
            switch (rating) {
                case RATING_FUNNY: if (funnyCount > 0) funnyCount--; break;
                case RATING_REALLY_FUNNY: if (reallyFunnyCount > 0) reallyFunnyCount--; break;
                case RATING_HILARIOUS: if (hilariousCount > 0) hilariousCount--; break;
                case RATING_EPIC: if (epicCount > 0) epicCount--; break;
                default: break;
            }
        }
        if (totalRatings > 0) totalRatings--;
    }

    /**
     * True for videos; judged by content_type, or by the file extension when the type is missing.
     */
    public boolean isVideo() {
        if (contentType != null && !contentType.isEmpty()) {
            return "video".equalsIgnoreCase(contentType);
        }
        String ext = extension();
        return ext.equals("mp4") || ext.equals("mov") || ext.equals("webm") || ext.equals("3gp")
                || ext.equals("mkv") || ext.equals("avi") || ext.equals("m4v");
    }

    /**
     * True for still images and GIFs; judged by content_type, or by the file extension when the
     * type is missing.
     */
    public boolean isImage() {
        if (contentType != null && !contentType.isEmpty()) {
            return "image".equalsIgnoreCase(contentType) || "gif".equalsIgnoreCase(contentType);
        }
        String ext = extension();
        return ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png") || ext.equals("gif")
                || ext.equals("webp") || ext.equals("bmp") || ext.equals("heic");
    }

    /**
     * Non-zero counts with their emoji, e.g. "😄 2 🔥 1", or "No ratings yet" when there are none.
     */
    public String getRatingsBreakdown() {
        StringBuilder sb = new StringBuilder();
        appendCount(sb, "\ud83d\ude04", funnyCount);        // 😄
        appendCount(sb, "\ud83d\ude02", reallyFunnyCount);  // 😂
        appendCount(sb, "\ud83e\udd23", hilariousCount);    // 🤣
        appendCount(sb, "\ud83d\udd25", epicCount);         // 🔥
        return sb.length() > 0 ? sb.toString() : "No ratings yet";
    }

    /**
     * Short rating label for the grid: the emoji of the most given rating (the stronger one on a
     * tie) followed by the total, e.g. "🤣 7"; "No ratings" when the total is 0.
     */
    public String getDisplayRating() {
        if (totalRatings <= 0) {
            return "No ratings";
        }
        String emoji = "\ud83d\ude04"; // 😄
        int best = funnyCount;
        if (reallyFunnyCount >= best && reallyFunnyCount > 0) {
            best = reallyFunnyCount;
            emoji = "\ud83d\ude02"; // 😂
        }
        if (hilariousCount >= best && hilariousCount > 0) {
            best = hilariousCount;
            emoji = "\ud83e\udd23"; // 🤣
        }
        if (epicCount >= best && epicCount > 0) {
            emoji = "\ud83d\udd25"; // 🔥
        }
        return emoji + " " + totalRatings;
    }

    private static void appendCount(StringBuilder sb, String emoji, int count) {
        if (count > 0) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(emoji).append(' ').append(count);
        }
    }

    /**
     * Lower-case extension of the file name, or of the content URL when there is no file name.
     */
    private String extension() {
        String name = fileName != null && !fileName.isEmpty() ? fileName : contentUrl;
        if (name == null) {
            return "";
        }
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot < name.lastIndexOf('/')) {
            return "";
        }
        return name.substring(dot + 1).toLowerCase();
    }
}
