package standin.backend;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Part of the stand-in backend (see StandInBackend): the devices the app signs in from
 * (DeviceTracker).
 *
 * <ul>
 *   <li>POST /api/device/login {user_id, device_id, device_name, device_type, app_version,
 *       os_version}: the device, tied to the signed-in user (the token decides, not user_id).</li>
 *   <li>POST /api/device/ping (the same fields plus latitude, longitude, accuracy,
 *       location_source): the device's last ping and location; each ping is also kept in
 *       {@link #PINGS_TABLE}.</li>
 * </ul>
 * Device rows ({@link #DEVICES_TABLE}, one per device_id) also record notification registration
 * and polls (MessageRoutes).
 */
public final class DeviceRoutes {
    public static final String DEVICES_TABLE = "devices";
    /** Rows {device_id, user_id, latitude, longitude, accuracy, location_source, created_at}. */
    public static final String PINGS_TABLE = "device_pings";

    private DeviceRoutes() {
    }

    static void register(StandInBackend b) {
        b.route("POST", "/api/device/login", (r, s) -> {
            Map<String, Object> device = update(r, s);
            device.put("last_login", Store.now());
            return Response.ok("Device logged in", null);
        });
        b.route("POST", "/api/device/ping", DeviceRoutes::ping);
    }

    /** The row of this device, created on first sight, now belonging to user. */
    static Map<String, Object> device(Store s, String deviceId, Store.User user) {
        Store.Table t = s.table(DEVICES_TABLE);
        Map<String, Object> row = t.find("device_id", deviceId);
        if (row == null) {
            row = new LinkedHashMap<>();
            row.put("device_id", deviceId);
            t.insert(row);
        }
        row.put("user_id", user.id);
        row.put("updated_ms", System.currentTimeMillis());
        return row;
    }

    /** The device the user was last seen on, or null. */
    static Map<String, Object> latestDevice(Store s, int userId) {
        Map<String, Object> latest = null;
        for (Map<String, Object> row : s.table(DEVICES_TABLE).where("user_id", userId)) {
            if (latest == null || (Long) row.get("updated_ms") >= (Long) latest.get("updated_ms")) {
                latest = row;
            }
        }
        return latest;
    }

    private static Map<String, Object> update(Request r, Store s) {
        Store.User me = r.user();
        String deviceId = r.param("device_id");
        if (deviceId == null || deviceId.isEmpty()) {
            throw new Response.Failure(400, "device_id is required");
        }
        Map<String, Object> device = device(s, deviceId, me);
        for (String key : new String[] {"device_name", "device_type", "app_version", "os_version"}) {
            String v = r.param(key);
            if (v != null) {
                device.put(key, v);
            }
        }
        return device;
    }

    private static Response ping(Request r, Store s) {
        Map<String, Object> device = update(r, s);
        device.put("last_ping", Store.now());
        Map<String, Object> ping = new LinkedHashMap<>();
        ping.put("device_id", device.get("device_id"));
        ping.put("user_id", device.get("user_id"));
        Double latitude = number(r.param("latitude"));
        Double longitude = number(r.param("longitude"));
        String source = r.param("location_source");
        if (latitude != null && longitude != null) {
            device.put("latitude", latitude);
            device.put("longitude", longitude);
            device.put("accuracy", number(r.param("accuracy")));
            device.put("location_at", Store.now());
            ping.put("latitude", latitude);
            ping.put("longitude", longitude);
            ping.put("accuracy", number(r.param("accuracy")));
        }
        device.put("location_source", source);
        ping.put("location_source", source);
        ping.put("created_at", Store.now());
        s.table(PINGS_TABLE).insert(ping);
        return Response.ok("Ping received", null);
    }

    private static Double number(String v) {
        if (v == null || v.isEmpty()) {
            return null;
        }
        try {
            return Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
