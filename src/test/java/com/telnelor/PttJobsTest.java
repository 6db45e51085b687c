package com.telnelor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telnelor.activities.MainActivity;
import com.telnelor.services.NotificationPollingService;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import standin.backend.MessageRoutes;
import standin.devices.StandInMicrophone;

/**
 * Shared steps of the push-to-talk tests: a device whose audio singletons start fresh, the main
 * screen of a signed-in user, the PTT button held for a while, and messages other users send.
 */
public abstract class PttJobsTest extends StandInTest {
    protected MainActivity main;
    protected org.robolectric.android.controller.ActivityController<MainActivity> controller;

    @Before
    public void freshDevice() {
        // Frames come only as the clock runs: else an animation (the pulsing avatar of an incoming
        // message) runs the clock on whenever the looper idles, until it ends
        ShadowChoreographer.setPaused(true);
    }

    /** Signed in with the microphone allowed, on the main screen. */
    protected MainActivity openMain(String user) {
        signIn(user);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        advance(100);
        return main;
    }

    /** Taps a row of a list on screen, once the list shows it. */
    protected void tapRow(int listId, String text) throws InterruptedException {
        RecyclerView list = main.findViewById(listId);
        await(text + " in the list", () -> row(list, text) != null);
        row(list, text).performClick();
        advance(0);
    }

    protected void press() {
        touch(MotionEvent.ACTION_DOWN);
        advance(300); // the arming sound, after which recording starts
    }

    protected void release() {
        touch(MotionEvent.ACTION_UP);
    }

    /** Whether the PTT button says a recording runs. */
    protected boolean recording() {
        return ((TextView) main.findViewById(R.id.buttonPTT)).getText().toString().startsWith("RELEASE");
    }

    /** Holds the PTT button for this long (wall clock, as the recorder measures) and releases it. */
    protected void talk(long ms) throws InterruptedException {
        press();
        Thread.sleep(ms);
        release();
    }

    private void touch(int action) {
        main.findViewById(R.id.buttonPTT).dispatchTouchEvent(
                MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, 10, 0));
    }

    /** Waits while the device's clock runs on a frame at a time. */
    protected void await(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            advance(16);
            Thread.sleep(10);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("Timed out waiting for " + what);
        }
    }

    /** Runs the device's clock forward (playback, timers, polls). */
    protected void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected List<Map<String, Object>> messages() {
        return store().table(MessageRoutes.MESSAGES_TABLE).all();
    }

    /** Another user's app sends a recording of this length, as POST messages/send. */
    protected int sendAs(String user, String type, int recipientId, int ms) throws Exception {
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("recipient_type", type)
                .addFormDataPart("recipient_id", String.valueOf(recipientId))
                .addFormDataPart("duration", String.valueOf(ms / 1000))
                .addFormDataPart("audio_file", "ptt.m4a",
                        RequestBody.create(StandInMicrophone.recording(ms, "M4A "), MediaType.parse("audio/*")))
                .build();
        Request request = new Request.Builder().url("https://ptt-server.example/api/messages/send")
                .header("Authorization", "Bearer " + store().newSession(store().userByLogin(user)))
                .post(body).build();
        try (okhttp3.Response r = new OkHttpClient().newCall(request).execute()) {
            if (!r.isSuccessful()) {
                throw new AssertionError(r.body().string());
            }
        }
        return (Integer) messages().get(messages().size() - 1).get("id");
    }

    /** The notifications service, started as MainActivity starts it; it polls at once. */
    protected void startPolling() {
        Robolectric.buildService(NotificationPollingService.class).create().startCommand(0, 1);
    }
}
