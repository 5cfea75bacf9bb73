/*
 * Shows one notice or homework item. It reads an id and a category from the launching intent,
 * fetches that item from the server route for its category, fills the text views and then posts a
 * read marker. The parsed item is kept in tz, which refreshPageData and ajaxMarkAsRead both read,
 * so both run only after a fetch that returns Code 200.
 */
package com.obnetor.yey;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.TextView;

import com.obnetor.yey.model.Const;
import com.obnetor.yey.model.TzZyT2PBase;
import com.obnetor.yey.views.AppCompatActivityAutoKb;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class TzZyItemActivity extends AppCompatActivityAutoKb{
    /**
     * Decoded from the intent's "cat" value. It picks both the fetch route and the read-marker
     * type.
     */
    TzZyT2PBase.CATS cat = TzZyT2PBase.CATS.None;
    TextView tv_cat,tv_time,tv_title,tv_content,tv_oper;

    TzZyT2PBase tz;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tzzy_item);

        tv_cat = findViewById(R.id.tv_act_tzzyi_cat);
        tv_time = findViewById(R.id.tv_act_tzzyi_optime);
        tv_title = findViewById(R.id.tv_act_tzzyi_title);
        tv_content = findViewById(R.id.tv_act_tzzyi_content);
        tv_oper = findViewById(R.id.tv_act_tzzyi_opname);

        Intent intent = getIntent();
        // Both extras default to -1, so a missing extra fails the check below and no request is
        // sent.
        int id = intent.getIntExtra("id",-1);
        int i_cat = intent.getIntExtra("cat",-1);
        cat = TzZyT2PBase.getCatByValue(i_cat);

        // A None category or an id of zero or less closes the activity before any view is filled
        // or request made.
        if (cat==TzZyT2PBase.CATS.None||id<=0){
            finish();
            return;
        }

        // For a notice with id 7 this gives the notice route followed by "?id=7". Any other
        // category uses the homework route.
        String seg = String.format("%s?id=%s",cat== TzZyT2PBase.CATS.Tz? Const.SROUTES.Tongzhi.txt:Const.SROUTES.Zuoye.txt,id);
        String url = Funcs.combineUrl(Const.server,seg);
        App.showLoadingBar(TzZyItemActivity.this);
        App.eHttp.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                App.dismissLoadingBar(TzZyItemActivity.this);
                JSONObject json = Funcs.bytesToJson(responseBody);
                try {
                    // Any other Code leaves the views empty and shows no message.
                    if (json.getInt("Code")==200){
                        tz = new TzZyT2PBase(json.getJSONObject("data"));
                        refreshPageData();
                        // Runs only after the page is filled, so an item is marked read only once
                        // its content has been loaded.
                        ajaxMarkAsRead();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                App.hideLoadingMask(App.getRootView(TzZyItemActivity.this));
                App.toastShow("网络错误");
            }
        });

    }

    /**
     * Reads tz, so it must not run before a successful fetch has set it.
     */
    private void refreshPageData(){
        tv_cat.setText(cat== TzZyT2PBase.CATS.Tz? "通知":"作业");
        tv_time.setText(Funcs.date2FormatString(tz.opTime,"yyyy/MM/dd HH:mm"));
        tv_title.setText(tz.title);
        tv_content.setText(tz.content);
        tv_oper.setText(tz.opName);
    }

    private void ajaxMarkAsRead(){
        // A parsed id of zero or less sends no read marker.
        if (tz.id>0) {
            // typ is "tz" for notices and "zy" for everything else. A homework item with id 12
            // posts to "/item_read?typ=zy&id=12".
            String url = Funcs.combineUrl(Const.server, "/item_read?typ="+(cat== TzZyT2PBase.CATS.Tz?"tz":"zy")+"&id="+tz.id);
            App.eHttp.post(url, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    JSONObject json = Funcs.bytesToJson(responseBody);
                    try {
                        int code = Integer.parseInt(json.get("Code").toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    App.toastShow("网络错误，请刷新测试");
                }
            });
        }
    }

}
