/*
 * Robolectric tests for the 活动 screens: the list fragment on home page 2, the detail activity, the
 * training and tour sign-up forms, and the school's publish form. The list's third tab holds the
 * parent's sign-ups, or for the school account the publish form. Shared helpers come from NewsTest
 * and StubTest, and each test checks what the screens show as well as what server.store holds
 * after a post. The helpers here open a detail and wait for its title, rebuild expected image URLs
 * from keys, read a slider's URLs, set a form date and fake a pull-down.
 */
package com.obnetor.yey;

import static com.obnetor.yey.NewsTest.page;
import static com.obnetor.yey.NewsTest.pickImage;
import static com.obnetor.yey.NewsTest.rec;
import static com.obnetor.yey.NewsTest.rowText;
import static com.obnetor.yey.NewsTest.rows;
import static com.obnetor.yey.NewsTest.silentServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.DatePicker;
import android.widget.ListView;

import com.daimajia.slider.library.SliderLayout;
import com.google.gson.JsonObject;
import com.obnetor.yey.model.Const;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

/** Activities (活动): tours and trainings, publishing, sign-ups and my sign-ups. */
public class ActivityTest extends StubTest {

    static HuodItemActivity detail(int cat, int id, String title) {
        // cat and id select the activity; the title is awaited because the detail fills in from an
        // asynchronous reply.
        HuodItemActivity a = open(HuodItemActivity.class, new Intent().putExtra("cat", cat).putExtra("id", id));
        waitUntil("the detail of " + title, () -> title.equals(text(a, R.id.tv_act_hdi_title)));
        return a;
    }

    /** The image URLs of keys "k1;k2", each followed by a space. */
    static String urls(String qnids) {
        // With base Q for Const.qnserver, "a;b" gives "Q/a Q/b ", the same spacing slides
        // produces.
        return (Const.qnserver + "/" + qnids.replace(";", " " + Const.qnserver + "/") + " ");
    }

    /** The image URLs of a slider in the order it shows them, each followed by a space. */
    static String slides(Activity a, int containerId) {
        SliderLayout s = a.findViewById(containerId).findViewById(R.id.my_view_img_slider);
        StringBuilder b = new StringBuilder();
        // Reads up to six slides; setCurrentPosition throws past the last one, which ends the loop
        // early.
        for (int i = 0; i < 6; i++) {
            try {
                s.setCurrentPosition(i, false);
            } catch (IllegalStateException past) {
                break;
            }
            b.append(s.getCurrentSlider().getUrl()).append(' ');
        }
        return b.toString();
    }

    static void setDate(HuodListFragment f, int viewId, int y, int m, int d) {
        // The click opens the form's date picker, and updateDate sets it; months start at 0, so
        // (2027, 0, 31) is 31 January 2027.
        f.view.findViewById(viewId).performClick();
        ((DatePicker) f.view.findViewById(R.id.dp_fg_hdl_fb_datepicker)).updateDate(y, m, d);
    }

    /** A finger pulling the list down by dy pixels and letting go. */
    static void pullDown(ListView lv, int dy) {
        long t = SystemClock.uptimeMillis();
        int[] ys = {0, dy / 2, dy, dy};
        int[] acts = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // Down at y 20, moves to 20 + dy/2 and 20 + dy, up at 20 + dy, 50 ms apart at x 50; for dy
        // 600 the y values are 20, 320, 620, 620.
        for (int i = 0; i < 4; i++) lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, acts[i], 50, 20 + ys[i], 0));
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void parentBrowsesToursAndTrainingsAndOpensTheDetail() {
        HuodListFragment f = page(login("13900000004", "123456"), 2, HuodListFragment.class);
        waitUntil("游学", () -> rows(f.lv) == 1);
        assertEquals("春季农场游学", rowText(f.lv, 0, R.id.tv_hdc_title));
        // Tab 1 is trainings; the wait also checks the fragment's pxs list, not only the shown
        // rows.
        f.tabLayout.getTabAt(1).select();
        waitUntil("培训", () -> rows(f.lv) == 1 && f.pxs.size() == 1);
        f.lv.getAdapter().getView(0, null, f.lv).findViewById(R.id.btn_hdc_2hd).performClick();
        HuodItemActivity a = next(HuodItemActivity.class);
        waitUntil("the detail", () -> "周末创意美术班".equals(text(a, R.id.tv_act_hdi_title)));
        assertEquals("1200.0元/学期", text(a, R.id.tv_act_hdi_px_yjfy));
    }

    /** The form uploads its images and joins their keys; the detail splits them and slides them in order. */
    @Test
    public void schoolPublishesATrainingWithTwoImagesShownInOrder() throws Exception {
        HuodListFragment f = page(login("yangguang", "123456"), 2, HuodListFragment.class);
        f.tabLayout.getTabAt(2).select();
        f.tv_hd_cat.performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // Picks item 2 in the category dialog, stored below as cat 2.
        shadowOf(picker).clickOnItem(2);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the dialog's OK button posted before the dates are set.
        shadowOf(Looper.getMainLooper()).idle();
        setDate(f, R.id.tv_fg_hdl_fb_bmt1, 2026, 11, 20);
        setDate(f, R.id.tv_fg_hdl_fb_bmt2, 2027, 0, 31);
        setDate(f, R.id.tv_act_hdi_hdxq, 2027, 1, 1);
        setDate(f, R.id.tv_fg_hdl_fb_hdt2, 2027, 2, 1);
        f.et_px_max_pep.setText("10");
        f.et_px_price.setText("800");
        f.et_hd_title.setText("小小科学家");
        f.et_hd_content.setText("动手做实验");
        pickImage(f.getActivity(), f.iv1, 1);
        pickImage(f.getActivity(), f.iv2, 2);
        f.btn_fb.performClick();
        waitUntil("the publish", () -> "提交成功".equals(lastToast()));

        JsonObject hd = server.store.first("huodong", o -> o.get("title").getAsString().equals("小小科学家"));
        assertEquals(2, hd.get("cat").getAsInt());
        // Month 11 is December: 2026-12-20 is 20807 days after 1970-01-01 (20454 to 2026-01-01,
        // plus 353), the unit bmtime1 is stored in.
        assertEquals(20807, hd.get("bmtime1").getAsLong());
        String qnids = hd.get("qnids").getAsString();
        // Each joined key must name an uploaded file; the key is the message on failure.
        for (String k : qnids.split(";")) assertNotNull(k, server.store.files.get(k));
        assertEquals(urls(qnids), slides(detail(2, hd.get("id").getAsInt(), "小小科学家"), R.id.img_slider_container_act_hdi));
    }

    @Test
    public void parentSignsUpForTheTrainingOnlyOnce() {
        login("13900000004", "123456");
        for (int round = 1; round <= 2; round++) {
            detail(2, 2, "周末创意美术班").findViewById(R.id.btn_act_hdi_bm).performClick();
            HuodPxBmActivity bm = next(HuodPxBmActivity.class);
            assertEquals("张小明", bm.et_stuname.getText().toString());
            bm.btn_post.performClick();
            // Only the first round waits for the form to close; the second post is refused and
            // stays open.
            if (round == 1) waitUntil("the sign-up", bm::isFinishing);
        }
        assertEquals("您已经报名过该活动，请勿重复报名！", lastToast());
        // One sign-up record after two posts, so the refusal wrote nothing.
        assertEquals(1, server.store.all("hdbm").size());
        assertEquals(6, server.store.find("huodong", 2).get("pep_cnt").getAsInt());
    }

    @Test
    public void parentSignsUpForTheTour() {
        login("13900000004", "123456");
        detail(1, 1, "春季农场游学").findViewById(R.id.btn_act_hdi_bm).performClick();
        HuodYxBmActivity bm = next(HuodYxBmActivity.class);
        // The child's name is not typed; the stored et1 below shows it was filled in for the form.
        bm.et_et1_sfz.setText("110101202105060011");
        bm.et_cr_name.setText("张伟");
        bm.et_cr_sfz.setText("110101198805200039");
        bm.et_cr_phone.setText("13900000004");
        bm.btn_post.performClick();
        waitUntil("the sign-up", bm::isFinishing);
        assertEquals("报名成功", lastToast());
        JsonObject s = server.store.first("hdbm", o -> true);
        assertEquals("张小明", s.get("et1").getAsString());
        assertEquals("200.0", s.get("money").getAsString());
        assertEquals(13, server.store.find("huodong", 1).get("pep_cnt").getAsInt());
    }

    /** My sign-ups list, and a row opens the activity's own detail (its cat comes from the reply). */
    @Test
    public void mySignUpsOpenTheirDetail() {
        // A stored sign-up by user 4 for training 2 with yyres 1, which the list shows as 预约中.
        server.store.add("hdbm", rec("hdid", "2", "cat", "2", "opuid", "4", "yyres", "1", "et1", "张小明"));
        HuodListFragment f = page(login("13900000004", "123456"), 2, HuodListFragment.class);
        f.tabLayout.getTabAt(2).select();
        waitUntil("我的活动", () -> rows(f.lv_my_bms) == 1);
        assertEquals("预约中", rowText(f.lv_my_bms, 0, R.id.tv_act_myhdbmslc_state));
        f.lv_my_bms.performItemClick(null, 0, 0);
        HuodItemActivity a = next(HuodItemActivity.class);
        waitUntil("the detail", () -> "周末创意美术班".equals(text(a, R.id.tv_act_hdi_title)));
    }

    // ------------------------------------------------------------------ branches

    /** A pull on 我的活动 reloads the sign-ups and lets go; load-more pages them, to an empty end. */
    @Test
    public void mySignUpsPullAndPageTheirOwnList() {
        for (int i = 0; i < 11; i++) {
            // Eleven tours, each with one sign-up by user 4, one more than the first page of ten.
            JsonObject hd = server.store.add("huodong", rec("cat", "1", "title", "游" + i, "content", "c", "bmtime2", "20999", "pep_max", "9", "optime", "1797000000"));
            server.store.add("hdbm", rec("hdid", hd.get("id").getAsString(), "cat", "1", "opuid", "4", "yyres", "1", "optime", String.valueOf(1797000000 + i)));
        }
        HuodListFragment f = page(login("13900000004", "123456"), 2, HuodListFragment.class);
        f.tabLayout.getTabAt(2).select();
        waitUntil("我的活动", () -> rows(f.lv_my_bms) == 10);
        // A twelfth sign-up, yyres 2 (已预约), added after the first load so only a reload can show
        // it.
        server.store.add("hdbm", rec("hdid", "2", "cat", "2", "opuid", "4", "yyres", "2"));
        pullDown(f.lv_my_bms, 600);
        waitUntil("the pulled list", () -> rows(f.lv_my_bms) == 10 && "已预约".equals(rowText(f.lv_my_bms, 0, R.id.tv_act_myhdbmslc_state)));
        // The pull must let go of the list once its reply is in.
        assertFalse(f.lv_my_bms.isWorking);
        f.onLoading(f.lv_my_bms.getId());
        // The second page adds the two sign-ups left of twelve.
        waitUntil("the second page", () -> rows(f.lv_my_bms) == 12);
        f.onLoading(f.lv_my_bms.getId());
        // A third load gets an empty page; the list keeps its 12 and stays on tab 2.
        waitUntil("the empty page", () -> f.my_bms.size() == 12 && rows(f.lv_my_bms) == 12);
        assertEquals(2, f.cur_tab_idx);
    }

    /** The sign-up forms' own checks stop the post with their messages. */
    @Test
    public void signUpChecksShowTheirMessages() {
        login("13900000004", "123456");
        detail(2, 2, "周末创意美术班").findViewById(R.id.btn_act_hdi_bm).performClick();
        HuodPxBmActivity px = next(HuodPxBmActivity.class);
        // A blank space counts as an unfilled name.
        px.et_stuname.setText(" ");
        px.btn_post.performClick();
        assertEquals("姓名未填写", lastToast());

        detail(1, 1, "春季农场游学").findViewById(R.id.btn_act_hdi_bm).performClick();
        HuodYxBmActivity yx = next(HuodYxBmActivity.class);
        yx.btn_post.performClick();
        assertEquals("儿童1资料未填写完整", lastToast());
        yx.et_et1_sfz.setText("110101202105060011");
        yx.et_cnt_et.setText("0");
        // The form checks the count when the field loses focus, so the listener is called
        // directly.
        yx.et_cnt_et.getOnFocusChangeListener().onFocusChange(yx.et_cnt_et, false);
        // A count of 0 is raised to 1, priced at 200.0.
        assertEquals("1", yx.et_cnt_et.getText().toString());
        assertEquals("200.0", yx.tv_money.getText().toString());
        yx.et_cnt_et.setText("5");
        yx.et_cnt_et.getOnFocusChangeListener().onFocusChange(yx.et_cnt_et, false);
        assertEquals("280.0", yx.tv_money.getText().toString());
        // A count of 5 asks for a second child.
        yx.btn_post.performClick();
        assertEquals("儿童2资料未填写完整", lastToast());
        yx.et_et2_name.setText("张小红");
        yx.et_et2_sfz.setText("110101202105060022");
        yx.et_cr_name.setText("张伟");
        yx.et_cr_sfz.setText("110101198805200039");
        // All adult fields are non-empty here, yet the post is still refused with the adult
        // message.
        yx.et_cr_phone.setText("12900000004");
        yx.btn_post.performClick();
        assertEquals("成人资料未填写完整", lastToast());
        // None of the refused posts wrote a sign-up.
        assertEquals(0, server.store.all("hdbm").size());
    }

    /** A training without a maximum still shows; sign-up screens opened before any activity came open and post nothing. */
    @Test
    public void detailWithoutAMaximumAndSignUpsWithoutAnActivityOpen() throws Exception {
        // pep_max 0 stands for a training without a maximum, shown as "0".
        server.store.find("huodong", 2).addProperty("pep_max", 0);
        login("13900000004", "123456");
        assertEquals("0", text(detail(2, 2, "周末创意美术班"), R.id.tv_act_hdi_bm_max));
        // Opened with no activity in the intent: no price shows and posting writes nothing.
        HuodPxBmActivity px = open(HuodPxBmActivity.class, new Intent());
        assertEquals("", px.tv_money.getText().toString());
        px.btn_post.performClick();
        open(HuodYxBmActivity.class, new Intent()).btn_post.performClick();
        assertEquals(0, server.store.all("hdbm").size());

        try (ServerSocket closed = silentServer()) {
            // nothing answers once it is closed
        }
        // Opened after the server socket is closed, the detail's request fails with 网络错误.
        open(HuodItemActivity.class, new Intent().putExtra("cat", 2).putExtra("id", 2));
        waitUntil("the failed detail", () -> "网络错误".equals(lastToast()));
    }

    /** A tap on the list while a pull waits for its reply; a pull that fails lets go of the list. */
    @Test
    public void aTapDuringAPullAndAFailedPull() throws Exception {
        HuodListFragment f = page(login("13900000004", "123456"), 2, HuodListFragment.class);
        waitUntil("游学", () -> rows(f.lv) == 1);
        try (ServerSocket silent = silentServer()) {
            pullDown(f.lv, 600);
            // While the silent server holds the reply the pull stays working, and a tap on the
            // last row lands during it.
            assertTrue(f.lv.isWorking);
            NewsTest.tapLastRow(f.lv);
        }
        // Closing the server fails the pull, which must then let go of the list.
        waitUntil("the failed pull to end", () -> !f.lv.isWorking);
    }

    /** The publish form refuses an unreadable picture, and a post without dates or a category. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void publishFormRefusesAnUnreadablePictureAndMissingDatesOrCategory() {
        HuodListFragment f = page(login("yangguang", "123456"), 2, HuodListFragment.class);
        f.tabLayout.getTabAt(2).select();
        f.iv1.performClick();
        pickNoPicture(f.getActivity());
        assertEquals("无法读取该图片", lastToast());
        // After the refused picture the image slot stays clickable for another pick.
        assertTrue(f.iv1.isEnabled());

        f.et_px_max_pep.setText("10");
        f.et_px_price.setText("800");
        f.et_hd_title.setText("小小科学家");
        f.et_hd_content.setText("动手做实验");
        f.btn_fb.performClick();
        // No dates and no category yet, so the post is refused on the screen.
        assertEquals("数据填写错误", lastToast());
        setDate(f, R.id.tv_fg_hdl_fb_bmt1, 2026, 11, 20);
        setDate(f, R.id.tv_fg_hdl_fb_bmt2, 2027, 0, 31);
        setDate(f, R.id.tv_act_hdi_hdxq, 2027, 1, 1);
        setDate(f, R.id.tv_fg_hdl_fb_hdt2, 2027, 2, 1);
        // Cleared so the check below sees a new refusal, not the earlier toast.
        ShadowToast.reset();
        f.btn_fb.performClick();
        // With dates set but no category chosen, the post is still refused.
        assertEquals("数据填写错误", lastToast());
    }
}
