/*
 * Turns one JSON record into a Dingzhu by copying each known key into the fields it inherits from
 * DzWyBase, then builds the title from the student's class and name. parseList runs that
 * constructor over each element of an array. The two testData methods build canned response
 * envelopes, a "Code" of 200 plus a "data" array or object, using the same key layout the
 * constructor reads.
 */
package com.obnetor.yey.model;

import com.obnetor.yey.Funcs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Dingzhu extends DzWyBase {

    public Dingzhu() {

    }

    /**
     * A key is read only when it is present and Funcs.isNull does not reject its value, so absent
     * keys leave the base-class defaults in place; for example, opUid stays -1. If a JSONException
     * is thrown partway, fields set before it keep their values, later fields stay at their
     * defaults, and title is not built.
     */
    public Dingzhu(JSONObject obj) {

        try {
            if (obj.has("id") && !Funcs.isNull(obj.get("id"))) {
                id = obj.getInt("id");
            }
            if (obj.has("content") && !Funcs.isNull(obj.get("content"))) {
                content = obj.getString("content");
            }

            if (obj.has("opuid") && !Funcs.isNull(obj.get("opuid"))) {
                opUid = obj.getInt("opuid");
            }

            // stuname and clsname are read only inside this branch. A record without "uid"
            // therefore leaves stu's name and class as Student initialised them, even when those
            // two keys are present.
            if (obj.has("uid") && !Funcs.isNull(obj.get("uid"))) {
                stu.uid = obj.getInt("uid");
                if (obj.has("stuname") && !Funcs.isNull(obj.get("stuname"))) {
                    stu.name = obj.getString("stuname");
                }

                if (obj.has("clsname") && !Funcs.isNull(obj.get("clsname"))) {
                    stu.cls = obj.getString("clsname");
                }
            }

            if (obj.has("opname") && !Funcs.isNull(obj.get("opname"))) {
                opName = obj.getString("opname");
            }

            if (obj.has("opavatar") && !Funcs.isNull(obj.get("opavatar"))) {
                opAvatar = obj.getString("opavatar");
            }

            if (obj.has("optime") && !Funcs.isNull(obj.get("optime"))) {
                opTime = Funcs.longSec2Date(obj.getLong("optime"));
            }

            if (obj.has("unread") && !Funcs.isNull(obj.get("unread"))) {
                unread = obj.getInt("unread");
            }

            // replies is created when the first element is added, so it stays null when the key is
            // absent or the array is empty. Callers must check for null rather than for an empty
            // list. A non-object element throws, which stops the loop.
            if (obj.has("replies") && !Funcs.isNull(obj.get("replies"))) {
                JSONArray jsonArray = obj.getJSONArray("replies");
                int length = jsonArray.length();
                for (int i = 0; i < length; i++) {
                    JSONObject jobj = jsonArray.getJSONObject(i);
                    if (replies == null) {
                        replies = new ArrayList<>();
                    }
                    replies.add(new Reply(jobj));
                }
            }

            // Joins class and name with one space, so class "K2" and name "Mia" give "K2 Mia".
            // String.format writes "null" for a null argument.
            title = String.format("%s %s", stu.cls, stu.name);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Every exception is swallowed, so the list holds only the records parsed before the first
     * failing element. A null array yields an empty list.
     */
    public static List<Dingzhu> parseList(JSONArray jsarr) {

        List<Dingzhu> rst = new ArrayList<>();
        try {
            int l = jsarr.length();
            for (int i = 0; i < l; i++) {
                JSONObject obj = jsarr.getJSONObject(i);
                Dingzhu n = new Dingzhu(obj);
                rst.add(n);
            }
        } catch (Exception e) {
        }

        return rst;
    }


    /**
     * Three sample entries that differ only in id and content. None carries "uid", so after
     * parsing their stu name is not read and the title reflects Student's defaults. JSONArray
     * wraps each map as a JSON object.
     */
    public static JSONObject testData_dzs() {

        JSONObject rst = new JSONObject();
        try {
            rst.put("Code", 200);
            List<Map<String, Object>> tmp = new ArrayList<>();

            tmp.add(new HashMap<String, Object>() {
                {
                    put("id", 1);
                    put("opuid", 1);
                    put("opname", "王xx");
                    put("content", "叮嘱1");
                    put("stuname", "王小红");
                    put("opavatar", "FoVgDX_OWPZSCBz3pF-rO4oQrX1U");
                    put("optime", 1564126242275L);
                    put("unread", 3);
                }
            });

            tmp.add(new HashMap<String, Object>() {
                {
                    put("id", 2);
                    put("opuid", 1);
                    put("opname", "王xx");
                    put("content", "叮嘱2");
                    put("stuname", "王小红");
                    put("opavatar", "FoVgDX_OWPZSCBz3pF-rO4oQrX1U");
                    put("optime", 1564126242275L);
                    put("unread", 3);
                }
            });


            tmp.add(new HashMap<String, Object>() {
                {
                    put("id", 3);
                    put("opuid", 1);
                    put("opname", "王xx");
                    put("content", "叮嘱3");
                    put("stuname", "王小红");
                    put("opavatar", "FoVgDX_OWPZSCBz3pF-rO4oQrX1U");
                    put("optime", 1564126242275L);
                    put("unread", 3);
                }
            });

            rst.put("data", new JSONArray(tmp));

        } catch (JSONException e) {
        }

        return rst;
    }

    /**
     * One sample record with three replies. The constructor does not read the "qnids" and
     * "reply_count" keys here, and Reply does not read the "seen" key in each reply.
     */
    public static JSONObject testData_dz() {

        JSONObject rst = new JSONObject();
        try {
            rst.put("Code", 200);
            JSONObject jobj = new JSONObject();
            jobj.put("id", 1);
            jobj.put("opuid", 1);
            jobj.put("opname", "王xx");
            jobj.put("stuname", "王小红");
            jobj.put("opavatar", "FoVgDX_OWPZSCBz3pF-rO4oQrX1U");
            jobj.put("qnids", "Fotb07v-IwCs6JgNiMX0jY0yx2qW;Fotb07v-IwCs6JgNiMX0jY0yx2qW;Fotb07v-IwCs6JgNiMX0jY0yx2qW");
            jobj.put("optime", 1564126242275L);
            jobj.put("reply_count", 3);
            jobj.put("content", "喂药1");

            List<Map<String, Object>> jo_replies = new ArrayList<>();

            jo_replies.add(new HashMap<String, Object>() {{
                put("id", 1);
                put("opuid", 1);
                put("content", "回复1");
                put("opname", "name 1");
                put("opavatar", "FoVgDX_OWPZSCBz3pF-rO4oQrX1U");
                put("oprole", 1);
                put("optime", 1564126242275L);
                put("seen", 1);
            }});

            jo_replies.add(new HashMap<String, Object>() {{
                put("id", 2);
                put("opuid", 2);
                put("content", "回复3");
                put("opname", "name 2");
                put("opavatar", "FoVgDX_OWPZSCBz3pF-rO4oQrX1U");
                put("oprole", 1);
                put("optime", 1564126242275L);
                put("seen", 1);
            }});

            jo_replies.add(new HashMap<String, Object>() {{
                put("id", 3);
                put("opuid", 3);
                put("content", "回复2");
                put("opname", "name 3");
                put("opavatar", "FoVgDX_OWPZSCBz3pF-rO4oQrX1U");
                put("oprole", 1);
                put("optime", 1564126242275L);
                put("seen", 1);
            }});

            jobj.put("replies", new JSONArray(jo_replies));

            rst.put("data", jobj);

        } catch (JSONException e) {
        }

        return rst;
    }


}
