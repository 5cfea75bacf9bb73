// Stand-in of the app's backend for local runs and tests: the HTTP server, its route table and sessions.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Routes match the method and the exact path without the query; a path with no route answers HTTP
 * 404, every routed reply is a JSON object. A handler that calls {@link Req#me()} without a session
 * answers {"Code":606}. The session is the cookie SID set by /login.
 */
public final class StubServer {
    @FunctionalInterface
    public interface Handler {
        JsonObject handle(Req r) throws Exception;
    }

    /** Thrown by {@link Req#me()} when the request has no session. */
    static final class NoSession extends RuntimeException {
        private static final long serialVersionUID = 1L;

        NoSession() {
            super(null, null, false, false);
        }
    }

    public final Store store;
    private final HttpServer http;
    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private boolean log;

    private StubServer(int port) throws IOException {
        store = Store.load(Path.of(System.getProperty("stub.seed", "stubs/server/seed.json")));
        // Every route file registers itself here, one line each.
        AccountRoutes.register(this);
        UploadRoutes.register(this);
        HomeRoutes.register(this);
        DailyRoutes.register(this);
        AttendRoutes.register(this);
        NewsRoutes.register(this);
        LifeRoutes.register(this);

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    /** Starts a server on 127.0.0.1; port 0 takes a free one. */
    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the stand-in server on port " + port, e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** e.g. "http://127.0.0.1:8083/" */
    public String base() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    public void route(String method, String path, Handler h) {
        if (routes.putIfAbsent(method + " " + path, h) != null)
            throw new IllegalStateException("route registered twice: " + method + " " + path);
    }

    public static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("Code", 200);
        return o;
    }

    /** {"Code":200,"data":d}, or {"Code":200} when d is null. */
    public static JsonObject data(JsonElement d) {
        JsonObject o = ok();
        if (d != null) o.add("data", d);
        return o;
    }

    public static JsonObject err(int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("Code", code);
        o.addProperty("Msg", msg);
        return o;
    }

    // ------------------------------------------------------------------ sessions

    String newSession(int uid) {
        String sid = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        sessions.put(sid, uid);
        return "SID=" + sid;
    }

    JsonObject sessionUser(Headers in) {
        for (String line : in.getOrDefault("Cookie", List.of())) {
            for (String part : line.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("SID") && sessions.containsKey(kv[1]))
                    return store.user(sessions.get(kv[1]));
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ HTTP

    private void serve(HttpExchange ex) throws IOException {
        try (ex) {
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (log) System.out.println(method + " " + ex.getRequestURI());

            if (method.equals("GET") && path.startsWith("/qn/")) {
                byte[] file = store.files.get(path.substring(4));
                if (file == null) send(ex, 404, "application/octet-stream", new byte[0]);
                else send(ex, 200, mime(file), file);
                return;
            }
            Handler h = routes.get(method + " " + path);
            if (h == null) {
                sendJson(ex, 404, err(404, "no route " + method + " " + path));
                return;
            }
            Req r = new Req(this, method, path, ex.getRequestURI().getRawQuery(), ex.getRequestHeaders(), body);
            JsonObject reply;
            try {
                reply = h.handle(r);
            } catch (NoSession e) {
                reply = err(606, "请重新登录");
            } catch (Exception e) {
                e.printStackTrace();
                r.status = 500;
                reply = err(500, e.toString());
            }
            ex.getResponseHeaders().putAll(r.out);
            sendJson(ex, r.status, reply);
        }
    }

    private static void sendJson(HttpExchange ex, int status, JsonObject o) throws IOException {
        send(ex, status, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static String mime(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) return "image/jpeg";
        if (b.length > 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
        if (b.length > 6 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "image/gif";
        return "application/octet-stream";
    }

    /** Runs the server alone: {@code java stubserver.StubServer [port]} from the project root. */
    public static void main(String[] args) {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8083);
        s.log = true;
        System.out.println("stand-in server at " + s.base() + " (images at " + s.base() + "qn)");
    }
}
