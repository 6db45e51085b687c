/*
 * Builds a one-shot diagnostics dialog for push-to-talk on the lock screen. It reads the app's
 * stored settings and checks the overlay and microphone permissions, turns each result into a
 * status line, then adds a ready or fix-up summary. The two buttons act at click time: one opens
 * the overlay permission screen or the app's settings page, the other sends a test broadcast. The
 * text is built once when the dialog opens and is not refreshed while the dialog stays visible.
 */
package com.telnelor.utils;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.telnelor.R;

public class LockScreenPTTDiagnostics {
    
    public static void showDiagnosticsDialog(Context context) {
        // Inflated with a null parent because AlertDialog.Builder.setView attaches the view later.
        View dialogView = LayoutInflater.from(context)
                .inflate(R.layout.dialog_lockscreen_ptt_diagnostics, null);
        
        TextView statusText = dialogView.findViewById(R.id.diagnosticsStatusText);
        Button fixPermissionsButton = dialogView.findViewById(R.id.fixPermissionsButton);
        Button testOverlayButton = dialogView.findViewById(R.id.testOverlayButton);
        
        // Build status text
        StringBuilder status = new StringBuilder();
        
        // Only the setting, overlay and microphone checks clear this flag; a disabled hardware
        // button adds a warning line but still allows the ready summary.
        boolean allOk = true;
        
        // Check lock screen PTT setting
        SharedPreferences prefs = context.getSharedPreferences("TelneLor", Context.MODE_PRIVATE);
        // Reads the same "TelneLor" preferences that hold the auth token; a missing key counts as
        // disabled.
        boolean lockScreenPTTEnabled = prefs.getBoolean("lock_screen_ptt_enabled", false);
        
        status.append("🔧 Lock Screen PTT Setting: ");
        if (lockScreenPTTEnabled) {
            status.append("✅ ENABLED\n");
        } else {
            status.append("❌ DISABLED\n");
            allOk = false;
        }
        
        // Check overlay permission
        status.append("📱 Overlay Permission: ");
        // Settings.canDrawOverlays exists from API 23 (M); below that the line reports a pass
        // without any check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(context)) {
                status.append("✅ GRANTED\n");
            } else {
                status.append("❌ NOT GRANTED\n");
                allOk = false;
            }
        } else {
            status.append("✅ NOT REQUIRED (API < 23)\n");
        }
        
        // Check microphone permission
        status.append("🎤 Microphone Permission: ");
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            status.append("✅ GRANTED\n");
        } else {
            status.append("❌ NOT GRANTED\n");
            allOk = false;
        }
        
        // Check hardware button mapping
        boolean hardwareButtonEnabled = prefs.getBoolean("hardware_button_enabled", false);
        // The mapped button name, which defaults to VOLUME_DOWN, is shown only when the hardware
        // button is enabled.
        String mappedButton = prefs.getString("mapped_button", "VOLUME_DOWN");
        
        status.append("🔘 Hardware Button: ");
        if (hardwareButtonEnabled) {
            status.append("✅ ENABLED (").append(mappedButton).append(")\n");
        } else {
            status.append("⚠️ DISABLED\n");
        }
        
        status.append("\n");
        
        // Overall status
        if (allOk) {
            status.append("🎉 All systems ready for lock screen PTT!\n\n");
            status.append("💡 To test:\n");
            status.append("1. Lock your phone\n");
            status.append("2. Press and hold the configured button\n");
            status.append("3. Check if PTT overlay appears\n");
        } else {
            status.append("⚠️ Some issues need to be fixed.\n\n");
            status.append("💡 Use the 'Fix Permissions' button below.\n");
        }
        
        statusText.setText(status.toString());
        
        // Fix permissions button
        fixPermissionsButton.setOnClickListener(v -> {
            // Re-checks at click time: while overlay permission is missing it opens that
            // permission screen; otherwise, for example when only the microphone is denied, it
            // opens the app's details page where permissions can be changed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                // The package: URI points the settings screen at this app.
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                context.startActivity(intent);
            } else {
                // Open app settings
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                context.startActivity(intent);
            }
        });
        
        // Test overlay button
        testOverlayButton.setOnClickListener(v -> {
            // Send a test broadcast to show PTT overlay
            Intent testIntent = new Intent("com.telnelor.TEST_LOCKSCREEN_PTT");
            // Nothing here waits for or checks a response, and the dialog stays open.
            context.sendBroadcast(testIntent);
        });
        
        // Show dialog
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("Lock Screen PTT Diagnostics")
                .setView(dialogView)
                .setPositiveButton("Close", null)
                .create();
        
        // The Close button has a null listener, so it only dismisses the dialog.
        dialog.show();
    }
}
