// Stand-in for the pull-to-refresh library com.lcodecore.tkrefreshlayout, which is not served by
// any registry: only the members this app calls.
package com.lcodecore.tkrefreshlayout;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import androidx.core.view.ScrollingView;
import androidx.recyclerview.widget.RecyclerView;

import com.lcodecore.tkrefreshlayout.header.progresslayout.ProgressLayout;

/**
 * A FrameLayout around one scrolling child. Pulling down while the child is at its top shows the
 * header and, past the header height, calls onRefresh; pulling up while the child is at its end
 * shows the footer and, past the footer height, calls onLoadMore. With auto load-more on,
 * scrolling the child to its end calls onLoadMore too. finishRefreshing() / finishLoadmore() hide
 * them again.
 */
public class TwinklingRefreshLayout extends FrameLayout {
    private static String defaultHeader;
    private static String defaultFooter;

    private boolean enableRefresh = true;
    private boolean enableLoadmore = true;
    private boolean autoLoadMore;
    private boolean floatRefresh;
    private boolean enableOverScroll = true;
    private boolean overScrollTopShow = true;
    private float headHeight;
    private float maxHeadHeight;
    private float bottomHeight;
    private float maxBottomHeight;
    private float overScrollHeight;
    private RefreshListenerAdapter listener;

    private IHeaderView header;
    private IBottomView footer;
    private View content;
    private View scrollTarget;
    private boolean refreshing;
    private boolean loadingMore;
    private boolean touching;
    private boolean bouncing;
    /** 1 while the user pulls down, -1 while pulling up, 0 otherwise. */
    private int dragDir;
    private float downY;
    private float pulled;
    private final int touchSlop;

    public TwinklingRefreshLayout(Context context) {
        this(context, null);
    }

    public TwinklingRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TwinklingRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float dp = getResources().getDisplayMetrics().density;
        headHeight = 60 * dp;
        maxHeadHeight = 120 * dp;
        bottomHeight = 50 * dp;
        maxBottomHeight = 100 * dp;
        overScrollHeight = 60 * dp;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Class (with a (Context) constructor) of the header every layout builds; an IHeaderView. */
    public static void setDefaultHeader(String className) {
        defaultHeader = className;
    }

    /** Class (with a (Context) constructor) of the footer every layout builds; an IBottomView. */
    public static void setDefaultFooter(String className) {
        defaultFooter = className;
    }

    public void setEnableRefresh(boolean enable) {
        enableRefresh = enable;
    }

    public void setEnableLoadmore(boolean enable) {
        enableLoadmore = enable;
    }

    public void setAutoLoadMore(boolean auto) {
        autoLoadMore = auto;
    }

    /** When true the header floats over the content instead of pushing it down. */
    public void setFloatRefresh(boolean floatRefresh) {
        this.floatRefresh = floatRefresh;
    }

    /** When true the content bounces when a fling hits its top or end. */
    public void setEnableOverScroll(boolean enable) {
        enableOverScroll = enable;
    }

    /** When true the header shows during a bounce at the top. */
    public void setOverScrollTopShow(boolean show) {
        overScrollTopShow = show;
    }

    public void setOverScrollHeight(float height) {
        overScrollHeight = height;
    }

    public void setMaxHeadHeight(float height) {
        maxHeadHeight = height;
    }

    public void setMaxBottomHeight(float height) {
        maxBottomHeight = height;
    }

    public void setOnRefreshListener(RefreshListenerAdapter listener) {
        this.listener = listener;
        ensureChildren();
    }

    /** Shows the header and calls onRefresh, as if the user had pulled. */
    public void startRefresh() {
        ensureChildren();
        if (!refreshing && !loadingMore) {
            beginRefresh();
        }
    }

    public void finishRefreshing() {
        if (!refreshing) {
            return;
        }
        refreshing = false;
        if (header == null) {
            hideHeader();
            return;
        }
        header.onFinish(new OnAnimEndListener() {
            @Override
            public void onAnimEnd() {
                if (!refreshing) {
                    hideHeader();
                }
            }
        });
    }

    public void finishLoadmore() {
        if (!loadingMore) {
            return;
        }
        loadingMore = false;
        if (footer != null) {
            footer.onFinish();
        }
        hideFooter();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ensureChildren();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touching = true;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touching = false;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            ensureChildren();
            downY = ev.getY();
            dragDir = 0;
            return false;
        }
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && startDrag(ev.getY());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (startDrag(ev.getY())) {
                    drag(ev.getY() - downY);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragDir != 0) {
                    release();
                }
                dragDir = 0;
                break;
            default:
                break;
        }
        // Also takes a DOWN no child wanted, so the rest of the gesture comes here.
        return true;
    }

    private boolean startDrag(float y) {
        if (dragDir != 0) {
            return true;
        }
        if (refreshing || loadingMore || scrollTarget == null) {
            return false;
        }
        float dy = y - downY;
        if (dy > touchSlop && enableRefresh && !scrollTarget.canScrollVertically(-1)) {
            dragDir = 1;
        } else if (dy < -touchSlop && enableLoadmore && !scrollTarget.canScrollVertically(1)) {
            dragDir = -1;
        }
        if (dragDir != 0) {
            downY = y;
        }
        return dragDir != 0;
    }

    private void drag(float distance) {
        float d = distance / 2; // the pull moves half as far as the finger
        if (dragDir > 0) {
            float h = triggerHead();
            pulled = Math.max(0, Math.min(d, maxHeadHeight));
            showHeader(pulled);
            if (header != null) {
                header.onPullingDown(h > 0 ? pulled / h : 0, maxHeadHeight, h);
            }
        } else {
            float h = triggerBottom();
            pulled = Math.max(0, Math.min(-d, maxBottomHeight));
            showFooter(pulled, true);
            if (footer != null) {
                footer.onPullingUp(h > 0 ? pulled / h : 0, maxBottomHeight, h);
            }
        }
    }

    private void release() {
        if (dragDir > 0) {
            if (pulled > 0 && pulled >= triggerHead()) {
                beginRefresh();
            } else {
                if (header != null) {
                    header.onPullReleasing(0, maxHeadHeight, triggerHead());
                }
                hideHeader();
            }
        } else {
            if (pulled > 0 && pulled >= triggerBottom()) {
                beginLoadMore(true);
            } else {
                if (footer != null) {
                    footer.onPullReleasing(0, maxBottomHeight, triggerBottom());
                }
                hideFooter();
            }
        }
        pulled = 0;
    }

    private void beginRefresh() {
        refreshing = true;
        float h = triggerHead();
        showHeader(h);
        if (header != null) {
            header.startAnim(maxHeadHeight, h);
        }
        if (listener != null) {
            listener.onRefresh(this);
        }
    }

    private void beginLoadMore(boolean pulledByUser) {
        loadingMore = true;
        float h = triggerBottom();
        showFooter(h, pulledByUser);
        if (footer != null) {
            footer.startAnim(maxBottomHeight, h);
        }
        if (listener != null) {
            listener.onLoadMore(this);
        }
    }

    /** Called whenever the scrolling child scrolled; dy 0 means the direction is not known. */
    private void onContentScrolled(int dy) {
        View t = scrollTarget;
        if (t == null || refreshing || loadingMore) {
            return;
        }
        boolean atEnd = !t.canScrollVertically(1);
        if (enableLoadmore && autoLoadMore && atEnd && (dy > 0 || (dy == 0 && t.canScrollVertically(-1)))) {
            beginLoadMore(false);
        } else if (!touching && enableOverScroll && overScrollHeight > 0) {
            if (dy < 0 && !t.canScrollVertically(-1)) {
                bounce(1);
            } else if (dy > 0 && atEnd) {
                bounce(-1);
            }
        }
    }

    /** A fling hit the top (dir 1) or the end (dir -1): move the content out and back. */
    private void bounce(int dir) {
        if (content == null || bouncing) {
            return;
        }
        bouncing = true;
        final float h = overScrollHeight / 2;
        final boolean showHead = dir > 0 && overScrollTopShow && header != null;
        if (showHead) {
            setHeight(header.getView(), h);
        }
        content.animate().translationY(dir * h).setDuration(120).withEndAction(new Runnable() {
            @Override
            public void run() {
                content.animate().translationY(0).setDuration(120).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        bouncing = false;
                        if (showHead && !refreshing) {
                            setHeight(header.getView(), 0);
                        }
                    }
                });
            }
        });
    }

    private float triggerHead() {
        return Math.min(headHeight, maxHeadHeight);
    }

    private float triggerBottom() {
        return Math.min(bottomHeight, maxBottomHeight);
    }

    private void showHeader(float height) {
        if (header != null) {
            setHeight(header.getView(), height);
            header.getView().bringToFront();
        }
        if (!floatRefresh && content != null) {
            content.setTranslationY(height);
        }
    }

    private void hideHeader() {
        if (header != null) {
            setHeight(header.getView(), 0);
            header.reset();
        }
        if (content != null) {
            content.setTranslationY(0);
        }
    }

    private void showFooter(float height, boolean moveContent) {
        if (footer != null) {
            setHeight(footer.getView(), height);
            footer.getView().bringToFront();
        }
        if (moveContent && content != null) {
            content.setTranslationY(-height);
        }
    }

    private void hideFooter() {
        if (footer != null) {
            setHeight(footer.getView(), 0);
            footer.reset();
        }
        if (content != null) {
            content.setTranslationY(0);
        }
    }

    private static void setHeight(View v, float height) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        lp.height = (int) height;
        v.setLayoutParams(lp);
    }

    /** Builds the header and footer once and finds the wrapped child and the view that scrolls. */
    private void ensureChildren() {
        if (header == null) {
            header = build(defaultHeader, IHeaderView.class);
            if (header == null) {
                header = new ProgressLayout(getContext());
            }
            addView(header.getView(), new LayoutParams(LayoutParams.MATCH_PARENT, 0, Gravity.TOP));
        }
        // With no default footer class set, this stub builds no footer at all, so a pull-up or
        // load-more only moves the content. The library instead falls back to a built-in footer
        // view.
        if (footer == null && defaultFooter != null) {
            footer = build(defaultFooter, IBottomView.class);
            addView(footer.getView(), new LayoutParams(LayoutParams.MATCH_PARENT, 0, Gravity.BOTTOM));
        }
        if (content == null) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child != header.getView() && (footer == null || child != footer.getView())) {
                    content = child;
                    View target = findScrollTarget(child);
                    scrollTarget = target != null ? target : child;
                    watchScrolling(scrollTarget);
                    break;
                }
            }
        }
    }

    private <T> T build(String className, Class<T> type) {
        if (className == null) {
            return null;
        }
        try {
            Object view = Class.forName(className).getConstructor(Context.class).newInstance(getContext());
            return type.cast(view);
        } catch (Exception e) {
            throw new IllegalStateException("cannot build " + className + " through its (Context) constructor", e);
        }
    }

    private static View findScrollTarget(View v) {
        if (v instanceof AbsListView || v instanceof ScrollView || v instanceof ScrollingView) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findScrollTarget(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void watchScrolling(View target) {
        if (target instanceof RecyclerView) {
            ((RecyclerView) target).addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    onContentScrolled(dy);
                }
            });
        } else if (Build.VERSION.SDK_INT >= 23) {
            target.setOnScrollChangeListener(new OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int x, int y, int oldX, int oldY) {
                    onContentScrolled(y - oldY);
                }
            });
        }
    }
}
