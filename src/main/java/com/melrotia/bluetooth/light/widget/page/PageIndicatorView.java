/*
 * setPages stores the page count and selected page and redraws; onDraw centres the row of dots,
 * each dot one diameter plus a gap from the next, and draws nothing while the count is 0.
 */
package com.melrotia.bluetooth.light.widget.page;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots under a PageRecyclerView, one per page, the current page's dot dark. The
 * PageRecyclerView it is given to keeps it up to date.
 */
public class PageIndicatorView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dotRadius;
    private final float dotGap;
    private int pageCount;
    private int selectedPage;

    public PageIndicatorView(Context context) {
        this(context, null);
    }

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        dotRadius = 3 * density;
        dotGap = 8 * density;
    }

    void setPages(int pageCount, int selectedPage) {
        this.pageCount = pageCount;
        this.selectedPage = selectedPage;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height wraps one dot plus a gap, e.g. 6 + 8 = 14 px at density 1; the width follows
        // the spec.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(Math.round(dotRadius * 2 + dotGap), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (pageCount <= 0) {
            return;
        }
        float step = dotRadius * 2 + dotGap;
        // The first dot's centre, so the row is centred, e.g. width 200, step 14 and 3 pages give
        // (200 - 28) / 2 = 86.
        float x = (getWidth() - step * (pageCount - 1)) / 2f;
        float y = getHeight() / 2f;
        for (int i = 0; i < pageCount; i++) {
            // A selectedPage outside 0..pageCount-1 leaves every dot light.
            paint.setColor(i == selectedPage ? 0xFF666666 : 0xFFCCCCCC);
            canvas.drawCircle(x + i * step, y, dotRadius, paint);
        }
    }
}
