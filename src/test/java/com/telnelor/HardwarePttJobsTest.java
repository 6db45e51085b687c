package com.telnelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.telnelor.services.HardwarePTTService;
import com.telnelor.services.LockScreenPTTService;
import com.telnelor.services.PTTAccessibilityService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import standin.devices.StandInSpeaker;

/**
 * Hardware and lock-screen PTT: each service started as the app starts it (MainActivity's
 * start-up with what the Settings switches store, or the system binding the accessibility service),
 * keys handed over as the system hands them, each press ending in MainActivity's record/send path.
 */
public class HardwarePttJobsTest extends PttJobsTest {

    @Test
    public void volumeKeyHeldReachesTheMediaSessionAndSends() throws Exception {
        prefs().edit().putBoolean("hardware_button_enabled", true).commit();
        HardwarePTTService service = start(HardwarePTTService.class);
        tapRow(R.id.recyclerViewContacts, "Bob");
        holdVolumeDown(service);
        sent(1);
        assertEquals(store().userByLogin("bob").id, messages().get(0).get("recipient_id"));
        assertEquals("normal", startPtt().getStringExtra("ptt_mode"));
    }

    /** A volume-key press sends without moving the music volume the user had set. */
    @Test
    public void volumeKeyPressLeavesTheMusicVolumeAsItWas() throws Exception {
        prefs().edit().putBoolean("hardware_button_enabled", true).commit();
        HardwarePTTService service = start(HardwarePTTService.class);
        tapRow(R.id.recyclerViewContacts, "Bob");
        AudioManager audio = context.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        holdVolumeDown(service);
        sent(1);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void volumeKeyGuardsAndTheScreenOffCallBack() throws Exception {
        prefs().edit().putBoolean("hardware_button_enabled", true).commit();
        HardwarePTTService service = start(HardwarePTTService.class);
        tapRow(R.id.recyclerViewContacts, "Bob");

        prefs().edit().putInt("current_group_id", 1).putString("group_features_1", "{\"voice\":false}").commit();
        holdVolumeDown(service);
        prefs().edit().remove("current_group_id").putBoolean("hardware_button_enabled", false).commit();
        holdVolumeDown(service);
        advance(1000);
        assertNull(startPtt());
        assertEquals(0, messages().size());
        prefs().edit().putBoolean("hardware_button_enabled", true).commit();

        Integer carol = store().userByLogin("carol").id;
        prefs().edit().putString("last_received_sender_type", "user").putInt("last_received_sender_id", carol)
                .putString("last_received_sender_name", "Carol").commit();
        broadcast(Intent.ACTION_SCREEN_OFF);
        holdVolumeDown(service);
        sent(1);
        assertEquals(carol, messages().get(0).get("recipient_id"));
        assertTrue(startPtt().getBooleanExtra("screen_off", false));
        assertEquals("auto_last_call", startPtt().getStringExtra("ptt_mode"));
    }

    @Test
    public void lockScreenOverlayButtonAndVolumeKeysSendWhileTheScreenIsLocked() throws Exception {
        prefs().edit().putBoolean("lock_screen_ptt_enabled", true).putBoolean("hardware_button_enabled", true).commit();
        ShadowSettings.setCanDrawOverlays(true);
        start(LockScreenPTTService.class);
        tapRow(R.id.recyclerViewContacts, "Bob");
        broadcast("VOLUME_DOWN_KEY_PRESSED");
        assertFalse(recording());
        broadcast("VOLUME_DOWN_KEY_RELEASED");
        assertNull(overlay());

        broadcast(Intent.ACTION_SCREEN_OFF);
        View button = overlay().findViewById(R.id.lockScreenPTTButton);
        button.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0));
        await("the overlay to start recording", this::recording);
        Thread.sleep(700);
        button.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        sent(1);
        broadcast("VOLUME_DOWN_KEY_PRESSED");
        await("the volume key to start recording", this::recording);
        Thread.sleep(700);
        broadcast("VOLUME_DOWN_KEY_RELEASED");
        sent(2);
        assertEquals(store().userByLogin("bob").id, messages().get(1).get("recipient_id"));

        broadcast(Intent.ACTION_SCREEN_ON);
        assertNotNull(overlay());
        broadcast(Intent.ACTION_USER_PRESENT);
        assertNull(overlay());
        advance(1000);
        assertEquals(2, messages().size());
    }

    @Test
    public void lockScreenOverlayNeedsItsSettingAndTheOverlayPermission() throws Exception {
        prefs().edit().putBoolean("lock_screen_ptt_enabled", true).commit();
        ShadowSettings.setCanDrawOverlays(false);
        openMain("alice");
        assertNull(started(LockScreenPTTService.class));
        // Restarted by the system (START_STICKY) without the permission, then with the setting off
        ServiceController<LockScreenPTTService> restarted = Robolectric.buildService(LockScreenPTTService.class).create();
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertNull(overlay());
        restarted.destroy();
        prefs().edit().putBoolean("lock_screen_ptt_enabled", false).commit();
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildService(LockScreenPTTService.class).create();
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertNull(overlay());
    }

    @Test
    public void mediaButtonTalksToTheLastSenderWhenTheButtonActionSaysSo() throws Exception {
        prefs().edit().putBoolean("hardware_button_enabled", true).putBoolean("normal_volume_mode", true)
                .putString("selected_button", "Custom (KEYCODE_HEADSETHOOK)")
                .putInt("custom_key_code", KeyEvent.KEYCODE_HEADSETHOOK).commit();
        openMain("alice");
        mediaButton(KeyEvent.ACTION_DOWN);
        mediaButton(KeyEvent.ACTION_UP);
        assertFalse(ShadowToast.showedToast("Please select a contact or group first"));
        prefs().edit().putBoolean("normal_volume_mode", false).commit();
        mediaButton(KeyEvent.ACTION_DOWN);
        assertEquals("Please select a contact or group first", ShadowToast.getTextOfLatestToast());
        mediaButton(KeyEvent.ACTION_UP);

        Integer carol = store().userByLogin("carol").id;
        prefs().edit().putString("button_action", "Last Received").putString("last_received_sender_type", "user")
                .putInt("last_received_sender_id", carol).putString("last_received_sender_name", "Carol").commit();
        mediaButton(KeyEvent.ACTION_DOWN);
        await("the media button to start recording", this::recording);
        assertEquals("Carol", ((TextView) main.findViewById(R.id.textCurrentSelection)).getText().toString());
        Thread.sleep(700);
        mediaButton(KeyEvent.ACTION_UP);
        sent(1);
        assertEquals(carol, messages().get(0).get("recipient_id"));
    }

    @Test
    public void accessibilityServiceTurnsTheSelectedKeyIntoPtt() throws Exception {
        prefs().edit().putBoolean("hardware_button_enabled", true).putString("selected_button", "Volume Down").commit();
        openMain("alice");
        tapRow(R.id.recyclerViewContacts, "Bob");
        bindAccessibilityService();
        assertFalse(accessibilityKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(accessibilityKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(accessibilityKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        await("the key to start recording", this::recording);
        Thread.sleep(700);
        assertTrue(accessibilityKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        sent(1);
        assertEquals(store().userByLogin("bob").id, messages().get(0).get("recipient_id"));

        prefs().edit().putBoolean("hardware_button_enabled", false).commit();
        assertFalse(accessibilityKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        advance(1000);
        assertFalse(recording());
    }

    /** Alice's main screen, and the service it started, created and started as the system does. */
    private <S extends Service> S start(Class<S> service) {
        openMain("alice");
        Intent intent = started(service);
        assertNotNull(service.getSimpleName() + " started by MainActivity", intent);
        return Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
    }

    private Intent started(Class<?> service) {
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (i.getComponent().getClassName().equals(service.getName())) {
                return i;
            }
        }
        return null;
    }

    /**
     * The volume key held as the media service hands it to the session playing remotely (its DOWN
     * repeating as ADJUST_LOWER, its UP as ADJUST_SAME) until MainActivity has recorded for 700 ms,
     * or for 1.5 s if it records nothing; the device's clock keeps pace with the wall clock.
     */
    private void holdVolumeDown(HardwarePTTService service) throws Exception {
        long start = System.currentTimeMillis();
        long recordingSince = 0;
        for (long clock = start; recordingSince == 0 ? clock - start < 1500 : clock - recordingSince < 700; ) {
            adjustVolume(service, -1);
            Thread.sleep(50);
            long now = System.currentTimeMillis();
            advance(now - clock);
            clock = now;
            recordingSince = recordingSince == 0 && recording() ? now : recordingSince;
        }
        adjustVolume(service, 0);
        frame();
    }

    private void adjustVolume(HardwarePTTService service, int direction) throws Exception {
        Object session = field(service, HardwarePTTService.class, "mediaSession");
        Object callback = field(session, session.getClass(), "mCbStub");
        callback.getClass().getMethod("onAdjustVolume", String.class, int.class, int.class, int.class)
                .invoke(callback, "android", 1000, 1000, direction);
    }

    private static Object field(Object owner, Class<?> declaring, String name) throws Exception {
        Field f = declaring.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** The last START_PTT broadcast sent, if any. */
    private Intent startPtt() {
        Intent last = null;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            last = "com.telnelor.START_PTT".equals(i.getAction()) ? i : last;
        }
        return last;
    }

    /** The lock-screen overlay, while it is on screen. */
    private View overlay() {
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(WindowManager.class))).getViews();
        for (View v : views) {
            if (v.findViewById(R.id.lockScreenPTTButton) != null) {
                return v;
            }
        }
        return null;
    }

    private void broadcast(String action) {
        context.sendBroadcast(new Intent(action));
        frame();
    }

    private void mediaButton(int action) {
        context.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(context.getPackageName())
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_HEADSETHOOK)), null);
        frame();
    }

    private Object accessibilityClient;
    private final List<Boolean> keysConsumed = new ArrayList<>();

    /** Binds the service as the system does once the user enables it: onBind, then init with its connection. */
    private void bindAccessibilityService() throws Exception {
        PTTAccessibilityService service = Robolectric.buildService(PTTAccessibilityService.class).create().get();
        IBinder binder = service.onBind(new Intent(AccessibilityService.SERVICE_INTERFACE));
        Class<?> client = Class.forName("android.accessibilityservice.IAccessibilityServiceClient");
        Class<?> connection = Class.forName("android.accessibilityservice.IAccessibilityServiceConnection");
        accessibilityClient = Class.forName(client.getName() + "$Stub").getMethod("asInterface", IBinder.class)
                .invoke(null, binder);
        Object system = Proxy.newProxyInstance(connection.getClassLoader(), new Class<?>[] {connection}, (p, m, a) -> {
            if (m.getName().equals("setOnKeyEventResult")) {
                keysConsumed.add((Boolean) a[0]);
            }
            return m.getReturnType() == boolean.class ? (Object) false : m.getReturnType() == int.class ? (Object) 0 : null;
        });
        client.getMethod("init", connection, int.class, IBinder.class).invoke(accessibilityClient, system, 1, new Binder());
        frame();
    }

    /** A key the system filters through the service; whether the service consumed it. */
    private boolean accessibilityKey(int action, int code) throws Exception {
        Method onKeyEvent = accessibilityClient.getClass().getMethod("onKeyEvent", KeyEvent.class, int.class);
        onKeyEvent.invoke(accessibilityClient, new KeyEvent(action, code), keysConsumed.size());
        frame();
        return keysConsumed.get(keysConsumed.size() - 1);
    }

    /** Runs a frame: until then a pending layout holds back the looper's other work. */
    private void frame() {
        advance(20);
    }

    /** Waits for the n-th message on the server and its success sound. */
    private void sent(int n) throws InterruptedException {
        await(n + " messages sent", () -> messages().size() == n
                && StandInSpeaker.played().stream().filter("raw/ptt_success"::equals).count() == n);
    }
}
