/*
 * Fetches delivery states for a list of messages in one bulk API call and keeps the results in a
 * map keyed by message ID. loadDeliveryStatus collects the IDs under "message_ids" and runs the
 * request on the io scheduler. It merges the parsed result into the cache and then calls back on
 * the main thread. getCachedStatus reads that cache later, and clearCache empties it.
 */
package com.telnelor.utils;

import android.content.Context;
import android.util.Log;

import com.telnelor.models.Message;
import com.telnelor.network.ApiClient;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageDeliveryManager {
    private static final String TAG = "MessageDeliveryManager";
    private Context context;
    private Map<Integer, DeliveryStatusHelper.DeliveryStatus> deliveryStatusCache;

    public interface DeliveryStatusCallback {
        void onDeliveryStatusLoaded(Map<Integer, DeliveryStatusHelper.DeliveryStatus> statusMap);

        void onError(String error);
    }

    public MessageDeliveryManager(Context context) {
        this.context = context;
        this.deliveryStatusCache = new HashMap<>();
    }

    public void loadDeliveryStatus(List<Message> messages, DeliveryStatusCallback callback) {
        // In this case the callback runs at once, on the caller's thread, instead of on the main
        // thread as in the network path.
        if (messages == null || messages.isEmpty()) {
            callback.onDeliveryStatusLoaded(new HashMap<>());
            return;
        }

        List<Integer> messageIds = new ArrayList<>();
        for (Message message : messages) {
            messageIds.add(message.getId());
        }

        if (messageIds.isEmpty()) {
            callback.onDeliveryStatusLoaded(new HashMap<>());
            return;
        }

        Map<String, Object> request = new HashMap<>();
        request.put("message_ids", messageIds);

        try {
            ApiClient apiClient = ApiClient.getInstance(context);
            // A missing client or service is reported through onError, so the callback is still
            // called once.
            if (apiClient != null && apiClient.getApiService() != null) {

                apiClient.getApiService().getBulkDeliveryStatus(request)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                response -> {
                                    // A response counts only if it is marked successful and
                                    // carries data; a successful response with null data also goes
                                    // to onError.
                                    if (response.isSuccess() && response.getData() != null) {
                                        Map<Integer, DeliveryStatusHelper.DeliveryStatus> statusMap = parseDeliveryStatusResponse(
                                                response.getData());
                                        // putAll keeps statuses already cached for other IDs and
                                        // overwrites those for IDs in this response.
                                        deliveryStatusCache.putAll(statusMap);
                                        callback.onDeliveryStatusLoaded(statusMap);
                                    } else {
                                        Log.w(TAG, "Failed to load delivery status: " + response.getMessage());
                                        callback.onError("Failed to load delivery status");
                                    }
                                },
                                throwable -> {
                                    Log.e(TAG, "Error loading delivery status", throwable);
                                    callback.onError("Network error loading delivery status");
                                });
            } else {
                Log.e(TAG, "API client not available");
                callback.onError("API not available");
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception loading delivery status", e);
            callback.onError("Error loading delivery status");
        }
    }

    public DeliveryStatusHelper.DeliveryStatus getCachedStatus(int messageId) {
        // IDs that were never loaded, or that were dropped while parsing, read as SENT.
        return deliveryStatusCache.getOrDefault(messageId, DeliveryStatusHelper.DeliveryStatus.SENT);
    }

    @SuppressWarnings("unchecked")
    private Map<Integer, DeliveryStatusHelper.DeliveryStatus> parseDeliveryStatusResponse(Map<String, Object> data) {
        Map<Integer, DeliveryStatusHelper.DeliveryStatus> statusMap = new HashMap<>();

        for (Map.Entry<String, Object> entry : data.entrySet()) {
            try {
                // Response keys are message IDs as strings. A non-numeric key or a value that is
                // not a list throws here, and only that entry is logged and skipped. Because of
                // erasure, the cast does not check the element type, so wrong elements fail inside
                // DeliveryStatusHelper, still within this try.
                int messageId = Integer.parseInt(entry.getKey());
                List<Map<String, Object>> statusList = (List<Map<String, Object>>) entry.getValue();
                DeliveryStatusHelper.DeliveryStatus status = DeliveryStatusHelper.getDeliveryStatus(statusList);
                statusMap.put(messageId, status);
            } catch (Exception e) {
                Log.e(TAG, "Error parsing delivery status for entry: " + entry.getKey(), e);
            }
        }

        return statusMap;
    }

    public void clearCache() {
        deliveryStatusCache.clear();
    }
}
