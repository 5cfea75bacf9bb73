/*
 * Shared static settings and lookup tables: backend and image-host base URLs, separators for
 * packing lists into strings, millisecond and second time spans, role codes, route keys,
 * time-interval labels and weekday names. It also holds the mutable dataStates list that DataState
 * searches and fills as its process-wide registry of cached fetch states.
 */
package com.obnetor.yey.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Const {
    public static String domain = "com.obnetor";
    // The settings yey.server and yey.qnserver point the app at another backend and image host.
    public static String server = System.getProperty("yey.server", "http://203.0.113.10:8083/");
    public static String qnserver = System.getProperty("yey.qnserver", "http://img.example");

    public static String Content_Type_Json = "application/json";

    /**
     * Qnids_Sep splits the qnids string in Czjl into a list, e.g. "a;b" becomes ["a", "b"].
     */
    public static String Qnids_Sep = ";";
    public static String Sep_1 = "@~~@";

    /**
     * TS_HOUR_MILLIS and the TS_1_* values are in milliseconds and TS_HOUR_SEC is in seconds; each
     * product fits in int before widening to long, the largest being the week at 604,800,000.
     */
    public static final long TS_HOUR_MILLIS = 3600 * 1000;
    public static final long TS_HOUR_SEC = 3600;

    public static final long TS_1_SEC = 1000;
    public static final long TS_1_MIN = 1000 * 60;
    public static final long TS_1_HOUR = 1000 * 3600;
    public static final long TS_1_DAY = 1000 * 3600 * 24;
    public static final long TS_1_WEEK = 1000 * 3600 * 24*7;

    public static final int School = 1;
    public static final int Teacher = 2;
    public static final int Student = 3;
    public static final int Parent = 4;
    public static final int Session_Err = 606;

    public static final String Tag_xmlns_android = "http://schemas.android.com/apk/res/android";
    public static final String Tag_xmlns_app = "http://schemas.android.com/apk/res-auto";
    public static final String Tag_xmlns_tools = "http://schemas.android.com/tools";

    // 路由
    public enum SROUTES {
        Zixun("zixun"),
        Yndt("yndt"),
        Jyzx("jyzx"),
        Youxue("youxue"),
        Peixun("peixun"),
        Hdbm("hdbm"),
        Tongzhi("tongzhi"),
        Zuoye("zuoye"),
        Dingzhu("dingzhu"),
        Weiyao("weiyao"),
        Zlk("zlk"),
        Gonggao("gonggao"),
        Ywtz("ywtz"),
        Kaoqin("kaoqin"),
        Qingjia("qingjia"),
        Czjl("czjl"),
        Huace("huace"),
        Shipu("sp"),
        ShipuWeek("spw"),
        ShipuDay("spd"),
        Tsjy("tsjy"),
        Reply("reply");

        /**
         * txt holds the short key for each route, which can differ from the constant name, e.g.
         * Shipu uses sp and ShipuWeek uses spw.
         */
        public String txt = null;

        SROUTES(String t) {
            this.txt = t;
        }
    }

    public enum TS_INTVS {
        Semester("学期"),
        Quarter("季度"),
        Month("月"),
        Week("周"),
        Day("天"),
        None("无");

        public String txt = null;

        TS_INTVS(String t) {
            this.txt = t;
        }
    }

    /**
     * Maps a stored integer to an interval by ordinal, so the enum order is part of the format: 0
     * gives Semester, 2 gives Month, and any value of 6 or more gives None.
     */
    public static TS_INTVS int2Intv(int i){
        return i < TS_INTVS.values().length ? TS_INTVS.values()[i] : TS_INTVS.None;
    }

    public static String avatar_path = "/assets/pic/heads/";

    public static final String[] weekdays = new String[]{"星期天", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};

    /**
     * Date.getDay returns 0 for Sunday through 6 for Saturday, which matches the order of the
     * weekdays array.
     */
    public static String getWeekday(Date dt) {
        return weekdays[dt.getDay()];
    }

    public static final String[] sexs = new String[]{"女", "男"};

    /**
     * DataState appends entries here and replaces them in place, but does not remove them.
     */
    public static List<DataState> dataStates = new ArrayList<>();

    public static final int CODE_PICK_IMAGE = 22;
}
