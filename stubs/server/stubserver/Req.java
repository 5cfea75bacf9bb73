// Stand-in of the app's backend for local runs and tests: one request as a route handler sees it.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class Req {
    public final String method;
    /** The path without the query, e.g. "/home/kq". */
    public final String path;
    private final Map<String, String> query = new HashMap<>();
    private final byte[] body;
    private final Headers in;
    private final StubServer server;
    private JsonObject user;
    private JsonObject json;

    int status = 200;
    final Headers out = new Headers();

    Req(StubServer server, String method, String path, String rawQuery, Headers in, byte[] body) {
        this.server = server;
        this.method = method;
        this.path = path;
        this.in = in;
        this.body = body;
        if (rawQuery != null) {
            for (String kv : rawQuery.split("&")) {
                if (kv.isEmpty()) continue;
                int i = kv.indexOf('=');
                query.put(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
            }
        }
        this.user = server.sessionUser(in);
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** A query parameter, or null. */
    public String q(String name) {
        return query.get(name);
    }

    public int qInt(String name, int def) {
        try {
            return Integer.parseInt(query.get(name).trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    public long qLong(String name, long def) {
        try {
            return Long.parseLong(query.get(name).trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    /** The body parsed as a JSON object; an empty object when the body is not one (the quiet login posts "aa"). */
    public JsonObject json() {
        if (json == null) {
            try {
                JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                json = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException e) {
                json = new JsonObject();
            }
        }
        return json;
    }

    public byte[] body() {
        return body;
    }

    /** A request header, or null. */
    public String header(String name) {
        return in.getFirst(name);
    }

    /** The stored record of the session's user, or null without a session. */
    public JsonObject user() {
        return user;
    }

    /** The session's user; without a session the handler stops here and the reply is {"Code":606}. */
    public JsonObject me() {
        if (user == null) throw new StubServer.NoSession();
        return user;
    }

    /** Starts a new session for this user; the reply sets its cookie. */
    public void login(JsonObject u) {
        out.add("Set-Cookie", server.newSession(Store.num(u, "uid", -1)) + "; Path=/");
        user = u;
    }

    /** Changes the HTTP status of the reply (200 unless set). */
    public void setStatus(int code) {
        status = code;
    }

    public void setHeader(String name, String value) {
        out.set(name, value);
    }
}
