/*
 * Plays incoming audio messages one at a time, in the order they were added, through a single
 * shared instance. The three queue methods append to a list, and when the queue is neither playing
 * nor paused they call startPlayback. startPlayback resets the index to 0 and hands off to
 * playNextMessage, which either uses a stored ResponseBody or downloads the file through
 * ApiService on an io thread, observed on the main thread. When AudioPlayer reports the end of a
 * message, it is marked as played on the server, the index advances, and the next message is
 * posted 300 ms later; errors skip straight to the next message. Once the index passes the end,
 * finishPlayback closes the stored bodies, empties the list, releases audio focus, broadcasts
 * "PTT_PLAYBACK_FINISHED" and notifies the listener. The list, the index and the
 * isPlaying/isPaused flags are shared by all of these paths; the public mutators synchronize on
 * the instance, while the player, Rx and Handler callbacks that advance the index do not.
 */
package com.telnelor.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telnelor.network.ApiClient;
import com.telnelor.network.ApiService;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

/**
 * Global Audio Queue Manager
 * Manages sequential playback of audio messages in order received
 * Uses SmartAudioManager for audio focus management
 */
public class GlobalAudioQueue {
    private static final String TAG = "GlobalAudioQueue";
    /**
     * Created lazily by getInstance and never reset, so its state lasts for the life of the
     * process.
     */
    private static GlobalAudioQueue instance;
    
    /**
     * Holds the application context (set in the constructor), so the singleton keeps no reference
     * to an Activity.
     */
    private Context context;
    /**
     * Played entries are not removed as they finish; the list keeps every message of the current
     * round until finishPlayback clears it, and currentPlaybackIndex points at the current one.
     */
    private List<AudioMessage> messageQueue;
    /**
     * Replaced with a new player for each message; stopQueue and pauseQueue act only on the latest
     * one.
     */
    private AudioPlayer audioPlayer;
    /**
     * Holds the download and mark-as-played subscriptions; stopQueue and destroy clear it, which
     * disposes every pending call.
     */
    private CompositeDisposable compositeDisposable;
    private boolean isPlaying;
    private boolean isPaused;
    /**
     * Zero-based position in messageQueue of the message now playing or about to play.
     */
    private int currentPlaybackIndex;
    private QueueListener listener;
    private SmartAudioManager smartAudioManager;
    private ApiService apiService;
    /**
     * Remembers the latest download so pauseQueue can remove it; CompositeDisposable.remove also
     * disposes it.
     */
    private Disposable downloadDisposable;
    /**
     * Holds the delayed "play next" post so that stop and pause can cancel it before it fires.
     */
    private Handler playbackHandler;
    
    public interface QueueListener {
        void onQueueStarted(int totalMessages);
        void onMessageStarted(AudioMessage message, int index, int totalMessages);
        void onMessageFinished(AudioMessage message, int index, int totalMessages);
        void onQueueFinished();
        void onQueueError(String error);
    }
    
    public static class AudioMessage {
        public String messageId;
        public String fileName;
        public String source; // Who sent the message
        /**
         * When null, the audio is downloaded when this message's turn comes, which requires
         * messageId to parse as an int.
         */
        public ResponseBody responseBody; // Pre-downloaded response body, if any
        
        public AudioMessage(String messageId, String fileName, String source) {
            this.messageId = messageId;
            this.fileName = fileName;
            this.source = source;
            this.responseBody = null; // Will be downloaded during playback
        }
    }
    
    private GlobalAudioQueue(Context context) {
        this.context = context.getApplicationContext();
        this.compositeDisposable = new CompositeDisposable();
        this.smartAudioManager = new SmartAudioManager(context);
        
        // Use simple collections
        this.messageQueue = new ArrayList<>();
        
        this.currentPlaybackIndex = 0;
        this.isPlaying = false;
        this.isPaused = false;
        
        // Initialize API service
        ApiClient apiClient = ApiClient.getInstance(context);
        // If ApiClient is unavailable, apiService stays null; startPlayback then reports an error
        // without setting isPlaying, so each later queue call retries it.
        if (apiClient != null) {
            this.apiService = apiClient.getApiService();
        }
    }
    
    /**
     * Get singleton instance
     */
    public static synchronized GlobalAudioQueue getInstance(Context context) {
        // Only the context from the first call is used; later callers get the existing instance
        // whatever context they pass.
        if (instance == null) {
            instance = new GlobalAudioQueue(context);
        }
        return instance;
    }
    
    /**
     * Set listener for queue events
     */
    public void setQueueListener(QueueListener listener) {
        // Holds a single listener; setting a new one replaces the previous, and null silences
        // events.
        this.listener = listener;
    }
    
    /**
     * Queue an audio message, skipping duplicates
     */
    public synchronized void queueMessageSimple(String messageId, String fileName, String source) {
        // Check for duplicates by messageId
        for (AudioMessage msg : messageQueue) {
            // The duplicate check compares only against messages still in the list; after
            // finishPlayback empties it, the same ID can be queued and played again.
            if (msg.messageId.equals(messageId)) {
                Log.w(TAG, "\ud83c\udfb5 DUPLICATE: Message " + messageId + " already in queue, skipping");
                return;
            }
        }
        
        AudioMessage message = new AudioMessage(messageId, fileName, source);
        messageQueue.add(message);
        Log.d(TAG, "\ud83c\udfb5 QUEUED: Message " + messageId + " from " + source + 
              " (queue size: " + messageQueue.size() + ", currently playing: " + isPlaying + ")");
        
        // Debug: Show queue contents
        StringBuilder queueContents = new StringBuilder("Queue contents: [");
        // Builds a log line listing the queued IDs in playback order, e.g. "Queue contents: [12,
        // 15]".
        for (int i = 0; i < messageQueue.size(); i++) {
            if (i > 0) queueContents.append(", ");
            queueContents.append(messageQueue.get(i).messageId);
        }
        queueContents.append("]");
        Log.d(TAG, queueContents.toString());
        
        // If not playing and not paused, start playback immediately
        if (!isPlaying && !isPaused) {
            Log.d(TAG, "\ud83c\udfb5 STARTING PLAYBACK: Queue was empty, starting immediately");
            // Starts only when idle; while paused, the new message waits in the list until
            // resumeQueue.
            startPlayback();
        } else {
            Log.d(TAG, "\ud83c\udfb5 QUEUE FULL: Audio already playing, message added to queue position " + messageQueue.size());
            showQueueStatus();
        }
    }
    
    /**
     * Add audio message to queue
     */
    public synchronized void queueMessage(String messageId, String fileName, String source) {
        // Unlike queueMessageSimple, this method does no duplicate check, so the same ID can be
        // queued twice.
        AudioMessage message = new AudioMessage(messageId, fileName, source);
        
        messageQueue.add(message);
        Log.d(TAG, "Queued message " + messageId + " from " + source + " (queue size: " + messageQueue.size() + ")");
        
        // If not currently playing or paused, start playback
        if (!isPlaying && !isPaused) {
            startPlayback();
        } else {
            Log.d(TAG, "Audio already playing, message added to queue");
            showQueueStatus();
        }
    }
    
    /**
     * Start playback of queued messages
     */
    private void startPlayback() {
        if (messageQueue.isEmpty()) {
            Log.d(TAG, "No messages in queue to play");
            return;
        }
        
        if (apiService == null) {
            String error = "API service not available";
            Log.e(TAG, error);
            if (listener != null) {
                listener.onQueueError(error);
            }
            return;
        }
        
        Log.d(TAG, "Starting sequential playback of " + messageQueue.size() + " messages");
        // Restarting at index 0 is sound because finishPlayback empties the list, so the head is
        // the first message added since the queue went idle.
        currentPlaybackIndex = 0;
        isPlaying = true;
        isPaused = false;
        
        // Duck other audio if it is playing
        if (smartAudioManager.isOtherAudioPlaying()) {
            smartAudioManager.requestAudioFocusForNotification();
            smartAudioManager.duckOtherAudio();
        }
        
        if (listener != null) {
            listener.onQueueStarted(messageQueue.size());
        }
        
        // Shows a toast only when more than one message is queued.
        showQueueStatus();
        playNextMessage();
    }
    
    /**
     * Play the next message in queue
     */
    private void playNextMessage() {
        // Reached after the last message finishes or is skipped, and also when the list is empty.
        if (currentPlaybackIndex >= messageQueue.size()) {
            // Queue finished
            finishPlayback();
            return;
        }
        
        AudioMessage currentMessage = messageQueue.get(currentPlaybackIndex);
        Log.d(TAG, "Playing message " + (currentPlaybackIndex + 1) + "/" + messageQueue.size() + 
               " (ID: " + currentMessage.messageId + " from " + currentMessage.source + ")");
        
        if (listener != null) {
            // The index passed to the listener is zero-based, so the first of three messages
            // reports (0, 3).
            listener.onMessageStarted(currentMessage, currentPlaybackIndex, messageQueue.size());
        }
        
        // Get the audio file and play it
        if (currentMessage.responseBody != null) {
            // Use pre-downloaded response body
            Log.d(TAG, "Using pre-downloaded ResponseBody for message " + currentMessage.messageId);
            playAudioWithResponseBody(currentMessage, currentMessage.responseBody);
        } else {
            // Download using API
            int audioId;
            try {
                // IDs that do not parse as an int cannot be downloaded; the message is skipped at
                // once by recursing with the next index, so a run of bad IDs recurses once per
                // entry.
                audioId = Integer.parseInt(currentMessage.messageId);
            } catch (NumberFormatException e) {
                Log.e(TAG, "Invalid message ID for download: " + currentMessage.messageId);
                // Skip this message and continue with next one
                currentPlaybackIndex++;
                playNextMessage();
                return;
            }
            // Downloads run on the io scheduler and deliver on the main thread; a failed download
            // skips to the next message without a delay.
            compositeDisposable.add(
                downloadDisposable = apiService.getAudioFile(audioId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        responseBody -> playAudioWithResponseBody(currentMessage, responseBody),
                        throwable -> {
                            Log.e(TAG, "Error downloading audio for message " + currentMessage.messageId, throwable);
                            // Skip this message and continue with next one
                            currentPlaybackIndex++;
                            playNextMessage();
                        }
                    )
            );
        }
    }
    
    /**
     * Play audio using ResponseBody
     */
    private void playAudioWithResponseBody(AudioMessage message, ResponseBody responseBody) {
        // A fresh player is built for each message, so no listener state carries over from the
        // previous one.
        audioPlayer = new AudioPlayer(context);
        
        // Set the message ID for auto-delete functionality
        try {
            // A non-numeric ID only loses auto-delete; playback still goes ahead.
            int messageId = Integer.parseInt(message.messageId);
            audioPlayer.setMessageId(messageId);
            Log.d(TAG, "Set message ID for auto-delete: " + messageId);
        } catch (NumberFormatException e) {
            Log.w(TAG, "Could not parse message ID for auto-delete: " + message.messageId);
        }
        
        audioPlayer.setPlaybackListener(new AudioPlayer.PlaybackListener() {
            @Override
            public void onPlaybackStarted() {
                Log.d(TAG, "Sequential message audio started: ID " + message.messageId);
            }
            
            @Override
            public void onPlaybackFinished() {
                Log.d(TAG, "Sequential message audio finished: ID " + message.messageId);
                
                // Mark the message as played via API
                if (apiService != null) {
                    try {
                        int messageIdInt = Integer.parseInt(message.messageId);
                        Log.d(TAG, "Marking auto-played message " + messageIdInt + " as played via API");
                        // Fire and forget: the queue advances whether or not marking as played
                        // succeeds, and a failure is only logged.
                        compositeDisposable.add(
                            apiService.markAudioAsPlayed(messageIdInt)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(
                                    response -> Log.d(TAG, "\u2713 Auto-played message " + messageIdInt + " marked as played successfully"),
                                    error -> Log.e(TAG, "\u274c Failed to mark auto-played message " + messageIdInt + " as played: " + error.getMessage())
                                )
                        );
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "\u274c Invalid message ID for marking as played: " + message.messageId);
                    }
                } else {
                    Log.w(TAG, "\u274c ApiService is null, cannot mark auto-played message as played");
                }
                
                if (listener != null) {
                    // Reports the finished message's own index, because the increment happens only
                    // after this call.
                    listener.onMessageFinished(message, currentPlaybackIndex, messageQueue.size());
                }
                
                // Move to next message
                currentPlaybackIndex++;
                
                // Small delay before next message
                playbackHandler = new Handler();
                playbackHandler.postDelayed(() -> playNextMessage(), 300);
            }
            
            @Override
            public void onPlaybackError(String error) {
                Log.e(TAG, "Sequential message playback error: " + error);
                
                // Skip this message and continue with next one
                currentPlaybackIndex++;
                // Playback errors skip immediately, with no 300 ms gap.
                playNextMessage();
            }
        });
        
        // Play audio
        audioPlayer.playAudioFromResponseBody(responseBody, message.fileName);
        
        // Adjust volume depending on whether other audio is playing
        if (smartAudioManager.isOtherAudioPlaying()) {
            smartAudioManager.setNotificationVolumeToReasonable();
        } else {
            AudioPlayer.setVolumeToMax(context);
        }
    }
    
    /**
     * Finish playback and cleanup
     */
    private void finishPlayback() {
        Log.d(TAG, "\ud83c\udfb5 QUEUE FINISHED: Sequential audio queue completed");
        
        // Resetting both flags returns the queue to idle, so the next queue call restarts playback
        // from the top.
        isPlaying = false;
        isPaused = false;
        currentPlaybackIndex = 0;
        
        // Clear the queue for next round
        closeResponseBodies();
        messageQueue.clear();
        
        // Release audio focus if we held it
        smartAudioManager.releaseAudioFocus();
        
        // Send broadcast to notify that audio playback has finished
        Intent finishedIntent = new Intent("PTT_PLAYBACK_FINISHED");
        // Sent locally through LocalBroadcastManager on every finish, including a manual stop.
        LocalBroadcastManager.getInstance(context).sendBroadcast(finishedIntent);
        
        if (listener != null) {
            listener.onQueueFinished();
        }
    }
    
    /**
     * Stop queue playback
     */
    public synchronized void stopQueue() {
        // Paused queues still have isPlaying set, so a stop while paused still clears everything;
        // an idle queue returns here.
        if (!isPlaying) {
            return;
        }
        
        Log.d(TAG, "Stopping sequential audio queue");
        
        // Stop current audio playback
        if (audioPlayer != null) {
            audioPlayer.stopPlayback();
        }
        
        // Clear subscriptions
        compositeDisposable.clear();
        if (playbackHandler != null) {
            playbackHandler.removeCallbacksAndMessages(null);
        }
        
        // Finish playback (which clears the queue)
        finishPlayback();
    }
    
    /**
     * Pause queue playback
     */
    public synchronized void pauseQueue() {
        if (!isPlaying) {
            return;
        }
        
        Log.d(TAG, "Pausing sequential audio queue");
        // The index is not advanced here, so unless a player callback advances it, resumeQueue
        // restarts from currentPlaybackIndex.
        isPaused = true;
        if (downloadDisposable != null) {
            compositeDisposable.remove(downloadDisposable);
        }
        if (playbackHandler != null) {
            playbackHandler.removeCallbacksAndMessages(null);
        }
        
        if (audioPlayer != null) {
            audioPlayer.stopPlayback();
        }
    }
    
    /**
     * Resume queue playback
     */
    public synchronized void resumeQueue() {
        // Only a paused queue resumes; an idle or playing queue is left untouched.
        if (!isPaused) {
            return;
        }
        
        Log.d(TAG, "Resuming sequential audio queue");
        isPaused = false;
        // Resumes directly at the saved index without startPlayback, so there is no onQueueStarted
        // event and no new ducking.
        playNextMessage();
    }
    
    /**
     * Get current playback status
     */
    public boolean isPlaying() {
        return isPlaying;
    }
    
    /**
     * Get current pause status
     */
    public boolean isPaused() {
        return isPaused;
    }
    
    public int getQueueSize() {
        // Counts messages already played in the current round too, since entries stay in the list
        // until the queue finishes.
        return messageQueue.size();
    }
    
    /**
     * Clear the queue
     */
    public synchronized void clearQueue() {
        Log.d(TAG, "Clearing audio queue");
        
        // When playing, stopQueue already empties the list and the next two lines do nothing; when
        // idle, stopQueue returns early and those lines do the cleanup.
        stopQueue();
        closeResponseBodies();
        messageQueue.clear();
    }
    
    /**
     * Closes each stored body and nulls the field, so a body is never closed twice; called before
     * every clear of the list.
     */
    private void closeResponseBodies() {
        for (AudioMessage msg : messageQueue) {
            if (msg.responseBody != null) {
                msg.responseBody.close();
                msg.responseBody = null;
            }
        }
    }
    
    /**
     * Show queue status to user
     */
    private void showQueueStatus() {
        // The count includes played entries, so the toast can report more messages than remain to
        // be played.
        if (messageQueue.size() > 1) {
            String message = messageQueue.size() + " messages queued - playing in order";
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Queue audio from an already downloaded ResponseBody
     */
    public synchronized void queueAudioFromResponseBody(String messageId, ResponseBody responseBody, String fileName, String source) {
        // Takes the supplied body into the queue without a duplicate check; it is closed when the
        // queue finishes or is cleared.
        Log.d(TAG, "Queueing audio from ResponseBody: " + messageId + " from " + source);
        
        AudioMessage message = new AudioMessage(messageId, fileName, source);
        message.responseBody = responseBody; // Store the response body directly
        
        messageQueue.add(message);
        Log.d(TAG, "Queued ResponseBody message " + messageId + " from " + source + " (queue size: " + messageQueue.size() + ")");
        
        // If not currently playing or paused, start playback
        if (!isPlaying && !isPaused) {
            startPlayback();
        } else {
            Log.d(TAG, "Audio already playing, ResponseBody message added to queue");
            showQueueStatus();
        }
    }
    
    /**
     * Cleanup resources
     */
    public void destroy() {
        // Clears the disposables again because stopQueue returns early when idle; the singleton
        // instance itself stays in place.
        stopQueue();
        compositeDisposable.clear();
        smartAudioManager.releaseAudioFocus();
    }
}
