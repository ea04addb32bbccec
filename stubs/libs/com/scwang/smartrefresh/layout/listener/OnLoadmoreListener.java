package com.scwang.smartrefresh.layout.listener;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

/** Stand-in for SmartRefreshLayout 1.0's OnLoadmoreListener: called when the content is pulled up at its end. */
public interface OnLoadmoreListener {
    void onLoadmore(RefreshLayout refreshlayout);
}
