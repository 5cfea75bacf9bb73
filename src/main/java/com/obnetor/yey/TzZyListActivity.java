/*
 * Lists notices and homework in two tabs, index 0 and 1, each backed by its own list (tzs, zys).
 * One adapter reads whichever list cur_tab_idx selects. Replies flow from ajaxGetData, which
 * builds the route with a class id for parents and a timestamp when paging, through parseJsonData
 * into a list. From there, refreshLvByData replaces a tab's list or appendData2Lv extends it, and
 * each re-binds the adapter only when that tab is still showing. A tab is fetched on first
 * selection, on pull-to-refresh and on load-more. Non-parents can post a new item, which is
 * inserted locally at the top. Tapping a row opens TzZyItemActivity with the item's category value
 * and id.
 */
package com.obnetor.yey;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.TabLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnetor.yey.model.Const;
import com.obnetor.yey.model.TzZyT2PBase;
import com.obnetor.yey.views.AppCompatActivityAutoKb;
import com.obnetor.yey.views.RefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TzZyListActivity extends AppCompatActivityAutoKb
        implements View.OnClickListener, AdapterView.OnItemClickListener,
        TabLayout.OnTabSelectedListener, RefreshListView.OnRefreshListener
{
    /**
     * Set once in onCreate. The other methods derive the category from cur_tab_idx instead.
     */
    TzZyT2PBase.CATS cat = TzZyT2PBase.CATS.None;

    TabLayout tabLayout;
    RefreshListView lv_tz;

    Button btn_2add,btn_post,btn_cancel;
    ConstraintLayout cl_body,cl_add;
    EditText et_title,et_content;

    /**
     * Zero-based tab index: 0 selects tzs and 1 selects zys in the adapter and click handler.
     */
    int cur_tab_idx=0;
    List<TzZyT2PBase> tzs= new ArrayList<>(),zys= new ArrayList<>();
    TzZyListAdapter listAdapter = new TzZyListAdapter();


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tzzy_list);

        Funcs.setMyActionBar(this,"通知作业");

        Log.i("tongzhi act create ", String.valueOf(new Date().getTime()));

        tabLayout = findViewById(R.id.tl_act_tzzyl);
        cl_body = findViewById(R.id.cl_act_tzzyl);
        lv_tz = findViewById(R.id.lv_act_tzzyl);

        btn_2add = findViewById(R.id.btn_act_tzzyl_2add);
        cl_add = findViewById(R.id.cl_act_tzzyl_add);
        et_title = findViewById(R.id.et_act_tzzyl_title);
        et_content = findViewById(R.id.et_act_tzzyl_content);
        btn_post = findViewById(R.id.btn_act_tzzyl_post);
        btn_cancel = findViewById(R.id.btn_act_tzzyl_cancel);

        btn_2add.setOnClickListener(this);
        btn_post.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);

        Intent intent = getIntent();
        // The "cat" extra is one-based, so cat 2 gives tab index 1.
        int i_cat = intent.getIntExtra("cat",0);

        cur_tab_idx = i_cat-1;
        cat = TzZyT2PBase.getCatI(cur_tab_idx+1);

        // A parent with no chosen child gets child 0 chosen first, because ajaxGetData looks up
        // the class id of the current child.
        if (App.user.role==Const.Parent && App.user.curChildId<0){
            App.user.chooseChild(0);
        }

        // School users get no tab bar, and parents get no button for posting.
        if (App.user.role==Const.School)tabLayout.setVisibility(View.GONE);
        if (App.user.role==Const.Parent)btn_2add.setVisibility(View.INVISIBLE);

        tabLayout.addOnTabSelectedListener(this);

        lv_tz.setEnables(true,true);
        lv_tz.setOnRefreshListener(this);
        lv_tz.setOnItemClickListener(this);


        // Selecting a later tab fires onTabSelected, which does the first load. Tab 0 is already
        // the selected tab, so it is loaded directly here.
        if (cur_tab_idx>0){
            tabLayout.getTabAt(cur_tab_idx).select();
        }else {
            ajaxGetData(false, cur_tab_idx, new Funcs.CallbackInterface2() {
                @Override
                public void onCallback(int side, Object obj) {
                    refreshLvByData(side, obj);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * side is the zero-based tab index, and the callback gets it back unchanged. A reply then
     * lands in the list of the tab that asked, even if the user has switched tabs since. For
     * parents, a negative class id on the current child shows a toast and sends nothing, so the
     * callback never runs.
     */
    private  void ajaxGetData(boolean isLoadMore,int side,final Funcs.CallbackInterface2 callback){
        String seg;
        boolean needClassId=false;
        // One-based category for the route. It shadows the field of the same name.
        int cat = side+1;
        // Final copy of the tab index, so the anonymous handler can hand it back to the callback.
        final int pcat = side;
        seg = TzZyT2PBase.getCatI(cat) == TzZyT2PBase.CATS.Tz ? Const.SROUTES.Tongzhi.txt :Const.SROUTES.Zuoye.txt;

        if (App.user.isParent()){
            needClassId=true;
            int classId = App.user.getChildByUid(App.user.curChildId).classId;
            if (classId<0){
                App.toastShow("该学生无班级");
                return;
            }
            seg+="?clsid="+classId;
        }
        // The current list's last element gives the timestamp; an empty list asks for the first
        // page. The separator is "&" once clsid is in the query, and "?" otherwise.
        if (isLoadMore && (side==0?tzs:zys).size()>0) {
            // page from the time of the last loaded item
            seg += String.format("%sfrts=%s", needClassId?"&":"?", Funcs.calcSecAdamStamp((side==0?tzs:zys).get((side==0?tzs:zys).size()-1).opTime.getTime()));
        }
        final String url = Funcs.combineUrl(Const.server,seg);
        App.eHttp.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                parseJsonData(pcat,responseBody, new Funcs.CallbackInterface() {
                    @Override
                    public void onCallback(Object obj) {
                        callback.onCallback(pcat,obj);    // 把大括号里面的东西放到 onCallback 方法里面执行 通过回调执行 不回调不执行！
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                App.toastShow("网络错误，请稍后重试!");
                // On failure the callback never runs, so the refresh indicator is stopped here.
                lv_tz.onRefreshComplete();
            }
        });
    }

    /**
     * On Code 200 the "data" array is parsed into a list and handed to listener. Session_Err sets
     * the app-wide flag and closes this activity without calling listener. Any other code passes
     * an empty list. A JSON error only shows a toast, so the caller's callback, and with it any
     * onRefreshComplete inside it, does not run.
     */
    void parseJsonData(int side, byte[] rsp, Funcs.CallbackInterface listener){
        JSONObject json = Funcs.bytesToJson(rsp);
        try {
            int jcode = json.getInt("Code");
            if (jcode==200) {
                JSONArray data = json.getJSONArray("data");
                // Tab 0 matches when getCatI(1) is Tz, and tab 1 matches by index. Both branches
                // parse the same way.
                if (TzZyT2PBase.getCatI(side + 1) == TzZyT2PBase.CATS.Tz) {
                    List<TzZyT2PBase> vs = TzZyT2PBase.parseList(data);
                    if (listener != null) listener.onCallback(vs);
                } else if (side == 1) {
                    List<TzZyT2PBase> vs = TzZyT2PBase.parseList(data);
                    if (listener != null) listener.onCallback(vs);
                }
            }else if (jcode==Const.Session_Err){
                App.sessionError=true;
                finish();
            }else {
                listener.onCallback(new ArrayList<>());
            }

        } catch (JSONException e) {
            e.printStackTrace();
            App.toastShow("没有更多");
        }


    }

    /**
     * Replaces the stored list for the tab. A null o leaves storage unchanged and only re-binds,
     * which is how onTabSelected shows a list already loaded.
     */
    void refreshLvByData(int side,Object o){
        if (TzZyT2PBase.getCatI(side+1)== TzZyT2PBase.CATS.Tz && o!=null){
            tzs = (List<TzZyT2PBase>)o;
        }else if (side==1&& o!=null){
            zys=(List<TzZyT2PBase>)o;
        }

        // Setting the adapter again makes the view read the current tab's list. A reply for a
        // hidden tab only updates storage.
        if (side==cur_tab_idx) lv_tz.setAdapter(listAdapter);
    }

    /**
     * Load-more path: new items go after the existing ones. It expects the list parseJsonData
     * produced.
     */
    void appendData2Lv(int side,Object o){
        if (TzZyT2PBase.getCatI(side+1)== TzZyT2PBase.CATS.Tz){
            tzs.addAll((List<TzZyT2PBase>)o);
        }else if (side==1){
            zys.addAll((List<TzZyT2PBase>)o);
        }
        if (side==cur_tab_idx) lv_tz.setAdapter(listAdapter);
    }

    /**
     * Posts a JSON body with the trimmed title and content to the route of the current tab.
     */
    private void ajaxPostNewTzZy(){
        String seg = TzZyT2PBase.getCatI(cur_tab_idx+1)== TzZyT2PBase.CATS.Tz? Const.SROUTES.Tongzhi.txt:Const.SROUTES.Zuoye.txt;
        String url = Funcs.combineUrl(Const.server,seg);
        String title = et_title.getText().toString().trim(),content = et_content.getText().toString().trim();
        // An empty title or content after trimming blocks the post.
        boolean ok = title.length()==0||content.length()==0?false:true;

        StringEntity entity = null;
        JSONObject json = new JSONObject();
        try {
            json.put("title",title);
            json.put("content",content);
            entity = new StringEntity(json.toString(), "UTF-8");
        } catch (JSONException e) {
            // A failure building the JSON is also treated as invalid input, so no request goes out
            // with a null entity.
            ok=false;
            e.printStackTrace();
        }

        if (ok==false){
            App.toastShow("请输入标题和内容");return;
        }

        App.eHttp.post(this,url, entity, Const.Content_Type_Json, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                JSONObject json = Funcs.bytesToJson(responseBody);
                try {
                    if (json.getInt("Code")==200){
                        App.toastShow("发布成功");
                        cl_add.setVisibility(View.INVISIBLE);
                        // Adds a local copy instead of refetching, so the list updates without
                        // another round trip.
                        appendNew(title,content);
                    }else {
                        App.toastShow("发布失败");
                    }

                } catch (JSONException e) {

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                App.toastShow("网络错误");
            }
        });
    }

    /**
     * The local item gets the current time as opTime. Inserting it at index 0 puts it at the top
     * of the current tab's list.
     */
    void appendNew(String title,String content){
        TzZyT2PBase tz = new TzZyT2PBase();
        tz.title=title;tz.content=content;
        tz.opTime = new Date();

        if (TzZyT2PBase.getCatI(cur_tab_idx+1)== TzZyT2PBase.CATS.Tz){
            tzs.add(0,tz);
        }else {
            zys.add(0,tz);
        }
        lv_tz.setAdapter(listAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_act_tzzyl_2add:
                // The hints follow the current tab, so the same panel serves both notices and
                // homework.
                et_title.setHint(TzZyT2PBase.getCatI(cur_tab_idx+1) == TzZyT2PBase.CATS.Tz?"请输入通知标题":"请输入作业标题");
                et_content.setHint(TzZyT2PBase.getCatI(cur_tab_idx+1) == TzZyT2PBase.CATS.Tz?"请输入通知内容":"请输入作业内容");
                cl_add.setVisibility(View.VISIBLE);
                break;
            case R.id.btn_act_tzzyl_cancel:
                cl_add.setVisibility(View.INVISIBLE);
                break;
            case R.id.btn_act_tzzyl_post:
                ajaxPostNewTzZy();
                break;
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        cur_tab_idx = tab.getPosition();
        btn_2add.setText(TzZyT2PBase.getCatI(cur_tab_idx+1) == TzZyT2PBase.CATS.Tz?"发布班级通知":"发布班级作业");

        // Fetches only when the tab's list is empty. A tab whose last fetch returned nothing is
        // fetched again on each selection.
        if ((cur_tab_idx==0&&tzs.size()==0)||(cur_tab_idx==1&&zys.size()==0)) {
            ajaxGetData(false, cur_tab_idx, new Funcs.CallbackInterface2() {
                @Override
                public void onCallback(int side, Object obj) {
                    refreshLvByData(side, obj);
                }
            });
        }else {
            // Cached data: no request, just re-bind for the newly selected tab.
            refreshLvByData(cur_tab_idx,null);
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, TzZyItemActivity.class);

        // The position indexes the list of the current tab. The item screen turns the category
        // value back into CATS.
        if (cur_tab_idx==0){
            TzZyT2PBase tz = tzs.get(position);
            intent.putExtra("cat", TzZyT2PBase.CATS.Tz.val);
            intent.putExtra("id", tz.id);
        }else if (cur_tab_idx==1){
            TzZyT2PBase zy = zys.get(position);
            intent.putExtra("cat", TzZyT2PBase.CATS.Zy.val);
            intent.putExtra("id", zy.id);
        }
        startActivity(intent);
    }

    /**
     * Every method picks tzs or zys through cur_tab_idx, so setting the adapter again is enough to
     * switch what is shown.
     */
    class TzZyListAdapter extends BaseAdapter{
        /**
         * Holds the holder of the row last bound. It is reassigned on every getView call.
         */
        TzRowView rowView;
        @Override
        public int getCount() {
            List<TzZyT2PBase> vs = cur_tab_idx==0?tzs:zys;
            return vs.size();
        }

        @Override
        public Object getItem(int position) {
            List<TzZyT2PBase> vs = cur_tab_idx==0?tzs:zys;
            return vs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView==null){
                convertView = LayoutInflater.from(TzZyListActivity.this).inflate(R.layout.lv_cell_tzzy_list,null);
                // TzRowView only carries the row's child views through setTag. It is never added
                // to the layout.
                rowView = new TzRowView(TzZyListActivity.this);

                rowView.iv_cat = convertView.findViewById(R.id.iv_lc_tzzy_cat);
                rowView.tv_time = convertView.findViewById(R.id.tv_lc_tzzy_time);
                rowView.tv_content = convertView.findViewById(R.id.tv_lc_tzzy_content);

                convertView.setTag(rowView);

            }else {
                rowView = (TzRowView) convertView.getTag();
            }

            List<TzZyT2PBase> vs = TzZyT2PBase.getCatI(cur_tab_idx+1) == TzZyT2PBase.CATS.Tz?tzs:zys;
            TzZyT2PBase tz = vs.get(position);
            rowView.iv_cat.setImageResource(TzZyT2PBase.getCatI(cur_tab_idx+1) == TzZyT2PBase.CATS.Tz? R.drawable.icon_speaker:R.drawable.icon_zhiku);
            rowView.tv_content.setText(tz.content);
            rowView.tv_time.setText(Funcs.date2FormatString(tz.opTime,"yyyy/MM/dd HH:mm"));

            return convertView;
        }


    }

    /**
     * View holder for a list row: it keeps the looked-up child views so recycled rows skip
     * findViewById.
     */
    class TzRowView extends ConstraintLayout{
        ImageView iv_cat;
        TextView tv_time,tv_content;
        public TzRowView(Context context) {
            super(context);
        }
    }

    /**
     * Pull-to-refresh reloads the first page of the current tab and replaces its list.
     */
    @Override
    public void onRefreshing(int lvId) {
        ajaxGetData(false, cur_tab_idx, new Funcs.CallbackInterface2() {
            @Override
            public void onCallback(int side, Object obj) {
                lv_tz.onRefreshComplete();
                refreshLvByData(side, obj);
            }
        });
    }

    @Override
    public void onLoading(int lvId) {
        // Load-more asks for items older than the last one loaded and appends them.
        ajaxGetData(true, cur_tab_idx, new Funcs.CallbackInterface2() {
            @Override
            public void onCallback(int side, Object obj) {
                appendData2Lv(side,obj);
                lv_tz.onRefreshComplete();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true for every role without adding any menu items.
        if (App.user.role==Const.School)return true;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
