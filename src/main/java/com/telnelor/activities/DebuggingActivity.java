/*
 * Screen for switching debug mode on or off and handling logs. onCreate fetches the shared
 * DebugManager and CrashLogger, binds the views, attaches the listeners, and then calls updateUI
 * so the widgets match the stored debug flag. Toggling the switch stores the new flag, starts or
 * stops ForceCloseDetectionService, refreshes the UI and shows a toast. The two log buttons are
 * enabled only while the flag is on: one opens a web page and the other clears ErrorLogger's local
 * logs.
 */
package com.telnelor.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.telnelor.R;
import com.telnelor.services.ForceCloseDetectionService;
import com.telnelor.utils.CrashLogger;
import com.telnelor.utils.DebugManager;
import com.telnelor.utils.ErrorLogger;

public class DebuggingActivity extends AppCompatActivity {

    private SwitchMaterial switchDebugMode;
    private TextView textDebugStatus;
    private Button buttonViewErrorLogs;
    private Button buttonClearLogs;
    
    private DebugManager debugManager;
    private CrashLogger crashLogger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debugging);

        // Initialize managers
        debugManager = DebugManager.getInstance(this);
        crashLogger = CrashLogger.getInstance(this);

        // Initialize views
        initViews();
        // Listeners are attached before updateUI runs. If the stored flag differs from the
        // switch's current state, setChecked in updateUI fires the listener, which also starts the
        // service and shows the toast.
        setupListeners();
        updateUI();
    }

    private void initViews() {
        switchDebugMode = findViewById(R.id.switchDebugMode);
        textDebugStatus = findViewById(R.id.textDebugStatus);
        buttonViewErrorLogs = findViewById(R.id.buttonViewErrorLogs);
        buttonClearLogs = findViewById(R.id.buttonClearLogs);
        
        // Set up toolbar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Debugging Settings");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void setupListeners() {
        // Debug mode toggle
        switchDebugMode.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The flag is saved first because updateUI below reads it back through
            // isDebugModeEnabled to set the switch and enable the buttons.
            debugManager.setDebugModeEnabled(isChecked);

            // Control ForceCloseDetectionService based on debug mode
            Intent serviceIntent = new Intent(this, ForceCloseDetectionService.class);
            if (isChecked) {
                // Start the service when debug mode is enabled
                // Use startForegroundService for Android 8.0+ (API 26+)
                try {
                    // From API 26 (O), a service that must run in the foreground is launched with
                    // startForegroundService; older versions only offer startService.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        startForegroundService(serviceIntent);
                    } else {
                        startService(serviceIntent);
                    }
                } catch (SecurityException e) {
                    // Handle any security exceptions silently
                } catch (Exception e) {
                    // Handle any other exceptions silently
                }
            } else {
                // Stop the service when debug mode is disabled
                stopService(serviceIntent);
            }

            // updateUI calls setChecked with the value just stored, which already matches the
            // switch, so the listener is not entered again.
            updateUI();

            String message = isChecked
                ? "Debug mode enabled - Detailed logging active"
                : "Debug mode disabled - Minimal logging only";
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        });

        // View error logs online - only active when debug mode enabled
        buttonViewErrorLogs.setOnClickListener(v -> {
            String logsUrl = "https://talk.example/error-logs.php";
            // An implicit VIEW intent lets the system choose the app that handles the web address.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(logsUrl));
            startActivity(intent);
        });

        // Clear local logs - only active when debug mode enabled
        buttonClearLogs.setOnClickListener(v -> {
            ErrorLogger.getInstance(this).clearLogs();
            Toast.makeText(this, "Local debug logs cleared", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Called at startup and after every toggle, so the switch, the status text and both buttons
     * always follow the stored debug flag.
     */
    private void updateUI() {
        boolean debugEnabled = debugManager.isDebugModeEnabled();

        switchDebugMode.setChecked(debugEnabled);
        textDebugStatus.setText(debugManager.getDebugStatusInfo());

        // Enable/disable control buttons based on debug mode
        buttonViewErrorLogs.setEnabled(debugEnabled);
        buttonClearLogs.setEnabled(debugEnabled);
    }



    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation finishes this activity and returns to whatever launched it.
        finish();
        return true;
    }
}
