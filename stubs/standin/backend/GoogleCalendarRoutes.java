package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Part of the stand-in backend (see StandInBackend): the Google Calendar API v3 at
 * www.googleapis.com, the calls FullCalendarActivity makes through the real Google API client.
 * Every call needs "Authorization: Bearer" and a token (the stand-in GoogleAccountCredential's);
 * each token has its own primary calendar. Answers and errors are Google's JSON
 * ({"error": {"code", "message", "errors"}}).
 *
 * <ul>
 *   <li>GET /calendar/v3/users/me/calendarList: the caller's one (primary) calendar.</li>
 *   <li>GET /calendar/v3/calendars/primary/events ?timeMin ?timeMax ?orderBy=startTime
 *       ?maxResults: the events that end after timeMin and start before timeMax.</li>
 *   <li>POST /calendar/v3/calendars/primary/events: a new event (start and end needed), returned
 *       with its id.</li>
 *   <li>PUT /calendar/v3/calendars/primary/events/{eventId}: replaces the event.</li>
 *   <li>DELETE /calendar/v3/calendars/primary/events/{eventId}: 204.</li>
 * </ul>
 * Rows of {@link #EVENTS_TABLE}: {id, owner (the token), event (the event's JSON)}.
 */
public final class GoogleCalendarRoutes {
    public static final String EVENTS_TABLE = "google_calendar_events";
    private static final String EVENTS = "/calendar/v3/calendars/{calendarId}/events";

    private GoogleCalendarRoutes() {
    }

    static void register(StandInBackend b) {
        b.route("GET", "/calendar/v3/users/me/calendarList", (r, s) -> {
            owner(r);
            JsonObject primary = new JsonObject();
            primary.addProperty("kind", "calendar#calendarListEntry");
            primary.addProperty("id", "primary");
            primary.addProperty("summary", "Calendar");
            primary.addProperty("primary", true);
            primary.addProperty("accessRole", "owner");
            JsonArray items = new JsonArray();
            items.add(primary);
            JsonObject list = new JsonObject();
            list.addProperty("kind", "calendar#calendarList");
            list.add("items", items);
            return Response.json(200, list);
        });
        b.route("GET", EVENTS, GoogleCalendarRoutes::list);
        b.route("POST", EVENTS, (r, s) -> {
            String owner = owner(r);
            JsonObject event = validEvent(r);
            event.addProperty("id", UUID.randomUUID().toString().replace("-", ""));
            event.addProperty("status", "confirmed");
            event.addProperty("created", Instant.now().toString());
            event.addProperty("updated", Instant.now().toString());
            Map<String, Object> row = new java.util.LinkedHashMap<>();
            row.put("owner", owner);
            row.put("event", event);
            s.table(EVENTS_TABLE).insert(row);
            return Response.json(200, event);
        });
        b.route("PUT", EVENTS + "/{eventId}", (r, s) -> {
            Map<String, Object> row = row(r, s);
            JsonObject old = (JsonObject) row.get("event");
            JsonObject event = validEvent(r);
            for (String kept : new String[] {"id", "status", "created"}) {
                event.add(kept, old.get(kept));
            }
            event.addProperty("updated", Instant.now().toString());
            row.put("event", event);
            return Response.json(200, event);
        });
        b.route("DELETE", EVENTS + "/{eventId}", (r, s) -> {
            s.table(EVENTS_TABLE).remove((Integer) row(r, s).get("id"));
            return Response.empty(204);
        });
    }

    /** The caller's token, which names its calendar; without one, 401. */
    private static String owner(Request r) {
        String token = r.token();
        if (token == null) {
            throw error(401, "required", "Request is missing required authentication credential.");
        }
        return token;
    }

    /** The caller's events, on the one calendar there is: "primary". */
    private static List<Map<String, Object>> events(Request r, Store s) {
        String owner = owner(r);
        if (!"primary".equals(r.pathParams.get("calendarId"))) {
            throw error(404, "notFound", "Not Found");
        }
        return s.table(EVENTS_TABLE).where("owner", owner);
    }

    private static Map<String, Object> row(Request r, Store s) {
        for (Map<String, Object> row : events(r, s)) {
            if (((JsonObject) row.get("event")).get("id").getAsString().equals(r.pathParams.get("eventId"))) {
                return row;
            }
        }
        throw error(404, "notFound", "Not Found");
    }

    private static Response list(Request r, Store s) {
        Long min = r.param("timeMin") == null ? null : time(r.param("timeMin"));
        Long max = r.param("timeMax") == null ? null : time(r.param("timeMax"));
        List<JsonObject> found = new ArrayList<>();
        for (Map<String, Object> row : events(r, s)) {
            JsonObject e = (JsonObject) row.get("event");
            if ((min == null || time(e.getAsJsonObject("end")) > min)
                    && (max == null || time(e.getAsJsonObject("start")) < max)) {
                found.add(e);
            }
        }
        if ("startTime".equals(r.param("orderBy"))) {
            found.sort(Comparator.comparingLong(e -> time(e.getAsJsonObject("start"))));
        }
        JsonArray items = new JsonArray();
        found.stream().limit(r.intParam("maxResults", 250)).forEach(items::add);
        JsonObject o = new JsonObject();
        o.addProperty("kind", "calendar#events");
        o.addProperty("summary", "Calendar");
        o.add("items", items);
        return Response.json(200, o);
    }

    /** The request's event JSON, which must give a start and an end. */
    private static JsonObject validEvent(Request r) {
        JsonObject event = r.json().deepCopy();
        for (String key : new String[] {"start", "end"}) {
            JsonElement when = event.get(key);
            if (when == null || !when.isJsonObject() || (!when.getAsJsonObject().has("dateTime")
                    && !when.getAsJsonObject().has("date"))) {
                throw error(400, "required", "Missing " + key + " time.");
            }
        }
        return event;
    }

    /** The instant of an event's start or end: its dateTime, or its date at 00:00 UTC. */
    private static long time(JsonObject when) {
        return when.has("dateTime") ? time(when.get("dateTime").getAsString())
                : LocalDate.parse(when.get("date").getAsString()).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    }

    private static long time(String rfc3339) {
        return OffsetDateTime.parse(rfc3339).toInstant().toEpochMilli();
    }

    /** Google's error answer. */
    private static Response.Failure error(int code, String reason, String message) {
        JsonObject detail = new JsonObject();
        detail.addProperty("domain", "global");
        detail.addProperty("reason", reason);
        detail.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(detail);
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        error.add("errors", errors);
        JsonObject o = new JsonObject();
        o.add("error", error);
        return new Response.Failure(code, message, Response.json(code, o));
    }
}
