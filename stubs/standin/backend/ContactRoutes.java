package standin.backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in backend (see StandInBackend): contacts, contact requests and mutes.
 *
 * <ul>
 *   <li>GET /api/contacts: the caller's contacts as User JSON (AccountRoutes.userJson), favorites
 *       first, then by name.</li>
 *   <li>GET /api/users/search?email= | ?q=: other users whose email (email=) or username, display
 *       name or email (q=) contains the text.</li>
 *   <li>POST /api/contacts/search {email}: sends a contact request to the user with that email or
 *       username, and tells that user through a "contact_request" notification {request_id,
 *       sender_id, sender_name}. When that user already asked the caller, their request is
 *       accepted instead.</li>
 *   <li>GET /api/contacts/requests: pending requests in both directions as ContactRequest JSON
 *       {id, username, display_name, email (the other person), direction "incoming"/"outgoing",
 *       status, created_at}.</li>
 *   <li>POST /api/contacts/respond {request_id, action "accept"/"decline"/"reject" or status
 *       "accepted"/"declined"/"rejected"}: only the recipient answers; accepting makes both users
 *       contacts. POST /api/contacts/cancel {request_id}: only the sender cancels.</li>
 *   <li>POST /api/contacts/favorite {user_id|contact_id, action "add"/"remove"}, DELETE
 *       /api/contacts/favorite; DELETE /api/contacts/delete/{contactId} (both sides).</li>
 *   <li>POST /api/contacts/mute {contact_id, is_muted}: the caller's own mute of a user.</li>
 *   <li>POST /api/groups/{groupId}/mute {member_id, is_muted}: an owner or moderator mutes a member
 *       in the group (rows of {@link #GROUP_MUTES_TABLE}); a muted member cannot talk to the
 *       group.</li>
 *   <li>GET /api/call_log/contact/{contactId}: CallLogEntry JSON of the messages between the two.</li>
 * </ul>
 * Data of the answers the app reads as ApiResponse&lt;String&gt; (contacts/search,
 * contacts/respond) is null.
 */
public final class ContactRoutes {
    /** Rows {from_user_id, to_user_id, status, created_at, responded_at}. */
    public static final String REQUESTS_TABLE = "contact_requests";
    /** Rows {group_id, member_id, muted_by, created_at}: members muted in a group. */
    public static final String GROUP_MUTES_TABLE = "group_mutes";

    private ContactRoutes() {
    }

    static void register(StandInBackend b) {
        b.route("GET", "/api/contacts", ContactRoutes::contacts);
        b.route("GET", "/api/users/search", ContactRoutes::search);
        b.route("POST", "/api/contacts/search", ContactRoutes::sendRequest);
        b.route("GET", "/api/contacts/requests", ContactRoutes::requests);
        b.route("POST", "/api/contacts/respond", ContactRoutes::respond);
        b.route("POST", "/api/contacts/cancel", ContactRoutes::cancel);
        b.route("POST", "/api/contacts/favorite", (r, s) -> favorite(r, s, !"remove".equalsIgnoreCase(r.param("action"))));
        b.route("DELETE", "/api/contacts/favorite", (r, s) -> favorite(r, s, false));
        b.route("DELETE", "/api/contacts/delete/{contactId}", ContactRoutes::deleteContact);
        b.route("POST", "/api/contacts/mute", ContactRoutes::muteContact);
        b.route("POST", "/api/groups/{groupId}/mute", ContactRoutes::muteGroupMember);
        b.route("GET", "/api/call_log/contact/{contactId}", (r, s) -> {
            Store.User me = r.user();
            int other = AccountRoutes.intPath(r, "contactId");
            if (!s.users.containsKey(other)) {
                return Response.fail(404, "User not found");
            }
            return Response.ok(MessageRoutes.callLogWith(s, me, other, r.host));
        });
    }

    /** Whether the member is muted in the group by its owner or a moderator. */
    public static boolean isMutedInGroup(Store s, int groupId, int memberId) {
        return groupMute(s, groupId, memberId) != null;
    }

    private static Map<String, Object> groupMute(Store s, int groupId, int memberId) {
        for (Map<String, Object> row : s.table(GROUP_MUTES_TABLE).where("group_id", groupId)) {
            if (Integer.valueOf(memberId).equals(row.get("member_id"))) {
                return row;
            }
        }
        return null;
    }

    private static Response contacts(Request r, Store s) {
        Store.User me = r.user();
        List<Store.User> list = new ArrayList<>();
        for (Integer id : s.contactsOf(me.id).keySet()) {
            Store.User u = s.users.get(id);
            if (u != null) {
                list.add(u);
            }
        }
        list = AccountRoutes.usersSorted(list);
        List<Map<String, Object>> data = new ArrayList<>();
        for (boolean favorites : new boolean[] {true, false}) {
            for (Store.User u : list) {
                if (s.contactsOf(me.id).get(u.id).favorite == favorites) {
                    data.add(AccountRoutes.userJson(s, me, u, r.host));
                }
            }
        }
        return Response.ok(data);
    }

    private static Response search(Request r, Store s) {
        Store.User me = r.user();
        String email = r.query.get("email");
        String q = r.query.get("q");
        String text = AccountRoutes.firstNonEmpty(email, q);
        if (text == null) {
            return Response.fail(400, "email or q is required");
        }
        String needle = text.trim().toLowerCase();
        boolean byEmail = email != null && !email.trim().isEmpty();
        List<Map<String, Object>> data = new ArrayList<>();
        for (Store.User u : AccountRoutes.usersSorted(s.users.values())) {
            if (u.id == me.id) {
                continue;
            }
            boolean match = contains(u.email, needle)
                    || (!byEmail && (contains(u.username, needle) || contains(u.displayName, needle)));
            if (match && data.size() < 50) {
                data.add(AccountRoutes.userJson(s, me, u, r.host));
            }
        }
        return Response.ok(data);
    }

    private static boolean contains(String value, String needle) {
        return value != null && value.toLowerCase().contains(needle);
    }

    private static Response sendRequest(Request r, Store s) {
        Store.User me = r.user();
        String target = AccountRoutes.firstNonEmpty(r.param("email"), r.param("username"));
        if (target == null) {
            return Response.fail(400, "email is required");
        }
        Store.User other = s.userByLogin(target.trim());
        if (other == null) {
            return Response.fail(404, "User not found");
        }
        if (other.id == me.id) {
            return Response.fail(400, "You cannot add yourself as a contact");
        }
        if (s.contactsOf(me.id).containsKey(other.id)) {
            return Response.fail(409, "Already in your contacts");
        }
        Store.Table t = s.table(REQUESTS_TABLE);
        for (Map<String, Object> row : t.where("status", "pending")) {
            if (is(row, "from_user_id", me.id) && is(row, "to_user_id", other.id)) {
                return Response.fail(409, "Contact request already sent");
            }
            if (is(row, "from_user_id", other.id) && is(row, "to_user_id", me.id)) {
                // They asked first: asking back accepts their request.
                row.put("status", "accepted");
                row.put("responded_at", Store.now());
                s.addContact(me.id, other.id);
                return Response.ok("Contact request accepted", null);
            }
        }
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("from_user_id", me.id);
        row.put("to_user_id", other.id);
        row.put("status", "pending");
        row.put("created_at", Store.now());
        t.insert(row);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("request_id", row.get("id"));
        data.put("sender_id", me.id);
        data.put("sender_name", me.displayName);
        MessageRoutes.notify(s, other.id, "contact_request", "Contact request",
                me.displayName + " wants to add you as a contact", data);
        return Response.ok("Contact request sent", null);
    }

    private static Response requests(Request r, Store s) {
        Store.User me = r.user();
        List<Map<String, Object>> data = new ArrayList<>();
        for (String direction : new String[] {"incoming", "outgoing"}) {
            for (Map<String, Object> row : s.table(REQUESTS_TABLE).where("status", "pending")) {
                boolean incoming = is(row, "to_user_id", me.id);
                boolean outgoing = is(row, "from_user_id", me.id);
                if (direction.equals("incoming") ? !incoming : !outgoing) {
                    continue;
                }
                Store.User other = s.users.get((Integer) row.get(incoming ? "from_user_id" : "to_user_id"));
                if (other == null) {
                    continue;
                }
                Map<String, Object> o = new LinkedHashMap<>();
                o.put("id", row.get("id"));
                o.put("username", other.username);
                o.put("display_name", other.displayName);
                o.put("email", other.email);
                o.put("direction", direction);
                o.put("status", row.get("status"));
                o.put("created_at", row.get("created_at"));
                data.add(o);
            }
        }
        return Response.ok(data);
    }

    private static Map<String, Object> request(Request r, Store s) {
        Map<String, Object> row = s.table(REQUESTS_TABLE).get(AccountRoutes.intParam(r, "request_id"));
        if (row == null) {
            throw new Response.Failure(404, "Contact request not found");
        }
        return row;
    }

    private static Response respond(Request r, Store s) {
        Store.User me = r.user();
        Map<String, Object> row = request(r, s);
        if (!is(row, "to_user_id", me.id)) {
            return Response.fail(404, "Contact request not found");
        }
        String answer = AccountRoutes.firstNonEmpty(r.param("action"), r.param("status"));
        String status;
        switch (answer == null ? "" : answer.trim().toLowerCase()) {
            case "accept":
            case "accepted":
                status = "accepted";
                break;
            case "decline":
            case "declined":
                status = "declined";
                break;
            case "reject":
            case "rejected":
                status = "rejected";
                break;
            default:
                return Response.fail(400, "action must be accept or decline");
        }
        if (!"pending".equals(row.get("status"))) {
            return Response.fail(409, "Contact request already " + row.get("status"));
        }
        row.put("status", status);
        row.put("responded_at", Store.now());
        if (status.equals("accepted")) {
            s.addContact((Integer) row.get("from_user_id"), me.id);
            return Response.ok("Contact request accepted", null);
        }
        return Response.ok("Contact request " + status, null);
    }

    private static Response cancel(Request r, Store s) {
        Store.User me = r.user();
        Map<String, Object> row = request(r, s);
        if (!is(row, "from_user_id", me.id)) {
            return Response.fail(404, "Contact request not found");
        }
        if (!"pending".equals(row.get("status"))) {
            return Response.fail(409, "Contact request already " + row.get("status"));
        }
        row.put("status", "cancelled");
        row.put("responded_at", Store.now());
        return Response.ok("Contact request cancelled", null);
    }

    private static Response favorite(Request r, Store s, boolean favorite) {
        Store.User me = r.user();
        int id = AccountRoutes.intParam(r, "user_id", "contact_id");
        Store.Contact c = s.contactsOf(me.id).get(id);
        if (c == null) {
            return Response.fail(404, "Not in your contacts");
        }
        c.favorite = favorite;
        return Response.ok(favorite ? "Added to favorites" : "Removed from favorites", null);
    }

    private static Response deleteContact(Request r, Store s) {
        Store.User me = r.user();
        int id = AccountRoutes.intPath(r, "contactId");
        if (s.contactsOf(me.id).remove(id) == null) {
            return Response.fail(404, "Not in your contacts");
        }
        s.contactsOf(id).remove(me.id);
        return Response.ok("Contact removed", null);
    }

    private static Response muteContact(Request r, Store s) {
        Store.User me = r.user();
        int id = AccountRoutes.intParam(r, "contact_id", "user_id");
        if (r.param("is_muted") == null) {
            return Response.fail(400, "is_muted is required");
        }
        boolean muted = r.boolParam("is_muted", false);
        if (!s.users.containsKey(id) || id == me.id) {
            return Response.fail(404, "User not found");
        }
        Store.Contact c = s.contactsOf(me.id).get(id);
        if (c != null) {
            c.muted = muted;
        } else {
            Store.Table t = s.table(AccountRoutes.USER_MUTES_TABLE);
            for (Map<String, Object> row : t.where("user_id", me.id)) {
                if (is(row, "muted_user_id", id)) {
                    t.remove((Integer) row.get("id"));
                }
            }
            if (muted) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("user_id", me.id);
                row.put("muted_user_id", id);
                t.insert(row);
            }
        }
        return Response.ok(muted ? "Muted" : "Unmuted", null);
    }

    private static Response muteGroupMember(Request r, Store s) {
        Store.User me = r.user();
        Store.Group g = s.group(AccountRoutes.intPath(r, "groupId"));
        int memberId = AccountRoutes.intParam(r, "member_id", "user_id");
        if (r.param("is_muted") == null) {
            return Response.fail(400, "is_muted is required");
        }
        boolean muted = r.boolParam("is_muted", false);
        if (!GroupPageRoutes.canManage(g, me)) {
            return Response.fail(403, "Only the group owner or a moderator can mute members");
        }
        String role = g.members.get(memberId);
        if (role == null) {
            return Response.fail(404, "Not a member of this group");
        }
        if (memberId == me.id) {
            return Response.fail(400, "You cannot mute yourself");
        }
        if ("owner".equals(role)) {
            return Response.fail(403, "The group owner cannot be muted");
        }
        Map<String, Object> row = groupMute(s, g.id, memberId);
        if (muted && row == null) {
            row = new LinkedHashMap<>();
            row.put("group_id", g.id);
            row.put("member_id", memberId);
            row.put("muted_by", me.id);
            row.put("created_at", Store.now());
            s.table(GROUP_MUTES_TABLE).insert(row);
        } else if (!muted && row != null) {
            s.table(GROUP_MUTES_TABLE).remove((Integer) row.get("id"));
        }
        return Response.ok(muted ? "Member muted in group" : "Member unmuted in group", null);
    }

    private static boolean is(Map<String, Object> row, String key, int value) {
        return Integer.valueOf(value).equals(row.get(key));
    }
}
