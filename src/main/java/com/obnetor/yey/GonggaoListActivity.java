/*
 * Shows a pull-to-refresh list of notices fetched from the server. These are the in-school
 * announcements, or the outside notices when the launching intent carries a "route" extra, and
 * onCreate switches route and state together to pick one. onCreate, onRefreshing and onLoading all
 * go through ajaxGetData, which downloads JSON, hands the bytes to parseJsonData and passes the
 * parsed list to a callback that either replaces ynggs or appends to it. The inner adapter reads
 * ynggs directly, so every change to that list is followed by setting the adapter again. Tapping a
 * row or the add button opens another screen, forwarding the route when it is the outside-notice
 * one.
 */
package com.obnetor.yey;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnetor.yey.model.Const;
import com.obnetor.yey.model.Gonggao;
import com.obnetor.yey.views.AppCompatActivityAutoKb;
import com.obnetor.yey.views.RefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GonggaoListActivity extends AppCompatActivityAutoKb implements View.OnClickListener, AdapterView.OnItemClickListener,
        RefreshListView.OnRefreshListener {
    Button btn_2add;
    RefreshListView lv_yngg;
    /**
     * 0 before onCreate, 1 for announcements and 2 for outside notices; the adapter checks for 2
     * to pick the row icon.
     */
    int state = 0;
    ConstraintLayout cl_2add;
    /**
     * Backing list of the adapter: replaced on refresh and extended on load-more.
     */
    List<Gonggao> ynggs = new ArrayList<>();
    TextView title;
    GgListAdapter listAdapter = new GgListAdapter();

    /**
     * Starts as the announcements route and can only be swapped in onCreate; every request and
     * forwarded extra uses it.
     */
    String route = Const.SROUTES.Gonggao.txt;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gonggao_list);
        Funcs.setMyActionBar(this, "园内公告");

        state = 1;
        lv_yngg = findViewById(R.id.lv_act_gonggaol);
        btn_2add = findViewById(R.id.btn_act_gonggaol_2add);
        // Only school users see the add button; INVISIBLE keeps its layout space.
        btn_2add.setVisibility(App.user.isSchool() ? View.VISIBLE : View.INVISIBLE);
        btn_2add.setOnClickListener(this);
        lv_yngg.setEnables(true, true);
        lv_yngg.setOnRefreshListener(this);
        lv_yngg.setOnItemClickListener(this);

        // Only the presence of the extra matters, not its value.
        if (getIntent().getStringExtra("route") != null) {
            route = Const.SROUTES.Ywtz.txt;
            Funcs.setMyActionBar(this, "园外通知");
            state = 2;
        } else {
            Funcs.setMyActionBar(this, "园内公告");
        }
        // Initial load with isLoadMore false, so the first page replaces the list.
        ajaxGetData(false, 0, new Funcs.CallbackInterface2() {
            @Override
            public void onCallback(int cod, Object obj) {
                refreshLvByData(cod, obj);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * pcat is not used to build the request; it only travels back to the callback as its first
     * argument.
     */
    private void ajaxGetData(boolean isLoadMore, int pcat, final Funcs.CallbackInterface2 callback) {
        String route_ = route;
        if (isLoadMore) {
            // Load-more needs at least one loaded item, because it takes the opTime of the last
            // one and sends it, converted by Funcs.calcSecAdamStamp, as the frts query parameter.
            route_ = route + String.format("?frts=%s", Funcs.calcSecAdamStamp(ynggs.get(ynggs.size() - 1).opTime.getTime()));
        }
        String url = Funcs.combineUrl(Const.server, route_);

        App.eHttp.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                parseJsonData(pcat, responseBody, new Funcs.CallbackInterface() {
                    @Override
                    public void onCallback(Object obj) {
                        callback.onCallback(pcat, obj);
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
                // The refresh indicator is stopped here because the success callbacks never run on
                // failure.
                App.toastShow("网络错误，请稍后重试!");
                lv_yngg.onRefreshComplete();
            }
        });
    }

    /**
     * Code 200 parses the "data" array into Gonggao objects and passes them on. Const.Session_Err
     * sets App.sessionError, which HomeActivity.onResume later handles by logging in again, and
     * closes this screen. Any other code invokes no callback.
     */
    void parseJsonData(int cod, byte[] responseBytes, Funcs.CallbackInterface callback) {
        JSONObject o = Funcs.bytesToJson(responseBytes);
        try {
            int code = o.getInt("Code");
            if (code == 200) {
                JSONArray jo = o.getJSONArray("data");
                if (callback != null) {
                    callback.onCallback(Gonggao.parseList(jo));
                }
            } else if (code == Const.Session_Err) {
                App.sessionError = true;
                finish();
            }
        } catch (JSONException e) {
            // A missing key or wrong type, such as no "data" array, lands here and is reported as
            // having no more items, which also ends the refresh spinner.
            e.printStackTrace();
            App.toastShow("没有更多");
            lv_yngg.onRefreshComplete();
        }
    }

    void refreshLvByData(int col, Object obj) {
        // A null result keeps the current list rather than clearing it.
        if (obj != null) {
            ynggs = (List<Gonggao>) obj;
        }
        // Setting the adapter again makes the list re-read ynggs, which may now be a different
        // object.
        lv_yngg.setAdapter(listAdapter);
    }

    void appendData2Lv(int col, Object obj) {
        // Keeps the existing rows and adds the new page after them, so the next load-more uses the
        // new last item.
        ynggs.addAll((Collection<Gonggao>) obj);
        lv_yngg.setAdapter(listAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_act_gonggaol_2add:
                Intent intent = new Intent(this, GonggaoAddActivity.class);
                if (route == Const.SROUTES.Ywtz.txt) {
                    intent.putExtra("route", route);
                }
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Intent intent = new Intent(this, GonggaoItemActivity.class);
        // The clicked position indexes ynggs directly.
        Gonggao gg = ynggs.get(i);
        if (route == Const.SROUTES.Ywtz.txt) {
            intent.putExtra("route", route);
        }
        intent.putExtra("id", gg.id);
        startActivity(intent);
    }

    @Override
    public void onRefreshing(int lvId) {
        ajaxGetData(false, 0, new Funcs.CallbackInterface2() {
            @Override
            public void onCallback(int cod, Object obj) {
                // Here the spinner stops before the data swap; onLoading does the reverse order.
                lv_yngg.onRefreshComplete();
                refreshLvByData(cod, obj);
            }
        });
    }

    @Override
    public void onLoading(int lvId) {
        ajaxGetData(true, 0, new Funcs.CallbackInterface2() {
            @Override
            public void onCallback(int cod, Object obj) {
                appendData2Lv(cod, obj);
                lv_yngg.onRefreshComplete();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any items.
        return true;
    }

    class GgListAdapter extends BaseAdapter {
        /**
         * Holder of the row most recently bound, reused through view tags.
         */
        GgRowView rowView;

        @Override
        public int getCount() {
            return ynggs.size();
        }

        @Override
        public Object getItem(int i) {
            return ynggs.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, so ids change when the list is replaced.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // New rows get their subviews looked up once and stored in the tag; recycled rows take
            // them back from it.
            if (view == null) {
                view = LayoutInflater.from(GonggaoListActivity.this).inflate(R.layout.lv_cell_gonggao_list, null);
                rowView = new GgRowView(GonggaoListActivity.this);
                rowView.tv_title = view.findViewById(R.id.tv_lc_ggl_title);
                rowView.iv_cat = view.findViewById(R.id.iv_lc_ggl_icon);
                view.setTag(rowView);
            } else {
                rowView = (GgRowView) view.getTag();
            }
            // Outside notices use a speaker icon; otherwise the layout's own icon stays.
            if (state == 2) {
                rowView.iv_cat.setImageResource(R.drawable.icon_speaker);
            }
            // Only the first row shows the icon and every other row hides it with GONE, so
            // recycled rows must reset it here.
            if (i == 0) {
                rowView.iv_cat.setVisibility(View.VISIBLE);
            } else {
                rowView.iv_cat.setVisibility(View.GONE);
            }
            Gonggao ygg = ynggs.get(i);
            rowView.tv_title.setText(ygg.title);

            return view;
        }

    }

    /**
     * Serves only as a holder for a row's subviews and is not added to any layout.
     */
    class GgRowView extends ConstraintLayout {
        ImageView iv_cat;
        TextView tv_title;
        TextView tv_time;

        public GgRowView(Context context) {
            super(context);
        }
    }
}
