/*
 * Models an activity record: category, participant limit and count, title and content, a list of
 * ids, three date ranges, an nlyq note, the operator, plus a reservation result and a state. The
 * JSON constructor fills a field only when its key is present and not null per Funcs.isNull, and
 * baseParseList applies it to every element of an array. Both enums pair a display label with an
 * integer; the JSON path resolves them by val, while getYyresI and getStateI resolve by position,
 * and the names methods list the labels in declaration order.
 */
package com.obnetor.yey.model;

import com.obnetor.yey.Funcs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HuodBase implements Serializable
{
    /**
     * Values for the cat field; the sample data uses 2 and 1.
     */
    public static final int CAT_YX = 1;
    public static final int CAT_PX = 2;
    /**
     * id, cat and opUid default to -1 and title and content to empty strings, so an entry without
     * those keys still has non-null text.
     */
    public int id = -1;
    public int cat = -1;
    public int pep_max = 0;
    public int pep_cnt = 0;
    public String title = "";
    public String content = "";
    public List<String> qnids = new ArrayList<>();
    /**
     * These three start and end pairs are converted with Funcs.longDay2Date, unlike opTime, which
     * goes through Funcs.longSec2Date.
     */
    public Date bmtime1, bmtime2, hdtime1, hdtime2, zdtime1, zdtime2;
    public String nlyq;
    public int opUid = -1;
    public Date opTime;
    /**
     * val equals ordinal for every constant, so lookups by position and by value agree only as
     * long as that holds.
     */
    public enum YYRES {
        None("未预约", 0),//该次活动未预约
        YYZ("预约中", 1),//预约尚未产生结果
        OK("已预约", 2),
        FAIL("预约失败", 3)
        ;
        public String txt;
        public int val;
        YYRES(String txt, int val) {
            this.txt = txt;
            this.val = val;
        }
    };
    public YYRES yyres = YYRES.None;
    /**
     * Negative input clamps to 0 (None), and anything at or beyond the constant count also yields
     * None; e.g. 2 gives OK.
     */
    public static YYRES getYyresI(int i) {
        if (i < 0) i = 0;
        return i < YYRES.values().length ? YYRES.values()[i] : YYRES.None;
    }
    public static YYRES getYyresByValue(int val) {
        int len = YYRES.values().length;
        for (int i = 0; i < len; ++i) {
            if (YYRES.values()[i].val == val)
                return YYRES.values()[i];
        }
        return YYRES.None;
    }
    /**
     * Returns a raw ArrayList whose index i holds the label of ordinal i, so a chosen index can be
     * passed straight to getYyresI.
     */
    public static ArrayList getYyresNames() {
        ArrayList rst = new ArrayList();
        int len = YYRES.values().length;
        for (int i = 0; i < len; ++i) {
            rst.add(YYRES.values()[i].txt);
        }
        return rst;
    }
    /**
     * Three states with vals 0 to 2; the trailing comma before the semicolon is legal Java.
     */
    public enum STATES {
        None("征集中", 0),
        BMJS("报名结束", 1),
        HDJS("活动结束", 2),
        ;
        public String txt;
        public int val;
        STATES(String txt, int val) {
            this.txt = txt;
            this.val = val;
        }
    };
    public STATES state = STATES.None;
    public static STATES getStateI(int i) {
        if (i < 0) i = 0;
        return i < STATES.values().length ? STATES.values()[i] : STATES.None;
    }
    /**
     * This is the lookup the JSON constructor uses; e.g. state 2 gives HDJS and 5 gives None.
     */
    public static STATES getStateByValue(int val) {
        int len = STATES.values().length;
        for (int i = 0; i < len; ++i) {
            if (STATES.values()[i].val == val)
                return STATES.values()[i];
        }
        return STATES.None;
    }
    /**
     * Same index-to-ordinal correspondence as getYyresNames, so an index from this list suits
     * getStateI.
     */
    public static ArrayList getStatesNames() {
        ArrayList rst = new ArrayList();
        int len = STATES.values().length;
        for (int i = 0; i < len; ++i) {
            rst.add(STATES.values()[i].txt);
        }
        return rst;
    }

    public HuodBase() {
    }
    /**
     * Swallows any exception and returns the entries built up to that point; a null array yields
     * an empty list.
     */
    public static List<HuodBase> baseParseList(JSONArray arr) {
        List<HuodBase> rst = new ArrayList<>();
        try {
            int len = arr.length();
            for (int i = 0; i < len; ++i)
                rst.add(new HuodBase(arr.getJSONObject(i)));
        } catch (Exception e) {
        }
        return rst;
    }

    /**
     * A mistyped value throws JSONException, which is printed and stops parsing, leaving every
     * later field at its default; yyres and state stay None unless their keys are present.
     */
    public HuodBase(JSONObject obj) {
        try {
            if (obj.has("id") && !Funcs.isNull(obj.get("id"))) this.id = obj.getInt("id");
            if (obj.has("cat") && !Funcs.isNull(obj.get("cat"))) this.cat = obj.getInt("cat");
            if (obj.has("bmtime1") && !Funcs.isNull(obj.get("bmtime1"))) this.bmtime1 = Funcs.longDay2Date(obj.getLong("bmtime1"));
            if (obj.has("bmtime2") && !Funcs.isNull(obj.get("bmtime2"))) this.bmtime2 = Funcs.longDay2Date(obj.getLong("bmtime2"));
            if (obj.has("hdtime1") && !Funcs.isNull(obj.get("hdtime1"))) this.hdtime1 = Funcs.longDay2Date(obj.getLong("hdtime1"));
            if (obj.has("hdtime2") && !Funcs.isNull(obj.get("hdtime2"))) this.hdtime2 = Funcs.longDay2Date(obj.getLong("hdtime2"));
            if (obj.has("pep_max") && !Funcs.isNull(obj.get("pep_max"))) this.pep_max = obj.getInt("pep_max");
            if (obj.has("pep_cnt") && !Funcs.isNull(obj.get("pep_cnt"))) this.pep_cnt = obj.getInt("pep_cnt");
            if (obj.has("zdtime1") && !Funcs.isNull(obj.get("zdtime1"))) this.zdtime1 = Funcs.longDay2Date(obj.getLong("zdtime1"));
            if (obj.has("zdtime2") && !Funcs.isNull(obj.get("zdtime2"))) this.zdtime2 = Funcs.longDay2Date(obj.getLong("zdtime2"));

            if (obj.has("title") && !Funcs.isNull(obj.get("title"))) this.title = obj.getString("title");
            if (obj.has("content") && !Funcs.isNull(obj.get("content"))) this.content = obj.getString("content");
            // Splits on Const.Qnids_Sep taken as a regex. The result is fixed-size, so later add or
            // remove calls throw UnsupportedOperationException.
            if (obj.has("qnids") && !Funcs.isNull(obj.get("qnids"))) this.qnids = Arrays.asList(obj.getString("qnids").split(Const.Qnids_Sep));
            if (obj.has("nlyq") && !Funcs.isNull(obj.get("nlyq"))) this.nlyq = obj.getString("nlyq");
            if (obj.has("opuid") && !Funcs.isNull(obj.get("opuid"))) this.opUid = obj.getInt("opuid");

            if (obj.has("optime") && !Funcs.isNull(obj.get("optime"))) this.opTime = Funcs.longSec2Date(obj.getLong("optime"));
            // Resolved by val, not position; an unknown integer maps to None.
            if (obj.has("yyres") && !Funcs.isNull(obj.get("yyres"))) this.yyres = getYyresByValue(obj.getInt("yyres"));
            if (obj.has("state") && !Funcs.isNull(obj.get("state"))) this.state = getStateByValue(obj.getInt("state"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Two entries with no yyres key, so both parse with yyres None; their state values 1 and 2
     * resolve to BMJS and HDJS, and cat 2 and 1 match CAT_PX and CAT_YX.
     */
    public static JSONObject testData_myhdbms() {
        JSONObject json = new JSONObject();
        try {
            json.put("Code", 200);
            List<Map<String, Object>> info = new ArrayList<Map<String, Object>>();
            info.add(new HashMap<String, Object>() {{
                put("id", 3);
                put("cat", 2);
                put("title","简单理解，培训约等于教学");
                put("opuid", 102);
                put("optime", 1565432221L);

                put("pep_cnt", 15);
                put("pep_max", 72);
                put("bmtime1", 1565432221L);
                put("bmtime2", 1565462221L);
                put("state", 1);
            }});
            info.add(new HashMap<String, Object>() {{
                put("id", 4);
                put("cat", 1);
                put("title","222简单理解，培训约等于教学");
                put("opuid", 102);
                put("optime", 1565432221L);

                put("pep_cnt", 35);
                put("pep_max", 172);
                put("bmtime1", 1565432221L);
                put("bmtime2", 1565932221L);
                put("state", 2);
            }});
            json.put("data", new JSONArray(info));
        } catch (JSONException e) {

        }
        return json;
    }
}
