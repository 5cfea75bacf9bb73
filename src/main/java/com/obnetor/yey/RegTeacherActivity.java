/*
 * Registers a teacher account. It reads a form, checks each field, hashes the password with
 * Funcs.SHA1 and posts the fields as JSON, typed Const.Teacher, to the server's "/reg" route. The
 * submit button is disabled for the request and is restored when the reply is not a success. On
 * Code 200 the returned uid, a role and the entered name go into App.user and are persisted. The
 * activity then opens SplashActivity with a redirect extra and finishes.
 */
package com.obnetor.yey;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.obnetor.yey.model.Const;
import com.obnetor.yey.views.AppCompatActivityAutoKb;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class RegTeacherActivity extends AppCompatActivityAutoKb {

    EditText et_phone, et_pass1, et_pass2, et_ztsbm, et_name, et_sfz;
    Button btn_reg;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg_teacher);

        btn_reg = findViewById(R.id.btn_reg_t_post);
        et_phone = findViewById(R.id.tf_reg_t_phone);
        et_pass1 = findViewById(R.id.tf_reg_t_pass1);
        et_pass2 = findViewById(R.id.tf_reg_t_pass2);
        et_ztsbm = findViewById(R.id.tf_reg_t_ztsbm);
        et_name = findViewById(R.id.tf_reg_t_name);
        et_sfz = findViewById(R.id.tf_reg_t_sfz);

        btn_reg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inputs are trimmed before checking, so surrounding spaces do not count toward
                // the lengths below.
                String mobile = et_phone.getText().toString().trim();
                String passwd = et_pass1.getText().toString().trim();
                String passwd2 = et_pass2.getText().toString().trim();
                String ztsbm = et_ztsbm.getText().toString().trim();  // 主体识别码
                String name = et_name.getText().toString().trim();
                String sfz = et_sfz.getText().toString().trim();

                boolean valid = false;

                // Checks stop at the first failure and show one toast. Unlike the parent form, the
                // phone number is judged by Funcs.checkValidMobile rather than a length test.
                if(! Funcs.checkValidMobile(mobile)){
                    App.toastShow("\u624b\u673a\u53f7\u9519\u8bef");
                }else if(name.length() < 2){
                    App.toastShow("\u59d3\u540d\u592a\u77ed");
                }else if(passwd.length() < 6){
                    App.toastShow("\u5bc6\u7801\u6700\u5c116\u4f4d");
                }else if(! passwd.equals(passwd2)){
                    App.toastShow("\u4e24\u6b21\u5bc6\u7801\u4e0d\u4e00\u81f4");
                }else if(ztsbm.length() < 2){
                    App.toastShow("\u4e3b\u4f53\u8bc6\u522b\u7801\u4e0d\u5bf9");
                }else if(et_sfz.length() != 18){
                    App.toastShow("\u8eab\u4efd\u8bc1\u4f4d\u6570\u4e0d\u5bf9");
                }else{
                    valid = true;
                }
                // The digest replaces the plain password before sending. A hashing exception
                // clears valid, and the early return then stops the request.
                try {
                    passwd = Funcs.SHA1(passwd);
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                    valid = false;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    valid = false;
                }
                if(! valid) return;

                // Round-trips the name through UTF-8 bytes. If the encoding is unsupported, the
                // trimmed name stays as it was.
                try {
                    name = new String(name.getBytes("UTF-8"), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // Marks the request as in progress. The reply handlers below restore the button
                // and its teacher label.
                UI.disableBtn(btn_reg);
                btn_reg.setText("\u6ce8\u518c\u4e2d...");
                StringEntity sentity = null;

                JSONObject jo = new JSONObject();
                try {
                    jo.put("mobile", mobile);
                    jo.put("passwd", passwd);
                    jo.put("name", name);
                    jo.put("sfz", sfz);
                    jo.put("ztsbm", ztsbm);
                    // type marks the account as a teacher. The parent screen posts Const.Parent to
                    // the same route.
                    jo.put("type", Const.Teacher); // teacher

                    sentity = new StringEntity(jo.toString(), "UTF-8");
                } catch (JSONException e) {
                    e.printStackTrace();
                    valid = false;
                }
                if(! valid) return;

                // A final copy is needed so the anonymous handler below can read the name.
                final String fullName = name;
                // 发送 Post 请求
                App.eHttp.post(RegTeacherActivity.this, Funcs.combineUrl(Const.server, "/reg"), sentity, "application/json", new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] res) {
                        JSONObject jo = Funcs.bytesToJson(res);
                        try {
                            // On Code 200 the uid comes from the reply, role is set to the literal
                            // 2 and the entered name is kept. App.putUserToPreference saves these
                            // before the redirect.
                            int code = (int)jo.get("Code");
                            if(code == 200){  // 注册成功
                                App.user.uid = Integer.parseInt(jo.get("uid").toString());
                                App.user.role = 2;
                                App.user.name = fullName;

                                App.putUserToPreference();
                                App.toastShow("\u6ce8\u518c\u6210\u529f");
                                Intent intent = new Intent(RegTeacherActivity.this, SplashActivity.class);
                                intent.putExtra("redirect", 1);
                                startActivity(intent);
                                RegTeacherActivity.this.finish();
                                // Returns early so the button of the finishing activity is not
                                // re-enabled.
                                return;
                            }
                            // Any other Code shows the code and the server's Msg, then re-enables
                            // the button. A JSONException skips the toast but still re-enables it.
                            App.toastShow("Error : " + String.valueOf(code) + "\n" + jo.get("Msg"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        UI.enableBtn(btn_reg);
                        btn_reg.setText("\u8001\u5e08\u6ce8\u518c");
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] res, Throwable error) {
                        // A transport-level failure shows only the HTTP status code before
                        // restoring the button.
                        App.toastShow("Error: " + String.valueOf(statusCode));
                        UI.enableBtn(btn_reg);
                        btn_reg.setText("\u8001\u5e08\u6ce8\u518c");
                    }
                });
            }
        });
    }
}
