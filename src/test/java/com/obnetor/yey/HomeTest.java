/*
 * Drives each role's home screen with Robolectric against the stub server. Tests seed records into
 * server.store, log in, and wait until the views show them. They then tap tiles and bars and check
 * which screen starts and with which extras. started reads the application's queue of started
 * activities to find the screen a tap opened, so each call consumes the intents ahead of the
 * match. The push test sends the intent built by push twice: as a broadcast, and straight to
 * PopMessageActivity.
 */
package com.obnetor.yey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.obnetor.yey.model.Kaoqin;
import com.obnetor.yey.model.Qingjia;
import com.obnetor.yey.model.TzZyT2PBase;
import com.obnetor.yey.parent.CzjlListActivity;
import com.obnetor.yey.school.YnkqActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import stubserver.Store;

/** The home page of each role, its tiles and bars, and push notifications. */
public class HomeTest extends StubTest {

    /** Waits for the app to start this screen and gives the intent it was started with. */
    static Intent started(Class<?> screen) {
        // A one-slot array lets the polled lambda hand the matching intent out, since a captured
        // local must be effectively final.
        Intent[] got = new Intent[1];
        waitUntil("a start of " + screen.getSimpleName(), () -> {
            Intent i;
            // Each poll pops started intents until one names the screen's class. Any other intent
            // popped on the way is dropped for good, so a later started call cannot find it.
            // Intents with no component are skipped as well.
            while (got[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
                if (i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName())) got[0] = i;
            return got[0] != null;
        });
        return got[0];
    }

    static String barTitle(HomeActivity home, int bar) {
        // The bar's own id finds its container, and the title is looked up inside it, because
        // every bar reuses the same tv_nfbar_title id.
        return ((TextView) home.findViewById(bar).findViewById(R.id.tv_nfbar_title)).getText().toString();
    }

    /**
     * Seeds an attendance record of child uid with kind cat, marked by staff uid 2. It returns
     * what the store gives back, so a test can attach more fields, such as a leave.
     */
    private JsonObject kaoqin(int uid, int cat) {
        JsonObject k = new JsonObject();
        k.addProperty("uid", uid);
        k.addProperty("cat", cat);
        k.addProperty("opuid", 2);
        k.addProperty("opname", "王丽");
        return server.store.add("kaoqin", k);
    }

    @Test
    public void schoolPageShowsCardsAndItsTilesOpenTheirScreens() {
        // A menu for today with every meal blank except lunch, whose two dishes are joined by the
        // @~~@ separator that the menu form also writes; the second wucan property replaces the
        // blank.
        JsonObject sp = new JsonObject();
        sp.addProperty("spdate", Store.today());
        sp.addProperty("spweek", 1);
        for (String meal : new String[]{"zaocan", "jiacan1", "wucan", "jiacan2", "wancan"}) sp.addProperty(meal, "");
        sp.addProperty("wucan", "米饭@~~@青菜");
        server.store.add("shipu", sp);

        HomeActivity home = login("yangguang", "123456");
        assertTrue(App.user.superAdmin);
        assertEquals("YG2024", App.user.ztsbm);
        // The three cards load separately, so the wait holds until all are visible before their
        // texts are read.
        waitUntil("the cards", () -> home.findViewById(R.id.cl_fg_home_zx).getVisibility() == View.VISIBLE
                && home.findViewById(R.id.cl_fg_home_hd).getVisibility() == View.VISIBLE
                && home.findViewById(R.id.lv_fg_home_sp).getVisibility() == View.VISIBLE);
        // The cards must show the newest news title and activity head count, as Store.latest picks
        // them from the stub data, and the menu card must show today's date as yyyy/MM/dd.
        assertEquals(Store.latest(server.store.all("zixun")).get("title").getAsString(), text(home, R.id.tv_zxc_ht_title));
        assertEquals(Store.latest(server.store.all("huodong")).get("pep_cnt").getAsString(), text(home, R.id.tv_hdc_ht_cnt));
        assertEquals(new SimpleDateFormat("yyyy/MM/dd").format(new Date()), text(home, R.id.tv_fg_home_sp_date));

        click(home, R.id.itv_fg_home_s_bjkq);
        started(YnkqActivity.class);
        click(home, R.id.itv_fg_home_s_wy);
        assertEquals(1, started(DzWyListActivity.class).getIntExtra("cat", -1));
        // Tapping the activity card starts no screen; it selects the third tab, index 2.
        click(home, R.id.cl_fg_home_hd);
        assertEquals(2, HomeActivity.tabLayout.getSelectedTabPosition());
    }

    @Test
    public void teacherPageShowsBarsAndClassAttendanceAndOpensItsScreens() {
        // Two children in the class, one punched in and one absent: the rate is 1 of 2, shown as
        // 50.0%, and the list keeps only the other child, 陈二二.
        kaoqin(101, Kaoqin.CATS.Daka.val);
        kaoqin(103, Kaoqin.CATS.Queqin.val);
        HomeActivity home = login("13800000002", "123456");
        waitUntil("the attendance", () -> "50.0%".equals(text(home, R.id.tv_fg_home_t_kq_rate)));
        assertEquals("小一班", text(home, R.id.tv_fg_home_t_kq_bj));
        ListView kqs = home.findViewById(R.id.lv_fg_home_t_kq);
        assertEquals(1, kqs.getAdapter().getCount());
        assertEquals("陈二二", ((Map<?, ?>) kqs.getAdapter().getItem(0)).get("name"));
        waitUntil("the bars", () -> "张小明 小儿感冒颗粒".equals(barTitle(home, R.id.nbh_fg_home_t_nf_wy)));
        assertEquals("元旦放假通知", barTitle(home, R.id.nbh_fg_home_t_nf_tz));
        assertEquals("和爸爸妈妈读一本绘本", barTitle(home, R.id.nbh_fg_home_t_nf_zy));

        click(home, R.id.itv_fg_home_t_zlk);
        started(ZlkListActivity.class);
        click(home, R.id.nbh_fg_home_t_nf_wy);
        assertEquals(1, started(DzWyListActivity.class).getIntExtra("cat", -1));
    }

    @Test
    public void teacherAttendanceRowsShowTheirOwnKindAndColour() {
        // Row 0 is plain absence, drawn in bgBlue. Row 1 is attendance of kind Qingjia carrying a
        // sick leave: its label, 病假, comes from the leave's kind, and it is drawn in colorAccent.
        kaoqin(101, Kaoqin.CATS.Queqin.val);
        JsonObject qj = new JsonObject();
        qj.addProperty("cat", Qingjia.CATS.BingJia.val);
        kaoqin(103, Kaoqin.CATS.Qingjia.val).add("qj", qj);
        HomeActivity home = login("13800000002", "123456");
        ListView kqs = home.findViewById(R.id.lv_fg_home_t_kq);
        // Rows are read from the ListView's laid-out children, so the wait is for both children to
        // exist, not just for the adapter count.
        waitUntil("the attendance", () -> kqs.getChildCount() == 2);
        for (int i = 0; i < 2; i++) {
            View row = kqs.getChildAt(i);
            assertEquals(i == 0 ? "缺勤" : "病假", text(row, R.id.tv_lv_cell_fg_home_kq_t_kind));
            assertEquals(home.getResources().getColor(i == 0 ? R.color.bgBlue : R.color.colorAccent),
                    ((ColorDrawable) row.findViewById(R.id.cons_kq).getBackground()).getColor());
        }
    }

    @Test
    public void parentPageAfterPasswordLoginShowsTheChildsDayAndBars() {
        kaoqin(101, Kaoqin.CATS.Daka.val);
        HomeActivity home = login("13900000004", "123456");
        waitUntil("the diary", () -> "张小明的成长日记".equals(text(home, R.id.tv_fg_home_p_czjl_header)));
        waitUntil("the attendance", () -> "张小明".equals(text(home, R.id.tv_fg_home_p_kq_name)));
        assertEquals("打卡", text(home, R.id.tv_fg_home_p_kq_kq));
        waitUntil("the bars", () -> "周五穿园服".equals(barTitle(home, R.id.nbh_fg_home_p_nf_bjtz)));
        assertEquals("和爸爸妈妈读一本绘本", barTitle(home, R.id.nbh_fg_home_p_nf_zy));

        click(home, R.id.nbh_fg_home_p_nf_bjtz);
        // The class notice bar opens the notice list with the Tz kind, while the diary card opens
        // the growth records.
        assertEquals(TzZyT2PBase.CATS.Tz.val, started(TzZyListActivity.class).getIntExtra("cat", -1));
        click(home, R.id.cl_fg_home_p_czjl);
        started(CzjlListActivity.class);
    }

    @Test
    public void pushSwitchesHomeToFirstTabAndOpensItsScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // The channel with id 1 must exist once the app has started, before anyone logs in.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("1"));
        HomeActivity home = login("13900000004", "123456");
        assertTrue(App.user.bind2ImOk);
        // Leaving home on tab 2 lets the check below see the push switch it back to tab 0.
        home.switchToTab(2);

        app.sendBroadcast(push("班级通知", "明天穿园服"));
        waitUntil("the home tab", () -> HomeActivity.tabLayout.getSelectedTabPosition() == 0);
        // A push shows a toast of its title and summary joined by a comma.
        assertEquals("班级通知, 明天穿园服", lastToast());
        assertEquals(TzZyT2PBase.CATS.Tz.val, started(TzZyListActivity.class).getIntExtra("cat", -1));

        // A push titled 老师叮嘱 opens the medicine list with no cat extra, unlike the tile and bar,
        // which pass cat 1.
        app.sendBroadcast(push("老师叮嘱", "多喝水"));
        assertFalse(started(DzWyListActivity.class).hasExtra("cat"));

        // The same intent given directly to PopMessageActivity is routed by its title, just as the
        // broadcast is.
        open(PopMessageActivity.class, push("园内通知", "放假"));
        assertEquals(TzZyT2PBase.CATS.Tz.val, started(TzZyListActivity.class).getIntExtra("cat", -1));
    }

    /**
     * Builds the intent the push SDK delivers: its receive action, restricted to this package,
     * carrying a title, a summary and an ext bundle holding id 1.
     */
    private static Intent push(String title, String summary) {
        Bundle ext = new Bundle();
        ext.putString("id", "1");
        return new Intent("com.alibaba.sdk.android.push.RECEIVE").setPackage("com.obnetor.yey")
                .putExtra("title", title).putExtra("summary", summary).putExtra("ext", ext);
    }
}
