package com.telnelor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;

import com.telnelor.activities.DashboardActivity;
import com.telnelor.activities.DebuggingActivity;
import com.telnelor.activities.MainActivity;
import com.telnelor.activities.SecuritySettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import standin.backend.DeviceRoutes;
import standin.backend.LogRoutes;

/** What the app reports about itself: crashes and errors, debug and security events, the device's whereabouts. */
public class LoggingJobsTest extends BackgroundJobsTest {

    private Map<String, Object> row(String table, String key, Object value) {
        waitUntil(table + " " + value, () -> store().table(table).find(key, value) != null);
        return store().table(table).find(key, value);
    }

    /** With debug mode switched on, a crash on any thread reaches POST logs from both loggers. */
    @Test
    public void crashesReachTheServerLog() throws Exception {
        signIn("alice");
        Robolectric.buildActivity(DebuggingActivity.class).setup().get()
                .<android.widget.CompoundButton>findViewById(R.id.switchDebugMode).performClick();
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("boom");
        }, "worker");
        worker.start();
        worker.join();
        Map<String, Object> crash = row(LogRoutes.LOGS_TABLE, "message", "Application crashed");
        assertEquals("FATAL", crash.get("log_type"));
        assertEquals("1", crash.get("user_id"));
        assertEquals(true, String.valueOf(crash.get("stack_trace")).contains("boom"));
        assertEquals("FATAL", row(LogRoutes.LOGS_TABLE, "message", "FATAL: Thread: worker, Exception: boom").get("type"));
    }

    /** The dashboard counts each error of the server's log once, however often it refreshes. */
    @Test
    public void dashboardCountsEachServerErrorOnce() {
        signIn("alice");
        for (int i = 1; i <= 3; i++) {
            Map<String, Object> error = new java.util.LinkedHashMap<>();
            error.put("log_type", "ERROR");
            error.put("message", "Upload failed " + i);
            error.put("timestamp", "2026-01-05 10:00:0" + i);
            store().table(LogRoutes.LOGS_TABLE).insert(error);
        }
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        android.view.View root = dashboard.getWindow().getDecorView();
        waitUntil("errors counted", () -> text(root, R.id.stats_errors).equals("3"));
        for (int i = 0; i < 3; i++) {
            dashboard.findViewById(R.id.refreshButton).performClick();
            settle();
        }
        assertEquals("3", text(root, R.id.stats_errors));
    }

    /** Each key the main screen gets goes to the debug log. */
    @Test
    public void keyEventsReachTheDebugLog() {
        signIn("alice");
        MainActivity main = openMain();
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        Map<String, Object> key = row(LogRoutes.DEBUG_LOGS_TABLE, "event_type", "HARDWARE_KEY_EVENT");
        assertEquals("logs.example", key.get("host"));
        assertEquals("1", key.get("user_id"));
        assertEquals(29.0, ((Map<?, ?>) key.get("event_data")).get("key_code"));
    }

    /** The security screen's events reach the security log under the signed-in user. */
    @Test
    public void securityEventsReachTheSecurityLog() {
        signIn("alice");
        Robolectric.buildActivity(SecuritySettingsActivity.class).setup();
        Map<String, Object> event = row(LogRoutes.SECURITY_LOGS_TABLE, "feature", "RSA_SWITCH");
        assertEquals("LISTENER_SET", event.get("status"));
        assertEquals("1", event.get("user_id"));
    }

    /** The main screen logs the device in and pings every 30 s with its last location fix. */
    @Test
    public void deviceLoginAndPingsCarryTheLocation() {
        signIn("alice");
        app().grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager gps = shadowOf(context.getSystemService(LocationManager.class));
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(52.37, 4.89));
        openMain();
        assertEquals("android", row(DeviceRoutes.DEVICES_TABLE, "user_id", 1).get("device_type"));
        assertEquals(52.37, row(DeviceRoutes.PINGS_TABLE, "location_source", "gps").get("latitude"));

        gps.simulateLocation(fix(51.92, 4.48));
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        waitUntil("the next ping", () -> store().table(DeviceRoutes.PINGS_TABLE).find("latitude", 51.92) != null);
        List<Map<String, Object>> pings = store().table(DeviceRoutes.PINGS_TABLE).where("device_id",
                store().table(DeviceRoutes.DEVICES_TABLE).find("user_id", 1).get("device_id"));
        assertEquals(4.48, pings.get(pings.size() - 1).get("longitude"));
    }

    private static Location fix(double latitude, double longitude) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        return l;
    }
}
