/*
 * Compound view that inflates an icon, title and badge layout into itself and fills the icon and
 * title from XML attributes. The three-argument constructor does all the setup and the shorter
 * constructors delegate to it. The measure, draw and layout overrides only pass through to
 * ConstraintLayout. The three child views are public so callers can change them after
 * construction.
 */
package com.obnetor.yey.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnetor.yey.R;

public class NotifBarHView extends ConstraintLayout {
    Context ctx;

    public ImageView iv_icon;
    public TextView tv_title;
    public TextView tv_badge;

    int badgeSrcId;
    int iconSrcId;
    String title;
    String badge;

    public NotifBarHView(Context context) {
        this(context, null);
    }

    public NotifBarHView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressWarnings({"AliDeprecation", "WeakerAccess", "CanBeFinal"})
    public NotifBarHView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ctx = context;

        TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.NotifBarHView, defStyle, 0);

        // nb_icon falls back to circle_pink when absent, while nb_title and nb_badge come back
        // null when absent.
        iconSrcId = a.getResourceId(R.styleable.NotifBarHView_nb_icon, R.drawable.circle_pink);
        title = a.getString(R.styleable.NotifBarHView_nb_title);
        badge = a.getString(R.styleable.NotifBarHView_nb_badge);

        // 加载 xml 布局
        ConstraintLayout rootView = (ConstraintLayout) LayoutInflater.from(ctx).inflate(R.layout.view_notif_bar_h, this);

        // The layout was inflated with this as root, so rootView is this view and the lookups find
        // the children just attached.
        iv_icon = rootView.findViewById(R.id.iv_nfbar_icon);
        tv_title = rootView.findViewById(R.id.tv_nfbar_title);
        tv_badge = rootView.findViewById(R.id.tv_nfbar_badge);

        iv_icon.setImageResource(iconSrcId);
        // Only the icon and title are applied here; the badge string stays in its field, and
        // tv_badge shows what the layout gives it until a caller sets it.
        tv_title.setText(title);
    }

    @SuppressWarnings("AliDeprecation")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

}
