package com.telnelor.fragments;

import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import io.reactivex.rxjava3.functions.Consumer;

/**
 * Error callback that carries the views to update and hands them to the fragment together with the
 * error. The Consumer is raw, so accept takes an Object.
 */
public final class GroupQuotasErrorConsumer implements Consumer {
    public final GroupsFragment fragment;
    public final TextView textView1;
    public final TextView textView2;
    public final TextView textView3;
    public final TextView textView4;
    public final EditText editText1;
    public final EditText editText2;
    public final SwitchCompat switchCompat;
    public final ProgressBar progressBar1;
    public final ProgressBar progressBar2;

    public GroupQuotasErrorConsumer(GroupsFragment groupsFragment, TextView textView, TextView textView2, TextView textView3, TextView textView4, EditText editText, EditText editText2, SwitchCompat switchCompat, ProgressBar progressBar, ProgressBar progressBar2) {
        this.fragment = groupsFragment;
        this.textView1 = textView;
        this.textView2 = textView2;
        this.textView3 = textView3;
        this.textView4 = textView4;
        this.editText1 = editText;
        this.editText2 = editText2;
        this.switchCompat = switchCompat;
        this.progressBar1 = progressBar;
        this.progressBar2 = progressBar2;
    }

    @Override // io.reactivex.rxjava3.functions.Consumer
    public final void accept(Object obj) throws Throwable {
        this.fragment.onLoadGroupQuotasError(this.textView1, this.textView2, this.textView3, this.textView4, this.editText1, this.editText2, this.switchCompat, this.progressBar1, this.progressBar2, (Throwable) obj);
    }
}
