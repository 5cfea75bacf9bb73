/*
 * A RefreshListView that records, on each touch down, which visible row view lies under the
 * finger, in swipeRow. It does this before the normal dispatch runs, so later touch handling can
 * read it.
 */
package com.obnetor.yey.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SwipeRefreshListView extends RefreshListView {

    public View swipeRow;

    public SwipeRefreshListView(Context context) {
        super(context);
    }
    public SwipeRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public SwipeRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch(ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                int pos = pointToPosition((int) ev.getX(), (int) ev.getY());
                // When no row is under the finger, pointToPosition returns -1. The child index is
                // then out of range, and swipeRow becomes null.
                swipeRow = getChildAt(pos-getFirstVisiblePosition());
        }
        return super.dispatchTouchEvent(ev);
    }

}
