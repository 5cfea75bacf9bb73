/*
 * Shows informational posts in a tabbed, pull-to-refresh list with up to three tabs, each backed
 * by its own list: tab positions 0 and 1 hold two server feeds, and position 2 holds the user's
 * own posts and exists only for school accounts. Becoming visible, selecting an empty tab or
 * pulling to refresh empties that tab's list and fetches it through ajaxGetData, which hands the
 * parsed reply via parseJsonData to refreshLvByData. Loading more fetches rows past the last one
 * and appends them with appendData2Lv. Both adapters read cur_tab_idx on every call, so the list
 * they show follows the selected tab, and cur_tab_idx must be set before a rebind. Tapping a row
 * or its button opens ZixunItemActivity with the post's id and category.
 */
package com.obnetor.yey;

import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnetor.yey.model.Const;
import com.obnetor.yey.model.Zixun;
import com.obnetor.yey.school.ZixunAddActivity;
import com.obnetor.yey.views.RefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZixunListFragment extends Fragment
        implements View.OnClickListener, TabLayout.OnTabSelectedListener,
        RefreshListView.OnRefreshListener, AdapterView.OnItemClickListener {

    TabLayout tabLayout;
    RefreshListView lv;
    View view;
    ConstraintLayout cl_btn_2add;
    Button btn_2add;
    /**
     * Tab ids are one-based while TabLayout positions are zero-based, so the code compares
     * cur_tab_idx with each constant minus one; for example, TAB_MINES - 1 = 2 is the own-posts
     * tab.
     */
    final int TAB_YNDT = 1, TAB_JYZX = 2, TAB_MINES = 3;
    List<Zixun> yndts = new ArrayList<>();
    List<Zixun> jyzxs = new ArrayList<>();
    /**
     * Both adapters read the same three lists; refreshLvByData decides which adapter is bound for
     * the current tab.
     */
    ZxListAdapter listAdapter = new ZxListAdapter();
    mysendAdapter mysendAdapter = new mysendAdapter();
    List<Zixun> mines = new ArrayList<>();

    /**
     * Zero-based position of the selected tab; it stays 0, the first tab, until a tab is selected.
     * Fetches, adapters and click handling all read it.
     */
    int cur_tab_idx = 0;
    int cat = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.frag_zixun_list, container, false);
        tabLayout = view.findViewById(R.id.tl_fg_zxl);
        tabLayout.addOnTabSelectedListener(this);
        lv = view.findViewById(R.id.lv_fg_zxl);

        lv.setOnItemClickListener(this);
        lv.setOnRefreshListener(this);
        lv.setEnables(true, true);

        cl_btn_2add = view.findViewById(R.id.cl_fg_zxl_btn);
        // Only school accounts get the add button and the third tab; for other users the tab at
        // position 2 is removed, leaving positions 0 and 1, so the tab bar never selects the
        // own-posts list.
        if(App.user.isSchool()) {
            btn_2add = view.findViewById(R.id.btn_fg_zxl_2add);
            btn_2add.setOnClickListener(this);
        }else{
            // user
            cl_btn_2add.setVisibility(View.GONE);
            tabLayout.removeTabAt(2);
        }
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser){
            // The fetch runs only when the current tab's list is empty, so coming back to the
            // fragment keeps rows already loaded.
            if((cur_tab_idx==0&&yndts.size()==0)
                    ||(cur_tab_idx==1&&jyzxs.size()==0)
                    ||(cur_tab_idx==2&&mines.size()==0)
                    ) {
                ajaxGetData(false, cur_tab_idx, new Funcs.CallbackInterface2() {
                    @Override
                    public void onCallback(int ty, Object data) {
                        refreshLvByData(ty, data);
                    }
                });
            }
        }
    }
    //////////////////////////////////////////////////////////////////////
    //////////////////Data From Server Begin//////////////////////////////
    /////////////////////////////////////////////////////////////////////
    private void ajaxGetData(boolean loadmore, int ty, Funcs.CallbackInterface2 callback){
        // Fetches one page for tab position ty (0, 1 or 2) and passes the parsed list to callback
        // as callback(ty, list), or null when the server answers Code -1. With loadmore, the last
        // row's opTime, converted by Funcs.calcSecAdamStamp, is sent as the frts cursor, so the
        // tab's list must hold at least one row. A failed request shows a toast and ends the
        // refresh without calling callback.
        String tmproute = "";
        long frts = 0;
        if(ty==0){
            // YNDT
            tmproute = Const.SROUTES.Yndt.txt;
            if(loadmore){
                frts = Funcs.calcSecAdamStamp(yndts.get(yndts.size()-1).opTime.getTime());
            }else{
                // A fresh load empties the list at once, before the response arrives, and tells
                // the list view below. Until then the adapter sees zero rows for this tab.
                yndts.clear();
            }
        }else if(ty==1){
            // JYZX
            tmproute = Const.SROUTES.Jyzx.txt;
            if(loadmore){
                frts = Funcs.calcSecAdamStamp(jyzxs.get(jyzxs.size()-1).opTime.getTime());
            }else{
                jyzxs.clear();
            }
        }else if (ty == 2) {
            // mine
            tmproute = Const.SROUTES.Zixun.txt;
            if (loadmore) {
                frts = Funcs.calcSecAdamStamp(mines.get(mines.size() - 1).opTime.getTime());
            } else {
                mines.clear();
            }
        }
        if (!loadmore) {
            listAdapter.notifyDataSetChanged();
            mysendAdapter.notifyDataSetChanged();
        }
        // Example: with loadmore and frts 1500 the route becomes the tab's route followed by
        // ?frts=1500, while a fresh load sends the bare route. A ty outside 0 to 2 leaves the
        // route empty.
        String actRoute = loadmore?tmproute+String.format("?frts=%s", frts):tmproute;
        String url = Funcs.combineUrl(Const.server, actRoute);
        App.eHttp.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // ty is captured here, so the reply is tagged with the tab it was requested for,
                // not the tab shown when it arrives.
                parseJsonData(ty, responseBody, new Funcs.CallbackInterface() {
                    @Override
                    public void onCallback(Object data) {
                        if(callback!=null) {
                            callback.onCallback(ty, data);
                        }
                    }
                });
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                App.toastShow("网络错误，请稍后重试!");
                // Ends a pending pull or load-more, so the list view is not left in its busy
                // state.
                lv.onRefreshComplete();
            }
        });
    }
    /**
     * Reads the reply's Code. On 200, the data array becomes a list of Zixun for ty 0 to 2 and is
     * passed to callback. The session error code only sets App.sessionError, and -1 passes null,
     * which load-more reports as no more data. Any other code, and 200 with ty outside 0 to 2,
     * calls nothing.
     */
    void parseJsonData(int ty, byte[] responseBody,Funcs.CallbackInterface callback){
        JSONObject json = Funcs.bytesToJson(responseBody);
        try {
            int code = json.getInt("Code");
            if(code==200){
                JSONArray data = json.getJSONArray("data");
                if(ty==0) {
                    // YNDT
                    if(callback!=null) {
                        callback.onCallback(Zixun.parseList(data));
                    }
                }else if(ty == 1) {
                    // JYZX
                    if(callback!=null) {
                        callback.onCallback(Zixun.parseList(data));
                    }
                }else if(ty == 2){
                    // mine
                    if(callback!=null) {
                        callback.onCallback(Zixun.parseList(data));
                    }
                }
            }else if(code==Const.Session_Err){
                App.sessionError = true;
            }else if(code==-1){
                if(callback!=null){
                    callback.onCallback(null);
                }
            }
        }catch (JSONException e){
            // A malformed or keyless body lands here: a toast is shown, the callback is not
            // called and the list lets go of a pending refresh.
            e.printStackTrace();
            App.toastShow("没有更多");
            lv.onRefreshComplete();
        }
    }

    /**
     * Replaces the whole list of tab ty with data when data is non-null, while null only rebinds.
     * The adapters read these fields on each call, so the new list is picked up at once, and
     * setAdapter redraws the rows from the current tab's list.
     */
    void refreshLvByData(int ty, Object data){
        if(ty==0 && data != null){
            yndts = (List<Zixun>) data;
        }else if (ty==1 &&data !=  null){
            jyzxs = (List<Zixun>)data;
        }else if (ty ==2 && data != null){
            mines = (List<Zixun>)data;
        }
        // Tab position 2 uses the compact mysend row layout; the other tabs use the cover-image
        // layout. The adapter follows the tab shown, as a reply may come after a switch.
        if(cur_tab_idx == 2) {
            lv.setAdapter(mysendAdapter);
        } else {
            lv.setAdapter(listAdapter);
        }
    }
    /**
     * Appends a load-more page to tab ty's list and keeps the rows already there. The view is
     * rebound only if ty is still the selected tab; otherwise the rows show when that tab is next
     * bound.
     */
    void appendData2Lv(int ty, Object data){
        if(ty==0&&data!=null){
            yndts.addAll((Collection<Zixun>)data);
        }
        else if (ty==1&&data!=null){
            jyzxs.addAll((Collection<Zixun>)data);
        }
        else if(ty==2&&data!=null){
            mines.addAll((Collection<Zixun>)data);
        }
        if(ty==cur_tab_idx) {
            lv.setAdapter(ty == 2 ? mysendAdapter : listAdapter);
        }
    }

    /**
     * Shows the add button only on the own-posts tab, position 2. btn_2add is assigned only for
     * school accounts, hence the account check.
     */
    private void togTabVis(){
        if(App.user.isSchool()){
            btn_2add.setVisibility(cur_tab_idx==TAB_MINES-1?View.VISIBLE:View.GONE);
        }
    }

    /////////////////////////////////////////////////////////////////
    //////////////////H & L Begin///////////////////////////////////
    ///////////////////////////////////////////////////////////////

    @Override
    public void onClick(View view) {
        if(view.getId()==R.id.btn_fg_zxl_2add){
            Intent intent =  new Intent(getActivity(), ZixunAddActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Position indexes the selected tab's list directly. The row text and button listeners
        // also call this with null views, so only position is read. If cur_tab_idx matches no tab,
        // the item screen opens without extras.
        Zixun zixun = null;
        if(cur_tab_idx==TAB_YNDT-1){
            zixun = yndts.get(position);
        }else if(cur_tab_idx == TAB_JYZX-1){
            zixun = jyzxs.get(position);
        }else if(cur_tab_idx == TAB_MINES-1){
            zixun=mines.get(position);
        }
        Intent intent = new Intent(getActivity(), ZixunItemActivity.class);
        if(zixun!=null) {
            intent.putExtra("id", zixun.id);
            intent.putExtra("cat", zixun.cat);
        }
        startActivity(intent);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        cur_tab_idx = tab.getPosition();
        togTabVis();
        // A tab fetches when its list is empty; otherwise it only rebinds to its existing list.
        if((cur_tab_idx==TAB_YNDT-1&&yndts.size()==0)
                ||(cur_tab_idx==TAB_JYZX-1&&jyzxs.size()==0)
                ||(cur_tab_idx==TAB_MINES-1&&mines.size()==0)){
            ajaxGetData(false, cur_tab_idx, new Funcs.CallbackInterface2() {
                @Override
                public void onCallback(int ty, Object data) {
                    refreshLvByData(ty, data);
                }
            });
        }else{
            refreshLvByData(cur_tab_idx, null);
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onRefreshing(int lvId) {
        // A pull refresh always restarts from the first page, emptying the current tab's list
        // first, and ends the refresh indicator once a parsed result arrives.
        ajaxGetData(false, cur_tab_idx, new Funcs.CallbackInterface2() {
            @Override
            public void onCallback(int ty, Object data) {
                lv.onRefreshComplete();
                refreshLvByData(ty, data);
            }
        });
    }

    @Override
    public void onLoading(int lvId) {
        // Load more asks for rows past the last one shown. A null result, from Code -1, means the
        // server has no further rows.
        ajaxGetData(true, cur_tab_idx, new Funcs.CallbackInterface2() {
            @Override
            public void onCallback(int ty, Object data) {
                if(data!=null){
                    appendData2Lv(ty, data);
                }else{
                    App.toastShow("no more data");
                }
                lv.onRefreshComplete();
            }
        });
    }

    //////////////////////////////////////////////////////////////////
    /////////////////////////ADAPTER///////////////////////////////////
    /////////////////////////////////////////////////////////////////
    class CellView{
        /**
         * Row holder kept in each cell's tag, so recycled cells skip findViewById. The mysend
         * layout fills only tv_content and tv_time, leaving the other fields null.
         */
        ImageView iv_cov;
        TextView tv_title,tv_content,tv_time;
        Button btn_2item;
    }

    /**
     * Binds the cover-image row layout. Count, item and row all come from the list chosen by
     * cur_tab_idx, and any position other than 0 or 1 falls to mines.
     */
    class ZxListAdapter extends BaseAdapter{

        /**
         * Holder of the row being bound, reassigned on each getView call.
         */
        CellView rowView;
        @Override
        public int getCount() {
            return cur_tab_idx==TAB_YNDT-1?yndts.size():cur_tab_idx==TAB_JYZX-1?jyzxs.size():mines.size();
        }

        @Override
        public Object getItem(int i) {
            return cur_tab_idx==TAB_YNDT-1?yndts.get(i):cur_tab_idx==TAB_JYZX-1?jyzxs.get(i):mines.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View cell, ViewGroup viewGroup) {
            // A new cell is inflated and its holder stored in the tag; a recycled cell reuses the
            // holder it already carries.
            if(cell==null){
                cell = LayoutInflater.from(lv.getContext()).inflate(R.layout.lv_cell_zx_cov, null);
                rowView = new CellView();
                rowView.iv_cov = cell.findViewById(R.id.iv_lc_zx_cov);
                rowView.tv_title = cell.findViewById(R.id.tv_lc_zx_cov_title);
                rowView.tv_content = cell.findViewById(R.id.tv_lc_zx_cov_content);
                rowView.tv_time = cell.findViewById(R.id.tv_lc_zx_cov_time);
                rowView.btn_2item = cell.findViewById(R.id.btn_lc_zx_cov_2item);
                cell.setTag(rowView);
            }else{
                rowView = (CellView)cell.getTag();
            }
            Zixun zixun = cur_tab_idx==TAB_YNDT-1?yndts.get(i):cur_tab_idx==TAB_JYZX-1?jyzxs.get(i):mines.get(i);
            // start filling lv cell
            rowView.tv_time.setText(Funcs.date2FormatString(zixun.opTime, "yyyy/MM/dd"));
            rowView.tv_title.setText(zixun.title);
            rowView.tv_content.setText(zixun.content);
            // The cover is the first image id joined to Const.qnserver. Without images the
            // placeholder is set explicitly, so a recycled cell never keeps the previous row's
            // cover.
            if(zixun.qnids.size()>0){
                Picasso picasso = Picasso.with(getContext());
                picasso.setLoggingEnabled(true);
                picasso.load(Funcs.combineUrl(Const.qnserver, zixun.qnids.get(0))).into(rowView.iv_cov);

            }else{
                rowView.iv_cov.setImageResource(R.drawable.no_image);
            }
            // Taps on the text or the button open the item like a row tap. The listeners are set
            // on every bind so they carry this row's position i.
            rowView.tv_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClick(null, null, i, -1);
                }
            });
            rowView.btn_2item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClick(null, null, i, -1);
                }
            });
            return cell;
        }
    }

    /**
     * Compact row layout for the own-posts tab, showing date and content only. Count and items
     * follow cur_tab_idx as in ZxListAdapter.
     */
    class mysendAdapter extends BaseAdapter{

        CellView rowView;
        @Override
        public int getCount() {
            return cur_tab_idx==TAB_YNDT-1?yndts.size():cur_tab_idx==TAB_JYZX-1?jyzxs.size():mines.size();
        }

        @Override
        public Object getItem(int i) {
            return cur_tab_idx==TAB_YNDT-1?yndts.get(i):cur_tab_idx==TAB_JYZX-1?jyzxs.get(i):mines.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View cell, ViewGroup viewGroup) {
            if(cell==null){
                cell = LayoutInflater.from(lv.getContext()).inflate(R.layout.mysend_adapter, null);
                rowView = new CellView();
                rowView.tv_content = cell.findViewById(R.id.zx_send_content);
                rowView.tv_time = cell.findViewById(R.id.zx_send_date);
                cell.setTag(rowView);
            }else{
                rowView = (CellView)cell.getTag();
            }
            Zixun zixun = cur_tab_idx==TAB_YNDT-1?yndts.get(i):cur_tab_idx==TAB_JYZX-1?jyzxs.get(i):mines.get(i);
            // start filling lv cell
            rowView.tv_time.setText(Funcs.date2FormatString(zixun.opTime, "yyyy/MM/dd"));
            rowView.tv_content.setText(zixun.content);
            return cell;
        }
    }

}
