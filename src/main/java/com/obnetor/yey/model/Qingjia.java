/*
 * Models a leave record read from server JSON and maps its numeric category and state codes to two
 * enums. The JSONObject constructor fills fields key by key, resolving "cat" through getCatI and
 * "state" through getStateByValue. parseList applies that constructor to each element of a
 * JSONArray. The two testData methods build response-shaped objects, a "Code" of 200 and a "data"
 * array, whose entries can be fed to parseList.
 */
package com.obnetor.yey.model;

import com.obnetor.yey.Funcs;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Qingjia {
    /**
     * Each constant's val equals its ordinal (0, 1, 2), so getCatI and getCatByValue return the
     * same constant for every input; reordering constants or changing a val would make them
     * differ.
     */
    public static enum CATS {
        None("请假类型", 0), ShiJia("事假", 1), BingJia("病假", 2);
        CATS(String txt, int val) { this.txt=txt; this.val=val; }
        public String txt; public int val;
    }
    /**
     * Unlike CATS, value is not the ordinal: YiPiZhun has ordinal 2 but value 200. JSON carries
     * value codes, so they must be looked up with getStateByValue, because getStateI(200) falls
     * back to None.
     */
    public static enum STATES {
        None("未审批", 0), DaiShenPi("待审批", 101),  YiPiZhun("批准", 200), YiJuJue("拒绝", 404), YiXiaoJia("已销假", 600);
        STATES(String txt, int value) { this.txt=txt; this.value=value; }
        public String txt; public int value;
    }

    public int id;
            public User user;
            public CATS cat;
            /**
             * The no-arg constructor leaves this null, so it stays null when the JSON has no
             * usable "state" key.
             */
            public STATES state;
            public Date t1;
            public Date t2;
            public String bz;
            public String info;
            public int opUid;
            public String opName;
            public Date opTime;

    public Qingjia() {
        id = -1;
        user= new User();
        cat = CATS.None;
    }

    /**
     * Runs the no-arg constructor first, so every key that is missing or null keeps its default.
     * Each key is read only after both has() and Funcs.isNull pass.
     */
    public Qingjia(JSONObject jo) {
        this();
        try {
            if (jo.has("id") && !Funcs.isNull(jo.get("id"))) {
                id = jo.getInt("id");
            }
            // name and cls are read only inside this block, so a record without "uid" keeps the
            // User defaults even if it carries "name".
            if (jo.has("uid") && !Funcs.isNull(jo.get("uid"))) {
                user.uid = jo.getInt("uid");
                if (jo.has("name") && !Funcs.isNull(jo.get("name"))) {
                    user.name = jo.getString("name");
                }
                if (jo.has("cls") && !Funcs.isNull(jo.get("cls"))) {
                    user.cls = jo.getString("cls");
                }
            }
            if (jo.has("cat") && !Funcs.isNull(jo.get("cat"))) {
                // The raw int is used as an ordinal index; the test value 4 is past the three
                // constants and becomes CATS.None.
                cat = getCatI(jo.getInt("cat"));
            }
            if (jo.has("state") && !Funcs.isNull(jo.get("state"))) {
                // Matched against STATES.value, so the code 404 resolves to YiJuJue and an unknown
                // code gives STATES.None.
                state = getStateByValue(jo.getInt("state"));
            }
            if (jo.has("t1") && !Funcs.isNull(jo.get("t1"))) {
                t1 = Funcs.longDay2Date(jo.getLong("t1"));
            }
            if (jo.has("t2") && !Funcs.isNull(jo.get("t2"))) {
                t2 = Funcs.longDay2Date(jo.getLong("t2"));
            }
            if (jo.has("bz") && !Funcs.isNull(jo.get("bz"))) {
                bz = jo.getString("bz");
            }
            if (jo.has("info") && !Funcs.isNull(jo.get("info"))) {
                info = jo.getString("info");
            }
            if (jo.has("opuid") && !Funcs.isNull(jo.get("opuid"))) {
                opUid = jo.getInt("opuid");
            }
            if (jo.has("opname") && !Funcs.isNull(jo.get("opname"))) {
                opName = jo.getString("opname");
            }
            if (jo.has("optime") && !Funcs.isNull(jo.get("optime"))) {
                // Uses Funcs.longSec2Date, whereas t1 and t2 go through Funcs.longDay2Date.
                opTime = Funcs.longSec2Date(jo.getLong("optime"));
            }
        } catch (JSONException e) {
            // A value of the wrong type throws before this point. Fields parsed earlier keep their
            // values, later keys are skipped, and the object is still constructed.
            e.printStackTrace();
        }
    }

    /**
     * Index lookup in which negatives clamp to 0 (None) and indexes past the end also give None:
     * -3 gives None, 1 gives ShiJia, 7 gives None.
     */
    public static CATS getCatI(int val) {
        if (val<0) val = 0;
        if (val < CATS.values().length) return CATS.values()[val];
        else return CATS.None;
    }
    /**
     * Linear search on val with None as the fallback, e.g. 2 gives BingJia.
     */
    public static CATS getCatByValue(int val) {
        CATS r = CATS.None;
        int ln = CATS.values().length;
        for (int i=0; i<ln; ++i) {
            if (CATS.values()[i].val == val) {
                r = CATS.values()[i];
                break;
            }
        }
        return r;
    }
    /**
     * Ordinal lookup like getCatI. Because STATES values are not ordinals, getStateI(1) gives
     * DaiShenPi while getStateByValue(1) gives None.
     */
    public static STATES getStateI(int val) {
        if (val<0) val = 0;
        if (val < STATES.values().length) return STATES.values()[val];
        else return STATES.None;
    }
    /**
     * This is the lookup the JSON constructor uses, e.g. 600 gives YiXiaoJia and 1 gives None.
     */
    public static STATES getStateByValue(int val) {
        STATES r = STATES.None;
        int ln = STATES.values().length;
        for (int i=0; i<ln; ++i) {
            if (STATES.values()[i].value == val) {
                r = STATES.values()[i];
                break;
            }
        }
        return r;
    }


    /**
     * Elements are converted in order. The catch takes any exception, so a non-object element ends
     * the loop and the records parsed before it are returned; a null array yields an empty list.
     */
    public static List<Qingjia> parseList(JSONArray datas) {
        List<Qingjia> qjs = new ArrayList<Qingjia>();

        try {
            int i, ln;
            for (i=0, ln=datas.length(); i<ln; ++i) {
                JSONObject jo = datas.getJSONObject(i);
                Qingjia qj = new Qingjia(jo);
                qjs.add(qj);
            }
        } catch (Exception ee) {}
        return qjs;
    }

    /**
     * Entries carry neither "state" nor "cls", so parsed records keep state null and the User's
     * default cls. The cat values 4 and 3 fall back to CATS.None through getCatI.
     */
    public static JSONObject testData_hists() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("Code", 200);
            List<Map<String, ?>> lm = new ArrayList<Map<String, ?>>();
            // Double-brace initialisation makes an anonymous HashMap subclass per entry; the
            // JSONArray built below turns each map into a JSONObject.
            lm.add(new HashMap<String, Object>() {{
                put("id", 1);
                put("uid", 2);
                put("name", "王红小");
                put("cat", 4);
                put("t1", 1566100997276L);
                put("t2", 1566108997276L);
                put("bz", "手足口病");
                put("info", "病了呢， 需要请假哦哦哦哦 哦");
                put("opuid", 3);
                put("optime", 1564736142587L);
            }});
            lm.add(new HashMap<String, Object>() {{
                put("id", 2);
                put("uid", 6);
                put("name", "张小小");
                put("cat", 2);
                put("t1", 1566100997276L);
                put("t2", 1566108997276L);
                put("bz", "手足口病");
                put("info", "病了呢， 需要请假哦哦哦哦 哦");
                put("opuid", 3);
                put("optime", 1564736142587L);
            }});
            lm.add(new HashMap<String, Object>() {{
                put("id", 3);
                put("uid", 6);
                put("name", "刘红");
                put("cat", 1);
                put("t1", 1566100997276L);
                put("t2", 1566108997276L);
                put("bz", "手足口病");
                put("info", "病了呢， 需要请假哦哦哦哦 哦");
                put("opuid", 3);
                put("optime", 1564736142587L);
            }});
            lm.add(new HashMap<String, Object>() {{
                put("id", 5);
                put("uid", 6);
                put("name", "刘小");
                put("cat", 3);
                put("t1", 1566100997276L);
                put("t2", 1566108997276L);
                put("bz", "手足口病");
                put("info", "病了呢， 需要请假哦哦哦哦 哦");
                put("opuid", 3);
                put("optime", 1564736142587L);
            }});
            lm.add(new HashMap<String, Object>() {{
                put("id", 12);
                put("uid", 6);
                put("name", "红小");
                put("cat", 1);
                put("t1", 1566100997276L);
                put("t2", 1566108997276L);
                put("bz", "1212手足口病");
                put("info", "1213病了呢， 需要请假哦哦哦哦 哦");
                put("opuid", 3);
                put("optime", 1564736142587L);
            }});

            JSONArray jas = new JSONArray(lm);

            jo.put("data", jas);
        } catch (JSONException e) {}

        return jo;
    }

    /**
     * Same shape as testData_hists plus "cls", "opname" and a "state" written from STATES.value.
     * Parsing therefore maps those codes back to DaiShenPi, YiJuJue or YiPiZhun.
     */
    public static JSONObject testData_qjs_cls() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("Code", 200);
            List<Map<String, ?>> lm = new ArrayList<Map<String, ?>>();
            lm.add(new HashMap<String, Object>() {{
                put("id", 1);
                put("uid", 2);
                put("name", "王红小");
                put("cls", "小9班");
                put("cat", 4);
                put("t1", 1566100997276L);
                put("t2", 1566108997276L);
                put("bz", "手足口病");
                put("info", "病了呢， 需要请假哦哦哦哦 哦");
                put("state", Qingjia.STATES.DaiShenPi.value);
                put("opuid", 3);
                put("opname", "刘爸爸");
                put("optime", 1564736142587L);
            }});
            lm.add(new HashMap<String, Object>() {{
                put("id", 2);
                put("uid", 6);
                put("name", "张小小");
                put("cls", "小二班");
                put("cat", 2);
                put("t1", 1566100997276L);
                put("t2", 1566108997276L);
                put("bz", "手足口病");
                put("info", "病了呢， 需要请假哦哦哦哦 哦");
                put("state", Qingjia.STATES.DaiShenPi.value);
                put("opuid", 3);
                put("opname", "刘爸爸");
                put("optime", 1564736142587L);
            }});
            lm.add(new HashMap<String, Object>() {{
                put("id", 3);
                put("uid", 6);
                put("name", "刘红");
                put("cls", "小4班");
                put("cat", 1);
                put("t1", 1566100997276L);
                put("t2", 1566108997276L);
                put("bz", "手足口病");
                put("info", "病了呢， 需要请假哦哦哦哦 哦");
                put("state", Qingjia.STATES.YiJuJue.value);
                put("opuid", 3);
                put("opname", "刘爸爸");
                put("optime", 1564736142587L);
            }});
            lm.add(new HashMap<String, Object>() {{
                put("id", 5);
                put("uid", 6);
                put("name", "刘小");
                put("cls", "小1班");
                put("cat", 3);
                put("t1", 1566100997276L);
                put("t2", 1566108997276L);
                put("bz", "手足口病");
                put("info", "病了呢， 需要请假哦哦哦哦 哦");
                put("state", Qingjia.STATES.DaiShenPi.value);
                put("opuid", 3);
                put("opname", "刘爸爸");
                put("optime", 1564736142587L);
            }});
            lm.add(new HashMap<String, Object>() {{
                put("id", 12);
                put("uid", 6);
                put("name", "红小");
                put("cls", "小二班");
                put("cat", 1);
                put("t1", 1566100997276L);
                put("t2", 1566108997276L);
                put("bz", "1212手足口病");
                put("info", "1213病了呢， 需要请假哦哦哦哦 哦");
                put("state", Qingjia.STATES.YiPiZhun.value);
                put("opuid", 3);
                put("opname", "刘爸爸");
                put("optime", 1564736142587L);
            }});

            JSONArray jas = new JSONArray(lm);

            jo.put("data", jas);
        } catch (JSONException e) {}

        return jo;
    }

}
