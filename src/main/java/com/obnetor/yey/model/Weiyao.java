/*
 * Models one medication record for a child, parsed from server JSON into its own fields and the
 * fields it inherits from DzWyBase: id, operator, student, time, unread count and replies. The
 * JSON constructor fills each field whose key is present and not reported null. It then builds
 * title and content for display from the parsed values. parseList runs that constructor over an
 * array. The static testData methods build a Code-200 response holding either a list or one
 * detailed record with replies, and testDataPostWeiyao turns the detailed one into an object.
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

public class Weiyao extends DzWyBase {
    /**
     * String fields start as the empty string, so content shows empty text, not "null", when a key
     * is absent.
     */
    public String stu_sfz = "";  //孩子身份证
    public String ypmc = "";     //药品名称
    public List<String> qnids = new ArrayList<String>();    //图片ids
    /**
     * yply and cqch stay -1 when their keys are missing.
     */
    public int yply = -1;     //用药时间
    public int cqch = -1;     //服用次数
    public String yfyl = "";  //药物用量
    public String yyyy = "";  //用药原由
    public String bzxx = "";  //备注信息
    public String lxr = "";   //联系人
    public String lxdh = "";  //联系电话
    /**
     * Converted with Funcs.longDay2Date, unlike optime, which goes through Funcs.longSec2Date; it
     * stays null without the "djsj" key.
     */
    public Date djsj;         //用药时间对象

    public Weiyao() {

    }

    /**
     * Any JSONException, such as a non-numeric id, ends parsing at that key. It also skips the
     * title and content lines at the end, which then keep whatever DzWyBase gives them.
     */
    public Weiyao(JSONObject jsonWeiyao) {
        try {
            //id
            if (jsonWeiyao.has("id") && !Funcs.isNull(jsonWeiyao.get("id"))) {
                this.id = jsonWeiyao.getInt("id");
            }
            //opuid
            if (jsonWeiyao.has("opuid") && !Funcs.isNull(jsonWeiyao.get("opuid"))) {
                this.opUid = jsonWeiyao.getInt("opuid");
            }
            //opavatar
            if (jsonWeiyao.has("opavatar") && !Funcs.isNull(jsonWeiyao.get("opavatar"))) {
                this.opAvatar = jsonWeiyao.getString("opavatar");
            }
            //uid
            if (jsonWeiyao.has("uid") && !Funcs.isNull(jsonWeiyao.get("uid"))) {
                // Student name and class are read only inside this check, so a record without uid
                // leaves them unset even when "stuname" or "clsname" is present.
                this.stu.uid = jsonWeiyao.getInt("uid");

                //stuname
                if (jsonWeiyao.has("stuname") && !Funcs.isNull(jsonWeiyao.get("stuname"))) {
                    this.stu.name = jsonWeiyao.getString("stuname");
                }
                //clsname
                if (jsonWeiyao.has("clsname") && !Funcs.isNull(jsonWeiyao.get("clsname"))) {
                    this.stu.cls = jsonWeiyao.getString("clsname");
                }
            }
            //stu_sfz
            if (jsonWeiyao.has("stu_sfz") && !Funcs.isNull(jsonWeiyao.get("stu_sfz"))) {
                this.stu_sfz = jsonWeiyao.getString("stu_sfz");
            }
            //optime
            if (jsonWeiyao.has("optime") && !Funcs.isNull(jsonWeiyao.get("optime"))) {
                this.opTime = Funcs.longSec2Date(jsonWeiyao.getLong("optime"));
            }
            //djsj
            if (jsonWeiyao.has("djsj") && !Funcs.isNull(jsonWeiyao.get("djsj"))) {
                this.djsj = Funcs.longDay2Date(jsonWeiyao.getLong("djsj"));
            }
            //ypmc
            if (jsonWeiyao.has("ypmc") && !Funcs.isNull(jsonWeiyao.get("ypmc"))) {
                this.ypmc = jsonWeiyao.getString("ypmc");
            }
            //yply
            if (jsonWeiyao.has("yply") && !Funcs.isNull(jsonWeiyao.get("yply"))) {
                this.yply = jsonWeiyao.getInt("yply");
            }
            //cqch
            if (jsonWeiyao.has("cqch") && !Funcs.isNull(jsonWeiyao.get("cqch"))) {
                this.cqch = jsonWeiyao.getInt("cqch");
            }
            //yfyl
            if (jsonWeiyao.has("yfyl") && !Funcs.isNull(jsonWeiyao.get("yfyl"))) {
                this.yfyl = jsonWeiyao.getString("yfyl");
            }
            //yyyy
            if (jsonWeiyao.has("yyyy") && !Funcs.isNull(jsonWeiyao.get("yyyy"))) {
                this.yyyy = jsonWeiyao.getString("yyyy");
            }
            //bzxx
            if (jsonWeiyao.has("bzxx") && !Funcs.isNull(jsonWeiyao.get("bzxx"))) {
                this.bzxx = jsonWeiyao.getString("bzxx");
            }
            //lxr
            if (jsonWeiyao.has("lxr") && !Funcs.isNull(jsonWeiyao.get("lxr"))) {
                this.lxr = jsonWeiyao.getString("lxr");
            }
            //lxdh
            if (jsonWeiyao.has("lxdh") && !Funcs.isNull(jsonWeiyao.get("lxdh"))) {
                this.lxdh = jsonWeiyao.getString("lxdh");
            }
            //qnids
            if (jsonWeiyao.has("qnids") && !Funcs.isNull(jsonWeiyao.get("qnids"))) {
                // Replaces the default empty list with the result of Funcs.parseQnids; without the
                // key, qnids stays empty.
                this.qnids = Funcs.parseQnids(jsonWeiyao.getString("qnids"));
            }

            //unread
            if (jsonWeiyao.has("unread") && !Funcs.isNull(jsonWeiyao.get("unread"))) {
                this.unread = jsonWeiyao.getInt("unread");
            }
            //replies
            if (jsonWeiyao.has("replies") && !Funcs.isNull(jsonWeiyao.get("replies"))) {
                // replies is created on the first element only, so an empty array leaves it as
                // DzWyBase sets it. Each element becomes a Reply through its JSON constructor and
                // is appended.
                JSONArray jsonReplies = jsonWeiyao.getJSONArray("replies");
                int nCount = jsonReplies.length();
                for (int i = 0; i < nCount; i++) {
                    JSONObject model = jsonReplies.getJSONObject(i);
                    if (this.replies == null) {
                        this.replies = new ArrayList<Reply>();
                    }
                    this.replies.add(new Reply(model));
                }
            }

            // The title joins the student's class and name with a space. For content, any cqch
            // other than 0, including the -1 default, prints 餐后.
            this.title = String.format("%s %s", stu.cls, stu.name);
            // Example from testData_wy: ypmc "阿司匹林3", cqch 1 and yfyl "一次1/3袋" give "阿司匹林3 餐后
            // 一次1/3袋". 0 means 餐前, as on the item screen.
            this.content = String.format("%s %s %s", ypmc, cqch == 0 ? "餐前" : "餐后", yfyl);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one Weiyao per array element. Any exception, such as an element that is not an
     * object, is swallowed and the list built so far is returned: a failure at index 2 of 5
     * returns 2 items. An empty array gives an empty list.
     */
    public static List<Weiyao> parseList(JSONArray jsonArrayWeiyao) {
        List<Weiyao> listWeiyao = new ArrayList<Weiyao>();

        try {
            int nCount = jsonArrayWeiyao.length();

            for (int i = 0; i < nCount; i++) {
                Weiyao weiyao = new Weiyao(jsonArrayWeiyao.getJSONObject(i));
                listWeiyao.add(weiyao);
            }

        } catch (Exception e) {

        }
        return listWeiyao;
    }

    /**
     * Returns a list response with Code 200 and a data array of three items that differ only in id
     * and ypmc.
     */
    public static JSONObject testData_wys() {
        JSONObject retJson = new JSONObject();
        try {
            retJson.put("Code", 200);

            List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
            // Each item is an anonymous HashMap subclass filled in its initializer, and JSONArray
            // turns each map into an object. Keys such as opname are not read by the constructor.
            mapList.add(new HashMap<String, Object>() {{
                put("id", 1);
                put("opuid", 1);
                put("opavatar", "FoVgDX_OWPZSCBz3pF-rO4oQrX1U");
                put("opname", "孙xx");
                put("ypmc", "阿司匹林");
                put("cqch", 1);
                put("yply", 1);
                put("stuname", "孙小华");
                put("djsj", 1564126242275L);
                put("optime", 1564126242275L);
                put("unread", 3);
            }});

            mapList.add(new HashMap<String, Object>() {{
                put("id", 2);
                put("opuid", 1);
                put("opavatar", "FoVgDX_OWPZSCBz3pF-rO4oQrX1U");
                put("opname", "孙xx");
                put("ypmc", "阿司匹林2");
                put("cqch", 1);
                put("yply", 1);
                put("djsj", 1564126242275L);
                put("stuname", "孙小华");
                put("optime", 1564126242275L);
                put("unread", 3);
            }});

            mapList.add(new HashMap<String, Object>() {{
                put("id", 3);
                put("opuid", 1);
                put("opname", "孙xx");
                put("opavatar", "FoVgDX_OWPZSCBz3pF-rO4oQrX1U");
                put("ypmc", "阿司匹林3");
                put("cqch", 1);
                put("yply", 1);
                put("djsj", 1564126242275L);
                put("stuname", "孙小华");
                put("optime", 1564126242275L);
                put("unread", 3);
            }});


            retJson.put("data", new JSONArray(mapList));

            return retJson;
        } catch (JSONException e) {

        }
        // Reached only if a put threw, and returns whatever was added before the failure.
        return retJson;
    }

    /**
     * Returns a detail response whose data object carries every field the constructor reads, plus
     * a replies array of three entries.
     */
    public static JSONObject testData_wy() {
        JSONObject retJson = new JSONObject();
        try {
            retJson.put("Code", 200);

            JSONObject data = new JSONObject();

            data.put("id", 1);
            data.put("opuid", 1);
            data.put("opname", "孙xx");
            data.put("stuname", "孙小华");
            data.put("opavatar", "FoVgDX_OWPZSCBz3pF-rO4oQrX1U");
            // A single string of ids joined by semicolons, which the constructor hands to
            // Funcs.parseQnids.
            data.put("qnids", "Fotb07v-IwCs6JgNiMX0jY0yx2qW;Fotb07v-IwCs6JgNiMX0jY0yx2qW;Fotb07v-IwCs6JgNiMX0jY0yx2qW");
            data.put("optime", 1564126242275L);
            // The constructor does not read reply_count; the reply count comes from the replies
            // array instead.
            data.put("reply_count", 3);

            data.put("ypmc", "阿司匹林3");
            data.put("cqch", 1);
            data.put("yply", 1);
            data.put("djsj", 1564126242275L);
            data.put("stu_sfz", "420xxxxx");
            data.put("yfyl", "一次1/3袋");
            data.put("yyyy", "孩子感冒");
            data.put("bzxx", "孩子感冒222");
            data.put("lxr", "周大山");
            data.put("lxdh", "13000000000");

            List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
            // Reply entries are built the same way and parsed by the Reply constructor, one per
            // element.
            mapList.add(new HashMap<String, Object>() {{
                put("id", 1);
                put("opuid", 1);
                put("content", "回复1");
                put("opname", "name 1");
                put("opavatar", "FoVgDX_OWPZSCBz3pF-rO4oQrX1U");
                put("oprole", 1);
                put("optime", 1564126242275L);
                put("seen", 1);
            }});

            mapList.add(new HashMap<String, Object>() {{
                put("id", 2);
                put("opuid", 2);
                put("content", "回复3");
                put("opname", "name 2");
                put("opavatar", "FoVgDX_OWPZSCBz3pF-rO4oQrX1U");
                put("oprole", 1);
                put("optime", 1564126242275L);
                put("seen", 1);
            }});

            mapList.add(new HashMap<String, Object>() {{
                put("id", 3);
                put("opuid", 3);
                put("content", "回复2");
                put("opname", "name 3");
                put("opavatar", "FoVgDX_OWPZSCBz3pF-rO4oQrX1U");
                put("oprole", 1);
                put("optime", 1564126242275L);
                put("seen", 1);
            }});


            data.put("replies", new JSONArray(mapList));
            retJson.put("data", data);

            return retJson;
        } catch (JSONException e) {

        }
        return retJson;
    }

    /**
     * Feeds the data object from testData_wy through the JSON constructor. Returns null only when
     * "data" cannot be read from that response.
     */
    public static Weiyao testDataPostWeiyao() {
        try {
            return new Weiyao(testData_wy().getJSONObject("data"));
        } catch (JSONException e) {
            return null;
        }
    }
}
