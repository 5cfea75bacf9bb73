/*
 * Shows two tabbed, pull-to-refresh lists of Qingjia records fetched over HTTP: the school list
 * held in qjs and the list requested with mysp=1 held in mysps. Each list has a fetch method whose
 * success handler parses the JSON body into its field and then rebinds the matching
 * RefreshListView. A refresh reloads from the start, while loading more appends a page keyed by
 * the last row's opTime. Tapping a row header sets the shared cur_sel_i, which both adapters read
 * to decide which row is expanded. The approve and reject buttons post a new state for the qjs row
 * at cur_sel_i, and that row is updated once the server answers with Code 200.
 */
package com.obnetor.yey.school;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.SearchView;
import android.widget.TextView;

import com.obnetor.yey.App;
import com.obnetor.yey.Funcs;
import com.obnetor.yey.R;
import com.obnetor.yey.model.Const;
import com.obnetor.yey.model.Qingjia;
import com.obnetor.yey.views.AppCompatActivityAutoKb;
import com.obnetor.yey.views.RefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the listener for tab changes, button clicks and the refresh and load events of
 * both lists, and it tells the lists apart by view id.
 */
public class QjspActivity extends AppCompatActivityAutoKb implements
        TabLayout.OnTabSelectedListener, View.OnClickListener, RefreshListView.OnRefreshListener{
    TabLayout tabLayout;
    ConstraintLayout cl_qjs;
    ConstraintLayout cl_sps;
    RefreshListView lv_sps;
    RefreshListView lv_qjs;
    SearchView searchView;
    Button btn_prove;
    Button btn_fail;
    /**
     * The adapters read qjs and mysps through the outer instance on every call, so reassigning
     * those fields needs only a rebind, not a new adapter.
     */
    QjsListAdapter qjsListAdapter = new QjsListAdapter();
    SpsListAdapter spsListAdapter = new SpsListAdapter();
    /**
     * The rows stay in the order the server returns them, and the last element's opTime seeds the
     * frts paging parameter.
     */
    List<Qingjia> qjs = new ArrayList<>();
    List<Qingjia> mysps = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qjsp);
        Funcs.setMyActionBar(this, "请假申请");
        tabLayout = findViewById(R.id.tl_act_qjsp);
        tabLayout.addOnTabSelectedListener(this);

        cl_qjs = findViewById(R.id.cl_act_qjsp_qjs);
        cl_sps = findViewById(R.id.cl_act_qjsp_sps);
        // Only the first tab's panel starts visible; onTabSelected swaps the two panels from then
        // on.
        cl_sps.setVisibility(View.INVISIBLE);
        btn_prove = findViewById(R.id.btn_act_qjsp_qjs_prov);
        btn_fail = findViewById(R.id.btn_act_qjsp_qjs_fail);
        btn_prove.setOnClickListener(this);
        btn_fail.setOnClickListener(this);

        searchView = findViewById(R.id.sp_searchview);
        // The search acts only on submit and filters mysps; typing alone changes nothing.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                String key = query.trim();
                // Removing at i shifts later rows down, so i steps back to check the same index
                // again. Example: names [A, B, C] with key "A" removes B at i=1, C moves to index
                // 1, i drops to 0 and the loop next checks index 1. Rows with a null name are
                // kept, and an all-space query trims to an empty key that every name contains.
                for (int i=0; i<mysps.size(); i++) {
                    if (mysps.get(i).user.name!=null &&
                            ! mysps.get(i).user.name.contains(key)) {
                        mysps.remove(i);
                        i--;
                    }
                }
                // mysps now holds only the matching rows; a refresh of the tab loads them all again.
                spsListAdapter.notifyDataSetChanged();
                // Returning false leaves the SearchView's default submit handling in place.
                return false;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        lv_sps = findViewById(R.id.lv_act_qjsp_sps);
        lv_qjs = findViewById(R.id.lv_act_qjsp_qjs);
        lv_qjs.setAdapter(qjsListAdapter);
        lv_sps.setAdapter(spsListAdapter);
        lv_qjs.setEnables(true, true);
        lv_sps.setEnables(true, true);
        // Both lists report to this activity, and onRefreshing and onLoading pick the list to
        // fetch by comparing view ids.
        lv_qjs.setOnRefreshListener(this);
        lv_sps.setOnRefreshListener(this);
        // Only the first tab is loaded here; the second tab's list is fetched when its tab is
        // first selected.
        ajaxGetSchoolQjs(false);
    }

    /**
     * Requests the school list. With fetch_old set, the frts parameter carries a day stamp from
     * the last row's opTime, so the caller must ensure qjs is not empty, as onLoading does.
     */
    private void ajaxGetSchoolQjs(boolean fetch_old) {
        String url = Funcs.combineUrl(Const.server,
                String.format("%s?in=yn", Const.SROUTES.Qingjia.txt));
        if (fetch_old) {
            url += String.format("&frts=%s",
                    Funcs.calcDayAdamStamp(qjs.get(qjs.size() - 1).opTime.getTime()));
        }
        App.eHttp.get(this, url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                parseData_qjs(bytes, fetch_old);
                // setAdapter rebinds every row. The adapter reads the qjs field on each call, so
                // it sees the list that parseData_qjs just assigned or extended.
                lv_qjs.setAdapter(qjsListAdapter);
                // onRefreshComplete runs on both success and failure, so the list's refresh or
                // load indicator ends either way.
                lv_qjs.onRefreshComplete();
            }
            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // On failure qjs keeps its old rows and the list is not rebound.
                App.toastShow("网络错误");
                lv_qjs.onRefreshComplete();
            }
        });
    }

    /**
     * Parses a response into qjs. When Code is not 200, qjs is left untouched. When the body lacks
     * Code or data, the JSONException is only printed and qjs is also left untouched.
     */
    private void parseData_qjs(byte[] bytes, boolean fetch_old) {
        try {
            JSONObject jbody = Funcs.bytesToJson(bytes);
            if (jbody.getInt("Code")==200) {
                // A page fetched with frts is appended; otherwise the whole list is replaced.
                List<Qingjia> page = Qingjia.parseList(jbody.getJSONArray("data"));
                // Replacing assigns the parsed list object itself, so later appends extend that
                // object.
                if (fetch_old) qjs.addAll(page); else qjs = page;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same flow as ajaxGetSchoolQjs, but adds mysp=1 to the query and pages from the
     * last row of mysps.
     */
    private void ajaxGetMySps(boolean fetch_old) {
        String url = Funcs.combineUrl(Const.server,
                String.format("%s?in=yn&mysp=1", Const.SROUTES.Qingjia.txt));
        if (fetch_old) {
            url += String.format("&frts=%s",
                    Funcs.calcDayAdamStamp(mysps.get(mysps.size() - 1).opTime.getTime()));
        }
        App.eHttp.get(this, url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                parseData_sps(bytes, fetch_old);
                // Rebinding shows whatever mysps now holds; a reload therefore brings back rows
                // that an earlier search removed.
                lv_sps.setAdapter(spsListAdapter);
                lv_sps.onRefreshComplete();
            }
            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                App.toastShow("网络错误");
                lv_sps.onRefreshComplete();
            }
        });
    }

    /**
     * A missing Code or data key throws JSONException, which is printed while mysps keeps its
     * rows.
     */
    private void parseData_sps(byte[] bytes, boolean fetch_old) {
        try {
            JSONObject jbody = Funcs.bytesToJson(bytes);
            if (jbody.getInt("Code")==200) {
                // Only when Code is 200: a page fetched with frts is appended, else mysps is replaced.
                List<Qingjia> page = Qingjia.parseList(jbody.getJSONArray("data"));
                if (fetch_old) mysps.addAll(page); else mysps = page;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // cur_sel_i is shared by both tabs. Resetting it to -1 clears the expansion and makes
        // ajaxUpdateQj return early until a header is tapped again.
        cur_sel_i = -1;
        int sel_i = tab.getPosition();
        cl_qjs.setVisibility(sel_i==0? View.VISIBLE : View.INVISIBLE);
        cl_sps.setVisibility(sel_i==1? View.VISIBLE : View.INVISIBLE);
        // A tab's list is fetched only while it is empty, so returning to tab 0 with 20 rows
        // loaded sends no request.
        if (sel_i==0 && qjs.size()==0) {
            ajaxGetSchoolQjs(false);
        } else if (sel_i==1 && mysps.size()==0) {
            ajaxGetMySps(false);
        }
    }

    @Override
    public void onRefreshing(int id) {
        // A pull-to-refresh fetches the first page again and replaces the list's rows, not
        // appending them.
        if (id== lv_qjs.getId()) {
            ajaxGetSchoolQjs(false);
        } else if (id== lv_sps.getId()) {
            ajaxGetMySps(false);
        }
    }

    @Override
    public void onLoading(int id) {
        // An empty list has no last row to page from, so it loads from the start.
        if (id== lv_qjs.getId()) {
            // This runs when more rows are requested at a list's end; with rows present it asks
            // for the page older than the last row.
            ajaxGetSchoolQjs(qjs.size() > 0);
        } else if (id== lv_sps.getId()) {
            ajaxGetMySps(mysps.size() > 0);
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onClick(View v) {
        // Both buttons share this handler, and the view id decides whether ajaxUpdateQj sends
        // approval or rejection.
        switch (v.getId()) {
            case R.id.btn_act_qjsp_qjs_prov:
                ajaxUpdateQj(true);
                break;
            case R.id.btn_act_qjsp_qjs_fail:
                ajaxUpdateQj(false);
                break;
        }
    }

    /**
     * Sends a new state for the expanded qjs row. It returns without a request when no row is
     * expanded (cur_sel_i is -1) or when cur_sel_i is past the end of qjs, for example after a
     * reload shortened the list.
     */
    void ajaxUpdateQj(boolean prov) {
        if (! (cur_sel_i>=0 && cur_sel_i<qjs.size()) ) {
            return;
        }
        String path = Const.SROUTES.Qingjia.txt;
        String url = Funcs.combineUrl(Const.server, path);
        // The row and its id are taken when the request is sent.
        final Qingjia qj = this.qjs.get(cur_sel_i);
        int id = qj.id;
        // Approval sends the value of YiPiZhun and rejection the value of YiJuJue; the same pair
        // of constants is set on the row after success.
        int op_state = prov ? Qingjia.STATES.YiPiZhun.value :
                Qingjia.STATES.YiJuJue.value;
        StringEntity params = null;
        try {
            // The body is a JSON object holding the row id and numeric state, encoded as UTF-8.
            JSONObject body = new JSONObject();
            body.put("id", id);
            body.put("state", op_state);
            params = new StringEntity(body.toString(), "UTF-8");
        } catch (JSONException ex) {
        }
        // The post goes to the base route with no query string, carrying the JSON content type
        // taken from Const.
        App.eHttp.post(this, url, params,
                Const.Content_Type_Json, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int i, Header[] headers, byte[] bytes) {
                        try {
                            JSONObject jbody = Funcs.bytesToJson(bytes);
                            // Only Code 200 changes the row; any other code leaves it as it was
                            // and shows no message.
                            if (jbody.getInt("Code") == 200) {
                                // The row sent changes, whichever row is expanded by now.
                                qj.state = prov?
                                        Qingjia.STATES.YiPiZhun : Qingjia.STATES.YiJuJue;
                                // The rebind redraws the row so its state text shows the new
                                // value.
                                lv_qjs.setAdapter(qjsListAdapter);
                                App.toastShow("操作成功!");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        // On failure the row keeps its previous state, and the user can press the
                        // button again.
                        App.toastShow("网络错误，请稍后重试!");
                    }
                });
    }

    /**
     * Both tabs' adapters and row views read and write this index, and ajaxUpdateQj reads it as a
     * position in qjs.
     */
    int cur_sel_i = -1; // 当前展开的行, -1 表示没有
    /**
     * Binds the school list; getCount and getItem read the current qjs field on each call.
     */
    class QjsListAdapter extends BaseAdapter {
        /**
         * Refers to the holder being bound; each getView resets it from the view or its tag, so
         * its value between calls means nothing.
         */
        QjRowView rowView;

        @Override
        public int getCount() {
            return qjs.size();
        }

        @Override
        public Object getItem(int i) {
            return qjs.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position serves as the id, so a row's id changes when rows are added or removed
            // before it.
            return i;
        }

        @Override
        public View getView(int row_i, View contentView, ViewGroup viewGroup) {
            // A new view is inflated and its children looked up once, then stored as the tag;
            // recycled views take that holder back instead of searching again.
            if (contentView == null) {
                contentView = LayoutInflater.from(QjspActivity.this)
                        .inflate(R.layout.lv_cell_kq_t_sp1, null);
                rowView = new QjRowView();
                rowView.cl_head = contentView.findViewById(R.id.cl_lc_kqt_sp1_head);
                rowView.cl_body = contentView.findViewById(R.id.cl_lc_kqt_sp1_body);
                rowView.tv_h_name = contentView.findViewById(R.id.tv_lc_kqt_sp1_h_name);
                rowView.tv_h_cat = contentView.findViewById(R.id.tv_lc_kqt_sp1_h_cat);
                rowView.tv_h_t1 = contentView.findViewById(R.id.tv_lc_kqt_sp1_h_t1);
                rowView.tv_h_state = contentView.findViewById(R.id.tv_lc_kqt_sp1_h_state);
                rowView.tv_cls = contentView.findViewById(R.id.tv_lc_kqt_sp1_cls);
                rowView.tv_bz = contentView.findViewById(R.id.tv_lc_kqt_sp1_bz);
                rowView.tv_days = contentView.findViewById(R.id.tv_lc_kqt_sp1_days);
                rowView.tv_oper = contentView.findViewById(R.id.tv_lc_kqt_sp1_oper);
                rowView.tv_info = contentView.findViewById(R.id.tv_lc_kqt_sp1_info);
                contentView.setTag(rowView);
            } else {
                rowView = (QjRowView) contentView.getTag();
            }
            // The holder records the position it now shows, because a recycled view may have shown
            // another row before; the header click reads this value.
            rowView.rowIdx = row_i;
            // Both the expanded and collapsed styles are set on every bind, so a recycled view
            // never keeps another row's colors or body visibility.
            if (cur_sel_i == row_i) {
                rowView.cl_body.setVisibility(View.VISIBLE);
                rowView.cl_head.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                rowView.tv_h_name.setTextColor(Color.WHITE);
                rowView.tv_h_cat.setTextColor(Color.WHITE);
                rowView.tv_h_t1.setTextColor(Color.WHITE);
                rowView.tv_h_state.setTextColor(Color.WHITE);
            } else {
                rowView.cl_body.setVisibility(View.GONE);
                rowView.cl_head.setBackgroundColor(getResources().getColor(R.color.white));
                rowView.tv_h_name.setTextColor(Color.BLACK);
                rowView.tv_h_cat.setTextColor(Color.BLACK);
                rowView.tv_h_t1.setTextColor(Color.BLACK);
                rowView.tv_h_state.setTextColor(Color.BLACK);
            }
            // Each bind sets a new header listener, replacing the one left from the view's
            // previous row.
            rowView.setClickListener();
            
            Qingjia qj = (Qingjia) getItem(row_i);
            rowView.tv_h_name.setText(qj.user.name);
            rowView.tv_h_cat.setText(qj.cat.txt);
            rowView.tv_h_t1.setText(Funcs.date2FormatString(qj.t1, "yyyy/MM/dd"));
            rowView.tv_h_state.setText(qj.state.txt);
            rowView.tv_cls.setText(qj.user.cls);
            rowView.tv_bz.setText(qj.bz);
            // Counts whole days from t1 to t2 plus one. For example, t1 on the 1st and t2 on the
            // 3rd gives 2 + 1 = 3. The division truncates, and the + 1 is added as a number before
            // the unit is appended, since Java evaluates left to right.
            rowView.tv_days.setText((qj.t2.getTime() - qj.t1.getTime()) / Const.TS_1_DAY + 1 + "天");  // t2 is the last day
            rowView.tv_oper.setText(qj.opName);
            rowView.tv_info.setText(qj.info);

            return contentView;
        }
    }

    /**
     * Holds the child views of one row plus the position it currently shows.
     */
    class QjRowView {
        int rowIdx = -1;
        ConstraintLayout cl_head;
        ConstraintLayout cl_body;
        TextView tv_h_name;
        TextView tv_h_cat;
        TextView tv_h_t1;
        TextView tv_h_state;
        TextView tv_cls;
        TextView tv_bz;
        TextView tv_days;
        TextView tv_oper;
        TextView tv_info;

        /**
         * A tap on another row makes it the expanded row and rebinds lv_qjs, which collapses the
         * old row through getView. A tap on the expanded row only toggles its own body and colors
         * and leaves cur_sel_i unchanged.
         */
        public void setClickListener() {
            if (cl_head!=null) {
                cl_head.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (cur_sel_i != rowIdx) {
                            cur_sel_i = rowIdx;
                            lv_qjs.setAdapter(qjsListAdapter);
                        } else {
                            // Collapsing here keeps cur_sel_i on this row. The next rebind
                            // therefore shows it expanded again, and the approve and reject
                            // buttons still act on it.
                            if (cl_body.getVisibility()==View.VISIBLE) {
                                cl_body.setVisibility(View.GONE);
                                cl_head.setBackgroundColor(getResources().getColor(R.color.white));
                                tv_h_name.setTextColor(Color.BLACK);
                                tv_h_cat.setTextColor(Color.BLACK);
                                tv_h_t1.setTextColor(Color.BLACK);
                                tv_h_state.setTextColor(Color.BLACK);
                            } else {
                                cl_body.setVisibility(View.VISIBLE);
                                cl_head.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                                tv_h_name.setTextColor(Color.WHITE);
                                tv_h_cat.setTextColor(Color.WHITE);
                                tv_h_t1.setTextColor(Color.WHITE);
                                tv_h_state.setTextColor(Color.WHITE);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Binds mysps with the same layout and styling as QjsListAdapter, and also looks up btn_xj for
     * each row.
     */
    class SpsListAdapter extends BaseAdapter {
        SpRowView rowView;

        @Override
        public int getCount() {
            return mysps.size();
        }

        @Override
        public Object getItem(int i) {
            return mysps.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int row_i, View contentView, ViewGroup viewGroup) {
            if (contentView == null) {
                contentView = LayoutInflater.from(QjspActivity.this)
                        .inflate(R.layout.lv_cell_kq_t_sp1, null);
                rowView = new SpRowView();
                rowView.cl_head = contentView.findViewById(R.id.cl_lc_kqt_sp1_head);
                rowView.cl_body = contentView.findViewById(R.id.cl_lc_kqt_sp1_body);
                rowView.tv_h_name = contentView.findViewById(R.id.tv_lc_kqt_sp1_h_name);
                rowView.tv_h_cat = contentView.findViewById(R.id.tv_lc_kqt_sp1_h_cat);
                rowView.tv_h_t1 = contentView.findViewById(R.id.tv_lc_kqt_sp1_h_t1);
                rowView.tv_h_state = contentView.findViewById(R.id.tv_lc_kqt_sp1_h_state);
                rowView.tv_cls = contentView.findViewById(R.id.tv_lc_kqt_sp1_cls);
                rowView.tv_bz = contentView.findViewById(R.id.tv_lc_kqt_sp1_bz);
                rowView.tv_days = contentView.findViewById(R.id.tv_lc_kqt_sp1_days);
                rowView.tv_oper = contentView.findViewById(R.id.tv_lc_kqt_sp1_oper);
                rowView.tv_info = contentView.findViewById(R.id.tv_lc_kqt_sp1_info);
                rowView.btn_xj = contentView.findViewById(R.id.btn_lc_kqt_sp1_xj);
                contentView.setTag(rowView);
            } else {
                rowView = (SpRowView) contentView.getTag();
            }
            // As in QjsListAdapter, the recycled holder is pointed at its new position before
            // styling, so header taps select the right row.
            rowView.rowIdx = row_i;
            if (cur_sel_i == row_i) {
                rowView.cl_body.setVisibility(View.VISIBLE);
                rowView.cl_head.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                rowView.tv_h_name.setTextColor(Color.WHITE);
                rowView.tv_h_cat.setTextColor(Color.WHITE);
                rowView.tv_h_t1.setTextColor(Color.WHITE);
                rowView.tv_h_state.setTextColor(Color.WHITE);
            } else {
                rowView.cl_body.setVisibility(View.GONE);
                rowView.cl_head.setBackgroundColor(getResources().getColor(R.color.white));
                rowView.tv_h_name.setTextColor(Color.BLACK);
                rowView.tv_h_cat.setTextColor(Color.BLACK);
                rowView.tv_h_t1.setTextColor(Color.BLACK);
                rowView.tv_h_state.setTextColor(Color.BLACK);
            }
            rowView.setClickListener();

            Qingjia sp = (Qingjia) getItem(row_i);
            rowView.tv_h_name.setText(sp.user.name);
            rowView.tv_h_cat.setText(sp.cat.txt);
            rowView.tv_h_t1.setText(Funcs.date2FormatString(sp.t1, "yyyy/MM/dd"));
            rowView.tv_h_state.setText(sp.state.txt);
            rowView.tv_cls.setText(sp.user.cls);
            rowView.tv_bz.setText(sp.bz);
            // Gives the same inclusive day count as the school list: t1 and t2 on the same day
            // give 0 + 1 = 1.
            rowView.tv_days.setText((sp.t2.getTime() - sp.t1.getTime()) / Const.TS_1_DAY + 1 + "天");  // t2 is the last day
            rowView.tv_oper.setText(sp.opName);
            rowView.tv_info.setText(sp.info);

            return contentView;
        }
    }

    /**
     * Holds the same child views as QjRowView, plus btn_xj.
     */
    class SpRowView {
        int rowIdx = -1;
        ConstraintLayout cl_head;
        ConstraintLayout cl_body;
        TextView tv_h_name;
        TextView tv_h_cat;
        TextView tv_h_t1;
        TextView tv_h_state;
        TextView tv_cls;
        TextView tv_bz;
        TextView tv_days;
        TextView tv_oper;
        TextView tv_info;
        Button btn_xj;

        /**
         * Uses the same toggle as QjRowView, but rebinds lv_sps. It tests for GONE where QjRowView
         * tests for VISIBLE; since only those two values are ever set, both toggle alike.
         */
        public void setClickListener() {
            if (cl_head!=null) {
                cl_head.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (cur_sel_i != rowIdx) {
                            cur_sel_i = rowIdx;
                            lv_sps.setAdapter(spsListAdapter);
                        } else {
                            if (cl_body.getVisibility()==View.GONE) {
                                cl_body.setVisibility(View.VISIBLE);
                                cl_head.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                                tv_h_name.setTextColor(Color.WHITE);
                                tv_h_cat.setTextColor(Color.WHITE);
                                tv_h_t1.setTextColor(Color.WHITE);
                                tv_h_state.setTextColor(Color.WHITE);
                            } else {
                                cl_body.setVisibility(View.GONE);
                                cl_head.setBackgroundColor(getResources().getColor(R.color.white));
                                tv_h_name.setTextColor(Color.BLACK);
                                tv_h_cat.setTextColor(Color.BLACK);
                                tv_h_t1.setTextColor(Color.BLACK);
                                tv_h_state.setTextColor(Color.BLACK);
                            }
                        }
                    }
                });
            }
        }
    }
}
