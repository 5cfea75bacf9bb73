/*
 * Shows two tabbed lists on one screen: Kaoqin records fetched from the Kaoqin route, and Qingjia
 * records fetched from the Qingjia route. In the first list, row buttons switch a record's cat
 * between Daka and Queqin, or open the QingjiaView pop-up. In the second, rows expand, and their
 * buttons post pz or xj actions. Both adapters read the activity's bjkqs and bjqjs fields on every
 * call, so fetch, parse, click and callback code change those lists and then ask for a redraw.
 * onCreate loads the first list, and the second loads when its tab is first shown while empty.
 */
package com.obnetor.yey.teacher;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.obnetor.yey.App;
import com.obnetor.yey.Funcs;
import com.obnetor.yey.R;
import com.obnetor.yey.UI;
import com.obnetor.yey.model.Const;
import com.obnetor.yey.model.Kaoqin;
import com.obnetor.yey.model.Qingjia;
import com.obnetor.yey.model.User;
import com.obnetor.yey.views.AppCompatActivityAutoKb;
import com.obnetor.yey.views.QingjiaView;
import com.obnetor.yey.views.RefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for its own tabs, for the QingjiaView confirm and cancel buttons, and for
 * refresh callbacks, which onRefreshing routes by ListView id.
 */
public class BjkqTActivity00 extends AppCompatActivityAutoKb
        implements TabLayout.OnTabSelectedListener, QingjiaView.OnBtnClickListener, RefreshListView.OnRefreshListener {

    TabLayout tabLayout;
    ConstraintLayout cl_body;
    ConstraintLayout cl_v_kqs;
    RefreshListView lv_bjkqs;
    Button btn_post;
    QingjiaView qjv;

    ConstraintLayout cl_v_sps;
    RefreshListView lv_sps;

    /**
     * Reads the bjkqs field on each call rather than holding a list, so when parseBjkqsJsonData
     * replaces bjkqs with a new list, the next redraw still shows it.
     */
    final KqListAdapter kqsListAdapter = new KqListAdapter();
    List<Kaoqin> bjkqs = new ArrayList<>();

    /**
     * Backed by bjqjs, which is only cleared or appended to, never replaced.
     */
    SpListAdapter spsListAdapter = new SpListAdapter();
    List<Qingjia> bjqjs = new ArrayList<>();

    class KqListAdapter extends BaseAdapter {
        /**
         * Holds the holder of the row most recently bound; getView reassigns it before every use,
         * so it carries no state between rows.
         */
        KqRowView rowView ;

        @Override
        public int getCount() {
            return bjkqs.size();
        }

        @Override
        public Object getItem(int i) {
            return bjkqs.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int rowIdx, View view, ViewGroup parent) {
            // On first use the layout is inflated and its children are cached in the view tag, so
            // recycled views skip the findViewById lookups.
            if (null == view){
                LayoutInflater inflater = LayoutInflater.from(BjkqTActivity00.this);
                view = inflater.inflate(R.layout.lv_cell_kq_t_kq1, null);

                // KqRowView is built only to hold references to the inflated children; it is not
                // added to the view tree here.
                rowView = new KqRowView(BjkqTActivity00.this);
                rowView.tv_name = view.findViewById(R.id.tv_lc_kqt_kq1_name);
                rowView.btn_icon_qd = view.findViewById(R.id.btn_lc_kqt_kq1_qd);
                rowView.btn_icon_qj = view.findViewById(R.id.btn_lc_kqt_kq1_qj);
                rowView.btn_2qj = view.findViewById(R.id.btn_lc_kqt_kq1_bz);
                rowView.tv_info = view.findViewById(R.id.tv_lc_kqt_kq1_info);

                view.setTag(rowView);
            } else {
                rowView = (KqRowView) view.getTag();
            }

            Kaoqin kaoqin = (Kaoqin) getItem(rowIdx);
            // Rows with Ace set get no handlers at all; handlers are cleared rather than left
            // alone because a recycled view may still carry handlers bound to an earlier row
            // index.
            if (!kaoqin.Ace) {
                rowView.setClickListeners(rowIdx);
            } else {
                rowView.clearClickListeners();
            }
            // tv_info starts hidden on every bind and is shown only in the last branch, when the
            // record already carries a qj.
            rowView.tv_info.setVisibility(View.INVISIBLE);
            rowView.tv_name.setText(kaoqin.user.name);
            // Daka shows only the qd icon. None shows all three buttons so a choice can be made.
            // Any other cat shows the qj icon plus either btn_2qj (no qj attached yet) or the qj
            // text. For example, cat.txt "A" with state.txt "B" gives "A-B".
            if (kaoqin.cat == Kaoqin.CATS.Daka) {
                rowView.btn_2qj.setVisibility(View.GONE);
                rowView.btn_icon_qj.setVisibility(View.GONE);
                rowView.btn_icon_qd.setVisibility(View.VISIBLE);
            } else if (kaoqin.cat == Kaoqin.CATS.None) {
                rowView.btn_2qj.setVisibility(View.VISIBLE);
                rowView.btn_icon_qd.setVisibility(View.VISIBLE);
                rowView.btn_icon_qj.setVisibility(View.VISIBLE);
            } else {
                rowView.btn_icon_qj.setVisibility(View.VISIBLE);
                rowView.btn_icon_qd.setVisibility(View.GONE);
                if (null == kaoqin.qj) {
                    rowView.btn_2qj.setVisibility(View.VISIBLE);
                    rowView.tv_info.setVisibility(View.GONE);
                } else {
                    rowView.btn_2qj.setVisibility(View.GONE);
                    rowView.tv_info.setVisibility(View.VISIBLE);
                    rowView.tv_info.setText(String.format("%s-%s", kaoqin.qj.cat.txt, kaoqin.qj.state.txt));
                }
            }
            return view;
        }
    }

    /**
     * Row holder for the first list; the five views are filled in by KqListAdapter.getView from
     * the inflated cell.
     */
    class KqRowView extends ConstraintLayout {
        public KqRowView(Context context) {
            super(context);
        }

        TextView tv_name ;
        TextView tv_info ;
        Button btn_2qj;
        Button btn_icon_qd;
        Button btn_icon_qj;

        /**
         * Each handler captures rowIdx and writes the choice straight into bjkqs. It also sets the
         * buttons in place so the row changes at once, matching what getView draws for that cat
         * when no qj is attached.
         */
        public void setClickListeners( final int rowIdx){
            if (null != btn_icon_qd) {
                btn_icon_qd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        btn_icon_qj.setVisibility(View.GONE);
                        btn_2qj.setVisibility(View.GONE);
                        btn_icon_qd.setVisibility(View.VISIBLE);
                        // ajaxKqPost later reads this cat to decide which uids to send.
                        bjkqs.get(rowIdx).cat = Kaoqin.CATS.Daka;
                    }
                });
            }

            if (null != btn_icon_qj) {
                btn_icon_qj.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        btn_icon_qd.setVisibility(View.GONE);
                        btn_icon_qj.setVisibility(View.VISIBLE);
                        btn_2qj.setVisibility(View.VISIBLE);
                        // Switching to Queqin keeps btn_2qj visible so a qj can be attached
                        // through the pop-up.
                        bjkqs.get(rowIdx).cat = Kaoqin.CATS.Queqin;
                    }
                });
            }

            if (null != btn_2qj) {
                btn_2qj.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Kaoqin kq = bjkqs.get(rowIdx);
                        // The pop-up gets a new User holding the row's uid and name; its result
                        // returns through onQingjiaConfirm, which finds the row again by uid.
                        qjv.popView(new User(kq.user.uid, kq.user.name));
                    }
                });
            }

            if (null != tv_name) {
                tv_name.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the name brings back all three buttons so the choice can be
                        // changed, but it leaves cat as it was.
                        if (!bjkqs.get(rowIdx).Ace) {
                            btn_2qj.setVisibility(View.VISIBLE);
                            btn_icon_qd.setVisibility(View.VISIBLE);
                            btn_icon_qj.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }

        /**
         * Unlike setClickListeners, this does no null checks, so it expects all four views to
         * exist in the cell layout.
         */
        public void clearClickListeners() {
            btn_icon_qd.setOnClickListener(null);
            btn_2qj.setOnClickListener(null);
            btn_icon_qj.setOnClickListener(null);
            tv_name.setOnClickListener(null);
        }

    }

    /**
     * Adapter for the second tab, reading bjqjs on each call; rows are bound through SpRowView.
     */
    class SpListAdapter extends BaseAdapter
    {
        @Override
        public int getCount() {
            return bjqjs.size();
        }

        @Override
        public Object getItem(int i) {
            return bjqjs.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        SpRowView rowView ;

        @Override
        public View getView(final int rowIdx, View view, ViewGroup parent) {
            if (null == view){
                LayoutInflater inflater = LayoutInflater.from(BjkqTActivity00.this);
                view = inflater.inflate(R.layout.lv_cell_kq_t_sp1, null);

                rowView = new SpRowView(BjkqTActivity00.this);
                rowView.cl_head = view.findViewById(R.id.cl_lc_kqt_sp1_head);
                rowView.cl_body = view.findViewById(R.id.cl_lc_kqt_sp1_body);

                rowView.tv_h_name = view.findViewById(R.id.tv_lc_kqt_sp1_h_name);
                rowView.tv_h_cat = view.findViewById(R.id.tv_lc_kqt_sp1_h_cat);
                rowView.tv_h_t1 = view.findViewById(R.id.tv_lc_kqt_sp1_h_t1);
                rowView.tv_h_state = view.findViewById(R.id.tv_lc_kqt_sp1_h_state);

                rowView.tv_cls = view.findViewById(R.id.tv_lc_kqt_sp1_cls);
                rowView.tv_bz = view.findViewById(R.id.tv_lc_kqt_sp1_bz);
                rowView.tv_days = view.findViewById(R.id.tv_lc_kqt_sp1_days);
                rowView.tv_oper = view.findViewById(R.id.tv_lc_kqt_sp1_oper);
                rowView.tv_info = view.findViewById(R.id.tv_lc_kqt_sp1_info);
                rowView.btn_pz = view.findViewById(R.id.btn_lc_kqt_sp1_pz);
                rowView.btn_xj = view.findViewById(R.id.btn_lc_kqt_sp1_xj);

                view.setTag(rowView);
            } else {
                rowView = (SpRowView) view.getTag();
            }

            // The index is stored on the holder, and the pz and xj handlers read it only when the
            // confirm dialog finishes, so a recycled view always acts on the row it currently
            // shows.
            rowView.rowIdx = rowIdx;
            // Handlers are rebuilt on every bind and replace those set for the previous row.
            rowView.setClickListener();
            // Each bind collapses the body, so a recycled view never keeps another row's expanded
            // state.
            rowView.cl_body.setVisibility(View.GONE);
            Qingjia qj = (Qingjia) getItem(rowIdx);
            // Only YiPiZhun records show btn_xj; every other state shows btn_pz. INVISIBLE keeps
            // each button's layout slot, so the row does not shift.
            if (qj.state == Qingjia.STATES.YiPiZhun) {
                rowView.btn_pz.setVisibility(View.INVISIBLE);
                rowView.btn_xj.setVisibility(View.VISIBLE);
            } else {
                rowView.btn_pz.setVisibility(View.VISIBLE);
                rowView.btn_xj.setVisibility(View.INVISIBLE);
            }
            rowView.tv_h_name.setText(qj.user.name);
            rowView.tv_h_cat.setText(qj.cat.txt);
            // Only the date part of t1 is shown, e.g. a t1 on day 5 of month 3 of some year prints
            // as that year/03/05.
            rowView.tv_h_t1.setText(Funcs.date2FormatString(qj.t1, "yyyy/MM/dd"));
            rowView.tv_h_state.setText(qj.state.txt);

            rowView.tv_cls.setText(qj.user.cls);
            rowView.tv_bz.setText(qj.bz);
            // The duration text comes from Funcs.timeDiff2 over t1 and t2.
            rowView.tv_days.setText(Funcs.timeDiff2(qj.t1, qj.t2));
            rowView.tv_oper.setText(qj.opName);

            return view;
        }
    }

    /**
     * Row holder for the second list; cl_head toggles cl_body, which holds the detail texts and
     * action buttons.
     */
    class SpRowView extends ConstraintLayout {

        ConstraintLayout cl_body ;
        ConstraintLayout cl_head;

        TextView tv_h_name ;
        TextView tv_h_cat ;
        TextView tv_h_t1 ;
        TextView tv_h_state ;

        TextView tv_cls ;
        TextView tv_bz ;
        TextView tv_days ;
        TextView tv_oper ;

        TextView tv_info ;
        Button btn_pz;
        Button btn_xj;

        /**
         * Stays -1 until getView binds the holder to a row.
         */
        int rowIdx = -1;

        public SpRowView(Context context) {
            super(context);
        }

        /**
         * Sets three handlers: the head toggles the body, and pz and xj each ask for confirmation
         * before posting to the Qingjia route.
         */
        public void setClickListener(){
            if (null != cl_head) {
                cl_head.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A simple toggle; getView resets the body to GONE on every bind.
                        if (cl_body.getVisibility() == View.GONE) {
                            cl_body.setVisibility(View.VISIBLE);
                        } else {
                            cl_body.setVisibility(View.GONE);
                        }
                    }
                });
            }

            if (null != btn_pz) {
                btn_pz.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The keyboard is hidden before the confirm dialog appears.
                        App.hideKeyboard(BjkqTActivity00.this);
                        App.confirm(getContext(), "确定批准请假？", new Funcs.DelayCallbackInterface() {
                            @Override
                            public void onDelayFinished() {
                                // Taken now, so the reply marks this leave even if the row shows another.
                                final Qingjia qj = bjqjs.get(rowIdx);
                                final int id = qj.id;
                                // fixme 这里有可能取不到元素, 即数据源整个更换了.
                                btn_pz.setEnabled(false);
                                // The action and record id go in the query string; for id 7 this
                                // appends ?a=pz&id=7 to the Qingjia route, then the result is
                                // joined to Const.server.
                                String route = String.format("%s?a=pz&id=%s",Const.SROUTES.Qingjia.txt, id);
                                String url = Funcs.combineUrl(Const.server, route);
                                App.eHttp.post(url, new AsyncHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int i, Header[] headers, byte[] bytes) {
                                        JSONObject json = Funcs.bytesToJson(bytes);
                                        try {
                                            // Only Code 200 changes the record. Any other code
                                            // leaves it unchanged with no message, and a missing
                                            // Code ends in the catch.
                                            if (json.getInt("Code") == 200) {
                                                App.toastShow("操作成功");
                                                // Updates the captured record to match the server;
                                                // after the redraw, the row swaps btn_pz for btn_xj
                                                // under the getView rule.
                                                qj.state = Qingjia.STATES.YiPiZhun;
                                                Funcs.uiNotifyDataSetChanged(BjkqTActivity00.this, spsListAdapter);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        // Enabled again, as this view will show other leaves.
                                        btn_pz.setEnabled(true);
                                    }

                                    @Override
                                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                                        App.toastShow("网络错误，请刷新测试");
                                        // On failure the record stays as it was, and the button is
                                        // usable again so the user can retry.
                                        btn_pz.setEnabled(true);
                                    }
                                });
                            }
                        });
                    }
                });
            }

            if (null != btn_xj) {
                btn_xj.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Mirrors the pz flow, differing only in the a=xj action and the state set
                        // on success.
                        App.hideKeyboard(BjkqTActivity00.this);
                        App.confirm(getContext(), "确定销假？", new Funcs.DelayCallbackInterface() {
                            @Override
                            public void onDelayFinished() {
                                final Qingjia qj = bjqjs.get(rowIdx);
                                final int id = qj.id;
                                // fixme 这里有可能取不到元素, 即数据源整个更换了.
                                btn_xj.setEnabled(false);
                                String route = String.format("%s?a=xj&id=%s",Const.SROUTES.Qingjia.txt, id);
                                String url = Funcs.combineUrl(Const.server, route);
                                App.eHttp.post(url, new AsyncHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int i, Header[] headers, byte[] bytes) {
                                        JSONObject json = Funcs.bytesToJson(bytes);
                                        try {
                                            // Code is read through its string form, so a numeric
                                            // 200 and the text "200" both pass.
                                            if (Integer.parseInt(json.get("Code").toString()) == 200) {
                                                App.toastShow("操作成功");
                                                // YiXiaoJia is not YiPiZhun, so after the redraw the
                                                // row shows btn_pz again.
                                                qj.state = Qingjia.STATES.YiXiaoJia;
                                                Funcs.uiNotifyDataSetChanged(BjkqTActivity00.this, spsListAdapter);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        btn_xj.setEnabled(true);
                                    }

                                    @Override
                                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                                        App.toastShow("网络错误，请刷新测试");
                                        btn_xj.setEnabled(true);
                                    }
                                });
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Order matters: views must be found and adapters set before the tab listener is attached and
     * the first fetch starts.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kqbj);

        tabLayout = this.findViewById(R.id.tl_act_kqbj_t);
        createView_Kqs();
        // createView_Sps hides the second panel, so the first tab's panel is the one visible at
        // start.
        createView_Sps();

        tabLayout.addOnTabSelectedListener(this);
        // Loads the first list at once; the second waits until its tab is selected.
        ajaxGetBjkqsAndFill();

    }

    /**
     * qjv is turned into a pop-up and given this activity as its listener, so its confirm and
     * cancel buttons reach onQingjiaConfirm and onQingjiaCancel.
     */
    void createView_Kqs(){
        cl_v_kqs = this.findViewById(R.id.cl_act_kqbj_t_kqs);
        qjv = this.findViewById(R.id.cl_act_kqbj_t_kqs_qjv);
        qjv.asPop();
        qjv.listener = this;
        lv_bjkqs = this.findViewById(R.id.lv_act_kqbj_t_kqs);
        lv_bjkqs.setAdapter(kqsListAdapter);
        btn_post = this.findViewById(R.id.btn_act_kqbj_t_kqs_post);
        btn_post.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ajaxKqPost();
            }
        });
    }

    // 获取 班级考勤
    void ajaxGetBjkqsAndFill(){
        // Adds a=bj to the Kaoqin route.
        String route = String.format("%s?a=bj", Const.SROUTES.Kaoqin.txt);
        String url = Funcs.combineUrl(Const.server, route);
        // The list is emptied and redrawn before the request, so stale rows disappear while the
        // loading mask shows.
        bjkqs.clear();
        kqsListAdapter.notifyDataSetChanged();
        App.showLoadingMask(this);
        App.eHttp.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                App.hideLoadingMask(BjkqTActivity00.this);
                // The response is parsed and then redrawn through Funcs.uiNotifyDataSetChanged, as
                // the handler runs in the HTTP callback.
                parseBjkqsJsonData(bytes);
                Funcs.uiNotifyDataSetChanged(BjkqTActivity00.this, kqsListAdapter);
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                App.hideLoadingMask(BjkqTActivity00.this);
                App.toastShow("网络错误");
            }
        });
    }

    // 解析 班级考勤列表
    private void parseBjkqsJsonData(byte[] bytes) {
        JSONObject json = Funcs.bytesToJson(bytes);

        try {
            // The cast requires Code to be an integer value. Const.Session_Err only raises
            // App.sessionError, and any other code leaves the list empty after the earlier clear.
            int appCode = (int) json.get("Code");
            if (appCode == 200) {
                JSONArray jsonArray = json.getJSONArray("data");
                // Assigns a new list rather than filling the old one; the adapter still sees it
                // because it reads bjkqs on every call.
                bjkqs = Kaoqin.parseList(jsonArray);
                Funcs.uiNotifyDataSetChanged(this, kqsListAdapter);
            } else if(appCode == Const.Session_Err) {
                App.sessionError = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the uids of every Daka row as JSON. For rows with uids 3, 5 and 8 and cats Daka, None
     * and Daka, the body is {"uids":[3,8]}. With no Daka rows, nothing is sent.
     */
    void ajaxKqPost() {
        App.hideKeyboard(this);
        List<Integer> uids = new ArrayList<>();
        for(Kaoqin k : bjkqs) {
            if (k.cat == Kaoqin.CATS.Daka) {
                uids.add(k.user.uid);
            }
        }

        if (0 == uids.size()) return;

        StringEntity jsonData = null;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("uids", new JSONArray(uids));
            if (jsonObject.length() > 0) {
                jsonData = new StringEntity(jsonObject.toString(),  "UTF-8");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (null != jsonData){
            String route = Const.SROUTES.Kaoqin.txt;
            final String url = Funcs.combineUrl(Const.server, route);
            // The button stays disabled while the request runs and is enabled again in both
            // callbacks.
            UI.disableBtn(btn_post);
            App.eHttp.post(this, url, jsonData, Const.Content_Type_Json, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    JSONObject json = Funcs.bytesToJson(bytes);
                    try {
                        int code = json.getInt("Code");
                        if (code == 200) {
                            App.toastShow("签到成功");
                            // On success each sent uid stamps opTime with the current time on the
                            // first row holding that uid; the cats are left as set.
                            for(int uid : uids) {
                                for (Kaoqin kq : bjkqs) {
                                    if (kq.user.uid == uid) {
                                        kq.opTime = new Date();
                                        break;
                                    }
                                }
                            }
                            Funcs.uiNotifyDataSetChanged(BjkqTActivity00.this, kqsListAdapter);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    UI.enableBtn(btn_post);
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    // On failure no row changes, so the same selection can be posted again.
                    App.toastShow("签到失败，请重试");
                    UI.enableBtn(btn_post);
                }
            });
        }

    }

    /**
     * Attaches the confirmed qj to the first row with the same uid. In the redraw, rows whose cat
     * is neither Daka nor None then show its cat-state text instead of btn_2qj.
     */
    @Override
    public void onQingjiaConfirm(final Qingjia qj) {
        App.hideKeyboard(this);
        for(Kaoqin k : bjkqs){
            if (k.user.uid == qj.user.uid) {
                k.qj = qj;
                break;
            }
        }
        kqsListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onQingjiaCancel() {
        // Cancel only hides the pop-up; no row is changed.
        qjv.setVisibility(View.INVISIBLE);
    }
    // ----------- 审批 -----------

    private void createView_Sps() {
        // The panel starts hidden, and onTabSelected shows it when the second tab is chosen.
        cl_v_sps = this.findViewById(R.id.cl_act_kqbj_t_sps);
        lv_sps = this.findViewById(R.id.lv_act_kqbj_t_sps);
        lv_sps.setAdapter(spsListAdapter);
        cl_v_sps.setVisibility(View.INVISIBLE);
    }

    // 获取 请假列表
    void ajaxGetBjqjsAndFill(boolean loadMore) {
        String route = Const.SROUTES.Qingjia.txt;
        String url = Funcs.combineUrl(Const.server, route);
        // A fresh load clears the list first. Loading more instead sends frts, computed by
        // Funcs.calcDayAdamStamp from the last record's opTime, so bjqjs must be non-empty on that
        // path.
        if (!loadMore){
            bjqjs.clear();
            spsListAdapter.notifyDataSetChanged();
        } else {
            url += String.format("?frts=%s",Funcs.calcDayAdamStamp(bjqjs.get(bjqjs.size()-1).opTime.getTime()));

        }


        App.showLoadingMask(this);
        App.eHttp.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                App.hideLoadingMask(BjkqTActivity00.this);
                // Parsing appends with addAll, so load-more pages extend the list; a fresh load
                // relies on the clear done before the request.
                parseBjqjsJsonData(bytes);
                Funcs.uiNotifyDataSetChanged(BjkqTActivity00.this, spsListAdapter);
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                App.hideLoadingMask(BjkqTActivity00.this);
                App.toastShow("网络错误");
            }
        });
    }

    private void parseBjqjsJsonData(byte[] bytes) {
        JSONObject json = Funcs.bytesToJson(bytes);
        try {
            // A missing or non-numeric Code ends in the catch, and the list stays as it was.
            int appCode = json.getInt("Code");
            if (appCode == 200) {
                JSONArray jsonArray = json.getJSONArray("data");
                List<Qingjia> rs = Qingjia.parseList(jsonArray);
                bjqjs.addAll(rs);
                Funcs.uiNotifyDataSetChanged(this, spsListAdapter);
            } else if(appCode == Const.Session_Err) {
                App.sessionError = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Position 0 shows the first panel and position 1 the second. The chosen list is fetched only
     * when it is empty; for example, the first switch to tab 1 calls ajaxGetBjqjsAndFill(false).
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        int pos = tab.getPosition();
        cl_v_kqs.setVisibility(pos == 0 ? View.VISIBLE : View.INVISIBLE);
        cl_v_sps.setVisibility(pos == 1 ? View.VISIBLE : View.INVISIBLE);

        if (pos == 0 && bjkqs.size() == 0) {
            ajaxGetBjkqsAndFill();
        } else if (pos == 1 && bjqjs.size() == 0) {
            ajaxGetBjqjsAndFill(false);
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * Matches the refreshing ListView by its id and runs a full reload of that list, never a
     * load-more.
     */
    @Override
    public void onRefreshing(int lvId) {
        if (lvId == lv_bjkqs.getId()) {
            ajaxGetBjkqsAndFill();
        } else if(lvId == lv_sps.getId()){
            ajaxGetBjqjsAndFill(false);
        }

    }

    /**
     * Load-more requests from either list take no action here.
     */
    @Override
    public void onLoading(int lvId) {

    }
}
