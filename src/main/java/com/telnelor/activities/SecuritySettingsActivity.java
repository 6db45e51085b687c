/*
 * Lets the user switch four whisper preferences: RSA mode, Signal mode, metadata protection and
 * ephemeral messages. Each switch's listener saves its boolean in the "TelneLor"
 * SharedPreferences, passes the same key and value as text to PreferencesSync, then shows a toast.
 * RSA and Signal exclude each other: turning one on unchecks the other, and turning Signal on also
 * checks the metadata and ephemeral switches. loadSettings copies the stored values into the
 * switches. In onCreate it runs before any listener is attached, but in onResume the listeners are
 * already in place.
 */
package com.telnelor.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.telnelor.R;
import com.telnelor.crypto.CustomProtocolManager;
import com.telnelor.crypto.SignalProtocolManager;
import com.telnelor.network.TrafficObfuscationManager;
import com.telnelor.security.AnonymousModeManager;
import com.telnelor.security.MetadataProtectionManager;
import com.telnelor.utils.PreferencesSync;
import com.telnelor.utils.SecurityLogger;
import com.telnelor.utils.ThemeManager;

public class SecuritySettingsActivity extends AppCompatActivity {
    private static final String TAG = "SecuritySettings";
    
    private SwitchMaterial switchRSAEncryption;
    private SwitchMaterial switchSignalProtocol;
    private SwitchMaterial switchMetadataProtection;
    private SwitchMaterial switchEphemeralMessages;
    
    /**
     * Read by loadSettings and updateProtocolSwitchStates and written by every listener; every key
     * used here starts with whisper_.
     */
    private SharedPreferences prefs;
    private SignalProtocolManager signalProtocolManager;
    private CustomProtocolManager customProtocolManager;
    private TrafficObfuscationManager trafficObfuscationManager;
    private MetadataProtectionManager metadataProtectionManager;
    private AnonymousModeManager anonymousModeManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "SecuritySettingsActivity onCreate started");
        
        // Apply theme before creating view
        ThemeManager.applyThemeToActivity(this);
        
        setContentView(R.layout.activity_security_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Opened before setupListeners, so prefs is set by the time any listener can fire.
        prefs = getSharedPreferences("TelneLor", MODE_PRIVATE);
        
        // Initialize security managers
        Log.d(TAG, "Initializing security managers...");
        signalProtocolManager = new SignalProtocolManager(this);
        customProtocolManager = new CustomProtocolManager(this);
        trafficObfuscationManager = new TrafficObfuscationManager(this);
        metadataProtectionManager = new MetadataProtectionManager(this);
        anonymousModeManager = new AnonymousModeManager(this);
        Log.d(TAG, "Security managers initialized");
        
        // The order is initViews, then loadSettings, then setupListeners. The switches take their
        // stored values before any listener is attached, so restoring state here writes nothing
        // and shows no toast.
        initViews();
        Log.d(TAG, "Views initialized");
        
        loadSettings();
        Log.d(TAG, "Settings loaded");
        
        setupListeners();
        Log.d(TAG, "Listeners setup complete");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initViews() {
        switchRSAEncryption = findViewById(R.id.switchRSAEncryption);
        switchSignalProtocol = findViewById(R.id.switchSignalProtocol);
        switchMetadataProtection = findViewById(R.id.switchMetadataProtection);
        switchEphemeralMessages = findViewById(R.id.switchEphemeralMessages);
    }

    /**
     * From onResume the listeners are already attached. If a stored value differs from the
     * switch's current state, setChecked fires that switch's listener, which saves and syncs the
     * value again and shows its toast. Matching values fire nothing.
     */
    private void loadSettings() {
        // Load Whisper protocol states from SharedPreferences
        boolean rsaEnabled = prefs.getBoolean("whisper_rsa_enabled", false);
        boolean signalEnabled = prefs.getBoolean("whisper_signal_enabled", false);
        boolean metadataProtectionEnabled = prefs.getBoolean("whisper_metadata_protection_enabled", false);
        boolean ephemeralMessagesEnabled = prefs.getBoolean("whisper_ephemeral_messages_enabled", false);
        
        // Set RSA encryption toggle state
        if (switchRSAEncryption != null) {
            switchRSAEncryption.setChecked(rsaEnabled);
        }
        
        // Set Signal protocol toggle state
        if (switchSignalProtocol != null) {
            switchSignalProtocol.setChecked(signalEnabled);
        }
        
        // Set metadata protection toggle state
        if (switchMetadataProtection != null) {
            switchMetadataProtection.setChecked(metadataProtectionEnabled);
        }
        
        // Set ephemeral messages toggle state
        if (switchEphemeralMessages != null) {
            switchEphemeralMessages.setChecked(ephemeralMessagesEnabled);
        }
    }

    private void setupListeners() {
        // RSA Mode Switch
        if (switchRSAEncryption != null) {
            Log.d(TAG, "Setting up RSA encryption switch listener");
            SecurityLogger.logSecurityEvent(this, "INIT", "RSA_SWITCH", "LISTENER_SET", "RSA switch listener initialized");
            
            // Each change saves and syncs again, so turning RSA on and then off leaves
            // whisper_rsa_enabled false both locally and through PreferencesSync.
            switchRSAEncryption.setOnCheckedChangeListener((buttonView, isChecked) -> {
                Log.d(TAG, "Whisper RSA Mode switch changed: " + isChecked);
                SecurityLogger.logSecurityEvent(this, "USER_ACTION", "WHISPER_RSA_SWITCH", isChecked ? "ENABLED" : "DISABLED", "User toggled Whisper RSA switch");
                
                if (isChecked) {
                    Log.d(TAG, "Enabling Whisper RSA Mode...");
                    SecurityLogger.logSecurityEvent(this, "ENABLE_START", "WHISPER_RSA_ENCRYPTION", "STARTING", "Beginning Whisper RSA Mode enable process");
                    
                    // Disable Signal protocol when RSA is enabled
                    if (switchSignalProtocol != null) {
                        // If Signal was on, this setChecked fires the Signal listener's off
                        // branch, which already saves and syncs false and shows its own toast; the
                        // two lines after it then write false again. If Signal was already off, no
                        // listener fires and only those two lines run.
                        switchSignalProtocol.setChecked(false);
                        prefs.edit().putBoolean("whisper_signal_enabled", false).apply();
                        PreferencesSync.syncPreference(this, "whisper_signal_enabled", "false");
                    }
                    
                    // Enable RSA encryption only (no other features)
                    prefs.edit().putBoolean("whisper_rsa_enabled", true).apply();
                    Log.d(TAG, "Whisper RSA enabled preference saved");
                    SecurityLogger.logSecurityEvent(this, "PREFERENCE", "WHISPER_RSA_ENABLED", "SAVED", "Whisper RSA enabled preference stored");
                    
                    // The value is passed to PreferencesSync as the string "true" or "false", not
                    // as a boolean, the same form every listener uses.
                    PreferencesSync.syncPreference(this, "whisper_rsa_enabled", "true");
                    
                    Toast.makeText(this, "Whisper RSA Mode Enabled", Toast.LENGTH_SHORT).show();
                } else {
                    Log.d(TAG, "Disabling Whisper RSA Mode...");
                    SecurityLogger.logSecurityEvent(this, "DISABLE_START", "WHISPER_RSA_ENCRYPTION", "STOPPING", "Beginning Whisper RSA Mode disable process");
                    
                    // Turning RSA off changes no other switch, so all four switches may end up
                    // off.
                    prefs.edit().putBoolean("whisper_rsa_enabled", false).apply();
                    PreferencesSync.syncPreference(this, "whisper_rsa_enabled", "false");
                    
                    Toast.makeText(this, "Whisper RSA Mode Disabled", Toast.LENGTH_SHORT).show();
                    SecurityLogger.logSecurityEvent(this, "DISABLE_COMPLETE", "WHISPER_RSA_ENCRYPTION", "STOPPED", "Whisper RSA Mode disabled successfully");
                }
            });
        }
        
        // Signal Protocol Switch (Signal + Ephemeral Messages + Metadata Protection)
        if (switchSignalProtocol != null) {
            Log.d(TAG, "Setting up Whisper Signal Mode switch listener");
            SecurityLogger.logSecurityEvent(this, "INIT", "WHISPER_SIGNAL_SWITCH", "LISTENER_SET", "Whisper Signal switch listener initialized");
            
            switchSignalProtocol.setOnCheckedChangeListener((buttonView, isChecked) -> {
                Log.d(TAG, "Whisper Signal Mode switch changed: " + isChecked);
                SecurityLogger.logSecurityEvent(this, "USER_ACTION", "WHISPER_SIGNAL_SWITCH", isChecked ? "ENABLED" : "DISABLED", "User toggled Whisper Signal switch");
                
                if (isChecked) {
                    Log.d(TAG, "Enabling Whisper Signal Mode (Signal + Ephemeral + Metadata)...");
                    SecurityLogger.logSecurityEvent(this, "ENABLE_START", "WHISPER_SIGNAL_PROTOCOL", "STARTING", "Beginning Whisper Signal Mode enable process");
                    
                    // Disable RSA encryption when Signal is enabled
                    if (switchRSAEncryption != null) {
                        // Same pattern as the RSA listener: if RSA was on, this fires RSA's off
                        // branch, which saves, syncs and shows the disable toast before the lines
                        // below write false again.
                        switchRSAEncryption.setChecked(false);
                        prefs.edit().putBoolean("whisper_rsa_enabled", false).apply();
                        PreferencesSync.syncPreference(this, "whisper_rsa_enabled", "false");
                    }
                    
                    // Enable all three features together
                    prefs.edit().putBoolean("whisper_signal_enabled", true).apply();
                    // These preferences are written before the switches below are updated, so the
                    // component listeners fired by those setChecked calls save the same true value
                    // again.
                    prefs.edit().putBoolean("whisper_ephemeral_messages_enabled", true).apply();
                    prefs.edit().putBoolean("whisper_metadata_protection_enabled", true).apply();
                    
                    // Update UI switches
                    if (switchEphemeralMessages != null) {
                        // setChecked fires the ephemeral listener only if the switch was off,
                        // adding its own sync and toast; a switch already on stays silent.
                        switchEphemeralMessages.setChecked(true);
                    }
                    if (switchMetadataProtection != null) {
                        switchMetadataProtection.setChecked(true);
                    }
                    
                    // The component listeners fired above may already have synced these keys, so a
                    // key can be sent twice with the same value.
                    PreferencesSync.syncPreference(this, "whisper_signal_enabled", "true");
                    PreferencesSync.syncPreference(this, "whisper_ephemeral_messages_enabled", "true");
                    PreferencesSync.syncPreference(this, "whisper_metadata_protection_enabled", "true");
                    
                    Toast.makeText(this, "Whisper Signal Mode Enabled (Signal + Ephemeral + Metadata)", Toast.LENGTH_LONG).show();
                    SecurityLogger.logSecurityEvent(this, "ENABLE_COMPLETE", "WHISPER_SIGNAL_PROTOCOL", "ENABLED", "Whisper Signal Mode enabled successfully");
                } else {
                    Log.d(TAG, "Disabling Whisper Signal Mode...");
                    SecurityLogger.logSecurityEvent(this, "DISABLE_START", "WHISPER_SIGNAL_PROTOCOL", "STOPPING", "Beginning Whisper Signal Mode disable process");
                    
                    // Turning Signal off clears only the Signal key; ephemeral messages and
                    // metadata protection stay as they are.
                    prefs.edit().putBoolean("whisper_signal_enabled", false).apply();
                    PreferencesSync.syncPreference(this, "whisper_signal_enabled", "false");
                    
                    Toast.makeText(this, "Whisper Signal Mode Disabled", Toast.LENGTH_SHORT).show();
                    SecurityLogger.logSecurityEvent(this, "DISABLE_COMPLETE", "WHISPER_SIGNAL_PROTOCOL", "STOPPED", "Whisper Signal Mode disabled successfully");
                }
            });
        }
        
        // Setup listeners for metadata protection and ephemeral messages
        setupComponentListeners();
    }

    /**
     * These two switches are independent of the modes: toggling one by hand writes only its own
     * key, so with Signal on, either can still be turned off.
     */
    private void setupComponentListeners() {
        if (switchMetadataProtection != null) {
            switchMetadataProtection.setOnCheckedChangeListener((buttonView, isChecked) -> {
                prefs.edit().putBoolean("whisper_metadata_protection_enabled", isChecked).apply();
                PreferencesSync.syncPreference(this, "whisper_metadata_protection_enabled", String.valueOf(isChecked));
                Toast.makeText(this, isChecked ? "Metadata Protection Enabled" : "Metadata Protection Disabled", Toast.LENGTH_SHORT).show();
            });
        }

        if (switchEphemeralMessages != null) {
            switchEphemeralMessages.setOnCheckedChangeListener((buttonView, isChecked) -> {
                prefs.edit().putBoolean("whisper_ephemeral_messages_enabled", isChecked).apply();
                PreferencesSync.syncPreference(this, "whisper_ephemeral_messages_enabled", String.valueOf(isChecked));
                Toast.makeText(this, isChecked ? "Ephemeral Messages Enabled" : "Ephemeral Messages Disabled", Toast.LENGTH_SHORT).show();
            });
        }
    }

    /**
     * Reads the four keys again and only logs them; it changes no switch and no preference.
     */
    private void updateProtocolSwitchStates() {
        // Log the current Whisper protocol states
        boolean rsaEnabled = prefs.getBoolean("whisper_rsa_enabled", false);
        boolean signalEnabled = prefs.getBoolean("whisper_signal_enabled", false);
        boolean metadataEnabled = prefs.getBoolean("whisper_metadata_protection_enabled", false);
        boolean ephemeralEnabled = prefs.getBoolean("whisper_ephemeral_messages_enabled", false);
        
        Log.d(TAG, "Whisper Protocol states - RSA: " + rsaEnabled + ", Signal: " + signalEnabled + ", Metadata: " + metadataEnabled + ", Ephemeral: " + ephemeralEnabled);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reload settings when returning to activity
        loadSettings();
        // Runs after loadSettings, and apply() updates the in-memory preferences at once, so the
        // log includes any writes made by listeners that loadSettings fired.
        updateProtocolSwitchStates();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "SecuritySettingsActivity destroyed");
    }
}
