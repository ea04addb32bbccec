package com.chad.library.adapter.base.listener;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

/**
 * Stand-in for BaseRecyclerViewAdapterHelper's OnItemChildClickListener: only the members this
 * app calls. Added with RecyclerView.addOnItemTouchListener; a tap on a row's child that the
 * row's BaseViewHolder named with addOnClickListener calls onSimpleItemChildClick.
 */
public abstract class OnItemChildClickListener extends RecyclerView.SimpleOnItemTouchListener {
    private float mDownX, mDownY;

    public abstract void onSimpleItemChildClick(BaseQuickAdapter adapter, View view, int position);

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = e.getX();
            mDownY = e.getY();
        } else if (e.getActionMasked() == MotionEvent.ACTION_UP) {
            int slop = ViewConfiguration.get(rv.getContext()).getScaledTouchSlop();
            // A tap here is judged only by the finger moving within touch slop, with no time
            // limit, unlike the library's tap check, which uses a GestureDetector.
            if (Math.abs(e.getX() - mDownX) <= slop && Math.abs(e.getY() - mDownY) <= slop) {
                onTap(rv, (int) e.getX(), (int) e.getY());
            }
        }
        return false;
    }

    private void onTap(RecyclerView rv, int x, int y) {
        View item = rv.findChildViewUnder(x, y);
        if (item == null) {
            return;
        }
        BaseViewHolder holder = (BaseViewHolder) rv.getChildViewHolder(item);
        for (int id : holder.getChildClickViewIds()) {
            View child = item.findViewById(id);
            if (child == null || !child.isShown()) {
                continue;
            }
            Rect bounds = new Rect();
            child.getDrawingRect(bounds);
            rv.offsetDescendantRectToMyCoords(child, bounds);
            if (bounds.contains(x, y)) {
                onSimpleItemChildClick((BaseQuickAdapter) rv.getAdapter(), child, holder.getAdapterPosition());
                return;
            }
        }
    }
}
