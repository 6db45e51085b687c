package standin.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Part of the stand-in backend (see StandInBackend): one HTTP request as the routes see it, with
 * its query, form, JSON and multipart values read the way the app sends them.
 */
public class Request {
    /** One part of a multipart body. */
    public static class Part {
        public final String name;
        public final String fileName;
        public final String contentType;
        public final byte[] data;

        Part(String name, String fileName, String contentType, byte[] data) {
            this.name = name;
            this.fileName = fileName;
            this.contentType = contentType;
            this.data = data;
        }

        public String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    public final String method;
    public final String host;
    public final String path;
    /** The client's IP address, as the server sees the connection. */
    public final String remoteAddress;
    public final Map<String, String> query = new LinkedHashMap<>();
    public final Map<String, String> pathParams = new HashMap<>();
    public final Map<String, String> headers = new HashMap<>();
    public final byte[] body;
    private final Store store;
    private JsonObject json;
    private Map<String, String> form;
    private Map<String, Part> parts;
    private final List<Part> partList = new ArrayList<>();

    Request(HttpExchange exchange, Store store) throws IOException {
        this.store = store;
        method = exchange.getRequestMethod().toUpperCase();
        String h = exchange.getRequestHeaders().getFirst("Host");
        host = h == null ? "" : h.replaceAll(":\\d+$", "");
        path = exchange.getRequestURI().getPath();
        remoteAddress = exchange.getRemoteAddress().getAddress().getHostAddress();
        parseUrlEncoded(exchange.getRequestURI().getRawQuery(), query);
        exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.isEmpty() ? "" : v.get(0)));
        InputStream in = exchange.getRequestBody();
        // Google's API client compresses what it sends
        body = readAll("gzip".equalsIgnoreCase(headers.get("content-encoding")) ? new GZIPInputStream(in) : in);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseUrlEncoded(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    public String contentType() {
        String ct = headers.get("content-type");
        return ct == null ? "" : ct.toLowerCase();
    }

    /** The JSON object body, or an empty object when the body is not JSON. */
    public JsonObject json() {
        if (json == null) {
            json = new JsonObject();
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.startsWith("{")) {
                JsonElement e = JsonParser.parseString(text);
                json = e.getAsJsonObject();
            }
        }
        return json;
    }

    /** The form-urlencoded body. */
    public Map<String, String> form() {
        if (form == null) {
            form = new LinkedHashMap<>();
            if (contentType().startsWith("application/x-www-form-urlencoded")) {
                parseUrlEncoded(new String(body, StandardCharsets.UTF_8), form);
            }
        }
        return form;
    }

    /** The parts of a multipart body, by name. */
    public Map<String, Part> parts() {
        if (parts == null) {
            parts = new LinkedHashMap<>();
            String ct = headers.getOrDefault("content-type", "");
            int b = ct.indexOf("boundary=");
            if (ct.toLowerCase().startsWith("multipart/") && b >= 0) {
                parseMultipart(ct.substring(b + 9).replace("\"", "").trim());
            }
        }
        return parts;
    }

    public Part part(String name) {
        return parts().get(name);
    }

    /** Every part sent under this name (a repeated field such as "photos[]"), in order. */
    public List<Part> parts(String name) {
        parts();
        List<Part> found = new ArrayList<>();
        for (Part p : partList) {
            if (p.name.equals(name)) {
                found.add(p);
            }
        }
        return found;
    }

    private void parseMultipart(String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF after the boundary
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0) {
                break;
            }
            int next = indexOf(body, delim, headerEnd + 4);
            if (next < 0) {
                break;
            }
            String head = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] data = new byte[Math.max(0, next - 2 - (headerEnd + 4))];
            System.arraycopy(body, headerEnd + 4, data, 0, data.length);
            String name = headerValue(head, "name");
            String fileName = headerValue(head, "filename");
            String type = null;
            for (String line : head.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-type:")) {
                    type = line.substring(13).trim();
                }
            }
            if (name != null) {
                Part part = new Part(name, fileName, type, data);
                parts.put(name, part);
                partList.add(part);
            }
            pos = next;
        }
    }

    private static String headerValue(String head, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /**
     * A value the app sent under this name: path parameter, query, form field, JSON member or
     * multipart text part, in that order; null when absent.
     */
    public String param(String name) {
        if (pathParams.containsKey(name)) {
            return pathParams.get(name);
        }
        if (query.containsKey(name)) {
            return query.get(name);
        }
        if (form().containsKey(name)) {
            return form().get(name);
        }
        JsonElement e = json().get(name);
        if (e != null && !e.isJsonNull()) {
            return e.isJsonPrimitive() ? e.getAsString() : e.toString();
        }
        Part p = part(name);
        if (p != null && p.fileName == null) {
            return p.text();
        }
        return null;
    }

    public int intParam(String name, int fallback) {
        String v = param(name);
        if (v == null || v.isEmpty()) {
            return fallback;
        }
        try {
            return (int) Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public boolean boolParam(String name, boolean fallback) {
        String v = param(name);
        if (v == null || v.isEmpty()) {
            return fallback;
        }
        return v.equals("1") || v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes");
    }

    /** The bearer token of the Authorization header, or null. */
    public String token() {
        String auth = headers.get("authorization");
        if (auth == null || !auth.startsWith("Bearer ")) {
            return null;
        }
        String t = auth.substring(7).trim();
        return t.isEmpty() || t.equals("null") ? null : t;
    }

    /** The signed-in user; a request without a valid token ends in 401. */
    public Store.User user() {
        Store.User u = store.userForToken(token());
        if (u == null) {
            throw new Response.Failure(401, "Unauthorized");
        }
        return u;
    }
}
