/*
 * Runs each everyday job once, through the screens a user would take. Accounts switch with as,
 * which logs in and, for role 4, waits for a current child. The static helpers (as, tap, choose,
 * rows, row, click, loaded, toast) are shared with DailyRulesTest. Each waits on the app rather
 * than sleeping: row waits until the list reaches the index, toast waits for the last toast's
 * text, and loaded waits for a Picasso drawable. Tests read and edit server.store directly, both
 * to seed data and to check what a post stored, so assertions cover both the screen and the
 * record.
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
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.obnetor.yey.parent.WeiyaoAddActivity;
import com.obnetor.yey.teacher.ZlkAddActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import stubserver.Store;

/** The everyday exchanges, one job each, through the app's screens against the stand-in. */
public class DailyTest extends StubTest {

    static HomeActivity as(String account) {
        HomeActivity home = login(account, "123456");
        // Role 4 accounts are expected to get a current child after login. Screens opened before
        // curChildId is set would not yet know which child to act for.
        waitUntil("the children", () -> App.user.role != 4 || App.user.curChildId > 0);
        return home;
    }

    static <T extends Activity> T tap(Activity from, int id, Class<T> screen) {
        // Searches from the decor view, so an id anywhere in the window is found.
        return tap(from.getWindow().getDecorView(), id, screen);
    }

    static <T extends Activity> T tap(View from, int id, Class<T> screen) {
        from.findViewById(id).performClick();
        return next(screen);
    }

    /** Taps a picker's text view and confirms the item at that index. */
    static void choose(Activity a, int id, int item) {
        a.findViewById(id).performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(d).clickOnItem(item);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int rows(Activity a, int list) {
        ListView lv = a.findViewById(list);
        // Headers and footers are not data rows. An adapter count of 3 with one header and one
        // footer gives 1, and a null adapter counts as 0.
        return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
    }

    static View row(Activity a, int list, int i) {
        ListView lv = a.findViewById(list);
        waitUntil("row " + i, () -> rows(a, list) > i);
        // Offsets by the header count, so i is a data-row index.
        return lv.getAdapter().getView(i + lv.getHeaderViewsCount(), null, lv);
    }

    static void click(Activity a, int list, int i) {
        ((ListView) a.findViewById(list)).performItemClick(null, i, i);
    }

    /** Waits for Picasso to put the picture from the stand-in into the view. */
    static void loaded(ImageView iv) {
        // Matches on the drawable's simple class name.
        waitUntil("a picture", () -> iv.getDrawable() != null && iv.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));
    }

    static void toast(String text) {
        // Only the latest toast is compared, so an earlier toast with equal text would already
        // satisfy the wait. Tests reset toasts where a text repeats.
        waitUntil(text, () -> text.equals(lastToast()));
    }

    @Test
    public void parentPostsAnInstructionTheTeacherSeesItUnreadWithItsAvatar() {
        // User 4's avatar key points at a green PNG in the server's file store, which the
        // teacher's row later loads.
        server.store.files.put("av4", png(Color.GREEN));
        server.store.user(4).addProperty("avatar", "av4");
        DzWyListActivity p = tap(as("13900000004"), R.id.itv_fg_home_p_dingzhu, DzWyListActivity.class);
        type(p, R.id.et_act_dzl_add_content, "午睡前多喝水");
        p.findViewById(R.id.ib_act_dzl_add_post).performClick();
        toast("叮嘱成功!");
        assertEquals("午睡前多喝水", text(row(p, R.id.lv_act_dzl, 0), R.id.tv_lvr_dz_content));
        // The first stored instruction must belong to pupil 101 and carry a server-set time.
        JsonObject dz = server.store.first("dingzhu", o -> true);
        assertEquals(101, dz.get("uid").getAsInt());
        assertTrue(dz.has("optime"));

        DzWyListActivity t = tap(as("13800000002"), R.id.itv_fg_home_t_dingzhu, DzWyListActivity.class);
        View r = row(t, R.id.lv_act_dzl, 0);
        // The teacher's row joins the class name and the child's name. The new marker shows
        // because nobody has opened the instruction yet.
        assertEquals("小一班 张小明", text(r, R.id.tv_lvr_dz_name));
        assertEquals(View.VISIBLE, r.findViewById(R.id.tv_lvr_dz_state_new).getVisibility());
        loaded(r.findViewById(R.id.iv_lvr_dz_item));
    }

    @Test
    public void parentAsksForMedicationWithItsChoicesAndTwoPhotos() {
        DzWyListActivity list = tap(as("13900000004"), R.id.itv_fg_home_p_weiyao, DzWyListActivity.class);
        WeiyaoAddActivity add = tap(list, R.id.btn_act_dzl_wy_2add, WeiyaoAddActivity.class);
        type(add, R.id.et_act_wy_add_djsj, "2026-12-20");
        type(add, R.id.et_act_wy_add_ypmc, "止咳糖浆");
        type(add, R.id.et_act_wy_add_yfyl, "5毫升");
        type(add, R.id.et_act_wy_add_lxr, "张伟");
        type(add, R.id.et_act_wy_add_lxdh, "13900000004");
        // Picks item 1 of the supply picker and item 0 of the meal picker. The stored yply and
        // cqch checked below must be these same indexes.
        choose(add, R.id.tv_act_wy_add_picker_yply, 1);
        choose(add, R.id.tv_act_wy_add_picker_cqch, 0);
        assertEquals("外购", text(add, R.id.tv_act_wy_add_picker_yply));
        assertEquals("餐前", text(add, R.id.tv_act_wy_add_picker_cqch));
        for (int i = 0; i < 2; i++) {
            add.findViewById(R.id.addimagebutten_wy).performClick();
            pickPhoto(add, i == 0 ? Color.RED : Color.BLUE);
            View slot = add.findViewById(i == 0 ? R.id.ib_act_wy_add_pic_1 : R.id.ib_act_wy_add_pic_2);
            // A slot's tag is set only once its upload finishes, and it holds the stored file key.
            waitUntil("upload " + i, () -> slot.getTag() != null);
        }
        add.findViewById(R.id.btn_act_wy_add_post).performClick();
        toast("保存成功");
        JsonObject wy = Store.latest(server.store.all("weiyao"));
        assertEquals(1, wy.get("yply").getAsInt());
        assertEquals(0, wy.get("cqch").getAsInt());
        assertEquals("110101202105060011", wy.get("stu_sfz").getAsString());
        // qnids joins the two file keys with ';', and each key must name a stored file.
        String[] keys = wy.get("qnids").getAsString().split(";");
        assertEquals(2, keys.length);
        for (String k : keys) assertTrue(server.store.files.containsKey(k));
    }

    @Test
    public void teacherRepliesToAMedicationRequestAndTheParentReadsIt() {
        server.store.files.put("p1", png(Color.RED));
        server.store.files.put("p2", png(Color.BLUE));
        // Edits the latest stored request in place, setting meal 0 and supply 1 and linking the
        // two pictures, before the teacher opens the list.
        JsonObject wy = Store.latest(server.store.all("weiyao"));
        wy.addProperty("cqch", 0);
        wy.addProperty("yply", 1);
        wy.addProperty("qnids", "p1;p2");
        DzWyListActivity t = tap(as("13800000002"), R.id.itv_fg_home_t_weiyao, DzWyListActivity.class);
        // The list row joins the medicine name, the meal choice text and the usage.
        assertEquals("小儿感冒颗粒 餐前 午饭后一袋", text(row(t, R.id.lv_act_dzl, 0), R.id.tv_lvr_dz_content));
        click(t, R.id.lv_act_dzl, 0);
        DzWyItemActivity item = next(DzWyItemActivity.class);
        // Waits for both the loaded request and the header attached to the list, since the
        // header's fields are read next.
        waitUntil("the request", () -> item.wy != null && item.header.getParent() != null);
        assertEquals("餐前", text(item.header, R.id.tv_v_wy_item_cqch));
        assertEquals("外购", text(item.header, R.id.tv_v_wy_item_yply));
        loaded(item.header.findViewById(R.id.iv_v_wy_item_iv1));
        loaded(item.header.findViewById(R.id.iv_v_wy_item_iv2));
        type(item, R.id.et_dz_item_reply_content, "已按时喂药");
        item.findViewById(R.id.ib_dz_item_img_post).performClick();
        toast("操作成功");
        // The replier shows as a name followed by 老师.
        assertEquals("王丽 老师", text(row(item, R.id.lv_dz_item_replies, 0), R.id.tv_lvr_dz_i_p_oper));
        assertTrue(server.store.first("weiyao_reply", o -> true).has("optime"));

        DzWyListActivity p = tap(as("13900000004"), R.id.itv_fg_home_p_weiyao, DzWyListActivity.class);
        waitUntil("the list", () -> p.wys.size() > 0);
        // The reply makes the request new for the parent. After the parent opens it, a fresh list
        // shows the marker INVISIBLE, not GONE.
        assertEquals(View.VISIBLE, row(p, R.id.lv_act_dzl, 0).findViewById(R.id.tv_lvr_dz_state_new).getVisibility());
        click(p, R.id.lv_act_dzl, 0);
        DzWyItemActivity mine = next(DzWyItemActivity.class);
        View reply = row(mine, R.id.lv_dz_item_replies, 0);
        assertEquals("已按时喂药", text(reply, R.id.tv_v_dz_item_content));
        assertEquals("王丽 老师", text(reply, R.id.tv_lvr_dz_i_p_oper));
        DzWyListActivity again = open(DzWyListActivity.class, new Intent().putExtra("cat", 1));
        waitUntil("the list", () -> again.wys.size() > 0);
        assertEquals(View.INVISIBLE, row(again, R.id.lv_act_dzl, 0).findViewById(R.id.tv_lvr_dz_state_new).getVisibility());
    }

    @Test
    public void teacherPublishesANoticeAndHomeworkToItsClass() {
        TzZyListActivity t = tap(as("13800000002"), R.id.itv_fg_home_t_tz, TzZyListActivity.class);
        String[][] posts = {{"春游通知", "周三去植物园"}, {"画一幅画", "画你最喜欢的动物"}};
        for (int tab = 0; tab < 2; tab++) {
            // Tab 0 holds notices (tzs) and tab 1 homework (zys). Each tab's list must have loaded
            // before the add form opens.
            t.tabLayout.getTabAt(tab).select();
            boolean tz = tab == 0;
            waitUntil("the tab's list", () -> !(tz ? t.tzs : t.zys).isEmpty());
            t.findViewById(R.id.btn_act_tzzyl_2add).performClick();
            type(t, R.id.et_act_tzzyl_title, posts[tab][0]);
            type(t, R.id.et_act_tzzyl_content, posts[tab][1]);
            t.findViewById(R.id.btn_act_tzzyl_post).performClick();
            toast("发布成功");
            // Both posts toast the same text, so resetting keeps the second wait from passing on
            // the first toast.
            ShadowToast.reset();
            assertEquals(posts[tab][1], text(row(t, R.id.lv_act_tzzyl, 0), R.id.tv_lc_tzzy_content));
        }
        JsonObject zy = Store.latest(server.store.all("zuoye"));
        // The homework is stored against class 1 with the typed title.
        assertEquals(1, zy.get("clsid").getAsInt());
        assertEquals("画一幅画", zy.get("title").getAsString());

        TzZyListActivity p = tap(as("13900000004"), R.id.itv_fg_home_p_tz, TzZyListActivity.class);
        assertEquals("周三去植物园", text(row(p, R.id.lv_act_tzzyl, 0), R.id.tv_lc_tzzy_content));
    }

    @Test
    public void parentWithTwoChildrenSeesTheNoticesOfTheCurrentChildsClass() {
        HomeActivity home = as("13900000005");
        // The two-child parent's current child is in class 1, whose notice the class bar opens.
        assertEquals(1, App.user.getChildByUid(App.user.curChildId).classId);
        TzZyListActivity p = tap(home, R.id.nbh_fg_home_p_nf_bjtz, TzZyListActivity.class);
        assertEquals("本周五拍集体照，请给孩子穿园服。", text(row(p, R.id.lv_act_tzzyl, 0), R.id.tv_lc_tzzy_content));
    }

    @Test
    public void parentOpensHomeworkAndANoticeAndEachIsMarkedReadAsItsKind() {
        TzZyListActivity p = tap(as("13900000004"), R.id.itv_fg_home_p_zy, TzZyListActivity.class);
        row(p, R.id.lv_act_tzzyl, 0);
        click(p, R.id.lv_act_tzzyl, 0);
        TzZyItemActivity zy = next(TzZyItemActivity.class);
        // Opened from the homework tile, the item shows the 作业 kind.
        waitUntil("the homework", () -> zy.tz != null);
        assertEquals("作业", text(zy, R.id.tv_act_tzzyi_cat));
        assertEquals("和爸爸妈妈读一本绘本", text(zy, R.id.tv_act_tzzyi_title));
        assertEquals("王丽", text(zy, R.id.tv_act_tzzyi_opname));
        open(TzZyItemActivity.class, new Intent().putExtra("cat", 1).putExtra("id", 1));
        // Opening each kind writes one item_read record, typed zy or tz, for item 1 and user 4.
        // The notice opened next adds a third.
        waitUntil("both marked read", () -> server.store.all("item_read").size() == 2);
        for (String typ : new String[]{"zy", "tz"})
            assertTrue(typ, server.store.first("item_read", o -> typ.equals(o.get("typ").getAsString())
                    && o.get("itemid").getAsInt() == 1 && o.get("uid").getAsInt() == 4) != null);
        open(GonggaoItemActivity.class, new Intent().putExtra("id", 1));
        waitUntil("the notice marked read", () -> server.store.all("item_read").size() == 3);

        HomeActivity home = as("13900000004");
        int[] bars = {R.id.nbh_fg_home_p_nf_tz, R.id.nbh_fg_home_p_nf_bjtz, R.id.nbh_fg_home_p_nf_zy};
        // After a fresh login, all three bars must turn GONE once the reads are counted.
        waitUntil("no bar offers what was read", () -> Arrays.stream(bars).allMatch(b -> home.findViewById(b).getVisibility() == View.GONE));
    }

    @Test
    public void parentComplainsTheSchoolRepliesTheParentSeesIt() {
        TsjyListActivity p = tap(as("13900000004"), R.id.itv_fg_home_p_tsjy, TsjyListActivity.class);
        type(p, R.id.et_act_tsjyl_content, "校车太晚");
        p.findViewById(R.id.ib_act_tsjyl_post).performClick();
        toast("发布成功!");
        assertEquals("校车太晚", text(row(p, R.id.lv_act_tsjy, 0), R.id.tv_lc_tsjy_content));

        TsjyListActivity s = tap(as("yangguang"), R.id.itv_fg_home_s_tsjy, TsjyListActivity.class);
        row(s, R.id.lv_act_tsjy, 0);
        click(s, R.id.lv_act_tsjy, 0);
        TsjyItemActivity item = next(TsjyItemActivity.class);
        waitUntil("the complaint", () -> item.v_header != null);
        // The header shows the complainant's name followed by 的投诉建议.
        assertEquals("张伟的投诉建议", text(item.v_header, R.id.tv_v_tsjy_item_name));
        type(item, R.id.et_act_tsjy_item_reply, "明天起提前十分钟");
        item.findViewById(R.id.ib_act_tsjy_item_reply).performClick();
        toast("提交成功");

        TsjyListActivity again = tap(as("13900000004"), R.id.itv_fg_home_p_tsjy, TsjyListActivity.class);
        // With a reply present, the parent's row shows its more marker. The detail, opened by id,
        // lists the school's reply first.
        assertEquals(View.VISIBLE, row(again, R.id.lv_act_tsjy, 0).findViewById(R.id.iv_lc_tsjy_more).getVisibility());
        TsjyItemActivity mine = open(TsjyItemActivity.class, new Intent().putExtra("id", again.tsjys.get(0).id));
        View reply = row(mine, R.id.lv_act_tsjy_item, 0);
        assertEquals("周建国的回复", text(reply, R.id.tv_v_tsjy_item_name));
        assertEquals("明天起提前十分钟", text(reply, R.id.tv_v_tsjy_item_content));
    }

    @Test
    public void teacherAddsLibraryEntriesAndFindsThemByCategoryAndSearch() {
        ZlkListActivity list = tap(as("13800000002"), R.id.itv_fg_home_t_jhzj, ZlkListActivity.class);
        Object[][] entries = {{3, "下学期工作计划", "开学前完成排课"}, {4, "绘本教学方案", "共读与复述"}};
        for (Object[] e : entries) {
            ZlkAddActivity add = tap(list, R.id.btn_act_zlkl_2add, ZlkAddActivity.class);
            // Picker item 3 stores category 3, which the list shows under label 2 (zlkss index 2);
            // item 4 goes under label 3.
            choose(add, R.id.btn_act_zlk_tadd_cat, (Integer) e[0]);
            type(add, R.id.et_act_zlk_tadd_title, (String) e[1]);
            type(add, R.id.et_act_zlk_tadd_content, (String) e[2]);
            add.findViewById(R.id.iv_act_zlk_tadd_1).performClick();
            pickPhoto(add, Color.YELLOW);
            waitUntil("the upload", () -> add.findViewById(R.id.iv_act_zlk_tadd_1).getTag() != null);
            add.findViewById(R.id.btn_act_zlk_tadd_post).performClick();
            // The add screen finishing marks the save as done.
            waitUntil("the save", add::isFinishing);
        }
        for (int label = 2; label <= 3; label++) {
            list.findViewById(label == 2 ? R.id.tv_act_zlkl_cat_2 : R.id.tv_act_zlkl_cat_3).performClick();
            int l = label;
            waitUntil("category " + label, () -> list.zlkss.get(l).size() == 1);
            // entries[label - 2] maps label 2 to the first entry and label 3 to the second.
            assertEquals(entries[label - 2][1], text(row(list, R.id.lv_act_zlkl, 0), R.id.tv_lc_zlkl_title));
        }
        type(list, R.id.et_act_zlkl_kw, "绘本");
        list.findViewById(R.id.ib_act_zlkl_search).performClick();
        waitUntil("the search", () -> list.q_res.size() == 1);
        click(list, R.id.lv_act_zlkl, 0);
        ZlkItemActivity item = next(ZlkItemActivity.class);
        waitUntil("the entry", () -> item.zlk != null);
        assertEquals("绘本教学方案", text(item, R.id.tv_act_zlk_item_title));
        assertEquals("王丽", text(item, R.id.tv_act_zlk_item_opname));
        // The found entry keeps its one uploaded picture key.
        assertEquals(1, item.zlk.qnids.size());

        list.tabLayout.getTabAt(1).select();
        waitUntil("mine", () -> list.mines.size() == 2);
        // Row 0 of mine is expected to be the second entry, the one found by the search. Its edit
        // button opens the same add form, filled in.
        ZlkAddActivity edit = tap(row(list, R.id.lv_act_zlkl, 0), R.id.btn_lc_zlkl_2edit, ZlkAddActivity.class);
        type(edit, R.id.et_act_zlk_tadd_title, "绘本共读方案");
        edit.findViewById(R.id.btn_act_zlk_tadd_post).performClick();
        waitUntil("the save", edit::isFinishing);
        JsonObject e = server.store.find("zlk", item.zlk.id);
        assertEquals("绘本共读方案", e.get("title").getAsString());
        assertEquals(4, e.get("cat").getAsInt());
        // The edit keeps category 4 and leaves two entries, so it updated the record in place
        // rather than adding one.
        assertEquals(2, server.store.all("zlk").size());
    }

    /**
     * Picks a file that is no picture into the first slot, which stays empty; then taps each slot
     * and picks a photo into it at once, and each upload, of its own photo, lands in its own slot.
     */
    void pickIntoEach(Activity a, int... slots) {
        // Slot 0 is tapped first for the non-picture file, and its tag must stay null.
        a.findViewById(slots[0]).performClick();
        pickNoPicture(a);
        assertNull(a.findViewById(slots[0]).getTag());
        // Both photos are picked back to back, the second while the first may still be uploading.
        for (int i = 0; i < slots.length; i++) {
            a.findViewById(slots[i]).performClick();
            pickPhoto(a, i == 0 ? Color.RED : Color.BLUE);
        }
        for (int id : slots) {
            View slot = a.findViewById(id);
            // Each slot must end with a key and be enabled again.
            waitUntil("the upload of its own photo", () -> slot.getTag() != null && slot.isEnabled());
        }
        // Looks up the stored bytes under each slot's key. The red and blue photos must differ, so
        // neither slot took the other's upload.
        byte[][] up = Arrays.stream(slots).mapToObj(id -> server.store.files.get(a.findViewById(id).getTag().toString())).toArray(byte[][]::new);
        assertFalse(Arrays.equals(up[0], up[1]));
    }

    @Test
    public void aFileThatIsNoPictureFillsNoSlotAndAPhotoPickedDuringAnUploadKeepsBoth() {
        as("13900000004");
        pickIntoEach(open(WeiyaoAddActivity.class, new Intent()), R.id.ib_act_wy_add_pic_1, R.id.ib_act_wy_add_pic_2);
        as("13800000002");
        pickIntoEach(open(ZlkAddActivity.class, new Intent()), R.id.iv_act_zlk_tadd_1, R.id.iv_act_zlk_tadd_2);
    }

    /** A failed upload (the image host can't be reached) leaves its slot empty and free again. */
    @Test
    public void aFailedUploadFreesItsSlot() {
        // Points the upload host at a local port nothing is expected to answer on, so each upload
        // fails.
        System.setProperty("yey.qnup", "127.0.0.1:1");
        as("13900000004");
        failInto(open(WeiyaoAddActivity.class, new Intent()), R.id.ib_act_wy_add_pic_1);
        as("13800000002");
        failInto(open(ZlkAddActivity.class, new Intent()), R.id.iv_act_zlk_tadd_1);
    }

    void failInto(Activity a, int id) {
        View slot = a.findViewById(id);
        slot.performClick();
        pickPhoto(a, Color.RED);
        // The failure toast and the re-enabled slot must both appear, and the tag stays null.
        waitUntil("the failed upload", () -> "上传失败，请刷新重试".equals(lastToast()) && slot.isEnabled());
        assertNull(slot.getTag());
    }
}
