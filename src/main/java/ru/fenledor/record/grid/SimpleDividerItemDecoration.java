package ru.fenledor.record.grid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import ru.fenledor.record.R;

/**
 * Draws a one-pixel line under each item (VERTICAL) or at its right edge (HORIZONTAL).
 */
public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Paint mPaint = new Paint();
    private final int mOrientation;

    public SimpleDividerItemDecoration(Context context, int orientation) {
        mOrientation = orientation;
        mPaint.setColor(context.getResources().getColor(R.color.divider));
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (mOrientation == LinearLayoutManager.HORIZONTAL) {
                c.drawRect(child.getRight() - 1, child.getTop(), child.getRight(), child.getBottom(), mPaint);
            } else {
                c.drawRect(child.getLeft(), child.getBottom() - 1, child.getRight(), child.getBottom(), mPaint);
            }
        }
    }
}
