package com.telnelor.activities;

import android.view.View;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;

/**
 * Click listener that forwards the status picker confirmation to the activity.
 */
public final class StatusPickerSaveListener implements View.OnClickListener {
    public final MainActivity activity;

    public final RadioGroup group;

    public final TextInputEditText text;

    public final String[] selectedColor;

    public final AlertDialog dialog;

    /**
     * Captures the dialog's inputs and the selected colour holder at construction; each click
     * passes these same instances.
     */
    public StatusPickerSaveListener(MainActivity activity, RadioGroup group, TextInputEditText text, String[] selectedColor, AlertDialog dialog) {
        this.activity = activity;
        this.group = group;
        this.text = text;
        this.selectedColor = selectedColor;
        this.dialog = dialog;
    }

    /**
     * Called when a view has been clicked.
     *
     * @param view The view that was clicked.
     */
    @Override
    public final void onClick(View view) {
        // Passes the captured values plus the clicked view in the exact parameter order the
        // activity method declares.
        this.activity.saveStatusFromPicker(this.group, this.text, this.selectedColor, this.dialog, view);
    }
}
