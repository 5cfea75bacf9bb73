/*
 * Models an announcement parsed from a JSON object, keeping its attached ids as a list split from
 * one delimited string. parseList applies the constructor to each array element. The testData
 * methods build canned responses with "Code" 200 and "data", and testDataPostGonggao parses the
 * single canned record back into an object.
 */
package com.obnetor.yey.model;

import com.obnetor.yey.Funcs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Gonggao {
    /**
     * -1 and "" mark values the JSON did not supply, because the constructor overwrites only keys
     * that are present. cat is never set by the constructor.
     */
    public int id = -1;
    public int cat = -1;
    public List<String> qnids = new ArrayList<>();
    public int opUid = -1;
    public int opRole = -1;
    public String opName = "";
    public String title;
    public String content;
    public Date opTime;

    public Gonggao() {

    }

    /**
     * Only the presence of each key is checked, not whether its value is JSON null. A
     * JSONException keeps the fields read before it and leaves the rest at their defaults.
     */
    public Gonggao(JSONObject jsobj) {
        try {
            if (jsobj.has("id")) {
                id = jsobj.getInt("id");
            }

            if (jsobj.has("opuid")) {
                opUid = jsobj.getInt("opuid");
            }

            if (jsobj.has("oprole")) {
                opRole = jsobj.getInt("oprole");
            }

            if (jsobj.has("title")) {
                title = jsobj.getString("title");
            }

            if (jsobj.has("content")) {
                content = jsobj.getString("content");
            }

            if (jsobj.has("opname")) {
                opName = jsobj.getString("opname");
            }

            if (jsobj.has("optime")) {
                opTime = Funcs.longSec2Date(jsobj.getLong("optime"));
            }

            // An empty string keeps the initial empty ArrayList. Otherwise the string is split on
            // Const.Qnids_Sep and wrapped by Arrays.asList, which gives a fixed-size list, so a
            // later add or remove on qnids throws UnsupportedOperationException.
            if (jsobj.has("qnids")) {
                String qis = jsobj.getString("qnids");
                if (!qis.equals("")) {
                    qnids = Arrays.asList(qis.split(Const.Qnids_Sep));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Swallows any exception and returns whatever was parsed before it; a null array gives an
     * empty list.
     */
    public static List<Gonggao> parseList(JSONArray jsarr) {

        List<Gonggao> rst = new ArrayList<>();
        try {
            int l = jsarr.length();
            for (int i = 0; i < l; i++) {
                JSONObject obj = jsarr.getJSONObject(i);
                Gonggao n = new Gonggao(obj);
                rst.add(n);
            }
        } catch (Exception e) {
        }
        return rst;
    }

    /**
     * Four sample entries without "qnids" or "opuid", so parsed items keep an empty qnids list and
     * opUid -1.
     */
    public static JSONObject testData_ynggs() {

        JSONObject rst = new JSONObject();
        try {
            rst.put("Code", 200);

            JSONArray jobjs = new JSONArray();
            List<HashMap<String, Object>> tmp = new ArrayList<>();
            tmp.add(new HashMap<String, Object>() {
                {
                    put("id", 1);
                    put("content", "园内公告111: 发的算法来得及撒冷风机示例市示例路示例小区了我我我偶尔才能打死了佳乐家我鞠躬；陈小女打飞机扫肥沃评分为；啊当时；飞机的撒佛ioi截洪沟攻击啊啊 噢诶饥饿of教案 ");
                    put("title", "园内公告111一周一次的手工，主题\"大风车\"");
                    put("opname", "王老师");
                    put("optime", 1564736142587L);
                }
            });
            tmp.add(new HashMap<String, Object>() {
                {
                    put("id", 2);
                    put("content", "园内公告222 : 发的算法来得及撒冷风机示例市示例路示例小区了我我我偶尔才能打死了佳乐家我鞠躬；陈小女打飞机扫肥沃评分为；啊当时；飞机的撒佛ioi截洪沟攻击啊啊 噢诶饥饿of教案 ");
                    put("title", "园内公告222 一周一次的手工，主题\"大风车\"");
                    put("opname", "王老师");
                    put("optime", 1564736142587L);
                }
            });


            tmp.add(new HashMap<String, Object>() {
                {
                    put("id", 3);
                    put("content", "园内公告333: 发的算法来得及撒冷风机示例市示例路示例小区了我我我偶尔才能打死了佳乐家我鞠躬；陈小女打飞机扫肥沃评分为；啊当时；飞机的撒佛ioi截洪沟攻击啊啊 噢诶饥饿of教案 ");
                    put("title", "园内公告33 一周一次的手工，主题\"大风车\"");
                    put("opname", "王老师");
                    put("optime", 1564736142587L);
                }
            });

            tmp.add(new HashMap<String, Object>() {
                {
                    put("id", 4);
                    put("content", "园内公告444: 发的算法来得及撒冷风机示例市示例路示例小区了我我我偶尔才能打死了佳乐家我鞠躬；陈小女打飞机扫肥沃评分为；啊当时；飞机的撒佛ioi截洪沟攻击啊啊 噢诶饥饿of教案 ");
                    put("title", "园内公告444 一周一次的手工，主题\"大风车\"");
                    put("opname", "王老师");
                    put("optime", 1564736142587L);
                }
            });


            rst.put("data", new JSONArray(tmp));

        } catch (JSONException e) {
        }
        return rst;
    }

    /**
     * A single sample record whose "qnids" string holds three semicolon-separated ids. Any
     * exception is caught, and the envelope is returned as far as it was built.
     */
    public static JSONObject testData_yngg() {

        JSONObject rst = new JSONObject();
        try {
            rst.put("Code", 200);
            JSONObject jobj = new JSONObject();

            jobj.put("id", 1);
            jobj.put("title", "园内公告  一周一次的手工，主题\"大风车\" ...");
            jobj.put("content",
                    "园内公告 ： 我们每周都会带孩子做一次手工。 大风车》以3至14岁儿童为收视对象，属益智娱乐杂志类栏目。节目以“尊重儿童、支持儿童、引导儿童、快乐儿童”为使命，以”儿童写儿童、儿童拍儿童、儿童评儿童”的为制作理念。与中国亿万儿童相伴成长，把欢乐播种在每一个孩子的心田。");
            jobj.put("opuid", 102);
            jobj.put("opname", "园办");
            jobj.put("optime", 1565432221L);
            jobj.put("qnids",
                    "Fotb07v-IwCs6JgNiMX0jY0yx2qW;Fotb07v-IwCs6JgNiMX0jY0yx2qW;Fotb07v-IwCs6JgNiMX0jY0yx2qW");
            rst.put("data", jobj);

        } catch (Exception e) {
        }
        return rst;
    }

    /**
     * Returns null if the canned envelope has no "data" object, because the JSONException is
     * caught before rst is assigned.
     */
    public static Gonggao testDataPostGonggao() {

        Gonggao rst = null;
        try {
            JSONObject jobj = Gonggao.testData_yngg();
            jobj = jobj.getJSONObject("data");
            rst = new Gonggao(jobj);
        } catch (JSONException e) {
        }
        return rst;
    }


}
