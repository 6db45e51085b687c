package standin.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in backend (see StandInBackend): the logs the app sends at start-up and on
 * errors. Every entry is kept as a row of a table, so tests can read them back; no token is needed
 * to send one (the app logs before signing in), but a valid token is recorded as auth_user_id.
 *
 * <ul>
 *   <li>POST /api/logs (ptt-server.example via ApiService.logToServer/sendLog and LogUploader,
 *       server.example and ptt-server.example raw from MainActivity, AudioRecorder,
 *       AudioPlayer): one JSON object per entry ({type|log_type, message, ...}), a batch
 *       {device_id, app_version, timestamp, logs:[{level, tag, message, timestamp}]} or a JSON
 *       string; rows of {@link #LOGS_TABLE}, each with log_type taken from log_type, type or
 *       level.</li>
 *   <li>POST /api/debug_log (talk.radio-server.example from PTTApplication, logs.example from
 *       DebugLogger) → {@link #DEBUG_LOGS_TABLE}; POST /api/security_log.php (SecurityLogger) →
 *       {@link #SECURITY_LOGS_TABLE}; POST /api/message-lifecycle.php (AudioRecorder) →
 *       {@link #LIFECYCLE_TABLE}.</li>
 *   <li>GET /api/system/logs?limit=20 (DashboardActivity): data [{id, log_type, message,
 *       timestamp, source, user_id}] of the newest rows of {@link #LOGS_TABLE}.</li>
 * </ul>
 */
public final class LogRoutes {
    public static final String LOGS_TABLE = "logs";
    public static final String DEBUG_LOGS_TABLE = "debug_logs";
    public static final String SECURITY_LOGS_TABLE = "security_logs";
    public static final String LIFECYCLE_TABLE = "message_lifecycle";

    private LogRoutes() {
    }

    static void register(StandInBackend b) {
        b.route("POST", "/api/logs", LogRoutes::log);
        b.route("POST", "/api/debug_log", (r, s) -> keep(r, s, DEBUG_LOGS_TABLE));
        b.route("POST", "/api/security_log.php", (r, s) -> keep(r, s, SECURITY_LOGS_TABLE));
        b.route("POST", "/api/message-lifecycle.php", (r, s) -> keep(r, s, LIFECYCLE_TABLE));
        b.route("GET", "/api/system/logs", LogRoutes::systemLogs);
    }

    private static Response log(Request r, Store s) {
        String text = new String(r.body, StandardCharsets.UTF_8).trim();
        Store.Table t = s.table(LOGS_TABLE);
        if (text.startsWith("\"")) {
            // ApiService.sendLog: a String body, which the Gson converter sends as a JSON string.
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("message", JsonParser.parseString(text).getAsString());
            row.put("log_type", "INFO");
            return Response.ok("Log saved", idOf(t.insert(stamp(r, s, row))));
        }
        JsonObject body = r.json();
        if (body.has("logs") && body.get("logs").isJsonArray()) {
            int count = 0;
            for (JsonElement e : body.getAsJsonArray("logs")) {
                if (!e.isJsonObject()) {
                    continue;
                }
                Map<String, Object> row = toMap(e.getAsJsonObject());
                for (String key : new String[] {"device_id", "app_version"}) {
                    if (body.has(key) && !row.containsKey(key)) {
                        row.put(key, toMap(body).get(key));
                    }
                }
                t.insert(stamp(r, s, withLogType(row)));
                count++;
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("count", count);
            return Response.ok("Logs saved", data);
        }
        Map<String, Object> row = form(r, body);
        if (row.isEmpty()) {
            return Response.fail(400, "Empty log entry");
        }
        return Response.ok("Log saved", idOf(t.insert(stamp(r, s, withLogType(row)))));
    }

    private static Response keep(Request r, Store s, String table) {
        Map<String, Object> row = form(r, r.json());
        if (row.isEmpty()) {
            return Response.fail(400, "Empty log entry");
        }
        return Response.ok("Logged", idOf(s.table(table).insert(stamp(r, s, row))));
    }

    private static Response systemLogs(Request r, Store s) {
        r.user();
        int limit = Math.max(1, Math.min(200, r.intParam("limit", 20)));
        List<Map<String, Object>> rows = s.table(LOGS_TABLE).all();
        List<Map<String, Object>> data = new ArrayList<>();
        for (int i = rows.size() - 1; i >= 0 && data.size() < limit; i--) {
            Map<String, Object> row = rows.get(i);
            if (row.get("message") == null) {
                continue;
            }
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("id", row.get("id"));
            o.put("log_type", row.get("log_type"));
            o.put("message", String.valueOf(row.get("message")));
            o.put("timestamp", row.get("timestamp") != null ? String.valueOf(row.get("timestamp")) : row.get("received_at"));
            o.put("source", row.get("source"));
            o.put("user_id", row.get("user_id"));
            data.add(o);
        }
        return Response.ok(data);
    }

    /** The entry's fields: the JSON object body, or else the form fields. */
    private static Map<String, Object> form(Request r, JsonObject body) {
        if (body.size() > 0) {
            return toMap(body);
        }
        return new LinkedHashMap<>(r.form());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> toMap(JsonObject o) {
        return new LinkedHashMap<>(Response.GSON.fromJson(o, Map.class));
    }

    /** log_type as sent, else the entry's type or level. */
    private static Map<String, Object> withLogType(Map<String, Object> row) {
        if (row.get("log_type") == null) {
            Object type = row.get("type") != null ? row.get("type") : row.get("level");
            row.put("log_type", type == null ? "INFO" : String.valueOf(type));
        }
        return row;
    }

    private static Map<String, Object> stamp(Request r, Store s, Map<String, Object> row) {
        row.put("host", r.host);
        row.put("received_at", Store.now());
        Store.User u = s.userForToken(r.token());
        if (u != null) {
            row.put("auth_user_id", u.id);
        }
        return row;
    }

    private static Map<String, Object> idOf(Map<String, Object> row) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("id", row.get("id"));
        return data;
    }
}
