package standin.backend;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in backend (see StandInBackend): presentation_customization.php, the look of
 * a group's page.
 *
 * <ul>
 *   <li>GET path=presets: the style presets (StylePreset JSON, colours under style_config).</li>
 *   <li>GET path=group/style&amp;group_id= (members): the group's PresentationStyle JSON, with
 *       can_edit for the caller; data is null while the group was never customised.</li>
 *   <li>POST path=group/style&amp;group_id= (the owner, or an admin) {header_gradient_start, ...,
 *       header_style, layout_style, card_style, show_featured_pages, show_recent_photos,
 *       show_top_rated_content, theme_preset}: stores the values given.</li>
 *   <li>POST path=group/style/upload-header-image&amp;group_id= (the owner, multipart part
 *       "image"): keeps the image, makes it the style's header_image_url and answers data
 *       {image_url}.</li>
 * </ul>
 */
public final class StyleRoutes {
    /** One row per customised group, keyed by group_id, holding the PresentationStyle fields. */
    public static final String STYLES_TABLE = "presentation_styles";

    private static final List<String> STYLE_KEYS = Arrays.asList("header_color", "header_gradient_start",
            "header_gradient_end", "background_color", "surface_color", "primary_color", "text_primary_color",
            "text_secondary_color", "accent_color", "theme_preset", "header_style", "layout_style", "card_style",
            "font_family", "show_featured_pages", "show_recent_photos", "show_top_rated_content");

    /** {name, display name, category, gradient start, gradient end, primary, background}. */
    private static final String[][] PRESETS = {
        {"ocean", "Ocean", "modern", "#2193b0", "#6dd5ed", "#0277bd", "#e1f5fe"},
        {"forest", "Forest", "community", "#134e5e", "#71b280", "#2e7d32", "#f1f8e9"},
        {"corporate", "Corporate", "business", "#232526", "#414345", "#37474f", "#fafafa"},
    };

    private StyleRoutes() {
    }

    static void register(StandInBackend b) {
        b.route("GET", "/api/presentation_customization.php", StyleRoutes::get);
        b.route("POST", "/api/presentation_customization.php", StyleRoutes::post);
    }

    private static Response get(Request r, Store s) {
        Store.User me = r.user();
        String path = r.query.getOrDefault("path", "");
        if (path.equals("presets")) {
            List<Map<String, Object>> data = new ArrayList<>();
            for (String[] p : PRESETS) {
                Map<String, Object> o = new LinkedHashMap<>();
                o.put("name", p[0]);
                o.put("display_name", p[1]);
                o.put("description", p[1] + " colours");
                o.put("category", p[2]);
                o.put("is_premium", false);
                Map<String, Object> config = new LinkedHashMap<>();
                config.put("header_gradient_start", p[3]);
                config.put("header_gradient_end", p[4]);
                config.put("primary_color", p[5]);
                config.put("background_color", p[6]);
                o.put("style_config", config);
                data.add(o);
            }
            return Response.ok(data);
        }
        if (!path.equals("group/style")) {
            return Response.fail(404, "Unknown path: " + path);
        }
        Store.Group g = GroupPageRoutes.memberGroup(r, s, AccountRoutes.intParam(r, "group_id"));
        Map<String, Object> row = s.table(STYLES_TABLE).find("group_id", g.id);
        if (row == null) {
            return Response.ok("No custom style", null);
        }
        Map<String, Object> data = new LinkedHashMap<>(row);
        data.put("can_edit", me.isAdmin || "owner".equals(g.members.get(me.id)));
        return Response.ok(data);
    }

    private static Response post(Request r, Store s) {
        Store.User me = r.user();
        String path = r.query.getOrDefault("path", "");
        Store.Group g = GroupPageRoutes.memberGroup(r, s, AccountRoutes.intParam(r, "group_id"));
        if (!me.isAdmin && !"owner".equals(g.members.get(me.id))) {
            return Response.fail(403, "Only the group's owner can customize its page");
        }
        boolean upload = path.equals("group/style/upload-header-image");
        if (!upload && !path.equals("group/style")) {
            return Response.fail(404, "Unknown path: " + path);
        }
        Request.Part image = r.part("image");
        if (upload && (image == null || image.data.length == 0)) {
            return Response.fail(400, "No image uploaded");
        }
        Map<String, Object> row = s.table(STYLES_TABLE).find("group_id", g.id);
        if (row == null) {
            row = new LinkedHashMap<>();
            row.put("group_id", g.id);
            row.put("created_by", me.id);
            row.put("created_by_name", me.displayName);
            row.put("created_at", Store.now());
            s.table(STYLES_TABLE).insert(row);
        }
        row.put("updated_at", Store.now());
        if (upload) {
            String url = s.saveUpload(r.host, image).url;
            row.put("header_image_url", url);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("image_url", url);
            return Response.ok("Header image uploaded", data);
        }
        for (Map.Entry<String, JsonElement> e : r.json().entrySet()) {
            if (STYLE_KEYS.contains(e.getKey())) {
                row.put(e.getKey(), GroupPageRoutes.value(e.getValue()));
            }
        }
        return Response.ok("Style saved", null);
    }
}
