/*
 * Shows a teacher's daily class attendance screen. It fetches the class's attendance records and
 * leave requests from the server, marks each pupil who has a leave as on leave, and fills a
 * four-column grid of pupils and a list of leaves, with totals above them. The teacher taps
 * unmarked pupils in the grid to pick them, which shifts the check-in and absence counts held in
 * fields. The post button sends the picked uids, and on success those records become checked in.
 * Pupils still without a record are then offered in a help panel, where the leave popup can file a
 * leave whose confirm callback updates the shared lists and rebinds all three adapters.
 */
package com.obnetor.yey.teacher;

import android.graphics.Color;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnetor.yey.App;
import com.obnetor.yey.Funcs;
import com.obnetor.yey.R;
import com.obnetor.yey.model.Const;
import com.obnetor.yey.model.Kaoqin;
import com.obnetor.yey.model.Qingjia;
import com.obnetor.yey.model.User;
import com.obnetor.yey.views.QingjiaView;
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
 * Serves as the listener for taps on both the grid and the leave list, for the post and back
 * buttons, and for the leave popup's confirm and cancel.
 */
public class BjkqTDayFrag extends Fragment implements AdapterView.OnItemClickListener,
        View.OnClickListener, QingjiaView.OnBtnClickListener {
    TextView tv_date;
    TextView tv_class;
    TextView tv_bjrs;
    TextView tv_cql;
    TextView tv_dkrs;
    TextView tv_qqrs;
    Button btn_post;
    GridView gridView;
    ListView lv_qjs;

    /**
     * Uids of pupils picked in the grid but not yet posted; the list is emptied only after a
     * successful post.
     */
    List<Integer> dkuids = new ArrayList<>();
    QjListAdapter qjListAdapter = new QjListAdapter();
    GridViewAdapter gridViewAdapter = new GridViewAdapter();

    /**
     * One attendance record per pupil, in grid order; the list is replaced whole when the server
     * returns a non-null bjkqs array.
     */
    List<Kaoqin> bjkqs = new ArrayList<Kaoqin>();
    List<Qingjia> qjs = new ArrayList<>();
    ConstraintLayout cl_help_qj;
    ListView lv_help_qjs;
    HelpQjListAdapter helpQjListAdapter = new HelpQjListAdapter();
    Button btn_back;
    QingjiaView qjv;

    /**
     * Pupils left with no record after posting, shown in the help panel; their ext1, ext2 and ext3
     * fields carry the leave note, a filed flag of 1 and the leave category text.
     */
    List<User> needHelpQjsStus = new ArrayList<>();

    int bjrs;       //班级人数
    int dkrs;       //打卡人数
    int qqrs;       //缺勤人数
    int cql;        //出勤率

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_t_bjkq_day, container, false);

        tv_date = view.findViewById(R.id.tv_fg_t_bjkq_d_date);
        tv_class = view.findViewById(R.id.tv_fg_t_bjkq_d_class);
        tv_bjrs = view.findViewById(R.id.tv_fg_t_bjkq_d_bjrs);
        tv_cql = view.findViewById(R.id.tv_fg_t_bjkq_d_cql);
        tv_dkrs = view.findViewById(R.id.tv_fg_t_bjkq_d_dkrs);
        tv_qqrs = view.findViewById(R.id.tv_fg_t_bjkq_d_qqrs);

        btn_post = view.findViewById(R.id.btn_fg_t_bjkq_d_post);
        btn_post.setOnClickListener(this);

        gridView = view.findViewById(R.id.gv_fg_t_bjkq_d);
        lv_qjs = view.findViewById(R.id.lv_fg_t_bjkq_d);
        lv_qjs.setOnItemClickListener(this);
        gridView.setOnItemClickListener(this);

        // Four pupils per grid row; grid positions map one to one onto bjkqs indexes.
        gridView.setNumColumns(4);
        gridView.setAdapter(gridViewAdapter);
        lv_qjs.setAdapter(qjListAdapter);

        cl_help_qj = view.findViewById(R.id.cl_fg_t_bjkq_d_help_qj_v);
        lv_help_qjs = view.findViewById(R.id.lv_fg_t_bjkq_d_help_qj);
        btn_back = view.findViewById(R.id.btn_fg_t_bjkq_d_help_qj_back);
        // The help panel stays hidden until refreshAndShowHelpQjs finds pupils with no record.
        cl_help_qj.setVisibility(View.GONE);
        lv_help_qjs.setAdapter(helpQjListAdapter);
        btn_back.setOnClickListener(this);

        qjv = view.findViewById(R.id.v_fg_t_bjkq_d_qjv);
        // The leave popup reports back through this fragment's onQingjiaConfirm and
        // onQingjiaCancel.
        qjv.asPop();
        qjv.listener = this;

        // The fetch starts on every view creation, so each time this view is rebuilt the day's
        // data reloads.
        ajaxGetBjkqsAndFill();
        return view;
    }

    /**
     * Clears both lists and notifies the adapters first, so stale rows disappear while the GET
     * with a=bj is in flight; a successful response is parsed, and a failure only shows a toast
     * and hides the loading bar.
     */
    void ajaxGetBjkqsAndFill(){
        String url = String.format("%s?a=bj",Const.SROUTES.Kaoqin.txt);
        String fullUrl = Funcs.combineUrl(Const.server, url);
        bjkqs.clear();
        qjs.clear();
        gridViewAdapter.notifyDataSetChanged();
        qjListAdapter.notifyDataSetChanged();
        App.showLoadingBar(getActivity());
        App.eHttp.get(fullUrl, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                parseBjkqsJsonData(body);
                App.dismissLoadingBar(getActivity());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                App.toastShow("网络错误");
                App.dismissLoadingBar(getActivity());
            }
        });
    }

    /**
     * Expects a body whose Code is 200, with a data object holding optional bjkqs and qjs arrays;
     * a missing or null array leaves the list that the fetch emptied. A JSONException, such as one
     * from a missing Code, is only logged.
     */
    private void parseBjkqsJsonData(byte[] body) {
        int code;
        JSONObject json = Funcs.bytesToJson(body);
        try {
            code = (int) json.get("Code");
            if(code == 200){
                JSONObject data = json.getJSONObject("data");
                if(data.has("bjkqs") && !Funcs.isNull(data.get("bjkqs")))
                    bjkqs = Kaoqin.parseList(data.getJSONArray("bjkqs"));
                if(data.has("qjs") && !Funcs.isNull(data.get("qjs")))
                    qjs = Qingjia.parseList(data.getJSONArray("qjs"));
                // Each leave marks the first record with the same uid as on leave. A leave with no
                // matching pupil is skipped, and the break stops the search once a match is found.
                for (Qingjia qj : qjs) {
                    for (Kaoqin kq : bjkqs) {
                        if(kq.user.uid == qj.user.uid){
                            kq.qj = qj;
                            kq.cat = Kaoqin.CATS.Qingjia;
                            break;
                        }
                    }
                }
                // Counts are rebuilt from scratch and only Daka counts as checked in, so both
                // Qingjia and None land in the absence count. Example: with 30 records, 2 of them
                // leaves and 20 Daka, dkrs is 20 and qqrs is 10.
                qqrs = 0;
                dkrs = 0;
                for (Kaoqin kaoqin : bjkqs) {
                    if(kaoqin.cat == Kaoqin.CATS.Daka)
                        dkrs++;
                    else
                        qqrs++;
                }
                setStatistic();
                // Setting the adapters again makes both views redraw every cell from the newly
                // assigned lists.
                gridView.setAdapter(gridViewAdapter);
                lv_qjs.setAdapter(qjListAdapter);
            }
            else if(code == Const.Session_Err){
                // Only a flag is raised here; this screen shows no message for a session error.
                App.sessionError = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        App.dismissLoadingBar(getActivity());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap on a leave row toggles its detail block, which QjListAdapter creates hidden.
        if(parent.getId() == R.id.lv_fg_t_bjkq_d){
            ConstraintLayout layout2 = view.findViewById(R.id.qjxq);
            if (layout2.getVisibility() == View.GONE) {
                layout2.setVisibility(View.VISIBLE);
            } else {
                layout2.setVisibility(View.GONE);
            }
        }
        else{
            // The position indexes bjkqs directly because GridViewAdapter serves that list in
            // order.
            Kaoqin kaoqin = bjkqs.get(position);
            TextView tv = view.findViewById(R.id.t_kq_ss);
            ConstraintLayout layout = view.findViewById(R.id.cons_grid);

            // Only students with no record yet can be toggled for check-in
            if(kaoqin.cat == Kaoqin.CATS.None){
                // Picking a pupil adds the uid, colours the cell as checked in and moves one count
                // from absent to checked in; tapping again undoes each step. The guards keep both
                // counts from dropping below zero.
                int idx = dkuids.indexOf(kaoqin.user.uid);
                if(idx < 0){
                    dkuids.add(kaoqin.user.uid);
                    tv.setTextColor(Color.WHITE);
                    layout.setBackground(getResources().getDrawable(R.drawable.bg0_border_kaoqin));
                    dkrs++;
                    if(qqrs > 0) qqrs--;
                }
                else{
                    dkuids.remove(idx);
                    tv.setTextColor(Color.GRAY);
                    layout.setBackground(getResources().getDrawable(R.drawable.bg0_border1));
                    if(dkrs > 0) dkrs--;
                    qqrs++;
                }
            }

            // The stats are redrawn even when the tapped pupil already had a record and nothing
            // changed.
            setStatistic();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if(id == R.id.btn_fg_t_bjkq_d_post){
            // With nothing picked, no request is sent, but the help panel may still open for
            // unmarked pupils.
            if(dkuids.size() == 0){
                refreshAndShowHelpQjs();
                return;
            }
            App.showLoadingBar(getActivity());
            ajaxPostDakaUids(new Funcs.CallbackInterface() {
                @Override
                public void onCallback(Object obj) {
                    // The picked records switch to Daka locally only after the server confirms, so
                    // after a failed post they stay picked and unmarked.
                    for (int uid : dkuids) {
                        for (Kaoqin kaoqin : bjkqs) {
                            if(kaoqin.user.uid == uid){
                                kaoqin.cat = Kaoqin.CATS.Daka;
                                break;
                            }
                        }
                    }
                    // This runs before dkuids is cleared, so the size check inside still counts
                    // the uids just posted.
                    refreshAndShowHelpQjs();
                    dkuids.clear();
                }
            });
        }
        else if(id == R.id.btn_fg_t_bjkq_d_help_qj_back){
            cl_help_qj.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the help panel only when some pupils may still be unmarked. Example: 30 pupils, 3
     * leaves and 27 picked uids give 27 + 3 >= 30, so it returns early; with 20 picked, it
     * collects every record that is still None.
     */
    void refreshAndShowHelpQjs(){
        if(qjs.size() >= bjkqs.size())
            return;
        if(dkuids.size() + qjs.size() >= bjkqs.size())
            return;
        needHelpQjsStus.clear();
        for (Kaoqin kaoqin : bjkqs) {
            if(kaoqin.cat == Kaoqin.CATS.None){
                needHelpQjsStus.add(kaoqin.user);
            }
        }
        // If every record already has a status, the panel stays hidden.
        if(needHelpQjsStus.size() == 0)
            return;

        lv_help_qjs.setAdapter(helpQjListAdapter);
        cl_help_qj.setVisibility(View.VISIBLE);
    }

    /**
     * Sends dkuids as a UTF-8 JSON body of the form {"uids":[...]} to the bjdk action. The
     * callback runs only when the response Code is 200; any other outcome only shows a toast.
     */
    private void ajaxPostDakaUids(final Funcs.CallbackInterface callback) {
        JSONObject json = new JSONObject();
        StringEntity entity = null;
        try {
            json.put("uids", new JSONArray(dkuids));
            if(json.length() > 0)
                entity = new StringEntity(json.toString(), "UTF-8");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(entity != null){
            String url = String.format("%s?a=bjdk", Const.SROUTES.Kaoqin.txt);
            String fullUrl = Funcs.combineUrl(Const.server, url);
            App.eHttp.post(getContext(), fullUrl, entity, Const.Content_Type_Json, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                    App.dismissLoadingBar(getActivity());
                    JSONObject json = Funcs.bytesToJson(body);
                    try {
                        if(json.getInt("Code") == 200){
                            App.toastShow("打卡成功！");
                            if(callback != null) callback.onCallback(null);
                        }
                        else {
                            App.toastShow("打卡失败，请稍后重试!");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                    App.toastShow("网络错误，请稍后重试!");
                    App.dismissLoadingBar(getActivity());
                }
            });
        }
    }

    @Override
    public void onQingjiaConfirm(Qingjia qj) {
        qjs.add(qj);
        for (Kaoqin kaoqin : bjkqs) {
            if(kaoqin.user.uid == qj.user.uid){
                kaoqin.qj = qj;
                kaoqin.cat = Kaoqin.CATS.Qingjia;
                break;
            }
        }
        for (User us : needHelpQjsStus) {
            if(us.uid == qj.user.uid){
                us.ext1 = qj.bz;
                us.ext2 = 1;
                us.ext3 = qj.cat.txt;
            }
        }
        // All three views are rebound, because the leave changes the leave list, one grid cell and
        // one help row at once.
        lv_qjs.setAdapter(qjListAdapter);
        gridView.setAdapter(gridViewAdapter);
        lv_help_qjs.setAdapter(helpQjListAdapter);
    }

    @Override
    public void onQingjiaCancel() {

    }

    /**
     * Only the rate is computed here; the labels take the count fields and the list size as they
     * stand. The rate is dkrs divided by class size, times 100, shown to one decimal, so 20 of 30
     * gives 66.7%; an empty class shows 0.0% because the division is skipped.
     */
    void setStatistic(){
        tv_date.setText(Funcs.date2FormatString(new Date(),"yyyy/MM/dd"));
        // Falls back to a fixed label when the logged-in user has no class.
        tv_class.setText(App.user.cls != null ? App.user.cls : "未分班");
        tv_bjrs.setText(String.format("班级人数:%d",bjkqs.size()));
        tv_dkrs.setText(String.format("打卡人数:%d",dkrs));
        tv_qqrs.setText(String.format("缺勤人数:%d",qqrs));
        float rate = 0;
        if(bjkqs.size() > 0)
            rate = (float)dkrs/(float)bjkqs.size() * 100;
        tv_cql.setText(String.format("出勤率:%.1f%s",rate,"%"));
    }

    /**
     * Lists the day's leaves from qjs; each row carries a detail block that opens and closes on
     * tap.
     */
    class QjListAdapter extends BaseAdapter {

        /**
         * A single holder slot reassigned on every getView call, so it only refers to the row
         * being bound at that moment.
         */
        QjRow qjRow;
        @Override
        public int getCount() {
            return qjs.size();
        }

        @Override
        public Object getItem(int position) {
            return qjs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // New rows start with their details hidden, while recycled rows keep the visibility
            // they last had.
            if(convertView == null){
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.lv_cell_bjkq_t_qj,null);
                qjRow = new QjRow();
                qjRow.tv_name = convertView.findViewById(R.id.tv_lc_bjkq_t_qj_name);
                qjRow.tv_date = convertView.findViewById(R.id.tv_lc_bjkq_t_qj_date);
                qjRow.tv_cat = convertView.findViewById(R.id.tv_lc_bjkq_t_qj_cat);
                qjRow.qjxq = convertView.findViewById(R.id.qjxq);
                qjRow.qjxq.setVisibility(View.GONE);
                convertView.setTag(qjRow);
            }
            else{
                qjRow = (QjRow)convertView.getTag();
            }

            Qingjia qj = (Qingjia)getItem(position);
            qjRow.tv_name.setText(qj.user.name);
            // The date is set only when opTime is present.
            if(qj.opTime != null)
                qjRow.tv_date.setText(Funcs.date2FormatString(qj.opTime,"yyyy-MM-dd"));
            qjRow.tv_cat.setText(qj.cat.txt);

            ((TextView)qjRow.qjxq.findViewById(R.id.textView114)).setText(App.user.cls);
            ((TextView)qjRow.qjxq.findViewById(R.id.textView112)).setText(qj.user.name);
            ((TextView)qjRow.qjxq.findViewById(R.id.textView117)).setText(qj.cat.txt);
            ((TextView)qjRow.qjxq.findViewById(R.id.textView119)).setText(Funcs.date2FormatString(qj.t1,"yyyy-MM-dd")+" 至 "+Funcs.date2FormatString(qj.t2,"yyyy-MM-dd"));
            ((TextView)qjRow.qjxq.findViewById(R.id.textView123)).setText(qj.bz);
            ((TextView)qjRow.qjxq.findViewById(R.id.textView124)).setText(qj.info);
            // leave length in whole days (86400000 ms per day), t2 being the last day
            ((TextView)qjRow.qjxq.findViewById(R.id.textView120)).setText((int)((qj.t2.getTime() - qj.t1.getTime())/Const.TS_1_DAY + 1)+"天");
            return convertView;
        }
    }

    /**
     * Lists pupils who still lack a record; each row either offers a button to file a leave or
     * shows the leave just filed.
     */
    class HelpQjListAdapter extends BaseAdapter {

        HelpQjRow helpQjRow;
        @Override
        public int getCount() {
            return needHelpQjsStus.size();
        }

        @Override
        public Object getItem(int position) {
            return needHelpQjsStus.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final User user;
            if(convertView == null){
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.lv_cell_bjkq_t_help_qj,null);
                helpQjRow = new HelpQjRow();
                helpQjRow.tv_name = convertView.findViewById(R.id.tv_lc_bjkq_t_hqj_name);
                helpQjRow.tv_bz = convertView.findViewById(R.id.tv_lc_bjkq_t_hqj_bz);
                helpQjRow.btn_help_qj = convertView.findViewById(R.id.btn_lc_bjkq_t_hqj);
                convertView.setTag(helpQjRow);
            }
            else{
                helpQjRow = (HelpQjRow)convertView.getTag();
            }
            // This second note view is not kept in the holder, so it is looked up on every bind
            // and hidden until the pupil has a filed leave.
            TextView tvBz2 = convertView.findViewById(R.id.tv_lc_bjkq_t_hqj_bz2);
            tvBz2.setVisibility(View.GONE);
            user = (User)getItem(position);
            helpQjRow.tv_name.setText(user.name);
            helpQjRow.tv_bz.setText(null);
            // An ext2 value of 1 is set only by onQingjiaConfirm. The row then shows the note and
            // category and hides the button and clears its listener, so no second leave can be
            // filed from it.
            if(user.ext2 == 1){
                helpQjRow.tv_bz.setVisibility(View.VISIBLE);
                tvBz2.setVisibility(View.VISIBLE);
                tvBz2.setText(user.ext3);
                helpQjRow.tv_bz.setText(user.ext1);
                helpQjRow.btn_help_qj.setVisibility(View.GONE);
                helpQjRow.btn_help_qj.setOnClickListener(null);
            }
            else {
                helpQjRow.tv_bz.setVisibility(View.GONE);
                helpQjRow.btn_help_qj.setVisibility(View.VISIBLE);
                // The listener captures this row's user and opens the leave popup for that pupil.
                // A fresh listener on each bind keeps a recycled row from opening the wrong pupil.
                helpQjRow.btn_help_qj.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        qjv.popView(user);
                    }
                });
            }
            return convertView;
        }
    }

    /**
     * Draws one cell per attendance record, coloured by its status or by whether the pupil is
     * currently picked.
     */
    class GridViewAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return bjkqs.size();
        }

        @Override
        public Object getItem(int position) {
            return bjkqs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // No holder is used here, so the views are looked up on each bind. Every branch below
            // sets both the colour and the background, so a recycled cell never keeps an old look.
            if(convertView == null){
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.gv_cell_bjkq_t,null);
            }

            TextView tv = convertView.findViewById(R.id.t_kq_ss);
            ConstraintLayout layout = convertView.findViewById(R.id.cons_grid);

            Kaoqin kaoqin = (Kaoqin)getItem(position);
            // These drawables and colours must match the ones onItemClick applies when toggling,
            // or a cell would look different after the grid is redrawn; a picked pupil stays picked.
            if (kaoqin.cat == Kaoqin.CATS.Qingjia) {
                tv.setTextColor(Color.WHITE);
                layout.setBackground(getResources().getDrawable(R.drawable.bg0_border_kaoqin02));
            }
            else if(kaoqin.cat == Kaoqin.CATS.Daka || dkuids.contains(kaoqin.user.uid)){
                tv.setTextColor(Color.WHITE);
                layout.setBackground(getResources().getDrawable(R.drawable.bg0_border_kaoqin));
            }
            else{
                tv.setTextColor(Color.GRAY);
                layout.setBackground(getResources().getDrawable(R.drawable.bg0_border1));
            }
            tv.setText(kaoqin.user.name);

            return convertView;
        }
    }

    /**
     * Holds the views of one leave row so that recycled rows skip repeated lookups.
     */
    class QjRow{
        public TextView tv_name;
        public TextView tv_date;
        public TextView tv_cat;
        public ConstraintLayout qjxq;
    }
    /**
     * Holds the views of one help-panel row; the second note view is looked up separately in
     * getView.
     */
    class HelpQjRow{
        public TextView tv_name;
        public TextView tv_bz;
        public TextView btn_help_qj;
    }
}
