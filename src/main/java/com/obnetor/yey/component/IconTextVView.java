/*
 * Compound view that inflates an icon-and-text layout into itself and fills it from XML
 * attributes: a label, an icon resource and a tint colour resource. All setup happens once in the
 * three-argument constructor, which the two shorter constructors delegate to, and the measure,
 * layout and draw overrides only pass through to ConstraintLayout.
 */
package com.obnetor.yey.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnetor.yey.R;

public class IconTextVView extends ConstraintLayout {

    Context ctx;
    TextView tv_text;
    ImageView iv_icon;
    String text;
    int srcId;
    int tintId;

    public IconTextVView(Context context) {
        this(context, null);
    }

    public IconTextVView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressWarnings({"AliDeprecation","WeakerAccess","CanBeFinal"})
    public IconTextVView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ctx = context;

        TypedArray a    = ctx.obtainStyledAttributes(attrs, R.styleable.IconTextVView ,defStyle, 0);
        text      = a.getString(R.styleable.IconTextVView_itv_text);
        // When itv_icon or itv_tint is absent from the attributes, circle_pink and pink1 are used
        // instead.
        srcId     = a.getResourceId(R.styleable.IconTextVView_itv_icon, R.drawable.circle_pink);
        tintId    = a.getResourceId(R.styleable.IconTextVView_itv_tint, R.color.pink1);

        // 加载 xml 布局
        ConstraintLayout rootView = (ConstraintLayout) LayoutInflater.from(ctx).inflate(R.layout.view_icon_text_v, this);
        // Inflating with this as root attaches the layout's children to this view and returns this
        // view itself, so these lookups search the children just added.
        tv_text = rootView.findViewById(R.id.tv_ith_text);
        iv_icon = rootView.findViewById(R.id.iv_ith_icon);

        // MULTIPLY scales each icon pixel's colour by the tint colour, and the filter stays on the
        // ImageView when the image resource is set below.
        iv_icon.setColorFilter(ContextCompat.getColor(ctx, tintId), PorterDuff.Mode.MULTIPLY);

        // If itv_text is missing, text is null and the label shows empty.
        tv_text.setText(text);

        iv_icon.setImageResource(srcId);
    }

    @SuppressWarnings("AliDeprecation")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
