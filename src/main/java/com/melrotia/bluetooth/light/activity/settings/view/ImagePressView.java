/*
 * Image view that tells a short tap from a long press by counting timer ticks while a finger is
 * down. ACTION_DOWN starts a java.util.Timer that calls tick every pressTime milliseconds. tick
 * and the ACTION_UP/ACTION_CANCEL handlers share pressCount and released, and they synchronize on
 * the view. Once the count passes longPressThreshold / pressTime, each tick reports
 * onLongPressTick. On release the view either performs a normal click or reports
 * onLongPressRelease.
 */
package com.melrotia.bluetooth.light.activity.settings.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.Timer;
import java.util.TimerTask;

public class ImagePressView extends androidx.appcompat.widget.AppCompatImageView
{
    /**
     * Ticks counted since the last ACTION_DOWN; reset on down, up and cancel.
     */
    int pressCount = 0;
    private int pressTime = 25;
    private int longPressThreshold = 100;
    Timer timer = new Timer();
    PressTask pressTask = new PressTask();
    private PressCountListener pressListener;
    boolean released;

    /**
     * Runs on the Timer's background thread, so onLongPressTick is called off the main thread.
     * With the defaults the limit is 100 / 25 = 4, so reporting starts on the sixth tick, when the
     * count is 5. It synchronizes with the release blocks, so no tick counts after released is
     * set.
     */
    synchronized void tick(){
        if (!released) {
            if (this.pressCount > this.longPressThreshold / this.pressTime && this.pressListener != null) {
                this.pressListener.onLongPressTick(this, this.pressCount);
            }

            this.pressCount++;
        }
    }

    Runnable pressRunnable = new Runnable() {
        @Override
        public void run() {
            tick();
        }
    };

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When the listener refuses presses, the event is not consumed and no timer starts.
        if (this.pressListener != null && !this.pressListener.canPress()) {
            return false;
        }

        this.setPressed(true);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                released = false;
                this.pressCount = 0;
                // A cancelled Timer can't be reused, so each press gets a fresh Timer and task;
                // the first tick runs at once.
                timer = new Timer();
                pressTask = new PressTask();
                timer.schedule(pressTask, 0, pressTime);
                break;
            case MotionEvent.ACTION_UP:
                synchronized (this) {
                    timer.cancel();
                    released = true;
                }
                // Integer division: a pressTime of 30 gives a limit of 3 ticks, and up to that
                // many ticks counts as a tap.
                if (this.pressCount <= this.longPressThreshold / this.pressTime) {
                    this.performClick();
                } else if (this.pressListener != null) {
                    this.pressListener.onLongPressRelease(this, this.pressCount);
                }

                this.pressCount = 0;
                this.setPressed(false);
                break;
            case MotionEvent.ACTION_CANCEL:
                synchronized (this) {
                    timer.cancel();
                    released = true;
                }
                this.pressCount = 0;
                this.setPressed(false);
                break;
        }
        return true;
    }

    private class PressTask extends TimerTask {

        @Override
        public void run() {
            tick();
        }
    }

    public ImagePressView(Context context) {
        super(context);
    }

    public ImagePressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPressCountListener(PressCountListener pressListener) {
        this.pressListener = pressListener;
    }

    /**
     * Takes effect at the next ACTION_DOWN, which schedules with it, and it also changes the
     * long-press limit.
     */
    public void setPresstime(int pressTime) {
        this.pressTime = pressTime;
    }

    public interface PressCountListener {
        void onLongPressRelease(View view, int count);

        void onLongPressTick(View view, int count);

        boolean canPress();
    }
}
