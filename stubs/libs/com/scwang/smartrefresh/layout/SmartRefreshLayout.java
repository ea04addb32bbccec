package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

/**
 * Stand-in for SmartRefreshLayout 1.0's SmartRefreshLayout: only what this app uses. It holds one
 * content view. A drag down while the content cannot scroll up refreshes; a drag up while it
 * cannot scroll down loads more. The content follows the finger while dragging; no header art.
 * A refresh or load stays running (no new one starts) until its finish call.
 */
public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {
    private OnRefreshListener mRefreshListener;
    private OnLoadmoreListener mLoadmoreListener;
    private volatile boolean mEnableRefresh = true, mEnableLoadmore = true, mLoadmoreWhenNotFull;
    private volatile boolean mRefreshing, mLoading, mNoMoreData;
    private boolean mDragging;
    private float mDownY;
    private final int mTouchSlop, mTriggerDistance;

    private final Runnable mEndRefresh = new Runnable() {
        public void run() {
            mRefreshing = false;
        }
    };
    private final Runnable mEndLoadmore = new Runnable() {
        public void run() {
            mLoading = false;
        }
    };

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mTriggerDistance = (int) (60 * getResources().getDisplayMetrics().density);
    }

    private boolean canRefresh() {
        return mEnableRefresh && mRefreshListener != null && !mRefreshing && !mLoading
                && !getChildAt(0).canScrollVertically(-1);
    }

    /**
     * Load more starts here only from a pull-up drag; by default the library also starts it on its
     * own when the content scrolls to its end.
     */
    private boolean canLoadmore() {
        View content = getChildAt(0);
        return mEnableLoadmore && !mNoMoreData && mLoadmoreListener != null && !mRefreshing && !mLoading
                && !content.canScrollVertically(1)
                && (mLoadmoreWhenNotFull || content.canScrollVertically(-1));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return drag(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        drag(e);
        return true;
    }

    private boolean drag(MotionEvent e) {
        float dy = e.getY() - mDownY;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = e.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging) {
                    mDragging = (dy > mTouchSlop && canRefresh()) || (dy < -mTouchSlop && canLoadmore());
                }
                if (mDragging) {
                    getChildAt(0).setTranslationY(dy / 2);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    getChildAt(0).setTranslationY(0);
                    if (e.getActionMasked() == MotionEvent.ACTION_UP && dy >= mTriggerDistance && canRefresh()) {
                        mRefreshing = true;
                        mRefreshListener.onRefresh(this);
                    } else if (e.getActionMasked() == MotionEvent.ACTION_UP && dy <= -mTriggerDistance && canLoadmore()) {
                        mLoading = true;
                        mLoadmoreListener.onLoadmore(this);
                    }
                }
                mDragging = false;
                break;
        }
        return mDragging;
    }

    @Override
    public void setOnRefreshListener(OnRefreshListener listener) {
        mRefreshListener = listener;
    }

    @Override
    public void setOnLoadmoreListener(OnLoadmoreListener listener) {
        mLoadmoreListener = listener;
    }

    @Override
    public void setEnableRefresh(boolean enable) {
        mEnableRefresh = enable;
    }

    @Override
    public void setEnableLoadmore(boolean enable) {
        mEnableLoadmore = enable;
    }

    @Override
    public void setEnableLoadmoreWhenContentNotFull(boolean enable) {
        mLoadmoreWhenNotFull = enable;
    }

    @Override
    public void finishRefresh() {
        // This clears the flag at once, while the library's no-argument finishRefresh waits until
        // the refresh has been shown for about a second.
        mRefreshing = false;
    }

    @Override
    public void finishRefresh(int delayed) {
        postDelayed(mEndRefresh, delayed);
    }

    @Override
    public void finishRefresh(boolean success) {
        // This stub ignores the success flag, while the library uses it to show the header's
        // finished state as success or failure.
        mRefreshing = false;
    }

    @Override
    public void finishLoadmore() {
        mLoading = false;
    }

    @Override
    public void finishLoadmore(int delayed) {
        postDelayed(mEndLoadmore, delayed);
    }

    @Override
    public void finishLoadmore(boolean success) {
        mLoading = false;
    }

    @Override
    public void finishLoadmoreWithNoMoreData() {
        mLoading = false;
        mNoMoreData = true;
    }

    @Override
    public void resetNoMoreData() {
        mNoMoreData = false;
    }
}
