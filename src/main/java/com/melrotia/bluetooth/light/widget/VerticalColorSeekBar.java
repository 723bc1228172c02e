/*
 * Each touch turns the finger's height into a value through valueAt, stores it in value, redraws
 * and reports it; onDraw reads only value and the four colours. The empty gradient is painted over
 * the whole rounded track, then the fill gradient is painted over the same shape clipped to the
 * part below the value's level. The value is always a whole number from 0 to MAX, kept as a float.
 */
package com.melrotia.bluetooth.light.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A wide upright slider for 0..100 in whole steps, filled from the bottom up to the value like a glass: the fill
 * and the empty part each have a gradient of two colours (setColors). A touch sets the value to
 * the touched height. The listener hears, as floats: the value where a touch comes down
 * (onStateChanging), every value the finger sets (onStateChanged) and the value where it lifts
 * (onStopTrackingTouch). setProgress only redraws.
 */
public class VerticalColorSeekBar extends View {

    public interface OnColorChangeListener {
        void onStateChanged(View view, float value);

        default void onStateChanging(View view, float value) {
        }

        default void onStopTrackingTouch(View view, float value) {
        }
    }

    /**
     * A float, so value and level arithmetic stay in float and a value such as 25 divides without
     * integer truncation.
     */
    private static final float MAX = 100f;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    /**
     * Defaults used until setColors replaces all four.
     */
    private int fillTopColor = 0xFFFFFFFF;
    private int fillBottomColor = 0xFFFFE082;
    private int emptyTopColor = 0xFF757575;
    private int emptyBottomColor = 0xFFBDBDBD;
    /**
     * Written by setProgress and by touches, read by onDraw; stays within 0..MAX.
     */
    private float value;
    private OnColorChangeListener listener;

    public VerticalColorSeekBar(Context context) {
        this(context, null);
    }

    public VerticalColorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The fill's top and bottom colours, then the empty part's top and bottom colours. */
    public void setColors(int fillTopColor, int fillBottomColor, int emptyTopColor, int emptyBottomColor) {
        this.fillTopColor = fillTopColor;
        this.fillBottomColor = fillBottomColor;
        this.emptyTopColor = emptyTopColor;
        this.emptyBottomColor = emptyBottomColor;
        invalidate();
    }

    public void setOnStateChangeListener(OnColorChangeListener listener) {
        this.listener = listener;
    }

    public void setProgress(int progress) {
        // Clamps, so 150 becomes 100 and -5 becomes 0; unlike a touch, no listener method is
        // called.
        value = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        if (right <= left || bottom <= top) {
            return;
        }
        // A sixth of the shorter side, e.g. 60 px wide and 300 px tall gives a corner radius of
        // 10.
        float radius = Math.min(right - left, bottom - top) / 6f;
        // The y of the fill's top edge, e.g. top 0, bottom 300 and value 25 give 300 - 75 = 225.
        float level = bottom - (bottom - top) * value / MAX;
        // A new shader on each draw, so colours from setColors take effect on the next invalidate.
        emptyPaint.setShader(new LinearGradient(0, top, 0, bottom, emptyTopColor, emptyBottomColor, Shader.TileMode.CLAMP));
        rect.set(left, top, right, bottom);
        canvas.drawRoundRect(rect, radius, radius, emptyPaint);
        // At 0 the fill would have no height, so only the empty track is drawn.
        if (value > 0) {
            // This gradient spans only from level to bottom, so fillTopColor always sits at the
            // current level and the gradient squeezes as the value falls.
            fillPaint.setShader(new LinearGradient(0, level, 0, bottom, fillTopColor, fillBottomColor, Shader.TileMode.CLAMP));
            canvas.save();
            // The full rounded shape is cut at level, which keeps the rounded bottom corners and
            // gives the fill a flat top; save and restore stop the clip from lasting past this
            // draw.
            canvas.clipRect(left, level, right, bottom);
            canvas.drawRoundRect(rect, radius, radius, fillPaint);
            canvas.restore();
        }
    }

    /**
     * Maps a y to a whole value, e.g. top 0 and bottom 300 with y 75 give round(225 / 300 * 100) =
     * 75; touches above the top or below the bottom clamp to 100 or 0, and a track with no height
     * keeps the current value.
     */
    private float valueAt(float y) {
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        if (bottom <= top) {
            return value;
        }
        return Math.max(0, Math.min(MAX, Math.round((bottom - y) / (bottom - top) * MAX)));
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the gesture to other views.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the gesture once the finger is on
                    // the slider.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                value = valueAt(event.getY());
                invalidate();
                if (listener != null) {
                    // On the touch coming down both calls are made, even if the value has not
                    // changed.
                    listener.onStateChanging(this, value);
                    listener.onStateChanged(this, value);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                float moved = valueAt(event.getY());
                // Reports only when the rounded value changes, so finger moves within one step
                // send nothing.
                if (moved != value) {
                    value = moved;
                    invalidate();
                    if (listener != null) {
                        listener.onStateChanged(this, value);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            // A cancel also reports the end, with the last value set; the up event's own position
            // is not read.
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onStopTrackingTouch(this, value);
                }
                return true;
            default:
                return true;
        }
    }
}
