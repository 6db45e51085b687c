package standin.backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in backend (see StandInBackend): push-to-talk messages, the call log and the
 * notifications the app polls for.
 *
 * <ul>
 *   <li>POST /api/messages/send (multipart: text parts recipient_type "user"/"group",
 *       recipient_id, duration in seconds, optional is_encrypted; file part audio_file): keeps
 *       the message and its audio for the recipient (a user, or every other member of a group)
 *       and queues a PTT notification for each recipient. Data {message_id, recipient_type, recipient_id,
 *       recipient_count, duration, created_at}.</li>
 *   <li>GET /api/messages/recent: the caller's newest messages in both directions as CallLogEntry
 *       JSON (camelCase field names), at most limit (100) of them; with recipient_type and
 *       recipient_id only those in that group or exchanged with that user. data is that JSON
 *       array as a string, because both readers (CallLogFragment, CallHistoryActivity) parse
 *       {@code response.getData().toString()} as a JSON array.</li>
 *   <li>GET /api/messages/{id}/audio (raw bytes, for the sender and the recipients, until deleted
 *       or 48 hours old), POST /api/messages/{id}/played, DELETE
 *       /api/messages/{messageId}/recording.</li>
 *   <li>POST /api/notifications/register {device_id, device_type}; POST
 *       /api/notifications/poll {device_id}: the caller's undelivered notifications [{id, title,
 *       body, type, data, created_at}], each then counted as delivered; id and every id inside
 *       data are strings and data is a JSON string (NotificationPollingService); POST
 *       /api/notifications/mark_read {notification_id, play_method, device_id}.</li>
 * </ul>
 * Message rows ({@link #MESSAGES_TABLE}) hold sender_id, recipient_type, recipient_id, recipients
 * (user ids), duration, audio (bytes, null once deleted), audio_type, is_encrypted, created_at,
 * created_ms, delivered_to and played_by (user ids), and audio_downloads once the audio was
 * fetched.
 */
public final class MessageRoutes {
    public static final String MESSAGES_TABLE = "messages";
    /** Rows {user_id, type, title, body, data, message_id, delivered, read, created_at ...}. */
    public static final String NOTIFICATIONS_TABLE = "notifications";
    /** How long a message's audio is kept (the call log says 48 hours). */
    public static final long AUDIO_LIFETIME_MS = 48L * 60 * 60 * 1000;
    private static final int RECENT_LIMIT = 100;

    private MessageRoutes() {
    }

    static void register(StandInBackend b) {
        b.route("POST", "/api/messages/send", MessageRoutes::send);
        b.route("GET", "/api/messages/recent", (r, s) -> {
            Store.User me = r.user();
            String withType = r.param("recipient_type");
            int withId = r.intParam("recipient_id", 0);
            int limit = r.intParam("limit", RECENT_LIMIT);
            List<Map<String, Object>> entries = new ArrayList<>();
            for (Map<String, Object> m : newestFirst(s)) {
                if (entries.size() >= limit) {
                    break;
                }
                if (isParticipant(m, me.id) && (withType == null || isWith(m, me.id, withType, withId))) {
                    entries.add(callLogEntry(s, m, me, r.host));
                }
            }
            return Response.ok(Response.GSON.toJson(entries));
        });
        b.route("GET", "/api/messages/{id}/audio", MessageRoutes::audio);
        b.route("POST", "/api/messages/{messageId}/played", MessageRoutes::played);
        b.route("DELETE", "/api/messages/{messageId}/recording", MessageRoutes::deleteRecording);
        b.route("POST", "/api/notifications/register", (r, s) -> {
            Store.User me = r.user();
            String deviceId = r.param("device_id");
            if (deviceId == null || deviceId.isEmpty()) {
                return Response.fail(400, "device_id is required");
            }
            Map<String, Object> device = DeviceRoutes.device(s, deviceId, me);
            if (r.param("device_type") != null) {
                device.put("device_type", r.param("device_type"));
            }
            device.put("notifications_registered", true);
            return Response.ok("Device registered", null);
        });
        b.route("POST", "/api/notifications/poll", MessageRoutes::poll);
        b.route("POST", "/api/notifications/mark_read", MessageRoutes::markRead);
    }

    // ---- sending ------------------------------------------------------------------------------

    private static Response send(Request r, Store s) {
        Store.User me = r.user();
        String type = r.param("recipient_type");
        if (type == null || !(type.equals("user") || type.equals("group"))) {
            return Response.fail(400, "recipient_type must be user or group");
        }
        int recipientId = AccountRoutes.intParam(r, "recipient_id");
        int duration = r.intParam("duration", 0);
        Request.Part audio = r.part("audio_file");
        if (audio == null || audio.data.length == 0) {
            return Response.fail(400, "No audio file (multipart part \"audio_file\")");
        }

        List<Integer> recipients = new ArrayList<>();
        String recipientName;
        if (type.equals("user")) {
            Store.User to = s.users.get(recipientId);
            if (to == null) {
                return Response.fail(404, "Recipient not found");
            }
            if (to.id == me.id) {
                return Response.fail(400, "You cannot send a message to yourself");
            }
            recipients.add(to.id);
            recipientName = to.displayName;
        } else {
            Store.Group g = s.group(recipientId);
            if (!g.members.containsKey(me.id)) {
                return Response.fail(403, "You are not a member of this group");
            }
            if (ContactRoutes.isMutedInGroup(s, g.id, me.id)) {
                return Response.fail(403, "You are muted in this group");
            }
            for (Integer member : g.members.keySet()) {
                if (member != me.id) {
                    recipients.add(member);
                }
            }
            recipientName = g.name;
        }

        Map<String, Object> m = new LinkedHashMap<>();
        m.put("sender_id", me.id);
        m.put("recipient_type", type);
        m.put("recipient_id", recipientId);
        m.put("recipients", recipients);
        m.put("duration", Math.max(0, duration));
        m.put("audio", audio.data);
        m.put("audio_type", audio.contentType == null || audio.contentType.contains("*")
                ? "application/octet-stream" : audio.contentType);
        m.put("audio_name", audio.fileName);
        m.put("is_encrypted", "true".equals(r.param("is_encrypted")));
        m.put("created_at", Store.now());
        m.put("created_ms", System.currentTimeMillis());
        m.put("delivered_to", new ArrayList<Integer>());
        m.put("played_by", new ArrayList<Integer>());
        s.table(MESSAGES_TABLE).insert(m);
        int messageId = (Integer) m.get("id");

        for (Integer to : recipients) {
            Map<String, String> data = new LinkedHashMap<>();
            data.put("message_id", String.valueOf(messageId));
            data.put("sender_id", String.valueOf(me.id));
            data.put("sender_name", me.displayName);
            data.put("sender_username", me.username);
            data.put("recipient_type", type);
            data.put("recipient_id", String.valueOf(recipientId));
            Map<String, Object> n = new LinkedHashMap<>();
            n.put("user_id", to);
            n.put("type", "ptt_message");
            n.put("title", "New PTT message");
            n.put("body", type.equals("group")
                    ? me.displayName + " in " + recipientName : "Message from " + me.displayName);
            n.put("data", Response.GSON.toJson(data));
            n.put("message_id", messageId);
            n.put("delivered", false);
            n.put("read", false);
            n.put("created_at", m.get("created_at"));
            s.table(NOTIFICATIONS_TABLE).insert(n);
        }

        Map<String, Object> data = new LinkedHashMap<>();
        data.put("message_id", messageId);
        data.put("recipient_type", type);
        data.put("recipient_id", recipientId);
        data.put("recipient_count", recipients.size());
        data.put("duration", m.get("duration"));
        data.put("created_at", m.get("created_at"));
        return Response.ok("Message sent to " + recipientName, data);
    }

    // ---- message access -----------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private static List<Integer> ids(Map<String, Object> m, String key) {
        return (List<Integer>) m.get(key);
    }

    private static boolean isParticipant(Map<String, Object> m, int userId) {
        return Integer.valueOf(userId).equals(m.get("sender_id")) || ids(m, "recipients").contains(userId);
    }

    /** Whether the message is in that group, or exchanged between the caller and that user. */
    private static boolean isWith(Map<String, Object> m, int me, String type, int id) {
        if (type.equals("group")) {
            return "group".equals(m.get("recipient_type")) && Integer.valueOf(id).equals(m.get("recipient_id"));
        }
        return Integer.valueOf(id).equals(m.get("sender_id")) || Integer.valueOf(me).equals(m.get("sender_id"))
                && "user".equals(m.get("recipient_type")) && Integer.valueOf(id).equals(m.get("recipient_id"));
    }

    private static boolean audioAvailable(Map<String, Object> m) {
        return m.get("audio") != null
                && System.currentTimeMillis() <= (Long) m.get("created_ms") + AUDIO_LIFETIME_MS;
    }

    /** The message the caller sent or received, or a 404 failure. */
    private static Map<String, Object> message(Request r, Store s, String param, Store.User me) {
        Map<String, Object> m = s.table(MESSAGES_TABLE).get(AccountRoutes.intPath(r, param));
        if (m == null || !isParticipant(m, me.id)) {
            throw new Response.Failure(404, "Message not found");
        }
        return m;
    }

    private static List<Map<String, Object>> newestFirst(Store s) {
        List<Map<String, Object>> all = s.table(MESSAGES_TABLE).all();
        java.util.Collections.reverse(all);
        return all;
    }

    private static Response audio(Request r, Store s) {
        Store.User me = r.user();
        Map<String, Object> m = message(r, s, "id", me);
        if (m.get("audio") == null) {
            return Response.fail(404, "Recording deleted");
        }
        if (!audioAvailable(m)) {
            return Response.fail(404, "Audio expired");
        }
        m.merge("audio_downloads", 1, (a, b) -> (Integer) a + (Integer) b);
        return Response.bytes((String) m.get("audio_type"), (byte[]) m.get("audio"));
    }

    private static Response played(Request r, Store s) {
        Store.User me = r.user();
        Map<String, Object> m = message(r, s, "messageId", me);
        if (ids(m, "recipients").contains(me.id)) {
            addOnce(ids(m, "delivered_to"), me.id);
            addOnce(ids(m, "played_by"), me.id);
        }
        return Response.ok("Marked as played", null);
    }

    private static Response deleteRecording(Request r, Store s) {
        Store.User me = r.user();
        Map<String, Object> m = message(r, s, "messageId", me);
        m.put("audio", null);
        m.put("audio_deleted_at", Store.now());
        m.put("audio_deleted_by", me.id);
        return Response.ok("Recording deleted", null);
    }

    private static void addOnce(List<Integer> list, int id) {
        if (!list.contains(id)) {
            list.add(id);
        }
    }

    // ---- notifications ------------------------------------------------------------------------

    /**
     * Queues a notification for the user's next poll (other areas' news: events, polls, contact
     * requests). Its data goes out as a JSON object, ids as numbers.
     */
    public static Map<String, Object> notify(Store s, int userId, String type, String title, String body,
                                             Map<String, Object> data) {
        Map<String, Object> n = new LinkedHashMap<>();
        n.put("user_id", userId);
        n.put("type", type);
        n.put("title", title);
        n.put("body", body);
        n.put("data", data);
        n.put("delivered", false);
        n.put("read", false);
        n.put("created_at", Store.now());
        return s.table(NOTIFICATIONS_TABLE).insert(n);
    }

    private static Response poll(Request r, Store s) {
        Store.User me = r.user();
        String deviceId = r.param("device_id");
        if (deviceId != null && !deviceId.isEmpty()) {
            DeviceRoutes.device(s, deviceId, me).put("last_poll", Store.now());
        }
        List<Map<String, Object>> data = new ArrayList<>();
        for (Map<String, Object> n : s.table(NOTIFICATIONS_TABLE).where("user_id", me.id)) {
            if (Boolean.TRUE.equals(n.get("delivered"))) {
                continue;
            }
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("id", String.valueOf(n.get("id")));
            o.put("title", n.get("title"));
            o.put("body", n.get("body"));
            o.put("type", n.get("type"));
            o.put("data", n.get("data"));
            o.put("created_at", n.get("created_at"));
            data.add(o);
            n.put("delivered", true);
            n.put("delivered_at", Store.now());
            n.put("delivered_device", deviceId);
            Object messageId = n.get("message_id");
            if (messageId != null) {
                Map<String, Object> m = s.table(MESSAGES_TABLE).get((Integer) messageId);
                if (m != null) {
                    addOnce(ids(m, "delivered_to"), me.id);
                }
            }
        }
        return Response.ok(data);
    }

    private static Response markRead(Request r, Store s) {
        Store.User me = r.user();
        Map<String, Object> n = s.table(NOTIFICATIONS_TABLE).get(AccountRoutes.intParam(r, "notification_id"));
        if (n == null || !Integer.valueOf(me.id).equals(n.get("user_id"))) {
            return Response.fail(404, "Notification not found");
        }
        n.put("delivered", true);
        n.put("read", true);
        n.put("read_at", Store.now());
        n.put("play_method", r.param("play_method"));
        return Response.ok("Notification marked as read", null);
    }

    // ---- call log -----------------------------------------------------------------------------

    /** The newest message sender sent viewer whose audio can still be played, as a string id. */
    static String lastMessageIdFrom(Store s, int senderId, int viewerId) {
        for (Map<String, Object> m : newestFirst(s)) {
            if (Integer.valueOf(senderId).equals(m.get("sender_id")) && ids(m, "recipients").contains(viewerId)
                    && audioAvailable(m)) {
                return String.valueOf(m.get("id"));
            }
        }
        return null;
    }

    /**
     * CallLogEntry JSON of the messages between me and other, newest first: direct messages both
     * ways, and group messages other sent me.
     */
    static List<Map<String, Object>> callLogWith(Store s, Store.User me, int other, String host) {
        List<Map<String, Object>> entries = new ArrayList<>();
        for (Map<String, Object> m : newestFirst(s)) {
            boolean mine = Integer.valueOf(me.id).equals(m.get("sender_id"))
                    && "user".equals(m.get("recipient_type")) && Integer.valueOf(other).equals(m.get("recipient_id"));
            boolean theirs = Integer.valueOf(other).equals(m.get("sender_id")) && ids(m, "recipients").contains(me.id);
            if (mine || theirs) {
                entries.add(callLogEntry(s, m, me, host));
            }
        }
        return entries;
    }

    /**
     * One message as models.CallLogEntry reads it (camelCase field names), seen by viewer. Keys
     * without a value are left out, since CallLogEntry.fromJsonObject refuses JSON nulls.
     */
    static Map<String, Object> callLogEntry(Store s, Map<String, Object> m, Store.User viewer, String host) {
        int senderId = (Integer) m.get("sender_id");
        boolean outgoing = senderId == viewer.id;
        boolean group = "group".equals(m.get("recipient_type"));
        int recipientId = (Integer) m.get("recipient_id");
        Store.User sender = s.users.get(senderId);
        List<Integer> played = ids(m, "played_by");
        List<Integer> delivered = ids(m, "delivered_to");

        Map<String, Object> e = new LinkedHashMap<>();
        e.put("messageId", m.get("id"));
        e.put("senderId", senderId);
        put(e, "senderName", sender == null ? null : sender.displayName);
        put(e, "senderProfilePicture", pictureOf(sender));
        if (group) {
            Store.Group g = s.groups.get(recipientId);
            e.put("recipientId", recipientId);
            put(e, "recipientName", g == null ? null : g.name);
        } else {
            Store.User to = s.users.get(recipientId);
            e.put("recipientId", recipientId);
            put(e, "recipientName", to == null ? null : to.displayName);
            put(e, "recipientProfilePicture", pictureOf(to));
        }
        e.put("timestamp", m.get("created_at"));
        e.put("type", outgoing ? "outgoing" : "incoming");
        String status;
        if (outgoing) {
            status = !played.isEmpty() ? "read" : !delivered.isEmpty() ? "delivered" : "sent";
        } else {
            status = played.contains(viewer.id) ? "read" : "delivered";
        }
        e.put("status", status);
        if (m.get("audio") != null) {
            e.put("audioUrl", "https://" + host + "/api/messages/" + m.get("id") + "/audio");
        }
        e.put("durationSeconds", m.get("duration"));
        Map<String, Object> device = DeviceRoutes.latestDevice(s, senderId);
        if (device != null) {
            put(e, "deviceType", device.get("device_type"));
            put(e, "deviceName", device.get("device_name"));
        }
        e.put("isAutoPlay", false);
        e.put("hasBeenPlayed", outgoing ? !played.isEmpty() : played.contains(viewer.id));
        e.put("audioExpiresAt", (Long) m.get("created_ms") + AUDIO_LIFETIME_MS);
        e.put("autoDeleteAfterRead", false);
        return e;
    }

    private static String pictureOf(Store.User u) {
        return u == null || u.avatarUrl == null ? null : u.avatarUrl.substring(u.avatarUrl.lastIndexOf('/') + 1);
    }

    private static void put(Map<String, Object> map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }
}
