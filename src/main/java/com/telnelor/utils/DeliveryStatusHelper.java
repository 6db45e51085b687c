/*
 * Reduces a message's list of confirmation records to one of three delivery levels, then maps that
 * level to an icon, a text and a colour for display. getDeliveryStatus produces the level, and the
 * other methods switch on it. In each switch, any value not matched by an earlier case falls back
 * to the SENT appearance.
 */
package com.telnelor.utils;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.telnelor.R;

import java.util.List;
import java.util.Map;

/**
 * Helper class for delivery status management
 */
public class DeliveryStatusHelper {

    /**
     * Listed in order of progress; a record of a later stage outranks an earlier one.
     */
    public enum DeliveryStatus {
        SENT,
        DELIVERED,
        HEARD
    }

    /**
     * Get delivery status from confirmation list
     */
    public static DeliveryStatus getDeliveryStatus(List<Map<String, Object>> confirmations) {
        // With no confirmations the message counts as only sent.
        if (confirmations == null || confirmations.isEmpty()) {
            return DeliveryStatus.SENT;
        }

        boolean hasNotificationReceived = false;
        boolean hasAudioPlayed = false;

        for (Map<String, Object> confirmation : confirmations) {
            // A record with no status key gives null, which matches nothing; a status that is not
            // a String throws ClassCastException.
            String status = (String) confirmation.get("status");
            if ("notification_received".equals(status)) {
                hasNotificationReceived = true;
            } else if ("audio_played".equals(status) || "acknowledged".equals(status)) {
                hasAudioPlayed = true;
            }
        }

        // The highest stage found wins whatever the order: both [notification_received,
        // audio_played] and [audio_played] give HEARD, and [notification_received] alone gives
        // DELIVERED.
        if (hasAudioPlayed) {
            return DeliveryStatus.HEARD;
        } else if (hasNotificationReceived) {
            return DeliveryStatus.DELIVERED;
        } else {
            return DeliveryStatus.SENT;
        }
    }

    /**
     * Get icon resource for delivery status
     */
    public static int getStatusIcon(DeliveryStatus status) {
        // Switching on a null status throws NullPointerException.
        switch (status) {
            case HEARD:
                return R.drawable.ic_message_heard;
            case DELIVERED:
                return R.drawable.ic_message_delivered;
            default:
                return R.drawable.ic_message_sent;
        }
    }

    /**
     * Get status description
     */
    public static String getStatusDescription(Context context, DeliveryStatus status) {
        // The texts are fixed English strings; the context parameter is not used here.
        switch (status) {
            case HEARD:
                return "Message heard by recipient";
            case DELIVERED:
                return "Message delivered to recipient";
            default:
                return "Message sent";
        }
    }

    /**
     * Get status color
     */
    public static int getStatusColor(Context context, DeliveryStatus status) {
        int colorRes;
        switch (status) {
            case HEARD:
                colorRes = R.color.theme_mander_primary;
                break;
            case DELIVERED:
                colorRes = android.R.color.holo_green_light;
                break;
            default:
                colorRes = android.R.color.darker_gray;
                break;
        }
        // ContextCompat resolves the colour resource against the given context, so it needs a real
        // Context rather than null.
        return ContextCompat.getColor(context, colorRes);
    }
}
