// Stand-in of the app's backend for local runs and tests: news, activities and sign-ups, notices.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

import static stubserver.Store.lng;
import static stubserver.Store.num;
import static stubserver.Store.str;
import static stubserver.StubServer.data;
import static stubserver.StubServer.err;
import static stubserver.StubServer.ok;

/**
 * Records in the shapes of HomeRoutes, plus:
 * <ul>
 * <li>"huodong": qnids "k1;k2" as the publish form joins them; 培训 also price, price_intv; 游学
 * price_adult, price_stu.</li>
 * <li>"hdbm" sign-ups: id, hdid (the activity), cat, opuid, yyres, and what the form posts (et1,
 * money; 游学 sfz1, jz, jzsfz, lxdh, et2, sfz2), optime.</li>
 * <li>"ywtz" the school's outside notices, shaped as "gonggao"; "item_read": typ, itemid, uid.</li>
 * </ul>
 * Lists are newest first by optime, a page at a time below ?frts=. An empty news or activity page is
 * Code -1 (the app's "no more"); an empty notice page is 200 with []; my sign-ups answer -1 only when
 * there are none at all.
 */
final class NewsRoutes {
    private NewsRoutes() {
    }

    static void register(StubServer s) {
        Store db = s.store;

        // News: GET yndt/jyzx by category, GET zixun the school's own (or ?id= one item); POST yndt/jyzx.
        for (int cat = 1; cat <= 2; cat++) {
            int c = cat;
            String path = c == 1 ? "/yndt" : "/jyzx";
            s.route("GET", path, r -> {
                r.me();
                return list(db.where("zixun", o -> num(o, "cat", 0) == c), r);
            });
            s.route("POST", path, r -> {
                JsonObject me = school(r);
                if (me == null) return err(403, "只有园所可以发布");
                JsonObject rec = post(r, me);
                rec.addProperty("cat", c);
                db.add("zixun", rec);
                return ok();
            });
        }
        s.route("GET", "/zixun", r -> {
            JsonObject me = r.me();
            if (r.q("id") != null) return item(db.find("zixun", r.qInt("id", -1)));
            return list(db.where("zixun", o -> num(o, "opuid", -1) == num(me, "uid", 0)), r);
        });

        // Activities: GET youxue/peixun (or ?id=), POST youxue/peixun by the school.
        for (int cat = 1; cat <= 2; cat++) {
            int c = cat;
            String path = c == 1 ? "/youxue" : "/peixun";
            s.route("GET", path, r -> {
                r.me();
                if (r.q("id") != null) {
                    JsonObject hd = db.find("huodong", r.qInt("id", -1));
                    return item(hd != null && num(hd, "cat", 0) == c ? hd : null);
                }
                return list(db.where("huodong", o -> num(o, "cat", 0) == c), r);
            });
            s.route("POST", path, r -> {
                JsonObject me = school(r);
                if (me == null) return err(403, "只有园所可以发布");
                JsonObject rec = post(r, me);
                if (num(rec, "pep_max", 0) <= 0) return err(400, "人数上限有误");
                rec.addProperty("cat", c);
                rec.addProperty("pep_cnt", 0);
                db.add("huodong", rec);
                return ok();
            });
        }

        // Sign-ups: POST hdbm?hdid= counts one in the activity's pep_cnt; GET hdbm lists mine as activity rows.
        s.route("POST", "/hdbm", r -> {
            JsonObject me = r.me();
            int uid = num(me, "uid", -1);
            JsonObject hd = db.find("huodong", r.qInt("hdid", -1));
            if (hd == null) return err(404, "活动不存在");
            int hdid = num(hd, "id", -1);
            if (db.first("hdbm", o -> num(o, "hdid", -1) == hdid && num(o, "opuid", -1) == uid) != null)
                return err(409, "已经报名");
            if (num(hd, "pep_cnt", 0) >= num(hd, "pep_max", 0)) return err(403, "名额已满");
            JsonObject bm = r.json().deepCopy();
            bm.remove("id");
            bm.remove("optime");
            bm.addProperty("hdid", hdid);
            bm.addProperty("cat", num(hd, "cat", 0));
            bm.addProperty("opuid", uid);
            if (!bm.has("yyres")) bm.addProperty("yyres", 1);
            db.add("hdbm", bm);
            hd.addProperty("pep_cnt", num(hd, "pep_cnt", 0) + 1);
            return ok();
        });
        s.route("GET", "/hdbm", r -> {
            int uid = num(r.me(), "uid", -1);
            List<JsonObject> mine = db.where("hdbm", o -> num(o, "opuid", -1) == uid);
            if (mine.isEmpty()) return err(-1, "没有报名");
            JsonArray rows = new JsonArray();
            for (var e : Store.page(mine, "optime", r.qLong("frts", 0), Store.PAGE)) {
                JsonObject bm = e.getAsJsonObject(), hd = db.find("huodong", num(bm, "hdid", -1));
                if (hd == null) continue;
                JsonObject row = hd.deepCopy();
                row.addProperty("yyres", num(bm, "yyres", 0));
                row.addProperty("optime", lng(bm, "optime", 0));
                rows.add(row);
            }
            return data(rows);
        });

        // Notices: GET gonggao/ywtz (or ?id=), POST by the school; POST item_read?typ=gg|tz|zy&id= records the reader.
        for (String coll : new String[]{"gonggao", "ywtz"}) {
            s.route("GET", "/" + coll, r -> {
                r.me();
                if (r.q("id") != null) return item(db.find(coll, r.qInt("id", -1)));
                return data(Store.page(db.all(coll), "optime", r.qLong("frts", 0), Store.PAGE));
            });
            s.route("POST", "/" + coll, r -> {
                JsonObject me = school(r);
                if (me == null) return err(403, "只有园所可以发布");
                JsonObject rec = post(r, me);
                rec.addProperty("oprole", num(me, "role", 0));
                rec.addProperty("opname", str(me, "name"));
                db.add(coll, rec);
                return ok();
            });
        }
        s.route("POST", "/item_read", r -> {
            int uid = num(r.me(), "uid", -1), id = r.qInt("id", -1);
            String typ = r.q("typ") == null ? "" : r.q("typ");
            if (!read(db, typ, id, uid)) {
                JsonObject rec = new JsonObject();
                rec.addProperty("typ", typ);
                rec.addProperty("itemid", id);
                rec.addProperty("uid", uid);
                db.add("item_read", rec);
            }
            return ok();
        });
    }

    /** Whether the user has opened the item, as POST item_read records it. */
    static boolean read(Store db, String typ, int id, int uid) {
        return db.first("item_read", o -> str(o, "typ").equals(typ) && num(o, "itemid", -1) == id && num(o, "uid", -1) == uid) != null;
    }

    /** The session's user when it is the school; null otherwise (606 without a session). */
    private static JsonObject school(Req r) {
        JsonObject me = r.me();
        return num(me, "role", 0) == 1 ? me : null;
    }

    /** The posted fields as a new record by me; an empty qnids is left out. */
    private static JsonObject post(Req r, JsonObject me) {
        JsonObject rec = r.json().deepCopy();
        rec.remove("id");
        rec.remove("optime");
        if (str(rec, "qnids").isEmpty()) rec.remove("qnids");
        rec.addProperty("opuid", num(me, "uid", -1));
        return rec;
    }

    private static JsonObject list(List<JsonObject> rows, Req r) {
        JsonArray page = Store.page(rows, "optime", r.qLong("frts", 0), Store.PAGE);
        if (page.isEmpty()) return err(-1, "没有更多");
        return data(page);
    }

    private static JsonObject item(JsonObject rec) {
        if (rec == null) return err(404, "不存在");
        return data(rec);
    }
}
