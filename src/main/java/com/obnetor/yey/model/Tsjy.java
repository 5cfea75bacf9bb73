/*
 * Turns JSON objects from a server response into plain records: a Tsjy holds one post with its
 * author, text, time, reply count and a list of TsjyReply objects, and each reply is read the same
 * way from an element of the post's "replies" array. parseList walks a JSON array and builds one
 * Tsjy per element, and each Tsjy constructor in turn builds its replies. Each field is read only
 * when its key is present and Funcs.isNull rejects the value, so absent keys leave the Java
 * default. Parsing errors are caught rather than thrown, so callers may get partly filled objects
 * or shorter lists.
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

public class Tsjy {
    public int id;
    public String opAvatar;
    public String opName;
    public String content;
    public Date opTime;
    /**
     * Count as sent in the JSON; it is read separately from the replies array and is not derived
     * from replies.size(), so the two values can differ.
     */
    public int reply_cnt = 0;
    public List<TsjyReply> replies = new ArrayList<>();

    public Tsjy(){}

    /**
     * Fields are read in order inside one try block, so the first JSONException, for example from
     * a value getInt cannot convert, ends parsing. Fields set before it keep their values, later
     * ones stay at their defaults, and the error is only printed.
     */
    public Tsjy(JSONObject jsonTsjy){
        try{
            if(jsonTsjy.has("id") && !Funcs.isNull(jsonTsjy.getInt("id"))){
                this.id = jsonTsjy.getInt("id");
            }
            if(jsonTsjy.has("opavatar") && !Funcs.isNull(jsonTsjy.getString("opavatar"))){
                this.opAvatar = jsonTsjy.getString("opavatar");
            }
            if(jsonTsjy.has("opname") && !Funcs.isNull(jsonTsjy.getString("opname"))){
                this.opName = jsonTsjy.getString("opname");
            }
            if(jsonTsjy.has("content") && !Funcs.isNull(jsonTsjy.getString("content"))){
                this.content = jsonTsjy.getString("content");
            }
            if(jsonTsjy.has("optime") && !Funcs.isNull(jsonTsjy.getLong("optime"))){
                this.opTime = Funcs.longSec2Date(jsonTsjy.getLong("optime"));
            }
            if(jsonTsjy.has("reply_cnt") && !Funcs.isNull(jsonTsjy.getInt("reply_cnt"))){
                this.reply_cnt = jsonTsjy.getInt("reply_cnt");
            }
            // Replies are parsed last. If element i is not an object, getJSONObject throws and the
            // list keeps only the replies added before i, for example two of three.
            if(jsonTsjy.has("replies") && !Funcs.isNull(jsonTsjy.get("replies"))){
                JSONArray arrayTmp = jsonTsjy.getJSONArray("replies");
                JSONObject objTmp;
                for(int i=0,j=arrayTmp.length(); i<j; i++){
                    objTmp = arrayTmp.getJSONObject(i);

                    if(replies == null){
                        replies = new ArrayList<>();
                    }
                    replies.add(new TsjyReply(objTmp));
                }
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Builds one Tsjy per element, in array order. Any exception, including one from a null array,
     * is caught silently and the list built so far is returned. An array whose second element is
     * not an object therefore yields a one-item list, and a null array yields an empty one.
     */
    public static List<Tsjy> parseList(JSONArray array){
        List<Tsjy> result = new ArrayList<>();
        try{
            JSONObject objTmp;
            for(int i=0,j=array.length(); i<j; i++){
                objTmp = array.getJSONObject(i);

                result.add(new Tsjy(objTmp));
            }
        }catch(Exception e){}
        return result;
    }

    public static class TsjyReply {
        public String opName;
        public int opUid;
        public int id;
        public String opAvatar;
        public String content;
        public Date optime;

        public TsjyReply(){}

        /**
         * Follows the same key-by-key pattern as the Tsjy constructor and also reads opuid. Reply
         * objects carry no reply_cnt and no nested replies.
         */
        public TsjyReply(JSONObject jsonReply){
            try{
                if(jsonReply.has("id") && !Funcs.isNull(jsonReply.getInt("id"))){
                    this.id = jsonReply.getInt("id");
                }
                if(jsonReply.has("opavatar") && !Funcs.isNull(jsonReply.getString("opavatar"))){
                    this.opAvatar = jsonReply.getString("opavatar");

                }
                if(jsonReply.has("content") && !Funcs.isNull(jsonReply.getString("content"))){
                    this.content = jsonReply.getString("content");
                }
                if(jsonReply.has("optime") && !Funcs.isNull(jsonReply.getLong("optime"))){
                    this.optime = Funcs.longSec2Date(jsonReply.getLong("optime"));
                }
                if(jsonReply.has("opname") && !Funcs.isNull(jsonReply.getString("opname"))){
                    this.opName = jsonReply.getString("opname");
                }
                if(jsonReply.has("opuid") && !Funcs.isNull(jsonReply.getInt("opuid"))){
                    this.opUid = jsonReply.getInt("opuid");
                }
            }catch(JSONException e){
                e.printStackTrace();
            }
        }

        /**
         * Builds a response-shaped object with a Code of 200 and a data object holding the keys
         * the Tsjy constructor reads, including reply_cnt 3 and a replies array of three entries
         * with the keys TsjyReply reads.
         */
        private JSONObject testData_tsjy(){
            JSONObject result = new JSONObject();
            try{
                result.put("Code", 200);

                Map<String, Object> map = new HashMap<>();
                map.put("id", 1);
                map.put("opuid", 1);
                map.put("opname", "张妈妈");
                map.put("opavatar", "FoVgDX_OWPZSCBz3pF-rO4oQrX1U");
                map.put("content", "1进行投诉进行投诉进行投诉进行投诉进行投诉进行投诉1");
                map.put("optime", 1564126242L);
                map.put("reply_cnt", 3);
                List<Object> listChat = new ArrayList<>();
                listChat.add(new HashMap<String, Object>(){{
                    put("id", 1);
                    put("opuid", 1);
                    put("opname", "张爸爸");
                    put("opavatar", "FoVgDX_OWPZSCBz3pF-rO4oQrX1U");
                    put("content", "1进行投诉进行投诉进行投诉进行投诉进行投诉进行投诉1");
                    put("optime", 1564126242L);
                }});
                listChat.add(new HashMap<String, Object>(){{
                    put("id", 2);
                    put("opuid", 1);
                    put("opname", "黄妈妈");
                    put("opavatar", "FoVgDX_OWPZSCBz3pF-rO4oQrX1U");
                    put("content", "2进行投诉进行投诉进行投诉进行投诉进行投诉进行投诉2");
                    put("optime", 1564126242L);
                }});
                listChat.add(new HashMap<String, Object>(){{
                    put("id", 3);
                    put("opuid", 1);
                    put("opname", "园长");
                    put("opavatar", "FoVgDX_OWPZSCBz3pF-rO4oQrX1U");
                    put("content", "3进行投诉进行投诉进行投诉进行投诉进行投诉进行投诉3");
                    put("optime", 1564126242L);
                }});
                // The list of maps becomes a JSONArray of JSONObjects, so getJSONObject in the
                // Tsjy constructor can read each entry as a reply.
                JSONArray array = new JSONArray(listChat);
                map.put("replies", array);

                JSONObject objTmp = new JSONObject(map);
                result.put("data", objTmp);
            }catch(JSONException e){}

            return result;
        }
    }

}
