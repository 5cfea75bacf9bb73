/*
 * Shows a single library entry. onCreate reads the id extra and, when it is positive, fetches the
 * entry from the server under a loading mask. A Code 200 reply becomes a Zilk held in zlk, and
 * refreshPage copies its fields into the views, while any other code closes the screen. Without a
 * positive id nothing is fetched, and the layout stays as inflated.
 */
package com.obnetor.yey;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnetor.yey.model.Const;
import com.obnetor.yey.model.Zilk;
import com.obnetor.yey.views.AppCompatActivityAutoKb;
import com.obnetor.yey.views.MyImageSlider.MyImageSliderContainer;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class ZlkItemActivity extends AppCompatActivityAutoKb {
    ConstraintLayout rootLayout;
    TextView tv_title, tv_oper, tv_time, tv_content;
    ImageView iv;
    MyImageSliderContainer sliderContainer;

    // data
    Zilk zlk;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Funcs.setMyActionBar(this, "资料库");

        setContentView(R.layout.activity_zlk_item);

        rootLayout = findViewById(R.id.cl_zk_t_i_root1);

        tv_title = findViewById(R.id.tv_act_zlk_item_title);
        tv_oper = findViewById(R.id.tv_act_zlk_item_opname);
        tv_time = findViewById(R.id.tv_act_zlk_item_time);
        tv_content = findViewById(R.id.tv_act_zlk_item_content);

        sliderContainer = findViewById(R.id.slc_act_zlk_item);

        // The default -1 and any id of 0 or less skip the request.
        int zid = getIntent().getIntExtra("id", -1);
        if(zid>0){
            ajaxGetZk(zid);
        }
    }

    private void ajaxGetZk(int id){
        // The mask is hidden first in both the success and the failure callback, so a reply that
        // fails to parse still leaves the page usable.
        App.showLoadingMask(App.getRootView(this));
        String tmproute = String.format("%s?id=%s",
                Const.SROUTES.Zlk.txt, id);
        String url = Funcs.combineUrl(Const.server, tmproute);
        App.eHttp.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                App.hideLoadingMask(ZlkItemActivity.this);
                parseJsonData(responseBody);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                App.hideLoadingMask(ZlkItemActivity.this);
                App.toastShow("网络错误，请稍后重试");
            }
        });
    }

    void parseJsonData(byte[] responseBody){
        JSONObject json = Funcs.bytesToJson(responseBody);
        try {
            int code = json.getInt("Code");
            if(code==200) {
                JSONObject data = json.getJSONObject("data");
                zlk = new Zilk(data);


                // 刷新页面
                refreshPage();
            }else{
                finish();
            }
        }catch (JSONException e){
            // A body without Code or data is only logged, and the page keeps its layout text.
            e.printStackTrace();
        }
    }

    private void refreshPage(){
        if(zlk!=null){
            tv_title.setText(zlk.title);
            tv_oper.setText(zlk.opName);
            tv_time.setText(Funcs.date2FormatString(zlk.opTime, "yyyy/MM/dd"));
            tv_content.setText(zlk.content);
            // The slider is hidden when the entry has no image ids, whether null or empty, so no
            // blank slider area remains.
            if(zlk.qnids!=null&&zlk.qnids.size()>0){
                sliderContainer.startImagesQnids(zlk.qnids);
            }else{
                sliderContainer.setVisibility(View.GONE);
            }
        }
    }
}
