package com.telnelor.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.telnelor.network.ApiClient;
import com.telnelor.network.ApiService;

import java.util.HashMap;
import java.util.Map;

/**
 * Manages public key exchange for E2E encryption
 */
public class KeyExchangeManager {
    
    private static final String TAG = "KeyExchangeManager";
    private static final String PREFS_NAME = "TelneLor_Keys";
    private static final String KEY_PREFIX = "public_key_user_";
    private static final String GROUP_KEY_PREFIX = "public_key_group_";
    
    private final Context context;
    private final SharedPreferences prefs;
    private final ApiService apiService;
    private final E2EEncryptionManager encryptionManager;
    
    public KeyExchangeManager(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.encryptionManager = new E2EEncryptionManager(context);
        this.apiService = ApiClient.getInstance(context).getApiService();
    }
    
    /**
     * Store the user's public key locally; no server upload is done yet
     */
    public void uploadPublicKey(String authToken) {
        String publicKeyBase64 = encryptionManager.getPublicKeyBase64();
        if (publicKeyBase64 == null) {
            Log.e(TAG, "No public key available to upload");
            return;
        }
        
        Map<String, String> data = new HashMap<>();
        data.put("public_key", publicKeyBase64);
        
        // Store in preferences for now
        SharedPreferences mainPrefs = context.getSharedPreferences("TelneLor", Context.MODE_PRIVATE);
        mainPrefs.edit().putString("my_public_key", publicKeyBase64).apply();
        
        Log.d(TAG, "Public key stored locally (backend endpoint pending)");
    }
    
    /**
     * Get public key for a specific user from local cache
     */
    public String getUserPublicKey(int userId) {
        return prefs.getString(KEY_PREFIX + userId, null);
    }
    
    /**
     * Cache a user's public key locally
     */
    public void cacheUserPublicKey(int userId, String publicKeyBase64) {
        prefs.edit().putString(KEY_PREFIX + userId, publicKeyBase64).apply();
    }
    
    /**
     * Get public key for a group
     */
    public String getGroupPublicKey(int groupId) {
        return prefs.getString(GROUP_KEY_PREFIX + groupId, null);
    }
    
    /**
     * Cache a group's public key locally
     */
    public void cacheGroupPublicKey(int groupId, String publicKeyBase64) {
        prefs.edit().putString(GROUP_KEY_PREFIX + groupId, publicKeyBase64).apply();
    }
    
    /**
     * Clear all stored keys
     */
    public void clearAllKeys() {
        prefs.edit().clear().apply();
    }
    
    /**
     * Request a user's public key; no key source exists yet, so the callback receives null
     */
    public void requestUserPublicKey(int userId, KeyRequestCallback callback) {
        Log.d(TAG, "Public key request for user " + userId + " (backend pending)");
        if (callback != null) {
            callback.onKeyReceived(null);
        }
    }
    
    /**
     * Callback for key request operations
     */
    public interface KeyRequestCallback {
        void onKeyReceived(String publicKeyBase64);
        void onError(String error);
    }
}
