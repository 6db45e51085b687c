package standin.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in backend (see StandInBackend): groups, their members and their settings.
 *
 * <ul>
 *   <li>GET /api/groups and GET /api/groups/my-groups: the caller's groups as Group JSON
 *       ({@link #groupJson}: user_role is the caller's role, has_pin, member_count, and every
 *       setting the group screens stored: board flags, features, limits, file_upload_status).</li>
 *   <li>POST /api/groups/create {name, description, is_listed, pin?, avatar?} → data {group_id};
 *       the caller becomes the owner. POST /api/upload-group-avatar (multipart "avatar") → data
 *       {filename}, served at /uploads/avatars/{filename}.</li>
 *   <li>GET /api/groups/search?q=: listed (public) groups whose name or description holds q.</li>
 *   <li>POST /api/groups/join {group_id, pin?}: a PIN group wants its PIN (403 otherwise); an
 *       unlisted group is joined only by someone invited to it.</li>
 *   <li>GET /api/groups/{id}/members (members only): User JSON with role the group role,
 *       is_muted_in_group and can_be_muted. POST /api/groups/{id}/promote and /demote {user_id}
 *       (owner), DELETE /api/groups/{id}/members/{userId} (owner, or a moderator for plain
 *       members), POST /api/groups/{id}/invite {username_or_email} (owner or moderator),
 *       DELETE /api/groups/{id}/leave (not the owner), DELETE /api/groups/{id} (owner).</li>
 *   <li>PUT /api/groups/{id}/description {description}; PUT /api/groups/{id}/avatar (multipart
 *       part "avatar" for the group, "board_avatar" for its board); DELETE /api/groups/{id}/avatar;
 *       PUT /api/groups/{id}/features {chat, poll, voice}; GET/POST
 *       /api/groups/{id}/file-upload-permission {allow_uploads}; POST /api/update_group_settings
 *       {group_id, name?, description?, is_public?, board_settings?:{...}, action?
 *       "remove_board_avatar", any other setting}: all for the owner or a moderator (or an
 *       admin); the max_* and slow_mode_seconds settings are kept as numbers, and any other
 *       value refuses the save with 400.</li>
 *   <li>POST /api/groups/{id}/request-upload {description}: an owner or moderator asks the admins
 *       for file uploads (a row of {@link #UPLOAD_REQUESTS_TABLE}; the group's file_upload_status
 *       becomes "pending"). GET /api/file_upload_requests?admin=true&status= (admins) answers bare
 *       {success, message, requests[]}; PUT /api/file_upload_requests {requestId, action
 *       "approve"/"deny", adminNotes} (admins) decides one, and the group's status follows.</li>
 * </ul>
 */
public final class GroupRoutes {
    /** Rows {group_id, user_id, invited_by, created_at}: who may join an unlisted group. */
    public static final String INVITATIONS_TABLE = "group_invitations";
    /**
     * Rows {group_id, group_name, requested_by, requested_by_name, request_message, requested_at,
     * status, admin_notes, reviewed_by_name, reviewed_at} (FileUploadRequest JSON).
     */
    public static final String UPLOAD_REQUESTS_TABLE = "file_upload_requests";

    /** Settings that update_group_settings keeps as numbers. */
    private static final String[] NUMBER_SETTINGS = {"max_message_length", "slow_mode_seconds",
            "max_file_size_mb", "max_storage_mb", "max_members"};

    private GroupRoutes() {
    }

    static void register(StandInBackend b) {
        b.route("GET", "/api/groups", GroupRoutes::myGroups);
        b.route("GET", "/api/groups/my-groups", GroupRoutes::myGroups);
        b.route("POST", "/api/groups/create", GroupRoutes::create);
        b.route("POST", "/api/upload-group-avatar", (r, s) -> {
            r.user();
            Map<String, String> data = new LinkedHashMap<>();
            data.put("filename", saveAvatar(r, s, "avatar", "group"));
            return Response.ok("Avatar uploaded", data);
        });
        b.route("GET", "/api/groups/search", GroupRoutes::search);
        b.route("POST", "/api/groups/join", GroupRoutes::join);
        b.route("GET", "/api/groups/{id}/members", GroupRoutes::members);
        b.route("POST", "/api/groups/{id}/promote", (r, s) -> changeRole(r, s, "member", "moderator"));
        b.route("POST", "/api/groups/{id}/demote", (r, s) -> changeRole(r, s, "moderator", "member"));
        b.route("DELETE", "/api/groups/{id}/members/{userId}", GroupRoutes::removeMember);
        b.route("POST", "/api/groups/{id}/invite", GroupRoutes::invite);
        b.route("DELETE", "/api/groups/{id}/leave", GroupRoutes::leave);
        b.route("DELETE", "/api/groups/{id}", (r, s) -> {
            Store.Group g = s.group(AccountRoutes.intPath(r, "id"));
            if (!"owner".equals(g.members.get(r.user().id))) {
                return Response.fail(403, "Only the group owner can delete the group");
            }
            s.groups.remove(g.id);
            return Response.ok("Group deleted", null);
        });
        b.route("PUT", "/api/groups/{id}/description", (r, s) -> {
            Store.Group g = GroupPageRoutes.managedGroup(r, s, AccountRoutes.intPath(r, "id"), "change the description");
            String d = r.param("description");
            g.description = d == null ? "" : d.trim();
            return Response.ok("Description updated", null);
        });
        b.route("PUT", "/api/groups/{id}/avatar", GroupRoutes::uploadAvatar);
        b.route("DELETE", "/api/groups/{id}/avatar", (r, s) -> {
            GroupPageRoutes.managedGroup(r, s, AccountRoutes.intPath(r, "id"), "remove the avatar").avatar = null;
            return Response.ok("Avatar removed", null);
        });
        b.route("PUT", "/api/groups/{id}/features", (r, s) -> {
            Store.Group g = GroupPageRoutes.managedGroup(r, s, AccountRoutes.intPath(r, "id"), "change the features");
            JsonObject features = new JsonObject();
            for (Map.Entry<String, JsonElement> e : r.json().entrySet()) {
                features.addProperty(e.getKey(), e.getValue().getAsBoolean());
            }
            g.settings.put("features", features);
            return Response.ok("Features updated", features);
        });
        b.route("GET", "/api/groups/{id}/file-upload-permission", (r, s) -> {
            Store.Group g = GroupPageRoutes.memberGroup(r, s, AccountRoutes.intPath(r, "id"));
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("allow_uploads", flag(g, "allow_file_uploads", true));
            return Response.ok(data);
        });
        b.route("POST", "/api/groups/{id}/file-upload-permission", (r, s) -> {
            Store.Group g = GroupPageRoutes.managedGroup(r, s, AccountRoutes.intPath(r, "id"), "set upload permission");
            if (r.param("allow_uploads") == null) {
                return Response.fail(400, "allow_uploads is required");
            }
            g.settings.put("allow_file_uploads", new JsonPrimitive(r.boolParam("allow_uploads", true)));
            return Response.ok("Upload permission updated", null);
        });
        b.route("POST", "/api/update_group_settings", GroupRoutes::updateSettings);
        b.route("POST", "/api/groups/{id}/request-upload", GroupRoutes::requestUpload);
        b.route("GET", "/api/file_upload_requests", GroupRoutes::uploadRequests);
        b.route("PUT", "/api/file_upload_requests", GroupRoutes::reviewUploadRequest);
    }

    /** A group as com.telnelor.models.Group reads it, seen by viewer. */
    static Map<String, Object> groupJson(Store.Group g, Store.User viewer) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("id", g.id);
        o.put("name", g.name);
        o.put("description", g.description);
        o.put("owner_id", g.ownerId);
        o.put("is_public", g.isPublic);
        o.put("is_listed", g.isPublic);
        o.put("created_at", g.createdAt);
        o.put("member_count", g.members.size());
        o.put("avatar", g.avatar);
        o.put("board_avatar", g.boardAvatar);
        o.put("has_pin", g.pin != null);
        o.put("user_role", viewer == null ? null : g.members.get(viewer.id));
        o.put("file_upload_status", "disabled");
        o.putAll(g.settings);
        return o;
    }

    private static boolean flag(Store.Group g, String key, boolean fallback) {
        Object v = g.settings.get(key);
        return v instanceof JsonElement ? ((JsonElement) v).getAsBoolean() : fallback;
    }

    /** Keeps the uploaded image part under /uploads/avatars/ and returns its file name. */
    private static String saveAvatar(Request r, Store s, String partName, String prefix) {
        Request.Part part = r.part(partName);
        if (part == null || part.data.length == 0) {
            throw new Response.Failure(400, "No image file (multipart part \"" + partName + "\")");
        }
        String fileName = prefix + "_" + (s.uploads.size() + 1) + ".jpg";
        s.saveUploadAt(r.host, "avatars/" + fileName, part);
        return fileName;
    }

    private static Response myGroups(Request r, Store s) {
        Store.User me = r.user();
        List<Map<String, Object>> data = new ArrayList<>();
        for (Store.Group g : s.groups.values()) {
            if (g.members.containsKey(me.id)) {
                data.add(groupJson(g, me));
            }
        }
        return Response.ok(data);
    }

    private static Response create(Request r, Store s) {
        Store.User me = r.user();
        String name = r.param("name");
        if (name == null || name.trim().isEmpty()) {
            return Response.fail(400, "Group name is required");
        }
        String pin = AccountRoutes.firstNonEmpty(r.param("pin"));
        if (pin != null && !pin.matches("\\d{4}")) {
            return Response.fail(400, "PIN must be exactly 4 digits");
        }
        String description = r.param("description");
        Store.Group g = s.addGroup(name.trim(), description == null ? "" : description.trim(), me.id);
        g.isPublic = r.boolParam("is_listed", true);
        g.pin = pin;
        g.avatar = AccountRoutes.firstNonEmpty(r.param("avatar"));
        Map<String, Integer> data = new LinkedHashMap<>();
        data.put("group_id", g.id);
        return Response.ok("Group created", data);
    }

    private static Response search(Request r, Store s) {
        Store.User me = r.user();
        String q = r.query.get("q");
        if (q == null || q.trim().isEmpty()) {
            return Response.fail(400, "q is required");
        }
        String needle = q.trim().toLowerCase();
        List<Map<String, Object>> data = new ArrayList<>();
        for (Store.Group g : s.groups.values()) {
            boolean match = g.name.toLowerCase().contains(needle)
                    || (g.description != null && g.description.toLowerCase().contains(needle));
            if (g.isPublic && match) {
                data.add(groupJson(g, me));
            }
        }
        return Response.ok(data);
    }

    private static boolean invited(Store s, int groupId, int userId) {
        for (Map<String, Object> row : s.table(INVITATIONS_TABLE).where("group_id", groupId)) {
            if (Integer.valueOf(userId).equals(row.get("user_id"))) {
                return true;
            }
        }
        return false;
    }

    private static Response join(Request r, Store s) {
        Store.User me = r.user();
        Store.Group g = s.group(AccountRoutes.intParam(r, "group_id"));
        boolean invited = invited(s, g.id, me.id);
        if (!g.isPublic && !invited) {
            return Response.fail(404, "Group not found");
        }
        if (g.members.containsKey(me.id)) {
            return Response.fail(409, "Already a member of this group");
        }
        if (g.pin != null && !g.pin.equals(r.param("pin"))) {
            return Response.fail(403, "Incorrect PIN");
        }
        g.members.put(me.id, "member");
        return Response.ok("Joined " + g.name, null);
    }

    private static Response members(Request r, Store s) {
        Store.User me = r.user();
        Store.Group g = GroupPageRoutes.memberGroup(r, s, AccountRoutes.intPath(r, "id"));
        boolean canMute = GroupPageRoutes.canManage(g, me);
        List<Map<String, Object>> data = new ArrayList<>();
        for (Map.Entry<Integer, String> m : g.members.entrySet()) {
            Store.User u = s.users.get(m.getKey());
            if (u == null) {
                continue;
            }
            Map<String, Object> o = AccountRoutes.userJson(s, me, u, r.host);
            o.put("role", m.getValue());
            o.put("is_muted_in_group", ContactRoutes.isMutedInGroup(s, g.id, u.id));
            o.put("can_be_muted", canMute && !"owner".equals(m.getValue()) && u.id != me.id);
            data.add(o);
        }
        return Response.ok(data);
    }

    /** The member named by user_id in the body (or path userId), or a 404 failure. */
    private static int member(Request r, Store.Group g) {
        int id = AccountRoutes.intParam(r, "user_id", "userId");
        if (!g.members.containsKey(id)) {
            throw new Response.Failure(404, "Not a member of this group");
        }
        return id;
    }

    private static Response changeRole(Request r, Store s, String from, String to) {
        Store.Group g = s.group(AccountRoutes.intPath(r, "id"));
        if (!"owner".equals(g.members.get(r.user().id)) && !r.user().isAdmin) {
            return Response.fail(403, "Only the group owner can change member roles");
        }
        int id = member(r, g);
        if (!from.equals(g.members.get(id))) {
            return Response.fail(400, "Only a " + from + " can become a " + to);
        }
        g.members.put(id, to);
        return Response.ok("Member is now a " + to, null);
    }

    private static Response removeMember(Request r, Store s) {
        Store.User me = r.user();
        Store.Group g = GroupPageRoutes.managedGroup(r, s, AccountRoutes.intPath(r, "id"), "remove members");
        int id = member(r, g);
        String role = g.members.get(id);
        if (id == me.id || "owner".equals(role)) {
            return Response.fail(400, "The owner and yourself cannot be removed");
        }
        if ("moderator".equals(g.members.get(me.id)) && !"member".equals(role)) {
            return Response.fail(403, "A moderator can only remove members");
        }
        g.members.remove(id);
        return Response.ok("Member removed", null);
    }

    private static Response invite(Request r, Store s) {
        Store.User me = r.user();
        Store.Group g = GroupPageRoutes.managedGroup(r, s, AccountRoutes.intPath(r, "id"), "invite");
        String who = r.param("username_or_email");
        Store.User u = who == null ? null : s.userByLogin(who.trim());
        if (u == null) {
            return Response.fail(404, "User not found");
        }
        if (g.members.containsKey(u.id)) {
            return Response.fail(409, "Already a member of this group");
        }
        if (!invited(s, g.id, u.id)) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("group_id", g.id);
            row.put("user_id", u.id);
            row.put("invited_by", me.id);
            row.put("created_at", Store.now());
            s.table(INVITATIONS_TABLE).insert(row);
        }
        return Response.ok("Invitation sent", null);
    }

    private static Response leave(Request r, Store s) {
        Store.User me = r.user();
        Store.Group g = s.group(AccountRoutes.intPath(r, "id"));
        String role = g.members.get(me.id);
        if (role == null) {
            return Response.fail(404, "Not a member of this group");
        }
        if ("owner".equals(role)) {
            return Response.fail(403, "The owner cannot leave the group");
        }
        g.members.remove(me.id);
        return Response.ok("Left " + g.name, null);
    }

    private static Response uploadAvatar(Request r, Store s) {
        Store.Group g = GroupPageRoutes.managedGroup(r, s, AccountRoutes.intPath(r, "id"), "change the avatar");
        boolean board = r.part("board_avatar") != null;
        String fileName = saveAvatar(r, s, board ? "board_avatar" : "avatar", board ? "board" : "group");
        if (board) {
            g.boardAvatar = fileName;
        } else {
            g.avatar = fileName;
        }
        Map<String, String> data = new LinkedHashMap<>();
        data.put(board ? "board_avatar" : "avatar", fileName);
        return Response.ok("Avatar updated", data);
    }

    private static Response updateSettings(Request r, Store s) {
        Store.Group g = GroupPageRoutes.managedGroup(r, s, AccountRoutes.intParam(r, "group_id"), "change the settings");
        if ("remove_board_avatar".equals(r.param("action"))) {
            g.boardAvatar = null;
            return Response.ok("Board avatar removed", null);
        }
        // Integer columns: a value that is not a number refuses the whole save
        Map<String, JsonElement> numbers = new LinkedHashMap<>();
        for (String key : NUMBER_SETTINGS) {
            JsonElement v = r.json().get(key);
            if (v != null) {
                try {
                    numbers.put(key, new JsonPrimitive(Integer.parseInt(v.getAsString().trim())));
                } catch (RuntimeException notANumber) {
                    return Response.fail(400, key + " must be a number");
                }
            }
        }
        for (Map.Entry<String, JsonElement> e : r.json().entrySet()) {
            String key = e.getKey();
            JsonElement v = e.getValue();
            if (key.equals("name") && !v.getAsString().trim().isEmpty()) {
                g.name = v.getAsString().trim();
            } else if (key.equals("description")) {
                g.description = v.getAsString().trim();
            } else if (key.equals("is_public")) {
                g.isPublic = v.getAsBoolean();
            } else if (key.equals("board_settings") && v.isJsonObject()) {
                v.getAsJsonObject().entrySet().forEach(b -> g.settings.put(b.getKey(), b.getValue()));
            } else if (!key.equals("group_id") && !key.equals("action") && !key.equals("name")) {
                g.settings.put(key, v);
            }
        }
        g.settings.putAll(numbers);
        return Response.ok("Group settings updated", groupJson(g, r.user()));
    }

    private static Response requestUpload(Request r, Store s) {
        Store.User me = r.user();
        Store.Group g = GroupPageRoutes.managedGroup(r, s, AccountRoutes.intPath(r, "id"), "request uploads");
        String message = r.param("description");
        if (message == null || message.trim().isEmpty()) {
            return Response.fail(400, "description is required");
        }
        for (Map<String, Object> row : s.table(UPLOAD_REQUESTS_TABLE).where("group_id", g.id)) {
            if ("pending".equals(row.get("status"))) {
                return Response.fail(409, "A request for this group is already pending");
            }
        }
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("group_id", g.id);
        row.put("group_name", g.name);
        row.put("requested_by", me.id);
        row.put("requested_by_name", me.displayName);
        row.put("request_message", message.trim());
        row.put("requested_at", Store.now());
        row.put("status", "pending");
        s.table(UPLOAD_REQUESTS_TABLE).insert(row);
        g.settings.put("file_upload_status", new JsonPrimitive("pending"));
        g.settings.put("file_upload_requested_at", new JsonPrimitive((String) row.get("requested_at")));
        return Response.ok("Request submitted", null);
    }

    private static Map<String, Object> bare(boolean success, String message) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("success", success);
        o.put("message", message);
        return o;
    }

    private static Response uploadRequests(Request r, Store s) {
        Store.User me = r.user();
        boolean admin = r.boolParam("admin", false);
        if (admin && !me.isAdmin) {
            return Response.json(403, bare(false, "Admins only"));
        }
        String status = r.query.get("status");
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> row : s.table(UPLOAD_REQUESTS_TABLE).all()) {
            boolean mine = Integer.valueOf(me.id).equals(row.get("requested_by"));
            if ((admin || mine) && (status == null || status.equals(row.get("status")))) {
                list.add(row);
            }
        }
        Map<String, Object> o = bare(true, list.size() + " requests");
        o.put("requests", list);
        return Response.json(200, o);
    }

    private static Response reviewUploadRequest(Request r, Store s) {
        Store.User me = r.user();
        if (!me.isAdmin) {
            return Response.json(403, bare(false, "Admins only"));
        }
        Map<String, Object> row = s.table(UPLOAD_REQUESTS_TABLE).get(AccountRoutes.intParam(r, "requestId"));
        if (row == null) {
            return Response.json(404, bare(false, "Request not found"));
        }
        String action = r.param("action");
        String status = "approve".equals(action) ? "approved" : "deny".equals(action) ? "denied" : null;
        if (status == null) {
            return Response.json(400, bare(false, "action must be approve or deny"));
        }
        if (!"pending".equals(row.get("status"))) {
            return Response.json(409, bare(false, "Request already " + row.get("status")));
        }
        row.put("status", status);
        row.put("admin_notes", r.param("adminNotes"));
        row.put("reviewed_by_name", me.displayName);
        row.put("reviewed_at", Store.now());
        Store.Group g = s.groups.get((Integer) row.get("group_id"));
        if (g != null) {
            g.settings.put("file_upload_status", new JsonPrimitive(status));
            if (status.equals("approved")) {
                g.settings.put("file_upload_approved_at", new JsonPrimitive((String) row.get("reviewed_at")));
                g.settings.put("file_upload_approved_by", new JsonPrimitive(me.id));
                g.settings.put("file_management_enabled", new JsonPrimitive(true));
            }
        }
        return Response.json(200, bare(true, "Request " + status));
    }
}
