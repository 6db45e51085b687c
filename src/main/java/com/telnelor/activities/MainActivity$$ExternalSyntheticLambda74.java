package com.telnelor.activities;

import com.telnelor.models.ApiResponse;

import io.reactivex.rxjava3.functions.Consumer;

import java.io.File;

/**
 * Consumer that forwards the result of an encrypted audio send attempt to the activity.
 */
public final class MainActivity$$ExternalSyntheticLambda74 implements Consumer {
    public final MainActivity activity;

    public final File file;

    public final String message;

    public final int attempt;

    public final int maxRetries;

    public final int retryDelayMs;

    public MainActivity$$ExternalSyntheticLambda74(MainActivity activity, File file, String message, int attempt, int maxRetries, int retryDelayMs) {
        this.activity = activity;
        this.file = file;
        this.message = message;
        this.attempt = attempt;
        this.maxRetries = maxRetries;
        this.retryDelayMs = retryDelayMs;
    }

    @Override
    public final void accept(Object response) throws Throwable {
        // The response must be an ApiResponse or the cast throws. Attempt, retry limit and delay
        // are passed through so the activity can decide on another send.
        this.activity._lambda$sendSignalEncryptedAudioMessageWithRetry$42$com_telnelor_activities_MainActivity(this.file, this.message, this.attempt, this.maxRetries, this.retryDelayMs, (ApiResponse) response);
    }
}
