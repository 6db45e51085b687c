package standin.backend;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Part of the stand-in backend (see StandInBackend): a group's photo galleries
 * (photo_gallery.php) and the featured content drawn from their photos (featured_content.php).
 *
 * <ul>
 *   <li>GET photo_gallery.php?path=group/galleries&amp;group_id= (members): PhotoGallery JSON with
 *       photo_count, cover_photo_url (the newest photo) and can_manage for the caller.</li>
 *   <li>POST ?path=group/{gid}/galleries&amp;group_id= {display_name, description, is_public,
 *       gallery_name} → data {gallery_id}; a gallery_name the group already has is a 409.
 *       DELETE ?path=group/{gid}/gallery/{aid}&amp;gallery_id=: the gallery with its photos.</li>
 *   <li>GET ?path=group/gallery/photos&amp;group_id=&amp;gallery_id=: GalleryPhoto JSON, newest
 *       first, width/height read from the image, used_in_pages the number of the group's pages
 *       whose content holds the photo's url. POST ?path=group/gallery/upload (multipart parts
 *       "photos[]") → data {uploaded, photo_ids}. PUT ?path=photo&amp;photo_id= {caption};
 *       DELETE ?path=photo&amp;photo_id=.</li>
 *   <li>GET featured_content.php?path=group/recent-photos&amp;group_id=: the group's 9 newest
 *       photos. GET ?path=group/top-rated or group/top-rated-content: its photos as RatedContent
 *       JSON, most rated first (then newest), with the counts per rating and the caller's own
 *       user_rating. POST ?path=group/rate-content&amp;content_id= {rating funny, really_funny,
 *       hilarious or epic}: the caller's rating, replacing an earlier one.</li>
 * </ul>
 * Galleries and photos are written by the group's owner and moderators; members read and rate.
 */
public final class GalleryRoutes {
    /** Rows {group_id, gallery_name, display_name, description, is_public, created_by, created_at}. */
    public static final String GALLERIES_TABLE = "photo_galleries";
    /** Rows {group_id, gallery_id, file_url, original_name, caption, mime_type, file_size, width, height, uploaded_by, uploader_name, uploaded_at}. */
    public static final String PHOTOS_TABLE = "gallery_photos";
    /** Rows {content_id (a photo id), user_id, rating, rated_at}. */
    public static final String RATINGS_TABLE = "content_ratings";

    private static final List<String> RATINGS = Arrays.asList("funny", "really_funny", "hilarious", "epic");
    private static final Pattern GALLERY_PATH = Pattern.compile("group/(\\d+)/gallery/(\\d+)");

    private GalleryRoutes() {
    }

    static void register(StandInBackend b) {
        b.route("GET", "/api/photo_gallery.php", GalleryRoutes::get);
        b.route("POST", "/api/photo_gallery.php", GalleryRoutes::post);
        b.route("PUT", "/api/photo_gallery.php", (r, s) -> {
            Map<String, Object> photo = photo(r, s, "edit photos");
            photo.put("caption", r.param("caption") == null ? "" : r.param("caption").trim());
            return Response.ok("Caption updated", null);
        });
        b.route("DELETE", "/api/photo_gallery.php", GalleryRoutes::delete);
        b.route("GET", "/api/featured_content.php", GalleryRoutes::featured);
        b.route("POST", "/api/featured_content.php", GalleryRoutes::rate);
    }

    private static String path(Request r) {
        return r.query.getOrDefault("path", "");
    }

    private static Response get(Request r, Store s) {
        Store.User me = r.user();
        Store.Group g = GroupPageRoutes.memberGroup(r, s, AccountRoutes.intParam(r, "group_id"));
        List<Map<String, Object>> data = new ArrayList<>();
        if (path(r).equals("group/galleries")) {
            for (Map<String, Object> row : s.table(GALLERIES_TABLE).where("group_id", g.id)) {
                List<Map<String, Object>> photos = s.table(PHOTOS_TABLE).where("gallery_id", row.get("id"));
                Map<String, Object> o = new LinkedHashMap<>(row);
                o.put("photo_count", photos.size());
                o.put("cover_photo_url", photos.isEmpty() ? null : photos.get(photos.size() - 1).get("file_url"));
                o.put("can_manage", GroupPageRoutes.canManage(g, me));
                data.add(o);
            }
        } else if (path(r).equals("group/gallery/photos")) {
            Map<String, Object> gallery = gallery(r, s, g);
            for (Map<String, Object> row : newestFirst(s.table(PHOTOS_TABLE).where("gallery_id", gallery.get("id")))) {
                data.add(photoJson(s, row));
            }
        } else {
            return Response.fail(404, "Unknown path: " + path(r));
        }
        return Response.ok(data);
    }

    private static Map<String, Object> gallery(Request r, Store s, Store.Group g) {
        Map<String, Object> gallery = GroupPageRoutes.row(s, GALLERIES_TABLE, r, "gallery_id", "Gallery");
        if (!gallery.get("group_id").equals(g.id)) {
            throw new Response.Failure(404, "Gallery not found");
        }
        return gallery;
    }

    private static List<Map<String, Object>> newestFirst(List<Map<String, Object>> rows) {
        List<Map<String, Object>> list = new ArrayList<>(rows);
        java.util.Collections.reverse(list);
        return list;
    }

    private static Map<String, Object> photoJson(Store s, Map<String, Object> row) {
        Map<String, Object> o = new LinkedHashMap<>(row);
        o.put("thumbnail_url", row.get("file_url"));
        int used = 0;
        for (Map<String, Object> page : s.table(PageRoutes.PAGES_TABLE).where("group_id", row.get("group_id"))) {
            Object content = page.get("content");
            if (content != null && content.toString().contains((String) row.get("file_url"))) {
                used++;
            }
        }
        o.put("used_in_pages", used);
        return o;
    }

    private static Response post(Request r, Store s) {
        Store.User me = r.user();
        Store.Group g = GroupPageRoutes.managedGroup(r, s, AccountRoutes.intParam(r, "group_id"), "change galleries");
        String path = path(r);
        if (path.equals("group/" + g.id + "/galleries")) {
            String displayName = GroupPageRoutes.required(r, "display_name", "Gallery name");
            String name = AccountRoutes.firstNonEmpty(r.param("gallery_name"), displayName.toLowerCase().replaceAll("[^a-z0-9]+", "_"));
            for (Map<String, Object> row : s.table(GALLERIES_TABLE).where("group_id", g.id)) {
                if (name.equals(row.get("gallery_name"))) {
                    return Response.fail(409, "A gallery named '" + displayName + "' already exists");
                }
            }
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("group_id", g.id);
            row.put("gallery_name", name);
            row.put("display_name", displayName);
            row.put("description", r.param("description"));
            row.put("is_public", r.boolParam("is_public", true));
            row.put("created_by", me.id);
            row.put("created_at", Store.now());
            s.table(GALLERIES_TABLE).insert(row);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("gallery_id", row.get("id"));
            return Response.ok("Gallery created", data);
        }
        if (!path.equals("group/gallery/upload")) {
            return Response.fail(404, "Unknown path: " + path);
        }
        Map<String, Object> gallery = gallery(r, s, g);
        List<Request.Part> parts = r.parts("photos[]");
        if (parts.isEmpty()) {
            return Response.fail(400, "No photos uploaded");
        }
        List<Object> ids = new ArrayList<>();
        for (Request.Part part : parts) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("group_id", g.id);
            row.put("gallery_id", gallery.get("id"));
            row.put("file_url", s.saveUpload(r.host, part).url);
            row.put("original_name", part.fileName);
            row.put("caption", "");
            row.put("mime_type", part.contentType);
            row.put("file_size", part.data.length);
            BufferedImage image = null;
            try {
                image = ImageIO.read(new ByteArrayInputStream(part.data));
            } catch (java.io.IOException e) {
                // not an image format ImageIO reads: no dimensions
            }
            row.put("width", image == null ? 0 : image.getWidth());
            row.put("height", image == null ? 0 : image.getHeight());
            row.put("uploaded_by", me.id);
            row.put("uploader_name", me.displayName);
            row.put("uploaded_at", Store.now());
            ids.add(s.table(PHOTOS_TABLE).insert(row).get("id"));
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("uploaded", ids.size());
        data.put("photo_ids", ids);
        return Response.ok(ids.size() + " photo(s) uploaded", data);
    }

    /** The photo named by photo_id, when the caller may manage its group. */
    private static Map<String, Object> photo(Request r, Store s, String what) {
        if (!path(r).equals("photo")) {
            throw new Response.Failure(404, "Unknown path: " + path(r));
        }
        Map<String, Object> photo = GroupPageRoutes.row(s, PHOTOS_TABLE, r, "photo_id", "Photo");
        GroupPageRoutes.managedGroup(r, s, (Integer) photo.get("group_id"), what);
        return photo;
    }

    private static void removePhoto(Store s, Map<String, Object> photo) {
        s.table(PHOTOS_TABLE).remove((Integer) photo.get("id"));
        String url = (String) photo.get("file_url");
        s.uploads.remove(url.substring(url.indexOf("/uploads/")));
        for (Map<String, Object> rating : s.table(RATINGS_TABLE).where("content_id", photo.get("id"))) {
            s.table(RATINGS_TABLE).remove((Integer) rating.get("id"));
        }
    }

    private static Response delete(Request r, Store s) {
        Matcher m = GALLERY_PATH.matcher(path(r));
        if (!m.matches()) {
            removePhoto(s, photo(r, s, "delete photos"));
            return Response.ok("Photo deleted", null);
        }
        if (r.param("gallery_id") == null) {
            r.query.put("gallery_id", m.group(2));
        }
        Store.Group g = GroupPageRoutes.managedGroup(r, s, Integer.parseInt(m.group(1)), "delete galleries");
        Map<String, Object> gallery = gallery(r, s, g);
        for (Map<String, Object> photo : s.table(PHOTOS_TABLE).where("gallery_id", gallery.get("id"))) {
            removePhoto(s, photo);
        }
        s.table(GALLERIES_TABLE).remove((Integer) gallery.get("id"));
        return Response.ok("Gallery deleted", null);
    }

    private static Response featured(Request r, Store s) {
        Store.User me = r.user();
        Store.Group g = GroupPageRoutes.memberGroup(r, s, AccountRoutes.intParam(r, "group_id"));
        List<Map<String, Object>> photos = newestFirst(s.table(PHOTOS_TABLE).where("group_id", g.id));
        List<Map<String, Object>> data = new ArrayList<>();
        switch (path(r)) {
            case "group/recent-photos":
                for (Map<String, Object> row : photos.subList(0, Math.min(9, photos.size()))) {
                    data.add(photoJson(s, row));
                }
                return Response.ok(data);
            case "group/top-rated":
            case "group/top-rated-content":
                for (Map<String, Object> row : photos) {
                    data.add(ratedJson(s, row, me));
                }
                // stable: equal counts keep the newest first
                data.sort((a, b) -> (Integer) b.get("total_ratings") - (Integer) a.get("total_ratings"));
                return Response.ok(data.subList(0, Math.min(20, data.size())));
            default:
                return Response.fail(404, "Unknown path: " + path(r));
        }
    }

    private static Map<String, Object> ratedJson(Store s, Map<String, Object> photo, Store.User viewer) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("id", photo.get("id"));
        o.put("message_id", 0);
        o.put("content_type", "image");
        o.put("content_url", photo.get("file_url"));
        o.put("thumbnail_url", photo.get("file_url"));
        o.put("file_name", photo.get("original_name"));
        o.put("message_text", photo.get("caption"));
        o.put("sender_name", photo.get("uploader_name"));
        int[] counts = new int[RATINGS.size()];
        String mine = null;
        List<Map<String, Object>> ratings = s.table(RATINGS_TABLE).where("content_id", photo.get("id"));
        for (Map<String, Object> rating : ratings) {
            counts[RATINGS.indexOf(rating.get("rating"))]++;
            if (rating.get("user_id").equals(viewer.id)) {
                mine = (String) rating.get("rating");
            }
        }
        o.put("total_ratings", ratings.size());
        for (int i = 0; i < RATINGS.size(); i++) {
            o.put(RATINGS.get(i) + "_count", counts[i]);
        }
        o.put("user_rating", mine);
        return o;
    }

    private static Response rate(Request r, Store s) {
        Store.User me = r.user();
        if (!path(r).equals("group/rate-content")) {
            return Response.fail(404, "Unknown path: " + path(r));
        }
        Map<String, Object> photo = GroupPageRoutes.row(s, PHOTOS_TABLE, r, "content_id", "Content");
        GroupPageRoutes.memberGroup(r, s, (Integer) photo.get("group_id"));
        String rating = r.param("rating");
        if (!RATINGS.contains(rating)) {
            return Response.fail(400, "rating must be one of " + RATINGS);
        }
        Map<String, Object> row = null;
        for (Map<String, Object> existing : s.table(RATINGS_TABLE).where("content_id", photo.get("id"))) {
            if (existing.get("user_id").equals(me.id)) {
                row = existing;
            }
        }
        if (row == null) {
            row = new LinkedHashMap<>();
            row.put("content_id", photo.get("id"));
            row.put("user_id", me.id);
            s.table(RATINGS_TABLE).insert(row);
        }
        row.put("rating", rating);
        row.put("rated_at", Store.now());
        return Response.ok("Rating saved", null);
    }
}
