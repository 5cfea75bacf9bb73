/*
 * Shows one notice or one Ywtz notice, chosen by whether the intent carries a "route" extra,
 * fetched from the server by the "id" extra. When Code is 200, the response's data object becomes
 * a Gonggao, which fills the text views and, if it has image keys, the image slider. After a
 * successful fetch, a read marker for the item is posted; its result changes nothing on screen
 * unless the request fails.
 */
package com.obnetor.yey;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.TextView;

import com.obnetor.yey.model.Const;
import com.obnetor.yey.model.Gonggao;
import com.obnetor.yey.views.AppCompatActivityAutoKb;
import com.obnetor.yey.views.MyImageSlider.MyImageSliderContainer;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class GonggaoItemActivity extends AppCompatActivityAutoKb {
    ConstraintLayout contains;
    MyImageSliderContainer sliderContainer;
    Gonggao gg;
    int cat = -1;
    String route = Const.SROUTES.Gonggao.txt;
    TextView tv_time, tv_title, tv_content, tv_opname, tv_cat; //tv_cat 类别暂不显示

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gonggao_item);

        sliderContainer = findViewById(R.id.img_slider_container_act_ggi);
        contains = findViewById(R.id.constraintLayout5);
        // The image area stays hidden unless refreshPageData finds usable image keys.
        contains.setVisibility(View.GONE); //默认隐藏
        tv_time = findViewById(R.id.tv_act_ggi_optime);
        tv_title = findViewById(R.id.tv_act_ggi_title);
        tv_content = findViewById(R.id.tv_act_ggi_content);
        tv_opname = findViewById(R.id.tv_act_ggi_opname);

        Intent intent = getIntent();
        // A missing id gives -1; any id that isn't positive skips the fetch, and the page stays
        // blank.
        int id = intent.getIntExtra("id", -1);

        String route = intent.getStringExtra("route");
        if (route != null) {
            this.route = Const.SROUTES.Ywtz.txt;
            Funcs.setMyActionBar(this, "园外通知");
        } else {
            Funcs.setMyActionBar(this, "园内公告");
        }

        if (id > 0) { //有效
            // For example, id 15 becomes "<route>?id=15", which is then joined to the server
            // address.
            String uri = String.format("%s?id=%s", this.route, id);
            App.showLoadingBar(this);
            App.eHttp.get(Funcs.combineUrl(Const.server, uri), new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    App.dismissLoadingBar(GonggaoItemActivity.this);
                    parseJsonData(responseBody);
                    // gg stays null when Code isn't 200 or the JSON can't be read, so nothing is
                    // shown and no read marker is sent.
                    if (gg != null) {
                        refreshPageData();
                        ajaxMarkAsRead();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    App.dismissLoadingBar(GonggaoItemActivity.this);
                    App.toastShow("网络错误");
                }
            });
        }
    }

    void parseJsonData(byte[] responseBody) {
        JSONObject json = Funcs.bytesToJson(responseBody);
        try {
            // A missing Code or data field throws a JSONException, which is only logged.
            if (json.getInt("Code") == 200) {
                JSONObject data = json.getJSONObject("data");
                gg = new Gonggao(data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void refreshPageData() {
        tv_time.setText(Funcs.date2FormatString(gg.opTime, "yyyy/MM/dd HH:mm"));
        tv_title.setText(gg.title);
        tv_content.setText(gg.content);
        tv_opname.setText(gg.opName);

        if (gg.qnids != null && gg.qnids.size() > 0) {
            // When the first key is the text "null", no images are shown, even if later keys
            // exist.
            if (gg.qnids.get(0).equals("null")) {//第一项为"null"字符串时不显示图片
                return; //返回
            }

            contains.setVisibility(View.VISIBLE); //显示
            //设置 MyImageSlider
            sliderContainer.startImagesQnids(gg.qnids);
        }
    }

    private void ajaxMarkAsRead() {
        // The read marker is sent only for a positive id; the type in the query is fixed as "gg".
        if (gg.id > 0) {
            App.eHttp.post(Funcs.combineUrl(Const.server, "/item_read?typ=gg&id=" + gg.id), new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    JSONObject json = Funcs.bytesToJson(responseBody);
                    try {
                        String code = json.get("Code").toString();
                        // The code is parsed, but its value has no effect on the page.
                        Integer.parseInt(code);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Only a failed read marker is reported to the user; success stays silent.
                    App.toastShow("网络错误，请刷新测试");
                }
            });
        }
    }
}
