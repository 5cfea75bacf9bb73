/*
 * Shows one month's per-person summary list and lets the user tap a row to load that person's
 * day-by-day records into an overlay. onCreate reads the "stat" extra, fills the header views and
 * sends the first GET for the month; the response fills stats2 and refreshes Stat2ListAdapter.
 * Tapping a row sends a second GET with that row's "uid"; its response fills stats3, refreshes
 * Stat3ListAdapter and shows cl_stats3, and tapping the overlay hides it again. Both adapters read
 * the activity's list fields directly, so each request clears its list before fetching.
 */
package com.obnetor.yey.school;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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

public class YnkqSMonthStat2Activity extends AppCompatActivityAutoKb
    implements AdapterView.OnItemClickListener, View.OnClickListener{
    /**
     * Taken from the extra's "ym" value, sent as the m parameter of both requests and shown in
     * both headers.
     */
    String str_month;

    TextView tv_stat2_mon, tv_stat2_bjrs, tv_stat2_cql, tv_stat2_qqrc;
    Stat2ListAdapter stat2ListAdapter = new Stat2ListAdapter();
    /**
     * Row maps built by Funcs.jsonToMap; Stat2ListAdapter reads this list directly, so rows become
     * visible only after it is notified.
     */
    List<Map<String, Object>> stats2 = new ArrayList<>();
    ListView lv_stats2;

    TextView tv_stat3_name, tv_stat3_mon;
    ConstraintLayout cl_stats3;
    ListView lv_stats3;
    Stat3ListAdapter stat3ListAdapter = new Stat3ListAdapter();
    /**
     * Holds the records for the last tapped row only; each new tap clears it before fetching.
     */
    List<Map<String, Object>> stats3 = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_t_bjkq_month_stat2);

        Serializable sr = this.getIntent().getSerializableExtra("stat");
        // Without the extra there is nothing to show, so the activity finishes before any view
        // lookup or request.
        if(sr == null) {
            this.finish();
            return;
        }

        // The extra must be a HashMap holding "ym", "ynrs", "cql" and "qqrc". A missing key throws
        // on toString().
        HashMap<String, Object> hs = (HashMap<String, Object>) sr;
        str_month = hs.get("ym").toString();
        // The request is sent before the list is bound; the response only touches stats2 and
        // stat2ListAdapter, and both exist from construction.
        ajaxGetYnkqMonthStat2();

        tv_stat2_mon = this.findViewById(R.id.tv_bjkq_t_mon_stat2_mon);
        tv_stat2_bjrs = this.findViewById(R.id.tv_bjkq_t_mon_stat2_bjrs);
        tv_stat2_cql = this.findViewById(R.id.tv_bjkq_t_mon_stat2_cql);
        tv_stat2_qqrc = this.findViewById(R.id.tv_bjkq_t_mon_stat2_qqrc);

        tv_stat2_mon.setText(str_month);
        tv_stat2_bjrs.setText(hs.get("ynrs").toString());
        tv_stat2_cql.setText(hs.get("cql").toString());
        tv_stat2_qqrc.setText(hs.get("qqrc").toString());


        lv_stats2 = this.findViewById(R.id.lv_act_t_bjkq_stat2);
        lv_stats2.setAdapter(stat2ListAdapter);
        lv_stats2.setOnItemClickListener(this);

        cl_stats3 = this.findViewById(R.id.cl_act_t_bjkq_stat3);
        // The per-person overlay starts hidden and becomes visible only after a second request
        // returns Code 200.
        cl_stats3.setVisibility(View.GONE);
        cl_stats3.setOnClickListener(this);
        lv_stats3 = this.findViewById(R.id.lv_act_t_bjkq_stat3);
        lv_stats3.setAdapter(stat3ListAdapter);
        tv_stat3_name = this.findViewById(R.id.tv_bjkq_t_mon_stat3_head_name);
        tv_stat3_mon = this.findViewById(R.id.tv_bjkq_t_mon_stat3_head_mon);
    }

    private void ajaxGetYnkqMonthStat2() {
        // The route text gets the query appended and is then joined to Const.server; b=2 asks for
        // the summary list.
        String part = String.format("%s?a=yn&b=2&m=%s", Const.SROUTES.Kaoqin.txt, str_month);
        String url = Funcs.combineUrl(Const.server, part);

        // Clearing here empties the data even if the request then fails, though the adapter is
        // notified only on success.
        stats2.clear();
        App.showLoadingBar(this);
        App.eHttp.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                parseYnkqs2JsonData(responseBody);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // On failure the list stays as cleared and only a toast and the loading bar
                // change.
                App.toastShow("网络错误");
                App.dismissLoadingBar(YnkqSMonthStat2Activity.this);
            }
        });
    }

    private void parseYnkqs2JsonData(byte[] responseBody) {
        // The loading bar is dismissed first, whatever Code the body carries.
        App.dismissLoadingBar(this);
        JSONObject jso = Funcs.bytesToJson(responseBody);
        try {
            // "Code" must be an Integer for this cast. 200 appends each element of "data" as a
            // map, Const.Session_Err only sets App.sessionError, and any other code changes
            // nothing.
            int code = (int) jso.get("Code");
            if (code == 200) {
                JSONArray arr = jso.getJSONArray("data");
                int cnt = arr.length();
                for (int i=0; i< cnt; i++) {
                    stats2.add(Funcs.jsonToMap(arr.getJSONObject(i)));
                }
                // Notified once after all rows are appended, so the list redraws with the full
                // data.
                Funcs.uiNotifyDataSetChanged(this, stat2ListAdapter);
            } else if(code == Const.Session_Err) {
                App.sessionError = true;
            }
        } catch (JSONException e) {
            // A malformed body or a missing "data" array is only logged, and the list keeps
            // whatever was appended before the error.
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // show 学生。该月的考勤记录
        Map<String, Object> stat2 = (Map<String, Object>) stat2ListAdapter.getItem(i);
        // "uid" must come out of jsonToMap as an Integer for this cast to work.
        int uid = (int) stat2.get("uid");
        String name = stat2.get("name").toString();
        tv_stat3_name.setText(name);
        tv_stat3_mon.setText(str_month);
        // The header is filled before the request, so the overlay already shows name and month
        // when it appears.
        ajaxGetYnkqMonthStat3 (uid);
    }

    private void ajaxGetYnkqMonthStat3(int uid) {
        // Same route as the summary with b=3 plus the person id; for uid 42 the query ends in
        // "&tuid=42".
        String part = String.format("%s?a=yn&b=3&m=%s&tuid=%d", Const.SROUTES.Kaoqin.txt, str_month, uid);
        String url = Funcs.combineUrl(Const.server, part);
        // Old records are dropped before the new fetch, so a failed request cannot show a previous
        // person's days.
        stats3.clear();
        App.showLoadingBar(this);
        App.eHttp.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                parseYnkqs3JsonData(responseBody);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                App.toastShow("网络错误");
                App.dismissLoadingBar(YnkqSMonthStat2Activity.this);
            }
        });
    }

    private void parseYnkqs3JsonData(byte[] responseBody) {
        App.dismissLoadingBar(this);
        JSONObject jso = Funcs.bytesToJson(responseBody);
        try {
            int code = (int) jso.get("Code");
            if (code == 200) {
                JSONArray arr = jso.getJSONArray("data");
                int cnt = arr.length();
                for (int i=0; i< cnt; i++) {
                    stats3.add(Funcs.jsonToMap(arr.getJSONObject(i)));
                }
                Funcs.uiNotifyDataSetChanged(this, stat3ListAdapter);
                // The overlay is shown only here; a session error, another code or a network
                // failure leaves it hidden.
                cl_stats3.setVisibility(View.VISIBLE);
            } else if(code == Const.Session_Err) {
                App.sessionError = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        // Only cl_stats3 is registered with this listener; a tap anywhere on it hides the overlay,
        // while stats3 stays until the next row tap.
        if(view.getId() == R.id.cl_act_t_bjkq_stat3) {
            cl_stats3.setVisibility(View.GONE);
        }
    }

    class Stat2ListAdapter extends BaseAdapter {
        /**
         * Scratch reference overwritten by each getView call; the holder that belongs to a row is
         * the one stored in its view tag.
         */
        Stat2RowView stat2RowView;

        @Override
        public int getCount() {
            return stats2.size();
        }

        @Override
        public Object getItem(int i) {
            return stats2.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The list position doubles as the id, since rows carry no stable key here.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Views are looked up only when a row is first inflated; recycled rows get their
            // holder back from the tag.
            if(view == null) {
                view = LayoutInflater.from(YnkqSMonthStat2Activity.this)
                        .inflate(R.layout.lc_bjkq_t_mon_stat2, null);
                stat2RowView = new Stat2RowView();
                stat2RowView.tv_name = view.findViewById(R.id.tv_lcbjkq_t_m_stat2_name);
                stat2RowView.tv_cqts = view.findViewById(R.id.tv_lcbjkq_t_m_stat2_cqts);
                stat2RowView.tv_qqts = view.findViewById(R.id.tv_lcbjkq_t_m_stat2_qqts);
                stat2RowView.tv_cql = view.findViewById(R.id.tv_lcbjkq_t_m_stat2_cql);

                view.setTag(stat2RowView);
            } else {
                stat2RowView = (Stat2RowView) view.getTag();
            }

            Map<String, Object> stat_i2 = (Map<String, Object>) getItem(i);
            // Each summary row must hold "name", "cqts", "qqts" and "cql", because a null value
            // throws on toString.
            stat2RowView.tv_name.setText(stat_i2.get("name").toString());
            stat2RowView.tv_cqts.setText(stat_i2.get("cqts").toString());
            stat2RowView.tv_qqts.setText(stat_i2.get("qqts").toString());
            stat2RowView.tv_cql.setText(stat_i2.get("cql").toString());

            return view;
        }
    }

    class Stat2RowView {
        public TextView tv_name, tv_cqts, tv_qqts, tv_cql;
    }

    class Stat3ListAdapter extends BaseAdapter {
        /**
         * Same scratch-holder pattern as Stat2ListAdapter, kept per row through the view tag.
         */
        Stat3RowView stat3RowView;

        @Override
        public int getCount() {
            return stats3.size();
        }

        @Override
        public Object getItem(int i) {
            return stats3.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if(view == null) {
                view = LayoutInflater.from(YnkqSMonthStat2Activity.this)
                        .inflate(R.layout.lc_bjkq_t_mon_stat3, null);
                stat3RowView = new Stat3RowView();
                stat3RowView.tv_daten = view.findViewById(R.id.tv_lcbjkq_t_stat3_daten);
                stat3RowView.tv_kqcat = view.findViewById(R.id.tv_lcbjkq_t_stat3_kqcat);
                stat3RowView.tv_kqbz = view.findViewById(R.id.tv_lcbjkq_t_stat3_kqbz);

                view.setTag(stat3RowView);
            } else {
                stat3RowView = (Stat3RowView) view.getTag();
            }

            Map<String, Object> stat_i3 = (Map<String, Object>) getItem(i);
            // Each record must hold "day", "kqcat" and "kqbz"; "day" is shown as returned.
            stat3RowView.tv_daten.setText(stat_i3.get("day").toString());
            // "kqcat" must map to an Integer; Kaoqin.getCatByValue turns it into a category whose
            // txt is displayed.
            int kqcat = (int) stat_i3.get("kqcat");
            stat3RowView.tv_kqcat.setText(Kaoqin.getCatByValue(kqcat).txt);
            stat3RowView.tv_kqbz.setText(stat_i3.get("kqbz").toString());

            return view;
        }
    }

    class Stat3RowView {
        public TextView tv_daten, tv_kqcat, tv_kqbz;
    }
}
