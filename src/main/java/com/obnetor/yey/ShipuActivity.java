/*
 * Shows a school's weekly menu one week at a time. The user can step to the previous or next week,
 * and school accounts can open an editor to add or change a day. Each fetch clears the shown week,
 * requests the week thisWeekStamp plus cur_week, and parses the JSON into spw. It then rebuilds
 * SpwListAdapter with one SpdListAdapter section per day, and that adapter flattens the sections
 * into one ListView with a day header before each day's meal rows. All adapters read the shared
 * spw field, so the sections are cleared whenever spw is replaced.
 */
package com.obnetor.yey;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnetor.yey.model.Const;
import com.obnetor.yey.model.ShipuWeek;
import com.obnetor.yey.school.ShipuAddActivity;
import com.obnetor.yey.views.AppCompatActivityAutoKb;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShipuActivity extends AppCompatActivityAutoKb implements View.OnClickListener {

    Button btn_prev;
    Button btn_next;
    TextView tv_week_0;

    Button btn_2add;

    ListView lv_spw;
    TextView tv_tip;

    SpwListAdapter spwListAdapter = new SpwListAdapter();

    /**
     * Computed once when the activity is built; each request adds cur_week to it, so changing week
     * never recomputes the date.
     */
    final int thisWeekStamp = Funcs.calcWeekAdamStamp(new Date());
    /**
     * Stays within -1..1, because fetchSpw disables the prev button below zero and the next button
     * above zero.
     */
    int cur_week = 0; // 0表示本周, -1表示上一周, 1表示下一周

    /**
     * Null while a request is pending or after a failed or non-200 response; parseData_spw
     * replaces it whole.
     */
    ShipuWeek spw; // 某星期的食谱


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shipu);

        Funcs.setMyActionBar(this, "幼儿食谱");

        btn_prev = findViewById(R.id.btn_act_sp_week_prev);
        btn_prev.setOnClickListener(this);

        btn_next = findViewById(R.id.btn_act_sp_week_next);
        btn_next.setOnClickListener(this);

        tv_week_0 = findViewById(R.id.tv_act_sp_week_0);

        lv_spw = findViewById(R.id.lv_act_sp_spw);

        tv_tip = findViewById(R.id.tv_act_sp_tip);
        tv_tip.setVisibility(View.GONE);

        btn_2add = findViewById(R.id.btn_act_sp_2add);
        // Only school users get the add button made visible and wired to this activity's onClick.
        if (App.user.isSchool()) {
            btn_2add.setVisibility(View.VISIBLE);
            btn_2add.setOnClickListener(this);
        }

    }


    @Override
    protected void onResume() {
        super.onResume();

        // Offset 0 refetches the week already shown, so coming back here, for example from
        // ShipuAddActivity, reloads that week.
        fetchSpw(0);

    }

    class SpwSectionHeaderView {
        public TextView tv_date;
        public TextView tv_day;
        public Button btn_2modify;
    }


    /**
     * Position is an index into spw.spds; SpwListAdapter passes its section key as that position.
     */
    class SpwHeaderAdapter extends BaseAdapter {

        /**
         * One holder shared across calls; each getView sets it before use, so it refers only to
         * the view being bound.
         */
        SpwSectionHeaderView headerView;

        @Override
        public int getCount() {
            return spw.spds.size();
        }

        @Override
        public Object getItem(int position) {
            return spw.spds.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused only if it carries the header tag; row views from
            // SpdListAdapter lack it, so a header is inflated fresh instead of binding into a row
            // layout.
            if (convertView != null && convertView.getTag(R.id.view_tag_lv_header) != null && headerView != null) {
                headerView = (SpwSectionHeaderView) convertView.getTag(R.id.view_tag_lv_header);
            } else {
                convertView = getLayoutInflater().inflate(R.layout.lv_cell_spw_header_list, null);
                headerView = new SpwSectionHeaderView();

                headerView.tv_date = convertView.findViewById(R.id.tv_lc_spwhl_date);
                headerView.tv_day = convertView.findViewById(R.id.tv_lc_spwhl_day);

                headerView.btn_2modify = convertView.findViewById(R.id.btn_lc_spwhl_2modify);

                convertView.setTag(R.id.view_tag_lv_header, headerView);
            }

            final ShipuWeek.ShipuDay spd = (ShipuWeek.ShipuDay) getItem(position);
            headerView.tv_date.setText(Funcs.date2FormatString(spd.spdate, "yyyy/MM/dd"));
            // Date.getDay returns 0 for Sunday through 6 for Saturday, so Const.weekdays is
            // indexed in that order.
            headerView.tv_day.setText(Const.weekdays[spd.spdate.getDay()]);

            // A fresh listener is set on each bind, so a recycled header opens the day it now
            // shows and not the one it showed before.
            if (App.user.role == Const.School) {
                headerView.btn_2modify.setVisibility(View.VISIBLE);
                headerView.btn_2modify.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        nav2ModifySpd(spd);
                    }
                });

            } else {
                headerView.btn_2modify.setVisibility(View.GONE);
            }

            return convertView;
        }
    }


    class SpdRowView {
        public ImageView iv_icon;
        public TextView tv_cat;

        public TextView tv_1;
        public TextView tv_2;
        public TextView tv_3;
    }


    /**
     * Rows of one day: each entry of spd.cans is the list of dishes for one category, and its
     * position picks the category name and icon.
     */
    class SpdListAdapter extends BaseAdapter {

        SpdRowView rowView;
        ShipuWeek.ShipuDay spd;

        public SpdListAdapter(ShipuWeek.ShipuDay spd) {
            this.spd = spd;
        }

        @Override
        public int getCount() {
            return spd.cans.size();
        }

        @Override
        public Object getItem(int position) {
            return spd.cans.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // As in the header adapter, only views carrying the row tag are reused, so a recycled
            // header view is never bound as a row.
            if (convertView != null && convertView.getTag(R.id.view_tag_lv_row) != null && rowView != null) {
                rowView = (SpdRowView) convertView.getTag(R.id.view_tag_lv_row);
            } else {
                convertView = getLayoutInflater().inflate(R.layout.lv_cell_spd_list, null);
                rowView = new SpdRowView();

                rowView.iv_icon = convertView.findViewById(R.id.iv_lc_spdl_icon);
                rowView.tv_cat = convertView.findViewById(R.id.tv_lc_spdl_cat);

                rowView.tv_1 = convertView.findViewById(R.id.tv_lc_spdl_1);
                rowView.tv_2 = convertView.findViewById(R.id.tv_lc_spdl_2);
                rowView.tv_3 = convertView.findViewById(R.id.tv_lc_spdl_3);

                convertView.setTag(R.id.view_tag_lv_row, rowView);
            }

            final List<String> cans = (List<String>) getItem(position);
            // Position picks both the category name from cats and, below, the icon, so spd.cans
            // must be in the same order as cats.
            String cat = ShipuWeek.ShipuDay.cats[position];

            switch (position) {
                case 0:
                    rowView.iv_icon.setImageResource(R.drawable.icon_bowel_2);
                    break;
                case 1:
                    rowView.iv_icon.setImageResource(R.drawable.icon_apple_1);
                    break;
                case 2:
                    rowView.iv_icon.setImageResource(R.drawable.icon_bowel_1);
                    break;
                case 3:
                    rowView.iv_icon.setImageResource(R.drawable.jc);
                    break;
                case 4:
                    rowView.iv_icon.setImageResource(R.drawable.wc);
                    break;
            }

            rowView.tv_cat.setText(cat);

            // All three texts are cleared first so a recycled row for a day with fewer than three
            // dishes shows no leftovers; dishes past the third are not shown.
            rowView.tv_1.setText(null);
            rowView.tv_2.setText(null);
            rowView.tv_3.setText(null);

            if (cans.size() > 0) { rowView.tv_1.setText(cans.get(0)); }
            if (cans.size() > 1) { rowView.tv_2.setText(cans.get(1)); }
            if (cans.size() > 2) { rowView.tv_3.setText(cans.get(2)); }

            return convertView;
        }

    }


    /**
     * Flattens the day sections into one list: each section takes one header slot plus one slot
     * per category row.
     */
    class SpwListAdapter extends BaseAdapter {
        /**
         * LinkedHashMap keeps insertion order, the day order fetchSpw adds them in; keys 0..n-1
         * double as indices into spw.spds for the headers.
         */
        public Map<Integer, SpdListAdapter> sections = new LinkedHashMap<Integer, SpdListAdapter>();
        SpwHeaderAdapter headerAdapter = new SpwHeaderAdapter();

        public void addSection(int index, SpdListAdapter adapter) {
            sections.put(index, adapter);
        }

        public void clearSections() { sections.clear(); }

        @Override
        public int getCount() {
            // Example: five days with five categories each gives 5 × (5 + 1) = 30 positions.
            int total = 0;
            for (SpdListAdapter adapter : sections.values())
                total += adapter.getCount() + 1;
            return total;
        }

        @Override
        public Object getItem(int position) {
            // Example with two sections of five rows (size 6 each): position 7 is not 0 and not
            // below 6, so it becomes 1; in the second section 1 < 6 returns row 0 of day 1.
            // Position 6 becomes 0 and returns the second day's header.
            for (int sec : sections.keySet()) {
                final SpdListAdapter adapter = sections.get(sec);
                final int size = adapter.getCount() + 1;

                // first position of a section is its header
                if (position == 0) return headerAdapter.getItem(sec);

                // check if position inside this section
                if (position < size) return adapter.getItem(position - 1);

                // otherwise jump into next section
                position -= size;
            }
            // Reached only for a position past the last section.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Same walk as getItem, so each position maps to the same header or row in both.
            for (int sec : sections.keySet()) {
                final SpdListAdapter adapter = sections.get(sec);
                final int size = adapter.getCount() + 1;

                // first position of a section is its header
                if (position == 0) {
                    return headerAdapter.getView(sec, convertView, parent);
                }

                // check if position inside this section
                if (position < size) return adapter.getView(position - 1, convertView, parent);

                // otherwise jump into next section
                position -= size;
            }
            return null;
        }
    }




    /**
     * Clears the shown week first, so the list stays empty and spw null while the request is
     * pending. It then moves cur_week, restyles the buttons and label, and requests the new week.
     */
    private void fetchSpw(int week_offset) {
        if (spw != null && spw.spds != null) {
            spw.spds.clear();
        }

        spw = null;
        // The list's sections read those days, so they go too, told to the list.
        spwListAdapter.clearSections();
        spwListAdapter.notifyDataSetChanged();

        cur_week += week_offset;

        // Prev is disabled on the previous week and next on the next week, which keeps cur_week
        // between -1 and 1.
        if (cur_week < 0) {
            UI.disableBtn(btn_prev);
            UI.enableBtn(btn_next);
        } else if (cur_week > 0) {
            UI.disableBtn(btn_next);
            UI.enableBtn(btn_prev);
        } else {
            UI.enableBtn(btn_next);
            UI.enableBtn(btn_prev);
        }

        // Both buttons are reset to the plain style, then the button for the direction now shown
        // gets the _1 background with black text; on the current week both stay plain.
        btn_prev.setBackground(getResources().getDrawable(R.drawable.bg0_border_kaoqin02));
        btn_next.setBackground(getResources().getDrawable(R.drawable.bg0_border_kaoqin02));
        btn_next.setTextColor(0xFFFFFFFF);
        btn_prev.setTextColor(0xFFFFFFFF);

        if (cur_week > 0) {
            btn_next.setBackground(getResources().getDrawable(R.drawable.bg0_border_kaoqin02_1));
            btn_next.setTextColor(0xFF000000);
        } else if (cur_week < 0) {
            btn_prev.setBackground(getResources().getDrawable(R.drawable.bg0_border_kaoqin02_1));
            btn_prev.setTextColor(0xFF000000);
        }

        tv_week_0.setText(cur_week < 0 ? "上一周" : cur_week > 0 ? "下一周" : "本周");

        ajaxGetSpw(thisWeekStamp + cur_week, new Funcs.CallbackInterface() {
            @Override
            public void onCallback(Object data) {
                // Sections are rebuilt on every response. An empty or failed parse leaves the list
                // with no sections, told to the list, and shows the tip.
                spwListAdapter.clearSections();
                spwListAdapter.notifyDataSetChanged();

                // spw is still null when the response was not Code 200 or did not parse, since it
                // was nulled before the request.
                if (spw == null || spw.spds.size() <= 0) {
                    tv_tip.setVisibility(View.VISIBLE);
                    return;
                }

                tv_tip.setVisibility(View.GONE);

                // Section key i equals the day's index in spw.spds, which SpwHeaderAdapter relies
                // on to find each header's day.
                for (int i = 0; i < spw.spds.size(); i++) {
                    SpdListAdapter adapter = new SpdListAdapter(spw.spds.get(i));
                    spwListAdapter.addSection(i, adapter);
                }

                // The adapter is attached to the list here on each response that has days, not in
                // onCreate.
                lv_spw.setAdapter(spwListAdapter);
                spwListAdapter.notifyDataSetChanged();

            }
        });
    }


    /**
     * Calls back with null only after a successful HTTP response has been parsed; on failure it
     * shows a network-error toast, the callback never runs, and the list stays as fetchSpw cleared
     * it.
     */
    private void ajaxGetSpw(int weekStamp, final Funcs.CallbackInterface callback) {
        // Example: weekStamp 2500 gives the Shipu route text followed by ?cat=w&week=2500, which
        // is then joined to Const.server.
        String route = String.format("%s?cat=w&week=%s", Const.SROUTES.Shipu.txt, weekStamp);
        String url = Funcs.combineUrl(Const.server, route);
        App.eHttp.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                parseData_spw(responseBody);
                if (callback != null) {
                    callback.onCallback(null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                App.toastShow("网络错误");
            }
        });
    }


    /**
     * Sets spw only when the JSON has Code 200 and a data array; any other code leaves spw
     * unchanged, and a JSONException is printed and swallowed.
     */
    private void parseData_spw(byte[] bytes) {
        try {
            JSONObject jso = Funcs.bytesToJson(bytes);
            if (jso.getInt("Code") == 200) {
                JSONArray data = jso.getJSONArray("data");
                if (data != null) {
                    spw = new ShipuWeek(data);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * A null day opens the editor empty for adding; otherwise the day travels as the "spd" extra,
     * so ShipuDay must be Serializable or Parcelable.
     */
    private void nav2ModifySpd(ShipuWeek.ShipuDay spd) {
        Intent it = new Intent(this, ShipuAddActivity.class);
        if (spd != null) {
            it.putExtra("spd", spd);
        }
        startActivity(it);
    }


    @Override
    public void onClick(View v) {
        // Prev and next shift the week by one and refetch; the add button opens the editor with no
        // day.
        switch (v.getId()) {
            case R.id.btn_act_sp_week_prev:
                fetchSpw(-1);
                break;
            case R.id.btn_act_sp_week_next:
                fetchSpw(1);
                break;
            case R.id.btn_act_sp_2add:
                nav2ModifySpd(null);
                break;
        }
    }

}
