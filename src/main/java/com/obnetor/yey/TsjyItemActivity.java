/*
 * Shows one complaint and its replies, and lets the user post a new reply. onCreate reads the "id"
 * extra and closes at once if it is 0 or less. Otherwise ajaxGetTsjy fetches the record, and
 * parseData_tsjy fills tsjy and the replies list. The callback then builds a header from tsjy and
 * attaches the adapter, which draws replies. ajaxPostReply sends a reply for tsjy.id, and on
 * success appendNewReply puts a local copy at the top without fetching again.
 */
package com.obnetor.yey;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obnetor.yey.model.Const;
import com.obnetor.yey.model.Tsjy;
import com.obnetor.yey.views.AppCompatActivityAutoKb;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TsjyItemActivity extends AppCompatActivityAutoKb implements View.OnClickListener {
    public TextView tv_opname, tv_optime, tv_content;
    public ImageView iv_head;
    public EditText et_reply;
    public ImageButton ib_reply;
    public ListView lv;

    /**
     * Header row built from tsjy; it is created only after the fetch succeeds, so its text is
     * never set from the empty placeholder record.
     */
    View v_header;
    TsjyReplyListAdapter listAdapter = new TsjyReplyListAdapter();

    /**
     * Empty until parseData_tsjy replaces it; its id is what ajaxPostReply puts in the reply URL.
     */
    Tsjy tsjy = new Tsjy();
    /**
     * Shared with TsjyReplyListAdapter, which reads it directly on every getCount and getView
     * call.
     */
    List<Tsjy.TsjyReply> replies = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Funcs.setMyActionBar(this, "投诉意见");
        // Keeps the soft keyboard closed when the screen opens, even though the reply box is on
        // it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.activity_tsjy_item);

        int id = getIntent().getIntExtra("id", -1);

        lv = findViewById(R.id.lv_act_tsjy_item);
        et_reply = findViewById(R.id.et_act_tsjy_item_reply);
        // Each focus change, gained or lost, calls App.hideKeyboard.
        et_reply.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                App.hideKeyboard(TsjyItemActivity.this);
            }
        });
        ib_reply = findViewById(R.id.ib_act_tsjy_item_reply);
        ib_reply.setOnClickListener(this);

        // The views are bound before this check, so finish() leaves nothing half set up, and no
        // request is made for an invalid id.
        if(id <= 0) {
            Toast.makeText(this, "id无效", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        ajaxGetTsjy(id, new Funcs.CallbackInterface() {
            @Override
            public void onCallback(Object param) {
                appendHeaderView();
                // The header is added before setAdapter because older ListView versions reject
                // addHeaderView once an adapter is set.
                lv.setAdapter(listAdapter);
            }
        });
    }

    private void appendHeaderView(){
        v_header = LayoutInflater.from(this).inflate(R.layout.view_tsjy_item, null);
        iv_head = v_header.findViewById(R.id.iv_v_tsjy_item_head);
        tv_optime = v_header.findViewById(R.id.tv_v_tsjy_item_optime);
        tv_opname = v_header.findViewById(R.id.tv_v_tsjy_item_name);
        tv_content = v_header.findViewById(R.id.tv_v_tsjy_item_content);

        Picasso.with(this).load(Funcs.combineUrl(Const.qnserver, tsjy.opAvatar))
                .placeholder(R.drawable.icon_head)
                .into(iv_head);
        tv_optime.setText(Funcs.date2FormatString(tsjy.opTime, "yyyy/MM/dd HH:mm"));
        // The name falls back to "我" only when both names are present and equal; the null checks
        // keep equals from failing on a missing name.
        tv_opname.setText(String.format("%s的投诉建议", (tsjy.opName != null && App.user.name != null && tsjy.opName.equals(App.user.name))?"我":tsjy.opName));
        tv_content.setText(tsjy.content);
        // As a header, this view takes position 0 in the ListView, ahead of the adapter's replies.
        lv.addHeaderView(v_header);
    }

    private void ajaxGetTsjy(int id, final Funcs.CallbackInterface callback) {
        // For example, id 42 gives the Tsjy route followed by "?id=42".
        String path = String.format("%s?id=%s", Const.SROUTES.Tsjy.txt, id);
        String url = Funcs.combineUrl(Const.server, path);
        App.eHttp.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                parseData_tsjy(responseBody);
                // The callback runs after parsing has filled tsjy and replies, so the header and
                // adapter see the new data.
                if (callback != null) callback.onCallback(null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                App.toastShow("网络错误");
            }
        });
    }

    private void parseData_tsjy(byte[] bytes) {
        try {
            JSONObject json = Funcs.bytesToJson(bytes);
            int code = json.getInt("Code");
            if (code == 200) {
                JSONObject data = json.getJSONObject("data");
                JSONObject j_tsjy = null;
                JSONArray j_reply = null;
                // A missing key and a JSON null are treated the same, and the screen closes below.
                if (data.has("tsjy") && !Funcs.isNull(data.get("tsjy"))) {
                    j_tsjy = data.getJSONObject("tsjy");
                }
                if (j_tsjy == null) {
                    finish();
                    return;
                }
                tsjy = new Tsjy(j_tsjy);
                // The list is cleared only once a complaint is present, so an early return leaves
                // the old replies in place.
                replies.clear();
                if (data.has("replies") && !Funcs.isNull(data.get("replies"))) {
                    j_reply = data.getJSONArray("replies");
                }
                if (j_reply != null) {
                    int n = j_reply.length();
                    for (int idx = 0; idx < n; idx++) {
                        replies.add(new Tsjy.TsjyReply(j_reply.getJSONObject(idx)));
                    }
                }
                Collections.sort(replies, new Comparator<Tsjy.TsjyReply>() {
                    //按从大到小排序
                    @Override
                    public int compare(Tsjy.TsjyReply td1, Tsjy.TsjyReply td2) {
                        // With optimes of 100 and 200, compare(100, 200) returns compare(200, 100)
                        // = 1, so 200 sorts first.
                        return Long.compare(td2.optime.getTime(), td1.optime.getTime());
                    }
                });
            } else if (code == Const.Session_Err) {
                // Flags the session failure app-wide and closes this screen; any other non-200
                // code leaves tsjy and replies unchanged.
                App.sessionError = true;
                finish();
            }
        } catch (JSONException e) {
            // Any missing key or wrong type in the reply lands here, shows a toast and closes the
            // screen.
            e.printStackTrace();
            App.toastShow("没有找到投诉");
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.ib_act_tsjy_item_reply){
            ajaxPostReply();
        }
    }

    private void ajaxPostReply(){
        String content = et_reply.getText().toString().trim();
        // Blank or whitespace-only input is dropped with no message.
        if(content.length() == 0) return;
        // Gives the Tsjy route, then the Reply route, then "?id=" with the loaded complaint's id.
        String path = String.format("%s/%s?id=%s", Const.SROUTES.Tsjy.txt,
                Const.SROUTES.Reply.txt, tsjy.id);
        String url = Funcs.combineUrl(Const.server, path);

        StringEntity sentity = null;
        try{
            JSONObject json = new JSONObject();
            json.put("content", content);
            sentity = new StringEntity(json.toString(), "UTF-8");
        }catch (Exception e){
        }
        // If building the JSON body failed, nothing is sent.
        if(sentity == null) return;
        App.eHttp.post(this, url, sentity, Const.Content_Type_Json, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                JSONObject json = Funcs.bytesToJson(responseBody);
                try {
                    int code = json.getInt("Code");
                    if(code == 200){
                        App.toastShow("提交成功");
                        // The local copy is added only on Code 200. Other codes and parse errors
                        // are dropped silently.
                        appendNewReply(content);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                App.toastShow("提交失败，请稍后再试！");
            }
        });
    }

    private void appendNewReply(String content){
        Tsjy.TsjyReply reply = new Tsjy.TsjyReply();
        reply.content = content;
        reply.opAvatar = App.user.avatar;
        reply.optime = new Date();
        // With opName "我", getView formats this as "我的回复", whatever App.user.name holds.
        reply.opName = "我";
        // newest first, as sorted in parseData_tsjy
        replies.add(0, reply);
        // Setting the adapter again makes the list re-read replies. The header stays because it
        // belongs to the ListView.
        lv.setAdapter(listAdapter);
    }

    private class TsjyReplyListAdapter extends BaseAdapter {
        /**
         * Holds the views of the row bound most recently; each row keeps its own holder as its
         * view tag.
         */
        TsjyReplyCellView rowView;
        @Override
        public int getCount() {
            return replies.size();
        }

        @Override
        public Object getItem(int i) {
            return replies.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, so ids shift when a reply is inserted at the top.
            return i;
        }

        @Override
        public View getView(int i, View v, ViewGroup viewGroup) {
            if(v == null){
                // Reply rows reuse the header's layout, so each reply is drawn like the complaint
                // itself.
                v = LayoutInflater.from(TsjyItemActivity.this).inflate(R.layout.view_tsjy_item, null);
                rowView = new TsjyReplyCellView();
                rowView.iv_head = v.findViewById(R.id.iv_v_tsjy_item_head);
                rowView.tv_optime = v.findViewById(R.id.tv_v_tsjy_item_optime);
                rowView.tv_content = v.findViewById(R.id.tv_v_tsjy_item_content);
                rowView.tv_name = v.findViewById(R.id.tv_v_tsjy_item_name);
                v.setTag(rowView);
            }else{
                rowView = (TsjyReplyCellView)v.getTag();
            }
            Tsjy.TsjyReply reply = replies.get(i);
            // With a null opAvatar, the ImageView is left as it is and no image load starts.
            if(reply.opAvatar != null){
                Picasso.with(TsjyItemActivity.this).load(Funcs.combineUrl(Const.qnserver, reply.opAvatar)).into(rowView.iv_head);
            }
            rowView.tv_optime.setText(Funcs.date2FormatString(reply.optime, "yyyy/MM/dd HH:mm"));
            rowView.tv_content.setText(reply.content);
            if(reply.opName != null){
                rowView.tv_name.setText(String.format("%s的回复", (reply.opName.equals(App.user.name))?"我":reply.opName));
            }
            return v;
        }
    }

    /**
     * Caches a reply row's four views so a recycled row needs no findViewById calls.
     */
    private class TsjyReplyCellView{
        public ImageView iv_head;
        public TextView tv_optime, tv_content, tv_name;

        public TsjyReplyCellView(){

        }
    }

}
