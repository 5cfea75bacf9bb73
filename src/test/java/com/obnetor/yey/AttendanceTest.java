/*
 * Drives the attendance screens end to end against the stub server. Each test seeds check-in
 * ("kaoqin") and leave ("qingjia") records straight into server.store, logs in and opens a screen
 * through openTile, waits for lists to fill, then compares the text the rows show with the figures
 * those records should yield. The helpers at the end build on waitUntil, text, type and next
 * inherited from StubTest. Most of them block on the main looper or the HTTP pool, so an assertion
 * only runs once the replies it depends on have landed. network rewrites Const.server and clears
 * toasts, so a test that counts failure toasts must call it before the load that fails.
 */
package com.obnetor.yey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static stubserver.Store.num;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obnetor.yey.model.Const;
import com.obnetor.yey.model.Qingjia;
import com.obnetor.yey.school.YnkqActivity;
import com.obnetor.yey.school.YnkqSMonthStat2Activity;
import com.obnetor.yey.teacher.BjkqTActivity;
import com.obnetor.yey.teacher.BjkqTMonthStat2Activity;
import com.obnetor.yey.views.RefreshListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.concurrent.ThreadPoolExecutor;

import stubserver.Store;
import stubserver.StubServer;

/** Attendance: a teacher's class day and month, a child's history, the kindergarten's day and month. */
public class AttendanceTest extends StubTest {
    /**
     * Epoch day used as the base for seeded records; MAR3 + 1 and MAR3 + 2 are the following days,
     * while MAR3 - 10 and MAR3 - 20 fall in the previous month and give it a row of its own.
     */
    static final long MAR3 = LocalDate.of(2025, 3, 3).toEpochDay();

    // ------------------------------------------------------------------ jobs

    @Test
    public void teacherChecksInThreeAndEntersLeaveForTwo() {
        Activity a = openTile("13800000003", R.id.itv_fg_home_t_bjkq, BjkqTActivity.class);
        AdapterView<?> grid = a.findViewById(R.id.gv_fg_t_bjkq_d);
        // The grid lists the class's five pupils. Tapping the first three marks them, and the
        // counter shows 3 before anything is posted.
        waitRows("the class", grid, 5);
        for (int i = 0; i < 3; i++) tap(grid, i);
        assertEquals("打卡人数:3", text(a, R.id.tv_fg_t_bjkq_d_dkrs));
        // a picked pupil keeps its colour when the grid redraws
        assertEquals(Color.WHITE, ((TextView) row(grid, 0).findViewById(R.id.t_kq_ss)).getCurrentTextColor());
        a.findViewById(R.id.btn_fg_t_bjkq_d_post).performClick();
        // shown at any point: the month tab's own "暂时无数据" may come after it
        waitUntil("the check-in", () -> ShadowToast.showedToast("打卡成功！"));
        // Each posted check-in is stored with cat 200, the same code checkin() seeds, so exactly
        // three such records means one per tapped pupil.
        assertEquals(3, server.store.where("kaoqin", k -> num(k, "cat", 0) == 200).size());

        AdapterView<?> help = a.findViewById(R.id.lv_fg_t_bjkq_d_help_qj), qjs = a.findViewById(R.id.lv_fg_t_bjkq_d);
        // The help list holds the pupils not checked in: 5 minus 3 leaves 2 rows.
        assertEquals(2, help.getAdapter().getCount());
        row(help, 0).findViewById(R.id.btn_lc_bjkq_t_hqj).performClick();
        // Picks item 1 of the category dialog and item 2 of both date dialogs, then types the
        // reason.
        fillLeave(a, 1, 2, 2, "发烧");
        a.findViewById(R.id.btn_v_qj_fq_post).performClick();
        waitRows("the first leave", qjs, 1);
        // the second popup keeps the form's picks and fills its own leave
        row(help, 1).findViewById(R.id.btn_lc_bjkq_t_hqj).performClick();
        a.findViewById(R.id.btn_v_qj_fq_post).performClick();
        waitRows("the second leave", qjs, 2);
        // The leaves list keeps the order of the help rows, and a one-day span reads "1天".
        assertEquals("孙小朵", ((Qingjia) qjs.getAdapter().getItem(0)).user.name);
        assertEquals("周小虎", ((Qingjia) qjs.getAdapter().getItem(1)).user.name);
        assertEquals("1天", text(row(qjs, 0), R.id.textView120));
        // In the store, the second leave (index 1) carries state 200, and the first belongs to uid
        // 106.
        assertEquals(200, num(server.store.all("qingjia").get(1), "state", 0));
        assertEquals(106, num(server.store.all("qingjia").get(0), "uid", 0));
    }

    @Test
    public void parentSeesTheChildsMonthsThenDays() {
        // Pupil 101 checks in on the first day and pupil 103 on the second. 101 has a sick leave
        // on the third day, and a check-in ten days earlier gives the list a second month.
        checkin(101, MAR3);
        checkin(103, MAR3 + 1);
        leave(server.store, 101, 2, 200, MAR3 + 2, MAR3 + 2, 1);
        checkin(101, MAR3 - 10);
        Activity a = openTile("13900000004", R.id.itv_fg_home_p_kq, KaoqinListActivity.class);
        AdapterView<?> ms = a.findViewById(R.id.lv_act_kql_ms), ds = a.findViewById(R.id.lv_act_kql_ds);
        waitRows("the months", ms, 2);
        View m = row(ms, 0);
        // Worked figures: 101 attended 1 of the 3 days that have records, giving 1/3 = 33.33%. The
        // other 2 days, the leave day among them, count as absent.
        assertEquals("2025/03 1 2 33.33% 张小明", text(m, R.id.tv_lc_kql_ms_month) + " " + text(m, R.id.tv_lc_kql_ms_cqts) + " "
                + text(m, R.id.tv_lc_kql_ms_qqts) + " " + text(m, R.id.tv_lc_kql_ms_cql) + " " + text(m, R.id.tv_lc_kql_ms_name));
        // February is left for March before its days come: only March's show
        tap(ms, 1);
        click(a, R.id.btn_act_kql_ds_back);
        tap(ms, 0);
        // Waiting on the title alone leaves the earlier month's reply possibly in flight. settle
        // lets every reply arrive first, so the count of 3 proves a late reply did not replace
        // this month's days.
        waitUntil("March", () -> "2025/03".equals(text(a, R.id.tv_act_kql_ds_title)));
        settle();
        assertEquals(3, ds.getAdapter().getCount());
        // A check-in seeded 600 seconds into the epoch day is expected to read 08:10 on this
        // screen.
        assertEquals("3 打卡 08:10", dayRow(row(ds, 0)));
        assertEquals("4 缺勤 ", dayRow(row(ds, 1)));
        assertEquals("5 请假 病假", dayRow(row(ds, 2)));
    }

    @Test
    public void teacherSeesMonthsThenPupilsThenDays() {
        // Pupil 102 checks in on both days. 104 checks in on the first and has a personal leave on
        // the second. The leave twenty days back gives the previous month its row.
        checkin(102, MAR3);
        checkin(104, MAR3);
        checkin(102, MAR3 + 1);
        leave(server.store, 104, 1, 200, MAR3 + 1, MAR3 + 1, 1);
        leave(server.store, 104, 1, 200, MAR3 - 20, MAR3 - 20, 1);
        Activity a = openTile("13800000003", R.id.itv_fg_home_t_bjkq, BjkqTActivity.class);
        AdapterView<?> months = a.findViewById(R.id.lv_fg_t_bjkq_mon_stat);
        waitRows("the months", months, 2);
        View m = row(months, 0);
        // Worked figures: 5 pupils over the 2 days with records make 10 pupil-days. 3 check-ins
        // give 30.0%, and the other 7 form the absence count in the last column.
        assertEquals("2025/03 5 30.0% 7", text(m, R.id.tv_lc_bjkq_t_mon_stat_mon) + " " + text(m, R.id.tv_lc_bjkq_t_mon_stat_bjrs)
                + " " + text(m, R.id.tv_lc_bjkq_t_mon_stat_cql) + " " + text(m, R.id.tv_lc_bjkq_t_mon_stat_qqrc));
        // a whole rate (February's 0) comes as an integer
        assertEquals("0.0%", text(row(months, 1), R.id.tv_lc_bjkq_t_mon_stat_cql));
        tap(months, 0);
        BjkqTMonthStat2Activity s = next(BjkqTMonthStat2Activity.class);
        AdapterView<?> pupils = s.findViewById(R.id.lv_act_t_bjkq_stat2), days = s.findViewById(R.id.lv_act_t_bjkq_stat3);
        waitRows("the pupils", pupils, 5);
        // Per pupil: 102 is present on both days (2, 0, 100.0%), and 104 once, with one leave day
        // (1, 1, 50.0%).
        assertEquals("陈一一 2 0 100.0%", pupilRow(row(pupils, 0)));
        assertEquals("赵小雨 1 1 50.0%", pupilRow(row(pupils, 1)));
        tap(pupils, 1);
        waitRows("the days", days, 2);
        assertEquals("赵小雨", text(s, R.id.tv_bjkq_t_mon_stat3_head_name));
        assertEquals("4 请假 事假", statDayRow(row(days, 1)));
    }

    @Test
    public void schoolSeesTodayAndTheMonthPerPupil() {
        // Seeded on Store.today() because this screen reports the current day, not a fixed one.
        long today = Store.today();
        checkin(102, today);
        leave(server.store, 106, 2, 200, today, today, 1);
        Activity a = openTile("yangguang", R.id.itv_fg_home_s_bjkq, YnkqActivity.class);
        AdapterView<?> qjs = a.findViewById(R.id.lv_fg_t_bjkq_d), months = a.findViewById(R.id.lv_fg_t_bjkq_mon_stat);
        waitRows("today's leave", qjs, 1);
        // Seven pupils across the kindergarten, one of them checked in today.
        assertEquals("7 打卡人数:1", text(a, R.id.tv_fg_t_bjkq_d_bjrs) + " " + text(a, R.id.tv_fg_t_bjkq_d_dkrs));
        assertEquals("中一班 1天", text(row(qjs, 0), R.id.textView114) + " " + text(row(qjs, 0), R.id.textView120));
        waitRows("the month", months, 1);
        assertEquals("7 50.0%", text(row(months, 0), R.id.tv_lc_bjkq_t_mon_stat_bjrs) + " " + text(row(months, 0), R.id.tv_lc_bjkq_t_mon_stat_cql));
        tap(months, 0);
        YnkqSMonthStat2Activity s = next(YnkqSMonthStat2Activity.class);
        assertEquals("7 50.0%", text(s, R.id.tv_bjkq_t_mon_stat2_bjrs) + " " + text(s, R.id.tv_bjkq_t_mon_stat2_cql));
        AdapterView<?> pupils = s.findViewById(R.id.lv_act_t_bjkq_stat2), days = s.findViewById(R.id.lv_act_t_bjkq_stat3);
        // The school's pupils list covers all seven; row 1 is pupil 102 with its single check-in.
        waitRows("the pupils", pupils, 7);
        assertEquals("陈一一 1 0 100.0%", pupilRow(row(pupils, 1)));
        tap(pupils, 1);
        waitRows("the days", days, 1);
        assertEquals("陈一一", text(s, R.id.tv_bjkq_t_mon_stat3_head_name));
        assertEquals(LocalDate.ofEpochDay(today).getDayOfMonth() + " 打卡 08:10", statDayRow(row(days, 0)));
    }

    // ------------------------------------------------------------------ rules

    /** A teacher's own history holds its leave days, pending ones too; a class without records says so. */
    @Test
    public void teacherOwnHistoryAndEmptyMonths() {
        // The leave belongs to user 2, a teacher, and its state is 101, not 200. It spans two
        // days, so the month row reads 0 attended and 2 absent.
        leave(server.store, 2, 1, 101, MAR3, MAR3 + 1, 1);
        HomeActivity home = login("13800000002", "123456");
        home.findViewById(R.id.itv_fg_home_t_jskq).performClick();
        Activity a = next(KaoqinListActivity.class);
        AdapterView<?> ms = a.findViewById(R.id.lv_act_kql_ms);
        waitRows("the months", ms, 1);
        assertEquals("0 2 0.0% 王丽", text(row(ms, 0), R.id.tv_lc_kql_ms_cqts) + " " + text(row(ms, 0), R.id.tv_lc_kql_ms_qqts)
                + " " + text(row(ms, 0), R.id.tv_lc_kql_ms_cql) + " " + text(row(ms, 0), R.id.tv_lc_kql_ms_name));
        home.findViewById(R.id.itv_fg_home_t_bjkq).performClick();
        next(BjkqTActivity.class);
        // This teacher's class has no attendance records, so the screen only toasts its empty
        // message.
        waitUntil("no data", () -> "暂时无数据".equals(lastToast()));
    }

    /** A refused leave neither shows on the day nor blocks a new leave for it. */
    @Test
    public void refusedLeaveDropsOut() {
        long today = Store.today();
        // State 404 marks the leave refused. It covers today, so it would otherwise appear in
        // today's list and remove the pupil from the help list.
        leave(server.store, 106, 1, 404, today, today, 1);
        Activity a = openTile("13800000003", R.id.itv_fg_home_t_bjkq, BjkqTActivity.class);
        AdapterView<?> grid = a.findViewById(R.id.gv_fg_t_bjkq_d), qjs = a.findViewById(R.id.lv_fg_t_bjkq_d);
        waitRows("the class", grid, 5);
        assertEquals(0, qjs.getAdapter().getCount());
        a.findViewById(R.id.btn_fg_t_bjkq_d_post).performClick();
        AdapterView<?> help = a.findViewById(R.id.lv_fg_t_bjkq_d_help_qj);
        // After posting with nobody picked, all five pupils still need help, including the refused
        // one in row 3.
        assertEquals(5, help.getAdapter().getCount());
        row(help, 3).findViewById(R.id.btn_lc_bjkq_t_hqj).performClick();
        fillLeave(a, 2, 2, 2, "咳嗽");
        a.findViewById(R.id.btn_v_qj_fq_post).performClick();
        waitRows("the leave", qjs, 1);
        assertEquals(106, ((Qingjia) qjs.getAdapter().getItem(0)).user.uid);
    }

    /** A load that fails, as without a network, closes its loading bar. */
    @Test
    public void aFailedLoadClosesTheLoadingBar() {
        // One check-in gives the school's month list a row to tap once the network is back.
        checkin(102, MAR3);
        HomeActivity home = login("yangguang", "123456");
        network(server, false);
        home.findViewById(R.id.itv_fg_home_s_bjkq).performClick();
        next(YnkqActivity.class);
        // Opening the school screen with the network down is expected to give two failure toasts,
        // one per failed load.
        failed(2);
        network(server, true);
        home.findViewById(R.id.itv_fg_home_s_bjkq).performClick();
        AdapterView<?> months = next(YnkqActivity.class).findViewById(R.id.lv_fg_t_bjkq_mon_stat);
        waitRows("the month", months, 1);
        network(server, false);
        tap(months, 0);
        next(YnkqSMonthStat2Activity.class);
        failed(1);
        network(server, true);
        tap(months, 0);
        AdapterView<?> pupils = next(YnkqSMonthStat2Activity.class).findViewById(R.id.lv_act_t_bjkq_stat2);
        waitRows("the pupils", pupils, 7);
        network(server, false);
        tap(pupils, 1);
        failed(1);

        // The same cycle for the teacher's screens: open while up, drop the network, tap, then
        // expect one failure and a closed loading bar.
        network(server, true);
        Activity a = openTile("13800000003", R.id.itv_fg_home_t_bjkq, BjkqTActivity.class);
        months = a.findViewById(R.id.lv_fg_t_bjkq_mon_stat);
        waitRows("the class's month", months, 1);
        network(server, false);
        tap(months, 0);
        next(BjkqTMonthStat2Activity.class);
        failed(1);
        network(server, true);
        tap(months, 0);
        pupils = next(BjkqTMonthStat2Activity.class).findViewById(R.id.lv_act_t_bjkq_stat2);
        waitRows("the class's pupils", pupils, 5);
        network(server, false);
        tap(pupils, 1);
        failed(1);
    }

    // ------------------------------------------------------------------ helpers

    /** Points the app at its server, or at a path the server doesn't serve, as if the network were down. */
    static void network(StubServer server, boolean up) {
        // Appending "down/" keeps the same host but asks for paths the server does not serve, so
        // requests fail while the server stays up. Resetting toasts makes failed(n) count only the
        // toasts shown after this switch.
        Const.server = server.base() + (up ? "" : "down/");
        ShadowToast.reset();
    }

    /** Waits for n failed loads and checks that no loading bar stays up. */
    static void failed(int n) {
        // Counts every toast since the last reset, so n must match the failures since network()
        // was called. getLatestDialog must not be null here, so a loading dialog has to have been
        // shown.
        waitUntil("the failures", () -> ShadowToast.shownToastCount() == n);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Lets every request in flight answer. */
    static void settle() {
        // Cast to ThreadPoolExecutor to read getActiveCount. Both checks are needed because a
        // reply whose request has finished may still wait on the main looper.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) App.eHttp.getThreadPool();
        waitUntil("the replies", () -> pool.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
    }

    static Activity openTile(String account, int tile, Class<? extends Activity> screen) {
        HomeActivity home = login(account, "123456");
        // For a parent, waits until login has set a current child before any tile is tapped.
        if (App.user.isParent()) waitUntil("the child", () -> App.user.curChildId > 0);
        home.findViewById(tile).performClick();
        return next(screen);
    }

    void checkin(int uid, long day) {
        // optime is in epoch seconds: the day times 86400, plus 600. For example, day 1 gives
        // 87000, ten minutes into that day.
        server.store.add("kaoqin", JsonParser.parseString("{\"uid\":" + uid + ",\"cat\":200,\"optime\":" + (day * 86400 + 600) + "}")
                .getAsJsonObject());
    }

    static JsonObject leave(Store db, int uid, int cat, int state, long t1, long t2, long age) {
        // Takes the name from the student record when uid is a pupil, else from the user record,
        // so a teacher's own leave works too.
        String name = Store.str(db.student(uid) != null ? db.student(uid) : db.user(uid), "name");
        // t1 and t2 are epoch days. optime lies age before Store.now(), so a larger age dates the
        // leave earlier.
        return db.add("qingjia", JsonParser.parseString("{\"uid\":" + uid + ",\"name\":\"" + name + "\",\"cls\":\"中一班\",\"cat\":" + cat
                + ",\"state\":" + state + ",\"t1\":" + t1 + ",\"t2\":" + t2 + ",\"bz\":\"\",\"info\":\"事由\",\"opname\":\"王丽\",\"optime\":"
                + (Store.now() - age) + "}").getAsJsonObject());
    }

    static void fillLeave(Activity a, int cat, int t1, int t2, String info) {
        pick(a.findViewById(R.id.btn_v_qj_fq_cat), cat);
        pick(a.findViewById(R.id.btn_v_qj_fq_t1), t1);
        pick(a.findViewById(R.id.btn_v_qj_fq_t2), t2);
        type(a, R.id.et_v_qj_fq_info, info);
    }

    static void pick(View button, int index) {
        button.performClick();
        // Relies on the button having just opened an AlertDialog. The positive button confirms the
        // checked item, and idling the main looper runs whatever the confirmation posted.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(d).clickOnItem(index);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitRows(String what, AdapterView<?> lv, int n) {
        // The adapter is null until the first reply, so it is checked before its count.
        waitUntil(what, () -> lv.getAdapter() != null && lv.getAdapter().getCount() == n);
    }

    static View row(AdapterView<?> lv, int i) {
        // Builds a fresh row with no recycled view, so the row reflects the adapter's current data
        // even if the list was never laid out.
        return lv.getAdapter().getView(i, null, lv);
    }

    static void tap(AdapterView<?> lv, int i) {
        // Passes the index as both position and id.
        lv.performItemClick(row(lv, i), i, i);
    }

    /** Pulls the list down from its top (dy > 0), or up once scrolled to its end (dy < 0), as a finger would. */
    static void pull(RefreshListView lv, int dy) {
        int n = lv.getAdapter().getCount();
        // For a pull down, onScroll gets first visible 0 with all n visible. For a pull up, it
        // gets first 1 with n-1 visible, so first plus visible equals n, the end. For example,
        // n=10 gives 1+9=10.
        lv.onScroll(lv, dy > 0 ? 0 : 1, dy > 0 ? n : n - 1, n);
        lv.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        long t = SystemClock.uptimeMillis();
        // All three events share one timestamp. The finger starts at y=500 and moves by dy, so dy
        // alone sets the pull distance.
        lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 500, 0));
        lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 0, 500 + dy, 0));
        lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 500 + dy, 0));
    }

    static String dayRow(View r) {
        return text(r, R.id.tv_lc_kql_ds_date) + " " + text(r, R.id.tv_lc_kql_ds_cat) + " " + text(r, R.id.tv_lc_kql_ds_time);
    }

    static String pupilRow(View r) {
        return text(r, R.id.tv_lcbjkq_t_m_stat2_name) + " " + text(r, R.id.tv_lcbjkq_t_m_stat2_cqts) + " "
                + text(r, R.id.tv_lcbjkq_t_m_stat2_qqts) + " " + text(r, R.id.tv_lcbjkq_t_m_stat2_cql);
    }

    static String statDayRow(View r) {
        return text(r, R.id.tv_lcbjkq_t_stat3_daten) + " " + text(r, R.id.tv_lcbjkq_t_stat3_kqcat) + " " + text(r, R.id.tv_lcbjkq_t_stat3_kqbz);
    }
}
