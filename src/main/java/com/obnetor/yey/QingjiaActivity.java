/*
 * Shows a two-tab leave screen. The first tab holds a QingjiaView form for the current user, or
 * for the selected child when the user is a parent. The second tab holds a pull-to-refresh history
 * list. History is fetched over HTTP on the first visit to that tab, on pull-down refresh and on
 * load-more. Each reply is parsed into the shared hists list, which QjListAdapter renders. A
 * refresh replaces the list, while load-more appends older entries by sending the last entry's
 * time stamp.
 */
package com.obnetor.yey;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obnetor.yey.model.Const;
import com.obnetor.yey.model.Qingjia;
import com.obnetor.yey.views.AppCompatActivityAutoKb;
import com.obnetor.yey.views.QingjiaView;
import com.obnetor.yey.views.RefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QingjiaActivity extends AppCompatActivityAutoKb implements View.OnClickListener,
        RefreshListView.OnRefreshListener, QingjiaView.OnBtnClickListener {

    RefreshListView lv_hist;
    TabLayout tabLayout;
    QingjiaView cl_fq;   // 发起请假

    /**
     * The adapter reads hists directly, so every change to hists must be followed by
     * notifyDataSetChanged, which parseHistsJsonData does.
     */
    QjListAdapter listAdapter = new QjListAdapter();
    /**
     * Kept in the order received. The last entry's opTime is the cursor for load-more requests, so
     * it must stay the entry appended last.
     */
    List<Qingjia> hists = new ArrayList<>();

    /**
     * Read from App.user when the activity object is constructed. onCreate overwrites it with the
     * child id for parents, and ajaxGetQjHists sends it as the uid query parameter.
     */
    int uid = App.user.uid;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qingjia);

        Funcs.setMyActionBar(this, "\u8bf7\u5047");
        // For a parent with no child selected (negative curChildId), chooseChild(0) is called
        // first, so curChildId is read only after that call.
        if(App.user.role == Const.Parent){   // parent
            if(App.user.curChildId < 0){
                App.user.chooseChild(0);
            }
            uid = App.user.curChildId;
        }
        tabLayout = findViewById(R.id.tl_act_qj);
        cl_fq = findViewById(R.id.cl_act_qj_fq);
        cl_fq.listener = this;
        // The form gets the same id choice as uid: the child id for parents, the user's own uid
        // otherwise.
        cl_fq.setUid(App.user.isParent() ? App.user.curChildId : App.user.uid);

        lv_hist = findViewById(R.id.lv_act_qj_hist);
        lv_hist.setAdapter(listAdapter);
        lv_hist.setEnables(true, true); // 可以刷新
        // Hidden at start because tab 0, the form, is the first view shown. The tab listener swaps
        // visibility from then on.
        lv_hist.setVisibility(View.INVISIBLE);
        lv_hist.setOnRefreshListener(this);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if(tab.getPosition() == 0){  // 申请
                    cl_fq.setVisibility(View.VISIBLE);
                    lv_hist.setVisibility(View.INVISIBLE);
                }else{  // 明细
                    cl_fq.setVisibility(View.INVISIBLE);
                    lv_hist.setVisibility(View.VISIBLE);
                    // An empty list is taken to mean it was never loaded, so the first visit to
                    // the history tab triggers one refresh and later visits reuse the list. A
                    // fetch that returned zero rows leaves it empty, so each later visit fetches
                    // again.
                    if(hists.size() == 0){  // 从没有加载过
                        ajaxGetQjHists(false);
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    @Override
    public void onClick(View v) { // Button Handler except spinner & listener
        v.getId();

    }

    /**
     * Builds the query string. A refresh for uid 7 gives "<route>?uid=7". Load-more gives
     * "<route>?frts=<stamp>&uid=7", where the stamp comes from the last entry's opTime via
     * Funcs.calcSecAdamStamp. Calling with isLoading true requires hists to be non-empty, which
     * onLoading checks.
     */
    private void ajaxGetQjHists(final boolean isLoading){  // 加载更多 or 刷新

        String s_path = Const.SROUTES.Qingjia.txt;
        if(isLoading){	// 加载更多时url加最后一条的时间戳
            s_path = String.format("%s?frts=%s", s_path, Funcs.calcSecAdamStamp(hists.get(hists.size()-1).opTime.getTime()));
        }
        // The separator depends on whether frts was added: uid follows it with "&", or starts the
        // query with "?".
        s_path = String.format("%s%suid=%s", s_path, isLoading ? "&" : "?", uid);

        String surl = Funcs.combineUrl(Const.server, s_path);	// 组合路由
        App.eHttp.get(surl, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] res) {
                // The list is cleared only when the reply arrives, so old rows stay visible during
                // a refresh. For load-more the new rows are appended instead.
                if(!isLoading) hists.clear();	// 刷新时清空历史数据, 下面随即通知列表
                parseHistsJsonData(res);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] res, Throwable error) {
                App.toastShow("\u7f51\u7edc\u9519\u8bef");
                // Without this call the list's refresh or load indicator would stay on screen
                // after a network failure.
                lv_hist.onRefreshComplete(); // 失败也要关闭刷新界面
            }
        });
    }
    /**
     * On Code 200 the parsed rows from "data" are appended, the session-error code sets
     * App.sessionError, and any other code adds nothing. A missing key or a bad array raises
     * JSONException, which is treated as no more data. After either branch the indicator is closed
     * and the adapter is notified.
     */
    void parseHistsJsonData(byte[] res){
        JSONObject jo = Funcs.bytesToJson(res);

        try {
            int code = jo.getInt("Code");
            if(code == 200){
                JSONArray jarr = jo.getJSONArray("data");
                hists.addAll(Qingjia.parseList(jarr));
            }else if(code == Const.Session_Err){
                App.sessionError = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            App.toastShow("\u6ca1\u6709\u66f4\u591a");  // 认为是没有更多的错误
        }

        lv_hist.onRefreshComplete(); // 要执行这个来关闭刷新界面
        listAdapter.notifyDataSetChanged();
    }
    @Override
    public void onRefreshing(int lvId) {
        ajaxGetQjHists(false);
    }

    @Override
    public void onLoading(int lvId) {
        // Load-more on an empty list falls back to a full refresh, since there is no last entry to
        // take a time stamp from.
        ajaxGetQjHists(hists.size() > 0);  // 没有数据时没有最后一条, 从头加载
    }

    @Override
    public void onQingjiaConfirm(Qingjia qj) {

    }

    @Override
    public void onQingjiaCancel() {

    }

    /**
     * Holds one row's views and is stored as the row's tag, so a recycled row skips the
     * findViewById lookups.
     */
    class QjRowView{
        ConstraintLayout cl_title, cl_body, cl_bz;
        TextView tv_title_dura, tv_title_cat, tv_title_state;  // 计划-计划    请假-病假   审核中-已完成-已取消
        TextView tv_body_dura, tv_body_days, tv_body_bz, tv_body_info;  // 病历编号(病假)  请假说明
    }

    class QjListAdapter extends BaseAdapter {

        /**
         * Reused across calls; it only ever holds the holder of the row currently being bound.
         */
        QjRowView rowView;
        @Override
        public int getCount() {
            return hists.size();
        }

        @Override
        public Object getItem(int position) {
            return hists.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if(convertView == null){
                convertView = LayoutInflater.from(QingjiaActivity.this).inflate(R.layout.lv_cell_qjl, null);
                rowView = new QjRowView();
                rowView.cl_title = convertView.findViewById(R.id.cl_lc_qjl_title);
                rowView.cl_body = convertView.findViewById(R.id.cl_lc_qjl_body);
                rowView.cl_bz = convertView.findViewById(R.id.cl_lc_qjl_body_bz);

                rowView.tv_title_dura = convertView.findViewById(R.id.tv_lc_qjl_title_dura);
                rowView.tv_title_cat = convertView.findViewById(R.id.tv_lc_qjl_title_cat);
                rowView.tv_title_state = convertView.findViewById(R.id.tv_lc_qjl_title_state);
                // The state label is set at inflate time: hidden for parents, shown for other
                // roles. Recycled rows keep that setting.
                if(App.user.isParent()){
                    rowView.tv_title_state.setVisibility(View.INVISIBLE);
                }else{
                    rowView.tv_title_state.setVisibility(View.VISIBLE);
                    rowView.tv_title_state = convertView.findViewById(R.id.tv_lc_qjl_title_state); // 由老师来审核状态
                }

                // Details start collapsed only when a row is inflated. A recycled row keeps
                // whatever expanded state its earlier item left behind.
                rowView.cl_body.setVisibility(View.GONE);
                rowView.tv_body_dura = convertView.findViewById(R.id.tv_lc_qjl_body_dura);
                rowView.tv_body_days = convertView.findViewById(R.id.tv_lc_qjl_body_days);
                rowView.tv_body_bz = convertView.findViewById(R.id.tv_lc_qjl_body_bz);
                rowView.tv_body_info = convertView.findViewById(R.id.tv_lc_qjl_body_info);

                convertView.setTag(rowView);
            }else{
                rowView = (QjRowView) convertView.getTag();
            }
            Qingjia qj = (Qingjia)getItem(position);

            String t1 = Funcs.date2FormatString(qj.t1, "yyyy/MM/dd");
            String t2 = Funcs.date2FormatString(qj.t2, "yyyy/MM/dd");

            rowView.tv_title_dura.setText(String.format("%s-%s", t1, t2));
            rowView.tv_title_cat.setText(qj.cat.txt);
            rowView.tv_title_state.setText(qj.state.txt);

            rowView.tv_body_dura.setText(String.format("%s \u81f3 %s", t1, t2));
            // Counts days inclusively. The millisecond difference is divided by Const.TS_1_DAY,
            // with integer division dropping any remainder, and then 1 is added for the last day.
            // Equal t1 and t2 give 1, and a difference of exactly two TS_1_DAY units gives 3.
            long days = qj.t2.getTime() - qj.t1.getTime();
            days = days / Const.TS_1_DAY + 1;  // t2 is the last day
            rowView.tv_body_days.setText(String.format("%s\u5929", (int)days));

            // The cl_bz block is shown only for the BingJia category and hidden otherwise, so a
            // recycled row cannot keep another item's note visible.
            if(qj.cat == Qingjia.CATS.BingJia){
                rowView.cl_bz.setVisibility(View.VISIBLE);
                rowView.tv_body_bz.setText(qj.bz);
            }else{
                rowView.cl_bz.setVisibility(View.GONE);
            }

            rowView.tv_body_info.setText(qj.info);

            // Captured as a final local so the click listener toggles this row's body, not
            // whatever rowView points to later.
            final ConstraintLayout body = rowView.cl_body;

            // Each bind sets a new listener in place of the old one, so a recycled title always
            // toggles its current body.
            rowView.cl_title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(body.getVisibility() == View.VISIBLE){
                        body.setVisibility(View.GONE);
                    }else{
                        body.setVisibility(View.VISIBLE);
                    }
                }
            });

            return convertView;
        }
    }
}
