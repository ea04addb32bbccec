package com.scwang.smartrefresh.layout.api;

import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

/**
 * Stand-in for SmartRefreshLayout 1.0's RefreshLayout: only the calls this app makes. The
 * finish, enable and reset calls only change state, so they may come from any thread.
 */
public interface RefreshLayout {
    void setOnRefreshListener(OnRefreshListener listener);

    void setOnLoadmoreListener(OnLoadmoreListener listener);

    void setEnableRefresh(boolean enable);

    void setEnableLoadmore(boolean enable);

    /** Whether pulling up loads more when the content does not fill the layout. Off at first. */
    void setEnableLoadmoreWhenContentNotFull(boolean enable);

    void finishRefresh();

    void finishRefresh(int delayed);

    void finishRefresh(boolean success);

    void finishLoadmore();

    void finishLoadmore(int delayed);

    void finishLoadmore(boolean success);

    /** Ends loading; pulling up loads nothing more until resetNoMoreData. */
    void finishLoadmoreWithNoMoreData();

    void resetNoMoreData();
}
