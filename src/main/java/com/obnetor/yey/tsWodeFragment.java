/*
 * Shows the signed-in user's profile from App.user, switches it between a read-only view and an
 * edit mode, and posts changed fields as JSON to the server's /profile path. The Integer tags on
 * btn_save and btn_logout hold the mode (0 viewing, 1 editing), and both click handlers read them
 * to choose between entering edit mode, submitting, cancelling and logging out. write() copies
 * App.user into the widgets and setEtEditable turns input on or off for the editable fields.
 * Tapping the avatar opens an image picker; onActivityResult recompresses the picture to a JPEG
 * file in external storage, and postImgToQnServer uploads it with a Qiniu token and then posts the
 * returned key as the new avatar.
 */
package com.obnetor.yey;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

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

/**
 * Widgets are held in fields so the click handlers, write() and the upload callbacks can still
 * reach them after onCreateView returns.
 */
public class tsWodeFragment extends Fragment{

    MyOptionsPickerView pickerView;
    /**
     * -1 means the picker has not been used since the fragment was created; the submit code sends
     * "sex" only when this is 0 or higher.
     */
    int sex=-1;
    ConstraintLayout cl_root;
    Button btn_save, btn_logout, btn_reftok;
    ImageView iv_avatar;


    /**
     * et_rzbj, et_yngw, et_bjgw, et_age and et_rznx are filled by write() but are never read by
     * the submit code and never switched by setEtEditable.
     */
    EditText et_name, et_age, et_birth, et_phone,
            et_sfz, et_xqtc, et_rzrq, et_rznx, et_rzbj, et_yngw,
            et_bjgw, et_byxx, et_zy, et_xl, et_address,
            et_bzxx, et_zzmm, et_yydj;
    TextView et_sex;
    /**
     * The password label and input pairs are shown only in edit mode; every path back to view mode
     * clears and hides them.
     */
    TextView tv_pass; EditText et_pass;
    TextView tv_pass2; EditText et_pass2;


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // ADJUST_PAN pans the window to keep the focused input visible above the keyboard instead
        // of resizing the layout.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        final View view = inflater.inflate(R.layout.tsfrag_wode, container, false);

        cl_root = view.findViewById(R.id.cl_root1);
        // A tap on empty space in the root layout closes the soft keyboard.
        cl_root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = App.imm(getActivity());
                App.hideKeyboard(imm, cl_root);
            }
        });

        Log.i("wode frag inflate", String.valueOf(new Date().getTime()));
        // The tags start at 0 (view mode). Both click handlers parse the tag with
        // Integer.parseInt(getTag().toString()), so each tag must hold an integer before the first
        // click.
        btn_save = view.findViewById(R.id.btn_frag_wd_save); btn_save.setTag(0);
        btn_logout = view.findViewById(R.id.btn_frag_wd_logout); btn_logout.setTag(0);

        iv_avatar = view.findViewById(R.id.iv_frag_wd_avatar);
        et_name = view.findViewById(R.id.et_frag_wd_name);
        et_sex = view.findViewById(R.id.et_frag_wd_sex);
        et_birth = view.findViewById(R.id.et_frag_wd_birth);
        et_age = view.findViewById(R.id.et_frag_wd_age);

        tv_pass = view.findViewById(R.id.newpassword);
        tv_pass2 = view.findViewById(R.id.textView129);

        et_pass = view.findViewById(R.id.et_frag_wd_passwd);
        et_pass2 = view.findViewById(R.id.et_frag_wd_pass2);

        et_rzrq = view.findViewById(R.id.et_frag_wd_rzrq);
        et_rznx = view.findViewById(R.id.et_frag_wd_rznx);
        et_phone = view.findViewById(R.id.et_frag_wd_sjh);
        et_sfz = view.findViewById(R.id.et_frag_wd_sfz);
        et_byxx = view.findViewById(R.id.et_frag_wd_byxx);
        et_zy = view.findViewById(R.id.et_frag_wd_zy);
        et_xl = view.findViewById(R.id.et_frag_wd_xl);
        et_yydj = view.findViewById(R.id.et_frag_wd_yydj);
        et_zzmm = view.findViewById(R.id.et_frag_wd_zzmm);

        et_yngw = view.findViewById(R.id.et_frag_wd_yngw);
        et_rzbj = view.findViewById(R.id.et_frag_wd_rzbj);
        et_bjgw = view.findViewById(R.id.et_frag_wd_bjgw);
        et_xqtc = view.findViewById(R.id.et_frag_wd_xqtc);
        et_address = view.findViewById(R.id.et_frag_wd_address);
        et_bzxx = view.findViewById(R.id.et_frag_wd_bzxx);

        // The fragment starts in view mode, where the password rows stay hidden.
        et_pass.setVisibility(View.GONE);
        et_pass2.setVisibility(View.GONE);
        tv_pass.setVisibility(View.GONE);
        tv_pass2.setVisibility(View.GONE);


        // Input starts disabled. The storage check runs before any avatar pick, because
        // onActivityResult writes a temporary file to external storage. write() then fills the
        // widgets from App.user.
        setEtEditable(false);  App.verifyStoragePermissions(getActivity());
        write();

        // set picker view
        pickerView = new MyOptionsPickerView<String>(getActivity());
        ArrayList<String> options1Items = new ArrayList<>();
        // Position 0 is "女" and position 1 is "男", which matches write() showing "女" for sex 0.
        // The chosen position is the value later sent as "sex", and Const.sexs is indexed by it,
        // so it needs entries at 0 and 1 in the same order.
        options1Items.add("女"); options1Items.add("男");
        pickerView.setPicker(options1Items);
        pickerView.setOnoptionsSelectListener(new MyOptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int sex, int option2, int options3) {
                // The parameter named sex shadows the field, so the outer instance is named
                // explicitly to store the selected position.
                tsWodeFragment.this.sex = sex;
                et_sex.setText(Const.sexs[tsWodeFragment.this.sex]);
            }
        });
        pickerView.setCyclic(false);
        // The picker opens on position 0 whatever the user's current sex is.
        pickerView.setSelectOptions(0);
        et_sex.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickerView.show();
            }
        });
        // @ change avatar
        iv_avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent getAlbum = new Intent();
                getAlbum.setType("image/*"); getAlbum.setAction(Intent.ACTION_PICK);
                startActivityForResult(Intent.createChooser(getAlbum, "选择图片"), Const.CODE_PICK_IMAGE);
            }
        });

        // @ logout
        btn_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tag 0 (view mode) logs out by clearing the stored user prefs and opening the
                // login screen. Tag 1 (edit mode) makes this button a cancel: write() reloads
                // every widget from App.user to drop the edits, and both buttons return to their
                // view-mode labels and tags.
                if (Integer.parseInt(btn_logout.getTag().toString()) == 0) {
                    App.cleanUserPref();
                    App.gotoLoginActivity();
                }else {
                    write();
                    setEtEditable(false);
                    btn_logout.setText("推出登录");
                    btn_save.setText("编辑资料");
                    btn_save.setTag(0); btn_logout.setTag(0);
                    // The password inputs are emptied because the submit code reads them. Without
                    // this, a cancelled password would be sent with the next save.
                    et_pass.setText("");
                    et_pass2.setText("");
                    et_pass.setVisibility(View.GONE);
                    et_pass2.setVisibility(View.GONE);
                    tv_pass.setVisibility(View.GONE);
                    tv_pass2.setVisibility(View.GONE);
                }
            }
        });
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.hideKeyboard(getActivity());
                // Tag 0 switches to edit mode and changes the logout button into cancel. Tag 1
                // validates the inputs and submits only the fields that differ from App.user.
                final int type = Integer.parseInt(btn_save.getTag().toString());
                if (type == 0) {
                    btn_save.setText("提交修改后的资料");
                    btn_logout.setText("取消");
                    btn_logout.setTag(1);
                    btn_save.setTag(1);
                    setEtEditable(true);
                    et_pass.setVisibility(View.VISIBLE);
                    et_pass2.setVisibility(View.VISIBLE);
                    tv_pass.setVisibility(View.VISIBLE);
                    tv_pass2.setVisibility(View.VISIBLE);
                } else if (type == 1){
                    // entity stays null when nothing changed or when an exception is thrown while
                    // building it. In both cases the return below skips the request without any
                    // message.
                    StringEntity entity = null;
                    JSONObject modification = new JSONObject();
                    try {
                        String name = et_name .getText().toString().trim();
                        // A changed, non-empty name is sent as "frname" for the School role and as
                        // "name" otherwise. In every other case the name must be at least 2
                        // characters. For example, an unchanged one-character name "A" reaches the
                        // else branch and aborts the whole save, while a new one-character name
                        // "B" is sent without that check.
                        if (!name.equals(App.user.name) && name.length() > 0) {
                            modification.put(App.user.role == Const.School ? "frname" : "name", name); }
                        else {
                            if (name.length() < 2) { App.toastShow("姓名不正确");  return; } }

                        // sex is sent whenever the picker has been used, even if the user picked
                        // the value already stored.
                        if (sex >= 0) { modification.put("sex", sex); }

                        String birth = et_birth.getText().toString().trim();
                        // The birthday must pass Funcs.birthStrOk, or the save stops. The input is
                        // compared with the stored date in both dash and slash forms, so typing
                        // 1990/05/01 for a stored 1990-05-01 sends nothing. A changed value is
                        // sent exactly as typed.
                        if (!Funcs.birthStrOk(birth)) { App.toastShow("生日格式不正确"); return; }
                        String b1 = Funcs.date2FormatString(App.user.birthday, "yyyy-MM-dd");
                        String b2 = Funcs.date2FormatString(App.user.birthday, "yyyy/MM/dd");
                        if (!birth.equals(b1) && !birth.equals(b2)) {
                            modification.put("birthday", birth);
                        }

                        String sfz = et_sfz.getText().toString().trim();
                        // The field must be exactly 18 characters after trimming, even when
                        // unchanged, or the whole save stops. A changed value goes under "frsfz"
                        // for the School role and under "sfz" otherwise.
                        if (sfz.length() != 18) { App.toastShow("身份证位数不正确"); return; }
                        if (!sfz.equals(App.user.sfz)) { modification.put(App.user.role == Const.School ? "frsfz" : "sfz", sfz); }

                        String address = et_address.getText().toString().trim();
                        // An emptied address is not sent, so clearing the field leaves the server
                        // value as it was.
                        if (!address.equals(App.user.address) && address.length() > 0) {
                            modification.put("address", address); }

                        String mobile = et_phone.getText().toString().trim();
                        // A mobile number is sent only when it is exactly 11 characters and
                        // differs from the stored one. Any other length is skipped without a
                        // message.
                        if (mobile.length() == 11 && !mobile.equals(App.user.mobile)) {
                            modification.put("mobile", mobile); }

                        // fields editable only for role 2
                        if (App.user.role == Const.Teacher) {
                            // Each of these fields follows one rule: it is trimmed and sent under
                            // its own key only when it is non-empty and differs from App.user.
                            String xqtc = et_xqtc.getText().toString().trim();
                            if (!xqtc.equals(App.user.xqtc) && xqtc.length() > 0) {
                                modification.put("xqtc", xqtc); };

                            String rzrq = et_rzrq.getText().toString().trim();
                            if (!rzrq.equals(App.user.rzrq) && rzrq.length() > 0) {
                                modification.put("rzrq", rzrq); }

                            String xx = et_byxx.getText().toString().trim();
                            if (!xx.equals(App.user.byxx) && xx.length() > 0) {
                                // The et_byxx value is compared with App.user.byxx but sent under
                                // the key "xx".
                                modification.put("xx", xx); }

                            String zy = et_zy.getText().toString().trim();
                            if (!zy.equals(App.user.zy) && zy.length() > 0) {
                                modification.put("zy", zy); }

                            String xl = et_xl.getText().toString().trim();
                            if (!xl.equals(App.user.xl) && xl.length() > 0) {
                                modification.put("xl", xl); }

                            String yydj = et_yydj.getText().toString().trim();
                            if (!yydj.equals(App.user.yydj) && yydj.length() > 0) {
                                modification.put("yydj", yydj); }
                        }

                        // password
                        String passwd = et_pass.getText().toString().trim();
                        String passwd2 = et_pass2.getText().toString().trim();
                        // Both inputs must match. Two empty inputs mean no password change.
                        // Otherwise the password needs at least 6 characters and is sent as its
                        // Funcs.SHA1 digest, not as the typed text. For example, "abc" typed twice
                        // shows the minimum-length message and stops.
                        if (!passwd.equals(passwd2)) { App.toastShow("两次密码不一致"); return; }
                        if (passwd.length() > 0) {
                            if (passwd.length() < 6) { App.toastShow("密码最少6位"); return; }
                            modification.put("passwd", Funcs.SHA1(passwd));
                        }

                        // The body is built only when at least one key was added. An untouched
                        // form therefore sends no request.
                        if (modification.length() > 0) {
                            entity = new StringEntity(modification.toString(), "UTF-8");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    if (entity == null) return;
                    // Save stays disabled until the request finishes, which prevents duplicate
                    // posts. Both response paths enable it again.
                    UI.disableBtn(btn_save);
                    App.eHttp.post(getActivity(),
                            Funcs.combineUrl(Const.server, "/profile"), entity, "application/json",
                            new AsyncHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                    UI.enableBtn(btn_save);
                                    JSONObject json = Funcs.bytesToJson(responseBody);
                                    try {
                                        // Code 200 returns to view mode like cancel but does not
                                        // call write(), so the widgets keep the submitted text.
                                        // Code 14411 shows its own message, and any other code
                                        // shows a generic error. In both of those cases the screen
                                        // stays in edit mode for another try.
                                        int code = json.getInt("Code");
                                        if (code == 200) {
                                            btn_save.setText("编辑资料"); btn_save.setTag(0);
                                            btn_logout.setText("推出登录"); btn_logout.setTag(0);
                                            App.toastShow("修改成功");
                                            setEtEditable(false);
                                            et_pass.setText("");
                                            et_pass2.setText("");
                                            et_pass.setVisibility(View.GONE);
                                            et_pass2.setVisibility(View.GONE);
                                            tv_pass.setVisibility(View.GONE);
                                            tv_pass2.setVisibility(View.GONE);
                                        }else if (code == 14411){
                                            App.toastShow("手机号或身份证号已被注册");
                                        }else { App.toastShow("操作错误，请重试"); }
                                    } catch (JSONException e) { e.printStackTrace();
                                        App.toastShow("操作错误，请重试"); }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                    // After a network failure the screen stays in edit mode, so
                                    // the same inputs can be submitted again.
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
     * Copies App.user into the widgets. It runs when the view is created and when an edit is
     * cancelled. The avatar loads through Picasso from Const.qnserver joined with the stored key,
     * showing the default head icon until then. Age comes from Funcs.getAge on the birthday.
     */
    public void write() {
        if (!Funcs.isNull(App.user.avatar)) {
            Picasso.with(getActivity()).load(Funcs.combineUrl(Const.qnserver, App.user.avatar))
                    .placeholder(getActivity().getResources().getDrawable(R.drawable.icon_head))
                    .into(iv_avatar);
        }
        if (!Funcs.isNull(App.user.birthday)) {
            et_birth.setText(Funcs.date2FormatString(App.user.birthday, "yyyy-MM-dd"));
        }
        et_name.setText(App.user.name);
        // Any sex value other than 0 is shown as "男".
        et_sex.setText(App.user.sex == 0? "女" : "男");
        if (App.user.birthday != null) {
            et_age.setText(Funcs.getAge(App.user.birthday) + "");
        }

        et_phone.setText(App.user.mobile);

        et_sfz.setText(App.user.sfz);

        et_rzbj.setText(App.user.cls);

        et_yngw.setText(App.user.yngw);
        et_bjgw.setText(App.user.bjgw);

        // The Teacher-only fields, and also the address, are filled only for the Teacher role.
        // String fields holding the literal text "null" are shown as empty. rzrq is converted with
        // longSec2Date and used only when above 0.
        if (App.user.role == Const.Teacher) {
            if (App.user.rzrq > 0) {
                // et_rznx is derived from the rzrq date through the same Funcs.getAge used for the
                // age field.
                et_rznx.setText(Funcs.getAge(Funcs.longSec2Date(App.user.rzrq)) + "");
            }else {
                et_rznx.setText("");
            }

            if (!App.user.xqtc.equals("null")) {
                et_xqtc.setText(App.user.xqtc);
            }else {
                et_xqtc.setText("");
            }

            if (App.user.address != null) {
                et_address.setText(App.user.address);
            }else {
                et_address.setText("");
            }

            if (App.user.rzrq > 0) {
                et_rzrq.setText(Funcs.date2FormatString(Funcs.longSec2Date(App.user.rzrq), "yyyy-MM-dd"));
            }else {
                et_rzrq.setText("");
            }

            if (!App.user.byxx.equals("null")) {
                et_byxx.setText(App.user.byxx);
            }else {
                et_byxx.setText("");
            }
            if (!App.user.zy.equals("null")) {
                et_zy.setText(App.user.zy);
            }else {
                et_zy.setText("");
            }
            if (!App.user.xl.equals("null")) {
                et_xl.setText(App.user.xl);
            }else {
                et_xl.setText("");
            }
            if (!App.user.yydj.equals("null")) {
                et_yydj.setText(App.user.yydj);
            }else {
                et_yydj.setText("");
            }
        }
    }

    /**
     * Only the fields listed here change their enabled state. All other inputs keep whatever state
     * the layout gives them.
     */
    private void setEtEditable(boolean b) {
        et_name.setEnabled(b);
        et_sex.setEnabled(b);
        et_birth.setEnabled(b);

        et_sfz.setEnabled(b);

        et_address.setEnabled(b);

        et_yydj.setEnabled(b);
        et_xl.setEnabled(b);
        et_zy.setEnabled(b);
        et_byxx.setEnabled(b);
        et_xqtc.setEnabled(b);

        et_phone.setEnabled(b);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful pick with data is handled. The avatar is disabled right away so a
        // second pick cannot start while this one is processed or uploaded.
        if (requestCode == Const.CODE_PICK_IMAGE &&  resultCode == Activity.RESULT_OK && data != null) {
            iv_avatar.setEnabled(false);
            Uri uri = data.getData();
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(uri));
                // A file that is not a picture decodes to null and is handled as an unreadable one.
                if (bitmap == null) throw new FileNotFoundException(uri + " is not a picture");
                iv_avatar.setImageBitmap(bitmap);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // A lossless PNG pass at quality 100 only measures the size, which then sets the
                // JPEG quality: above 2 MiB gives 10, above 1 MiB gives 20, above 500 KiB gives
                // 40, and anything else gives 60. For example, a 1,572,864-byte PNG gives quality
                // 20.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                int len = baos.toByteArray().length;
                baos.close();
                int quality = 60;
                if (len > 2 * 1024 * 1024) {
                    quality = 10;
                }else if (len > 1 * 1024 * 1024) {
                    quality = 20;
                }else if (len > 500 * 1024) {
                    quality = 40;
                }
                Log.v("image quality", String.valueOf(quality));
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                // The JPEG bytes go to one fixed file in the external storage root. Each pick
                // overwrites it, because FileOutputStream truncates an existing file.
                File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                        + File.separator + "yey_temp_zk.png");
                try {
                    f.createNewFile();
                    FileOutputStream fos = new FileOutputStream(f);
                    fos.write(baos.toByteArray());
                    fos.close();
                    postImgToQnServer(f);
                    // Returning here skips the re-enable below. The avatar stays disabled until
                    // the upload callback or the token check enables it again.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    // A write failure shows the permission message and then falls through so the
                    // avatar is enabled again.
                    App.toastShow("图片权限未开，请先打开权限，返回重进");
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            iv_avatar.setEnabled(true);
        }
    }






    /**
     * Created on the first upload and reused for later ones.
     */
    UploadManager uploadManager;
    private void postImgToQnServer(final File file) {
        if (uploadManager == null) uploadManager = App.newUploadManager();
        // The token is refreshed if needed before the upload. If it is still not legal afterwards,
        // a message is shown and the avatar is enabled again.
        App.getQnTokenIfExpired(new Funcs.DelayCallbackInterface() {
            @Override
            public void onDelayFinished() {
                if (!App.qnTokenLegal()) { App.toastShow("Token 错误，请重启APP重试"); iv_avatar.setEnabled(true); return; }
                // The key argument is null, so the stored key is not chosen here. It is read from
                // the upload response.
                uploadManager.put(file, null, App.qnToken.get("token").toString(), new UpCompletionHandler() {
                    @Override
                    public void complete(final String key, final ResponseInfo info, final JSONObject response) {
                        // A failed upload reports on the upload's own thread; the screen is
                        // updated on the main one.
                        if (Looper.myLooper() != Looper.getMainLooper()) {
                            // The same complete call is re-posted through the view's handler, so
                            // the rest of the method runs once on the main thread. The return ends
                            // the background pass.
                            iv_avatar.post(new Runnable() { public void run() { complete(key, info, response); } });
                            return;
                        }
                        // The avatar is enabled again whatever the upload result.
                        iv_avatar.setEnabled(true);
                        if (info.isOK()) {
                            App.toastShow("上传成功!");
                            try {
                                // The returned key is kept in the avatar's tag and posted to
                                // /profile as "avatar". The bitmap set in onActivityResult is
                                // already on screen, and nothing here updates App.user.avatar.
                                String img_key = info.response.getString("key");
                                iv_avatar.setTag(img_key);
                                if (img_key != null && img_key.length() > 0) {
                                    JSONObject sendJson = null;
                                    try {
                                        sendJson = new JSONObject();
                                        sendJson.put("avatar", img_key);
                                        StringEntity entity = new StringEntity(sendJson.toString(), "UTF-8");
                                        App.eHttp.post(getActivity(),
                                                Funcs.combineUrl(Const.server, "/profile"), entity, "application/json",
                                                new AsyncHttpResponseHandler() {
                                                    @Override
                                                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                                        JSONObject json = Funcs.bytesToJson(responseBody);
                                                        try {
                                                            if (json.getInt("Code") == 200) {
                                                                App.toastShow("操作成功");
                                                            }else { App.toastShow("操作失败"); }
                                                        } catch (JSONException e) { e.printStackTrace();
                                                            App.toastShow("操作失败"); }
                                                    }

                                                    @Override
                                                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                                        App.toastShow("网络错误");
                                                    }
                                                });
                                    } catch (JSONException e) { e.printStackTrace(); }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // A failed upload clears the tag and replaces the picked bitmap with
                            // the default head icon.
                            iv_avatar.setTag(null);
                            iv_avatar.setImageResource(R.drawable.icon_head);
                            App.toastShow("上传失败，请重试");
                        }
                    }
                }, null);
            }
        });
    }

}
