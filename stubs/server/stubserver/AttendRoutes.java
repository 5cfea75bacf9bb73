// Stand-in of the app's backend for local runs and tests: attendance (kaoqin) and leave (qingjia).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Function;

import static stubserver.Store.day;
import static stubserver.Store.lng;
import static stubserver.Store.num;
import static stubserver.Store.obj;
import static stubserver.Store.str;
import static stubserver.StubServer.data;
import static stubserver.StubServer.err;
import static stubserver.StubServer.ok;

/**
 * Records, besides the "kaoqin" shape documented in HomeRoutes:
 * <ul>
 * <li>"kaoqin": cat 200 is a check-in posted by a teacher (a=bjdk); cat 303 with qj mirrors, for the
 * home page, a pupil's leave that covers the day it is entered. Only the check-ins are counted.</li>
 * <li>"qingjia" leaves: id, uid (a pupil or a teacher), name, cls, cat (0-2 as the form sends it),
 * state (101 待审批, 200 批准, 404 拒绝, 600 已销假), t1, t2 (day stamps, t2 the last day), bz, info,
 * opuid, opname, optime; spuid, spname once the school has decided.</li>
 * </ul>
 * A person's day: 200 with a check-in, else 303 on a leave not refused or cancelled, else 404 before
 * today and 0 today. The days counted, up to today: those with a check-in of the person or of a pupil
 * of its class, and those of its leaves. Months are "yyyy/MM"; 缺勤 counts 404 and 303 days.
 */
final class AttendRoutes {
    private AttendRoutes() {
    }

    static void register(StubServer s) {
        Store db = s.store;

        s.route("GET", "/kaoqin", r -> {
            JsonObject me = r.me();
            String a = r.q("a"), b = r.q("b"), m = r.q("m");
            if ("ms".equals(a) || "ds".equals(a)) {
                int uid = r.qInt("uid", -1);
                if ("ds".equals(a)) return data(dayRows(db, uid, r.q("ym")));
                JsonArray rows = new JsonArray();
                for (String ym : months(db, List.of(uid))) {
                    int[] c = count(db, uid, ym);
                    JsonObject o = new JsonObject();
                    o.addProperty("ym", ym);
                    o.addProperty("cqts", c[0]);
                    o.addProperty("qqts", c[1]);
                    o.addProperty("cql", rate(c) * 100);
                    rows.add(o);
                }
                return data(rows);
            }
            boolean yn = "yn".equals(a);
            // a=bj: the teacher's class, with the rate as a fraction, a whole one (0 or 1) as an integer;
            // a=yn: every pupil, the rate as text.
            List<JsonObject> stus = yn ? db.all("students") : db.classStudents(num(me, "classId", -1));
            Function<int[], JsonElement> cql = c -> yn ? new JsonPrimitive(String.format("%.1f%%", rate(c) * 100))
                    : new JsonPrimitive(rate(c) % 1 == 0 ? (Number) (int) rate(c) : (Number) rate(c));
            if (b == null) {
                long today = Store.today();
                JsonArray kqs = new JsonArray(), qjs = new JsonArray();
                for (JsonObject st : stus) {
                    int uid = num(st, "uid", -1);
                    JsonObject k = db.first("kaoqin", o -> isCheckin(o, uid, today));
                    if (k == null) {
                        k = person(db, uid);
                        k.addProperty("cat", 0);
                    }
                    kqs.add(k);
                    JsonObject q = leave(db, uid, today);
                    if (q != null) qjs.add(q);
                }
                JsonObject d = new JsonObject();
                d.add(yn ? "ynkqs" : "bjkqs", kqs);
                d.add("qjs", qjs);
                return data(d);
            }
            List<Integer> uids = new ArrayList<>();
            for (JsonObject st : stus) uids.add(num(st, "uid", -1));
            JsonArray rows = new JsonArray();
            if ("1".equals(b)) {
                for (String ym : months(db, uids)) {
                    int[] sum = new int[2];
                    for (int uid : uids) {
                        int[] c = count(db, uid, ym);
                        sum[0] += c[0];
                        sum[1] += c[1];
                    }
                    JsonObject o = new JsonObject();
                    o.addProperty("ym", ym);
                    o.addProperty(yn ? "ynrs" : "bjrs", uids.size());
                    o.add("cql", cql.apply(sum));
                    o.addProperty("qqrc", sum[1]);
                    rows.add(o);
                }
                return rows.isEmpty() ? err(-1, "暂时无数据") : data(rows);
            }
            if ("2".equals(b)) {
                for (int uid : uids) {
                    int[] c = count(db, uid, m);
                    JsonObject o = new JsonObject();
                    o.addProperty("uid", uid);
                    o.addProperty("name", str(db.student(uid), "name"));
                    o.addProperty("cqts", c[0]);
                    o.addProperty("qqts", c[1]);
                    o.add("cql", cql.apply(c));
                    rows.add(o);
                }
                return data(rows);
            }
            return data(dayRows(db, r.qInt(yn ? "tuid" : "stuuid", -1), m));
        });

        // POST /kaoqin?a=bjdk {"uids": [..]}: today's check-in of those pupils.
        s.route("POST", "/kaoqin", r -> {
            JsonObject me = r.me();
            if (!"bjdk".equals(r.q("a"))) return err(400, "未知操作");
            JsonElement u = r.json().get("uids");
            if (u == null || !u.isJsonArray()) return err(400, "uids 应为数组");
            long today = Store.today();
            for (JsonElement p : u.getAsJsonArray()) {
                int uid = p.getAsInt();
                if (db.student(uid) == null || db.first("kaoqin", o -> isCheckin(o, uid, today)) != null) continue;
                JsonObject k = person(db, uid);
                k.addProperty("cat", 200);
                op(k, me);
                db.add("kaoqin", k);
            }
            return ok();
        });

        // POST /qingjia {"uid","cat","t1","t2","bz","info"}: a leave, 101 when one overlaps; a teacher's
        // entry for a pupil is approved at once ({"proven":1}). {"id","state"}: the school's decision.
        s.route("POST", "/qingjia", r -> {
            JsonObject me = r.me(), b = r.json();
            if (b.has("id") && b.has("state")) {
                JsonObject q = db.find("qingjia", num(b, "id", -1));
                if (q == null) return err(404, "没有这条请假");
                q.addProperty("state", num(b, "state", 0));
                q.addProperty("spuid", num(me, "uid", -1));
                q.addProperty("spname", str(me, "name"));
                if (!active(q)) db.where("kaoqin", o -> num(obj(o, "qj"), "id", -1) == num(q, "id", -1)).forEach(db.list("kaoqin")::remove);
                return ok();
            }
            int uid = num(b, "uid", -1);
            long t1 = lng(b, "t1", 0), t2 = lng(b, "t2", -1);
            if (db.student(uid) == null && db.user(uid) == null) return err(404, "没有这个人");
            if (db.first("qingjia", q -> num(q, "uid", -1) == uid && active(q) && lng(q, "t1", 0) <= t2 && t1 <= lng(q, "t2", -1)) != null)
                return err(101, "已经在假期中了");
            boolean proven = num(me, "role", 0) == 2 && uid != num(me, "uid", -1);
            JsonObject q = person(db, uid);
            for (String k : new String[]{"cat", "t1", "t2", "bz", "info"}) if (b.has(k)) q.add(k, b.get(k));
            q.addProperty("state", proven ? 200 : 101);
            op(q, me);
            db.add("qingjia", q);
            long today = Store.today();
            if (db.student(uid) != null && t1 <= today && today <= t2) {
                JsonObject k = person(db, uid);
                k.addProperty("cat", 303);
                op(k, me);
                k.add("qj", q.deepCopy());
                db.add("kaoqin", k);
            }
            JsonObject d = new JsonObject();
            if (proven) d.addProperty("proven", 1);
            return data(d);
        });

        // GET /qingjia?uid=[&frts=sec]: one person's leaves. ?in=yn[&mysp=1][&frts=day]: every leave, or
        // those the caller decided. Newest first, a page at a time.
        s.route("GET", "/qingjia", r -> {
            JsonObject me = r.me();
            int my = num(me, "uid", -1);
            if ("yn".equals(r.q("in"))) {
                boolean mysp = "1".equals(r.q("mysp"));
                long frts = r.qLong("frts", 0);
                return data(Store.page(db.where("qingjia", q -> (!mysp || num(q, "spuid", -1) == my)
                        && (frts <= 0 || day(lng(q, "optime", 0)) < frts)), "optime", 0, Store.PAGE));
            }
            int uid = r.qInt("uid", my);
            return data(Store.page(db.where("qingjia", q -> num(q, "uid", -1) == uid), "optime", r.qLong("frts", 0), Store.PAGE));
        });
    }

    /** A new record naming a pupil or a teacher: uid, name and its class's name as cls. */
    private static JsonObject person(Store db, int uid) {
        JsonObject p = db.student(uid) != null ? db.student(uid) : db.user(uid), o = new JsonObject();
        o.addProperty("uid", uid);
        o.addProperty("name", str(p, "name"));
        o.addProperty("cls", str(db.find("classes", num(p, "classId", -1)), "name"));
        return o;
    }

    private static void op(JsonObject o, JsonObject me) {
        o.addProperty("opuid", num(me, "uid", -1));
        o.addProperty("opname", str(me, "name"));
    }

    private static boolean isCheckin(JsonObject k, int uid, long d) {
        return num(k, "cat", 0) == 200 && (uid < 0 || num(k, "uid", -1) == uid) && (d < 0 || day(lng(k, "optime", 0)) == d);
    }

    private static boolean active(JsonObject q) {
        int st = num(q, "state", 0);
        return st != 404 && st != 600;
    }

    /** The person's leave, not refused or cancelled, that covers the day, or null. */
    private static JsonObject leave(Store db, int uid, long d) {
        return db.first("qingjia", q -> num(q, "uid", -1) == uid && active(q) && lng(q, "t1", 0) <= d && d <= lng(q, "t2", -1));
    }

    private static int cat(Store db, int uid, long d) {
        if (db.first("kaoqin", k -> isCheckin(k, uid, d)) != null) return 200;
        if (leave(db, uid, d) != null) return 303;
        return d < Store.today() ? 404 : 0;
    }

    /** The days counted for a person, oldest first. */
    private static TreeSet<Long> days(Store db, int uid) {
        long today = Store.today();
        int cls = num(db.student(uid), "classId", -2);
        TreeSet<Long> out = new TreeSet<>();
        for (JsonObject k : db.where("kaoqin", k -> isCheckin(k, -1, -1))) {
            int ku = num(k, "uid", -1);
            if (ku == uid || num(db.student(ku), "classId", -3) == cls) out.add(day(lng(k, "optime", 0)));
        }
        for (JsonObject q : db.where("qingjia", q -> num(q, "uid", -1) == uid && active(q)))
            for (long d = lng(q, "t1", 0); d <= Math.min(lng(q, "t2", -1), today); d++) out.add(d);
        return out;
    }

    private static String ym(long d) {
        LocalDate t = LocalDate.ofEpochDay(d);
        return String.format("%04d/%02d", t.getYear(), t.getMonthValue());
    }

    /** The months with counted days of any of these people, newest first. */
    private static List<String> months(Store db, List<Integer> uids) {
        TreeSet<String> yms = new TreeSet<>();
        for (int uid : uids) for (long d : days(db, uid)) yms.add(ym(d));
        return new ArrayList<>(yms.descendingSet());
    }

    /** {出勤天数, 缺勤天数} of a person in a month. */
    private static int[] count(Store db, int uid, String ym) {
        int[] c = new int[2];
        for (long d : days(db, uid)) {
            if (!ym(d).equals(ym)) continue;
            int k = cat(db, uid, d);
            if (k == 200) c[0]++;
            else if (k != 0) c[1]++;
        }
        return c;
    }

    private static double rate(int[] c) {
        return c[0] + c[1] == 0 ? 0.0 : c[0] / (double) (c[0] + c[1]);
    }

    /** A person's days of a month: {day, kqcat, kqbz} with the check-in time or the leave's type. */
    private static JsonArray dayRows(Store db, int uid, String ym) {
        JsonArray rows = new JsonArray();
        for (long d : days(db, uid)) {
            if (!ym(d).equals(ym)) continue;
            int k = cat(db, uid, d);
            JsonObject o = new JsonObject();
            o.addProperty("day", LocalDate.ofEpochDay(d).getDayOfMonth());
            o.addProperty("kqcat", k);
            String bz = "";
            if (k == 200) {
                long t = (lng(db.first("kaoqin", x -> isCheckin(x, uid, d)), "optime", 0) + 8 * 3600) % 86400;
                bz = String.format("%02d:%02d", t / 3600, t % 3600 / 60);
            } else if (k == 303) {
                bz = num(leave(db, uid, d), "cat", 0) == 2 ? "病假" : "事假";
            }
            o.addProperty("kqbz", bz);
            rows.add(o);
        }
        return rows;
    }
}
