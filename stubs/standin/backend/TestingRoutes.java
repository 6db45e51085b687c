package standin.backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in backend (see StandInBackend): the beta testers' checklist progress
 * (TestingChecklistActivity, raw OkHttp to backend.example/api/testing). Answers are bare JSON
 * with a top-level success, as the activity reads them.
 *
 * <ul>
 *   <li>GET /api/testing: {success, completed_tests {test_id: completed_at} of the caller,
 *       testers [{user_id, username, display_name, avatar, completed_count, last_activity}] of
 *       every user with at least one completed test, most completed first}.</li>
 *   <li>POST /api/testing {test_id, completed}: marks the caller's test done or not done.</li>
 *   <li>DELETE /api/testing: forgets the caller's progress.</li>
 * </ul>
 */
public final class TestingRoutes {
    /** Rows {user_id, test_id, completed_at}. */
    public static final String PROGRESS_TABLE = "testing_progress";

    private TestingRoutes() {
    }

    static void register(StandInBackend b) {
        b.route("GET", "/api/testing", TestingRoutes::progress);
        b.route("POST", "/api/testing", TestingRoutes::mark);
        b.route("DELETE", "/api/testing", (r, s) -> {
            Store.User me = r.user();
            Store.Table t = s.table(PROGRESS_TABLE);
            for (Map<String, Object> row : t.where("user_id", me.id)) {
                t.remove((Integer) row.get("id"));
            }
            return answer(0);
        });
    }

    private static Response progress(Request r, Store s) {
        Store.User me = r.user();
        Map<String, Object> completed = new LinkedHashMap<>();
        for (Map<String, Object> row : s.table(PROGRESS_TABLE).where("user_id", me.id)) {
            completed.put((String) row.get("test_id"), row.get("completed_at"));
        }
        List<Map<String, Object>> testers = new ArrayList<>();
        for (Store.User u : s.users.values()) {
            List<Map<String, Object>> rows = s.table(PROGRESS_TABLE).where("user_id", u.id);
            if (rows.isEmpty()) {
                continue;
            }
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("user_id", u.id);
            o.put("username", u.username);
            o.put("display_name", u.displayName);
            o.put("avatar", u.avatarUrl);
            o.put("completed_count", rows.size());
            o.put("last_activity", rows.get(rows.size() - 1).get("completed_at"));
            testers.add(o);
        }
        testers.sort((a, b) -> (Integer) b.get("completed_count") - (Integer) a.get("completed_count"));
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("success", true);
        o.put("completed_tests", completed);
        o.put("testers", testers);
        return Response.json(200, o);
    }

    private static Response mark(Request r, Store s) {
        Store.User me = r.user();
        String testId = r.param("test_id");
        if (testId == null || testId.trim().isEmpty()) {
            return Response.fail(400, "test_id is required");
        }
        Store.Table t = s.table(PROGRESS_TABLE);
        Map<String, Object> existing = null;
        for (Map<String, Object> row : t.where("user_id", me.id)) {
            if (testId.equals(row.get("test_id"))) {
                existing = row;
            }
        }
        boolean completed = r.boolParam("completed", true);
        if (completed && existing == null) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("user_id", me.id);
            row.put("test_id", testId);
            row.put("completed_at", Store.now());
            t.insert(row);
        } else if (!completed && existing != null) {
            t.remove((Integer) existing.get("id"));
        }
        return answer(t.where("user_id", me.id).size());
    }

    private static Response answer(int completedCount) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("success", true);
        o.put("completed_count", completedCount);
        return Response.json(200, o);
    }
}
