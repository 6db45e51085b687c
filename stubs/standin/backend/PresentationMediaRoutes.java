package standin.backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in backend (see StandInBackend): a group's board folders and the media filed
 * in them, as the group screens use them for presentation media (a board's id is its group's id).
 *
 * <ul>
 *   <li>GET /api/board/folders/{boardId}?parent=: the folders under parent (top level without it)
 *       as BoardFolder JSON {id, folder_name, folder_color, file_count, subfolder_count,
 *       created_at}. POST /api/board/folders {folder_name, board_id, description, parent_id?} →
 *       data {folder_id}; a name taken at that level is a 409.</li>
 *   <li>GET /api/board/media/{groupId}?folder_id=&limit=: BoardMedia JSON, newest first. POST
 *       /api/board/media (multipart group_id, folder_id?, file): stores the file and answers data
 *       {media_id, file_url}; refused when the group does not allow uploads.</li>
 * </ul>
 * All calls are for members of the group.
 */
public final class PresentationMediaRoutes {
    /** Rows {board_id, parent_id, folder_name, description, created_by, created_at}. */
    public static final String FOLDERS_TABLE = "board_folders";
    /** Rows {group_id, folder_id, user_id, file_name, file_url, file_type, mime_type, file_size, uploaded_at}. */
    public static final String MEDIA_TABLE = "board_media";

    private PresentationMediaRoutes() {
    }

    static void register(StandInBackend b) {
        b.route("GET", "/api/board/folders/{boardId}", PresentationMediaRoutes::folders);
        b.route("POST", "/api/board/folders", PresentationMediaRoutes::createFolder);
        b.route("GET", "/api/board/media/{groupId}", PresentationMediaRoutes::media);
        b.route("POST", "/api/board/media", PresentationMediaRoutes::upload);
    }

    private static Store.Group memberGroup(Request r, Store s, int groupId) {
        Store.Group g = s.group(groupId);
        if (!g.members.containsKey(r.user().id)) {
            throw new Response.Failure(403, "Not a member of this group");
        }
        return g;
    }

    private static Integer optionalInt(Request r, String name) {
        String v = r.param(name);
        return v == null || v.isEmpty() || v.equals("0") ? null : AccountRoutes.intParam(r, name);
    }

    private static Response folders(Request r, Store s) {
        Store.Group g = memberGroup(r, s, AccountRoutes.intPath(r, "boardId"));
        Integer parent = optionalInt(r, "parent");
        List<Map<String, Object>> data = new ArrayList<>();
        for (Map<String, Object> row : s.table(FOLDERS_TABLE).where("board_id", g.id)) {
            if (java.util.Objects.equals(parent, row.get("parent_id"))) {
                Map<String, Object> o = new LinkedHashMap<>(row);
                o.put("file_count", s.table(MEDIA_TABLE).where("folder_id", row.get("id")).size());
                o.put("subfolder_count", s.table(FOLDERS_TABLE).where("parent_id", row.get("id")).size());
                data.add(o);
            }
        }
        return Response.ok(data);
    }

    private static Response createFolder(Request r, Store s) {
        Store.Group g = memberGroup(r, s, AccountRoutes.intParam(r, "board_id"));
        String name = r.param("folder_name");
        if (name == null || name.trim().isEmpty()) {
            return Response.fail(400, "folder_name is required");
        }
        Integer parent = optionalInt(r, "parent_id");
        for (Map<String, Object> row : s.table(FOLDERS_TABLE).where("board_id", g.id)) {
            if (java.util.Objects.equals(parent, row.get("parent_id")) && name.trim().equals(row.get("folder_name"))) {
                return Response.fail(409, "A folder with this name already exists");
            }
        }
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("board_id", g.id);
        row.put("parent_id", parent);
        row.put("folder_name", name.trim());
        row.put("folder_color", null);
        row.put("description", r.param("description"));
        row.put("created_by", r.user().id);
        row.put("created_at", Store.now());
        s.table(FOLDERS_TABLE).insert(row);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("folder_id", row.get("id"));
        return Response.ok("Folder created", data);
    }

    private static Response media(Request r, Store s) {
        Store.Group g = memberGroup(r, s, AccountRoutes.intPath(r, "groupId"));
        Integer folder = optionalInt(r, "folder_id");
        int limit = r.intParam("limit", Integer.MAX_VALUE);
        List<Map<String, Object>> data = new ArrayList<>();
        List<Map<String, Object>> rows = s.table(MEDIA_TABLE).where("group_id", g.id);
        for (int i = rows.size() - 1; i >= 0 && data.size() < limit; i--) {
            if (folder == null || folder.equals(rows.get(i).get("folder_id"))) {
                data.add(rows.get(i));
            }
        }
        return Response.ok(data);
    }

    private static Response upload(Request r, Store s) {
        Store.User me = r.user();
        Store.Group g = memberGroup(r, s, AccountRoutes.intParam(r, "group_id"));
        Object allow = g.settings.get("allow_file_uploads");
        if (allow != null && !((com.google.gson.JsonElement) allow).getAsBoolean()) {
            return Response.fail(403, "File uploads are not enabled for this group");
        }
        Request.Part file = r.part("file");
        if (file == null || file.data.length == 0) {
            return Response.fail(400, "No file (multipart part \"file\")");
        }
        Integer folder = optionalInt(r, "folder_id");
        Map<String, Object> f = folder == null ? null : s.table(FOLDERS_TABLE).get(folder);
        if (folder != null && (f == null || !Integer.valueOf(g.id).equals(f.get("board_id")))) {
            return Response.fail(404, "Folder not found");
        }
        Store.Upload up = s.saveUpload(r.host, file);
        String mime = up.contentType.toLowerCase();
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("group_id", g.id);
        row.put("folder_id", folder);
        row.put("user_id", me.id);
        row.put("username", me.username);
        row.put("uploader_name", me.displayName);
        row.put("file_name", up.name);
        row.put("file_url", up.url);
        row.put("file_type", mime.equals("application/pdf") ? "pdf" : mime.contains("/") ? mime.substring(0, mime.indexOf('/')) : "file");
        row.put("mime_type", up.contentType);
        row.put("file_size", up.data.length);
        row.put("uploaded_at", Store.now());
        s.table(MEDIA_TABLE).insert(row);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("media_id", row.get("id"));
        data.put("file_url", up.url);
        return Response.ok("File uploaded", data);
    }
}
