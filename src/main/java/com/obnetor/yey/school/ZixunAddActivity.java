/*
 * Lets the user write or edit a post with a title, content, one of two categories and up to six
 * image tiles, and then save it as JSON over HTTP. If an existing Zixun arrives as the "zx" extra,
 * onCreate fills the page from it. Tapping an empty tile opens the gallery. onActivityResult
 * re-encodes the chosen image as JPEG into a temp file, and postImgToQnServer uploads that file
 * with the Qiniu UploadManager. The upload key is stored as the tile's tag. The tags are the
 * shared state: a delete confirmation clears them, and checkPostFields turns the non-null ones
 * into qnids for ajaxPostSave.
 */
package com.obnetor.yey.school;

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

import com.obnetor.yey.App;
import com.obnetor.yey.Funcs;
import com.obnetor.yey.R;
import com.obnetor.yey.UI;
import com.obnetor.yey.model.Const;
import com.obnetor.yey.model.Zixun;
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

/**
 * One onClick handles every button, the content field and all six tiles, and onOptionsSelect
 * receives the answer from the delete-confirmation picker.
 */
public class ZixunAddActivity extends AppCompatActivityAutoKb implements View.OnClickListener, MyOptionsPickerView.OnOptionsSelectListener {
    ConstraintLayout cl_root, cl_full;
    EditText et_title, et_content, et_ct_full;
    Button btn_ct_full_ok, btn_ct_full_cancel;
    ImageView iv_1, iv_2, iv_3, iv_4, iv_5, iv_6;
    /**
     * Holds the tiles in iv_1 to iv_6 order. A tile's index picks its temp file name and matches
     * it to the same position in zx.qnids.
     */
    List<ImageView> ivs = new ArrayList<>();
    Button btn_post, btn_cat_yndt, btn_cat_jyzx;
    MyOptionsPickerView pickerView;
    /**
     * Index 0 is the delete choice and index 1 cancels, as pickerSelected reads the selected
     * index.
     */
    ArrayList<String> delPickerVals = new ArrayList<>();

    /**
     * Starts as CAT_YNDT for a new post. Editing replaces it with zx.cat, and the category buttons
     * change it. It decides both the highlighted button and the save route.
     */
    int cat = Zixun.CAT_YNDT;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_zx_add);

        App.hideKeyboard(this);
        cl_root = findViewById(R.id.cl_root1);
        // Tapping empty background dismisses the soft keyboard.
        cl_root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                App.hideKeyboard(App.imm(ZixunAddActivity.this), cl_root);
            }
        });
        et_title = findViewById(R.id.et_act_zxa_title);
        et_content = findViewById(R.id.et_act_zxa_content);
        cl_full = findViewById(R.id.cl_act_zxa_full);
        // The full-screen content editor starts hidden and only appears when the content field is
        // tapped.
        cl_full.setVisibility(View.INVISIBLE);
        et_ct_full = findViewById(R.id.et_act_zxa_full);
        btn_ct_full_ok = findViewById(R.id.btn_act_zxa_full_ok);
        btn_ct_full_cancel = findViewById(R.id.btn_act_zxa_full_cancel);
        iv_1 = findViewById(R.id.iv_act_zxa_1);
        iv_2 = findViewById(R.id.iv_act_zxa_2);
        iv_3 = findViewById(R.id.iv_act_zxa_3);
        iv_4 = findViewById(R.id.iv_act_zxa_4);
        iv_5 = findViewById(R.id.iv_act_zxa_5);
        iv_6 = findViewById(R.id.iv_act_zxa_6);
        ivs.add(iv_1);
        ivs.add(iv_2);
        ivs.add(iv_3);
        ivs.add(iv_4);
        ivs.add(iv_5);
        ivs.add(iv_6);
        btn_post = findViewById(R.id.btn_act_zxa_post);
        btn_cat_yndt = findViewById(R.id.btn_act_zxa_cat_yndt);
        btn_cat_jyzx = findViewById(R.id.btn_act_zxa_cat_jyzx);

        btn_cat_yndt.setOnClickListener(this);
        btn_cat_jyzx.setOnClickListener(this);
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

        // Picked images are written under external storage, so storage permission is needed.
        // Without it, writing the temp file fails and the user gets a toast.
        App.verifyStoragePermissions(this);

        delPickerVals.add("删除图片？");
        delPickerVals.add("取消");
        pickerView = new MyOptionsPickerView(this);
        pickerView.setPicker(delPickerVals);
        pickerView.setCyclic(false);
        pickerView.setOnoptionsSelectListener(this);

        // A "zx" extra means edit mode. zx stays null for a new post, and its id is only sent when
        // it is non-null.
        Serializable s = getIntent().getSerializableExtra("zx");
        if(s != null) zx = (Zixun) s;
        if(zx != null){
            fillPageData();
        }
        // Fetches the upload token early with no callback, so it is more likely to be valid when
        // the first image is picked.
        App.getQnTokenIfExpired(null);
    }

    Zixun zx;

    private void fillPageData() {
        if(zx == null) return;
        cat = zx.cat;
        togSelCat(cat);
        et_title.setText(zx.title);
        et_content.setText(zx.content);
        if(zx.qnids != null){
            for (int i=0; i< zx.qnids.size(); i++) {
                // Each existing key is put back as the tile's tag, so unchanged images are sent
                // again on save without being re-uploaded.
                ivs.get(i).setTag(zx.qnids.get(i));
                // Both caches are bypassed so the tile always shows the image currently on the
                // server.
                Picasso.with(this).load(Funcs.combineUrl(Const.qnserver, zx.qnids.get(i))).networkPolicy(NetworkPolicy.NO_CACHE).memoryPolicy(MemoryPolicy.NO_CACHE).into(ivs.get(i));
            }
        }
    }

    /**
     * Highlights the button for m and resets the other one. Any other value leaves both buttons
     * unchanged.
     */
    private void togSelCat(int m) {
        if (m == Zixun.CAT_YNDT) {
            btn_cat_yndt.setBackground(getResources().getDrawable(R.drawable.bg0_border_kaoqin02));
            btn_cat_yndt.setTextColor(getResources().getColor(R.color.white));
            btn_cat_jyzx.setBackground(getResources().getDrawable(R.drawable.bg0_border1));
            btn_cat_jyzx.setTextColor(getResources().getColor(R.color.black));
        } else if (m == Zixun.CAT_JYZX) {
            btn_cat_jyzx.setBackground(getResources().getDrawable(R.drawable.bg0_border_kaoqin02));
            btn_cat_jyzx.setTextColor(getResources().getColor(R.color.white));
            btn_cat_yndt.setBackground(getResources().getDrawable(R.drawable.bg0_border1));
            btn_cat_yndt.setTextColor(getResources().getColor(R.color.black));
        }
    }

    /**
     * Set to true just before the delete picker opens, so pickerSelected treats the selection as a
     * delete answer.
     */
    boolean inDelPicker = false;

    /**
     * Choosing option 0 clears the tag, so the image is dropped from the next save, and the tile
     * shows the plus icon again. Option 1 leaves the tile unchanged.
     */
    private void pickerSelected(int options1){
        if(inDelPicker){
            if(options1 == 0){
                tempPickIv.setTag(null);
                tempPickIv.setImageResource(R.drawable.icon_plus);
            }
        }
    }

    /**
     * The tile tapped last. Both the gallery result and the delete answer act on it.
     */
    ImageView tempPickIv;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes, cancelled picks and a null result are ignored.
        if(requestCode == Const.CODE_PICK_IMAGE){
            if(resultCode == RESULT_OK){
                if(data == null) return;
                Uri uri = data.getData();
                try {
                    // decodeStream returns null when the stream is not a decodable image. The
                    // toast below covers that case.
                    Bitmap bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));
                    if (bitmap == null) {
                        App.toastShow("无法读取该图片");
                        return;
                    }
                    tempPickIv.setImageBitmap(bitmap);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The lossless PNG encoding is only used to measure size and choose a JPEG
                    // quality. For example, 1,500,000 bytes is above 1048576 but not above
                    // 2097152, so qu becomes 20. Anything up to 512000 bytes gets 60.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    int qu;
                    if ( baos.toByteArray().length > 2097152) // 2m
                        qu = 10;
                    else if(baos.toByteArray().length > 1048576 ) // 1m
                        qu = 20;
                    else if(baos.toByteArray().length > 512000) // 500k
                        qu = 40;
                    else
                        qu = 60;
                    Log.v("image quality", String.valueOf(qu));
                    baos.close();
                    baos = new ByteArrayOutputStream();
                    // The temp file is written with these JPEG bytes, not the PNG bytes measured
                    // above.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, qu, baos);

                    // Each tile has its own temp file, so a pick can't overwrite a file another
                    // tile is still uploading.
                    File qfile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "yey_temp_zk" + ivs.indexOf(tempPickIv) + ".png");

                    try {
                        // If the file already exists, createNewFile just returns false and
                        // FileOutputStream overwrites it. An IOException here is reported as a
                        // permission problem.
                        qfile.createNewFile();
                        FileOutputStream fos = new FileOutputStream(qfile);
                        fos.write(baos.toByteArray());
                        fos.close();
                        // The upload starts only after the stream is closed, so the file is
                        // complete.
                        postImgToQnServer(qfile);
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
    }
    /**
     * Created on the first upload and reused for every upload after that.
     */
    UploadManager uploadManager;
    private void postImgToQnServer(final File qfile) {
        if(uploadManager == null) uploadManager = App.newUploadManager();
        // The tile stays disabled while its upload is in flight, so it can't be tapped again until
        // the token check or the upload completion re-enables it. It is kept here, as tempPickIv
        // moves on when another tile is tapped meanwhile.
        final ImageView iv = tempPickIv;
        iv.setEnabled(false);
        // The callback runs once the token check is finished. An invalid token re-enables the tile
        // and skips the upload.
        App.getQnTokenIfExpired(new Funcs.DelayCallbackInterface() {
            @Override
            public void onDelayFinished() {
                if(!App.qnTokenLegal()){
                    App.toastShow("Token 错误，请重启APP重试");
                    iv.setEnabled(true);
                    return;
                }
                // A null key leaves the stored name to the server. The assigned key is read back
                // from info.response.
                uploadManager.put(qfile, null, App.qnToken.get("token").toString(),
                        App.onMainThread(new UpCompletionHandler() {
                            @Override
                            public void complete(String key, ResponseInfo info, JSONObject response) {
                                if (info.isOK()){
                                    App.toastShow("上传成功!");
                                    try {
                                        // This tag is what checkPostFields collects. If the key
                                        // cannot be parsed, the tag keeps its earlier value even
                                        // though the preview shows the new image.
                                        iv.setTag(info.response.getString("key"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    // On failure the tile goes back to empty, so a failed upload
                                    // is never saved.
                                    iv.setTag(null);
                                    iv.setImageResource(R.drawable.icon_plus);
                                    App.toastShow("上传失败，请刷新重试");
                                }
                                // Runs after success and after failure, which ends the disabled
                                // period started in postImgToQnServer.
                                iv.setEnabled(true);
                            }
                        }), null);
            }
        });
    }

    // region 验证并保存
    Zixun checkPostFields(){
        // Returns null after a toast if the trimmed title or content is empty. Otherwise qnids
        // follow tile order and skip empty tiles, so filled tiles 1 and 3 give [key1, key3].
        Zixun _zx = new Zixun();
        String title = et_title.getText().toString().trim();
        String ct = et_content.getText().toString().trim();
        if(title.length() == 0 || ct.length() == 0){
            App.toastShow("标题或内容未填写");
            return null;
        }
        _zx.title = title;
        _zx.content = ct;
        _zx.cat = cat;
        for (ImageView iv : ivs) {
            if(iv.getTag() != null)
                _zx.qnids.add(iv.getTag().toString());
        }
        return _zx;
    }
    // endregion

    // region 保存
    private void ajaxPostSave(){
        final Zixun _zx = checkPostFields();
        if (_zx == null) return;
        JSONObject jso = new JSONObject();
        StringEntity ent = null;
        try {
            // The id is only sent when editing. A new post has no id field.
            if (zx != null)
                jso.put("id", zx.id);
            jso.put("cat", _zx.cat);
            jso.put("title", _zx.title);
            jso.put("content", _zx.content);
            // qnids is left out entirely when no tile has a key.
            if(_zx.qnids.size() > 0)
                jso.put("qnids", Funcs.combineQnids(_zx.qnids));
            // cat, title and content have been put by this point, so the check passes whenever no
            // JSONException was thrown.
            if (jso.length() > 0) {
                ent = new StringEntity(jso.toString(), "UTF-8");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(ent == null){
            App.toastShow("未知错误，请重试");
            return;
        }
        // Disabled to prevent a double submit. Every failure path re-enables it, and success
        // finishes the activity.
        UI.disableBtn(btn_post);
        // CAT_YNDT posts to the Yndt route, and any other category posts to the Jyzx route.
        String url = Funcs.combineUrl(Const.server, (cat == Zixun.CAT_YNDT ? Const.SROUTES.Yndt : Const.SROUTES.Jyzx).txt);
        App.eHttp.post(this, url, ent, Const.Content_Type_Json, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                JSONObject jso = Funcs.bytesToJson(response);
                try {
                    // Success is judged by "Code" 200 in the response body, not by the HTTP
                    // status. A missing or different Code falls through to the failure toast.
                    if (jso.getInt("Code") == 200) {
                        btn_post.setEnabled(true);
                        App.toastShow("新增成功");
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
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                App.toastShow("网络错误，请稍后重试");
                UI.enableBtn(btn_post);
            }
        });
    }
    // endregion

    @Override
    public void onClick(View view) {
        // Only the button and field ids are handled here. Tile clicks fall through to the
        // ImageView check below.
        switch (view.getId()) {
            case R.id.btn_act_zxa_cat_yndt:
                cat = Zixun.CAT_YNDT;
                togSelCat(cat);
                break;
            case R.id.btn_act_zxa_cat_jyzx:
                cat = Zixun.CAT_JYZX;
                togSelCat(cat);
                break;
            case R.id.et_act_zxa_content:
                // The overlay edits a copy of the content. OK writes it back to et_content, and
                // cancel throws it away.
                cl_full.setVisibility(View.VISIBLE);
                et_ct_full.requestFocus();
                et_ct_full.setText(et_content.getText());
                break;
            case R.id.btn_act_zxa_full_ok:
                cl_full.setVisibility(View.INVISIBLE);
                et_content.setText(et_ct_full.getText());
                et_ct_full.setText(null);
                App.hideKeyboard(this);
                break;
            case R.id.btn_act_zxa_full_cancel:
                cl_full.setVisibility(View.INVISIBLE);
                et_ct_full.setText(null);
                App.hideKeyboard(this);
                break;
            case R.id.btn_act_zxa_post:
                ajaxPostSave();
                break;
        }
        // Buttons are not ImageViews, so only the six tiles reach this branch. A tile disabled
        // during an upload receives no clicks.
        if(view instanceof  ImageView){
            tempPickIv = (ImageView) view;
            // A tile that has a tag asks to delete its image. An empty tile opens the gallery, and
            // the result comes back through onActivityResult.
            if(tempPickIv.getTag() != null){
                pickerView.setPicker(delPickerVals);
                inDelPicker = true;
                pickerView.show();
            } else {
                Intent in = new Intent();//创建一个Intent对象
                in.setType("image/*");//设置上传的文件的类型,image/*表示类型可以是任意的图片
                in.setAction(Intent.ACTION_PICK);//直接打开本地图库内的照片
                startActivityForResult(Intent.createChooser(in, "选择图片"), Const.CODE_PICK_IMAGE);//启动并等待返回结果
            }

        }
    }

    @Override
    public void onOptionsSelect(int options1, int option2, int options3) {
        pickerSelected(options1);
    }
}
