/*
 * A ListView that measures its height with an AT_MOST bound of 2^29 - 1. It therefore measures
 * every row and takes its full content height instead of scrolling.
 */
package com.obnetor.yey.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class WrapContentListView extends ListView {
    public WrapContentListView(Context context) {
        super(context);
    }
    public WrapContentListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int expand = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expand);
    }
}
