/*
 * Record of one entry tied to a student, holding title, content, operator, time and a list of
 * qnids, built from a JSON object whose keys are all optional. parseList turns a JSON array into a
 * list of these records. The testData methods build response envelopes with Code 200 and a data
 * field in the same key format, so the parsing path can run without a server. The selected flag is
 * not read from JSON and starts false.
 */
package com.obnetor.yey.model;

import com.obnetor.yey.Funcs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Czjl implements Serializable {

    /**
     * -1 in id, stuuid and opUid marks a value that was absent from the JSON.
     */
    public int id = -1;
    public String title;
    public String content;
    public int stuuid = -1;
    public String stuName;
    public String stuClass;
    public Date opTime;
    public String opName;
    public int opUid = -1;
    /**
     * Stays an empty list when the JSON has no qnids key.
     */
    public List<String> qnids = new ArrayList<>();

    public boolean selected = false;

    public Czjl(){

    }

    /**
     * Each key is read only when present, so missing keys keep the defaults above. A value that
     * cannot be read as the expected type throws JSONException, which is printed and ends parsing:
     * fields read before it stay set and later ones keep their defaults.
     */
    public Czjl(JSONObject jo){
        try {
            if (jo.has("id")) {
                this.id = jo.getInt("id");
            }
            if (jo.has("title")) {
                this.title = jo.getString("title");
            }
            if (jo.has("content")) {
                this.content = jo.getString("content");
            }
            if (jo.has("opuid")) {
                this.opUid = jo.getInt("opuid");
            }
            if (jo.has("stuuid")) {
                this.stuuid = jo.getInt("stuuid");
            }
            if (jo.has("stuname")) {
                this.stuName = jo.getString("stuname");
            }
            if (jo.has("stuclass")) {
                this.stuClass = jo.getString("stuclass");
            }
            if (jo.has("opname")) {
                this.opName = jo.getString("opname");
            }
            if (jo.has("optime")) {
                // optime is read as a long and converted by Funcs.longSec2Date.
                this.opTime = Funcs.longSec2Date(jo.getLong("optime"));
            }
            if (jo.has("qnids")) {
                // Arrays.asList gives a fixed-size list backed by the split array, so add or
                // remove on qnids afterwards throws UnsupportedOperationException. An empty qnids
                // string yields a one-element list holding "".
                this.qnids = Arrays.asList(jo.getString("qnids").split(Const.Qnids_Sep));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one Czjl per array element, in order. An empty array returns an empty list at once,
     * and a null array also ends with an empty list because the exception is caught. If an element
     * is not an object, the records built before it are returned, e.g. a three-element array whose
     * second element is a number yields one record.
     */
    public static List<Czjl> parseList(JSONArray ja) {
        List<Czjl> res = new ArrayList<>();

        try {
            int sz = ja.length();

            if (0 == sz) {
                return res;
            }

            for (int i = 0; i < sz; i++) {
                res.add(new Czjl(ja.getJSONObject(i)));
            }
        } catch (Exception e) {
            return res;
        }

        return res;
    }

    /**
     * Builds a list-response envelope holding Code 200 and a data array of five records that share
     * stuuid and opuid 1, with one or two qnids each. The records are written as anonymous HashMap
     * subclasses, and new JSONArray wraps each map as a JSONObject, so parseList reads them back
     * as records.
     */
    public static JSONObject testData_czjls() {
        JSONObject data = new JSONObject();
        try {
            data.put("Code", 200);

            List<HashMap<String, Object>> ds = new ArrayList<HashMap<String, Object>>() {
                {
                    add(new HashMap<String, Object>() {{
                        put("id", 1);
                        put("stuuid", 1);
                        put("opuid", 1);
                        put("opname", "陈xx");
                        put("title", "111今天是宝宝的生日111");
                        put("content", "111宝宝，你今天已经是4岁的大孩子了风继续吹就发觉是打飞机发家史的反馈；是九分裤个塑封机喀山九分裤时代峻峰键是否将发生接收到佛教就垃圾啊双方都第三方");
                        put("stuname", "王小红");
                        put("qnids", "FoVgDX_OWPZSCBz3pF-rO4oQrX1U;FoVgDX_OWPZSCz3pF-rO4oQrX1U");
                        put("optime", 1564126242275L);
                    }});
                    add(new HashMap<String, Object>() {{
                        put("id", 2);
                        put("stuuid", 1);
                        put("opuid", 1);
                        put("opname", "陈xx");
                        put("title", "222今天是宝宝的生日22");
                        put("content", "22宝宝，你今天已经是4岁的大孩子了风继续吹就发觉是打飞机发家史的反馈；是九分裤个塑封机喀山九分裤时代峻峰键是否将发生接收到佛教就垃圾啊双方都第三方");
                        put("stuname", "王小红");
                        put("qnids", "FoVgDX_OWPZSCBz3pF-rO4oQrX1U");
                        put("optime", 1564126242275L);
                    }});
                    add(new HashMap<String, Object>() {{
                        put("id", 3);
                        put("stuuid", 1);
                        put("opuid", 1);
                        put("opname", "陈xx");
                        put("title", "333今天是宝宝的生日33");
                        put("content", "333宝宝，你今天已经是4岁的大孩子了风继续吹就发觉是打飞机发家史的反馈；是九分裤个塑封机喀山九分裤时代峻峰键是否将发生接收到佛教就垃圾啊双方都第三方");
                        put("stuname", "王小红");
                        put("qnids", "FoVgDX_OWPZSCBz3pF-rO4oQrX1U;FoVgDX_OWPZSCBz3pF-rO4oQrXU");
                        put("optime", 1564126242275L);
                    }});
                    add(new HashMap<String, Object>() {{
                        put("id", 4);
                        put("stuuid", 1);
                        put("opuid", 1);
                        put("opname", "陈xx");
                        put("title", "44今天是宝宝的生日4");
                        put("content", "444宝宝，你今天已经是4岁的大孩子了风继续吹就发觉是打飞机发家史的反馈；是九分裤个塑封机喀山九分裤时代峻峰键是否将发生接收到佛教就垃圾啊双方都第三方");
                        put("stuname", "王小红");
                        put("qnids", "FoVgDX_OWPZSCBz3pF-rO4oQrX1U");
                        put("optime", 1564126242275L);
                    }});
                    add(new HashMap<String, Object>() {{
                        put("id", 5);
                        put("stuuid", 1);
                        put("opuid", 1);
                        put("opname", "陈xx");
                        put("title", "55今天是宝宝的生日55");
                        put("content", "5宝宝，你今天已经是4岁的大孩子了风继续吹就发觉是打飞机发家史的反馈；是九分裤个塑封机喀山九分裤时代峻峰键是否将发生接收到佛教就垃圾啊双方都第三方");
                        put("stuname", "王小红");
                        put("qnids", "FoVgDX_OWPZSCBz3pF-rO4oQrX1U;FoVgDX_OWPZSCBz3pF-rO4oQrXU");
                        put("optime", 1564126242275L);
                    }});

                }

            };

            // If a put throws, the exception is ignored and the envelope is returned without the
            // data array.
            data.put("data", new JSONArray(ds));
        } catch (JSONException e) {
        }

        return data;
    }

    /**
     * Single-record envelope of the same shape, with data holding one object instead of an array.
     * Its qnids string repeats one id, so parsing gives a two-element list with a duplicate.
     */
    public static JSONObject testData_czjl() {
        JSONObject data = new JSONObject();
        try {
            data.put("Code", 200);

            JSONObject jo1 = new JSONObject();

            jo1.put("id", 5);
            jo1.put("stuuid", 1);
            jo1.put("opuid", 1);
            jo1.put("opname", "陈xx");
            jo1.put("title", "55今天是宝宝的生日55");
            jo1.put("content", "5宝宝，你今天已经是4岁的大孩子了风继续吹就发觉是打飞机发家史的反馈；是九分裤个塑封机喀山九分裤时代峻峰键是否将发生接收到佛教就垃圾啊双方都第三方");
            jo1.put("stuname", "王小红");
            jo1.put("qnids", "FoVgDX_OWPZSCBz3pF-rO4oQrX1U;FoVgDX_OWPZSCBz3pF-rO4oQrX1U");
            jo1.put("optime", 1564126242275L);

            data.put("data", jo1);
        } catch (JSONException e) {
        }

        return data;
    }

    /**
     * Parses the data object of testData_czjl into a Czjl; null is returned only when
     * getJSONObject throws because data is missing or is not an object.
     */
    public static Czjl testDataPostCzjl(){
        try {
            return new Czjl(testData_czjl().getJSONObject("data"));
        } catch (JSONException e) {
        }

        return null;
    }
}
