package standin.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in backend: the app's server cannot be had here, so this small working server takes its
 * place. It serves HTTPS on 127.0.0.1:443 under every host name the app uses (the JVM resolves them
 * to this machine through the hosts file stubs/standin/hosts and trusts its certificate through a
 * trust store, both given by the build), keeps real state in memory (Store, seeded from
 * stubs/standin/backend/seed.json), checks passwords and bearer tokens, and answers in the app's
 * envelope. The routes, one class per area, are written from the app's calls (network/ApiService
 * and the raw URLs).
 */
public final class StandInBackend {
    /** A route's work: the answer to one request. */
    public interface Handler {
        Response handle(Request request, Store store) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final List<String> names;
        final Handler handler;

        Route(String method, Pattern pattern, List<String> names, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.names = names;
            this.handler = handler;
        }
    }

    private static StandInBackend instance;

    /** While true the phone is offline: every request is dropped unanswered. */
    public volatile boolean offline;

    private final List<Route> routes = new ArrayList<>();
    private final String seedPath;
    private volatile Store store;
    private HttpsServer server;
    private final java.util.concurrent.atomic.AtomicInteger inProgress = new java.util.concurrent.atomic.AtomicInteger();
    private volatile long lastRequestAt;

    private StandInBackend(String seedPath) throws IOException {
        this.seedPath = seedPath;
        this.store = new Store(seedPath);
        AccountRoutes.register(this);
        ContactRoutes.register(this);
        MessageRoutes.register(this);
        DeviceRoutes.register(this);
        LogRoutes.register(this);
        GroupRoutes.register(this);
        BoardRoutes.register(this);
        VideoRoutes.register(this);
        PollRoutes.register(this);
        GiphyRoutes.register(this);
        SecurityRoutes.register(this);
        IncidentRoutes.register(this);
        ComplianceRoutes.register(this);
        TestingRoutes.register(this);
        PageRoutes.register(this);
        StyleRoutes.register(this);
        GalleryRoutes.register(this);
        EventRoutes.register(this);
        DocumentRoutes.register(this);
        MemorySlotRoutes.register(this);
        DeviceMapRoutes.register(this);
        GoogleCalendarRoutes.register(this);
    }

    /** Starts the server once per JVM and returns it; later calls return the running one. */
    public static synchronized StandInBackend start() throws Exception {
        if (instance == null) {
            StandInBackend b = new StandInBackend(System.getProperty("standin.seed", "stubs/standin/backend/seed.json"));
            b.listen(Integer.getInteger("standin.port", 443));
            instance = b;
        }
        return instance;
    }

    /** Forgets every change: the state goes back to the seed. */
    public synchronized void reset() throws IOException {
        offline = false;
        store = new Store(seedPath);
    }

    public Store store() {
        return store;
    }

    /**
     * Adds a route. The pattern is the url path, with {name} for a path parameter; it matches
     * under every host name.
     */
    public void route(String method, String pathPattern, Handler handler) {
        List<String> names = new ArrayList<>();
        Matcher m = Pattern.compile("\\{(\\w+)\\}").matcher(pathPattern);
        StringBuffer regex = new StringBuffer();
        int last = 0;
        while (m.find()) {
            regex.append(Pattern.quote(pathPattern.substring(last, m.start()))).append("([^/]+)");
            names.add(m.group(1));
            last = m.end();
        }
        regex.append(Pattern.quote(pathPattern.substring(last)));
        routes.add(new Route(method, Pattern.compile(regex + "/?"), names, handler));
    }

    private void listen(int port) throws Exception {
        char[] password = System.getProperty("standin.keystore.password", "standin").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin/server.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-backend");
            t.setDaemon(true);
            return t;
        }));
        // Offline, the connection is closed before any answer (an exception in a filter does that);
        // a dropped request is traffic all the same, as quietFor counts it.
        server.createContext("/", this::serve).getFilters().add(com.sun.net.httpserver.Filter.beforeHandler("offline", e -> {
            if (offline) {
                lastRequestAt = System.currentTimeMillis();
                throw new IllegalStateException("offline");
            }
        }));
        server.start();
    }

    /** Whether no request is in progress and none came for this many milliseconds. */
    public boolean quietFor(long millis) {
        return inProgress.get() == 0 && System.currentTimeMillis() - lastRequestAt > millis;
    }

    private void serve(HttpExchange exchange) throws IOException {
        inProgress.incrementAndGet();
        try {
            serveCounted(exchange);
        } finally {
            lastRequestAt = System.currentTimeMillis();
            inProgress.decrementAndGet();
        }
    }

    private void serveCounted(HttpExchange exchange) throws IOException {
        Store current = store;
        Response response;
        String path = exchange.getRequestURI().getPath();
        try {
            Request request = new Request(exchange, current);
            response = dispatch(request, current);
        } catch (Response.Failure f) {
            response = f.answer != null ? f.answer : Response.fail(f.status, f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            response = Response.fail(500, "Server error: " + e);
        }
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }

    private Response dispatch(Request request, Store current) throws Exception {
        if (request.method.equals("GET") && request.path.startsWith("/uploads/")) {
            Store.Upload u = current.uploads.get(request.path);
            return u == null ? Response.fail(404, "File not found") : Response.bytes(u.contentType, u.data);
        }
        for (Route r : routes) {
            if (!r.method.equals(request.method)) {
                continue;
            }
            Matcher m = r.pattern.matcher(request.path);
            if (m.matches()) {
                for (int i = 0; i < r.names.size(); i++) {
                    request.pathParams.put(r.names.get(i), m.group(i + 1));
                }
                synchronized (current) {
                    return r.handler.handle(request, current);
                }
            }
        }
        System.err.println("[standin] no route for " + request.method + " " + request.host + request.path);
        return Response.fail(404, "No such endpoint: " + request.method + " " + request.path);
    }
}
