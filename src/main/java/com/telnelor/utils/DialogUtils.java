package com.telnelor.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import com.telnelor.R;

/**
 * Utility class for creating themed dialogs that match the current theme
 */
public class DialogUtils {
    
    /**
     * Create a themed AlertDialog.Builder that will match the current theme
     * @param context The context
     * @return AlertDialog.Builder with proper theme
     */
    public static AlertDialog.Builder createThemedAlertDialogBuilder(Context context) {
        // Get current theme from preferences
        SharedPreferences settingsPrefs = context.getSharedPreferences("PTTSettings", Context.MODE_PRIVATE);
        // Read from "PTTSettings", not from the "TelneLor" file used by the trackers. A missing
        // key behaves as "default".
        String currentTheme = settingsPrefs.getString("app_theme", "default");
        
        // Determine which AlertDialog style to use based on theme
        int styleResId;
        // Lower-cased so "Tron" and "tron" both match. Any unrecognised theme name falls through
        // to the light dialog style.
        switch (currentTheme.toLowerCase()) {
            // rangers, talky and tron use the dark dialog style; marcus and default use the light
            // one.
            case "rangers":
                styleResId = R.style.Theme_TelneLor_AlertDialog_Dark;
                break;
            case "talky":
                styleResId = R.style.Theme_TelneLor_AlertDialog_Dark;
                break;
            case "marcus":
                styleResId = R.style.Theme_TelneLor_AlertDialog;
                break;
            case "tron":
                styleResId = R.style.Theme_TelneLor_AlertDialog_Dark;
                break;
            case "default":
            default:
                styleResId = R.style.Theme_TelneLor_AlertDialog;
                break;
        }
        
        // Create themed context
        Context themedContext = new ContextThemeWrapper(context, styleResId);
        return new AlertDialog.Builder(themedContext);
    }
    
    /**
     * Show a simple alert dialog with themed styling
     * @param context The context
     * @param title Dialog title
     * @param message Dialog message
     */
    public static void showSimpleAlert(Context context, String title, String message) {
        createThemedAlertDialogBuilder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("OK", null)
            .show();
    }
    
    /**
     * Show an error dialog with themed styling
     * @param context The context
     * @param message Error message
     */
    public static void showErrorDialog(Context context, String message) {
        createThemedAlertDialogBuilder(context)
            .setTitle("Error")
            .setMessage(message)
            .setPositiveButton("OK", null)
            .show();
    }
    
    /**
     * Show a confirmation dialog with themed styling
     * @param context The context
     * @param title Dialog title
     * @param message Dialog message
     * @param positiveListener Listener for positive button
     */
    public static void showConfirmationDialog(Context context, String title, String message, 
                                            DialogInterface.OnClickListener positiveListener) {
        // The No button has no listener, so it only dismisses the dialog.
        createThemedAlertDialogBuilder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("Yes", positiveListener)
            .setNegativeButton("No", null)
            .show();
    }
}
