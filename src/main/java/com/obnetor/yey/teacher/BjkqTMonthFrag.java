/*
 * Fetches a list of monthly statistics rows from the server when the fragment's view is created,
 * and opens a detail screen for a tapped row. onCreateView attaches the inner adapter to the
 * ListView and starts the GET request. The success handler turns each object of the JSON "data"
 * array into a map and appends it to the shared stats list, which the adapter reads for its count,
 * its items and row binding. A tapped row's map goes to BjkqTMonthStat2Activity as the extra
 * "stat".
 */
package com.obnetor.yey.teacher;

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

public class BjkqTMonthFrag extends Fragment implements AdapterView.OnItemClickListener {
    //== 全局变量
    List<Map<String, Object>> stats = new ArrayList<>();
    /**
     * Created when the field is initialised, so it exists before onCreateView attaches it to the
     * list view.
     */
    StatListAdapter statListAdapter = new StatListAdapter();
    //== UI 组件
    ListView lv_stat;

    //== 生命周期方法
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.frag_t_bjkq_month, container, false);
        lv_stat = root.findViewById(R.id.lv_fg_t_bjkq_mon_stat);
        lv_stat.setAdapter(statListAdapter);
        lv_stat.setOnItemClickListener(this);
        // The request runs each time the view is created, so a recreated view fetches again and
        // rebuilds the list from empty.
        ajaxGetBjkqMonStats();
        return root;
    }

    //== WebApi
    private void ajaxGetBjkqMonStats() {
        // "b=1" asks for the month list; the detail activity uses b=2 and b=3 on the same route.
        String path = String.format("%s?a=bj&b=1",Const.SROUTES.Kaoqin.txt);
        String url = Funcs.combineUrl(Const.server, path);
        // Clearing and notifying before the request empties the rows on screen, so a repeat fetch
        // does not append to old rows.
        stats.clear();
        statListAdapter.notifyDataSetChanged();
        App.showLoadingBar(getActivity());
        App.eHttp.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                parseBjkqsJsonData(responseBody);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // On failure only a toast and the loading-bar dismissal happen; the list stays as
                // cleared before the request.
                App.toastShow("网络错误");
                App.dismissLoadingBar(getActivity());
            }
        });
    }

    private void parseBjkqsJsonData(byte[] responseBody) {
        // Dismissed first so the loading bar closes whatever code comes back, and also when
        // parsing throws.
        App.dismissLoadingBar(getActivity());
        JSONObject jobj = Funcs.bytesToJson(responseBody);
        try {
            // The cast needs "Code" to be an integer number; a missing key throws JSONException,
            // which is caught below.
            int code = (Integer) jobj.get("Code");
            // Three codes are handled: 200 fills the list, Const.Session_Err sets a global flag,
            // and -1 shows a no-data toast; any other code leaves the list empty without a
            // message.
            if (code == 200) {
                JSONArray jarr_data = jobj.getJSONArray("data");
                int dataCount = jarr_data.length();
                for (int t = 0; t < dataCount; t++) {
                    stats.add(Funcs.jsonToMap(jarr_data.getJSONObject(t)));
                }
                // Rows are appended first, then the adapter is notified through Funcs together
                // with the host activity.
                Funcs.uiNotifyDataSetChanged(getActivity(), statListAdapter);
            }else if (code == Const.Session_Err){
                // Only the flag is set here; whatever reacts to App.sessionError lives outside
                // this class.
                App.sessionError = true;
            }else if (code == -1){
                App.toastShow("暂时无数据");
            }
        } catch (JSONException e) {
            // A JSON error is only logged; rows added before it stay in stats.
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cast to HashMap makes the row Serializable for putExtra, so Funcs.jsonToMap must
        // return a HashMap or this cast throws.
        HashMap stat =  (HashMap)statListAdapter.getItem(position);
        Intent intent = new Intent(getActivity(),BjkqTMonthStat2Activity.class);
        intent.putExtra("stat",stat);
        startActivity(intent);
    }
    //== UI 组件
    class StatListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return stats.size();
        }

        @Override
        public Object getItem(int position) {
            return stats.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Holder of the row being bound, reassigned on every getView call.
         */
        StatRowView statRowView;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A null convertView means there is no recycled row, so one is inflated and its four
            // TextViews are cached in a holder set as the tag; a recycled row gets its holder back
            // through getTag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.lc_bjkq_t_mon_stat, null);
                statRowView = new StatRowView();
                statRowView.tv_date = convertView.findViewById(R.id.tv_lc_bjkq_t_mon_stat_mon);
                statRowView.tv_bjrs = convertView.findViewById(R.id.tv_lc_bjkq_t_mon_stat_bjrs);
                statRowView.tv_cql = convertView.findViewById(R.id.tv_lc_bjkq_t_mon_stat_cql);
                statRowView.tv_qqrc = convertView.findViewById(R.id.tv_lc_bjkq_t_mon_stat_qqrc);
                convertView.setTag(statRowView);
            } else {
                statRowView = (StatRowView) convertView.getTag();
            }
            Map stat = (Map) getItem(position);
            // "ym", "bjrs" and "qqrc" must be present, since toString is called on each value
            // directly.
            statRowView.tv_date.setText(stat.get("ym").toString());
            statRowView.tv_bjrs.setText(stat.get("bjrs").toString());
            // "cql" is a fraction, which a whole rate brings as an Integer (0 or 1). For example,
            // 0.9567 is multiplied to 95.67 and shown as "95.7%".
            Double percent = ((Number) stat.get("cql")).doubleValue() * 100.0;
            statRowView.tv_cql.setText(String.format("%.1f", percent) + "%");
            statRowView.tv_qqrc.setText(stat.get("qqrc").toString());
            return convertView;
        }

    }

    /**
     * View holder stored as a row's tag, so a recycled row is bound without new findViewById
     * lookups.
     */
    class StatRowView {
        public TextView tv_date;
        public TextView tv_bjrs;
        public TextView tv_cql;
        public TextView tv_qqrc;
    }
}
