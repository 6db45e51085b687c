package standin.backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in backend (see StandInBackend): the caller's ten memory slots (recorded clips
 * kept on the server), as models.MemorySlot reads them (camelCase: slotNumber, recordingUrl,
 * duration in ms, title, description, recordedAt, hasRecording, userId).
 *
 * <ul>
 *   <li>GET /api/memory_slots.php: the caller's recorded slots; with ?slot_number= that one slot
 *       (404 when empty).</li>
 *   <li>POST /api/memory_slots.php (multipart slot_number 1-10, title, description, duration, file
 *       part audio): keeps the clip, replacing the slot's earlier one; answers the slot with its
 *       recordingUrl.</li>
 *   <li>PUT /api/memory_slots.php (MemorySlot JSON): a recorded slot's new title and
 *       description.</li>
 *   <li>DELETE /api/memory_slots.php?slot_number= (or ?clear_all=true): empties the slot (or all).</li>
 * </ul>
 */
public final class MemorySlotRoutes {
    /** Rows {user_id, slot_number, title, description, duration, recording_url, recorded_at}. */
    public static final String SLOTS_TABLE = "memory_slots";

    private MemorySlotRoutes() {
    }

    static void register(StandInBackend b) {
        b.route("GET", "/api/memory_slots.php", (r, s) -> {
            Store.User me = r.user();
            if (r.param("slot_number") != null) {
                return Response.ok(slotJson(slot(r, s, me, true)));
            }
            List<Map<String, Object>> slots = new ArrayList<>();
            for (Map<String, Object> row : s.table(SLOTS_TABLE).where("user_id", me.id)) {
                slots.add(slotJson(row));
            }
            return Response.ok(slots);
        });
        b.route("POST", "/api/memory_slots.php", (r, s) -> {
            Store.User me = r.user();
            Request.Part audio = r.part("audio");
            if (audio == null || audio.data.length == 0) {
                return Response.fail(400, "No audio file (multipart part \"audio\")");
            }
            Map<String, Object> row = slot(r, s, me, false);
            row.put("title", r.param("title"));
            row.put("description", r.param("description"));
            row.put("duration", Long.parseLong(r.param("duration") == null ? "0" : r.param("duration")));
            row.put("recording_url", s.saveUpload(r.host, audio).url);
            row.put("recorded_at", Store.now());
            return Response.ok("Memory slot saved", slotJson(row));
        });
        b.route("PUT", "/api/memory_slots.php", (r, s) -> {
            Store.User me = r.user();
            Map<String, Object> row = slot(r, s, me, true);
            row.put("title", r.param("title"));
            row.put("description", r.param("description"));
            return Response.ok("Memory slot updated", slotJson(row));
        });
        b.route("DELETE", "/api/memory_slots.php", (r, s) -> {
            Store.User me = r.user();
            if (r.boolParam("clear_all", false)) {
                for (Map<String, Object> row : s.table(SLOTS_TABLE).where("user_id", me.id)) {
                    s.table(SLOTS_TABLE).remove((Integer) row.get("id"));
                }
                return Response.ok("Memory slots cleared", null);
            }
            s.table(SLOTS_TABLE).remove((Integer) slot(r, s, me, true).get("id"));
            return Response.ok("Memory slot deleted", null);
        });
    }

    /** The caller's row for slot_number (slotNumber in JSON), made when absent unless it must exist. */
    private static Map<String, Object> slot(Request r, Store s, Store.User me, boolean mustExist) {
        int number = AccountRoutes.intParam(r, "slot_number", "slotNumber");
        if (number < 1 || number > 10) {
            throw new Response.Failure(400, "slot_number must be 1 to 10");
        }
        for (Map<String, Object> row : s.table(SLOTS_TABLE).where("user_id", me.id)) {
            if (Integer.valueOf(number).equals(row.get("slot_number"))) {
                return row;
            }
        }
        if (mustExist) {
            throw new Response.Failure(404, "Memory slot " + number + " is empty");
        }
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("user_id", me.id);
        row.put("slot_number", number);
        return s.table(SLOTS_TABLE).insert(row);
    }

    private static Map<String, Object> slotJson(Map<String, Object> row) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("slotNumber", row.get("slot_number"));
        o.put("recordingUrl", row.get("recording_url"));
        o.put("duration", row.get("duration"));
        o.put("title", row.get("title"));
        o.put("description", row.get("description"));
        o.put("recordedAt", row.get("recorded_at"));
        o.put("hasRecording", true);
        o.put("userId", row.get("user_id"));
        return o;
    }
}
