/*
 * Creates or edits a growth record made of a title, a content text and up to three images. When
 * started with a serialized Czjl extra, it fills the fields and loads that record's images into
 * the slots. Each slot's tag holds its uploaded image key, and null marks an empty slot. Tapping
 * an empty slot opens an image chooser; the chosen picture is recompressed to JPEG, written to a
 * per-slot file and uploaded through the Qiniu UploadManager, which sets the tag on success.
 * Tapping a filled slot offers a delete picker instead. Posting gathers the fields and the
 * non-null tags into JSON and sends it to the record route, closing the screen on Code 200.
 */
package com.obnetor.yey.parent;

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
import com.obnetor.yey.model.Czjl;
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
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CzjlAddActivity extends AppCompatActivityAutoKb
        implements View.OnClickListener, MyOptionsPickerView.OnOptionsSelectListener {
    EditText et_title, et_content, et_ct_full;
    ConstraintLayout cl_full, cl_root;
    ImageView iv_1, iv_2, iv_3;
    /**
     * The three slots in display order; the index of a slot here picks its temp file name and the
     * order in which tags are gathered for posting.
     */
    List<ImageView> ivs = new ArrayList<>();
    Button btn_ct_full_ok, btn_ct_full_cancel, btn_post, btn_cancel;
    MyOptionsPickerView pickerView;
    /**
     * Options of the delete picker: index 0 confirms the delete, and index 1 only closes the
     * picker.
     */
    ArrayList<String> delPickerVals = new ArrayList<>();
    /**
     * Set when the delete picker is shown; pickerSelected acts only while it is true.
     */
    boolean inDelPicker = false;
    /**
     * The image slot the current pick or delete applies to; an upload keeps the slot it started
     * for. It is set on every slot tap.
     */
    ImageView tempPickIv;
    /**
     * The record passed in for editing, or null when a new one is created; only a record with a
     * positive id makes the post carry an id.
     */
    Czjl czjl;
    /**
     * Created on the first upload and reused for later ones.
     */
    UploadManager uploadManager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_czjl_add);

        cl_root = findViewById(R.id.cl_root1);
        cl_root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.hideKeyboard(App.imm(CzjlAddActivity.this), cl_root);
            }
        });
        App.hideKeyboard(CzjlAddActivity.this);

        Funcs.setMyActionBar(this, "添加成长记录");

        et_title = findViewById(R.id.et_act_czjla_title);
        et_content = findViewById(R.id.et_act_czjla_content);
        cl_full = findViewById(R.id.cl_act_czjla_full);
        // The full-screen editor overlay starts hidden; tapping the content field opens it.
        cl_full.setVisibility(View.INVISIBLE);
        et_ct_full = findViewById(R.id.et_act_czjla_full);
        btn_ct_full_ok = findViewById(R.id.btn_act_czjla_full_ok);
        btn_ct_full_cancel = findViewById(R.id.btn_act_czjla_full_cancel);
        iv_1 = findViewById(R.id.iv_act_czjla_1);
        iv_2 = findViewById(R.id.iv_act_czjla_2);
        iv_3 = findViewById(R.id.iv_act_czjla_3);
        ivs.add(iv_1);
        ivs.add(iv_2);
        ivs.add(iv_3);
        btn_post = findViewById(R.id.btn_act_czjla_post);

        btn_post.setOnClickListener(this);
        iv_1.setOnClickListener(this);
        iv_2.setOnClickListener(this);
        iv_3.setOnClickListener(this);
        et_content.setOnClickListener(this);
        btn_ct_full_ok.setOnClickListener(this);
        btn_ct_full_cancel.setOnClickListener(this);

        // The picked image is written to external storage before upload, which needs this
        // permission.
        App.verifyStoragePermissions(this);

        delPickerVals.add("删除图片？");
        delPickerVals.add("取消");
        pickerView = new MyOptionsPickerView(this);
        pickerView.setPicker(delPickerVals);
        pickerView.setCyclic(false);
        pickerView.setOnoptionsSelectListener(this);

        // Null unless the caller passed a record, as CzjlItemActivity does for its edit button.
        czjl = (Czjl) getIntent().getSerializableExtra("czjl");
        // Called with no callback, so nothing here waits on it; postImgToQnServer calls it again
        // with a callback before each upload.
        App.getQnTokenIfExpired(null);

        if (czjl != null) {
            fillPageData();
        }
    }

    /**
     * Copies the record into the form. Each image id becomes the slot's tag, so it is posted again
     * unchanged unless it is deleted. Pictures load with both caches off, so the current server
     * copy is shown.
     */
    private void fillPageData() {
        et_title.setText(czjl.title);
        et_content.setText(czjl.content);
        // A record without images has qnids ["null"] and fills no slot.
        if (czjl.qnids != null && !czjl.qnids.contains("null")) {
            for (int i = 0; i < czjl.qnids.size(); ++i) {
                ivs.get(i).setTag(czjl.qnids.get(i));
                Picasso
                        .with(this).load(Funcs.combineUrl(Const.qnserver, czjl.qnids.get(i)))
                        .networkPolicy(NetworkPolicy.NO_CACHE).memoryPolicy(MemoryPolicy.NO_CACHE)
                        .into(ivs.get(i));
            }
        }
    }

    /**
     * Index 0 is the delete entry: the slot is cleared and shows the plus icon again, so
     * checkPostFields skips it. Index 1 leaves the slot as it was.
     */
    private void pickerSelected(int index) {
        if (inDelPicker && index == 0) {
            tempPickIv.setTag(null);
            tempPickIv.setImageResource(R.drawable.icon_plus);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Const.CODE_PICK_IMAGE matches the request code passed to startActivityForResult in onClick.
        if (requestCode == Const.CODE_PICK_IMAGE && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();

            try {
                // The bitmap is shown at once, while the slot's tag stays null until the upload
                // returns a key.
                Bitmap img = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));
                tempPickIv.setImageBitmap(img);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Lossless PNG encoding is used here only to measure the image; the quality
                // argument has no effect for PNG.
                img.compress(Bitmap.CompressFormat.PNG, 100, baos);
                int size = baos.toByteArray().length;
                baos.close();

                // the larger the image, the lower the JPEG quality used for upload
                int iQuality;
                // Example: a 1,500,000-byte PNG is over 1048576 (1 MiB) but not over 2097152 (2
                // MiB), so quality is 20; anything up to 512000 bytes gets 60.
                if (size > 2097152) {
                    iQuality = 10;
                } else if (size > 1048576) {
                    iQuality = 20;
                } else if (size > 512000) {
                    iQuality = 40;
                } else {
                    iQuality = 60;
                }
                Log.v("image quality", String.valueOf(iQuality));

                baos = new ByteArrayOutputStream();
                img.compress(Bitmap.CompressFormat.JPEG, iQuality, baos);
                // The file holds JPEG bytes despite the .png name. Each slot has its own path, so a
                // pick doesn't overwrite another slot's file while that one still uploads.
                File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                        + File.separator + "yey_temp_zk" + ivs.indexOf(tempPickIv) + ".png");
                try {
                    // createNewFile returns false when the file already exists; the stream below
                    // then overwrites that slot's previous file.
                    file.createNewFile();
                    FileOutputStream fos = new FileOutputStream(file);
                    fos.write(baos.toByteArray());
                    fos.close();

                    postImgToQnServer(file);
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
     * Uploads the file for the slot in tempPickIv and keeps that slot disabled until a result
     * arrives, so it can't be picked again in the meantime. The token is refreshed first if
     * needed, and the key in the response becomes the slot's tag.
     */
    private void postImgToQnServer(final File file) {
        if (uploadManager == null) {
            uploadManager = App.newUploadManager();
        }

        // The slot of this upload; tempPickIv moves on if another slot is tapped meanwhile.
        final ImageView pickIv = tempPickIv;
        pickIv.setEnabled(false);
        App.getQnTokenIfExpired(new Funcs.DelayCallbackInterface() {
            @Override
            public void onDelayFinished() {
                if (App.qnTokenLegal()) {
                    uploadManager.put(file, null, App.qnToken.get("token").toString(),
                            App.onMainThread(new UpCompletionHandler() {
                                @Override
                                public void complete(String key, ResponseInfo respInfo, JSONObject jsonData) {
                                    if (respInfo.isOK()) {
                                        App.toastShow("上传成功!");
                                        try {
                                            // The key the service stored the file under;
                                            // checkPostFields later posts it as one of the qnids.
                                            String imgName = respInfo.response.getString("key");
                                            pickIv.setTag(imgName);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        // On failure the slot goes back to the empty placeholder,
                                        // enabled below so that it can be tapped again.
                                        pickIv.setTag(null);
                                        pickIv.setImageResource(R.drawable.icon_plus);
                                        App.toastShow("上传失败，请刷新重试");
                                    }
                                    pickIv.setEnabled(true);
                                }
                            }), null);
                } else {
                    // The slot keeps its shown bitmap but its tag stays null, so it is not posted.
                    App.toastShow("Token 错误，请重启APP重试");
                    pickIv.setEnabled(true);
                }
            }
        });
    }

    /**
     * Returns null after a toast when the trimmed title or content is empty. Otherwise it returns
     * a record for the current child with the non-null slot tags in slot order; for example, only
     * slots 1 and 3 filled gives a list of two ids.
     */
    Czjl checkPostFields() {
        Czjl record = new Czjl();
        String title = et_title.getText().toString().trim();
        String content = et_content.getText().toString().trim();
        if (title.isEmpty() || content.isEmpty()) {
            App.toastShow("标题或内容未填写");
            return null;
        }

        record.stuuid = App.user.curChildId;
        record.title = title;
        record.content = content;
        record.qnids = new ArrayList<>();
        for (ImageView v : ivs) {
            if (v.getTag() != null) {
                record.qnids.add(v.getTag().toString());
            }
        }
        return record;
    }

    /**
     * Builds the JSON body from checkPostFields and posts it. The post button stays disabled until
     * the request ends, so a second tap can't send the record twice.
     */
    private void ajaxPostSave() {
        Czjl postEntity = checkPostFields();
        if (postEntity == null) {
            return;
        }

        StringEntity ent = null;
        JSONObject jobj = new JSONObject();
        try {
            // Only an edited record with a positive id sends "id"; the body for a new record has
            // none.
            if (czjl != null && czjl.id > 0) {
                jobj.put("id", czjl.id);
            }

            jobj.put("uid", postEntity.stuuid);
            jobj.put("title", postEntity.title);
            jobj.put("content", postEntity.content);
            // qnids is left out when no slot holds an id; otherwise the list is joined by
            // Funcs.combineQnids.
            if (postEntity.qnids.size() > 0) {
                jobj.put("qnids", Funcs.combineQnids(postEntity.qnids));
            }

            if (jobj.length() > 0) {
                ent = new StringEntity(jobj.toString(), "UTF-8");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (ent == null) {
            App.toastShow("参数错误，请重试");
            return;
        }

        UI.disableBtn(btn_post);

        final String url = Funcs.combineUrl(Const.server, Const.SROUTES.Czjl.txt);
        App.eHttp.post(
                CzjlAddActivity.this, url,
                ent, Const.Content_Type_Json,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        // Success needs Code 200 in the reply body; any other code, or a missing
                        // field, falls through to the failure toast and re-enables the button.
                        JSONObject jsonObj = Funcs.bytesToJson(responseBody);
                        try {
                            if (jsonObj.get("Code").toString().equals("200")) {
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
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        App.toastShow("网络错误，请稍后重试");
                        UI.enableBtn(btn_post);
                    }
                });
    }

    /**
     * The content field opens the overlay editor with a copy of its text; OK writes the edited
     * text back and Cancel discards it. The id checks come first, so the instanceof branch handles
     * only the three image slots.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.et_act_czjla_content) {
            cl_full.setVisibility(View.VISIBLE);
            et_ct_full.requestFocus();
            et_ct_full.setText(et_content.getText());
        } else if (id == R.id.btn_act_czjla_full_ok) {
            cl_full.setVisibility(View.INVISIBLE);
            et_content.setText(et_ct_full.getText());
            et_ct_full.setText(null);
            App.hideKeyboard(this);
        } else if (id == R.id.btn_act_czjla_full_cancel) {
            cl_full.setVisibility(View.INVISIBLE);
            et_ct_full.setText(null);
            App.hideKeyboard(this);
        } else if (id == R.id.btn_act_czjla_post) {
            ajaxPostSave();
        } else if (view instanceof ImageView) {
            // A slot with a tag holds an image and offers deletion; an empty slot opens the image
            // chooser, whose result returns to onActivityResult for this slot.
            tempPickIv = (ImageView) view;
            if (tempPickIv.getTag() != null) {
                pickerView.setPicker(delPickerVals);
                inDelPicker = true;
                pickerView.show();
            } else {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_PICK);
                startActivityForResult(Intent.createChooser(intent, "选择图片"), Const.CODE_PICK_IMAGE);
            }
        }
    }

    /**
     * Only the first wheel is used; its index goes to pickerSelected.
     */
    @Override
    public void onOptionsSelect(int options1, int option2, int options3) {
        pickerSelected(options1);
    }
}
