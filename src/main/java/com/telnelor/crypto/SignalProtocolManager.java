package com.telnelor.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.security.SecureRandom;
import java.util.Map;

/**
 * Manages Signal Protocol encryption for enhanced security (Simulated for now)
 */
public class SignalProtocolManager {
    
    private static final String TAG = "SignalProtocolManager";
    private static final String PREFS_NAME = "TelneLor_Signal";
    
    private final Context context;
    private final SharedPreferences prefs;
    
    public SignalProtocolManager(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        initializeProtocol();
    }
    
    /**
     * Initialize Signal Protocol keys
     */
    private void initializeProtocol() {
        if (!hasIdentity()) {
            Log.d(TAG, "Generating new Signal Protocol identity (simulated)");
            generateIdentity();
        } else {
            Log.d(TAG, "Using existing Signal Protocol identity (simulated)");
        }
    }
    
    /**
     * Check if identity exists
     */
    private boolean hasIdentity() {
        return prefs.contains("signal_identity_key");
    }
    
    /**
     * Generate new identity (simulated)
     */
    private void generateIdentity() {
        try {
            // Simulate Signal Protocol key generation with random bytes
            SecureRandom random = new SecureRandom();
            byte[] identityKey = new byte[32];
            random.nextBytes(identityKey);
            
            String encodedKey = Base64.encodeToString(identityKey, Base64.NO_WRAP);
            prefs.edit().putString("signal_identity_key", encodedKey).apply();
            
            Log.d(TAG, "Signal Protocol identity generated successfully (simulated)");
            
        } catch (Exception e) {
            Log.e(TAG, "Error generating Signal Protocol identity", e);
        }
    }
    
    /**
     * Encrypt message using Signal Protocol (simulated)
     */
    public byte[] encryptMessage(byte[] message, String recipientId) {
        if (!context.getSharedPreferences("TelneLor", Context.MODE_PRIVATE)
                .getBoolean("whisper_signal_enabled", false)) {
            Log.d(TAG, "Signal Protocol not enabled, returning original message");
            return message;
        }
        
        // Simulated encryption - just return the message for now
        Log.d(TAG, "Encrypting message with Signal Protocol (simulated) for: " + recipientId);
        return message;
    }
    
    /**
     * Decrypt message using Signal Protocol (simulated)
     */
    public byte[] decryptMessage(byte[] encryptedMessage, String senderId) {
        if (!context.getSharedPreferences("TelneLor", Context.MODE_PRIVATE)
                .getBoolean("whisper_signal_enabled", false)) {
            Log.d(TAG, "Signal Protocol not enabled, returning original message");
            return encryptedMessage;
        }
        
        // Simulated decryption - just return the message for now
        Log.d(TAG, "Decrypting message with Signal Protocol (simulated) from: " + senderId);
        return encryptedMessage;
    }
    
    /**
     * Clear all Signal Protocol sessions but keep identity
     */
    public void clearAllSessions() {
        Log.d(TAG, "Clearing all Signal Protocol sessions");
        
        // Clear any cached session data (but not identity keys)
        Map<String, ?> allPrefs = prefs.getAll();
        android.content.SharedPreferences.Editor editor = prefs.edit();
        
        for (String key : allPrefs.keySet()) {
            // Only remove session-specific data, not identity keys
            if (key.startsWith("session_")) {
                editor.remove(key);
                Log.d(TAG, "Removed session key: " + key);
            }
        }
        
        editor.apply();
        
        Log.d(TAG, "Signal Protocol sessions cleared without affecting identity");
    }
    
    /**
     * Check if session exists with recipient (simulated)
     */
    public boolean hasSession(String recipientId) {
        return prefs.contains("session_" + recipientId);
    }
    
    /**
     * Create session with recipient (simulated)
     */
    public void createSession(String recipientId) {
        Log.d(TAG, "Creating Signal Protocol session with: " + recipientId);
        prefs.edit().putBoolean("session_" + recipientId, true).apply();
    }
}
