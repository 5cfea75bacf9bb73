/*
 * Shows one person's attendance as a list of monthly summaries, and a tap on a month opens an
 * overlay panel with that month's daily records. onCreate chooses the uid (the current child for a
 * parent account) and then requests the months. A tap goes through onItemClick to ajaxGetKqsDs,
 * which empties the daily list and numbers the request. When the reply is accepted, ajaxGetKqsDs
 * sets cur_ym before parsing, because the day rows build their weekday from it. Both parse methods
 * add rows only when the server JSON has Code 200 and a "data" array.
 */
package com.obnetor.yey;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnetor.yey.model.Const;
import com.obnetor.yey.model.Kaoqin;
import com.obnetor.yey.views.AppCompatActivityAutoKb;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class KaoqinListActivity extends AppCompatActivityAutoKb implements AdapterView.OnItemClickListener {
    /**
     * Monthly summary rows from the server; ListAdapterMs reads the keys "ym", "cqts", "qqts" and
     * "cql" from each map.
     */
    List<Map<String, Object>> kqs_ms = new ArrayList<>();
    /**
     * Daily rows for the month in the panel, read by key "day", "kqcat" and "kqbz"; emptied at the
     * start of each month request.
     */
    List<Map<String, Object>> kqs_ds = new ArrayList<>();
    ListView lv_kqs_ms;

    ConstraintLayout cl_ds;
    Button btn_ds_back;
    ListView lv_kqs_ds;
    TextView tv_ds_title;
    ListAdapterMs listAdapterMs = new ListAdapterMs();
    ListAdapterDs listAdapterDs = new ListAdapterDs();

    /**
     * Set when the field is created; onCreate swaps in the current child for parents before any
     * request builds a URL from it.
     */
    int uid = App.user.uid;
    /**
     * Month whose days are on screen; set only by an accepted daily reply and joined with each
     * row's day to find the weekday.
     */
    String cur_ym;
    /** Counts the daily requests sent; only the reply of the latest one is shown. */
    int ds_req;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kaoqin_list);
        Funcs.setMyActionBar(this, "幼儿考勤");

        lv_kqs_ms = findViewById(R.id.lv_act_kql_ms);
        lv_kqs_ms.setOnItemClickListener(this);

        cl_ds = findViewById(R.id.cl_act_kql_ds);
        // The daily panel starts hidden, so only the month list is visible until a month is
        // tapped.
        cl_ds.setVisibility(View.INVISIBLE);

        btn_ds_back = findViewById(R.id.btn_act_kql_ds_back);
        btn_ds_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cl_ds.setVisibility(View.INVISIBLE);
                // Clearing the month along with hiding the panel leaves no month selected until
                // the next accepted reply.
                cur_ym = null;
            }
        });
        tv_ds_title = findViewById(R.id.tv_act_kql_ds_title);
        lv_kqs_ds = findViewById(R.id.lv_act_kql_ds);

        // Must run before ajaxGetKqsMs, since the request path is built from uid.
        if (App.user.isParent()) {
            uid = App.user.curChildId;
        }
        ajaxGetKqsMs();
    }

    void ajaxGetKqsMs() {
        // With a route text R and uid 12 the path is "R?a=ms&uid=12"; the "ms" action asks for
        // monthly rows.
        String path = String.format("%s?a=ms&uid=%s", Const.SROUTES.Kaoqin.txt, uid);
        String url = Funcs.combineUrl(Const.server, path);

        App.eHttp.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                parseKqsMsJsonData(responseBody);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // On failure only a toast is shown; the month list stays empty and there is no
                // retry.
                App.toastShow("网络错误");
            }
        });
    }

    void parseKqsMsJsonData(byte[] bytes) {
        JSONObject jo = Funcs.bytesToJson(bytes);
        try {
            // Any other Code leaves the list unchanged with no message; a missing key ends in the
            // printed JSONException.
            if (jo.getInt("Code") == 200) {
                ArrayList<Object> jarr = Funcs.json2List(jo.getJSONArray("data"));
                // Rows are appended, not replaced; this method runs only from ajaxGetKqsMs, which
                // only onCreate calls, so each row is added once.
                kqs_ms.addAll(Funcs.list2Listmap(jarr));
                // The adapter is attached only after data arrives, so the list shows nothing until
                // then.
                lv_kqs_ms.setAdapter(listAdapterMs);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void ajaxGetKqsDs(final String ym) {
        // Clearing and notifying first removes the previous month's rows while the new one loads.
        kqs_ds.clear();
        listAdapterDs.notifyDataSetChanged();
        // Example: tap month A (req 1) and then month B (req 2); A's reply carries 1, which is not
        // equal to ds_req 2, so only B fills the panel.
        final int req = ++ds_req;

        String path = String.format("%s?a=ds&uid=%s&ym=%s", Const.SROUTES.Kaoqin.txt, uid, ym);
        String url = Funcs.combineUrl(Const.server, path);

        App.eHttp.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // A month left for another before its reply came is not shown.
                if (req != ds_req) return;
                // cur_ym is set before parsing so that getView already sees the new month when the
                // rows are drawn.
                cur_ym = ym;
                tv_ds_title.setText(cur_ym);
                parseKqsDsJsonData(responseBody);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Failure only shows a toast, so the panel stays open with the cleared, empty
                // list.
                App.toastShow("网络错误");
            }
        });
    }

    void parseKqsDsJsonData(byte[] bytes) {
        JSONObject jo = Funcs.bytesToJson(bytes);
        try {
            if (jo.getInt("Code") == 200) {
                ArrayList<Object> jarr = Funcs.json2List(jo.getJSONArray("data"));
                kqs_ds.addAll(Funcs.list2Listmap(jarr));
                // Attaching the adapter again makes the list redraw from the refilled kqs_ds.
                lv_kqs_ds.setAdapter(listAdapterDs);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Only the month list has this listener, so this check accepts month taps alone.
        if (parent == lv_kqs_ms) {
            // The panel is shown at once and fills in when the reply arrives.
            cl_ds.setVisibility(View.VISIBLE);
            // The tapped row's "ym" value goes into the request URL and, if accepted, into the
            // panel title.
            ajaxGetKqsDs(kqs_ms.get(position).get("ym").toString());
        }
    }

    /**
     * Feeds the daily list from kqs_ds; the item id is just the position.
     */
    class ListAdapterDs extends BaseAdapter {
        @Override
        public int getCount() {
            return kqs_ds.size();
        }

        @Override
        public Object getItem(int position) {
            return kqs_ds.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * One holder field, reassigned on every getView call, so it only refers to the row being
         * bound.
         */
        RowViewDs rowView;

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated and its views are cached in the tag once; a recycled row
            // reuses its cached holder.
            if (convertView == null) {
                convertView = LayoutInflater.from(KaoqinListActivity.this).inflate(R.layout.lv_cell_kql_ds, null);

                rowView = new RowViewDs();
                rowView.tv_date = convertView.findViewById(R.id.tv_lc_kql_ds_date);
                rowView.tv_wd = convertView.findViewById(R.id.tv_lc_kql_ds_wd);
                rowView.tv_cat = convertView.findViewById(R.id.tv_lc_kql_ds_cat);
                rowView.iv_cat = convertView.findViewById(R.id.iv_lc_kql_ds_cat);
                rowView.tv_time = convertView.findViewById(R.id.tv_lc_kql_ds_time);
                rowView.tv_name = convertView.findViewById(R.id.tv_lc_kql_ds_name);
                convertView.setTag(rowView);
            } else {
                rowView = (RowViewDs) convertView.getTag();
            }
            Map<String, Object> mp = (Map<String, Object>) getItem(position);
            String date = mp.get("day").toString(); // 日
            rowView.tv_date.setText(date);

            // Uses the deprecated Date(String) parser on "cur_ym/day"; getDay then returns 0 for
            // Sunday through 6 for Saturday, which indexes Const.weekdays.
            Date d = new Date(cur_ym + "/" + date);
            rowView.tv_wd.setText(Const.weekdays[d.getDay()]);

            // The cast requires "kqcat" to be stored as an Integer in the map.
            int cat = (int) mp.get("kqcat");
            rowView.tv_cat.setText(Kaoqin.getCatByValue(cat).txt);
            // Queqin shows a cross, Daka shows a check, and every other category shows the stop
            // icon.
            rowView.iv_cat.setImageResource(cat == Kaoqin.CATS.Queqin.val ? R.drawable.icon_cross_1 :
                    cat == Kaoqin.CATS.Daka.val ? R.drawable.icon_correct : R.drawable.icon_stop_1);
            // The "kqbz" value is what fills the time column.
            rowView.tv_time.setText(mp.get("kqbz").toString());
            // 名字
            rowView.tv_name.setText(App.user.isParent() ? App.user.getChildByUid(App.user.curChildId).name : App.user.name);

            return convertView;
        }
    }

    /**
     * Views of one daily row, kept in the row's tag so recycled rows skip findViewById.
     */
    class RowViewDs {
        public TextView tv_date;
        public TextView tv_wd;
        public TextView tv_cat;
        ImageView iv_cat;
        public TextView tv_time;
        public TextView tv_name;
    }

    /**
     * Feeds the month list from kqs_ms, with the same recycling pattern as ListAdapterDs.
     */
    class ListAdapterMs extends BaseAdapter {
        @Override
        public int getCount() {
            return kqs_ms.size();
        }

        @Override
        public Object getItem(int position) {
            return kqs_ms.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        RowViewMs rowView;

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(KaoqinListActivity.this).inflate(R.layout.lv_cell_kql_ms, null);

                rowView = new RowViewMs();
                rowView.tv_month = convertView.findViewById(R.id.tv_lc_kql_ms_month);
                rowView.tv_cqts = convertView.findViewById(R.id.tv_lc_kql_ms_cqts);
                rowView.tv_qqts = convertView.findViewById(R.id.tv_lc_kql_ms_qqts);

                rowView.tv_name = convertView.findViewById(R.id.tv_lc_kql_ms_name);
                rowView.tv_cql = convertView.findViewById(R.id.tv_lc_kql_ms_cql);

                convertView.setTag(rowView);
            } else {
                rowView = (RowViewMs) convertView.getTag();
            }
            Map<String, Object> mp = (Map<String, Object>) getItem(position);
            rowView.tv_month.setText(mp.get("ym").toString());
            rowView.tv_cqts.setText(mp.get("cqts").toString());
            rowView.tv_qqts.setText(mp.get("qqts").toString());

            // The rate keeps at most five characters before "%": "93.333333" becomes "93.33%", and
            // "100" becomes "100%".
            String cql = mp.get("cql").toString();
            rowView.tv_cql.setText(cql.substring(0, Math.min(5, cql.length())) + "%");
            // 名字
            rowView.tv_name.setText(App.user.isParent() ? App.user.getChildByUid(App.user.curChildId).name : App.user.name);

            return convertView;
        }
    }

    /**
     * Views of one monthly row, kept in the row's tag.
     */
    class RowViewMs {
        public TextView tv_month;
        public TextView tv_cqts;
        public TextView tv_qqts;
        public TextView tv_name;
        public TextView tv_cql;
    }
}
