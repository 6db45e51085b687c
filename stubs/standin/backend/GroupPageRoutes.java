package standin.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Part of the stand-in backend (see StandInBackend): the membership rules every group route shares
 * (members read, the owner and moderators, or an admin, manage), and the group page routes' small
 * request helpers.
 */
public final class GroupPageRoutes {
    private GroupPageRoutes() {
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
