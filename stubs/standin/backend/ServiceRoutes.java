package standin.backend;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in backend (see StandInBackend): the smallest event and poll endpoints the
 * background services' jobs reach (event reminders, poll invitations and their quick votes).
 *
 * <ul>
 *   <li>POST /api/events.php {group_id, title, description, location, event_date, start_time,
 *       end_time, is_all_day, event_type, priority} (EventCreatorActivity): a member adds an event
 *       to the group; data is the event as GroupEvent reads it.</li>
 *   <li>POST /api/polls {group_id, title, description, poll_type, options: [text]}
 *       (BoardEnhancedFragment): a member opens a poll; data is the Poll JSON.</li>
 *   <li>POST /api/polls/notifications {poll_id, group_id}: tells the poll group's other members
 *       through a "poll_created" notification {poll_id, group_id, title}; data {notified}.</li>
 *   <li>POST /api/polls/vote {poll_id, option_index}: one vote per member, on an option by its
 *       zero-based position.</li>
 * </ul>
 */
public final class ServiceRoutes {
    /** Rows {group_id, created_by, title, description, location, event_date, ...}. */
    public static final String EVENTS_TABLE = "events";
    /** Rows {group_id, created_by, title, description, poll_type, options (texts), votes (user id to option index)}. */
    public static final String POLLS_TABLE = "polls";

    private ServiceRoutes() {
    }

    static void register(StandInBackend b) {
        b.route("POST", "/api/events.php", ServiceRoutes::createEvent);
        b.route("POST", "/api/polls", ServiceRoutes::createPoll);
        b.route("POST", "/api/polls/notifications", ServiceRoutes::notifyPoll);
        b.route("POST", "/api/polls/vote", ServiceRoutes::vote);
    }

    /** The group, when the user is one of its members; otherwise a 403 failure. */
    private static Store.Group memberGroup(Store s, int groupId, Store.User u) {
        Store.Group g = s.group(groupId);
        if (!g.members.containsKey(u.id)) {
            throw new Response.Failure(403, "You are not a member of this group");
        }
        return g;
    }

    private static void notifyOthers(Store s, Store.Group g, Store.User sender, String type, String title,
                                     String body, Map<String, Object> data) {
        for (Integer member : g.members.keySet()) {
            if (member != sender.id) {
                MessageRoutes.notify(s, member, type, title, body, data);
            }
        }
    }

    private static Response createEvent(Request r, Store s) {
        Store.User me = r.user();
        Store.Group g = memberGroup(s, AccountRoutes.intParam(r, "group_id"), me);
        String title = r.param("title");
        String date = r.param("event_date");
        if (title == null || title.trim().isEmpty() || date == null || date.isEmpty()) {
            return Response.fail(400, "title and event_date are required");
        }
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("group_id", g.id);
        e.put("title", title.trim());
        for (String key : new String[] {"description", "location", "event_date", "start_time", "end_time", "event_type"}) {
            e.put(key, r.param(key));
        }
        e.put("priority", r.intParam("priority", 2));
        e.put("is_all_day", r.boolParam("is_all_day", false));
        e.put("created_by", me.id);
        e.put("created_at", Store.now());
        s.table(EVENTS_TABLE).insert(e);
        return Response.ok("Event created", e);
    }

    private static Response createPoll(Request r, Store s) {
        Store.User me = r.user();
        Store.Group g = memberGroup(s, AccountRoutes.intParam(r, "group_id"), me);
        String title = r.param("title");
        JsonElement given = r.json().get("options");
        if (title == null || title.trim().isEmpty() || given == null || !given.isJsonArray()
                || given.getAsJsonArray().size() < 2) {
            return Response.fail(400, "title and at least two options are required");
        }
        List<String> options = new ArrayList<>();
        given.getAsJsonArray().forEach(o -> options.add(o.getAsString()));
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("group_id", g.id);
        p.put("created_by", me.id);
        p.put("title", title.trim());
        p.put("description", r.param("description"));
        p.put("poll_type", r.param("poll_type") == null ? "custom" : r.param("poll_type"));
        p.put("options", options);
        p.put("votes", new LinkedHashMap<Integer, Integer>());
        p.put("created_at", Store.now());
        s.table(POLLS_TABLE).insert(p);
        return Response.ok("Poll created", pollJson(s, p, me));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> pollJson(Store s, Map<String, Object> p, Store.User viewer) {
        Map<Integer, Integer> votes = (Map<Integer, Integer>) p.get("votes");
        List<Map<String, Object>> options = new ArrayList<>();
        List<String> texts = (List<String>) p.get("options");
        for (int i = 0; i < texts.size(); i++) {
            int count = 0;
            for (int v : votes.values()) {
                count += v == i ? 1 : 0;
            }
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("id", i + 1);
            o.put("text", texts.get(i));
            o.put("vote_count", count);
            o.put("percentage", votes.isEmpty() ? 0 : 100.0 * count / votes.size());
            options.add(o);
        }
        Map<String, Object> json = new LinkedHashMap<>();
        for (String key : new String[] {"id", "group_id", "title", "description", "poll_type", "created_at"}) {
            json.put(key, p.get(key));
        }
        json.put("options", options);
        json.put("status", "active");
        json.put("creator_name", s.users.get((Integer) p.get("created_by")).displayName);
        json.put("total_votes", votes.size());
        json.put("user_voted", votes.containsKey(viewer.id));
        json.put("user_vote", votes.get(viewer.id));
        return json;
    }

    private static Map<String, Object> poll(Request r, Store s) {
        Map<String, Object> p = s.table(POLLS_TABLE).get(AccountRoutes.intParam(r, "poll_id"));
        if (p == null) {
            throw new Response.Failure(404, "Poll not found");
        }
        return p;
    }

    private static Response notifyPoll(Request r, Store s) {
        Store.User me = r.user();
        Map<String, Object> p = poll(r, s);
        Store.Group g = memberGroup(s, (Integer) p.get("group_id"), me);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("poll_id", p.get("id"));
        data.put("group_id", g.id);
        data.put("title", p.get("title"));
        notifyOthers(s, g, me, "poll_created", "New Poll in " + g.name, (String) p.get("title"), data);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("notified", g.members.size() - 1);
        return Response.ok("Group members notified", answer);
    }

    @SuppressWarnings("unchecked")
    private static Response vote(Request r, Store s) {
        Store.User me = r.user();
        Map<String, Object> p = poll(r, s);
        memberGroup(s, (Integer) p.get("group_id"), me);
        int option = AccountRoutes.intParam(r, "option_index");
        if (option < 0 || option >= ((List<String>) p.get("options")).size()) {
            return Response.fail(400, "No such option");
        }
        Map<Integer, Integer> votes = (Map<Integer, Integer>) p.get("votes");
        if (votes.containsKey(me.id)) {
            return Response.fail(409, "You have already voted on this poll");
        }
        votes.put(me.id, option);
        return Response.ok("Vote recorded", null);
    }
}
