/*
 * Manages ten numbered voice-message slots shown in a full-screen dialog. Long-pressing a slot
 * button records microphone audio to a new file in app storage. A second long press on that slot,
 * the 10-second limit, closing the dialog or cleanup() ends the take. A take of at least 1.5 s is
 * stored in its slot, uploaded as a multipart request and reported to the listener, while a
 * shorter one is deleted. Opening the dialog binds the views and then fetches slot data from the
 * server, which overwrites the matching local slots. The recording fields are shared by
 * startRecording, stopRecording, the duration timer and the dismiss listener; stopRecording always
 * resets them.
 */
package com.telnelor.utils;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.button.MaterialButton;
import com.telnelor.R;
import com.telnelor.models.ApiResponse;
import com.telnelor.models.MemorySlot;
import com.telnelor.network.ApiClient;
import com.telnelor.network.ApiService;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MemoryBankManager {
    
    /**
     * Length in milliseconds below which stopRecording throws a take away; it is compared against
     * wall-clock time elapsed since the recorder started.
     */
    private static final int MIN_RECORDING_DURATION = 1500; // 1.5 seconds
    /**
     * Passed to MediaRecorder.setMaxDuration; when the recorder reports the limit, its info
     * listener calls stopRecording, so a take stops at about 10 s.
     */
    private static final int MAX_RECORDING_DURATION = 10000; // 10 seconds
    
    // Recording state
    private boolean isRecording = false;
    /**
     * -1 means no take is running; stopRecording puts it back to -1 in its finally block.
     */
    private int currentRecordingSlot = -1;
    /**
     * Set from System.currentTimeMillis just after the recorder starts; the on-screen timer and
     * the minimum-length check both measure from it.
     */
    private long recordingStartTime = 0;
    /**
     * Absolute path of the file being written. It is copied into the slot only if the take is long
     * enough; otherwise stopRecording deletes the file.
     */
    private String currentRecordingPath;
    /**
     * At most one recorder exists at a time; startRecording releases any leftover one, and
     * stopRecording stops, releases and nulls it.
     */
    private MediaRecorder mediaRecorder;
    
    // UI components
    private Dialog memoryBankDialog;
    /**
     * These view fields stay null until the dialog is first shown; each helper that touches them
     * checks for null first.
     */
    private View recordingStatusLayout;
    private TextView recordingStatusText;
    private TextView recordingDurationText;
    private View memoryRecordingIndicator;
    private MaterialButton quickSendButton;
    private MaterialButton clearAllButton;
    
    // Data management
    private List<MemorySlot> memorySlots;
    /**
     * Bound to the main looper, so the duration ticks run on the UI thread and may update the
     * TextView directly.
     */
    private Handler recordingHandler;
    /**
     * The current tick task, kept so stopRecording can remove any pending repost.
     */
    private Runnable recordingRunnable;
    
    // Listeners
    private OnMemorySlotActionListener listener;
    
    private Context context;
    private ApiService apiService;
    
    /**
     * onSlotRecorded fires after a valid take is stored, onSlotSelected comes from "Send to
     * Contact" in the slot menu, and onQuickSend comes from the quick-send picker.
     */
    public interface OnMemorySlotActionListener {
        void onSlotRecorded(MemorySlot slot);
        void onSlotSelected(MemorySlot slot);
        void onQuickSend(MemorySlot slot);
    }
    
    /**
     * The ten slots exist before any network call. apiService stays null when
     * ApiClient.getInstance returns null, and every server call checks for that and is skipped.
     */
    public MemoryBankManager(Context context) {
        this.context = context;
        this.memorySlots = new ArrayList<>();
        this.recordingHandler = new Handler(Looper.getMainLooper());
        ApiClient apiClient = ApiClient.getInstance(context);
        if (apiClient != null) {
            this.apiService = apiClient.getApiService();
        }
        
        // Slots are built in the constructor, so getMemorySlots returns ten empty slots even
        // before the dialog has ever been shown.
        initializeMemorySlots();
    }
    
    public void setOnMemorySlotActionListener(OnMemorySlotActionListener listener) {
        this.listener = listener;
    }
    
    /**
     * Slots are numbered 1 to 10. These numbers must match the layout ids memorySlot1 to
     * memorySlot10 and recordingIndicator1 to recordingIndicator10, which the code looks up by
     * name.
     */
    private void initializeMemorySlots() {
        // Initialize 10 empty memory slots
        for (int i = 1; i <= 10; i++) {
            memorySlots.add(new MemorySlot(i));
        }
    }
    
    /**
     * Returns early while the dialog is showing, so repeated taps don't stack dialogs. Otherwise
     * each call builds a new Dialog and rebinds every view field to it.
     */
    public void showMemoryBankDialog() {
        if (memoryBankDialog != null && memoryBankDialog.isShowing()) {
            return;
        }
        
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_memory_bank, null);
        memoryBankDialog = new Dialog(context, R.style.Theme_TelneLor);
        memoryBankDialog.setContentView(dialogView);
        memoryBankDialog.setCancelable(true);
        // Because the dialog can be cancelled with back or an outside touch, this listener makes
        // sure a running take is ended, then saved or discarded, and not left running.
        memoryBankDialog.setOnDismissListener(d -> {
            if (isRecording) {
                stopRecording();
            }
        });
        
        setupDialogViews(dialogView);
        setupMemorySlots(dialogView);
        // Loading comes after the views are bound, because its callback recolours slot buttons by
        // looking them up in memoryBankDialog.
        loadMemorySlots();
        
        memoryBankDialog.show();
    }
    
    private void setupDialogViews(View dialogView) {
        // Close button
        ImageButton closeButton = dialogView.findViewById(R.id.buttonCloseMemoryBank);
        // The take is stopped before dismissing. The dismiss listener then finds isRecording
        // false, so stopRecording does its work only once.
        closeButton.setOnClickListener(v -> {
            if (isRecording) {
                stopRecording();
            }
            memoryBankDialog.dismiss();
        });
        
        // Recording status components
        recordingStatusLayout = dialogView.findViewById(R.id.layoutMemoryRecordingStatus);
        recordingStatusText = dialogView.findViewById(R.id.textMemoryRecordingStatus);
        recordingDurationText = dialogView.findViewById(R.id.textMemoryRecordingDuration);
        memoryRecordingIndicator = dialogView.findViewById(R.id.memoryRecordingIndicator);
        
        // Quick send button
        quickSendButton = dialogView.findViewById(R.id.buttonQuickSend);
        clearAllButton = dialogView.findViewById(R.id.buttonClearAllMemory);
        
        // A missing quick-send button is only logged; the slot buttons still work without it.
        if (quickSendButton != null) {
            android.util.Log.d("MemoryBankManager", "Quick send button found, setting click listener");
            // Enable the button explicitly
            quickSendButton.setEnabled(true);
            quickSendButton.setClickable(true);
            quickSendButton.setOnClickListener(v -> {
                android.util.Log.d("MemoryBankManager", "Quick send button clicked");
                showQuickSendOptions();
            });
        } else {
            android.util.Log.e("MemoryBankManager", "Quick send button not found!");
        }
        if (clearAllButton != null) {
            clearAllButton.setOnClickListener(v -> showClearAllConfirmation());
        }
    }
    
    private void setupMemorySlots(View dialogView) {
        for (int i = 1; i <= 10; i++) {
            // getIdentifier returns 0 for a name that doesn't exist. findViewById then returns
            // null, and that slot is logged and skipped.
            int buttonId = context.getResources().getIdentifier(
                "memorySlot" + i, "id", context.getPackageName());
            int indicatorId = context.getResources().getIdentifier(
                "recordingIndicator" + i, "id", context.getPackageName());
            
            MaterialButton slotButton = dialogView.findViewById(buttonId);
            dialogView.findViewById(indicatorId);
            
            if (slotButton != null) {
                // A fresh copy on each pass, so each lambda keeps its own slot number and not the
                // final loop value.
                int slotNumber = i; // Final variable for lambda
                android.util.Log.d("MemoryBankManager", "Setting up slot " + slotNumber + " button");
                
                // Click listener for playing from slot
                slotButton.setOnClickListener(v -> {
                    android.util.Log.d("MemoryBankManager", "Slot " + slotNumber + " clicked");
                    // Taps are ignored while a take is running, so the options menu or a playback
                    // can't open mid-recording.
                    if (!isRecording) {
                        onSlotClick(slotNumber);
                    }
                });
                
                // Long click listener for recording (like PTT)
                slotButton.setOnLongClickListener(v -> {
                    android.util.Log.d("MemoryBankManager", "Slot " + slotNumber + " long clicked");
                    // A long press on any slot while idle starts recording. A long press on the
                    // slot being recorded stops it. A long press on a different slot during a take
                    // does nothing.
                    if (!isRecording) {
                        startRecording(slotNumber);
                    } else if (isRecording && currentRecordingSlot == slotNumber) {
                        stopRecording();
                    }
                    // Returning true consumes the long press, so the plain click handler doesn't
                    // also run when the finger lifts.
                    return true;
                });
                
                // Make sure button is enabled
                slotButton.setEnabled(true);
                slotButton.setClickable(true);
                slotButton.setLongClickable(true);
            } else {
                android.util.Log.e("MemoryBankManager", "Slot button " + i + " not found!");
            }
        }
    }
    
    /**
     * A recorded slot opens its options menu; an empty slot only shows a hint to hold the button.
     */
    private void onSlotClick(int slotNumber) {
        android.util.Log.d("MemoryBankManager", "onSlotClick called for slot " + slotNumber);
        MemorySlot slot = getMemorySlot(slotNumber);
        if (slot != null) {
            android.util.Log.d("MemoryBankManager", "Slot " + slotNumber + " - hasRecording: " + slot.hasRecording() + 
                ", path: " + slot.getRecordingPath() + ", duration: " + slot.getDuration());
            if (slot.hasRecording()) {
                // Play/options for this slot
                showSlotOptionsDialog(slot);
            } else {
                Toast.makeText(context, "Hold button to record in slot " + slotNumber, Toast.LENGTH_SHORT).show();
            }
        } else {
            android.util.Log.e("MemoryBankManager", "Slot " + slotNumber + " is null!");
            Toast.makeText(context, "Error accessing slot " + slotNumber, Toast.LENGTH_SHORT).show();
        }
    }
    
    private void showSlotOptionsDialog(MemorySlot slot) {
        // The positions in this array match switch cases 0 to 3 below, so adding or reordering
        // options means changing both places.
        String[] options = {"Play Preview", "Send to Contact", "Edit Title", "Delete Recording"};
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Memory Slot " + slot.getSlotNumber() + " (" + slot.getFormattedDuration() + ")")
            .setItems(options, (dialog, which) -> {
                switch (which) {
                    case 0: // Play Preview
                        playSlotPreview(slot);
                        break;
                    case 1: // Send to Contact
                        if (listener != null) {
                            android.util.Log.d("MemoryBankManager", "Calling onSlotSelected for slot " + slot.getSlotNumber());
                            listener.onSlotSelected(slot);
                        } else {
                            android.util.Log.e("MemoryBankManager", "No listener set! Cannot send memory slot.");
                            Toast.makeText(context, "Memory bank not properly initialized. Please restart the app.", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 2: // Edit Title
                        showEditTitleDialog(slot);
                        break;
                    case 3: // Delete Recording
                        showDeleteSlotConfirmation(slot);
                        break;
                }
            })
            .setNegativeButton("Cancel", null)
            .show();
    }
    
    private void playSlotPreview(MemorySlot slot) {
        // The local file comes first, and the server URL is the fallback. A slot filled only by
        // loadMemorySlots has a URL and no path. If both are null, nothing happens.
        String source = slot.getRecordingPath() != null ? slot.getRecordingPath() : slot.getRecordingUrl();
        if (source != null) {
            try {
                MediaPlayer mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(source);
                // prepareAsync doesn't block, so playback and its toast start only once the player
                // reports it is prepared.
                mediaPlayer.setOnPreparedListener(mp -> {
                    mp.start();
                    Toast.makeText(context, "Playing slot " + slot.getSlotNumber(), Toast.LENGTH_SHORT).show();
                });
                // The player is released here, once playback runs to its end.
                mediaPlayer.setOnCompletionListener(mp -> mp.release());
                mediaPlayer.prepareAsync();
            } catch (Exception e) {
                Toast.makeText(context, "Failed to play recording", Toast.LENGTH_SHORT).show();
            Log.e("MemoryBankManager", "Error playing slot preview", e);
            }
        }
    }
    
    private void showEditTitleDialog(MemorySlot slot) {
        EditText editText = new EditText(context);
        editText.setText(slot.getTitle());
        editText.setHint("Enter title for slot " + slot.getSlotNumber());
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Edit Slot Title")
            .setView(editText)
            .setPositiveButton("Save", (dialog, which) -> {
                // Input is trimmed. Blank input leaves the title unchanged and sends nothing to
                // the server.
                String newTitle = editText.getText().toString().trim();
                if (!newTitle.isEmpty()) {
                    slot.setTitle(newTitle);
                    String token = TokenManager.getToken(context);
                    // The local title changes even without a service or token. The toast is shown
                    // no matter how the server request later fares.
                    if (apiService != null && token != null) {
                        apiService.updateMemorySlot("Bearer " + token, slot).enqueue(logged("Rename of slot " + slot.getSlotNumber()));
                    }
                    Toast.makeText(context, "Title updated", Toast.LENGTH_SHORT).show();
                }
            })
            .setNegativeButton("Cancel", null)
            .show();
    }
    
    private void showDeleteSlotConfirmation(MemorySlot slot) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Delete Recording")
            .setMessage("Delete recording in slot " + slot.getSlotNumber() + "?")
            .setPositiveButton("Delete", (dialog, which) -> {
                deleteSlotRecording(slot);
            })
            .setNegativeButton("Cancel", null)
            .show();
    }
    
    /**
     * Clears the local file and the slot state and deletes the slot on the server, so the next
     * load does not bring it back. A failed delete is logged and the slot is still cleared.
     */
    private void deleteSlotRecording(MemorySlot slot) {
        String token = TokenManager.getToken(context);
        if (apiService != null && token != null) {
            // The server delete is queued and not awaited; the local clear below runs straight
            // away, whatever the outcome.
            apiService.deleteMemorySlot("Bearer " + token, slot.getSlotNumber()).enqueue(logged("Delete of slot " + slot.getSlotNumber()));
        }
        if (slot.getRecordingPath() != null) {
            try {
                File file = new File(slot.getRecordingPath());
                if (file.exists()) {
                    file.delete();
                }
            } catch (Exception e) {
            Log.e("MemoryBankManager", "Error deleting local file", e);
            }
        }
        
        // Clears the slot's state first, then recolours its button as empty if the dialog is open.
        slot.clearRecording();
        updateSlotAppearance(slot.getSlotNumber(), false);
        Toast.makeText(context, "Slot " + slot.getSlotNumber() + " cleared", Toast.LENGTH_SHORT).show();
    }
    
    private void startRecording(int slotNumber) {
        // A running take is ended first, and the usual length rule decides whether it is kept.
        if (isRecording) {
            // Stop current recording first
            stopRecording();
        }
        
        try {
            // Get the target slot
            MemorySlot slot = getMemorySlot(slotNumber);
            if (slot == null) {
                return;
            }
            
            // Check permissions
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) 
                    != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, "Microphone permission required", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            
            // Initialize recorder
            File recordingFile = createRecordingFile(slotNumber);
            // Ensure any existing recorder is cleaned up
            if (mediaRecorder != null) {
                try {
                    mediaRecorder.release();
                } catch (Exception ignore) {}
                mediaRecorder = null;
            }
            mediaRecorder = new MediaRecorder();
            
            try {
                // MediaRecorder needs these calls in this order: source, then format, then encoder
                // and output file, then prepare, and start last. AMR-NB in a 3GP container matches
                // the audio/3gpp type used for the upload.
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                mediaRecorder.setOutputFile(recordingFile.getAbsolutePath());
                mediaRecorder.setMaxDuration(MAX_RECORDING_DURATION);
                
                // Fires once the 10 s limit is reached and ends the take through the normal stop
                // path, so the take is still checked for length and saved.
                mediaRecorder.setOnInfoListener((mr, what, extra) -> {
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        stopRecording();
                    }
                });
                
                mediaRecorder.prepare();
                mediaRecorder.start();
            } catch (Exception startEx) {
                android.util.Log.e("MemoryBankManager", "Failed to start MediaRecorder", startEx);
                Toast.makeText(context, "Recording failed: " + startEx.getMessage(), Toast.LENGTH_SHORT).show();
                try { if (mediaRecorder != null) mediaRecorder.release(); } catch (Exception ignore) {}
                mediaRecorder = null;
                return;
            }
            
            // State is set only once the recorder is really running, so stopRecording never
            // measures a take that never started.
            isRecording = true;
            currentRecordingSlot = slotNumber;
            recordingStartTime = System.currentTimeMillis();
            
            // Keep the new path until the take is known to be long enough
            currentRecordingPath = recordingFile.getAbsolutePath();
            
            // UI updates
            showRecordingStatus("Recording slot " + slotNumber + "...");
            startRecordingTimer();
            showSlotRecordingIndicator(slotNumber, true);
            
            Toast.makeText(context, "Recording slot " + slotNumber + " - Long press again to stop", Toast.LENGTH_SHORT).show();
            
        } catch (Exception e) {
            Toast.makeText(context, "Failed to start recording: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            stopRecording();
        }
    }
    
    private void stopRecording() {
        // Several triggers can race to end the same take (long press, the time limit, the close
        // button, dismissal, cleanup). This guard makes every call after the first do nothing.
        if (!isRecording) {
            return;
        }
        
        try {
            // Stop and cleanup safely
            if (mediaRecorder != null) {
                try {
                    // stop() can throw, for example when it is called too soon after start for any
                    // data to be written. The error is logged, and release still runs.
                    mediaRecorder.stop();
                } catch (Exception e) {
                    Log.w("MemoryBankManager", "Error stopping MediaRecorder", e);
                }
                
                try {
                    mediaRecorder.release();
                } catch (Exception e) {
                    Log.w("MemoryBankManager", "Error releasing MediaRecorder", e);
                }
                mediaRecorder = null;
            }
            
            // For example, if start happened at 1000 ms and stop at 2400 ms, the take lasts 1400
            // ms, which is under 1500, so it is discarded below.
            long recordingDuration = System.currentTimeMillis() - recordingStartTime;
            
            // UI updates
            showSlotRecordingIndicator(currentRecordingSlot, false);
            hideRecordingStatus();
            // Removes the pending tick; the runnable would also stop reposting once isRecording
            // turns false.
            if (recordingRunnable != null) {
                recordingHandler.removeCallbacks(recordingRunnable);
            }
            
            MemorySlot slot = getMemorySlot(currentRecordingSlot);
            // A recording shorter than 1500 ms has its file deleted and the slot left as it was.
            // It is never marked recorded or uploaded.
            if (slot != null && recordingDuration >= MIN_RECORDING_DURATION) {
                // Valid recording - update slot
                slot.setRecordingPath(currentRecordingPath);
                // The duration stored is the wall-clock length in milliseconds, and that is the
                // value sent to the server as the duration field.
                slot.setDuration(recordingDuration);
                slot.setHasRecording(true);
                slot.setRecordedAt(new Date());
                
                updateSlotAppearance(currentRecordingSlot, true);
                // The upload comes after the path, duration and flag are set, because
                // saveMemorySlot reads those fields from the slot.
                saveMemorySlot(slot);
                
                if (listener != null) {
                    listener.onSlotRecorded(slot);
                }
                
                Toast.makeText(context, "Slot " + currentRecordingSlot + " recorded (" + 
                    slot.getFormattedDuration() + ")", Toast.LENGTH_SHORT).show();
            } else {
                // Invalid recording - cleanup
                if (currentRecordingPath != null) {
                    new File(currentRecordingPath).delete();
                }
                
                Toast.makeText(context, "Recording too short. Hold for at least 1.5 seconds.", Toast.LENGTH_SHORT).show();
            }
            
        } catch (Exception e) {
            Toast.makeText(context, "Error stopping recording: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            // Reset even if an exception was thrown above, so a later long press can always start
            // a new take.
            isRecording = false;
            currentRecordingSlot = -1;
            recordingStartTime = 0;
            currentRecordingPath = null;
        }
    }
    
    private File createRecordingFile(int slotNumber) {
        // Takes live in a memory_bank folder under the app's internal files directory, which is
        // created on first use.
        File mediaDir = new File(context.getFilesDir(), "memory_bank");
        if (!mediaDir.exists()) {
            mediaDir.mkdirs();
        }
        
        return new File(mediaDir, "memory_slot_" + slotNumber + "_" + System.currentTimeMillis() + ".3gp");
    }
    
    private void startRecordingTimer() {
        // Runs at once and then reposts itself every 100 ms while isRecording is true. It stops on
        // its own the first time it sees the flag false.
        recordingRunnable = new Runnable() {
            @Override
            public void run() {
                if (isRecording) {
                    long elapsed = System.currentTimeMillis() - recordingStartTime;
                    updateRecordingDuration(elapsed);
                    recordingHandler.postDelayed(this, 100);
                }
            }
        };
        recordingHandler.post(recordingRunnable);
    }
    
    private void updateRecordingDuration(long milliseconds) {
        // For example, 75400 ms gives 75 s, which is 1 minute and 15 s, shown as "01:15". With the
        // 10 s cap the minutes normally stay at 00.
        long seconds = milliseconds / 1000;
        long minutes = seconds / 60;
        seconds = seconds % 60;
        
        String timeString = String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
        
        if (recordingDurationText != null) {
            recordingDurationText.setText(timeString);
        }
    }
    
    private void showRecordingStatus(String status) {
        if (recordingStatusLayout != null && recordingStatusText != null) {
            recordingStatusText.setText(status);
            recordingStatusLayout.setVisibility(View.VISIBLE);
        }
    }
    
    private void hideRecordingStatus() {
        if (recordingStatusLayout != null) {
            recordingStatusLayout.setVisibility(View.GONE);
        }
    }
    
    /**
     * The indicator is looked up in the current dialog by resource name. With no dialog, or no
     * such view, the call does nothing.
     */
    private void showSlotRecordingIndicator(int slotNumber, boolean show) {
        int indicatorId = context.getResources().getIdentifier(
            "recordingIndicator" + slotNumber, "id", context.getPackageName());
        
        if (memoryBankDialog != null) {
            View indicator = memoryBankDialog.findViewById(indicatorId);
            if (indicator != null) {
                indicator.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        }
    }
    
    /**
     * A recorded slot gets the primary colour with white text; an empty slot gets the surface
     * colour with the primary text colour. The call does nothing while no dialog exists.
     */
    private void updateSlotAppearance(int slotNumber, boolean hasRecording) {
        int buttonId = context.getResources().getIdentifier(
            "memorySlot" + slotNumber, "id", context.getPackageName());
        
        if (memoryBankDialog != null) {
            MaterialButton slotButton = memoryBankDialog.findViewById(buttonId);
            if (slotButton != null) {
                if (hasRecording) {
                    // Recorded slot - add visual indicator
                    slotButton.setBackgroundTintList(context.getColorStateList(R.color.primary_color));
                    slotButton.setTextColor(context.getColor(android.R.color.white));
                } else {
                    // Empty slot
                    slotButton.setBackgroundTintList(context.getColorStateList(R.color.theme_surface));
                    slotButton.setTextColor(context.getColor(R.color.theme_text_primary));
                }
            }
        }
    }
    
    /**
     * A linear search by slot number. It returns null for numbers outside 1 to 10, such as the -1
     * used when no take is running.
     */
    private MemorySlot getMemorySlot(int slotNumber) {
        for (MemorySlot slot : memorySlots) {
            if (slot.getSlotNumber() == slotNumber) {
                return slot;
            }
        }
        return null;
    }
    
    /**
     * Returns without a word when there is no service or no token; the slots keep their current
     * local state.
     */
    private void loadMemorySlots() {
        if (apiService == null) {
            return;
        }
        
        String token = TokenManager.getToken(context);
        if (token == null) {
            return;
        }
        
        apiService.getMemorySlots("Bearer " + token).enqueue(new Callback<ApiResponse<List<MemorySlot>>>() {
            @Override
            public void onResponse(Call<ApiResponse<List<MemorySlot>>> call, 
                                 Response<ApiResponse<List<MemorySlot>>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    ApiResponse<List<MemorySlot>> apiResponse = response.body();
                    if (apiResponse.isSuccess() && apiResponse.getData() != null) {
                        // Update local slots with server data
                        for (MemorySlot serverSlot : apiResponse.getData()) {
                            MemorySlot localSlot = getMemorySlot(serverSlot.getSlotNumber());
                            if (localSlot != null) {
                                // The local recording path is left alone, so a file recorded on
                                // this device still plays first in playSlotPreview.
                                localSlot.setRecordingUrl(serverSlot.getRecordingUrl());
                                localSlot.setDuration(serverSlot.getDuration());
                                localSlot.setTitle(serverSlot.getTitle());
                                localSlot.setDescription(serverSlot.getDescription());
                                localSlot.setRecordedAt(serverSlot.getRecordedAt());
                                // hasRecording comes from the server, so a slot the server reports
                                // as empty is shown as empty even if a local path is still set.
                                localSlot.setHasRecording(serverSlot.hasRecording());
                                
                                updateSlotAppearance(serverSlot.getSlotNumber(), serverSlot.hasRecording());
                            }
                        }
                    }
                } else {
                Log.w("MemoryBankManager", "Failed to load memory slots: " + response.message());
                }
            }
            
            @Override
            public void onFailure(Call<ApiResponse<List<MemorySlot>>> call, Throwable t) {
            android.util.Log.e("MemoryBankManager", "Network error loading memory slots", t);
            }
        });
    }
    
    private void saveMemorySlot(MemorySlot slot) {
        // Uploads only a slot with a local file. A skipped or failed upload leaves the slot
        // recorded locally, and nothing retries it.
        if (apiService == null || slot == null || slot.getRecordingPath() == null) {
            return;
        }
        
        String token = TokenManager.getToken(context);
        if (token == null) {
            return;
        }
        
        File audioFile = new File(slot.getRecordingPath());
        if (!audioFile.exists()) {
            android.util.Log.e("MemoryBankManager", "Audio file not found: " + slot.getRecordingPath());
            return;
        }
        
        // Prepare multipart request
        RequestBody slotNumberBody = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(slot.getSlotNumber()));
        // A null title or description is sent as an empty string. The duration is sent as decimal
        // milliseconds, for example "2350".
        RequestBody titleBody = RequestBody.create(MediaType.parse("text/plain"), slot.getTitle() != null ? slot.getTitle() : "");
        RequestBody descriptionBody = RequestBody.create(MediaType.parse("text/plain"), slot.getDescription() != null ? slot.getDescription() : "");
        RequestBody durationBody = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(slot.getDuration()));
        
        // The whole file is sent as audio/3gpp under the form field "audio", keeping its local
        // file name.
        RequestBody audioRequestBody = RequestBody.create(MediaType.parse("audio/3gpp"), audioFile);
        MultipartBody.Part audioPart = MultipartBody.Part.createFormData("audio", audioFile.getName(), audioRequestBody);
        
        apiService.uploadMemorySlot("Bearer " + token, slotNumberBody, titleBody, 
                                   descriptionBody, durationBody, audioPart)
                  .enqueue(new Callback<ApiResponse<MemorySlot>>() {
                      @Override
                      public void onResponse(Call<ApiResponse<MemorySlot>> call,
                                           Response<ApiResponse<MemorySlot>> response) {
                          if (response.isSuccessful() && response.body() != null) {
                              ApiResponse<MemorySlot> apiResponse = response.body();
                              if (apiResponse.isSuccess() && apiResponse.getData() != null) {
                                  // Update local slot with server response
                                  MemorySlot savedSlot = apiResponse.getData();
                                  // Only the server URL is copied back; the other slot fields stay
                                  // as they were set locally.
                                  slot.setRecordingUrl(savedSlot.getRecordingUrl());
                              Log.d("MemoryBankManager", "Memory slot " + slot.getSlotNumber() + " saved successfully");
                              } else {
                              Log.e("MemoryBankManager", "Failed to save memory slot: " + apiResponse.getMessage());
                              }
                          } else {
                          Log.e("MemoryBankManager", "Failed to save memory slot: " + response.message());
                          }
                      }
                      
                      @Override
                      public void onFailure(Call<ApiResponse<MemorySlot>> call, Throwable t) {
                          android.util.Log.e("MemoryBankManager", "Network error saving memory slot", t);
                      }
                  });
    }
    
    /** A callback that only logs how a slot change fared on the server. */
    private <T> Callback<T> logged(String change) {
        return new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                // Retrofit calls onResponse for every HTTP status, errors included, so a 404 or
                // 500 is logged here at debug level. onFailure covers only network or conversion
                // errors.
                Log.d("MemoryBankManager", change + ": HTTP " + response.code());
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                Log.e("MemoryBankManager", change + " failed", t);
            }
        };
    }
    
    private void showClearAllConfirmation() {
        new AlertDialog.Builder(context)
            .setTitle("Clear All Memory Slots")
            .setMessage("This will delete all recorded messages. Are you sure?")
            .setPositiveButton("Clear All", (dialog, which) -> clearAllSlots())
            .setNegativeButton("Cancel", null)
            .show();
    }
    
    /**
     * Each recorded slot is deleted on the server, as Delete Recording does, and its local file
     * too, so the next load does not bring it back. Every slot is cleared and recoloured,
     * recorded or not.
     */
    private void clearAllSlots() {
        // The token is read once for the whole loop. Without a service or token, the server
        // deletes are skipped, but the local clearing still runs.
        String token = TokenManager.getToken(context);
        for (MemorySlot slot : memorySlots) {
            if (slot.hasRecording() && apiService != null && token != null) {
                apiService.deleteMemorySlot("Bearer " + token, slot.getSlotNumber()).enqueue(logged("Delete of slot " + slot.getSlotNumber()));
            }
            // Only slots flagged as recorded have their file deleted; a path on an unflagged slot
            // is left on disk.
            if (slot.hasRecording() && slot.getRecordingPath() != null) {
                // Delete local file
                new File(slot.getRecordingPath()).delete();
            }
            
            // Every slot is cleared and recoloured, whether it held a recording or not.
            slot.clearRecording();
            updateSlotAppearance(slot.getSlotNumber(), false);
        }
        
        Toast.makeText(context, "All memory slots cleared", Toast.LENGTH_SHORT).show();
    }
    
    private void showQuickSendOptions() {
        android.util.Log.d("MemoryBankManager", "showQuickSendOptions called");
        // Show a simple dialog to select which slot to send
        List<MemorySlot> availableSlots = new ArrayList<>();
        for (MemorySlot slot : memorySlots) {
            if (slot.hasRecording()) {
                availableSlots.add(slot);
                android.util.Log.d("MemoryBankManager", "Found recorded slot: " + slot.getSlotNumber());
            }
        }
        
        android.util.Log.d("MemoryBankManager", "Total available slots: " + availableSlots.size());
        
        if (availableSlots.isEmpty()) {
            Toast.makeText(context, "No recorded messages available", Toast.LENGTH_SHORT).show();
            return;
        }
        
        String[] slotNames = new String[availableSlots.size()];
        for (int i = 0; i < availableSlots.size(); i++) {
            MemorySlot slot = availableSlots.get(i);
            slotNames[i] = "Slot " + slot.getSlotNumber() + " (" + slot.getFormattedDuration() + ")";
        }
        
        new AlertDialog.Builder(context)
            .setTitle("Select Memory Slot to Send")
            .setItems(slotNames, (dialog, which) -> {
                MemorySlot selectedSlot = availableSlots.get(which);
                if (listener != null) {
                    listener.onQuickSend(selectedSlot);
                }
                // The memory bank dialog is dismissed after a choice even when no listener is set.
                memoryBankDialog.dismiss();
            })
            .setNegativeButton("Cancel", null)
            .show();
    }
    
    /**
     * A new list holding the same MemorySlot objects, so changing a returned slot changes this
     * manager's state, but adding to or removing from the list does not.
     */
    public List<MemorySlot> getMemorySlots() {
        return new ArrayList<>(memorySlots);
    }
    
    /**
     * Ending a running take here may still save and upload it. The dismissal that follows fires
     * the dismiss listener, which then finds no take running.
     */
    public void cleanup() {
        if (isRecording) {
            stopRecording();
        }
        
        if (memoryBankDialog != null && memoryBankDialog.isShowing()) {
            memoryBankDialog.dismiss();
        }
    }
}
