// Stand-in of the app's backend for local runs and tests: login, registration, the children list and the profile.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;

import static stubserver.Store.now;
import static stubserver.Store.num;
import static stubserver.Store.obj;
import static stubserver.Store.str;
import static stubserver.StubServer.data;
import static stubserver.StubServer.err;
import static stubserver.StubServer.ok;

/**
 * Records, as stored (replies are built by {@link #userJson} and {@link #studentJson}):
 * <ul>
 * <li>"users": uid, role (1 school, 2 teacher, 4 parent), account, passwd (as the app sends it:
 * Base64 of SHA-1), name, sex (0 女, 1 男), birthday "yyyy-MM-dd", sfz, mobile, address, avatar (an
 * upload key), regtime (s), schoolId; school accounts also sadmin (1 for the school's super
 * administrator; a reply carries it only where the record has it); teachers classId, xx, xqtc, zy,
 * xl, yydj, bjgw, yngw, rzrq (int, seconds at the start of the day in UTC+8, which the profile tab
 * shows as a date; 0 = unknown); parents gx.</li>
 * <li>"students": uid, name, sex, birthday, sfz, address, avatar, regtime, schoolId, classId, pids
 * (the parents' uids).</li>
 * <li>"schools": id, name, ztsbm, byxkz, xydmz, frname, frsfz, phone. "grades": id, schoolId, name.
 * "classes": id, schoolId, gradeId, name.</li>
 * </ul>
 */
final class AccountRoutes {
    /** Teacher texts the profile tab reads without a null check, so a teacher always carries them. */
    private static final String[] TEACHER_TEXTS = {"xx", "xqtc", "zy", "xl", "yydj", "bjgw", "yngw", "rzbj"};
    private static final String[] SCHOOL_FIELDS = {"ztsbm", "byxkz", "xydmz", "frsfz", "frname", "phone"};

    private AccountRoutes() {
    }

    static void register(StubServer s) {
        Store db = s.store;

        // POST /login {"account","passwd","type"}: the account name or phone of any role; "type" is ignored.
        // POST /login?q=1&t=ROLE&i=UID: the quiet login after a restart, with no password (the body is "aa").
        s.route("POST", "/login", r -> {
            JsonObject u;
            if ("1".equals(r.q("q"))) {
                u = db.user(r.qInt("i", -1));
                if (u == null || num(u, "role", 0) != r.qInt("t", -1)) return err(404, "用户不存在");
            } else {
                String account = str(r.json(), "account").trim();
                u = db.first("users", x -> !account.isEmpty() && (account.equals(str(x, "account")) || account.equals(str(x, "mobile"))));
                if (u == null || !str(u, "passwd").equals(str(r.json(), "passwd"))) return err(401, "账号/手机或密码错误");
            }
            r.login(u);
            JsonObject o = ok();
            o.add("user", userJson(db, u));
            return o;
        });

        // GET /mystus: a parent's children, a teacher's class.
        s.route("GET", "/mystus", r -> {
            JsonObject me = r.me();
            int role = num(me, "role", 0), classId = num(me, "classId", -1);
            List<JsonObject> stus = role == 4 ? db.childrenOf(num(me, "uid", -1))
                    : role == 2 && classId > 0 ? db.classStudents(classId) : List.of();
            JsonArray data = new JsonArray();
            for (JsonObject st : stus) data.add(studentJson(db, st));
            return data(data);
        });

        s.route("POST", "/reg", r -> signUp(db, r.json()));
        s.route("POST", "/profile", r -> profile(db, r.me(), r.json()));
    }

    // ------------------------------------------------------------------ replies

    /** The "user" object of the login reply, as User.readUserFromServerJson reads it. */
    static JsonObject userJson(Store db, JsonObject u) {
        JsonObject o = u.deepCopy();
        o.remove("passwd");
        int role = num(u, "role", 0);
        JsonObject school = db.find("schools", num(u, "schoolId", -1));
        if (role == 1) {
            if (school != null) for (String k : SCHOOL_FIELDS) if (school.has(k)) o.add(k, school.get(k));
        } else if (role == 2) {
            JsonObject cls = db.find("classes", num(u, "classId", -1));
            if (cls != null) {
                o.addProperty("cls", str(cls, "name"));
                o.addProperty("rzbj", str(cls, "name"));
            }
            if (school != null) o.addProperty("school", str(school, "name"));
            for (String k : TEACHER_TEXTS) if (!o.has(k)) o.addProperty(k, "");
            if (!o.has("rzrq")) o.addProperty("rzrq", 0);
        }
        return o;
    }

    /** A "data" entry of /mystus, as User.readStusFromServerJson reads it. */
    static JsonObject studentJson(Store db, JsonObject st) {
        JsonObject o = st.deepCopy();
        o.remove("pids");
        JsonObject cls = db.find("classes", num(st, "classId", -1));
        JsonObject grade = cls == null ? null : db.find("grades", num(cls, "gradeId", -1));
        JsonObject school = db.find("schools", num(st, "schoolId", -1));
        if (cls != null) o.addProperty("cname", str(cls, "name"));
        if (grade != null) {
            o.addProperty("gradeId", num(grade, "id", -1));
            o.addProperty("gname", str(grade, "name"));
        }
        if (school != null) o.addProperty("schoolName", str(school, "name"));
        return o;
    }

    // ------------------------------------------------------------------ registration

    /**
     * A parent (type 4, with the child's bbname and bbsfz) or a teacher (type 2) joins the school
     * whose ztsbm is given. A child the school already holds with that ID number is linked to the
     * parent; otherwise the child is added without a class. The app then logs in quietly.
     */
    private static JsonObject signUp(Store db, JsonObject b) {
        int type = num(b, "type", 0);
        String mobile = str(b, "mobile").trim(), name = str(b, "name").trim(), sfz = str(b, "sfz").trim();
        String ztsbm = str(b, "ztsbm").trim(), bbsfz = str(b, "bbsfz").trim(), bbname = str(b, "bbname").trim();
        if (type != 2 && type != 4) return err(400, "注册类型不对");
        if (mobile.length() < 2 || name.isEmpty() || str(b, "passwd").isEmpty()) return err(400, "手机号、姓名和密码都要填写");
        JsonObject school = db.first("schools", x -> str(x, "ztsbm").equalsIgnoreCase(ztsbm));
        if (school == null) return err(404, "主体识别码不存在");
        if (taken(db, "mobile", mobile, 0)) return err(409, "手机号已被注册");
        if (!sfz.isEmpty() && taken(db, "sfz", sfz, 0)) return err(409, "身份证号已被注册");
        int schoolId = num(school, "id", -1);
        JsonObject child = null;
        if (type == 4) {
            if (bbsfz.isEmpty() && bbname.isEmpty()) return err(400, "请填写宝宝的姓名和身份证号");
            child = bbsfz.isEmpty() ? null
                    : db.first("students", x -> num(x, "schoolId", -1) == schoolId && str(x, "sfz").equalsIgnoreCase(bbsfz));
        }

        JsonObject u = new JsonObject();
        int uid = db.nextUid();
        u.addProperty("uid", uid);
        u.addProperty("role", type);
        u.addProperty("account", mobile);
        u.addProperty("passwd", str(b, "passwd"));
        u.addProperty("name", name);
        u.addProperty("mobile", mobile);
        u.addProperty("sfz", sfz);
        u.addProperty("schoolId", schoolId);
        u.addProperty("regtime", now());
        fromSfz(u, sfz);
        if (type == 2) {
            for (String k : TEACHER_TEXTS) u.addProperty(k, "");
            u.addProperty("rzrq", 0);
        } else {
            u.addProperty("gx", "");
            if (child == null) {
                child = new JsonObject();
                child.addProperty("uid", db.nextUid());
                child.addProperty("name", bbname);
                child.addProperty("sfz", bbsfz);
                child.addProperty("schoolId", schoolId);
                child.addProperty("regtime", now());
                fromSfz(child, bbsfz);
                db.list("students").add(child);
            }
            if (!child.has("pids")) child.add("pids", new JsonArray());
            child.getAsJsonArray("pids").add(uid);
        }
        db.list("users").add(u);
        JsonObject o = ok();
        o.addProperty("uid", uid);
        return o;
    }

    /** Birthday and sex from an 18-digit ID number, when it holds a valid date. */
    private static void fromSfz(JsonObject o, String sfz) {
        if (sfz.length() != 18) return;
        try {
            LocalDate d = LocalDate.parse(sfz.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
            o.addProperty("birthday", d.toString());
            o.addProperty("sex", (sfz.charAt(16) - '0') % 2);
        } catch (RuntimeException ignored) {
            // not a date: the person stays without a birthday
        }
    }

    /** Whether another user than uid already has this phone (as phone or account) or ID number. */
    private static boolean taken(Store db, String field, String value, int uid) {
        return db.first("users", x -> num(x, "uid", -1) != uid && (value.equalsIgnoreCase(str(x, field))
                || field.equals("mobile") && value.equals(str(x, "account")))) != null;
    }

    // ------------------------------------------------------------------ profile

    /**
     * Saves what the profile tabs send, only the changed fields. Teachers and schools send a flat
     * object (a school names its person "frname" and "frsfz"); a parent sends {"child":{…},"parent":{…}} about the first child, with the new
     * password under "child". Any tab may send {"avatar": key}. 14411: the phone or an ID number
     * belongs to someone else.
     */
    private static JsonObject profile(Store db, JsonObject me, JsonObject b) {
        int uid = num(me, "uid", -1), role = num(me, "role", 0);
        JsonObject own = role == 4 ? obj(b, "parent") : b;
        JsonObject c = role == 4 ? obj(b, "child") : new JsonObject();
        List<JsonObject> kids = role == 4 ? db.childrenOf(uid) : List.of();
        JsonObject child = kids.isEmpty() ? null : kids.get(0);
        JsonObject school = role == 1 ? db.find("schools", num(me, "schoolId", -1)) : null;

        String mobile = str(own, "mobile").trim();
        String sfz = str(own, own.has("frsfz") ? "frsfz" : "sfz").trim(), childSfz = str(c, "sfz").trim();
        if (!mobile.isEmpty() && taken(db, "mobile", mobile, uid)) return err(14411, "手机号已被注册");
        if (!sfz.isEmpty() && taken(db, "sfz", sfz, uid)) return err(14411, "身份证号已被注册");
        if (child != null && !childSfz.isEmpty()
                && db.first("students", x -> x != child && childSfz.equalsIgnoreCase(str(x, "sfz"))) != null)
            return err(14411, "宝宝身份证号已被注册");
        String rzrq = str(b, "rzrq").trim();
        Integer rzrqSec = role == 2 && !rzrq.isEmpty() ? rzrq(rzrq) : null;
        if (!rzrq.isEmpty() && role == 2 && rzrqSec == null) return err(400, "任职日期格式不对");

        String name = str(own, own.has("frname") ? "frname" : "name").trim();
        if (!name.isEmpty()) me.addProperty("name", name);
        if (!sfz.isEmpty()) me.addProperty("sfz", sfz);
        if (school != null && own.has("frname") && !name.isEmpty()) school.addProperty("frname", name);
        if (school != null && own.has("frsfz") && !sfz.isEmpty()) school.addProperty("frsfz", sfz);
        if (!mobile.isEmpty()) {
            if (str(me, "account").equals(str(me, "mobile"))) me.addProperty("account", mobile);
            me.addProperty("mobile", mobile);
        }
        if (own.has("gx")) me.addProperty("gx", str(own, "gx").trim());
        if (role == 2) {
            copy(b, "xqtc", me, "xqtc");
            for (String k : new String[]{"xx", "zy", "xl", "yydj"}) copy(b, k, me, k);
            if (rzrqSec != null) me.addProperty("rzrq", rzrqSec);
        }
        // sex, birthday and address are the child's on the parent tab, the user's own elsewhere
        JsonObject person = role == 4 ? child : me, from = role == 4 ? c : b;
        if (person != null) {
            if (role == 4) {
                copy(c, "name", person, "name");
                if (!childSfz.isEmpty()) person.addProperty("sfz", childSfz);
            }
            if (from.has("sex")) person.addProperty("sex", num(from, "sex", 0));
            String birthday = str(from, "birthday").trim().replace('/', '-');
            if (!birthday.isEmpty()) person.addProperty("birthday", birthday);
            copy(from, "address", person, "address");
        }
        for (JsonObject o : new JsonObject[]{b, own, c}) copy(o, "passwd", me, "passwd");
        copy(b, "avatar", me, "avatar");
        return ok();
    }

    /** Copies a non-empty text field. */
    private static void copy(JsonObject from, String k, JsonObject to, String toKey) {
        String v = str(from, k).trim();
        if (!v.isEmpty()) to.addProperty(toKey, v);
    }

    /** 任职日期 as typed ("yyyy-MM-dd" or "yyyy/MM/dd", or already a number) in seconds, or null. */
    private static Integer rzrq(String s) {
        try {
            if (s.matches("-?\\d+")) return Integer.parseInt(s);
            return (int) LocalDate.parse(s.replace('/', '-')).atStartOfDay(ZoneOffset.ofHours(8)).toEpochSecond();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
