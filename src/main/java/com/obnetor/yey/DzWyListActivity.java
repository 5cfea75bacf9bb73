/*
 * Shows two kinds of records, category 0 (Dingzhu) and category 1 (Weiyao), in one refreshable
 * list, with a tab switching between them. Each category keeps its own cached list, filled by an
 * HTTP GET whose JSON reply is parsed into that list, and one adapter reads whichever list matches
 * cur_tab_idx. Pull-to-refresh replaces the visible category's list with the first page, and
 * load-more appends an older page found by the last row's time. For parents an add panel is shown:
 * a Dingzhu is posted inline and put on top of the list, while a Weiyao is added in
 * WeiyaoAddActivity, and the list is fetched again when this screen resumes.
 */
package com.obnetor.yey;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnetor.yey.model.Const;
import com.obnetor.yey.model.Dingzhu;
import com.obnetor.yey.model.DzWyBase;
import com.obnetor.yey.model.Weiyao;
import com.obnetor.yey.parent.WeiyaoAddActivity;
import com.obnetor.yey.views.AppCompatActivityAutoKb;
import com.obnetor.yey.views.RefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 叮嘱，喂药
public class DzWyListActivity extends AppCompatActivityAutoKb
        implements View.OnClickListener,
                TabLayout.OnTabSelectedListener,
                AdapterView.OnItemClickListener,
                RefreshListView.OnRefreshListener
{
    /**
     * Category id for Dingzhu; Weiyao is written as the literal 1 throughout, and tab positions
     * match these ids.
     */
    private static final int CAT_DZ = 0;

    TabLayout tabLayout;
    RefreshListView lv_dz;

    ConstraintLayout cl_body;
    ConstraintLayout cl_add;

    ConstraintLayout cl_dz_add;
    EditText et_dz_add;
    ImageButton ib_dz_add_post;

    ConstraintLayout cl_wy_add;
    Button btn_wy_2add;

    /**
     * One adapter serves both categories because it reads cur_tab_idx on every call, so switching
     * tabs needs only setAdapter again, not a new adapter.
     */
    DzListAdapter listAdapter = new DzListAdapter();
    List<Dingzhu> dzs = new ArrayList<>();
    List<Weiyao> wys = new ArrayList<>();

    /**
     * Serves both as the tab position and as the category passed to ajaxGetData.
     */
    int cur_tab_idx = 0;
    /**
     * Lets the first onResume after onCreate skip a fetch, since onCreate has already started one.
     */
    boolean inCreate = true;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dzwy_list);

        Funcs.setMyActionBar(this, "叮嘱喂药");

        // The "cat" extra chooses the starting tab; without it the Dingzhu tab (0) is used.
        cur_tab_idx = getIntent().getIntExtra("cat", CAT_DZ);

        // view
        tabLayout = findViewById(R.id.tl_act_dzl);
        lv_dz = findViewById(R.id.lv_act_dzl);

        cl_body = findViewById(R.id.cl_act_dzl_body);
        cl_add = findViewById(R.id.cl_act_dzl_add);

        cl_dz_add = findViewById(R.id.cl_act_dzl_dz_add);
        cl_wy_add = findViewById(R.id.cl_act_dzl_wy_add);

        cl_add.setVisibility(View.GONE);

        if (App.user.role == Const.Parent)
        {
            if (cur_tab_idx == CAT_DZ)
            {
                cl_dz_add.setVisibility(View.VISIBLE);
                cl_wy_add.setVisibility(View.GONE);
            }
            else
            {
                cl_wy_add.setVisibility(View.VISIBLE);
                cl_dz_add.setVisibility(View.GONE);
            }

            // for user is parent
            et_dz_add = findViewById(R.id.et_act_dzl_add_content);
            ib_dz_add_post = findViewById(R.id.ib_act_dzl_add_post);
            btn_wy_2add = findViewById(R.id.btn_act_dzl_wy_2add);

            btn_wy_2add.setOnClickListener(this);
            ib_dz_add_post.setOnClickListener(this);

            cl_add.setVisibility(View.VISIBLE);
        }

        // setting
        lv_dz.setOnItemClickListener(this);
        lv_dz.setEnables(true, true);
        lv_dz.setOnRefreshListener(this);

        tabLayout.addOnTabSelectedListener(this);

        // The first tab is already selected, so selecting it would not call onTabSelected; only a
        // later tab is selected (which fetches through onTabSelected), and tab 0 is fetched
        // directly.
        if (cur_tab_idx > 0)
        {
            tabLayout.getTabAt(cur_tab_idx).select();
        }
        else
        {
            firstGetData();
        }
    }


    @Override
    protected void onResume()
    {
        super.onResume();

        if (inCreate)
        {
            inCreate = false;
        }
        else // resumeWithData
        {
            // On a return from WeiyaoAddActivity or DzWyItemActivity, the visible category's first
            // page is fetched again and replaces its cached list.
            firstGetData();
        }
    }


    void firstGetData()
    {
        ajaxGetData(false, cur_tab_idx, new Funcs.CallbackInterface2() {
            @Override
            public void onCallback(int pcat, Object data)
            {
                refreshLvByData(pcat, data);
            }
        });
    }


    /**
     * The callback gets pcat as captured when the request was made, not the current tab, so a
     * reply that arrives after a tab switch still lands in the right list. On a network failure
     * the callback is not called and only the refresh indicator is ended.
     */
    private void ajaxGetData(boolean isLvLoad, final int pcat, final Funcs.CallbackInterface2 callback)
    {
        String route = pcat == CAT_DZ ? Const.SROUTES.Dingzhu.txt : Const.SROUTES.Weiyao.txt;
        // An empty list has no cursor, so a load there asks for the first page.
        if (isLvLoad && (pcat == CAT_DZ ? dzs : wys).size() > 0)
        {
            // The list's last row is the oldest shown, and that row's time becomes the cursor for
            // the next page.
            Date lastDate = pcat == CAT_DZ ? dzs.get(dzs.size() - 1).opTime : wys.get(wys.size() - 1).opTime;
            long millis = lastDate.getTime();
            // The time is turned into seconds by Funcs.calcSecAdamStamp and sent as the frts query
            // value, so the route becomes route?frts=<seconds>.
            long sec = Funcs.calcSecAdamStamp(millis);
            route = route + String.format("?frts=%s", sec);
        }

        String url = Funcs.combineUrl(Const.server, route);
        App.eHttp.get(url, new AsyncHttpResponseHandler() {
            @Override public void onSuccess(int i, Header[] headers, byte[] bytes)
            {
                parseJsonData(pcat, bytes, new Funcs.CallbackInterface() {
                    @Override public void onCallback(Object data)
                    {
                        callback.onCallback(pcat, data);
                    }
                });
            }
            @Override public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable)
            {
                App.toastShow("网络错误，请稍后重试!");
                lv_dz.onRefreshComplete();
            }
        });
    }


    /**
     * Code 200 turns the "data" array into a Dingzhu or Weiyao list for the callback; Code -1
     * passes null, which the callers treat as "keep what is cached"; a session error sets
     * App.sessionError and closes the screen. Other codes and a JSONException (reported as "no
     * more") make no callback.
     */
    void parseJsonData(int pcat, byte[] bytes, Funcs.CallbackInterface callback)
    {
        JSONObject jo = Funcs.bytesToJson(bytes);
        try
        {
            int code = jo.getInt("Code");
            if (code == 200)
            {
                JSONArray ja = jo.getJSONArray("data");
                if (pcat == CAT_DZ)
                {
                    if (callback != null)
                    {
                        callback.onCallback(Dingzhu.parseList(ja));
                    }
                }
                else if (pcat == 1)
                {
                    if (callback != null)
                    {
                        callback.onCallback(Weiyao.parseList(ja));
                    }
                }
            }
            else if (code == -1)
            {
                if (callback != null)
                {
                    callback.onCallback(null);
                }
            }
            else if (code == Const.Session_Err)
            {
                App.sessionError = true;
                finish();
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            App.toastShow("没有更多");
        }
    }


    /**
     * Replaces the category's whole cached list, or keeps it when data is null. The list view is
     * redrawn only when pcat is the visible tab, so a reply for a hidden tab is stored quietly.
     */
    void refreshLvByData(int pcat, Object data)
    {
        if (data != null)
        {
            if (pcat == CAT_DZ && data != null)
                dzs = (List) data;
            else if (pcat == 1 && data != null)
                wys = (List) data;
        }

        if (pcat == cur_tab_idx)
        {
            lv_dz.setAdapter(listAdapter);
        }
    }


    /**
     * Same as refreshLvByData, but the page is added after the existing rows, keeping newest-first
     * order so the last row stays the oldest.
     */
    void appendData2Lv(int pcat, Object data)
    {
        if (data != null)
        {
            if (pcat == CAT_DZ)
                dzs.addAll((Collection) data);
            else if (pcat == 1)
                wys.addAll((Collection) data);
        }

        if (pcat == cur_tab_idx)
        {
            lv_dz.setAdapter(listAdapter);
        }
    }


    /**
     * Blank text after trimming sends nothing. The body holds the content and the current child's
     * id, and on Code 200 the reply's "data" is the new record's id, which lets the row be shown
     * without fetching the list again.
     */
    void ajaxPostDz()
    {
        final String content = et_dz_add.getText().toString().trim();
        if (content.length() == 0)
        {
            return;
        }

        String route = Const.SROUTES.Dingzhu.txt;
        String url = Funcs.combineUrl(Const.server, route);
        StringEntity stringEntity = null;
        JSONObject jo = new JSONObject();
        try
        {
            jo.put("content", content);
            jo.put("uid", App.user.curChildId);
            stringEntity = new StringEntity(jo.toString(), "UTF-8");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        if (stringEntity == null)
        {
            return;
        }

        App.eHttp.post(this, url, stringEntity, Const.Content_Type_Json, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes)
            {
                JSONObject jo = Funcs.bytesToJson(bytes);
                try {
                    int code = jo.getInt("Code");
                    if (code == 200) {
                        App.toastShow("叮嘱成功!");
                        int id = jo.getInt("data");
                        appendNewDzRow(id, content);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable)
            {
                App.toastShow("网络错误!");
            }
        });
    }


    /**
     * The row is built locally with the current time and the user's own avatar and put at index 0,
     * the newest place; the list view is redrawn only if the Dingzhu tab is visible.
     */
    void appendNewDzRow(int id, String content)
    {
        Dingzhu dz = new Dingzhu();
        dz.content = content;
        dz.opTime = new Date();
        dz.opAvatar = App.user.avatar;
        dz.id = id;

        dzs.add(0, dz);
        if (cur_tab_idx == CAT_DZ)
        {
            lv_dz.setAdapter(listAdapter);
        }
    }


    void nav2WyAddActivity()
    {
        Intent intent = new Intent(this, WeiyaoAddActivity.class);
        startActivity(intent);
    }


    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.ib_act_dzl_add_post:
                {
                    this.ajaxPostDz();
                }
                break;
            case R.id.btn_act_dzl_wy_2add:
                nav2WyAddActivity();
                break;
        }
    }


    /**
     * A parent's add panel is switched to the chosen category. A category is fetched only while
     * its cached list is empty; otherwise passing null redraws the cached rows without a request.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab)
    {
        cur_tab_idx = tab.getPosition();

        if (App.user.isParent())
        {
            cl_add.setVisibility(View.VISIBLE);
            if (cur_tab_idx == CAT_DZ)
            {
                cl_dz_add.setVisibility(View.VISIBLE);
                cl_wy_add.setVisibility(View.GONE);
            }
            else
            {
                cl_wy_add.setVisibility(View.VISIBLE);
                cl_dz_add.setVisibility(View.GONE);
            }
        }

        if ((cur_tab_idx == CAT_DZ && dzs.size() == 0) ||
                (cur_tab_idx == 1 && wys.size() == 0))
        {
            ajaxGetData(false, cur_tab_idx, new Funcs.CallbackInterface2() {
                @Override
                public void onCallback(int pcat, Object data)
                {
                    refreshLvByData(pcat, data);
                }
            });
        }
        else
        {
            refreshLvByData(cur_tab_idx, null);
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab)
    {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab)
    {

    }


    /**
     * The clicked position is used directly as the index into the visible category's list, and the
     * category and record id go to DzWyItemActivity as "cat" and "id".
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
    {
        Intent intent = new Intent(this, DzWyItemActivity.class);
        if (cur_tab_idx == CAT_DZ)
        {
            Dingzhu dz = dzs.get(i);
            intent.putExtra("cat", CAT_DZ);
            intent.putExtra("id", dz.id);
        }
        else if (cur_tab_idx == 1)
        {
            Weiyao wy = wys.get(i);
            intent.putExtra("cat", 1);
            intent.putExtra("id", wy.id);
        }
        startActivity(intent);
    }


    /**
     * Pull-to-refresh asks for the first page (no cursor) and replaces the cached list.
     */
    @Override
    public void onRefreshing(int lvId)
    {
        ajaxGetData(false, cur_tab_idx, new Funcs.CallbackInterface2() {
            @Override
            public void onCallback(int pcat, Object data)
            {
                lv_dz.onRefreshComplete();

                refreshLvByData(pcat, data);
            }
        });
    }

    /**
     * Load-more passes true, so the request carries the last row's time and the result is
     * appended.
     */
    @Override
    public void onLoading(int lvId)
    {
        ajaxGetData(true, cur_tab_idx, new Funcs.CallbackInterface2() {
            @Override
            public void onCallback(int pcat, Object data)
            {
                appendData2Lv(pcat, data);
                lv_dz.onRefreshComplete();
            }
        });
    }


    class DzListAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            List<? extends DzWyBase> list = cur_tab_idx == CAT_DZ ? dzs:wys;
            return list.size();
        }

        @Override
        public Object getItem(int i)
        {
            return ((cur_tab_idx == CAT_DZ ? dzs:wys).get(i));
        }

        @Override
        public long getItemId(int i)
        {
            return i;
        }


        DzRowView rowView;
        /**
         * Rows reuse a recycled view through its tag; rowView is a shared field that is reassigned
         * on every call before use.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            if (view == null)
            {
                view = LayoutInflater.from(DzWyListActivity.this).inflate(R.layout.lv_cell_dz_list, null);
                rowView = new DzRowView(DzWyListActivity.this);

                rowView.iv = view.findViewById(R.id.iv_lvr_dz_item);
                rowView.tv_time = view.findViewById(R.id.tv_lvr_dz_time);
                rowView.tv_name = view.findViewById(R.id.tv_lvr_dz_name);
                rowView.tv_content = view.findViewById(R.id.tv_lvr_dz_content);
                rowView.tv_unread = view.findViewById(R.id.tv_lvr_dz_state_new);

                view.setTag(rowView);
            }
            else
            {
                rowView = (DzRowView)view.getTag();
            }

            DzWyBase ro = (cur_tab_idx == CAT_DZ ? dzs:wys).get(i);

            // 缓存头像
            String avatar = ro.opAvatar;
            // The avatar path is joined with Const.qnserver and loaded by Picasso; a row without
            // an avatar starts no load.
            if (avatar != null)
            {
                String url = Funcs.combineUrl(Const.qnserver, avatar);
                Picasso.with(DzWyListActivity.this).load(url).into(rowView.iv);
            }

            // 赋值各项目
            rowView.tv_name.setText(ro.title);
            rowView.tv_time.setText(Funcs.date2FormatString(ro.opTime, "yyyy/MM/dd HH:mm"));
            rowView.tv_content.setText(ro.content);
            // Reset first because a recycled view may still show the marker from an earlier row;
            // it is shown only when unread is above zero.
            rowView.tv_unread.setVisibility(View.INVISIBLE);
            if (ro.unread > 0)
            {
                rowView.tv_unread.setVisibility(View.VISIBLE);
            }

            return view;
        }
    }

    /**
     * Used only as the tag that holds one row's child views, so getView can skip findViewById on
     * recycled rows.
     */
    class DzRowView extends ConstraintLayout
    {
        ImageView iv;
        TextView tv_name;
        TextView tv_time;
        TextView tv_content;
        TextView tv_unread;

        public DzRowView(Context context) {
            super(context);
        }
    }
}
