/*
 * Shows the detail of one month chosen on the previous screen, on two levels fetched from the
 * server. onCreate reads the "stat" map from the intent, fills a header row from it and requests
 * the per-person list (b=2) for that month into stats2. Tapping a person requests that person's
 * entries (b=3) into stats3 and then shows them in a panel, which the close button hides again.
 * Each list is cleared before its request, filled from the JSON "data" array by its parse method,
 * and read by its own inner adapter. str_month, taken from "ym", is used by both requests and by
 * both headers.
 */
package com.obnetor.yey.teacher;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.obnetor.yey.App;
import com.obnetor.yey.Funcs;
import com.obnetor.yey.R;
import com.obnetor.yey.model.Const;
import com.obnetor.yey.model.Kaoqin;
import com.obnetor.yey.views.AppCompatActivityAutoKb;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BjkqTMonthStat2Activity extends AppCompatActivityAutoKb implements AdapterView.OnItemClickListener,View.OnClickListener {
    //==全局变量

    String str_month;
    /**
     * Each adapter reads its list directly; a list is cleared only right before its own request.
     */
    Stat2ListAdapter stat2ListAdapter = new Stat2ListAdapter();
    List<Map<String, Object>> stats2 = new ArrayList<>();

    Stat3ListAdapter stat3ListAdapter = new Stat3ListAdapter();
    List<Map<String, Object>> stats3 = new ArrayList<>();

    //== UI 组件
    ConstraintLayout cl_stats3;
    /**
     * Close button of the per-person panel; a click hides the panel.
     */
    Button close;
    ListView lv_stats2;
    TextView tv_stat2_mon,tv_stat2_bjrs,tv_stat2_cql,tv_stat2_qqrc;
    TextView tv_stat3_name,tv_stat3_mon;
    ListView lv_stats3;

    //==生命周期方法


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_t_bjkq_month_stat2);
        // Without the extra the activity finishes and returns at once, so no request is sent and
        // no view is looked up.
        Serializable data = getIntent().getSerializableExtra("stat");
        if (data == null) {
            this.finish();
            return;
        }
        // This is the row map sent by BjkqTMonthFrag, so it must hold "ym", "bjrs", "cql" and
        // "qqrc".
        HashMap stat = (HashMap) data;
        str_month = stat.get("ym").toString();
        ajaxGetBjkqMonthStat2();
        tv_stat2_mon = findViewById(R.id.tv_bjkq_t_mon_stat2_mon);
        tv_stat2_bjrs = findViewById(R.id.tv_bjkq_t_mon_stat2_bjrs);
        tv_stat2_cql = findViewById(R.id.tv_bjkq_t_mon_stat2_cql);
        tv_stat2_qqrc = findViewById(R.id.tv_bjkq_t_mon_stat2_qqrc);
        tv_stat2_mon.setText(str_month);
        tv_stat2_bjrs.setText(stat.get("bjrs").toString());
        // Same formatting as the month list: a "cql" of 0.9567 becomes 95.67 and shows as "95.7%".
        tv_stat2_cql.setText(String.format("%.1f", ((Number) stat.get("cql")).doubleValue() * 100.0) + "%");
        tv_stat2_qqrc.setText(stat.get("qqrc").toString());
        lv_stats2 = findViewById(R.id.lv_act_t_bjkq_stat2);
        lv_stats2.setAdapter(stat2ListAdapter);
        lv_stats2.setOnItemClickListener(this);

        cl_stats3 = findViewById(R.id.cl_act_t_bjkq_stat3);
        close = findViewById(R.id.closestu);
        // The panel starts hidden and is shown only after a b=3 response with Code 200 has been
        // parsed.
        cl_stats3.setVisibility(View.GONE);
        close.setOnClickListener(this);
        lv_stats3 = findViewById(R.id.lv_act_t_bjkq_stat3);
        lv_stats3.setAdapter(stat3ListAdapter);
        tv_stat3_name = findViewById(R.id.tv_bjkq_t_mon_stat3_head_name);
        tv_stat3_mon = findViewById(R.id.tv_bjkq_t_mon_stat3_head_mon);
    }

    //==WebApi
    private void ajaxGetBjkqMonthStat2() {
        // The month text goes into the "m" parameter exactly as the previous screen received it.
        String path = String.format("%s?a=bj&b=2&m=%s", Const.SROUTES.Kaoqin.txt, str_month);
        String url = Funcs.combineUrl(Const.server, path);
        // Cleared so that a repeat call does not append to earlier rows.
        stats2.clear();
        App.showLoadingBar(this);
        App.eHttp.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                parseBjkqs2JsonData(responseBody);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Failure shows a toast and closes the loading bar; stats2 stays as cleared.
                App.toastShow("网络错误");
                App.dismissLoadingBar(BjkqTMonthStat2Activity.this);
            }
        });
    }

    private void parseBjkqs2JsonData(byte[] responseBody) {
        // Dismissed before parsing, so the bar closes for every response code and on a JSON error.
        App.dismissLoadingBar(this);
        JSONObject jobj = Funcs.bytesToJson(responseBody);
        try {
            int code = (Integer) jobj.get("Code");
            // Only 200 and Const.Session_Err are handled here; any other code, -1 included, ends
            // without a message.
            if (code == 200) {
                JSONArray jarr_data = jobj.getJSONArray("data");
                int dataCount = jarr_data.length();
                for (int t = 0; t < dataCount; t++) {
                    stats2.add(Funcs.jsonToMap(jarr_data.getJSONObject(t)));
                }
                // Prints the parsed rows to standard output.
                System.out.println(stats2);
                Funcs.uiNotifyDataSetChanged(this, stat2ListAdapter);
            } else if (code == Const.Session_Err) {
                App.sessionError = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Map stat2 = (Map)stat2ListAdapter.getItem(position);
        // After Funcs.jsonToMap, "uid" must be an Integer, or this cast throws.
        int uid = (Integer)stat2.get("uid");
        String name = stat2.get("name").toString();
        // The panel header is filled from the tapped row before the request; the panel itself
        // becomes visible only after a successful parse.
        tv_stat3_name.setText(name);
        tv_stat3_mon.setText(str_month);
        ajaxGetBjkqMonthStat3(uid);
    }

    private void ajaxGetBjkqMonthStat3(int uid) {
        // %s formats the int uid in decimal, so a uid of 42 adds "stuuid=42" after the month.
        String path = String.format("%s?a=bj&b=3&m=%s&stuuid=%s", Const.SROUTES.Kaoqin.txt, str_month,uid);
        String url = Funcs.combineUrl(Const.server, path);
        // Cleared before the request, so one person's entries are never appended to those of a
        // previously tapped person.
        stats3.clear();
        App.showLoadingBar(this);
        App.eHttp.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                parseBjkqs3JsonData(responseBody);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                App.toastShow("网络错误");
                App.dismissLoadingBar(BjkqTMonthStat2Activity.this);
            }
        });
    }

    private void parseBjkqs3JsonData(byte[] responseBody) {
        App.dismissLoadingBar(this);
        JSONObject jobj = Funcs.bytesToJson(responseBody);
        try {
            int code = (Integer) jobj.get("Code");
            if (code == 200) {
                JSONArray jarr_data = jobj.getJSONArray("data");
                int dataCount = jarr_data.length();
                for (int t = 0; t < dataCount; t++) {
                    stats3.add(Funcs.jsonToMap(jarr_data.getJSONObject(t)));
                }
                System.out.println(stats3);
                Funcs.uiNotifyDataSetChanged(this,stat3ListAdapter);
                // The panel is shown only after the new rows are in stats3 and its adapter has
                // been notified.
                cl_stats3.setVisibility(View.VISIBLE);
            } else if (code == Const.Session_Err) {
                App.sessionError = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
       // The id check keeps the panel open for any view other than the close button.
       if (v.getId()==R.id.closestu){
           cl_stats3.setVisibility(View.GONE);
       }
    }

    class Stat2ListAdapter extends BaseAdapter {
        /**
         * Holder of the row being bound, reassigned on every getView call.
         */
        Stat2RowView stat2RowView;
        @Override
        public int getCount() {
            return stats2.size();
        }

        @Override
        public Object getItem(int position) {
            return stats2.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated and its four TextViews are cached in a holder set as the tag;
            // a recycled row reuses its holder.
            if (convertView == null) {
                convertView = LayoutInflater.from(BjkqTMonthStat2Activity.this).inflate(R.layout.lc_bjkq_t_mon_stat2, null);
                stat2RowView = new Stat2RowView();
                stat2RowView.tv_name = convertView.findViewById(R.id.tv_lcbjkq_t_m_stat2_name);
                stat2RowView.tv_cqts = convertView.findViewById(R.id.tv_lcbjkq_t_m_stat2_cqts);
                stat2RowView.tv_qqts = convertView.findViewById(R.id.tv_lcbjkq_t_m_stat2_qqts);
                stat2RowView.tv_cql = convertView.findViewById(R.id.tv_lcbjkq_t_m_stat2_cql);
                convertView.setTag(stat2RowView);
            } else {
                stat2RowView = (Stat2RowView)convertView.getTag();
            }
            Map stat2 = (Map)getItem(position);
            // "name", "cqts" and "qqts" must be present, since toString is called on each value.
            stat2RowView.tv_name.setText(stat2.get("name").toString());
            stat2RowView.tv_cqts.setText(stat2.get("cqts").toString());
            stat2RowView.tv_qqts.setText(stat2.get("qqts").toString());
            // "cql" is a fraction, an Integer when whole. For example, 0.5 is shown as "50.0%".
            Double percent = ((Number)stat2.get("cql")).doubleValue()*100.0;
            stat2RowView.tv_cql.setText(String.format("%.1f", percent) + "%");
            return convertView;
        }
    }

    class Stat2RowView {
        public TextView tv_name;
        public TextView tv_cqts;
        public TextView tv_qqts;
        public TextView tv_cql;
    }

    class Stat3ListAdapter extends BaseAdapter{
        /**
         * Holder of the per-day row being bound, reassigned on every getView call.
         */
        Stat3RowView stat3RowView;
        @Override
        public int getCount() {
            return stats3.size();
        }

        @Override
        public Object getItem(int position) {
            return stats3.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Same holder pattern as the person list, caching three TextViews.
            if (convertView == null) {
                convertView = LayoutInflater.from(BjkqTMonthStat2Activity.this).inflate(R.layout.lc_bjkq_t_mon_stat3, null);
                stat3RowView = new Stat3RowView();
                stat3RowView.tv_daten = convertView.findViewById(R.id.tv_lcbjkq_t_stat3_daten);
                stat3RowView.tv_kqcat = convertView.findViewById(R.id.tv_lcbjkq_t_stat3_kqcat);
                stat3RowView.tv_kqbz = convertView.findViewById(R.id.tv_lcbjkq_t_stat3_kqbz);
                convertView.setTag(stat3RowView);
            } else {
                stat3RowView = (Stat3RowView)convertView.getTag();
            }
            Map stat3 = (Map)getItem(position);
            // "day" and "kqbz" must be present, since toString is called on each value.
            stat3RowView.tv_daten.setText(stat3.get("day").toString());
            // The value must be an Integer after Funcs.jsonToMap; Kaoqin.getCatByValue maps it to
            // a category, and that category's txt is shown.
            int kqcat = (Integer)stat3.get("kqcat");
            stat3RowView.tv_kqcat.setText(Kaoqin.getCatByValue(kqcat).txt);
            stat3RowView.tv_kqbz.setText(stat3.get("kqbz").toString());
            return convertView;
        }
    }

    /**
     * View holder stored as a per-day row's tag.
     */
    class Stat3RowView{
        public TextView tv_daten;
        public TextView tv_kqcat;
        public TextView tv_kqbz;
    }
}
