/*
 * Shows activities in three tabs: tabs 0 and 1 list two categories of activity loaded page by page
 * from the server, and tab 2 is either a publishing form (school users) or the user's own sign-ups
 * (everyone else). The shared index cur_tab_idx decides which container is visible, which list the
 * adapters read and which request a refresh sends. A load flows from ajaxGetData through
 * parseJsonData into a callback that replaces or extends yxs/pxs and rebinds the adapter only if
 * that tab is still current. The form collects values in widget state: date fields carry a Date in
 * their tag, image slots carry an upload key in their tag, and checkPostFields turns both into the
 * JSON body that ajaxPostHuod posts. onCreateView has to run before any tab or page callback, as
 * the views and lists are only looked up there.
 */
package com.obnetor.yey;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.TabItem;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obnetor.yey.model.Const;
import com.obnetor.yey.model.HuodBase;
import com.obnetor.yey.model.HuodPeixun;
import com.obnetor.yey.model.HuodYouxue;
import com.obnetor.yey.views.RefreshListView;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object handles every event on the screen: image slot clicks, list row clicks,
 * pull-to-refresh and load-more of both refreshable lists, tab changes and the shared options
 * picker.
 */
public class HuodListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        RefreshListView.OnRefreshListener, TabLayout.OnTabSelectedListener, MyOptionsPickerView.OnOptionsSelectListener
{

    /**
     * Set in onCreateView; viewFabu and the row adapters look up widgets through it, so it has to
     * be inflated before they run.
     */
    View view;
    TabLayout tabLayout;
    TabItem ti_fbbm;

    /**
     * Only one of these two containers is ever made visible, and only on tab 2: cl_fb for school
     * users, cl_bms for the rest.
     */
    ConstraintLayout cl_fb;  // 发布
    ConstraintLayout cl_bms; // 我的活动
    /**
     * One list view serves tabs 0 and 1; it only changes content when the adapter is set again
     * after cur_tab_idx changes.
     */
    RefreshListView  lv;     // 游学 & 培训
    /**
     * Looked up only for non-school users, so it stays null for school users.
     */
    RefreshListView  lv_my_bms; // 我的活动

    /**
     * refreshLvByData swaps these for the list object a parse returns, while appendData2Lv adds to
     * the existing one.
     */
    List<HuodPeixun> pxs = new ArrayList<>();
    List<HuodYouxue> yxs = new ArrayList<>();

    /**
     * 0 and 1 select the two activity lists and 2 the third tab; written only by onTabSelected.
     */
    int cur_tab_idx = 0;

    /***** 开始 发布 相关 *****/
    TextView tv_hd_cat,        // 活动类别
            tv_hd_tcat,        // 游学或者培训的时间标签
            tv_hd_bmtime1,     // 报名起始时间
            tv_hd_bmtime2,     // 报名结束时间
            tv_hd_time1,       // 活动时间1
            tv_hd_time2,       // 活动时间2
            tv_px_price_intv;  // 培训“期别”

    // 编辑框们 ：最大人数、活动价格、活动标题、活动内容
    EditText et_px_max_pep, et_px_price, et_yx_price_adult, et_yx_price_stu, et_hd_title, et_hd_content;

    ConstraintLayout cl_prc_yx, cl_prc_px; // 游学或者培训时相应需要显示的价格 “layout”们

    Button btn_fb;
    ScrollView sv;
    DatePicker datePicker;

    /**
     * Written by the date branches of onOptionsSelect.
     */
    int t1_idx=0, t2_idx=0, bt1_idx=0, bt2_idx=0;

    /**
     * Each slot's tag is its state: null means empty, a string is the key returned by the image
     * upload.
     */
    ImageView iv1, iv2, iv3, iv4, iv5, iv6;

    ArrayList<String> dates = new ArrayList<>();
    /**
     * cat_idx is this list's index and is compared directly against HuodBase.CAT_YX and CAT_PX, so
     * entry order must match those constants; index 0 is the placeholder that checkPostFields
     * rejects.
     */
    ArrayList<String> cats  = new ArrayList<>();
    int cat_idx = 0;
    /**
     * The chosen index itself, not its text, is sent as price_intv.
     */
    ArrayList<String> px_price_intvs  = new ArrayList<>();
    int px_prc_intv_idx = 0;

    List<ImageView> ivs= new ArrayList<>();

    /**
     * Options shown for a filled image slot; onOptionsSelect treats index 0 as removing the
     * picture.
     */
    ArrayList<String> ivops = new ArrayList<>();
    /**
     * A single picker is reused for the category, the price interval and the image options; its
     * entries are swapped with setPicker before each show, and dp_chosen_tv together with
     * pickerTrigBtn tell onOptionsSelect which use it was opened for.
     */
    MyOptionsPickerView picker;
    /**
     * Set to 2 when the image options are shown; an image is only removed when this is 2 and no
     * text field is the picker target.
     */
    int pickerTrigBtn = 0;

    /**
     * The slot tapped last; onActivityResult and the delete option act on it, so postImgToQnServer
     * copies it before uploading.
     */
    ImageView tempPickIv;

    /**
     * Target of both the date picker and the options picker; cleared to null for image options so
     * a choice there edits no text field.
     */
    TextView dp_chosen_tv; // 日期被选择的TextView

    /**
     * Created on first upload and reused for later ones.
     */
    UploadManager uploadManager;

    boolean resumeFromImgPicker = false;

    /***** 结束 发布 相关 *****/

    InputMethodManager imm;


    /**
     * Inflates the layout, wires the shared list and starts with it visible, as for tab 0. School
     * users get the form built by viewFabu, others get the sign-up list. The tab listener is added
     * last, so a tab event can't reach widgets that don't exist yet.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.frag_huod_list, container, false);

        tabLayout = view.findViewById(R.id.tl_fg_hdl);

        lv       = view.findViewById(R.id.lv_fg_hdl);
        lv.setEnables(true, true);
        lv.setOnItemClickListener(this);
        lv.setOnRefreshListener(this);

        cl_fb    = view.findViewById(R.id.cl_fg_hdl_fb);
        cl_bms   = view.findViewById(R.id.cl_fg_hdl_bms); 

        lv.setVisibility(View.VISIBLE);
        cl_fb   .setVisibility(View.INVISIBLE);
        cl_bms  .setVisibility(View.INVISIBLE);

        // App.user has to be set before this fragment's view is created.
        if (App.user.isSchool()) {
            viewFabu();
        } else {
            // Tab 2 is relabelled here for non-school users, and in viewFabu for school users.
            tabLayout.getTabAt(2).setText("我的活动");

            lv_my_bms = view.findViewById(R.id.lv_fg_hdl_bms);
            lv_my_bms.setEnables(true, true);
            lv_my_bms.setOnItemClickListener(this);
            lv_my_bms.setOnRefreshListener(this);
        }

        // Added after all widgets exist.
        tabLayout.addOnTabSelectedListener(this);

        return view;
    }

    /**
     * Called by the hosting pager when the page becomes visible or hidden. It loads the current
     * activity tab only if its list is empty, so returning to a filled page costs no request. For
     * tab 2 with a non-school user the sign-ups are loaded again each time the page becomes
     * visible, and getMybms(false) clears the list first.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        togVisTab();

        if (isVisibleToUser) {
            if ((cur_tab_idx == 0 && yxs.size() == 0) || (cur_tab_idx == 1 && pxs.size() == 0)) {
                ajaxGetData(false, cur_tab_idx, new Funcs.CallbackInterface2() {
                    @Override
                    public void onCallback(int pcat, Object obj) {
                        refreshLvByData(pcat, obj);
                    }
                });
            } else if (cur_tab_idx == 2 && !App.user.isSchool()) {
                getMybms(false);
            }
        }
    }

    // 根据当前的cur_tab_idx来决定各tab中哪个应该显示出来
    private void togVisTab() {
        // Before onCreateView has run there are no views to toggle.
        if (lv == null) return;

        // Example: with cur_tab_idx 2 and a school user, lv and cl_bms are hidden and cl_fb is
        // shown.
        lv .setVisibility(cur_tab_idx == 2 ? View.INVISIBLE : View.VISIBLE);

        if (cur_tab_idx == 2) {
            if (cl_fb != null) cl_fb  .setVisibility(App.user.isSchool() ? View.VISIBLE : View.INVISIBLE);
            if (cl_bms!= null) cl_bms .setVisibility(App.user.isSchool() ? View.INVISIBLE: View.VISIBLE);
        } else {
            if (cl_fb != null) cl_fb  .setVisibility(View.INVISIBLE);
            if (cl_bms!= null) cl_bms .setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The activity exists by this point; the scroll view's touch listener uses imm to hide the
        // keyboard.
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    // “发布”
    @SuppressLint("ClickableViewAccessibility")
    private void viewFabu(){
        tabLayout.getTabAt(2).setText("发布");

        sv =            view.findViewById(R.id.sv_fg_hdl_fb);

        tv_hd_cat =     view.findViewById(R.id.tv_fg_hdl_fb_cats);
        tv_hd_tcat =    view.findViewById(R.id.tv_fg_hdl_fb_tcat);
        tv_hd_bmtime1 = view.findViewById(R.id.tv_fg_hdl_fb_bmt1);
        tv_hd_bmtime2 = view.findViewById(R.id.tv_fg_hdl_fb_bmt2);
        tv_hd_time1 =   view.findViewById(R.id.tv_act_hdi_hdxq);
        tv_hd_time2 =   view.findViewById(R.id.tv_fg_hdl_fb_hdt2);

        tv_px_price_intv = view.findViewById(R.id.tv_fg_hdl_fb_prc_px_intv);

        et_px_price =   view.findViewById(R.id.et_fg_hdl_fb_prc_px_prc);
        et_px_max_pep = view.findViewById(R.id.et_fg_hdl_fb_px_max_pep);

        cl_prc_px = view.findViewById(R.id.cl_fg_hdl_fb_prc_px);

        et_yx_price_adult = view.findViewById(R.id.et_fg_hdl_fb_prc_yx_p_adu);
        et_yx_price_stu   = view.findViewById(R.id.et_fg_hdl_fb_prc_yx_p_stu);

        cl_prc_yx = view.findViewById(R.id.cl_fg_hdl_fb_prc_yx);

        et_hd_title   = view.findViewById(R.id.et_fg_hdl_fb_title);
        et_hd_content = view.findViewById(R.id.et_fg_hdl_fb_content);

        btn_fb        = view.findViewById(R.id.btn_fg_hdl_fb_post);

        iv1 = view.findViewById(R.id.iv_fg_hdl_fb_1);
        iv2 = view.findViewById(R.id.iv_fg_hdl_fb_2);
        iv3 = view.findViewById(R.id.iv_fg_hdl_fb_3);
        iv4 = view.findViewById(R.id.iv_fg_hdl_fb_4);
        iv5 = view.findViewById(R.id.iv_fg_hdl_fb_5);
        iv6 = view.findViewById(R.id.iv_fg_hdl_fb_6);

        // This order fixes each slot's index, which names its temp file and orders the image keys
        // in the post.
        ivs.add(iv1); ivs.add(iv2); ivs.add(iv3);
        ivs.add(iv4); ivs.add(iv5); ivs.add(iv6);

        iv1.setOnClickListener(this); iv2.setOnClickListener(this); iv3.setOnClickListener(this);
        iv4.setOnClickListener(this); iv5.setOnClickListener(this); iv6.setOnClickListener(this);

        datePicker = view.findViewById(R.id.dp_fg_hdl_fb_datepicker);

        picker = new MyOptionsPickerView(getActivity());

        // Index 0 must stay the delete entry; onOptionsSelect checks options1 == 0.
        ivops.add("删除图片"); ivops.add("取消");

        cats.add("活动类型"); cats.add("游学"); cats.add("培训");

        px_price_intvs.add("学期"); px_price_intvs.add("季度"); px_price_intvs.add("月");
        px_price_intvs.add("周"); px_price_intvs.add("天");

        // The picker starts on the category list with entry 1 preselected.
        picker.setPicker(cats);

        picker.setOnoptionsSelectListener(this);

        picker.setCyclic(false);

        picker.setSelectOptions(1);

        // The picker may hold another list from the last use, so the category list is loaded again
        // and the current cat_idx preselected; setting dp_chosen_tv routes the choice in
        // onOptionsSelect.
        tv_hd_cat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                picker.setPicker(cats); picker.setSelectOptions(cat_idx); picker.show();
                dp_chosen_tv = tv_hd_cat;
            }
        });

        tv_px_price_intv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                picker.setPicker(px_price_intvs); picker.setSelectOptions(px_prc_intv_idx); picker.show();
                dp_chosen_tv = tv_px_price_intv;
            }
        });

        // Each date field only shows the date picker and makes itself the target; the date
        // listener writes text and tag once the user changes the date.
        tv_hd_bmtime1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dp_chosen_tv = (TextView) v;
                datePicker.setVisibility(View.VISIBLE);
                dp_chosen_tv = tv_hd_bmtime1;
            }
        });
        tv_hd_bmtime2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dp_chosen_tv = (TextView) v;
                datePicker.setVisibility(View.VISIBLE);
                dp_chosen_tv = tv_hd_bmtime2;
            }
        });
        tv_hd_time1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dp_chosen_tv = (TextView) v;
                datePicker.setVisibility(View.VISIBLE);
                dp_chosen_tv = tv_hd_time1;
            }
        });
        tv_hd_time2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dp_chosen_tv = (TextView) v;
                datePicker.setVisibility(View.VISIBLE);
                dp_chosen_tv = tv_hd_time2;
            }
        });

        // The date picker opens on today's date.
        GregorianCalendar calendar = new GregorianCalendar();

        datePicker.init(calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH),
                        new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(year, month, dayOfMonth);
                Date date = calendar.getTime();
                // With no date field as target, the change is ignored.
                if (dp_chosen_tv != null) {
                    dp_chosen_tv.setText(Funcs.date2FormatString(date, "yyyy/MM/dd"));
                    dp_chosen_tv.setTag(date);
                }
            }
        });

        // Tapping the date picker hides it; the chosen date is already written by the change
        // listener.
        datePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePicker.setVisibility(View.INVISIBLE);
            }
        });

        // The scroll view stops its parent from taking over the gesture, and a touch down hides
        // the date picker and the keyboard. Returning false lets the scroll view handle the touch
        // as usual.
        sv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    datePicker.setVisibility(View.INVISIBLE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                return false;
            }
        });

        btn_fb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ajaxPostHuod();
            }
        });

        // Shows the placeholder entry at index 0 until a category is chosen.
        tv_hd_cat.setText(cats.get(cat_idx));
    }

    /**
     * Shared by tabs 0 and 1; getCount and getItem pick yxs or pxs by cur_tab_idx at call time.
     */
    HdListAdapter listAdapter = new HdListAdapter();

    // 根据pcat来拉游学或者培训，true为读更多
    private void ajaxGetData(boolean isLoadMore, int pcat, Funcs.CallbackInterface2 callback) {
        // pcat 0 requests the Youxue route; any other value the Peixun route.
        String route = (pcat == 0 ? Const.SROUTES.Youxue : Const.SROUTES.Peixun).txt;

        // Load-more continues from the opTime of the last loaded item, so the list for pcat must
        // not be empty. A fresh load clears the list before the request and tells the list view,
        // and the list stays empty until the response arrives.
        if (isLoadMore) {
            Date lstDate = (pcat == 0 ? yxs.get(yxs.size()-1).opTime : pxs.get(pxs.size()-1).opTime);
            // The server pages from the stamp the helper derives from the last loaded item's
            // opTime.
            route += String.format("?frts=%s", Funcs.calcSecAdamStamp(lstDate.getTime()));
        } else {
            if (pcat == 0) {
                yxs .clear();
            } else if (pcat == 1) {
                pxs .clear();
            }
            listAdapter.notifyDataSetChanged();
        }

        // The callback gets the pcat of the request, not the current tab, so a response that
        // arrives after a tab switch still fills its own list.
        App.eHttp.get(Funcs.combineUrl(Const.server, route), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                parseJsonData(pcat, responseBody, new Funcs.CallbackInterface() {
                    @Override
                    public void onCallback(Object obj) {
                        callback.onCallback(pcat, obj);
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // On failure the callback isn't called, so a fresh load leaves its list empty
                // until the next refresh.
                App.toastShow("网络错误，请稍后重试!");
                lv.onRefreshComplete();
            }
        });
    }

    // 解析完就回调callback更新视图
    void parseJsonData(int pcat, byte[] responseBody, Funcs.CallbackInterface ci) {
        JSONObject jo = Funcs.bytesToJson(responseBody);
        try {
            int     code = jo.getInt("Code");
            if (code == 200) {
                JSONArray  jsa = jo.getJSONArray("data");
                if (pcat == 0) {
                    if (ci != null) ci.onCallback(HuodYouxue.parseList(jsa));
                } else if (pcat == 1) {
                    if (ci != null) ci.onCallback(HuodPeixun.parseList(jsa));
                }
            } else if (code == -1) {
                if (ci != null) {
                    ci.onCallback(null);
                }
            } else if (code == Const.Session_Err) { // 会话失效
                App.sessionError = true;
                getActivity().finish();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            App.toastShow("没有更多");
            lv.onRefreshComplete();
        }
    }

    // 只有当前视图的pcat==当前选择tab的id时，才刷新
    void refreshLvByData(int pcat, Object obj) {
        if (pcat == 0 && obj != null) {
            yxs = (List<HuodYouxue>) obj;
        } else if (pcat == 1 && obj != null) {
            pxs = (List<HuodPeixun>) obj;
        }

        if (pcat == cur_tab_idx) {
            lv.setAdapter(listAdapter);
        }
    }

    /**
     * Used for load-more: a non-null page is added after the rows already shown; null adds
     * nothing, and lv is rebound only if pcat is still current.
     */
    void appendData2Lv(int pcat, Object obj) {
        if (obj != null) {
            if (pcat == 0) {
                yxs.addAll((Collection<? extends HuodYouxue>) obj);
            } else if (pcat == 1) {
                pxs.addAll((Collection<? extends HuodPeixun>) obj);
            }
        }
        if (pcat == cur_tab_idx) {
            lv.setAdapter(listAdapter);
        }
    }

    // 点击添加图片，然后从“相册”界面返回来了
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Const.CODE_PICK_IMAGE && resultCode == Activity.RESULT_OK) {
            if (null != data) {
                // Disabled while processing so the slot can't start a second pick.
                tempPickIv.setEnabled(false); // disable

                Uri originalUri = data.getData();

                Bitmap ogBmp = null;
                try {
                    ogBmp = BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(originalUri));
                    // decodeStream gives null for data it can't decode as an image.
                    if (ogBmp == null) { // 不是图片
                        App.toastShow("无法读取该图片");
                        tempPickIv.setEnabled(true);
                        return;
                    }
                    tempPickIv.setImageBitmap(ogBmp);

                    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    ogBmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    // The lossless PNG encoding of the bitmap is the size measure, not the size of
                    // the picked file.
                    int ogLen = baos.toByteArray().length;
                    baos.close();

                    int quality = 60;
                    if (ogLen > 1024*1024*2) {
                        quality = 10;
                    } else if (ogLen > 1024*1024) {
                        quality = 20;
                    } else if (ogLen > 1024*500) {
                        quality = 40;
                    }
                    Log.v("image quality", String.valueOf(quality));

                    ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
                    // The file receives these JPEG bytes, although its name ends in .png.
                    ogBmp.compress(Bitmap.CompressFormat.JPEG, quality, baos2);

                    // Each slot has its own file in external storage, so a pick can't overwrite a
                    // file another slot is still uploading.
                    File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "yey_temp_zk" + ivs.indexOf(tempPickIv) + ".png");

                    try {
                        // createNewFile returns false if the file exists; FileOutputStream then
                        // overwrites it anyway.
                        f.createNewFile();
                        FileOutputStream fos = new FileOutputStream(f);
                        fos.write(baos2.toByteArray());
                        fos.close();
                        // The upload tags the slot with the returned key, which makes onClick treat
                        // the slot as filled.
                        postImgToQnServer(f);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // An IOException here is reported to the user as missing storage
                        // permission.
                        App.toastShow("图片权限未开，请先打开权限，返回重进");
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Re-enabled as soon as the upload is started; the upload callback enables it
                // again when done.
                tempPickIv.setEnabled(true); // enable
            }
        }
    }

    // 上传图片到七牛
    private void postImgToQnServer(final File imgfile) {
        if (uploadManager == null) uploadManager = App.newUploadManager();
        // The slot is kept here, as tempPickIv moves on when another slot is tapped meanwhile.
        final ImageView iv = tempPickIv;

        App.getQnTokenIfExpired(new Funcs.DelayCallbackInterface() {
            @Override
            public void onDelayFinished() {
                // The token is checked after the refresh step, so an upload only starts with a
                // token that passes App.qnTokenLegal.
                if (App.qnTokenLegal()) {
                    // A null key lets the storage service assign one, which the response returns.
                    // App.onMainThread wraps the handler so its view calls run on the UI thread.
                    uploadManager.put(imgfile, null, App.qnToken.get("token").toString(), App.onMainThread(new UpCompletionHandler() {
                        @Override
                        public void complete(String s, ResponseInfo responseInfo, JSONObject jsonObject) {
                            if (responseInfo.isOK()) {
                                App.toastShow("上传成功!");
                                try {
                                    // This key becomes the slot's tag, which checkPostFields
                                    // collects into qnids.
                                    iv.setTag(responseInfo.response.getString("key"));
                                    iv.setEnabled(true);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // On failure the slot is reset to empty.
                                iv.setTag(null);
                                iv.setImageResource(R.drawable.icon_plus);
                                App.toastShow("上传失败，请刷新重试");
                            }
                            iv.setEnabled(true);
                        }
                    }), null);
                } else {
                    App.toastShow("Token 错误，请重启APP重试");
                    iv.setEnabled(true);
                }
            }
        });
    }

    // 检查填写的发布数据是否是ok的，每一步都有可能进catch块...
    JSONObject checkPostFields() {
        JSONObject jret = new JSONObject();

        try {
            int     pcat = cat_idx;
            // A date not yet picked has no tag.
            if (tv_hd_bmtime1.getTag() == null || tv_hd_bmtime2.getTag() == null || tv_hd_time1.getTag() == null || tv_hd_time2.getTag() == null) return null;
            long    bt1 = Funcs.calcDayAdamStamp((Date) tv_hd_bmtime1.getTag());
            long    bt2 = Funcs.calcDayAdamStamp((Date) tv_hd_bmtime2.getTag());
            long    t1 = Funcs.calcDayAdamStamp((Date) tv_hd_time1.getTag());
            long    t2 = Funcs.calcDayAdamStamp((Date) tv_hd_time2.getTag());
            String  ti = et_hd_title.getText().toString().trim();
            String  co = et_hd_content.getText().toString().trim();
            // An empty or non-numeric entry throws NumberFormatException, caught below as null.
            int     pmax = Integer.parseInt(et_px_max_pep.getText().toString().trim());

            // cat_idx 0 is the placeholder: no category chosen.
            if (pcat == 0 || ti.length() == 0 || co.length() == 0 || pmax <= 0) return null;

            jret.put("bmtime1", bt1);
            jret.put("bmtime2", bt2);
            jret.put("hdtime1", t1);
            jret.put("hdtime2", t2);
            jret.put("title", ti);
            jret.put("content", co);
            jret.put("pep_max", pmax);

            // Only the price fields of the chosen category are read, so the hidden category's
            // fields may be empty.
            if (pcat == HuodBase.CAT_PX) {    // 培训
                int pri = px_prc_intv_idx;
                double prc = Double.parseDouble(et_px_price.getText().toString().trim());
                // The index into px_price_intvs, not its text.
                jret.put("price_intv", pri);
                jret.put("price", prc);
            } else if (pcat == HuodBase.CAT_YX) { // 游学
                double pri_adult = Double.parseDouble(et_yx_price_adult.getText().toString().trim());
                Double pri_stu   = Double.parseDouble(et_yx_price_stu.getText().toString().trim());
                jret.put("price_adult", pri_adult);
                jret.put("price_stu", pri_stu);
            }

            // Keys are collected in slot order, skipping empty slots; with no images qnids is left
            // out of the body.
            List<String> qs = new ArrayList<>();

            for (ImageView iv : ivs) {
                if (iv.getTag() != null) {
                    qs.add(iv.getTag().toString());
                }
            }

            if (qs.size() > 0) {
                jret.put("qnids", Funcs.combineQnids(qs));
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        } catch (NumberFormatException e2) {
            e2.printStackTrace();
            return null;
        }

        return jret;
    }

    /**
     * Validates the form, then posts it as JSON to the route of the chosen category. A reply with
     * Code 200 clears title and content only; dates, prices and images stay for the next post.
     * Other codes show nothing.
     */
    private void ajaxPostHuod() {

        JSONObject jo = checkPostFields();

        if (jo == null) {
            App.toastShow("数据填写错误"); return;
        }

        StringEntity ent = new StringEntity(jo.toString(), "UTF-8");

        // cat_idx is non-zero here because checkPostFields rejects 0; CAT_YX picks the Youxue
        // route and anything else Peixun.
        String route = String.format("%s", (cat_idx == HuodBase.CAT_YX ? Const.SROUTES.Youxue : Const.SROUTES.Peixun).txt);
        String absUrl = Funcs.combineUrl(Const.server, route);

        App.eHttp.post(getActivity(), absUrl, ent, Const.Content_Type_Json, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                JSONObject jo = Funcs.bytesToJson(responseBody);
                try {
                    if ((Integer) jo.get("Code") == 200) {
                        App.toastShow("提交成功");
                        et_hd_title.setText(null);
                        et_hd_content.setText(null);
                    }
                } catch (JSONException e) {
                    // A reply without Code lands here.
                    e.printStackTrace(); App.toastShow("提交失败，请刷新重试");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                App.toastShow("网络错误");
            }
        });
    }

    /**
     * Sign-ups of a non-school user, shown on tab 2; a fresh load clears it before the request.
     */
    List<HuodBase> my_bms = new ArrayList<>();

    MybmsListAdapter mybmsListAdapter = new MybmsListAdapter();

    /**
     * Passes cur_tab_idx with the request. The callback appends, which also covers a fresh load
     * since ajaxGetMyBms cleared the list first, rebinds only if tab 2 is still current and always
     * ends the refresh.
     */
    void getMybms(boolean isLoadMore) {
        ajaxGetMyBms(isLoadMore, cur_tab_idx, new Funcs.CallbackInterface2() {
            @Override
            public void onCallback(int ptabidx, Object obj) {
                my_bms.addAll((Collection<? extends HuodBase>) obj);
                if (ptabidx == cur_tab_idx) {
                    lv_my_bms.setAdapter(mybmsListAdapter);
                }
                lv_my_bms.onRefreshComplete();
            }
        });
    }

    /**
     * Follows ajaxGetData but for the Hdbm route: load-more continues from the last sign-up's
     * opTime and needs a non-empty list, and a fresh load clears first.
     */
    private void ajaxGetMyBms(boolean isLoadMore, final int ptabidx, final Funcs.CallbackInterface2 callback) {

        String route = String.format("%s", Const.SROUTES.Hdbm.txt);

        if (isLoadMore) {
            route = String.format("%s?frts=%s", route, Funcs.calcSecAdamStamp(my_bms.get(my_bms.size()-1).opTime.getTime()));
        } else {
            my_bms.clear();
            mybmsListAdapter.notifyDataSetChanged();
        }

        String absUrl = Funcs.combineUrl(Const.server, route);

        App.eHttp.get(absUrl, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                parseMyHdBmsJsonData(responseBody, new Funcs.CallbackInterface() {
                    @Override
                    public void onCallback(Object obj) {
                        if (callback != null) { callback.onCallback(ptabidx, obj); }
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The callback isn't called on failure, so only the refresh is ended here.
                App.toastShow("网络错误");
                lv_my_bms.onRefreshComplete();
            }
        });
    }

    /**
     * The callback runs only for Code 200. Code -1 means no sign-ups: a toast is shown and tab 0
     * selected. A session error only sets App.sessionError, and this method doesn't finish the
     * activity. A JSONException shows a toast.
     */
    private void parseMyHdBmsJsonData(byte[] responseBody, Funcs.CallbackInterface ci) {
        JSONObject jo = Funcs.bytesToJson(responseBody);
        try {
            int     code = jo.getInt("Code");
            if (code == 200) {
                JSONArray  jsa = jo.getJSONArray("data");
                if (ci != null) {
                    ci.onCallback(HuodBase.baseParseList(jsa));
                }
            } else if (code == -1) {
                App.toastShow("你还没有任何报名，去报名吧~");
                // Selecting tab 0 fires onTabSelected, which hides cl_bms and loads tab 0 if its
                // list is empty.
                tabLayout.getTabAt(0).select();
            } else if (code == Const.Session_Err) { // 会话失效
                App.sessionError = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            App.toastShow("没有更多");
        }
    }

    /**
     * Stores the position, switches containers, then loads an empty activity list or just rebinds
     * a filled one. On tab 2, non-school users load sign-ups only when none are held; school users
     * see the form, which needs no data.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        cur_tab_idx = tab.getPosition();

        togVisTab();

        if (cur_tab_idx < 2) {
            if ((cur_tab_idx == 0 && yxs.size() == 0) || (cur_tab_idx == 1 && pxs.size() == 0)) {
                ajaxGetData(false, cur_tab_idx, new Funcs.CallbackInterface2() {
                    @Override
                    public void onCallback(int pcat, Object obj) {
                        refreshLvByData(pcat, obj);
                    }
                });
            } else {
                // Passing null keeps the stored list and only rebinds lv, so it shows the newly
                // selected tab's list.
                refreshLvByData(cur_tab_idx, null);
            }
        } else if (cur_tab_idx == 2) {
            if (!App.user.isSchool() && my_bms.size() == 0) {
                getMybms(false);
            }
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * Only the six image slots register this listener. A filled slot opens the image options on
     * the shared picker; an empty one opens the system image chooser, whose result arrives in
     * onActivityResult.
     */
    @Override
    public void onClick(View v) {
        if (v instanceof ImageView) {
            tempPickIv = (ImageView) v;
            if (tempPickIv.getTag() != null) {
                // 图片操作选择不应被当成日期或类别的选择
                dp_chosen_tv = null;
                picker.setPicker(ivops);
                pickerTrigBtn = 2;
                picker.show();
            } else {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_PICK);
                // Const.CODE_PICK_IMAGE is the request code onActivityResult checks before
                // handling a result.
                startActivityForResult(Intent.createChooser(intent, "选择图片"), Const.CODE_PICK_IMAGE);
                resumeFromImgPicker = true;
            }
        } else {
            switch (v.getId()) {
                default: break;
            }
        }
    }

    /**
     * Used only as a holder stored in a row's tag; it is never added to a layout.
     */
    class HdRowView extends ConstraintLayout {
        ImageView iv_hdc;
        TextView  tv_hdc_title, tv_hdc_txt, tv_hdc_time, tv_hdc_days, tv_hdc_cnt, tv_hdc_tot;
        Button    btn_hdc_2hd;
        ProgressBar pb_hdc_cnt;

        public HdRowView(Context context) {
            super(context);
        }
    }

    /**
     * Reads yxs or pxs on every call by cur_tab_idx, so after a tab change the rows change only
     * once the adapter is set again. Any index other than 0 maps to pxs.
     */
    class HdListAdapter extends BaseAdapter {

        /**
         * Holds the holder bound last; each getView sets it before use.
         */
        HdRowView rowView;

        @Override public int      getCount()           { return (cur_tab_idx == 0 ? yxs : pxs).size();  }
        @Override public Object   getItem(int position){
            return ((cur_tab_idx == 0 ? yxs : pxs)).get(position);
        }
        @Override public long     getItemId(int i)     { return i;                      }
        @Override public View     getView(final int position, View oldView, ViewGroup root) {

            // New rows are inflated and get their holder in the tag; recycled rows reuse it.
            if (oldView == null) {
                oldView = LayoutInflater.from(getContext()).inflate(R.layout.view_huod_cov, lv, false);
                rowView = new HdRowView(getContext());
                rowView.iv_hdc = oldView.findViewById(R.id.iv_hdc);
                rowView.tv_hdc_title = oldView.findViewById(R.id.tv_hdc_title);
                rowView.tv_hdc_txt = oldView.findViewById(R.id.tv_hdc_txt);
                rowView.tv_hdc_time = oldView.findViewById(R.id.tv_hdc_time);
                rowView.btn_hdc_2hd = oldView.findViewById(R.id.btn_hdc_2hd);
                rowView.tv_hdc_days = oldView.findViewById(R.id.tv_hdc_days);
                rowView.tv_hdc_cnt = oldView.findViewById(R.id.tv_hdc_cnt);
                rowView.tv_hdc_tot = oldView.findViewById(R.id.tv_hdc_total);
                rowView.pb_hdc_cnt = oldView.findViewById(R.id.pb_hdc_cnt);
                oldView.setTag(rowView);
            } else {
                rowView = (HdRowView) oldView.getTag();
            }

            HuodBase item = (HuodBase)     getItem(position);

            rowView.btn_hdc_2hd.setText(cur_tab_idx == 0 ? "查看" : "全文");

            // The first image key is combined with the image host into a URL; rows without images
            // show a default drawable.
            if (item.qnids != null && item.qnids.size() > 0) {
                Picasso.with(getContext())
                        .load(Funcs.combineUrl(Const.qnserver, item.qnids.get(0)))
                        .into(rowView.iv_hdc);
            } else {
                Picasso.with(getContext()).load(R.drawable.head_big).into(rowView.iv_hdc);
            }

            rowView.tv_hdc_title.setText(item.title);
            rowView.tv_hdc_txt.setText(item.content);
            rowView.tv_hdc_time.setText(Funcs.date2FormatString(item.opTime, "yyyy/MM/dd"));

            // Remaining time until the sign-up end, as the helper formats it.
            String srestDays = Funcs.timeDiffNow2Str(item.bmtime2);
            rowView.tv_hdc_days.setText(String.format("剩余时间：%s", srestDays));
            rowView.tv_hdc_cnt.setText(String.valueOf(item.pep_cnt));
            rowView.tv_hdc_tot.setText(String.valueOf(item.pep_max));

            // Multiplying by 1.0 makes the division floating point: pep_cnt 3 of pep_max 12 gives
            // 0.25 × 100 = 25. With pep_max 0 nothing throws; 0/0 is NaN and casts to 0, a
            // positive count gives Infinity and casts to Integer.MAX_VALUE.
            rowView.pb_hdc_cnt.setProgress((int) (1.0 * item.pep_cnt / item.pep_max * 100));

            // The button opens the same detail page as a row tap; onItemClick uses only the
            // position.
            rowView.btn_hdc_2hd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick(null, null, position, -1);
                }
            });

            return oldView;
        }
    }

    class MybmsRowView {
        public TextView tv_date, tv_title, tv_remains, tv_pep, tv_state;
    }

    /**
     * Rows for the sign-up list, read straight from my_bms.
     */
    class MybmsListAdapter extends BaseAdapter {

        MybmsRowView rowView;

        @Override
        public int getCount() {
            return my_bms.size();
        }

        @Override
        public Object getItem(int position) {
            return my_bms.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View oldView, ViewGroup root) {
            if (oldView == null) {
                // Inflated against lv_my_bms, which only exists for non-school users, as does this
                // list.
                oldView = LayoutInflater.from(getContext()).inflate(R.layout.lc_cell_myhdbms, lv_my_bms, false);
                rowView = new MybmsRowView();

                rowView.tv_date    = oldView.findViewById(R.id.tv_act_myhdbmslc_date);
                rowView.tv_title   = oldView.findViewById(R.id.tv_act_myhdbmslc_title);
                rowView.tv_remains = oldView.findViewById(R.id.tv_act_myhdbmslc_remains);
                rowView.tv_pep     = oldView.findViewById(R.id.tv_act_myhdbmslc_pep);
                rowView.tv_state   = oldView.findViewById(R.id.tv_act_myhdbmslc_state);
                oldView.setTag(rowView);
            } else {
                rowView = (MybmsRowView) oldView.getTag();
            }

            HuodBase item = (HuodBase) getItem(position);

            rowView.tv_date.setText(Funcs.date2FormatString(item.opTime, "yyyy/MM/dd"));
            rowView.tv_title.setText(item.title);
            rowView.tv_remains.setText(Funcs.timeDiffNow2Str(item.bmtime2));
            rowView.tv_pep.setText(String.format("已报%s人 / 最多%s人", item.pep_cnt, item.pep_max));
            // The state text comes from the txt of the item's yyres value.
            rowView.tv_state.setText((item.yyres.txt));

            return oldView;
        }
    }

    /***** 分页实现 *****/
    @Override
    public void onRefreshing(int id) {
        // The id tells the sign-up list apart; otherwise the current tab decides what reloads.
        if (id == R.id.lv_fg_hdl_bms) { getMybms(false); return; }
        // Reloads the current activity tab from scratch; this callback runs only when the parse
        // calls back, for Code 200 or -1.
        ajaxGetData(false, cur_tab_idx, new Funcs.CallbackInterface2() {
            @Override
            public void onCallback(int pcat, Object obj) {
                lv.onRefreshComplete();
                refreshLvByData(pcat, obj);
            }
        });
    }

    /**
     * Load-more reads the last item of the current list, so the list must be non-empty; the
     * refresh ends once the page is added.
     */
    @Override public void onLoading(int id) {
        if (id == R.id.lv_fg_hdl_bms) { getMybms(true); return; }
        ajaxGetData(true, cur_tab_idx, new Funcs.CallbackInterface2() {
            @Override
            public void onCallback(int pcat, Object obj) {
                appendData2Lv(pcat, obj); lv.onRefreshComplete();
            }
        });
    }

    /**
     * Routes a choice by which field dp_chosen_tv holds, compared by identity. For the category,
     * CAT_YX shows its two price fields and any other index, the placeholder included, shows the
     * other category's fields. With no field as target, the choice belongs to the image options.
     */
    @Override
    public void onOptionsSelect(int options1, int option2, int options3) {
        if (dp_chosen_tv == tv_hd_cat) {
            cat_idx = options1;
            tv_hd_cat.setText(cats.get(options1));
            if (cat_idx == HuodBase.CAT_YX) { // 游学
                cl_prc_yx.setVisibility(View.VISIBLE);
                cl_prc_px.setVisibility(View.GONE);
                tv_hd_tcat.setText("游学时间");
            } else {
                cl_prc_yx.setVisibility(View.GONE);
                cl_prc_px.setVisibility(View.VISIBLE);
                tv_hd_tcat.setText("培训时间");
            }
        } else if (dp_chosen_tv == tv_px_price_intv) {
            px_prc_intv_idx = options1;
            tv_px_price_intv.setText(px_price_intvs.get(options1));
        } else if (dp_chosen_tv == tv_hd_bmtime1) {
            bt1_idx = options1;
            tv_hd_bmtime1.setText(dates.get(options1));
        } else if (dp_chosen_tv == tv_hd_bmtime2){
            bt2_idx = options1;
            tv_hd_bmtime2.setText(dates.get(options1));
        } else if (dp_chosen_tv == tv_hd_time1) {
            t1_idx = options1;
            tv_hd_time1.setText(dates.get(options1));
        } else if (dp_chosen_tv == tv_hd_time2) {
            t2_idx = options1;
            tv_hd_time2.setText(dates.get(options1));
        } else {
            // Clearing the tag empties the slot, so its key is not sent with the next post.
            if (pickerTrigBtn == 2 && options1 == 0) { // 准备删除图片....
                tempPickIv.setTag(null);
                tempPickIv.setImageResource(R.drawable.icon_plus);
            }
        }
    }

    /**
     * Opens the detail activity with the category and id of the tapped row, read from the current
     * tab's list by position. On tab 2 each sign-up carries its own category.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Intent intent = new Intent(getActivity(), HuodItemActivity.class);
        if (cur_tab_idx == 0) {             // 游学
            HuodYouxue yx = yxs.get(position);
            intent.putExtra("cat", HuodBase.CAT_YX);
            intent.putExtra("id", yx.id);
        } else if (cur_tab_idx == 1) {      // 培训
            HuodPeixun px = pxs.get(position);
            intent.putExtra("cat", HuodBase.CAT_PX);
            intent.putExtra("id", px.id);
        } else if (cur_tab_idx == 2) {      // 我参与的活动 -- 同样要去到详情页面去
            HuodBase hb = my_bms.get(position);
            intent.putExtra("cat", hb.cat);
            intent.putExtra("id", hb.id);
        }
        startActivity(intent);
    }

}
