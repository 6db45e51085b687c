package com.telnelor.activities;

import com.telnelor.models.ApiResponse;

import io.reactivex.rxjava3.functions.Consumer;

import java.io.File;

/**
 * Consumer that forwards the result of an encrypted audio send attempt to the activity.
 */
public final class SignalAudioSendResultConsumer implements Consumer {
    public final MainActivity activity;

    public final File audioFile;

    public final String audioFilePath;

    public final int durationMs;

    public final int attemptNumber;

    public final int maxAttempts;

    public SignalAudioSendResultConsumer(MainActivity activity, File audioFile, String audioFilePath, int durationMs, int attemptNumber, int maxAttempts) {
        this.activity = activity;
        this.audioFile = audioFile;
        this.audioFilePath = audioFilePath;
        this.durationMs = durationMs;
        this.attemptNumber = attemptNumber;
        this.maxAttempts = maxAttempts;
    }

    @Override
    public final void accept(Object response) throws Throwable {
        // The response must be an ApiResponse or the cast throws. The file, duration, attempt and
        // attempt limit are passed through so the activity can decide on another send.
        this.activity.onSignalEncryptedSendResult(this.audioFile, this.audioFilePath, this.durationMs, this.attemptNumber, this.maxAttempts, (ApiResponse) response);
    }
}
