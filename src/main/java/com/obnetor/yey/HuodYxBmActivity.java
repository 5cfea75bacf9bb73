/*
 * Shows one study-tour activity from the launching Intent's "yx" extra and sends a sign-up for one
 * or two children plus an accompanying adult. onCreate fills the header, prefills child 1 from the
 * user's first child, and hides the second child's section. A focus listener on the child-count
 * field clamps the count to 1 or 2 and stores it in etn. The same listener recomputes the fee and
 * shows or hides that section. ajaxBmPost reads etn to decide whether child 2 is checked and sent,
 * checks the local "bms" flag, and posts JSON to the Hdbm route. On a Code of 200 it saves the
 * flag and finishes.
 */
package com.obnetor.yey;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obnetor.yey.model.Const;
import com.obnetor.yey.model.HuodBase;
import com.obnetor.yey.model.HuodYouxue;
import com.obnetor.yey.model.Student;
import com.obnetor.yey.views.AppCompatActivityAutoKb;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class HuodYxBmActivity extends AppCompatActivityAutoKb {

    HuodYouxue yx;
    TextView tv_date, tv_title,  tv_state,  tv_remains, tv_pep, tv_money;
    /**
     * Child count used by the fee and by ajaxBmPost. It changes only in the focus listener, so
     * until the count field first loses focus it stays 0. ajaxBmPost treats 0 like one child,
     * since only etn == 2 adds child 2.
     */
    int etn;
    EditText et_cnt_et, et_et1_name, et_et1_sfz, et_et2_name, et_et2_sfz;
    EditText et_cr_name, et_cr_sfz, et_cr_phone;
    ConstraintLayout cl_et2;
    Button btn_post;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hd_yx_bm);
        Funcs.setMyActionBar(this, "游学活动报名");
        Serializable _yx = getIntent().getSerializableExtra("yx");
        if (_yx != null)
            yx = (HuodYouxue)_yx;
        tv_date = findViewById(R.id.tv_act_hd_yx_bm_date);
        tv_title = findViewById(R.id.tv_act_hd_yx_bm_title);
        tv_state = findViewById(R.id.tv_act_hd_yx_bm_state);
        tv_remains = findViewById(R.id.tv_act_hd_yx_bm_remains);
        tv_pep = findViewById(R.id.tv_act_hd_yx_bm_pep);
        tv_money = findViewById(R.id.tv_act_hd_yx_bm_money);
        et_cnt_et = findViewById(R.id.et_act_hd_yx_bm_num_et);
        et_et1_name = findViewById(R.id.et_act_hd_yx_bm_et1_name);
        et_et1_sfz = findViewById(R.id.et_act_hd_yx_bm_et1_sfz);
        et_et2_name = findViewById(R.id.et_act_hd_yx_bm_et2_name);
        et_et2_sfz = findViewById(R.id.et_act_hd_yx_bm_et2_sfz);
        et_cr_name = findViewById(R.id.et_act_hd_yx_bm_cr_name);
        et_cr_sfz = findViewById(R.id.et_act_hd_yx_bm_cr_sfz);
        et_cr_phone = findViewById(R.id.et_act_hd_yx_bm_cr_phone);
        cl_et2 = findViewById(R.id.cl_act_hd_yx_bm_et2);
        // Hidden at start because the screen opens with one child; the focus listener shows it
        // when the count becomes 2.
        cl_et2.setVisibility(View.GONE);
        btn_post = findViewById(R.id.btn_act_hd_yx_bm_post);
        btn_post.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ajaxBmPost();
            }
        });
        et_cnt_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Only the moment focus leaves the field matters; gaining focus does nothing.
                if (b)
                    return;
                // child count is limited to 1..2; recompute price and show the second child's fields
                String en = et_cnt_et.getText().toString().trim();
                etn = 1;
                try {
                    // Examples: "5" becomes 2, and "0" or "-3" becomes 1. "abc" or an empty field
                    // throws NumberFormatException and falls to 1 in the catch.
                    etn = Integer.parseInt(en);
                    if (etn > 2) {
                        etn = 2;
                        et_cnt_et.setText("2");
                    } else if (etn < 1) {
                        etn = 1;
                        et_cnt_et.setText("1");
                    }
                } catch (NumberFormatException e) {
                    et_cnt_et.setText(String.valueOf(1));
                    etn = 1;
                    et_cnt_et.setText("1");
                }
                // Fee is one adult plus etn children: with price_adult 100 and price_stu 50, two
                // children give 100 + 2*50 = 200.
                tv_money.setText(String.valueOf(yx.price_adult + etn * yx.price_stu));
                if (etn == 2) {
                    // Child 2's fields are cleared each time focus leaves the count field with the
                    // count at 2. Anything typed there earlier is lost on a later visit to the
                    // count field.
                    et_et2_name.setText(null);
                    et_et2_sfz.setText(null);
                    cl_et2.setVisibility(View.VISIBLE);
                } else
                    cl_et2.setVisibility(View.GONE);
            }
        });
        if (yx != null) {
            tv_date.setText(Funcs.date2FormatString(yx.opTime, "yyyy/MM/dd"));
            tv_title.setText(yx.title);
            tv_state.setText(yx.pep_cnt < yx.pep_max?"预约中":"已满");
            tv_pep.setText(String.format("已报%s人 / 最多%s人", yx.pep_cnt, yx.pep_max));
            // The first fee assumes one child, matching the "1" put in the count field below.
            // setText does not fire the focus listener, so etn is not updated by it.
            tv_money.setText(String.valueOf(yx.price_adult + yx.price_stu));

            Student stu = App.user.getChild(0);
            et_et1_name.setText(stu==null?"":stu.name);
            et_cnt_et.setText("1");
        }
    }

    void ajaxBmPost() {
        // Opened without a tour (see onCreate), there is nothing to sign up for.
        if (yx == null) return;
        // refuse a second registration for the same activity
        SharedPreferences spBms = App.sharedPreferences("bms");

        // The key uses CAT_YX, so a tour and a training with the same id keep separate flags.
        if (spBms.getBoolean(String.format("%s_%s", HuodBase.CAT_YX, yx.id), false)) {
            App.toastShow("您已经报名过该活动，请勿重复报名！");
            return;
        }
        String apiName = String.format("%s?hdid=%s", Const.SROUTES.Hdbm.txt, yx.id),
                realUrl = Funcs.combineUrl(Const.server, apiName);

        String cr_name = et_cr_name.getText().toString().trim(),
                cr_sfz = et_cr_sfz.getText().toString().trim(),
                cr_phone = et_cr_phone.getText().toString().trim(),
                et1_name = et_et1_name.getText().toString().trim(),
                et1_sfz = et_et1_sfz.getText().toString().trim(),
                et2_name = et_et2_name.getText().toString().trim(),
                et2_sfz = et_et2_sfz.getText().toString().trim();

        // Checks run in order: child 1, then child 2 only when etn is 2, then the adult. The first
        // incomplete item stops the post with its own toast.
        if (et1_name.length() == 0 || et1_sfz.length() == 0) {
            App.toastShow("儿童1资料未填写完整");
            return;
        }
        if (etn == 2 && (et2_name.length() == 0 || et2_sfz.length() == 0)) {
            App.toastShow("儿童2资料未填写完整");
            return;
        }
        // The phone must also pass Funcs.checkValidMobile; a failing number gets the same
        // incomplete-adult message.
        if (cr_name.length() == 0 || cr_sfz.length() == 0 || !Funcs.checkValidMobile(cr_phone)) {
            App.toastShow("成人资料未填写完整");
            return;
        }
        StringEntity reqEnt = null;
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("cat", HuodBase.CAT_YX);
            // The fee is the text now in tv_money, so it reflects the last count the focus
            // listener confirmed.
            jobj.put("money", String.format("%s", tv_money.getText()));
            jobj.put("et1", et1_name);
            jobj.put("sfz1", et1_sfz);
            jobj.put("jz", cr_name);
            jobj.put("jzsfz", cr_sfz);
            jobj.put("lxdh", cr_phone);
            // For one child, et2 and sfz2 are left out of the body entirely rather than sent
            // empty.
            if (etn == 2) {
                jobj.put("et2", et2_name);
                jobj.put("sfz2", et2_sfz);
            }
            jobj.put("yyres", HuodBase.YYRES.YYZ.val);

            reqEnt = new StringEntity(jobj.toString(), "UTF-8");
        } catch (JSONException exp) {
            exp.printStackTrace();
            return;
        }
        if (reqEnt == null)
            return;
        // Disabled until the response arrives; the success path finishes the activity, and every
        // other path turns it back on.
        btn_post.setEnabled(false);
        App.eHttp.post(this, realUrl, reqEnt, Const.Content_Type_Json, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                JSONObject res = Funcs.bytesToJson(responseBody);
                try {
                    // A missing or non-integer Code throws JSONException, which is caught and
                    // reported as a failure like any non-200 Code.
                    if (res.getInt("Code") == 200) {
                        App.toastShow("报名成功");
                        // Saved only after a 200 Code, so a failed attempt does not block a retry.
                        App.sharedPreferences("bms").edit().
                                putBoolean(String.format("%s_%s", HuodBase.CAT_YX, yx.id),
                                        true).apply();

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
