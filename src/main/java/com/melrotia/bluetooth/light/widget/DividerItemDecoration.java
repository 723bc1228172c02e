package com.melrotia.bluetooth.light.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A divider of one colour between the items of a linear list: below each item of a vertical list,
 * right of each item of a horizontal one, none after the last. With a large size and the
 * background colour it is a gap between cards. Sizes are pixels.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int orientation;
    private final int size;
    /** When set, the line stops margin pixels short of both ends of the item. */
    private final boolean inset;
    private final int margin;

    public DividerItemDecoration(Context context, int orientation, int color) {
        this(context, orientation, color, 1);
    }

    public DividerItemDecoration(Context context, int orientation, int color, int size) {
        this(context, orientation, color, size, false, 0);
    }

    public DividerItemDecoration(Context context, int orientation, int color, int size, boolean inset, int margin) {
        this.orientation = orientation;
        this.size = size;
        this.inset = inset;
        this.margin = margin;
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    private boolean isLast(View view, RecyclerView parent) {
        int position = parent.getChildAdapterPosition(view);
        RecyclerView.Adapter<?> adapter = parent.getAdapter();
        return adapter == null || position == RecyclerView.NO_POSITION || position == adapter.getItemCount() - 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (isLast(view, parent)) {
            outRect.set(0, 0, 0, 0);
        } else if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, 0, size);
        } else {
            outRect.set(0, 0, size, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int pad = inset ? margin : 0;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (isLast(child, parent)) {
                continue;
            }
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            int tx = Math.round(child.getTranslationX());
            int ty = Math.round(child.getTranslationY());
            if (orientation == LinearLayoutManager.VERTICAL) {
                int top = child.getBottom() + lp.bottomMargin + ty;
                c.drawRect(child.getLeft() + pad + tx, top, child.getRight() - pad + tx, top + size, paint);
            } else {
                int left = child.getRight() + lp.rightMargin + tx;
                c.drawRect(left, child.getTop() + pad + ty, left + size, child.getBottom() - pad + ty, paint);
            }
        }
    }
}
