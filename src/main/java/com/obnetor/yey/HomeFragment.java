/*
 * Builds a home screen for whichever role App.user.role holds. It inflates one of three layouts
 * and binds that layout's IconTextVView buttons and NotifBarHView bars to this fragment, which is
 * the single click listener. extViews then binds the Zixun, HuodBase and ShipuDay cards that every
 * layout shares. Data arrives through asynchronous GET requests: each ajaxGet method parses the
 * JSON envelope (Code 200 plus a data object) into a model, list or map and passes it to a
 * callback, which fills the views or hides the section when the result is null. Clicks go first to
 * the role's handler, which looks the view id up in an id-to-Activity map and adds extras, then to
 * extOnClick for the shared cards.
 */
package com.obnetor.yey;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnetor.yey.component.IconTextVView;
import com.obnetor.yey.component.NotifBarHView;
import com.obnetor.yey.model.Const;
import com.obnetor.yey.model.Czjl;
import com.obnetor.yey.model.HuodBase;
import com.obnetor.yey.model.Kaoqin;
import com.obnetor.yey.model.Qingjia;
import com.obnetor.yey.model.ShipuWeek;
import com.obnetor.yey.model.TzZyT2PBase;
import com.obnetor.yey.model.Zixun;
import com.obnetor.yey.parent.CzjlListActivity;
import com.obnetor.yey.school.QjspActivity;
import com.obnetor.yey.school.YnkqActivity;
import com.obnetor.yey.teacher.BjkqTActivity;
import com.obnetor.yey.views.FlexLinearLayout;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* ----- 特殊注意事项：
1. 该fg程序对不同角色的用户提供不同的信息，老师、家长、学校，布局不一样，在onCreateView()中调用相应的createView()
2. 各角色有共用的view部分，在extViews()中关联
3. 各角色的数据通过ajax获取，在各自的loadThenFillData()中调用相关ajax函数
4. 额外、公共的数据，如：ajaxGetZx1()，在（所有角色的）extLoadThenFillData()中加载

 */

public class HomeFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Root of the inflated layout, assigned by the role's create method; extViews looks every
     * shared child up through it, so it must be set before extViews runs.
     */
    View view;
    /**
     * The three adapters are created once with the fragment and attached to their ListViews only
     * after a callback has replaced the list each one reads.
     */
    SpListAdapter spListAdapter = new SpListAdapter();
    CzjlListAdapter_p czjlListAdapter_p = new CzjlListAdapter_p();
    KqListAdapter_t kqListAdapter_t = new KqListAdapter_t();

    ImageView iv_zxc, iv_hdc, iv_kq_icon_p;
    TextView tv_zxc_title, tv_zxc_txt, tv_zxc_time;
    TextView tv_hdc_title, tv_hdc_txt, tv_hdc_time, tv_hdc_cnt, tv_hdc_days, tv_hdc_tot;
    ProgressBar pb_hdc_cnt, pb_kq_t;
    /**
     * ShipuDay from the latest ajaxGetSpd result; its cans list feeds SpListAdapter through
     * spd_p_cans.
     */
    ShipuWeek.ShipuDay spd_p;
    Kaoqin kq_p;
    Button btn_zxc_2item, btn_hdc_2item;

    ConstraintLayout cl_zx_cov, cl_hd_cov;

    /**
     * Holds 800 until onCreateView reads the real display width.
     */
    int screenWidth = 800;

    Map<String, String> nf_wy_t, nf_tz_t;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Order matters: the create method assigns view and flex_btns_vg, extViews needs view to find
     * the shared cards, and the load step then fills views found by both. extLoadThenFillData runs
     * after the switch, so the shared cards load for each role as well.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // widthPixels is the current display width in pixels, for example 1080 on a 1080x1920
        // portrait screen.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        // 4：家长，2：老师，1：学校
        switch (App.user.role) {
            case Const.Parent:
                view = pCreateView(inflater, container);
                extViews();
                pLoadThenFillData();
                break;
            case Const.Teacher:
                view = tCreateView(inflater, container);
                extViews();
                tLoadThenFillData();
                break;
            case Const.School:
                view = sCreateView(inflater, container);
                extViews();
                sLoadThenFillData();
                break;
            default:
                break;
        }
        //额外显示（各角色显示），需要加载与填充的非当前角色独享数据
        extLoadThenFillData();
        // Every role's create method assigns flex_btns_vg, so it is null only when the layout has
        // no view with that id; relayout runs after all buttons are bound.
        if(flex_btns_vg!=null)
            flex_btns_vg.relayout(getActivity());
        return view;
    }

    /**
     * Binds the cards that all three layouts contain, so each layout must define these ids; a
     * missing one makes findViewById return null and the next setOnClickListener throw. Only the
     * containers and buttons get this fragment as listener; clicks on them reach extOnClick
     * through onClick.
     */
    void extViews() {
        cl_zx_cov = view.findViewById(R.id.cl_fg_home_zx);
        cl_zx_cov.setOnClickListener(this);
        iv_zxc = view.findViewById(R.id.iv_zxc_ht);
        tv_zxc_time = view.findViewById(R.id.tv_zxc_ht_time);
        tv_zxc_title = view.findViewById(R.id.tv_zxc_ht_title);
        tv_zxc_txt = view.findViewById(R.id.tv_zxc_ht_txt);
        btn_zxc_2item = view.findViewById(R.id.btn_zxc_ht_2zx);
        btn_zxc_2item.setOnClickListener(this);

        cl_hd_cov = view.findViewById(R.id.cl_fg_home_hd);
        cl_hd_cov.setOnClickListener(this);
        iv_hdc = view.findViewById(R.id.iv_hdc_ht);
        tv_hdc_time = view.findViewById(R.id.tv_hdc_ht_time);
        tv_hdc_title = view.findViewById(R.id.tv_hdc_ht_title);
        tv_hdc_txt = view.findViewById(R.id.tv_hdc_ht_txt);
        tv_hdc_cnt = view.findViewById(R.id.tv_hdc_ht_cnt);
        tv_hdc_days = view.findViewById(R.id.tv_hdc_ht_days);
        tv_hdc_tot = view.findViewById(R.id.tv_hdc_ht_total);
        pb_hdc_cnt = view.findViewById(R.id.pb_hdc_ht_cnt);
        btn_hdc_2item = view.findViewById(R.id.btn_hdc_ht_2hd);
        btn_hdc_2item.setOnClickListener(this);

        //食谱 预览
        ll_sp = view.findViewById(R.id.ll_fg_home_sp);
        // A click on ll_sp reaches extOnClick, where conts_intents_ext maps this id to
        // ShipuActivity.
        ll_sp.setOnClickListener(this);
        tv_sp_day = view.findViewById(R.id.tv_fg_home_sp_day);
        tv_sp_date = view.findViewById(R.id.tv_fg_home_sp_date);
        lv_sp = view.findViewById(R.id.lv_fg_home_sp);
        // Item clicks on lv_sp do not open a row; onItemClick forwards them to ll_sp.
        lv_sp.setOnItemClickListener(this);

    }

    LinearLayout ll_sp;
    TextView tv_sp_day, tv_sp_date;
    ListView lv_sp;
    /**
     * Starts empty so SpListAdapter.getCount returns 0 before any data; the ajaxGetSpd callback
     * swaps in spd_p.cans.
     */
    List<List<String>> spd_p_cans = new ArrayList<>();
    /**
     * Container of the role's buttons and bars; assigned by whichever create method runs and
     * relaid out once at the end of onCreateView.
     */
    FlexLinearLayout flex_btns_vg;

    private View pCreateView(LayoutInflater inflater, ViewGroup container) {
        // The parent layout needs the buttons, the three notice bars, the Kaoqin card and the Czjl
        // card; every id looked up below must exist in it.
        view = inflater.inflate(R.layout.frag_home_p, container, false);

        //界面的按钮、提示信息区域，使用flex进行了排版优化
        flex_btns_vg = view.findViewById(R.id.flex_fg_home_btns);

        //下面是homepage按钮，紧跟在flex_btn里面
        itv_dz_p = view.findViewById(R.id.itv_fg_home_p_dingzhu);
        itv_wy_p = view.findViewById(R.id.itv_fg_home_p_weiyao);
        itv_bjtz_p = view.findViewById(R.id.itv_fg_home_p_tz);
        itv_qytz_p = view.findViewById(R.id.itv_fg_home_p_qytz);
        itv_zy_p = view.findViewById(R.id.itv_fg_home_p_zy);
        itv_qj_p = view.findViewById(R.id.itv_fg_home_p_qj);
        itv_kq_p = view.findViewById(R.id.itv_fg_home_p_kq);
        itv_sp_p = view.findViewById(R.id.itv_fg_home_p_sp);
        itv_czjl_p = view.findViewById(R.id.itv_fg_home_p_czjl);
        itv_jk_p = view.findViewById(R.id.itv_fg_home_p_jk);
        itv_tsjy_p = view.findViewById(R.id.itv_fg_home_p_tsjy);
        //--- all onclick by one
        itv_dz_p.setOnClickListener(this);
        // The buttons share one listener, so onClick tells them apart only by view id, through
        // conts_intents_p inside pOnClick.
        itv_wy_p.setOnClickListener(this);
        itv_bjtz_p.setOnClickListener(this);
        itv_qytz_p.setOnClickListener(this);
        itv_zy_p.setOnClickListener(this);
        itv_qj_p.setOnClickListener(this);
        itv_kq_p.setOnClickListener(this);
        itv_sp_p.setOnClickListener(this);
        itv_czjl_p.setOnClickListener(this);
        itv_jk_p.setOnClickListener(this);
        itv_tsjy_p.setOnClickListener(this);

        //下面是协助区，含诸如考勤，老师提示信息等
        ntf_tz_p = view.findViewById(R.id.nbh_fg_home_p_nf_tz);
        ntf_zy_p = view.findViewById(R.id.nbh_fg_home_p_nf_zy);
        ntf_bjtz_p = view.findViewById(R.id.nbh_fg_home_p_nf_bjtz);
        // Notice bars are NotifBarHView, which pOnClick accepts along with IconTextVView, so their
        // ids are also looked up in conts_intents_p.
        ntf_tz_p.setOnClickListener(this);
        ntf_zy_p.setOnClickListener(this);
        ntf_bjtz_p.setOnClickListener(this);
        cl_kq_p = view.findViewById(R.id.cl_fg_home_p_kq);
        // cl_kq_p is a ConstraintLayout, not one of the two accepted view types, so pOnClick
        // handles it in a separate branch by its id.
        cl_kq_p.setOnClickListener(this);
        // Inner part of the Kaoqin card that the ajaxGetKq_p callback shows only when a record
        // with id above 0 comes back.
        cl_kq_p_rr = view.findViewById(R.id.cl_fg_home_p_kq_rr);
        tv_kq_date_p = view.findViewById(R.id.tv_fg_home_p_kq_date);
        tv_kq_day_p = view.findViewById(R.id.tv_fg_home_p_kq_day);
        tv_kq_kq_p = view.findViewById(R.id.tv_fg_home_p_kq_kq);
        tv_kq_time_p = view.findViewById(R.id.tv_fg_home_p_kq_time);
        tv_kq_name_p = view.findViewById(R.id.tv_fg_home_p_kq_name);
        iv_kq_icon_p = view.findViewById(R.id.iv_fg_home_p_kq_icon);

        cl_czjl_p = view.findViewById(R.id.cl_fg_home_p_czjl);
        cl_czjl_p.setOnClickListener(this);
        tv_czjl_header_p = view.findViewById(R.id.tv_fg_home_p_czjl_header);
        lv_czjl_p = view.findViewById(R.id.lv_fg_home_p_czjl);
        // Row clicks are forwarded to cl_czjl_p, which pOnClick turns into a CzjlListActivity
        // start.
        lv_czjl_p.setOnItemClickListener(this);

        return view;
    }

    /**
     * Replaced wholesale by the ajaxGetCzjl_p callback before the adapter is attached;
     * CzjlListAdapter_p reads it by position.
     */
    List<Czjl> czjls_p = new ArrayList<>();
    ListView lv_czjl_p;
    TextView tv_kq_day_p, tv_kq_date_p, tv_kq_kq_p, tv_kq_time_p, tv_kq_name_p;

    ConstraintLayout cl_kq_p;
    ConstraintLayout cl_kq_p_rr;
    ConstraintLayout cl_czjl_p;
    TextView tv_czjl_header_p;
    NotifBarHView ntf_tz_p, ntf_zy_p, ntf_bjtz_p;
    /**
     * Teacher notice bars, filled or hidden by tLoadThenFillData from the wy, tz and zy entries of
     * the nfs response.
     */
    NotifBarHView ntf_wy_t, ntf_tz_t, ntf_zy_t;

    //teacher
    private View tCreateView(LayoutInflater inflater, ViewGroup container) {
        // The teacher layout needs the buttons, three notice bars and the Kaoqin summary views;
        // all ids below must exist in it.
        view = inflater.inflate(R.layout.frag_home_t, container, false);

        //界面的按钮、提示信息区域，使用flex进行了排版优化
        flex_btns_vg = view.findViewById(R.id.flex_fg_home_btns);



        //下面是homepage按钮
        itv_dz_t = view.findViewById(R.id.itv_fg_home_t_dingzhu);
        itv_dz_t.setOnClickListener(this);
        itv_wy_t = view.findViewById(R.id.itv_fg_home_t_weiyao);
        itv_wy_t.setOnClickListener(this);
        itv_tz_t = view.findViewById(R.id.itv_fg_home_t_tz);
        itv_tz_t.setOnClickListener(this);
        itv_zy_t = view.findViewById(R.id.itv_fg_home_t_zy);
        itv_zy_t.setOnClickListener(this);
        itv_jskq_t = view.findViewById(R.id.itv_fg_home_t_jskq);
        itv_jskq_t.setOnClickListener(this);
        itv_bjkq_t = view.findViewById(R.id.itv_fg_home_t_bjkq);
        itv_bjkq_t.setOnClickListener(this);
        itv_qj_t = view.findViewById(R.id.itv_fg_home_t_qj);
        itv_qj_t.setOnClickListener(this);
        itv_zlk_t = view.findViewById(R.id.itv_fg_home_t_zlk);
        itv_zlk_t.setOnClickListener(this);
        itv_jhzj_t = view.findViewById(R.id.itv_fg_home_t_jhzj);
        itv_jhzj_t.setOnClickListener(this);
        itv_yngg_t = view.findViewById(R.id.itv_fg_home_t_yngg);
        itv_yngg_t.setOnClickListener(this);
        itv_shipu_t = view.findViewById(R.id.itv_fg_home_t_shipu);
        itv_shipu_t.setOnClickListener(this);

        //下面是协助区，含教室考勤、班级考勤、老师提示等
        ntf_wy_t= view.findViewById(R.id.nbh_fg_home_t_nf_wy);
        ntf_wy_t.setOnClickListener(this);
        ntf_tz_t = view.findViewById(R.id.nbh_fg_home_t_nf_tz);
        ntf_tz_t.setOnClickListener(this);
        ntf_zy_t = view.findViewById(R.id.nbh_fg_home_t_nf_zy);
        ntf_zy_t.setOnClickListener(this);
        // These three header views are filled from local state in tLoadThenFillData, not from the
        // network.
        tv_bj_t = view.findViewById(R.id.tv_fg_home_t_kq_bj);
        tv_wd_t = view.findViewById(R.id.tv_fg_home_t_kq_wd);
        tv_dt_t = view.findViewById(R.id.tv_fg_home_t_kq_dt);
        // Gets KqListAdapter_t only when the response contains a kqs list.
        lv_kq_t = view.findViewById(R.id.lv_fg_home_t_kq);
        pb_kq_t = view.findViewById(R.id.pb_fg_home_t_kq);
        tv_kq_rate_t = view.findViewById(R.id.tv_fg_home_t_kq_rate);
        tv_kq_wjl_t = view.findViewById(R.id.tv_fg_home_t_kq_wjl);

        return view;
    }

    ListView lv_kq_t;
    TextView tv_bj_t, tv_wd_t, tv_dt_t, tv_kq_rate_t, tv_kq_wjl_t;

    //school(administrator)
    private View sCreateView(LayoutInflater inflater, ViewGroup container) {
        // The school layout has only buttons; sLoadThenFillData loads nothing, so only the shared
        // cards fetch data for this role.
        view = inflater.inflate(R.layout.frag_home_s, container, false);

        //界面的按钮、提示信息区域，使用flex进行了排版优化
        flex_btns_vg = view.findViewById(R.id.flex_fg_home_btns);

        //下面是homepage按钮
        itv_yngg_s = view.findViewById(R.id.itv_fg_home_s_gonggao);
        itv_yngg_s.setOnClickListener(this);
        itv_jskq_s = view.findViewById(R.id.itv_fg_home_s_jskq);
        itv_jskq_s.setOnClickListener(this);
        itv_jhzj_s = view.findViewById(R.id.itv_fg_home_s_jhzj);
        itv_jhzj_s.setOnClickListener(this);
        itv_ywtz_s = view.findViewById(R.id.itv_fg_home_s_ywtz);
        itv_ywtz_s.setOnClickListener(this);
        itv_spsq_s = view.findViewById(R.id.itv_fg_home_s_spsq);
        itv_spsq_s.setOnClickListener(this);
        itv_sp_s = view.findViewById(R.id.itv_fg_home_s_shipu);
        itv_sp_s.setOnClickListener(this);
        itv_wy_s = view.findViewById(R.id.itv_fg_home_s_wy);
        itv_wy_s.setOnClickListener(this);
        itv_dz_s = view.findViewById(R.id.itv_fg_home_s_dz);
        itv_dz_s.setOnClickListener(this);
        itv_bjkq_s = view.findViewById(R.id.itv_fg_home_s_bjkq);
        itv_bjkq_s.setOnClickListener(this);
        itv_zlk_s = view.findViewById(R.id.itv_fg_home_s_zlk);
        itv_zlk_s.setOnClickListener(this);
        itv_tsjy_s = view.findViewById(R.id.itv_fg_home_s_tsjy);
        itv_tsjy_s.setOnClickListener(this);
        itv_jk_s = view.findViewById(R.id.itv_fg_home_s_jk);
        itv_jk_s.setOnClickListener(this);
        //下面是协助区，没有的

        return view;
    }

    /**
     * Each create method fills only its own role's group; the other groups stay null for the
     * fragment's lifetime.
     */
    IconTextVView itv_dz_t, itv_wy_t, itv_tz_t, itv_zy_t, itv_jskq_t;
    IconTextVView itv_bjkq_t, itv_qj_t, itv_zlk_t, itv_jhzj_t, itv_yngg_t, itv_shipu_t;
    IconTextVView itv_dz_p, itv_wy_p, itv_bjtz_p, itv_qytz_p, itv_zy_p, itv_qj_p, itv_kq_p, itv_sp_p, itv_czjl_p, itv_jk_p, itv_tsjy_p;
    IconTextVView itv_yngg_s, itv_jskq_s, itv_jhzj_s, itv_ywtz_s, itv_spsq_s, itv_sp_s, itv_wy_s, itv_dz_s, itv_bjkq_s, itv_zlk_s, itv_tsjy_s, itv_jk_s;

    /**
     * Starts three independent requests; their callbacks may return in any order, and each touches
     * only its own card.
     */
    private void extLoadThenFillData() {
        //圈内热点，先隐藏，因为这个区域是通过ajax获取的

        cl_zx_cov.setVisibility(View.GONE);
        ajaxGetZx1(new Funcs.CallbackInterface(){
            @Override
            public void onCallback(Object object) {
                if(object!=null){
                    cl_zx_cov.setVisibility(View.VISIBLE);

                    Zixun m = (Zixun)object;
                    // Only the first image id is shown, loaded from Const.qnserver joined with
                    // that id; the placeholder shows until Picasso finishes, and an empty id list
                    // shows no_image instead.
                    if(m.qnids.size()>0) {
                        String qnid = m.qnids.get(0);
                        Picasso.with(getContext())
                                .load(Funcs.combineUrl(Const.qnserver, qnid))
                                .placeholder(R.drawable.bgwhite_border1)
                                .into(iv_zxc);
                    }
                    else iv_zxc.setImageResource(R.drawable.no_image);
                    tv_zxc_title.setText(m.title);
                    tv_zxc_txt.setText(m.content);
                    // opTime is rendered as year/month/day, for example 2 March of some year
                    // becomes yyyy/03/02 with the four-digit year.
                    tv_zxc_time.setText(Funcs.date2FormatString(m.opTime, "yyyy/MM/dd"));
                }
            }
        });


        // Same hide-then-show rule as the Zixun card: the HuodBase card is visible only after a
        // successful parse.
        cl_hd_cov.setVisibility(View.GONE);
        ajaxGetHd1(new Funcs.CallbackInterface() {
            @Override
            public void onCallback(Object object) {
                if(object!=null){
                    cl_hd_cov.setVisibility(View.VISIBLE);

                    HuodBase m = (HuodBase)object;
                    if(m.qnids.size()>0) {
                        String qnid = m.qnids.get(0);
                        Picasso.with(getContext())
                                .load(Funcs.combineUrl(Const.qnserver, qnid))
                                .into(iv_hdc);
                    }
                    else iv_hdc.setImageResource(R.drawable.no_image);
                    tv_hdc_title.setText(m.title);
                    tv_hdc_txt.setText(m.content);
                    tv_hdc_time.setText(Funcs.date2FormatString(m.opTime, "yyyy/MM/dd"));
                    // Funcs.timeDiffNow2Str turns the time left until bmtime2 into text that fills
                    // the remaining-time label.
                    String s = Funcs.timeDiffNow2Str(m.bmtime2);
                    tv_hdc_days.setText(String.format("剩余时间：%s", s));
                    tv_hdc_cnt.setText(String.valueOf(m.pep_cnt));
                    tv_hdc_tot.setText(String.valueOf(m.pep_max));

                    // Fill percentage of places: pep_cnt 12 and pep_max 40 give 12 / 40.0 * 100 =
                    // 30. With pep_max 0 the double division gives Infinity (NaN if pep_cnt is
                    // also 0), and the int cast turns that into Integer.MAX_VALUE or 0;
                    // setProgress then clamps to the bar's range.
                    double v = m.pep_cnt / (double) m.pep_max * 100;
                    pb_hdc_cnt.setProgress((int)(v));
                }
            }
        });

        // Unlike the two cards above, the ShipuDay section is not hidden before the request; the
        // callback itself chooses between filling it and the 无食谱 state.
        ajaxGetSpd(new Funcs.CallbackInterface(){
            @Override
            public void onCallback(Object object) {
                boolean hasSp_p = false;
                if(object!=null){
                    spd_p =(ShipuWeek.ShipuDay)object;
                    // An id of 0 or less is handled the same as a null result.
                    if(spd_p.id>0){
                        // Date.getDay returns 0 for Sunday through 6 for Saturday, so
                        // Const.weekdays needs seven entries in that order.
                        tv_sp_day.setText(Const.weekdays[spd_p.spdate.getDay()]);
                        tv_sp_date.setVisibility(View.VISIBLE);
                        tv_sp_date.setText(Funcs.date2FormatString(spd_p.spdate, "yyyy/MM/dd"));
                        // The list is swapped before setAdapter, so the adapter's first getCount
                        // already sees the new dishes.
                        spd_p_cans = spd_p.cans;
                        lv_sp.setVisibility(View.VISIBLE);
                        lv_sp.setAdapter(spListAdapter);
                        hasSp_p = true;
                    }
                }
                // Covers a null object, a failed request and an id of 0 or less alike: the list
                // and date are hidden and the label carries the fallback text.
                if(!hasSp_p){
                    lv_sp.setVisibility(View.GONE);
                    tv_sp_date.setVisibility(View.GONE);
                    tv_sp_day.setText("无食谱");
                }
            }

        });

    }

    /**
     * This maps the teacher view ids to the screens they open. A clicked id with no entry does
     * nothing.
     */
    Map<Integer, Class> conts_intents_t = new HashMap<Integer, Class>(){{
        // The dingzhu and weiyao buttons open the same DzWyListActivity; tOnClick tells them apart
        // by putting cat 1 for weiyao only, so dingzhu arrives with no cat extra.
        put(R.id.itv_fg_home_t_dingzhu,DzWyListActivity.class);
        put(R.id.itv_fg_home_t_weiyao,DzWyListActivity.class);
        put(R.id.itv_fg_home_t_tz,TzZyListActivity.class);
        put(R.id.itv_fg_home_t_zy,TzZyListActivity.class);
        put(R.id.itv_fg_home_t_jskq,KaoqinListActivity.class);
        put(R.id.itv_fg_home_t_bjkq,BjkqTActivity.class);
        put(R.id.itv_fg_home_t_qj,QingjiaActivity.class);
        // jhzj and zlk both open ZlkListActivity and tOnClick adds no extra for either, so they
        // start it in the same state.
        put(R.id.itv_fg_home_t_jhzj,ZlkListActivity.class);
        put(R.id.itv_fg_home_t_zlk,ZlkListActivity.class);
        put(R.id.itv_fg_home_t_yngg,GonggaoListActivity.class);
        put(R.id.itv_fg_home_t_shipu,ShipuActivity.class);
        // Notice bars reuse the button targets: the tz bar opens GonggaoListActivity, while the tz
        // button opens TzZyListActivity with a cat.
        put(R.id.nbh_fg_home_t_nf_tz,GonggaoListActivity.class);
        put(R.id.nbh_fg_home_t_nf_zy,TzZyListActivity.class);
        put(R.id.nbh_fg_home_t_nf_wy,DzWyListActivity.class);
    }};

    /**
     * Only IconTextVView and NotifBarHView clicks are considered; other views, such as the shared
     * card containers, are ignored here and handled by extOnClick, which onClick calls next.
     */
    private void tOnClick(View view) {
        int vid = view.getId();
        boolean tv, cv;
        tv = view instanceof IconTextVView;
        cv = view instanceof NotifBarHView;
        if (tv||cv) {
            Object obj = conts_intents_t.get(vid);
            if(obj!=null) {
                Intent itn = new Intent(getActivity(), (Class)obj);
                // Extras are set after the target is known: weiyao and its bar send cat 1, tz
                // sends TzZyT2PBase.CATS.Tz.val, and zy and its bar send CATS.Zy.val; other ids
                // start their Activity with no extras.
                switch (vid){
                    case R.id.itv_fg_home_t_weiyao:
                    case R.id.nbh_fg_home_t_nf_wy:
                        itn.putExtra("cat", 1);
                        break;
                    case R.id.itv_fg_home_t_tz:
                        itn.putExtra("cat", TzZyT2PBase.CATS.Tz.val);
                        break;
                    case R.id.itv_fg_home_t_zy:
                        itn.putExtra("cat", TzZyT2PBase.CATS.Zy.val);
                        break;
                    case R.id.nbh_fg_home_t_nf_zy:
                        itn.putExtra("cat", TzZyT2PBase.CATS.Zy.val);
                        break;
                    default:
                        break;
                }
                startActivity(itn);
            }
        }
    }

    /**
     * School ids go to their Activity through this map; an id with no entry starts nothing in
     * sOnClick.
     */
    Map<Integer, Class> conts_intents_s = new HashMap<Integer, Class>(){{
        put(R.id.itv_fg_home_s_gonggao,GonggaoListActivity.class);
        put(R.id.itv_fg_home_s_jhzj,ZlkListActivity.class);
        // ywtz and gonggao both open GonggaoListActivity; sOnClick adds a route extra only for
        // ywtz.
        put(R.id.itv_fg_home_s_ywtz,GonggaoListActivity.class);
        put(R.id.itv_fg_home_s_spsq, QjspActivity.class);
        put(R.id.itv_fg_home_s_shipu,ShipuActivity.class);
        put(R.id.itv_fg_home_s_wy,DzWyListActivity.class);
        put(R.id.itv_fg_home_s_dz,DzWyListActivity.class);
        put(R.id.itv_fg_home_s_zlk,ZlkListActivity.class);
        put(R.id.itv_fg_home_s_tsjy,TsjyListActivity.class);
        put(R.id.itv_fg_home_s_bjkq,YnkqActivity.class);
    }};

    /**
     * Same filter and lookup as tOnClick, with school-specific extras.
     */
    private void sOnClick(View view) {
        int vid = view.getId();
        boolean tv, cv;
        tv = view instanceof IconTextVView;
        cv = view instanceof NotifBarHView;
        if (tv || cv) {
            Object obj = conts_intents_s.get(vid);
            if(obj!=null) {
                Intent itn = new Intent(getActivity(), (Class)obj);
                switch (vid){
                    case R.id.itv_fg_home_s_ywtz:
                        // The route extra carries Const.SROUTES.Ywtz.txt, so GonggaoListActivity
                        // is started with a different route than the plain gonggao button.
                        itn.putExtra("route", Const.SROUTES.Ywtz.txt);
                        break;
                    case R.id.itv_fg_home_s_wy:
                        // wy sends cat 1 and dz sends no cat, though both open DzWyListActivity.
                        itn.putExtra("cat", 1);
                        break;
                    default:
                        break;
                }
                startActivity(itn);
            }
        }
    }

    /**
     * Parent ids to target Activities; the attendance and Czjl card containers are not listed
     * because pOnClick handles them in their own branches.
     */
    Map<Integer, Class> conts_intents_p = new HashMap<Integer, Class>(){{
        put(R.id.itv_fg_home_p_dingzhu,DzWyListActivity.class);
        put(R.id.itv_fg_home_p_weiyao,DzWyListActivity.class);
        put(R.id.itv_fg_home_p_tz,TzZyListActivity.class);
        put(R.id.nbh_fg_home_p_nf_bjtz,TzZyListActivity.class);
        put(R.id.itv_fg_home_p_qytz,GonggaoListActivity.class);
        put(R.id.itv_fg_home_p_zy,TzZyListActivity.class);
        put(R.id.itv_fg_home_p_qj,QingjiaActivity.class);
        put(R.id.itv_fg_home_p_kq,KaoqinListActivity.class);
        put(R.id.itv_fg_home_p_sp, ShipuActivity.class);
        put(R.id.itv_fg_home_p_czjl,CzjlListActivity.class);
        put(R.id.itv_fg_home_p_tsjy,TsjyListActivity.class);
        put(R.id.nbh_fg_home_p_nf_tz,GonggaoListActivity.class);
        put(R.id.nbh_fg_home_p_nf_zy,TzZyListActivity.class);
    }};

    /**
     * Accepted views go through conts_intents_p with cat extras; the two ConstraintLayout cards
     * fall through to explicit id checks; any other view does nothing here.
     */
    private void pOnClick(View view) {
        int vid = view.getId();
        boolean tv, cv;
        tv = view instanceof IconTextVView;
        cv = view instanceof NotifBarHView;
        if (tv||cv) {
            Object obj = conts_intents_p.get(vid);
            if(obj!=null) {
                Intent itn = new Intent(getActivity(), (Class)obj);
                switch (vid){
                    case R.id.itv_fg_home_p_dingzhu:
                        // Unlike tOnClick, dingzhu sends cat 0 explicitly, with weiyao sending 1.
                        itn.putExtra("cat", 0);
                        break;
                    case R.id.itv_fg_home_p_weiyao:
                        itn.putExtra("cat", 1);
                        break;
                    case R.id.itv_fg_home_p_tz:
                        itn.putExtra("cat", TzZyT2PBase.CATS.Tz.val);
                        break;
                    case R.id.itv_fg_home_p_zy:
                        itn.putExtra("cat", TzZyT2PBase.CATS.Zy.val);
                        break;
                    case R.id.nbh_fg_home_p_nf_bjtz:
                        // The bjtz bar opens the same list as the tz button with the same Tz
                        // category.
                        itn.putExtra("cat", TzZyT2PBase.CATS.Tz.val);
                        break;
                    case R.id.nbh_fg_home_p_nf_zy:
                        itn.putExtra("cat", TzZyT2PBase.CATS.Zy.val);
                        break;
                    default:
                        break;
                }
                startActivity(itn);
            }
        }else if(view.getId()==R.id.cl_fg_home_p_kq){
            // The Kaoqin and Czjl cards are ConstraintLayouts, so they skip the map lookup and
            // start their lists directly with no extras.
            Intent itn = new Intent(getActivity(), KaoqinListActivity.class);
            startActivity(itn);
        }else if(view.getId()==R.id.cl_fg_home_p_czjl){
            Intent itn = new Intent(getActivity(), CzjlListActivity.class);
            startActivity(itn);
        }
    }

    private void tLoadThenFillData() {

        // The nfs response is a map whose wy, tz and zy entries are each a map holding at least a
        // title; a missing entry hides the matching bar.
        ajaxGetNfs_t(new Funcs.CallbackInterface(){
            @Override
            public void onCallback(final Object object) {
                if(object!=null) {
                    Map<String, Object> m = (Map<String, Object>) object;
                    Object obj1 = m.get("wy");
                    if (obj1!=null){
                        final HashMap<String, String> wy = (HashMap<String, String>)obj1;
                        // Setting the title is posted through Funcs.runOnUIThread with the host
                        // activity, while hiding a bar runs directly in the callback.
                        Funcs.runOnUIThread(getActivity(), new Funcs.FuncInterface() {
                            @Override
                            public void func() {
                                // Calling toString on the title throws NullPointerException if an
                                // entry has no title key.
                                ntf_wy_t.tv_title.setText(wy.get("title").toString());
                                ntf_wy_t.tv_badge.setVisibility(View.VISIBLE);
                            }
                        });
                    }else{
                        ntf_wy_t.setVisibility(View.GONE);
                    }
                    Object obj2 = m.get("tz");
                    if (obj2!=null){
                        final HashMap<String, String> tz = (HashMap<String, String>)obj2;
                        Funcs.runOnUIThread(getActivity(), new Funcs.FuncInterface() {
                            @Override
                            public void func() {
                                ntf_tz_t.tv_title.setText(tz.get("title").toString());
                                ntf_tz_t.tv_badge.setVisibility(View.VISIBLE);
                            }
                        });
                    }else{
                        ntf_tz_t.setVisibility(View.GONE);
                    }
                    Object obj3 = m.get("zy");
                    if (obj3!=null){
                        final HashMap<String, String> zy = (HashMap<String, String>)obj3;
                        Funcs.runOnUIThread(getActivity(), new Funcs.FuncInterface() {
                            @Override
                            public void func() {
                                ntf_zy_t.tv_title.setText(zy.get("title").toString());
                                ntf_zy_t.tv_badge.setVisibility(View.VISIBLE);
                            }
                        });
                    }else{
                        ntf_zy_t.setVisibility(View.GONE);
                    }
                }
            }
        });

        // Class name and today's weekday and date come from App.user and the device clock, so they
        // show at once, before the Kaoqin request returns.
        tv_bj_t.setText(App.user.cls);
        tv_wd_t.setText(Const.getWeekday(new Date()));
        tv_dt_t.setText(Funcs.date2FormatString(new Date(), "yyyy/MM/dd"));
        tv_kq_wjl_t.setVisibility(View.VISIBLE);
        // Shown as a loading message until the callback replaces it with the result or the 今日无考勤记录
        // text.
        tv_kq_wjl_t.setText("加载考勤数据...");
        ajaxGetKqs_t(new Funcs.CallbackInterface() {
            @Override
            public void onCallback(Object object) {
                if(object!=null){
                    Map<String, Object> m = (Map<String, Object>)object;
                    // rate is read as a fraction and scaled to percent: a rate of 0.7216 gives
                    // 72.16, so the bar gets 72 and the label reads 72.2%.
                    Double z = Double.parseDouble(m.get("rate").toString()) * 100;
                    pb_kq_t.setProgress(z.intValue());
                    tv_kq_rate_t.setText(String.format("%.1f", z) + "%");
                    // kqs_t is replaced even when the kqs key is missing; the adapter is then not
                    // attached and the list keeps whatever it showed before.
                    kqs_t = (List<Map<String, String>>)m.get("kqs");
                    if(kqs_t!=null)
                        lv_kq_t.setAdapter(kqListAdapter_t);
                    // INVISIBLE rather than GONE keeps the message's space in the layout.
                    tv_kq_wjl_t.setVisibility(View.INVISIBLE);
                }else{
                    tv_kq_wjl_t.setVisibility(View.VISIBLE);
                    tv_kq_wjl_t.setText("今日无考勤记录");
                }
            }
        });

    }

    /**
     * The school role loads no role data; extLoadThenFillData alone fills its screen.
     */
    private void sLoadThenFillData() {

    }

    private void pLoadThenFillData() {

        // Uses the same /home/nfs endpoint as the teacher request, but reads the tz, zy and bjtz
        // keys for the three parent bars.
        ajaxGetNfs_p(new Funcs.CallbackInterface(){
            @Override
            public void onCallback(final Object object) {
                if(object!=null) {
                    Map<String, Object> m = (Map<String, Object>) object;
                    Object obj1 = m.get("tz");
                    if (obj1!=null){
                        final HashMap<String, String> tz = (HashMap<String, String>)obj1;
                        Funcs.runOnUIThread(getActivity(), new Funcs.FuncInterface() {
                            @Override
                            public void func() {
                                ntf_tz_p.tv_title.setText(tz.get("title").toString());
                                ntf_tz_p.tv_badge.setVisibility(View.VISIBLE);
                            }
                        });
                    }else{
                        ntf_tz_p.setVisibility(View.GONE);
                    }
                    Object obj2 = m.get("zy");
                    if (obj2!=null){
                        final HashMap<String, String> zy = (HashMap<String, String>)obj2;
                        Funcs.runOnUIThread(getActivity(), new Funcs.FuncInterface() {
                            @Override
                            public void func() {
                                ntf_zy_p.tv_title.setText(zy.get("title").toString());
                                ntf_zy_p.tv_badge.setVisibility(View.VISIBLE);
                            }
                        });
                    }else{
                        ntf_zy_p.setVisibility(View.GONE);
                    }
                    Object obj3 = m.get("bjtz");
                    if (obj3!=null){
                        final HashMap<String, String> bjtz = (HashMap<String, String>)obj3;
                        Funcs.runOnUIThread(getActivity(), new Funcs.FuncInterface() {
                            @Override
                            public void func() {
                                ntf_bjtz_p.tv_title.setText(bjtz.get("title").toString());
                                ntf_bjtz_p.tv_badge.setVisibility(View.VISIBLE);
                            }
                        });
                    }else{
                        ntf_bjtz_p.setVisibility(View.GONE);
                    }
                }
            }
        });
        // Fetches the record of the child selected in App.user.curChildId; the card's date and
        // weekday come from the device clock, not from the record.
        ajaxGetKq_p(new Funcs.CallbackInterface(){
            @Override
            public void onCallback(final Object object) {
                boolean hasKq = false;
                if(object!=null){
                    Kaoqin kaoqin = (Kaoqin)object;
                    if(kaoqin.id>0){
                        cl_kq_p_rr.setVisibility(View.VISIBLE);
                        tv_kq_date_p.setText(Funcs.date2FormatString(new Date(), "yyyy/MM/dd"));
                        tv_kq_day_p.setText(Const.weekdays[new Date().getDay()]);
                        Kaoqin.CATS cat = kaoqin.cat;
                        // Queqin shows a cross, Daka a check mark, and any other category the stop
                        // icon; the label below always uses the category's txt.
                        iv_kq_icon_p.setImageResource(
                                cat.val== Kaoqin.CATS.Queqin.val ? R.drawable.icon_cross_1 :
                                        (cat.val == Kaoqin.CATS.Daka.val ? R.drawable.icon_correct : R.drawable.icon_stop_1));
                        tv_kq_kq_p.setText(cat.txt);
                        // A record without opTime shows an empty time instead of keeping older
                        // text.
                        if(kaoqin.opTime!=null) tv_kq_time_p.setText(Funcs.date2FormatString(kaoqin.opTime, "HH:mm"));
                        else tv_kq_time_p.setText("");
                        // The name comes from App.user.getChildByUid with curChildId, the same id
                        // sent as stuuid in the request.
                        tv_kq_name_p.setText(App.user.getChildByUid(App.user.curChildId).name);
                        hasKq = true;
                    }
                }
                // A null or zero-id result hides the record area and puts the fallback text in the
                // date field.
                if(!hasKq){
                    cl_kq_p_rr.setVisibility(View.GONE);
                    tv_kq_date_p.setText("今日无考勤");
                }
            }
        });
        // Requests at most three Czjl entries for the current child; an empty list falls back to
        // the 无成长记录 header.
        ajaxGetCzjl_p(new Funcs.CallbackInterface(){
            @Override
            public void onCallback(Object object) {
                boolean hasCzjl = false;
                if(object!=null){
                    // The raw List is assigned unchecked; the header takes stuName from the first
                    // entry, so it names the child of the newest item the server returns first.
                    czjls_p = (List)object;
                    if (czjls_p.size()>0){
                        tv_czjl_header_p.setText(String.format("%s的成长日记", czjls_p.get(0).stuName));
                        lv_czjl_p.setVisibility(View.VISIBLE);
                        lv_czjl_p.setAdapter(czjlListAdapter_p);
                        hasCzjl = true;
                    }
                }
                if(!hasCzjl){
                    lv_czjl_p.setVisibility(View.GONE);
                    tv_czjl_header_p.setText("无成长记录");
                }
            }
        });
    }

    //************************************** events *******************************************
    @Override
    public void onClick(View view) {
        // The role handler runs first, and extOnClick runs after it on every click; an id that
        // appears both in a role map and in conts_intents_ext would start two screens.
        switch (App.user.role){
            case Const.Parent:pOnClick(view);break;
            case Const.Teacher:tOnClick(view);break;
            case Const.School:sOnClick(view);break;
            default:break;
        }
        extOnClick(view);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Row position is ignored: a lv_sp item click becomes an ll_sp click, which onClick sends
        // to ShipuActivity, and a lv_czjl_p item click becomes a cl_czjl_p click, which pOnClick
        // sends to CzjlListActivity.
        if (parent == lv_sp) {
            ll_sp.performClick();
        }else if(parent==lv_czjl_p)
            cl_czjl_p.performClick();
    }

    //*********************************** ajax区 ****************************

    private void ajaxGetZx1(final Funcs.CallbackInterface callback) {
        // On success the parsed Zixun, possibly null, goes to the callback; on failure the
        // callback gets null, so the card stays hidden in both cases.
        String url = Funcs.combineUrl(Const.server, "/home/zx1");
        App.eHttp.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Zixun object = parseData_zx1(responseBody);
                if(callback!=null)
                    callback.onCallback(object);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                if(callback!=null)
                    callback.onCallback(null);
            }
        });
    }

    /**
     * Returns null when Code is not 200 or the JSON lacks Code or data; the JSONException is only
     * printed.
     */
    private Zixun parseData_zx1(byte[] data) {
        Zixun m = null;
        try {
            JSONObject jsonObject = Funcs.bytesToJson(data);
            if(jsonObject.getInt("Code") == 200){
                JSONObject jo = jsonObject.getJSONObject("data");
                m = new Zixun(jo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return m;
    }

    private void ajaxGetHd1(final Funcs.CallbackInterface callback) {
        // Same request and callback pattern as ajaxGetZx1, for the HuodBase card.
        String url = Funcs.combineUrl(Const.server, "/home/hd1");
        App.eHttp.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                HuodBase object = parseData_hd1(responseBody);
                if(callback!=null)
                    callback.onCallback(object);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                if(callback!=null)
                    callback.onCallback(null);
            }
        });
    }

    /**
     * Same envelope rule as parseData_zx1: a HuodBase only for Code 200, null otherwise.
     */
    private HuodBase parseData_hd1(byte[] data) {
        HuodBase m = null;
        try {
            JSONObject jsonObject = Funcs.bytesToJson(data);
            if(jsonObject.getInt("Code") == 200){
                JSONObject jo = jsonObject.getJSONObject("data");
                m = new HuodBase(jo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return m;
    }

    private void ajaxGetSpd(final Funcs.CallbackInterface callback) {
        String url = Funcs.combineUrl(Const.server, "/home/spd1");
        // The activity is passed as the request context, so AsyncHttpClient can cancel this
        // request by context; a failure also shows a 网络错误 toast before the callback gets null.
        App.eHttp.get(getActivity(), url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Object object = parseData_sp(responseBody);
                if(callback!=null)
                    callback.onCallback(object);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                App.toastShow("网络错误");
                if(callback!=null)
                    callback.onCallback(null);
            }
        });
    }

    /**
     * Declared to return Object, but the value is a ShipuWeek.ShipuDay or null; the callback casts
     * it back.
     */
    private Object parseData_sp(byte[] data) {
        ShipuWeek.ShipuDay m = null;
        try {
            JSONObject jsonObject = Funcs.bytesToJson(data);
            if(jsonObject.getInt("Code") == 200){
                JSONObject jo = jsonObject.getJSONObject("data");
                m = new ShipuWeek.ShipuDay(jo);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return m;
    }

    private void ajaxGetNfs_t(final Funcs.CallbackInterface callback) {
        // A failed request passes null, which tLoadThenFillData's callback treats as nothing to
        // change.
        String url = Funcs.combineUrl(Const.server, "/home/nfs");
        App.eHttp.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Map<String, Object> object = parseData_nfs_t(responseBody);

                if(callback!=null)
                    callback.onCallback(object);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                if(callback!=null)
                    callback.onCallback(null);
            }
        });
    }
    /**
     * Funcs.jsonToMap turns the data object into the map whose wy, tz and zy entries the callback
     * casts to HashMap.
     */
    private Map<String, Object> parseData_nfs_t(byte[] data) {
        Map<String, Object> m = null;
        try{
            JSONObject jo = Funcs.bytesToJson(data);
            if(jo.getInt("Code")==200){
                JSONObject jdata = jo.getJSONObject("data");
                m = Funcs.jsonToMap(jdata);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
        return m;
    }

    //在activity间切换的
    Map<Integer, Class> conts_intents_ext = new HashMap<Integer, Class>(){{
        // Only the ShipuDay container is here; the Zixun and HuodBase cards switch tabs in
        // extOnClick's switch instead of starting an Activity.
        put(R.id.ll_fg_home_sp, ShipuActivity.class);
    }};

    /**
     * A map hit starts the Activity and returns so the switch below is skipped. The switch casts
     * the host to HomeActivity, so these tab jumps throw ClassCastException in any other host;
     * both the card and its button go to tab 1 for Zixun and tab 2 for HuodBase.
     */
    private void extOnClick(View view) {
        int vid = view.getId();
        Object obj = conts_intents_ext.get(vid);
        if(obj!=null) {
            startActivity(new Intent(getActivity(), (Class)obj));
            return;
        }

        switch (vid) {
            case R.id.cl_fg_home_zx:
                //跳转到fg 2
                ((HomeActivity) getActivity()).switchToTab(1);
                break;
            case R.id.btn_zxc_ht_2zx:
                ((HomeActivity) getActivity()).switchToTab(1);
                break;
            case R.id.cl_fg_home_hd:
                //跳转到fg 3
                ((HomeActivity) getActivity()).switchToTab(2);
                break;
            case R.id.btn_hdc_ht_2hd:
                //跳转到fg 3
                ((HomeActivity) getActivity()).switchToTab(2);
                break;
            default:
                break;
        }
    }

    private void invalidate()
    {
    }

    //老师，考勤
    List<Map<String, String>> kqs_t = new ArrayList<>();
    /**
     * Reads kqs_t directly, so getCount, getItem and getView always see the list the last teacher
     * Kaoqin callback stored.
     */
    class KqListAdapter_t extends BaseAdapter {
        /**
         * Holds only the holder of the row being bound; getView reassigns it on every call.
         */
        KqRowView_t rowView;
        @Override
        public int getCount() {
            return kqs_t.size();
        }

        @Override
        public Object getItem(int position) {
            return kqs_t.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if(view==null){
                // Inflating against lv_kq_t with attachToRoot false keeps the row's layout params
                // without adding it to the list twice.
                view = LayoutInflater.from(lv_kq_t.getContext()).inflate(R.layout.lv_cell_fg_home_kq_t, lv_kq_t, false);
                // KqRowView_t is used only to keep the three child references for this row; the
                // ConstraintLayout instance itself is never added to any view.
                rowView = new KqRowView_t(lv_kq_t.getContext());
                rowView.tv_name = view.findViewById(R.id.tv_lv_cell_fg_home_kq_t_name);
                rowView.tv_kind = view.findViewById(R.id.tv_lv_cell_fg_home_kq_t_kind);
                rowView.cons = view.findViewById(R.id.cons_kq);
                view.setTag(rowView);
            }else{
                rowView = (KqRowView_t)view.getTag();
            }
            // Text colours, the kind and the background are reset on every bind because rows are
            // recycled.
            rowView.tv_name.setTextColor(getResources().getColor(R.color.white));
            rowView.tv_kind.setTextColor(getResources().getColor(R.color.white));
            rowView.tv_kind.setText("");
            rowView.cons.setBackgroundColor(getResources().getColor(R.color.bgBlue));
            // Each item is a map with a name and an optional cat or cat2 value.
            Map item = kqs_t.get(i);
            rowView.tv_name.setText((CharSequence) item.get("name"));
            //item有可能是查岗的异常考勤日历，也可能是请假那边直接推到这里的请假数据
            //异常考勤
            if(!Funcs.isNull(item.get("cat"))){
                int val = Integer.parseInt(String.format("%s", item.get("cat")));
                Kaoqin.CATS ct = Kaoqin.getCatByValue(val);
                String txt = ct.txt;
                rowView.tv_kind.setText(txt);
            }
            //请假
            if(!Funcs.isNull(item.get("cat2"))){
                int val = Integer.parseInt(String.format("%s", item.get("cat2")));
                Qingjia.CATS ct = Qingjia.getCatByValue(val);
                String txt = ct.txt;
                rowView.tv_kind.setText(txt);
                if(txt.equals("病假")){
                    rowView.cons.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                }else {
                    rowView.cons.setBackgroundColor(getResources().getColor(R.color.bgBlue));
                }
            }
            return view;
        }
    }
    /**
     * Extends ConstraintLayout but serves only as a tag object holding a row's name, kind and
     * container views.
     */
    class KqRowView_t extends ConstraintLayout {
        TextView tv_name, tv_kind;
        ConstraintLayout cons;
        public KqRowView_t(Context context) {
            super(context);
        }
    }
    class ChildAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return Funcs.isNull(App.user.students) ? 0 : App.user.students.size();
        }

        @Override
        public Object getItem(int position) {
            return Funcs.isNull(App.user.students) ? null : App.user.students.get(position);
        }

        @Override
        public long getItemId(int position) {
            return Funcs.isNull(App.user.students) ? -1 : App.user.students.get(position).uid;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            TextView tv = null;
            if(convertView==null){
                tv = new TextView(getActivity());
                int ww = screenWidth/4;
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ww, 150);
                tv.setLayoutParams(lp);
                tv.setPadding(10,10,10,10);
                tv.setTextColor(getResources().getColor(R.color.bgBlueBtn));
                tv.setBackgroundResource(R.drawable.bg0_border1);
                tv.setGravity(Gravity.CENTER);
                tv.setTextSize(14);
            }else {
                tv = (TextView)convertView;
            }
            tv.setText(Funcs.isNull(App.user.students) ? null : App.user.students.get(position).name);
            return tv;
        }
    }

    //家长端 食谱 列表
    class SpRowView_p{
        /**
         * View references for one ShipuDay row, kept in the row's tag so recycled rows skip
         * findViewById.
         */
        public TextView tv_cat, tv_1, tv_2, tv_3;
        public ImageView iv_icon;
    }
    /**
     * Shows one row per entry of spd_p_cans, each entry being the dish names of one category.
     */
    class SpListAdapter extends BaseAdapter{
        SpRowView_p rowView;

        @Override
        public int getCount() {
            return spd_p_cans.size();
        }

        @Override
        public Object getItem(int position) {
            return spd_p_cans.get(position);
        }

        @Override
        public long getItemId(int position) {
            // All rows report id 0; no code here reads the id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                //环境上下文，这里即是当前activity; 布局文件id; null
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.lv_cell_spd_list, null);
                rowView = new SpRowView_p();
                rowView.iv_icon = convertView.findViewById(R.id.iv_lc_spdl_icon);
                rowView.tv_cat = convertView.findViewById(R.id.tv_lc_spdl_cat);
                rowView.tv_1 = convertView.findViewById(R.id.tv_lc_spdl_1);
                rowView.tv_2 = convertView.findViewById(R.id.tv_lc_spdl_2);
                rowView.tv_3 = convertView.findViewById(R.id.tv_lc_spdl_3);
                convertView.setTag(rowView);
            }else {
                rowView = (SpRowView_p)convertView.getTag();
            }
            List<String> list = spd_p_cans.get(position);
            // The label is ShipuWeek.ShipuDay.cats at the same position, so cans may not have more
            // entries than cats.
            rowView.tv_cat.setText(ShipuWeek.ShipuDay.cats[position]);
            // The three dish texts are cleared first because rows are recycled: a row for a
            // category with two dishes would otherwise keep a third name from its last use.
            rowView.tv_1.setText(null);
            rowView.tv_2.setText(null);
            rowView.tv_3.setText(null);
            // Positions 0 to 4 each get a fixed icon; for any higher position no icon is set, so a
            // recycled row keeps the icon it last showed.
            switch (position) {
                case 0:
                    rowView.iv_icon.setImageResource(R.drawable.icon_bowel_2);
                    break;
                case 1:
                    rowView.iv_icon.setImageResource(R.drawable.icon_apple_1);
                    break;
                case 2:
                    rowView.iv_icon.setImageResource(R.drawable.icon_bowel_1);
                    break;
                case 3:
                    rowView.iv_icon.setImageResource(R.drawable.jc);
                    break;
                case 4:
                    rowView.iv_icon.setImageResource(R.drawable.wc);
                    break;
            }


            // At most three dish names are shown; for example a list of five shows only the first
            // three.
            if(list.size()>0)
                rowView.tv_1.setText(list.get(0));
            if(list.size()>1)
                rowView.tv_2.setText(list.get(1));
            if(list.size()>2)
                rowView.tv_3.setText(list.get(2));

            return convertView;
        }
    }

    private void ajaxGetKq_p(final Funcs.CallbackInterface callback) {
        // The child's uid goes into the query, so a curChildId of 17 requests /home/kq?stuuid=17;
        // the teacher request uses /home/kq with no query.
        String url = Funcs.combineUrl(Const.server, String.format("/home/kq?stuuid=%s", App.user.curChildId));
        App.eHttp.get(getActivity(), url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // A non-200 Code or bad JSON gives null, which the callback handles as no record.
                Kaoqin object = parseData_kq_p(responseBody);
                if(callback!=null)
                    callback.onCallback(object);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }
    /**
     * Same envelope rule as the other parsers: a Kaoqin only when Code is 200 and data is
     * readable.
     */
    private Kaoqin parseData_kq_p(byte[] data) {
        Kaoqin m = null;
        try {
            JSONObject jsonObject = Funcs.bytesToJson(data);
            if(jsonObject.getInt("Code") == 200){
                JSONObject jo = jsonObject.getJSONObject("data");
                m = new Kaoqin(jo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return m;
    }

    class CzjlRowView_p{
        public TextView tv_title, tv_content, tv_date;
        public ImageView iv;
    }
    /**
     * Shows the Czjl entries in czjls_p in server order.
     */
    class CzjlListAdapter_p extends BaseAdapter{
        CzjlRowView_p rowView;
        @Override
        public int getCount() {
            return czjls_p.size();
        }

        @Override
        public Object getItem(int i) {
            return czjls_p.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.lv_cell_czjl_list, null);
                rowView = new CzjlRowView_p();
                rowView.iv = convertView.findViewById(R.id.iv_lc_czjll);
                rowView.tv_title = convertView.findViewById(R.id.tv_lc_czjll_title);
                rowView.tv_content = convertView.findViewById(R.id.tv_lc_czjll_content);
                rowView.tv_date = convertView.findViewById(R.id.tv_lc_czjll_date);
                convertView.setTag(rowView);
            }else {
                rowView = (CzjlRowView_p)convertView.getTag();
            }
            Czjl m = czjls_p.get(position);
            // The row image is hidden on every bind, so these rows show text only.
            rowView.iv.setVisibility(View.GONE);
            rowView.tv_title.setText(m.title);
            rowView.tv_content.setText(m.content);
            rowView.tv_date.setText(Funcs.date2FormatString(m.opTime, "yyyy/MM/dd"));

            return convertView;
        }
    }

    private void ajaxGetCzjl_p(final Funcs.CallbackInterface callback) {
        final int cnt = 3;
        // The route is Const.SROUTES.Czjl.txt with cnt and stuuid appended, for example cnt 3 and
        // child 17 give ?cnt=3&stuuid=17.
        String url = Funcs.combineUrl(Const.server, String.format("%s?cnt=%s&stuuid=%s", Const.SROUTES.Czjl.txt, cnt, App.user.curChildId));
        App.eHttp.get(getActivity(), url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                List<Czjl> object = parseData_czjl_p(responseBody);
                if(callback!=null)
                    callback.onCallback(object);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }
    /**
     * Reads the czjls array inside data through Czjl.parseList; a missing array or non-200 Code
     * gives null.
     */
    private List<Czjl> parseData_czjl_p(byte[] data) {
        List<Czjl> lst = null;
        try {
            JSONObject jsonObject = Funcs.bytesToJson(data);
            if(jsonObject.getInt("Code") == 200){
                JSONArray jcjls = jsonObject.getJSONObject("data").getJSONArray("czjls");
                lst = Czjl.parseList(jcjls);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return lst;
    }


    private void ajaxGetKqs_t(final Funcs.CallbackInterface callback) {
        // No child id is sent; the server response alone decides the class whose records come
        // back.
        String url = Funcs.combineUrl(Const.server, "/home/kq");
        App.eHttp.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // A failed request passes null, which shows the 今日无考勤记录 message.
                Map<String, Object> object = parseData_kqs_t(responseBody);

                if(callback!=null)
                    callback.onCallback(object);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                if(callback!=null)
                    callback.onCallback(null);
            }
        });
    }
    /**
     * The returned map must carry rate and kqs for the teacher callback.
     */
    private Map<String, Object> parseData_kqs_t(byte[] data) {
        Map<String, Object> m = null;
        try{
            JSONObject jo = Funcs.bytesToJson(data);
            if(jo.getInt("Code")==200){
                JSONObject jdata = jo.getJSONObject("data");
                m = Funcs.jsonToMap(jdata);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
        return m;
    }

    JSONObject testData_kqs_t() {
        JSONObject p = new JSONObject();
        try {
            p.put("Code", 200);
            JSONObject d = new JSONObject();
            d.put("rate", 72.16);
            List<HashMap> lst = new ArrayList<>();
            lst.add(new HashMap<String, String>(){{ put("stuname","张小明"); put("kind", "病假"); }});
            lst.add(new HashMap<String, String>(){{ put("stuname","刘晓娟"); put("kind", "事假"); }});
            lst.add(new HashMap<String, String>(){{ put("stuname","王妞妞"); put("kind", "7:58:11"); }});
            lst.add(new HashMap<String, String>(){{ put("stuname","胡小小"); put("kind", "病假"); }});
            lst.add(new HashMap<String, String>(){{ put("stuname","谢哈哈"); put("kind", "8:30:22"); }});
            lst.add(new HashMap<String, String>(){{ put("stuname","白红"); put("kind", "病假"); }});
            lst.add(new HashMap<String, String>(){{ put("stuname","黄黑子"); put("kind", "事假"); }});
            lst.add(new HashMap<String, String>(){{ put("stuname","胡小小"); put("kind", "病假"); }});
            lst.add(new HashMap<String, String>(){{ put("stuname","谢哈哈"); put("kind", "8:30:22"); }});
            lst.add(new HashMap<String, String>(){{ put("stuname","白红"); put("kind", "病假"); }});
            lst.add(new HashMap<String, String>(){{ put("stuname","黄黑子"); put("kind", "事假"); }});
            d.put("kqs", lst);
            p.put("data", d);
        } catch (JSONException e) {

        }
        return p;
    }
    JSONObject testData_nfwy_t(){
        //喂药提示信息，通知栏显示
        JSONObject p = new JSONObject();
        try {
            p.put("Code", 200);
            JSONObject d = new JSONObject();
            d.put("content", "今天下午3:00，麻烦老师给小明喂一下感冒药，用量及方法详见内文说明，谢谢！！！");
            d.put("cnt", 27);
            p.put("data", d);
        } catch (JSONException e) {

        }
        return p;
    }

    JSONObject testData_nftz_t(){
        //学校通知 通知栏显示
        JSONObject p = new JSONObject();
        try {
            p.put("Code", 200);
            JSONObject d = new JSONObject();
            d.put("content", "今天晚上9:00在二楼会议室进行语文教学培训，请大家准时参加");
            d.put("cnt", 61);
            p.put("data", d);
        } catch (JSONException e) {

        }
        return p;
    }

    private void ajaxGetNfs_p(final Funcs.CallbackInterface callback) {
        // Same endpoint as ajaxGetNfs_t; this result is read with the parent keys.
        String url = Funcs.combineUrl(Const.server, "/home/nfs");
        App.eHttp.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Map<String, Object> m = parseData_nfs_p(responseBody);
                if(callback!=null)
                    callback.onCallback(m);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

    /**
     * Converts the data object with Funcs.jsonToMap, giving the map whose tz, zy and bjtz entries
     * the parent callback reads.
     */
    private Map<String, Object> parseData_nfs_p(byte[] data) {
        Map<String, Object> m = null;
        try {
            JSONObject jsonObject = Funcs.bytesToJson(data);
            if(jsonObject.getInt("Code") == 200){
                JSONObject jo = jsonObject.getJSONObject("data");
                m = Funcs.jsonToMap(jo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return m;
    }

}
