package standin.backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Part of the stand-in backend (see StandInBackend): group boards, a board being its group (board
 * id = group id). Every route is for members of the group only.
 *
 * <ul>
 *   <li>GET /api/board/messages/{groupId}?limit: newest first, as models.BoardMessage reads them,
 *       is_own_message computed for the caller; reading marks them delivered to the caller.
 *       POST /api/board/messages {group_id, message, message_type, gif_url, gif_title}; PUT
 *       /api/board/messages/{id} {pinned}; DELETE /api/board/messages/{id} (the sender, the
 *       group's owner or moderators, or an admin).</li>
 *   <li>POST /api/delivery/bulk {message_ids}: per board message id, the confirmations
 *       [{user_id, status "notification_received", confirmed_at}] of the members who got it.</li>
 *   <li>GET /api/board/media/{groupId}?limit&amp;folder_id (files of that folder; root when absent
 *       or 0), POST /api/board/media (multipart: group_id, folder_id, the file in any file part;
 *       stored and served back under /uploads/board/; refused when the group's settings turned
 *       file uploads off), PUT /api/board/media/{id}/move
 *       {folder_id}, DELETE /api/board/media/{id}.</li>
 *   <li>GET /api/board/folders/{boardId}?parent (the folders in parent; root when absent or 0),
 *       GET /api/board/folder/{id}, GET /api/board/breadcrumbs/{id}, POST /api/board/folders
 *       {board_id, folder_name, parent_folder_id, description, folder_color}, PUT
 *       /api/board/folder/{id} {folder_name}, DELETE /api/board/folder/{id} (with its subfolders
 *       and files).</li>
 *   <li>POST /api/download_external_media.php {url, group_id, media_type, title}: keeps a copy of
 *       a file this server can reach (its own uploads, the GIF catalogue) and answers its
 *       local_url.</li>
 * </ul>
 */
public final class BoardRoutes {
    public static final String MESSAGES_TABLE = "board_messages";
    public static final String MEDIA_TABLE = "board_media";
    public static final String FOLDERS_TABLE = "board_folders";

    private BoardRoutes() {
    }

    static void register(StandInBackend b) {
        b.route("GET", "/api/board/messages/{groupId}", BoardRoutes::messages);
        b.route("POST", "/api/board/messages", BoardRoutes::postMessage);
        b.route("PUT", "/api/board/messages/{id}", (r, s) -> {
            Map<String, Object> m = message(r, s);
            m.put("is_pinned", r.boolParam("pinned", false));
            return Response.ok(Boolean.TRUE.equals(m.get("is_pinned")) ? "Message pinned" : "Message unpinned", null);
        });
        b.route("DELETE", "/api/board/messages/{id}", (r, s) -> {
            Map<String, Object> m = message(r, s);
            requireOwnerOrManager(s, r.user(), (Integer) m.get("group_id"), (Integer) m.get("sender_id"), "message");
            s.table(MESSAGES_TABLE).remove((Integer) m.get("id"));
            return Response.ok("Message deleted", null);
        });
        b.route("POST", "/api/delivery/bulk", BoardRoutes::deliveryBulk);
        b.route("GET", "/api/board/media/{groupId}", BoardRoutes::media);
        b.route("POST", "/api/board/media", BoardRoutes::upload);
        b.route("PUT", "/api/board/media/{id}/move", (r, s) -> {
            Map<String, Object> m = mediaRow(r, s);
            Integer folder = folderParam(r, s, "folder_id", (Integer) m.get("group_id"));
            m.put("folder_id", folder);
            return Response.ok("File moved", mediaJson(s, m));
        });
        b.route("DELETE", "/api/board/media/{id}", (r, s) -> {
            Map<String, Object> m = mediaRow(r, s);
            requireOwnerOrManager(s, r.user(), (Integer) m.get("group_id"), (Integer) m.get("user_id"), "file");
            deleteMedia(s, m);
            return Response.ok("File deleted", null);
        });
        b.route("GET", "/api/board/folders/{boardId}", (r, s) -> {
            int board = GroupPageRoutes.memberGroup(r, s, AccountRoutes.intPath(r, "boardId")).id;
            Integer parent = folderParam(r, s, "parent", board);
            List<Map<String, Object>> data = new ArrayList<>();
            for (Map<String, Object> f : s.table(FOLDERS_TABLE).where("board_id", board)) {
                if (java.util.Objects.equals(f.get("parent_folder_id"), parent)) {
                    data.add(folderJson(s, f));
                }
            }
            return Response.ok(data);
        });
        b.route("GET", "/api/board/folder/{id}", (r, s) -> Response.ok(folderJson(s, folder(r, s))));
        b.route("GET", "/api/board/breadcrumbs/{id}", (r, s) -> {
            List<Map<String, Object>> crumbs = new ArrayList<>();
            for (Map<String, Object> f = folder(r, s); f != null;
                 f = f.get("parent_folder_id") == null ? null : s.table(FOLDERS_TABLE).get((Integer) f.get("parent_folder_id"))) {
                crumbs.add(0, folderJson(s, f));
            }
            return Response.ok(Collections.singletonMap("breadcrumbs", crumbs));
        });
        b.route("POST", "/api/board/folders", BoardRoutes::createFolder);
        b.route("PUT", "/api/board/folder/{id}", (r, s) -> {
            Map<String, Object> f = folder(r, s);
            String name = AccountRoutes.firstNonEmpty(r.param("folder_name"));
            if (name == null) {
                return Response.fail(400, "Folder name is required");
            }
            requireUniqueName(s, (Integer) f.get("board_id"), (Integer) f.get("parent_folder_id"), name.trim(), f);
            f.put("folder_name", name.trim());
            return Response.ok("Folder renamed", folderJson(s, f));
        });
        b.route("DELETE", "/api/board/folder/{id}", (r, s) -> {
            deleteFolder(s, folder(r, s));
            return Response.ok("Folder deleted", null);
        });
        b.route("POST", "/api/download_external_media.php", BoardRoutes::downloadExternal);
    }

    // ---- access ---------------------------------------------------------------------------------

    private static void requireOwnerOrManager(Store s, Store.User u, int groupId, int ownerId, String what) {
        if (ownerId != u.id && !GroupPageRoutes.canManage(s.group(groupId), u)) {
            throw new Response.Failure(403, "You can only delete your own " + what);
        }
    }

    private static String name(Store.User u) {
        return u == null ? "Unknown" : u.displayName != null ? u.displayName : u.username;
    }

    // ---- messages -------------------------------------------------------------------------------

    /** The board message, for a member of its group, or a 404/403 failure. */
    static Map<String, Object> message(Request r, Store s) {
        Map<String, Object> m = s.table(MESSAGES_TABLE).get(AccountRoutes.intPath(r, "id"));
        if (m == null) {
            throw new Response.Failure(404, "Message not found");
        }
        GroupPageRoutes.memberGroup(r, s, (Integer) m.get("group_id"));
        return m;
    }

    /** The group's messages, newest first. */
    static List<Map<String, Object>> groupMessages(Store s, int groupId) {
        List<Map<String, Object>> list = s.table(MESSAGES_TABLE).where("group_id", groupId);
        Collections.reverse(list);
        return list;
    }

    private static Response messages(Request r, Store s) {
        Store.User me = r.user();
        int groupId = GroupPageRoutes.memberGroup(r, s, AccountRoutes.intPath(r, "groupId")).id;
        int limit = r.intParam("limit", 50);
        List<Map<String, Object>> data = new ArrayList<>();
        for (Map<String, Object> m : groupMessages(s, groupId)) {
            if (data.size() >= limit) {
                break;
            }
            @SuppressWarnings("unchecked")
            Map<Integer, String> delivered = (Map<Integer, String>) m.get("delivered_to");
            if (!Integer.valueOf(me.id).equals(m.get("sender_id"))) {
                delivered.putIfAbsent(me.id, Store.now());
            }
            data.add(messageJson(s, m, me));
        }
        return Response.ok(data);
    }

    /** One message as models.BoardMessage reads it, seen by viewer. */
    static Map<String, Object> messageJson(Store s, Map<String, Object> m, Store.User viewer) {
        Store.User sender = s.users.get((Integer) m.get("sender_id"));
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("id", m.get("id"));
        o.put("group_id", m.get("group_id"));
        o.put("sender_id", m.get("sender_id"));
        o.put("sender_name", name(sender));
        String avatar = sender == null ? null : sender.avatarUrl;
        o.put("sender_avatar", avatar == null ? null : avatar.substring(avatar.lastIndexOf('/') + 1));
        o.put("message", m.get("message"));
        o.put("message_type", m.get("message_type"));
        o.put("gif_url", m.get("gif_url"));
        o.put("is_gif", "gif".equals(m.get("message_type")));
        o.put("is_pinned", m.get("is_pinned"));
        o.put("is_own_message", viewer.id == (Integer) m.get("sender_id"));
        o.put("timestamp", (Long) m.get("created_ms") / 1000);
        o.put("created_at", m.get("created_at"));
        return o;
    }

    private static Response postMessage(Request r, Store s) {
        Store.User me = r.user();
        int groupId = GroupPageRoutes.memberGroup(r, s, AccountRoutes.intParam(r, "group_id")).id;
        String text = r.param("message");
        String type = AccountRoutes.firstNonEmpty(r.param("message_type"), "text");
        String gifUrl = AccountRoutes.firstNonEmpty(r.param("gif_url"));
        if ((text == null || text.trim().isEmpty()) && gifUrl == null) {
            return Response.fail(400, "Message is required");
        }
        if (ContactRoutes.isMutedInGroup(s, groupId, me.id)) {
            return Response.fail(403, "You are muted in this group");
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("group_id", groupId);
        m.put("sender_id", me.id);
        m.put("message", text == null ? "" : text.trim());
        m.put("message_type", type);
        m.put("gif_url", gifUrl);
        m.put("gif_title", r.param("gif_title"));
        m.put("is_pinned", false);
        m.put("created_at", Store.now());
        m.put("created_ms", System.currentTimeMillis());
        m.put("delivered_to", new LinkedHashMap<Integer, String>());
        s.table(MESSAGES_TABLE).insert(m);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("message_id", m.get("id"));
        data.put("created_at", m.get("created_at"));
        return Response.ok("Message posted", data);
    }

    private static Response deliveryBulk(Request r, Store s) {
        Store.User me = r.user();
        Map<String, Object> data = new LinkedHashMap<>();
        for (com.google.gson.JsonElement e : r.json().has("message_ids")
                ? r.json().getAsJsonArray("message_ids") : new com.google.gson.JsonArray()) {
            Map<String, Object> m = s.table(MESSAGES_TABLE).get(e.getAsInt());
            Store.Group g = m == null ? null : s.groups.get((Integer) m.get("group_id"));
            if (g == null || !g.members.containsKey(me.id)) {
                continue;
            }
            List<Map<String, Object>> confirmations = new ArrayList<>();
            @SuppressWarnings("unchecked")
            Map<Integer, String> delivered = (Map<Integer, String>) m.get("delivered_to");
            delivered.forEach((user, at) -> {
                Map<String, Object> c = new LinkedHashMap<>();
                c.put("user_id", user);
                c.put("status", "notification_received");
                c.put("confirmed_at", at);
                confirmations.add(c);
            });
            data.put(String.valueOf(m.get("id")), confirmations);
        }
        return Response.ok(data);
    }

    // ---- media ----------------------------------------------------------------------------------

    private static Map<String, Object> mediaRow(Request r, Store s) {
        Map<String, Object> m = s.table(MEDIA_TABLE).get(AccountRoutes.intPath(r, "id"));
        if (m == null) {
            throw new Response.Failure(404, "File not found");
        }
        GroupPageRoutes.memberGroup(r, s, (Integer) m.get("group_id"));
        return m;
    }

    private static Response media(Request r, Store s) {
        int groupId = GroupPageRoutes.memberGroup(r, s, AccountRoutes.intPath(r, "groupId")).id;
        Integer folder = folderParam(r, s, "folder_id", groupId);
        int limit = r.intParam("limit", 50);
        List<Map<String, Object>> rows = s.table(MEDIA_TABLE).where("group_id", groupId);
        Collections.reverse(rows);
        List<Map<String, Object>> data = new ArrayList<>();
        for (Map<String, Object> m : rows) {
            if (data.size() < limit && java.util.Objects.equals(m.get("folder_id"), folder)) {
                data.add(mediaJson(s, m));
            }
        }
        return Response.ok(data);
    }

    private static Response upload(Request r, Store s) {
        Store.User me = r.user();
        int groupId = GroupPageRoutes.memberGroup(r, s, AccountRoutes.intParam(r, "group_id")).id;
        Object allow = s.group(groupId).settings.get("allow_file_uploads");
        if (allow != null && !((com.google.gson.JsonElement) allow).getAsBoolean()) {
            return Response.fail(403, "File uploads are not enabled for this group");
        }
        Integer folder = folderParam(r, s, "folder_id", groupId);
        Request.Part file = null;
        for (Request.Part p : r.parts().values()) {
            if (p.fileName != null) {
                file = p;
            }
        }
        if (file == null || file.data.length == 0) {
            return Response.fail(400, "No file uploaded");
        }
        Map<String, Object> m = storeFile(s, r.host, groupId, me.id, file.fileName, file.contentType, file.data);
        m.put("folder_id", folder);
        return Response.ok("File uploaded", mediaJson(s, m));
    }

    /** Keeps a file of the group's board and returns its media row (at the root). */
    static Map<String, Object> storeFile(Store s, String host, int groupId, int userId, String fileName,
                                         String contentType, byte[] data) {
        String mime = contentType == null || contentType.contains("*") ? sniff(data) : contentType;
        String name = fileName == null || fileName.isEmpty() ? "file" : fileName;
        Request.Part part = new Request.Part("file", name, mime, data);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("group_id", groupId);
        m.put("user_id", userId);
        s.table(MEDIA_TABLE).insert(m);
        String path = "board/" + groupId + "/" + m.get("id") + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        Store.Upload u = s.saveUploadAt(host, path, part);
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US)
                : mime.substring(mime.indexOf('/') + 1).replace("jpeg", "jpg");
        m.put("file_name", name);
        m.put("file_path", "/uploads/" + path);
        m.put("file_url", u.url);
        m.put("file_type", ext);
        m.put("mime_type", mime);
        m.put("media_type", mime.startsWith("image/") ? "image" : mime.startsWith("video/") ? "video"
                : mime.startsWith("audio/") ? "audio" : "file");
        m.put("file_size", (long) data.length);
        m.put("uploaded_at", Store.now());
        m.put("folder_id", null);
        return m;
    }

    /** The type a file's first bytes show, for uploads sent without one. */
    private static String sniff(byte[] d) {
        String head = new String(d, 0, Math.min(d.length, 12), java.nio.charset.StandardCharsets.ISO_8859_1);
        if (head.startsWith("\u0089PNG")) return "image/png";
        if (head.startsWith("\u00ff\u00d8")) return "image/jpeg";
        if (head.startsWith("GIF8")) return "image/gif";
        if (head.startsWith("%PDF")) return "application/pdf";
        if (head.length() >= 8 && head.startsWith("ftyp", 4)) return "video/mp4";
        return "application/octet-stream";
    }

    /** One file as models.BoardMedia reads it. */
    static Map<String, Object> mediaJson(Store s, Map<String, Object> m) {
        Store.User u = s.users.get((Integer) m.get("user_id"));
        Map<String, Object> o = new LinkedHashMap<>(m);
        o.put("username", u == null ? null : u.username);
        o.put("uploader_name", name(u));
        o.put("thumbnail_url", "image".equals(m.get("media_type")) ? m.get("file_url") : null);
        return o;
    }

    private static void deleteMedia(Store s, Map<String, Object> m) {
        s.table(MEDIA_TABLE).remove((Integer) m.get("id"));
        s.uploads.remove((String) m.get("file_path"));
    }

    // ---- folders --------------------------------------------------------------------------------

    private static Map<String, Object> folder(Request r, Store s) {
        Map<String, Object> f = s.table(FOLDERS_TABLE).get(AccountRoutes.intPath(r, "id"));
        if (f == null) {
            throw new Response.Failure(404, "Folder not found");
        }
        GroupPageRoutes.memberGroup(r, s, (Integer) f.get("board_id"));
        return f;
    }

    /** A folder id of this board given under name; null for the root (absent, empty or 0). */
    private static Integer folderParam(Request r, Store s, String name, int boardId) {
        int id = r.intParam(name, 0);
        if (id <= 0) {
            return null;
        }
        Map<String, Object> f = s.table(FOLDERS_TABLE).get(id);
        if (f == null || !Integer.valueOf(boardId).equals(f.get("board_id"))) {
            throw new Response.Failure(404, "Folder not found");
        }
        return id;
    }

    private static void requireUniqueName(Store s, int board, Integer parent, String name, Map<String, Object> self) {
        for (Map<String, Object> f : s.table(FOLDERS_TABLE).where("board_id", board)) {
            if (f != self && java.util.Objects.equals(f.get("parent_folder_id"), parent)
                    && name.equalsIgnoreCase((String) f.get("folder_name"))) {
                throw new Response.Failure(409, "A folder named " + name + " already exists here");
            }
        }
    }

    private static Response createFolder(Request r, Store s) {
        Store.User me = r.user();
        int board = GroupPageRoutes.memberGroup(r, s, AccountRoutes.intParam(r, "board_id")).id;
        String name = AccountRoutes.firstNonEmpty(r.param("folder_name"));
        if (name == null) {
            return Response.fail(400, "Folder name is required");
        }
        Integer parent = folderParam(r, s, "parent_folder_id", board);
        requireUniqueName(s, board, parent, name.trim(), null);
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("board_id", board);
        f.put("folder_name", name.trim());
        f.put("parent_folder_id", parent);
        f.put("description", r.param("description"));
        f.put("folder_color", AccountRoutes.firstNonEmpty(r.param("folder_color"), "#2196F3"));
        f.put("created_by", me.id);
        f.put("created_at", Store.now());
        s.table(FOLDERS_TABLE).insert(f);
        Map<String, Object> data = folderJson(s, f);
        data.put("folder_id", f.get("id"));
        return Response.ok("Folder created", data);
    }

    /** One folder as models.BoardFolder reads it, with its counts. */
    private static Map<String, Object> folderJson(Store s, Map<String, Object> f) {
        Map<String, Object> o = new LinkedHashMap<>(f);
        o.put("file_count", s.table(MEDIA_TABLE).where("folder_id", f.get("id")).size());
        o.put("subfolder_count", s.table(FOLDERS_TABLE).where("parent_folder_id", f.get("id")).size());
        return o;
    }

    private static void deleteFolder(Store s, Map<String, Object> f) {
        for (Map<String, Object> sub : s.table(FOLDERS_TABLE).where("parent_folder_id", f.get("id"))) {
            deleteFolder(s, sub);
        }
        for (Map<String, Object> m : s.table(MEDIA_TABLE).where("folder_id", f.get("id"))) {
            deleteMedia(s, m);
        }
        s.table(FOLDERS_TABLE).remove((Integer) f.get("id"));
    }

    // ---- external media ---------------------------------------------------------------------------

    private static Response downloadExternal(Request r, Store s) {
        int groupId = GroupPageRoutes.memberGroup(r, s, AccountRoutes.intParam(r, "group_id")).id;
        String url = AccountRoutes.firstNonEmpty(r.param("url"));
        if (url == null) {
            return Response.fail(400, "url is required");
        }
        byte[] data = GiphyRoutes.mediaBytes(url);
        String type = "image/gif";
        Store.Upload own = s.uploads.get(java.net.URI.create(url).getPath());
        if (data == null && own != null) {
            data = own.data;
            type = own.contentType;
        }
        if (data == null) {
            return Response.fail(502, "Could not download " + url);
        }
        String name = "external_" + (s.uploads.size() + 1) + ("gif".equals(r.param("media_type")) ? ".gif" : "");
        Store.Upload copy = s.saveUploadAt(r.host, "board/" + groupId + "/" + name, new Request.Part("file", name, type, data));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("local_url", copy.url);
        out.put("title", r.param("title"));
        return Response.ok("Media downloaded", out);
    }
}
