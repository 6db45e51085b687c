/*
 * Runs as a foreground service that keeps a low-priority notification showing and relays hardware
 * PTT callbacks to one static listener. onCreate creates the notification channel, which must
 * exist before onStartCommand posts the foreground notification, and hands this service to
 * HardwareButtonReceiver as its listener. Each pressed, released or fast-click callback goes to
 * whichever PTTServiceListener was last passed to setPTTServiceListener, and is dropped while none
 * is set. The static helpers read and write hardware-button settings in a SharedPreferences the
 * caller supplies.
 */
package com.telnelor.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.telnelor.R;
import com.telnelor.activities.MainActivity;

public class PTTService extends Service implements HardwareButtonReceiver.HardwareButtonListener {
    private static final String TAG = "PTTService";
    private static final String CHANNEL_ID = "PTTServiceChannel";
    private static final int NOTIFICATION_ID = 1;
    
    /**
     * Because the field is static, it outlives any one service instance and can be set before the
     * service starts. A later call replaces the earlier listener, and passing null unregisters it.
     */
    private static PTTServiceListener serviceListener;
    
    public interface PTTServiceListener {
        void onHardwarePTTPressed();
        void onHardwarePTTReleased();
        void onFastClick(int clickCount);
    }
    
    public static void setPTTServiceListener(PTTServiceListener listener) {
        serviceListener = listener;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
        HardwareButtonReceiver.setHardwareButtonListener(this);
        Log.d(TAG, "PTT Service created");
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "PTT Service started");
        
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(
            this, 0, notificationIntent, 
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("PTT Radio")
            .setContentText("Hardware PTT button active")
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentIntent(pendingIntent)
            .build();
        
        // On API 34 and later the service starts with the microphone foreground type, while older
        // releases use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFICATION_ID, notification, 
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again, possibly with a null intent, which this method never reads.
        return START_STICKY;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service can only be started.
        return null;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "PTT Service destroyed");
    }
    
    @Override
    public void onPTTPressed() {
        Log.d(TAG, "Hardware PTT pressed in service");
        if (serviceListener != null) {
            serviceListener.onHardwarePTTPressed();
        }
    }
    
    @Override
    public void onPTTReleased() {
        Log.d(TAG, "Hardware PTT released in service");
        if (serviceListener != null) {
            serviceListener.onHardwarePTTReleased();
        }
    }
    
    @Override
    public void onFastClick(int clickCount) {
        Log.d(TAG, "Hardware fast click in service: " + clickCount);
        if (serviceListener != null) {
            serviceListener.onFastClick(clickCount);
        }
    }
    
    private void createNotificationChannel() {
        // Notification channels exist only from API 26, so older releases skip this step and the
        // builder's CHANNEL_ID goes unused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                CHANNEL_ID,
                "PTT Service Channel",
                NotificationManager.IMPORTANCE_LOW
            );
            serviceChannel.setDescription("Channel for PTT Service");
            
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(serviceChannel);
            }
        }
    }
    
    public static boolean isHardwareButtonEnabled(SharedPreferences prefs) {
        return prefs.getBoolean("hardware_button_enabled", false);
    }
    
    public static void enableHardwareButton(SharedPreferences prefs, boolean enabled) {
        // apply writes asynchronously, so a read straight after sees the new value in memory even
        // if the disk write is still pending.
        prefs.edit().putBoolean("hardware_button_enabled", enabled).apply();
    }
    
    public static void setMappedButton(SharedPreferences prefs, String button) {
        // Stores the button name under the "mapped_button" key with an asynchronous apply.
        prefs.edit().putString("mapped_button", button).apply();
    }
}
