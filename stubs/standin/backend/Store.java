package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Part of the stand-in backend (see StandInBackend): the server's state, in memory, seeded from
 * stubs/standin/backend/seed.json. Users, sessions, contacts and groups are typed; every other
 * area keeps its records in a named Table.
 */
public class Store {
    public static class User {
        public int id;
        public String username;
        public String email;
        public String password;
        public String displayName;
        public boolean isAdmin;
        public String role = "user";
        public String avatarUrl;
        public boolean online;
        public String status = "available";
        public String statusMessage;
        public String lastSeen;
        public String createdAt;
    }

    public static class Group {
        public int id;
        public String name;
        public String description;
        public int ownerId;
        public boolean isPublic = true;
        public String pin;
        public String avatar;
        public String boardAvatar;
        public String createdAt;
        /** Member id to role ("owner", "moderator", "member"), in joining order. */
        public final Map<Integer, String> members = new LinkedHashMap<>();
        /** Everything else the group screens set (features, quotas, settings). */
        public final Map<String, Object> settings = new LinkedHashMap<>();
    }

    /** A contact relation as one user sees it. */
    public static class Contact {
        public boolean favorite;
        public boolean muted;
    }

    /** Records of one area (pages, events, polls ...), each a JSON-like map with an "id". */
    public static class Table {
        private int nextId = 1;
        public final Map<Integer, Map<String, Object>> rows = new LinkedHashMap<>();

        public synchronized Map<String, Object> insert(Map<String, Object> row) {
            int id = nextId++;
            row.put("id", id);
            rows.put(id, row);
            return row;
        }

        public synchronized Map<String, Object> get(int id) {
            return rows.get(id);
        }

        public synchronized Map<String, Object> remove(int id) {
            return rows.remove(id);
        }

        public synchronized List<Map<String, Object>> all() {
            return new ArrayList<>(rows.values());
        }

        /** The rows whose value under key equals value, in insertion order. */
        public synchronized List<Map<String, Object>> where(String key, Object value) {
            List<Map<String, Object>> found = new ArrayList<>();
            for (Map<String, Object> row : rows.values()) {
                if (java.util.Objects.equals(row.get(key), value)) {
                    found.add(row);
                }
            }
            return found;
        }

        /** The first row whose value under key equals value, or null. */
        public synchronized Map<String, Object> find(String key, Object value) {
            List<Map<String, Object>> found = where(key, value);
            return found.isEmpty() ? null : found.get(0);
        }
    }

    /** An uploaded file, served back at its url. */
    public static class Upload {
        public final String url;
        public final String name;
        public final String contentType;
        public final byte[] data;

        Upload(String url, String name, String contentType, byte[] data) {
            this.url = url;
            this.name = name;
            this.contentType = contentType;
            this.data = data;
        }
    }

    public final Map<Integer, User> users = new LinkedHashMap<>();
    public final Map<String, Integer> sessions = new LinkedHashMap<>();
    /** Owner id to (contact id to that owner's view of the contact). */
    public final Map<Integer, Map<Integer, Contact>> contacts = new LinkedHashMap<>();
    public final Map<Integer, Group> groups = new LinkedHashMap<>();
    public final Map<String, Upload> uploads = new LinkedHashMap<>();
    private final Map<String, Table> tables = new LinkedHashMap<>();
    private int nextUserId = 1;
    private int nextGroupId = 1;

    Store(String seedPath) throws IOException {
        JsonObject seed = JsonParser.parseString(
                new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.id = o.get("id").getAsInt();
            u.username = o.get("username").getAsString();
            u.email = o.get("email").getAsString();
            u.password = o.get("password").getAsString();
            u.displayName = o.get("display_name").getAsString();
            u.isAdmin = o.has("is_admin") && o.get("is_admin").getAsBoolean();
            u.role = u.isAdmin ? "admin" : "user";
            u.createdAt = now();
            users.put(u.id, u);
            nextUserId = Math.max(nextUserId, u.id + 1);
        }
        for (JsonElement e : seed.getAsJsonArray("contacts")) {
            JsonArray pair = e.getAsJsonArray();
            addContact(pair.get(0).getAsInt(), pair.get(1).getAsInt());
        }
        for (JsonElement e : seed.getAsJsonArray("groups")) {
            JsonObject o = e.getAsJsonObject();
            Group g = new Group();
            g.id = o.get("id").getAsInt();
            g.name = o.get("name").getAsString();
            g.description = o.get("description").getAsString();
            g.ownerId = o.get("owner_id").getAsInt();
            g.isPublic = o.get("is_public").getAsBoolean();
            g.pin = o.has("pin") && !o.get("pin").isJsonNull() ? o.get("pin").getAsString() : null;
            g.createdAt = now();
            for (Map.Entry<String, JsonElement> m : o.getAsJsonObject("members").entrySet()) {
                g.members.put(Integer.parseInt(m.getKey()), m.getValue().getAsString());
            }
            groups.put(g.id, g);
            nextGroupId = Math.max(nextGroupId, g.id + 1);
        }
    }

    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    public synchronized Table table(String name) {
        return tables.computeIfAbsent(name, k -> new Table());
    }

    public synchronized User userForToken(String token) {
        Integer id = token == null ? null : sessions.get(token);
        return id == null ? null : users.get(id);
    }

    public synchronized User userByLogin(String login) {
        for (User u : users.values()) {
            if (u.username.equalsIgnoreCase(login) || u.email.equalsIgnoreCase(login)) {
                return u;
            }
        }
        return null;
    }

    public synchronized String newSession(User u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, u.id);
        return token;
    }

    public synchronized User addUser(String username, String email, String password, String displayName) {
        User u = new User();
        u.id = nextUserId++;
        u.username = username;
        u.email = email;
        u.password = password;
        u.displayName = displayName;
        u.createdAt = now();
        users.put(u.id, u);
        return u;
    }

    public synchronized Group addGroup(String name, String description, int ownerId) {
        Group g = new Group();
        g.id = nextGroupId++;
        g.name = name;
        g.description = description;
        g.ownerId = ownerId;
        g.createdAt = now();
        g.members.put(ownerId, "owner");
        groups.put(g.id, g);
        return g;
    }

    /** Makes two users each other's contacts. */
    public synchronized void addContact(int a, int b) {
        contacts.computeIfAbsent(a, k -> new LinkedHashMap<>()).putIfAbsent(b, new Contact());
        contacts.computeIfAbsent(b, k -> new LinkedHashMap<>()).putIfAbsent(a, new Contact());
    }

    public synchronized Map<Integer, Contact> contactsOf(int userId) {
        return contacts.computeIfAbsent(userId, k -> new LinkedHashMap<>());
    }

    /** The group, or a 404 failure. */
    public synchronized Group group(int id) {
        Group g = groups.get(id);
        if (g == null) {
            throw new Response.Failure(404, "Group not found");
        }
        return g;
    }

    /**
     * Keeps an uploaded file under a chosen path below /uploads/ (e.g. "avatars/a.jpg"), replacing
     * what was there, and returns the https url it is served at.
     */
    public synchronized Upload saveUploadAt(String host, String relativePath, Request.Part part) {
        String path = "/uploads/" + relativePath;
        Upload u = new Upload("https://" + host + path, part.fileName == null ? part.name : part.fileName,
                part.contentType == null ? "application/octet-stream" : part.contentType, part.data);
        uploads.put(path, u);
        return u;
    }

    /** Serves these bytes at /uploads/relativePath (a file put there as an admin would). */
    public synchronized Upload putUpload(String host, String relativePath, String contentType, byte[] data) {
        String path = "/uploads/" + relativePath;
        Upload u = new Upload("https://" + host + path, relativePath, contentType, data);
        uploads.put(path, u);
        return u;
    }

    /** Keeps an uploaded file and returns the https url it is served at. */
    public synchronized Upload saveUpload(String host, Request.Part part) {
        String name = part.fileName == null || part.fileName.isEmpty() ? part.name : part.fileName;
        return saveFile(host, name, part.contentType, part.data);
    }

    /** Keeps a file as an upload of it is kept (also for a test's earlier uploads). */
    public synchronized Upload saveFile(String host, String name, String contentType, byte[] data) {
        String url = "https://" + host + "/uploads/" + (uploads.size() + 1) + "/" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        Upload u = new Upload(url, name, contentType == null ? "application/octet-stream" : contentType, data);
        uploads.put(url.substring(url.indexOf("/uploads/")), u);
        return u;
    }
}
