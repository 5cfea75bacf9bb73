/*
 * Fetches monthly attendance summaries from the kaoqin route with a=yn&b=1 and turns each element
 * of the response's data array into a map with Funcs.jsonToMap. One list row is shown per map. The
 * list is cleared before every request and filled only on code 200, so the rows come from the
 * latest response.
 */
package com.obnetor.yey.school;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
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
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists monthly attendance rows taken from the server as maps. Tapping a row opens
 * YnkqSMonthStat2Activity with that row's map.
 */
public class YnkqSMonthFrag extends Fragment implements AdapterView.OnItemClickListener {
    ListView lv_stat;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_t_bjkq_month, container, false);
        lv_stat = view.findViewById(R.id.lv_fg_t_bjkq_mon_stat);
        lv_stat.setAdapter(statListAdapter);
        lv_stat.setOnItemClickListener(this);
        ajaxGetYnkqMonStats();
        return view;
    }

    /**
     * Field initializers run when the fragment is constructed. This adapter therefore exists
     * before onCreateView attaches it, even though it is declared further down.
     */
    StatListAdapter statListAdapter = new StatListAdapter();
    List<Map<String, Object>> stats = new ArrayList<>();

    private void ajaxGetYnkqMonStats() {
        String path = String.format("%s?a=yn&b=1", Const.SROUTES.Kaoqin.txt);
        String url = Funcs.combineUrl(Const.server, path);
        // Clearing first matters because the parser appends to stats rather than replacing it.
        // Without this step, a second request would duplicate rows.
        stats.clear();
        statListAdapter.notifyDataSetChanged();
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
        // Code -1 only shows a no-data toast, and a session error only sets App.sessionError. In
        // both cases, and on a JSONException, the list stays empty.
        App.dismissLoadingBar(getActivity());
        JSONObject root = Funcs.bytesToJson(bytes);
        JSONArray itemJsonArray;
        JSONObject itemJson;

        try {
            int code = (int) root.get("Code");
            if (code == 200) {
                itemJsonArray = root.getJSONArray("data");
                int cnt = itemJsonArray.length();
                for (int i = 0; i < cnt; i++) {
                    itemJson = itemJsonArray.getJSONObject(i);
                    stats.add(Funcs.jsonToMap(itemJson));
                }
                // The adapter is notified once through Funcs.uiNotifyDataSetChanged, after the
                // whole array has been appended.
                Funcs.uiNotifyDataSetChanged(getActivity(), statListAdapter);
            } else if (code == Const.Session_Err) {
                App.sessionError = true;
            } else if (code == -1) {
                App.toastShow("暂时无数据");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The cast requires Funcs.jsonToMap to return a HashMap. Since HashMap is Serializable,
        // putExtra takes it under the key stat.
        HashMap stat = (HashMap) statListAdapter.getItem(position);
        Intent nt = new Intent(getActivity(), YnkqSMonthStat2Activity.class);
        nt.putExtra("stat", stat);
        startActivity(nt);
    }

    class StatListAdapter extends BaseAdapter {
        StatRowView statRowView;

        @Override
        public int getCount() {
            return stats.size();
        }

        @Override
        public Object getItem(int i) {
            return stats.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Inflated rows keep their StatRowView in the tag, so recycled rows skip the findViewById
         * calls.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.lc_bjkq_t_mon_stat, null);
                statRowView = new StatRowView();
                statRowView.tv_date = view.findViewById(R.id.tv_lc_bjkq_t_mon_stat_mon);
                statRowView.tv_bjrs = view.findViewById(R.id.tv_lc_bjkq_t_mon_stat_bjrs);
                statRowView.tv_cql = view.findViewById(R.id.tv_lc_bjkq_t_mon_stat_cql);
                statRowView.tv_qqrc = view.findViewById(R.id.tv_lc_bjkq_t_mon_stat_qqrc);
                view.setTag(statRowView);
            } else {
                statRowView = (StatRowView) view.getTag();
            }
            Map stat = (Map) getItem(i);

            // Each map must hold ym, ynrs, cql and qqrc. A missing key gives null, and toString
            // then throws. Values are shown as returned, with no formatting here.
            statRowView.tv_date.setText(stat.get("ym").toString());
            statRowView.tv_bjrs.setText(stat.get("ynrs").toString());
            statRowView.tv_cql.setText(stat.get("cql").toString());
            statRowView.tv_qqrc.setText(stat.get("qqrc").toString());
            return view;
        }
    }

    class StatRowView {
        public TextView tv_date, tv_bjrs, tv_cql, tv_qqrc;
    }
}
