/*
 * Shows the logged-in user's profile from App.user, lets the user unlock the fields, checks them
 * and posts only the changed values as JSON to the server's /profile route. The save button keeps
 * its mode in its tag: 0 means viewing and 1 means editing. A successful save sets the tag back to
 * 0 and locks the fields through setEtEditable. Tapping the avatar starts an image pick;
 * onActivityResult recompresses the picture into a temporary file and hands it to
 * postImgToQnServer, which uploads it with a valid token and then posts the returned key as the
 * new avatar.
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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obnetor.yey.model.Const;
import com.obnetor.yey.views.RoundAngleImageView;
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

import org.json.JSONException;
import org.json.JSONObject;

public class WodeFragment extends Fragment {
  ConstraintLayout cl_root;
  MyOptionsPickerView pickerView;
  EditText et_name,et_sex,et_mobile,et_address,et_birth,et_sfz, et_pass, et_pass2;
  Button btn_save,btn_logout,btn_reftok;
  TextView xiaohai, sfzh, tv_sex;
  /**
   * Index into Const.sexs chosen in the picker. It stays -1 until the user picks, and only a value
   * of 0 or more is sent on save, so sex is posted only after a pick.
   */
  int sex = -1;
  RoundAngleImageView iv_avatar;
  /**
   * Created the first time postImgToQnServer runs and reused for later uploads.
   */
  UploadManager uploadManager;

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.frag_wode, container,false);

    // 防止点击一些非输入框地方后键盘不收起的问题
    cl_root = rootView.findViewById(R.id.cl_root1);
    // Tapping the root layout outside any input hides the soft keyboard.
    cl_root.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        App.hideKeyboard(App.imm(getActivity()), cl_root);
      }
    });

    Log.i("wode frag inflate",String.valueOf(new java.util.Date().getTime()));

    btn_save = rootView.findViewById(R.id.btn_frag_wd_save);
    // The tag holds the button's mode, which the click handler reads back with Integer.parseInt.
    // Starting at 0 makes the first tap enter editing rather than saving.
    btn_save.setTag(0);
    btn_logout = rootView.findViewById(R.id.btn_frag_wd_logout);

    et_name = rootView.findViewById(R.id.et_frag_wd_name);
    et_sex = rootView.findViewById(R.id.et_frag_wd_sex);
    et_birth = rootView.findViewById(R.id.et_frag_wd_birth);
    et_mobile = rootView.findViewById(R.id.et_frag_wd_mobile);
    et_sfz = rootView.findViewById(R.id.et_frag_wd_sfz);
    et_address = rootView.findViewById(R.id.et_frag_wd_address);
    et_pass = rootView.findViewById(R.id.et_frag_wd_passwd);
    et_pass2 = rootView.findViewById(R.id.et_frag_wd_pass2);
    tv_sex = rootView.findViewById(R.id.tv_frag_wd_sex);
    iv_avatar = rootView.findViewById(R.id.iv_frag_wd_avatar);

    btn_reftok = rootView.findViewById(R.id.btn_fg_wd_reftok);
    btn_reftok.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Passes null, so nothing runs after the quiet login finishes.
        App.quietLogin1(null);
      }
    });
    // Requested at creation because onActivityResult later writes the recompressed avatar to
    // external storage. If that write fails, the user is told to turn on the permission.
    App.verifyStoragePermissions(getActivity());

    if (!Funcs.isNull(App.user.avatar)) {
      // The stored avatar path is joined to Const.qnserver. The default head icon shows while the
      // image loads, and it stays when no avatar is stored.
      Picasso.with(getActivity())
        .load(Funcs.combineUrl(Const.qnserver, App.user.avatar))
        .placeholder(getActivity().getResources().getDrawable(R.drawable.icon_head)).into(iv_avatar);

    }
    if (!Funcs.isNull(App.user.birthday)) {
      // Shown in the yyyy-MM-dd form, which is one of the two forms the save handler treats as an
      // unchanged birthday.
      et_birth.setText(Funcs.date2FormatString(App.user.birthday,"yyyy-MM-dd"));
    }
    // 用户填写的资料
    et_mobile.setText(App.user.mobile);
    et_address.setText(Funcs.isNull(App.user.address) ? "" : App.user.address);

    // For the Const.School role the sex row is hidden, and the name and sfz fields show frname and
    // frsfz. The save handler sends those two values under the frname and frsfz keys.
    if (App.user.role == Const.School) {
      tv_sex.setVisibility(View.GONE);
      et_sex.setVisibility(View.GONE);
      et_name.setText(App.user.frname);
      et_sfz.setText(App.user.frsfz);
    } else {
      et_name.setText(App.user.name);
      et_sfz.setText(App.user.sfz);
      // A negative stored sex means no value and would not be a valid index into Const.sexs, so
      // the field is left empty.
      if (App.user.sex >= 0)
        et_sex.setText(Const.sexs[App.user.sex]);
    }

    pickerView = new MyOptionsPickerView(getActivity());

    // 初始化用户性别
    ArrayList<String> pickerSex = new ArrayList<String>();
    // Order matters here. The picker reports a row index, and that index is both sent as sex and
    // used to index Const.sexs, so row 0 must match Const.sexs[0].
    pickerSex.add("女");
    pickerSex.add("男");
    pickerView.setPicker(pickerSex);
    pickerView.setOnoptionsSelectListener(new MyOptionsPickerView.OnOptionsSelectListener() {
      @Override
      public void onOptionsSelect(int options1, int option2, int options3) {
        sex = options1;
        et_sex.setText(Const.sexs[sex]);
      }
    });
    pickerView.setCyclic(false);
    // Preselects the first row when the picker opens.
    pickerView.setSelectOptions(0);

    // region 点选择修改性别
    et_sex.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        pickerView.show();
      }
    });
    // endregion

    iv_avatar.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);

        // The chosen image comes back through onActivityResult under Const.CODE_PICK_IMAGE.
        startActivityForResult(Intent.createChooser(intent, "选择图片"), Const.CODE_PICK_IMAGE);

      }
    });

    // 注销登录
    btn_logout.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        App.cleanUserPref();
        App.gotoLoginActivity();
      }
    });

    btn_save.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        App.hideKeyboard(getActivity());
        // 编辑按钮
        int mode = Integer.parseInt(btn_save.getTag().toString());
        if (mode == 0) {
          btn_save.setText("提交修改后的资料");
          btn_save.setTag(1);
          setEtEditable(true);
          // 保存按钮
        } else if (mode == 1) {
          StringEntity params = null;
          JSONObject js = new JSONObject();
          try {

            String name = et_name.getText().toString().trim();
            // A non-empty name that differs from App.user.name is sent as typed. Otherwise the
            // name must still be at least 2 characters, so an empty name stops the save with a
            // toast: an unchanged "Li" passes, while "" fails.
            if (name.equals(App.user.name) == false && name.length() > 0) {
              String key = App.user.role == Const.School ? "frname" : "name";
              js.put(key, name);
            } else {
              if (name.length() < 2) {
                App.toastShow("姓名不正确");
                return;
              }
            }

            if (sex >= 0) {
              js.put("sex", sex);
            }

            String birth = et_birth.getText().toString().trim();
            if (!Funcs.birthStrOk(birth)) {
              App.toastShow("生日格式不正确");
              return;
            }

            // The birthday is sent only when it differs from the stored date in both the dash and
            // the slash form. For example, "2015/03/01" against a stored 1 March 2015 is not
            // resent.
            String old_birth1 = Funcs.date2FormatString(App.user.birthday, "yyyy-MM-dd");
            String old_birth2 = Funcs.date2FormatString(App.user.birthday, "yyyy/MM/dd");
            if ( !birth.equals(old_birth1) && !birth.equals(old_birth2)) {
              js.put("birthday", birth);
            }

            String mobile = et_mobile.getText().toString().trim();
            if ( ! Funcs.checkValidMobile(mobile)) {
              App.toastShow("手机格式不正确");
              return;
            }
            if (! mobile.equals(App.user.mobile)) {
              js.put("mobile", mobile);
            }

            String sfz = et_sfz.getText().toString().trim();
            // Exactly 18 characters are required even when the value is unchanged. A changed value
            // is sent under frsfz for the Const.School role and under sfz otherwise.
            if (sfz.length() != 18) {
              App.toastShow("身份证位数不正确");
              return;
            }
            if (! sfz.equals(App.user.sfz)) {
              String key = App.user.role == Const.School ? "frsfz" : "sfz";
              js.put(key, sfz);
            }

            String address = et_address.getText().toString().trim();
            // An emptied address is never sent, so the stored address cannot be cleared from here.
            if (! address.equals(App.user.address) && address.length() > 0) {
              js.put("address",address);
            }

            String pass1 = et_pass.getText().toString().trim();
            String pass2 = et_pass2.getText().toString().trim();
            // Two empty fields pass this check and leave the password as it is. A non-empty
            // password must have at least 6 characters and is sent as its Funcs.SHA1 digest, not
            // as the typed text.
            if (!pass1.equals(pass2)) {
              App.toastShow("两次密码不一致");
              return;
            }
            if (pass1.length() > 0) {
              if (pass1.length() < 6) {
                App.toastShow("密码最少6位");
                return;
              }
              js.put("passwd", Funcs.SHA1(pass1));
            }

            // params stays null when nothing changed or when an exception was caught above. The
            // handler then returns without a request and stays in edit mode.
            if (js.length() > 0) {
              params = new StringEntity(js.toString(), "UTF-8");
            }
          } catch (JSONException e) {
            e.printStackTrace();
          } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
          } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
          }
          if (params == null) {
            return;
          }

          // 开始发起修改个人资料申请
          UI.disableBtn(btn_save);
          App.eHttp.post(getActivity(), Funcs.combineUrl(Const.server, "/profile"), params, "application/json", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
              UI.enableBtn(btn_save);
              JSONObject json = Funcs.bytesToJson(responseBody);
              try {
                int r = json.getInt("Code");
                // Code 200 ends editing and clears both password fields. For 14411 a toast says
                // the mobile or sfz is already registered, and the fields stay editable for
                // another try.
                if (r == 200) {
                  // 更改保存按钮状态为编辑资料
                  btn_save.setText("编辑资料");
                  btn_save.setTag(0);

                  App.toastShow("修改成功");

                  setEtEditable(false);
                  et_pass.setText("");
                  et_pass2.setText("");

                } else if (r == 14411) {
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
    Log.i("wode frag return view",String.valueOf(new java.util.Date().getTime()));

    return rootView;
  }

  /**
   * Locks or unlocks five fields together: name, birthday, mobile, sfz and address. TYPE_NULL plus
   * no focus blocks typing. The sex field is still set through its picker, and the password fields
   * are left untouched.
   */
  private void setEtEditable(boolean yes) {
    et_name.setInputType(yes?InputType.TYPE_TEXT_VARIATION_PERSON_NAME:InputType.TYPE_NULL);
    et_name.setFocusable(yes);
    et_name.setFocusableInTouchMode(yes);

    et_birth.setInputType(yes?InputType.TYPE_TEXT_VARIATION_PERSON_NAME:InputType.TYPE_NULL);
    et_birth.setFocusable(yes);
    et_birth.setFocusableInTouchMode(yes);

    et_mobile.setInputType(yes?InputType.TYPE_TEXT_VARIATION_PERSON_NAME:InputType.TYPE_NULL);
    et_mobile.setFocusable(yes);
    et_mobile.setFocusableInTouchMode(yes);

    et_sfz.setInputType(yes?InputType.TYPE_TEXT_VARIATION_PERSON_NAME:InputType.TYPE_NULL);
    et_sfz.setFocusable(yes);
    et_sfz.setFocusableInTouchMode(yes);

    et_address.setInputType(yes?InputType.TYPE_TEXT_VARIATION_PERSON_NAME:InputType.TYPE_NULL);
    et_address.setFocusable(yes);
    et_address.setFocusableInTouchMode(yes);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The avatar stays disabled for the whole pick-and-upload flow. Every early exit below falls
    // through to enable it again, while the successful path returns first and leaves that step to
    // the upload callback.
    if (requestCode == Const.CODE_PICK_IMAGE && resultCode == Activity.RESULT_OK && data != null) {
      iv_avatar.setEnabled(false);
      Uri selectedImage =  data.getData();
      try {
        Bitmap bm = BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(selectedImage));
        // A file that is not a picture decodes to null and is handled as an unreadable one.
        if (bm == null) throw new FileNotFoundException(selectedImage + " is not a picture");
        iv_avatar.setImageBitmap(bm);

        // The PNG size picks the JPEG quality: above 2 MiB gives 10, above 1 MiB gives 20, above
        // 500 KiB gives 40, and anything smaller keeps 60. For example, a 1.5 MiB PNG gives
        // quality 20.
        int quality = 60;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        int bytes = baos.toByteArray().length;
        baos.close();
        if (bytes > 2 * 1024 * 1024) {
          quality = 10;
        } else if (bytes > 1024 * 1024) {
          quality = 20;
        } else if (bytes > 1024 * 500) {
          quality = 40;
        }
        Log.v("image quality", String.valueOf(quality));

        ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, quality, baos2);
        byte[] bytes2 = baos2.toByteArray();

        // The JPEG bytes go to a fixed file name in the external storage root. Each pick
        // overwrites that file, and the file is what gets uploaded.
        String file_path = Environment.getExternalStorageDirectory().getAbsolutePath();
        File dir = new File(file_path);
        File file = new File(dir, "yey_temp_zk.png");

        try {
          file.createNewFile();
          FileOutputStream fos = new FileOutputStream(file);
          fos.write(bytes2);
          fos.close();
          // Returning here keeps the avatar disabled until the upload's completion handler runs.
          postImgToQnServer(file);
          // 上传结束后再恢复头像点击
          return;
        } catch (IOException e) {
          e.printStackTrace();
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
   * Uploads the file and, on success, stores the returned key as the user's avatar through
   * /profile. The token is refreshed first if it has expired. A bad token enables the avatar again
   * at once, and every upload outcome does so in the completion handler.
   */
  private void postImgToQnServer(final File file) {
    if (uploadManager == null) {
      uploadManager = App.newUploadManager();
    }

    App.getQnTokenIfExpired(new Funcs.DelayCallbackInterface() {
      @Override
      public void onDelayFinished() {
        // 检测token 是否合法
        if (! App.qnTokenLegal() ) {
          App.toastShow("Token 错误，请重启APP重试");
          iv_avatar.setEnabled(true);
        } else {
          // No key is passed, so the key stored afterwards is the one read from the upload
          // response. No extra upload options are given.
          uploadManager.put(file, null,
            App.qnToken.get("token").toString(),
            new UpCompletionHandler() {
              @Override
              public void complete(final String key, final ResponseInfo info, final JSONObject response) {
                // A failed upload reports on the upload's own thread; the screen is updated
                // on the main one.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                  // The handler calls itself again through iv_avatar.post, so every view update
                  // below runs on the main thread.
                  iv_avatar.post(new Runnable() { public void run() { complete(key, info, response); } });
                  return;
                }
                iv_avatar.setEnabled(true);
                if (info.isOK()) {
                  App.toastShow("上传成功!");
                  try {
                    String res_key = info.response.getString("key");
                    // The key is also kept in the avatar's tag. A non-empty key is then posted to
                    // /profile as the avatar field.
                    iv_avatar.setTag(res_key);

                    // 开始向服务器，更新用户头像的地址。
                    if (res_key != null && res_key.length() > 0) {
                      JSONObject js = new JSONObject("{'avatar':" + res_key + "}");
                      StringEntity params = new StringEntity(js.toString(), "UTF-8");
                      App.eHttp.post(getActivity(), Funcs.combineUrl(Const.server, "/profile"), params, "application/json", new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                          JSONObject json = Funcs.bytesToJson(responseBody);
                          try {
                            int r = json.getInt("Code");
                            if (r == 200) {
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
                  // A failed upload clears the tag and puts the default head icon back in place of
                  // the picked picture shown earlier.
                  iv_avatar.setTag(null);
                  iv_avatar.setImageResource(R.drawable.icon_head);
                  App.toastShow("上传失败，请重试");
                }
              }
            }, null);
        }
      }
    });

  }

}
