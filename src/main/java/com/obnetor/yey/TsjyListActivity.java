/*
 * Lists complaints and suggestions from the server in a RefreshListView, with pull-to-refresh and
 * load-more. onCreate, onRefreshing and onLoading all go through ajaxGetTsjys, which parses the
 * reply with parseData_tsjys. Their callbacks then replace or extend the shared tsjys list and set
 * the adapter again so it redraws. Users whose role is Const.Parent also see a post box;
 * ajaxPostTsjy sends the text and, on success, puts a local entry at the top. Tapping a row opens
 * TsjyItemActivity with that entry's id.
 */
package com.obnetor.yey;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obnetor.yey.model.Const;
import com.obnetor.yey.model.Tsjy;
import com.obnetor.yey.views.AppCompatActivityAutoKb;
import com.obnetor.yey.views.RefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TsjyListActivity extends AppCompatActivityAutoKb implements View.OnClickListener, RefreshListView.OnRefreshListener, AdapterView.OnItemClickListener {
    public ConstraintLayout cl_post;
    public EditText et_content;
    public ImageButton ib_post;
    public RefreshListView lv;

    /**
     * Shared state: callbacks reassign or append to it, and the adapter reads the field on every
     * call, so it sees a reassigned list too.
     */
    public List<Tsjy> tsjys = new ArrayList<>();
    /**
     * The adapter is an inner class reading tsjys through the outer instance, so one instance
     * serves across list replacements.
     */
    public TsjyListAdapter listAdapter = new TsjyListAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tsjy_list);
        Funcs.setMyActionBar(this, "投诉建议");
        lv = findViewById(R.id.lv_act_tsjy);
        lv.setEnables(true, true);
        lv.setOnRefreshListener(this);
        lv.setOnItemClickListener(this);
        cl_post = findViewById(R.id.cl_act_tsjy_post);
        // For other roles, et_content and ib_post stay null. ajaxPostTsjy is reached only through
        // ib_post's click, which is wired only here.
        if(App.user.role == Const.Parent){
            cl_post.setVisibility(View.VISIBLE);
            et_content = findViewById(R.id.et_act_tsjyl_content);
            ib_post = findViewById(R.id.ib_act_tsjyl_post);
            ib_post.setOnClickListener(this);
        }else{
            cl_post.setVisibility(View.GONE);
        }

        // First page: isLoadMore is false, and the result replaces tsjys wholesale.
        ajaxGetTsjys(false, new Funcs.CallbackInterface() {
            @Override
            public void onCallback(Object param) {
                lv.onRefreshComplete();
                tsjys = (List<Tsjy>) param;
                lv.setAdapter(listAdapter);
            }
        });
    }

    @Override
    public void onRefreshing(int lvId) {
        ajaxGetTsjys(false, new Funcs.CallbackInterface() {
            @Override
            public void onCallback(Object param) {
                // Reassigning here replaces the list that ajaxGetTsjys has just cleared with the
                // freshly parsed page.
                tsjys = (List<Tsjy>) param;
                lv.setAdapter(listAdapter);
                lv.onRefreshComplete();
            }
        });
    }

    @Override
    public void onLoading(int lvId) {
        ajaxGetTsjys(true, new Funcs.CallbackInterface() {
            @Override
            public void onCallback(Object param) {
                lv.onRefreshComplete();
                List<Tsjy> tmpList = (List<Tsjy>) param;
                // Load-more appends the page after the existing entries instead of replacing them.
                tsjys.addAll(tmpList);
                lv.setAdapter(listAdapter);
            }
        });
    }

    /**
     * A refresh keeps tsjys until its reply replaces them. Load-more pages from the last item's
     * opTime, and asks for the first page while the list is empty.
     */
    private void ajaxGetTsjys(final boolean isLoadMore, final Funcs.CallbackInterface callback) {
        String route = Const.SROUTES.Tsjy.txt;
        if (isLoadMore && tsjys.size() > 0) {
            // With 20 entries loaded, frts comes from tsjys.get(19).opTime, passed through
            // Funcs.calcSecAdamStamp.
            route += String.format("?frts=%s", Funcs.calcSecAdamStamp(tsjys.get(tsjys.size() - 1).opTime.getTime()));
        }
        String url = Funcs.combineUrl(Const.server, route);
        App.eHttp.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                List listTsjys = parseData_tsjys(responseBody);
                // A refresh empties the list only once its reply has come.
                if (!isLoadMore && listTsjys != null) tsjys.clear();
                // null means a session error, and the screen is already closing.
                if (callback != null && listTsjys != null) callback.onCallback(listTsjys);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                App.toastShow("网络错误");
                // Failure also ends the refresh or loading state, since no callback will run to do
                // it.
                lv.onRefreshComplete();
            }
        });
    }


    private List<Tsjy> parseData_tsjys(byte[] bytes) {
        // Starts empty, so any response other than Code 200 or a session error yields an empty
        // page rather than null.
        List<Tsjy> listTsjy = new ArrayList();
        try {
            JSONObject json = Funcs.bytesToJson(bytes);
            int code = json.getInt("Code");
            if (code == 200) {
                JSONArray data = json.getJSONArray("data");
                int n = data.length();
                for (int i = 0; i < n; i++) {
                    JSONObject jsonTsjy = data.getJSONObject(i);
                    Tsjy tsjy = new Tsjy(jsonTsjy);
                    listTsjy.add(tsjy);
                }
            } else if (code == Const.Session_Err) {
                App.sessionError = true;
                finish();
                // null is the only signal of a session error; ajaxGetTsjys then skips both the
                // clear and the callback.
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Entries parsed before the failing one stay in the returned list, so a partial page
            // can still be shown.
            App.toastShow("没有更多投诉");
        }
        return listTsjy;
    }

    void ajaxPostTsjy(){
        String content = et_content.getText().toString().trim();
        // Blank or whitespace-only text sends nothing and shows no message.
        if(content.length() > 0){
            StringEntity sentity = null;
            try {
                JSONObject json = new JSONObject();
                json.put("content", content);
                sentity = new StringEntity(json.toString(), "UTF-8");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(sentity == null) return;
            String url = Funcs.combineUrl(Const.server, Const.SROUTES.Tsjy.txt);
            App.eHttp.post(this, url, sentity, Const.Content_Type_Json, new AsyncHttpResponseHandler(){
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    JSONObject json = Funcs.bytesToJson(responseBody);
                    // The defaults fail the success check below, so a reply missing Code or data
                    // is ignored silently.
                    int code = 0, id = -1;
                    try {
                        code = (int)json.get("Code");
                        id = json.getInt("data");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Both a 200 code and a positive new id are required; the id is what a tap on
                    // the new row will open.
                    if(code == 200 && id > 0){
                        App.toastShow("发布成功!");
                        // Built locally from the posted text and the returned id instead of
                        // fetching the list again; opName is left unset.
                        Tsjy tsjy = new Tsjy();
                        tsjy.content = content;
                        tsjy.opTime = new Date();
                        tsjy.opAvatar = App.user.avatar;
                        tsjy.id = id;
                        // Inserted at index 0 so the new entry shows at the top, ahead of older
                        // ones.
                        tsjys.add(0, tsjy);
                        lv.setAdapter(listAdapter);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    App.toastShow("网络错误!");
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.ib_act_tsjyl_post){
            ajaxPostTsjy();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The row position is used directly as an index into tsjys.
        Tsjy tsjy = tsjys.get(i);
        Intent intent = new Intent(this, TsjyItemActivity.class);
        intent.putExtra("id", tsjy.id);
        startActivity(intent);
    }

    /**
     * Returns a fixed response in the list format: Code 200 and a data array of three entries,
     * each with id, opuid, opavatar, content, optime and reply_cnt.
     */
    private JSONObject testData_tsjys() {
        JSONObject jdata = new JSONObject();
        try {
            jdata.put("Code", 200);
            List<Map<String, Object>> listTsjys = new ArrayList<Map<String, Object>>();
            listTsjys.add(new HashMap<String, Object>() {{
                put("id", 1);
                put("opuid", 1);
                put("opavatar", "FoVgDX_OWPZSCBz3pF-rO4oQrX1U");
                put("content", "1进行投诉进行投诉进行投诉进行投诉进行投诉进行投诉1");
                put("optime", 1564126242L);
                put("reply_cnt", 3);
            }});
            listTsjys.add(new HashMap<String, Object>() {{
                put("id", 2);
                put("opuid", 1);
                put("opavatar", "FoVgDX_OWPZSCBz3pF-rO4oQrX1U");
                put("content", "2进行投诉进行投诉进行投诉进行投诉进行投诉进行投诉2");
                put("optime", 1564126242L);
                put("reply_cnt", 3);
            }});
            listTsjys.add(new HashMap<String, Object>() {{
                put("id", 3);
                put("opuid", 1);
                put("opavatar", "FoVgDX_OWPZSCBz3pF-rO4oQrX1U");
                put("content", "3进行投诉进行投诉进行投诉进行投诉进行投诉进行投诉3");
                put("optime", 1564126242L);
                put("reply_cnt", 3);
            }});
            jdata.put("data", new JSONArray(listTsjys));
        } catch (JSONException e) {
        }
        return jdata;
    }


    class TsjyListAdapter extends BaseAdapter {
        public TsjyCellView rowView;

        @Override
        public int getCount() {
            return tsjys.size();
        }

        @Override
        public Object getItem(int i) {
            return tsjys.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View v, ViewGroup viewGroup) {
            if (v == null) {
                // Only a brand-new row is inflated and its views looked up; recycled rows take
                // their holder from the tag.
                v = LayoutInflater.from(TsjyListActivity.this).inflate(R.layout.lv_cell_tsjy_list, null);
                rowView = new TsjyCellView(TsjyListActivity.this);
                rowView.iv_head = v.findViewById(R.id.iv_lc_tsjy_head);
                rowView.iv_more = v.findViewById(R.id.iv_lc_tsjy_more);
                rowView.tv_content = v.findViewById(R.id.tv_lc_tsjy_content);
                rowView.tv_time = v.findViewById(R.id.tv_lc_tsjy_time);
                v.setTag(rowView);
            } else {
                rowView = (TsjyCellView) v.getTag();
            }
            Tsjy tsjy = tsjys.get(i);
            // The avatar is loaded on every bind, with no placeholder, so a recycled row shows its
            // old image until the load ends.
            Picasso.with(TsjyListActivity.this).load(Funcs.combineUrl(Const.qnserver, tsjy.opAvatar)).into(rowView.iv_head);
            rowView.tv_time.setText(Funcs.date2FormatString(tsjy.opTime, "yyyy/MM/dd HH:mm"));
            rowView.tv_content.setText(tsjy.content);
            // INVISIBLE rather than GONE keeps the icon's space, so row layout is the same with or
            // without replies.
            if(tsjy.reply_cnt > 0){
                rowView.iv_more.setVisibility(View.VISIBLE);
            }else{
                rowView.iv_more.setVisibility(View.INVISIBLE);
            }
            return v;
        }
    }

    /**
     * Serves here only as a tag holder for a row's views; it is created with a Context but not
     * added to any layout.
     */
    class TsjyCellView extends ConstraintLayout {
        public CircleImageView iv_head, iv_more;
        public TextView tv_time, tv_content;

        public TsjyCellView(Context context) {
            super(context);
        }
    }


}
