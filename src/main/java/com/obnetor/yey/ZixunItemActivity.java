/*
 * Shows one Zixun item chosen by the "cat" and "id" extras of the starting intent: its title,
 * date, text and up to six images. onCreate hides all six image views, then ajaxGetZx fetches the
 * item by id. On success the response body goes to parseData_zx, which sets the zixun field, and
 * then the callback copies zixun into the views. Without a positive cat and id the activity closes
 * at once.
 */
package com.obnetor.yey;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnetor.yey.model.Const;
import com.obnetor.yey.model.Zixun;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class ZixunItemActivity extends AppCompatActivity {
  public Zixun zixun;
  /**
   * Read from the intent. It must be above 0 for the item to load, but it is not sent in the
   * request.
   */
  public int cat = -1;
  public TextView tv_title, tv_time, tv_content;
  public ImageView iv_1, iv_2, iv_3, iv_4, iv_5, iv_6;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.activity_zixun_item);

    Funcs.setMyActionBar(this, "资讯");

    Intent intent = getIntent();
    cat = intent.getIntExtra("cat", -1);
    int id = intent.getIntExtra("id", -1);

    tv_title = findViewById(R.id.tv_act_zx_item_title);
    tv_time = findViewById(R.id.tv_act_zx_item_time);
    tv_content = findViewById(R.id.tv_act_zx_item_content);

    iv_1 = findViewById(R.id.iv_act_zx_item_1);
    iv_2 = findViewById(R.id.iv_act_zx_item_2);
    iv_3 = findViewById(R.id.iv_act_zx_item_3);
    iv_4 = findViewById(R.id.iv_act_zx_item_4);
    iv_5 = findViewById(R.id.iv_act_zx_item_5);
    iv_6 = findViewById(R.id.iv_act_zx_item_6);
    iv_1.setVisibility(View.GONE);
    iv_2.setVisibility(View.GONE);
    iv_3.setVisibility(View.GONE);
    iv_4.setVisibility(View.GONE);
    iv_5.setVisibility(View.GONE);
    iv_6.setVisibility(View.GONE);
    // Both extras default to -1 when missing, so a missing or non-positive extra closes the
    // activity without a request.
    if (cat > 0 && id > 0) {
      ajaxGetZx(cat, id, new Funcs.CallbackInterface() {
        @Override
        public void onCallback(Object arg) {
          // The callback runs after any successful response, even when parsing failed. zixun can
          // then still be null, and the screen stays empty.
          if (zixun != null) {
            tv_title.setText(zixun.title);
            tv_time.setText(Funcs.date2FormatString(zixun.opTime, "yyyy/MM/dd"));
            tv_content.setText(zixun.content);
            // Each image view is shown only when qnids has an entry at its index. For example,
            // three ids show iv_1 to iv_3, and ids past the sixth are not shown.
            if (zixun.qnids.size() > 0) {
              iv_1.setVisibility(View.VISIBLE);
              Picasso.with(getBaseContext()).load(Funcs.combineUrl(Const.qnserver, zixun.qnids.get(0))).into(iv_1);
            }
            if (zixun.qnids.size() > 1) {
              iv_2.setVisibility(View.VISIBLE);
              Picasso.with(getBaseContext()).load(Funcs.combineUrl(Const.qnserver, zixun.qnids.get(1))).into(iv_2);
            }
            if (zixun.qnids.size() > 2) {
              iv_3.setVisibility(View.VISIBLE);
              Picasso.with(getBaseContext()).load(Funcs.combineUrl(Const.qnserver, zixun.qnids.get(2))).into(iv_3);
            }
            if (zixun.qnids.size() > 3) {
              iv_4.setVisibility(View.VISIBLE);
              Picasso.with(getBaseContext()).load(Funcs.combineUrl(Const.qnserver, zixun.qnids.get(3))).into(iv_4);
            }
            if (zixun.qnids.size() > 4) {
              iv_5.setVisibility(View.VISIBLE);
              Picasso.with(getBaseContext()).load(Funcs.combineUrl(Const.qnserver, zixun.qnids.get(4))).into(iv_5);
            }
            if (zixun.qnids.size() > 5) {
              iv_6.setVisibility(View.VISIBLE);
              Picasso.with(getBaseContext()).load(Funcs.combineUrl(Const.qnserver, zixun.qnids.get(5))).into(iv_6);
            }
          }
        }
      });
    } else {
      this.finish();
    }
  }

  /**
   * The request query holds only the id. On a network failure a toast is shown and the callback
   * never runs.
   */
  private void ajaxGetZx(final int cat, int id, final Funcs.CallbackInterface ci) {
    String url = Const.SROUTES.Zixun.txt + String.format("?id=%s", id);

    App.eHttp.get(Funcs.combineUrl(Const.server, url), new AsyncHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        parseData_zx(responseBody);
        if (ci != null) {
          ci.onCallback(null);
        }
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        App.toastShow("网络错误，请稍后重试!");
      }
    });
  }

  void parseData_zx(byte[] responseData) {
    try {
      JSONObject json = Funcs.bytesToJson(responseData);
      int code = json.getInt("Code");
      // Only Code 200 builds a Zixun from "data". Any other code, or a JSON error, leaves zixun
      // unchanged.
      if (code == 200) {
        JSONObject data = json.getJSONObject("data");
        zixun = new Zixun(data);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
