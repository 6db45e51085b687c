package com.telnelor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telnelor.services.NotificationPollingService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import standin.backend.MessageRoutes;

/** Helpers of the background-service tests: other users' devices, started services, notifications. */
public abstract class BackgroundJobsTest extends UserPathTest {
    private static final OkHttpClient HTTP = new OkHttpClient();

    /** A request another user's device sends the server; returns the answer's body. */
    protected String asUser(String username, String method, String path, RequestBody body) {
        Request request = new Request.Builder().url("https://ptt-server.example/api/" + path)
                .header("Authorization", "Bearer " + store().newSession(store().userByLogin(username)))
                .method(method, body).build();
        try (Response response = HTTP.newCall(request).execute()) {
            return response.body().string();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    protected String postJson(String username, String path, String json) {
        return asUser(username, "POST", path, RequestBody.create(json, MediaType.get("application/json")));
    }

    /** A voice message the user records and sends the other user from their own phone. */
    protected void voiceMessage(String from, int toUserId) {
        asUser(from, "POST", "messages/send", new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("recipient_type", "user").addFormDataPart("recipient_id", String.valueOf(toUserId))
                .addFormDataPart("duration", "2")
                .addFormDataPart("audio_file", "ptt.3gp", RequestBody.create(new byte[] {1, 2, 3}, MediaType.get("audio/3gpp")))
                .build());
    }

    /** The server's notification rows for this user, oldest first. */
    protected List<Map<String, Object>> serverNotifications(int userId) {
        return store().table(MessageRoutes.NOTIFICATIONS_TABLE).where("user_id", userId);
    }

    /** The polling service as MainActivity starts it, on a phone with an ANDROID_ID. */
    protected ServiceController<NotificationPollingService> startPolling() {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        return Robolectric.buildService(NotificationPollingService.class,
                new Intent(context, NotificationPollingService.class)).create().startCommand(0, 1);
    }

    /** Collects the local broadcasts of this action. */
    protected List<Intent> listen(String action) {
        List<Intent> heard = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter(action));
        return heard;
    }

    protected Notification posted(int id) {
        return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(id);
    }

    /** The posted notification with this title, or null. */
    protected Notification postedTitled(String title) {
        for (Notification n : shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return n;
            }
        }
        return null;
    }

    protected org.robolectric.shadows.ShadowApplication app() {
        return shadowOf((android.app.Application) context);
    }

    /** The service started last (null when none), consumed. */
    protected Intent nextService() {
        return app().getNextStartedService();
    }

    /** A tap on a notification's button: its broadcast reaches the receiver. */
    protected void send(PendingIntent pending) {
        try {
            pending.send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The intent a tap on this pending intent delivers. */
    protected static Intent tapped(PendingIntent pending) {
        return shadowOf(pending).getSavedIntent();
    }
}
