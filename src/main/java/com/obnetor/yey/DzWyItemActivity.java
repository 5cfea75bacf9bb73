/*
 * Shows one record of one of two categories, loaded from the server by id, with a header
 * describing the record and a list of replies beneath it, and lets the user post a new reply.
 * onCreate reads the id and category from the intent and inflates the matching header. It then
 * fetches the record, parses it into either dz or wy plus the replies list, fills the header and
 * only then attaches the header and adapter to the list. A posted reply is sent as JSON, and on
 * success a local copy built from App.user is put at the top of the same replies list the adapter
 * reads. Tapping a thumbnail opens a full-screen image overlay, and tapping the overlay closes it.
 */
package com.obnetor.yey;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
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

import com.obnetor.yey.model.Const;
import com.obnetor.yey.model.Dingzhu;
import com.obnetor.yey.model.DzWyBase;
import com.obnetor.yey.model.Weiyao;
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

public class DzWyItemActivity extends AppCompatActivityAutoKb implements View.OnClickListener {

    /**
     * Builds a reply from a JSON object, copying only keys that are present. Numeric fields keep
     * -1 and text and date fields stay null when their key is absent. A JSONException stops
     * parsing at the failing key, leaving the fields already read set and the rest at their
     * defaults.
     */
    public static class ReplyP {
        public int id = -1, opUid = -1, opRole = -1, seen = -1;
        public String opName, opAvatar, content;
        public Date opTime;

        public ReplyP() {}

        public ReplyP(JSONObject jo) {
            try {
                if (jo.has("id")) { id = jo.getInt("id"); }
                if (jo.has("opuid")) { opUid = jo.getInt("opuid"); }
                if (jo.has("content")) { content = jo.getString("content"); }
                if (jo.has("opname")) { opName = jo.getString("opname"); }
                if (jo.has("opavatar")) { opAvatar = jo.getString("opavatar"); }
                if (jo.has("oprole")) { opRole = jo.getInt("oprole"); }
                if (jo.has("optime")) { opTime = Funcs.longSec2Date(jo.getLong("optime")); }
                if (jo.has("seen")) { seen = jo.getInt("seen"); }
            } catch (JSONException e){ e.printStackTrace(); }
        }
    }

    /**
     * Record id taken from the intent; -1 when the extra is missing.
     */
    int id = -1;
    /**
     * Chooses the header layout, the request route and whether dz or wy is parsed; every value
     * other than Dz, None included, follows the Wy path.
     */
    DzWyBase.CATS cat = DzWyBase.CATS.None;

    ListView lv_dz;
    EditText et_reply_content;
    ImageButton ib_post;
    ConstraintLayout cl_body;
    ConstraintLayout cl_full;
    ImageView iv_full;

    Dingzhu dz;
    ImageView iv_dz_1, iv_dz_2, iv_dz_3, iv_dz_avatar;
    TextView tv_dz_opname, tv_dz_optime, tv_dz_desc, tv_dz_content;
    ImageView iv_wy_1, iv_wy_2, iv_wy_3, iv_wy_avatar;
    TextView tv_wy_optime, tv_wy_desc, tv_wy_etmc, tv_wy_sfz, tv_wy_djsj, tv_wy_ypmc;
    TextView tv_wy_yply, tv_wy_cqch, tv_wy_yfyl, tv_wy_yyyy, tv_wy_lxr, tv_wy_lxdh;

    Weiyao wy;
    /**
     * Inflated by dzOnCreate or wyOnCreate but attached to the list only after a successful fetch.
     */
    View header;

    /**
     * Shared by parseData_Dz, postOk and the adapter, and kept newest first so the adapter can
     * show it in list order.
     */
    List<DzWyBase.Reply> replies = new ArrayList<>();
    ReplyListAdapter listAdapter = new ReplyListAdapter();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dzwy_item);
        // Panning moves the window so the reply field stays visible above the soft keyboard
        // instead of resizing the layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        Funcs.setMyActionBar(this, "叮嘱");

        Intent intent = getIntent();
        id = intent.getIntExtra("id", -1);
        int ic = intent.getIntExtra("cat", -1);
        if (ic == 1){
            Funcs.setMyActionBar(this, "喂药");
        }
        // The extra is shifted by one before the lookup, so a cat of 1, which also sets the 喂药
        // title, is looked up as 2, and a missing extra (-1) is looked up as 0.
        cat = DzWyBase.getCatI(ic + 1);

        lv_dz = findViewById(R.id.lv_dz_item_replies);
        et_reply_content = findViewById(R.id.et_dz_item_reply_content);
        ib_post = findViewById(R.id.ib_dz_item_img_post);
        cl_body = findViewById(R.id.cl_dz_item_body);
        cl_full = findViewById(R.id.cl_dz_item_img_full);
        iv_full = findViewById(R.id.iv_dz_item_img_full);
        cl_full.setVisibility(View.INVISIBLE);
        cl_full.setOnClickListener(this);
        ib_post.setOnClickListener(this);

        if (cat == DzWyBase.CATS.Dz) {
            dzOnCreate();
        }else{
            wyOnCreate();
        }

        // The header is filled and attached only in this success callback; after a network failure
        // the list gets neither a header nor an adapter.
        ajaxGetDzWy(new Funcs.CallbackInterface() {
            @Override
            public void onCallback(Object data) {
                if (cat == DzWyBase.CATS.Dz) {
                    fillDzHeaderData();
                }else{
                    fillWyHeaderData();
                }
                // The header is added before setAdapter because older platform versions reject
                // headers added after an adapter is set.
                lv_dz.addHeaderView(header);
                lv_dz.setAdapter(listAdapter);
            }
        });
    }

    private void dzOnCreate(){
        header = LayoutInflater.from(DzWyItemActivity.this)
                .inflate(R.layout.view_dz_item_detail, null);
        iv_dz_avatar = header.findViewById(R.id.iv_v_dz_item_avatar);
        tv_dz_optime = header.findViewById(R.id.tv_v_dz_item_optime);
        tv_dz_opname = header.findViewById(R.id.tv_v_dz_item_opname);
        tv_dz_desc = header.findViewById(R.id.tv_v_dz_item_desc);
        tv_dz_content = header.findViewById(R.id.tv_v_dz_item_content);
        iv_dz_1 = header.findViewById(R.id.iv_v_dz_item_iv1);
        iv_dz_2 = header.findViewById(R.id.iv_v_dz_item_iv2);
        iv_dz_3 = header.findViewById(R.id.iv_v_dz_item_iv3);
        iv_dz_1.setOnClickListener(this);
        iv_dz_2.setOnClickListener(this);
        iv_dz_3.setOnClickListener(this);
    }

    private void wyOnCreate(){
        header = LayoutInflater.from(DzWyItemActivity.this)
                .inflate(R.layout.view_wy_item_detail, null);
        iv_wy_avatar = header.findViewById(R.id.iv_v_wy_item_avatar);
        tv_wy_optime = header.findViewById(R.id.tv_v_wy_item_optime);
        tv_wy_desc = header.findViewById(R.id.tv_v_wy_item_desc);

        tv_wy_etmc = header.findViewById(R.id.tv_v_wy_item_etmc);
        tv_wy_sfz = header.findViewById(R.id.tv_v_wy_item_sfz);
        tv_wy_djsj = header.findViewById(R.id.tv_v_wy_item_djsj);
        tv_wy_ypmc = header.findViewById(R.id.tv_v_wy_item_ypmc);
        iv_wy_1 = header.findViewById(R.id.iv_v_wy_item_iv1);
        iv_wy_2 = header.findViewById(R.id.iv_v_wy_item_iv2);
        iv_wy_3 = header.findViewById(R.id.iv_v_wy_item_iv3);
        iv_wy_1.setOnClickListener(this);
        iv_wy_2.setOnClickListener(this);
        iv_wy_3.setOnClickListener(this);

        tv_wy_yply = header.findViewById(R.id.tv_v_wy_item_yply);
        tv_wy_cqch = header.findViewById(R.id.tv_v_wy_item_cqch);
        tv_wy_yfyl = header.findViewById(R.id.tv_v_wy_item_yfyl);
        tv_wy_yyyy = header.findViewById(R.id.tv_v_wy_item_yyyy);
        tv_wy_lxr = header.findViewById(R.id.tv_v_wy_item_lxr);
        tv_wy_lxdh = header.findViewById(R.id.tv_v_wy_item_lxdh);

    }

    /**
     * Builds the category's route with the id, clears the previous objects, masks the body during
     * the request, and on success parses the response before running the callback.
     */
    private void ajaxGetDzWy(Funcs.CallbackInterface callback){
        if (id < 0 || cat == DzWyBase.CATS.None){
            finish();
        }

        String pth;
        if (cat == DzWyBase.CATS.Dz) {
            pth = String.format("%s?id=%s", Const.SROUTES.Dingzhu.txt, id);
        } else {
            pth = String.format("/%s?id=%s", Const.SROUTES.Weiyao.txt, id);
        }

        // Cleared first so that, if parsing fails, the fill methods see null and return early
        // instead of showing an earlier record.
        dz = null;
        wy = null;

        // The mask is hidden in both the success and failure handlers, so it never stays up after
        // a response.
        App.showLoadingMask(cl_body);
        App.eHttp.get(Funcs.combineUrl(Const.server, (pth)), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int code, Header[] hs, byte[] res) {
                App.hideLoadingMask(cl_body);
                parseData_Dz(res);
                if (callback != null){
                    callback.onCallback(null);
                }
            }

            @Override
            public void onFailure(int code, Header[] hs, byte[] res, Throwable e) {
                App.hideLoadingMask(cl_body);
                App.toastShow("网络错误");
            }
        });
    }

    /**
     * Parses the response for either category. Code 200 with data fills dz or wy and rebuilds
     * replies, -1 sets the session error flag and closes the activity, and other codes change
     * nothing.
     */
    private void parseData_Dz(byte[] res){
        JSONObject jo = Funcs.bytesToJson(res);
        try {
            int stt = jo.getInt("Code");
            if (stt == 200){
                if (!jo.has("data")){ finish(); }
                JSONObject data = jo.getJSONObject("data");

                if (data != null){
                    if (cat == DzWyBase.CATS.Dz){
                        dz = new Dingzhu(data.getJSONObject("dz"));
                    }else{
                        wy = new Weiyao(data.getJSONObject("wy"));
                    }

                    // Cleared before refilling so a reload does not duplicate replies.
                    replies.clear();
                    JSONArray rs = null;
                    // A missing or null replies value leaves the list empty instead of throwing.
                    if (data.has("replies") && !Funcs.isNull(data.get("replies"))){
                        rs = data.getJSONArray("replies");
                    }
                    if (rs != null){
                        int le = rs.length();
                        for (int i = 0; i < le; i++) {
                            replies.add(new DzWyBase.Reply(rs.getJSONObject(i)));
                        }
                    }

                    // newest first
                    Collections.sort(replies, new Comparator<DzWyBase.Reply>() {
                        @Override
                        public int compare(DzWyBase.Reply o1, DzWyBase.Reply o2) {
                            // The arguments are swapped to get a descending order: for replies
                            // timed 100 and 200, compare(r100, r200) returns Long.compare(200,
                            // 100) = 1, so the 200 reply comes first.
                            return Long.compare(o2.opTime.getTime(), o1.opTime.getTime());
                        }
                    });

                }
            }else{
                // -1 is treated as an expired session: the flag is set on App and the screen
                // closes.
                if (stt == -1){ App.sessionError = true; finish(); }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns when no record was parsed; otherwise loads the avatar with a placeholder and fills
     * the text views.
     */
    private void fillDzHeaderData(){
        if (dz == null) { return; }
        Picasso.with(DzWyItemActivity.this)
                .load(Funcs.combineUrl(Const.qnserver, dz.opAvatar))
                .placeholder(getResources().getDrawable(R.drawable.icon_head))
                .into(iv_dz_avatar);
        tv_dz_opname.setText(dz.opName);
        tv_dz_desc.setText(String.format("对%s的叮嘱内容如下", dz.stu.name));
        tv_dz_content.setText(dz.content);
        tv_dz_optime.setText(Funcs.date2FormatString(dz.opTime, "yyyy/MM/dd HH:mm"));

        // All three image slots are hidden for this category, so their taps never reach
        // dzViewOnClick.
        this.iv_dz_1.setVisibility(View.GONE);
        this.iv_dz_2.setVisibility(View.GONE);
        this.iv_dz_3.setVisibility(View.GONE);
    }

    /**
     * Returns when no record was parsed; otherwise fills the text fields and shows one thumbnail
     * for each of the first three image ids.
     */
    private void fillWyHeaderData(){
        if (wy == null) { return; }
        Picasso.with(DzWyItemActivity.this)
                .load(Funcs.combineUrl(Const.qnserver, wy.opAvatar))
                .placeholder(getResources().getDrawable(R.drawable.icon_head))
                .into(iv_wy_avatar);
        tv_wy_optime.setText(Funcs.date2FormatString(wy.opTime, "yyyy/MM/dd HH:mm"));

        tv_wy_desc.setText(String.format("%s家长的喂药求助", wy.stu.name));
        tv_wy_etmc.setText(wy.stu.name);
        tv_wy_sfz.setText(wy.stu_sfz);
        tv_wy_djsj.setText(Funcs.date2FormatString(wy.djsj, "yyyy/MM/dd HH:mm"));
        tv_wy_ypmc.setText(wy.ypmc);

        // A value of 0 shows 自带; any other value shows 外购.
        tv_wy_yply.setText((wy.yply == 0 ? "自带" : "外购"));
        // A value of 0 means 餐前, as in the request form's list; any other value shows 餐后.
        tv_wy_cqch.setText(wy.cqch == 0 ? "餐前" : "餐后");
        tv_wy_yfyl.setText(wy.yfyl);
        tv_wy_yyyy.setText(wy.yyyy);
        tv_wy_lxr.setText(wy.lxr);
        tv_wy_lxdh.setText(wy.lxdh);

        // All slots are hidden first and then shown by count, so slots beyond the number of images
        // stay gone.
        this.iv_wy_1.setVisibility(View.GONE);
        this.iv_wy_2.setVisibility(View.GONE);
        this.iv_wy_3.setVisibility(View.GONE);

        // For example, with two image ids le is 2: iv_wy_1 and iv_wy_2 load ids 0 and 1, and
        // iv_wy_3 stays gone.
        int le = wy.qnids.size();
        if (le > 0){
            this.iv_wy_1.setVisibility(View.VISIBLE);
            Picasso.with(DzWyItemActivity.this)
                    .load(Funcs.combineUrl(Const.qnserver, wy.qnids.get(0)))
                    .placeholder(getResources().getDrawable(R.drawable.icon_head))
                    .into(this.iv_wy_1);
        }
        if (le > 1){
            this.iv_wy_2.setVisibility(View.VISIBLE);
            Picasso.with(DzWyItemActivity.this)
                    .load(Funcs.combineUrl(Const.qnserver, wy.qnids.get(1)))
                    .placeholder(getResources().getDrawable(R.drawable.icon_head))
                    .into(this.iv_wy_2);
        }
        if (le > 2){
            this.iv_wy_3.setVisibility(View.VISIBLE);
            Picasso.with(DzWyItemActivity.this)
                    .load(Funcs.combineUrl(Const.qnserver, wy.qnids.get(2)))
                    .placeholder(getResources().getDrawable(R.drawable.icon_head))
                    .into(this.iv_wy_3);
        }
    }

    /**
     * One listener serves the overlay, the post button and every header thumbnail, dispatching on
     * the view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.cl_dz_item_img_full:
                // A tap anywhere on the overlay hides it again.
                cl_full.setVisibility(View.INVISIBLE);
                break;
            case R.id.ib_dz_item_img_post:
                postReply();
                break;

            case R.id.iv_v_dz_item_iv1:
            case R.id.iv_v_dz_item_iv2:
            case R.id.iv_v_dz_item_iv3:
                dzViewOnClick(v.getId());
                break;

            case R.id.iv_v_wy_item_iv1:
            case R.id.iv_v_wy_item_iv2:
            case R.id.iv_v_wy_item_iv3:
                wyViewOnClick(v.getId());
                break;
        }
    }

    /**
     * Maps each thumbnail to the image id at the same index; only thumbnails made visible by
     * fillWyHeaderData can be tapped, so the index exists.
     */
    private void wyViewOnClick(int id){
        switch (id){
            case R.id.iv_v_wy_item_iv1:
                showFullImg(wy.qnids.get(0));
                break;
            case R.id.iv_v_wy_item_iv2:
                showFullImg(wy.qnids.get(1));
                break;
            case R.id.iv_v_wy_item_iv3:
                showFullImg(wy.qnids.get(2));
                break;
        }
    }

    private void dzViewOnClick(int id){}

    /**
     * Sends the trimmed reply text as a JSON body and keeps the post button disabled until the
     * server answers.
     */
    private void postReply(){
        App.hideKeyboard(this);
        final String finalContent = et_reply_content.getText().toString().trim();
        // Whitespace-only input trims to empty and sends nothing.
        if (finalContent.length() == 0) { return; }

        StringEntity ntt = null;
        JSONObject jo = new JSONObject();
        try {
            jo.put("content", finalContent);
            if (jo.length() > 0){ ntt = new StringEntity(jo.toString(), "UTF-8"); }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // ntt stays null only when building the JSON failed, and then nothing is sent.
        if (ntt == null){ return; }

        // Disabled to block repeated posts; every response path below enables it again.
        ib_post.setEnabled(false);

        // The route is the category route, then the reply route, then the id, e.g. id 12 gives
        // "<category route>/<reply route>?id=12".
        String pth = String.format("%s/%s?id=%s",
                (cat == DzWyBase.CATS.Dz ? Const.SROUTES.Dingzhu : Const.SROUTES.Weiyao).txt,
                Const.SROUTES.Reply.txt,
                id);
        final String url = Funcs.combineUrl(Const.server, pth);
        App.eHttp.post(this, url, ntt, Const.Content_Type_Json, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int code, Header[] hs, byte[] res) {
                JSONObject jo = Funcs.bytesToJson(res);
                try {
                    int stt = jo.getInt("Code");
                    if (stt == 200){
                        // On success the list is updated locally and not fetched again.
                        postOk(finalContent);
                    }else{
                        // -1 marks an expired session, as in parseData_Dz.
                        if (stt == -1){ App.sessionError = true; finish(); }
                    }
                }catch (Exception e){
                    App.toastShow("未知错误，请刷新重试");
                }
                // Re-enabled after every handled response, error codes included.
                ib_post.setEnabled(true);
            }

            @Override
            public void onFailure(int code, Header[] hs, byte[] res, Throwable e) {
                App.toastShow("网络错误，稍后重试");
                ib_post.setEnabled(true);
            }
        });
    }

    /**
     * Builds a local reply from the signed-in user with the current time and puts it at index 0,
     * which keeps the newest-first order without another request.
     */
    private void postOk(String content){
        App.toastShow("操作成功");
        DzWyBase.Reply r = new DzWyBase.Reply();
        r.opAvatar = App.user.avatar;
        r.opTime = new Date();
        r.content = content;
        r.opuid = App.user.uid;
        r.opName = App.user.name;
        r.oprole = App.user.role;
        replies.add(0, r);
        // Setting the adapter again makes the list rebuild its rows from replies.
        lv_dz.setAdapter(listAdapter);
    }

    /**
     * Loads the image into the full-size view and shows the overlay that covers the screen.
     */
    private void showFullImg(String qnid){
        Picasso.with(DzWyItemActivity.this)
                .load(Funcs.combineUrl(Const.qnserver, qnid))
                .into(iv_full);
        cl_full.setVisibility(View.VISIBLE);
    }

    /**
     * Holds references to one row's child views and is stored as the row's tag; it is created in
     * getView but never added to a layout.
     */
    class ReplyRowView extends ConstraintLayout {
        ImageView iv_head;
        TextView tv_time, tv_opname;
        TextView tv_typ, tv_content;
        ConstraintLayout cl_ivs;
        ImageView iv_1, iv_2, iv_3;
        public ReplyRowView(Context context) {
            super(context);
        }
    }
    /**
     * Lists replies in their stored order, one inflated cell per row, reusing cells and their
     * holders.
     */
    class ReplyListAdapter extends BaseAdapter {
        /**
         * Shared across calls and reassigned on every getView, so it only refers to the row being
         * bound at that moment.
         */
        ReplyRowView rowView;
        @Override
        public int getCount() {
            return replies.size();
        }

        @Override
        public Object getItem(int position) {
            return replies.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The item id is the position in replies, so ids change when postOk inserts at the
            // top.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new cell is inflated and its views looked up once; a recycled cell returns its
            // holder from the tag.
            if (convertView == null){
                convertView = LayoutInflater.from(DzWyItemActivity.this)
                        .inflate(R.layout.lv_cell_dz_item_reply, null);
                rowView = new ReplyRowView(DzWyItemActivity.this);
                rowView.iv_head = convertView.findViewById(R.id.iv_lvr_dz_i_p_head);
                rowView.tv_time = convertView.findViewById(R.id.tv_v_dz_item_optime);
                rowView.tv_opname = convertView.findViewById(R.id.tv_lvr_dz_i_p_oper);
                rowView.tv_typ = convertView.findViewById(R.id.tv_v_dz_item_desc);
                rowView.tv_content = convertView.findViewById(R.id.tv_v_dz_item_content);
                rowView.cl_ivs = convertView.findViewById(R.id.cl_v_dz_item_ivs);
                rowView.iv_1 = convertView.findViewById(R.id.iv_v_dz_item_iv1);
                rowView.iv_2 = convertView.findViewById(R.id.iv_v_dz_item_iv2);
                rowView.iv_3 = convertView.findViewById(R.id.iv_v_dz_item_iv3);
                convertView.setTag(rowView);
            }else{
                rowView = (ReplyRowView) convertView.getTag();
            }
            // Guards the lookup so an empty list never reads an item.
            if (replies.size() > 0){
                DzWyBase.Reply r = replies.get(position);
                Picasso.with(DzWyItemActivity.this)
                        .load(Funcs.combineUrl(Const.qnserver, r.opAvatar))
                        .placeholder(getResources().getDrawable(R.drawable.icon_head))
                        .into(rowView.iv_head);
                rowView.tv_time.setText(Funcs.date2FormatString(r.opTime, "yyyy/MM/dd HH:mm"));
                // Const.Teacher adds " 老师" after the name; any other role adds " 家长".
                rowView.tv_opname.setText(r.opName + (r.oprole == Const.Teacher ? " 老师" : " 家长"));
                rowView.tv_typ.setText("回复内容如下:");
                rowView.tv_content.setText(r.content);
            }
            return convertView;
        }
    }
}
