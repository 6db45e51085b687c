/*
 * Reports to the server how far a message has progressed on this device: notification received,
 * audio downloaded, playback started or acknowledged. Each public method picks a status string and
 * hands it to confirmDeliveryStatus. That method builds a map request and sends it through the
 * ApiClient's service on the IO scheduler, with the outcome only logged on the main thread.
 * Nothing is returned to the caller. createDeviceInfo builds a map of device details that a caller
 * can pass to confirmAudioDownloaded.
 */
package com.telnelor.utils;

import android.content.Context;
import android.util.Log;

import com.telnelor.network.ApiClient;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

public class DeliveryConfirmation {
    private static final String TAG = "DeliveryConfirmation";
    private static final String PREFS_NAME = "TelneLor";

    /**
     * Stored as given rather than as the application context, and held for the life of this
     * object.
     */
    private Context context;

    public DeliveryConfirmation(Context context) {
        this.context = context;
    }

    /**
     * Confirm that a message notification was received
     */
    public void confirmNotificationReceived(int messageId, String deviceId) {
        // Passing null leaves out the device_info key entirely.
        confirmDeliveryStatus(messageId, "notification_received", deviceId, null);
    }

    /**
     * Confirm that message audio was downloaded
     */
    public void confirmAudioDownloaded(int messageId, String deviceId, Map<String, Object> deviceInfo) {
        confirmDeliveryStatus(messageId, "audio_downloaded", deviceId, deviceInfo);
    }

    /**
     * Confirm that message audio started playing
     */
    public void confirmAudioPlaybackStarted(int messageId, String deviceId) {
        Map<String, Object> deviceInfo = new HashMap<>();
        // The only device field sent is the playback start time in milliseconds since the epoch,
        // taken when this method is called.
        deviceInfo.put("playback_start_time", System.currentTimeMillis());

        // DeliveryStatusHelper counts "audio_played" and "acknowledged" alike as HEARD.
        confirmDeliveryStatus(messageId, "audio_played", deviceId, deviceInfo);
    }

    /**
     * Confirm that user acknowledged the message
     */
    public void confirmMessageAcknowledged(int messageId, String deviceId) {
        confirmDeliveryStatus(messageId, "acknowledged", deviceId, null);
    }

    /**
     * Base method to confirm delivery status with server
     */
    private void confirmDeliveryStatus(int messageId, String status, String deviceId, Map<String, Object> deviceInfo) {
        try {
            // Looked up on every call rather than cached.
            ApiClient apiClient = ApiClient.getInstance(context);

            // Without a client or service the confirmation is logged and dropped; it is not kept
            // for a later attempt.
            if (apiClient == null || apiClient.getApiService() == null) {
                Log.e(TAG, "API client not available for delivery confirmation");
                return;
            }

            // Create confirmation request
            Map<String, Object> request = new HashMap<>();
            request.put("message_id", messageId);
            request.put("status", status);
            // deviceId is put in as given, including null.
            request.put("device_id", deviceId);

            if (deviceInfo != null) {
                request.put("device_info", deviceInfo);
            }

            Log.d(TAG, "Confirming delivery status: " + status + " for message " + messageId);

            // Send confirmation to server
            apiClient.getApiService().confirmDelivery(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    response -> {
                        // isSuccess covers a reply the server marks as failed; network and
                        // transport errors go to the throwable handler instead.
                        if (response.isSuccess()) {
                            Log.d(TAG, "Delivery confirmation sent successfully: " + status);
                        } else {
                            Log.w(TAG, "Delivery confirmation failed: " + response.getMessage());
                        }
                    },
                    throwable -> Log.e(TAG, "Error sending delivery confirmation: " + status, throwable)
                );

        } catch (Exception e) {
            // Catches only errors raised while building the request or subscribing; errors during
            // the send arrive through the error callback above.
            Log.e(TAG, "Exception in confirmDeliveryStatus", e);
        }
    }

    /**
     * Get device ID
     */
    private String getDeviceId() {
        android.content.SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns null when no device_id has been saved.
        return prefs.getString("device_id", null);
    }

    /**
     * Create device info data
     */
    public Map<String, Object> createDeviceInfo() {
        // The timestamp is in milliseconds since the epoch; the model and manufacturer keys are
        // prefixed with device_, unlike the keys in DebugLogger's device map.
        Map<String, Object> deviceInfo = new HashMap<>();

        // Add timestamp for confirmation
        deviceInfo.put("timestamp", System.currentTimeMillis());

        // Add Android version info
        deviceInfo.put("android_version", android.os.Build.VERSION.RELEASE);
        deviceInfo.put("device_model", android.os.Build.MODEL);
        deviceInfo.put("device_manufacturer", android.os.Build.MANUFACTURER);

        return deviceInfo;
    }
}
