// Stand-in of the app's backend for local runs and tests: the in-memory data, loaded from seed.json.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Every collection is a JsonArray of JsonObjects under its name in {@link #data}; records carry the
 * field names the app's models read. Users (school, teachers, parents) live in "users" and children
 * in "students", both keyed by "uid" from one number space; every other record is keyed by "id".
 * Uploaded files are kept as bytes in {@link #files}. Handlers run one at a time on the server
 * thread, so nothing here is synchronised.
 */
public final class Store {
    /** Rows per list page when the request names no count. */
    public static final int PAGE = 10;

    public final JsonObject data;
    public final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Integer> lastIds = new HashMap<>();

    private Store(JsonObject data) {
        this.data = data;
    }

    /** Reads the seed file: a JSON object of collection name to array of records. */
    public static Store load(Path seed) {
        try {
            return new Store(JsonParser.parseString(Files.readString(seed, StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the seed " + seed.toAbsolutePath(), e);
        }
    }

    // ------------------------------------------------------------------ collections

    /** The live array of a collection, created empty when it does not exist yet. */
    public JsonArray list(String coll) {
        if (!data.has(coll)) data.add(coll, new JsonArray());
        return data.getAsJsonArray(coll);
    }

    public List<JsonObject> where(String coll, Predicate<JsonObject> p) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : list(coll)) if (p.test(e.getAsJsonObject())) rows.add(e.getAsJsonObject());
        return rows;
    }

    public List<JsonObject> all(String coll) {
        return where(coll, o -> true);
    }

    public JsonObject first(String coll, Predicate<JsonObject> p) {
        for (JsonElement e : list(coll)) if (p.test(e.getAsJsonObject())) return e.getAsJsonObject();
        return null;
    }

    /** The record of a collection with this "id", or null. */
    public JsonObject find(String coll, int id) {
        return first(coll, o -> num(o, "id", -1) == id);
    }

    /** Gives the record a new "id" (and "optime" = now when it has none), appends it and returns it. */
    public JsonObject add(String coll, JsonObject rec) {
        rec.addProperty("id", nextId(coll, "id"));
        if (!rec.has("optime")) rec.addProperty("optime", now());
        list(coll).add(rec);
        return rec;
    }

    public boolean remove(String coll, int id) {
        JsonObject o = find(coll, id);
        return o != null && list(coll).remove(o);
    }

    /** A new uid for "users" or "students"; both draw from the same numbers. */
    public int nextUid() {
        int a = nextId("users", "uid"), b = nextId("students", "uid");
        int uid = Math.max(a, b);
        lastIds.put("users.uid", uid);
        lastIds.put("students.uid", uid);
        return uid;
    }

    private int nextId(String coll, String field) {
        String k = coll + "." + field;
        int last = lastIds.computeIfAbsent(k, x -> {
            int max = 0;
            for (JsonObject o : all(coll)) max = Math.max(max, num(o, field, 0));
            return max;
        });
        lastIds.put(k, last + 1);
        return last + 1;
    }

    // ------------------------------------------------------------------ people

    public JsonObject user(int uid) {
        return first("users", o -> num(o, "uid", -1) == uid);
    }

    public JsonObject student(int uid) {
        return first("students", o -> num(o, "uid", -1) == uid);
    }

    /** A parent's children, in the order of the "students" collection. */
    public List<JsonObject> childrenOf(int parentUid) {
        return where("students", s -> {
            for (JsonElement p : s.has("pids") ? s.getAsJsonArray("pids") : new JsonArray())
                if (p.getAsInt() == parentUid) return true;
            return false;
        });
    }

    public List<JsonObject> classStudents(int classId) {
        return where("students", s -> num(s, "classId", -1) == classId);
    }

    // ------------------------------------------------------------------ lists

    /** The row with the greatest "optime", or null for none. */
    public static JsonObject latest(List<JsonObject> rows) {
        return rows.stream().max(byTime("optime")).orElse(null);
    }

    /**
     * One page of a list screen: the rows whose {@code field} is below {@code before} (all rows when
     * before <= 0), newest first, at most n. The app sends the optime (seconds) of the last row it
     * holds as "frts", so a page is usually {@code page(rows, "optime", r.qLong("frts", 0), PAGE)}.
     */
    public static JsonArray page(List<JsonObject> rows, String field, long before, int n) {
        JsonArray out = new JsonArray();
        rows.stream().filter(o -> before <= 0 || lng(o, field, 0) < before)
                .sorted(byTime(field).reversed()).limit(n).forEach(out::add);
        return out;
    }

    /** Oldest first by the field, then by id. */
    private static Comparator<JsonObject> byTime(String field) {
        Comparator<JsonObject> c = Comparator.comparingLong(o -> lng(o, field, 0));
        return c.thenComparingInt(o -> num(o, "id", 0));
    }

    // ------------------------------------------------------------------ time

    /** Now in seconds, the unit of every optime and regtime. */
    public static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** The day stamp (days since 1970-01-01 counted in UTC+8) of a time in seconds. */
    public static long day(long sec) {
        return (sec + 8 * 3600) / 86400;
    }

    public static long today() {
        return day(now());
    }

    // ------------------------------------------------------------------ field access

    /** The field as text, or "" when absent or null. */
    public static String str(JsonObject o, String k) {
        return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    /** The field as an int (a numeric string also works), or def. */
    public static int num(JsonObject o, String k, int def) {
        try {
            return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsInt() : def;
        } catch (RuntimeException e) {
            return def;
        }
    }

    public static long lng(JsonObject o, String k, long def) {
        try {
            return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsLong() : def;
        } catch (RuntimeException e) {
            return def;
        }
    }

    /** The field as an object, or an empty object. */
    public static JsonObject obj(JsonObject o, String k) {
        return o != null && o.has(k) && o.get(k).isJsonObject() ? o.getAsJsonObject(k) : new JsonObject();
    }
}
