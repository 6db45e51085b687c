package standin.backend;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in backend (see StandInBackend): events.php, a group's calendar.
 *
 * <ul>
 *   <li>GET ?group_id=[&amp;upcoming=true] (members): GroupEvent JSON ordered by event_date;
 *       upcoming keeps the events from today on.</li>
 *   <li>POST {group_id, title, description, location, event_date, is_all_day, start_time,
 *       end_time, event_type, priority} → data the event; title and event_date are required.</li>
 *   <li>PUT ?event_id= {any of those fields, google_event_id} → data the event;
 *       DELETE ?event_id=.</li>
 * </ul>
 * Events are written by the group's owner and moderators; event_date is kept as the app sends it
 * ("yyyy-MM-dd'T'HH:mm:ss'Z'" in the device's time).
 */
public final class EventRoutes {
    /** Rows {group_id, title, description, location, event_date, start_time, end_time, is_all_day, event_type, priority, google_event_id, created_by, created_at}. */
    public static final String EVENTS_TABLE = "group_events";

    private static final List<String> FIELDS = Arrays.asList("title", "description", "location", "event_date",
            "start_time", "end_time", "start_date_time", "end_date_time", "is_all_day", "event_type", "priority",
            "google_event_id");

    private EventRoutes() {
    }

    static void register(StandInBackend b) {
        b.route("GET", "/api/events.php", (r, s) -> {
            Store.Group g = GroupPageRoutes.memberGroup(r, s, AccountRoutes.intParam(r, "group_id"));
            String today = Store.now().substring(0, 10);
            List<Map<String, Object>> data = new ArrayList<>();
            for (Map<String, Object> row : s.table(EVENTS_TABLE).where("group_id", g.id)) {
                if (!r.boolParam("upcoming", false) || String.valueOf(row.get("event_date")).compareTo(today) >= 0) {
                    data.add(new LinkedHashMap<>(row));
                }
            }
            data.sort((x, y) -> String.valueOf(x.get("event_date")).compareTo(String.valueOf(y.get("event_date"))));
            return Response.ok(data);
        });
        b.route("POST", "/api/events.php", (r, s) -> {
            Store.Group g = GroupPageRoutes.managedGroup(r, s, AccountRoutes.intParam(r, "group_id"), "create events");
            GroupPageRoutes.required(r, "title", "Title");
            if (r.param("start_date_time") == null) {
                GroupPageRoutes.required(r, "event_date", "Event date");
            }
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("group_id", g.id);
            row.put("is_all_day", false);
            row.put("event_type", "general");
            row.put("priority", 2);
            write(r, row);
            if (row.get("event_date") == null) {
                // an event sent by its start date-time ("yyyy-MM-dd HH:mm:ss") is dated by it
                row.put("event_date", String.valueOf(row.get("start_date_time")).replace(' ', 'T') + "Z");
            }
            row.put("created_by", r.user().id);
            row.put("created_at", Store.now());
            s.table(EVENTS_TABLE).insert(row);
            return Response.ok("Event created", row);
        });
        b.route("PUT", "/api/events.php", (r, s) -> {
            Map<String, Object> row = event(r, s, "edit events");
            if (r.param("title") != null) {
                GroupPageRoutes.required(r, "title", "Title");
            }
            write(r, row);
            return Response.ok("Event updated", row);
        });
        b.route("DELETE", "/api/events.php", (r, s) -> {
            s.table(EVENTS_TABLE).remove((Integer) event(r, s, "delete events").get("id"));
            return Response.ok("Event deleted", null);
        });
    }

    private static Map<String, Object> event(Request r, Store s, String what) {
        Map<String, Object> row = GroupPageRoutes.row(s, EVENTS_TABLE, r, "event_id", "Event");
        GroupPageRoutes.managedGroup(r, s, (Integer) row.get("group_id"), what);
        return row;
    }

    /** Copies the event fields the body holds; an all-day event keeps no times. */
    private static void write(Request r, Map<String, Object> row) {
        for (Map.Entry<String, JsonElement> e : r.json().entrySet()) {
            if (FIELDS.contains(e.getKey())) {
                row.put(e.getKey(), GroupPageRoutes.value(e.getValue()));
            }
        }
        if (Boolean.TRUE.equals(row.get("is_all_day"))) {
            row.remove("start_time");
            row.remove("end_time");
        }
    }
}
