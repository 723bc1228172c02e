package com.melrotia.bluetooth.light.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A round slider for 0..100: an open ring of 270 degrees with its gap at the bottom, filled from
 * the lower left clockwise up to the progress, with a knob at the end. A touch on the ring (not in
 * the middle, which is left to the views placed there) moves the progress to the touched angle;
 * touches in the gap go to the nearer end. The listener hears every change, with fromUser false
 * for setProgress, and the start and end of each touch.
 */
public class SeekArc extends TouchSlider {

    public interface OnSeekArcChangeListener {
        void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser);

        void onStartTrackingTouch(SeekArc seekArc);

        void onStopTrackingTouch(SeekArc seekArc);
    }

    /** Canvas angles: 0 is three o'clock, growing clockwise. */
    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private final float knobRadius;

    private OnSeekArcChangeListener listener;

    public SeekArc(Context context) {
        this(context, null);
    }

    public SeekArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        knobRadius = 12 * density;
        setupStroke(trackPaint, 0xFFE0E0E0, 8 * density);
        setupStroke(progressPaint, 0xFFFFB300, 8 * density);
        knobPaint.setColor(0xFFFFFFFF);
        setupStroke(knobRingPaint, 0x33000000, density);
        knobRingPaint.setStrokeCap(Paint.Cap.BUTT);
    }

    private static void setupStroke(Paint paint, int color, float width) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
        this.listener = listener;
    }

    @Override
    void onProgressChanged(boolean fromUser) {
        if (listener != null) {
            listener.onProgressChanged(this, progress, fromUser);
        }
    }

    @Override
    void onTracking(boolean start) {
        if (listener != null && start) {
            listener.onStartTrackingTouch(this);
        } else if (listener != null) {
            listener.onStopTrackingTouch(this);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        float size = Math.min(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom());
        float radius = size / 2f - knobRadius - 1;
        float cx = getPaddingLeft() + (w - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (h - getPaddingTop() - getPaddingBottom()) / 2f;
        arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (arcRect.width() <= 0) {
            return;
        }
        float sweep = SWEEP_ANGLE * progress / MAX;
        canvas.drawArc(arcRect, START_ANGLE, SWEEP_ANGLE, false, trackPaint);
        if (progress > 0) {
            canvas.drawArc(arcRect, START_ANGLE, sweep, false, progressPaint);
        }
        double angle = Math.toRadians(START_ANGLE + sweep);
        float radius = arcRect.width() / 2f;
        float x = (float) (arcRect.centerX() + radius * Math.cos(angle));
        float y = (float) (arcRect.centerY() + radius * Math.sin(angle));
        canvas.drawCircle(x, y, knobRadius, knobPaint);
        canvas.drawCircle(x, y, knobRadius, knobRingPaint);
    }

    /**
     * The progress at a touch point, from its angle around the centre. In the gap a new touch
     * takes the nearer end, and a drag stays at the end it came from rather than jump across.
     */
    @Override
    int progressAt(MotionEvent event, boolean dragging) {
        float x = event.getX();
        float y = event.getY();
        double angle = Math.toDegrees(Math.atan2(y - arcRect.centerY(), x - arcRect.centerX()));
        double fromStart = ((angle - START_ANGLE) % 360 + 360) % 360;
        if (fromStart > SWEEP_ANGLE) {
            if (dragging) {
                return progress >= MAX / 2 ? MAX : 0;
            }
            return fromStart - SWEEP_ANGLE < (360 - SWEEP_ANGLE) / 2 ? MAX : 0;
        }
        return (int) Math.round(fromStart / SWEEP_ANGLE * MAX);
    }

    /** Nothing while the ring has no size; a touch coming down in the middle is left to the views there. */
    @Override
    boolean takesTouch(MotionEvent event) {
        double distance = Math.hypot(event.getX() - arcRect.centerX(), event.getY() - arcRect.centerY());
        return arcRect.width() > 0
                && (event.getActionMasked() != MotionEvent.ACTION_DOWN || distance >= arcRect.width() / 4f);
    }
}
