package standin.backend;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in backend (see StandInBackend): group polls and surveys. Members read and
 * vote; the group's owner, its moderators and admins create.
 *
 * <ul>
 *   <li>GET /api/polls?group_id (newest first), GET /api/polls/{id}: polls as models.Poll reads
 *       them, seen by the caller (user_voted, user_vote = index of the chosen option).</li>
 *   <li>POST /api/polls {group_id, title, description, poll_type, anonymous, show_results,
 *       send_notification, scale_min, scale_max, options (texts, at least two)}: the new poll.</li>
 *   <li>POST /api/polls/vote {poll_id, option_id} or {poll_id, option_index}: one vote per user,
 *       on an active poll.</li>
 *   <li>POST /api/polls/notifications {poll_id}: queues a "poll" notification for every other
 *       member (delivered by POST /api/notifications/poll).</li>
 *   <li>POST /api/surveys_simple.php {group_id, title, description, allow_multiple_responses,
 *       status "draft"|"active", deadline, fields}: {success, survey_id} or {success false,
 *       error}.</li>
 * </ul>
 */
public final class PollRoutes {
    public static final String POLLS_TABLE = "polls";
    public static final String VOTES_TABLE = "poll_votes";
    public static final String SURVEYS_TABLE = "surveys";

    private PollRoutes() {
    }

    static void register(StandInBackend b) {
        b.route("GET", "/api/polls", (r, s) -> {
            Store.User me = r.user();
            int groupId = GroupPageRoutes.memberGroup(r, s, AccountRoutes.intParam(r, "group_id")).id;
            List<Map<String, Object>> data = new ArrayList<>();
            for (Map<String, Object> p : s.table(POLLS_TABLE).where("group_id", groupId)) {
                data.add(0, pollJson(s, p, me));
            }
            return Response.ok(data);
        });
        b.route("GET", "/api/polls/{id}", (r, s) -> Response.ok(pollJson(s, poll(r, s, "id"), r.user())));
        b.route("POST", "/api/polls", PollRoutes::create);
        b.route("POST", "/api/polls/vote", PollRoutes::vote);
        b.route("POST", "/api/polls/notifications", (r, s) -> {
            Store.User me = r.user();
            Map<String, Object> p = poll(r, s, "poll_id");
            int sent = 0;
            for (int member : s.group((Integer) p.get("group_id")).members.keySet()) {
                if (member == me.id) {
                    continue;
                }
                Map<String, Object> n = new LinkedHashMap<>();
                n.put("user_id", member);
                n.put("type", "poll");
                n.put("title", "New Poll in " + s.group((Integer) p.get("group_id")).name);
                n.put("body", p.get("title"));
                n.put("data", Response.GSON.toJson(Map.of("poll_id", String.valueOf(p.get("id")),
                        "group_id", String.valueOf(p.get("group_id")), "group_name", s.group((Integer) p.get("group_id")).name)));
                n.put("delivered", false);
                n.put("read", false);
                n.put("created_at", Store.now());
                s.table(MessageRoutes.NOTIFICATIONS_TABLE).insert(n);
                sent++;
            }
            return Response.ok("Notifications queued", Map.of("sent", sent));
        });
        b.route("POST", "/api/surveys_simple.php", PollRoutes::createSurvey);
    }

    /** The poll named by the parameter, for a member of its group, or a 404/403 failure. */
    private static Map<String, Object> poll(Request r, Store s, String param) {
        Map<String, Object> p = s.table(POLLS_TABLE).get(AccountRoutes.intParam(r, param));
        if (p == null) {
            throw new Response.Failure(404, "Poll not found");
        }
        GroupPageRoutes.memberGroup(r, s, (Integer) p.get("group_id"));
        return p;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> options(Map<String, Object> p) {
        return (List<Map<String, Object>>) p.get("options");
    }

    private static Map<String, Object> pollJson(Store s, Map<String, Object> p, Store.User viewer) {
        List<Map<String, Object>> votes = s.table(VOTES_TABLE).where("poll_id", p.get("id"));
        List<Map<String, Object>> options = new ArrayList<>();
        for (Map<String, Object> option : options(p)) {
            Map<String, Object> o = new LinkedHashMap<>(option);
            o.put("vote_count", votes.stream().filter(v -> option.get("id").equals(v.get("option_id"))).count());
            options.add(o);
        }
        Integer userVote = null;
        for (Map<String, Object> v : votes) {
            if (Integer.valueOf(viewer.id).equals(v.get("user_id"))) {
                userVote = (Integer) v.get("option_index");
            }
        }
        Map<String, Object> o = new LinkedHashMap<>(p);
        o.remove("created_by");
        o.put("options", options);
        o.put("creator_name", s.users.get((Integer) p.get("created_by")).displayName);
        o.put("total_votes", votes.size());
        o.put("user_voted", userVote != null);
        o.put("user_vote", userVote);
        o.put("show_results_before_voting", p.get("show_results"));
        return o;
    }

    private static Response create(Request r, Store s) {
        Store.User me = r.user();
        int groupId = GroupPageRoutes.memberGroup(r, s, AccountRoutes.intParam(r, "group_id")).id;
        if (!GroupPageRoutes.canManage(s.group(groupId), me)) {
            return Response.fail(403, "Only moderators and admins can create polls");
        }
        String title = AccountRoutes.firstNonEmpty(r.param("title"));
        JsonElement texts = r.json().get("options");
        if (title == null) {
            return Response.fail(400, "Poll title is required");
        }
        if (texts == null || !texts.isJsonArray() || texts.getAsJsonArray().size() < 2) {
            return Response.fail(400, "A poll needs at least 2 options");
        }
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("group_id", groupId);
        p.put("title", title.trim());
        p.put("description", r.param("description"));
        p.put("poll_type", AccountRoutes.firstNonEmpty(r.param("poll_type"), "custom"));
        p.put("anonymous", r.boolParam("anonymous", false));
        p.put("show_results", r.boolParam("show_results", false));
        p.put("scale_min", r.param("scale_min") == null ? null : r.intParam("scale_min", 1));
        p.put("scale_max", r.param("scale_max") == null ? null : r.intParam("scale_max", 10));
        p.put("status", "active");
        p.put("expires_at", r.param("expires_at"));
        p.put("created_by", me.id);
        p.put("created_at", Store.now());
        List<Map<String, Object>> options = new ArrayList<>();
        for (JsonElement text : texts.getAsJsonArray()) {
            Map<String, Object> option = new LinkedHashMap<>();
            option.put("text", text.getAsString());
            s.table("poll_options").insert(option);
            options.add(option);
        }
        p.put("options", options);
        s.table(POLLS_TABLE).insert(p);
        return Response.ok("Poll created", pollJson(s, p, me));
    }

    private static Response vote(Request r, Store s) {
        Store.User me = r.user();
        Map<String, Object> p = poll(r, s, "poll_id");
        List<Map<String, Object>> options = options(p);
        int index = r.param("option_id") != null ? -1 : r.intParam("option_index", -1);
        for (int i = 0; i < options.size() && r.param("option_id") != null; i++) {
            index = options.get(i).get("id").equals(AccountRoutes.intParam(r, "option_id")) ? i : index;
        }
        if (index < 0 || index >= options.size()) {
            return Response.fail(400, "Invalid poll option");
        }
        if (!"active".equals(p.get("status"))) {
            return Response.fail(409, "This poll is no longer active");
        }
        for (Map<String, Object> v : s.table(VOTES_TABLE).where("poll_id", p.get("id"))) {
            if (Integer.valueOf(me.id).equals(v.get("user_id"))) {
                return Response.fail(409, "You have already voted on this poll");
            }
        }
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("poll_id", p.get("id"));
        v.put("user_id", me.id);
        v.put("option_id", options.get(index).get("id"));
        v.put("option_index", index);
        v.put("created_at", Store.now());
        s.table(VOTES_TABLE).insert(v);
        return Response.ok("Vote recorded", null);
    }

    private static Response createSurvey(Request r, Store s) {
        Store.User me = r.user();
        int groupId = GroupPageRoutes.memberGroup(r, s, AccountRoutes.intParam(r, "group_id")).id;
        if (!GroupPageRoutes.canManage(s.group(groupId), me)) {
            return Response.fail(403, "Only moderators and admins can create surveys");
        }
        String title = AccountRoutes.firstNonEmpty(r.param("title"));
        String status = "active".equals(r.param("status")) ? "active" : "draft";
        JsonElement fields = r.json().get("fields");
        int fieldCount = fields != null && fields.isJsonArray() ? fields.getAsJsonArray().size() : 0;
        if (title == null) {
            return Response.fail(400, "Survey title is required");
        }
        if (status.equals("active") && fieldCount == 0) {
            return Response.fail(400, "A published survey needs at least one field");
        }
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("group_id", groupId);
        row.put("title", title.trim());
        row.put("description", r.param("description"));
        row.put("allow_multiple_responses", r.boolParam("allow_multiple_responses", false));
        row.put("status", status);
        row.put("deadline", r.param("deadline"));
        row.put("fields", Response.GSON.fromJson(fields == null ? "[]" : fields.toString(), List.class));
        row.put("created_by", me.id);
        row.put("created_at", Store.now());
        s.table(SURVEYS_TABLE).insert(row);
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("success", true);
        o.put("survey_id", row.get("id"));
        o.put("message", status.equals("active") ? "Survey published" : "Survey saved as draft");
        return Response.json(200, o);
    }
}
