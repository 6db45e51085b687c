package standin.backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in backend (see StandInBackend): GET /api/groups, the groups the caller is a
 * member of (ProfileFragment's "My Groups", SettingsFragment's group load), by name, as
 * com.telnelor.models.Group reads them: {id, name, description, owner_id, is_public, created_at,
 * member_count, avatar, user_role (the caller's role), has_pin} plus the group's own settings
 * (Store.Group.settings).
 */
public final class MemberGroupsRoutes {
    private MemberGroupsRoutes() {
    }

    static void register(StandInBackend b) {
        b.route("GET", "/api/groups", (r, s) -> {
            Store.User me = r.user();
            List<Map<String, Object>> data = new ArrayList<>();
            for (Store.Group g : s.groups.values()) {
                String role = g.members.get(me.id);
                if (role != null) {
                    Map<String, Object> o = new LinkedHashMap<>(g.settings);
                    o.put("id", g.id);
                    o.put("name", g.name);
                    o.put("description", g.description);
                    o.put("owner_id", g.ownerId);
                    o.put("is_public", g.isPublic);
                    o.put("created_at", g.createdAt);
                    o.put("member_count", g.members.size());
                    o.put("avatar", g.avatar);
                    o.put("user_role", role);
                    o.put("has_pin", g.pin != null);
                    data.add(o);
                }
            }
            data.sort((x, y) -> String.CASE_INSENSITIVE_ORDER.compare((String) x.get("name"), (String) y.get("name")));
            return Response.ok(data);
        });
    }
}
