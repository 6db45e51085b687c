/*
 * Wraps the server checks that gate document downloads and group permissions, and builds the query
 * URL for fetching a file. Each asynchronous method first reads the bearer token from
 * TokenManager. When the token is null it reports "Authentication required" through the callback
 * and makes no network call. Otherwise it sends a request with OkHttp's enqueue and maps the JSON
 * reply onto the callback methods. A reply counts as success only when the HTTP status is 2xx and
 * the JSON field "success" is true. GroupPermissions carries the parsed group flags, with
 * fallbacks that match its field initializers.
 */
package com.telnelor.utils;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class FileSecurityManager {
    private static final String TAG = "FileSecurityManager";
    /**
     * Used as both the connect and the read timeout, in seconds, but only by
     * validateDocumentAccess; the other two methods build a client with the library defaults.
     */
    private static final int SECURITY_CHECK_TIMEOUT = 10; // 10 seconds
    
    /**
     * Validate access to a document before download
     */
    public static void validateDocumentAccess(Context context, int documentId, SecurityCheckCallback callback) {
        // Without a token nothing is sent and only onError fires, so callers never see a denial
        // for a logged-out user.
        String token = TokenManager.getToken(context);
        if (token == null) {
            callback.onError("Authentication required");
            return;
        }
        
        String url = "https://ptt.backend.example/api/validate_document_access.php";
        
        // This try only covers building the request: JSONException from put or a bad URL lands in
        // the outer catch and becomes onError. Failures after enqueue come back through the
        // Callback instead.
        try {
            JSONObject requestData = new JSONObject();
            requestData.put("document_id", documentId);
            requestData.put("action", "download");
            
            RequestBody body = RequestBody.create(
                MediaType.parse("application/json"), 
                requestData.toString()
            );
            
            Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer " + token)
                .post(body)
                .build();
                
            // A fresh client is built on every call so the shorter timeouts apply only to this
            // check.
            OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(SECURITY_CHECK_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(SECURITY_CHECK_TIMEOUT, TimeUnit.SECONDS)
                .build();
            
            // enqueue returns at once, and OkHttp runs onFailure and onResponse on its own
            // background thread, so implementations of SecurityCheckCallback must switch to the UI
            // thread themselves.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "Security check failed", e);
                    callback.onError("Security validation failed: " + e.getMessage());
                }
                
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The whole body is read as a string before parsing; this read sits outside
                    // the inner try, so an IOException here propagates out of onResponse rather
                    // than reaching onError.
                    String responseBody = response.body().string();
                    
                    try {
                        JSONObject jsonResponse = new JSONObject(responseBody);
                        
                        // A reply with non-JSON content, or one without a "success" field, throws
                        // and goes to onError. A non-2xx reply with valid JSON goes to
                        // onAccessDenied with the server's reason. For example, a 403 with
                        // {"success":false,"reason":"expired"} yields ("expired", "Access
                        // denied").
                        if (response.isSuccessful() && jsonResponse.getBoolean("success")) {
                            // Access allowed
                            String secureUrl = jsonResponse.optString("secure_url");
                            callback.onAccessAllowed(secureUrl);
                        } else {
                            // Access denied
                            String reason = jsonResponse.optString("reason", "access_denied");
                            String message = jsonResponse.optString("message", "Access denied");
                            callback.onAccessDenied(reason, message);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error parsing security response", e);
                        callback.onError("Invalid security response");
                    }
                }
            });
            
        } catch (Exception e) {
            Log.e(TAG, "Error creating security request", e);
            callback.onError("Security request error: " + e.getMessage());
        }
    }
    
    /**
     * Request permission to download a document
     */
    public static void requestDownloadPermission(Context context, int documentId, String reason, 
                                               DownloadPermissionCallback callback) {
        // Same token guard as validateDocumentAccess: a null token ends the call before any
        // request is built.
        String token = TokenManager.getToken(context);
        if (token == null) {
            callback.onError("Authentication required");
            return;
        }
        
        String url = "https://ptt.backend.example/api/request_download_permission.php";
        
        try {
            JSONObject requestData = new JSONObject();
            requestData.put("document_id", documentId);
            // With org.json, putting a null reason removes the key, so a null argument sends only
            // document_id.
            requestData.put("reason", reason);
            
            RequestBody body = RequestBody.create(
                MediaType.parse("application/json"), 
                requestData.toString()
            );
            
            Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer " + token)
                .post(body)
                .build();
                
            // Default client, so this request uses the library's default timeouts rather than
            // SECURITY_CHECK_TIMEOUT.
            OkHttpClient client = new OkHttpClient();
            
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "Permission request failed", e);
                    callback.onError("Permission request failed: " + e.getMessage());
                }
                
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseBody = response.body().string();
                    
                    try {
                        JSONObject jsonResponse = new JSONObject(responseBody);
                        
                        // A grant carries no data; only the success flag is read.
                        if (response.isSuccessful() && jsonResponse.getBoolean("success")) {
                            callback.onPermissionGranted();
                        } else {
                            // This local shadows the method's reason parameter: inside the
                            // callback, reason is the server's value, with "request_failed" when
                            // the field is missing.
                            String reason = jsonResponse.optString("reason", "request_failed");
                            callback.onPermissionDenied(reason);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error parsing permission response", e);
                        callback.onError("Invalid permission response");
                    }
                }
            });
            
        } catch (Exception e) {
            Log.e(TAG, "Error creating permission request", e);
            callback.onError("Permission request error: " + e.getMessage());
        }
    }
    
    /**
     * Get the API URL for accessing a file
     */
    public static String getSecureFileUrl(String filePath, String fileType, Integer fileId) {
        // The path and type are percent-encoded, while fileId is appended raw and omitted when
        // null. For example, ("docs/a b.pdf", "pdf", 7) gives
        // ...?file_path=docs%2Fa%20b.pdf&file_type=pdf&file_id=7.
        String baseUrl = "https://ptt.backend.example/api/secure_file_access.php";
        return baseUrl + "?file_path=" + Uri.encode(filePath) + 
               "&file_type=" + Uri.encode(fileType) +
               (fileId != null ? "&file_id=" + fileId : "");
    }
    
    /**
     * Check if user has specific permissions in group context
     */
    public static void checkGroupPermissions(Context context, int groupId, PermissionCheckCallback callback) {
        // Unlike the other two methods, building this request has no surrounding try; groupId is
        // an int, so the query string needs no encoding.
        String token = TokenManager.getToken(context);
        if (token == null) {
            callback.onError("Authentication required");
            return;
        }
        
        String url = "https://ptt.backend.example/api/group_permissions.php?group_id=" + groupId;
        
        Request request = new Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer " + token)
            .get()
            .build();
        
        OkHttpClient client = new OkHttpClient();
        
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "Permission check failed", e);
                callback.onError("Permission check failed: " + e.getMessage());
            }
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Read outside the try, so an IOException from reading the body escapes onResponse
                // instead of calling onError.
                String responseBody = response.body().string();
                
                try {
                    JSONObject jsonResponse = new JSONObject(responseBody);
                    
                    // A non-2xx status or a false success flag yields only a generic onError, with
                    // no server reason passed on.
                    if (response.isSuccessful() && jsonResponse.getBoolean("success")) {
                        // getJSONObject throws when "permissions" is missing, which sends the flow
                        // to the catch and onError.
                        JSONObject permissions = jsonResponse.getJSONObject("permissions");
                        
                        GroupPermissions groupPerms = new GroupPermissions();
                        // Each fallback matches the field initializer in GroupPermissions, so an
                        // omitted key leaves the default unchanged.
                        groupPerms.canDownloadDocuments = permissions.optBoolean("can_download_documents", true);
                        groupPerms.canViewAllDocuments = permissions.optBoolean("can_view_all_documents", false);
                        groupPerms.canAccessGallery = permissions.optBoolean("can_access_gallery", true);
                        groupPerms.requiresApproval = permissions.optBoolean("requires_approval_for_downloads", false);
                        // -1 is the "no limit" fallback, which hasDownloadLimitReached and
                        // getDownloadLimitMessage both treat as unlimited.
                        groupPerms.downloadLimitPerDay = permissions.optInt("download_limit_per_day", -1);
                        groupPerms.downloadsToday = permissions.optInt("downloads_today", 0);
                        
                        callback.onPermissionsReceived(groupPerms);
                    } else {
                        callback.onError("Failed to get permissions");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing permissions response", e);
                    callback.onError("Invalid permissions response");
                }
            }
        });
    }
    
    // Callback interfaces
    public interface SecurityCheckCallback {
        void onAccessAllowed(String secureUrl);
        void onAccessDenied(String reason, String message);
        void onError(String error);
    }
    
    public interface DownloadPermissionCallback {
        void onPermissionGranted();
        void onPermissionDenied(String reason);
        void onPermissionRequired(String message);
        void onError(String error);
    }
    
    public interface PermissionCheckCallback {
        void onPermissionsReceived(GroupPermissions permissions);
        void onError(String error);
    }
    
    // Data classes
    public static class GroupPermissions {
        /**
         * Permissive defaults apply until checkGroupPermissions overwrites them from the server
         * reply.
         */
        public boolean canDownloadDocuments = true;
        public boolean canViewAllDocuments = false;
        public boolean canAccessGallery = true;
        public boolean requiresApproval = false;
        /**
         * Any value of 0 or below is treated as unlimited by both helper methods, not only -1.
         */
        public int downloadLimitPerDay = -1; // -1 = unlimited
        public int downloadsToday = 0;
        
        public boolean hasDownloadLimitReached() {
            // True only for a positive limit that has been met or passed. With limit 5, today 5
            // gives true and today 4 gives false; with limit -1 or 0 the result is false whatever
            // downloadsToday is.
            return downloadLimitPerDay > 0 && downloadsToday >= downloadLimitPerDay;
        }
        
        public String getDownloadLimitMessage() {
            // Same rule as hasDownloadLimitReached: a limit of 0 or below means unlimited.
            if (downloadLimitPerDay <= 0) {
                return "Unlimited downloads";
            }
            // With 3 downloads and a limit of 10 this gives "3/10 downloads today".
            return downloadsToday + "/" + downloadLimitPerDay + " downloads today";
        }
    }
}
