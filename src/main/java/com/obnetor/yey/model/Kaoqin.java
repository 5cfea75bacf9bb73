/*
 * Parses attendance records from org.json objects and maps them onto the CATS status enum, and
 * also builds canned JSON responses shaped like server replies. A record is filled by the
 * JSONObject constructor, and parseList applies it to each element of an array. Statuses can be
 * resolved two ways: getCatByValue matches the numeric code stored under "cat", while getCatI and
 * getCatsNames work by declaration position, so their indexes line up. Each testData method
 * returns an object with "Code" 200 and a "data" payload that the parsing methods can read.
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

public class Kaoqin {
    /**
     * Each constant pairs a display label with the numeric code that appears under the JSON key
     * "cat". Declaration order matters too, because getCatI indexes by position and getCatsNames
     * lists labels in this same order.
     */
    public enum CATS{
        None("未签到", 0),
        Daka("打卡", 200),
        Queqin("缺勤", 404),
        Qingjia("请假", 303);

        public String txt;
        /**
         * These codes must stay distinct, because getCatByValue returns the first constant whose
         * val matches.
         */
        public int val;
        CATS(String t, int v){txt = t; val = v;}
    }//kq状态

    /**
     * Stays -1 when the JSON has no usable "id", so -1 marks a record that was never assigned an
     * id.
     */
    public int id = -1;//id
    /**
     * Always non-null, so callers can read user fields without a null check, even when the JSON
     * carried no "uid".
     */
    public User user = new User();
    /**
     * Stays -1 when "opuid" is absent or rejected by Funcs.isNull.
     */
    public int opUid = -1;
    public String opName;
    public Date opTime;
    /**
     * Defaults to None, which is what a record keeps when "cat" is missing. An unknown code gets a
     * different value, set in the constructor.
     */
    public CATS cat = CATS.None;
    public boolean Ace;
    /**
     * Only set when the JSON has a usable "qj" object, so readers must handle null.
     */
    public Qingjia qj = null;


    public Kaoqin (){}
    /**
     * Every key is optional and is read only when present and not rejected by Funcs.isNull. Absent
     * keys keep the field defaults above.
     */
    public Kaoqin(JSONObject data){
        // A JSONException, such as a non-numeric "id", stops parsing at that key. Fields read
        // before it stay set and later ones keep their defaults, and the exception is only
        // printed.
        try{
            if (data.has("id") && !Funcs.isNull(data.get("id"))) id = data.getInt("id");
            // "name" and "cls" are nested under the "uid" check. A record with a name but no uid
            // leaves user.name unset.
            if (data.has("uid") && !Funcs.isNull(data.get("uid"))) {
                user.uid = data.getInt("uid");
                if (data.has("name") && !Funcs.isNull(data.get("name"))) user.name = data.getString("name");
                if (data.has("cls") && !Funcs.isNull(data.get("cls"))) user.cls = data.getString("cls");
            }
            if (data.has("opuid") && !Funcs.isNull(data.get("opuid"))) opUid = data.getInt("opuid");
            if (data.has("opname") && !Funcs.isNull(data.get("opname"))) opName = data.getString("opname");
            // The raw long is passed to Funcs.longSec2Date unchanged, and any unit conversion
            // happens inside that helper.
            if (data.has("optime") && !Funcs.isNull(data.get("optime"))) opTime = Funcs.longSec2Date(data.getLong("optime"));
            // Going through getCatByValue means a present but unrecognised code becomes Queqin,
            // not None. For example, "cat": 500 gives Queqin, "cat": 303 gives Qingjia, and a
            // missing "cat" leaves None.
            if (data.has("cat") && !Funcs.isNull(data.get("cat"))) cat = getCatByValue(data.getInt("cat"));
            // The nested object is handed whole to the Qingjia constructor, which decides how its
            // fields are read.
            if (data.has("qj") && !Funcs.isNull(data.get("qj"))) qj = new Qingjia(data.getJSONObject("qj"));
        }catch(JSONException ex){ ex.printStackTrace(); }
    }

    //解析JSON数组，转换成kaoqin的列表
    public static List<Kaoqin> parseList(JSONArray datas){
        // The result list is created before the try, so the method returns a list even if parsing
        // fails.
        List<Kaoqin> rst = new ArrayList<>();
        // Any exception ends the loop and returns the records built so far. A null array throws at
        // datas.length() and yields an empty list. Duplicate elements are kept as separate
        // records.
        try {
            int iCount = datas.length();
            for (int i=0;i<iCount;i++) {
                JSONObject data = datas.getJSONObject(i);
                rst.add(new Kaoqin(data));
            }
        }catch (Exception ex){}
        return  rst;
    }
    //根据序号获取状态
    public static CATS getCatI(int val){
        // Negative indexes are clamped to 0, which is None. So getCatI(-3) gives None, getCatI(2)
        // gives Queqin, and getCatI(7) also gives None because it is past the last index, 3.
        if(val<0) val = 0;
        return (val>= CATS.values().length)? CATS.None : CATS.values()[val];
    }
    /**
     * Looks up a status by its JSON code, not by position, using a linear scan of the four
     * constants. getCatByValue(200) gives Daka and getCatByValue(0) gives None.
     */
    public static CATS getCatByValue(int val){
        int iCount = CATS.values().length;
        for (int i=0;i<iCount;i++){
            if(CATS.values()[i].val == val) return CATS.values()[i];
        }
        // The fallback for unmatched codes is Queqin, so bad input is reported as that status
        // rather than as None.
        return CATS.Queqin;
    }
    /**
     * Returns a raw ArrayList of labels in declaration order, so position i holds the label of
     * getCatI(i). This suits index-based pickers whose selection is turned back into a status with
     * getCatI.
     */
    public static ArrayList getCatsNames(){
        ArrayList rst = new ArrayList();
        int iCount = CATS.values().length;
        for (int i=0;i<iCount;i++){
            rst.add(CATS.values()[i].txt);
        }
        return  rst;
    }

    /**
     * Each testData method wraps its payload as {"Code": 200, "data": ...}. The double-brace
     * HashMaps are anonymous subclasses whose instance initialisers fill the entries, and new
     * JSONArray(list) turns each map into a JSON object.
     */
    public static JSONObject testData_kq_student_m(){
        JSONObject rst = new JSONObject();
        try {
            rst.put("Code", 200);
            // All four rows are identical, so a list built from this data repeats the same uid 1
            // four times.
            List data = new ArrayList();
            data.add(new HashMap<String, Object>(){{
                put("uid", 1);
                put("name", "jack");
                put("cqts", 20);
                put("qqts", 1);
                put("ycql", 90);
            }});
            data.add(new HashMap<String, Object>(){{
                put("uid", 1);
                put("name", "jack");
                put("cqts", 20);
                put("qqts", 1);
                put("ycql", 90);
            }});
            data.add(new HashMap<String, Object>(){{
                put("uid", 1);
                put("name", "jack");
                put("cqts", 20);
                put("qqts", 1);
                put("ycql", 90);
            }});
            data.add(new HashMap<String, Object>(){{
                put("uid", 1);
                put("name", "jack");
                put("cqts", 20);
                put("qqts", 1);
                put("ycql", 90);
            }});

            rst.put("data", new JSONArray(data));
        }catch (JSONException ex){}
        return rst;
    }
    /**
     * Rows here have no "uid" or "cat". The constructor would leave those at their defaults, and
     * keys it does not read, such as "bjrs", are ignored.
     */
    public static JSONObject testData_kq_cls_m(){
        JSONObject rst = new JSONObject();
        try {
            rst.put("Code", 200);
            List data = new ArrayList();
            data.add(new HashMap<String, Object>(){{
                put("optime", 1564126242275L);
                put("bjrs", 20);
                put("ycql", 1);
                put("yqqrc", 90);
            }});
            data.add(new HashMap<String, Object>(){{
                put("optime", 1564126242275L);
                put("bjrs", 20);
                put("ycql", 1);
                put("yqqrc", 90);
            }});
            data.add(new HashMap<String, Object>(){{
                put("optime", 1564126242275L);
                put("bjrs", 20);
                put("ycql", 1);
                put("yqqrc", 90);
            }});
            data.add(new HashMap<String, Object>(){{
                put("optime", 1564126242275L);
                put("bjrs", 20);
                put("ycql", 1);
                put("yqqrc", 90);
            }});

            rst.put("data", new JSONArray(data));
        }catch (JSONException ex){}
        return rst;
    }
    /**
     * Returns the same {"Code","data"} shape, with four identical rows keyed by "qyrs", "cql" and
     * "qqrs", none of which the Kaoqin constructor reads.
     */
    public static JSONObject testData_kq_everymonth(){
        JSONObject rst = new JSONObject();
        try {
            rst.put("Code", 200);
            List data = new ArrayList();
            data.add(new HashMap<String, Object>(){{
                put("uid", 1);
                put("name", "小一班");
                put("qyrs", 20);
                put("cql", 1);
                put("qqrs", 90);
            }});
            data.add(new HashMap<String, Object>(){{
                put("uid", 1);
                put("name", "小一班");
                put("qyrs", 20);
                put("cql", 1);
                put("qqrs", 90);
            }});
            data.add(new HashMap<String, Object>(){{
                put("uid", 1);
                put("name", "小一班");
                put("qyrs", 20);
                put("cql", 1);
                put("qqrs", 90);
            }});
            data.add(new HashMap<String, Object>(){{
                put("uid", 1);
                put("name", "小一班");
                put("qyrs", 20);
                put("cql", 1);
                put("qqrs", 90);
            }});

            rst.put("data", new JSONArray(data));
        }catch (JSONException ex){}
        return rst;
    }
    /**
     * These rows carry "optime" but no "uid" or "cat". A Kaoqin parsed from one keeps a default
     * user and status None.
     */
    public static JSONObject testData_kq_xy_m(){
        JSONObject rst = new JSONObject();
        try {
            rst.put("Code", 200);
            List data = new ArrayList();
            data.add(new HashMap<String, Object>(){{
                put("optime", 1564126242275L);
                put("qyrs", 20);
                put("cql", 1);
                put("qqrs", 90);
            }});
            data.add(new HashMap<String, Object>(){{
                put("optime", 1564126242275L);
                put("qyrs", 20);
                put("cql", 1);
                put("qqrs", 90);
            }});
            data.add(new HashMap<String, Object>(){{
                put("optime", 1564126242275L);
                put("qyrs", 20);
                put("cql", 1);
                put("qqrs", 90);
            }});
            data.add(new HashMap<String, Object>(){{
                put("optime", 1564126242275L);
                put("qyrs", 20);
                put("cql", 1);
                put("qqrs", 90);
            }});

            rst.put("data", new JSONArray(data));
        }catch (JSONException ex){}
        return rst;
    }
    /**
     * Unlike the list builders, "data" here is an object with two arrays: "bjkqs" holds attendance
     * rows readable by parseList, and "qjs" holds leave rows in the shape the Qingjia constructor
     * is given.
     */
    public static JSONObject testData_kqs_cls(){
        JSONObject rst = new JSONObject();
        try {
            rst.put("Code", 200);
            Map data = new HashMap();
            List kq = new ArrayList();
            kq.add(new HashMap<String, Object>(){{
                put("id", 1);
                put("uid", 2);
                put("name", "刘晓明");
                put("opuid", 1);
                put("opname", "刘xx");
                put("optime", 1564126242275L);
                // Code 0 resolves through getCatByValue to None, so this row parses as not yet
                // recorded.
                put("cat", 0);
            }});
            kq.add(new HashMap<String, Object>(){{
                put("id", 2);
                put("uid", 6);
                put("name", "刘333");
                put("opuid", 1);
                put("opname", "刘xx");
                put("optime", 1564126242275L);
                put("cat", 0);
            }});
            kq.add(new HashMap<String, Object>(){{
                put("id", 3);
                put("uid", 7);
                put("name", "晓22明");
                put("opuid", 1);
                put("opname", "刘xx");
                put("optime", 1564126242275L);
                // Code 200 resolves to Daka.
                put("cat", 200);
            }});
            kq.add(new HashMap<String, Object>(){{
                put("id", 5);
                put("uid", 5);
                put("name", "888晓明22");
                put("opuid", 1);
                put("opname", "刘xx");
                put("optime", 1564126242275L);
                // Code 303 resolves to Qingjia, matching the leave entry in "qjs" for uid 5 only
                // by status, since that list holds uids 2 and 6.
                put("cat", 303);
            }});
            kq.add(new HashMap<String, Object>(){{
                put("id", 9);
                put("uid", 9);
                put("name", "刘333");
                put("opuid", 1);
                put("opname", "刘xx");
                put("optime", 1564126242275L);
                put("cat", 0);
            }});
            kq.add(new HashMap<String, Object>(){{
                // Several rows reuse id 2 with different uids. Parsing keeps every row, so nothing
                // downstream can assume ids are unique in this sample.
                put("id", 2);
                put("uid", 11);
                put("name", "刘333");
                put("opuid", 1);
                put("opname", "刘xx");
                put("optime", 1564126242275L);
                put("cat", 0);
            }});
            kq.add(new HashMap<String, Object>(){{
                put("id", 2);
                put("uid", 12);
                put("name", "刘333");
                put("opuid", 1);
                put("opname", "刘xx");
                put("optime", 1564126242275L);
                put("cat", 0);
            }});
            kq.add(new HashMap<String, Object>(){{
                put("id", 2);
                put("uid", 18);
                put("name", "刘333");
                put("opuid", 1);
                put("opname", "刘xx");
                put("optime", 1564126242275L);
                put("cat", 0);
            }});
            data.put("bjkqs", new JSONArray(kq));

            List qjs = new ArrayList();
            qjs.add(new HashMap<String, Object>(){{
                put("id", 1);
                put("uid", 2);
                put("name", "王红小");
                put("cls", "小9班");
                put("cat", 4);//qj_cat
                put("t1", 1566100997276L);
                put("t2", 1566108997276L);
                put("bz", "手足口病");
                put("info", "病了呢， 需要请假哦哦哦哦 哦");
                // The state is taken from the Qingjia enum constant's value, so this sample
                // follows whatever that value is.
                put("state", Qingjia.STATES.YiPiZhun.value);
                put("opuid", 3);
                put("opname", "刘爸爸");
                put("optime", 1564736142587L);
            }});
            qjs.add(new HashMap<String, Object>(){{
                put("id", 2);
                put("uid", 6);
                put("name", "张小小");
                put("cls", "小二班");
                put("cat", 2);//qj_cat
                put("t1", 1566100997276L);
                put("t2", 1566108997276L);
                put("bz", "手足口病");
                put("info", "病了呢， 需要请假哦哦哦哦 哦");
                put("state", Qingjia.STATES.YiPiZhun.value);
                put("opuid", 3);
                put("opname", "刘爸爸");
                put("optime", 1564736142587L);
            }});
            data.put("qjs", new JSONArray(qjs));

            rst.put("data", new JSONObject(data));
        }catch (JSONException ex){}
        return rst;
    }
    /**
     * Rows carry "cqts" and "qqts" counts but no "cat". Parsed with this class, every row would
     * have status None, while the counts are left to other readers.
     */
    public static JSONObject testData_kqs_ms(){
        JSONObject rst = new JSONObject();
        try {
            rst.put("Code", 200);
            List data = new ArrayList();
            data.add(new HashMap<String, Object>(){{
                put("id", 1);
                put("uid", 1);
                put("name", "刘晓明");
                put("opuid", 1);
                put("opname", "刘xx");
                put("optime", 1564126242275L);
                put("cqts", 20);
                put("qqts", 3);
            }});
            data.add(new HashMap<String, Object>(){{
                put("id", 2);
                put("uid", 1);
                put("name", "刘明");
                put("opuid", 1);
                put("opname", "刘xx");
                put("optime", 1564126242275L);
                put("cqts", 19);
                put("qqts", 10);
            }});
            data.add(new HashMap<String, Object>(){{
                put("id", 3);
                put("uid", 4);
                put("name", "晓明");
                put("opuid", 1);
                put("opname", "刘xx");
                put("optime", 1564126242275L);
                put("cqts", 30);
                put("qqts", 0);
            }});
            data.add(new HashMap<String, Object>(){{
                put("id", 5);
                put("uid", 4);
                put("name", "晓明22");
                put("opuid", 1);
                put("opname", "刘xx");
                put("optime", 1564126242275L);
                put("cqts", 22);
                put("qqts", 3);
            }});

            rst.put("data", new JSONArray(data));
        }catch (JSONException ex){}
        return rst;
    }
    /**
     * Every row appears twice in a row, and the codes 200, 404 and 303 map to Daka, Queqin and
     * Qingjia. parseList on this array gives eight records, two per entry.
     */
    public static JSONObject testData_kqs_ds(){
        JSONObject rst = new JSONObject();
        try {
            rst.put("Code", 200);
            List data = new ArrayList();
            data.add(new HashMap<String, Object>(){{
                put("id", 1);
                put("uid", 1);
                put("name", "刘晓明");
                put("opuid", 1);
                put("opname", "刘xx");
                put("optime", 1564126242275L);
                put("cat", 200);
            }});
            data.add(new HashMap<String, Object>(){{
                put("id", 1);
                put("uid", 1);
                put("name", "刘晓明");
                put("opuid", 1);
                put("opname", "刘xx");
                put("optime", 1564126242275L);
                put("cat", 200);
            }});
            data.add(new HashMap<String, Object>(){{
                put("id", 2);
                put("uid", 1);
                put("name", "刘明");
                put("opuid", 1);
                put("opname", "刘xx");
                put("optime", 1564126242275L);
                put("cat", 404);
            }});
            data.add(new HashMap<String, Object>(){{
                put("id", 2);
                put("uid", 1);
                put("name", "刘明");
                put("opuid", 1);
                put("opname", "刘xx");
                put("optime", 1564126242275L);
                put("cat", 404);
            }});
            data.add(new HashMap<String, Object>(){{
                put("id", 3);
                put("uid", 4);
                put("name", "晓明");
                put("opuid", 1);
                put("opname", "刘xx");
                put("optime", 1564126242275L);
                put("cat", 200);
            }});
            data.add(new HashMap<String, Object>(){{
                put("id", 3);
                put("uid", 4);
                put("name", "晓明");
                put("opuid", 1);
                put("opname", "刘xx");
                put("optime", 1564126242275L);
                put("cat", 200);
            }});
            data.add(new HashMap<String, Object>(){{
                put("id", 5);
                put("uid", 4);
                put("name", "晓明22");
                put("opuid", 1);
                put("opname", "刘xx");
                put("optime", 1564126242275L);
                put("cat", 303);
            }});
            data.add(new HashMap<String, Object>(){{
                put("id", 5);
                put("uid", 4);
                put("name", "晓明22");
                put("opuid", 1);
                put("opname", "刘xx");
                put("optime", 1564126242275L);
                put("cat", 303);
            }});

            rst.put("data", new JSONArray(data));
        }catch (JSONException ex){}
        return rst;
    }
    /**
     * The "data" here is a single object, not an array, so it is meant for the JSONObject
     * constructor directly. Its code 404 resolves to Queqin.
     */
    public static JSONObject testData_kq(){
        JSONObject rst = new JSONObject();
        try {
            rst.put("Code", 200);
            JSONObject data = new JSONObject();
            data.put("id", 1);
            data.put("uid", 1);
            data.put("name", "刘晓明");
            data.put("opuid", 1);
            data.put("opname", "刘xx");
            data.put("optime", 1564126242275L);
            data.put("cat", 404);
            rst.put("data", data);
        }catch (JSONException ex){}
        return rst;
    }
}
