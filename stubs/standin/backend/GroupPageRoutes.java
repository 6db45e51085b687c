package standin.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Part of the stand-in backend (see StandInBackend): what the group page reads about its group
 * beside its own content, and the membership rules every group-page route shares (members read,
 * the owner and moderators, or an admin, manage).
 *
 * <ul>
 *   <li>GET /api/groups/my-groups: the caller's groups as Group JSON, user_role being the
 *       caller's role in each.</li>
 *   <li>GET /api/groups/{id}/members (members): User JSON (AccountRoutes.userJson) with role the
 *       group role, in joining order.</li>
 *   <li>GET /api/board/folders/{boardId}?parent= and GET /api/board/media/{groupId}?folder_id=
 *       (members): a group's board folders and media, rows of {@link #FOLDERS_TABLE} and
 *       {@link #MEDIA_TABLE}, as the presentation's media pager reads them.</li>
 * </ul>
 */
public final class GroupPageRoutes {
    /** Rows {board_id, parent_id, folder_name, folder_color, created_at}; a board's id is its group's. */
    public static final String FOLDERS_TABLE = "board_folders";
    /** Rows {group_id, folder_id, user_id, uploader_name, file_name, file_url, file_type, mime_type, file_size, uploaded_at}. */
    public static final String MEDIA_TABLE = "board_media";

    private GroupPageRoutes() {
    }

    static void register(StandInBackend b) {
        b.route("GET", "/api/groups/my-groups", (r, s) -> {
            Store.User me = r.user();
            List<Map<String, Object>> data = new ArrayList<>();
            for (Store.Group g : s.groups.values()) {
                if (g.members.containsKey(me.id)) {
                    data.add(groupJson(g, me));
                }
            }
            return Response.ok(data);
        });
        b.route("GET", "/api/groups/{id}/members", (r, s) -> {
            Store.Group g = memberGroup(r, s, AccountRoutes.intPath(r, "id"));
            List<Map<String, Object>> data = new ArrayList<>();
            for (Map.Entry<Integer, String> m : g.members.entrySet()) {
                Store.User u = s.users.get(m.getKey());
                if (u != null) {
                    Map<String, Object> o = AccountRoutes.userJson(s, r.user(), u, r.host);
                    o.put("role", m.getValue());
                    data.add(o);
                }
            }
            return Response.ok(data);
        });
        b.route("GET", "/api/board/folders/{boardId}", (r, s) -> {
            Store.Group g = memberGroup(r, s, AccountRoutes.intPath(r, "boardId"));
            String parent = r.query.get("parent");
            Integer parentId = parent == null || parent.isEmpty() ? null : AccountRoutes.intParam(r, "parent");
            List<Map<String, Object>> data = new ArrayList<>();
            for (Map<String, Object> row : s.table(FOLDERS_TABLE).where("board_id", g.id)) {
                if (Objects.equals(parentId, row.get("parent_id"))) {
                    Map<String, Object> o = new LinkedHashMap<>(row);
                    o.put("file_count", s.table(MEDIA_TABLE).where("folder_id", row.get("id")).size());
                    data.add(o);
                }
            }
            return Response.ok(data);
        });
        b.route("GET", "/api/board/media/{groupId}", (r, s) -> {
            Store.Group g = memberGroup(r, s, AccountRoutes.intPath(r, "groupId"));
            String folder = r.query.get("folder_id");
            int limit = r.intParam("limit", Integer.MAX_VALUE);
            List<Map<String, Object>> data = new ArrayList<>();
            for (Map<String, Object> row : s.table(MEDIA_TABLE).where("group_id", g.id)) {
                if ((folder == null || Objects.equals(AccountRoutes.intParam(r, "folder_id"), row.get("folder_id")))
                        && data.size() < limit) {
                    data.add(new LinkedHashMap<>(row));
                }
            }
            return Response.ok(data);
        });
    }

    /** A group as com.telnelor.models.Group reads it, user_role being the viewer's role. */
    static Map<String, Object> groupJson(Store.Group g, Store.User viewer) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("id", g.id);
        o.put("name", g.name);
        o.put("description", g.description);
        o.put("owner_id", g.ownerId);
        o.put("is_public", g.isPublic);
        o.put("created_at", g.createdAt);
        o.put("member_count", g.members.size());
        o.put("avatar", g.avatar);
        o.put("has_pin", g.pin != null);
        o.put("user_role", g.members.get(viewer.id));
        o.putAll(g.settings);
        return o;
    }

    /** The group, when the caller is one of its members or an admin; 403 otherwise. */
    static Store.Group memberGroup(Request r, Store s, int groupId) {
        Store.Group g = s.group(groupId);
        Store.User me = r.user();
        if (!g.members.containsKey(me.id) && !me.isAdmin) {
            throw new Response.Failure(403, "You are not a member of this group");
        }
        return g;
    }

    /** Whether the user is the group's owner or a moderator, or an admin. */
    static boolean canManage(Store.Group g, Store.User u) {
        String role = g.members.get(u.id);
        return u.isAdmin || "owner".equals(role) || "moderator".equals(role);
    }

    /** The group, when the caller may manage it; 403 "Only ... can {what}" otherwise. */
    static Store.Group managedGroup(Request r, Store s, int groupId, String what) {
        Store.Group g = memberGroup(r, s, groupId);
        if (!canManage(g, r.user())) {
            throw new Response.Failure(403, "Only the group's owner or moderators can " + what);
        }
        return g;
    }

    /** The row of the table with the id given under param, or a 404 failure naming it. */
    static Map<String, Object> row(Store s, String table, Request r, String param, String what) {
        Map<String, Object> row = s.table(table).get(AccountRoutes.intParam(r, param));
        if (row == null) {
            throw new Response.Failure(404, what + " not found");
        }
        return row;
    }

    /** A required, non-blank text value, trimmed; a 400 failure "{label} is required" otherwise. */
    static String required(Request r, String name, String label) {
        String v = r.param(name);
        if (v == null || v.trim().isEmpty()) {
            throw new Response.Failure(400, label + " is required");
        }
        return v.trim();
    }

    /** A JSON body value as a plain Java value (String, Boolean, Integer, Double), or null. */
    static Object value(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return null;
        }
        if (!e.isJsonPrimitive()) {
            return e.toString();
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) {
            return p.getAsBoolean();
        }
        if (p.isNumber()) {
            double d = p.getAsDouble();
            return d == Math.rint(d) ? (Object) (int) d : (Object) d;
        }
        return p.getAsString();
    }
}
