// Stand-in of the app's backend for local runs and tests: the home page of each role.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static stubserver.Store.day;
import static stubserver.Store.latest;
import static stubserver.Store.lng;
import static stubserver.Store.num;
import static stubserver.Store.obj;
import static stubserver.Store.str;
import static stubserver.StubServer.data;
import static stubserver.StubServer.err;
import static stubserver.StubServer.ok;

/**
 * The collections read here and the record fields relied on; the other fields are those the app's
 * models read, stored under the same names. optime is in seconds; "day stamps" are days since
 * 1970-01-01 counted in UTC+8 ({@link Store#day}). Text lists of upload keys ("qnids") are left out
 * when empty, never "".
 * <ul>
 * <li>"zixun" news: id, cat (1 园内动态, 2 教育资讯), title, content, qnids "k1;k2", opuid, optime.</li>
 * <li>"huodong" activities: id, cat (1 游学, 2 培训), title, content, qnids "k1;k2", bmtime1,
 * bmtime2, hdtime1, hdtime2 (day stamps), pep_max (> 0), pep_cnt, opuid, optime.</li>
 * <li>"shipu" day menus: id, spdate (day stamp), spweek, zaocan, jiacan1, wucan, jiacan2, wancan
 * (dishes joined by "@~~@"; all five present, "" for none).</li>
 * <li>"gonggao" school notices (the "tz" bar): id, title, content, opuid, oprole, opname, optime.</li>
 * <li>"tongzhi" class notices (the parent's "bjtz" bar) and "zuoye" homework (the "zy" bar): id,
 * clsid (the class it is for), title, content, opuid, oprole, opname, optime.</li>
 * <li>"weiyao" medication requests (the teacher's "wy" bar): id, uid (the child), stuname, clsname,
 * ypmc, yfyl, cqch, djsj (day stamp), opuid, optime.</li>
 * <li>"kaoqin" attendance: id, uid (the child), name, cls, cat (0 未签到, 200 打卡, 404 缺勤, 303 请假),
 * opuid, opname, optime (its day is the attendance day), and for 303 qj (a Qingjia: cat 1 事假, 2 病假).</li>
 * <li>"czjl" growth records: id, stuuid, stuname, stuclass, title, content, qnids "k1;k2", opuid,
 * opname, optime.</li>
 * </ul>
 * Content is not split by school: the stand-in serves one kindergarten.
 */
final class HomeRoutes {
    private HomeRoutes() {
    }

    static void register(StubServer s) {
        Store db = s.store;

        // The cards every role sees; an empty store answers 200 without "data" and the app hides the card.
        s.route("GET", "/home/zx1", r -> {
            r.me();
            return data(latest(db.all("zixun")));
        });
        s.route("GET", "/home/hd1", r -> {
            r.me();
            return data(latest(db.all("huodong")));
        });
        s.route("GET", "/home/spd1", r -> {
            r.me();
            return data(db.first("shipu", o -> lng(o, "spdate", -1) == Store.today()));
        });

        // The notice bars: {"tz":{"id","title"}, …} with a key only when there is something to show:
        // the latest notice, class notice and homework the user has not opened, the latest medication request.
        s.route("GET", "/home/nfs", r -> {
            JsonObject me = r.me(), bars = new JsonObject();
            int role = num(me, "role", 0);
            Set<Integer> classes = classesOf(db, me);
            int uid = num(me, "uid", -1);
            bar(bars, "tz", latest(db.where("gonggao", o -> !NewsRoutes.read(db, "gg", num(o, "id", -1), uid))), null);
            if (role == 2 || role == 4) bar(bars, "zy", latest(db.where("zuoye", o -> classes.contains(num(o, "clsid", -1)) && !NewsRoutes.read(db, "zy", num(o, "id", -1), uid))), null);
            if (role == 4) bar(bars, "bjtz", latest(db.where("tongzhi", o -> classes.contains(num(o, "clsid", -1)) && !NewsRoutes.read(db, "tz", num(o, "id", -1), uid))), null);
            if (role == 2) {
                JsonObject wy = latest(db.where("weiyao", o -> classes.contains(num(db.student(num(o, "uid", -1)), "classId", -1))));
                if (wy != null) bar(bars, "wy", wy, (str(wy, "stuname") + " " + str(wy, "ypmc")).trim());
            }
            return data(bars);
        });

        // A parent: today's latest record of the child ?stuuid=. A teacher: today's rate of the class
        // and the children not checked in, with the leave type for those on leave.
        s.route("GET", "/home/kq", r -> {
            JsonObject me = r.me();
            long today = Store.today();
            if (num(me, "role", 0) == 4) {
                int stuuid = r.qInt("stuuid", -1);
                if (!isChild(db, me, stuuid)) return err(403, "不是你的孩子");
                return data(latest(db.where("kaoqin", o -> num(o, "uid", -1) == stuuid && day(lng(o, "optime", 0)) == today)));
            }
            int classId = num(me, "classId", -1);
            List<JsonObject> stus = classId > 0 ? db.classStudents(classId) : List.of();
            Map<Integer, JsonObject> kq = new HashMap<>();
            for (JsonObject st : stus) {
                int uid = num(st, "uid", -1);
                JsonObject k = latest(db.where("kaoqin", o -> num(o, "uid", -1) == uid && day(lng(o, "optime", 0)) == today));
                if (k != null) kq.put(uid, k);
            }
            if (kq.isEmpty()) return ok();
            JsonArray kqs = new JsonArray();
            int present = 0;
            for (JsonObject st : stus) {
                JsonObject k = kq.get(num(st, "uid", -1));
                int cat = num(k, "cat", 0);
                if (cat == 200) {
                    present++;
                    continue;
                }
                JsonObject row = new JsonObject();
                row.addProperty("name", str(st, "name"));
                if (cat == 303 && k.has("qj")) row.addProperty("cat2", num(obj(k, "qj"), "cat", 0));
                else row.addProperty("cat", cat);
                kqs.add(row);
            }
            JsonObject d = new JsonObject();
            d.addProperty("rate", present / (double) stus.size());
            d.add("kqs", kqs);
            return data(d);
        });
    }

    private static void bar(JsonObject bars, String key, JsonObject rec, String title) {
        if (rec == null) return;
        JsonObject b = new JsonObject();
        b.addProperty("id", num(rec, "id", -1));
        b.addProperty("title", title != null ? title : str(rec, "title"));
        bars.add(key, b);
    }

    /** A teacher's class, or the classes of a parent's children. */
    private static Set<Integer> classesOf(Store db, JsonObject me) {
        Set<Integer> ids = new HashSet<>();
        if (num(me, "role", 0) == 2) ids.add(num(me, "classId", -1));
        if (num(me, "role", 0) == 4) for (JsonObject st : db.childrenOf(num(me, "uid", -1))) ids.add(num(st, "classId", -1));
        ids.remove(-1);
        return ids;
    }

    private static boolean isChild(Store db, JsonObject parent, int stuuid) {
        return db.childrenOf(num(parent, "uid", -1)).stream().anyMatch(st -> num(st, "uid", -1) == stuuid);
    }
}
