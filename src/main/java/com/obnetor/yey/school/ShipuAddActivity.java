/*
 * Shows a form for one day of a weekly meal plan (ShipuWeek.ShipuDay) and posts it as JSON to the
 * server. In onCreate, the presence of an "spd" extra picks the mode: with it, the form is filled
 * from that day and the date is locked; without it, the user picks a date from a 20-day picker.
 * ajaxPost reads the fifteen text fields, sends either the chosen date and week or the existing
 * id, and handles the server's Code. onOptionsSelect writes the picked day into chosen_date, which
 * ajaxPost reads in add mode.
 */
package com.obnetor.yey.school;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obnetor.yey.App;
import com.obnetor.yey.Funcs;
import com.obnetor.yey.R;
import com.obnetor.yey.UI;
import com.obnetor.yey.model.Const;
import com.obnetor.yey.model.ShipuWeek;
import com.obnetor.yey.views.AppCompatActivityAutoKb;
import com.bigkoo.pickerview.MyOptionsPickerView;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ShipuAddActivity extends AppCompatActivityAutoKb implements View.OnClickListener,MyOptionsPickerView.OnOptionsSelectListener{
    ConstraintLayout cl_root;
    TextView tv_date,tv_day;
    EditText et_zc1,et_zc2,et_zc3;
    EditText et_jc11,et_jc12,et_jc13;
    EditText et_wuc1,et_wuc2,et_wuc3;
    EditText et_jc21,et_jc22,et_jc23;
    EditText et_wanc1,et_wanc2,et_wanc3;
    Button btn_post;

    /**
     * The day being edited. It is non-null only in modify mode, and ajaxPost uses it to send "id"
     * instead of a date.
     */
    ShipuWeek.ShipuDay spd;
    MyOptionsPickerView datePicker;
    /**
     * Twenty "yyyy/MM/dd" strings; the picker returns an index into this list, and onOptionsSelect
     * parses the string at that index back into a date.
     */
    ArrayList<String> picker_dates = new ArrayList<>();
    
    /**
     * Day-number stamp of the chosen date. In add mode onCreate sets it to today; it stays at -1
     * in modify mode, where it is not sent.
     */
    long chosen_date = -1;//will reset by user choosing

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shipu_add);
        Funcs.setMyActionBar(this,"添加修改食谱");

        cl_root = findViewById(R.id.cl_root1);
        // Tapping the background hides the soft keyboard.
        cl_root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.hideKeyboard(App.imm(ShipuAddActivity.this), cl_root);
            }
        });

        final Intent intent  = getIntent();
        // Null when the activity is opened to add a new day; this decides the mode further down.
        spd = (ShipuWeek.ShipuDay) intent.getSerializableExtra("spd");

        tv_date = findViewById(R.id.tv_act_spa_date);
        tv_date.setOnClickListener(this);

        tv_day = findViewById(R.id.tv_act_spa_day);

        et_zc1 = findViewById(R.id.et_act_spa_zaocan_1);
        et_zc2 = findViewById(R.id.et_act_spa_zaocan_2);
        et_zc3 = findViewById(R.id.et_act_spa_zaocan_3);

        et_jc11 = findViewById(R.id.et_act_spa_jiacan1_1);
        et_jc12 = findViewById(R.id.et_act_spa_jiacan1_2);
        et_jc13 = findViewById(R.id.et_act_spa_jiacan1_3);

        et_wuc1 = findViewById(R.id.et_act_spa_wucan_1);
        et_wuc2 = findViewById(R.id.et_act_spa_wucan_2);
        et_wuc3 = findViewById(R.id.et_act_spa_wucan_3);

        et_jc21 = findViewById(R.id.et_act_spa_jiacan2_1);
        et_jc22 = findViewById(R.id.et_act_spa_jiacan2_2);
        et_jc23 = findViewById(R.id.et_act_spa_jiacan2_3);

        et_wanc1 = findViewById(R.id.et_act_spa_wancan_1);
        et_wanc2 = findViewById(R.id.et_act_spa_wancan_2);
        et_wanc3 = findViewById(R.id.et_act_spa_wancan_3);

        btn_post = findViewById(R.id.btn_act_spa_post);
        btn_post.setOnClickListener(this);

        //set the date picker
        for(int c=-10;c<10;c++){
            long todayStamp = Funcs.calcDayAdamStamp(new Date());
            // The day stamp plus the offset, times Const.TS_1_DAY, gives milliseconds for Date.
            // For example, c = -1 yields yesterday.
            Date dd = new Date((todayStamp + c) * Const.TS_1_DAY) ;
            picker_dates.add(Funcs.date2FormatString(dd,"yyyy/MM/dd"));
        }

        datePicker = new MyOptionsPickerView(this);
        datePicker.setPicker(picker_dates);
        datePicker.setCyclic(false);
        datePicker.setOnoptionsSelectListener(this);

        // In modify mode the date field is disabled, so the picker cannot open and the record
        // keeps its own date.
        if(null != spd){
            tv_date.setEnabled(false);
            fillModifyData();
        }else{
            chosen_date = Funcs.calcDayAdamStamp(new Date());
            tv_date.setText(Funcs.date2FormatString(new Date(),"yyyy/MM/dd"));
            tv_day.setText(Const.weekdays[new Date().getDay()]);
        }
    }

    /**
     * Copies up to three entries from each of the five lists into that group's three fields.
     * Entries past the third are not shown, and a shorter list leaves its remaining fields blank.
     */
    void fillModifyData(){
        tv_date.setText(Funcs.date2FormatString(spd.spdate,"yyyy/MM/dd"));
        tv_day.setText(Const.weekdays[spd.spdate.getDay()]);

        if(spd.zaocan.size()>0){
            et_zc1.setText(spd.zaocan.get(0));
        }

        if(spd.zaocan.size()>1){
            et_zc2.setText(spd.zaocan.get(1));
        }

        if(spd.zaocan.size()>2){
            et_zc3.setText(spd.zaocan.get(2));
        }

        if(spd.jiacan1.size()>0){
            et_jc11.setText(spd.jiacan1.get(0));
        }

        if(spd.jiacan1.size()>1){
            et_jc12.setText(spd.jiacan1.get(1));
        }

        if(spd.jiacan1.size()>2){
            et_jc13.setText(spd.jiacan1.get(2));
        }

        if(spd.wucan.size()>0){
            et_wuc1.setText(spd.wucan.get(0));
        }

        if(spd.wucan.size()>1){
            et_wuc2.setText(spd.wucan.get(1));
        }

        if(spd.wucan.size()>2){
            et_wuc3.setText(spd.wucan.get(2));
        }

        if(spd.jiacan2.size()>0){
            et_jc21.setText(spd.jiacan2.get(0));
        }

        if(spd.jiacan2.size()>1){
            et_jc22.setText(spd.jiacan2.get(1));
        }

        if(spd.jiacan2.size()>2){
            et_jc23.setText(spd.jiacan2.get(2));
        }

        if(spd.wancan.size()>0){
            et_wanc1.setText(spd.wancan.get(0));
        }

        if(spd.wancan.size()>1){
            et_wanc2.setText(spd.wancan.get(1));
        }

        if(spd.wancan.size()>2){
            et_wanc3.setText(spd.wancan.get(2));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_act_spa_post:
                ajaxPost();
                break;
            case R.id.tv_act_spa_date:
                datePicker.show();
                break;
        }
    }

    /**
     * Sends the form in one request. Each group of three fields becomes a single string, and the
     * button stays disabled until a response arrives, so one tap gives at most one request in
     * flight.
     */
    void ajaxPost() {
        String urlpath = Const.SROUTES.Shipu.txt;
        String url = Funcs.combineUrl(Const.server, urlpath);

        //檢查是否無數據状态
        String zc1,zc2,zc3;
        String jc11,jc12,jc13,wuc1,wuc2,wuc3;
        String jc21,jc22,jc23,wanc1,wanc2,wanc3;

        zc1 = et_zc1.getText().toString().trim();
        zc2 = et_zc2.getText().toString().trim();
        zc3 = et_zc3.getText().toString().trim();

        jc11 = et_jc11.getText().toString().trim();
        jc12 = et_jc12.getText().toString().trim();
        jc13 = et_jc13.getText().toString().trim();

        wuc1 = et_wuc1.getText().toString().trim();
        wuc2 = et_wuc2.getText().toString().trim();
        wuc3 = et_wuc3.getText().toString().trim();

        jc21 = et_jc21.getText().toString().trim();
        jc22 = et_jc22.getText().toString().trim();
        jc23 = et_jc23.getText().toString().trim();

        wanc1 = et_wanc1.getText().toString().trim();
        wanc2 = et_wanc2.getText().toString().trim();
        wanc3 = et_wanc3.getText().toString().trim();

        // Stays true only if all fifteen trimmed fields are empty; a single non-blank field is
        // enough to allow the post.
        boolean nocontent = true;
        nocontent &= (zc1.length()==0 && zc2.length()==0 && zc3.length()==0);
        nocontent &= (jc11.length()==0 && jc12.length()==0 && jc13.length()==0);
        nocontent &= (wuc1.length()==0 && wuc2.length()==0 && wuc3.length()==0);
        nocontent &= (jc21.length()==0 && jc22.length()==0 && jc23.length()==0);
        nocontent &= (wanc1.length()==0 && wanc2.length()==0 && wanc3.length()==0);

        if(nocontent){
            App.toastShow("请填写数据");
            return;
        }

        StringEntity payload;
        boolean catched = false;
        try {
            JSONObject jsonParams = new JSONObject();

            //不是修改，寫入選擇的時間
            if(null == spd){
                jsonParams.put("spdate",chosen_date);
                jsonParams.put("spweek",Funcs.calcWeekAdamStamp(chosen_date * Const.TS_1_DAY));
            }else {
                jsonParams.put("id",spd.id);
            }

            // Empty fields are kept, so positions hold. For example, "a", "" and "c" become "a",
            // Sep_1, "", Sep_1, "c", and the three slots still line up when read back.
            jsonParams.put("zaocan",String.format("%s%s%s%s%s",zc1, Const.Sep_1,zc2,Const.Sep_1,zc3));
            jsonParams.put("jiacan1",String.format("%s%s%s%s%s",jc11,Const.Sep_1,jc12,Const.Sep_1,jc13));
            jsonParams.put("wucan",String.format("%s%s%s%s%s",wuc1,Const.Sep_1,wuc2,Const.Sep_1,wuc3));
            jsonParams.put("jiacan2",String.format("%s%s%s%s%s",jc21,Const.Sep_1,jc22,Const.Sep_1,jc23));
            jsonParams.put("wancan",String.format("%s%s%s%s%s",wanc1,Const.Sep_1,wanc2,Const.Sep_1,wanc3));

            payload = new StringEntity(jsonParams.toString(), "UTF-8");
        } catch (JSONException e) {
            payload = null;
            catched = true;
        }

        // A JSON error gives no request and no message; the button is not yet disabled at this
        // point.
        if(catched)return;

        // Disabled before the request starts; each response path below enables it again.
        UI.disableBtn(btn_post);

        App.eHttp.post(this, url, payload, Const.Content_Type_Json, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] payload) {
                JSONObject jo = Funcs.bytesToJson(payload);
                try {
                    // A missing or non-integer "Code" throws JSONException and ends at the generic
                    // failure toast below.
                    int code = jo.getInt("Code");
                    switch (code) {
                        case 200:
                            // On success the fields are cleared so another day can be entered, and
                            // the method returns before the failure toast.
                            btn_post.setEnabled(true);
                            App.toastShow("保存成功");

                            et_zc1.setText(null);
                            et_zc2.setText(null);
                            et_zc3.setText(null);

                            et_jc11.setText(null);
                            et_jc12.setText(null);
                            et_jc13.setText(null);

                            et_wuc1.setText(null);
                            et_wuc2.setText(null);
                            et_wuc3.setText(null);

                            et_jc21.setText(null);
                            et_jc22.setText(null);
                            et_jc23.setText(null);

                            et_wanc1.setText(null);
                            et_wanc2.setText(null);
                            et_wanc3.setText(null);

                            return;
                        // The break only leaves the switch, so a 303 shows its own toast, then the
                        // generic failure toast, and re-enables the button. Any other code goes
                        // straight to that failure path.
                        case 303:
                            App.toastShow("这一天已经有食谱了，如需修改，请先返回选择并编辑");
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                App.toastShow("操作失败，请重试");
                UI.enableBtn(btn_post);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] payload, Throwable throwable) {
                // Transport or HTTP errors end here; the form keeps its input so the user can try
                // again.
                App.toastShow("网络错误，请稍后重试");
                UI.enableBtn(btn_post);
            }
        });
    }

    @Override
    public void onOptionsSelect(int pickerIndex, int opt2, int opt3) {
        String dateStr = picker_dates.get(pickerIndex);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        Date parsed = null;
        try {
            // Parsing the picker's own strings turns a display value back into a Date. If it
            // fails, chosen_date and both labels keep their previous values.
            parsed = sdf.parse(dateStr);
            chosen_date = Funcs.calcDayAdamStamp(parsed);
            tv_date.setText(dateStr);
            tv_day.setText(Const.weekdays[parsed.getDay()]);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }
}
