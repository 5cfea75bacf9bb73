/*
 * Builds study-tour activity records from JSON, adding an adult and a student price to what
 * HuodBase reads. The JSON constructor sets each price only when its key exists, and parseList
 * maps a JSONArray through that constructor into a list. The static test methods return
 * response-shaped JSONObjects with a Code of 200 and either one object or an array under data, in
 * the form the parsing accepts.
 */
package com.obnetor.yey.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HuodYouxue extends HuodBase implements Serializable {

    /**
     * Both prices stay at 0.0 when their keys are absent or when the no-arg constructor is used.
     */
    public double price_adult;
    public double price_stu;

    public HuodYouxue(final JSONObject json_data_base) {
        super(json_data_base);
        try {
            // Only has is checked here, so a key holding JSON null reaches getDouble, which throws
            // JSONException. The catch then leaves that field and any later one at 0.0; for
            // example, a null price_adult also skips reading price_stu.
            if (json_data_base.has("price_adult")) price_adult = json_data_base.getDouble("price_adult");
            if (json_data_base.has("price_stu")) price_stu = json_data_base.getDouble("price_stu");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public HuodYouxue(){

    }

    public static List<HuodYouxue> parseList(JSONArray json_arr) {
        // Any exception while iterating ends the loop and returns the items parsed before it. A
        // null or empty array gives an empty list.
        List<HuodYouxue> list = new ArrayList<>();
        try {
            int lenArr = json_arr.length();
            for (int i = 0; i < lenArr; i++) {
                JSONObject jsonObject = json_arr.getJSONObject(i);
                list.add(new HuodYouxue(jsonObject));
            }
        } catch (Exception e) {}
        return list;
    }

    public static JSONObject testData_yx() {
        final JSONObject jsonResp = new JSONObject();
        try {
            jsonResp.put("Code", 200);
            final HashMap<String, Object> mapj = new HashMap<String, Object>() {{
                put("id", 1);
                put("qnids", "FnlUI0mf17nHs4Niahs4F5OHERrx, Fv4-Fxgm5z_51a5devqVIMtQboa1, FnlUI0mf17nHs4Niahs4F5OHERrx");
                put("title", "指到外地或外国求学，即\"留学\" ...");
                put("content", "游学 （Journey Education），是世界各国、各民族文明中，最为传统的一种学习教育方式。" +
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
                // With these values the JSON constructor sets price_adult to 2100.0 and price_stu
                // to 1580.0.
                put("price_adult", 2100);
                put("price_stu", 1580);
                put("nlyq", "3岁以上");
            }};
            jsonResp.put("data", new JSONObject(mapj));
        }
        catch (JSONException e) {}
        return jsonResp;
    }

    public static JSONObject testData_yxs() {
        final JSONObject jsonResp = new JSONObject();
        try {
            jsonResp.put("Code", 200);
            // Neither list item has price keys, so each parsed record keeps both prices at 0.0.
            final List<Map<String, Object>> listm = new ArrayList<>();
            listm.add(new HashMap<String, Object>() {{
                put("id", 1);put("cat", 1);put("qnids", "FnlUI0mf17nHs4Niahs4F5OHERrx");put("title", "指到外地或外国求学，即\"留学\" ...");
                put("content", "游学 （Journey Education），是世界各国、各民族文明中，最为传统的一种学习教育方式。" +
                            "圣经中记载的东方五学士，祝贺耶稣基督诞生的故事，和意大利旅行家马可。波罗在中国的游历，都透露出古代东西方游学交流中，所蕴涵的丰富信息。" +
                            "而中国民间自古以来，就非常重视游学对人格养成和知识形成的重要作用，孔子率领众弟子周游列国，增进弟子的学识，培养弟子的品质，开阔眼界。“读万卷书，行万里路”，更是中国传承至今家喻户晓的教育古训。。");
                put("opuid", 102);put("optime", 1565432221L);put("pep_cnt", 21);put("pep_max", 50);
                put("bmtime2", 1565432221L);
            }});
            listm.add(new HashMap<String, Object>() {{
                put("id", 1);put("cat", 1);put("qnids", "FnlUI0mf17nHs4Niahs4F5OHERrx");put("title", "22指到外地或外国求学，即\"留学\" ...");
                put("content", "222游学 （Journey Education），是世界各国、各民族文明中，最为传统的一种学习教育方式。" +
                        "圣经中记载的东方五学士，祝贺耶稣基督诞生的故事，和意大利旅行家马可。波罗在中国的游历，都透露出古代东西方游学交流中，所蕴涵的丰富信息。" +
                        "而中国民间自古以来，就非常重视游学对人格养成和知识形成的重要作用，孔子率领众弟子周游列国，增进弟子的学识，培养弟子的品质，开阔眼界。“读万卷书，行万里路”，更是中国传承至今家喻户晓的教育古训。。");
                put("opuid", 102);put("optime", 1565432221L);put("pep_cnt", 21);put("pep_max", 50);
                put("bmtime2", 1565432221L);
            }});
            jsonResp.put("data", new JSONArray(listm));
        }
        catch (JSONException e) {}
        return jsonResp;
    }

}
