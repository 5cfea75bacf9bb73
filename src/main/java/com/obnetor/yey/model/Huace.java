/*
 * Holds one record parsed from a JSON object: the student, the operator and operation time, a
 * status, picture and count totals, and a list of ids split from one string. The JSON constructor
 * copies a field only when its key is present and Funcs.isNull rejects the value, so absent keys
 * leave the defaults, and parseList applies it to every element of an array. STATES pairs a
 * display label with an integer, and the constructor maps the wire integer to it by position. The
 * testData methods build canned JSON with a Code of 200 and a data payload the constructor can
 * read.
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

public class Huace implements Serializable {
    /**
     * Ids default to -1 so a record whose JSON lacks the key can be told apart from a real id;
     * state, by contrast, stays null when its key is absent.
     */
    public int id = -1;
    public int stuuid = -1;
    public String stuName;
    public int opUid = -1;
    public String opName;
    public Date opTime;
    public String pjbh;
    public STATES state;
    public int pic_tot;
    public int jl_tot;
    /**
     * Starts as an empty mutable list; the JSON constructor may replace it with the fixed-size
     * result of a split.
     */
    public List<String> jlids = new ArrayList<>();

    /**
     * Each constant's val equals its ordinal (0 to 4), so getStateI and getStateByValue return the
     * same constant for the same integer; changing a val breaks that agreement.
     */
    public enum STATES {
        None("当前状态", 0),
        Shenhezhong("审核中", 1),
        Zhizuozhong("制作中", 2),
        Zhizuowancheng("制作完成\n园所领取", 3),
        Yilingqu("已领取", 4)
        ;
        public String txt;
        public int val;
        STATES(String txt, int val) {
            this.txt = txt;
            this.val = val;
        }
    }
    /**
     * Looks up by position: negatives are clamped to 0 and indexes past the end fall back to None,
     * e.g. 3 gives Zhizuowancheng, while 9 and -2 give None.
     */
    public static STATES getStateI(int i) {
        if (i < 0) i = 0;
        return i < STATES.values().length ? STATES.values()[i] : STATES.None;
    }
    /**
     * Linear search on val rather than position; an unmatched value yields None.
     */
    public static STATES getStateByValue(int val) {
        int len = STATES.values().length;
        for (int i = 0; i < len; ++i) {
            if (STATES.values()[i].val == val)
                return STATES.values()[i];
        }
        return STATES.None;
    }
    public Huace() {}
    /**
     * A JSONException from a wrongly typed value is printed and ends parsing, so fields read
     * earlier keep their values and later ones keep their defaults.
     */
    public Huace(JSONObject obj) {
        try {
            if (obj.has("id") && !Funcs.isNull(obj.get("id"))) id = obj.getInt("id");
            if (obj.has("opuid") && !Funcs.isNull(obj.get("opuid"))) opUid = obj.getInt("opuid");
            if (obj.has("stuuid") && !Funcs.isNull(obj.get("stuuid"))) stuuid = obj.getInt("stuuid");
            if (obj.has("stuname") && !Funcs.isNull(obj.get("stuname"))) stuName = obj.getString("stuname");
            if (obj.has("opname") && !Funcs.isNull(obj.get("opname"))) opName = obj.getString("opname");
            if (obj.has("optime") && !Funcs.isNull(obj.get("optime"))) opTime = Funcs.longSec2Date(obj.getLong("optime"));
            if (obj.has("jl_tot") && !Funcs.isNull(obj.get("jl_tot"))) jl_tot = obj.getInt("jl_tot");
            if (obj.has("pic_tot") && !Funcs.isNull(obj.get("pic_tot"))) pic_tot = obj.getInt("pic_tot");
            // Resolved through getStateI, so the integer is treated as an ordinal, not matched
            // against val.
            if (obj.has("state") && !Funcs.isNull(obj.get("state"))) state = getStateI(obj.getInt("state"));
            if (obj.has("pjbh") && !Funcs.isNull(obj.get("pjbh"))) pjbh = obj.getString("pjbh");
            // Replaces the default list with the split result, with Const.Qnids_Sep used as a
            // regex.
            if (obj.has("jlids") && !Funcs.isNull(obj.get("jlids"))) this.jlids = Arrays.asList(obj.getString("jlids").split(Const.Qnids_Sep));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Any exception, including a null array or a non-object element, ends the loop silently; the
     * list then holds the records built before the failure, and an empty array gives an empty
     * list.
     */
    public static List<Huace> parseList(JSONArray arr) {
        List<Huace> rst = new ArrayList<>();
        try {
            int len = arr.length();
            for (int i = 0; i < len; ++i)
                rst.add(new Huace(arr.getJSONObject(i)));
        } catch (Exception e) {
        }
        return rst;
    }

    /**
     * Builds five entries as double-brace HashMap subclasses and wraps them in a JSONArray under
     * data. Only id, stuuid, opuid, opname, stuname and optime match keys the constructor reads,
     * so title, content and qnids do not reach a Huace.
     */
    public static JSONObject testData_hcs() {
        JSONObject json = new JSONObject();
        try {
            json.put("Code", 200);
            List<Map<String, Object>> info = new ArrayList<Map<String, Object>>();
            info.add(new HashMap<String, Object>() {{
                put("id", 1);
                put("stuuid", 1);
                put("opuid", 1);
                put("opname", "刘xx");
                put("title", "111今天是宝宝的生日111");
                put("content", "111宝宝，你今天已经是4岁的大孩子了风继续吹就发觉是打飞机发家史的反馈；是九分裤个塑封机喀山九分裤时代峻峰键是否将发生接收到佛教就垃圾啊双方都第三方");
                put("stuname", "刘晓明");
                put("qnids", "FoVgDX_OWPZSCBz3pF-rO4oQrX1U;FoVgDX_OWPZSCz3pF-rO4oQrX1U");
                put("optime", 1564126242275L);
            }});
            info.add(new HashMap<String, Object>() {{
                put("id", 2);
                put("stuuid", 1);
                put("opuid", 1);
                put("opname", "刘xx");
                put("title", "222今天是宝宝的生日22");
                put("content", "22宝宝，你今天已经是4岁的大孩子了风继续吹就发觉是打飞机发家史的反馈；是九分裤个塑封机喀山九分裤时代峻峰键是否将发生接收到佛教就垃圾啊双方都第三方");
                put("stuname", "刘晓明");
                put("qnids", "FoVgDX_OWPZSCBz3pF-rO4oQrX1U");
                put("optime", 1564126242275L);
            }});
            info.add(new HashMap<String, Object>() {{
                put("id", 3);
                put("stuuid", 1);
                put("opuid", 1);
                put("opname", "刘xx");
                put("title", "333今天是宝宝的生日33");
                put("content", "333宝宝，你今天已经是4岁的大孩子了风继续吹就发觉是打飞机发家史的反馈；是九分裤个塑封机喀山九分裤时代峻峰键是否将发生接收到佛教就垃圾啊双方都第三方");
                put("stuname", "刘晓明");
                put("qnids", "FoVgDX_OWPZSCBz3pF-rO4oQrX1U;FoVgDX_OWPZSCBz3pF-rO4oQrXU");
                put("optime", 1564126242275L);
            }});
            info.add(new HashMap<String, Object>() {{
                put("id", 4);
                put("stuuid", 1);
                put("opuid", 1);
                put("opname", "刘xx");
                put("title", "44今天是宝宝的生日4");
                put("content", "444宝宝，你今天已经是4岁的大孩子了风继续吹就发觉是打飞机发家史的反馈；是九分裤个塑封机喀山九分裤时代峻峰键是否将发生接收到佛教就垃圾啊双方都第三方");
                put("stuname", "刘晓明");
                put("qnids", "FoVgDX_OWPZSCBz3pF-rO4oQrX1U");
                put("optime", 1564126242275L);
            }});
            info.add(new HashMap<String, Object>() {{
                put("id", 5);
                put("stuuid", 1);
                put("opuid", 1);
                put("opname", "刘xx");
                put("title", "55今天是宝宝的生日55");
                put("content", "5宝宝，你今天已经是4岁的大孩子了风继续吹就发觉是打飞机发家史的反馈；是九分裤个塑封机喀山九分裤时代峻峰键是否将发生接收到佛教就垃圾啊双方都第三方");
                put("stuname", "刘晓明");
                put("qnids", "FoVgDX_OWPZSCBz3pF-rO4oQrX1U;FoVgDX_OWPZSCBz3pF-rO4oQrXU");
                put("optime", 1564126242275L);
            }});
            json.put("data", new JSONArray(info));
        } catch (JSONException e) {

        }
        return json;
    }
    /**
     * Same shape as testData_hcs, but data is a single object instead of an array.
     */
    public static JSONObject testData_czjl() {
        JSONObject json = new JSONObject();
        try {
            json.put("Code", 200);
            JSONObject tmp = new JSONObject();
            tmp.put("id", 5);
            tmp.put("stuuid", 1);
            tmp.put("opuid", 1);
            tmp.put("opname", "刘xx");
            tmp.put("title","55今天是宝宝的生日55");
            tmp.put("content","5宝宝，你今天已经是4岁的大孩子了风继续吹就发觉是打飞机发家史的反馈；是九分裤个塑封机喀山九分裤时代峻峰键是否将发生接收到佛教就垃圾啊双方都第三方");
            tmp.put("stuname","刘晓明");
            tmp.put("qnids", "FoVgDX_OWPZSCBz3pF-rO4oQrX1U;FoVgDX_OWPZSCBz3pF-rO4oQrX1U");
            tmp.put("optime", 1564126242275L);
            json.put("data", tmp);
        } catch (JSONException e) {

        }
        return json;
    }
    /**
     * Returns null only when data is missing or is not an object.
     */
    public static Huace testDataPostCzjl() {
        try {
            return new Huace(testData_czjl().getJSONObject("data"));
        } catch (JSONException e) {
        }
        return null;
    }
}
