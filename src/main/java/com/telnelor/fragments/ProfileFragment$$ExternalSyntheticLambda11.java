package com.telnelor.fragments;

import android.app.ProgressDialog;
import android.content.SharedPreferences;

/**
 * Runnable that carries six values fixed when it is built and hands them to a ProfileFragment
 * method when run.
 */
public final /* synthetic */ class ProfileFragment$$ExternalSyntheticLambda11 implements Runnable {
    public final /* synthetic */ ProfileFragment f$0;
    public final /* synthetic */ ProgressDialog f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ SharedPreferences f$4;
    public final /* synthetic */ boolean f$5;
    public final /* synthetic */ String f$6;

    public /* synthetic */ ProfileFragment$$ExternalSyntheticLambda11(ProfileFragment fragment, ProgressDialog progressDialog, int intArg, String stringArg, SharedPreferences sharedPreferences, boolean flag, String secondStringArg) {
        this.f$0 = fragment;
        this.f$1 = progressDialog;
        this.f$2 = intArg;
        this.f$3 = stringArg;
        this.f$4 = sharedPreferences;
        this.f$5 = flag;
        this.f$6 = secondStringArg;
    }

    @Override
    public final void run() {
        // Arguments are passed in the order they were stored.
        this.f$0._lambda$runSecurityTest$17$com_telnelor_fragments_ProfileFragment(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6);
    }
}
