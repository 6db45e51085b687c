package standin.backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in backend (see StandInBackend): the security checks the profile's health card
 * makes.
 *
 * <ul>
 *   <li>GET /backend/api/ping.php (radio-server.example, raw HttpsURLConnection from
 *       ProfileFragment.runSecurityTest): answers {status "ok", server_time}; the app only needs an
 *       HTTP status over a finished TLS handshake.</li>
 *   <li>GET /api/tor_status?user_id= (ProfileFragment's Tor dialog): whether the caller's
 *       connection comes from a known Tor exit node. The known exit nodes are the rows {ip} of
 *       {@link #TOR_EXIT_NODES_TABLE} (none at the seed). Data {success, tor_test_results
 *       {success, message, details {tor_detected}}, connection_info {client_ip,
 *       connection_time}, exit_node_check {is_tor_exit, confidence}, recommendations [..]}.
 *       Another user's status is only for admins (403).</li>
 * </ul>
 */
public final class SecurityRoutes {
    /** Rows {ip}: addresses of Tor exit nodes the server knows. */
    public static final String TOR_EXIT_NODES_TABLE = "tor_exit_nodes";

    private SecurityRoutes() {
    }

    static void register(StandInBackend b) {
        b.route("GET", "/backend/api/ping.php", (r, s) -> {
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("status", "ok");
            o.put("server_time", Store.now());
            return Response.json(200, o);
        });
        b.route("GET", "/api/tor_status", SecurityRoutes::torStatus);
    }

    /** Whether this address is a known Tor exit node. */
    static boolean isTorExit(Store s, String ip) {
        return s.table(TOR_EXIT_NODES_TABLE).find("ip", ip) != null;
    }

    private static Response torStatus(Request r, Store s) {
        Store.User me = r.user();
        int userId = AccountRoutes.intParam(r, "user_id");
        if (userId != me.id && !me.isAdmin) {
            return Response.fail(403, "You can only check your own connection");
        }
        boolean tor = isTorExit(s, r.remoteAddress);

        Map<String, Object> details = new LinkedHashMap<>();
        details.put("tor_detected", tor);
        Map<String, Object> test = new LinkedHashMap<>();
        test.put("success", tor);
        test.put("message", tor ? "Connection arrives through the Tor network"
                : "Connection does not come through the Tor network");
        test.put("details", details);

        Map<String, Object> connection = new LinkedHashMap<>();
        connection.put("client_ip", r.remoteAddress);
        connection.put("connection_time", Store.now());

        Map<String, Object> exit = new LinkedHashMap<>();
        exit.put("is_tor_exit", tor);
        exit.put("confidence", tor ? 100 : 0);

        List<String> recommendations = new ArrayList<>();
        if (!tor) {
            recommendations.add("Route the app through a Tor client to hide your IP address from the server");
        }

        Map<String, Object> data = new LinkedHashMap<>();
        data.put("success", tor);
        data.put("tor_test_results", test);
        data.put("connection_info", connection);
        data.put("exit_node_check", exit);
        data.put("recommendations", recommendations);
        return Response.ok(data);
    }
}
