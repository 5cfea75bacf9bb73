/*
 * Shows one training activity passed in the launching Intent under the key "px" and sends a
 * sign-up for it. onCreate fills the header views, prefills the child-name field, and wires the
 * button to ajaxBmPost. ajaxBmPost checks a local flag in the "bms" preferences and checks the
 * name. It then posts a JSON body to the Hdbm route with the activity id in the query. On a
 * response Code of 200 it stores the flag and closes the screen.
 */
package com.obnetor.yey;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obnetor.yey.model.Const;
import com.obnetor.yey.model.HuodBase;
import com.obnetor.yey.model.HuodPeixun;
import com.obnetor.yey.model.Student;
import com.obnetor.yey.views.AppCompatActivityAutoKb;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class HuodPxBmActivity extends AppCompatActivityAutoKb {

    /**
     * Set only when the launching Intent carries a "px" extra, and null otherwise; each later use
     * in this class sits behind a null check.
     */
    HuodPeixun px;
    TextView tv_date, tv_title,  tv_state,  tv_remains, tv_pep, tv_money;
    EditText et_stuname;
    Button btn_post;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hd_px_bm);
        Funcs.setMyActionBar(this, "培训活动报名");
        Serializable _px = getIntent().getSerializableExtra("px");
        if (_px != null)
            px = (HuodPeixun)_px;
        tv_date = findViewById(R.id.tv_act_hd_px_bm_date);
        tv_title = findViewById(R.id.tv_act_hd_px_bm_title);
        tv_state = findViewById(R.id.tv_act_hd_px_bm_state);
        tv_remains = findViewById(R.id.tv_act_hd_px_bm_remains);
        tv_pep = findViewById(R.id.tv_act_hd_px_bm_pep);
        tv_money = findViewById(R.id.tv_act_hd_px_bm_money);
        tv_money.setText(px == null ? "" : String.valueOf(px.price));
        et_stuname = findViewById(R.id.et_act_hd_px_bm_stuname);
        btn_post = findViewById(R.id.btn_act_hd_px_bm_post);
        btn_post.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ajaxBmPost();
            }
        });
        if (px != null) {
            tv_date.setText(Funcs.date2FormatString(px.opTime, "yyyy/MM/dd"));
            tv_title.setText(px.title);
            tv_state.setText(px.pep_cnt < px.pep_max?"预约中":"已满");
            tv_pep.setText(String.format("已报%s人 / 最多%s人", px.pep_cnt, px.pep_max));
            tv_money.setText(String.valueOf(px.price));
            // Prefills the name with the signed-in user's first child, or leaves the field empty
            // when getChild(0) returns null.
            Student stu = App.user.getChild(0);
            et_stuname.setText(stu==null?"":stu.name);
        }
    }

    void ajaxBmPost() {
        // Opened without a training (see onCreate), there is nothing to sign up for.
        if (px == null) return;
        // refuse a second registration for the same activity
        SharedPreferences spBms = App.sharedPreferences("bms");

        // The key joins category and id, so activity 17 is looked up as "<CAT_PX>_17"; the same
        // key is written only after a successful post.
        if (spBms.getBoolean(String.format("%s_%s", HuodBase.CAT_PX, px.id), false)) {
            App.toastShow("您已经报名过该活动，请勿重复报名！");
            return;
        }
        String apiName = String.format("%s?hdid=%s", Const.SROUTES.Hdbm.txt, px.id),
                realUrl = Funcs.combineUrl(Const.server, apiName);
        String stuName = et_stuname.getText().toString().trim();
        if (stuName.length() == 0) {
            App.toastShow("姓名未填写");
            return;
        }
        // A name must be at least two characters after trimming; a one-character name ends the
        // submission here with no toast.
        if (stuName.length() < 2) {
            return;
        }
        StringEntity reqEnt = null;
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("cat", HuodBase.CAT_PX);
            jobj.put("et1", stuName);
            // The fee sent is the text tv_money shows, which is px.price as set in onCreate, not a
            // value recomputed here.
            jobj.put("money", String.format("%s", tv_money.getText()));
            jobj.put("yyres", HuodBase.YYRES.YYZ.val);

            reqEnt = new StringEntity(jobj.toString(), "UTF-8");
        } catch (JSONException exp) {
            exp.printStackTrace();
            return;
        }
        if (reqEnt == null)
            return;
        // Stays disabled for the whole request so a second tap cannot send another post; every
        // non-success path below turns it back on.
        btn_post.setEnabled(false);
        App.eHttp.post(this, realUrl, reqEnt, Const.Content_Type_Json, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                JSONObject res = Funcs.bytesToJson(responseBody);
                try {
                    // Any Code other than 200, or a body without an integer Code, falls through to
                    // the failure toast below.
                    if (res.getInt("Code") == 200) {
                        App.toastShow("报名成功");
                        // The flag is recorded only here, so a rejected or failed attempt can be
                        // retried later.
                        App.sharedPreferences("bms").edit().
                                putBoolean(String.format("%s_%s", HuodBase.CAT_PX, px.id), true).
                                apply();

                        finish();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                App.toastShow("报名失败");
                btn_post.setEnabled(true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                App.toastShow("网络错误");
                btn_post.setEnabled(true);
            }
        });
    }
}
