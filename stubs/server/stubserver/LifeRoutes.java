// Stand-in of the app's backend for local runs and tests: the weekly menu, growth records and album applications.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import static stubserver.Store.lng;
import static stubserver.Store.num;
import static stubserver.Store.str;
import static stubserver.StubServer.data;
import static stubserver.StubServer.err;
import static stubserver.StubServer.ok;

/**
 * Records (shapes of "shipu" and "czjl" as at the top of HomeRoutes):
 * <ul>
 * <li>"shipu": one per day; its week is the app's week stamp of spdate, (spdate + 3) / 7.</li>
 * <li>"czjl": stored without qnids when it has no image; replies carry qnids JSON null then, which
 * the app's screens test for.</li>
 * <li>"sfbz": one row of album fees and limits, price, num_min, num_max, rcxz (申请须知).</li>
 * <li>"huace" album applications: id, stuuid, stuname, opuid, opname, optime, jlids "3;7",
 * jl_tot, pic_tot, pjbh, state (1 审核中 … 4 已领取).</li>
 * </ul>
 */
final class LifeRoutes {
    private static final String[] MEALS = {"zaocan", "jiacan1", "wucan", "jiacan2", "wancan"};

    private LifeRoutes() {
    }

    static void register(StubServer s) {
        Store db = s.store;

        // GET /sp?cat=w&week=: the days of that week that have a menu.
        s.route("GET", "/sp", r -> {
            r.me();
            long week = r.qLong("week", -1);
            JsonArray days = new JsonArray();
            db.where("shipu", o -> (lng(o, "spdate", 0) + 3) / 7 == week).forEach(days::add);
            return data(days);
        });
        // POST /sp: {id, meals…} edits a day; {spdate, spweek, meals…} adds one, 303 when the day has one.
        s.route("POST", "/sp", r -> {
            if (num(r.me(), "role", 0) != 1) return err(403, "只有园所可以编辑食谱");
            JsonObject j = r.json(), day;
            if (j.has("id")) {
                day = db.find("shipu", num(j, "id", -1));
                if (day == null) return err(404, "没有这一天的食谱");
            } else {
                long spdate = lng(j, "spdate", -1);
                if (db.first("shipu", o -> lng(o, "spdate", -2) == spdate) != null) return err(303, "这一天已经有食谱了");
                day = new JsonObject();
                day.addProperty("spdate", spdate);
                day.addProperty("spweek", lng(j, "spweek", (spdate + 3) / 7));
                db.add("shipu", day);
            }
            for (String m : MEALS) day.addProperty(m, str(j, m));
            return ok();
        });

        // GET /czjl?id=: one record; GET /czjl?stuuid=&cnt=&frts=: a child's records, newest first,
        // with the album fees ({"sfbz":{…},"czjls":[…]}); the home page asks for cnt=3.
        s.route("GET", "/czjl", r -> {
            JsonObject me = r.me(), d;
            if (r.q("id") != null) {
                JsonObject c = db.find("czjl", r.qInt("id", -1));
                if (c == null || !mayUse(db, me, num(c, "stuuid", -1))) return err(404, "没有这条记录");
                d = czjl(c);
            } else {
                int stuuid = r.qInt("stuuid", -1);
                if (!mayUse(db, me, stuuid)) return err(403, "不是你的孩子");
                JsonArray list = new JsonArray();
                Store.page(db.where("czjl", o -> num(o, "stuuid", -1) == stuuid), "optime",
                        r.qLong("frts", 0), r.qInt("cnt", Store.PAGE)).forEach(e -> list.add(czjl(e.getAsJsonObject())));
                d = new JsonObject();
                if (db.first("sfbz", o -> true) != null) d.add("sfbz", db.first("sfbz", o -> true));
                d.add("czjls", list);
            }
            return data(d);
        });
        // POST /czjl: {id, del:1} deletes; {id?, uid (the child), title, content, qnids?} edits or adds.
        s.route("POST", "/czjl", r -> {
            JsonObject me = r.me(), j = r.json(), c;
            if (j.has("id")) {
                c = db.find("czjl", num(j, "id", -1));
                if (c == null || !mayUse(db, me, num(c, "stuuid", -1))) return err(404, "没有这条记录");
                if (num(j, "del", 0) == 1) {
                    db.remove("czjl", num(c, "id", -1));
                    return ok();
                }
            } else {
                JsonObject st = db.student(num(j, "uid", -1));
                if (st == null || !mayUse(db, me, num(st, "uid", -1))) return err(403, "不是你的孩子");
                c = new JsonObject();
                c.addProperty("stuuid", num(st, "uid", -1));
                c.addProperty("stuname", str(st, "name"));
                c.addProperty("stuclass", str(db.find("classes", num(st, "classId", -1)), "name"));
                c.addProperty("opuid", num(me, "uid", -1));
                c.addProperty("opname", str(me, "name"));
                db.add("czjl", c);
            }
            c.addProperty("title", str(j, "title"));
            c.addProperty("content", str(j, "content"));
            // The app sends every image it keeps; none sent means none kept.
            if (str(j, "qnids").isEmpty()) c.remove("qnids");
            else c.addProperty("qnids", str(j, "qnids"));
            return ok();
        });

        // GET /huace?stuuid=&frts=: a child's album applications, newest first.
        s.route("GET", "/huace", r -> {
            int stuuid = r.qInt("stuuid", -1);
            if (!mayUse(db, r.me(), stuuid)) return err(403, "不是你的孩子");
            return data(Store.page(db.where("huace", h -> num(h, "stuuid", -1) == stuuid), "optime", r.qLong("frts", 0), Store.PAGE));
        });
        // POST /huace: {uid (the child), jlids "3;7", pjbh, jl_tot, pic_tot, state}; the records must
        // be the child's and their count within the limits of sfbz.
        s.route("POST", "/huace", r -> {
            JsonObject me = r.me(), j = r.json(), fees = db.first("sfbz", o -> true);
            int stuuid = num(j, "uid", -1);
            if (!mayUse(db, me, stuuid)) return err(403, "不是你的孩子");
            if (str(j, "pjbh").isBlank()) return err(400, "请填写批准编号");
            String[] ids = str(j, "jlids").split(";");
            for (String id : ids) {
                JsonObject c = id.matches("\\d+") ? db.find("czjl", Integer.parseInt(id)) : null;
                if (c == null || num(c, "stuuid", -1) != stuuid) return err(404, "没有这条记录: " + id);
            }
            if (ids.length < num(fees, "num_min", 1) || ids.length > num(fees, "num_max", Integer.MAX_VALUE))
                return err(400, "记录数不在收费标准的范围内");
            JsonObject h = new JsonObject();
            h.addProperty("stuuid", stuuid);
            h.addProperty("stuname", str(db.student(stuuid), "name"));
            h.addProperty("opuid", num(me, "uid", -1));
            h.addProperty("opname", str(me, "name"));
            h.addProperty("jlids", str(j, "jlids"));
            h.addProperty("jl_tot", num(j, "jl_tot", ids.length));
            h.addProperty("pic_tot", num(j, "pic_tot", 0));
            h.addProperty("pjbh", str(j, "pjbh").trim());
            h.addProperty("state", num(j, "state", 1));
            db.add("huace", h);
            return ok();
        });
    }

    /** A record as the app reads it: qnids always there, JSON null for none. */
    private static JsonObject czjl(JsonObject c) {
        JsonObject o = c.deepCopy();
        if (str(o, "qnids").isEmpty()) o.add("qnids", JsonNull.INSTANCE);
        return o;
    }

    /** A parent may use the records of its own children; teachers and the school those of any child. */
    private static boolean mayUse(Store db, JsonObject me, int stuuid) {
        return num(me, "role", 0) != 4 || db.childrenOf(num(me, "uid", -1)).stream().anyMatch(st -> num(st, "uid", -1) == stuuid);
    }
}
