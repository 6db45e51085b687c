package standin.backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in backend (see StandInBackend): a group's documents and who may download
 * them.
 *
 * <ul>
 *   <li>GET /api/group_documents/{groupId} (members): GroupDocument JSON, newest first; members
 *       see the documents visible on the group's page, managers all of them.</li>
 *   <li>POST /api/group_documents/{groupId} (managers; multipart file, title, description,
 *       visible_on_homepage, group_id) → data the document.</li>
 *   <li>PUT /api/group_documents/{groupId}/{documentId}/visibility (managers)
 *       {visible_on_homepage, show_download_count, allow_preview, download_requires_permission}.</li>
 *   <li>POST /api/validate_document_access.php {document_id, action} answers bare {success,
 *       secure_url} (the download_document.php url on the host asked), or {success false, reason
 *       "permission_required" | "access_denied", message}: a document that requires permission
 *       is downloaded by managers and by members whose request an admin approved.</li>
 *   <li>POST /api/request_download_permission.php {document_id, reason}: a pending request (a row
 *       of {@link #PERMISSIONS_TABLE}), answered bare {success, message}.</li>
 *   <li>GET /api/download_document.php?id=: the file, for those validate allows; counts the
 *       download.</li>
 * </ul>
 */
public final class DocumentRoutes {
    /** Rows {group_id, title, description, original_name, file_url, mime_type, file_size, uploaded_by, uploader_name, download_count, visible_on_homepage, show_download_count, allow_preview, download_requires_permission, created_at}. */
    public static final String DOCUMENTS_TABLE = "group_documents";
    /** Rows {document_id, user_id, reason, status "pending"/"approved"/"denied", created_at}. */
    public static final String PERMISSIONS_TABLE = "document_download_requests";

    private DocumentRoutes() {
    }

    static void register(StandInBackend b) {
        b.route("GET", "/api/group_documents/{groupId}", (r, s) -> {
            Store.Group g = GroupPageRoutes.memberGroup(r, s, AccountRoutes.intPath(r, "groupId"));
            boolean manager = GroupPageRoutes.canManage(g, r.user());
            List<Map<String, Object>> data = new ArrayList<>();
            for (Map<String, Object> row : s.table(DOCUMENTS_TABLE).where("group_id", g.id)) {
                if (manager || Boolean.TRUE.equals(row.get("visible_on_homepage"))) {
                    data.add(0, new LinkedHashMap<>(row));
                }
            }
            return Response.ok(data);
        });
        b.route("POST", "/api/group_documents/{groupId}", DocumentRoutes::upload);
        b.route("PUT", "/api/group_documents/{groupId}/{documentId}/visibility", (r, s) -> {
            Store.Group g = GroupPageRoutes.managedGroup(r, s, AccountRoutes.intPath(r, "groupId"), "change documents");
            Map<String, Object> doc = GroupPageRoutes.row(s, DOCUMENTS_TABLE, r, "documentId", "Document");
            if (!doc.get("group_id").equals(g.id)) {
                return Response.fail(404, "Document not found");
            }
            for (String key : new String[] {"visible_on_homepage", "show_download_count", "allow_preview",
                    "download_requires_permission"}) {
                if (r.param(key) != null) {
                    doc.put(key, r.boolParam(key, false));
                }
            }
            return Response.ok("Visibility updated", new LinkedHashMap<>(doc));
        });
        b.route("POST", "/api/validate_document_access.php", (r, s) -> {
            Map<String, Object> doc = GroupPageRoutes.row(s, DOCUMENTS_TABLE, r, "document_id", "Document");
            String refusal = refusal(r, s, doc);
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("success", refusal == null);
            if (refusal != null) {
                o.put("reason", refusal.startsWith("You are not") ? "access_denied" : "permission_required");
                o.put("message", refusal);
                return Response.json(403, o);
            }
            o.put("secure_url", "https://" + r.host + "/api/download_document.php?id=" + doc.get("id"));
            return Response.json(200, o);
        });
        b.route("POST", "/api/request_download_permission.php", (r, s) -> {
            Map<String, Object> doc = GroupPageRoutes.row(s, DOCUMENTS_TABLE, r, "document_id", "Document");
            GroupPageRoutes.memberGroup(r, s, (Integer) doc.get("group_id"));
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("document_id", doc.get("id"));
            row.put("user_id", r.user().id);
            row.put("reason", r.param("reason"));
            row.put("status", "pending");
            row.put("created_at", Store.now());
            s.table(PERMISSIONS_TABLE).insert(row);
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("success", true);
            o.put("message", "Your request was sent to the group's managers");
            return Response.json(200, o);
        });
        b.route("GET", "/api/download_document.php", (r, s) -> {
            Map<String, Object> doc = GroupPageRoutes.row(s, DOCUMENTS_TABLE, r, "id", "Document");
            String refusal = refusal(r, s, doc);
            if (refusal != null) {
                return Response.fail(403, refusal);
            }
            String url = (String) doc.get("file_url");
            Store.Upload file = s.uploads.get(url.substring(url.indexOf("/uploads/")));
            doc.put("download_count", (Integer) doc.get("download_count") + 1);
            return Response.bytes(file.contentType, file.data);
        });
    }

    /** Why the caller may not download the document, or null when they may. */
    private static String refusal(Request r, Store s, Map<String, Object> doc) {
        Store.Group g = s.group((Integer) doc.get("group_id"));
        Store.User me = r.user();
        if (!g.members.containsKey(me.id) && !me.isAdmin) {
            return "You are not a member of this group";
        }
        if (!Boolean.TRUE.equals(doc.get("download_requires_permission")) || GroupPageRoutes.canManage(g, me)) {
            return null;
        }
        for (Map<String, Object> row : s.table(PERMISSIONS_TABLE).where("document_id", doc.get("id"))) {
            if (row.get("user_id").equals(me.id) && "approved".equals(row.get("status"))) {
                return null;
            }
        }
        return "Downloading this document needs a manager's permission";
    }

    private static Response upload(Request r, Store s) {
        Store.User me = r.user();
        Store.Group g = GroupPageRoutes.managedGroup(r, s, AccountRoutes.intPath(r, "groupId"), "upload documents");
        Request.Part file = r.part("file");
        if (file == null || file.fileName == null) {
            return Response.fail(400, "No file uploaded");
        }
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("group_id", g.id);
        row.put("title", GroupPageRoutes.required(r, "title", "Title"));
        row.put("description", r.param("description"));
        row.put("original_name", file.fileName);
        row.put("file_url", s.saveUpload(r.host, file).url);
        row.put("mime_type", file.contentType);
        row.put("file_size", file.data.length);
        row.put("uploaded_by", me.id);
        row.put("uploader_name", me.displayName);
        row.put("download_count", 0);
        row.put("visible_on_homepage", r.boolParam("visible_on_homepage", true));
        row.put("show_download_count", true);
        row.put("allow_preview", true);
        row.put("download_requires_permission", false);
        row.put("created_at", Store.now());
        s.table(DOCUMENTS_TABLE).insert(row);
        return Response.ok("Document uploaded", new LinkedHashMap<>(row));
    }
}
