package com.telnelor.fragments;

import android.app.ProgressDialog;
import android.content.SharedPreferences;

/**
 * Runnable that carries six values fixed when it is built and hands them to a ProfileFragment
 * method when run.
 */
public final class SecurityTestResultRunnable implements Runnable {
    public final ProfileFragment fragment;
    public final ProgressDialog progressDialog;
    public final int score;
    public final String securityLevel;
    public final SharedPreferences prefs;
    public final boolean showDialog;
    public final String results;

    public SecurityTestResultRunnable(ProfileFragment fragment, ProgressDialog progressDialog, int score, String securityLevel, SharedPreferences prefs, boolean showDialog, String results) {
        this.fragment = fragment;
        this.progressDialog = progressDialog;
        this.score = score;
        this.securityLevel = securityLevel;
        this.prefs = prefs;
        this.showDialog = showDialog;
        this.results = results;
    }

    @Override
    public final void run() {
        // Arguments are passed in the order they were stored.
        this.fragment.showSecurityTestResult(this.progressDialog, this.score, this.securityLevel, this.prefs, this.showDialog, this.results);
    }
}
