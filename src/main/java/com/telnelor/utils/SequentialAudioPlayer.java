/*
 * Plays board voice messages one after another, oldest first, starting at a tapped message.
 * playFromPosition sorts a copy of the messages by timestamp, queues the tapped one through the
 * newest, and calls playNextMessage. That method downloads each clip through ApiService and plays
 * it with a new AudioPlayer; the finish, error or download-failure path advances
 * currentPlaybackIndex and calls playNextMessage again, until finishSequence resets the state.
 * SmartAudioManager handles ducking and audio focus, and a SequentialPlaybackListener hears each
 * stage. stopSequence cancels downloads, pending delays and the current player.
 */
package com.telnelor.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.telnelor.models.BoardMessage;
import com.telnelor.network.ApiClient;
import com.telnelor.network.ApiService;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SequentialAudioPlayer {

    private static final String TAG = "SequentialAudioPlayer";

    private Context context;
    private ApiService apiService;
    /**
     * Holds every download subscription so that stopSequence and destroy can cancel them with
     * clear.
     */
    private CompositeDisposable compositeDisposable;

    // Sequential playback state
    private List<BoardMessage> playbackQueue;
    /**
     * Index into playbackQueue of the message being played. It is advanced by the finish,
     * playback-error and download-failure paths and reset to 0 by finishSequence.
     */
    private int currentPlaybackIndex;
    /**
     * Guards playFromPosition against overlapping sequences; it is true from the moment the queue
     * is built until finishSequence runs.
     */
    private boolean isPlaying;

    // Smart audio management
    private SmartAudioManager smartAudioManager;
    /**
     * A new AudioPlayer replaces this for each message, and only the latest one is stopped by
     * stopSequence.
     */
    private AudioPlayer audioPlayer;
    /**
     * Main-thread handler that carries the 500 ms gap between messages; stopSequence removes its
     * pending posts.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // Callback interface
    public interface SequentialPlaybackListener {
        /**
         * index is the 0-based position in the playback queue, and total is the queue size.
         */
        void onSequenceStarted(int totalMessages);
        void onMessageStarted(BoardMessage message, int index, int total);
        void onMessageFinished(BoardMessage message, int index, int total);
        void onSequenceFinished();
        void onSequenceError(String error);
    }

    private SequentialPlaybackListener listener;

    public SequentialAudioPlayer(Context context) {
        this.context = context;
        this.compositeDisposable = new CompositeDisposable();
        this.smartAudioManager = new SmartAudioManager(context);

        this.playbackQueue = new ArrayList<>();
        this.currentPlaybackIndex = 0;
        this.isPlaying = false;

        // If getInstance returns null, apiService stays null and playFromPosition reports an error
        // instead of playing.
        ApiClient apiClient = ApiClient.getInstance(context);
        if (apiClient != null) {
            this.apiService = apiClient.getApiService();
        }
    }

    public void setSequentialPlaybackListener(SequentialPlaybackListener listener) {
        this.listener = listener;
    }

    /**
     * Start playing messages sequentially from the clicked position to the end
     * @param allMessages All messages from the board (sorted by timestamp here)
     * @param startPosition The position that was clicked to start playback
     */
    public void playFromPosition(List<BoardMessage> allMessages, int startPosition) {
        // A second call while a sequence is playing is only logged as a warning; the listener is
        // not notified.
        if (isPlaying) {
            Log.w(TAG, "Sequential playback already in progress");
            return;
        }

        if (apiService == null) {
            String error = "API service not available";
            Log.e(TAG, error);
            if (listener != null) {
                listener.onSequenceError(error);
            }
            return;
        }

        // Sort all messages by timestamp (oldest first)
        List<BoardMessage> sortedMessages = new ArrayList<>(allMessages);
        // Sorting a copy leaves the caller's list untouched, and startPosition still indexes that
        // original unsorted list.
        Collections.sort(sortedMessages, new Comparator<BoardMessage>() {
            @Override
            public int compare(BoardMessage m1, BoardMessage m2) {
                return Long.compare(m1.getTimestamp(), m2.getTimestamp());
            }
        });

        // Find the message that was clicked
        BoardMessage clickedMessage = allMessages.get(startPosition);
        int sortedStartPosition = -1;

        // Find the position of this message in the sorted list
        for (int i = 0; i < sortedMessages.size(); i++) {
            // Matches by id, so the first sorted entry with that id becomes the start. Example:
            // with timestamps [30, 10, 20] and startPosition 0, the message at 30 is picked; it
            // sits at index 2 after sorting, so only that one message is queued.
            if (sortedMessages.get(i).getId() == clickedMessage.getId()) {
                sortedStartPosition = i;
                break;
            }
        }

        if (sortedStartPosition == -1) {
            String error = "Could not find clicked message in sorted list";
            Log.e(TAG, error);
            if (listener != null) {
                listener.onSequenceError(error);
            }
            return;
        }

        // Create playback queue from clicked message to end of sorted list
        playbackQueue.clear();
        for (int i = sortedStartPosition; i < sortedMessages.size(); i++) {
            playbackQueue.add(sortedMessages.get(i));
        }

        Log.d(TAG, "Starting sequential playback from position " + sortedStartPosition +
                ", playing " + playbackQueue.size() + " messages");

        // Start sequential playback
        currentPlaybackIndex = 0;
        isPlaying = true;

        // Bring up notification audio ducking
        if (smartAudioManager.isOtherAudioPlaying()) {
            // Focus and ducking are requested only when other audio is already playing, while
            // finishSequence releases focus in every case.
            smartAudioManager.requestAudioFocusForNotification();
            smartAudioManager.duckOtherAudio();
        }

        if (listener != null) {
            listener.onSequenceStarted(playbackQueue.size());
        }

        Toast.makeText(context, "Playing " + playbackQueue.size() + " messages in order", Toast.LENGTH_SHORT).show();

        // Start playing the first message
        playNextMessage();
    }

    private void playNextMessage() {
        // Runs at the start and after each message, and ends the sequence once the index passes
        // the last entry. The queue always holds at least the clicked message.
        if (currentPlaybackIndex >= playbackQueue.size()) {
            // Finished playing all messages
            finishSequence();
            return;
        }

        BoardMessage message = playbackQueue.get(currentPlaybackIndex);
        Log.d(TAG, "Playing message " + (currentPlaybackIndex + 1) + "/" + playbackQueue.size() +
                " from " + message.getSenderName());

        if (listener != null) {
            listener.onMessageStarted(message, currentPlaybackIndex, playbackQueue.size());
        }

        // Download and play audio
        compositeDisposable.add(
                apiService.getAudioFile(message.getId())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(responseBody -> {

                                    // Create audio player for sequential playback
                                    audioPlayer = new AudioPlayer(context);
                                    // Each message gets its own AudioPlayer and listener. The
                                    // listener captures this message, but the index it reports is
                                    // read from the field when the callback runs.
                                    audioPlayer.setPlaybackListener(new AudioPlayer.PlaybackListener() {
                                        @Override
                                        public void onPlaybackStarted() {
                                            Log.d(TAG, "Message audio started: " + message.getSenderName());
                                        }

                                        @Override
                                        public void onPlaybackFinished() {
                                            Log.d(TAG, "Message audio finished: " + message.getSenderName());

                                            if (listener != null) {
                                                // Reported before the index is incremented, so it
                                                // carries the same index as onMessageStarted. The
                                                // next message then starts 500 ms later through the
                                                // handler, which stopSequence can cancel.
                                                listener.onMessageFinished(message, currentPlaybackIndex, playbackQueue.size());
                                            }

                                            // Move to next message after a short delay
                                            currentPlaybackIndex++;

                                            // Small delay between messages for clarity

                                            handler.postDelayed(() -> playNextMessage(), 500); // 500ms delay
                                        }

                                        @Override
                                        public void onPlaybackError(String error) {
                                            Log.e(TAG, "Message playback error: " + error);

                                            // Continue to next message even if this one failed
                                            currentPlaybackIndex++;
                                            // A playback error skips the delay and moves straight
                                            // on, so a run of failures advances without pauses.
                                            playNextMessage();
                                        }
                                    });

                                    // Start playback
                                    audioPlayer.playAudioFromResponseBody(responseBody, "seq_msg_" + message.getId() + ".3gp");

                                    // Smart volume management
                                    if (smartAudioManager.isOtherAudioPlaying()) {
                                        // Volume is set after playback starts: a moderate
                                        // notification volume when other audio is playing,
                                        // otherwise the maximum.
                                        smartAudioManager.setNotificationVolumeToReasonable();
                                    } else {
                                        AudioPlayer.setVolumeToMax(context);
                                    }
                        },
                        throwable -> {
                            // A failed download is logged and skipped like a playback error. The
                            // sequence still ends normally once the queue runs out, so per-message
                            // failures never reach onSequenceError.
                            Log.e(TAG, "Error downloading audio for message " + message.getId(), throwable);

                            // Continue to next message even if download failed
                            currentPlaybackIndex++;
                            playNextMessage();
                        })
        );
    }

    private void finishSequence() {
        Log.d(TAG, "Sequential playback finished");

        // Clearing the queue and index leaves the player ready for the next playFromPosition call.
        isPlaying = false;
        currentPlaybackIndex = 0;
        playbackQueue.clear();

        // Clean up audio focus
        smartAudioManager.releaseAudioFocus();

        if (listener != null) {
            listener.onSequenceFinished();
        }

        Toast.makeText(context, "Finished playing message sequence", Toast.LENGTH_SHORT).show();
    }

    /**
     * Stop current sequential playback
     */
    public void stopSequence() {
        // Does nothing when idle, so a second call, or one from destroy after a natural finish,
        // has no effect.
        if (!isPlaying) {
            return;
        }

        Log.d(TAG, "Stopping sequential playback");

        if (audioPlayer != null) {
            audioPlayer.stopPlayback();
        }
        // Removing pending posts keeps a queued playNextMessage from restarting playback after the
        // stop.
        handler.removeCallbacksAndMessages(null);

        // clear disposes in-flight downloads but keeps the container usable for later sequences.
        compositeDisposable.clear();
        // finishSequence still fires onSequenceFinished and shows the finish toast, so a stop and
        // a natural end look the same to the listener.
        finishSequence();
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public void destroy() {
        // When playing, stopSequence already clears and releases; the extra calls cover the idle
        // case, where stopSequence returns at once.
        stopSequence();
        compositeDisposable.clear();
        smartAudioManager.releaseAudioFocus();
    }
}
