/*
 * A static helper toolbox with no state of its own. It validates email, mobile and birth-date
 * strings, and converts between Date values and day, week, month and second counters. It joins and
 * splits id lists with Const.Qnids_Sep, joins URLs, and turns org.json trees into HashMap and
 * ArrayList trees. It also does file, asset and copy work, SHA-1 hashing and UI-thread, action-bar
 * and view helpers. dpToPx, the file helpers and copyObject2 read App.context, and setMyActionBar
 * reads App.user, so those statics must be set before these are called.
 */
package com.obnetor.yey;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnetor.yey.model.Const;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Funcs {
    /**
     * The quoted 'GMT' is literal text for SimpleDateFormat, so formatting and parsing with this
     * pattern use the formatter's default time zone, not GMT.
     */
    public static final String DateFormatGmtFull = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";
    public static final String DateFormatGmtSimple1 = "yyyy-MM-dd";
    public static final String DateFormatGmtSimple2 = "yyyy/MM/dd";
    public static final String DateFormatGmtSimple3 = "yyyy/MM";
    public static final String DateFormatGmtSimple4 = "MM/dd";
    public static final String DateFormatGmtT1 = "HH:mm";
    public static final String DateFormatGmtDT1 = "yyyy/MM/dd HH:mm";
    public static final String DateFormatGmtDT2 = "yyyy-MM-dd HH:mm:ss";


    /**
     * The pattern is compiled on every call, and matches() requires the whole string to fit, so
     * surrounding spaces make it fail.
     */
    static public boolean checkValidEmail(String email) {
        String regex = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?(?:\\.[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)*$";
        return Pattern.compile(regex).matcher(email).matches();
    }

    static public boolean checkValidMobile(String mobile) {
        // Accepts exactly 11 digits starting with 1 followed by 3, 5, 7 or 8; "13812345678"
        // passes, "14812345678" and a 10-digit number fail.
        String telRegex = "^1(3|5|7|8)\\d{9}$";
        return Pattern.compile(telRegex).matcher(mobile).matches();
    }

    /*
    * 根据出生日期，计算此时的年龄
    * */
    public static int getAge(Date birthDay) {
        Calendar cal = Calendar.getInstance();

        if (cal.before(birthDay)) {
            throw new IllegalArgumentException(
                    "The birthDay is before Now.It's unbelievable!");
        }

        int yearNow = cal.get(Calendar.YEAR);
        int monthNow = cal.get(Calendar.MONTH);
        int dayOfMonthNow = cal.get(Calendar.DAY_OF_MONTH);

        // The same Calendar is reused, so the current year, month and day must be read before
        // setTime overwrites them with the birthday.
        cal.setTime(birthDay);
        int yearBirth = cal.get(Calendar.YEAR);
        int monthBirth = cal.get(Calendar.MONTH);
        int dayOfMonthBirth = cal.get(Calendar.DAY_OF_MONTH);

        // The year difference is lowered by one when this year's birthday has not come yet: an
        // earlier month, or the same month with an earlier day. Now month 3 day 10 against birth
        // month 3 day 15 takes one year off.
        int age = yearNow - yearBirth;

        if (monthNow <= monthBirth) {
            if (monthNow == monthBirth) {
                if (dayOfMonthNow < dayOfMonthBirth) {
                    age--;
                }
            } else {
                age--;
            }
        }

        return age;
    }

    //生成 qnids字符串
    public static String list2String(List qnids) {
        int len = qnids.size();
        // Starting from null keeps the separator off the first item; an empty list returns null,
        // not an empty string.
        String ids = null;
        for (int i = 0; i < len; i++) {
            String item = qnids.get(i).toString();
            if (ids == null)
                ids = item;
            else
                ids = String.format("%s%s%s", ids, Const.Qnids_Sep, item);
        }
        return ids;
    }

    public static String combineUrl(String serv, String path) {
        String url = "";
        url = url + (serv != null ? trim(serv, "/") : "");
        url = url + (path != null ? "/" + trim(path, "/") : "");
        return url;
    }

    //根据相对路径，生成服务器路径
    public static String servUrl(String path) {
        return combineUrl(Const.server, path);
    }

    //根据相对路径，生成七牛服务器路径
    public static String qnUrl(String path) {
        return combineUrl(Const.qnserver, path);
    }


    //---------------------------------- 七牛相关
    public static String combineQnids(List<String> qnids) {
        // Same joining rule as list2String: items go between Const.Qnids_Sep separators, and an
        // empty list yields null.
        String result = null;
        for (String s : qnids) {
            if (result == null) {
                result = s;
            } else {
                result += String.format("%s%s", Const.Qnids_Sep, s);
            }
        }
        return result;
    }

    //解析多个七牛id成List
    public static List<String> parseQnids(String ids) {
        // Blank or whitespace-only input returns null, not an empty list.
        if (ids.trim().length() == 0)
            return null;
        // split treats Const.Qnids_Sep as a regular expression and drops trailing empty pieces.
        // The list from Arrays.asList is fixed-size, so add or remove on it throws
        // UnsupportedOperationException.
        String[] arrIds = ids.split(Const.Qnids_Sep);
        return Arrays.asList(arrIds);
    }

    //---------------------------------- 转型相关

    public static int str2Int_1(String value) {
        // -1 is the result for null, for "null" in any letter case, and for text Integer.parseInt
        // rejects, so a parsed "-1" cannot be told apart from a failure.
        int result = -1;
        if (value != null && !value.toLowerCase().equals("null")) {
            try {
                result = Integer.parseInt(value);
            } catch (Exception e) {
            }
        }
        return result;
    }

    //把字符串日期转换成Date, 格式由 fmt 指定
    public static Date parseGmtString2Date(String strDate, String fmt) {
        Date date = null;
        try {
            // Locale.US lets English day and month names such as "Mon" or "Jan" parse on any
            // device language. A ParseException is printed and null is returned.
            date = new SimpleDateFormat(fmt, Locale.US).parse(strDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    //把日期转换成字符串, 格式由 fmt 指定
    public static String date2FormatString(Date date, String fmt) {
        // Uses the device's default locale, unlike the parser above, so day and month names in the
        // output follow the device language.
        return new SimpleDateFormat(fmt).format(date);
    }

    //计算某个时间的周计数 , 它以 周二 0点作为起点
    public static int calcWeekAdamStamp(Date date) {
        return calcWeekAdamStamp(date.getTime());
    }

    public static int calcWeekAdamStamp(long msec) {
        // Adding 80 hours moves week boundaries to 80 hours before the epoch plus whole weeks. The
        // epoch fell on a Thursday, so each boundary is Monday 16:00 UTC, Tuesday 00:00 at UTC+8.
        // The int result is the week index.
        return (int) ((msec + 80 * 60 * 60 * 1000) / (60 * 60 * 24 * 7 * 1000));
    }

    //计算某个月的 开始时间
    public static long calcMonthAdamStamp(long msec) {
        Date date = new Date(msec);
        // getYear returns years since 1900 and getMonth is zero-based, the same conventions the
        // Date constructor below expects, so they pass straight through.
        int year = date.getYear();
        int month = date.getMonth();

        // Midnight on the first of the month in the device's default time zone. The result is in
        // seconds, unlike the day and week counters.
        Date t = new Date(year, month, 1, 0, 0, 0);

        return t.getTime() / 1000;
    }

    public static long calcMonthAdamStamp(Date date) {
        return calcMonthAdamStamp(date.getTime());
    }

    //计算某个时间的日计数, 忽略时区
    public static long calcDayAdamStamp(Date date) {
        return calcDayAdamStamp(date.getTime());
    }

    public static long calcDayAdamStamp(long msec) {
        // The 8-hour shift puts day boundaries at 16:00 UTC whatever the device time zone. msec
        // 57,600,000 gives (57,600,000 + 28,800,000) / 86,400,000 = 1.
        return (msec + 8 * 60 * 60 * 1000) / (1000 * 60 * 60 * 24);
    }

    /*
    * 计算某个时间的 秒 计数
    * */
    public static long calcSecAdamStamp(Date date) {
        return calcSecAdamStamp(date.getTime());
    }

    public static long calcSecAdamStamp(long msec) {
        return msec / 1000;
    }

    //根据long， 创建 Date
    //msec = 毫秒 = 1000 * 秒
    public static Date long2Date(long msec) {
        return new Date(msec);
    }

    public static Date longMillis2Date(long msec) {
        return long2Date(msec);
    }

    public static Date longSec2Date(long sec) {
        // Converts seconds to milliseconds, the inverse of calcSecAdamStamp.
        return longMillis2Date(sec * 1000);
    }

    /*1970年1月1日的开始，计算 开始时间
    * day= 天 = 24 * 60 * 60 * 1000 毫秒
    * */
    public static Date longDay2Date(long day) {
        // Inverse of calcDayAdamStamp: day 1 gives 86,400,000 − 28,800,000 = 57,600,000 ms, the
        // start of that day. day is long, so the product does not overflow.
        return new Date(day * 24 * 60 * 60 * 1000 - 8 * 60 * 60 * 1000);
    }

    //根据周计数，计算该周的开始时间
    public static Date intWeek2Date(int week) {
        // Inverse of calcWeekAdamStamp. The 60L makes the product long, because week times
        // 604,800,000 overflows int from week 4 on.
        return new Date(week * 60L * 60 * 24 * 7 * 1000 - 80 * 60 * 60 * 1000);
    }

    //计算给出的时间，和 当前时间的 差。
    public static String timeDiffNow2Str(Date date) {
        return timeDiff2(date, new Date());
    }

    //计算给出的时间，两个之间的 时间差
    public static String timeDiff2(Date date0, Date date1) {
        // abs makes the order of the two dates irrelevant.
        long delta = Math.abs(date0.getTime() - date1.getTime());
        String dt = "天";
        // Takes the largest unit of days, hours or minutes whose count is at least 1, then adds 1.
        // A 90-minute gap gives 0 days, 1 hour, so "2时"; a 30-second gap gives "1分".
        long count = delta / (1000 * 60 * 60 * 24);
        if (count < 1) {
            dt = "时";
            count = delta / (1000 * 60 * 60);
            if (count < 1) {
                dt = "分";
                count = delta / (1000 * 60);
            }
        }

        return String.valueOf(count + 1) + dt;
    }

    // ------------------------------------- json相关
    public static String trim(String r, String trims) {
        // Each one-character substring is compared with trims, so only a one-character trims
        // string can match; a longer one leaves r unchanged.
        int len = r.length();
        int i = 0;
        int b = 0;
        String str = "";
        // b counts the leading matches and i ends just after the last non-matching character.
        // trim("//a/", "/") gives b = 2, i = 3 and returns "a".
        while (i < len) {
            str = r.substring(i, ++i);
            if (!str.equals(trims))
                break;
            ++b;
        }
        i = len;
        while (i > 0) {
            str = r.substring(i - 1, i);
            if (!str.equals(trims))
                break;
            --i;
        }
        // 全部由 trims 组成时结果为空串
        if (b >= i)
            return "";
        return r.substring(b, i);
    }

    /**
     * byte array 转成 json
     */
    public static JSONObject bytesToJson(byte[] data) {
        if (data == null)
            return new JSONObject();

        try {
            // Decodes with the platform default charset. No body or invalid JSON gives an empty
            // object, so reading its Code throws the JSONException that callers already handle.
            return new JSONObject(new String(data));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    //json 到 Map
    public static HashMap<String, Object> jsonToMap(JSONObject json) throws JSONException {
        HashMap<String, Object> retMap = new HashMap<String, Object>();

        if (json != JSONObject.NULL) {
            // toMap and json2List call each other, so nested objects become HashMaps and nested
            // arrays ArrayLists at any depth.
            retMap = toMap(json);
        }
        return retMap;
    }

    private static HashMap<String, Object> toMap(JSONObject object) throws JSONException {
        HashMap<String, Object> map = new HashMap<String, Object>();

        if (object == null)
            return map;

        Iterator<String> keysItr = object.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            // A JSON null stays as the JSONObject.NULL sentinel. Its toString() is "null", which
            // isNull below detects.
            Object value = object.get(key);

            if (value instanceof JSONArray) {
                value = json2List((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    public static ArrayList<Object> json2List(JSONArray array) throws JSONException {
        ArrayList<Object> retArry = new ArrayList<Object>();

        if (array == null)
            return retArry;

        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if (value instanceof JSONArray) {
                value = json2List((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            retArry.add(value);
        }
        return retArry;
    }

    public static ArrayList<HashMap<String, Object>> list2Listmap(ArrayList<Object> jlist) throws JSONException {
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

        if (jlist == null)
            return list;

        for (int i = 0; i < jlist.size(); i++) {
            // Meant for the result of json2List on an array of objects. Any element that is not a
            // HashMap throws ClassCastException here.
            HashMap<String, Object> map = (HashMap<String, Object>) jlist.get(i);
            list.add(map);
        }

        return list;
    }


    //是否是null,前面调用jsonXX返回null的时候，会得到字符串类型的“null”
    public static boolean isNull(Object obj) {
        // Case-insensitive, so "NULL" and "Null" also count as null.
        return obj == null || obj.toString().toLowerCase().equals("null");
    }

    /**
     * This method converts dp unit to equivalent pixels, depending on device density.
     *
     * @param dp A value in dp (density independent pixels) unit. Which we need to convert into pixels
     * @return A int value to represent px equivalent to dp depending on device density
     */
    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = App.context.getResources().getDisplayMetrics();
        // Scales by the physical horizontal dpi (xdpi) over 160 rather than by the density bucket.
        // With xdpi 320, 10 dp gives 20 px.
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    // -------------------------------------------------- 文件相关
    public static void writeToFile(String path, byte[] data) {
        try {
            FileOutputStream out;
            // openFileOutput takes a bare file name in the app's private files directory.
            // MODE_PRIVATE replaces any existing content, and errors are only printed.
            out = App.context.openFileOutput(path, Context.MODE_PRIVATE);
            out.write(data);
            out.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String readStringFromAssetFile(String path) {
        AssetManager am = App.context.getAssets();
        StringBuilder sb = new StringBuilder();

        try {
            InputStream in = am.open(path);
            InputStreamReader inputStreamReader = new InputStreamReader(in);
            BufferedReader reader = new BufferedReader(inputStreamReader);

            String tmp = null;
            while ((tmp = reader.readLine()) != null) {
                // Every line gets "\n" appended, so CRLF becomes LF and the text always ends with
                // a newline. On IOException the text read so far is returned, which may be empty.
                sb.append(tmp).append("\n");
            }

            reader.close();
            inputStreamReader.close();
            in.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return sb.toString();
    }

    public static byte[] readFromFile(String path) {
        byte[] data = null;
        try {
            // The path is resolved as a filesystem path, not as a name in the private directory
            // writeToFile uses. A missing file returns null, and the file length is cast to int to
            // size the buffer.
            File file = new File(path);
            BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file));
            data = readInputStream(inputStream, (int) file.length());

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        return data;
    }

    public static byte[] readInputStream(BufferedInputStream in, int length) {
        byte[] data = new byte[length];
        try {
            // Reads into a buffer of exactly length bytes, then closes the stream; an IOException
            // returns null.
            in.read(data, 0, length);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return data;
    }

    //----------------------------------------------- 拷贝json

    //深度拷贝
    public <T> T deepCopyJson(T src, Class<T> tClass) {
        try {
            Gson gson = new Gson();
            String jsonString = gson.toJson(src, tClass);
            return gson.fromJson(jsonString, tClass);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    //有问题使用deepCopyJson， 或 copyObject2
    public static Object copyObject(Object src) {
        Object dst = null;
        try {
            // Java serialization round trip in memory. src and every object it reaches must be
            // Serializable, or a NotSerializableException (an IOException) makes the result null.
            ByteArrayOutputStream sb = new ByteArrayOutputStream();
            ObjectOutputStream sd = new ObjectOutputStream(sb);
            sd.writeObject(src);
            sd.flush();
            sd.close();

            ObjectInputStream oi = new ObjectInputStream(new ByteArrayInputStream(sb.toByteArray()));
            dst = oi.readObject();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return dst;
    }

    public static Object copyObject2(Object src) {
        try {
            // Same round trip through a fixed file, "data.obj", in the external files directory.
            // It is overwritten on every call, so concurrent calls share it.
            File tmpFile = new File(App.context.getExternalFilesDir(null), "data.obj");
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmpFile.getAbsolutePath())) ;
            out.writeObject(src);
            out.close();
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(tmpFile.getAbsolutePath())) ;
            return in.readObject();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    //--------------------------------------- 信息加密
    //SHA-1 加密
    public static String SHA1(String str) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(str.getBytes("utf-8"));
        byte[] sha1Bytes = md.digest();
        // NO_WRAP leaves out line breaks, and a 20-byte SHA-1 digest encodes to 28 characters.
        return Base64.encodeToString(sha1Bytes, Base64.NO_WRAP);
    }

    /*检测 可能的生日字符串 是否 对。
    * 格式： 2010/02/01
    * */
    public static boolean birthStrOk(String date){
        boolean ret = false;

        // Only 10-character strings such as "2010/02/01" go on to be checked.
        if (date.length() != 10)
            return ret;

        String[] pieces = date.split("/");
        // When a "/" split gives three pieces, that result decides the answer and "-" is not
        // tried. "2010-02-01" splits into one piece on "/" and so reaches the "-" split.
        if(pieces.length == 3)
            return birthStrOk2(pieces);
        pieces = date.split("-");
        if(pieces.length == 3 && birthStrOk2(pieces))
            return true;

        return ret;
    }

    private static boolean birthStrOk2(String pieces[]){
        boolean ret = false;

        // Pieces must be 4, 2 and 2 characters long before any range is checked.
        if(pieces[0].length() == 4 && pieces[1].length() == 2 && pieces[2].length() == 2){
            ret = true;
        }

        if(! ret)
            return ret;

        try{
            int year = Integer.parseInt(pieces[0]);
            // Years 1900–2500, months 1–12, days 1–31. Days per month are not checked, so
            // "2010/02/31" passes.
            if(year > 2500 || year < 1900)
                return false;
            int month = Integer.parseInt(pieces[1]);
            if(month > 12 || month < 1)
                return false;
            int day = Integer.parseInt(pieces[2]);
            if(day > 31 || day < 1)
                return false;

            ret = true;
        }catch ( NumberFormatException e){}

        return ret;
    }

    //---------------------------------------- UI相关


public interface CallbackInterface {
    public void onCallback(Object obj);
}

public interface CallbackInterface2 {
    public void onCallback(int code, Object obj);
}

public interface CallbackInterface3{
    public void onCallback(int tab, int cat, Object obj);
}

public interface DelayCallbackInterface{
    public void onDelayFinished();
}

    public static void delay(final Activity activity, long milliseconds, final DelayCallbackInterface callback){
        // new Handler() binds to the calling thread's Looper, so delay must be called from a
        // thread that has one. The callback also runs after the activity has finished, since
        // nothing cancels the post.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(callback != null)
                            callback.onDelayFinished();
                    }
                });
            }
        }, milliseconds);
    }

    public interface FuncInterface{
        public void func();
    }

    public static void runOnUIThread(Activity activity, final FuncInterface func){
        // runOnUiThread runs the task at once when already on the UI thread, and otherwise posts
        // it there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(func != null)
                    func.func();
            }
        });
    }

    public static void uiNotifyDataSetChanged(Activity activity, final BaseAdapter adapter) {
        runOnUIThread(activity, new FuncInterface() {
            @Override
            public void func() {
                // Adapter change notices must come from the main thread, hence the detour through
                // runOnUIThread.
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * 洗牌
     *
     * @param list
     */
    public static ArrayList shuffleArray(ArrayList list) {

        int length = list.size();
        for (int idx1 = 0; idx1 < length; idx1++) {

            //step范围为idx1~length-1
            int stepMax = length - idx1;
            // step is uniform over idx1..length−1 (length 4, idx1 1: stepMax 3, step 1..3), a
            // Fisher–Yates shuffle. The list is shuffled in place and the same object is returned.
            int step = new Random().nextInt(stepMax) + idx1;

            //然后将step和idx1的数据交换位置
            if (step != idx1) {
                //交换数组值
                Object obj1 = list.get(idx1);//将数据序号指定为idx1和step的对象
                list.set(idx1, list.get(step));//将目标值指定为原step位置
                list.set(step, obj1);
            }
        }
        return list;
    }

    public static Activity getActivity(View view) {
        Context context = view.getContext();
        // Themed views may hold a ContextThemeWrapper around the activity, so base contexts are
        // followed until an Activity appears. null is returned once the chain reaches a context
        // that is not a ContextWrapper.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static ImageView setMyActionBar(final AppCompatActivity activity, String titleStr) {
        ActionBar actionBar = activity.getSupportActionBar();

        // The custom layout replaces the default title display.
        actionBar.setCustomView(R.layout.actionbar_custom);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        View mCustomView = actionBar.getCustomView();

        ImageView homButton = mCustomView.findViewById(R.id.homebutton);
        TextView title = mCustomView.findViewById(R.id.apptitle_text);
        ImageView head = mCustomView.findViewById(R.id.userhead);

        // The font is loaded from assets again on every call.
        Typeface typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/hycyj.TTF");
        title.setTypeface(typeface);

        if (titleStr != null)
            title.setText(titleStr);
        // With no title, the home button and avatar are made INVISIBLE, so they still take up
        // their space in the layout.
        if (titleStr == null) {
            homButton.setVisibility(View.INVISIBLE);
            head.setVisibility(View.INVISIBLE);
        }
        // The avatar URL is joined onto Const.qnserver, and the placeholder shows until Picasso
        // loads the image.
        if (!isNull(App.user.avatar))
            Picasso.with(activity)
                    .load(Funcs.combineUrl(Const.qnserver, App.user.avatar))
                    .placeholder(activity.getResources().getDrawable(R.drawable.icon_head))
                    .into(head);

        // Both listeners share this Intent. After the avatar is tapped it carries state=1, so a
        // later home-button tap sends that extra too.
        final Intent intent = new Intent(activity, HomeActivity.class);

        head.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps do nothing when the bar belongs to HomeActivity itself.
                if (activity instanceof HomeActivity)
                    return;

                intent.putExtra("state", 1);
                activity.startActivity(intent);
            }
        });
        homButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity instanceof HomeActivity)
                    return;

                activity.startActivity(intent);
            }
        });

        // The avatar view is returned so the caller can change it later.
        return head;
    }
}
