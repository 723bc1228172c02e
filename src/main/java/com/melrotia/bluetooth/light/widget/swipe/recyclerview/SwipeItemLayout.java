package com.melrotia.bluetooth.light.widget.swipe.recyclerview;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A list row that slides left to show a menu behind it (a delete button). Its first child is the
 * row's content, as wide as the row; its second child is the menu, laid out just right of the
 * content. Dragging the row left past half the menu's width (or flinging it) leaves it open;
 * a tap on the content of an open row closes it. While closed, taps and clicks reach the content
 * (and this layout's own click listener) as usual. setSwipeEnable(false) keeps it shut.
 */
public class SwipeItemLayout extends FrameLayout {

    private final int touchSlop;
    private final int minFlingVelocity;

    private ValueAnimator settleAnimator;
    private boolean swipeEnable = true;
    private boolean dragging;
    private boolean closeOnUp;
    private float downX;
    private float downY;
    private float lastX;
    private float velocityX;
    private long lastTime;

    public SwipeItemLayout(Context context) {
        this(context, null);
    }

    public SwipeItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    public void setSwipeEnable(boolean swipeEnable) {
        this.swipeEnable = swipeEnable;
        if (!swipeEnable) {
            close();
        }
    }

    /** Shuts the row at once (a row about to be rebound must not come back open). */
    public void close() {
        stopSettling();
        scrollTo(0, 0);
    }

    boolean isOpen() {
        return getScrollX() > 0;
    }

    private int menuWidth() {
        return getChildCount() > 1 ? getChildAt(1).getMeasuredWidth() : 0;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        if (getChildCount() > 0) {
            View content = getChildAt(0);
            content.layout(getPaddingLeft(), getPaddingTop(), width - getPaddingRight(), height - getPaddingBottom());
        }
        if (getChildCount() > 1) {
            View menu = getChildAt(1);
            menu.layout(width, getPaddingTop(), width + menu.getMeasuredWidth(), height - getPaddingBottom());
        }
        if (getScrollX() > menuWidth()) {
            scrollTo(menuWidth(), 0);
        }
    }

    /** Slides the row open or shut from where the finger left it. */
    private void settle(boolean open) {
        stopSettling();
        settleAnimator = ValueAnimator.ofInt(getScrollX(), open ? menuWidth() : 0);
        settleAnimator.setDuration(200);
        settleAnimator.addUpdateListener(a -> scrollTo((Integer) a.getAnimatedValue(), 0));
        settleAnimator.start();
    }

    private void stopSettling() {
        if (settleAnimator != null) {
            settleAnimator.cancel();
            settleAnimator = null;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                lastTime = ev.getEventTime();
                velocityX = 0;
                dragging = false;
                stopSettling();
                // On an open row, a touch on the content closes it instead of reaching it.
                closeOnUp = isOpen() && ev.getX() < getWidth() - getScrollX();
                return closeOnUp;
            case MotionEvent.ACTION_MOVE:
                return startDragIfSwiping(ev);
            default:
                return false;
        }
    }

    private boolean startDragIfSwiping(MotionEvent ev) {
        if (dragging) {
            return true;
        }
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        if (swipeEnable && menuWidth() > 0 && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
            dragging = true;
            closeOnUp = false;
            lastX = ev.getX();
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        return dragging;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                super.onTouchEvent(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && startDragIfSwiping(ev)) {
                    // The press becomes a swipe: no click follows.
                    cancelPress(ev);
                }
                if (dragging) {
                    float dx = ev.getX() - lastX;
                    long dt = Math.max(1, ev.getEventTime() - lastTime);
                    velocityX = dx * 1000f / dt;
                    lastX = ev.getX();
                    lastTime = ev.getEventTime();
                    scrollTo(Math.max(0, Math.min(menuWidth(), Math.round(getScrollX() - dx))), 0);
                    return true;
                }
                return super.onTouchEvent(ev);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    boolean open = Math.abs(velocityX) > minFlingVelocity ? velocityX < 0 : getScrollX() > menuWidth() / 2;
                    settle(open);
                    return true;
                }
                if (closeOnUp) {
                    closeOnUp = false;
                    cancelPress(ev);
                    settle(false);
                    return true;
                }
                return super.onTouchEvent(ev);
            default:
                return super.onTouchEvent(ev);
        }
    }

    private void cancelPress(MotionEvent ev) {
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }
}
