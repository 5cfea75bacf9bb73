/*
 * Builds and submits a leave request form, with a category, a start day and an end day chosen from
 * one shared options picker, plus two text fields. Clicks on the three pick buttons record which
 * button opened the picker, and onOptionsSelect uses that id to write the chosen index into the
 * Qingjia held in qj. The post button validates qj, sends it as JSON to the server and passes it
 * to the listener only on a 200 reply. In pop mode, set by asPop, the view stays hidden until
 * popView, which starts a fresh Qingjia that keeps the form's last picks.
 */
package com.obnetor.yey.views;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obnetor.yey.App;
import com.obnetor.yey.Funcs;
import com.obnetor.yey.R;
import com.obnetor.yey.model.Const;
import com.obnetor.yey.model.Qingjia;
import com.obnetor.yey.model.User;
import com.bigkoo.pickerview.MyOptionsPickerView;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class QingjiaView extends ConstraintLayout implements View.OnClickListener, com.bigkoo.pickerview.MyOptionsPickerView.OnOptionsSelectListener {
    Context ctx;

    public interface OnBtnClickListener {
        void onQingjiaConfirm(Qingjia qj);

        void onQingjiaCancel();
    }
    /**
     * Optional callback; it gets the filled Qingjia only after a 200 reply, and gets every cancel
     * press.
     */
    public OnBtnClickListener listener;

    Button btn_fq_cat;
    Button btn_fq_t1;
    Button btn_fq_t2;
    EditText et_fq_info;
    Button btn_post;
    Button btn_cancel;
    EditText et_fq_bz;
    TextView bz;
    /**
     * Set only by asPop; when true, a successful post or a cancel hides the view again.
     */
    private boolean isPop = false;

    /**
     * Id of the button that last opened the shared picker, so onOptionsSelect knows whether the
     * chosen index is a category, a start day or an end day.
     */
    int temp_picker_btn_id;

    MyOptionsPickerView pickerView;
    ArrayList<String> catsArr = new ArrayList<String>();
    /**
     * datesArr and datesLongArr are filled side by side, so the same index gives a day's label and
     * its millisecond time.
     */
    ArrayList<String> datesArr = new ArrayList<String>();
    ArrayList<Long> datesLongArr = new ArrayList<Long>();

    /**
     * Collects the picks as they are made; popView swaps in a new instance, so a Qingjia already
     * handed to the listener is not changed by later picks.
     */
    Qingjia qj = new Qingjia();

    public QingjiaView(Context context) {
        this(context,null);
    }

    public QingjiaView(Context context, AttributeSet attrs) {
        super(context,attrs);
        ctx = context;
        inflate();
    }

    void inflate() {
        LayoutInflater.from(ctx).inflate(R.layout.view_qingjia, this,true);
        btn_fq_cat = findViewById(R.id.btn_v_qj_fq_cat);
        btn_fq_t1 = findViewById(R.id.btn_v_qj_fq_t1);
        btn_fq_t2 = findViewById(R.id.btn_v_qj_fq_t2);
        et_fq_bz = findViewById(R.id.et_v_qj_fq_bz);
        bz = findViewById(R.id.textView291);
        et_fq_info = findViewById(R.id.et_v_qj_fq_info);
        btn_post = findViewById(R.id.btn_v_qj_fq_post);
        btn_cancel = findViewById(R.id.btn_v_qj_fq_cancel);

        btn_fq_cat.setOnClickListener(this);
        btn_fq_t1.setOnClickListener(this);
        btn_fq_t2.setOnClickListener(this);
        btn_post.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
        // The cancel button only matters in pop mode, so asPop is what reveals it.
        btn_cancel.setVisibility(GONE);

        // parents may only choose from the first three categories
        int n = Qingjia.CATS.values().length;
        if (App.user.isParent()) n = 3;
        for (int i=0;i<n;i++) {
            catsArr.add(Qingjia.getCatI(i).txt);
        }
        // selectable dates: from two days ago up to twenty days ahead
        long t0 = new Date().getTime();
        // i runs from -2 to 20, giving 23 entries stored at index i+2: index 0 is two days back,
        // index 2 is now and index 22 is twenty days ahead, each keeping the current time of day;
        // the label is built from the entry just added.
        for (int i=-2;i<=20;i++) {
            datesLongArr.add(Const.TS_1_DAY * i + t0);
            datesArr.add(Funcs.date2FormatString(new Date(datesLongArr.get(i+2)),"yyyy/MM/dd"));
        }

        // One picker serves all three buttons; it starts with the category list and onClick swaps
        // the list in before each show.
        pickerView = new MyOptionsPickerView(ctx);
        pickerView.setPicker(catsArr);
        pickerView.setCyclic(false);
        pickerView.setOnoptionsSelectListener(this);
    }

    /**
     * Hides the form and shows cancel; the view stays invisible until popView is called.
     */
    public void asPop() {
        btn_cancel.setVisibility(VISIBLE);
        this.setVisibility(INVISIBLE);
        isPop = true;
    }

    /**
     * Writes into the current qj only, so a later popView, which replaces qj and sets the uid from
     * its User, overrides this value.
     */
    public void setUid(int uid) {
        qj.user.uid = uid;
    }

    public void popView(User user) {
        // Each popup fills its own Qingjia, keeping the form's picks, so one handed on stays as posted.
        Qingjia q = new Qingjia();
        q.cat = qj.cat;
        q.t1 = qj.t1;
        q.t2 = qj.t2;
        qj = q;
        qj.user.uid = user.uid;
        qj.user.name = user.name;
        this.setVisibility(VISIBLE);
    }

    /**
     * Stops with a toast if info is empty or the start day is after the end day; equal days pass.
     * Otherwise the fields go out as a JSON body and the reply is handled asynchronously, so this
     * method returns before the server answers.
     */
    private void postQingjia() {
        qj.opTime = new Date();

        qj.bz = et_fq_bz.getText().toString().trim();
        qj.info = et_fq_info.getText().toString().trim();

        if (qj.info.length() == 0) {
            App.toastShow("备注不能为空");
            return;
        }

        if (qj.t1.after(qj.t2)) {
            App.toastShow("日期选择错误");
            return;
        }

        StringEntity entity = null;
        JSONObject jb = new JSONObject();
        try {
            jb.put("uid", qj.user.uid);
            jb.put("cat", qj.cat.val);
            // Both dates pass through Funcs.calcDayAdamStamp before sending, rather than as raw
            // millisecond times.
            jb.put("t1", Funcs.calcDayAdamStamp(qj.t1.getTime()));
            jb.put("t2", Funcs.calcDayAdamStamp(qj.t2.getTime()));
            jb.put("bz", qj.bz);
            jb.put("info", qj.info);
            entity = new StringEntity(jb.toString(),"UTF-8");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The entity is null only when building the JSON threw; then nothing is sent.
        if (entity == null) return;

        String url = Funcs.combineUrl(Const.server, Const.SROUTES.Qingjia.txt);
        App.eHttp.post(ctx, url, entity, Const.Content_Type_Json, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                JSONObject jb = Funcs.bytesToJson(responseBody);
                try {
                    // Code 200 is success and 101 gets its own toast; any other code ends with no
                    // message and no callback.
                    int code = (int) jb.get("Code");
                    if (code == 200) {
                        App.toastShow("提交成功");
                        JSONObject data = jb.getJSONObject("data");
                        // The state is set before the listener runs, so the listener sees the
                        // approved state when the server reports proven as 1.
                        if (data.has("proven") && data.getInt("proven") == 1) {
                            qj.state = Qingjia.STATES.YiPiZhun;
                        }
                        if (listener != null) {
                            listener.onQingjiaConfirm(qj);
                        }
                        // The listener gets qj before the view hides itself, in pop mode only.
                        if (isPop) setVisibility(INVISIBLE);
                    } else if (code == 101) {
                        App.toastShow("已经在假期中了，请先销假");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    App.toastShow("提交失败，请刷新重试");
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                App.toastShow("网络错误");
            }
        });
    }

    @Override
    public void onOptionsSelect(int options1, int option2, int options3) {
        if (temp_picker_btn_id == btn_fq_cat.getId()) {
            qj.cat = Qingjia.getCatI(options1);
            btn_fq_cat.setText(qj.cat.txt);
            // Picking option 1 hides the remark field and its label and option 2 shows them; any
            // other index leaves their visibility as it was.
            if (options1 == 1) {
                et_fq_bz.setVisibility(GONE);
                bz.setVisibility(GONE);
            } else if (options1 == 2) {
                et_fq_bz.setVisibility(VISIBLE);
                bz.setVisibility(VISIBLE);
            }
        } else if (temp_picker_btn_id == btn_fq_t1.getId()) {
            // options1 indexes datesLongArr directly because the picker was loaded with datesArr,
            // whose indexes match.
            qj.t1 = new Date(datesLongArr.get(options1));
            btn_fq_t1.setText(datesArr.get(options1));
        } else if (temp_picker_btn_id == btn_fq_t2.getId()) {
            qj.t2 = new Date(datesLongArr.get(options1));
            btn_fq_t2.setText(datesArr.get(options1));
        }
    }

    @Override
    public void onClick(View v) {
        int j = v.getId();
        switch (j) {
            case R.id.btn_v_qj_fq_t1:
            case R.id.btn_v_qj_fq_t2:
                temp_picker_btn_id = j;
                // The list is swapped before show because the same picker instance last held
                // whichever list the previous button loaded.
                pickerView.setPicker(datesArr);
                pickerView.show();
                break;
            case R.id.btn_v_qj_fq_cat:
                temp_picker_btn_id = j;
                pickerView.setPicker(catsArr);
                pickerView.show();
                break;
            case R.id.btn_v_qj_fq_post:
                postQingjia();
                // This runs right after postQingjia returns, so before the asynchronous reply
                // arrives, and it also runs when validation stopped the post.
                App.quietLogin1(null);
                break;
            case R.id.btn_v_qj_fq_cancel:
                // In pop mode cancel hides the view; the listener is told either way.
                if (isPop) this.setVisibility(INVISIBLE);
                if (listener != null) {
                    listener.onQingjiaCancel();
                }
                break;
        }
    }
}
