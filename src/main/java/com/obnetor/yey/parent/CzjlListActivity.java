/*
 * Shows the current child's Czjl records in a pull-to-refresh list, lets the user select some of
 * them and submit them as a Huace request, and lists past Huace requests in a second refreshable
 * list. ajaxGetCzjl_p and ajaxGetSqjds fetch pages from the server; parseData_czjl_p fills czjls_p
 * and the limits dj, zdpf, zgpf and sqxz, and parseData_sqjd fills sqjds. Callbacks then recount
 * the header totals and set the adapter again. onClick switches overlay panels by visibility and
 * turns selection mode (inHcsq) on or off; in that mode the row adapter's check icons keep
 * selCzjls up to date. The submit path checks the count against zdpf..zgpf, shows totals and
 * price, then posts. Both lists share one refresh listener, which tells them apart by view id, and
 * onResume reloads on every return except the first.
 */
package com.obnetor.yey.parent;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obnetor.yey.App;
import com.obnetor.yey.Funcs;
import com.obnetor.yey.R;
import com.obnetor.yey.model.Const;
import com.obnetor.yey.model.Czjl;
import com.obnetor.yey.model.Huace;
import com.obnetor.yey.views.AppCompatActivityAutoKb;
import com.obnetor.yey.views.RefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 成长记录
public class CzjlListActivity extends AppCompatActivityAutoKb implements View.OnClickListener, RefreshListView.OnRefreshListener, AdapterView.OnItemClickListener {

    // for header
    ConstraintLayout cl_menu;
    /**
     * Overlay panels stacked over the list; onClick shows one and hides the others by switching
     * visibility.
     */
    ConstraintLayout cl_xzlx;
    ConstraintLayout cl_pjbh;
    ConstraintLayout cl_tjok;
    ConstraintLayout cl_sqjd;
    ConstraintLayout cl_sqxz;
    Button btn_head_2menu1;
    Button btn_head_2menu2;
    Button btn_head_2menu3;
    TextView tv_head_stuname;
    TextView tv_head_jl_tot;
    TextView tv_head_pic_tot;
    TextView tv_child0;
    TextView xznr;      // 申请须知内容
    TextView btntv_2sqjd;   // 申请进度
    TextView btntv_2hcsq;   // 画册申请
    TextView btntv_2wdhc;   // 我的画册
    TextView btntv_2sqxz;   // 申请须知
    Button btn_2xzlx;   // 进入选择 画册列表
    Button btn_add;     // 进入增加 日记

    // for xzlx
    Button btn_lx_2diy;
    Button btn_pjbh_cancel;
    Button btn_pjbh_post;
    TextView tv_pjbh_jl_tot;
    TextView tv_pjbh_pic_tot;
    TextView tv_pjbh_money;
    EditText et_pjbh_pjbh;

    // for tjok
    ImageView iv_tjok;
    TextView tv_tjok;

    // for 2sqjd
    RefreshListView lv_sqjd;

    // for body
    RefreshListView lv_czjl_p;
    /**
     * Rows in server order: index 0 supplies the newest time shown in the header, and the last
     * row's opTime is the cursor for loading the next page.
     */
    List<Czjl> czjls_p = new ArrayList<>();
    CzjlListAdapter_p czjlListAdapter_p = new CzjlListAdapter_p();
    /**
     * Unit price from the server's sfbz.price; the pjbh panel shows it multiplied by the number of
     * selected records.
     */
    Double dj = 0.0;
    /**
     * Inclusive bounds on the selection size, 2 and 20 until a reply with sfbz replaces them; with
     * these defaults, 1 or 21 selected records are refused, and 2 or 20 are accepted.
     */
    int zdpf = 2;
    int zgpf = 20;
    /**
     * When true, the row adapter shows a check icon on every row and the item click listener is
     * detached.
     */
    boolean inHcsq = false;
    /**
     * Holds the same Czjl objects as czjls_p, those whose selected flag is on; it is emptied when
     * selection mode is entered or left.
     */
    List<Czjl> selCzjls = new ArrayList<>();
    /**
     * Stays null until a reply carries sfbz; shown in xznr when that panel opens.
     */
    String sqxz;


    List<Huace> sqjds = new ArrayList<>();
    SqjdListAdapter sqjdListAdapter = new SqjdListAdapter();    // 申请进度 列表 adapter
    /**
     * Lets onResume skip its first call, because onCreate has already started the first load.
     */
    boolean inCreate = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every view below must exist in this layout, since the lookups are used without null
        // checks.
        setContentView(R.layout.activity_czjl_list);
        Funcs.setMyActionBar(this, "成长记录");

        // for header
        cl_menu = findViewById(R.id.cl_act_czjll_menu);
        cl_sqjd = findViewById(R.id.cl_act_czjll_sqjd);
        cl_sqxz = findViewById(R.id.cl_act_czjll_sqxz);
        btn_head_2menu1 = findViewById(R.id.btn_act_czjll_header_2menu_1);
        btn_head_2menu1.setOnClickListener(this);
        btn_head_2menu2 = findViewById(R.id.btn_act_czjll_header_2menu_2);
        btn_head_2menu2.setOnClickListener(this);
        btn_head_2menu3 = findViewById(R.id.btn_act_czjll_header_2menu_3);
        btn_head_2menu3.setOnClickListener(this);
        tv_head_stuname = findViewById(R.id.tv_act_czjll_head_child_name);
        tv_head_jl_tot = findViewById(R.id.cl_tv_czjll_header_jl_tot);
        tv_head_pic_tot = findViewById(R.id.cl_tv_czjll_header_pic_tot);
        tv_child0 = findViewById(R.id.tv_act_czjll_child_0);
        btntv_2hcsq = findViewById(R.id.btntv_act_czjll_m_2hcsq);   // 画册申请
        btntv_2hcsq.setOnClickListener(this);
        btntv_2sqjd = findViewById(R.id.btntv_act_czjll_m_2sqjd);   // 申请进度
        btntv_2sqjd.setOnClickListener(this);
        btntv_2sqxz = findViewById(R.id.btntv_act_czjll_m_2sqxz);   // 申请须知
        btntv_2sqxz.setOnClickListener(this);
        btntv_2wdhc = findViewById(R.id.btntv_act_czjll_m_2wdhc);   // 我的画册
        btntv_2wdhc.setOnClickListener(this);
        xznr = findViewById(R.id.sqxz_content);

        // for xzlx : 选择画册
        cl_xzlx = findViewById(R.id.cl_act_czjll_xzlx);
        cl_pjbh = findViewById(R.id.cl_act_czjll_pjbh); // 批准编号
        cl_tjok = findViewById(R.id.cl_act_czjll_tjok); // 提交申请的ok界面
        cl_tjok.setOnClickListener(this);
        btn_lx_2diy = findViewById(R.id.btn_act_czjll_lx_2diy); // 手动发起页
        btn_lx_2diy.setOnClickListener(this);
        tv_pjbh_jl_tot = findViewById(R.id.tv_act_czjll_pjbh_cnt_rj);
        tv_pjbh_pic_tot = findViewById(R.id.tv_act_czjll_pjbh_cnt_pic);
        tv_pjbh_money = findViewById(R.id.tv_act_czjll_pjbh_money);
        et_pjbh_pjbh = findViewById(R.id.et_act_czjll_pjbh_pjbh);
        btn_pjbh_post = findViewById(R.id.btn_act_czjll_pjbh_post);
        btn_pjbh_post.setOnClickListener(this);
        btn_pjbh_cancel = findViewById(R.id.btn_act_czjll_pjbh_cancel);
        btn_pjbh_cancel.setOnClickListener(this);
        iv_tjok = findViewById(R.id.iv_act_czjll_tjok);
        tv_tjok = findViewById(R.id.tv_act_czjll_tjok);

        // for 2sqjd
        lv_sqjd = findViewById(R.id.lv_act_czjll_sqjd);
        lv_sqjd.setEnables(true, true);
        // This activity is the refresh listener for both lists; onRefreshing and onLoading route
        // by the list's view id.
        lv_sqjd.setOnRefreshListener(this);
        lv_sqjd.setAdapter(sqjdListAdapter);

        // for body
        btn_add = findViewById(R.id.btn_act_czjll_2add);
        btn_add.setOnClickListener(this);
        btn_2xzlx = findViewById(R.id.btn_act_czjll_2lxxz);
        btn_2xzlx.setOnClickListener(this);
        lv_czjl_p = findViewById(R.id.lv_act_czjll_czjls);
        // Tapping a row opens its detail; selection mode removes this listener so taps only go to
        // the check icons.
        lv_czjl_p.setOnItemClickListener(this);
        lv_czjl_p.setEnables(true, true);
        lv_czjl_p.setOnRefreshListener(this);
        lv_czjl_p.setAdapter(czjlListAdapter_p);

        // Assumes getChildByUid finds a child for curChildId; a null result would fail on .name.
        tv_head_stuname.setText(App.user.getChildByUid(App.user.curChildId).name);      // 孩子的名字
        firstGetData();
    }

    /**
     * Full reload used at start and on every return: replaces czjls_p, then writes the child's
     * name to tv_child0, adds a line break, 最新 and the first row's opTime as yyyy/MM/dd HH:mm when
     * any rows exist, and recounts the header totals.
     */
    void firstGetData() {
        ajaxGetCzjl_p(false, new Funcs.CallbackInterface() {
            @Override
            public void onCallback(Object o) {
                if (czjls_p.size() > 0) {
                    tv_child0.setText(String.format("%s\n最新%s", App.user.getChildByUid(App.user.curChildId).name, Funcs.date2FormatString(czjls_p.get(0).opTime, "yyyy/MM/dd HH:mm")));
                } else {
                    tv_child0.setText(String.format("%s", App.user.getChildByUid(App.user.curChildId).name));
                }
                calcCzjlTot();
                // Setting the adapter again makes the list rebuild its rows from czjls_p.
                lv_czjl_p.setAdapter(czjlListAdapter_p);
            }
        });
    }

    /**
     * With isLoading false it asks for the first page and replaces the list; with true it adds an
     * frts cursor and appends the next page. The callback runs on success and on failure, so
     * callers can always end their refresh state.
     */
    private void ajaxGetCzjl_p(boolean isLoading, Funcs.CallbackInterface callback) {
        String uri = String.format("%s?stuuid=%s", Const.SROUTES.Czjl.txt, App.user.curChildId);
        if (isLoading) {
            // Needs at least one loaded row, since the cursor is built from the last row's opTime
            // via Funcs.calcSecAdamStamp.
            uri = uri + String.format("&frts=%s", Funcs.calcSecAdamStamp(czjls_p.get(czjls_p.size() - 1).opTime.getTime()));
        }
        uri = Funcs.combineUrl(Const.server, uri);
        App.eHttp.get(this, uri, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // A refresh empties the list when its reply arrives, and the reply is then appended
                // to an empty list; until then, or if the request fails, the rows shown stay.
                if (!isLoading) czjls_p.clear();
                parseData_czjl_p(responseBody);
                if (callback != null) {
                    callback.onCallback(null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                App.toastShow("网络错误");
                // The callback runs on failure too, so the pull indicator closes.
                if (callback != null) {
                    callback.onCallback(null);
                }
            }
        });
    }

    /**
     * Reads the reply only when its Code is 200; any other Code leaves czjls_p as the caller left
     * it, which after a refresh means empty. sfbz and czjls are each optional. A JSONException
     * stops parsing at that point: sfbz fields already assigned stay set, and czjls is skipped.
     */
    private void parseData_czjl_p(byte[] responseBody) {
        try {
            JSONObject rspo = Funcs.bytesToJson(responseBody);
            int Code = rspo.getInt("Code");

            if (Code == 200) {
                JSONObject jsonObj = rspo.getJSONObject("data");
                if (jsonObj.has("sfbz")) {
                    JSONObject sfbzo = jsonObj.getJSONObject("sfbz");
                    // dj, zdpf, zgpf and sqxz are replaced together, and only when sfbz is
                    // present, so older values stay if a reply omits it.
                    dj = sfbzo.getDouble("price");
                    zdpf = sfbzo.getInt("num_min");
                    zgpf = sfbzo.getInt("num_max");
                    sqxz = sfbzo.getString("rcxz");
                }
                if (jsonObj.has("czjls")) {
                    JSONArray jsonArr = jsonObj.getJSONArray("czjls");
                    // Appends rather than replaces; the clearing for a refresh is done by the
                    // caller before this runs.
                    czjls_p.addAll(Czjl.parseList(jsonArr));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same paging scheme as ajaxGetCzjl_p against the Huace route: a refresh replaces sqjds, and
     * loading uses the last entry's opTime as the frts cursor, so it needs a non-empty sqjds.
     */
    private void ajaxGetSqjds(boolean isLoading, Funcs.CallbackInterface callback) {
        String uri = String.format("%s?stuuid=%s", Const.SROUTES.Huace.txt, App.user.curChildId);
        if (isLoading) {
            uri = uri + String.format("&frts=%s", Funcs.calcSecAdamStamp(sqjds.get(sqjds.size() - 1).opTime.getTime()));
        }
        uri = Funcs.combineUrl(Const.server, uri);
        App.eHttp.get(this, uri, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // As for the records: a refresh empties the list only when its reply arrives.
                if (!isLoading) sqjds.clear();
                parseData_sqjd(responseBody);
                if (callback != null) {
                    callback.onCallback(null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                App.toastShow("网络错误");
                if (callback != null) {
                    callback.onCallback(null);
                }
            }
        });
    }

    // 解析 申请进度列表
    private void parseData_sqjd(byte[] responseBody) {
        try {
            JSONObject rspo = Funcs.bytesToJson(responseBody);
            int Code = rspo.getInt("Code");

            if (Code == 200) {
                JSONArray jsonArr = rspo.getJSONArray("data");
                sqjds.addAll(Huace.parseList(jsonArr));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends the selected records as one request. It returns without calling the callback when pjbh
     * is blank or nothing is selected, so in that case the result panel never appears. Otherwise
     * the callback receives 200 or -1.
     */
    private void ajaxPostPjbh(Funcs.CallbackInterface callback) {
        String pjbh = et_pjbh_pjbh.getText().toString().trim();
        if (pjbh.length() == 0) return;
        if (selCzjls.size() == 0) return;

        // The totals are counted from selCzjls here instead of being read from the panel's text
        // views.
        List<Integer> sids = new ArrayList<>();
        int jl_tot = 0;
        int pic_tot = 0;
        for(Czjl cz : selCzjls){
            sids.add(cz.id);
            jl_tot++;
            // Counts the pictures as the panel does: a record without images has qnids ["null"].
            if (cz.qnids.get(0)!="null")
                pic_tot+=cz.qnids.size();
        }
        // The ids are sent as one string made by Funcs.list2String, not as a JSON array.
        String jlids = Funcs.list2String(sids);

        // The request body carries the current child's id, the ids, the entered pjbh, both totals
        // and the Shenhezhong state value.
        StringEntity ent = null;        // 发串参数
        try {
            JSONObject jo = new JSONObject();
            jo.put("uid", App.user.curChildId);
            jo.put("jlids", jlids);
            jo.put("pjbh", pjbh);
            jo.put("jl_tot", jl_tot);
            jo.put("pic_tot", pic_tot);
            jo.put("state", Huace.STATES.Shenhezhong.val);
            if (jo.length() > 0)
                ent = new StringEntity(jo.toString(), "UTF-8");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // ent is null only when building the JSON threw, and in that case nothing is sent and the
        // callback is not called.
        if (ent != null) {
            String url = String.format("%s", Const.SROUTES.Huace.txt);
            url = Funcs.combineUrl(Const.server,url);

            // Posted as JSON via Const.Content_Type_Json to the same Huace route that ajaxGetSqjds
            // reads.
            App.eHttp.post(this, url, ent, Const.Content_Type_Json, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    App.dismissLoadingBar(CzjlListActivity.this);
                    if (callback!=null){
                        // The callback always receives an Integer (200 when the server's Code is
                        // 200, -1 otherwise), because the receiver unboxes it with an int cast.
                        int Code = -1;
                        try {
                            Code = Funcs.bytesToJson(responseBody).getInt("Code");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callback.onCallback(Code == 200 ? 200 : -1);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    App.toastShow("网络错误，请稍后重试!");
                    App.dismissLoadingBar(CzjlListActivity.this);
                    if (callback!=null){
                        callback.onCallback(-1);
                    }
                }
            });
        }
    }

    /**
     * Counts only the rows loaded so far, not a server total, and uses the same picture rule as
     * the submit path. Example: three rows with qnids of sizes 2, 1 and 3, all real images, give 3
     * records and 6 pictures. Each row needs a non-empty qnids, since get(0) is read without a
     * size check.
     */
    private void calcCzjlTot(){
        int jl_tot = 0;
        int pic_tot = 0;
        for(Czjl x : czjls_p){
            jl_tot++;
            if (x.qnids.get(0)!="null")
                pic_tot += x.qnids.size();
        }
        tv_head_pic_tot.setText(String.valueOf(pic_tot));
        tv_head_jl_tot.setText(String.valueOf(jl_tot));
    }

    @Override
    public void onClick(View v) {
        // The header buttons toggle cl_menu between VISIBLE and GONE. Other branches hide it with
        // INVISIBLE, and since that is not VISIBLE, the next tap here shows it.
        if (v.getId() == R.id.btn_act_czjll_header_2menu_1
                || v.getId() == R.id.btn_act_czjll_header_2menu_2
                || v.getId() == R.id.btn_act_czjll_header_2menu_3
                ) {
            cl_menu.setVisibility(cl_menu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        } else if (v.getId() == R.id.btntv_act_czjll_m_2hcsq) {     // 画册申请
            cl_menu.setVisibility(View.INVISIBLE);
            cl_xzlx.setVisibility(View.INVISIBLE);
            cl_sqxz.setVisibility(View.INVISIBLE);
            cl_sqjd.setVisibility(View.INVISIBLE);
            btn_add.setVisibility(View.INVISIBLE);
            btn_2xzlx.setVisibility(View.VISIBLE);
            lv_czjl_p.setOnItemClickListener(null);

            selCzjls.clear();
            for(Czjl x : czjls_p){
                x.selected = false;
            }
            inHcsq = true;
            lv_czjl_p.setAdapter(czjlListAdapter_p);
        } else if (v.getId() == R.id.btntv_act_czjll_m_2sqjd || v.getId() == R.id.cl_act_czjll_tjok) {     // 申请进度
            cl_menu.setVisibility(View.INVISIBLE);
            cl_xzlx.setVisibility(View.INVISIBLE);
            cl_sqxz.setVisibility(View.INVISIBLE);
            cl_pjbh.setVisibility(View.INVISIBLE);
            cl_tjok.setVisibility(View.INVISIBLE);
            cl_sqjd.setVisibility(View.VISIBLE);
            // 复位、更新
            ajaxGetSqjds(false, new Funcs.CallbackInterface() {
                @Override
                public void onCallback(Object o) {
                    lv_sqjd.setAdapter(sqjdListAdapter);
                }
            });
        } else if (v.getId() == R.id.btntv_act_czjll_m_2sqxz) {
            cl_menu.setVisibility(View.INVISIBLE);
            cl_sqxz.setVisibility(View.VISIBLE);
            cl_xzlx.setVisibility(View.INVISIBLE);
            cl_sqjd.setVisibility(View.INVISIBLE);
            xznr.setText(sqxz);
        } else if (v.getId() == R.id.btntv_act_czjll_m_2wdhc) {
            cl_menu.setVisibility(View.INVISIBLE);
            cl_sqxz.setVisibility(View.INVISIBLE);
            cl_xzlx.setVisibility(View.INVISIBLE);
            cl_sqjd.setVisibility(View.INVISIBLE);
            btn_add.setVisibility(View.VISIBLE);
            btn_2xzlx.setVisibility(View.INVISIBLE);
            lv_czjl_p.setOnItemClickListener(this);
            inHcsq = false;
            selCzjls.clear();

            lv_czjl_p.setAdapter(czjlListAdapter_p);
        } else if (v.getId() == R.id.btn_act_czjll_2add) {
            startActivity(new Intent(this, CzjlAddActivity.class));
        } else if (v.getId() == R.id.btn_act_czjll_2lxxz) {
            if (selCzjls.size()<zdpf || selCzjls.size()>zgpf){
                Toast.makeText(this, "最低"+zdpf+"最高"+zgpf, Toast.LENGTH_LONG).show();
                return;
            }
            cl_xzlx.setVisibility(View.VISIBLE);
            cl_sqxz.setVisibility(View.INVISIBLE);
            cl_sqjd.setVisibility(View.INVISIBLE);
        } else if (v.getId() == R.id.btn_act_czjll_lx_2diy) { // 手动发起页
            tv_pjbh_jl_tot.setText(""+selCzjls.size());
            int pic_tot = 0;
            for(Czjl cz : selCzjls){
                if (cz.qnids.get(0)!="null")
                    pic_tot+=cz.qnids.size();
            }
            tv_pjbh_pic_tot.setText(""+pic_tot);
            tv_pjbh_money.setText(String.format("%.2f", dj*selCzjls.size()));
            cl_pjbh.setVisibility(View.VISIBLE);
        } else if (v.getId() == R.id.btn_act_czjll_pjbh_post) {
            ajaxPostPjbh(new Funcs.CallbackInterface(){
                @Override
                public void onCallback(Object o) {
                    // Safe to unbox because ajaxPostPjbh only ever passes an Integer.
                    int Code = (int)o;
                    if (Code==200) {
                        iv_tjok.setImageResource(R.drawable.icon_check_correct_1);
                        tv_tjok.setText("完成申请");
                    }else{
                        iv_tjok.setImageResource(R.drawable.icon_cross_1);
                        tv_tjok.setText("申请失败，请稍后重试");
                    }
                    cl_tjok.setVisibility(View.VISIBLE);
                }
            });

        } else if (v.getId() == R.id.btn_act_czjll_pjbh_cancel) {
            cl_xzlx.setVisibility(View.INVISIBLE);
            cl_pjbh.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Pull-down handler: reloads the first page of whichever list was pulled, then ends its
     * refresh indicator. This also happens after a failed request, because the callbacks run on
     * failure too.
     */
    @Override
    public void onRefreshing(int id) {
        if (id == R.id.lv_act_czjll_sqjd) { // 下拉刷新的 申请进度
            ajaxGetSqjds(false, new Funcs.CallbackInterface() {
                @Override
                public void onCallback(Object o) {
                    lv_sqjd.onRefreshComplete();
                    lv_sqjd.setAdapter(sqjdListAdapter);
                }
            });
        } else if (id == R.id.lv_act_czjll_czjls){
            ajaxGetCzjl_p(false, new Funcs.CallbackInterface() {
                @Override
                public void onCallback(Object o) {
                    calcCzjlTot();
                    lv_czjl_p.setAdapter(czjlListAdapter_p);
                    lv_czjl_p.onRefreshComplete();
                }
            });
        }
    }

    /**
     * Bottom-load handler: appends the next page after the last loaded entry, so it relies on that
     * list being non-empty.
     */
    @Override
    public void onLoading(int id) {
        if (id == R.id.lv_act_czjll_sqjd) { // 底部刷新的 申请进度
            ajaxGetSqjds(true, new Funcs.CallbackInterface() {
                @Override
                public void onCallback(Object o) {
                    lv_sqjd.onRefreshComplete();
                    lv_sqjd.setAdapter(sqjdListAdapter);
                }
            });
        } else if (id == R.id.lv_act_czjll_czjls){
            ajaxGetCzjl_p(true, new Funcs.CallbackInterface() {
                @Override
                public void onCallback(Object o) {
                    calcCzjlTot();
                    lv_czjl_p.setAdapter(czjlListAdapter_p);
                    lv_czjl_p.onRefreshComplete();
                }
            });
        }
    }

    /**
     * The position is used directly as an index into czjls_p, and only the record id is passed, as
     * the extra "id".
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Czjl cz = czjls_p.get(position);
        Intent lc = new Intent(this, CzjlItemActivity.class);
        lc.putExtra("id", cz.id);
        startActivity(lc);
    }

    /**
     * The first resume follows onCreate, which has already loaded, so it is skipped. Later
     * resumes, for example after returning from the add or detail screen, reload the whole list.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (inCreate){
            inCreate = false;
            return;
        }
        firstGetData();
    }

    /**
     * Used only as a holder for a row's view references stored in the inflated cell's tag; it is
     * never added to a layout.
     */
    class CzjlRowView_p extends ConstraintLayout {
        public ImageView iv_check;
        public ImageView iv_prev;
        public TextView tv_title;
        public TextView tv_content;
        public TextView tv_date;
        public CzjlRowView_p(Context context) {
            super(context);
        }
    }

    /**
     * Reads czjls_p live, so setting it on the list again after a change redraws all rows.
     * getItemId is always 0.
     */
    class CzjlListAdapter_p extends BaseAdapter {
        /**
         * Reassigned on every getView call, so it refers only to the row being bound at that
         * moment.
         */
        CzjlRowView_p rowView;
        @Override
        public int getCount() {
            return czjls_p.size();
        }

        @Override
        public Object getItem(int position) {
            return czjls_p.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(CzjlListActivity.this).inflate(R.layout.lv_cell_czjl_list, null);
                rowView = new CzjlRowView_p(CzjlListActivity.this);
                rowView.iv_check = convertView.findViewById(R.id.iv_lc_czjll_sel);
                rowView.iv_prev = convertView.findViewById(R.id.iv_lc_czjll);
                rowView.tv_title = convertView.findViewById(R.id.tv_lc_czjll_title);
                rowView.tv_content = convertView.findViewById(R.id.tv_lc_czjll_content);
                rowView.tv_date = convertView.findViewById(R.id.tv_lc_czjll_date);
                convertView.setTag(rowView);
            } else {
                rowView = (CzjlRowView_p) convertView.getTag();
            }

            final Czjl cz = czjls_p.get(position);
            rowView.tv_title.setText(cz.title);
            rowView.tv_content.setText(cz.content);
            rowView.tv_date.setText(Funcs.date2FormatString(cz.opTime, "yyyy/MM/dd"));

            int sz = cz.qnids.size();
            // A preview loads through Picasso from Const.qnserver plus the first qnid. A row with
            // no qnids or the "null" marker gets the no_image drawable, which also replaces any
            // image left in a recycled cell.
            if (sz > 0 && cz.qnids.get(0)!="null") {
                String iconUrl = Funcs.combineUrl(Const.qnserver, cz.qnids.get(0));
                Picasso.with(CzjlListActivity.this).load(iconUrl).into(rowView.iv_prev);
            } else {
                rowView.iv_prev.setImageResource(R.drawable.no_image);
            }

            // Icon state comes from cz.selected on each bind, so recycled cells show the right
            // check for their new row.
            rowView.iv_check.setVisibility(inHcsq ? View.VISIBLE : View.GONE);
            rowView.iv_check.setImageResource(cz.selected ? R.drawable.icon_correct : R.drawable.icon_circle_1);
            // Captured in a final local because rowView will point to other rows after later
            // binds, and the listener must update this row's icon.
            final ImageView checkIcon = rowView.iv_check;
            rowView.iv_check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the record's flag and mirrors it in selCzjls; the indexOf checks
                    // keep the list free of duplicates and avoid removing entries it does not
                    // hold.
                    final Czjl thisCzjl = czjls_p.get(position);
                    thisCzjl.selected = !thisCzjl.selected;
                    if (thisCzjl.selected){
                        if (selCzjls.indexOf(thisCzjl)<0)
                            selCzjls.add(thisCzjl);
                    } else {
                        if (selCzjls.indexOf(thisCzjl)>=0)
                            selCzjls.remove(thisCzjl);
                    }
                    checkIcon.setImageResource(thisCzjl.selected ? R.drawable.icon_correct : R.drawable.icon_circle_1);
                    // Enables the proceed button for any non-empty selection; the zdpf..zgpf
                    // bounds are checked only when it is tapped.
                    btn_2xzlx.setEnabled(selCzjls.size()>0);
                }
            });
            return convertView;
        }
    }

    /**
     * Plain holder for the four text views of a request row, kept in the cell's tag.
     */
    class SqjdRowView {
        public TextView tv_title;
        public TextView tv_jl_tot;
        public TextView tv_pic_tot;
        public TextView tv_state;
    }

    // 申请进度 列表
    class SqjdListAdapter extends BaseAdapter {
        SqjdRowView rowView;
        @Override
        public int getCount() {
            return sqjds.size();
        }

        @Override
        public Object getItem(int position) {
            return sqjds.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(CzjlListActivity.this).inflate(R.layout.lc_huace_sqjd_list, null);
                rowView = new SqjdRowView();
                rowView.tv_title = convertView.findViewById(R.id.tv_lc_hc_sqjd_title);
                rowView.tv_jl_tot = convertView.findViewById(R.id.tv_lc_hc_sqjd_jl_tot);
                rowView.tv_pic_tot = convertView.findViewById(R.id.tv_lc_hc_sqjd_pic_tot);
                rowView.tv_state = convertView.findViewById(R.id.tv_lc_hc_sqjd_state);
                convertView.setTag(rowView);
            } else {
                rowView = (SqjdRowView) convertView.getTag();
            }

            Huace huace = sqjds.get(position);
            // The title uses the current child's name for every row rather than anything stored in
            // the Huace.
            rowView.tv_title.setText(String.format("%s的成长日记", App.user.getChildByUid(App.user.curChildId).name));
            rowView.tv_jl_tot.setText(String.valueOf(huace.jl_tot));
            rowView.tv_pic_tot.setText(String.valueOf(huace.pic_tot));
            // Shows the display text of the request's state.
            rowView.tv_state.setText(huace.state.txt);

            return convertView;
        }
    }
}
