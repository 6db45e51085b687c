package standin.backend;

import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Part of the stand-in backend (see StandInBackend): compliance recording (ComplianceFragment).
 * Every push-to-talk message (MessageRoutes) whose audio is still there is archived under each
 * policy that records automatically: the recording keeps its own copy of the audio and its
 * SHA-256 checksum, and is kept for the policy's retention days. Messages are archived when the
 * compliance endpoints are next used. A user sees the recordings of messages they sent or
 * received; admins see all.
 *
 * <ul>
 *   <li>GET /api/compliance/policies?type=: the policies {id, name, compliance_type,
 *       retention_days, auto_record, description}, seeded on first use ({@link #policies}).</li>
 *   <li>GET /api/compliance/recordings?policy_id=&amp;limit=: visible recordings, newest first,
 *       {id, message_id, policy_id, policy_name, compliance_type, sender_id, recorded_at,
 *       retention_until, status}; status "active" (the message's audio is still there),
 *       "archived" (only the compliance copy is left) or "expired" (past retention).</li>
 *   <li>GET /api/compliance/stats?policy_id=: {total_recordings, active_recordings,
 *       archived_recordings, expired_recordings, policies_in_use} over the visible
 *       recordings.</li>
 *   <li>POST /api/compliance/access {recording_id, reason}: logs who opened a recording and why
 *       ({@link #ACCESS_LOG_TABLE}); data {access_id}.</li>
 *   <li>POST /api/compliance/verify {recording_id}: recomputes the checksum of the archived audio;
 *       data {valid, checksum, verified_at}.</li>
 *   <li>POST /api/compliance/export {start_date, end_date} (yyyy-MM-dd): the visible recordings
 *       made in that range, each export logged in {@link #EXPORTS_TABLE}.</li>
 * </ul>
 */
public final class ComplianceRoutes {
    public static final String POLICIES_TABLE = "compliance_policies";
    /** Rows {message_id, policy_id, sender_id, participants, recorded_at, recorded_day, retention_until, audio, checksum}. */
    public static final String RECORDINGS_TABLE = "compliance_recordings";
    /** Rows {recording_id, user_id, reason, accessed_at}. */
    public static final String ACCESS_LOG_TABLE = "compliance_access_log";
    /** Rows {user_id, start_date, end_date, count, created_at}. */
    public static final String EXPORTS_TABLE = "compliance_exports";

    private ComplianceRoutes() {
    }

    static void register(StandInBackend b) {
        b.route("GET", "/api/compliance/policies", (r, s) -> {
            r.user();
            String type = r.param("type");
            List<Map<String, Object>> data = new ArrayList<>();
            for (Map<String, Object> p : policies(s)) {
                if (type == null || type.isEmpty() || type.equals(p.get("compliance_type"))) {
                    data.add(p);
                }
            }
            return Response.ok(data);
        });
        b.route("GET", "/api/compliance/recordings", (r, s) -> {
            int limit = Math.max(1, r.intParam("limit", 50));
            List<Map<String, Object>> data = new ArrayList<>();
            for (Map<String, Object> rec : visible(r, s)) {
                if (data.size() < limit) {
                    data.add(json(s, rec));
                }
            }
            return Response.ok(data);
        });
        b.route("GET", "/api/compliance/stats", ComplianceRoutes::stats);
        b.route("POST", "/api/compliance/access", (r, s) -> {
            Map<String, Object> rec = recording(r, s);
            String reason = r.param("reason");
            if (reason == null || reason.trim().isEmpty()) {
                return Response.fail(400, "A reason for the access is required");
            }
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("recording_id", rec.get("id"));
            row.put("user_id", r.user().id);
            row.put("reason", reason.trim());
            row.put("accessed_at", Store.now());
            s.table(ACCESS_LOG_TABLE).insert(row);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("access_id", row.get("id"));
            return Response.ok("Access logged", data);
        });
        b.route("POST", "/api/compliance/verify", (r, s) -> {
            Map<String, Object> rec = recording(r, s);
            String checksum = sha256((byte[]) rec.get("audio"));
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("valid", checksum.equals(rec.get("checksum")));
            data.put("checksum", checksum);
            data.put("verified_at", Store.now());
            return Response.ok(data);
        });
        b.route("POST", "/api/compliance/export", ComplianceRoutes::export);
    }

    /** The policies, seeded with the stand-in's own set on first use. */
    public static List<Map<String, Object>> policies(Store s) {
        Store.Table t = s.table(POLICIES_TABLE);
        synchronized (t) {
            if (t.rows.isEmpty()) {
                t.insert(policy("Voice message retention", "standard", 90, true, "Every voice message, kept 90 days"));
                t.insert(policy("Legal hold", "legal_hold", 2555, false, "Recordings placed on hold by an administrator"));
            }
            return t.all();
        }
    }

    private static Map<String, Object> policy(String name, String type, int days, boolean autoRecord, String description) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("name", name);
        p.put("compliance_type", type);
        p.put("retention_days", days);
        p.put("auto_record", autoRecord);
        p.put("description", description);
        return p;
    }

    /** Archives the messages not yet recorded under every automatically recording policy. */
    @SuppressWarnings("unchecked")
    private static void archiveNewMessages(Store s) {
        Store.Table recordings = s.table(RECORDINGS_TABLE);
        for (Map<String, Object> m : s.table(MessageRoutes.MESSAGES_TABLE).all()) {
            if (m.get("audio") == null || recordings.find("message_id", m.get("id")) != null) {
                continue;
            }
            List<Integer> participants = new ArrayList<>((List<Integer>) m.get("recipients"));
            participants.add((Integer) m.get("sender_id"));
            LocalDate day = LocalDate.parse(((String) m.get("created_at")).substring(0, 10));
            for (Map<String, Object> p : policies(s)) {
                if (!Boolean.TRUE.equals(p.get("auto_record"))) {
                    continue;
                }
                Map<String, Object> rec = new LinkedHashMap<>();
                rec.put("message_id", m.get("id"));
                rec.put("policy_id", p.get("id"));
                rec.put("sender_id", m.get("sender_id"));
                rec.put("participants", participants);
                rec.put("recorded_at", m.get("created_at"));
                rec.put("recorded_day", day.toString());
                rec.put("retention_until", day.plusDays((Integer) p.get("retention_days")).toString());
                byte[] audio = ((byte[]) m.get("audio")).clone();
                rec.put("audio", audio);
                rec.put("checksum", sha256(audio));
                recordings.insert(rec);
            }
        }
    }

    /** The caller's visible recordings, newest first, of the policy_id when one is sent. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> visible(Request r, Store s) {
        Store.User me = r.user();
        archiveNewMessages(s);
        String policyId = r.param("policy_id");
        List<Map<String, Object>> all = s.table(RECORDINGS_TABLE).all();
        List<Map<String, Object>> found = new ArrayList<>();
        for (int i = all.size() - 1; i >= 0; i--) {
            Map<String, Object> rec = all.get(i);
            if ((me.isAdmin || ((List<Integer>) rec.get("participants")).contains(me.id))
                    && (policyId == null || policyId.isEmpty() || rec.get("policy_id").equals(AccountRoutes.intParam(r, "policy_id")))) {
                found.add(rec);
            }
        }
        return found;
    }

    /** The visible recording named by recording_id, or a 404 failure. */
    private static Map<String, Object> recording(Request r, Store s) {
        int id = AccountRoutes.intParam(r, "recording_id");
        for (Map<String, Object> rec : visible(r, s)) {
            if (rec.get("id").equals(id)) {
                return rec;
            }
        }
        throw new Response.Failure(404, "Recording not found");
    }

    private static String status(Store s, Map<String, Object> rec) {
        if (LocalDate.now().isAfter(LocalDate.parse((String) rec.get("retention_until")))) {
            return "expired";
        }
        Map<String, Object> m = s.table(MessageRoutes.MESSAGES_TABLE).get((Integer) rec.get("message_id"));
        boolean messageAudio = m != null && m.get("audio") != null
                && System.currentTimeMillis() <= (Long) m.get("created_ms") + MessageRoutes.AUDIO_LIFETIME_MS;
        return messageAudio ? "active" : "archived";
    }

    private static Map<String, Object> json(Store s, Map<String, Object> rec) {
        Map<String, Object> p = s.table(POLICIES_TABLE).get((Integer) rec.get("policy_id"));
        Map<String, Object> o = new LinkedHashMap<>();
        for (String key : new String[] {"id", "message_id", "policy_id", "sender_id", "recorded_at", "retention_until"}) {
            o.put(key, rec.get(key));
        }
        o.put("policy_name", p.get("name"));
        o.put("compliance_type", p.get("compliance_type"));
        o.put("status", status(s, rec));
        return o;
    }

    private static Response stats(Request r, Store s) {
        List<Map<String, Object>> recs = visible(r, s);
        Map<String, Integer> byStatus = new LinkedHashMap<>();
        Set<Object> policiesInUse = new HashSet<>();
        for (Map<String, Object> rec : recs) {
            byStatus.merge(status(s, rec), 1, Integer::sum);
            policiesInUse.add(rec.get("policy_id"));
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("total_recordings", recs.size());
        data.put("active_recordings", byStatus.getOrDefault("active", 0));
        data.put("archived_recordings", byStatus.getOrDefault("archived", 0));
        data.put("expired_recordings", byStatus.getOrDefault("expired", 0));
        data.put("policies_in_use", policiesInUse.size());
        return Response.ok(data);
    }

    private static Response export(Request r, Store s) {
        LocalDate start;
        LocalDate end;
        try {
            start = LocalDate.parse(String.valueOf(r.param("start_date")));
            end = LocalDate.parse(String.valueOf(r.param("end_date")));
        } catch (DateTimeParseException e) {
            return Response.fail(400, "start_date and end_date must be yyyy-MM-dd");
        }
        if (start.isAfter(end)) {
            return Response.fail(400, "start_date is after end_date");
        }
        List<Map<String, Object>> data = new ArrayList<>();
        for (Map<String, Object> rec : visible(r, s)) {
            LocalDate day = LocalDate.parse((String) rec.get("recorded_day"));
            if (!day.isBefore(start) && !day.isAfter(end)) {
                data.add(json(s, rec));
            }
        }
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("user_id", r.user().id);
        row.put("start_date", start.toString());
        row.put("end_date", end.toString());
        row.put("count", data.size());
        row.put("created_at", Store.now());
        s.table(EXPORTS_TABLE).insert(row);
        return Response.ok("Report exported", data);
    }

    private static String sha256(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
