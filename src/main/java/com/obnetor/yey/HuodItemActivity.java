/*
 * Shows one activity, either a training (CAT_PX) or a study tour (CAT_YX), chosen by the "id" and
 * "cat" intent extras. onCreate binds the views for that category; if both extras are positive,
 * ajaxGetHuod fetches the record. The response is parsed into px or yx, and fillHdData copies its
 * fields into the views. Which views are bound, which panels are hidden and which object is filled
 * all follow cat, so the same category check appears in getViews, parseJsonData, fillHdData and
 * onClick. The sign-up button hands the loaded object to the matching sign-up screen.
 */
package com.obnetor.yey;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obnetor.yey.model.Const;
import com.obnetor.yey.model.HuodBase;
import com.obnetor.yey.model.HuodPeixun;
import com.obnetor.yey.model.HuodYouxue;
import com.obnetor.yey.views.AppCompatActivityAutoKb;
import com.obnetor.yey.views.MyImageSlider.MyImageSliderContainer;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class HuodItemActivity extends AppCompatActivityAutoKb implements View.OnClickListener {
    private TextView tv_date;
    private TextView tv_title;
    ProgressBar pb_bm_cnt;
    private TextView tv_content;
    private TextView tv_remain_days;
    private TextView tv_bm_cnt;
    private TextView tv_bm_max;
    private ConstraintLayout cl_px_params1;

    TextView tv_px_pxzq;
    TextView tv_px_kcmc;
    TextView tv_px_bmsj;
    TextView tv_px_yjfy;
    private ConstraintLayout cl_px_params2;

    TextView tv_px_nlxz;
    TextView tv_px_rsxz;
    TextView tv_yx_yxsj;
    private ConstraintLayout cl_yx_params1;

    TextView tv_yx_bmsj;
    TextView tv_yx_price_cr;
    TextView tv_yx_price_et;
    private Button btn_bm;


    /**
     * -1 means the extra was absent; no request is made unless both id and cat are above zero.
     */
    int id = -1;
    int cat = -1;
    /**
     * Only one of px and yx is ever set for a given cat; the other stays null.
     */
    HuodPeixun px;
    HuodYouxue yx;

    LinearLayout ll_svc;
    private ScrollView sv;
    private MyImageSliderContainer sliderContainer;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hd_item);
        Funcs.setMyActionBar(this, "活动");
        Intent i = getIntent();
        id = i.getIntExtra("id", -1);
        cat = i.getIntExtra("cat", -1);
        getViews();
        // A missing or non-positive extra leaves every view in its layout state.
        if (id > 0 && cat > 0) {
            ajaxGetHuod(cat);
        }
    }

    private void getViews() {
        sv = findViewById(R.id.sv_act_hdi);
        ll_svc = findViewById(R.id.ll_act_hdi_svc);
        sliderContainer = findViewById(R.id.img_slider_container_act_hdi);
        cl_px_params1 = findViewById(R.id.cl_act_hdi_px_params1);
        cl_px_params2 = findViewById(R.id.cl_act_hdi_px_params2);
        cl_yx_params1 = findViewById(R.id.cl_act_hdi_yx_params1);
        tv_date = findViewById(R.id.tv_act_hdi_date);
        tv_title = findViewById(R.id.tv_act_hdi_title);
        tv_remain_days = findViewById(R.id.tv_act_hdi_bm_days);
        tv_bm_cnt = findViewById(R.id.tv_act_hdi_bm_cnt);
        tv_bm_max = findViewById(R.id.tv_act_hdi_bm_max);
        pb_bm_cnt = findViewById(R.id.pb_act_hdi_bm_cnt);
        tv_content = findViewById(R.id.tv_act_hdi_content);
        // Looked up for both categories, and again in the training branch below.
        tv_px_rsxz = findViewById(R.id.tv_act_hdi_px_rsxz);

        // category 2: training, category 1: study tour
        if (cat == HuodBase.CAT_PX) {
            // The other category's panels are hidden and their view fields left null, so later
            // code may only touch this category's fields. For a cat that is neither, no panel is
            // hidden and no category field is bound.
            cl_yx_params1.setVisibility(View.GONE);

            tv_px_kcmc = findViewById(R.id.tv_act_hdi_px_pxkc);
            tv_px_nlxz = findViewById(R.id.tv_act_hdi_px_nlxz);
            tv_px_pxzq = findViewById(R.id.tv_act_hdi_px_pxzq);

            tv_px_bmsj = findViewById(R.id.tv_act_hdi_px_bmsj);
            tv_px_yjfy = findViewById(R.id.tv_act_hdi_px_yjfy);
            tv_px_rsxz = findViewById(R.id.tv_act_hdi_px_rsxz);
        } else if (cat == HuodBase.CAT_YX) {
            cl_px_params1.setVisibility(View.GONE);
            cl_px_params2.setVisibility(View.GONE);

            tv_yx_yxsj = findViewById(R.id.tv_act_hdi_yx_yxsj);
            tv_yx_bmsj = findViewById(R.id.tv_act_hdi_yx_bmsj);
            tv_yx_price_cr = findViewById(R.id.tv_act_hdi_yx_price_cr);
            tv_yx_price_et = findViewById(R.id.tv_act_hdi_yx_price_et);
        }
        btn_bm = findViewById(R.id.btn_act_hdi_bm);
        btn_bm.setOnClickListener(this);
    }

    void ajaxGetHuod(final int category) {
        // Any category other than CAT_PX uses the study-tour route.
        String route = (category == HuodBase.CAT_PX) ? Const.SROUTES.Peixun.txt : Const.SROUTES.Youxue.txt;
        // An id of 12, for example, gives the route followed by "?id=12", which is then joined
        // with the server address.
        String url = String.format("%s?id=%s", route, id);
        // The mask is hidden in both outcomes before parsing, so a parse problem cannot leave it
        // on screen.
        App.showLoadingMask(App.getRootView(this));
        App.eHttp.get(Funcs.combineUrl(Const.server, url), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                App.hideLoadingMask(App.getRootView(HuodItemActivity.this));
                parseJsonData(responseBody);
                fillHdData();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                App.hideLoadingMask(App.getRootView(HuodItemActivity.this));
                App.toastShow("网络错误");
                // The failure body is still parsed; unless it holds a Code of 200, px and yx stay
                // null and fillHdData changes nothing.
                parseJsonData(responseBody);
                fillHdData();
            }
        });
    }

    /**
     * Only Code 200 sets a field; any other code, or a JSONException, leaves px or yx as they
     * were.
     */
    void parseJsonData(byte[] responseBytes) {
        JSONObject o = Funcs.bytesToJson(responseBytes);
        try {
            int code = o.getInt("Code");
            if (code == 200) {
                if (cat == HuodBase.CAT_PX) {
                    this.px = new HuodPeixun(o.getJSONObject("data"));
                } else if (cat == HuodBase.CAT_YX) {
                    this.yx = new HuodYouxue(o.getJSONObject("data"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private void fillHdData() {
        // The null check covers a failed or non-200 load.
        if (cat == HuodBase.CAT_PX && px != null) {
            tv_date.setText(Funcs.date2FormatString(px.opTime, "yyyy/MM/dd"));
            tv_title.setText(px.title);
            // Funcs.timeDiff2 gets the sign-up start and end times, and its text goes into the
            // remaining-days view.
            String diffStr = Funcs.timeDiff2(px.bmtime1, px.bmtime2);
            tv_remain_days.setText(diffStr);
            tv_bm_cnt.setText(String.valueOf(px.pep_cnt));
            tv_bm_max.setText(String.valueOf(px.pep_max));
            pb_bm_cnt.setProgress((int) (1.0 * px.pep_cnt / px.pep_max * 100));
            // Doubles keep the fraction: 5 signed up of 20 allowed gives 5.0 / 20.0 = 0.25, times
            // 100, a progress of 25.
            double cnt = px.pep_cnt;
            double max = px.pep_max;
            pb_bm_cnt.setProgress((int) ((cnt / max) * 100));
            // With no image ids the slider is hidden instead of started.
            if (px.qnids != null && px.qnids.size() > 0) {
                sliderContainer.startImagesQnids(px.qnids);
            } else {
                sliderContainer.setVisibility(View.GONE);
            }
            tv_content.setText(px.content);
            // The course-name row shows the activity title.
            tv_px_kcmc.setText(px.title);
            tv_px_pxzq.setText(String.format("%s 至 %s", Funcs.date2FormatString(px.hdtime1, "yyyy/MM/dd"), Funcs.date2FormatString(px.hdtime2, "yyyy/MM/dd")));
            tv_px_bmsj.setText(String.format("%s 至 %s", Funcs.date2FormatString(px.bmtime1, "yyyy/MM/dd"), Funcs.date2FormatString(px.bmtime2, "yyyy/MM/dd")));
            // Price plus the billing-interval text: a price of 300 becomes "300元/" followed by
            // price_intv.txt.
            tv_px_yjfy.setText(String.format("%s元/%s", String.valueOf(px.price), px.price_intv.txt));
            // The headcount-limit row repeats pep_max.
            tv_px_rsxz.setText(String.valueOf(px.pep_max));
        } else if (cat == HuodBase.CAT_YX && yx != null) {
            tv_date.setText(Funcs.date2FormatString(yx.opTime, "yyyy/MM/dd"));
            tv_title.setText(yx.title);
            String diffStr = Funcs.timeDiff2(yx.bmtime1, yx.bmtime2);
            tv_remain_days.setText(diffStr);
            tv_bm_cnt.setText(String.valueOf(yx.pep_cnt));
            tv_bm_max.setText(String.valueOf(yx.pep_max));
            double cnt = yx.pep_cnt;
            double max = yx.pep_max;
            pb_bm_cnt.setProgress((int) ((cnt / max) * 100));
            if (yx.qnids != null && yx.qnids.size() > 0) {
                sliderContainer.startImagesQnids(yx.qnids);
            } else {
                sliderContainer.setVisibility(View.GONE);
            }
            tv_content.setText(yx.content);
            tv_yx_yxsj.setText(String.format("%s 至 %s", Funcs.date2FormatString(yx.hdtime1, "yyyy/MM/dd"), Funcs.date2FormatString(yx.hdtime2, "yyyy/MM/dd")));
            tv_yx_bmsj.setText(String.format("%s 至 %s", Funcs.date2FormatString(yx.bmtime1, "yyyy/MM/dd"), Funcs.date2FormatString(yx.bmtime2, "yyyy/MM/dd")));
            // The adult price goes to the cr view and the student price to the et view.
            tv_yx_price_cr.setText(String.valueOf(yx.price_adult));
            tv_yx_price_et.setText(String.valueOf(yx.price_stu));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_act_hdi_bm:
                // Passes whichever object this category loaded; it is null if the load did not
                // succeed.
                if (cat == HuodBase.CAT_PX) {
                    Intent intent = new Intent(this, HuodPxBmActivity.class);
                    intent.putExtra("px", px);
                    startActivity(intent);
                } else if (cat == HuodBase.CAT_YX) {
                    Intent intent = new Intent(this, HuodYxBmActivity.class);
                    intent.putExtra("yx", yx);
                    startActivity(intent);
                }
                break;
        }
    }

}
