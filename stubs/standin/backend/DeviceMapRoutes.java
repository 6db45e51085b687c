package standin.backend;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in backend (see StandInBackend): the admin's device map (MapActivity).
 *
 * <ul>
 *   <li>GET /api/device/map (admins only): {"devices": [...]}, one entry per device DeviceRoutes
 *       keeps, with device_id, device_name, device_type, user_id, username, latitude, longitude
 *       and accuracy of its last location (null when it sent none), last_ping,
 *       minutes_since_ping and map_color: "green" for a ping at most 5 minutes old, "yellow" up to
 *       an hour, "red" older, "gray" (and no minutes) when it never pinged.</li>
 * </ul>
 */
public final class DeviceMapRoutes {
    private DeviceMapRoutes() {
    }

    static void register(StandInBackend b) {
        b.route("GET", "/api/device/map", (r, s) -> {
            if (!r.user().isAdmin) {
                throw new Response.Failure(403, "Admin access required");
            }
            List<Map<String, Object>> devices = new ArrayList<>();
            for (Map<String, Object> row : s.table(DeviceRoutes.DEVICES_TABLE).all()) {
                devices.add(entry(row, s));
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("devices", devices);
            return Response.ok(data);
        });
    }

    private static Map<String, Object> entry(Map<String, Object> row, Store s) throws ParseException {
        Map<String, Object> o = new LinkedHashMap<>();
        for (String key : new String[] {"device_id", "device_name", "device_type", "user_id", "latitude",
                "longitude", "accuracy", "last_ping"}) {
            o.put(key, row.get(key));
        }
        Store.User owner = s.users.get(row.get("user_id"));
        o.put("username", owner == null ? null : owner.username);
        Long minutes = minutesSince((String) row.get("last_ping"));
        if (minutes == null) {
            o.put("map_color", "gray");
        } else {
            o.put("minutes_since_ping", minutes);
            o.put("map_color", minutes <= 5 ? "green" : minutes <= 60 ? "yellow" : "red");
        }
        return o;
    }

    /** Whole minutes since a Store.now() time, or null when there is none. */
    private static Long minutesSince(String time) throws ParseException {
        if (time == null) {
            return null;
        }
        long at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime();
        return Math.max(0, (System.currentTimeMillis() - at) / 60000);
    }
}
