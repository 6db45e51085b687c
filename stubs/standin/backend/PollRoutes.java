package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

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
 *       error}. Each field gets an id. Publishing ("active") queues a "survey_created"
 *       notification for every other member of the group.</li>
 *   <li>GET /api/surveys: {success, surveys} (the active surveys of the caller's groups);
 *       GET /api/surveys/{id}: {success, survey}, for a member of its group.</li>
 *   <li>POST /api/survey_file_upload (multipart survey_id, field_id, file): keeps the file for
 *       that file field and serves it; data {file_path, file_original_name, file_url}.</li>
 *   <li>POST /api/surveys/respond/{id} {responses: [{field_id, value} or {field_id, file_path}]}:
 *       one response a user unless the survey allows several, while it is active and before its
 *       deadline, every required field answered; values are kept as text (lists as JSON).</li>
 *   <li>GET /api/surveys/responses/{id}: {success, survey, responses [{username, display_name,
 *       submitted_at, field_responses [{field_id, value, file_path, file_original_name}]}]}, for
 *       the survey's creator and the group's managers.</li>
 * </ul>
 */
public final class PollRoutes {
    public static final String POLLS_TABLE = "polls";
    public static final String VOTES_TABLE = "poll_votes";
    public static final String SURVEYS_TABLE = "surveys";
    public static final String SURVEY_RESPONSES_TABLE = "survey_responses";
    public static final String SURVEY_FILES_TABLE = "survey_files";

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
        b.route("GET", "/api/surveys", (r, s) -> {
            Store.User me = r.user();
            List<Map<String, Object>> surveys = new ArrayList<>();
            for (Map<String, Object> row : s.table(SURVEYS_TABLE).where("status", "active")) {
                if (s.group((Integer) row.get("group_id")).members.containsKey(me.id) || me.isAdmin) {
                    surveys.add(row);
                }
            }
            return surveyAnswer("surveys", surveys);
        });
        b.route("GET", "/api/surveys/{id}", (r, s) -> surveyAnswer("survey", survey(r, s, "id")));
        b.route("POST", "/api/survey_file_upload", PollRoutes::uploadSurveyFile);
        b.route("POST", "/api/surveys/respond/{surveyId}", PollRoutes::respond);
        b.route("GET", "/api/surveys/responses/{surveyId}", PollRoutes::responses);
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
        List<Map<String, Object>> fieldRows = Response.GSON.fromJson(fields == null ? "[]" : fields.toString(), List.class);
        for (Map<String, Object> field : fieldRows) {
            s.table("survey_fields").insert(field);
        }
        row.put("fields", fieldRows);
        row.put("created_by", me.id);
        row.put("created_at", Store.now());
        s.table(SURVEYS_TABLE).insert(row);
        if (status.equals("active")) {
            String groupName = s.group(groupId).name;
            for (int member : s.group(groupId).members.keySet()) {
                if (member != me.id) {
                    MessageRoutes.notify(s, member, "survey_created", "New survey in " + groupName, title.trim(),
                            Map.of("survey_id", row.get("id"), "group_id", groupId, "group_name", groupName,
                                    "notification_type", "survey_created"));
                }
            }
        }
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("success", true);
        o.put("survey_id", row.get("id"));
        o.put("message", status.equals("active") ? "Survey published" : "Survey saved as draft");
        return Response.json(200, o);
    }

    /** The survey named by the parameter, for a member of its group, or a 404/403 failure. */
    private static Map<String, Object> survey(Request r, Store s, String param) {
        Map<String, Object> row = s.table(SURVEYS_TABLE).get(AccountRoutes.intParam(r, param));
        if (row == null) {
            throw new Response.Failure(404, "Survey not found");
        }
        GroupPageRoutes.memberGroup(r, s, (Integer) row.get("group_id"));
        return row;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> surveyFields(Map<String, Object> survey) {
        return (List<Map<String, Object>>) survey.get("fields");
    }

    /** The survey endpoints' own answer, {success, key: value}. */
    private static Response surveyAnswer(String key, Object value) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("success", true);
        o.put(key, value);
        return Response.json(200, o);
    }

    private static Response uploadSurveyFile(Request r, Store s) {
        Store.User me = r.user();
        Map<String, Object> survey = survey(r, s, "survey_id");
        int fieldId = AccountRoutes.intParam(r, "field_id");
        Map<String, Object> field = null;
        for (Map<String, Object> f : surveyFields(survey)) {
            field = f.get("id").equals(fieldId) && "file".equalsIgnoreCase(String.valueOf(f.get("type"))) ? f : field;
        }
        Request.Part file = r.part("file");
        if (field == null) {
            return Response.fail(400, "Not a file field of this survey");
        }
        if (file == null || file.fileName == null) {
            return Response.fail(400, "No file uploaded");
        }
        String extension = file.fileName.substring(file.fileName.lastIndexOf('.') + 1).toLowerCase();
        List<?> allowed = (List<?>) field.get("allowed_file_types");
        if (allowed != null && !allowed.isEmpty() && !allowed.contains(extension)) {
            return Response.fail(400, "Files of type " + extension + " are not allowed here");
        }
        Object maxMb = field.get("max_file_size");
        if (maxMb instanceof Number && ((Number) maxMb).doubleValue() > 0
                && file.data.length > ((Number) maxMb).doubleValue() * 1024 * 1024) {
            return Response.fail(413, "The file is larger than " + maxMb + " MB");
        }
        Store.Upload u = s.saveUpload(r.host, file);
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("survey_id", survey.get("id"));
        row.put("field_id", fieldId);
        row.put("user_id", me.id);
        row.put("file_path", u.url.substring(u.url.indexOf("/uploads/")));
        row.put("file_original_name", file.fileName);
        row.put("file_url", u.url);
        s.table(SURVEY_FILES_TABLE).insert(row);
        return Response.ok("File uploaded", Map.of("file_path", row.get("file_path"),
                "file_original_name", file.fileName, "file_url", u.url));
    }

    private static Response respond(Request r, Store s) {
        Store.User me = r.user();
        Map<String, Object> survey = survey(r, s, "surveyId");
        String deadline = (String) survey.get("deadline");
        if (!"active".equals(survey.get("status"))) {
            return Response.fail(409, "This survey is not open for responses");
        }
        if (deadline != null && !deadline.isEmpty() && deadline.compareTo(Store.now()) < 0) {
            return Response.fail(409, "This survey's deadline has passed");
        }
        for (Map<String, Object> earlier : s.table(SURVEY_RESPONSES_TABLE).where("survey_id", survey.get("id"))) {
            if (earlier.get("user_id").equals(me.id) && !Boolean.TRUE.equals(survey.get("allow_multiple_responses"))) {
                return Response.fail(409, "You have already responded to this survey");
            }
        }
        Map<Integer, JsonObject> given = new LinkedHashMap<>();
        JsonElement answers = r.json().get("responses");
        for (JsonElement a : answers != null && answers.isJsonArray() ? answers.getAsJsonArray() : new JsonArray()) {
            given.put(a.getAsJsonObject().get("field_id").getAsInt(), a.getAsJsonObject());
        }
        List<Map<String, Object>> fieldResponses = new ArrayList<>();
        for (Map<String, Object> field : surveyFields(survey)) {
            JsonObject a = given.get((Integer) field.get("id"));
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("field_id", field.get("id"));
            if (a != null && a.has("file_path")) {
                Map<String, Object> file = null;
                for (Map<String, Object> f : s.table(SURVEY_FILES_TABLE).where("file_path", a.get("file_path").getAsString())) {
                    file = f.get("user_id").equals(me.id) && f.get("field_id").equals(field.get("id")) ? f : file;
                }
                if (file == null) {
                    return Response.fail(400, "No such upload for " + field.get("label"));
                }
                answer.put("file_path", file.get("file_path"));
                answer.put("file_original_name", file.get("file_original_name"));
            } else if (a != null && a.has("value") && !a.get("value").isJsonNull()) {
                JsonElement v = a.get("value");
                answer.put("value", v.isJsonPrimitive() ? v.getAsString() : v.toString());
            }
            if (answer.size() == 1 || "".equals(answer.get("value"))) {
                if (Boolean.TRUE.equals(field.get("required"))) {
                    return Response.fail(400, field.get("label") + " is required");
                }
                continue;
            }
            fieldResponses.add(answer);
        }
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("survey_id", survey.get("id"));
        row.put("user_id", me.id);
        row.put("field_responses", fieldResponses);
        row.put("submitted_at", Store.now());
        s.table(SURVEY_RESPONSES_TABLE).insert(row);
        return surveyAnswer("response_id", row.get("id"));
    }

    private static Response responses(Request r, Store s) {
        Store.User me = r.user();
        Map<String, Object> survey = survey(r, s, "surveyId");
        if (!survey.get("created_by").equals(me.id) && !GroupPageRoutes.canManage(s.group((Integer) survey.get("group_id")), me)) {
            return Response.fail(403, "Only the survey's creator and the group's managers can see its responses");
        }
        List<Map<String, Object>> responses = new ArrayList<>();
        for (Map<String, Object> row : s.table(SURVEY_RESPONSES_TABLE).where("survey_id", survey.get("id"))) {
            Store.User u = s.users.get((Integer) row.get("user_id"));
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("id", row.get("id"));
            o.put("username", u.username);
            o.put("display_name", u.displayName);
            o.put("submitted_at", row.get("submitted_at"));
            o.put("field_responses", row.get("field_responses"));
            responses.add(o);
        }
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("success", true);
        o.put("survey", survey);
        o.put("responses", responses);
        return Response.json(200, o);
    }
}
