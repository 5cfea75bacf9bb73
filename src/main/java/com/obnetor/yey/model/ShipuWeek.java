/*
 * Parses a week of daily menus from JSON. Each array element becomes a ShipuDay whose five meal
 * strings are split on Const.Sep_1 into item lists. ShipuWeek keeps only the days that have a
 * date, takes its week number from the first one kept, and sorts them by date. ShipuDay.cats holds
 * the five meal labels in the order the constructor appends to cans. The testData methods build
 * response-shaped objects with a "Code" of 200 and the menu under "data".
 */
package com.obnetor.yey.model;

import com.obnetor.yey.Funcs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShipuWeek {
    /**
     * Stays -1 when no day with a date was parsed.
     */
    public long week;
    public List<ShipuDay> spds;

    public static class ShipuDay implements Serializable {
        /**
         * An index i labels cans.get(i) only when all five meal keys were present, because cans
         * receives only the meals found.
         */
        public static String[] cats = {"早餐", "加餐", "午餐", "加餐", "晚餐"};

        public int id;
        public Date spdate;
        public int spweek;
        public List<String> zaocan;
        public List<String> jiacan1;
        public List<String> wucan;
        public List<String> jiacan2;
        public List<String> wancan;
        /**
         * Holds the same list objects as the named meal fields, appended in zaocan, jiacan1,
         * wucan, jiacan2, wancan order. A missing key shifts every later meal down one index.
         */
        public List<List<String>> cans;

        public ShipuDay() {
            id = -1;
            spweek = -1;
            zaocan = new ArrayList<String>();
            jiacan1 = new ArrayList<String>();
            wucan = new ArrayList<String>();
            jiacan2 = new ArrayList<String>();
            wancan = new ArrayList<String>();
            cans = new ArrayList<List<String>>();
        }
        /**
         * Checks only that a key exists. A value of the wrong type throws JSONException, which
         * skips every later key. String.split treats Const.Sep_1 as a regular expression.
         */
        public ShipuDay(JSONObject jo) {
            this();
            try {
                if (jo.has("id")) {
                    id = jo.getInt("id");
                }
                if (jo.has("spdate")) {
                    spdate = Funcs.longDay2Date(jo.getLong("spdate"));
                }
                if (jo.has("spweek")) {
                    spweek = jo.getInt("spweek");
                }
                if (jo.has("zaocan")) {
                    // Arrays.asList gives a fixed-size list, so add or remove on this meal list
                    // throws UnsupportedOperationException, unlike the empty ArrayList it
                    // replaces.
                    zaocan = Arrays.asList(jo.getString("zaocan").split(Const.Sep_1));
                    cans.add(zaocan);
                }
                if (jo.has("jiacan1")) {
                    jiacan1 = Arrays.asList(jo.getString("jiacan1").split(Const.Sep_1));
                    cans.add(jiacan1);
                }
                if (jo.has("wucan")) {
                    wucan = Arrays.asList(jo.getString("wucan").split(Const.Sep_1));
                    cans.add(wucan);
                }
                if (jo.has("jiacan2")) {
                    jiacan2 = Arrays.asList(jo.getString("jiacan2").split(Const.Sep_1));
                    cans.add(jiacan2);
                }
                if (jo.has("wancan")) {
                    wancan = Arrays.asList(jo.getString("wancan").split(Const.Sep_1));
                    cans.add(wancan);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public ShipuWeek() {
        week = -1;
        spds = new ArrayList<ShipuDay>();
    }
    public ShipuWeek(JSONArray jas) {
        this();
        try {
            // The no-arg constructor already left spds empty.
            spds.clear();
            int i, ln;
            for (i=0, ln=jas.length(); i<ln; i++) {
                JSONObject jo = jas.getJSONObject(i);
                ShipuDay spd = new ShipuDay(jo);
                // A day without a readable spdate has no place in the week and is left out.
                if (spd.spdate != null) spds.add(spd);
            }
            // week comes from the first kept day in input order, before sorting, not from the
            // earliest date.
            if (spds.size() > 0) {
                week = spds.get(0).spweek;
            }
            // Every day kept has a spdate, which the comparator dereferences.
            Collections.sort(spds, new Comparator<ShipuDay>() {
                @Override
                public int compare(ShipuDay o1, ShipuDay o2) {
                    return o1.spdate.compareTo(o2.spdate);
                }
            });
        } catch (JSONException e) {
            // A bad element ends the loop and skips both the week assignment and the sort, which
            // leaves the days read so far in input order and week at -1.
            e.printStackTrace();
        }
    }

    /**
     * The four days are given out of date order. The second has the smallest stamp, so ShipuWeek
     * sorts them second, first, third, fourth, while week comes from the first entry's stamp.
     */
    public static JSONObject testData_spw() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("Code", 200);
            List<Map<String, ?>> lm = new ArrayList<Map<String, ?>>();
            lm.add(new HashMap<String, Object>() {{
                put("spdate", 1565105226486L);
                put("spweek", Funcs.calcWeekAdamStamp(1565105226486L));
                // Each meal joins three items with Const.Sep_1, the separator ShipuDay splits on.
                put("zaocan", String.format("22稀饭%s馒头%s小笼包包子", Const.Sep_1, Const.Sep_1));
                put("jiacan1", String.format("牛奶%s饼干%s骨头面汤", Const.Sep_1, Const.Sep_1));
                put("wucan", String.format("粉蒸肉%s豇豆%s玉米", Const.Sep_1, Const.Sep_1));
                put("jiacan2", String.format("饼干%s奶茶%s奥利奥饼干", Const.Sep_1, Const.Sep_1));
                put("wancan", String.format("22%s绿豆汤%s干子", Const.Sep_1, Const.Sep_1));
            }});

            lm.add(new HashMap<String, Object>() {{
                put("spdate", 1565005226000L);
                put("spweek", Funcs.calcWeekAdamStamp(1565005226000L));
                put("zaocan", String.format("111稀饭%s馒头%s小笼包包子", Const.Sep_1, Const.Sep_1));
                put("jiacan1", String.format("牛奶%s饼干%s骨头面汤", Const.Sep_1, Const.Sep_1));
                put("wucan", String.format("粉蒸肉%s豇豆%s玉米", Const.Sep_1, Const.Sep_1));
                put("jiacan2", String.format("饼干%s奶茶%s奥利奥饼干", Const.Sep_1, Const.Sep_1));
                put("wancan", String.format("白菜11%s绿豆汤%s干子", Const.Sep_1, Const.Sep_1));
            }});

            lm.add(new HashMap<String, Object>() {{
                put("spdate", 1565205226000L);
                put("spweek", Funcs.calcWeekAdamStamp(1565205226000L));
                put("zaocan", String.format("稀饭444%s馒头%s小笼包包子", Const.Sep_1, Const.Sep_1));
                put("jiacan1", String.format("牛奶%s饼干%s骨头面汤", Const.Sep_1, Const.Sep_1));
                put("wucan", String.format("粉蒸肉%s豇豆%s玉米", Const.Sep_1, Const.Sep_1));
                put("jiacan2", String.format("饼干%s奶茶%s奥利奥饼干", Const.Sep_1, Const.Sep_1));
                put("wancan", String.format("白菜44%s绿豆汤%s干子", Const.Sep_1, Const.Sep_1));
            }});

            lm.add(new HashMap<String, Object>() {{
                put("spdate", 1565305226000L);
                put("spweek", Funcs.calcWeekAdamStamp(1565305226000L));
                put("zaocan", String.format("稀饭55%s馒头%s小笼包包子", Const.Sep_1, Const.Sep_1));
                put("jiacan1", String.format("牛奶%s饼干%s骨头面汤", Const.Sep_1, Const.Sep_1));
                put("wucan", String.format("粉蒸肉%s豇豆%s玉米", Const.Sep_1, Const.Sep_1));
                put("jiacan2", String.format("饼干%s奶茶%s奥利奥饼干", Const.Sep_1, Const.Sep_1));
                put("wancan", String.format("白菜55%s绿豆汤%s干子", Const.Sep_1, Const.Sep_1));
            }});



            JSONArray jas = new JSONArray(lm);

            jo.put("data", jas);
        } catch (JSONException e) {}
        return jo;
    }
    /**
     * Puts a single day object under "data" rather than an array, shaped for the ShipuDay
     * constructor. With no "id" key the parsed id stays -1.
     */
    public static JSONObject testData_spd() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("Code", 200);
            JSONObject spd = new JSONObject();

            spd.put("spdate", 1565205226000L);
            spd.put("spweek", Funcs.calcWeekAdamStamp(1565205226000L));
            spd.put("zaocan", String.format("稀饭444%s馒头%s小笼包包子", Const.Sep_1, Const.Sep_1));
            spd.put("jiacan1", String.format("牛奶%s饼干%s骨头面汤", Const.Sep_1, Const.Sep_1));
            spd.put("wucan", String.format("粉蒸肉%s豇豆%s玉米", Const.Sep_1, Const.Sep_1));
            spd.put("jiacan2", String.format("饼干%s奶茶%s奥利奥饼干", Const.Sep_1, Const.Sep_1));
            spd.put("wancan", String.format("白菜44%s绿豆汤%s干子", Const.Sep_1, Const.Sep_1));

            jo.put("data", spd);

        } catch (JSONException e) {}
        return jo;
    }
}
