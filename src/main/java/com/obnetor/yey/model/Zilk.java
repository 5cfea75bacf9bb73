/*
 * Zilk is a serializable record built from a JSON object, with fields for an id, a category, a
 * title, an operator's id, name and time, content, and a list of qnid strings. The JSON
 * constructor reads each key only if it is present; parseList turns a JSONArray into a list by
 * passing each element to that constructor. The nested CATS enum pairs a display label with a
 * numeric code, and three static lookups map between codes, positions and labels. The testData
 * methods build canned response objects in the same key layout the constructor reads, so they can
 * be fed straight back into it.
 */
package com.obnetor.yey.model;

import com.obnetor.yey.Funcs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Zilk implements Serializable {

    /**
     * The -1 defaults for id and opuid, and CATS.None for cat, remain whenever the matching key is
     * absent from the JSON.
     */
    public int id = -1;
    public CATS cat = CATS.None;
    public String title;
    public int opuid = -1;          //用户ID
    public String opName;         //用户名
    public Date opTime;            //操作时间
    public String content;
    /**
     * Starts as an empty list, so it is never null unless a caller assigns null or
     * Funcs.parseQnids returns null.
     */
    public List<String> qnids = new ArrayList<String>();

    public Zilk() {
    }

    /**
     * Keys are read in a fixed order inside one try block; if a value cannot be read as the
     * requested type, a JSONException ends parsing there, fields already read keep their values
     * and all later fields keep their defaults.
     */
    public Zilk(JSONObject jo) {
        try {
            if (jo.has("id")) id = jo.getInt("id");
            // The stored number is matched against each constant's val, not its position, so an
            // unknown code such as 9 becomes CATS.None.
            if (jo.has("cat")) cat = getCatByValue(jo.getInt("cat"));
            if (jo.has("title")) title = jo.getString("title");
            if (jo.has("opuid")) opuid = jo.getInt("opuid");
            if (jo.has("opname")) opName = jo.getString("opname");
            if (jo.has("content")) content = jo.getString("content");
            // The key must be present and also pass Funcs.isNull before its string is split by
            // Funcs.parseQnids; otherwise the empty default list stays.
            if (jo.has("qnids") && !Funcs.isNull(jo.get("qnids"))) qnids = Funcs.parseQnids(jo.getString("qnids"));
            // The long read from optime is converted by Funcs.longSec2Date, so its unit is
            // whatever that method expects.
            if (jo.has("optime")) opTime = Funcs.longSec2Date(jo.getLong("optime"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null array or an element that is not an object throws inside the try; the catch swallows
     * it and returns the items parsed before that point, e.g. an empty list for null.
     */
    public static List<Zilk> parseList(JSONArray jsonArray) {
        List<Zilk> items = new ArrayList<>();
        try {
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                JSONObject jo = jsonArray.getJSONObject(i);
                items.add(new Zilk(jo));
            }
        } catch (Exception e) {
        }
        return items;
    }


    /**
     * txt is the display label and val the wire code; today each val equals the constant's
     * ordinal, from 0 for None to 5 for YJYA.
     */
    public enum CATS {
        None("资料库类型",0),
        WDWD("我的文档",1),
        GZZJ("工作总结",2),
        GZJH("工作计划",3),
        JXFA("教学方案",4),
        YJYA("应急预案",5);
        public String txt;
        public int val;
        CATS(String t,int v){
            this.txt=t;
            this.val = v;
        }

    };

    /**
     * Looks up by position in values(), raising negatives to 0; a value of 6 or more is outside
     * the array and throws ArrayIndexOutOfBoundsException.
     */
    public static CATS getCatI(int vi) {
        if (vi<0) vi=0;
        return CATS.values()[vi];
    }

    public static CATS getCatByValue(int v) {
        int cnt=CATS.values().length;
        for(int i=0;i<cnt;i++) if (CATS.values()[i].val==v) return CATS.values()[i];
        return CATS.None;
    }

    /**
     * Labels come back in declaration order, so index i of the result matches getCatI(i).
     */
    public static ArrayList getCatsNames(){
        ArrayList<String> res = new ArrayList<>();
        int cnt=CATS.values().length;
        for(int i=0;i<cnt;i++) res.add(CATS.values()[i].txt);
        return res;
    }

    /**
     * Returns a Code of 200 plus a data array of five entries that differ only in id, 1 through 5;
     * each title and content starts with the label of pcat's category, which is None's label if
     * pcat matches no code.
     */
    public static JSONObject testData_zlks(final int pcat) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("Code", 200);
            JSONArray ja = new JSONArray();
            List<Map<String, Object>> list = new ArrayList<>();
            // Each double-brace map is an anonymous HashMap subclass whose instance initializer
            // runs the puts.
            list.add(new HashMap<String, Object>() {{
                put("id", 1);
                put("cat", pcat);
                put("content", String.format("%s111: 发的算法来得及撒冷风机示例市示例路示例大厦了我我我偶尔才能打死了佳乐家我鞠躬；赵明明打飞机扫肥沃评分为；啊当时；飞机的撒佛ioi截洪沟攻击啊啊 噢诶饥饿of教案 ",  Zilk.getCatByValue(pcat).txt));
                put("title", String.format("%s111一周一次的手工，主题", Zilk.getCatByValue(pcat).txt));
                put("opuid", 1);
                put("opname", "张老师");
                put("optime", 1564736142587L);
                put("qnids", "Fotb07v-IwCs6JgNiMX0jY0yx2qW;Fotb07v-IwCs6JgNiMX0jY0yx2qW;Fotb07v-IwCs6JgNiMX0jY0yx2qW");
            }});
            list.add(new HashMap<String, Object>() {{
                put("id", 2);
                put("cat", pcat);
                put("content", String.format("%s111: 发的算法来得及撒冷风机示例市示例路示例大厦了我我我偶尔才能打死了佳乐家我鞠躬；赵明明打飞机扫肥沃评分为；啊当时；飞机的撒佛ioi截洪沟攻击啊啊 噢诶饥饿of教案 ",  Zilk.getCatByValue(pcat).txt));
                put("title", String.format("%s111一周一次的手工，主题", Zilk.getCatByValue(pcat).txt));
                put("opuid", 1);
                put("opname", "张老师");
                put("optime", 1564736142587L);
                put("qnids", "Fotb07v-IwCs6JgNiMX0jY0yx2qW;Fotb07v-IwCs6JgNiMX0jY0yx2qW;Fotb07v-IwCs6JgNiMX0jY0yx2qW");
            }});
            list.add(new HashMap<String, Object>() {{
                put("id", 3);
                put("cat", pcat);
                put("content", String.format("%s111: 发的算法来得及撒冷风机示例市示例路示例大厦了我我我偶尔才能打死了佳乐家我鞠躬；赵明明打飞机扫肥沃评分为；啊当时；飞机的撒佛ioi截洪沟攻击啊啊 噢诶饥饿of教案 ",  Zilk.getCatByValue(pcat).txt));
                put("title", String.format("%s111一周一次的手工，主题", Zilk.getCatByValue(pcat).txt));
                put("opuid", 1);
                put("opname", "张老师");
                put("optime", 1564736142587L);
                put("qnids", "Fotb07v-IwCs6JgNiMX0jY0yx2qW;Fotb07v-IwCs6JgNiMX0jY0yx2qW;Fotb07v-IwCs6JgNiMX0jY0yx2qW");
            }});
            list.add(new HashMap<String, Object>() {{
                put("id", 4);
                put("cat", pcat);
                put("content", String.format("%s111: 发的算法来得及撒冷风机示例市示例路示例大厦了我我我偶尔才能打死了佳乐家我鞠躬；赵明明打飞机扫肥沃评分为；啊当时；飞机的撒佛ioi截洪沟攻击啊啊 噢诶饥饿of教案 ",  Zilk.getCatByValue(pcat).txt));
                put("title", String.format("%s111一周一次的手工，主题", Zilk.getCatByValue(pcat).txt));
                put("opuid", 1);
                put("opname", "张老师");
                put("optime", 1564736142587L);
                put("qnids", "Fotb07v-IwCs6JgNiMX0jY0yx2qW;Fotb07v-IwCs6JgNiMX0jY0yx2qW;Fotb07v-IwCs6JgNiMX0jY0yx2qW");
            }});
            list.add(new HashMap<String, Object>() {{
                put("id", 5);
                put("cat", pcat);
                put("content", String.format("%s111: 发的算法来得及撒冷风机示例市示例路示例大厦了我我我偶尔才能打死了佳乐家我鞠躬；赵明明打飞机扫肥沃评分为；啊当时；飞机的撒佛ioi截洪沟攻击啊啊 噢诶饥饿of教案 ",  Zilk.getCatByValue(pcat).txt));
                put("title", String.format("%s111一周一次的手工，主题", Zilk.getCatByValue(pcat).txt));
                put("opuid", 1);
                put("opname", "张老师");
                put("optime", 1564736142587L);
                put("qnids", "Fotb07v-IwCs6JgNiMX0jY0yx2qW;Fotb07v-IwCs6JgNiMX0jY0yx2qW;Fotb07v-IwCs6JgNiMX0jY0yx2qW");
            }});
            // JSONArray wraps each Map as a JSON object, giving the array shape that parseList
            // reads.
            jo.put("data", new JSONArray(list));
        } catch (JSONException e) {

        }
        return jo;
    }

    /**
     * Builds the same envelope as testData_zlks but with one object, id 5, under data, which is
     * the shape the JSON constructor expects.
     */
    public static JSONObject testData_zlk(int pcat) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("Code", 200);
            JSONObject item = new JSONObject();
            item.put("id", 5);
            item.put("cat", pcat);
            item.put("content", String.format("%s111: 发的算法来得及撒冷风机示例市示例路示例大厦了我我我偶尔才能打死了佳乐家我鞠躬；赵明明打飞机扫肥沃评分为；啊当时；飞机的撒佛ioi截洪沟攻击啊啊 噢诶饥饿of教案 ",  Zilk.getCatByValue(pcat).txt));
            item.put("title", String.format("%s111一周一次的手工，主题", Zilk.getCatByValue(pcat).txt));
            item.put("opuid", 1);
            item.put("opname", "张老师");
            item.put("optime", 1564736142587L);
            item.put("qnids", "Fotb07v-IwCs6JgNiMX0jY0yx2qW;Fotb07v-IwCs6JgNiMX0jY0yx2qW;Fotb07v-IwCs6JgNiMX0jY0yx2qW");
            jo.put("data", item);
        } catch (Exception e) {
        }
        return jo;
    }


    /**
     * Parses the canned item for the GZJH code, 3; null is returned only if data cannot be read as
     * an object, which happens only when the puts in testData_zlk failed.
     */
    public static Zilk testDataPostZilk() {
        try {
            return new Zilk(testData_zlk(CATS.GZJH.val).getJSONObject("data"));
        } catch (JSONException e) {
            return null;
        }
    }

}
