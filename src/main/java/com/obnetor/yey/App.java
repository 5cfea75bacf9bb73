/*
 * Keeps process-wide state and helpers as statics on the Application subclass: the signed-in user,
 * the login flag, one shared HTTP client, a cached upload token and progress dialogs keyed by
 * activity. onCreate stores the application context and screen metrics, then sets up the push
 * channel; many static helpers read App.context, so they work only after onCreate has run. A
 * session refresh runs quietLogin, which loads the stored user through refreshUserFromPref, then
 * quietLogin1, which posts to the server, rebuilds the user from the reply and saves it back with
 * putUserToPreference. Audio helpers keep one MediaPlayer on the single instance.
 */
package com.obnetor.yey;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.alibaba.sdk.android.push.register.HuaWeiRegister;
import com.alibaba.sdk.android.push.register.MiPushRegister;
import com.obnetor.yey.model.Const;
import com.obnetor.yey.model.User;
import com.loopj.android.http.AsyncHttpClient;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class App extends Application {
    public static int screenWidth;
    public static int screenHeight;
    /**
     * The float density is truncated by the cast, so 1.5 becomes 1 and 2.75 becomes 2.
     */
    public static int density;
    /**
     * Set in onCreate and null before it, so helpers that read it, such as toastShow or
     * sharedPreferences, must not run earlier.
     */
    public static Context context;
    // helpers
    private static final String TAG = "Init";
    /**
     * Set by the first constructor call; onCreate keeps whatever is already stored.
     */
    private static App ourInstance;
    /**
     * Fetched in onCreate before initCloudChannel calls PushServiceFactory.init.
     */
    public static CloudPushService mPushService;


    /** ****************global data ***********************/
    // user object
    public static User user = new User();
    // check login state (false => logged out, true => logged in)
    public static boolean online = false;
    // last ncd time, -1 when unset
    public static long last_ncd_time = -1;

    // nation, category, difficult arraylist
    public static ArrayList nations;
    public static ArrayList categories;
    public static ArrayList difficults;
    /**
     * Unlike the three lists above, languages is not created by the constructor and stays null
     * until something assigns it.
     */
    public static ArrayList languages;

    // 七牛云token
    public static HashMap<String, Object> qnToken = new HashMap<String, Object>();

    // session error flag
    public static boolean sessionError = false;
    // HTTP client object
    public static AsyncHttpClient eHttp;

    // progress dialog
    public static HashMap<Activity, ProgressDialog> progressDialogs = new HashMap<Activity, ProgressDialog>();


    /**  for local audio and delay functions */
    private MediaPlayer mp;
    /**
     * An instance field, unlike mp's callers, which are static and reach it through ourInstance.
     */
    private Handler delayHandler;

    // init local data of this App
    public App() {
        if (ourInstance == null) ourInstance = this;
        // if http client object is empty, initialize it
        if (eHttp == null) {
            // Because eHttp is static, later instances made by getInstance reuse this client and
            // its headers.
            eHttp = new AsyncHttpClient();
            eHttp.addHeader("dataType", "json");
            eHttp.addHeader("User-Agent", "yey");
        }
        // if delay handler is empty, initialize it
        if (delayHandler == null) {
            // new Handler() binds to the Looper of the constructing thread, and playAudio posts
            // its timed stop here.
            delayHandler = new Handler();
        }
        // create empty lists if not set yet
        if (nations == null) nations = new ArrayList<>();
        if (categories == null) categories = new ArrayList<>();
        if (difficults == null) difficults = new ArrayList<>();
    }

    /**
     * If no instance exists yet, the constructor stores the new object in ourInstance, so later
     * calls return that same object; that object has not been through onCreate.
     */
    public static App getInstance() {
        if (ourInstance != null) return ourInstance;
        else return new App();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before initCloudChannel and any helper that uses context.
        context = getApplicationContext();
        if (ourInstance == null) ourInstance = this;

        // 获取屏幕相关
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        // Example: a 1080x1920 screen at density 3.0 gives screenWidth 1080, screenHeight 1920,
        // density 3.
        density = (int) dm.density;

        // 阿里云推送
        mPushService = PushServiceFactory.getCloudPushService();
        initCloudChannel(this);
    }


    /**
     * Creates the notification channel before registering, so channel "1" exists on Android 8.0
     * and later by the time pushes are shown. Registration success or failure is only logged;
     * nothing else reacts to it.
     */
    private void initCloudChannel(Context applicationContext) {
        createNotificationChannel();
        PushServiceFactory.init(applicationContext);
        PushServiceFactory.getCloudPushService().register(applicationContext, new CommonCallback() {
            @Override public void onSuccess(String response) {
                Log.i(TAG, "init cloudchannel success");
            }

            @Override public void onFailed(String errorCode, String errorMessage) {
                Log.e(TAG, "init cloudchannel failed -- errorcode:" + errorCode + " -- errorMessage:" + errorMessage);
            }
        });
        // Registers the MiPushRegister and HuaWeiRegister vendor channels with the same context,
        // using the identifiers exactly as written here.
        MiPushRegister.register(applicationContext, "MIPUSH_APP_ID", "MIPUSH_APP_KEY");
        HuaWeiRegister.register(applicationContext);
    }
    /**
     * Below API 26 there are no notification channels, so this method does nothing there.
     */
    private void createNotificationChannel() {
        // 8.0以上需要特殊处理
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

            // Channel id "1" with IMPORTANCE_HIGH.
            NotificationChannel channel =
                    new NotificationChannel("1",
                            "notification channel",
                            NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("notification description");
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            // Values alternate between off and on in milliseconds, starting with off: wait 100,
            // vibrate 200, pause 300, vibrate 400, and so on.
            channel.setVibrationPattern(new long[] { 100, 200, 300, 400, 500, 400, 300, 200, 400 });

            // 最后在notificationmanager中创建该通知渠道
            notificationManager.createNotificationChannel(channel);
        }
    }

    // ------------ app visibility state ----------------
    private static boolean appVisible = true;
    /**
     * Both are static references, set by resumed and paused.
     */
    private static Activity topActivity, lastPauseActivity;
    public static boolean isVisible() {
        return appVisible;
    }
    /**
     * Marks the app visible at once, whatever came before.
     */
    public static void resumed(Activity activity) {
        topActivity = activity;
        if (appVisible)  return;
        appVisible = true;
    }
    /**
     * After the 2000 ms delay given to Funcs.delay, the app counts as hidden only if no other
     * activity resumed in the meantime. Example: A pauses and B resumes within 2 s, so topActivity
     * is B, not A, and appVisible stays true.
     */
    public static void paused(Activity activity) {
        lastPauseActivity = activity;
        Funcs.delay(topActivity, 2000, new Funcs.DelayCallbackInterface() {
            @Override public void onDelayFinished() {
                if (lastPauseActivity == topActivity) appVisible = false;
            }
        });
    }


    // 自定义confirm对话框
    public static void confirm(Context context, String txt, Funcs.DelayCallbackInterface callback) {
        AlertDialog.Builder builder;
        // On API 21 and later the dialog gets the AppCompat light alert theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
        else builder = new AlertDialog.Builder(context);

        View view = LayoutInflater.from(context).inflate(R.layout.view_dialog_confirm, null);

        TextView tv_txt = view.findViewById(R.id.tv_dlg_cfm_txt);
        tv_txt.setText(txt);
        Button btn_ok = view.findViewById(R.id.btn_dlg_cfm_ok);
        Button btn_no = view.findViewById(R.id.btn_dlg_cfm_no);

        // The dialog is shown first because both click listeners need dlg to dismiss it.
        AlertDialog dlg = builder.setView(view).show();
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The callback runs before dismiss, while the dialog is still open.
                if (callback!=null) callback.onDelayFinished();
                dlg.dismiss();
            }
        });
        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlg.dismiss();
            }
        });
    }

    // 软键盘相关
    public static void togKeyboard() {
        // Uses the application context; toggleSoftInput shows the keyboard if it is hidden and
        // hides it if it is shown.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }
    /**
     * Changes the window's soft-input state instead of hiding the keyboard through
     * InputMethodManager.
     */
    public static void hideKeyboard00(Activity activity) {
        if (activity != null)
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }
    public static InputMethodManager imm(Activity activity) {
        return (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
    }
    public static void hideKeyboard(InputMethodManager imm, View view) {
        // The view must be attached to a window, because its window token identifies which
        // keyboard to hide.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    public static void hideKeyboard(Activity activity) {
        // With no focused view there is no window token, so nothing is hidden.
        if (activity.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    /** **************static global helpers ********************/
    // quiet login to server to refresh session id
    public static void quietLogin1(Funcs.DelayCallbackInterface callback) {
        // Posts with user.role and user.uid in the query string, so both must already be loaded.
        // After a 200 reply the user is rebuilt, stamped, saved and bound to IM. Parents then load
        // their students, and ajaxGetMyStudents is given the callback; other roles call back
        // directly. A non-200 code or a JSON error shows a toast and still calls back. An HTTP
        // failure only shows a toast and does not call the callback.
        StringEntity entity = null;
        try {
            entity = new StringEntity("aa");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        eHttp.post(App.context, Funcs.combineUrl(Const.server, "/login?q=1&t="+ user.role +"&i="+user.uid), entity, "application/json", new AsyncHttpResponseHandler() {
            @Override public void onSuccess(int res, Header[] headers, byte[] bytes) {
                JSONObject ret = Funcs.bytesToJson(bytes);
                try {
                    // ret.get returns Object, so the cast needs "Code" to have been parsed as an
                    // integer.
                    if ((int)ret.get("Code") == 200) {
                        //login true
                        sessionError = false;
                        user.state = 1;
                        User.readUserFromServerJson(ret.getJSONObject("user"));
                        user.lastSyncTime = new Date().getTime();
                        // The user is saved before bindIMAccount and the student request, so the
                        // stored copy is already current when they run.
                        putUserToPreference();
                        user.bindIMAccount();
                        if (user.role == Const.Parent) user.ajaxGetMyStudents(callback);
                        else if (callback!=null) callback.onDelayFinished();
                    } else {
                        toastShow("未知错误，请重启APP");
                        if (callback!=null) callback.onDelayFinished();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    toastShow("未知错误，请重启APP");
                    if (callback!=null) callback.onDelayFinished();
                }
            }
            @Override
            public void onFailure(int code, Header[] headers, byte[] bytes, Throwable throwable) {
                toastShow("Error: " + code + "\n错误，请尝试重新打开APP");
            }
        });

    }
    /**
     * Loads role and uid from preferences first, because quietLogin1 builds its URL from them.
     * After cleanUserPref both default to -1, giving "t=-1&i=-1".
     */
    public static void quietLogin(Funcs.DelayCallbackInterface callback) {
        refreshUserFromPref();
        quietLogin1(callback);
    }

    // 七牛云token相关
    public static boolean qnTokenLegal() {
        // A token is valid for 60*60*1000 = 3,600,000 ms, one hour from its fetch. The null check
        // comes first, so "time" is read only when a token is present.
        return !Funcs.isNull(qnToken.get("token")) && (new Date().getTime() - (long)qnToken.get("time")) < 60l * 60 * 1000;
    }
    // Uploads go to the zone given by the setting yey.qnup (host:port), else to Qiniu's own hosts.
    public static UploadManager newUploadManager() {
        // When the property is set, its value becomes the only host of a FixedZone and HTTPS is
        // turned off; otherwise the default UploadManager is used.
        String up = System.getProperty("yey.qnup");
        if (up == null) return new UploadManager();
        return new UploadManager(new Configuration.Builder()
                .zone(new FixedZone(new String[]{up})).useHttps(false).build());
    }
    // After a network failure the upload library calls back on its own thread; the handler given
    // here is always answered on the main thread, where it may touch its views.
    public static UpCompletionHandler onMainThread(final UpCompletionHandler handler) {
        return new UpCompletionHandler() {
            @Override
            public void complete(final String key, final ResponseInfo info, final JSONObject response) {
                // On the main thread the handler is called directly, with no post and no delay.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    handler.complete(key, info, response);
                    return;
                }
                // A new main-thread Handler is made for each callback that arrives off the main
                // thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        handler.complete(key, info, response);
                    }
                });
            }
        };
    }
    /**
     * The callback always runs: at once while the token is valid, or after the request finishes
     * either way. A failed request leaves the cache as it was.
     */
    public static void getQnTokenIfExpired(Funcs.DelayCallbackInterface callback) {
        if (!qnTokenLegal()) {
            eHttp.get(Funcs.combineUrl(Const.server, "/qnuptok"), new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int res, Header[] headers, byte[] bytes) {
                    String tk = null;
                    try {
                        JSONObject ret = Funcs.bytesToJson(bytes);
                        if (ret != null) tk = ret.getString("tk");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // A null token is still stored with a fresh time, but qnTokenLegal rejects
                    // null, so the next call fetches again.
                    qnToken.put("token", tk);
                    qnToken.put("time", new Date().getTime());
                    if (callback!=null) callback.onDelayFinished();
                }

                @Override
                public void onFailure(int code, Header[] headers, byte[] bytes, Throwable throwable) {
                    if (callback!=null) callback.onDelayFinished();
                }
            });
        } else if (callback!=null) callback.onDelayFinished();
    }

    // preferences methods
    public static SharedPreferences sharedPreferences(String id) {
        // The file name is Const.domain plus "." plus id, so "acc" and "app" name two separate
        // files.
        return context.getSharedPreferences(Const.domain + "." + id, MODE_PRIVATE);
    }
    public static boolean firstRun() {
        // Absent key means true, so this stays true until setRunned writes false.
        return sharedPreferences("app").getBoolean("first_run", true);
    }
    public static void setRunned() {
        sharedPreferences("app").edit().putBoolean("first_run", false).apply();
    }
    public static void putUserToPreference() {
        // The keys here must match those in refreshUserFromPref; note that user.byxx is stored
        // under "xx".
        SharedPreferences.Editor acc_store = sharedPreferences("acc").edit();

        acc_store.putString("xx", user.byxx);
        acc_store.putString("rzbj", user.rzbj);
        acc_store.putString("yydj", user.yydj);
        acc_store.putString("xqtc", user.xqtc);
        acc_store.putString("bjgw", user.bjgw);
        acc_store.putString("yngw", user.yngw);
        acc_store.putString("xl", user.xl);
        acc_store.putString("zy", user.zy);
        acc_store.putString("gx", user.gx);
        acc_store.putInt("rzrq", user.rzrq);
        acc_store.putLong("lastSyncTime", user.lastSyncTime);
        acc_store.putInt("type", user.role);
        acc_store.putInt("uid", user.uid);
        acc_store.putString("account", user.account);
        acc_store.putString("name", user.name);
        acc_store.putInt("sex", user.sex);
        acc_store.putString("address", user.address);
        acc_store.putString("avatar", user.avatar);
        // birthday and regTime are written only when set, so a null value leaves any earlier
        // stored value in place.
        if (!Funcs.isNull(user.birthday)) acc_store.putLong("birthday", user.birthday.getTime());
        if (!Funcs.isNull(user.regTime)) acc_store.putLong("regTime", user.regTime.getTime());
        acc_store.putString("phone", user.phone);
        acc_store.putBoolean("superAdmin", user.superAdmin);
        acc_store.putString("ztsbm", user.ztsbm);
        acc_store.putString("byxkz", user.byxkz);
        acc_store.putString("xydmz", user.xydmz);
        acc_store.putString("frsfz", user.frsfz);
        acc_store.putString("mobile", user.mobile);
        acc_store.putInt("schoolId", user.schoolId);
        acc_store.putInt("sectionId", user.sectionId);
        acc_store.putInt("positionId", user.positionId);
        acc_store.putString("school", user.school);
        acc_store.putString("section", user.section);
        acc_store.putString("position", user.position);
        acc_store.putString("sfz", user.sfz);
        acc_store.putString("cls", user.cls);

        acc_store.commit(); // synchronous save
    }
    /**
     * Missing keys give null for strings, -1 for ints, 0 for longs and false for superAdmin.
     */
    public static void refreshUserFromPref() {
        SharedPreferences acc_store = sharedPreferences("acc");

        user.byxx = acc_store.getString("xx", null);
        user.rzbj = acc_store.getString("rzbj", null);
        user.xqtc = acc_store.getString("xqtc", null);
        user.yydj = acc_store.getString("yydj", null);
        user.bjgw = acc_store.getString("bjgw", null);
        user.yngw = acc_store.getString("yngw", null);
        user.xl = acc_store.getString("xl", null);
        user.zy = acc_store.getString("zy", null);
        user.gx = acc_store.getString("gx", null);
        user.rzrq = acc_store.getInt("rzrq", -1);
        user.lastSyncTime = acc_store.getLong("lastSyncTime", 0l);
        user.role = acc_store.getInt("type", -1);
        user.uid = acc_store.getInt("uid", -1);
        user.account = acc_store.getString("account", null);
        user.name = acc_store.getString("name", null);
        user.sex = acc_store.getInt("sex", -1);
        user.address = acc_store.getString("address", null);
        user.avatar = acc_store.getString("avatar", null);
        // With no stored value, birthday becomes new Date(0), the epoch, not null; regTime behaves
        // the same way.
        user.birthday = new Date(acc_store.getLong("birthday", 0l));
        user.regTime = new Date(acc_store.getLong("regTime", 0l));
        user.phone = acc_store.getString("phone", null);
        user.superAdmin = acc_store.getBoolean("superAdmin", false);
        user.ztsbm = acc_store.getString("ztsbm", null);
        user.byxkz = acc_store.getString("byxkz", null);
        user.xydmz = acc_store.getString("xydmz", null);
        user.frsfz = acc_store.getString("frsfz", null);
        user.mobile = acc_store.getString("mobile", null);
        user.schoolId = acc_store.getInt("schoolId", -1);
        user.sectionId = acc_store.getInt("sectionId", -1);
        user.positionId = acc_store.getInt("positionId", -1);
        user.school = acc_store.getString("school", null);
        user.section = acc_store.getString("section", null);
        user.position = acc_store.getString("position", null);
        user.sfz = acc_store.getString("sfz", null);
        user.cls = acc_store.getString("cls", null);
    }
    public static void cleanUserPref() {
        // commit writes the cleared file at once, before user is replaced.
        sharedPreferences("acc").edit().clear().commit();
        user = new User();
    }
    public static Date lastSyncTime() {
        // Reads the stored value, not user.lastSyncTime, so it reflects only the last save; the
        // epoch if nothing was saved.
        return new Date(sharedPreferences("acc").getLong("lastSyncTime", 0l));
    }


    // music methods
    public static void playAudio(String audioFile, int duration_seconds) {
        // duration_seconds below 0 loops until stopAudio, 0 plays once, and above 0 stops after
        // that time. Example: 5 posts stopAudio after 5000 ms. Files come from assets/audio, and
        // openFd throws for compressed assets; that IOException is caught and printed.
        String asset = "audio/" + audioFile;
        try {
            // Releases any player still running, so only one sound plays at a time.
            stopAudio();
            ourInstance.mp = new MediaPlayer();
            AssetFileDescriptor afd = context.getAssets().openFd(asset);
            ourInstance.mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            ourInstance.mp.setLooping(duration_seconds < 0);
            ourInstance.mp.setVolume(1, 1);
            // prepare is synchronous and blocks the calling thread until the file is ready.
            ourInstance.mp.prepare();
            ourInstance.mp.start();
            if (duration_seconds > 0)
                ourInstance.delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopAudio();
                    }
                }, duration_seconds * 1000);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Setting mp to null after release makes repeated calls do nothing.
     */
    public static void stopAudio() {
        if (ourInstance.mp != null) {
            ourInstance.mp.stop();
            ourInstance.mp.release();
            ourInstance.mp = null;
        }
    }



    public static void toastShow(String str) {
        // Uses the application context; Toast needs a thread with a Looper, normally the main
        // thread.
        Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
    }


    /**
     * This request code comes back to the activity's onRequestPermissionsResult.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE" };
    public static void verifyStoragePermissions(Activity activity) {
        // Only the write permission is checked, but both are requested; the answer arrives
        // asynchronously.
        int permission = ActivityCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
        }
    }






    /**************  helper methods ****************/

    // 将context类型转为活动activity类型
    public static Activity getActivity(Context context) {
        // Unwraps nested ContextWrappers until it reaches an Activity. If the chain has no
        // Activity, the final cast fails unless the context is null.
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper)context).getBaseContext();
        }
        return (Activity) context;
    }

    // 获取根view
    public static ViewGroup getRootView(Activity activity) {
        // android.R.id.content is the frame that holds the activity's setContentView content.
        return activity.getWindow().getDecorView().findViewById(android.R.id.content);
    }

    // 添加加载蒙尘
    public static void showLoadingMask(ViewGroup root) {
        if (root == null)  return;
        // The mask is sized to the full screen from the cached metrics and added last, so it draws
        // above the other children. Each call adds another mask.
        ViewGroup mask = (ViewGroup) getActivity(root.getContext()).getLayoutInflater().inflate(R.layout.view_loading_mask, null);
        mask.setLayoutParams(new ViewGroup.LayoutParams(App.screenWidth, App.screenHeight));
        mask.setTop(0);
        mask.setLeft(0);
        root.addView(mask);
    }
    public static void showLoadingMask(Activity activity) {
        if (activity == null)  return;
        showLoadingMask(getRootView(activity));
    }

    // 删除加载蒙板
    public static void hideLoadingMask(ViewGroup root) {
        if (root == null)  return;
        // Removes only the first view with that id, so two showLoadingMask calls need two hides.
        View mask = root.findViewById(R.id.cl_loading_mask);
        root.removeView(mask);
    }
    public static void hideLoadingMask(Activity activity) {
        if (activity == null)  return;
        hideLoadingMask(getRootView(activity));
    }


    // 显示加载条
    public static void showLoadingBar(Activity activity, String txt) {
        // With a null text the title falls back to the default loading text.
        if (txt == null) txt = "数据加载中";
        if (progressDialogs.get(activity) == null) {
            progressDialogs.put(activity, new ProgressDialog(activity));
        }

        ProgressDialog dialog = progressDialogs.get(activity);
        dialog.setTitle(txt);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
    public static void showLoadingBar(Activity activity) {
        showLoadingBar(activity, null);
    }
    public static void dismissLoadingBar(Activity activity) {
        ProgressDialog bar = progressDialogs.get(activity);
        if (bar != null) {
            // The entry is removed even if the dialog was no longer showing.
            if (bar.isShowing()) bar.dismiss();
            progressDialogs.remove(activity);
        }
    }

    // 跳转到登录页面
    public static void gotoLoginActivity() {
        App.stopAudio();
        Intent i = new Intent("com.obnetor.yey.login");
        // NEW_TASK is required when starting from the application context, and CLEAR_TASK drops
        // the current task, so Back does not return to it.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Launched through a PendingIntent with request code 22 and no flags.
        PendingIntent pi = PendingIntent.getActivity(App.context, 22, i, 0);
        try {
            pi.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }


}
