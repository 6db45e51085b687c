/*
 * Passes every value change of a slider, with the label captured at construction, to the static
 * GroupsFragment.onFileSizeLimitChanged; programmatic changes are passed too, marked by fromUser.
 */
package com.telnelor.fragments;

import android.widget.TextView;

import com.google.android.material.slider.Slider;

public final class FileSizeLimitSliderListener implements Slider.OnChangeListener {
    public final TextView valueLabel;

    public FileSizeLimitSliderListener(TextView textView) {
        this.valueLabel = textView;
    }

    @Override // com.google.android.material.slider.BaseOnChangeListener
    public final void onValueChange(Slider slider, float value, boolean fromUser) {
        GroupsFragment.onFileSizeLimitChanged(this.valueLabel, slider, value, fromUser);
    }
}
