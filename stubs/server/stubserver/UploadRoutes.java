// Stand-in of the app's backend for local runs and tests: the upload token and the image host's form upload.
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static stubserver.StubServer.ok;
import static stubserver.Store.lng;
import static stubserver.Store.now;

/**
 * GET /qnuptok gives the token the upload SDK parses: "AK:SIGN:urlsafe-base64(policy)", the policy
 * holding a scope and a deadline in seconds. POST / is the form upload (multipart parts token, file,
 * optional key); the bytes are kept in {@link Store#files} under the key, by default the SHA-1 of the
 * bytes in hex, and served back at GET /qn/KEY (see StubServer). Keys use only characters that stay
 * intact when the app writes them unquoted into a JSON text.
 */
final class UploadRoutes {
    private UploadRoutes() {
    }

    static void register(StubServer s) {
        Store db = s.store;

        // The app keeps a token for an hour from when it gets it, so it is made good for two.
        s.route("GET", "/qnuptok", r -> {
            r.me();
            JsonObject o = ok();
            o.addProperty("tk", token(now() + 7200));
            return o;
        });

        s.route("POST", "/", r -> {
            Map<String, byte[]> parts = multipart(r.body(), r.header("Content-Type"));
            byte[] file = parts.get("file");
            if (file == null) return uploadError(r, 400, "file not specified");
            if (deadline(parts.get("token")) < now()) return uploadError(r, 401, "bad token");
            String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(file));
            String key = parts.containsKey("key") ? new String(parts.get("key"), StandardCharsets.UTF_8) : hash;
            db.files.put(key, file);
            r.setHeader("X-Reqid", hash.substring(0, 16));
            JsonObject o = new JsonObject();
            o.addProperty("key", key);
            o.addProperty("hash", hash);
            return o;
        });
    }

    static String token(long deadline) {
        JsonObject policy = new JsonObject();
        policy.addProperty("scope", "yey");
        policy.addProperty("deadline", deadline);
        Base64.Encoder b64 = Base64.getUrlEncoder();
        String encoded = b64.encodeToString(policy.toString().getBytes(StandardCharsets.UTF_8));
        return "stub:" + b64.encodeToString(Integer.toHexString(encoded.hashCode()).getBytes(StandardCharsets.UTF_8)) + ":" + encoded;
    }

    /** The deadline of a token this server made, or 0 when it is not one. */
    private static long deadline(byte[] token) {
        try {
            String[] p = new String(token, StandardCharsets.UTF_8).split(":");
            JsonObject policy = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(p[2]), StandardCharsets.UTF_8)).getAsJsonObject();
            return lng(policy, "deadline", 0);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static JsonObject uploadError(Req r, int status, String msg) {
        r.setStatus(status);
        JsonObject o = new JsonObject();
        o.addProperty("error", msg);
        return o;
    }

    private static final Pattern PART_NAME = Pattern.compile("(?i)[; ]name=\"([^\"]*)\"");

    /** The parts of a multipart/form-data body by name. */
    static Map<String, byte[]> multipart(byte[] body, String contentType) {
        Map<String, byte[]> parts = new HashMap<>();
        if (contentType == null || !contentType.contains("boundary=")) return parts;
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].trim().replace("\"", "");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delim, 0);
        while (at >= 0) {
            int start = at + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int next = indexOf(body, delim, start);
            int headEnd = indexOf(body, blank, start);
            if (next < 0 || headEnd < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            Matcher m = PART_NAME.matcher(head);
            if (m.find()) {
                String name = m.group(1);
                int end = next - 2; // the CRLF before the delimiter
                byte[] content = new byte[Math.max(0, end - (headEnd + 4))];
                System.arraycopy(body, headEnd + 4, content, 0, content.length);
                parts.put(name, content);
            }
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
