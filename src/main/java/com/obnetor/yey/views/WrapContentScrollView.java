/*
 * A ListView whose height is measured with an AT_MOST bound of 2^29 - 1. It therefore grows to
 * hold all its rows rather than scrolling within a fixed height.
 */
package com.obnetor.yey.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class WrapContentScrollView extends ListView {

    public WrapContentScrollView(Context context) {
        super(context);
    }

    public WrapContentScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int expand = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expand);
    }
}
