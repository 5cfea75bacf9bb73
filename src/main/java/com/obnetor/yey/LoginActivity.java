/*
 * Login screen that checks the typed account and password, SHA-1 hashes the password and posts
 * them as JSON to "/login". When the reply has Code 200, the user is read from the reply, stamped
 * with a sync time, saved to preferences and bound to the IM account. The home screen then opens
 * in a fresh task. A parent first waits for the student list, because the home page needs the
 * current child. On any reply or failure the login button is enabled again.
 */
package com.obnetor.yey;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obnetor.yey.model.Const;
import com.obnetor.yey.model.User;
import com.obnetor.yey.views.AppCompatActivityAutoKb;
import com.bigkoo.pickerview.MyOptionsPickerView;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The role picker and its label are hidden. So pickedRole stays 4 unless the "type" extra sets
 * it.
 */
public class LoginActivity extends AppCompatActivityAutoKb {
    Button btn_2reg, btn_2forget, btn_login;
    EditText et_phone, et_passwd;
    TextView tv_2picker;

    MyOptionsPickerView rolePicker;
    /**
     * The role picker writes its index plus one here, so its first entry gives 1.
     */
    int pickedRole = Const.Parent; // 选中的登录身份，1 为学校机构

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pan mode moves the window up for the keyboard instead of resizing the layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_login);
        Funcs.setMyActionBar(this, null);
        Bundle extras = getIntent().getExtras();

        btn_2reg = findViewById(R.id.btn_login_2reg);
        btn_2forget = findViewById(R.id.btn_login_2forget);
        btn_login = findViewById(R.id.btn_login_login);

        et_phone = findViewById(R.id.et_login_phone);
        et_passwd = findViewById(R.id.et_login_pass);

        tv_2picker = findViewById(R.id.tv_login_role);
        // An invisible view takes no taps, so the picker cannot be opened from this label.
        tv_2picker.setVisibility(View.INVISIBLE);
        findViewById(R.id.textView5).setVisibility(View.INVISIBLE);

        btn_2forget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forgetting a password only shows a dialog; nothing is sent to the server.
                App.confirm(LoginActivity.this, "请联系所在学校重置密码", null);
            }
        });

        btn_2reg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, RegParentActivity.class);
                startActivity(intent);
            }
        });

        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        // 身份选择
        rolePicker = new MyOptionsPickerView<>(this);
        final ArrayList<String> croles = new ArrayList<>();
        croles.add("学校机构");
        croles.add("老师");
        croles.add("家长");
        rolePicker.setPicker(croles);
        rolePicker.setOnoptionsSelectListener(new MyOptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                // Entries 0, 1 and 2 become roles 1, 2 and 3; School swaps the input hint to an
                // account name.
                pickedRole = options1 + 1;
                tv_2picker.setText("身份:" + croles.get(options1));
                if (pickedRole == Const.School) {
                    et_phone.setHint("账号");
                } else {
                    et_phone.setHint("手机号");
                }
            }
        });

        rolePicker.setCyclic(false);
        // Preselects the third entry of the wheel.
        rolePicker.setSelectOptions(2); // 默认家长
        tv_2picker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rolePicker.show();
            }
        });


        // getInt returns 0 when "type" is absent, so only a positive value replaces the role and
        // moves the picker to that index.
        if (extras != null) {
            String phone = extras.getString("mobile");
            if (phone != null) {
                et_phone.setText(phone);
            }
            int role = extras.getInt("type");
            if (role > 0) {
                pickedRole = role;
                rolePicker.setSelectOptions(pickedRole - 1);
            }
        }
    }

    /**
     * The API-level lint warning is suppressed because of setForeground below.
     */
    @SuppressLint("NewApi")
    void login() {
        // All checks run before returning, so a short account and a short password each show their
        // own toast.
        boolean valid = true;
        String phone = et_phone.getText().toString().trim();
        String pass = et_passwd.getText().toString().trim();
        // School accounts skip the length check; other roles need at least two characters.
        if (pickedRole != Const.School) { // 不是学校才验证
            if (phone.length() < 2) {
                App.toastShow("账号不能低于两位数");
                valid = false;
            }
        }
        // The length is checked on the trimmed plain text, before hashing.
        if (pass.length() < 6) {
            App.toastShow("密码不对");
            valid = false;
        }

        try {
            // Only the hash is sent; if hashing fails, the login stops quietly after the stack
            // trace.
            pass = Funcs.SHA1(pass);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            valid = false;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            valid = false;
        }
        if (!valid) return;

        // The JSON body carries "account", "type" and the hashed "passwd" as a UTF-8 string.
        StringEntity se = null;
        JSONObject jo = new JSONObject();
        try {
            if (pickedRole == Const.School) {
                jo.put("account", phone);
            } else { // 老师和家长
                jo.put("account", phone);
            }
            jo.put("type", Const.Parent); // 登录方式：家长
            jo.put("passwd", pass);

            se = new StringEntity(jo.toString(), "UTF-8");
        } catch (JSONException e) {
            e.printStackTrace();
            valid = false;
        }
        if (!valid) return;

        // 验证通过
        UI.disableBtn(btn_login);
        // The button is disabled and relabelled so the same request cannot be sent twice.
        btn_login.setText("登录中...");
        btn_login.setForeground(null);

        App.eHttp.post(this, Funcs.combineUrl(Const.server, "/login"), se, "application/json", new
                AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int httpCode, Header[] headers, byte[] bytes) {
                        try {
                            JSONObject jo = Funcs.bytesToJson(bytes);
                            // The cast requires "Code" to be an int in the reply.
                            if ((int) jo.get("Code") == 200) { // 成功
                                // 取出用户信息
                                User.readUserFromServerJson(jo.getJSONObject("user"));
                                // 记录时间
                                App.user.lastSyncTime = (new Date()).getTime();

                                // Saving comes after the sync time is set, so the stored copy
                                // includes it.
                                App.putUserToPreference();
                                App.user.bindIMAccount();

                                // 跳转
                                Funcs.DelayCallbackInterface toHome = new Funcs.DelayCallbackInterface() {
                                    @Override
                                    public void onDelayFinished() {
                                        Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                                        // NEW_TASK with CLEAR_TASK removes the login screen from
                                        // the back stack; finish closes it as well.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);
                                        finish();
                                    }
                                };
                                // Roles 2 and 4 load their students; a parent's home page needs
                                // the current child, so it opens once they are in, as after the
                                // quiet login.
                                if (App.user.role == Const.Parent) {
                                    App.user.ajaxGetMyStudents(toHome);
                                } else {
                                    // A teacher's students load in the background while the home
                                    // screen opens at once; other roles only open home.
                                    if (App.user.role == Const.Teacher) App.user.ajaxGetMyStudents(null);
                                    toHome.onDelayFinished();
                                }
                            } else {
                                // Any non-200 Code is shown as wrong account or password.
                                App.toastShow("账号/手机或密码错误");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Runs after a success, a rejected login or a JSON error alike, so the
                        // button never stays locked after a reply.
                        UI.enableBtn(btn_login);
                        btn_login.setText("登录");
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        // The failure toast shows the status code from the HTTP client.
                        App.toastShow("Error : " + String.valueOf(i));
                        UI.enableBtn(btn_login);
                        btn_login.setText("登录");
                    }
                });
    }
}
