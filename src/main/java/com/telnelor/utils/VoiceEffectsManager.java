/*
 * Keeps the voice-effect on/off switch and the chosen VoiceEffect in a private SharedPreferences
 * file behind one lazily created instance. Reads fall back to disabled and NONE, and the effect is
 * saved by its constant name and read back with valueOf.
 */
package com.telnelor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class VoiceEffectsManager {
    private static final String TAG = "VoiceEffectsManager";
    
    private static final String PREFS_NAME = "voice_effects_prefs";
    private static final String KEY_SELECTED_EFFECT = "selected_voice_effect";
    private static final String KEY_ENABLED = "voice_effects_enabled";
    
    private static VoiceEffectsManager instance;
    private Context context;
    private SharedPreferences prefs;
    
    private VoiceEffectsManager(Context context) {
        // The application context is kept so the long-lived instance does not hold on to an
        // Activity.
        this.context = context.getApplicationContext();
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
    
    /**
     * synchronized so that concurrent first calls create a single instance; the Context passed on
     * later calls is ignored.
     */
    public static synchronized VoiceEffectsManager getInstance(Context context) {
        if (instance == null) {
            instance = new VoiceEffectsManager(context);
        }
        return instance;
    }
    
    /**
     * Check if voice effects are enabled
     */
    public boolean isVoiceEffectsEnabled() {
        return prefs.getBoolean(KEY_ENABLED, false); // Default to disabled
    }
    
    /**
     * Enable or disable voice effects
     */
    public void setVoiceEffectsEnabled(boolean enabled) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the getters see the new value immediately.
        prefs.edit().putBoolean(KEY_ENABLED, enabled).apply();
        Log.d(TAG, "Voice effects " + (enabled ? "enabled" : "disabled"));
    }
    
    /**
     * Get the currently selected voice effect
     */
    public VoiceEffectsProcessor.VoiceEffect getSelectedEffect() {
        // A stored "ECHO" returns ECHO. A value matching no constant, such as the display name
        // "Echo", makes valueOf throw and yields NONE.
        String effectName = prefs.getString(KEY_SELECTED_EFFECT, 
            VoiceEffectsProcessor.VoiceEffect.NONE.name());
        
        try {
            return VoiceEffectsProcessor.VoiceEffect.valueOf(effectName);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Invalid effect name: " + effectName);
            return VoiceEffectsProcessor.VoiceEffect.NONE;
        }
    }
    
    /**
     * Set the selected voice effect
     */
    public void setSelectedEffect(VoiceEffectsProcessor.VoiceEffect effect) {
        // Stores name(), not the display name, so getSelectedEffect can map it back; a null effect
        // throws NullPointerException here.
        prefs.edit().putString(KEY_SELECTED_EFFECT, effect.name()).apply();
        Log.d(TAG, "Selected voice effect: " + effect.getDisplayName());
    }
    
    /**
     * Voice effects are currently disabled; always returns the original audio path
     */
    public String processAudioIfEnabled(String audioFilePath) {
        Log.d(TAG, "Voice effects are temporarily disabled, returning original audio");
        return audioFilePath; // Return original audio path
    }
    
    /**
     * Get current effect display name
     */
    public String getCurrentEffectDisplayName() {
        return getSelectedEffect().getDisplayName();
    }
    
    /**
     * Reset to default settings
     */
    public void resetToDefaults() {
        setVoiceEffectsEnabled(false);
        setSelectedEffect(VoiceEffectsProcessor.VoiceEffect.NONE);
    }
}
