/*
 * Checks rules the everyday screens rely on. Activities are opened directly with open(...) after
 * logging in with DailyTest.as. Records built by rec and seed go into server.store before a screen
 * opens. The tests then wait on the screens' own lists (dzs, tsjys, zys, zlkss, q_res, mines) or
 * on row counts. LISTS and openLists must stay in the same order, since the loops pair lists[i]
 * with LISTS[i].
 */
package com.obnetor.yey;

import static com.obnetor.yey.DailyTest.as;
import static com.obnetor.yey.DailyTest.choose;
import static com.obnetor.yey.DailyTest.row;
import static com.obnetor.yey.DailyTest.rows;
import static com.obnetor.yey.DailyTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.JsonObject;
import com.obnetor.yey.model.Const;
import com.obnetor.yey.parent.WeiyaoAddActivity;
import com.obnetor.yey.views.RefreshListView;

import org.junit.Test;

import java.util.concurrent.ThreadPoolExecutor;

import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

/** The rules the everyday jobs rest on: paging, reply order, the medication choices, the library's tabs. */
public class DailyRulesTest extends StubTest {

    static final int[] LISTS = {R.id.lv_act_dzl, R.id.lv_act_tsjy, R.id.lv_act_tzzyl, R.id.lv_act_zlkl};

    /** The instructions, complaints, class notices and library lists, in the order of LISTS. */
    static Activity[] openLists() {
        return new Activity[]{open(DzWyListActivity.class, new Intent()), open(TsjyListActivity.class, new Intent()),
                open(TzZyListActivity.class, new Intent().putExtra("cat", 1)), open(ZlkListActivity.class, new Intent())};
    }

    /**
     * Builds a record from alternating key and value arguments. Each value must be a Number or a
     * String, or the cast fails. An odd count fails on the missing last value.
     */
    static JsonObject rec(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] instanceof Number) o.addProperty((String) kv[i], (Number) kv[i + 1]);
            else o.addProperty((String) kv[i], (String) kv[i + 1]);
        }
        return o;
    }

    /** n records a minute apart, older than the seed's. */
    void seed(String coll, int n, Object... kv) {
        for (int i = 0; i < n; i++) {
            JsonObject o = rec(kv);
            o.addProperty("content", coll + i);
            // optime rises by 60 per record, so each record is newer than the one before, and
            // content coll+i tells them apart. For example, i=11 lies 660 after i=0.
            o.addProperty("optime", 1790000000L + 60L * i);
            server.store.add(coll, o);
        }
    }

    @Test
    public void everyListPagesFromItsLastRow() {
        seed("dingzhu", 12, "uid", 101, "stuname", "张小明", "clsname", "小一班", "opuid", 4);
        seed("tsjy", 12, "opuid", 4, "opname", "张伟");
        seed("zuoye", 11, "clsid", 1, "title", "作业", "opuid", 2);
        as("13900000004");
        DzWyListActivity dz = open(DzWyListActivity.class, new Intent().putExtra("cat", 0));
        // The first page holds 10 rows. onLoading fetches from the last row onward, and reaching
        // exactly 12 shows the second page neither repeats nor skips a record.
        waitUntil("a page of instructions", () -> dz.dzs.size() == 10);
        dz.onLoading(0);
        waitUntil("all instructions", () -> dz.dzs.size() == 12);
        TsjyListActivity ts = open(TsjyListActivity.class, new Intent());
        waitUntil("a page of complaints", () -> ts.tsjys.size() == 10);
        ts.onLoading(0);
        waitUntil("all complaints", () -> ts.tsjys.size() == 12);
        TzZyListActivity zy = open(TzZyListActivity.class, new Intent().putExtra("cat", 2));
        waitUntil("a page of homework", () -> zy.zys.size() == 10);
        zy.onLoading(0);
        // Eleven homework records are seeded, yet twelve are expected, so the store already holds
        // one more. The oldest seeded record, zuoye0, ends up last.
        waitUntil("all homework", () -> zy.zys.size() == 12);
        assertEquals("zuoye0", zy.zys.get(11).content);
    }

    @Test
    public void aNewComplaintReplyGoesAboveTheOlderOnes() {
        // The existing reply gets a fixed optime, so the reply posted below is newer and must be
        // listed above it.
        int id = server.store.add("tsjy", rec("opuid", 4, "opname", "张伟", "content", "太吵")).get("id").getAsInt();
        server.store.add("tsjy_reply", rec("pid", id, "opuid", 1, "opname", "周建国", "content", "收到", "optime", 1790000000L));
        as("yangguang");
        TsjyItemActivity item = open(TsjyItemActivity.class, new Intent().putExtra("id", id));
        assertEquals("我的回复", text(row(item, R.id.lv_act_tsjy_item, 0), R.id.tv_v_tsjy_item_name));
        type(item, R.id.et_act_tsjy_item_reply, "已安排");
        item.findViewById(R.id.ib_act_tsjy_item_reply).performClick();
        toast("提交成功");
        assertEquals("已安排", text(row(item, R.id.lv_act_tsjy_item, 0), R.id.tv_v_tsjy_item_content));
        assertEquals("收到", text(row(item, R.id.lv_act_tsjy_item, 1), R.id.tv_v_tsjy_item_content));
    }

    @Test
    public void afterMealReadsTheSameOnTheFormAndTheRequest() {
        as("13900000004");
        WeiyaoAddActivity add = open(WeiyaoAddActivity.class, new Intent());
        // Item 1 of the meal picker reads 餐后. The seeded request 1, whose cqch is 1, must show the
        // same text, so the form and the detail map the index alike.
        choose(add, R.id.tv_act_wy_add_picker_cqch, 1);
        assertEquals("餐后", text(add, R.id.tv_act_wy_add_picker_cqch));
        DzWyItemActivity item = open(DzWyItemActivity.class, new Intent().putExtra("cat", 1).putExtra("id", 1));
        waitUntil("the seeded request (cqch 1)", () -> item.header.getParent() != null);
        assertEquals("餐后", text(item.header, R.id.tv_v_wy_item_cqch));
        assertEquals("自带", text(item.header, R.id.tv_v_wy_item_yply));
    }

    @Test
    public void aMedicationRequestLeftWithoutItsMealChoiceIsNotSent() {
        as("13900000004");
        WeiyaoAddActivity add = open(WeiyaoAddActivity.class, new Intent());
        int[] fields = {R.id.et_act_wy_add_djsj, R.id.et_act_wy_add_ypmc, R.id.et_act_wy_add_yfyl, R.id.et_act_wy_add_lxr, R.id.et_act_wy_add_lxdh};
        String[] values = {"2026-12-20", "止咳糖浆", "5毫升", "张伟", "13900000004"};
        for (int i = 0; i < fields.length; i++) type(add, fields[i], values[i]);
        choose(add, R.id.tv_act_wy_add_picker_yply, 0);
        // Every text field and the other picker are filled, so the missing meal choice alone
        // blocks the post.
        add.findViewById(R.id.btn_act_wy_add_post).performClick();
        assertEquals("请填写必要信息！", lastToast());
    }

    @Test
    public void libraryOpensOnTheSchoolTabListsEachCategoryAndSearchesOnTheFirstTap() {
        server.store.add("zlk", rec("cat", 1, "title", "我的资料", "content", "旧", "opuid", 2, "opname", "王丽", "optime", 1790000000L));
        for (int cat = 1; cat <= 5; cat++)
            server.store.add("zlk", rec("cat", cat, "title", "资料" + cat, "content", "内容", "opuid", 3, "opname", "李芳"));
        as("13800000002");
        ZlkListActivity list = open(ZlkListActivity.class, new Intent());
        // The school tab is position 0. Its first category list, zlkss index 0, holds the two
        // category-1 entries: user 2's own and the seeded one.
        assertEquals(0, list.tabLayout.getSelectedTabPosition());
        waitUntil("the school's first category", () -> list.zlkss.get(0).size() == 2);
        assertEquals("资料1", text(row(list, R.id.lv_act_zlkl, 0), R.id.tv_lc_zlkl_title));
        int[] labels = {R.id.tv_act_zlkl_cat_0, R.id.tv_act_zlkl_cat_1, R.id.tv_act_zlkl_cat_2, R.id.tv_act_zlkl_cat_3, R.id.tv_act_zlkl_cat_4};
        // Label i shows zlkss index i, which is category i+1. For example, label 3 lists only 资料4.
        for (int i = 1; i < 5; i++) {
            list.findViewById(labels[i]).performClick();
            int l = i;
            waitUntil("category label " + i, () -> list.zlkss.get(l).size() == 1);
            assertEquals("资料" + (i + 1), text(row(list, R.id.lv_act_zlkl, 0), R.id.tv_lc_zlkl_title));
        }
        type(list, R.id.et_act_zlkl_kw, "资料5");
        list.findViewById(R.id.ib_act_zlkl_search).performClick();
        waitUntil("the search", () -> list.q_res.size() == 1);
        // Tab 1 lists only the logged-in user's entries: user 2's one, whose row offers the edit
        // button.
        list.tabLayout.getTabAt(1).select();
        waitUntil("mine", () -> list.mines.size() == 1);
        View mine = row(list, R.id.lv_act_zlkl, 0);
        assertEquals("我的资料", text(mine, R.id.tv_lc_zlkl_title));
        assertEquals(View.VISIBLE, mine.findViewById(R.id.btn_lc_zlkl_2edit).getVisibility());
    }

    @Test
    public void aPullThatFailsLetsGoOfEachListAndKeepsItsRowsAndALostSessionClosesIt() {
        server.store.add("dingzhu", rec("uid", 101, "stuname", "张小明", "clsname", "小一班", "opuid", 4, "content", "多喝水"));
        server.store.add("tsjy", rec("opuid", 4, "opname", "张伟", "content", "太吵"));
        server.store.add("zlk", rec("cat", 1, "title", "资料", "content", "内容", "opuid", 1, "opname", "周建国"));
        as("yangguang");
        Activity[] lists = openLists();
        // row waits until each list shows its one row before the server path is taken away.
        for (int i = 0; i < lists.length; i++) row(lists[i], LISTS[i], 0);
        Const.server = server.base() + "gone/";
        for (int i = 0; i < lists.length; i++) {
            RefreshListView lv = lists[i].findViewById(LISTS[i]);
            // A drag from y 10 to 600 is a pull down from the top. isWorking is set at release and
            // must clear once the request fails, with the one row kept.
            NewsTest.touch(lv, MotionEvent.ACTION_DOWN, 10);
            NewsTest.touch(lv, MotionEvent.ACTION_MOVE, 600);
            NewsTest.touch(lv, MotionEvent.ACTION_UP, 600);
            assertTrue(lv.isWorking);
            waitUntil("the failed refresh to let go", () -> !lv.isWorking);
            assertEquals(1, rows(lists[i], LISTS[i]));
        }
        Const.server = server.base();
        ((DefaultHttpClient) App.eHttp.getHttpClient()).getCookieStore().clear();
        TsjyListActivity ts = open(TsjyListActivity.class, new Intent());
        waitUntil("the lost session to close the complaints", ts::isFinishing);
    }

    /** A teacher of a class with nothing posted yet pulls up on each list; it asks without a cursor. */
    @Test
    public void loadingMoreOnAnEmptyListAsksForTheFirstPage() {
        as("13800000003");
        Activity[] lists = openLists();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) App.eHttp.getThreadPool();
        // Each list is called with its own id from LISTS. Having no rows, there is no last row to
        // page from, yet each must answer with zero rows.
        for (int i = 0; i < lists.length; i++) ((RefreshListView.OnRefreshListener) lists[i]).onLoading(LISTS[i]);
        // Both checks are needed, because a reply that has arrived still runs its callback on the
        // main looper.
        waitUntil("the answers", () -> pool.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
        for (int i = 0; i < lists.length; i++) assertEquals(0, rows(lists[i], LISTS[i]));
    }

    @Test
    public void aLibrarySearchThatFindsNothingKeepsTheCategoryAndOneFromMyTabShowsItsFinds() {
        server.store.add("zlk", rec("cat", 1, "title", "资料1", "content", "内容", "opuid", 3, "opname", "李芳"));
        as("13800000002");
        ZlkListActivity list = open(ZlkListActivity.class, new Intent());
        row(list, R.id.lv_act_zlkl, 0);
        type(list, R.id.et_act_zlkl_kw, "没有的词");
        list.findViewById(R.id.ib_act_zlkl_search).performClick();
        toast("没有找到数据");
        // Refreshing after the empty search must refill the category, not keep the empty result.
        list.onRefreshing(R.id.lv_act_zlkl);
        assertEquals("资料1", text(row(list, R.id.lv_act_zlkl, 0), R.id.tv_lc_zlkl_title));
        list.tabLayout.getTabAt(1).select();
        type(list, R.id.et_act_zlkl_kw, "资料");
        list.findViewById(R.id.ib_act_zlkl_search).performClick();
        // A search started from tab 1 is expected to switch to tab 0. The one find shown is the
        // same object q_res holds.
        waitUntil("the finds on the school's tab", () -> list.tabLayout.getSelectedTabPosition() == 0 && rows(list, R.id.lv_act_zlkl) == 1);
        assertEquals(list.q_res.get(0), list.listView.getAdapter().getItem(0));
    }
}
