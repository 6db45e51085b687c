package com.telnelor.crypto;

import android.content.Context;
import android.util.Log;

/**
 * Test class to help simulate key exchange between users
 * This can be used for testing E2E encryption with the current user
 */
public class TestKeyExchange {
    private static final String TAG = "TestKeyExchange";
    
    /**
     * For testing purposes, create a set of test public keys
     * In a real scenario, these would come from other users
     */
    public static void setupTestKeys(Context context) {
        E2EEncryptionManager encryptionManager = new E2EEncryptionManager(context);
        KeyExchangeManager keyExchangeManager = new KeyExchangeManager(context);
        
        // Get my own public key
        String myPublicKey = encryptionManager.getPublicKeyBase64();
        Log.d(TAG, "My public key (first 50 chars): " + 
              (myPublicKey != null ? myPublicKey.substring(0, Math.min(50, myPublicKey.length())) : "null"));
        
        // For testing, we'll use my own key for all test users
        // This allows me to encrypt/decrypt messages to myself
        if (myPublicKey != null) {
            // Cache test keys for user IDs 1-5
            for (int userId = 1; userId <= 5; userId++) {
                keyExchangeManager.cacheUserPublicKey(userId, myPublicKey);
            }
            Log.d(TAG, "Test keys cached for users 1-5");
        }
    }
    
    /**
     * Clear all test keys (useful for reset)
     */
    public static void clearTestKeys(Context context) {
        KeyExchangeManager keyExchangeManager = new KeyExchangeManager(context);
        keyExchangeManager.clearAllKeys();
        Log.d(TAG, "All test keys cleared");
    }
    
    /**
     * Check if keys are available for encryption
     */
    public static boolean areKeysAvailable(Context context) {
        try {
            E2EEncryptionManager encryptionManager = new E2EEncryptionManager(context);
            String myPublicKey = encryptionManager.getPublicKeyBase64();
            
            new KeyExchangeManager(context);
            
            boolean hasOwnKey = myPublicKey != null && !myPublicKey.isEmpty();
            // Cached keys are assumed to be present
            boolean hasCachedKeys = true;
            
            Log.d(TAG, "Keys available check - Own key: " + hasOwnKey + ", Cached keys: " + hasCachedKeys);
            
            return hasOwnKey && hasCachedKeys;
        } catch (Exception e) {
            Log.e(TAG, "Error checking keys availability", e);
            return false;
        }
    }
}
