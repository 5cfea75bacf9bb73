/*
 * Builds training-activity records from JSON, adding a price, its interval and a kcmc string to
 * what HuodBase reads. The JSON constructor starts from the same defaults as the no-arg
 * constructor and overwrites each field only when its key is present and not null. parseList runs
 * every element of a JSONArray through that constructor. The two static methods return
 * response-shaped JSONObjects, with a Code and a data payload, in the form this parsing accepts.
 */
package com.obnetor.yey.model;

import com.obnetor.yey.Funcs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HuodPeixun extends HuodBase implements Serializable {

    /**
     * The JSON carries this as an int, which Const.int2Intv maps to a Const.TS_INTVS value.
     */
    public Const.TS_INTVS price_intv;
    public double price;
    public String kcmc;

    public HuodPeixun(final JSONObject json_data_base) {
        super(json_data_base);
        // Defaults are set after super so they hold whenever a key is missing; kcmc gets no
        // default and stays null without its key.
        price=0;
        price_intv = Const.TS_INTVS.Semester;
        try {
            // Each read checks both has and Funcs.isNull because a key can be present with a JSON
            // null value. On a JSONException, fields read before the failure keep their new
            // values.
            if (json_data_base.has("price") && !Funcs.isNull(json_data_base.get("price")))
                price = json_data_base.getDouble("price");
            if (json_data_base.has("price_intv") && !Funcs.isNull(json_data_base.get("price_intv")))
                price_intv = Const.int2Intv(json_data_base.getInt("price_intv"));
            if (json_data_base.has("kcmc") && !Funcs.isNull(json_data_base.get("kcmc")))
                kcmc = json_data_base.getString("kcmc");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public HuodPeixun(){
        price=0;
        price_intv = Const.TS_INTVS.Semester;
    };

    // json to List<>
    public static List<HuodPeixun> parseList(JSONArray json_arr) {
        // Elements are converted in order. Any exception, such as a null array or an element that
        // is not an object, ends the loop, and the items built before it are returned.
        List<HuodPeixun> list = new ArrayList<>();
        try {
            int lenArr = json_arr.length();
            for (int i = 0; i < lenArr; i++) {
                JSONObject jsonObject = json_arr.getJSONObject(i);
                list.add(new HuodPeixun(jsonObject));
            }
        } catch (Exception e) {}
        return list;
    }

    public static JSONObject testData_px() {
        final JSONObject jsonResp = new JSONObject();
        try {
            // For this single item, the JSON constructor reads price_intv 2 through
            // Const.int2Intv, sets price to 2100.0 and takes kcmc as given.
            jsonResp.put("Code", 200);
            final HashMap<String, Object> mapj = new HashMap<String, Object>() {{
                put("id", 1);
                put("qnids", "FnlUI0mf17nHs4Niahs4F5OHERrx, Fv4-Fxgm5z_51a5devqVIMtQboa1, FnlUI0mf17nHs4Niahs4F5OHERrx");
                put("title", "培训培训学，即\"留学\" ...");
                put("kcmc", "美术");
                put("content", "培训 （Journey Education），是世界各国、各民族文明中，最为传统的一种学习教育方式。" +
                        "圣经中记载的东方五学士，祝贺耶稣基督诞生的故事，和意大利旅行家马可。波罗在中国的游历，都透露出古代东西方游学交流中，所蕴涵的丰富信息。" +
                        "而中国民间自古以来，就非常重视游学对人格养成和知识形成的重要作用，孔子率领众弟子周游列国，增进弟子的学识，培养弟子的品质，开阔眼界。“读万卷书，行万里路”，更是中国传承至今家喻户晓的教育古训。。");
                put("opuid", 102);
                put("optime", 1565432221L);
                put("pep_cnt", 21);
                put("pep_max", 50);
                put("hdtime1", 1565432221L);
                put("hdtime2", 1565432221L);
                put("bmtime1", 1565432221L);
                put("bmtime2", 1565432221L);
                put("price_intv", 2);
                put("price", 2100);
                put("nlyq", "3岁以上");
            }};
            jsonResp.put("data", new JSONObject(mapj));
        }
        catch (JSONException e) {}
        return jsonResp;
    }

    public static JSONObject testData_pxs() {
        final JSONObject jsonResp = new JSONObject();
        try {
            jsonResp.put("Code", 200);
            // Neither list item has price, price_intv or kcmc, so each parsed record keeps price
            // 0, interval Semester and kcmc null.
            final List<Map<String, Object>> listm = new ArrayList<>();
            listm.add(new HashMap<String, Object>() {{
                put("id", 3);put("cat", 2);put("qnids", "Fv4-Fxgm5z_51a5devqVIMtQboa1");put("title", "简单理解，培训约等于教学");
                put("content", "培训就是培养+训练，通过培养加训练使受训者掌握某种技能的方式。目前，国内培训主要以技能培训为主，侧重于行为之前。为了达到统一的科学技术规范、标准化作业，通过目标规划设定、知识和信息传递、技能熟练演练、作业达成评测、结果交流公告等现代信息化的流程，让受训者通过一定的教育训练技术手段，达到预期的水平提高目标，提升战斗力，个人能力，工作能力的训练都称之为培训！");
                put("opuid", 102);put("optime", 1565432221L);put("pep_cnt", 15);put("pep_max", 72);
                put("bmtime2", 1565432221L);
            }});
            listm.add(new HashMap<String, Object>() {{
                put("id", 3);put("cat", 2);put("qnids", "Fv4-Fxgm5z_51a5devqVIMtQboa1");put("title", "222简单理解，培训约等于教学");
                put("content", "222培训就是培养+训练，通过培养加训练使受训者掌握某种技能的方式。目前，国内培训主要以技能培训为主，侧重于行为之前。为了达到统一的科学技术规范、标准化作业，通过目标规划设定、知识和信息传递、技能熟练演练、作业达成评测、结果交流公告等现代信息化的流程，让受训者通过一定的教育训练技术手段，达到预期的水平提高目标，提升战斗力，个人能力，工作能力的训练都称之为培训！");
                put("opuid", 102);put("optime", 1565432221L);put("pep_cnt", 15);put("pep_max", 72);
                put("bmtime2", 1565432221L);
            }});
            jsonResp.put("data", new JSONArray(listm));
        }
        catch (JSONException e) {}
        return jsonResp;
    }

}
