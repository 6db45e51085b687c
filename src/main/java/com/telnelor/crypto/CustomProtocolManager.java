package com.telnelor.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CustomProtocolManager {
    private static final String TAG = "CustomProtocolManager";
    private static final String PREFS_NAME = "CustomProtocolKeys";
    private static final int GCM_TAG_LENGTH = 128;
    private static final int GCM_IV_LENGTH = 12;
    
    private Context context;
    private SharedPreferences prefs;
    private SecureRandom secureRandom;
    
    public CustomProtocolManager(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.secureRandom = new SecureRandom();
    }
    
    /**
     * Check if custom protocol is enabled
     */
    public boolean isEnabled() {
        return context.getSharedPreferences("TelneLor", Context.MODE_PRIVATE)
                .getBoolean("security_custom_protocol_enabled", false);
    }
    
    /**
     * Encrypt a message using custom AES-GCM protocol
     */
    public byte[] encryptMessage(byte[] message, String recipientId) {
        if (!isEnabled()) {
            Log.d(TAG, "Custom protocol not enabled, returning original message");
            return message;
        }
        
        try {
            // Get or create session key for this recipient
            SecretKey sessionKey = getOrCreateSessionKey(recipientId);
            
            // Generate random IV
            byte[] iv = new byte[GCM_IV_LENGTH];
            secureRandom.nextBytes(iv);
            
            // Initialize cipher
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            GCMParameterSpec gcmSpec = new GCMParameterSpec(GCM_TAG_LENGTH, iv);
            cipher.init(Cipher.ENCRYPT_MODE, sessionKey, gcmSpec);
            
            // Encrypt the message
            byte[] encrypted = cipher.doFinal(message);
            
            // Combine IV + encrypted data
            byte[] combined = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, combined, 0, iv.length);
            System.arraycopy(encrypted, 0, combined, iv.length, encrypted.length);
            
            Log.d(TAG, "Message encrypted successfully with custom protocol");
            return combined;
            
        } catch (Exception e) {
            Log.e(TAG, "Error encrypting message with custom protocol", e);
            return null; // Never send the message unencrypted when the protocol is enabled
        }
    }
    
    /**
     * Decrypt a message using custom AES-GCM protocol
     */
    public byte[] decryptMessage(byte[] encryptedMessage, String senderId) {
        if (!isEnabled()) {
            Log.d(TAG, "Custom protocol not enabled, returning original message");
            return encryptedMessage;
        }
        
        try {
            // Extract IV and encrypted data
            byte[] iv = Arrays.copyOfRange(encryptedMessage, 0, GCM_IV_LENGTH);
            byte[] encrypted = Arrays.copyOfRange(encryptedMessage, GCM_IV_LENGTH, encryptedMessage.length);
            
            // Get session key for this sender
            SecretKey sessionKey = getOrCreateSessionKey(senderId);
            
            // Initialize cipher
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            GCMParameterSpec gcmSpec = new GCMParameterSpec(GCM_TAG_LENGTH, iv);
            cipher.init(Cipher.DECRYPT_MODE, sessionKey, gcmSpec);
            
            // Decrypt the message
            byte[] decrypted = cipher.doFinal(encrypted);
            
            Log.d(TAG, "Message decrypted successfully with custom protocol");
            return decrypted;
            
        } catch (Exception e) {
            Log.e(TAG, "Error decrypting message with custom protocol", e);
            return null; // Messages that fail authentication are rejected
        }
    }
    
    /**
     * Get or create session key for a user
     */
    private SecretKey getOrCreateSessionKey(String userId) throws Exception {
        String keyBase64 = prefs.getString("session_key_" + userId, null);
        
        if (keyBase64 == null) {
            // Generate new session key
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            keyGen.init(256);
            SecretKey sessionKey = keyGen.generateKey();
            
            // Save the key
            String encodedKey = Base64.encodeToString(sessionKey.getEncoded(), Base64.NO_WRAP);
            prefs.edit().putString("session_key_" + userId, encodedKey).apply();
            
            Log.d(TAG, "Generated new session key for user: " + userId);
            return sessionKey;
        } else {
            // Load existing key
            byte[] keyBytes = Base64.decode(keyBase64, Base64.NO_WRAP);
            return new SecretKeySpec(keyBytes, "AES");
        }
    }
    
    /**
     * Rotate all session keys
     */
    public void rotateKeys() {
        Log.d(TAG, "Rotating all session keys");
        
        // Clear all existing keys; they are regenerated on next use
        prefs.edit().clear().apply();
    }
    
    /**
     * Clear all stored keys
     */
    public void clearAllKeys() {
        Log.d(TAG, "Clearing all custom protocol keys");
        prefs.edit().clear().apply();
    }
}
