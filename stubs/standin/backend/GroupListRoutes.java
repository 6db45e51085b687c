package standin.backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in backend (see StandInBackend): the signed-in user's groups, as the main
 * screen reads them (Board-tab check, notification taps that open a group page).
 *
 * <ul>
 *   <li>GET /api/groups: the groups the caller is a member of, as com.telnelor.models.Group JSON
 *       ({@link #groupJson}).</li>
 * </ul>
 */
public final class GroupListRoutes {
    private GroupListRoutes() {
    }

    static void register(StandInBackend b) {
        b.route("GET", "/api/groups", (r, s) -> {
            Store.User me = r.user();
            List<Map<String, Object>> data = new ArrayList<>();
            for (Store.Group g : s.groups.values()) {
                if (g.members.containsKey(me.id)) {
                    data.add(groupJson(g, me));
                }
            }
            return Response.ok(data);
        });
    }

    /**
     * A group seen by viewer: id, name, description, owner_id, is_public, has_pin, avatar,
     * member_count, user_role (the viewer's role), created_at, and every entry of the group's
     * settings (board_enabled, features ...) under its own key.
     */
    static Map<String, Object> groupJson(Store.Group g, Store.User viewer) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("id", g.id);
        o.put("name", g.name);
        o.put("description", g.description);
        o.put("owner_id", g.ownerId);
        o.put("is_public", g.isPublic);
        o.put("has_pin", g.pin != null);
        o.put("avatar", g.avatar);
        o.put("member_count", g.members.size());
        o.put("user_role", g.members.get(viewer.id));
        o.put("created_at", g.createdAt);
        o.putAll(g.settings);
        return o;
    }
}
