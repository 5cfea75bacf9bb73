/*
 * Shows Zilk records from the server in two tabs: tab 0 keeps one list per category in zlkss, tab
 * 1 keeps the single list mines, and a keyword search fills q_res. Every load goes through
 * ajaxGetData, which builds the query URL and sends it with App.eHttp. parseJsonData turns the
 * reply into a list and hands it, with the tab and category that were requested, to a callback.
 * refreshLvByData replaces a cached list and appendData2Lv extends one, and each then re-sets the
 * one ZlkListAdapter, which picks the list to draw from cur_tab_idx, cat and isInQuery. Tab,
 * category, search, pull-to-refresh and load-more events change that shared state and then fetch
 * or redraw; teacher and school users can open ZlkAddActivity to add items or, from tab 1 rows, to
 * edit them.
 */
package com.obnetor.yey;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obnetor.yey.model.Const;
import com.obnetor.yey.model.Zilk;
import com.obnetor.yey.teacher.ZlkAddActivity;
import com.obnetor.yey.views.AppCompatActivityAutoKb;
import com.obnetor.yey.views.RefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for tabs, clicks, row taps and list refresh events, so each
 * handler works on the fields below rather than on separate objects.
 */
public class ZlkListActivity extends AppCompatActivityAutoKb
    implements TabLayout.OnTabSelectedListener,
        View.OnClickListener,
        AdapterView.OnItemClickListener,
        RefreshListView.OnRefreshListener
{

    TabLayout tabLayout;
    EditText et_kw;
    ImageButton ib_search;
    /**
     * The category label panel starts invisible and is shown or hidden by btn_2pick_cat.
     */
    ConstraintLayout cl_cats;
    TextView tv_cat_0, tv_cat_1, tv_cat_2, tv_cat_3, tv_cat_4;
    ConstraintLayout cl_lv;
    RefreshListView listView;
    Button btn_2pick_cat,btn_2add;
    ConstraintLayout cl_btn_2add;


    /**
     * Indexed by category 0 to 4 for tab 0; the adapter calls zlkss.get(cat), so an entry must
     * exist for every category before the list is drawn.
     */
    List<List<Zilk>> zlkss = new ArrayList<List<Zilk>>();
    /**
     * Holds the latest non-empty search result and is read only while isInQuery is true on tab 0.
     */
    List<Zilk> q_res = new ArrayList<Zilk>();
    /**
     * Cleared by tab selection, by category clicks and by the clear icon, which returns the list
     * to the category data.
     */
    boolean isInQuery = false;
    /**
     * Tab 1 data: a first-page load replaces this list, and load-more appends to it.
     */
    List<Zilk> mines  = new ArrayList<Zilk>();

    /**
     * The single adapter reads the fields above on every getCount and getItem call, so calling
     * setAdapter again with it makes the list redraw from the current state.
     */
    ZlkListAdapter listAdapter = new ZlkListAdapter();
    /**
     * The screen opens on tab 0, the school's library, and category 0.
     */
    int cur_tab_idx = 0;
    /**
     * Index of the current category label (0 to 4); reloadZlkList changes it, and it also picks
     * the list used by the adapter and by requests.
     */
    int cat = 0;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState ) ;
        Funcs.setMyActionBar( this  , "资料库");

        while (zlkss.size() < 5) zlkss.add(new ArrayList<Zilk>()) ;


        // The padding loop just above runs before any listener is attached, so handlers and the
        // adapter can look up any category 0 to 4 without an index error.
        setContentView( R.layout.activity_zlk_list );
        tabLayout = findViewById( R.id.tl_act_zlkl ) ;
        tabLayout.addOnTabSelectedListener( this );

        et_kw = findViewById( R.id.et_act_zlkl_kw ) ;

        ib_search = findViewById( R.id.ib_act_zlkl_search ) ;
        ib_search.setOnClickListener( this );

        cl_cats = findViewById( R.id.cl_act_zlkl_cats ) ;
        // INVISIBLE hides the panel but keeps its layout space.
        cl_cats.setVisibility(View.INVISIBLE);

        tv_cat_0 = findViewById( R.id.tv_act_zlkl_cat_0 ) ;
        tv_cat_1 = findViewById( R.id.tv_act_zlkl_cat_1 ) ;
        tv_cat_2 = findViewById( R.id.tv_act_zlkl_cat_2 ) ;
        tv_cat_3 = findViewById( R.id.tv_act_zlkl_cat_3 ) ;
        tv_cat_4 = findViewById( R.id.tv_act_zlkl_cat_4 ) ;
        tv_cat_0.setOnClickListener( this );
        tv_cat_1.setOnClickListener( this );
        tv_cat_2.setOnClickListener( this );
        tv_cat_3.setOnClickListener( this );
        tv_cat_4.setOnClickListener( this );

        cl_lv = findViewById( R.id.cl_act_zlkl_lv ) ;
        listView = findViewById( R.id.lv_act_zlkl ) ;
        listView.setEnables( true , true );
        listView.setOnItemClickListener( this );
        // Pull-to-refresh events arrive in onRefreshing and load-more events in onLoading.
        listView.setOnRefreshListener( this );

        cl_btn_2add = findViewById(R.id.cl_act_zlkl_btn_2add );
        btn_2add = findViewById(R.id.btn_act_zlkl_2add);
        btn_2add.setOnClickListener(this);
        // Parents lose the add button; the add paths in onClick and onOptionsItemSelected also
        // check for teacher or school users.
        if(App.user.isParent()){
            cl_btn_2add.setVisibility(View.GONE);
        }

        btn_2pick_cat = findViewById( R.id.btn_act_zlkl_show_cats ) ;
        btn_2pick_cat.setOnClickListener( this );

    }




    /**
     * Each time the screen comes back to the front, including after returning from the add or item
     * screens, the first page of the current tab and category is fetched again and replaces the
     * cached list.
     */
    @Override
    protected void onResume() {
        super.onResume();


        // Above 10 the tab at that index is selected instead, which runs onTabSelected and its own
        // fetch, and the direct fetch below is skipped.
        if (cur_tab_idx > 10)
        {
            tabLayout.getTabAt(cur_tab_idx).select();
            return;
        }


        ajaxGetData(
            null ,
            false ,
            cur_tab_idx,
            cat ,
            new Funcs.CallbackInterface3() {
                @Override
                public void onCallback(int ptab , int pcat , Object obj) {
                    refreshLvByData(ptab , pcat , obj);
                }
            }
        );

    }//end method


    /**
     * Builds the request URL from tab, category, paging cursor and keyword, sends it
     * asynchronously, and on success passes the parsed list (or null) to callback with the tab and
     * category the request was built for.
     */
    private void ajaxGetData(
            String  pkw                                             ,
            boolean pis_load                                            ,
            int     ptab           ,
            final int pcat           ,
            final Funcs.CallbackInterface3  callback
    ) {
        // The "?x=0" prefix lets every later parameter start with "&". For example, tab 0,
        // category index 2 and keyword "abc" give "?x=0&in=s&cat=3&kw=abc".
        String url = Const.SROUTES.Zlk.txt + "?x=0" ;

        if (ptab == 0) {
            // Label i stands for the saved category Zilk.CATS value i + 1 (0 is its placeholder).
            url += String.format("&in=s&cat=%s", pcat + 1);
        }

        // Paging asks for items after the last one already held, using its opTime as the cursor.
        // While the list for this tab and category is empty, it asks for the first page.
        if (pis_load && (ptab == 0 ? zlkss.get(pcat) : mines).size() > 0) {
            // Same list that the paging check just above picked: the category list on tab 0, mines
            // otherwise.
            List<Zilk> dss =
                ptab == 0?
                    zlkss.get( pcat ):
                    mines
                    ;

            // Takes the millisecond opTime of the last held item and converts it with
            // Funcs.calcSecAdamStamp into the frts cursor value.
            Long last_frts =
                    Funcs.calcSecAdamStamp(
                            dss.get( dss.size() - 1 ).opTime.getTime()
                    );
            url += String.format( "&frts=%s" , last_frts );
        }


        // Only searchZlk passes a keyword; the other callers pass null, so their URLs carry no kw.
        if (pkw != null) url += String.format("&kw=%s" , pkw);

        // Final copies let the anonymous handlers report the requested tab and category, so a
        // reply that arrives after the user switched tabs still lands in the list it was asked
        // for.
        final int tab = ptab , cat = pcat;
        App.eHttp.get(
            Funcs.combineUrl( Const.server, url ),
            new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    parseJsonData(
                        pcat ,
                        responseBody,
                        new Funcs.CallbackInterface() {
                            @Override
                            public void onCallback(Object obj) {
                                // A null callback still parses the reply but then discards it.
                                if (callback != null) callback.onCallback( tab ,  cat , obj );
                            }//end callback
                        }
                    );//end parseJson
                }//end onSucc

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // On failure no callback runs, so the cached lists stay as they were; the
                    // refresh indicator is stopped here whichever caller started the request.
                    App.toastShow("网络错误，请稍后重试!");
                    listView.onRefreshComplete();
                }//end onFail
            }//end
        );//end ajax
    }//end method

    /**
     * Code 200 passes the list parsed from "data" to ci, -1 passes null, and Const.Session_Err
     * sets App.sessionError and closes the screen; for any other code, or a JSON error, ci is not
     * called. The cat argument is not read here.
     */
    void parseJsonData(int cat, byte[] bytes, Funcs.CallbackInterface ci){
        JSONObject json = Funcs.bytesToJson(bytes) ;
        try{
            int st = json.getInt("Code");
            if(st == 200){
                JSONArray jarr = json.getJSONArray("data");
                if(ci != null)
                    ci.onCallback(Zilk.parseList(jarr));

            }else if(st == -1){
                if(ci!= null)
                    ci.onCallback(null);
            }else if(st == Const.Session_Err){
                App.sessionError = true;
                finish();
            }
        }catch (JSONException e){
            e.printStackTrace();
            // A JSONException, for example a missing "Code" or "data" key, only prints the trace
            // and shows the toast.
            App.toastShow("没有更多");
        }
    }//End of parseJsonData


    /**
     * Replaces the cached list for the reply's tab and category; a null obj leaves every list as
     * it was and just redraws.
     */
    void refreshLvByData(int tab , int cat , Object obj) {
        if ( obj != null ) {
            List<Zilk> res = (List<Zilk>) obj;
            if (tab == 0) {
                // onCreate pads zlkss to five lists and categories run 0 to 4, so set is the
                // branch taken; add(cat, ...) would accept only cat equal to the current size.
                if (cat < zlkss.size()) {
                    zlkss.set( cat  ,  res );
                } else {
                    zlkss.add( cat , res ) ;
                }
            } else {
                mines = res;
            }
        }

        // A reply for a tab that is no longer shown is cached but not drawn; it appears when that
        // tab is selected again.
        if (tab == cur_tab_idx) listView.setAdapter(listAdapter);

    }//end refreshLvByData


    /**
     * Same as refreshLvByData, but adds the page to the end of the cached list instead of
     * replacing it.
     */
    void appendData2Lv(int tab , int cat , Object obj) {
        if (obj != null) {
            List<Zilk> res = (List<Zilk>) obj;
            if (tab == 0) {
                if (cat < zlkss.size()) {
                    List<Zilk> ss = zlkss.get( cat  );
                    ss.addAll( res );
                    zlkss.set( cat  ,  ss );
                } else {
                    zlkss.add( cat , res ) ;
                }
            } else {
                mines.addAll( res );
            }
        }

        if (tab == cur_tab_idx) listView.setAdapter(listAdapter);

    }//end appendData2Lv


    /**
     * Switches to category cat and shows its cached list if that list has items; otherwise it
     * fetches the first page for the current tab.
     */
    void reloadZlkList(int cat){
        boolean hasData = false;
        if(cat < zlkss.size()){
            this.cat = cat;
            if(zlkss.get(cat).size() > 0){
                hasData = true;
                listView.setAdapter(listAdapter);
            }
        }
        if(!hasData){
            // On tab 1 this fetch is for mines, and the URL carries no category.
            ajaxGetData(
                    null ,
                    false ,
                    cur_tab_idx,
                    cat ,
                    new Funcs.CallbackInterface3() {
                        @Override
                        public void onCallback(int ptab , int pcat, Object obj) {
                            refreshLvByData(ptab , pcat ,obj);
                        }
                    }
            );
        }
    }


    /**
     * Items are not told apart by id: for teacher or school users any selection opens
     * ZlkAddActivity, and then the default handling runs.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if ( App.user.isTeacher() || App.user.isSchool() ) {
            Intent intent = new Intent(this, ZlkAddActivity.class);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Reads from mines, matching the edit button that getView shows only on tab 1; putExtra
     * compiles only because Zilk is Serializable or Parcelable.
     */
    private void toEditZlk(int position){
        Intent it = new Intent(this, ZlkAddActivity.class);
        it.putExtra("zlk", mines.get(position));
        startActivity(it);
    }

    /**
     * A blank or whitespace-only keyword sends no request. Searches always go to tab 0 in the
     * current category. Results go to q_res, which the adapter shows only while isInQuery is set;
     * that is set, on tab 0, only when some are found.
     */
    void searchZlk(){

        // Example: "  " trims to empty and returns at once, while " abc " is sent as typed, spaces
        // included.
        String kw = et_kw.getText().toString();
        if (kw.trim().equals("")) return;

        ajaxGetData(
                kw,
                false,
                0,
                cat,
                new Funcs.CallbackInterface3() {
                    @Override
                    public void onCallback(int tab, int cat, Object obj) {
                        boolean hasData = false;
                        if (obj != null) {
                            q_res = (List<Zilk>) obj;
                            if ( q_res.size() > 0 ) {
                                hasData = true;
                                // Selecting tab 0 runs onTabSelected, which clears isInQuery, so
                                // the flag must be set after this select and not before.
                                if (cur_tab_idx != 0) tabLayout.getTabAt(0).select();
                                isInQuery = true;
                                listView.setAdapter(listAdapter);
                            }
                        }
                        // After a hit the search button becomes a clear button; a null or empty
                        // reply leaves the list and isInQuery untouched.
                        if ( ! hasData ) App.toastShow("没有找到数据");
                        else changeKwSearchIcon(true);
                    }//end cb
                }//endcbic
        );// end ajax
    }//end method


    /**
     * Looks up the platform drawable by name and stores to_clear in the button's tag, which
     * onClick reads to choose between clearing and searching.
     */
    void changeKwSearchIcon(boolean to_clear) {
        String drawable_nm_str =
                to_clear?
                        "@android:drawable/ic_notification_clear_all":
                        "@android:drawable/ic_menu_search";
        int iconId = getResources()
                .getIdentifier(drawable_nm_str, null, getPackageName());
        Drawable ic = getResources().getDrawable( iconId );
        ib_search.setImageDrawable( ic );
        ib_search.setTag(to_clear);

    }


    /**
     * Any tab change ends search mode, fetches the first page when the tab's cached list is empty,
     * and otherwise just redraws through refreshLvByData with null.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        isInQuery = false;
        cur_tab_idx = tab.getPosition();
        // Example: the first switch to tab 1 with mines empty fetches; switching back to tab 0
        // with category 2 already loaded only redraws.
        if ( (cur_tab_idx == 0 && zlkss.get(cat).size() == 0) || (cur_tab_idx == 1 && mines.size() == 0) )
            ajaxGetData(
                    null ,
                    false ,
                    cur_tab_idx,
                    cat ,
                    new Funcs.CallbackInterface3() {
                        @Override
                        public void onCallback(int ptab , int pcat , Object obj) {
                            refreshLvByData(ptab , pcat , obj);

                    }//end callback
            }//endcbinterface
        );//end ajax
        else
            refreshLvByData(cur_tab_idx , cat , null );
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onClick(View view) {
        int btn_id = view.getId() ;
        switch ( btn_id ) {
            case R.id.ib_act_zlkl_search:
                // The tag is the Boolean set by changeKwSearchIcon, read back through its string
                // form.
                boolean is_clear = Boolean.parseBoolean( ib_search.getTag().toString() );
                // Clear mode leaves search: the keyword is emptied, the icon goes back to search,
                // and the list redraws from the category or mines data.
                if (is_clear) {
                    //switch 2 list mode
                    isInQuery = false;
                    et_kw.setText("");
                    changeKwSearchIcon( false );
                    listView.setAdapter( listAdapter );
                } else {
                    searchZlk();
                }
                break;

            // Each category label leaves search mode, loads or shows that category, and marks its
            // label as selected.
            case R.id.tv_act_zlkl_cat_0:
                isInQuery = false;
                reloadZlkList(0);
                changetextcolor(0);
                break;

            case R.id.tv_act_zlkl_cat_1:
                isInQuery = false;
                reloadZlkList(1);
                changetextcolor(1);
                break;

            case R.id.tv_act_zlkl_cat_2:
                isInQuery = false;
                reloadZlkList(2);
                changetextcolor(2);
                break;

            case R.id.tv_act_zlkl_cat_3:
                isInQuery = false;
                reloadZlkList(3);
                changetextcolor(3);
                break;

            case R.id.tv_act_zlkl_cat_4:
                isInQuery = false;
                reloadZlkList(4);
                changetextcolor(4);
                break;

            case R.id.btn_act_zlkl_show_cats:
                // Toggles between VISIBLE and INVISIBLE; a panel in any other state becomes
                // VISIBLE.
                int vis  = cl_cats.getVisibility() ;
                vis =
                        vis == View.VISIBLE?
                        View.INVISIBLE  :
                        View.VISIBLE
                ;
                cl_cats.setVisibility( vis );
                break;


            case R.id.btn_act_zlkl_2add:
                // Repeats the role check because the button is hidden only for parents.
                if(App.user.isTeacher() || App.user.isSchool()) {
                    Intent intent = new Intent(this, ZlkAddActivity.class);
                    startActivity(intent);
                }
                break;

            default:
                break;
        }//end switch case

    }//end onclick method


    /**
     * Resets all five labels to white and then colours label i gold; an i outside 0 to 4 leaves
     * all of them white.
     */
    public  void changetextcolor(int i){
        tv_cat_0.setTextColor(getResources().getColor( R.color.white));
        tv_cat_1.setTextColor(getResources().getColor( R.color.white));
        tv_cat_2.setTextColor(getResources().getColor( R.color.white));
        tv_cat_3.setTextColor(getResources().getColor( R.color.white));
        tv_cat_4.setTextColor(getResources().getColor( R.color.white));

        switch (i) {
            case 0:
                tv_cat_0.setTextColor(getResources().getColor(R.color.gold1));
                break;

            case 1:
                tv_cat_1.setTextColor(getResources().getColor(R.color.gold1));
                break;

            case 2:
                tv_cat_2.setTextColor(getResources().getColor(R.color.gold1));
                break;

            case 3:
                tv_cat_3.setTextColor(getResources().getColor(R.color.gold1));
                break;

            case 4:
                tv_cat_4.setTextColor(getResources().getColor(R.color.gold1));
                break;
        }
    }


    /**
     * Serves as the per-row holder kept in the row's tag; getView fills its fields and never
     * attaches it to a layout.
     */
    class ZlkRowView extends ConstraintLayout {
        TextView tv_title;
        TextView  tv_time;
        TextView tv_brief;
        Button btn_edit;

        public ZlkRowView(Context context) {
            super( context );
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent it =  new Intent( this , ZlkItemActivity.class );


        // take the item from the list the adapter currently shows (search results included)
        Zilk zlk = (Zilk) listAdapter.getItem(position);
        // Passes the current category index even when the tapped row comes from tab 1 or from a
        // search.
        it.putExtra( "cat" , cat );
        it.putExtra( "id" , zlk.id ) ;
        startActivity(it);
    }//end OnItemClick


    @Override
    public void onRefreshing(int lvId) {
        // Pull to refresh reloads the first page of the current tab. The list id is not used.
        ajaxGetData(
                null , false, cur_tab_idx,
                cat ,
                new Funcs.CallbackInterface3() {
                    @Override
                    public void onCallback(int ptab , int pcat , Object obj) {
                        // Runs only when parseJsonData calls back, that is for code 200 or -1.
                        listView.onRefreshComplete();
                        refreshLvByData(ptab , pcat , obj);
                    }
                }
        );
    }//end method



    /**
     * With pis_load true the request carries the frts cursor of the last held item, and the reply
     * is appended; with the list empty it fetches and appends the first page.
     */
    @Override
    public void onLoading( int lvId ) {
        ajaxGetData(
                null , true  ,
                cur_tab_idx  , cat  ,
                new Funcs.CallbackInterface3() {
                    @Override
                    public void onCallback(int ptab , int pcat ,Object obj) {
                        appendData2Lv( ptab , pcat , obj );
                        listView.onRefreshComplete();
                    }
                }
        );
    }

      /**
       * getCount and getItem use the same choice: tab 0 in search mode gives q_res, tab 0
       * otherwise gives zlkss.get(cat), and any other tab gives mines. Example: tab 0, cat 2, not
       * searching draws zlkss.get(2).
       */
      class ZlkListAdapter extends BaseAdapter {
          /**
           * Reassigned on every getView call to the holder of the row being bound.
           */
          ZlkRowView rowView;
          @Override
          public int getCount() {
              List<Zilk> dss =
                      cur_tab_idx == 0 ?
                              (isInQuery ? q_res : zlkss.get(cat)) :
                              mines;
              return dss.size();
          }

          @Override
          public Object getItem(int position) {
              List<Zilk> dss =
                      cur_tab_idx == 0 ?
                              (isInQuery ? q_res : zlkss.get(cat)) :
                              mines;
              return dss.get(position);
          }

          @Override
          public long getItemId(int position) {
              return position;
          }

          @Override
          public View getView( int position, View convertView, ViewGroup parent) {
              // A new row is inflated and its child views are looked up once; recycled rows get
              // their holder back from the tag.
              if (convertView == null) {
                  convertView = LayoutInflater.from(ZlkListActivity.this).inflate(R.layout.lv_cell_zlk_list, null);
                  rowView = new ZlkRowView(ZlkListActivity.this);
                  rowView.tv_title = convertView.findViewById(R.id.tv_lc_zlkl_title);
                  rowView.tv_time = convertView.findViewById(R.id.tv_lc_zlkl_time);
                  rowView.tv_brief = convertView.findViewById(R.id.tv_lc_zlkl_content);
                  rowView.btn_edit = convertView.findViewById(R.id.btn_lc_zlkl_2edit);
                  convertView.setTag(rowView);
              } else {
                  rowView = (ZlkRowView) convertView.getTag();
              }

              // Recycled rows may have shown the edit button on tab 1, so each bind hides it first
              // and shows it again only when needed.
              rowView.btn_edit.setVisibility(View.GONE);

              if(cur_tab_idx == 1 && (App.user.isTeacher() || App.user.isSchool())){
                  rowView.btn_edit.setVisibility(View.VISIBLE);
                  // A new listener on each bind captures this row's current position, so a
                  // recycled row does not edit the item it showed before.
                  rowView.btn_edit.setOnClickListener( new View.OnClickListener() {
                      @Override
                      public void onClick(View v) {
                          toEditZlk(position);
                      }
                  } );
              }

              Zilk p = (Zilk) getItem(position);

              rowView.tv_title.setText(p.title);
              Date time  =  p.opTime;
              // Dates are shown as year/month/day; time of day is dropped.
              rowView.tv_time.setText( Funcs.date2FormatString(  time, "yyyy/MM/dd" ) );

              rowView.tv_brief.setText(p.content);

            return convertView;
        }
    }

}
