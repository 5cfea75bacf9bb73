/*
 * Builds a record of id, category, title, content, a list of ids, operator id and operation time
 * from a JSONObject, reading each key only when it is present and passes Funcs.isNull, so absent
 * keys keep the field defaults. parseList turns a JSONArray into records by running the
 * constructor on each element. The testData methods build canned responses shaped as
 * {"Code":200,"data":...}: two carry a list of three items, and testData_zx carries one object.
 * testDataPostZixun feeds that single object back through the constructor.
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
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Zixun implements Serializable {

    public static int CAT_YNDT=1;
    public static int CAT_JYZX=2;
    
    /**
     * -1 stays here when the JSON lacks a usable "id"; the same default applies to cat and opUid.
     */
    public int id=-1;
    public int cat=-1;
    /**
     * Starts as an empty ArrayList, so a record without "qnids" still yields a list that can be
     * iterated.
     */
    public List<String> qnids=new ArrayList<>();

    public String title="";
    public String content="";

    public int opUid=-1;
    /**
     * Stays null when "optime" is absent, so readers must check for null before using it.
     */
    public Date opTime;


    public Zixun() {
    }

    public Zixun(JSONObject obj) {
        // A JSONException thrown part way, for example when "id" holds a non-numeric string, skips
        // every later key, so those fields keep their defaults while the earlier ones stay set.
        try {

            if (obj.has("id") && !Funcs.isNull(obj.get("id"))) {
                this.id = obj.getInt("id");
            }

            if (obj.has("cat") && !Funcs.isNull(obj.get("cat"))) {
                this.cat = obj.getInt("cat");
            }

            if (obj.has("opuid") && !Funcs.isNull(obj.get("opuid"))) {
                this.opUid = obj.getInt("opuid");
            }



            if (obj.has("title") && !Funcs.isNull(obj.get("title"))) {
                this.title = obj.getString("title");
            }

            if (obj.has("qnids") && !Funcs.isNull(obj.get("qnids"))) {
                // Arrays.asList returns a fixed-size list backed by the split array, so add or
                // remove on qnids then throws UnsupportedOperationException, unlike the default
                // ArrayList. The separator comes from Const.Qnids_Sep and is applied as a regular
                // expression by String.split.
                this.qnids = Arrays.asList(obj.getString("qnids").split(Const.Qnids_Sep));
            }

            if (obj.has("title") && !Funcs.isNull(obj.get("title"))) {
                this.title = obj.getString("title");
            }


            if (obj.has("content") && !Funcs.isNull(obj.get("content"))) {
                this.content = obj.getString("content");
            }

            if (obj.has("optime") && !Funcs.isNull(obj.get("optime"))) {
                this.opTime = Funcs.longSec2Date(obj.getLong("optime"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns an empty list when array is null, because the NullPointerException is swallowed by
     * the catch.
     */
    public static List<Zixun> parseList(JSONArray array){
        List<Zixun> retList=new ArrayList<Zixun>();
        try{
            int cnt=array.length();
            Zixun zx=null;
            for(int i=0;i<cnt;i++){
                // getJSONObject throws when element i is not an object; the catch then ends the
                // loop, and the list returns only the entries built before that index.
                zx=new Zixun(array.getJSONObject(i));
                retList.add(zx);
            }
        }catch (Exception e){}
        return retList;
    }

    public static JSONObject testData_yndts(){
        JSONObject ret=new JSONObject();
        try{
            ret.put("Code",200);

            JSONArray data=new JSONArray();

            List<Map<String,Object>> items=new ArrayList<Map<String,Object>>();
            Map<String,Object> item=null;

            // The double-brace form creates an anonymous HashMap subclass whose instance
            // initializer fills the entries. All three items share the same qnids and optime and
            // differ in their id, content and title.
            item=new HashMap<String,Object>(){
                {
                    put("id",1);
                    put("qnids","FnlUI0mf17nHs4Niahs4F5OHERrx");
                    put("content","园内动态: 发的算法来得及撒冷风机示例市样板路花园小区了我我我偶尔才能打死了佳乐家我鞠躬；张某某打飞机扫肥沃评分为；啊当时；飞机的撒佛ioi截洪沟攻击啊啊 噢诶饥饿of教案 ");
                    put("title","一周一次的手工，主题\"大风车\"");
                    put("optime",1564736142587L);
                }
            };
            items.add(item);

            item=new HashMap<String,Object>(){
                {
                    put("id",2);
                    put("qnids","FnlUI0mf17nHs4Niahs4F5OHERrx");
                    put("content","222园内动态: 发的算法来得及撒冷风机示例市样板路花园小区了我我我偶尔才能打死了佳乐家我鞠躬；张某某打飞机扫肥沃评分为；啊当时；飞机的撒佛ioi截洪沟攻击啊啊 噢诶饥饿of教案 ");
                    put("title","2222一周一次的手工，主题\"大风车\"");
                    put("optime",1564736142587L);
                }
            };
            items.add(item);

            item=new HashMap<String,Object>(){
                {
                    put("id",3);
                    put("qnids","FnlUI0mf17nHs4Niahs4F5OHERrx");
                    put("content","333园内动态: 发的算法来得及撒冷风机示例市样板路花园小区了我我我偶尔才能打死了佳乐家我鞠躬；张某某打飞机扫肥沃评分为；啊当时；飞机的撒佛ioi截洪沟攻击啊啊 噢诶饥饿of教案 ");
                    put("title","333一周一次的手工，主题\"大风车\"");
                    put("optime",1564736142587L);
                }
            };
            items.add(item);

            // JSONArray(Collection) wraps each Map as a JSONObject, so the constructor can read
            // these items like server data.
            data=new JSONArray(items);

            ret.put("data",data);
        }catch (JSONException e){}
        return ret;
    }
    
    
    public static JSONObject testData_jyzxs(){
        JSONObject ret=new JSONObject();
        try{
            ret.put("Code",200);

            JSONArray data=new JSONArray();

            List<Map<String,Object>> items=new ArrayList<Map<String,Object>>();
            Map<String,Object> item=null;

            item=new HashMap<String,Object>(){
                {
                    put("id",1);
                    put("qnids","FnlUI0mf17nHs4Niahs4F5OHERrx");
                    put("content","教育资讯: 发的算法来得及撒冷风机示例市样板路花园小区了我我我偶尔才能打死了佳乐家我鞠躬；张某某打飞机扫肥沃评分为；啊当时；飞机的撒佛ioi截洪沟攻击啊啊 噢诶饥饿of教案 ");
                    put("title","这时一个教育质询的东风网点啥高大上弗利萨费加拉杆或就开始付款施肥机爱上了九分裤撒娇发卡设计费加");
                    put("optime",15647361421L);
                }
            };
            items.add(item);

            item=new HashMap<String,Object>(){
                {
                    put("id",2);
                    put("qnids","FnlUI0mf17nHs4Niahs4F5OHERrx");
                    put("content","222教育资讯: 发的算法来得及撒冷风机示例市样板路花园小区了我我我偶尔才能打死了佳乐家我鞠躬；张某某打飞机扫肥沃评分为；啊当时；飞机的撒佛ioi截洪沟攻击啊啊 噢诶饥饿of教案 ");
                    put("title","222这时一个教育质询的东风网点啥高大上弗利萨费加拉杆或就开始付款施肥机爱上了九分裤撒娇发卡设计费加");
                    put("optime",15647361421L);
                }
            };
            items.add(item);

            item=new HashMap<String,Object>(){
                {
                    put("id",3);
                    put("qnids","FnlUI0mf17nHs4Niahs4F5OHERrx");
                    put("content","333教育资讯: 发的算法来得及撒冷风机示例市样板路花园小区了我我我偶尔才能打死了佳乐家我鞠躬；张某某打飞机扫肥沃评分为；啊当时；飞机的撒佛ioi截洪沟攻击啊啊 噢诶饥饿of教案 ");
                    put("title","333这时一个教育质询的东风网点啥高大上弗利萨费加拉杆或就开始付款施肥机爱上了九分裤撒娇发卡设计费加");
                    put("optime",15647361421L);
                }
            };
            items.add(item);

            data=new JSONArray(items);

            ret.put("data",data);
        }catch (JSONException e){}
        return ret;
    }

    public static JSONObject testData_zx(){
        JSONObject ret=new JSONObject();
        try{
            ret.put("Code",200);
            JSONObject data=new JSONObject();
            data.put("id",1);
            // nextInt(2) yields 0 or 1, so cat differs from call to call.
            data.put("cat",new Random().nextInt(2));
            data.put("qnids","FnlUI0mf17nHs4Niahs4F5OHERrx");
            data.put("title","一周一次的手工，主题\"大风车\" ...");
            data.put("content","我们每周都会带孩子做一次手工。 大风车》以3至14岁儿童为收视对象，属益智娱乐杂志类栏目。节目以“尊重儿童、支持儿童、引导儿童、快乐儿童”为使命，以”儿童写儿童、儿童拍儿童、儿童评儿童”的为制作理念。与中国亿万儿童相伴成长，把欢乐播种在每一个孩子的心田。");
            data.put("opuid",102);
            // Put as an int, not a long, but the constructor reads it with getLong, which accepts
            // the int.
            data.put("optime",1566382831);
            ret.put("data",data);
        }catch (Exception e){}
        return ret;
    }

    /**
     * Returns null only when "data" cannot be read as a JSONObject. Otherwise every key is set in
     * testData_zx, so all fields of the result are filled.
     */
    public static Zixun testDataPostZixun(){
        try{
            JSONObject testZx=testData_zx();
            return new Zixun(testZx.getJSONObject("data"));
        }catch (JSONException e){
            return null;
        }
    }

}
