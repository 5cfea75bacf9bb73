/*
 * A ListView that adds pull-down-to-refresh and pull-up-to-load gestures by attaching a header or
 * footer view only while a pull is in progress. onScroll records the scroll position, and
 * ACTION_DOWN in onTouchEvent uses it to decide whether this touch may refresh (list at its top)
 * or load (last item visible). ACTION_MOVE attaches the header or footer once, stretches the list
 * padding with the finger, and moves between pulling and prepared states. On release, a pull past
 * the header or footer height calls the listener and sets isWorking, which turns off all pull
 * handling until the caller invokes onRefreshComplete. setEnables must run before any pull, since
 * it inflates the header and footer views.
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

import com.obnetor.yey.App;
import com.obnetor.yey.R;

public class RefreshListView extends ListView implements AbsListView.OnScrollListener {
    Context ctx = null;
    /**
     * Set when a release starts a refresh or load; while true onTouchEvent skips all pull
     * handling, and only onRefreshComplete clears it.
     */
    public boolean isWorking = false;
    public int posStartFromHeader = 0;

    /**
     * Holds 0 or 1, telling whether the header arrow is currently turned to 180 degrees, so each
     * turn is animated once.
     */
    private int rotateTime;
    private int firstItemTopPadding;
    /**
     * firstItemIndex, visibleItemCount and totalItemCount are copied from onScroll so ACTION_DOWN
     * can tell whether the list is at its top or its end.
     */
    private int firstItemIndex;
    private int visibleItemCount;
    private int totalItemCount;
    /**
     * Finger distance from startY in pixels, positive when pulling down and negative when pulling
     * up.
     */
    private int offsetY;

    private ImageView arrow;
    private ProgressBar headerProgress;
    private TextView headerTip;
    private ProgressBar footerProgress;
    private TextView footerTip;
    private ViewGroup headerView;
    private ViewGroup footerView;

    /**
     * Set once by initHeaderView and initFooterView, then compared with offsetY to decide whether
     * a pull has gone far enough.
     */
    private int headerHeight;
    private int footerHeight;

    private int startY;
    /**
     * Moves shorter than this many pixels are ignored, so a tap does not start a pull.
     */
    private float threshold = 5;

    private static final int STATE_NORMAL = 0;
    private static final int STATE_PULLING = 1;
    private static final int STATE_PREPARED = 3;
    private static final int STATE_REFRESHING = 4;
    /**
     * STATE_ADD_HEADER and STATE_ADD_FOOTER are one-off actions in setCurrentState that attach a
     * view, not states the list stays in.
     */
    private static final int STATE_ADD_HEADER = 33;
    private static final int STATE_ADD_FOOTER = 34;
    private static final int STATE_REMOVE = 1028;

    private boolean isScrollIdle;
    private boolean isRefreshable;
    private boolean isLoadable;

    private boolean isRefreshEnabled;
    private boolean isLoadEnabled;
    private OnRefreshListener onRefreshListener;

    /**
     * True while a pull has the header or footer attached; it keeps a pull from adding the view
     * twice, and STATE_NORMAL clears it.
     */
    private boolean added = false;

    public interface OnRefreshListener {
        void onRefreshing(int id);

        void onLoading(int id);
    }
    public RefreshListView(Context context) {
        this(context, null);
    }

    public RefreshListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ctx = context;
        setOnScrollListener(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // measure at full content height so the list can live inside a scroll container
        int specSizeExtra = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, specSizeExtra);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        isScrollIdle = (scrollState == SCROLL_STATE_IDLE);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.firstItemIndex = firstVisibleItem;
        this.visibleItemCount = visibleItemCount;
        this.totalItemCount = totalItemCount;
        // Keeps the top of the child at that index; ACTION_DOWN needs it to be 0, along with index
        // 0, before a pull-down may refresh.
        View itemView0 = getChildAt(firstVisibleItem);
        if (itemView0 != null) this.firstItemTopPadding = itemView0.getTop();
    }

    /**
     * The header is attached only long enough to be measured, then detached; a pull attaches it
     * again through STATE_ADD_HEADER.
     */
    private void initHeaderView(Context context) {
        this.headerView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.rlv_header, this, false);
        arrow = headerView.findViewById(R.id.rlv_header_iv_arrow);
        headerProgress = headerView.findViewById(R.id.rlv_header_progress_progressbar);
        headerTip = headerView.findViewById(R.id.rlv_header_tv_tip);
        addHeaderView(headerView);
        headerView.measure(MeasureSpec.AT_MOST, 0);
        // The measured height is divided by App.density before being stored and compared with
        // offsetY.
        headerHeight = (int) (headerView.getMeasuredHeight() / App.density);
        removeHeaderView(headerView);
        headerView.setClickable(false);
    }

    private void initFooterView(Context context) {
        this.footerView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.rlv_footer, this, false);
        footerProgress = footerView.findViewById(R.id.rlv_footer_progress_progressbar);
        footerTip = footerView.findViewById(R.id.rlv_footer_tv_tip);
        addFooterView(footerView);
        footerView.measure(MeasureSpec.AT_MOST, 0);
        footerHeight = (int) (footerView.getMeasuredHeight() / App.density);
        removeFooterView(footerView);
        footerView.setClickable(false);
    }

    void setViewPadding(int top, int bottom) {
        setPadding(0, top, 0, bottom);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While a refresh or load is running, every event goes straight to the plain ListView
        // handling.
        if (!isWorking) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    isLoadable = false;
                    this.isRefreshable = false;
                    // Refresh wins over load, so a single touch can arm at most one of the two
                    // gestures.
                    if (this.isRefreshEnabled && this.firstItemIndex == 0 && this.firstItemTopPadding == 0) {
                        isRefreshable = true;
                    } else if (this.isLoadEnabled && this.isScrollIdle && this.firstItemIndex + this.visibleItemCount == this.totalItemCount) {
                        isLoadable = true;
                    }
                    // Each new touch resets the reference point and offset, so distances never
                    // carry over from an earlier gesture.
                    this.startY = (int) event.getY();
                    this.offsetY = 0;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (isRefreshEnabled && this.isRefreshable && added) {
                        // A pull released at or below the header height is dropped and the header
                        // is detached; a longer one starts the refresh, which needs
                        // onRefreshListener to have been set.
                        if (this.offsetY <= this.headerHeight) {
                            setCurrentState(STATE_NORMAL);
                            removeHeaderView(this.headerView);
                        } else {
                            setCurrentState(STATE_REFRESHING);
                            onRefreshListener.onRefreshing(this.getId());
                            isWorking = true;
                        }
                    } else if (isLoadEnabled && isLoadable && added) {
                        // offsetY is negative here, so a pull up by no more than the footer height
                        // is dropped and a longer one starts the load.
                        if (this.offsetY >= -this.footerHeight) {
                            setCurrentState(STATE_NORMAL);
                            removeFooterView(footerView);
                        } else {
                            setCurrentState(STATE_REFRESHING);
                            onRefreshListener.onLoading(this.getId());
                            isWorking = true;
                        }
                    }
                    // Both flags are cleared on every release, so the next touch must qualify
                    // again in ACTION_DOWN.
                    this.isRefreshable = false;
                    isLoadable = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    this.offsetY = ((int) event.getY()) - this.startY;
                    // Returning false for tiny moves keeps the list from reacting to the jitter of
                    // a tap.
                    if (Math.abs(offsetY) < threshold) {
                        return false;
                    }
                    if (!added) {
                        if (isRefreshEnabled && this.isRefreshable && offsetY > 0) {
                            setCurrentState(STATE_ADD_HEADER);
                        }
                        if (isLoadEnabled && isLoadable && offsetY < 0) {
                            setCurrentState(STATE_ADD_FOOTER);
                        }
                    }
                    if (isRefreshEnabled && this.isRefreshable && offsetY > 0) {
                        // padding follows the finger, capped at 1.5 header heights
                        int offsety0 = offsetY;
                        if (offsetY > headerHeight * 1.5) offsety0 = (int) (headerHeight * 1.5);
                        setViewPadding(offsety0, 0);
                        // With a headerHeight of 60, a 100 pixel pull sets the top padding to 90
                        // and the state to prepared; a 40 pixel pull sets padding 40 and the state
                        // stays pulling.
                        if (this.offsetY >= this.headerHeight) {
                            setCurrentState(STATE_PREPARED);
                        } else {
                            setCurrentState(STATE_PULLING);
                        }
                        return super.onTouchEvent(event);
                    }
                    if (isLoadEnabled && isLoadable && this.offsetY < 0) {
                        // Mirrors the header branch with bottom padding: the pull-up distance,
                        // capped at 1.5 footer heights, drives the footer state.
                        int offsety0 = -offsetY;
                        if (-offsetY > footerHeight * 1.5) offsety0 = (int) (footerHeight * 1.5);
                        setViewPadding(0, offsety0);
                        if (-this.offsetY >= this.footerHeight) {
                            setCurrentState(STATE_PREPARED);
                        } else {
                            setCurrentState(STATE_PULLING);
                        }
                        return super.onTouchEvent(event);
                    }
                    break;
                default:
                    break;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Updates the header or footer for a state; the header and footer branches are guarded by the
     * enable flags because those views exist only after setEnables inflated them.
     */
    private void setCurrentState(int state) {
        switch (state) {
            case STATE_NORMAL:
                if (this.isRefreshEnabled) {
                    this.headerProgress.setVisibility(GONE);
                    this.headerTip.setText("下拉可以刷新");
                    this.arrow.setVisibility(VISIBLE);
                }
                if (this.isLoadEnabled) {
                    this.footerProgress.setVisibility(GONE);
                    this.footerTip.setText("上拉加载更多...");
                }
                // Clearing the padding and the added flag returns the list to its resting layout,
                // ready for the next pull.
                setViewPadding(0, 0);
                added = false;
                break;
            case STATE_PULLING:
                if (isRefreshEnabled && isRefreshable) {
                    this.headerTip.setText("下拉可以刷新");
                } else if (isLoadEnabled && isLoadable) {
                    this.footerTip.setText("上拉加载更多");
                }
                break;
            case STATE_PREPARED:
                if (isRefreshEnabled && isRefreshable) {
                    // rotateTime keeps repeated moves while prepared from restarting the flip
                    // animation.
                    if (rotateTime == 0) {
                        ObjectAnimator animator = ObjectAnimator.ofFloat(this.arrow, "rotation", 0.0f, 180.0f);
                        animator.setDuration(200);
                        animator.start();
                        rotateTime++;
                    }
                    this.headerTip.setText("松开手指刷新");
                } else if (isLoadEnabled && isLoadable) {
                    this.footerTip.setText("松开手指加载");
                }
                break;
            case STATE_REFRESHING:
                if (isRefreshEnabled && isRefreshable) {
                    arrow.setVisibility(GONE);
                    this.headerProgress.setVisibility(VISIBLE);
                    // The arrow turns back only if it was flipped, so rotateTime returns to 0 for
                    // the next pull.
                    if (rotateTime == 1) {
                        ObjectAnimator animator = ObjectAnimator.ofFloat(this.arrow, "rotation", 180.0f, 0.0f);
                        animator.setDuration(200);
                        animator.start();
                        rotateTime--;
                    }
                    this.headerTip.setText("正在刷新......");
                } else if (isLoadEnabled && isLoadable) {
                    this.footerProgress.setVisibility(VISIBLE);
                    this.footerTip.setText("正在加载......");
                }
                break;
            case STATE_ADD_HEADER:
                addHeaderView(this.headerView);
                added = true;
                break;
            case STATE_ADD_FOOTER:
                addFooterView(this.footerView);
                added = true;
                break;
            default:
                break;
        }
    }

    /**
     * Callers invoke this once their refresh or load work ends; it re-enables touch handling and
     * detaches both views.
     */
    public void onRefreshComplete() {
        isWorking = false;
        removeHeaderView(headerView);
        removeFooterView(footerView);
        setCurrentState(STATE_NORMAL);
    }

    /**
     * Each call inflates new header and footer views for the enabled sides and resets the texts
     * and padding.
     */
    public void setEnables(boolean isRefreshEnabled, boolean isLoadEnabled) {
        this.isRefreshEnabled = isRefreshEnabled;
        this.isLoadEnabled = isLoadEnabled;
        if (this.isRefreshEnabled) initHeaderView(this.ctx);
        if (this.isLoadEnabled) initFooterView(this.ctx);
        setCurrentState(STATE_NORMAL);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.onRefreshListener = listener;
    }
}
