/*
 * The level is clamped to 0..100 on every way in, from the layout attribute and from setProgress,
 * so drawing never overruns the track. Each draw paints the full rounded track first and then,
 * when the level is above zero, a fill over it from the left whose width is the level's share of
 * the track. One RectF serves both shapes and is reset every draw.
 */
package com.melrotia.bluetooth.light.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.Xone.bluetooth.light.R;

/**
 * A thin rounded bar showing a lamp's brightness (0..100) in its list row. It only displays;
 * ProgressAnimate moves it from the old level to the new one.
 */
public class HorizontalProgressBar extends View {

    private static final int MAX = 100;

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int progress;

    public HorizontalProgressBar(Context context) {
        this(context, null);
    }

    public HorizontalProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The fallback colours and level apply when the layout sets none of these attributes.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HorizontalProgressBar);
        backgroundPaint.setColor(a.getColor(R.styleable.HorizontalProgressBar_hpb_backgroundColor, 0xFFE6E6E6));
        progressPaint.setColor(a.getColor(R.styleable.HorizontalProgressBar_hpb_progressColor, 0xFFFFB300));
        progress = clamp(a.getInt(R.styleable.HorizontalProgressBar_hpb_progress, 0));
        a.recycle();
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(MAX, value));
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = clamp(progress);
        invalidate();
    }

    public void setProgressColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        // Half the height as corner radius gives fully round ends.
        float radius = (bottom - top) / 2f;
        rect.set(left, top, right, bottom);
        canvas.drawRoundRect(rect, radius, radius, backgroundPaint);
        // At 0 no fill is drawn, leaving only the track.
        if (progress > 0) {
            // Float arithmetic keeps fractions: track from 10 to 210 at level 25 gives right = 10
            // + 200 * 25 / 100 = 60.
            rect.right = left + (right - left) * progress / MAX;
            canvas.drawRoundRect(rect, radius, radius, progressPaint);
        }
    }
}
