package com.telnelor.fragments;

import android.widget.TextView;

import com.google.android.material.slider.Slider;

/**
 * Forwards slider changes, together with the label it was built with, to GroupsFragment.
 */
public final class UploadLimitSliderListener2 implements Slider.OnChangeListener {
    public final TextView valueLabel;

    public UploadLimitSliderListener2(TextView textView) {
        this.valueLabel = textView;
    }

    @Override // com.google.android.material.slider.BaseOnChangeListener
    public final void onValueChange(Slider slider, float f, boolean z) {
        GroupsFragment.onSecondUploadLimitChanged(this.valueLabel, slider, f, z);
    }
}
