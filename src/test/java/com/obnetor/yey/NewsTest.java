package com.obnetor.yey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.obnetor.yey.model.Const;
import com.obnetor.yey.model.Zixun;
import com.obnetor.yey.school.ZixunAddActivity;

import org.junit.Test;

import java.io.IOException;
import java.net.ServerSocket;


/** News (资讯): the tabs of every role, the school's own posts and posting with images. */
public class NewsTest extends StubTest {

    // ------------------------------------------------------------------ helpers shared by the area's tests

    /** Taps an empty image tile, answers the gallery with a picture and waits for its upload. */
    static void pickImage(Activity a, View tile, int n) throws Exception {
        tile.performClick();
        pickPhoto(a, 0xFF000000 | n);
        waitUntil("the upload of image " + n, () -> tile.getTag() != null && tile.isEnabled());
    }

    static <T extends Fragment> T page(HomeActivity home, int tab, Class<T> type) {
        home.switchToTab(tab);
        for (Fragment f : home.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    static int rows(ListView lv) {
        return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount();
    }

    /** The text of a view of the row at position i, as the list's adapter builds it. */
    static String rowText(ListView lv, int i, int id) {
        return ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(id)).getText().toString();
    }

    /** Points the app at a server that takes requests and answers none; closing it fails them. */
    static ServerSocket silentServer() throws IOException {
        ServerSocket s = new ServerSocket(0);
        Const.server = "http://127.0.0.1:" + s.getLocalPort() + "/";
        return s;
    }

    /** Taps one empty tile, then another before the first one's upload has ended. */
    static void pickTwoAtOnce(Activity a, View tile1, View tile2) {
        tile1.performClick();
        pickPhoto(a, 0xFF000001);
        tile2.performClick();
        pickPhoto(a, 0xFF000002);
        waitUntil("both uploads", () -> tile1.getTag() != null && tile1.isEnabled() && tile2.getTag() != null && tile2.isEnabled());
        assertNotEquals(tile1.getTag(), tile2.getTag());
    }

    /** Taps the lowest row the list shows. */
    static void tapLastRow(ListView lv) {
        View row = lv.getChildAt(lv.getChildCount() - 1);
        touch(lv, MotionEvent.ACTION_DOWN, (row.getTop() + row.getBottom()) / 2f);
        touch(lv, MotionEvent.ACTION_UP, (row.getTop() + row.getBottom()) / 2f);
    }

    static JsonObject rec(String... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            String v = kv[i + 1];
            if (v.matches("-?\\d+")) o.addProperty(kv[i], Long.parseLong(v));
            else o.addProperty(kv[i], v);
        }
        return o;
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void parentReadsBothTabsAndOpensAnItemWithItsImages() {
        server.store.add("zixun", rec("cat", "2", "title", "秋季食谱", "content", "c", "qnids", "a;b", "opuid", "1"));
        ZixunListFragment f = page(login("13900000004", "123456"), 1, ZixunListFragment.class);
        assertEquals(2, f.tabLayout.getTabCount());
        waitUntil("园内动态", () -> rows(f.lv) == 1);
        assertEquals("冬季运动会圆满结束", rowText(f.lv, 0, R.id.tv_lc_zx_cov_title));
        f.tabLayout.getTabAt(1).select();
        waitUntil("教育资讯", () -> rows(f.lv) == 1 && f.jyzxs.size() == 1);
        f.lv.getAdapter().getView(0, null, f.lv).findViewById(R.id.btn_lc_zx_cov_2item).performClick();
        ZixunItemActivity item = next(ZixunItemActivity.class);
        waitUntil("the item", () -> item.tv_title.getText().toString().equals("秋季食谱"));
        assertEquals(View.VISIBLE, item.iv_2.getVisibility());
        assertEquals(View.GONE, item.iv_3.getVisibility());
    }

    @Test
    public void schoolPostsNewsWithTwoImagesThatTheItemShows() throws Exception {
        ZixunListFragment f = page(login("yangguang", "123456"), 1, ZixunListFragment.class);
        f.tabLayout.getTabAt(2).select();
        f.btn_2add.performClick();
        ZixunAddActivity add = next(ZixunAddActivity.class);
        add.findViewById(R.id.btn_act_zxa_cat_jyzx).performClick();
        type(add, R.id.et_act_zxa_title, "亲子阅读");
        type(add, R.id.et_act_zxa_content, "每天二十分钟");
        pickImage(add, add.findViewById(R.id.iv_act_zxa_1), 1);
        pickImage(add, add.findViewById(R.id.iv_act_zxa_2), 2);
        add.findViewById(R.id.btn_act_zxa_post).performClick();
        waitUntil("the post", add::isFinishing);
        assertEquals("新增成功", lastToast());

        JsonObject zx = server.store.first("zixun", o -> o.get("title").getAsString().equals("亲子阅读"));
        assertEquals(2, zx.get("cat").getAsInt());
        String[] keys = zx.get("qnids").getAsString().split(";");
        assertEquals(2, keys.length);
        for (String k : keys) assertNotNull(k, server.store.files.get(k));

        ZixunItemActivity item = open(ZixunItemActivity.class, new Intent().putExtra("id", zx.get("id").getAsInt()).putExtra("cat", 2));
        waitUntil("the images shown from the stand-in", () -> item.iv_1.getDrawable() != null && item.iv_2.getDrawable() != null);
    }

    /** A tap without a move after a pull to refresh is a tap, not another pull. */
    @Test
    public void aStillTapAfterAPullStartsNoSecondRefresh() {
        ZixunListFragment f = page(login("13900000004", "123456"), 1, ZixunListFragment.class);
        waitUntil("园内动态", () -> rows(f.lv) == 1);
        touch(f.lv, MotionEvent.ACTION_DOWN, 10);
        touch(f.lv, MotionEvent.ACTION_MOVE, 600);
        touch(f.lv, MotionEvent.ACTION_UP, 600);
        assertTrue(f.lv.isWorking);
        waitUntil("the refresh", () -> !f.lv.isWorking && rows(f.lv) == 1);
        touch(f.lv, MotionEvent.ACTION_DOWN, 10);
        touch(f.lv, MotionEvent.ACTION_UP, 10);
        assertFalse(f.lv.isWorking);
    }

    /** A pull taken back above where it began ends with the list as it was. */
    @Test
    public void aPullTakenBackAboveItsStartLeavesNoHeader() {
        ZixunListFragment f = page(login("13900000004", "123456"), 1, ZixunListFragment.class);
        waitUntil("园内动态", () -> rows(f.lv) == 1);
        touch(f.lv, MotionEvent.ACTION_DOWN, 100);
        touch(f.lv, MotionEvent.ACTION_MOVE, 600);
        touch(f.lv, MotionEvent.ACTION_MOVE, 50);
        touch(f.lv, MotionEvent.ACTION_UP, 50);
        assertEquals(0, f.lv.getHeaderViewsCount());
        assertEquals(0, f.lv.getPaddingTop());
    }

    static void touch(View v, int action, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 50, y, 0));
    }

    // ------------------------------------------------------------------ the school's own tab

    /** Its tab loads when selected, pages in its own rows, and says when there is no more. */
    @Test
    public void schoolsOwnTabLoadsPagesWithItsRowsAndEnds() {
        for (int i = 1; i <= 11; i++) server.store.add("zixun", rec("cat", "1", "title", "t" + i, "content", "第" + i + "条", "opuid", "1", "optime", String.valueOf(1797000000 + i)));
        ZixunListFragment f = page(login("yangguang", "123456"), 1, ZixunListFragment.class);
        waitUntil("园内动态", () -> rows(f.lv) == 10);
        f.tabLayout.getTabAt(2).select();
        f.tabLayout.getTabAt(0).select(); // back before the school's own posts arrive
        waitUntil("the school's own posts", () -> f.mines.size() == 10);
        assertTrue(f.lv.getAdapter() instanceof ZixunListFragment.ZxListAdapter);
        f.tabLayout.getTabAt(2).select();
        waitUntil("the school's own posts", () -> rows(f.lv) == 10 && f.mines.size() == 10);
        assertEquals("第11条", rowText(f.lv, 0, R.id.zx_send_content));
        f.onLoading(f.lv.getId());
        waitUntil("the second page", () -> f.mines.size() == 12);
        assertTrue(f.lv.getAdapter() instanceof ZixunListFragment.mysendAdapter);
        assertEquals("第1条", rowText(f.lv, 10, R.id.zx_send_content));
        f.onLoading(f.lv.getId());
        waitUntil("the end", () -> "no more data".equals(lastToast()));
        assertEquals(12, rows(f.lv));
    }

    // ------------------------------------------------------------------ pulls and edits

    /** A tap on the list while a pull waits for its reply; a pull that fails lets go of the list. */
    @Test
    public void aTapDuringAPullAndAFailedPull() throws Exception {
        ZixunListFragment f = page(login("13900000004", "123456"), 1, ZixunListFragment.class);
        waitUntil("园内动态", () -> rows(f.lv) == 1);
        try (ServerSocket silent = silentServer()) {
            touch(f.lv, MotionEvent.ACTION_DOWN, 10);
            touch(f.lv, MotionEvent.ACTION_MOVE, 600);
            touch(f.lv, MotionEvent.ACTION_UP, 600);
            assertTrue(f.lv.isWorking);
            tapLastRow(f.lv);
        }
        waitUntil("the failed pull to end", () -> !f.lv.isWorking);
        assertEquals("网络错误，请稍后重试!", lastToast());
    }

    /** An edited 教育资讯 stays in its category; a tile picked during another's upload keeps its own image. */
    @Test
    public void schoolEditsAnItemInItsCategoryWithImagesPickedAtOnce() {
        login("yangguang", "123456");
        Zixun zx = new Zixun();
        zx.id = 1;
        zx.cat = 2;
        zx.title = "秋季食谱";
        zx.content = "每周一换";
        ZixunAddActivity add = open(ZixunAddActivity.class, new Intent().putExtra("zx", zx));
        pickTwoAtOnce(add, add.findViewById(R.id.iv_act_zxa_1), add.findViewById(R.id.iv_act_zxa_2));
        add.findViewById(R.id.btn_act_zxa_post).performClick();
        waitUntil("the post", add::isFinishing);
        JsonObject saved = server.store.first("zixun", o -> o.get("title").getAsString().equals("秋季食谱"));
        assertEquals(2, saved.get("cat").getAsInt());
        assertEquals(2, saved.get("qnids").getAsString().split(";").length);
    }
}
