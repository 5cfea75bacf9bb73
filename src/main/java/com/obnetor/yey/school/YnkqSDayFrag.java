/*
 * Shows one day's attendance for a class. It fetches attendance rows and leave records from the
 * server, marks each row whose user has a leave record as on leave, and fills a four-column grid
 * of names and a list of leave details. Both adapters read the fragment's ynkqs and qjs fields
 * directly, so replacing those lists and resetting the adapters is enough to redraw. Tapping an
 * unmarked name toggles it in dkuids and moves one count between the present and absent totals,
 * which setStatistic turns into the header figures.
 */
package com.obnetor.yey.school;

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
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class YnkqSDayFrag extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {
    GridView gridView;
    ListView lv_qjs;
    Button btn_post;
    /**
     * User ids tapped in the grid, in tap order. A uid is in here at most once, because a second
     * tap removes it instead of adding it again.
     */
    List<Integer> dkuids = new ArrayList<>();
    QjListAdapter qjListAdapter = new QjListAdapter();
    GridViewAdapter gridViewAdapter = new GridViewAdapter();
    TextView tv_date, tv_class, tv_bjrs, tv_dkrs, tv_qqrs, tv_cql;
    List<Kaoqin> ynkqs = new ArrayList<>();
    List<Qingjia> qjs=new ArrayList<>();
    /**
     * dkrs counts Daka rows plus names tapped on, and qqrs counts the rest. Both are set in
     * parseYnkqsJsonData, then changed one step at a time by onItemClick.
     */
    int bjrs, dkrs, qqrs, cql;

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
        btn_post.setVisibility(View.GONE);
        gridView = view.findViewById(R.id.gv_fg_t_bjkq_d);
        lv_qjs = view.findViewById(R.id.lv_fg_t_bjkq_d);
        gridView.setOnItemClickListener(this);
        gridView.setNumColumns(4);
        gridView.setAdapter(gridViewAdapter);
        lv_qjs.setAdapter(qjListAdapter);
        // The request starts only after both adapters are attached, so the empty lists show until
        // the response arrives.
        ajaxGetYnkqsAndFill();
        return view;
    }

    /**
     * Clearing both lists and notifying first takes the previous rows off screen while the request
     * runs. Each callback hides the loading bar shown here.
     */
    void ajaxGetYnkqsAndFill() {
        String path = String.format("%s?a=yn", Const.SROUTES.Kaoqin.txt);
        String url = Funcs.combineUrl(Const.server, path);
        ynkqs.clear();
        qjs.clear();
        gridViewAdapter.notifyDataSetChanged();
        qjListAdapter.notifyDataSetChanged();
        App.showLoadingBar(getActivity());
        App.eHttp.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                parseYnkqsJsonData(bytes);
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                App.toastShow("网络错误");
                App.dismissLoadingBar(getActivity());
            }
        });

    }

    private void parseYnkqsJsonData(byte[] bytes) {
        App.dismissLoadingBar(getActivity());
        JSONObject root = Funcs.bytesToJson(bytes);

        try {
            // Only code 200 fills the lists. A session error code just raises App.sessionError.
            // Any other code, or a JSONException, leaves the lists empty from the earlier clear
            // and the counters unchanged.
            int code = (int) root.get("Code");
            if (code == 200) {
                JSONObject dataJson = root.getJSONObject("data");
                // ynkqs and qjs are replaced with new lists, not filled in place. The adapters
                // read these fields on every call, so they see the new lists.
                ynkqs = Kaoqin.parseList(dataJson.getJSONArray("ynkqs"));
                qjs=Qingjia.parseList(dataJson.getJSONArray("qjs"));
                // Each leave record is attached to the first attendance row with the same uid, and
                // that row becomes Qingjia. The break ends the search there.
                for(Qingjia qj:qjs){
                    for(Kaoqin ynkq:ynkqs){
                        if(ynkq.user.uid==qj.user.uid){
                            ynkq.qj=qj;
                            ynkq.cat=Kaoqin.CATS.Qingjia;
                            break;
                        }
                    }

                }
                // Every row that is not Daka counts as absent, including the Qingjia rows just
                // marked. With 20 rows, 15 Daka and 2 on leave, dkrs is 15 and qqrs is 5.
                qqrs = 0;
                dkrs = 0;
                for (Kaoqin item : ynkqs) {
                    if (item.cat == Kaoqin.CATS.Daka) dkrs++;
                    else qqrs++;
                }
                setStatistic();
                gridView.setAdapter(gridViewAdapter);
                lv_qjs.setAdapter(qjListAdapter);
            } else if (code == Const.Session_Err) {
                App.sessionError = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        App.dismissLoadingBar(getActivity());
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // position indexes ynkqs directly, which matches the grid because GridViewAdapter serves
        // that list in order.
        Kaoqin item = ynkqs.get(position);
        TextView tv_ss = view.findViewById(R.id.t_kq_ss);
        String txt = tv_ss.getText().toString();
        // Only rows with no status from the server toggle. Daka and Qingjia rows just refresh the
        // header.
        if (item.cat == Kaoqin.CATS.None) {
            int idx = dkuids.indexOf(item.user.uid);
            // The first tap on a name marks it present, so 15/5 becomes 16/4. A second tap removes
            // the uid and returns to 15/5. The zero floors keep either counter from going
            // negative.
            if (idx < 0) {
                dkuids.add(item.user.uid);
                tv_ss.setTextColor(Color.parseColor("#00ff00"));
                dkrs++;
                if (qqrs>0) qqrs--;
            } else {
                // idx is an int, so this calls remove(int) and drops the entry at that position,
                // not an element equal to the value.
                dkuids.remove(idx);
                tv_ss.setTextColor(Color.parseColor("#000000"));
                if (dkrs>0) dkrs--;
                qqrs++;
            }
        }
        setStatistic();
    }

    @Override
    public void onClick(View view) {
        int id=view.getId();


    }

    void setStatistic() {
        tv_date.setText(Funcs.date2FormatString(new Date(), "yyyy/MM/dd"));
        tv_class.setText(App.user.cls);
        tv_bjrs.setText(String.format("%d", ynkqs.size()));
        tv_dkrs.setText(String.format("打卡人数:%d", dkrs));
        tv_qqrs.setText(String.format("缺勤人数:%d", qqrs));
        // This is the share of all rows, as a percentage with one decimal: 16 present of 20 gives
        // 80.0%. With no rows, 0f/0f is NaN, and the text prints NaN.
        tv_cql.setText(String.format("出勤率:%.1f%s", (float) dkrs / (float) ynkqs.size() * 100, "%"));
    }

    class GridViewAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return ynkqs.size();
        }

        @Override
        public Object getItem(int i) {
            return ynkqs.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * The cell color follows item.cat: blue for Qingjia, green for Daka, black otherwise.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.gv_cell_bjkq_t, null);
            }
            TextView tv_name = view.findViewById(R.id.t_kq_ss);
            Kaoqin item = (Kaoqin) getItem(i);
            if(item.cat==Kaoqin.CATS.Qingjia){
                tv_name.setTextColor(Color.parseColor("#0000ff"));
            }else if (item.cat == Kaoqin.CATS.Daka) {
                tv_name.setTextColor(Color.parseColor("#00ff00"));
            } else{
                tv_name.setTextColor(Color.parseColor("#000000"));
            }
            tv_name.setText(item.user.name);
            return view;
        }
    }

    class QjListAdapter extends BaseAdapter {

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
            return i;
        }

        /**
         * Holds the row being bound. It is reassigned on every getView call, either built for a
         * fresh view or taken from a recycled view's tag.
         */
        QjRow qjRow;

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.lv_cell_bjkq_t_qj, null);
                qjRow = new QjRow();
                qjRow.tv_name = view.findViewById(R.id.tv_lc_bjkq_t_qj_name);
                qjRow.tv_date = view.findViewById(R.id.tv_lc_bjkq_t_qj_date);
                qjRow.tv_cat = view.findViewById(R.id.tv_lc_bjkq_t_qj_cat);
                qjRow.qjxq=view.findViewById(R.id.qjxq);
                view.setTag(qjRow);
            } else {
                qjRow = (QjRow) view.getTag();
            }
            Qingjia obj = (Qingjia) getItem(i);
            qjRow.tv_name.setText(obj.user.name);
            if(obj.opTime!=null)
                qjRow.tv_date.setText(Funcs.date2FormatString(obj.opTime, "yyyy-MM-dd"));
            qjRow.tv_cat.setText(obj.cat.txt);

            // The detail block inside each row is filled from the same record: class, name,
            // category, the t1 to t2 range, bz and info.
            TextView clsxq = qjRow.qjxq.findViewById(R.id.textView114);
            TextView namexq = qjRow.qjxq.findViewById(R.id.textView112);
            TextView cat = qjRow.qjxq.findViewById(R.id.textView117);
            TextView date2 = qjRow.qjxq.findViewById(R.id.textView119);
            TextView baiozhu = qjRow.qjxq.findViewById(R.id.textView123);
            TextView qjyy = qjRow.qjxq.findViewById(R.id.textView124);
            TextView day = qjRow.qjxq.findViewById(R.id.textView120);

            clsxq.setText(obj.user.cls);
            namexq.setText(obj.user.name);
            cat.setText(obj.cat.txt);

            date2.setText(Funcs.date2FormatString(obj.t1, "yyyy-MM-dd")+
                    "至" + Funcs.date2FormatString(obj.t2, "yyyy-MM-dd"));
            baiozhu.setText(obj.bz);
            qjyy.setText(obj.info);
            // Days from t1 to t2, t2 being the last day: the 1st to the 3rd give 3天, one day 1天.
            day.setText((int)((obj.t2.getTime()-obj.t1.getTime())/Const.TS_1_DAY + 1)+"天");

            return view;
        }


    }

    class QjRow {
        public TextView tv_name, tv_cat, tv_date;
        public ConstraintLayout qjxq;

    }
}
