/*
 * Keeps identity data, pre-keys, signed pre-keys and sessions as plain strings in one private
 * preferences file, each kind under its own key prefix with an int id or an address appended.
 * Every value is opaque here: the class stores, returns, tests and removes entries but never
 * parses them. Writes use apply, so they reach disk asynchronously while reads through the same
 * SharedPreferences object see them at once.
 */
package com.telnelor.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Storage backend for Signal Protocol data using SharedPreferences
 */
public class SignalProtocolStore {
    
    private static final String TAG = "SignalProtocolStore";
    private static final String PREFS_NAME = "SignalProtocolStore";
    
    private final SharedPreferences prefs;
    
    public SignalProtocolStore(Context context) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
    
    // Identity Key Store Methods
    public boolean hasIdentity() {
        return prefs.contains("identity_key_pair");
    }
    
    /**
     * The identity key and registration id go into one edit so they are committed together;
     * calling again replaces both.
     */
    public void saveIdentity(String identityKey, int registrationId) {
        // Simplified identity storage - just store the identity data
        prefs.edit()
                .putString("identity_key_pair", identityKey)
                .putInt("registration_id", registrationId)
                .apply();
        
        Log.d(TAG, "Identity saved");
    }
    
    public String getIdentityKeyPair() {
        return prefs.getString("identity_key_pair", null);
    }
    
    public int getRegistrationId() {
        // Returns 0 when no identity has been saved, so a missing id cannot be told apart from a
        // stored id of 0.
        return prefs.getInt("registration_id", 0);
    }
    
    // Pre Key Store Methods
    public void storePreKey(int preKeyId, String preKey) {
        // Pre-keys and signed pre-keys use different prefixes, so id 7 of each kind lands under
        // separate entries, pre_key_7 and signed_pre_key_7.
        prefs.edit().putString("pre_key_" + preKeyId, preKey).apply();
        Log.d(TAG, "Pre-key stored: " + preKeyId);
    }
    
    public String loadPreKey(int preKeyId) {
        return prefs.getString("pre_key_" + preKeyId, null);
    }
    
    public void removePreKey(int preKeyId) {
        prefs.edit().remove("pre_key_" + preKeyId).apply();
        Log.d(TAG, "Pre-key removed: " + preKeyId);
    }
    
    public boolean containsPreKey(int preKeyId) {
        return prefs.contains("pre_key_" + preKeyId);
    }
    
    // Signed Pre Key Store Methods
    public void storeSignedPreKey(int signedPreKeyId, String signedPreKey) {
        prefs.edit().putString("signed_pre_key_" + signedPreKeyId, signedPreKey).apply();
        Log.d(TAG, "Signed pre-key stored: " + signedPreKeyId);
    }
    
    public String loadSignedPreKey(int signedPreKeyId) {
        return prefs.getString("signed_pre_key_" + signedPreKeyId, null);
    }
    
    public void removeSignedPreKey(int signedPreKeyId) {
        prefs.edit().remove("signed_pre_key_" + signedPreKeyId).apply();
        Log.d(TAG, "Signed pre-key removed: " + signedPreKeyId);
    }
    
    public boolean containsSignedPreKey(int signedPreKeyId) {
        return prefs.contains("signed_pre_key_" + signedPreKeyId);
    }
    
    // Session Store Methods
    public void storeSession(String address, String session) {
        // The address is appended as is; an empty address gives the bare key session_ and a null
        // one gives session_null.
        prefs.edit().putString("session_" + address, session).apply();
        Log.d(TAG, "Session stored for: " + address);
    }
    
    public String loadSession(String address) {
        return prefs.getString("session_" + address, null);
    }
    
    public void deleteSession(String address) {
        prefs.edit().remove("session_" + address).apply();
        Log.d(TAG, "Session deleted for: " + address);
    }
    
    public boolean containsSession(String address) {
        return prefs.contains("session_" + address);
    }
    
    // Clear all protocol data
    public void clearAll() {
        // Removes every entry in this file, including the identity and registration id, not just
        // sessions and pre-keys.
        prefs.edit().clear().apply();
        Log.d(TAG, "All protocol data cleared");
    }
}
