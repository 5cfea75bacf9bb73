/*
 * Holds one item parsed from org.json data: an id, a category from each of two enums, the
 * operator's uid, role and name, a title, content and a time. Callers pass a JSONArray to
 * parseList, which runs the JSONObject constructor on each element. The static lookups turn a
 * stored int code or a list position back into an enum constant, and the name lists give labels in
 * the same order as the constants. The testData_ methods build canned responses with a Code field
 * and a data field, an array in the plural forms and a single object in the singular ones.
 */
package com.obnetor.yey.model;

import com.obnetor.yey.Funcs;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TzZyT2PBase {
    //通知作业类型
    public  enum CATS{
        /**
         * Each constant pairs a display label with an int code, and the code equals the ordinal
         * (0, 1, 2), so getCatI and getCatByValue return the same constant for any value from 0 to
         * 2.
         */
        None(  "类型", 0),
        Tz(  "通知", 1),
        Zy("作业", 2);
        public int val;
        public String txt;
        CATS(String txt, int val)
        {
            this.txt=txt;
            this.val=val;
        }

    }
    //作业类型
    public enum CAT_ZYS{
        /**
         * Codes run 0 to 6 and match the ordinals, so getZyCatI and getZyCatByValue agree across
         * that range.
         */
        None("作业类型", 0), YW("语文", 1), SY("双语",2), SX("数学",3), SG("诗歌",4), PY("拼音",5),HZ("汉字",6);
        public int val;
        public String txt;
        CAT_ZYS(String txt, int val)
        {
            this.txt=txt;
            this.val=val;
        }
    }
    /**
     * These defaults mark fields absent from the JSON: -1 for the ids and the role, an empty
     * operator name, and null for title, content and opTime.
     */
    public int id = -1 ;
    public CATS cat = CATS.None;
    public CAT_ZYS zycat = CAT_ZYS.None;
    public int opUid = -1;
    public int opRole  = -1;
    public String opName = "" ;
    public String title ;
    public String content ;
    public Date opTime ;
    /**
     * Copies only the keys that are present, so a missing key keeps its default; cat and zycat are
     * never read here and stay None. Keys are read in a fixed order and a JSONException is printed
     * and swallowed, so a failure on one key leaves the earlier fields set and the later ones at
     * their defaults. optime is read last, as a long passed to Funcs.longSec2Date.
     */
    public TzZyT2PBase(JSONObject jo){
        try {
            if (jo.has("id")) {
                this.id = jo.getInt("id");
            }
            if (jo.has("opuid")) {
                this.opUid = jo.getInt("opuid");
            }
            if(jo.has("oprole")){
                this.opRole = jo.getInt("oprole");
            }
            if (jo.has("title")) {
                this.title = jo.getString("title");
            }
            if (jo.has("content")) {
                this.content = jo.getString("content");
            }
            if (jo.has("opname")) {
                this.opName = jo.getString("opname");
            }
            if (jo.has("optime")) {
                this.opTime = Funcs.longSec2Date(jo.getLong("optime"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    /**
     * Leaves every field at its default, for building an item in code.
     */
    public TzZyT2PBase( ){}
    /**
     * Builds one item per element, in array order. Any exception ends the loop silently and
     * returns the items parsed so far, including the NullPointerException from a null array or a
     * JSONException from a non-object element. An empty result can therefore mean either no data
     * or a failure on the first element.
     */
    public static List<TzZyT2PBase> parseList(JSONArray jarr)
    {
        List<TzZyT2PBase> resultList = new ArrayList<>();
        try {
            int size = jarr.length();
            for (int i = 0; i < size; i++) {
                TzZyT2PBase tzt = new TzZyT2PBase(jarr.getJSONObject(i));
                resultList.add(tzt);
            }
        }catch ( Exception e){

        }
        return  resultList;
    }

    public static CATS getCatI(int catI)
    {
        // negative index falls back to None
        if( catI < 0 ){
            catI = 0 ;
        }
        // catI must be below CATS.values().length, which is 3. For example, 1 gives Tz, and -5
        // becomes 0 and gives None.
        return CATS.values()[catI];
    }
    /**
     * Matches on the val code, not the position, so an unknown code such as 7 returns None instead
     * of throwing.
     */
    public static CATS getCatByValue(int catVal)
    {
        CATS result = CATS.None ;
        int size = CATS.values().length ;
        for (int i=0; i<size; i++){
            if( CATS.values()[i].val == catVal) {
                result = CATS.values()[i];
                break;
            }
        }
        return result ;
    }
    /**
     * Labels come in declaration order, so position i in this list is the ordinal that getCatI(i)
     * maps back to a constant. A picker's selected index can therefore be converted directly.
     */
    public static ArrayList getCatsNames(){
        ArrayList<CharSequence>  catsNames = new ArrayList<CharSequence>() ;
        int size = CATS.values().length ;
        for (int i=0; i<size; i++){
            catsNames.add( CATS.values()[i].txt);
        }
        return catsNames;
    }
    //作业
    public static CAT_ZYS getZyCatI(int catI)
    {
        // No clamp is applied here, so catI must lie between 0 and 6, the range of CAT_ZYS
        // ordinals.
        return CAT_ZYS.values()[catI];
    }
    /**
     * Uses the same scan as getCatByValue over the CAT_ZYS codes; for example, 3 gives SX and 9
     * gives None.
     */
    public static CAT_ZYS getZyCatByValue(int catVal)
    {
        CAT_ZYS result = CAT_ZYS.None ;
        int size = CAT_ZYS.values().length ;
        for (int i=0; i<size; i++){
            if( CAT_ZYS.values()[i].val == catVal) {
                result = CAT_ZYS.values()[i];
                break;
            }
        }
        return result ;
    }
    /**
     * Index i holds the label of ordinal i, matching the positions that getZyCatI accepts.
     */
    public static ArrayList getZyCatsNames(){
        ArrayList<CharSequence>  zycatsNames = new ArrayList<CharSequence>() ;
        int size = CAT_ZYS.values().length ;
        for (int i=0; i<size; i++){
            zycatsNames.add( CAT_ZYS.values()[i].txt);
        }
        return zycatsNames;
    }



    /**
     * Builds a response with Code 200 and a data array of four items. Each item has id, content,
     * title, opname and a long optime, which is the shape that parseList and the constructor read.
     * A JSONException is swallowed and the partly filled object is returned.
     */
    public static JSONObject testData_tzs(){
        JSONObject tzs = new JSONObject() ;
        try {
            tzs.put("Code",200);
            JSONArray data = new JSONArray();
            ArrayList list = new ArrayList<HashMap<String, Object>>();
            // Each element is an anonymous HashMap subclass filled in its instance initializer.
            // nnid++ stores the value before it increments, so the ids come out as 1 to 4.
            list.add(new HashMap<String, Object>(){
                {
                    int nnid = 1 ;
                    put("id", nnid++);
                    put("content", "通知111: 发的算法来得及撒冷风机海滨市花园路星光广场了我我我偶尔才能打死了佳乐家我鞠躬；林晓月打飞机扫肥沃评分为；啊当时；飞机的撒佛ioi截洪沟攻击啊啊 噢诶饥饿of教案 ");
                    put("title","通知111一周一次的手工，主题\"大风车\"");
                    put("opname", "张老师");
                    put("optime", 1564736142587L);
                }
            });
            list.add(new HashMap<String, Object>(){
                {
                    int nnid = 2 ;
                    put("id", nnid++);
                    put("content", "通知222 : 发的算法来得及撒冷风机海滨市花园路星光广场了我我我偶尔才能打死了佳乐家我鞠躬；林晓月打飞机扫肥沃评分为；啊当时；飞机的撒佛ioi截洪沟攻击啊啊 噢诶饥饿of教案 ");
                    put("title","通知222 一周一次的手工，主题\"大风车\"");
                    put("opname", "张老师");
                    put("optime", 1564736142587L);
                }
            });
            list.add(new HashMap<String, Object>(){
                {
                    int nnid = 3 ;
                    put("id", nnid++);
                    put("content", "通知333: 发的算法来得及撒冷风机海滨市花园路星光广场了我我我偶尔才能打死了佳乐家我鞠躬；林晓月打飞机扫肥沃评分为；啊当时；飞机的撒佛ioi截洪沟攻击啊啊 噢诶饥饿of教案 ");
                    put("title","通知333 一周一次的手工，主题\"大风车\"");
                    put("opname", "张老师");
                    put("optime", 1564736142587L);
                }
            });
            list.add(new HashMap<String, Object>(){
                {
                    int nnid = 4 ;
                    put("id", nnid++);
                    put("content", "通知444: 发的算法来得及撒冷风机海滨市花园路星光广场了我我我偶尔才能打死了佳乐家我鞠躬；林晓月打飞机扫肥沃评分为；啊当时；飞机的撒佛ioi截洪沟攻击啊啊 噢诶饥饿of教案 ");
                    put("title","通知444 一周一次的手工，主题\"大风车\"");
                    put("opname", "张老师");
                    put("optime", 1564736142587L);
                }
            });
            // new JSONArray(list) wraps each Map as a JSONObject, turning the list into the array
            // of item objects.
            tzs.put("data", new JSONArray(list));

        } catch (JSONException e) {
        }
        return  tzs ;
    }
    /**
     * Has the same structure as testData_tzs. The shared title, operator name and time sit in
     * final locals so that the anonymous initializers can capture them.
     */
    public static JSONObject testData_zys(){
        JSONObject zys = new JSONObject() ;
        try {
            zys.put("Code",200);
            final String _zyBaseContent = "作业" ;
            final String _title = "一周一次的手工，主题\"大风车\"";
            final String _opname = "张老师";
            final long _optime = 1564736142587L ;
            JSONArray data = new JSONArray();
            ArrayList list = new ArrayList<HashMap<String, Object>>();
            list.add(new HashMap<String, Object>(){
                {
                    int nnid = 1 ;
                    put("id", nnid++);
                    put("content", _zyBaseContent+"111: 发的算法来得及撒冷风机海滨市花园路星光广场了我我我偶尔才能打死了佳乐家我鞠躬；林晓月打飞机扫肥沃评分为；啊当时；飞机的撒佛ioi截洪沟攻击啊啊 噢诶饥饿of教案 ");
                    put("title",_zyBaseContent+"111， " + _title);
                    put("opname", _opname);
                    put("optime", _optime);
                }
            });
            list.add(new HashMap<String, Object>(){
                {
                    int nnid = 2 ;
                    put("id", nnid++);
                    put("content", _zyBaseContent+"222 : 发的算法来得及撒冷风机海滨市花园路星光广场了我我我偶尔才能打死了佳乐家我鞠躬；林晓月打飞机扫肥沃评分为；啊当时；飞机的撒佛ioi截洪沟攻击啊啊 噢诶饥饿of教案 ");
                    put("title",_zyBaseContent+"222， " + _title);
                    put("opname", _opname);
                    put("optime", _optime);
                }
            });
            list.add(new HashMap<String, Object>(){
                {
                    int nnid = 3 ;
                    put("id", nnid++);
                    put("content", _zyBaseContent+"333: 发的算法来得及撒冷风机海滨市花园路星光广场了我我我偶尔才能打死了佳乐家我鞠躬；林晓月打飞机扫肥沃评分为；啊当时；飞机的撒佛ioi截洪沟攻击啊啊 噢诶饥饿of教案 ");
                    put("title",_zyBaseContent+"333："+_title);
                    put("opname", _opname);
                    put("optime", _optime);
                }
            });
            list.add(new HashMap<String, Object>(){
                {
                    int nnid = 4 ;
                    put("id", nnid++);
                    put("content", "通知444: 发的算法来得及撒冷风机海滨市花园路星光广场了我我我偶尔才能打死了佳乐家我鞠躬；林晓月打飞机扫肥沃评分为；啊当时；飞机的撒佛ioi截洪沟攻击啊啊 噢诶饥饿of教案 ");
                    put("title",_zyBaseContent+"444, "+_title);
                    put("opname", _opname);
                    put("optime", _optime);
                }
            });
            zys.put("data", new JSONArray(list));
        } catch (JSONException e) {
        }
        return  zys ;
    }

    /**
     * Unlike the list builders, data here is a single object, so a caller takes it with
     * getJSONObject rather than parseList. It also carries cat and opuid, and optime is held as a
     * date string.
     */
    public static JSONObject testData_tz(){
        JSONObject tz = new JSONObject() ;
        try {
            tz.put("Code",200);
            final String nn = "通知";
            final String _title = "一周一次的手工，主题\"大风车\"";
            final String _content =  "我们每周都会带孩子做一次手工。"+
                    " 大风车》以3至14岁儿童为收视对象，属益智娱乐杂志类栏目。"+
                    "节目以“尊重儿童、支持儿童、引导儿童、快乐儿童”为使命，"+
                    "以”儿童写儿童、儿童拍儿童、儿童评儿童”的为制作理念。"+
                    "与中国亿万儿童相伴成长，把欢乐播种在每一个孩子的心田。";
            final String _opname = "张老师";
          final String _optime = "2019-01-14 17:09:11";
            JSONObject result = new JSONObject() ;
            result.put("id", 1);
            result.put("cat",1);
            result.put("title",nn + nn + "  " + _title+" ...");
            result.put("content",nn + " ： " + _content);
            result.put("opuid",102);
            result.put("opname", _opname);
            result.put("optime",_optime);
            tz.put("data", result);
        } catch (Exception e) {
        }
        return  tz ;
    }


    /**
     * Builds the same shape as testData_tz plus a qnid string. The constructor has no field for
     * qnid, so that value stays only in the raw JSON.
     */
    public static JSONObject testData_zy(){
        JSONObject tz = new JSONObject() ;
        try {
            tz.put("Code",200);
            final String nn = "作业";
            final String _title = "一周一次的手工，主题\"大风车\"";
            final String _content =  "我们每周都会带孩子做一次手工。"+
                    " 大风车》以3至14岁儿童为收视对象，属益智娱乐杂志类栏目。"+
                    "节目以“尊重儿童、支持儿童、引导儿童、快乐儿童”为使命，"+
                    "以”儿童写儿童、儿童拍儿童、儿童评儿童”的为制作理念。"+
                    "与中国亿万儿童相伴成长，把欢乐播种在每一个孩子的心田。";
            final String _opname = "张老师";
            final String _optime = "2019-01-14 17:09:11";
            final String _qn_url = "FnlUI0mf17nHs4Niahs4F5OHERrx";
            JSONObject result = new JSONObject() ;
            result.put("id", 1);
            result.put("cat",1);
            result.put("qnid", _qn_url);
            result.put("title",nn + "： "+ _title+" ...");
            result.put("content",nn +"；  "+ _content);
            result.put("opuid",102);
            result.put("opname", _opname);
            result.put("optime",_optime);
            tz.put("data",  result);
        } catch (Exception e) {
        }
        return  tz ;
    }
}
