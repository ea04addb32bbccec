/*
 * Gives every item the same inset on all four sides, so neighbours end up 2×space apart. For
 * example, space 8 gives 16 px between two items and 8 px at the list edges.
 */
package com.quarario.adapter;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 任务列表间距: 每项四周留 space 像素
 */
public class SpacesDecoration extends RecyclerView.ItemDecoration {
    private int space;

    public SpacesDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.left = space;
        outRect.right = space;
        outRect.top = space;
        outRect.bottom = space;
    }
}
