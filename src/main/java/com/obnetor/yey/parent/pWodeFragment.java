/*
 * Shows the signed-in parent's profile and the first child's data from App.user, lets the user
 * switch into an edit mode, checks the edited fields and posts only the changed values to the
 * server's /profile endpoint. A changed avatar goes a separate way: it is picked through an
 * intent, re-encoded as JPEG at a quality chosen from its size, written to a temporary file,
 * uploaded with UploadManager using a token from App, and the returned key is then posted to
 * /profile. The save and logout buttons share a mode kept in their view tags, 0 for viewing and 1
 * for editing, and every path that changes mode sets both tags together. write() fills the fields
 * from App.user and can only run after onCreateView has found the views.
 */
package com.obnetor.yey.parent;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnetor.yey.App;
import com.obnetor.yey.Funcs;
import com.obnetor.yey.R;
import com.obnetor.yey.UI;
import com.obnetor.yey.model.Const;
import com.bigkoo.pickerview.MyOptionsPickerView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class pWodeFragment extends Fragment {
    /**
     * Offers the two sex options; the chosen index is stored in sex and also used to index
     * Const.sexs for the label.
     */
    MyOptionsPickerView pickerView;
    EditText et_name, et_age, et_birth, et_sfz, et_address, et_jhname, et_jhgx, et_jhcard, et_jhphone, et_pass, et_pass2, et_bj, et_nj;
    TextView et_sex;
    Button  btn_logout,btn_reftok,btn_save;
    UploadManager uploadManager;
    ConstraintLayout cl_root;
    ImageView iv_avatar;
    /**
     * -1 means no sex has been picked in this fragment, and only values of 0 or more are sent on
     * save.
     */
    int sex = -1;
    /**
     * Copies App.user into the views; every child field comes from students.get(0), so the user
     * must hold at least one student or this throws.
     */
    public void write() {
        if (!Funcs.isNull(App.user.avatar))
            Picasso.with(getActivity()).load(Funcs.combineUrl(Const.qnserver, App.user.avatar))
                    .placeholder(getActivity().getResources().getDrawable(R.drawable.icon_head)).into(iv_avatar);
        // The birthday is written only when Funcs.isNull does not report it, so the field
        // otherwise keeps its old text.
        if (!Funcs.isNull(App.user.students.get(0).birthday))
            et_birth.setText(Funcs.date2FormatString(App.user.students.get(0).birthday, "yyyy-MM-dd"));
        et_name.setText(App.user.students.get(0).name);
        // A stored sex of 0 shows 女 and any other value shows 男.
        et_sex.setText(App.user.students.get(0).sex == 0 ? "女" : "男");
        et_sfz.setText(App.user.students.get(0).sfz);
        et_address.setText(App.user.students.get(0).address);
        et_age.setText(String.valueOf(Funcs.getAge(App.user.students.get(0).birthday)) + "岁");
        if (App.user.students.get(0).grade != null) {
            et_nj.setText(App.user.students.get(0).grade);
        }
        // The class number is shown only when positive, e.g. classId 3 becomes "3班"; 0 or less
        // leaves the field as it was.
        if (App.user.students.get(0).classId > 0) {
            et_bj.setText(App.user.students.get(0).classId + "班");
        }
        et_jhname.setText(App.user.name);
        // A relation holding the literal text "null" is not shown.
        if (!"null".equals(App.user.gx)) et_jhgx.setText(App.user.gx);
        et_jhphone.setText(App.user.mobile);
        et_jhcard.setText(App.user.sfz);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pfrag_wode, container, false);
        cl_root = view.findViewById(R.id.cl_root1);
        cl_root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.hideKeyboard(App.imm(getActivity()), cl_root);
            }
        });
        Log.i("wode frag inflate", String.valueOf(new Date().getTime()));
        btn_save = view.findViewById(R.id.btn_frag_wd_save);
        // Both tags start at 0, so the fragment opens in viewing mode and the click handlers read
        // the mode from these tags.
        btn_save.setTag(0);
        btn_logout = view.findViewById(R.id.btn_frag_wd_logout);
        btn_logout.setTag(0);
        et_name = view.findViewById(R.id.et_frag_wd_name);
        et_sex = view.findViewById(R.id.et_frag_wd_sex);
        et_birth = view.findViewById(R.id.et_frag_wd_birth);
        et_age = view.findViewById(R.id.et_frag_wd_age);
        et_sfz = view.findViewById(R.id.et_frag_wd_sfz);
        et_address = view.findViewById(R.id.et_frag_wd_address);
        et_pass = view.findViewById(R.id.et_frag_wd_passwd);
        et_pass2 = view.findViewById(R.id.et_frag_wd_pass2);
        iv_avatar = view.findViewById(R.id.iv_frag_wd_avatar);
        et_nj = view.findViewById(R.id.et_frag_wd_nj);
        et_bj = view.findViewById(R.id.et_frag_wd_bj);
        et_jhname = view.findViewById(R.id.et_frag_wd_clxr);
        et_jhgx = view.findViewById(R.id.et_frag_wd_gx1);
        et_jhphone = view.findViewById(R.id.et_frag_wd_lxdh);
        et_jhcard = view.findViewById(R.id.et_frag_wd_sfz01);
        // Password fields stay hidden until edit mode, because an empty password means "unchanged"
        // on save.
        et_pass.setVisibility(View.GONE);
        et_pass2.setVisibility(View.GONE);
        setEtEditable(false);
        // Storage permission is requested here because onActivityResult writes the compressed
        // avatar to external storage.
        App.verifyStoragePermissions(getActivity());
        // Runs only after every findViewById above, since write() touches all the fields.
        write();
        pickerView = new MyOptionsPickerView(getActivity());
        ArrayList<String> opts = new ArrayList<String>();
        opts.add("女");
        opts.add("男");
        pickerView.setPicker(opts);
        pickerView.setOnoptionsSelectListener(new MyOptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                // options1 is the index into opts, so 0 is 女 and 1 is 男, the same coding write()
                // reads.
                sex = options1;
                et_sex.setText(Const.sexs[sex]);
            }
        });
        pickerView.setCyclic(false);
        pickerView.setSelectOptions(0);
        et_sex.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickerView.show();
            }
        });

        //点击更换头像 onClick事件
        iv_avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent getImg = new Intent();
                getImg.setType("image/*");
                getImg.setAction(Intent.ACTION_PICK);
                // The request code is matched in onActivityResult to tell this pick from other
                // results.
                startActivityForResult(Intent.createChooser(getImg, "选择图片"), Const.CODE_PICK_IMAGE);
            }
        });

        //设置按钮１
        btn_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In viewing mode this button logs out; in edit mode it cancels, and write()
                // restores the fields from App.user, dropping the edits.
                if (Integer.parseInt(btn_logout.getTag().toString()) == 0) {
                    App.cleanUserPref();
                    App.gotoLoginActivity();
                } else {
                    write();
                    setEtEditable(false);
                    btn_logout.setText("推出登录");
                    btn_save.setText("编辑资料");
                    btn_save.setTag(0);
                    btn_logout.setTag(0);
                    et_pass.setText("");
                    et_pass2.setText("");
                    et_pass.setVisibility(View.GONE);
                    et_pass2.setVisibility(View.GONE);
                }
            }
        });

        //设置按钮２
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.hideKeyboard(getActivity());
                // Tag 0 switches into edit mode; tag 1 checks and submits the form.
                int tag = Integer.parseInt(btn_save.getTag().toString());
                if (tag == 0) {
                    btn_save.setText("提交修改后的资料");
                    btn_logout.setText("取消");
                    btn_logout.setTag(1);
                    btn_save.setTag(1);
                    setEtEditable(true);
                    et_pass.setVisibility(View.VISIBLE);
                    et_pass2.setVisibility(View.VISIBLE);
                } else if (tag == 1) {
                    // params stays null when a check fails or an exception is caught, and the null
                    // check after the try then stops before any request.
                    StringEntity params = null;
                    JSONObject jo_pre = new JSONObject();
                    JSONObject jo_child = new JSONObject();
                    JSONObject jo_parent = new JSONObject();
                    try {
                        String jhxr_new = et_jhname.getText().toString().trim();
                        String child_new = et_name.getText().toString().trim();
                        // Names shorter than two characters after trimming are rejected, e.g. "李"
                        // fails while "李明" passes.
                        if (child_new.length() < 2 || jhxr_new.length() < 2) {
                            App.toastShow("家长或小孩姓名不正确");
                            return;
                        }
                        // Each field is added only when it differs from App.user, so the request
                        // carries just the changes.
                        if (!child_new.equals(App.user.students.get(0).name)) jo_child.put("name", child_new);
                        if (!jhxr_new.equals(App.user.name) && (jhxr_new.length() > 0)) jo_parent.put("name", jhxr_new);

                        if (sex >= 0 ) {
                            jo_child.put("sex", sex);
                        }

                        String new_birth = et_birth.getText().toString().trim();
                        if (!Funcs.birthStrOk(new_birth)) {
                            App.toastShow("生日格式不正确");
                            return;
                        }
                        // The old birthday is formatted both with dashes and with slashes, so
                        // typing 2015/03/01 for a stored 2015-03-01 is not sent as a change.
                        String old_birth = Funcs.date2FormatString(App.user.students.get(0).birthday, "yyyy-MM-dd");
                        String old_birth1 = Funcs.date2FormatString(App.user.students.get(0).birthday, "yyyy/MM/dd");
                        if (!new_birth.equals(old_birth) && !new_birth.equals(old_birth1) ) {
                            jo_child.put("birthday", new_birth);
                        }

                        String new_sfz = et_jhcard.getText().toString().trim();
                        String child_sfz = et_sfz.getText().toString().trim();
                        // Both ID numbers must be exactly 18 characters even when unchanged, so a
                        // stored value of another length blocks every save.
                        if (child_sfz.length() != 18 || new_sfz.length() != 18) {
                            App.toastShow("家长或小孩身份证位数不正确");
                            return;
                        }

                        if (!new_sfz.equals(App.user.sfz)) jo_parent.put("sfz", new_sfz);
                        if (!child_sfz.equals(App.user.students.get(0).sfz)) jo_child.put("sfz", child_sfz);

                        String addr = et_address.getText().toString().trim();
                        if (!addr.equals(App.user.students.get(0).address) && (addr.length() > 0)) {
                            jo_child.put("address", addr);
                        }

                        String new_passwd = et_pass.getText().toString().trim();
                        String new_passwd1 = et_pass2.getText().toString().trim();
                        // Matching is checked before length, so two empty fields pass and send no
                        // password.
                        if (!new_passwd.equals(new_passwd1)) {
                            App.toastShow("两次密码不一致");
                            return;
                        }

                        // A non-empty password under six characters, e.g. "abc12", is rejected; a
                        // valid one is passed through Funcs.SHA1 and sent in the child object.
                        if (new_passwd.length() > 0) {
                            if (new_passwd.length() < 6) {
                                App.toastShow("密码最少6位");
                                return;
                            }

                            jo_child.put("passwd", Funcs.SHA1(new_passwd));
                        }

                        String new_gx = et_jhgx.getText().toString().trim();
                        if (new_gx != null) jo_parent.put("gx", new_gx);
                        String mobile = et_jhphone.getText().toString().trim();
                        // The phone number is sent only when it has exactly 11 characters and has
                        // changed; any other length is ignored without a message.
                        if (mobile.length() == 11 && !mobile.equals(App.user.mobile)) {
                            jo_parent.put("mobile", mobile);
                        }

                        // Both nested objects are always added, even when empty.
                        jo_pre.put("child", jo_child);
                        jo_pre.put("parent", jo_parent);
                        if (jo_pre.length() > 0) {
                            params = new StringEntity(jo_pre.toString(), "UTF-8");
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    if (params == null) return;
                    // The button stays disabled while the request runs and both callbacks enable
                    // it again, which blocks a second submit.
                    UI.disableBtn(btn_save);
                    App.eHttp.post(getActivity(), Funcs.combineUrl(Const.server, "/profile"), params, "application/json", new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            UI.enableBtn(btn_save);
                            JSONObject jo = Funcs.bytesToJson(responseBody);
                            try {
                                // Code 200 returns both buttons to viewing mode, clears and hides
                                // the passwords and then calls App.quietLogin1; 14411 means the
                                // phone or ID number is already registered.
                                int rcode = jo.getInt("Code");
                                if (rcode == 200) {
                                    btn_save.setText("编辑资料");
                                    btn_save.setTag(0);
                                    btn_logout.setText("推出登录");
                                    btn_logout.setTag(0);
                                    App.toastShow("修改成功");
                                    setEtEditable(false);
                                    et_pass.setText("");
                                    et_pass2.setText("");
                                    et_pass.setVisibility(View.GONE);
                                    et_pass2.setVisibility(View.GONE);
                                    App.quietLogin1(null);
                                }else if (rcode == 14411) {
                                    App.toastShow("手机号或身份证号已被注册");
                                } else {
                                    App.toastShow("操作错误，请重试");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                App.toastShow("操作错误，请重试");
                            }
                        }
                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            UI.enableBtn(btn_save);
                            App.toastShow("网络错误");
                        }
                    });
                }

            }
        });

        Log.i("wode frag return view", String.valueOf(new Date().getTime()));

        return view;
    }

    /**
     * Only these fields are toggled; name of class, grade and age are never enabled, and the
     * password fields are shown or hidden instead.
     */
    private void setEtEditable(boolean s) {
        et_name.setEnabled(s);
        et_sex.setEnabled(s);
        et_birth.setEnabled(s);
        et_sfz.setEnabled(s);
        et_address.setEnabled(s);
        et_jhgx.setEnabled(s);
        et_jhcard.setEnabled(s);
        et_jhphone.setEnabled(s);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The avatar is disabled so no second pick can start; the upload callbacks or the failure
        // paths below enable it again.
        if (requestCode == Const.CODE_PICK_IMAGE && resultCode == Activity.RESULT_OK && data != null) {
            iv_avatar.setEnabled(false);
            Uri uri = data.getData();
            try {
                // openInputStream throws FileNotFoundException for an unreadable uri, which lands
                // in the outer catch.
                Bitmap bitmap = BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(uri));
                // A file that is not a picture decodes to null and is handled as an unreadable one.
                if (bitmap == null) throw new FileNotFoundException(uri + " is not a picture");
                iv_avatar.setImageBitmap(bitmap);
                // Quality comes from the size of a lossless PNG encoding: over 2 MB gives 10, over
                // 1 MB gives 20, over 500 KB gives 40, otherwise 60; e.g. a 1.5 MB PNG is
                // re-encoded at 20.
                int quality = 60;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                int length = baos.toByteArray().length;
                baos.close();
                if (length > 2 * 1024 * 1024) {
                    quality = 10;
                } else if (length > 1 * 1024 * 1024) {
                    quality = 20;
                } else if (length > 500 * 1024) {
                    quality = 40;
                }
                Log.v("image quality", String.valueOf(quality));
                ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos1);
                // A fixed path is used, so each pick overwrites the previous temporary file.
                String tmp_file_path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "yey_temp_zk.png";
                File zk_f = new File(tmp_file_path);
                try {
                    zk_f.createNewFile();
                    FileOutputStream fos = new FileOutputStream(zk_f);
                    fos.write(baos1.toByteArray());
                    fos.close();
                    // The early return leaves the avatar disabled, since postImgToQnServer enables
                    // it again when the upload ends.
                    postImgToQnServer(zk_f);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    // Any IOException from creating or writing the file is reported as missing
                    // permission.
                    App.toastShow("图片权限未开，请先打开权限，返回重进");
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached only when decoding or writing failed, so the avatar can be tapped again.
            iv_avatar.setEnabled(true);
        }
    }

    private void postImgToQnServer(final File f) {
        // Created on first use and reused for later uploads.
        if (uploadManager == null) uploadManager = App.newUploadManager();
        // The token is renewed first if it has expired; the callback then checks it before
        // uploading.
        App.getQnTokenIfExpired(new Funcs.DelayCallbackInterface() {
            @Override
            public void onDelayFinished() {
                if (!App.qnTokenLegal()) {
                    App.toastShow("Token 错误，请重启APP重试");
                    iv_avatar.setEnabled(true);
                    return;
                }
                // No key is passed, so the stored name is read back from the response's key field
                // below.
                uploadManager.put(f, null, App.qnToken.get("token").toString(),
                        new UpCompletionHandler() {
                            public void complete(String key, ResponseInfo info, JSONObject res) {
                                // Enabling is posted to the view's thread because this callback
                                // may run elsewhere.
                                iv_avatar.post(new Runnable() {
                                    public void run() {
                                        iv_avatar.setEnabled(true);
                                    }
                                });
                                if (info.isOK()) {
                                    App.toastShow("上传成功!");
                                    try {
                                        // The returned key is kept as the avatar's tag and, when
                                        // non-empty, sent to /profile as the new avatar.
                                        final String img_key = info.response.getString("key");
                                        iv_avatar.setTag(img_key);
                                        if (img_key != null && img_key.length() > 0) {
                                            JSONObject params = new JSONObject("{'avatar':" + img_key + "}");
                                            StringEntity entity = new StringEntity(params.toString(), "UTF-8");
                                            App.eHttp.post(getActivity(), Funcs.combineUrl(Const.server, "/profile"), entity, "application/json", new AsyncHttpResponseHandler() {
                                                @Override
                                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                                    JSONObject jo = Funcs.bytesToJson(responseBody);
                                                    try {
                                                        if (jo.getInt("Code") == 200) {
                                                            App.toastShow("操作成功");
                                                        } else {
                                                            App.toastShow("操作失败");
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                        App.toastShow("操作失败");
                                                    }
                                                }
                                                @Override
                                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                                    App.toastShow("网络错误");
                                                }
                                            });
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                } else {
                                    // Clearing the tag drops any key left by an earlier successful
                                    // upload.
                                    iv_avatar.setTag(null);
                                    // A failed upload reports on the upload's own thread.
                                    iv_avatar.post(new Runnable() {
                                        public void run() {
                                            iv_avatar.setImageResource(R.drawable.icon_head);
                                            App.toastShow("上传失败，请重试");
                                        }
                                    });
                                }
                            }

                        }, null);
            }
        });
    }
}
