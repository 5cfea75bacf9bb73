/*
 * Covers leave requests against the stub server: a parent applying and reading the history, the
 * school approving and refusing, and the paging of both lists. The steps come from AttendanceTest.
 * openTile opens a home tile for an account, leave seeds a request into the store, and waitRows
 * waits for a row count. pull drags a list by a signed distance: a positive distance refreshes it
 * and a negative one loads older rows, as used here. Each test checks both the screen and the
 * records in server.store.
 */
package com.obnetor.yey;

import static com.obnetor.yey.AttendanceTest.fillLeave;
import static com.obnetor.yey.AttendanceTest.leave;
import static com.obnetor.yey.AttendanceTest.network;
import static com.obnetor.yey.AttendanceTest.openTile;
import static com.obnetor.yey.AttendanceTest.pull;
import static com.obnetor.yey.AttendanceTest.row;
import static com.obnetor.yey.AttendanceTest.settle;
import static com.obnetor.yey.AttendanceTest.waitRows;
import static org.junit.Assert.assertEquals;
import static stubserver.Store.num;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.SearchView;

import com.google.gson.JsonObject;
import com.obnetor.yey.model.Qingjia;
import com.obnetor.yey.school.QjspActivity;
import com.obnetor.yey.views.RefreshListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

/** Leave: applying with its history, and the school's approvals. */
public class LeaveTest extends StubTest {
    @Test
    public void parentAppliesAndSeesTheHistory() {
        Activity a = openTile("13900000004", R.id.itv_fg_home_p_qj, QingjiaActivity.class);
        fillLeave(a, 2, 2, 3, "咳嗽");
        type(a, R.id.et_v_qj_fq_bz, "BL-01");
        a.findViewById(R.id.btn_v_qj_fq_post).performClick();
        // The store is read only after the success toast, when the request has been saved.
        waitUntil("the leave", () -> "提交成功".equals(lastToast()));
        // the 申请 tab stays on the form
        assertEquals(View.VISIBLE, a.findViewById(R.id.cl_act_qj_fq).getVisibility());
        JsonObject q = server.store.all("qingjia").get(0);
        // Joining uid, state, the t2 minus t1 span and the note into one string makes a failure
        // show all four at once.
        assertEquals("101 101 1 BL-01", num(q, "uid", 0) + " " + num(q, "state", 0) + " "
                + (num(q, "t2", 0) - num(q, "t1", 0)) + " " + Store.str(q, "bz"));
        // the day it starts shows on the home page as leave
        assertEquals(303, num(server.store.all("kaoqin").get(0), "cat", 0));

        // Submitting the same form again is refused while the child is on leave.
        a.findViewById(R.id.btn_v_qj_fq_post).performClick();
        waitUntil("the refusal", () -> "已经在假期中了，请先销假".equals(lastToast()));
        ((TabLayout) a.findViewById(R.id.tl_act_qj)).getTabAt(1).select();
        RefreshListView hist = a.findViewById(R.id.lv_act_qj_hist);
        waitRows("the history", hist, 1);
        assertEquals("病假 2天", text(row(hist, 0), R.id.tv_lc_qjl_title_cat) + " " + text(row(hist, 0), R.id.tv_lc_qjl_body_days));
        // a refresh that fails keeps the rows and lets the list be pulled again
        network(server, false);
        pull(hist, 1000);
        waitUntil("the failure", () -> "网络错误".equals(lastToast()));
        assertEquals(1, hist.getAdapter().getCount());
        network(server, true);
        // With the server back, a request seeded directly in the store shows up on the next pull,
        // taking the list to 2 rows.
        leave(server.store, 101, 1, 404, 20000, 20000, 1);
        pull(hist, 1000);
        waitRows("the refreshed history", hist, 2);
    }

    @Test
    public void schoolApprovesOneRefusesTheOtherAndTheTeacherSeesIt() {
        long today = Store.today();
        // Two requests from today. The second one seeded runs from today to today+2, counts as 3
        // days and is listed first, which is why row 0 shows 李芳.
        leave(server.store, 101, 1, 101, today, today, 60);
        leave(server.store, 3, 2, 101, today, today + 2, 30);
        QjspActivity a = (QjspActivity) openTile("yangguang", R.id.itv_fg_home_s_spsq, QjspActivity.class);
        RefreshListView qjs = a.findViewById(R.id.lv_act_qjsp_qjs), sps = a.findViewById(R.id.lv_act_qjsp_sps);
        waitRows("the requests", qjs, 2);
        assertEquals("李芳 3天", text(row(qjs, 0), R.id.tv_lc_kqt_sp1_h_name) + " " + text(row(qjs, 0), R.id.tv_lc_kqt_sp1_days));
        // the second is opened and refused before the first's approval is answered
        row(qjs, 0).findViewById(R.id.cl_lc_kqt_sp1_head).performClick();
        // The approval click does not wait for its reply. decide then refuses row 1, and the store
        // is read only after settle.
        a.findViewById(R.id.btn_act_qjsp_qjs_prov).performClick();
        decide(a, qjs, 1, R.id.btn_act_qjsp_qjs_fail);
        settle();
        // State 200 on the second-seeded request matches the row's 批准, and 404 on the first
        // matches 拒绝. So each of the two overlapping decisions reached the request it was made on.
        assertEquals("200 404", num(server.store.all("qingjia").get(1), "state", 0) + " " + num(server.store.all("qingjia").get(0), "state", 0));
        assertEquals("批准 1天 拒绝", text(row(qjs, 0), R.id.tv_lc_kqt_sp1_h_state) + " " + text(row(qjs, 1), R.id.tv_lc_kqt_sp1_days)
                + " " + text(row(qjs, 1), R.id.tv_lc_kqt_sp1_h_state));

        // a new request is pulled in
        leave(server.store, 104, 1, 101, today, today, 1);
        // A pull down brings in the request seeded after the list loaded, while keeping the two
        // decided rows.
        pull(qjs, 1000);
        waitRows("the new request", qjs, 3);
        // my approvals, searched by name
        ((TabLayout) a.findViewById(R.id.tl_act_qjsp)).getTabAt(1).select();
        waitRows("my approvals", sps, 2);
        ((SearchView) a.findViewById(R.id.sp_searchview)).setQuery("张", true);
        assertEquals(1, sps.getAdapter().getCount());
        assertEquals("张小明", text(row(sps, 0), R.id.tv_lc_kqt_sp1_h_name));

        // Another account's history then shows the approval the school made.
        Activity t = openTile("13800000003", R.id.itv_fg_home_t_qj, QingjiaActivity.class);
        ((TabLayout) t.findViewById(R.id.tl_act_qj)).getTabAt(1).select();
        RefreshListView hist = t.findViewById(R.id.lv_act_qj_hist);
        waitRows("the teacher's history", hist, 1);
        assertEquals("批准", text(row(hist, 0), R.id.tv_lc_qjl_title_state));
    }

    /** The history pages by the last row's time; the school's lists by its day. */
    @Test
    public void historyPagesOlderRows() {
        // Twelve requests of uid 2 with starts 20000 to 20011, each with spuid 1. With pages of
        // 10, the first load shows 10 rows and a pull up adds the last 2.
        for (int i = 0; i < 12; i++) leave(server.store, 2, 1, 200, 20000 + i, 20000 + i, 86400L * (12 - i)).addProperty("spuid", 1);
        Activity a = openTile("13800000002", R.id.itv_fg_home_t_qj, QingjiaActivity.class);
        ((TabLayout) a.findViewById(R.id.tl_act_qj)).getTabAt(1).select();
        RefreshListView hist = a.findViewById(R.id.lv_act_qj_hist);
        waitRows("the first page", hist, 10);
        pull(hist, -1000);
        waitRows("the next page", hist, 12);
        // Row 11 holds the smallest start, 20000, so the history runs from newest to oldest and
        // the older page is appended below.
        assertEquals(20000, Funcs.calcDayAdamStamp(((Qingjia) hist.getAdapter().getItem(11)).t1));

        Activity s = openTile("yangguang", R.id.itv_fg_home_s_spsq, QjspActivity.class);
        RefreshListView qjs = s.findViewById(R.id.lv_act_qjsp_qjs), sps = s.findViewById(R.id.lv_act_qjsp_sps);
        waitRows("the school's first page", qjs, 10);
        // The school's request list and its approvals tab page the same 12 rows in the same
        // 10-then-2 steps.
        pull(qjs, -1000);
        waitRows("the school's next page", qjs, 12);
        ((TabLayout) s.findViewById(R.id.tl_act_qjsp)).getTabAt(1).select();
        waitRows("my approvals' first page", sps, 10);
        pull(sps, -1000);
        waitRows("my approvals' next page", sps, 12);
    }

    /**
     * Opens row i and clears earlier toasts so the wait cannot match a stale 操作成功!. It then
     * presses the given button and waits for that decision's reply.
     */
    void decide(QjspActivity a, RefreshListView lv, int i, int button) {
        row(lv, i).findViewById(R.id.cl_lc_kqt_sp1_head).performClick();
        ShadowToast.reset();
        a.findViewById(button).performClick();
        waitUntil("the decision", () -> "操作成功!".equals(lastToast()));
    }
}
