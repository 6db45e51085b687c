/*
 * Error handler for an RxJava subscription: it hands the failure, with the storage and bandwidth
 * labels, limit inputs, file-upload switch and two progress bars captured at construction, to
 * GroupsFragment.onLoadGroupQuotasError. It implements the raw Consumer type, so accept receives a
 * plain Object and casts it.
 */
package com.telnelor.fragments;

import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import io.reactivex.rxjava3.functions.Consumer;

public final class GroupQuotasErrorConsumer implements Consumer {
    public final GroupsFragment fragment;
    public final TextView tvStorageUsed;
    public final TextView tvStorageLimit;
    public final TextView tvBandwidthUsed;
    public final TextView tvBandwidthLimit;
    public final EditText etStorageLimit;
    public final EditText etBandwidthLimit;
    public final SwitchCompat switchFileUploads;
    public final ProgressBar progressStorage;
    public final ProgressBar progressBandwidth;

    /**
     * All nine views are stored as given and passed on unchanged when the error arrives.
     */
    public GroupQuotasErrorConsumer(GroupsFragment groupsFragment, TextView tvStorageUsed, TextView tvStorageLimit, TextView tvBandwidthUsed, TextView tvBandwidthLimit, EditText etStorageLimit, EditText etBandwidthLimit, SwitchCompat switchFileUploads, ProgressBar progressStorage, ProgressBar progressBandwidth) {
        this.fragment = groupsFragment;
        this.tvStorageUsed = tvStorageUsed;
        this.tvStorageLimit = tvStorageLimit;
        this.tvBandwidthUsed = tvBandwidthUsed;
        this.tvBandwidthLimit = tvBandwidthLimit;
        this.etStorageLimit = etStorageLimit;
        this.etBandwidthLimit = etBandwidthLimit;
        this.switchFileUploads = switchFileUploads;
        this.progressStorage = progressStorage;
        this.progressBandwidth = progressBandwidth;
    }

    @Override // io.reactivex.rxjava3.functions.Consumer
    public final void accept(Object error) throws Throwable {
        // The cast assumes the value is a Throwable; any other object throws ClassCastException
        // before the fragment is called.
        this.fragment.onLoadGroupQuotasError(this.tvStorageUsed, this.tvStorageLimit, this.tvBandwidthUsed, this.tvBandwidthLimit, this.etStorageLimit, this.etBandwidthLimit, this.switchFileUploads, this.progressStorage, this.progressBandwidth, (Throwable) error);
    }
}
