package standin.backend;

import com.google.gson.JsonElement;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Part of the stand-in backend (see StandInBackend): the group calendar's events.php as far as
 * FullCalendarActivity's Google sync uses it (listing a group's events, saving imported events,
 * recording each event's google_event_id), for members of the group.
 *
 * <ul>
 *   <li>GET /api/events.php ?group_id: the group's events (com.telnelor.models.GroupEvent JSON).</li>
 *   <li>POST /api/events.php {group_id, title, ... GroupEvent fields}: a new event; without an
 *       event_date it gets the day and time of its start_date_time.</li>
 *   <li>PUT /api/events.php ?event_id {fields}: changes the fields sent, e.g. google_event_id.</li>
 * </ul>
 */
public final class EventSyncRoutes {
    public static final String EVENTS_TABLE = "events";
    private static final String[] FIELDS = {"title", "description", "location", "event_date", "start_time",
        "end_time", "start_date_time", "end_date_time", "event_type", "priority", "is_all_day", "google_event_id"};

    private EventSyncRoutes() {
    }

    static void register(StandInBackend b) {
        b.route("GET", "/api/events.php", (r, s) ->
                Response.ok(s.table(EVENTS_TABLE).where("group_id", memberOf(r, s, r.intParam("group_id", 0)))));
        b.route("POST", "/api/events.php", (r, s) -> {
            Map<String, Object> event = new LinkedHashMap<>();
            event.put("group_id", memberOf(r, s, r.intParam("group_id", 0)));
            copyFields(r, event);
            if (event.get("title") == null || event.get("title").toString().trim().isEmpty()) {
                throw new Response.Failure(400, "Title is required");
            }
            if (event.get("event_date") == null && event.get("start_date_time") != null) {
                event.put("event_date", event.get("start_date_time").toString().replace(' ', 'T') + "Z");
            }
            event.put("created_by", r.user().id);
            event.put("created_at", Store.now());
            return Response.ok("Event created", s.table(EVENTS_TABLE).insert(event));
        });
        b.route("PUT", "/api/events.php", (r, s) -> {
            Map<String, Object> event = s.table(EVENTS_TABLE).get(r.intParam("event_id", 0));
            if (event == null) {
                throw new Response.Failure(404, "Event not found");
            }
            memberOf(r, s, (Integer) event.get("group_id"));
            copyFields(r, event);
            return Response.ok("Event updated", event);
        });
    }

    /** The group's id, when the caller is one of its members; 403 otherwise. */
    private static int memberOf(Request r, Store s, int groupId) {
        if (!s.group(groupId).members.containsKey(r.user().id)) {
            throw new Response.Failure(403, "Not a member of this group");
        }
        return groupId;
    }

    private static void copyFields(Request r, Map<String, Object> event) {
        for (String key : FIELDS) {
            JsonElement value = r.json().get(key);
            if (value != null) {
                event.put(key, Response.GSON.fromJson(value, Object.class));
            }
        }
    }
}
