/*
 * Per-URL fetch state shared through Const.dataStates: a lookup finds or creates the entry for a
 * URL, optionally keyed by an activity class as well, and fixes its refresh interval on the first
 * public lookup. Callers ask needRefresh before fetching, store results with setData, and mark
 * entries stale with setNeedRefresh, for one entry or for every entry of an activity class.
 * needRefresh stamps the fetch time as it answers true, so with a positive interval two calls in a
 * row give true then false unless the entry is flagged again.
 */
package com.obnetor.yey.model;

import com.obnetor.yey.Funcs;

import java.util.Date;
import java.util.HashMap;

@SuppressWarnings({"UnusedReturnValue", "WeakerAccess", "unused"})
public class DataState {
    public String url;
    public Class activityClass = null;

    public boolean need_fetch = false;
    public long last_fetch_time = -1;
    // Default of 60,000 ms, replaced on the first getState(url, intvl) or getState(ac, url, intvl)
    // lookup.
    public long interval = 1000 * 60;

    // True until a public getState lookup sets the interval, so later lookups with another intvl
    // keep the first value.
    private boolean new_created = true;

    private HashMap<String, Object> datas = new HashMap<>();

    private DataState(String aUrl) {
        this.url = aUrl;
    }

    private DataState(Class ac, String aUrl) {
        this.url = aUrl;
        this.activityClass = ac;
    }

    // Replaces the entry whose URL and activity class both match with state; if none matches, the
    // list is left unchanged.
    private static void updateState(DataState state) {
        int i = 0;
        for (DataState ds : Const.dataStates) {
            if (null != ds.url && ds.url.equals(state.url) && ds.activityClass == state.activityClass) {
                Const.dataStates.set(i, state);
                break;
            }

            i++;
        }
    }

    // Matches on URL alone and ignores activityClass, so it can return an entry created for an
    // activity; a URL not yet seen gets a new entry appended.
    private static DataState getState(String url) {
        for (DataState ds : Const.dataStates) {
            if (null != ds.url && ds.url.equals(url)) {
                return ds;
            }
        }

        DataState state = new DataState(url);

        Const.dataStates.add(state);

        return state;
    }

    // Matches only entries with this same non-null class and this URL, so an entry for the URL
    // without a class is not reused.
    private static DataState getState(Class ac, String url) {
        for (DataState ds : Const.dataStates) {
            if (null != ds.activityClass && ds.activityClass == ac && null != ds.url && ds.url.equals(url)) {
                return ds;
            }
        }

        DataState state = new DataState(ac, url);

        Const.dataStates.add(state);

        return state;
    }

    // A non-positive intvl falls back to 60,000 ms. The interval is applied only while new_created
    // is true, e.g. a first call with 30,000 and a later call with 5,000 leave it at 30,000.
    public static DataState getState(String url, long intvl) {
        if (intvl <= 0) {
            intvl = 1000 * 60;
        }

        DataState state = getState(url);

        if (state.new_created) {
            state.interval = intvl;
            state.new_created = false;
        }

        return state;
    }

    public static DataState getState(Class ac, String url, long intvl) {
        if (intvl <= 0) {
            intvl = 1000 * 60;
        }

        DataState state = getState(ac, url);

        if (state.new_created) {
            state.interval = intvl;
            state.new_created = false;
        }

        return state;
    }

    public boolean needRefresh() {
        long now = new Date().getTime();

        // Example: interval 60,000 and last fetch at 10,000; at 70,001 the gap is 60,001, so this
        // returns true and stamps 70,001, while at 70,000 it returns false. The starting value of
        // -1 makes the first call return true.
        if (this.need_fetch || (now - this.last_fetch_time) > this.interval) {
            this.last_fetch_time = now;
            this.need_fetch = false;
            return true;
        }

        return false;
    }

    // Creates the entry if it does not exist yet; new_created stays true, so a later getState(url,
    // intvl) still sets its interval.
    public static void setNeedRefresh(String url) {
        getState(url).need_fetch = true;
    }

    public static void setNeedRefresh(Class ac, String url) {
        getState(ac, url).need_fetch = true;
    }

    // Flags every entry whose activity class is ac, while entries created with a URL only are left
    // as they are.
    public static void setNeedRefresh(Class ac) {
        int i = 0;
        for (DataState ds : Const.dataStates) {
            if (null != ds.activityClass && ds.activityClass == ac) {
                ds.need_fetch = true;
                Const.dataStates.set(i, ds);
            }

            i++;
        }
    }

    public void setNeedRefresh() {
        this.need_fetch = true;
    }

    // String values go through Funcs.copyObject before storing, and other objects are stored by
    // reference. Storing counts as a fetch: the stale flag clears and the fetch time is stamped
    // now, so needRefresh waits a full interval.
    public void setData(String idx, Object obj) {
        if (obj instanceof String) {
            Object newObj = Funcs.copyObject(obj);

            this.datas.put(idx, newObj);
        } else {
            this.datas.put(idx, obj);
        }

        this.need_fetch = false;
        this.last_fetch_time = new Date().getTime();
    }

    public Object getData(String idx) {
        return this.datas.get(idx);
    }

    // The public constructor leaves url null, and the URL lookups skip entries whose url is null.
    public DataState() {

    }
}
