/*
 * Keeps at most one swiped row open by checking each finger-down before the rows see it.
 * findOpenRow walks the attached rows, reaching the SwipeItemLayout nested in each through
 * findSwipe. If one is open and the touch lands outside it, that row snaps shut and the touch is
 * intercepted; any other touch goes through RecyclerView's own handling.
 */
package com.melrotia.bluetooth.light.widget.swipe.recyclerview;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView whose rows are SwipeItemLayouts: one row open at a time, and a touch outside the
 * open row only closes it. isMenuOpen tells whether a row stands open (a refresh then waits).
 */
public class SwipeMenuRecyclerView extends RecyclerView {

    /**
     * Reused for every hit test, so a down event allocates no rectangle.
     */
    private final Rect hit = new Rect();

    public SwipeMenuRecyclerView(Context context) {
        super(context);
    }

    public SwipeMenuRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeMenuRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean isMenuOpen() {
        return findOpenRow() != null;
    }

    /**
     * Only rows attached right now are checked, and the first open one is returned.
     */
    private View findOpenRow() {
        for (int i = 0; i < getChildCount(); i++) {
            SwipeItemLayout swipe = findSwipe(getChildAt(i));
            if (swipe != null && swipe.isOpen()) {
                return getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Depth-first: the view itself, then each child in order, so a row holding several of them
     * yields the first.
     */
    private static SwipeItemLayout findSwipe(View view) {
        if (view instanceof SwipeItemLayout) {
            return (SwipeItemLayout) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                SwipeItemLayout found = findSwipe(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            View open = findOpenRow();
            if (open != null) {
                open.getHitRect(hit);
                // getHitRect gives the row's bounds in this list's coordinates, the same frame as
                // the event's x and y; a touch at y 500 on a row spanning y 300..400 closes it.
                if (!hit.contains((int) e.getX(), (int) e.getY())) {
                    findSwipe(open).close();
                    // This touch is spent on closing the row.
                    return true;
                }
            }
        }
        return super.onInterceptTouchEvent(e);
    }
}
