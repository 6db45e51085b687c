package standin.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

/**
 * Part of the stand-in backend (see StandInBackend): an answer to one request. Most answers are
 * the app's envelope {"success", "message", "data"}; some endpoints answer bare JSON or bytes.
 */
public class Response {
    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    /** Thrown by a route to end the request with an error envelope. */
    public static class Failure extends RuntimeException {
        final int status;
        /** The answer to send instead of the error envelope, or null. */
        final Response answer;

        public Failure(int status, String message) {
            this(status, message, null);
        }

        public Failure(int status, String message, Response answer) {
            super(message);
            this.status = status;
            this.answer = answer;
        }
    }

    final int status;
    final String contentType;
    final byte[] body;

    Response(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    /** A success envelope carrying data. */
    public static Response ok(Object data) {
        return ok(null, data);
    }

    public static Response ok(String message, Object data) {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("message", message);
        o.add("data", GSON.toJsonTree(data));
        o.addProperty("status", 200);
        return json(200, o);
    }

    /** A failure envelope with this HTTP status. */
    public static Response fail(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("message", message);
        o.add("data", null);
        o.addProperty("error", message);
        o.addProperty("status", status);
        return json(status, o);
    }

    /** Any object as bare JSON (endpoints the app does not wrap in the envelope). */
    public static Response json(int status, Object value) {
        return new Response(status, "application/json; charset=utf-8",
                GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    public static Response bytes(String contentType, byte[] data) {
        return new Response(200, contentType, data);
    }

    /** An empty body with this status (calls the app makes as Call&lt;Void&gt;). */
    public static Response empty(int status) {
        return new Response(status, "text/plain", new byte[0]);
    }
}
