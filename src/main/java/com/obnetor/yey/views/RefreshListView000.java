/*
 * A ListView that can grow to its full content height, with pull-down-to-refresh and
 * pull-up-to-load. onScroll records which items are visible. On touch down, the list arms a
 * refresh when it sits at the top, or a load when it is idle at the bottom, and attaches the
 * header or footer view. Moves change the padding and the tip text through setCurrentState.
 * Releasing past the threshold calls the listener and sets isWorking. onRefreshComplete later
 * clears isWorking and removes both views. setEnables must run first, because it inflates the
 * header and footer and registers the scroll listener.
 */
package com.obnetor.yey.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnetor.yey.R;

/** 自定义的ListView
 *
 */
public class RefreshListView000 extends ListView implements AbsListView.OnScrollListener {


    /** 下拉刷新的 header view */
    private ViewGroup headerView;
    /** headerView 里的文本提示 */
    private TextView headerTip;
    /** headerView 的一个箭头 */
    private ImageView arrow;
    /** header view 的进度条 */
    private ProgressBar headerProgress;
    /** header view 的高度 */
    private int headerHeight;

    /** 上拉加载更多的 footer view */
    private ViewGroup footerView;
    /** footerView 里的文本提示 */
    private TextView footerTip;
    /** footerView 的进度条 */
    private ProgressBar footerProgress;
    /** footerView 的高度 */
    private int footerHeight;

    /** 记录下拉刷新和上拉加载更多当前所期望的状态 */
    private static final int STATE_NORMAL = 0;
    private static final int STATE_PULLING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_REFRESHING = 3;
    /**
     * A value distinct from the states 0 to 3, so setCurrentState can tell removal apart from
     * them.
     */
    private static final int STATE_REMOVE = 0x404;

    /** 记录首个列表 item 的位置 */
    private int firstItemIndex;
    /** 记录 list 里可见的 items 个数 */
    private int visibleItemCount;
    /** 记录 list 里所有的 items 个数 */
    private int totalItemCount;
    /** 标志是否允许刷新数据的标志 */
    private boolean isRefreshable;
    /** 记录 y 方向的开始位置 */
    private int startY;
    /** 记录手指在 y 方向上的偏移量 */
    private int offsetY;
    /** 记录首个列表项的顶部位置 */
    private int firstItemTopPadding;
    /** 是否允许刷新的标志，默认不允许 */
    private boolean isRefreshEnabled;
    /** 用来记录箭头图标旋转的次数，因为旋转是一个过程，代码不能一下子执行完，所以加控制量 */
    private int rotateTime;
    /** 回调接口，用于进行刷新和加载更多时的一些方法调用 */
    private OnRefreshListener onRefreshListener;
    /** 是否允许加载更多，默认不允许 */
    private boolean isLoadEnabled;
    /** 标志是否ListView滚动到底部，只有在底部才能加载更多 */
    private boolean isLoadable;
    /** 标志当前的滚动状态是否是停下的，在AbsListView.OnScrollListener的滑动状态改变的回调方法里进行设置 */
    private boolean isScrollIdle;

    /**
     * Kept so setEnables can inflate the header and footer after construction.
     */
    Context ctx = null;

    /**
     * True from the moment a refresh or load callback fires until onRefreshComplete. While it is
     * true, onTouchEvent skips all pull handling.
     */
    public boolean isWorking = false;
    public int posStartFromHeader = 0;


    public RefreshListView000(Context context) {
        super(context);
        ctx = context;
    }

    public RefreshListView000(Context context, AttributeSet attrs) {
        super(context, attrs);
        ctx = context;
    }

    public RefreshListView000(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ctx = context;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 重写这个方法的原因是为了让ListView可以自适应高度
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // MAX_VALUE >> 2 is 2^29 - 1, which fits the size bits of a MeasureSpec. With AT_MOST, the
        // list measures all its rows instead of filling a bounded height.
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

    // ---------- interface stub ----------
    /** 滚动状态监听 */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loading may only be armed on a touch down while this is true.
        isScrollIdle = scrollState == SCROLL_STATE_IDLE;
    }

    /** 滚动 */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.firstItemIndex = firstVisibleItem;
        this.visibleItemCount = visibleItemCount;
        this.totalItemCount = totalItemCount;

        // The top of this child is recorded so that ACTION_DOWN can test whether the first item
        // sits flush at 0.
        View firstView = getChildAt(firstVisibleItem);
        if(firstView != null)
            firstItemTopPadding = firstView.getTop();
    }

    /**
     * Every call inflates new header and footer views and replaces the old references.
     */
    private void initView(Context context) {
        // 下拉刷新
        headerView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.rlv_header, this, false);
        arrow = headerView.findViewById(R.id.rlv_header_iv_arrow);
        headerProgress = headerView.findViewById(R.id.rlv_header_progress_progressbar);
        headerTip = headerView.findViewById(R.id.rlv_header_tv_tip);
        // 上拉加载
        footerView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.rlv_footer, this, false);
        footerProgress = footerView.findViewById(R.id.rlv_footer_progress_progressbar);
        footerTip = footerView.findViewById(R.id.rlv_footer_tv_tip);

        // Post the Runnable onto the message queue. the Runnable will run in the UI thread.
        post(new Runnable() {
            @Override
            public void run() {
                // Both thresholds stay 0 until this posted task runs. Pulls compare offsetY
                // against them.
                headerHeight = 60;
                footerHeight = 60;
                setViewPadding(0, 0);
            }
        });

        // Visibility is touched only when a mode is enabled. The views are added to the list
        // later, on a touch down.
        if (isRefreshEnabled) {
            headerView.setClickable(false);
            headerView.setVisibility(View.VISIBLE);
        }
        if (isLoadEnabled) {
            footerView.setVisibility(View.VISIBLE);
        }
        // The scroll fields that ACTION_DOWN relies on start updating only after this
        // registration.
        setOnScrollListener(this);
        setCurrentState(STATE_NORMAL);
        setClickable(true);
    }

    private void setViewPadding(int top, int bottom) {
        // The list's left and right padding are copied from the footer view's own padding. Only
        // the top and bottom vary.
        setPadding(footerView.getPaddingLeft(), top, footerView.getPaddingRight(), bottom);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    /** MotionEvent ACTION_DOWN: 记录当前列表的状态以及手指的位置(on MotionEvent ACTION_MOVE, Math.pow(offsetY, 0.01))
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // 正在刷新或加载更多时，不再处理下拉和上拉
        if(isWorking) {
            return super.onTouchEvent(ev);
        }

        switch (ev.getAction()) {
            // 手指按下的情况分两种，第一是未开始下拉刷新也不进行加载更多，第二是响应下拉刷新和加载更多
            case MotionEvent.ACTION_DOWN:
                isRefreshable = false;
                // Refresh takes priority over load. Load needs the last visible item to be the
                // last item: first 5 + visible 10 == total 15 arms it. The pull branches run only
                // while the enable flags are true.
                if (isRefreshEnabled && firstItemIndex == 0 && firstItemTopPadding == 0) {
                    isRefreshable = true;
                    addHeaderView(headerView);//当有下拉趋势时将下拉刷新的 headerView 加到列表的顶部
                } else if (isLoadEnabled && isScrollIdle && firstItemIndex + visibleItemCount == totalItemCount) {
                    isLoadable = true;
                    addFooterView(footerView);
                }
                // Every later offsetY is measured from this point.
                startY = (int) ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                if (isRefreshEnabled && isRefreshable && offsetY > 0) {
                    // With headerHeight 60, releasing at offsetY 40 removes the header, while 80
                    // starts a refresh.
                    if (offsetY <= headerHeight) {
                        // 还达不到刷新的要求，手指松开后就让控件回去吧
                        setCurrentState(STATE_REMOVE);
                    } else {
                        // 已经下拉到刷新的状态，补回上边被隐藏的部分
                        setViewPadding(headerHeight, 0);
                        setCurrentState(STATE_REFRESHING);
                        // 调用接口中的方法，在回调中对获取数据等操作进行实现
                        onRefreshListener.onRefreshing(this.getId());
                        // Blocks further pulls until onRefreshComplete.
                        isWorking = true;
                    }
                } else if (isLoadEnabled && isLoadable && offsetY < 0) {
                    if (offsetY >= -footerHeight) {
                        // 没有达到加载更多允许的偏移量
                        setCurrentState(STATE_REMOVE);
                    } else {
                        // 填补刷新的位置
                        setViewPadding(0, footerHeight);
                        setCurrentState(STATE_REFRESHING);
                        onRefreshListener.onLoading(this.getId());
                        isWorking = true;
                    }
                }
                // Both pull modes are disarmed after every release, so each gesture has to arm
                // them again on its own touch down.
                isRefreshable = false;
                isLoadable = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive values mean a pull down and negative values a pull up, relative to the
                // touch down point.
                offsetY = (int) ev.getY() - startY;
                if (isRefreshEnabled && isRefreshable && offsetY > 0) {// 松开刷新
                    // The padding grows very slowly: an offset of 1 gives 100, and 100 gives about
                    // 104.7, cut to 104. So the header padding stays close to 100 whatever the
                    // distance.
                    setViewPadding((int) (Math.pow(offsetY, 0.01) * 100), 0);
                    if (offsetY >= headerHeight)
                        setCurrentState(STATE_PREPARED);
                    else
                        setCurrentState(STATE_PULLING);
                } else if (isLoadEnabled && isLoadable && offsetY < 0) {// 松开加载
                    setViewPadding(0, (int) (Math.pow(-offsetY, 0.01) * 100));
                    // Mirrors the header case: the footer is ready to load once the pull up
                    // reaches the footer height.
                    if (offsetY <= -footerHeight)
                        setCurrentState(STATE_PREPARED);
                    else
                        setCurrentState(STATE_PULLING);
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Each state changes the header or the footer, depending on which of isRefreshable and
     * isLoadable is armed. REMOVE and NORMAL change both.
     */
    private void setCurrentState(int state) {
        switch (state) {
            case STATE_REFRESHING:// 正在刷新的常规变化
                if (isRefreshEnabled && isRefreshable) {// 下拉刷新
                    arrow.setVisibility(View.GONE);
                    headerProgress.setVisibility(View.VISIBLE);
                    // rotateTime flips between 0 and 1, so the arrow turns to 180° once on
                    // entering PREPARED and back once on leaving it, however many move events
                    // arrive.
                    if (rotateTime == 1) {
                        ObjectAnimator rotate = ObjectAnimator.ofFloat(arrow, "rotation", 180F, 0);
                        rotate.setDuration(200);
                        rotate.start();
                        rotateTime--;
                    }
                    headerTip.setText("正在刷新......");
                } else if (isLoadEnabled && isLoadable) {// 上拉加载更多
                    footerProgress.setVisibility(View.VISIBLE);
                    footerTip.setText("正在加载......");
                }
                break;
            case STATE_PULLING:// 普通情况下的变化
                if (isRefreshEnabled && isRefreshable) {// 下拉刷新
                    if (rotateTime == 1) {
                        ObjectAnimator rotate = ObjectAnimator.ofFloat(arrow, "rotation", 180F, 0);
                        rotate.setDuration(200);
                        rotate.start();
                        rotateTime--;
                    }
                    headerTip.setText("下拉可以刷新");
                } else if (isLoadEnabled && isLoadable) {// 上拉加载更多
                    footerTip.setText("上拉加载更多");
                }
                break;
            case STATE_PREPARED:// 手指松开刷新
                if (isRefreshEnabled && isRefreshable) {// 下拉刷新
                    if (rotateTime == 0) {
                        ObjectAnimator rotate = ObjectAnimator.ofFloat(arrow, "rotation", 0F, 180F);
                        rotate.setDuration(200);
                        rotate.start();
                        rotateTime++;
                    }
                    headerTip.setText("松开手指刷新");
                } else if (isLoadEnabled && isLoadable) {// 上拉加载更多
                    footerTip.setText("松开手指加载");
                }
                break;
            case STATE_REMOVE:
                // Removes both views, whichever one was added by the touch down.
                removeHeaderView(headerView);
                removeFooterView(footerView);
                break;
            case STATE_NORMAL:
                // Touches every header and footer child, so it needs the views that initView
                // inflated.
                headerProgress.setVisibility(View.GONE);
                headerTip.setText("下拉可以刷新");
                arrow.setVisibility(View.VISIBLE);
                footerProgress.setVisibility(View.GONE);
                footerTip.setText("上拉加载更多...");
                setViewPadding(0,0);
                break;
        }
    }

    /** 结束刷新，在此方法中将列表恢复至正常状态 */
    public void onRefreshComplete() {
        // Cleared at once, so touches are handled again even before the posted reset runs.
        isWorking = false;
        post(new Runnable() {
            @Override
            public void run() {
                // The reset is posted, so it runs on the UI thread even when completion is
                // reported from elsewhere.
                setViewPadding(0, 0);
                setCurrentState(STATE_REMOVE);
            }
        });
    }

    /** 关闭刷新和加载更多（忽略传入的参数），并初始化 header 和 footer */
    public void setEnables(boolean isLoadEnabled, boolean isRefreshEnabled) {
        this.isRefreshEnabled = false;
        this.isLoadEnabled = false;
        // Because both flags were just cleared, initView makes neither the header nor the footer
        // visible.
        initView(ctx);
    }


    // ---------- Listener Stub ----------
    public interface OnRefreshListener {
        void onRefreshing(int vid);

        void onLoading(int vid);
    }
    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }
}
