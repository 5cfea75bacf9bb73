/*
 * Shows one growth record, fetched from the server by the id passed in the intent, and lets the
 * user edit or delete it. onCreate requests the record, parseJsonData turns a Code 200 reply into
 * a Czjl, and refreshPageData fills the header, counts, date, text and image slider from it. The
 * edit button hands the loaded record to CzjlAddActivity. The delete button asks for confirmation
 * and then posts the id with a del flag to the same record route that saving uses.
 */
package com.obnetor.yey.parent;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.TextView;

import com.obnetor.yey.App;
import com.obnetor.yey.Funcs;
import com.obnetor.yey.R;
import com.obnetor.yey.model.Const;
import com.obnetor.yey.model.Czjl;
import com.obnetor.yey.views.AppCompatActivityAutoKb;
import com.obnetor.yey.views.MyImageSlider.MyImageSliderContainer;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class CzjlItemActivity extends AppCompatActivityAutoKb implements View.OnClickListener {

    MyImageSliderContainer sliderContainer;
    TextView tv_stuname, tv_head_title, tv_cnt_t, tv_cnt_p, tv_date, tv_title, tv_content;
    FloatingActionButton fabtn_2edit, fabtn_del;
    Czjl czjl;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_czjl_item);

        Funcs.setMyActionBar(this, "成长记录");

        sliderContainer = findViewById(R.id.img_slider_container_act_czjli);
        tv_stuname = findViewById(R.id.tv_act_czjli_head_name);
        tv_head_title = findViewById(R.id.tv_act_czjli_head_title);
        tv_cnt_t = findViewById(R.id.tv_act_czjli_cnt_t);
        tv_cnt_p = findViewById(R.id.tv_act_czjli_cnt_p);
        tv_date = findViewById(R.id.tv_act_czjli_date);
        tv_title = findViewById(R.id.tv_act_czjli_title);
        tv_content = findViewById(R.id.tv_act_czjli_content);
        fabtn_2edit = findViewById(R.id.fabtn_act_czjli_2edit);
        fabtn_del = findViewById(R.id.fabtn_act_czjli_del);

        fabtn_2edit.setOnClickListener(this);
        fabtn_del.setOnClickListener(this);

        // A missing id gives -1, so no request is made and the page stays empty.
        int czjlid = getIntent().getIntExtra("id", -1);
        if (czjlid > 0) {
            // Example: for id 7 the path is the record route followed by ?id=7.
            String path = String.format("%s?id=%s", Const.SROUTES.Czjl.txt, czjlid);
            String url = Funcs.combineUrl(Const.server, path);
            App.showLoadingBar(this);
            App.eHttp.get(url, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    App.dismissLoadingBar(CzjlItemActivity.this);
                    // refreshPageData reads czjl without a null check, so it runs only when the
                    // parse set it; a reply without Code 200 leaves the page empty.
                    parseJsonData(responseBody);
                    if (czjl != null) refreshPageData();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    App.dismissLoadingBar(CzjlItemActivity.this);
                    App.toastShow("网络错误");
                }
            });
        }
    }

    /**
     * Leaves czjl unchanged when Code is not 200 or a field is missing.
     */
    void parseJsonData(byte[] responseBody) {
        JSONObject jsonObj = Funcs.bytesToJson(responseBody);
        try {
            if (jsonObj.getInt("Code") == 200) {
                JSONObject jobj = jsonObj.getJSONObject("data");
                czjl = new Czjl(jobj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void refreshPageData() {
        tv_stuname.setText(czjl.stuName);
        tv_head_title.setText(czjl.title);
        // The counts shown are the content length in characters and the number of image ids
        // (none when the ids are ["null"]).
        tv_cnt_t.setText(String.valueOf(czjl.content.length()));
        tv_cnt_p.setText(String.valueOf(czjl.qnids.contains("null") ? 0 : czjl.qnids.size()));
        tv_date.setText(Funcs.date2FormatString(czjl.opTime, "yyyy/MM/dd"));
        tv_title.setText(czjl.title);
        tv_content.setText(czjl.content);

        // The slider is shown only when the first id is a real one; otherwise GONE removes it from
        // the layout.
        if (czjl.qnids != null && czjl.qnids.size() > 0 && !"null".equals(czjl.qnids.get(0))) {
            sliderContainer.setVisibility(View.VISIBLE);
            sliderContainer.startImagesQnids(czjl.qnids);
        } else {
            sliderContainer.setVisibility(View.GONE);
        }
    }

    /**
     * ajaxDelete runs only after the user confirms the dialog.
     */
    void deleteCzjl() {
        App.confirm(this, "确定删除本记录？", new Funcs.DelayCallbackInterface() {
            @Override
            public void onDelayFinished() {
                ajaxDelete();
            }
        });
    }

    /**
     * Does nothing unless a record with a positive id was loaded. The body carries that id and del
     * set to 1, goes to the record route, and the screen closes only on Code 200.
     */
    void ajaxDelete() {
        if (czjl != null && czjl.id > 0) {
            String url = Funcs.combineUrl(Const.server, String.format("%s", Const.SROUTES.Czjl.txt));
            StringEntity ent = null;
            JSONObject jobj = new JSONObject();
            try {
                jobj.put("id", czjl.id);
                jobj.put("del", 1);

                if (jobj.length() > 0) {
                    ent = new StringEntity(jobj.toString(), "UTF-8");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            App.eHttp.post(this, url, ent, Const.Content_Type_Json, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    JSONObject jsonObj = Funcs.bytesToJson(responseBody);
                    try {
                        if (jsonObj.getInt("Code") == 200) {
                            App.toastShow("删除成功");
                            finish();
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    App.toastShow("删除失败，请重试");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    App.toastShow("网络错误");
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fabtn_act_czjli_2edit:
                Intent intent = new Intent(this, CzjlAddActivity.class);
                // czjl is null if the load failed, and CzjlAddActivity then opens as for a new
                // record.
                intent.putExtra("czjl", czjl);
                startActivity(intent);
                break;
            case R.id.fabtn_act_czjli_del:
                deleteCzjl();
                break;
            default:
                break;
        }
    }
}
