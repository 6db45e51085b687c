package standin.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Part of the stand-in backend (see StandInBackend): Giphy's API (api.giphy.com/v1), which cannot
 * be had here, answered from the small catalogue stubs/standin/backend/giphy.json, whatever api_key
 * is sent.
 *
 * <ul>
 *   <li>GET /v1/gifs/trending?limit&amp;offset&amp;rating: the catalogue in its order.</li>
 *   <li>GET /v1/gifs/search?q&amp;limit&amp;offset&amp;rating&amp;lang: the GIFs whose title or tags hold
 *       every word of q.</li>
 *   <li>GET /media/{id}/{file} (media.giphy.com): the GIF itself, one pixel of the entry's
 *       colour.</li>
 * </ul>
 * Both lists answer Giphy's shape {data: [{type, id, title, rating, images: {original,
 * fixed_width, fixed_width_downsampled}}], pagination, meta}, filtered to the asked rating
 * ("g" keeps only g, "pg" keeps g and pg ...).
 */
public final class GiphyRoutes {
    private static final String MEDIA_BASE = "https://media.giphy.com/media/";
    private static final List<String> RATINGS = List.of("g", "pg", "pg-13", "r");
    private static List<JsonObject> catalogue;

    private GiphyRoutes() {
    }

    static void register(StandInBackend b) {
        b.route("GET", "/v1/gifs/trending", (r, s) -> list(r, null));
        b.route("GET", "/v1/gifs/search", (r, s) -> list(r, r.param("q") == null ? "" : r.param("q")));
        b.route("GET", "/media/{id}/{file}", (r, s) -> {
            byte[] gif = mediaBytes(MEDIA_BASE + r.param("id") + "/" + r.param("file"));
            return gif == null ? Response.fail(404, "Not found") : Response.bytes("image/gif", gif);
        });
    }

    private static synchronized List<JsonObject> catalogue() {
        if (catalogue == null) {
            try {
                String text = new String(Files.readAllBytes(Paths.get(
                        System.getProperty("standin.giphy", "stubs/standin/backend/giphy.json"))), StandardCharsets.UTF_8);
                List<JsonObject> gifs = new ArrayList<>();
                for (JsonElement e : JsonParser.parseString(text).getAsJsonObject().getAsJsonArray("gifs")) {
                    gifs.add(e.getAsJsonObject());
                }
                catalogue = gifs;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return catalogue;
    }

    private static Response list(Request r, String query) {
        int limit = r.intParam("limit", 25);
        int offset = r.intParam("offset", 0);
        int maxRating = RATINGS.indexOf(r.param("rating") == null ? "r" : r.param("rating").toLowerCase(Locale.US));
        List<Map<String, Object>> found = new ArrayList<>();
        for (JsonObject gif : catalogue()) {
            String words = (gif.get("title").getAsString() + " " + gif.get("tags")).toLowerCase(Locale.US);
            boolean matches = true;
            for (String word : query == null ? new String[0] : query.toLowerCase(Locale.US).trim().split("\\s+")) {
                matches &= words.contains(word);
            }
            if (matches && RATINGS.indexOf(gif.get("rating").getAsString()) <= (maxRating < 0 ? 0 : maxRating)) {
                found.add(gifJson(gif));
            }
        }
        List<Map<String, Object>> page = found.subList(Math.min(offset, found.size()), Math.min(offset + limit, found.size()));
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("data", page);
        o.put("pagination", Map.of("total_count", found.size(), "count", page.size(), "offset", offset));
        o.put("meta", Map.of("status", 200, "msg", "OK"));
        return Response.json(200, o);
    }

    private static Map<String, Object> gifJson(JsonObject gif) {
        String id = gif.get("id").getAsString();
        Map<String, Object> images = new LinkedHashMap<>();
        images.put("original", image(id, "giphy.gif", 480));
        images.put("fixed_width", image(id, "200w.gif", 200));
        images.put("fixed_width_downsampled", image(id, "200w_d.gif", 200));
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("type", "gif");
        o.put("id", id);
        o.put("title", gif.get("title").getAsString());
        o.put("rating", gif.get("rating").getAsString());
        o.put("images", images);
        return o;
    }

    private static Map<String, Object> image(String id, String file, int width) {
        return Map.of("url", MEDIA_BASE + id + "/" + file, "width", String.valueOf(width),
                "height", String.valueOf(width), "size", String.valueOf(gif("000000").length));
    }

    /** The GIF at a catalogue media url (any of its sizes), or null for any other url. */
    static byte[] mediaBytes(String url) {
        if (url == null || !url.startsWith(MEDIA_BASE)) {
            return null;
        }
        String[] parts = url.substring(MEDIA_BASE.length()).split("/");
        for (JsonObject gif : catalogue()) {
            if (parts.length == 2 && gif.get("id").getAsString().equals(parts[0])
                    && List.of("giphy.gif", "200w.gif", "200w_d.gif").contains(parts[1])) {
                return gif(gif.get("color").getAsString());
            }
        }
        return null;
    }

    /** A 1x1 GIF of one colour ("rrggbb"). */
    static byte[] gif(String rgb) {
        int c = Integer.parseInt(rgb, 16);
        return new byte[] {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0,
                (byte) (c >> 16), (byte) (c >> 8), (byte) c, 0, 0, 0,
                ',', 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 'D', 1, 0, ';'};
    }
}
