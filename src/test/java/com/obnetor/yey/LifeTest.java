/*
 * Runs the menu, growth-record and album screens against the stub server, checking what each role
 * sees and what lands in server.store. rows and texts flatten a list into one string of its
 * visible texts, so assertions can match whole rows with plain text or a regex. menu, records and
 * photo are shared steps: log in and open a tile, open the parent's record list, and fill an image
 * slot with a picked picture. Several tests point the app at an unreachable host on port 1 to
 * force a failed refresh or upload.
 */
package com.obnetor.yey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.obnetor.yey.parent.CzjlAddActivity;
import com.obnetor.yey.parent.CzjlItemActivity;
import com.obnetor.yey.parent.CzjlListActivity;
import com.obnetor.yey.school.ShipuAddActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import stubserver.Store;

/** Items 7-9: the weekly menu, growth records and the album application. */
public class LifeTest extends StubTest {

    /** The texts of every row of a list, as its adapter draws them. */
    static String rows(ListView lv) {
        // The adapter builds each row afresh with no convertView, so rows scrolled off screen
        // count as well. A list with no adapter gives the empty string. For a row with visible
        // TextViews 早餐 and 小米粥, the result is 早餐|小米粥.
        List<String> out = new ArrayList<>();
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) texts(lv.getAdapter().getView(i, null, lv), out);
        return String.join("|", out);
    }

    /**
     * Collects texts depth first. Only each TextView's own visibility is checked, so a visible
     * TextView inside a hidden layout is still collected.
     */
    static void texts(View v, List<String> out) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    static ShipuActivity menu(String account, int tile) {
        HomeActivity home = login(account, "123456");
        // The tile is waited for, because the home page may not have it yet right after login.
        waitUntil("the home tiles", () -> home.findViewById(tile) != null);
        click(home, tile);
        return next(ShipuActivity.class);
    }

    // ------------------------------------------------------------------ 7. the weekly menu

    @Test
    public void schoolAddsTodaysMenuAndEveryRoleSeesIt() {
        ShipuActivity sp = menu("yangguang", R.id.itv_fg_home_s_shipu);
        // With no menu seeded, the week starts empty and shows its tip.
        waitUntil("the empty week", () -> sp.findViewById(R.id.tv_act_sp_tip).getVisibility() == View.VISIBLE);
        click(sp, R.id.btn_act_sp_2add);
        ShipuAddActivity add = next(ShipuAddActivity.class);
        type(add, R.id.et_act_spa_zaocan_1, "小米粥");
        type(add, R.id.et_act_spa_zaocan_3, "鸡蛋");
        type(add, R.id.et_act_spa_wucan_1, "米饭");
        click(add, R.id.btn_act_spa_post);
        waitUntil("saved", () -> "保存成功".equals(lastToast()));
        JsonObject day = server.store.all("shipu").get(0);
        assertEquals(Store.today(), day.get("spdate").getAsLong());
        // Breakfast slots 1 and 3 filled and slot 2 left blank are stored as three parts joined by
        // @~~@. The blank keeps its place: 小米粥, empty, 鸡蛋.
        assertEquals("小米粥@~~@@~~@鸡蛋", day.get("zaocan").getAsString());

        // Tile ids are kept as strings in the table and parsed back, pairing the parent's and the
        // teacher's menu tiles with their accounts.
        for (String[] who : new String[][]{{"13900000004", "" + R.id.itv_fg_home_p_sp}, {"13800000002", "" + R.id.itv_fg_home_t_shipu}}) {
            ShipuActivity seen = menu(who[0], Integer.parseInt(who[1]));
            ListView lv = seen.findViewById(R.id.lv_act_sp_spw);
            waitUntil("the day's menu", () -> rows(lv).contains("小米粥"));
            // The regex expects breakfast's blank middle slot as an empty text between 小米粥 and 鸡蛋,
            // followed by the snack and lunch headings. The add button is hidden for these roles.
            assertTrue(rows(lv), rows(lv).matches(".*\\|早餐\\|小米粥\\|\\|鸡蛋\\|加餐\\|.*\\|午餐\\|米饭\\|.*"));
            assertEquals(View.GONE, seen.findViewById(R.id.btn_act_sp_2add).getVisibility());
        }
    }

    @Test
    public void schoolEditsADayAndADayWithAMenuAnswers303() {
        // Seeds last week's menu and keeps the record menuOn returns, which the save below is
        // checked against.
        JsonObject day = menuOn(Store.today() - 7, "面条");
        ShipuActivity sp = menu("yangguang", R.id.itv_fg_home_s_shipu);
        click(sp, R.id.btn_act_sp_week_prev);
        ListView lv = sp.findViewById(R.id.lv_act_sp_spw);
        waitUntil("last week's menu", () -> rows(lv).contains("面条"));
        // The modify button is taken from a freshly built view of row 0 and clicked there.
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.btn_lc_spwhl_2modify).performClick();
        ShipuAddActivity edit = next(ShipuAddActivity.class);
        assertEquals("面条", text(edit, R.id.et_act_spa_zaocan_1));
        // An edit keeps its day, so the date field is disabled.
        assertFalse(edit.findViewById(R.id.tv_act_spa_date).isEnabled());
        type(edit, R.id.et_act_spa_zaocan_1, "馄饨");
        click(edit, R.id.btn_act_spa_post);
        waitUntil("saved", () -> "保存成功".equals(lastToast()));
        // The save updated the existing record: breakfast now holds the new dish followed by two
        // blank slots, and the menu count stays 1.
        assertEquals("馄饨@~~@@~~@", day.get("zaocan").getAsString());
        assertEquals(1, server.store.all("shipu").size());

        // Tomorrow already has a menu, so adding another one for that day must be refused.
        menuOn(Store.today() + 1, "粥");
        ShipuAddActivity add = open(ShipuAddActivity.class, new Intent());
        click(add, R.id.tv_act_spa_date);
        AlertDialog dates = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Item 11 of the date list is picked and confirmed; the wait checks that this set
        // tomorrow's date.
        shadowOf(dates).clickOnItem(11);
        dates.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String tomorrow = java.time.LocalDate.now().plusDays(1).format(java.time.format.DateTimeFormatter.ofPattern("yyyy/MM/dd"));
        waitUntil("tomorrow chosen", () -> tomorrow.equals(text(add, R.id.tv_act_spa_date)));
        type(add, R.id.et_act_spa_wancan_2, "饺子");
        click(add, R.id.btn_act_spa_post);
        // The server refuses the duplicate day, the app shows its failure toast, and the store
        // still holds just the two menus.
        waitUntil("refused", () -> "操作失败，请重试".equals(lastToast()));
        assertEquals(2, server.store.all("shipu").size());
    }

    @Test
    public void weeksStepBackAndForthOneAtMost() {
        // One menu this week and one next week.
        menuOn(Store.today(), "豆浆");
        menuOn(Store.today() + 7, "包子");
        ShipuActivity sp = menu("13900000004", R.id.itv_fg_home_p_sp);
        ListView lv = sp.findViewById(R.id.lv_act_sp_spw);
        waitUntil("this week", () -> rows(lv).contains("豆浆"));
        click(sp, R.id.btn_act_sp_week_next);
        assertEquals("", rows(lv)); // drawn while next week loads
        // Requiring sp.spw to be set keeps the wait from passing on rows drawn before the new week
        // arrives.
        waitUntil("next week", () -> sp.spw != null && rows(lv).contains("包子") && !rows(lv).contains("豆浆"));
        assertEquals("下一周", text(sp, R.id.tv_act_sp_week_0));
        // The view goes at most one week ahead, so the next button is disabled there.
        assertFalse(sp.findViewById(R.id.btn_act_sp_week_next).isEnabled());
        click(sp, R.id.btn_act_sp_week_prev);
        waitUntil("this week again", () -> sp.spw != null && rows(lv).contains("豆浆"));
        click(sp, R.id.btn_act_sp_week_prev);
        // Two steps back reach last week, which has no menu, so its tip shows.
        waitUntil("last week, empty", () -> sp.findViewById(R.id.tv_act_sp_tip).getVisibility() == View.VISIBLE);
        int[] frames = {0};
        // Lets the check be polled more times first: frames goes 0, 1, 2, 3 and passes on the
        // fifth poll. Any late redraw of the label, buttons or rows happens before they are
        // checked.
        waitUntil("a few frames", () -> frames[0]++ > 3);
        assertEquals("上一周", text(sp, R.id.tv_act_sp_week_0));
        assertFalse(sp.findViewById(R.id.btn_act_sp_week_prev).isEnabled());
        assertEquals(0, lv.getChildCount());
    }

    /**
     * spweek groups days seven at a time with an offset of 3. Days 4 through 10 give (7 to 13)/7 =
     * 1, day 3 gives 0 and day 11 gives 2. Every meal is blank except breakfast.
     */
    JsonObject menuOn(long spdate, String zaocan) {
        JsonObject d = new JsonObject();
        d.addProperty("spdate", spdate);
        d.addProperty("spweek", (spdate + 3) / 7);
        for (String m : new String[]{"zaocan", "jiacan1", "wucan", "jiacan2", "wancan"}) d.addProperty(m, m.equals("zaocan") ? zaocan : "");
        return server.store.add("shipu", d);
    }

    @Test
    public void emptyFormsAreRefusedBeforeSending() {
        ShipuAddActivity sp = open(ShipuAddActivity.class, new Intent());
        // A field holding only spaces counts as empty, so the menu form refuses before sending.
        type(sp, R.id.et_act_spa_wucan_2, "  ");
        click(sp, R.id.btn_act_spa_post);
        assertEquals("请填写数据", lastToast());
        CzjlAddActivity jl = open(CzjlAddActivity.class, new Intent());
        type(jl, R.id.et_act_czjla_title, "标题");
        click(jl, R.id.btn_act_czjla_post);
        // A title without content is refused as well.
        assertEquals("标题或内容未填写", lastToast());
        assertTrue(sp.findViewById(R.id.btn_act_spa_post).isEnabled() && jl.findViewById(R.id.btn_act_czjla_post).isEnabled());
        assertTrue(server.store.all("shipu").isEmpty());
        // Nothing was stored: there is no menu, and the growth records stay at the 2 the stub
        // starts with.
        assertEquals(2, server.store.all("czjl").size());
    }

    // ------------------------------------------------------------------ 8. growth records

    /** Parent 13900000004's growth records of 张小明 (uid 101), opened from the home tile. */
    CzjlListActivity records() {
        HomeActivity home = login("13900000004", "123456");
        click(home, R.id.itv_fg_home_p_czjl);
        CzjlListActivity list = next(CzjlListActivity.class);
        // The child summary fills in only after the records load, so a non-empty text marks the
        // list as ready.
        waitUntil("the records", () -> !text(list, R.id.tv_act_czjll_child_0).isEmpty());
        return list;
    }

    /**
     * Seeds a record of child 101 whose content is its title plus 的内容. qnids, when given, lists
     * photo keys separated by ;.
     */
    JsonObject record(String title, long optime, String qnids) {
        JsonObject c = new JsonObject();
        c.addProperty("stuuid", 101);
        c.addProperty("stuname", "张小明");
        c.addProperty("title", title);
        c.addProperty("content", title + "的内容");
        c.addProperty("optime", optime);
        if (qnids != null) c.addProperty("qnids", qnids);
        return server.store.add("czjl", c);
    }

    @Test
    public void recordsShowTotalsAndLoadPageByPage() {
        // Ten records with rising times, the last with two photo keys; together with the stub's
        // own 2 there are 12.
        for (int i = 0; i < 10; i++) record("记录" + i, 1790000000L + i, i == 9 ? "k1;k2" : null);
        CzjlListActivity list = records();
        ListView lv = list.findViewById(R.id.lv_act_czjll_czjls);
        assertEquals("张小明", text(list, R.id.tv_act_czjll_head_child_name));
        assertTrue(text(list, R.id.tv_act_czjll_child_0).startsWith("张小明\n最新2026/12/"));
        // The first page holds 10 rows, and the header totals count what is loaded: 10 records and
        // 2 photos, from k1;k2.
        assertEquals(10, lv.getAdapter().getCount());
        assertEquals("10", text(list, R.id.cl_tv_czjll_header_jl_tot));
        assertEquals("2", text(list, R.id.cl_tv_czjll_header_pic_tot));
        assertTrue(rows(lv).startsWith("学会了一首儿歌|"));

        list.onLoading(lv.getId()); // as the list calls its listener on a pull-up
        // The next page brings the remaining 2 and the total follows to 12. The last row is 记录0,
        // the earliest of the records added here.
        waitUntil("the next page", () -> lv.getAdapter().getCount() == 12);
        assertEquals("12", text(list, R.id.cl_tv_czjll_header_jl_tot));
        assertTrue(rows(lv).endsWith("记录0|记录0的内容|2026/09/21"));

        // An unreachable server makes the pull-down refresh fail. Once isWorking clears, the list
        // must still hold its 12 rows and still open an item.
        com.obnetor.yey.model.Const.server = "http://127.0.0.1:1/"; // offline
        ActivityTest.pullDown(lv, 600);
        waitUntil("the failed refresh", () -> !((com.obnetor.yey.views.RefreshListView) lv).isWorking);
        assertEquals(12, lv.getAdapter().getCount());
        lv.performItemClick(null, 11, 0);
        next(CzjlItemActivity.class);
    }

    @Test
    public void oneRecordShowsItsPhotosAndIsDeleted() {
        server.store.files.put("p1", new byte[]{1});
        // The store holds a file for p1 and none for p2, yet both keys still become slider URLs
        // under qn/.
        JsonObject c = record("去公园", Store.now(), "p1;p2");
        CzjlListActivity list = records();
        ListView lv = list.findViewById(R.id.lv_act_czjll_czjls);
        lv.performItemClick(null, 0, 0);
        CzjlItemActivity item = next(CzjlItemActivity.class);
        waitUntil("the record", () -> "去公园".equals(text(item, R.id.tv_act_czjli_title)));
        assertEquals("张小明", text(item, R.id.tv_act_czjli_head_name));
        // 6 matches the character count of the content 去公园的内容, and 2 matches the number of photo
        // keys.
        assertEquals("6", text(item, R.id.tv_act_czjli_cnt_t));
        assertEquals("2", text(item, R.id.tv_act_czjli_cnt_p));
        com.daimajia.slider.library.SliderLayout slider = item.findViewById(R.id.my_view_img_slider);
        assertEquals(View.VISIBLE, item.findViewById(R.id.img_slider_container_act_czjli).getVisibility());
        for (int i = 0; i < 2; i++) {
            slider.setCurrentPosition(i, false);
            assertEquals(server.base() + "qn/p" + (i + 1), slider.getCurrentSlider().getUrl());
        }

        click(item, R.id.fabtn_act_czjli_del);
        // Deleting asks first. The confirm button of the dialog sends the request, and the screen
        // finishes once it succeeds.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btn_dlg_cfm_ok).performClick();
        waitUntil("deleted", () -> item.isFinishing());
        assertEquals("删除成功", lastToast());
        assertNull(server.store.find("czjl", c.get("id").getAsInt()));

        lv.performItemClick(null, 0, 0); // the list, not reloaded yet, still shows it
        CzjlItemActivity gone = next(CzjlItemActivity.class);
        // Opening the deleted record waits until the latest dialog is no longer showing; the title
        // is then left empty.
        waitUntil("the reply", () -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        assertEquals("", text(gone, R.id.tv_act_czjli_title));
    }

    /** Taps an image slot, answers the gallery with a one-colour picture and waits for its upload. */
    static String photo(Activity a, int slot, int color) {
        View iv = a.findViewById(slot);
        iv.performClick();
        pickPhoto(a, color);
        // A slot counts as done once it is enabled again and tagged with the upload's key, which
        // photo returns.
        waitUntil("the upload", () -> iv.getTag() != null && iv.isEnabled());
        return (String) iv.getTag();
    }

    @Test
    public void parentAddsARecordWithPhotosAndEditsIt() {
        CzjlListActivity list = records();
        click(list, R.id.btn_act_czjll_2add);
        CzjlAddActivity add = next(CzjlAddActivity.class);
        type(add, R.id.et_act_czjla_title, "画画");
        click(add, R.id.et_act_czjla_content);
        type(add, R.id.et_act_czjla_full, "画了一只大象");
        click(add, R.id.btn_act_czjla_full_ok);
        View iv1 = add.findViewById(R.id.iv_act_czjla_1);
        iv1.performClick();
        pickPhoto(add, 0xffff0000); // the third slot is tapped while this one uploads
        String k3 = photo(add, R.id.iv_act_czjla_3, 0xff00ff00);
        // Slot 1 finishes after slot 3 was started, and each upload still gets its own key.
        waitUntil("the first upload", () -> iv1.getTag() != null && iv1.isEnabled());
        String k1 = (String) iv1.getTag();
        assertEquals("上传成功!", lastToast());
        assertFalse(k1.equals(k3));
        click(add, R.id.btn_act_czjla_post);
        waitUntil("saved", add::isFinishing);
        JsonObject c = Store.latest(server.store.all("czjl"));
        // Keys are saved in slot order joined by ;, and the empty slot 2 adds nothing.
        assertEquals(k1 + ";" + k3, c.get("qnids").getAsString());
        assertTrue(server.store.files.containsKey(k1) && server.store.files.containsKey(k3));
        // Class and author are filled from the logged-in parent's data, not typed in.
        assertEquals("画了一只大象|张小明|小一班|张伟", String.join("|", Store.str(c, "content"), Store.str(c, "stuname"),
                Store.str(c, "stuclass"), Store.str(c, "opname")));

        CzjlItemActivity item = open(CzjlItemActivity.class, new Intent().putExtra("id", c.get("id").getAsInt()));
        waitUntil("the record", () -> "画画".equals(text(item, R.id.tv_act_czjli_title)));
        click(item, R.id.fabtn_act_czjli_2edit);
        CzjlAddActivity edit = next(CzjlAddActivity.class);
        assertEquals("画了一只大象", text(edit, R.id.et_act_czjla_content));
        // Tapping a slot that has a photo asks to remove it; the positive button clears the slot's
        // tag.
        edit.findViewById(R.id.iv_act_czjla_1).performClick();
        AlertDialog del = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        del.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the photo dropped", () -> edit.findViewById(R.id.iv_act_czjla_1).getTag() == null);
        type(edit, R.id.et_act_czjla_title, "画大象");
        click(edit, R.id.btn_act_czjla_post);
        waitUntil("saved", edit::isFinishing);
        // The edit changed the same record: it has the new title and only k3 left, and there are
        // still 3 records, 2 from the stub plus 1 added.
        assertEquals("画大象|" + k3, Store.str(c, "title") + "|" + Store.str(c, "qnids"));
        assertEquals(3, server.store.all("czjl").size());
    }

    @Test
    public void aRecordWithoutPhotosShowsAndEditsWithout() {
        login("13900000004", "123456");
        CzjlItemActivity item = open(CzjlItemActivity.class, new Intent().putExtra("id", 1));
        waitUntil("the record", () -> "第一次自己穿鞋".equals(text(item, R.id.tv_act_czjli_title)));
        assertEquals("0", text(item, R.id.tv_act_czjli_cnt_p));
        assertEquals(View.GONE, item.findViewById(R.id.img_slider_container_act_czjli).getVisibility());
        click(item, R.id.fabtn_act_czjli_2edit);
        CzjlAddActivity edit = next(CzjlAddActivity.class);
        assertNull(edit.findViewById(R.id.iv_act_czjla_1).getTag());
        // Pointing the image host at port 1 of the local machine makes the upload fail.
        System.setProperty("yey.qnup", "127.0.0.1:1"); // the image host can't be reached
        edit.findViewById(R.id.iv_act_czjla_2).performClick();
        pickPhoto(edit, 0xff0000ff);
        waitUntil("the failed upload", () -> "上传失败，请刷新重试".equals(lastToast()));
        // After a failed upload the slot is usable again and holds no key.
        assertTrue(edit.findViewById(R.id.iv_act_czjla_2).isEnabled());
        assertNull(edit.findViewById(R.id.iv_act_czjla_2).getTag());
        type(edit, R.id.et_act_czjla_title, "自己穿鞋");
        click(edit, R.id.btn_act_czjla_post);
        waitUntil("saved", edit::isFinishing);
        JsonObject c = server.store.find("czjl", 1);
        assertEquals("自己穿鞋", Store.str(c, "title"));
        // Saving with no photos leaves qnids off the record.
        assertFalse(c.has("qnids"));
    }

    // ------------------------------------------------------------------ 9. the album application

    @Test
    public void parentAppliesForAnAlbumWithinTheLimits() {
        JsonObject withPhotos = record("去公园", Store.now(), "p1;p2");
        CzjlListActivity list = records();
        click(list, R.id.btn_act_czjll_header_2menu_1);
        click(list, R.id.btntv_act_czjll_m_2sqxz);
        // The notice panel shows the rcxz text of the first fee record.
        assertEquals(Store.str(server.store.all("sfbz").get(0), "rcxz"), text(list, R.id.sqxz_content));

        click(list, R.id.btn_act_czjll_header_2menu_2);
        click(list, R.id.btntv_act_czjll_m_2hcsq);
        ListView lv = list.findViewById(R.id.lv_act_czjll_czjls);
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.iv_lc_czjll_sel).performClick();
        // With only one record selected, the app refuses with the limits 2 to 12 and keeps the
        // type panel hidden.
        click(list, R.id.btn_act_czjll_2lxxz);
        assertEquals("最低2最高12", lastToast());
        assertFalse(list.findViewById(R.id.cl_act_czjll_xzlx).isShown());
        lv.getAdapter().getView(1, null, lv).findViewById(R.id.iv_lc_czjll_sel).performClick();
        click(list, R.id.btn_act_czjll_2lxxz);
        click(list, R.id.btn_act_czjll_lx_2diy);
        // Two records holding two photos in all; the fee text is compared exactly as shown.
        assertEquals("2|2|71.00", text(list, R.id.tv_act_czjll_pjbh_cnt_rj) + "|" + text(list, R.id.tv_act_czjll_pjbh_cnt_pic)
                + "|" + text(list, R.id.tv_act_czjll_pjbh_money));
        type(list, R.id.et_act_czjll_pjbh_pjbh, "PZ-2026-001");
        JsonObject fees = server.store.all("sfbz").get(0);
        int max = fees.get("num_max").getAsInt();
        fees.addProperty("num_max", 1); // the school lowered the limit meanwhile
        click(list, R.id.btn_act_czjll_pjbh_post);
        // The lowered num_max makes the server refuse at submit time, so no album is stored.
        waitUntil("the refusal", () -> "申请失败，请稍后重试".equals(text(list, R.id.tv_act_czjll_tjok)));
        assertTrue(server.store.all("huace").isEmpty());
        fees.addProperty("num_max", max);
        click(list, R.id.btn_act_czjll_pjbh_post);
        waitUntil("the application", () -> "完成申请".equals(text(list, R.id.tv_act_czjll_tjok)));
        JsonObject h = server.store.all("huace").get(0);
        // The album keeps the selected record ids joined by ;, the receipt number, both totals and
        // state 1. The progress list shows state 1 as 审核中.
        assertEquals(withPhotos.get("id") + ";2|PZ-2026-001|2|2|1", String.join("|", Store.str(h, "jlids"), Store.str(h, "pjbh"),
                Store.str(h, "jl_tot"), Store.str(h, "pic_tot"), Store.str(h, "state")));

        // Tapping the done banner opens the progress list, which shows the child's diary and both
        // totals.
        click(list, R.id.cl_act_czjll_tjok);
        ListView sqjd = list.findViewById(R.id.lv_act_czjll_sqjd);
        waitUntil("the progress list", () -> rows(sqjd).contains("张小明的成长日记"));
        assertTrue(rows(sqjd), rows(sqjd).matches(".*\\|2\\|.*\\|2\\|.*审核中"));
        assertEquals(View.VISIBLE, list.findViewById(R.id.cl_act_czjll_sqjd).getVisibility());
    }
}
