package com.melrotia.bluetooth.light.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * What StratifySeekBar and SeekArc share: a progress of 0..100 and a touch that moves it to the
 * touched point. Each change is reported with fromUser (false for setProgress), and so are the
 * start and end of each touch.
 */
abstract class TouchSlider extends View {

    static final int MAX = 100;

    int progress;

    TouchSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        updateProgress(progress, false);
    }

    private void updateProgress(int newProgress, boolean fromUser) {
        newProgress = Math.max(0, Math.min(MAX, newProgress));
        if (newProgress == progress) {
            return;
        }
        progress = newProgress;
        invalidate();
        onProgressChanged(fromUser);
    }

    /** Tells the listener that progress has changed. */
    abstract void onProgressChanged(boolean fromUser);

    /** Tells the listener that a touch has started (or, with false, ended). */
    abstract void onTracking(boolean start);

    /** The progress at the event's point; dragging is false for the touch coming down. */
    abstract int progressAt(MotionEvent event, boolean dragging);

    /** Whether the view handles this event at all (while it is enabled). */
    boolean takesTouch(MotionEvent event) {
        return true;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || !takesTouch(event)) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                setPressed(true);
                updateProgress(progressAt(event, false), true);
                onTracking(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                updateProgress(progressAt(event, true), true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    updateProgress(progressAt(event, true), true);
                }
                setPressed(false);
                onTracking(false);
                return true;
            default:
                return true;
        }
    }
}
