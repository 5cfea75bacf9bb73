/*
 * Rearranges its children in place: relayout lifts every child out, turns this layout vertical and
 * puts the children, in order, into new horizontal rows. A new row opens when the next child's
 * measured width plus its side margins would pass the inner width.
 */
package com.obnetor.yey.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Tile container: relayout moves its children, in their order, into rows that fit the width.
 * The children themselves are kept, so listeners and references taken before stay valid.
 */
public class FlexLinearLayout extends LinearLayout {

    public FlexLinearLayout(Context context) {
        super(context);
    }

    public FlexLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void relayout(Activity activity) {
        // Before the first layout getWidth() is 0, so the screen width stands in.
        int width = getWidth() > 0 ? getWidth() : activity.getResources().getDisplayMetrics().widthPixels;
        width -= getPaddingLeft() + getPaddingRight();
        List<View> children = new ArrayList<View>();
        // Copied first because removeAllViews empties the child list.
        for (int i = 0; i < getChildCount(); i++) children.add(getChildAt(i));
        removeAllViews();
        setOrientation(VERTICAL);
        LinearLayout row = null;
        int used = 0;
        for (View child : children) {
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int w = child.getMeasuredWidth();
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            if (lp instanceof MarginLayoutParams)
                w += ((MarginLayoutParams) lp).leftMargin + ((MarginLayoutParams) lp).rightMargin;
            // used > 0 lets an over-wide child start a row alone. Example, width 300 and widths
            // 120, 120, 120: rows [120, 120] and [120].
            if (row == null || (used > 0 && used + w > width)) {
                row = new LinearLayout(getContext());
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                used = 0;
            }
            row.addView(child);
            used += w;
        }
    }
}
