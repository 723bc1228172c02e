package com.melrotia.bluetooth.light.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.Xone.bluetooth.light.R;

/**
 * A slider for 0..100 drawn as a rounded track with a flat slider across it, standing upright
 * (0 at the bottom); HorizontalStratifySeekBar lays it on its side (0 at the left). The track is
 * filled up to the progress, or, once setGradientColors is called, shows that gradient along its
 * whole length (the range of colours the slider chooses from). The arrays are kept, not copied,
 * so changing an entry and calling invalidate() redraws with it. A touch moves the slider to the
 * touched point; the listener hears every change (fromUser false for setProgress) and the start
 * and end of each touch.
 */
public class StratifySeekBar extends TouchSlider {

    public interface OnStratifySeekBarChangeListener {
        void onProgressChanged(StratifySeekBar seekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(StratifySeekBar seekBar, int progress);

        void onStopTrackingTouch(StratifySeekBar seekBar, int progress);
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sliderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sliderEdgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float sliderThickness;
    private final boolean horizontal;

    private int[] gradientColors;
    private float[] gradientPositions;
    private OnStratifySeekBarChangeListener listener;

    public StratifySeekBar(Context context) {
        this(context, null);
    }

    public StratifySeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, false);
    }

    protected StratifySeekBar(Context context, AttributeSet attrs, boolean horizontal) {
        super(context, attrs);
        this.horizontal = horizontal;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StratifySeekBar);
        trackPaint.setColor(a.getColor(R.styleable.StratifySeekBar_sb_bgColor, 0xFFE6E6E6));
        progressPaint.setColor(a.getColor(R.styleable.StratifySeekBar_sb_progressColor, 0xFFFFB300));
        sliderPaint.setColor(a.getColor(R.styleable.StratifySeekBar_sb_sliderColor, 0xFFFFFFFF));
        a.recycle();
        sliderEdgePaint.setStyle(Paint.Style.STROKE);
        sliderEdgePaint.setColor(0x55000000);
        sliderEdgePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        sliderThickness = 6 * getResources().getDisplayMetrics().density;
    }

    public void setOnSeekBarChangeListener(OnStratifySeekBarChangeListener listener) {
        this.listener = listener;
    }

    /** Colours along the track with their positions (0..1); both arrays are kept as given. */
    public void setGradientColors(int[] colors, float[] positions) {
        this.gradientColors = colors;
        this.gradientPositions = positions;
        invalidate();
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
            listener.onStartTrackingTouch(this, progress);
        } else if (listener != null) {
            listener.onStopTrackingTouch(this, progress);
        }
    }

    /** The length the slider travels along, between the track's ends. */
    private float length() {
        float inner = horizontal ? getWidth() - getPaddingLeft() - getPaddingRight()
                : getHeight() - getPaddingTop() - getPaddingBottom();
        return inner - sliderThickness;
    }

    /** The slider's centre along the track, in view coordinates. */
    private float sliderCenter() {
        float offset = sliderThickness / 2f + length() * progress / MAX;
        return horizontal ? getPaddingLeft() + offset : getHeight() - getPaddingBottom() - offset;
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
        float radius = Math.min(right - left, bottom - top) / 4f;
        rect.set(left, top, right, bottom);
        float center = sliderCenter();
        if (gradientColors != null && gradientColors.length > 1) {
            // The gradient runs from the 0 end to the 100 end.
            LinearGradient shader = horizontal
                    ? new LinearGradient(left, 0, right, 0, gradientColors, gradientPositions, Shader.TileMode.CLAMP)
                    : new LinearGradient(0, bottom, 0, top, gradientColors, gradientPositions, Shader.TileMode.CLAMP);
            gradientPaint.setShader(shader);
            canvas.drawRoundRect(rect, radius, radius, gradientPaint);
        } else {
            canvas.drawRoundRect(rect, radius, radius, trackPaint);
            if (progress > 0) {
                if (horizontal) {
                    rect.right = center;
                } else {
                    rect.top = center;
                }
                canvas.drawRoundRect(rect, radius, radius, progressPaint);
            }
        }
        // The slider: a bar across the track at the progress.
        float half = sliderThickness / 2f;
        if (horizontal) {
            rect.set(center - half, top, center + half, bottom);
        } else {
            rect.set(left, center - half, right, center + half);
        }
        canvas.drawRoundRect(rect, half, half, sliderPaint);
        canvas.drawRoundRect(rect, half, half, sliderEdgePaint);
    }

    @Override
    int progressAt(MotionEvent event, boolean dragging) {
        float along = horizontal ? event.getX() - getPaddingLeft() - sliderThickness / 2f
                : getHeight() - getPaddingBottom() - sliderThickness / 2f - event.getY();
        float length = length();
        return length <= 0 ? progress : Math.round(along / length * MAX);
    }
}
