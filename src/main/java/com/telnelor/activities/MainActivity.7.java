package com.telnelor.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.telnelor.crypto.E2EEncryptionManager;
import com.telnelor.crypto.KeyExchangeManager;
import com.telnelor.network.ApiClient;
import com.telnelor.services.HardwareButtonReceiver;
import com.telnelor.services.PTTService;
import com.telnelor.utils.AudioRecorder;
import com.telnelor.utils.ErrorLogger;
import com.telnelor.utils.PTTSoundEffects;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements PTTService.PTTServiceListener,
        AudioRecorder.RecordingListener, HardwareButtonReceiver.HardwareButtonListener {
    private E2EEncryptionManager encryptionManager;
    private KeyExchangeManager keyExchangeManager;
    private PTTSoundEffects pttSoundEffects;
    private SharedPreferences prefs;
    
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    private TextView textRecordingDuration;
    
    private String currentRecipientType = null;
    private int currentRecipientId = -1;
    private String currentRecipientName = "Select a contact or group";
    private boolean isRecording = false;
    private Handler recordingHandler = new Handler(Looper.getMainLooper());
    private Runnable recordingUpdateRunnable;
    private long recordingStartTime = 0;
    private void startRecordingTimer() {
        recordingUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                if (isRecording) {
                    long currentTime = System.currentTimeMillis();
                    long duration = currentTime - recordingStartTime;

                    int seconds = (int) (duration / 1000);
                    int minutes = seconds / 60;
                    seconds = seconds % 60;

                    String timeString = String.format("%02d:%02d", minutes, seconds);
                    textRecordingDuration.setText(timeString);

                    recordingHandler.postDelayed(this, 100);
                }
            }
        };
        recordingHandler.post(recordingUpdateRunnable);
    }

    private void stopRecordingTimer() {
        if (recordingUpdateRunnable != null) {
            recordingHandler.removeCallbacks(recordingUpdateRunnable);
        }
    }
    
    private void sendAudioMessage(String audioFilePath, int durationMs) {
        // Enhanced logging for PTT functionality debugging
        try {
            JSONObject logData = new JSONObject()
                .put("action", "audio_send_initiated")
                .put("file_path", audioFilePath)
                .put("duration_ms", durationMs)
                .put("recipient_type", currentRecipientType)
                .put("recipient_id", currentRecipientId)
                .put("recipient_name", currentRecipientName)
                .put("file_exists", new File(audioFilePath).exists())
                .put("file_size", new File(audioFilePath).length());
            
            sendLogToServer("INFO", "Starting audio message send", logData);
        } catch (JSONException e) {
            Log.e("MainActivity", "JSON error in logging", e);
        }
        
        // Check if RSA encryption is enabled
        boolean isRsaEnabled = encryptionManager != null && encryptionManager.isE2EEnabled();
        
        // Signal Protocol is disabled
        boolean isSignalProtocolEnabled = false;
        
        // Prefer RSA/AES encryption, then Signal Protocol, then unencrypted
        if (isRsaEnabled) {
            sendEncryptedAudioMessage(audioFilePath, durationMs);
        } else if (isSignalProtocolEnabled) {
            sendSignalEncryptedAudioMessage(audioFilePath, durationMs);
        } else {
            sendAudioMessageWithRetry(audioFilePath, durationMs, 1, 1);
        }
    }
    
    private void sendEncryptedAudioMessage(String audioFilePath, int durationMs) {
        
        // Check if we have a public key for the recipient
        String recipientPublicKey = null;
        
        if ("user".equals(currentRecipientType)) {
            recipientPublicKey = keyExchangeManager.getUserPublicKey(currentRecipientId);
        } else if ("group".equals(currentRecipientType)) {
            // Groups are sent unencrypted
            Log.d("MainActivity", "E2E encryption not yet implemented for groups, sending unencrypted");
            sendAudioMessageWithRetry(audioFilePath, durationMs, 1, 1);
            return;
        }
        
        if (recipientPublicKey == null) {
            Log.w("MainActivity", "No public key available for recipient, sending unencrypted");
            sendAudioMessageWithRetry(audioFilePath, durationMs, 1, 1);
            return;
        }
        
        // Encrypt the audio file
        try {
            File audioFile = new File(audioFilePath);
            E2EEncryptionManager.EncryptedAudioData encryptedData = 
                encryptionManager.encryptAudioFile(audioFile, recipientPublicKey);
            
            if (encryptedData == null) {
                Log.e("MainActivity", "Failed to encrypt audio, sending unencrypted");
                sendAudioMessageWithRetry(audioFilePath, durationMs, 1, 1);
                return;
            }
            
            // Create encrypted file to send
            File encryptedFile = new File(getCacheDir(), "encrypted_" + System.currentTimeMillis() + ".enc");
            
            // Write encrypted data packet
            FileOutputStream fos = new FileOutputStream(encryptedFile);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            
            // Write packet structure
            // Length of encrypted session key
            baos.write(intToBytes(encryptedData.encryptedSessionKey.length));
            baos.write(encryptedData.encryptedSessionKey);
            
            // Length of IV
            baos.write(intToBytes(encryptedData.iv.length));
            baos.write(encryptedData.iv);
            
            // Length of signature
            baos.write(intToBytes(encryptedData.signature.length));
            baos.write(encryptedData.signature);
            
            // Sender's public key (Base64 encoded)
            byte[] senderKeyBytes = encryptedData.senderPublicKeyBase64.getBytes("UTF-8");
            baos.write(intToBytes(senderKeyBytes.length));
            baos.write(senderKeyBytes);
            
            // Encrypted audio data
            baos.write(encryptedData.encryptedAudio);
            
            fos.write(baos.toByteArray());
            fos.close();
            
            Log.d("MainActivity", "Audio encrypted successfully, sending encrypted message");
            
            // Send the encrypted file
            sendEncryptedAudioMessageWithRetry(encryptedFile.getAbsolutePath(), durationMs, 1, 1, true);
            
        } catch (Exception e) {
            Log.e("MainActivity", "Error encrypting audio", e);
            sendAudioMessageWithRetry(audioFilePath, durationMs, 1, 1);
        }
    }
    

    private void sendSignalEncryptedAudioMessage(String audioFilePath, int durationMs) {
        try {
            File audioFile = new File(audioFilePath);
            String recipientId = String.valueOf(currentRecipientId);
            
            if ("group".equals(currentRecipientType)) {
                // Groups are sent unencrypted
                Log.d("MainActivity", "Signal Protocol not yet implemented for groups, sending unencrypted");
                sendAudioMessageWithRetry(audioFilePath, durationMs, 1, 1);
                return;
            }
            
            // Signal Protocol is disabled - fall back to unencrypted sending
            Log.w("MainActivity", "Signal Protocol is disabled, sending unencrypted audio");
            sendAudioMessageWithRetry(audioFilePath, durationMs, 1, 1);
            
        } catch (Exception e) {
            Log.e("MainActivity", "Error encrypting audio with Signal Protocol", e);
            sendAudioMessageWithRetry(audioFilePath, durationMs, 1, 1);
        }
    }
    
    private void sendSignalEncryptedAudioMessageWithRetry(String audioFilePath, int durationMs, int attemptNumber, int maxAttempts) {
        try {
            ErrorLogger.getInstance(this).logError("INFO", "Attempting to send Signal encrypted audio message", 
                "File: " + audioFilePath + ", Duration: " + durationMs + "ms, Recipient: " + currentRecipientName + ", Attempt: " + attemptNumber + "/" + maxAttempts);
            
            File audioFile = new File(audioFilePath);
            if (!audioFile.exists()) {
                ErrorLogger.getInstance(this).logError("ERROR", "Signal encrypted audio file not found", "Path: " + audioFilePath);
                return;
            }
            
            // Create request body parts
            RequestBody recipientTypePart = RequestBody.create(MediaType.parse("text/plain"), currentRecipientType);
            int apiRecipientId = currentRecipientId;
            if ("group".equals(currentRecipientType)) {
                apiRecipientId = Math.abs(currentRecipientId);
            }
            RequestBody recipientIdPart = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(apiRecipientId));
            RequestBody durationPart = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(durationMs / 1000));
            
            // Create file part
            RequestBody audioFileBody = RequestBody.create(MediaType.parse("application/octet-stream"), audioFile);
            MultipartBody.Part audioPart = MultipartBody.Part.createFormData("audio_file", audioFile.getName(), audioFileBody);
            
            compositeDisposable.add(
                ApiClient.getInstance(this).getApiService()
                    .sendMessage(recipientTypePart, recipientIdPart, durationPart, audioPart)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        response -> {
                            if (response.isSuccess()) {
                                ErrorLogger.getInstance(this).logError("INFO", "SIGNAL_ENCRYPTED_MESSAGE_SENT_SUCCESS", 
                                    "Response: " + response.getMessage() + ", Recipient: " + currentRecipientName);
                                
                                // Success - Signal encrypted message sent
                                runOnUiThread(() -> {
                                    Toast.makeText(MainActivity.this, "Signal encrypted message sent to " + currentRecipientName, Toast.LENGTH_SHORT).show();
                                });
                                
                                // Clean up encrypted file
                                audioFile.delete();
                            } else {
                                handleSignalEncryptedMessageSendFailure(audioFilePath, durationMs, attemptNumber, maxAttempts, 
                                    "Server error: " + response.getMessage());
                            }
                        },
                        throwable -> {
                            handleSignalEncryptedMessageSendFailure(audioFilePath, durationMs, attemptNumber, maxAttempts, 
                                "Network error: " + throwable.getMessage());
                        }
                    )
            );
            
        } catch (Exception e) {
            ErrorLogger.getInstance(this).logError("ERROR", "Exception in sendSignalEncryptedAudioMessage", e.getMessage());
            handleSignalEncryptedMessageSendFailure(audioFilePath, durationMs, attemptNumber, maxAttempts, 
                "Exception: " + e.getMessage());
        }
    }
    
    private void handleSignalEncryptedMessageSendFailure(String audioFilePath, int durationMs, int attemptNumber, int maxAttempts, String errorMessage) {
        if (attemptNumber < maxAttempts) {
            // Calculate retry delay with exponential backoff
            int baseDelay = 1000; // 1 second
            int retryDelay = (int) Math.pow(2, attemptNumber - 1) * baseDelay;
            
            ErrorLogger.getInstance(this).logError("INFO", "Retrying Signal encrypted message send", 
                "Attempt " + (attemptNumber + 1) + "/" + maxAttempts + " in " + (retryDelay / 1000) + " seconds. Reason: " + errorMessage);
            
            Handler retryHandler = new Handler(Looper.getMainLooper());
            retryHandler.postDelayed(() -> {
                sendSignalEncryptedAudioMessageWithRetry(audioFilePath, durationMs, attemptNumber + 1, maxAttempts);
            }, retryDelay);
        } else {
            ErrorLogger.getInstance(this).logError("ERROR", "Signal encrypted message send failed permanently", 
                "All " + maxAttempts + " attempts failed. Final reason: " + errorMessage);
            
            runOnUiThread(() -> {
                Toast.makeText(MainActivity.this, "Failed to send Signal encrypted message after " + maxAttempts + " attempts", Toast.LENGTH_LONG).show();
            });
            
            // Clean up file
            File audioFile = new File(audioFilePath);
            if (audioFile.exists()) {
                audioFile.delete();
            }
        }
    }
    
    private byte[] intToBytes(int value) {
        return new byte[] {
            (byte)(value >>> 24),
            (byte)(value >>> 16),
            (byte)(value >>> 8),
            (byte)value
        };
    }
    
    private void sendAudioMessageWithRetry(String audioFilePath, int durationMs, int attemptNumber, int maxAttempts) {
        try {
            SharedPreferences prefs = getSharedPreferences("TelneLor", Context.MODE_PRIVATE);
            boolean ephemeralMessagesEnabled = prefs.getBoolean("whisper_ephemeral_messages_enabled", false);
            if (!ephemeralMessagesEnabled) {
                ErrorLogger.getInstance(this).logError("INFO", "Attempting to send audio message", 
                "File: " + audioFilePath + ", Duration: " + durationMs + "ms, Recipient: " + currentRecipientName + ", Attempt: " + attemptNumber + "/" + maxAttempts);
            }
            
            File audioFile = new File(audioFilePath);
            if (!audioFile.exists()) {
                if (!ephemeralMessagesEnabled) {
                    ErrorLogger.getInstance(this).logError("ERROR", "Audio file not found", "Path: " + audioFilePath);
                }
                return;
            }
            if (!ephemeralMessagesEnabled) {
                ErrorLogger.getInstance(this).logError("INFO", "Audio file found", "Size: " + audioFile.length() + " bytes, Name: " + audioFile.getName());
            }

            // Create request body parts
            RequestBody recipientTypePart = RequestBody.create(MediaType.parse("text/plain"), currentRecipientType);
            // For groups, send the actual group ID (not negative) to the API
            int apiRecipientId = currentRecipientId;
            if ("group".equals(currentRecipientType)) {
                apiRecipientId = Math.abs(currentRecipientId);
            }
            RequestBody recipientIdPart = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(apiRecipientId));
            RequestBody durationPart = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(durationMs / 1000)); // Convert ms to seconds
            
            // Create file part
            RequestBody audioFileBody = RequestBody.create(MediaType.parse("audio/*"), audioFile);
            MultipartBody.Part audioPart = MultipartBody.Part.createFormData("audio_file", audioFile.getName(), audioFileBody);
            
            // Update UI for retry attempts
            if (attemptNumber > 1) {
                runOnUiThread(() -> {
                    String retryMessage = "Retrying... (" + attemptNumber + "/" + maxAttempts + ")";
                    Toast.makeText(MainActivity.this, retryMessage, Toast.LENGTH_SHORT).show();
                });
            }
            
            // Send via API
            compositeDisposable.add(
                ApiClient.getInstance(this).getApiService()
                    .sendMessage(recipientTypePart, recipientIdPart, durationPart, audioPart)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        response -> {
                            if (response.isSuccess()) {
                                // Generate call ID for correlation
                                String callId = "call_" + recordingStartTime;
                                
                                if (!ephemeralMessagesEnabled) {
                                    // Enhanced PTT functionality logging for debugging
                                    Log.i("MainActivity", "=== MESSAGE LIFECYCLE === MESSAGE_SENT_SUCCESS: " + callId);
                                    Log.i("MainActivity", "\ud83d\udce4 SENT: Message sent successfully to " + currentRecipientName);
                                    ErrorLogger.getInstance(this).logError("INFO", "MESSAGE_SENT_SUCCESS", 
                                        "Call ID: " + callId + ", Response: " + response.getMessage() + 
                                        ", Attempt: " + attemptNumber + "/" + maxAttempts + 
                                        ", File size: " + audioFile.length() + " bytes, Duration: " + durationMs + "ms, " +
                                        "Recipient: " + currentRecipientName + " (" + currentRecipientType + ":" + currentRecipientId + ")");
                                    
                                    // Additional lifecycle logging
                                    ErrorLogger.getInstance(this).logInfo("PTT_LIFECYCLE: MESSAGE_SENT_SUCCESS", 
                                        "Call ID: " + callId + " | Recipient: " + currentRecipientName + " | Attempt: " + attemptNumber + "/" + maxAttempts);

                                }
                                
                                if (!ephemeralMessagesEnabled) {
                                    ErrorLogger.getInstance(this).logError("INFO", "CALL_COMPLETED_SUCCESSFULLY", 
                                        "Call ID: " + callId + ", End-to-end call completed successfully");
                                }
                                
                                // Play walkie-talkie success sound
                                if (pttSoundEffects != null) {
                                    pttSoundEffects.playSuccess();
                                }
                                
                                // Show success with retry info
                                if (attemptNumber > 1) {
                                    runOnUiThread(() -> {
                                        String successMessage = "Message sent after " + attemptNumber + " attempts";
                                        Toast.makeText(MainActivity.this, successMessage, Toast.LENGTH_SHORT).show();
                                    });
                                } else {
                                    runOnUiThread(() -> {
                                        Toast.makeText(MainActivity.this, "Message sent to " + currentRecipientName, Toast.LENGTH_SHORT).show();
                                    });
                                }
                                
                                // Clean up temporary file
                                if (audioFile.delete()) {
                                    if (!ephemeralMessagesEnabled) {
                                        ErrorLogger.getInstance(this).logError("INFO", "AUDIO_FILE_CLEANUP", 
                                            "Call ID: " + callId + ", Audio file deleted successfully: " + audioFilePath);
                                    }
                                } else {
                                    if (!ephemeralMessagesEnabled) {
                                        ErrorLogger.getInstance(this).logError("WARN", "AUDIO_FILE_CLEANUP_FAILED", 
                                            "Call ID: " + callId + ", Failed to delete audio file: " + audioFilePath);
                                    }
                                }
                            } else {
                                if (!ephemeralMessagesEnabled) {
                                    ErrorLogger.getInstance(this).logError("ERROR", "Message send failed", 
                                        "Response: " + response.getMessage() + ", Status: " + response.getStatus() + 
                                        " (Attempt " + attemptNumber + "/" + maxAttempts + ")");
                                }
                                
                                // Hand over to failure handling
                                handleMessageSendFailure(audioFilePath, durationMs, attemptNumber, maxAttempts, 
                                    "Server error: " + response.getMessage());
                            }
                        },
                        throwable -> {
                            if (!ephemeralMessagesEnabled) {
                                ErrorLogger.getInstance(this).logError("ERROR", "Network error sending message", 
                                    "Error: " + throwable.getMessage() + ", Class: " + throwable.getClass().getSimpleName() + 
                                    " (Attempt " + attemptNumber + "/" + maxAttempts + ")");
                            }
                            
                            // Log to server for better debugging
                            if (!ephemeralMessagesEnabled) {
                                try {
                                    JSONObject logData = new JSONObject()
                                        .put("action", "audio_send_network_error")
                                        .put("attempt", attemptNumber)
                                        .put("error_message", throwable.getMessage())
                                        .put("error_type", throwable.getClass().getName())
                                        .put("file_path", audioFilePath)
                                        .put("file_size", new File(audioFilePath).length())  // Log file size for debugging
                                        .put("duration_ms", durationMs);
                                    
                                    sendLogToServer("ERROR", "Network error during audio send", logData);
                                } catch (JSONException e) {
                                    Log.e("MainActivity", "JSON error in logging", e);
                                }
                            }
                            
                            handleMessageSendFailure(audioFilePath, durationMs, attemptNumber, maxAttempts, 
                                "Network error: " + throwable.getMessage());
                        }
                    )
            );
            
        } catch (Exception e) {
            ErrorLogger.getInstance(this).logError("ERROR", "Exception in sendAudioMessage", e.getMessage());
            handleMessageSendFailure(audioFilePath, durationMs, attemptNumber, maxAttempts, 
                "Exception: " + e.getMessage());
        }
    }
    
    private void sendEncryptedAudioMessageWithRetry(String audioFilePath, int durationMs, int attemptNumber, int maxAttempts, boolean isEncrypted) {
        try {
            ErrorLogger.getInstance(this).logError("INFO", "Attempting to send encrypted audio message", 
                "File: " + audioFilePath + ", Duration: " + durationMs + "ms, Recipient: " + currentRecipientName + ", Attempt: " + attemptNumber + "/" + maxAttempts);
            
            File audioFile = new File(audioFilePath);
            if (!audioFile.exists()) {
                ErrorLogger.getInstance(this).logError("ERROR", "Encrypted audio file not found", "Path: " + audioFilePath);
                return;
            }
            
            // Create request body parts
            RequestBody recipientTypePart = RequestBody.create(MediaType.parse("text/plain"), currentRecipientType);
            // For groups, send the actual group ID (not negative) to the API
            int apiRecipientId = currentRecipientId;
            if ("group".equals(currentRecipientType)) {
                apiRecipientId = Math.abs(currentRecipientId);
            }
            RequestBody recipientIdPart = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(apiRecipientId));
            RequestBody durationPart = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(durationMs / 1000));
            RequestBody isEncryptedPart = RequestBody.create(MediaType.parse("text/plain"), "true");
            
            // Create file part
            RequestBody audioFileBody = RequestBody.create(MediaType.parse("application/octet-stream"), audioFile);
            MultipartBody.Part audioPart = MultipartBody.Part.createFormData("audio_file", audioFile.getName(), audioFileBody);
            
            compositeDisposable.add(
                ApiClient.getInstance(this).getApiService()
                    .sendMessage(recipientTypePart, recipientIdPart, durationPart, audioPart)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        response -> {
                            if (response.isSuccess()) {
                                ErrorLogger.getInstance(this).logError("INFO", "ENCRYPTED_MESSAGE_SENT_SUCCESS", 
                                    "Response: " + response.getMessage() + ", Recipient: " + currentRecipientName);
                                
                                // Success - Encrypted message sent
                                runOnUiThread(() -> {
                                    Toast.makeText(MainActivity.this, "Encrypted message sent to " + currentRecipientName, Toast.LENGTH_SHORT).show();
                                });
                                
                                // Clean up encrypted file
                                audioFile.delete();
                            } else {
                                handleEncryptedMessageSendFailure(audioFilePath, durationMs, attemptNumber, maxAttempts, 
                                    "Server error: " + response.getMessage());
                            }
                        },
                        throwable -> {
                            handleEncryptedMessageSendFailure(audioFilePath, durationMs, attemptNumber, maxAttempts, 
                                "Network error: " + throwable.getMessage());
                        }
                    )
            );
            
        } catch (Exception e) {
            ErrorLogger.getInstance(this).logError("ERROR", "Exception in sendEncryptedAudioMessage", e.getMessage());
            handleEncryptedMessageSendFailure(audioFilePath, durationMs, attemptNumber, maxAttempts, 
                "Exception: " + e.getMessage());
        }
    }
    

}
