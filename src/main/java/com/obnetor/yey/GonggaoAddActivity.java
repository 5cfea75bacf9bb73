/*
 * Lets the user write a new notice or edit an existing one, with a title, a body and up to six
 * images, and posts it as JSON to the server. An image slot counts as filled when its tag holds
 * the uploaded image key. Tapping an empty slot opens the system picker; the returned image is
 * compressed to JPEG, written to a per-slot temporary file and uploaded, and only then is the key
 * stored in the tag. Tapping a filled slot offers to delete it. On save, the title, the body and
 * the keys from the filled slots, in slot order, are sent to the notice route, or to the Ywtz
 * route when the starting intent carries a "route" extra.
 */
package com.obnetor.yey;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.obnetor.yey.model.Const;
import com.obnetor.yey.model.Gonggao;
import com.obnetor.yey.views.AppCompatActivityAutoKb;
import com.bigkoo.pickerview.MyOptionsPickerView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GonggaoAddActivity extends AppCompatActivityAutoKb implements View.OnClickListener, MyOptionsPickerView.OnOptionsSelectListener {
    Gonggao gg;
    ConstraintLayout cl_root, cl_full;
    EditText et_title, et_content, et_ct_full;
    Button btn_post, btn_ct_full_ok, btn_ct_full_cancel;
    /**
     * tempPickIv is the slot tapped last; onActivityResult and pickerSelected both act on it, so
     * it must be set before the picker or the delete dialog opens.
     */
    ImageView iv_1, iv_2, iv_3, iv_4, iv_5, iv_6, tempPickIv;
    UploadManager uploadManager;
    /**
     * The order of this list sets the order of the keys sent on save and the slot index used in
     * the temporary file name.
     */
    List<ImageView> ivs = new ArrayList<>();
    int cat = 0;
    ArrayList<String> delPickerVals = new ArrayList<>();
    MyOptionsPickerView pickerView;
    /**
     * Set to true just before the delete dialog is shown; pickerSelected ignores selections while
     * it is false.
     */
    boolean inDelPicker = false;
    /**
     * Default route; onCreate swaps it for the Ywtz route when any "route" extra is present.
     */
    String route = Const.SROUTES.Gonggao.txt;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gonggao_add);
        App.hideKeyboard(this);
        Funcs.setMyActionBar(this, "发布公告");

        cl_root = findViewById(R.id.cl_root1);
        // Tapping the blank background closes the soft keyboard.
        cl_root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.hideKeyboard(App.imm(GonggaoAddActivity.this), cl_root);
            }
        });
        et_title = findViewById(R.id.et_act_gg_add_title);
        et_content = findViewById(R.id.et_act_gg_add_content);
        cl_full = findViewById(R.id.cl_act_gg_add_full);
        // Full-screen overlay for editing the body; it stays hidden until the body field is
        // tapped.
        cl_full.setVisibility(View.INVISIBLE); //全屏， 默认不可见
        et_ct_full = findViewById(R.id.et_act_gg_add_full);
        btn_ct_full_ok = findViewById(R.id.btn_act_gga_full_ok);
        btn_ct_full_cancel = findViewById(R.id.btn_act_gga_full_cancel);

        iv_1 = findViewById(R.id.iv_act_gg_add_1);
        iv_2 = findViewById(R.id.iv_act_gg_add_2);
        iv_3 = findViewById(R.id.iv_act_gg_add_3);
        iv_4 = findViewById(R.id.iv_act_gg_add_4);
        iv_5 = findViewById(R.id.iv_act_gg_add_5);
        iv_6 = findViewById(R.id.iv_act_gg_add_6);
        ivs.add(iv_1);
        ivs.add(iv_2);
        ivs.add(iv_3);
        ivs.add(iv_4);
        ivs.add(iv_5);
        ivs.add(iv_6);

        btn_post = findViewById(R.id.btn_act_gg_add_post);
        btn_post.setOnClickListener(this);
        iv_1.setOnClickListener(this);
        iv_2.setOnClickListener(this);
        iv_3.setOnClickListener(this);
        iv_4.setOnClickListener(this);
        iv_5.setOnClickListener(this);
        iv_6.setOnClickListener(this);
        et_content.setOnClickListener(this);
        btn_ct_full_ok.setOnClickListener(this);
        btn_ct_full_cancel.setOnClickListener(this);

        App.verifyStoragePermissions(this); //打开读写权限
        // Option 0 deletes the image and option 1 cancels; pickerSelected relies on this order.
        delPickerVals.add("删除图片？");
        delPickerVals.add("取消");
        pickerView = new MyOptionsPickerView(this);
        pickerView.setPicker(delPickerVals);
        pickerView.setCyclic(false);
        pickerView.setOnoptionsSelectListener(this);

        Intent intent = getIntent();
        Serializable obj = intent.getSerializableExtra("gg");
        // Local variable that hides the field; only whether the extra is present matters, not its
        // value.
        String route = intent.getStringExtra("route");
        if (route != null) {
            this.route = Const.SROUTES.Ywtz.txt;
            Funcs.setMyActionBar(this, "发布通知");
        }
        // A "gg" extra means an existing notice is being edited; its id is sent again on save.
        if (obj != null) {
            gg = (Gonggao)obj; //编辑时
        }

        if (gg != null) {
            fillPageData();
        }

        // Fetches the upload token early, with no callback, so it is probably ready before the
        // first upload.
        App.getQnTokenIfExpired(null); //上传图片服务Token
    }

    private void fillPageData() {
        et_title.setText(gg.title);
        et_content.setText(gg.content);
        if (gg.qnids != null) {
            // Image i goes into slot i; setting the tag marks the slot as filled, so its key is
            // sent again on save unless the user deletes it.
            for (int i=0; i<gg.qnids.size(); i++) {
                ivs.get(i).setTag(gg.qnids.get(i));
                // Both cache policies are turned off, so each image is fetched from the network
                // every time.
                Picasso.with(GonggaoAddActivity.this).load(Funcs.combineUrl(Const.qnserver, gg.qnids.get(i)))
                        .networkPolicy(NetworkPolicy.NO_CACHE)
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .into(ivs.get(i));
            }
        }
    }

    //弹出picker选择时
    private void pickerSelected(int index) {
        // Only index 0 deletes; choosing "cancel" (index 1) leaves the slot unchanged.
        if (inDelPicker) {
            if (index == 0) { //删除
                // Clearing the tag makes checkPostFields skip this slot, and restoring the plus
                // background makes it look empty again.
                tempPickIv.setTag(null);
                tempPickIv.setImageResource(0); //清除Picasso加载的图片
                tempPickIv.setBackground(getResources().getDrawable(R.drawable.icon_plus));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs only for the image-pick request started in onClick, and only when the user chose
        // something.
        if (requestCode == Const.CODE_PICK_IMAGE && resultCode == RESULT_OK && null != data) {
            Uri selectedImage = data.getData();
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(selectedImage));
                // decodeStream returns null when the content can't be decoded as an image.
                if (bitmap == null) { //不是图片
                    App.toastShow("无法读取该图片");
                    return;
                }
                tempPickIv.setImageBitmap(bitmap);
                tempPickIv.setBackground(null);

                //压缩图片 //选择文件类型为png，并计算Bitmap所占用的内存大小
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The PNG pass is used only to measure size; its size picks the JPEG quality. For
                // example, a 1.5 MB PNG exceeds 1 MB, so quality is 20, and a 300 KB PNG keeps the
                // default of 60.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                int options = 60; //默认60
                byte[] bitmapBytes = baos.toByteArray();
                int length = bitmapBytes.length;
                baos.close();
                if (length > 2*1024*1024) { //若已超过2MB
                    options = 10;
                } else if (length > 1*1024*1024) {
                    options = 20;
                } else if (length > 500*1024) {
                    options = 40;
                }
                Log.v("image quality", String.valueOf(options));
                ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
                //将bitmap压缩成jpeg图片，并存储
                bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos2);
                // Each slot has its own file, so a pick can't overwrite a file another slot is
                // still uploading.
                File temp = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "yey_temp_zk" + ivs.indexOf(tempPickIv) + ".png");
                try {
                    // If the slot's file already exists, createNewFile returns false and the
                    // stream below overwrites it, so picking again for the same slot reuses one
                    // file.
                    temp.createNewFile();
                    FileOutputStream fos = new FileOutputStream(temp);
                    fos.write(baos2.toByteArray()); //将字节数组写入到刚创建的图片中
                    fos.close();

                    //上传到七牛
                    postImgToQnServer(temp);
                } catch (IOException e) {
                    e.printStackTrace();
                    App.toastShow("图片权限未开，请先打开权限，返回重进");
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uploads one file: the upload manager is created once, the slot is disabled, and the upload
     * starts only after the token check says the token is valid. The key argument is null, so the
     * stored name is taken from the response.
     */
    private void postImgToQnServer(File temp) {
        if (uploadManager == null) {
            uploadManager = App.newUploadManager();
        }
        // The slot is kept here, as tempPickIv moves on when another slot is tapped during the
        // upload. Only this slot is disabled; the completion handler or a token error enables it
        // again.
        final ImageView iv = tempPickIv;
        iv.setEnabled(false); //在上传图片的时候，先不允许再选择别的图片
        //确保在上传图片前token合法已获取
        App.getQnTokenIfExpired(new Funcs.DelayCallbackInterface() {
            @Override
            public void onDelayFinished() {
                if (App.qnTokenLegal()) {
                    uploadManager.put(temp, null, App.qnToken.get("token").toString(), App.onMainThread(new UpCompletionHandler() {
                        @Override
                        public void complete(String key, ResponseInfo info, JSONObject response) {
                            //res包含hash、key等信息，具体字段取决于上传策略的设置
                            if(info.isOK()) {
                                App.toastShow("上传成功!");
                                try { //在tag中记录图片名，以后装备存储的时候会用到此名称（非完整路径，只是图片名如：123.jpg）
                                    // Stores the key returned by the server, not a full URL;
                                    // checkPostFields reads it back from the tag.
                                    iv.setTag(info.response.getString("key")); //七牛中图片名
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // On failure the slot is cleared so that a failed upload is never
                                // sent as a key.
                                iv.setTag(null); //将ImageView重置
                                iv.setImageResource(R.drawable.icon_plus);
                                App.toastShow("上传失败，请刷新重试");
                            }
                            
                            iv.setEnabled(true); //恢复可交互
                        }
                    }), null);
                } else {
                    App.toastShow("Token 错误，请重启APP重试");
                    iv.setEnabled(true); //恢复可交互
                }
            }
        });
    }
    
    /**
     * Returns null, after a toast, when the trimmed title or body is empty. Otherwise it collects
     * keys only from tagged slots, in slot order; for example, if slots 1 and 4 are filled, qnids
     * is [key1, key4].
     */
    Gonggao checkPostFields() {
        Gonggao rt_gg = new Gonggao();
        String title = et_title.getText().toString().trim();
        String content = et_content.getText().toString().trim();
        if (title.length() > 0 && content.length() > 0) {
            rt_gg.title = title;
            rt_gg.content = content;
        } else {
            App.toastShow("标题或内容未填写");
            return null;
        }

        for (ImageView iv: ivs) {
            if (iv.getTag() != null) {
                rt_gg.qnids.add(iv.getTag().toString());
            }
        }
        
        return rt_gg;
    }

    private void ajaxPostSave() {
        Gonggao rt_gg = checkPostFields();
        if (rt_gg == null) {
            return; //错误，及时停止
        }
        JSONObject json = new JSONObject();
        StringEntity entity = null;
        try {
            // The id is sent only when editing; a new notice is posted without one.
            if (gg != null) {
                json.put("id", gg.id);
            }
            json.put("title", rt_gg.title);
            json.put("content", rt_gg.content);
            // qnids is left out of the JSON when no slot is filled.
            if (rt_gg.qnids.size() > 0) {
                json.put("qnids", Funcs.combineQnids(rt_gg.qnids));
            }

            // Title and body are always put above, so this holds; entity stays null only if a
            // JSONException was thrown.
            if (json.length() > 0) {
                entity = new StringEntity(json.toString(), "UTF-8");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (entity == null) {
            App.toastShow("未知错误，请重试");
            return;
        }

        // Disabled until the response arrives, so the same notice can't be posted twice.
        UI.disableBtn(btn_post);
        String url = Funcs.combineUrl(Const.server, route);
        App.eHttp.post(GonggaoAddActivity.this, url, entity, Const.Content_Type_Json, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                JSONObject json = Funcs.bytesToJson(responseBody);
                try {
                    String code = json.get("Code").toString();
                    // Code is compared as text; any other value, or a missing field, falls through
                    // to the failure toast and the button is enabled again.
                    if (code.equals("200")) {
                        btn_post.setEnabled(true);
                        App.toastShow("新增成功");

                        //更新用户登录信息
                        App.quietLogin1(null);
                        //关闭
                        finish();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                App.toastShow("操作失败，请重试");
                UI.enableBtn(btn_post);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                App.toastShow("网络错误，请稍后重试");
                UI.enableBtn(btn_post);
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The body field opens the full-screen editor with a copy of its text; OK copies the
        // edited text back, and Cancel discards it.
        if (id == R.id.et_act_gg_add_content) { //内容
            cl_full.setVisibility(View.VISIBLE);
            et_ct_full.requestFocus();

            et_ct_full.setText(et_content.getText());
        } else if (id == R.id.btn_act_gga_full_ok) {
            cl_full.setVisibility(View.INVISIBLE);
            et_content.setText(et_ct_full.getText());

            et_ct_full.setText(null);

            App.hideKeyboard(this);
        } else if (id == R.id.btn_act_gga_full_cancel) {
            cl_full.setVisibility(View.INVISIBLE);
            et_ct_full.setText(null);

            App.hideKeyboard(this);
        } else if (id == R.id.btn_act_gg_add_post) {
            ajaxPostSave();
        } else {
            // Every other clickable view is one of the six image slots.
            if (v instanceof ImageView) {
                tempPickIv = ((ImageView) v);
                if (tempPickIv.getTag() != null) {
                    // The delete options are set again each time before the dialog is shown.
                    pickerView.setPicker(delPickerVals);
                    inDelPicker = true;

                    pickerView.show();
                } else {
                    Intent getImage = new Intent();
                    getImage.setType("image/*");
                    getImage.setAction(Intent.ACTION_PICK);
                    // The result comes back in onActivityResult under CODE_PICK_IMAGE and goes to
                    // tempPickIv.
                    startActivityForResult(Intent.createChooser(getImage, "选择图片"), Const.CODE_PICK_IMAGE);
                }
            }
        }
    }

    @Override
    public void onOptionsSelect(int options1, int option2, int options3) {
        // Only the first column is used; the dialog has a single list.
        pickerSelected(options1);
    }
}
