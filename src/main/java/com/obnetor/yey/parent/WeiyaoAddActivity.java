/*
 * Collects a medication form for the child chosen in App.user, with up to two photos, and posts it
 * as JSON to the server. Taps reach onClick, which records in picker_idx which list the one shared
 * options picker is showing, so onOptionsSelect knows whether the answer is the yply choice, the
 * cqch choice or a photo action. A photo goes from clickedPicIB through the system picker into
 * onActivityResult, which compresses it to a temp file, and then to postImgToQnServer, which
 * uploads it with the Qiniu UploadManager and stores the returned key as the slot button's tag. A
 * non-null tag marks a slot as uploaded; clickedPicIB, checkPostFields and onOptionsSelect all
 * read or clear it, and ajaxPostSave sends the collected keys.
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obnetor.yey.App;
import com.obnetor.yey.Funcs;
import com.obnetor.yey.R;
import com.obnetor.yey.UI;
import com.obnetor.yey.model.Const;
import com.obnetor.yey.model.Student;
import com.obnetor.yey.model.Weiyao;
import com.obnetor.yey.views.AppCompatActivityAutoKb;
import com.bigkoo.pickerview.MyOptionsPickerView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiyaoAddActivity extends AppCompatActivityAutoKb implements
        View.OnClickListener, MyOptionsPickerView.OnOptionsSelectListener {

    //////widgets
    public TextView tv_yexm;
    public TextView tv_yply;
    public TextView tv_cqch;
    public EditText et_sfzh;
    public EditText et_djsj;
    public EditText et_ypmc;
    public EditText et_yfyl;
    public EditText et_bzxx;
    public EditText et_lxr;
    public EditText et_lxdh;
    ImageButton ib_pic1;
    ImageButton ib_pic2;
    ImageButton addbutton;
    Button btn_post;
    ConstraintLayout cl_root;
    MyOptionsPickerView pickerView;
    //////widgets

    //////variables
    String sfzh;
    String djsj;
    String ypmc;
    String yfyl;
    String bzxx;
    String lxr;
    String lxdh;

    /**
     * Photos currently shown: raised when a picked image decodes, lowered by the delete option;
     * the add button uses it to pick the next slot.
     */
    int count = 0;
    /**
     * Which list the shared picker shows, one of the PICKER_ constants; -1 until the first tap,
     * when onOptionsSelect ignores every answer.
     */
    int picker_idx = -1;

    private static final int PICKER_YPLYS = 1;
    private static final int PICKER_CQCHS = 2;
    private static final int PICKER_PIC_OPS = 3;

    int stuuid = -1;
    /**
     * Chosen indexes into yplys and cqchs, sent to the server as plain integers; -1 means not
     * chosen yet, which checkPostFields rejects.
     */
    int yply = -1;
    int cqch = -1;
    ArrayList<String> yplys;
    ArrayList<String> cqchs;
    ArrayList<String> pic_ops;

    ImageButton temp_ib_pic; ///button that receives the picked image
    //////variables

    UploadManager uploadManager;
    String ypzp;

    /**
     * List order fixes the integers sent: in yplys and cqchs the first entry is 0 and the second
     * is 1, and in pic_ops only index 0, the delete entry, triggers an action.
     */
    public WeiyaoAddActivity() {
        yplys = new ArrayList<>();
        yplys.add("自带");
        yplys.add("外购");
        cqchs = new ArrayList<>();
        cqchs.add("餐前");
        cqchs.add("餐后");
        pic_ops = new ArrayList<>();
        pic_ops.add("删除图片");
        pic_ops.add("取消");
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weiyao_add);
        Funcs.setMyActionBar(this, "喂药");
        ///pan the window so the focused field stays visible above the keyboard
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        cl_root = findViewById(R.id.cl_root1);
        // Tapping the empty background hides the soft keyboard.
        cl_root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                App.hideKeyboard(App.imm(WeiyaoAddActivity.this), cl_root);
            }
        });

        // The child's name and ID number are filled from the current child; the ID field is then
        // disabled so it shows but can't be edited.
        stuuid = App.user.curChildId;
        Student child = App.user.getChildByUid(stuuid);

        tv_yexm = findViewById(R.id.tv_act_wy_add_picker_yexm);
        tv_yexm.setText(child.name);
        tv_yply = findViewById(R.id.tv_act_wy_add_picker_yply);
        tv_cqch = findViewById(R.id.tv_act_wy_add_picker_cqch);
        et_sfzh = findViewById(R.id.et_act_wy_add_sfzh);
        et_sfzh.setText(String.format("%s", child.sfz));
        et_sfzh.setEnabled(false);
        et_djsj = findViewById(R.id.et_act_wy_add_djsj);
        et_ypmc = findViewById(R.id.et_act_wy_add_ypmc);
        et_yfyl = findViewById(R.id.et_act_wy_add_yfyl);
        et_bzxx = findViewById(R.id.et_act_wy_add_bzxx);
        et_lxr = findViewById(R.id.et_act_wy_add_lxr);
        et_lxdh = findViewById(R.id.et_act_wy_add_lxdh);
        ib_pic1= findViewById(R.id.ib_act_wy_add_pic_1);
        ib_pic2 = findViewById(R.id.ib_act_wy_add_pic_2);
        addbutton = findViewById(R.id.addimagebutten_wy);
        btn_post = findViewById(R.id.btn_act_wy_add_post);

        tv_yply.setOnClickListener(this);
        tv_cqch.setOnClickListener(this);
        ib_pic1.setOnClickListener(this);
        ib_pic2.setOnClickListener(this);
        addbutton.setOnClickListener(this);
        btn_post.setOnClickListener(this);

        // One picker serves all three lists; each tap calls setPicker to swap in its list before
        // show.
        pickerView = new MyOptionsPickerView(this);
        pickerView.setPicker(yplys);
        pickerView.setCyclic(false);
        pickerView.setOnoptionsSelectListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is clickedPicIB's, and temp_ib_pic was set there, so the image
        // goes to the slot that was tapped.
        if (requestCode == Const.CODE_PICK_IMAGE && resultCode == RESULT_OK && null != data) {
            Uri selectedImage = data.getData();
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(
                        getContentResolver().openInputStream(selectedImage));
                // Content that isn't an image decodes to null and fills no slot.
                if (bitmap == null) return;
                temp_ib_pic.setImageBitmap(bitmap);
                // The count rises as soon as the image shows, before the upload result is known.
                count++;//图像的张数加1张
                ///adaptive quality
                int quality = 60;
                ByteArrayOutputStream baos=new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                int bytes_len = baos.toByteArray().length;
                baos.close();
                if(bytes_len > 1 * 1024 * 1024 * 2) quality = 10;
                else if(bytes_len > 1 * 1024 * 1024) quality = 20;
                else if(bytes_len > 500 * 1024) quality = 40;
                Log.v("image quality", String.valueOf(quality));

                ByteArrayOutputStream baos2=new ByteArrayOutputStream();
                // The JPEG at the chosen quality is what gets written and uploaded, though the
                // file name ends in .png.
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos2);
                // Each slot has its own path, so an upload still running from the other slot keeps
                // its file; a new pick into the slot deletes its earlier file first.
                final File file = new File(
                        Environment.getExternalStorageDirectory()
                                .getAbsolutePath()+ File.separator + "yey_temp_zk" + temp_ib_pic.getId() + ".png");
                try {
                    if(file.exists()) file.delete();
                    file.createNewFile();
                    FileOutputStream fos = new FileOutputStream(file);
                    fos.write(baos2.toByteArray());
                    fos.close();
                    postImgToQnServer(file);
                } catch (IOException e) {
                    e.printStackTrace();
                    // An IOException here, such as no storage permission, shows a toast and skips
                    // the upload; the image stays on the button.
                    App.toastShow("图片权限未开，请先打开权限，返回重进");
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void postImgToQnServer(final File file) {
        // Created on the first upload and reused for later ones.
        if(uploadManager == null) uploadManager = App.newUploadManager();
        // The callbacks below use this slot, since temp_ib_pic moves to any slot tapped meanwhile.
        final ImageButton ib_pic = temp_ib_pic;
        // Disabled while the token is fetched and the upload runs, so the slot can't be tapped
        // again midway.
        ib_pic.setEnabled(false);
        // The token is refreshed only when expired; the callback then checks it before uploading.
        App.getQnTokenIfExpired(new Funcs.DelayCallbackInterface() {
            @Override
            public void onDelayFinished() {
                if(!App.qnTokenLegal()) {
                    App.toastShow("Token 错误，请重启APP重试");
                    ib_pic.setEnabled(true);
                } else {
                    // No key is passed; the key the storage service reports in the response is
                    // what gets kept.
                    uploadManager.put(file, null, App.qnToken.get("token").toString(),
                            App.onMainThread(new UpCompletionHandler() {
                                @Override
                                public void complete(String key, ResponseInfo info, JSONObject response) {
                                    if (info.isOK()) {
                                        App.toastShow("上传成功!");
                                        try {
                                            // The stored key is what checkPostFields later sends
                                            // in qnids, and a non-null tag makes the next tap
                                            // offer deletion instead of a new pick.
                                            ib_pic.setTag(info.response.getString("key"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        // A failed upload clears the tag so nothing is sent for
                                        // this slot, and restores the plus icon.
                                        ib_pic.setTag(null);
                                        ib_pic.setImageResource(R.drawable.icon_plus);
                                        App.toastShow("上传失败，请刷新重试");
                                    }
                                    // Enabled again either way, so a failed slot can be
                                    // picked again.
                                    ib_pic.setEnabled(true);
                                }
                            }), null
                    );
                } }
        });

    }

    Weiyao checkPostFields() {
        Weiyao wy = new Weiyao();
        sfzh = et_sfzh.getText().toString().trim();
        djsj = et_djsj.getText().toString().trim();
        ypmc = et_ypmc.getText().toString().trim();
        yfyl = et_yfyl.getText().toString().trim();
        bzxx = et_bzxx.getText().toString().trim();
        lxr = et_lxr.getText().toString().trim();
        lxdh = et_lxdh.getText().toString().trim();
        // Dashes become slashes so a date typed with either separator parses against the slash
        // pattern.
        djsj = djsj.replace("-", "/");
        Date dt = Funcs.parseGmtString2Date(djsj, "yyyy/MM/dd");
        // Every field except bzxx is required, both choices included, and a date that fails to
        // parse rejects the form; callers get null.
        if(sfzh.length() == 0 || djsj.length() == 0 || dt == null || ypmc.length() == 0
                || yfyl.length() == 0 || lxr.length() == 0 || lxdh.length() == 0 || yply < 0 || cqch < 0) {
            App.toastShow("数据格式错误");
            return null;
        }
        wy.stu_sfz = sfzh;
        wy.djsj = dt;
        wy.ypmc = ypmc;
        wy.yfyl = yfyl;
        wy.bzxx = bzxx;
        wy.lxr = lxr;
        wy.lxdh = lxdh;
        // Keys are added in slot order, and only for slots whose upload succeeded.
        if(ib_pic1.getTag() != null) wy.qnids.add(ib_pic1.getTag().toString());
        if(ib_pic2.getTag() != null) wy.qnids.add(ib_pic2.getTag().toString());
        return wy;
    }

    /////network request and callback
    private void ajaxPostSave() {  //别忘了保持stuuid必须更新之后最新值
        // Read again here because the current child may have changed since onCreate.
        stuuid = App.user.curChildId;
        Weiyao wy = checkPostFields();
        if(wy == null) {
            App.toastShow("请填写必要信息！");
            return;
        }
        StringEntity entity = null;
        JSONObject json = new JSONObject();
        try {
            // The uid is left out when no valid child id (≤ 0) is set.
            if (stuuid > 0) json.put("uid", stuuid);
            json.put("djsj", Funcs.calcDayAdamStamp(wy.djsj));
            json.put("ypmc", wy.ypmc);
            json.put("yfyl", wy.yfyl);
            json.put("yply", yply);
            json.put("cqch", cqch);
            // The optional note is sent only when non-empty.
            if(bzxx.length() > 0) json.put("bzxx", wy.bzxx);
            json.put("lxr", wy.lxr);
            json.put("lxdh", wy.lxdh);
            if(wy.qnids.size() > 0) json.put("qnids", Funcs.combineQnids(wy.qnids));
            // The object always holds the required fields by here, so entity stays null only if a
            // put threw.
            if(json.length() > 0) entity = new StringEntity(json.toString(), "UTF-8");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(entity == null) {
            App.toastShow("未知错误，请重试");
            return;
        }
        // Disabled until the server answers; every path below either enables it again or closes
        // the screen.
        UI.disableBtn(btn_post);
        String url = Funcs.combineUrl(Const.server, Const.SROUTES.Weiyao.txt);
        App.eHttp.post(this, url, entity, Const.Content_Type_Json,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        JSONObject json = Funcs.bytesToJson(responseBody);
                        try {
                            // toString makes the comparison work whether Code arrives as a number
                            // or a string.
                            if(json.get("Code").toString().equals("200")) {
                                btn_post.setEnabled(true);
                                App.toastShow("保存成功");
                                // On success the screen closes; any other Code falls through to
                                // the failure toast.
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
    /////network request and callback

    void clickedPicIB(int idx) {
        // Index 1 selects the first slot and any other value selects the second; the chosen slot
        // is remembered for onActivityResult and onOptionsSelect.
        temp_ib_pic = idx == 1 ? ib_pic1 : ib_pic2;
        // An uploaded slot offers delete/cancel instead of opening the image chooser.
        if(temp_ib_pic.getTag() != null) {
            pickerView.setPicker(pic_ops);
            pickerView.show();
        } else {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_PICK);
            // The result comes back to onActivityResult under Const.CODE_PICK_IMAGE.
            startActivityForResult(Intent.createChooser(intent, "选择图片"), Const.CODE_PICK_IMAGE);
        }
    }

    /////overriden methods
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_act_wy_add_picker_yply:
                picker_idx = PICKER_YPLYS;
                pickerView.setPicker(yplys);
                pickerView.show();
                break;
            case R.id.tv_act_wy_add_picker_cqch:
                picker_idx = PICKER_CQCHS;
                pickerView.setPicker(cqchs);
                pickerView.show();
                break;
            case R.id.ib_act_wy_add_pic_1:
                picker_idx = PICKER_PIC_OPS;
                clickedPicIB(1);
                break;
            case R.id.ib_act_wy_add_pic_2:
                picker_idx = PICKER_PIC_OPS;
                clickedPicIB(2);
                break;
            case R.id.addimagebutten_wy:
                picker_idx = PICKER_PIC_OPS;
                // The add button fills the first slot when none is shown and the second when one
                // is; with two it does nothing.
                if(count == 0) clickedPicIB(1);
                else if(count == 1) clickedPicIB(2);
                break;
            // Validation, JSON building and the request all happen in ajaxPostSave.
            case R.id.btn_act_wy_add_post:
                ajaxPostSave();
                break;
        }

    }

    @Override
    public void onOptionsSelect(int idx1, int idx2, int idx3) {
        if(picker_idx == PICKER_PIC_OPS) {
            // Index 0 is the delete entry; cancel (index 1) leaves the slot as it is.
            if(idx1 == 0) {
                // Clearing the tag keeps the image out of qnids and makes the next tap open the
                // chooser again.
                temp_ib_pic.setTag(null);
                temp_ib_pic.setImageResource(android.R.color.transparent);
                count--;
            }
        }
        else if(picker_idx == PICKER_YPLYS) {
            // The index is stored for posting and the matching text is shown in the field.
            yply = idx1;
            tv_yply.setText(yplys.get(idx1));
        } else if(picker_idx == PICKER_CQCHS) {
            cqch = idx1;
            tv_cqch.setText(cqchs.get(idx1));
        }
    }
}
