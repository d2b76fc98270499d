/*
 * Reserves one pixel after each child in getItemOffsets and paints that same strip in onDraw, so
 * the lines sit in the gap and not over item content. Any orientation other than vertical is drawn
 * as horizontal.
 */
package com.fenrorex.bluetooth.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.fenrorex.bluetooth.R;

/**
 * A one-pixel line after each row: below it in a vertical list, to its right in a horizontal one.
 */
public class MyDiverItemDecoration extends RecyclerView.ItemDecoration {
    private final Paint mPaint = new Paint();
    private final boolean mVertical;

    public MyDiverItemDecoration(Context context, int orientation) {
        mVertical = orientation == LinearLayoutManager.VERTICAL;
        mPaint.setColor(context.getResources().getColor(R.color.bt_color_divider));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, mVertical ? 0 : 1, mVertical ? 1 : 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (mVertical) {
                // For a child whose bottom is at 120, this fills y from 120 to 121, the pixel that
                // getItemOffsets added below it; the child's translation is not taken into
                // account.
                c.drawRect(child.getLeft(), child.getBottom(), child.getRight(), child.getBottom() + 1, mPaint);
            } else {
                c.drawRect(child.getRight(), child.getTop(), child.getRight() + 1, child.getBottom(), mPaint);
            }
        }
    }
}
