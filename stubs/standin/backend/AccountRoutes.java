package standin.backend;

import com.telnelor.BuildConfig;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in backend (see StandInBackend): sign-in and the signed-in user's account.
 *
 * <ul>
 *   <li>POST /api/users/login {username|email|login, password}: checks the password and answers
 *       data {token, user:{id, username, email, display_name, is_admin, role}} (LoginResponse);
 *       a wrong login is a 401 failure envelope.</li>
 *   <li>GET /api/users/profile, PUT /api/users/profile {display_name}, POST
 *       /api/users/change-password {current_password, new_password}, POST /api/users/upload-avatar
 *       (multipart part "avatar"), GET /api/users/by-id/{id}, and the avatar image itself at
 *       GET /api/users/avatar/{id} and /uploads/avatars/{file}.</li>
 *   <li>GET/POST /api/users/status (presence {is_online} and the status picker {status_type,
 *       custom_message, location}), POST /api/users/shift {shift_start, shift_end}.</li>
 *   <li>GET /api/version: the current release, kept as state ({@link #versionInfo}) seeded with the
 *       app's own BuildConfig values, so the app is up to date until a test changes it.</li>
 *   <li>GET /api/app_settings ({@link #appSettings}), GET/POST /api/client-health.</li>
 * </ul>
 * Users travel as the JSON of com.telnelor.models.User ({@link #userJson}).
 */
public final class AccountRoutes {
    /** Table holding the one row of the current release (GET version). */
    public static final String VERSION_TABLE = "version";
    /** Table holding the one row of app-wide settings (GET app_settings). */
    public static final String APP_SETTINGS_TABLE = "app_settings";
    /** Rows {user_id, location, shift_start, shift_end} beside Store.User's status fields. */
    public static final String USER_STATUS_TABLE = "user_status";
    /** Rows {user_id, whisper_* flags, last_check} sent by the profile's health card. */
    public static final String CLIENT_HEALTH_TABLE = "client_health";
    /** Rows {user_id, muted_user_id}: users muted by a user who is not their contact. */
    public static final String USER_MUTES_TABLE = "user_mutes";

    private AccountRoutes() {
    }

    static void register(StandInBackend b) {
        b.route("POST", "/api/users/login", AccountRoutes::login);
        b.route("GET", "/api/users/profile", (r, s) -> Response.ok(userJson(s, r.user(), r.user(), r.host)));
        b.route("PUT", "/api/users/profile", AccountRoutes::updateProfile);
        b.route("POST", "/api/users/change-password", AccountRoutes::changePassword);
        b.route("POST", "/api/users/upload-avatar", AccountRoutes::uploadAvatar);
        b.route("GET", "/api/users/by-id/{id}", (r, s) -> {
            Store.User viewer = r.user();
            Store.User u = s.users.get(intPath(r, "id"));
            if (u == null) {
                return Response.fail(404, "User not found");
            }
            return Response.ok(userJson(s, viewer, u, r.host));
        });
        b.route("GET", "/api/users/avatar/{id}", AccountRoutes::avatarImage);
        b.route("GET", "/api/users/status", AccountRoutes::getStatus);
        b.route("POST", "/api/users/status", AccountRoutes::updateStatus);
        b.route("POST", "/api/users/shift", AccountRoutes::updateShift);
        b.route("GET", "/api/version", (r, s) -> Response.ok(withoutId(versionInfo(s))));
        b.route("GET", "/api/app_settings", (r, s) -> Response.ok(withoutId(appSettings(s))));
        b.route("GET", "/api/client-health", (r, s) -> Response.ok(clientHealth(s, r.user(), r.remoteAddress)));
        b.route("POST", "/api/client-health", AccountRoutes::updateClientHealth);
    }

    // ---- state kept as single rows ------------------------------------------------------------

    /**
     * The current release as GET version answers it (keys UpdateChecker reads: latest_version,
     * version_code, download_url, changelog, mandatory, and min_version_code when set). Seeded with
     * this build's BuildConfig.VERSION_NAME / VERSION_CODE; a test changes the returned map to
     * announce a newer or mandatory release. download_url points at /uploads/apk/telnelor.apk,
     * where a test can put the APK (Store.uploads).
     */
    public static Map<String, Object> versionInfo(Store s) {
        Store.Table t = s.table(VERSION_TABLE);
        synchronized (t) {
            if (t.rows.isEmpty()) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("latest_version", BuildConfig.VERSION_NAME);
                row.put("version_code", BuildConfig.VERSION_CODE);
                row.put("download_url", "https://downloads.example/uploads/apk/telnelor.apk");
                row.put("changelog", "");
                row.put("mandatory", false);
                t.insert(row);
            }
            return t.all().get(0);
        }
    }

    /**
     * App-wide settings (GET app_settings): contact_auto_search_enabled (ContactsFragment) starts
     * true; a test changes the returned map.
     */
    public static Map<String, Object> appSettings(Store s) {
        Store.Table t = s.table(APP_SETTINGS_TABLE);
        synchronized (t) {
            if (t.rows.isEmpty()) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("contact_auto_search_enabled", true);
                t.insert(row);
            }
            return t.all().get(0);
        }
    }

    /** A copy of a single-row state for an answer, without the table's "id". */
    private static Map<String, Object> withoutId(Map<String, Object> row) {
        Map<String, Object> copy = new LinkedHashMap<>(row);
        copy.remove("id");
        return copy;
    }

    // ---- sign-in ------------------------------------------------------------------------------

    private static Response login(Request r, Store s) {
        String login = firstNonEmpty(r.param("username"), r.param("email"), r.param("login"), r.param("identifier"));
        String password = r.param("password");
        if (login == null || password == null || password.isEmpty()) {
            return Response.fail(400, "Username and password are required");
        }
        Store.User u = s.userByLogin(login.trim());
        if (u == null || !u.password.equals(password)) {
            return Response.fail(401, "Invalid username or password");
        }
        String token = s.newSession(u);
        u.lastSeen = Store.now();

        Map<String, Object> user = new LinkedHashMap<>();
        user.put("id", u.id);
        user.put("username", u.username);
        user.put("email", u.email);
        user.put("display_name", u.displayName);
        user.put("is_admin", u.isAdmin);
        user.put("role", u.role);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("token", token);
        data.put("user", user);
        return Response.ok("Login successful", data);
    }

    // ---- profile ------------------------------------------------------------------------------

    private static Response updateProfile(Request r, Store s) {
        Store.User u = r.user();
        String displayName = r.param("display_name");
        if (displayName == null) {
            return Response.fail(400, "display_name is required");
        }
        displayName = displayName.trim();
        if (displayName.isEmpty()) {
            return Response.fail(400, "Display name cannot be empty");
        }
        u.displayName = displayName;
        return Response.ok("Profile updated", userJson(s, u, u, r.host));
    }

    private static Response changePassword(Request r, Store s) {
        Store.User u = r.user();
        String current = r.param("current_password");
        String next = r.param("new_password");
        if (current == null || next == null || next.isEmpty()) {
            return Response.fail(400, "current_password and new_password are required");
        }
        if (!u.password.equals(current)) {
            return Response.fail(403, "Current password is incorrect");
        }
        u.password = next;
        return Response.ok("Password changed", null);
    }

    private static Response uploadAvatar(Request r, Store s) {
        Store.User u = r.user();
        Request.Part part = r.part("avatar");
        if (part == null || part.data.length == 0) {
            return Response.fail(400, "No avatar file (multipart part \"avatar\")");
        }
        String ext = extension(part.fileName, ".jpg");
        String fileName = "avatar_" + u.id + "_" + (s.uploads.size() + 1) + ext;
        Store.Upload up = s.saveUploadAt(r.host, "avatars/" + fileName, part);
        u.avatarUrl = up.url;
        Map<String, String> data = new LinkedHashMap<>();
        data.put("avatar_url", up.url);
        data.put("profile_picture", fileName);
        return Response.ok("Avatar uploaded", data);
    }

    private static Response avatarImage(Request r, Store s) {
        Store.User u = s.users.get(intPath(r, "id"));
        if (u == null || u.avatarUrl == null) {
            return Response.fail(404, "No avatar");
        }
        Store.Upload up = s.uploads.get(u.avatarUrl.substring(u.avatarUrl.indexOf("/uploads/")));
        return up == null ? Response.fail(404, "No avatar") : Response.bytes(up.contentType, up.data);
    }

    // ---- presence and status ------------------------------------------------------------------

    private static Map<String, Object> statusRow(Store s, Store.User u) {
        Store.Table t = s.table(USER_STATUS_TABLE);
        Map<String, Object> row = t.find("user_id", u.id);
        if (row == null) {
            row = new LinkedHashMap<>();
            row.put("user_id", u.id);
            t.insert(row);
        }
        return row;
    }

    private static Response getStatus(Request r, Store s) {
        Store.User u = r.user();
        Map<String, Object> row = statusRow(s, u);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("status_type", u.status);
        data.put("custom_message", u.statusMessage);
        data.put("location", row.get("location"));
        data.put("shift_start", row.get("shift_start"));
        data.put("shift_end", row.get("shift_end"));
        data.put("is_online", u.online);
        data.put("last_seen", u.lastSeen);
        return Response.ok(data);
    }

    /**
     * Both bodies the app sends: {is_online} (presence: MainActivity, KeepAliveService) and
     * {status_type, custom_message?, location?} (StatusFragment, StatusManager). A new status type
     * replaces the custom message (absent = none); the location changes only when sent.
     */
    private static Response updateStatus(Request r, Store s) {
        Store.User u = r.user();
        String online = r.param("is_online");
        String type = r.param("status_type");
        if (online == null && type == null) {
            return Response.fail(400, "is_online or status_type is required");
        }
        if (online != null) {
            u.online = r.boolParam("is_online", false);
            u.lastSeen = Store.now();
        }
        if (type != null) {
            if (type.trim().isEmpty()) {
                return Response.fail(400, "status_type cannot be empty");
            }
            u.status = type.trim();
            String message = r.param("custom_message");
            u.statusMessage = message == null || message.trim().isEmpty() ? null : message.trim();
            String location = r.param("location");
            if (location != null) {
                statusRow(s, u).put("location", location.trim().isEmpty() ? null : location.trim());
            }
        }
        return Response.ok("Status updated", null);
    }

    private static Response updateShift(Request r, Store s) {
        Store.User u = r.user();
        String start = r.param("shift_start");
        String end = r.param("shift_end");
        if (start == null || end == null || start.isEmpty() || end.isEmpty()) {
            return Response.fail(400, "shift_start and shift_end are required");
        }
        Map<String, Object> row = statusRow(s, u);
        row.put("shift_start", start);
        row.put("shift_end", end);
        return Response.ok("Shift schedule updated", null);
    }

    // ---- client health ------------------------------------------------------------------------

    private static final String[][] PROTOCOLS = {
        // id, name, description, icon, points
        {"e2e_encryption", "End-to-end encryption", "Voice messages encrypted (Signal or RSA)", "\ud83d\udd10", "35"},
        {"ephemeral_messaging", "Ephemeral messaging", "Messages deleted after playback", "\u23f0", "25"},
        {"metadata_protection", "Metadata protection", "Traffic padding and cover traffic", "\ud83d\udee1\ufe0f", "25"},
        {"tor_network", "Tor network", "Connection arrives through a Tor exit node", "\ud83c\udf10", "15"},
    };

    private static Map<String, Object> healthRow(Store s, Store.User u) {
        Store.Table t = s.table(CLIENT_HEALTH_TABLE);
        Map<String, Object> row = t.find("user_id", u.id);
        if (row == null) {
            row = new LinkedHashMap<>();
            row.put("user_id", u.id);
            row.put("whisper_signal_enabled", false);
            row.put("whisper_rsa_enabled", false);
            row.put("whisper_ephemeral_messages_enabled", false);
            row.put("whisper_metadata_protection_enabled", false);
            row.put("last_check", Store.now());
            t.insert(row);
        }
        return row;
    }

    private static Response updateClientHealth(Request r, Store s) {
        Store.User u = r.user();
        Map<String, Object> row = healthRow(s, u);
        for (String key : new String[] {"whisper_signal_enabled", "whisper_rsa_enabled",
                "whisper_ephemeral_messages_enabled", "whisper_metadata_protection_enabled"}) {
            if (r.param(key) != null) {
                row.put(key, r.boolParam(key, false));
            }
        }
        row.put("last_check", Store.now());
        return Response.ok("Client health updated", clientHealth(s, u, r.remoteAddress));
    }

    /**
     * The score-based shape ProfileFragment reads: health_score (points of the enabled protocols,
     * out of 100), health_level {level, label}, protocols {id: {name, description, icon, points,
     * enabled, status}}, last_check. The points and level bounds are this stand-in's own policy;
     * tor_network is on while the request comes from a known Tor exit node (SecurityRoutes).
     */
    private static Map<String, Object> clientHealth(Store s, Store.User u, String clientIp) {
        Map<String, Object> row = healthRow(s, u);
        boolean[] enabled = {
            Boolean.TRUE.equals(row.get("whisper_signal_enabled")) || Boolean.TRUE.equals(row.get("whisper_rsa_enabled")),
            Boolean.TRUE.equals(row.get("whisper_ephemeral_messages_enabled")),
            Boolean.TRUE.equals(row.get("whisper_metadata_protection_enabled")),
            SecurityRoutes.isTorExit(s, clientIp),
        };
        Map<String, Object> protocols = new LinkedHashMap<>();
        int score = 0;
        for (int i = 0; i < PROTOCOLS.length; i++) {
            int points = Integer.parseInt(PROTOCOLS[i][4]);
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("name", PROTOCOLS[i][1]);
            p.put("description", PROTOCOLS[i][2]);
            p.put("icon", PROTOCOLS[i][3]);
            p.put("points", points);
            p.put("enabled", enabled[i]);
            p.put("status", enabled[i] ? "active" : "inactive");
            protocols.put(PROTOCOLS[i][0], p);
            if (enabled[i]) {
                score += points;
            }
        }
        Map<String, Object> level = new LinkedHashMap<>();
        String lv = score >= 80 ? "excellent" : score >= 60 ? "good" : score >= 30 ? "fair" : "poor";
        level.put("level", lv);
        level.put("label", Character.toUpperCase(lv.charAt(0)) + lv.substring(1));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("health_score", score);
        data.put("health_level", level);
        data.put("protocols", protocols);
        data.put("last_check", row.get("last_check"));
        return data;
    }

    // ---- shared helpers -----------------------------------------------------------------------

    /**
     * A user as com.telnelor.models.User reads it, seen by viewer: id, username, display_name,
     * email, avatar_url, profile_picture (file name under /uploads/avatars/), role (account role),
     * is_admin, is_online, is_muted and is_favorite (the viewer's view of a contact),
     * last_message_id (the newest message u sent the viewer whose audio is still there, as a
     * string), created_at.
     */
    static Map<String, Object> userJson(Store s, Store.User viewer, Store.User u, String host) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("id", u.id);
        o.put("username", u.username);
        o.put("display_name", u.displayName);
        o.put("email", u.email);
        o.put("avatar_url", u.avatarUrl);
        o.put("profile_picture", u.avatarUrl == null ? null : u.avatarUrl.substring(u.avatarUrl.lastIndexOf('/') + 1));
        o.put("role", u.role);
        o.put("is_admin", u.isAdmin);
        o.put("is_online", u.online);
        if (viewer != null && viewer.id != u.id) {
            Store.Contact c = s.contactsOf(viewer.id).get(u.id);
            o.put("is_favorite", c != null && c.favorite);
            o.put("is_muted", isMutedBy(s, viewer.id, u.id));
            o.put("last_message_id", MessageRoutes.lastMessageIdFrom(s, u.id, viewer.id));
        }
        o.put("created_at", u.createdAt);
        return o;
    }

    /** Whether owner muted user for direct messages (contact flag, or user_mutes for others). */
    static boolean isMutedBy(Store s, int ownerId, int userId) {
        Store.Contact c = s.contactsOf(ownerId).get(userId);
        if (c != null) {
            return c.muted;
        }
        for (Map<String, Object> row : s.table(USER_MUTES_TABLE).where("user_id", ownerId)) {
            if (Integer.valueOf(userId).equals(row.get("muted_user_id"))) {
                return true;
            }
        }
        return false;
    }

    /** An integer path parameter, or a 400 failure. */
    static int intPath(Request r, String name) {
        String v = r.param(name);
        try {
            return (int) Double.parseDouble(v);
        } catch (RuntimeException e) {
            throw new Response.Failure(400, "Invalid " + name + ": " + v);
        }
    }

    /** An integer body/query value, or a 400 failure when absent or not a number. */
    static int intParam(Request r, String... names) {
        for (String name : names) {
            String v = r.param(name);
            if (v != null && !v.isEmpty()) {
                try {
                    return (int) Double.parseDouble(v);
                } catch (NumberFormatException e) {
                    throw new Response.Failure(400, "Invalid " + name + ": " + v);
                }
            }
        }
        throw new Response.Failure(400, names[0] + " is required");
    }

    static String firstNonEmpty(String... values) {
        for (String v : values) {
            if (v != null && !v.trim().isEmpty()) {
                return v;
            }
        }
        return null;
    }

    private static String extension(String fileName, String fallback) {
        if (fileName == null) {
            return fallback;
        }
        int dot = fileName.lastIndexOf('.');
        String ext = dot < 0 ? "" : fileName.substring(dot).toLowerCase();
        return ext.matches("\\.[a-z0-9]{1,5}") ? ext : fallback;
    }

    static List<Store.User> usersSorted(Iterable<Store.User> users) {
        List<Store.User> list = new java.util.ArrayList<>();
        users.forEach(list::add);
        list.sort((a, b) -> String.CASE_INSENSITIVE_ORDER.compare(
                a.displayName == null ? a.username : a.displayName,
                b.displayName == null ? b.username : b.displayName));
        return list;
    }
}
