package standin.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in backend (see StandInBackend): incident reports (IncidentReportFragment).
 *
 * <ul>
 *   <li>GET /api/incidents/templates?category=: the report templates {id, name, category, fields
 *       [{name, label, type text/number/textarea/select, required, options}]}, seeded on first use
 *       ({@link #templates}).</li>
 *   <li>POST /api/incidents/create {template_id, title, description, severity low/medium/high/
 *       critical, location, incident_data {field: value}}: checks the template, the title, the
 *       severity and the template's required fields, and files the incident as "open" for the
 *       caller. Data {incident_id, status}.</li>
 *   <li>GET /api/incidents/list?status=&amp;severity=&amp;limit=: the caller's incidents, newest first,
 *       {id, title, description, severity, status, location, template_id, template_name,
 *       incident_data, created_at}.</li>
 *   <li>GET /api/incidents/stats: counts over the caller's incidents {total, open, critical,
 *       high}.</li>
 * </ul>
 */
public final class IncidentRoutes {
    public static final String TEMPLATES_TABLE = "incident_templates";
    /** Rows {user_id, template_id, template_name, title, description, severity, location, incident_data, status, created_at}. */
    public static final String INCIDENTS_TABLE = "incidents";
    private static final List<String> SEVERITIES = Arrays.asList("low", "medium", "high", "critical");

    private IncidentRoutes() {
    }

    static void register(StandInBackend b) {
        b.route("GET", "/api/incidents/templates", (r, s) -> {
            r.user();
            String category = r.param("category");
            List<Map<String, Object>> data = new ArrayList<>();
            for (Map<String, Object> t : templates(s)) {
                if (category == null || category.isEmpty() || category.equals(t.get("category"))) {
                    data.add(t);
                }
            }
            return Response.ok(data);
        });
        b.route("POST", "/api/incidents/create", IncidentRoutes::create);
        b.route("GET", "/api/incidents/list", IncidentRoutes::list);
        b.route("GET", "/api/incidents/stats", (r, s) -> {
            List<Map<String, Object>> mine = s.table(INCIDENTS_TABLE).where("user_id", r.user().id);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("total", mine.size());
            data.put("open", count(mine, "status", "open"));
            data.put("critical", count(mine, "severity", "critical"));
            data.put("high", count(mine, "severity", "high"));
            return Response.ok(data);
        });
    }

    /** The templates, seeded with the stand-in's own set on first use. */
    public static List<Map<String, Object>> templates(Store s) {
        Store.Table t = s.table(TEMPLATES_TABLE);
        synchronized (t) {
            if (t.rows.isEmpty()) {
                t.insert(template("Vehicle accident", "safety",
                        field("vehicle_id", "Vehicle number", "text", true, null),
                        field("injuries", "Injuries", "select", true, Arrays.asList("None", "Minor", "Serious")),
                        field("witnesses", "Witness statements", "textarea", false, null)));
                t.insert(template("Equipment failure", "maintenance",
                        field("equipment", "Equipment", "text", true, null),
                        field("downtime_minutes", "Downtime (minutes)", "number", false, null)));
                t.insert(template("Security breach", "security",
                        field("area", "Area affected", "text", true, null),
                        field("police_notified", "Police notified", "select", false, Arrays.asList("No", "Yes"))));
            }
            return t.all();
        }
    }

    private static Map<String, Object> template(String name, String category, Map<?, ?>... fields) {
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("name", name);
        t.put("category", category);
        t.put("fields", Arrays.asList(fields));
        return t;
    }

    private static Map<String, Object> field(String name, String label, String type, boolean required, List<String> options) {
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("name", name);
        f.put("label", label);
        f.put("type", type);
        f.put("required", required);
        if (options != null) {
            f.put("options", options);
        }
        return f;
    }

    @SuppressWarnings("unchecked")
    private static Response create(Request r, Store s) {
        Store.User me = r.user();
        templates(s);
        Map<String, Object> template = s.table(TEMPLATES_TABLE).get(AccountRoutes.intParam(r, "template_id"));
        if (template == null) {
            return Response.fail(404, "Incident template not found");
        }
        String title = r.param("title");
        if (title == null || title.trim().isEmpty()) {
            return Response.fail(400, "Title is required");
        }
        String severity = r.param("severity");
        if (!SEVERITIES.contains(severity)) {
            return Response.fail(400, "severity must be one of " + SEVERITIES);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        JsonElement sent = r.json().get("incident_data");
        if (sent != null && sent.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : ((JsonObject) sent).entrySet()) {
                data.put(e.getKey(), e.getValue().isJsonNull() ? null : e.getValue().getAsString());
            }
        }
        for (Map<String, Object> f : (List<Map<String, Object>>) template.get("fields")) {
            Object value = data.get(f.get("name"));
            if (Boolean.TRUE.equals(f.get("required")) && (value == null || value.toString().trim().isEmpty())) {
                return Response.fail(400, f.get("label") + " is required");
            }
        }
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("user_id", me.id);
        row.put("template_id", template.get("id"));
        row.put("template_name", template.get("name"));
        row.put("title", title.trim());
        row.put("description", r.param("description"));
        row.put("severity", severity);
        row.put("location", r.param("location"));
        row.put("incident_data", data);
        row.put("status", "open");
        row.put("created_at", Store.now());
        s.table(INCIDENTS_TABLE).insert(row);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("incident_id", row.get("id"));
        answer.put("status", "open");
        return Response.ok("Incident reported", answer);
    }

    private static Response list(Request r, Store s) {
        Store.User me = r.user();
        String status = r.param("status");
        String severity = r.param("severity");
        int limit = Math.max(1, r.intParam("limit", 50));
        List<Map<String, Object>> mine = s.table(INCIDENTS_TABLE).where("user_id", me.id);
        List<Map<String, Object>> data = new ArrayList<>();
        for (int i = mine.size() - 1; i >= 0 && data.size() < limit; i--) {
            Map<String, Object> row = mine.get(i);
            if ((status == null || status.equals(row.get("status"))) && (severity == null || severity.equals(row.get("severity")))) {
                Map<String, Object> o = new LinkedHashMap<>(row);
                o.remove("user_id");
                data.add(o);
            }
        }
        return Response.ok(data);
    }

    private static int count(List<Map<String, Object>> rows, String key, String value) {
        int n = 0;
        for (Map<String, Object> row : rows) {
            if (value.equals(row.get(key))) {
                n++;
            }
        }
        return n;
    }
}
