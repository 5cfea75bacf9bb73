/*
 * Android screen for creating or editing a Zilk record with a title, content, a category and up to
 * six images. Each image picked from the gallery is re-encoded as JPEG, written to a temp file for
 * its slot on external storage, and uploaded with a Qiniu token. The key that comes back is stored
 * as that ImageView's tag. The tags are the only record of uploaded images: a non-null tag marks a
 * filled slot, and posting collects every non-null tag in slot order. One options picker is shared
 * by the category list and a delete prompt, and inDelPickerVals says which list is showing.
 */
package com.obnetor.yey.teacher;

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
import com.obnetor.yey.model.Zilk;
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

public class ZlkAddActivity extends AppCompatActivityAutoKb implements View.OnClickListener, MyOptionsPickerView.OnOptionsSelectListener {
    ConstraintLayout cl_root, cl_full;
    Button btn_cat, btn_post, btn_ct_full_ok, btn_ct_full_cancel;
    EditText et_title, et_content, et_ct_full;

    /**
     * tempPickIv is the slot tapped most recently; onActivityResult and pickerSelected both act on
     * it.
     */
    ImageView iv_1, iv_2, iv_3, iv_4, iv_5, iv_6,tempPickIv;
    /**
     * The order of this list sets the order of the posted qnids and decides which slot each loaded
     * key fills in fillPageData.
     */
    List<ImageView> ivs = new ArrayList<>();

    /**
     * Stays None until a category is picked or loaded from an existing record.
     */
    Zilk.CATS cat = Zilk.CATS.None;

    /**
     * Null for a new record; set from the "zlk" intent extra when editing, and then its id is
     * included in the post.
     */
    Zilk zlk;

    MyOptionsPickerView pickerView;
    /**
     * Created lazily on the first upload and reused afterwards.
     */
    UploadManager uploadManager;
    /**
     * pickerSelected depends on this order: index 0 deletes and index 1 cancels.
     */
    ArrayList<String> delPickerVals = new ArrayList<>();
    /**
     * True while the picker shows delPickerVals and false while it shows category names.
     */
    boolean inDelPickerVals = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zlk_t_add);

        App.hideKeyboard(this);

        Funcs.setMyActionBar(this, "添加资料");

        cl_root = findViewById(R.id.cl_root1);
        // A tap on the background closes the soft keyboard.
        cl_root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.hideKeyboard(App.imm(ZlkAddActivity.this), cl_root);
            }
        });

        btn_cat = findViewById(R.id.btn_act_zlk_tadd_cat);
        et_title = findViewById(R.id.et_act_zlk_tadd_title);
        et_content = findViewById(R.id.et_act_zlk_tadd_content);

        cl_full = findViewById(R.id.cl_act_zlk_tadd_full);
        // The full-screen content editor stays hidden until the content field is tapped.
        cl_full.setVisibility(View.INVISIBLE);
        et_ct_full = findViewById(R.id.et_act_zlk_tadd_full);
        btn_ct_full_ok = findViewById(R.id.btn_act_zlk_tadd_full_ok);
        btn_ct_full_cancel = findViewById(R.id.btn_act_zlk_tadd_full_cancel);

        iv_1 = findViewById(R.id.iv_act_zlk_tadd_1);
        iv_2 = findViewById(R.id.iv_act_zlk_tadd_2);
        iv_3 = findViewById(R.id.iv_act_zlk_tadd_3);
        iv_4 = findViewById(R.id.iv_act_zlk_tadd_4);
        iv_5 = findViewById(R.id.iv_act_zlk_tadd_5);
        iv_6 = findViewById(R.id.iv_act_zlk_tadd_6);
        ivs.add(iv_1);
        ivs.add(iv_2);
        ivs.add(iv_3);
        ivs.add(iv_4);
        ivs.add(iv_5);
        ivs.add(iv_6);

        btn_post = findViewById(R.id.btn_act_zlk_tadd_post);

        // All these views share the single onClick below, which tells them apart by view id or by
        // type.
        btn_cat.setOnClickListener(this);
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

        // onActivityResult writes temp image files to external storage; if writing fails, a toast
        // asks the user to grant the permission.
        App.verifyStoragePermissions(this);

        delPickerVals.add("删除图片？");
        delPickerVals.add("取消");
        // The picker starts on the category list; onClick reloads the right list before each show.
        pickerView = new MyOptionsPickerView(this);
        pickerView.setPicker(Zilk.getCatsNames());
        pickerView.setCyclic(false);
        pickerView.setOnoptionsSelectListener(this);//添加监听

        Intent intent = getIntent();
        Serializable obj = intent.getSerializableExtra("zlk");
        // With no extra, zlk stays null and the screen creates a new record.
        if (obj != null) {
            zlk = (Zilk) obj;
        }

        if (zlk != null) {
            fillPageData();
        }

        // Null means no callback; postImgToQnServer calls this again with a callback before each
        // upload.
        App.getQnTokenIfExpired(null);
    }

    private void fillPageData() {
        this.cat = zlk.cat;
        this.btn_cat.setText(Zilk.getCatByValue(this.cat.val).txt);
        this.et_title.setText(zlk.title);
        this.et_content.setText(zlk.content);

        // Key i goes into slot i, both as its tag and as the image source, so images the user
        // leaves alone are posted again unchanged.
        if (zlk.qnids != null) {
            for (int i = 0; i < zlk.qnids.size(); i++) {
                this.ivs.get(i).setTag(zlk.qnids.get(i));
                // Network and memory caching are both turned off, so every image is fetched from
                // the server again.
                Picasso.with(this)
                        .load(Funcs.combineUrl(Const.qnserver, zlk.qnids.get(i)))
                        .networkPolicy(NetworkPolicy.NO_CACHE)
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .into(this.ivs.get(i));
            }
        }
    }

    /**
     * One picker serves two lists, and inDelPickerVals says which list is showing. In delete mode,
     * index 0 clears the slot so its key is no longer posted; index 1 ("取消") does nothing.
     */
    private void pickerSelected(int i) {
        if (inDelPickerVals) {
            if (i == 0) {
                this.tempPickIv.setTag(null);
                this.tempPickIv.setImageResource(R.drawable.icon_plus);
            }
        } else {
            // getCatI maps the picker index to a category in the same order as getCatsNames.
            cat = Zilk.getCatI(i);
            btn_cat.setText(cat.txt);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is the one used for the gallery chooser in onClick.
        if (requestCode == Const.CODE_PICK_IMAGE) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    Uri selectedImage = data.getData();
                    try {
                        // The stream is decoded at full resolution, so a very large photo takes
                        // memory in proportion to its pixel count.
                        Bitmap img = BitmapFactory.decodeStream(getContentResolver().openInputStream(selectedImage));
                        // Content that isn't an image decodes to null and fills no slot.
                        if (img == null) return;

                        // The preview appears at once, but the tag stays null until the upload
                        // succeeds, so a failed upload leaves nothing to post.
                        this.tempPickIv.setImageBitmap(img);
                        this.tempPickIv.setBackground(null);

                        int image_quality = 60;

                        // 按PNG大小决定JPEG压缩质量
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // The PNG encoding is used only to measure its size. Example: a 1.5 MB PNG
                        // (1,572,864 bytes) is above 1,048,576 but not above 2,097,152, so it gets
                        // quality 20; a 300 KB PNG keeps the default 60.
                        img.compress(Bitmap.CompressFormat.PNG, 100, baos);
                        int data_size = baos.toByteArray().length;
                        baos.close();
                        if(data_size > 2*1024*1024) {
                            image_quality = 10;
                        } else if(data_size > 1*1024*1024) {
                            image_quality = 20;
                        } else if(data_size > 500*1024) {
                            image_quality = 40;
                        }
                        Log.v("image quality", String.valueOf(image_quality));

                        baos = new ByteArrayOutputStream();
                        img.compress(Bitmap.CompressFormat.JPEG, image_quality, baos);
                        // Each slot's own path is overwritten on every pick into it, so an upload
                        // still running from another slot keeps its own file.
                        File file_temp = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "yey_temp_zk" + this.tempPickIv.getId() + ".png");
                        try {
                            // createNewFile does nothing if the file exists, and FileOutputStream
                            // then truncates it, so each pick replaces what the slot wrote before.
                            file_temp.createNewFile();
                            FileOutputStream out = new FileOutputStream(file_temp);
                            out.write(baos.toByteArray());
                            out.close();
                            // 保存成功，发给服务器
                            postImgToQnServer(file_temp);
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
            } else {
                // A cancelled chooser leaves the slot and its tag unchanged.
                return;
            }
        }
    }

    private void postImgToQnServer(File img) {
        if (uploadManager == null) {
            uploadManager = App.newUploadManager();
        }
        // The callbacks below use this slot, since tempPickIv moves to any slot tapped meanwhile.
        final ImageView pickIv = this.tempPickIv;
        // While disabled, the slot ignores taps, so it cannot be picked again or cleared during
        // the upload.
        pickIv.setEnabled(false);

        App.getQnTokenIfExpired(new Funcs.DelayCallbackInterface() {
            @Override
            public void onDelayFinished() {
                // The token check runs after any refresh finishes; on failure the slot is enabled
                // again, still showing the preview but with a null tag.
                if (!App.qnTokenLegal()) {
                    App.toastShow("Token 错误，请重启APP重试");
                    pickIv.setEnabled(true);
                    return;
                }

                String token = App.qnToken.get("token").toString();
                // The key argument is null, so the stored key is read back from the response on
                // success.
                uploadManager.put(img, null, token, App.onMainThread(new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo info, JSONObject response) {
                        if (info.isOK()) {
                            App.toastShow("上传成功!");
                            try {
                                // If the response lacks "key", the tag stays null: the image stays
                                // on screen but will not be posted.
                                pickIv.setTag(info.response.getString("key"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // On failure the slot goes back to an empty plus icon, and the enable
                            // step below frees it to be picked again.
                            pickIv.setTag(null);
                            pickIv.setImageResource(R.drawable.icon_plus);
                            App.toastShow("上传失败，请刷新重试");
                        }

                        pickIv.setEnabled(true);
                    }
                }), null);
            }
        });
    }

    // 检测填写内容
    Zilk checkPostFields() {
        // Returns null and shows a toast when either field is empty after trimming, so a title of
        // only spaces counts as empty.
        Zilk tmp = new Zilk();

        String title = et_title.getText().toString().trim();
        String content = et_content.getText().toString().trim();

        // 字段检测
        if (title.isEmpty() || content.isEmpty()) {
            App.toastShow("标题或内容未填写");
            return null;
        }

        tmp.title = title;
        tmp.content = content;
        tmp.cat = cat;
        // qnids is never null here, though it may be empty.
        tmp.qnids = new ArrayList<>();
        // Empty slots are skipped, so images in slots 1 and 3 give a two-element list in that
        // order.
        for (ImageView iv : ivs) {
            if (iv.getTag() != null) {
                tmp.qnids.add(iv.getTag().toString());
            }
        }

        return tmp;
    }

    // 发布资料信息
    private void ajaxPostSave() {
        Zilk tmp = checkPostFields();
        if (tmp == null) {
            return;
        }

        JSONObject jsonParams = new JSONObject();
        StringEntity entity = null;
        try {
            if (this.zlk != null) {
                // 带 id 时为编辑
                jsonParams.put("id", zlk.id);
            }
            jsonParams.put("cat", tmp.cat.val);
            jsonParams.put("title", tmp.title);
            jsonParams.put("content", tmp.content);
            // The qnids field is sent only when at least one slot holds a key.
            if (tmp.qnids.size() > 0) jsonParams.put("qnids", Funcs.combineQnids(tmp.qnids));
            // cat, title and content are always put by this point, so entity stays null only when
            // a JSONException was thrown.
            if (jsonParams.length() > 0)
                entity = new StringEntity(jsonParams.toString(), "UTF-8");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (entity == null) {
            App.toastShow("参数错误，请重试");
            return;
        }

        // The button stays disabled until the request ends, which blocks a second post while one
        // is in flight.
        UI.disableBtn(btn_post);

        String ep = Funcs.combineUrl(Const.server, Const.SROUTES.Zlk.txt);
        App.eHttp.post(this, ep, entity, Const.Content_Type_Json, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                JSONObject jr = Funcs.bytesToJson(bytes);
                try {
                    // Success means a body field "Code" equal to 200; any other value, or a
                    // missing field, falls through to the failure toast.
                    if (jr.getInt("Code") == 200) {
                        btn_post.setEnabled(true);
                        App.toastShow("保存成功");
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
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // Called on transport errors and non-success HTTP statuses; the form is kept so
                // the user can retry.
                App.toastShow("网络错误，请稍后重试");
                UI.enableBtn(btn_post);
            }
        });
    }

    @Override
    public void onClick(View view) {

        int id = view.getId();
        if (id == R.id.et_act_zlk_tadd_content) {

            // The full editor opens with a copy of the current content; the field changes only if
            // OK is pressed.
            this.cl_full.setVisibility(View.VISIBLE);
            this.et_ct_full.requestFocus();
            this.et_ct_full.setText(this.et_content.getText());

        } else if (id == R.id.btn_act_zlk_tadd_full_ok) {

            this.cl_full.setVisibility(View.INVISIBLE);
            // OK copies the edited text back to the content field and clears the editor for its
            // next use.
            this.et_content.setText(this.et_ct_full.getText());
            this.et_ct_full.setText(null);
            App.hideKeyboard(this);

        } else if (id == R.id.btn_act_zlk_tadd_full_cancel) {

            this.cl_full.setVisibility(View.INVISIBLE);
            // Cancel throws away the edits and leaves the content field as it was.
            this.et_ct_full.setText(null);
            App.hideKeyboard(this);

        } else if (id == R.id.btn_act_zlk_tadd_post) {

            ajaxPostSave();

        } else if (view instanceof ImageView) {

            this.tempPickIv = (ImageView) view;
            // A filled slot offers deletion; an empty slot opens the gallery, whose result arrives
            // in onActivityResult.
            if (this.tempPickIv.getTag() != null) {
                // The list and inDelPickerVals must change together, or a selection would be read
                // against the wrong list.
                pickerView.setPicker(delPickerVals);
                inDelPickerVals = true;
                pickerView.show();
            } else {
                Intent getImage = new Intent();
                getImage.setType("image/*");
                getImage.setAction(Intent.ACTION_PICK);
                startActivityForResult(Intent.createChooser(getImage, "选择图片"), Const.CODE_PICK_IMAGE);
            }

        } else if (id == R.id.btn_act_zlk_tadd_cat) {

            // The flag is reset before the list is swapped, so the next selection is read as a
            // category.
            inDelPickerVals = false;
            pickerView.setPicker(Zilk.getCatsNames());
            pickerView.show();

        }
    }

    @Override
    public void onOptionsSelect(int options1, int options2, int options3) {
        // Each list the picker shows is a single column, so only options1 is used.
        pickerSelected(options1);
    }
}
