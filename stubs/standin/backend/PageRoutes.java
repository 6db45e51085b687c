package standin.backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the stand-in backend (see StandInBackend): group_pages.php, a group's information pages,
 * its links and the page templates. The query value path picks the record; the app sends it in
 * several forms, all accepted:
 *
 * <ul>
 *   <li>pages: GET path=group/pages or group/{id}/pages &amp;group_id= (members; drafts only for
 *       managers); GET path=pages&amp;page_id=; POST path=group/pages&amp;group_id= {title, content,
 *       page_type, is_published, is_featured, display_order} → data {page_id}; PUT path=group/pages
 *       or pages &amp;page_id= (the same fields); DELETE path=pages&amp;page_id=.</li>
 *   <li>links: GET path=group/links or group/{id}/links &amp;group_id=; POST the same paths {title,
 *       url, description?, icon?} → data {link_id}; PUT and DELETE path=links or
 *       group/{id}/links/{linkId} &amp;link_id=.</li>
 *   <li>GET path=templates: the page templates (PageTemplate JSON), whose placeholders the editor
 *       fills in.</li>
 *   <li>POST path=media&amp;group_id= (multipart, the file in part media): an image for the
 *       group's pages, kept and served → data {file_url}.</li>
 * </ul>
 * Writes are for the group's owner and moderators (GroupPageRoutes.managedGroup).
 */
public final class PageRoutes {
    /** Rows {group_id, title, content, page_type, is_featured, is_published, display_order, created_by, created_by_name, created_at, updated_at}. */
    public static final String PAGES_TABLE = "group_pages";
    /** Rows {group_id, title, url, description, icon, created_by, created_at}. */
    public static final String LINKS_TABLE = "group_links";

    private static final Pattern GROUP_PATH = Pattern.compile("group/(?:(\\d+)/)?(pages|links)");
    private static final Pattern LINK_PATH = Pattern.compile("(?:group/\\d+/)?links(?:/(\\d+))?");

    /** {name, description, category, html_template}: the catalogue the editor offers. */
    private static final String[][] TEMPLATES = {
        {"About Us", "Who the group is and how to reach it", "about",
            "<h1>{title}</h1><p>{intro_text}</p><h2>Our Mission</h2><p>{mission_text}</p><h2>Contact</h2><p>{contact_info}</p>"},
        {"FAQ", "Questions members often ask", "faq", "<h1>{title}</h1>{faq_items}"},
        {"Group Rules", "The rules every member follows", "rules", "<h1>{title}</h1><ol>{rules_list}</ol>"},
        {"Resources", "Useful documents, tools and contacts", "resources", "<h1>{title}</h1>{resource_items}"},
    };

    private PageRoutes() {
    }

    static void register(StandInBackend b) {
        b.route("GET", "/api/group_pages.php", PageRoutes::get);
        b.route("POST", "/api/group_pages.php", PageRoutes::create);
        b.route("PUT", "/api/group_pages.php", (r, s) -> update(r, s));
        b.route("DELETE", "/api/group_pages.php", PageRoutes::delete);
    }

    private static String path(Request r) {
        String p = r.query.get("path");
        return p == null ? "" : p.replaceAll("^/+|/+$", "");
    }

    /** The group id of a group/... path: the group_id query value, or else the id in the path. */
    private static int groupId(Request r, Matcher m) {
        if (r.query.containsKey("group_id") || m.group(1) == null) {
            return AccountRoutes.intParam(r, "group_id");
        }
        return Integer.parseInt(m.group(1));
    }

    private static Response get(Request r, Store s) {
        Store.User me = r.user();
        String path = path(r);
        Matcher m = GROUP_PATH.matcher(path);
        if (m.matches()) {
            Store.Group g = GroupPageRoutes.memberGroup(r, s, groupId(r, m));
            boolean pages = m.group(2).equals("pages");
            List<Map<String, Object>> data = new ArrayList<>();
            for (Map<String, Object> row : s.table(pages ? PAGES_TABLE : LINKS_TABLE).where("group_id", g.id)) {
                if (!pages || Boolean.TRUE.equals(row.get("is_published")) || GroupPageRoutes.canManage(g, me)) {
                    data.add(new LinkedHashMap<>(row));
                }
            }
            return Response.ok(data);
        }
        if (path.equals("pages")) {
            Map<String, Object> page = GroupPageRoutes.row(s, PAGES_TABLE, r, "page_id", "Page");
            Store.Group g = GroupPageRoutes.memberGroup(r, s, (Integer) page.get("group_id"));
            if (!Boolean.TRUE.equals(page.get("is_published")) && !GroupPageRoutes.canManage(g, me)) {
                return Response.fail(404, "Page not found");
            }
            return Response.ok(new LinkedHashMap<>(page));
        }
        if (path.equals("templates")) {
            List<Map<String, Object>> data = new ArrayList<>();
            for (String[] t : TEMPLATES) {
                Map<String, Object> o = new LinkedHashMap<>();
                o.put("name", t[0]);
                o.put("description", t[1]);
                o.put("category", t[2]);
                o.put("html_template", t[3]);
                data.add(o);
            }
            return Response.ok(data);
        }
        return Response.fail(404, "Unknown path: " + path);
    }

    private static Response create(Request r, Store s) {
        Store.User me = r.user();
        if (path(r).equals("media")) {
            return uploadMedia(r, s);
        }
        Matcher m = GROUP_PATH.matcher(path(r));
        if (!m.matches()) {
            return Response.fail(404, "Unknown path: " + path(r));
        }
        boolean pages = m.group(2).equals("pages");
        Store.Group g = GroupPageRoutes.managedGroup(r, s, groupId(r, m), pages ? "add pages" : "add links");
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("group_id", g.id);
        if (pages) {
            row.put("title", GroupPageRoutes.required(r, "title", "Title"));
            row.put("content", "");
            row.put("page_type", "custom");
            row.put("is_published", true);
            row.put("is_featured", false);
            row.put("display_order", 0);
            row.put("created_by", me.id);
            row.put("created_by_name", me.displayName);
            row.put("created_at", Store.now());
            setPageFields(r, row);
        } else {
            row.put("title", GroupPageRoutes.required(r, "title", "Title"));
            row.put("url", GroupPageRoutes.required(r, "url", "URL"));
            row.put("description", r.param("description"));
            row.put("icon", r.param("icon"));
            row.put("created_by", me.id);
            row.put("created_at", Store.now());
        }
        s.table(pages ? PAGES_TABLE : LINKS_TABLE).insert(row);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put(pages ? "page_id" : "link_id", row.get("id"));
        return Response.ok(pages ? "Page created" : "Link created", data);
    }

    private static Response uploadMedia(Request r, Store s) {
        GroupPageRoutes.managedGroup(r, s, AccountRoutes.intParam(r, "group_id"), "add page images");
        Request.Part file = r.part("media");
        if (file == null || file.data.length == 0) {
            return Response.fail(400, "No file uploaded");
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("file_url", s.saveUpload(r.host, file).url);
        return Response.ok("Image uploaded", data);
    }

    private static void setPageFields(Request r, Map<String, Object> row) {
        for (String key : new String[] {"title", "content", "page_type"}) {
            String v = r.param(key);
            if (v != null) {
                row.put(key, key.equals("title") ? GroupPageRoutes.required(r, key, "Title") : v);
            }
        }
        for (String key : new String[] {"is_published", "is_featured"}) {
            if (r.param(key) != null) {
                row.put(key, r.boolParam(key, false));
            }
        }
        if (r.param("display_order") != null) {
            row.put("display_order", r.intParam("display_order", 0));
        }
        row.put("updated_at", Store.now());
    }

    private static Response update(Request r, Store s) {
        String path = path(r);
        if (path.equals("pages") || path.equals("group/pages")) {
            Map<String, Object> page = GroupPageRoutes.row(s, PAGES_TABLE, r, "page_id", "Page");
            GroupPageRoutes.managedGroup(r, s, (Integer) page.get("group_id"), "edit pages");
            setPageFields(r, page);
            return Response.ok("Page updated", null);
        }
        Map<String, Object> link = link(r, s, path);
        GroupPageRoutes.managedGroup(r, s, (Integer) link.get("group_id"), "edit links");
        link.put("title", GroupPageRoutes.required(r, "title", "Title"));
        link.put("url", GroupPageRoutes.required(r, "url", "URL"));
        for (String key : new String[] {"description", "icon"}) {
            if (r.param(key) != null) {
                link.put(key, r.param(key));
            }
        }
        return Response.ok("Link updated", null);
    }

    /** The link a links path names: link_id, or else the id at the end of group/{id}/links/{linkId}. */
    private static Map<String, Object> link(Request r, Store s, String path) {
        Matcher m = LINK_PATH.matcher(path);
        if (!m.matches()) {
            throw new Response.Failure(404, "Unknown path: " + path);
        }
        if (r.param("link_id") == null && m.group(1) != null) {
            r.query.put("link_id", m.group(1));
        }
        return GroupPageRoutes.row(s, LINKS_TABLE, r, "link_id", "Link");
    }

    private static Response delete(Request r, Store s) {
        String path = path(r);
        boolean pages = path.equals("pages");
        Map<String, Object> row = pages ? GroupPageRoutes.row(s, PAGES_TABLE, r, "page_id", "Page") : link(r, s, path);
        GroupPageRoutes.managedGroup(r, s, (Integer) row.get("group_id"), pages ? "delete pages" : "delete links");
        s.table(pages ? PAGES_TABLE : LINKS_TABLE).remove((Integer) row.get("id"));
        return Response.ok(pages ? "Page deleted" : "Link deleted", null);
    }
}
