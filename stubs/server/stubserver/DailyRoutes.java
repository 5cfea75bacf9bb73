// Stand-in of the app's backend for local runs and tests: instructions and medication requests,
// class notices and homework, complaints and the resource library.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.List;
import java.util.function.BiPredicate;

import static stubserver.Store.num;
import static stubserver.Store.str;
import static stubserver.StubServer.data;
import static stubserver.StubServer.err;
import static stubserver.StubServer.ok;

/**
 * Records, besides the shapes documented in HomeRoutes (every one with opuid, opname, oprole,
 * opavatar when the user has one, and optime in seconds):
 * <ul>
 * <li>"dingzhu": id, uid (the child), stuname, clsname, content. "weiyao" as in HomeRoutes, plus
 * stu_sfz, yply (0 自带, 1 外购), yyyy, bzxx, lxr, lxdh, qnids "k1;k2".</li>
 * <li>"tsjy" complaints: id, content. Replies to these three are kept in "dingzhu_reply",
 * "weiyao_reply" and "tsjy_reply": id, pid (the record), content.</li>
 * <li>"tongzhi"/"zuoye" as in HomeRoutes; "zlk" library entries: id, cat (Zilk.CATS value 1..5),
 * title, content, qnids.</li>
 * </ul>
 * "readers" on a record or reply lists the uids that opened it; it is not sent. A list shows a
 * parent its children's (or its own complaints), a teacher its class's, the school all.
 */
final class DailyRoutes {
    private DailyRoutes() {
    }

    static void register(StubServer s) {
        Store db = s.store;

        // Instructions and medication requests: the list with unread counts, one with its replies
        // (which marks them read), a parent's post for its child, a reply.
        for (String c : new String[]{"dingzhu", "weiyao"}) {
            BiPredicate<JsonObject, JsonObject> sees = (me, o) -> seesChild(db, me, num(o, "uid", -1));
            s.route("GET", "/" + c, r -> {
                JsonObject me = r.me();
                if (r.q("id") != null) {
                    JsonObject rec = db.find(c, r.qInt("id", -1));
                    if (rec == null || !sees.test(me, rec)) return err(404, "没有找到");
                    List<JsonObject> reps = db.where(c + "_reply", x -> num(x, "pid", 0) == num(rec, "id", -1));
                    JsonObject d = new JsonObject();
                    d.add(c.equals("dingzhu") ? "dz" : "wy", out(read(rec, me)));
                    reps.forEach(x -> read(x, me));
                    d.add("replies", outs(reps));
                    return data(d);
                }
                JsonArray rows = page(db.where(c, o -> sees.test(me, o)), r);
                for (JsonElement e : rows) {
                    int id = num(e.getAsJsonObject(), "id", -1), unread = unread(db.find(c, id), me);
                    for (JsonObject x : db.where(c + "_reply", x -> num(x, "pid", 0) == id)) unread += unread(x, me);
                    e.getAsJsonObject().addProperty("unread", unread);
                }
                return data(rows);
            });
            s.route("POST", "/" + c, r -> {
                JsonObject me = r.me(), b = r.json(), st = db.student(num(b, "uid", -1));
                if (st == null || num(me, "role", 0) != 4 || !seesChild(db, me, num(st, "uid", -1))) return err(403, "不是你的孩子");
                JsonObject rec = by(b.deepCopy(), me);
                rec.addProperty("stuname", str(st, "name"));
                rec.addProperty("clsname", str(db.find("classes", num(st, "classId", -1)), "name"));
                if (c.equals("weiyao")) rec.addProperty("stu_sfz", str(st, "sfz"));
                return id(db.add(c, rec));
            });
            s.route("POST", "/" + c + "/reply", r -> reply(db, c, r, sees));
        }

        // Complaints: a parent's own, the school's all, a teacher those of its class's parents.
        BiPredicate<JsonObject, JsonObject> seesTsjy = (me, o) -> switch (num(me, "role", 0)) {
            case 1 -> true;
            case 2 -> db.childrenOf(num(o, "opuid", -1)).stream().anyMatch(st -> num(st, "classId", -1) == num(me, "classId", -2));
            default -> num(o, "opuid", -1) == num(me, "uid", -2);
        };
        s.route("GET", "/tsjy", r -> {
            JsonObject me = r.me();
            if (r.q("id") != null) {
                JsonObject rec = db.find("tsjy", r.qInt("id", -1)), d = new JsonObject();
                if (rec == null || !seesTsjy.test(me, rec)) return err(404, "没有找到投诉");
                d.add("tsjy", out(rec));
                d.add("replies", outs(db.where("tsjy_reply", x -> num(x, "pid", 0) == num(rec, "id", -1))));
                return data(d);
            }
            JsonArray rows = page(db.where("tsjy", o -> seesTsjy.test(me, o)), r);
            for (JsonElement e : rows) {
                JsonObject row = e.getAsJsonObject();
                row.addProperty("reply_cnt", db.where("tsjy_reply", x -> num(x, "pid", 0) == num(row, "id", -1)).size());
            }
            return data(rows);
        });
        s.route("POST", "/tsjy", r -> {
            JsonObject me = r.me(), rec = by(new JsonObject(), me);
            String content = str(r.json(), "content").trim();
            if (content.isEmpty()) return err(400, "内容为空");
            rec.addProperty("content", content);
            return id(db.add("tsjy", rec));
        });
        s.route("POST", "/tsjy/reply", r -> reply(db, "tsjy", r, seesTsjy));

        // Class notices and homework: a teacher's class, a parent's ?clsid= among its children's
        // classes, the school all; posted by a teacher to its class.
        for (String c : new String[]{"tongzhi", "zuoye"}) {
            BiPredicate<JsonObject, JsonObject> sees = (me, o) -> switch (num(me, "role", 0)) {
                case 1 -> true;
                case 2 -> num(o, "clsid", -1) == num(me, "classId", -2);
                default -> db.childrenOf(num(me, "uid", -1)).stream().anyMatch(st -> num(st, "classId", -1) == num(o, "clsid", -2));
            };
            s.route("GET", "/" + c, r -> {
                JsonObject me = r.me();
                if (r.q("id") != null) {
                    JsonObject rec = db.find(c, r.qInt("id", -1));
                    return rec == null || !sees.test(me, rec) ? err(404, "没有找到") : data(out(rec));
                }
                int clsid = r.qInt("clsid", -1);
                return data(page(db.where(c, o -> sees.test(me, o) && (clsid < 0 || num(o, "clsid", -1) == clsid)), r));
            });
            s.route("POST", "/" + c, r -> {
                JsonObject me = r.me(), b = r.json(), rec = by(new JsonObject(), me);
                if (num(me, "role", 0) != 2 || num(me, "classId", -1) <= 0) return err(403, "没有班级");
                if (str(b, "title").isBlank() || str(b, "content").isBlank()) return err(400, "请输入标题和内容");
                rec.addProperty("clsid", num(me, "classId", -1));
                rec.addProperty("title", str(b, "title"));
                rec.addProperty("content", str(b, "content"));
                return id(db.add(c, rec));
            });
        }
        // The item screen's POST item_read?typ=tz|zy&id= is answered by NewsRoutes.

        // The library: ?in=s&cat= the school's by category, else the user's own; &kw= searches
        // titles and contents.
        s.route("GET", "/zlk", r -> {
            JsonObject me = r.me();
            if (r.q("id") != null) {
                JsonObject rec = db.find("zlk", r.qInt("id", -1));
                return rec == null ? err(404, "没有找到") : data(out(rec));
            }
            boolean school = "s".equals(r.q("in"));
            int cat = r.qInt("cat", -1);
            String kw = r.q("kw") == null ? "" : r.q("kw").trim();
            return data(page(db.where("zlk", o -> (school ? cat < 0 || num(o, "cat", 0) == cat : num(o, "opuid", -1) == num(me, "uid", -2))
                    && (str(o, "title").contains(kw) || str(o, "content").contains(kw))), r));
        });
        // POST /zlk {"id"? (an edit of one's own), "cat", "title", "content", "qnids"?}: teachers and the school.
        s.route("POST", "/zlk", r -> {
            JsonObject me = r.me(), b = r.json();
            if (num(me, "role", 0) != 1 && num(me, "role", 0) != 2) return err(403, "没有权限");
            if (str(b, "title").isBlank() || str(b, "content").isBlank()) return err(400, "标题或内容未填写");
            JsonObject rec = b.has("id") ? db.find("zlk", num(b, "id", -1)) : by(new JsonObject(), me);
            if (rec == null || num(rec, "opuid", -1) != num(me, "uid", -2)) return err(403, "不能编辑");
            for (String k : new String[]{"cat", "title", "content", "qnids"}) {
                if (b.has(k)) rec.add(k, b.get(k));
                else rec.remove(k);
            }
            return b.has("id") ? id(rec) : id(db.add("zlk", rec));
        });
    }

    /** The school sees every child, a teacher those of its class, a parent its own. */
    private static boolean seesChild(Store db, JsonObject me, int stuuid) {
        JsonObject st = db.student(stuuid);
        return st != null && switch (num(me, "role", 0)) {
            case 1 -> true;
            case 2 -> num(st, "classId", -1) == num(me, "classId", -2);
            default -> db.childrenOf(num(me, "uid", -1)).contains(st);
        };
    }

    private static JsonObject reply(Store db, String c, Req r, BiPredicate<JsonObject, JsonObject> sees) {
        JsonObject me = r.me(), rec = db.find(c, r.qInt("id", -1));
        if (rec == null || !sees.test(me, rec)) return err(404, "没有找到");
        String content = str(r.json(), "content").trim();
        if (content.isEmpty()) return err(400, "内容为空");
        JsonObject rep = by(new JsonObject(), me);
        rep.addProperty("pid", num(rec, "id", -1));
        rep.addProperty("content", content);
        return id(db.add(c + "_reply", rep));
    }

    /** Signs a record with its author. */
    private static JsonObject by(JsonObject rec, JsonObject me) {
        rec.addProperty("opuid", num(me, "uid", -1));
        rec.addProperty("opname", str(me, "name"));
        rec.addProperty("oprole", num(me, "role", 0));
        if (!str(me, "avatar").isEmpty()) rec.addProperty("opavatar", str(me, "avatar"));
        return rec;
    }

    private static JsonObject read(JsonObject rec, JsonObject me) {
        if (!rec.has("readers")) rec.add("readers", new JsonArray());
        JsonArray readers = rec.getAsJsonArray("readers");
        if (unread(rec, me) > 0) readers.add(num(me, "uid", -1));
        return rec;
    }

    /** 1 when someone else wrote it and this user has not opened it. */
    private static int unread(JsonObject rec, JsonObject me) {
        int uid = num(me, "uid", -1);
        boolean seen = rec.has("readers") && rec.getAsJsonArray("readers").contains(new JsonPrimitive(uid));
        return num(rec, "opuid", -1) != uid && !seen ? 1 : 0;
    }

    private static JsonObject out(JsonObject rec) {
        JsonObject o = rec.deepCopy();
        o.remove("readers");
        return o;
    }

    private static JsonArray outs(Iterable<? extends JsonElement> rows) {
        JsonArray a = new JsonArray();
        rows.forEach(x -> a.add(out(x.getAsJsonObject())));
        return a;
    }

    /** A list page: rows older than ?frts= (seconds), newest first. */
    private static JsonArray page(List<JsonObject> rows, Req r) {
        return outs(Store.page(rows, "optime", r.qLong("frts", 0), Store.PAGE));
    }

    /** {"Code":200,"data":<the record's id>} */
    private static JsonObject id(JsonObject rec) {
        JsonObject o = ok();
        o.addProperty("data", num(rec, "id", -1));
        return o;
    }
}
