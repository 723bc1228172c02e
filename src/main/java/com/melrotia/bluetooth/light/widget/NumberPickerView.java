package com.melrotia.bluetooth.light.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.Xone.bluetooth.light.R;

/**
 * A wheel that picks one whole number from minValue..maxValue: the chosen value sits in the
 * middle row between two lines, its neighbours fade above and below, and a vertical drag turns
 * the wheel one row per row height, settling on the nearest value when the finger lifts. Values
 * can be shown as texts (setDisplayedValues: text i stands for minValue + i). A value the user
 * picks is reported to the OnValueChangeListener; setValue reports nothing.
 */
public class NumberPickerView extends View {

    public interface OnValueChangeListener {
        void onValueChange(NumberPickerView picker, int oldVal, int newVal);
    }

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int showCount;
    private final int textColorNormal;
    private final int textColorSelected;
    private final float textSizeNormal;
    private final float textSizeSelected;

    private int minValue = 0;
    private int maxValue = 100;
    private int value = 0;
    private String[] displayedValues;
    private OnValueChangeListener listener;

    /** Rows the wheel is turned by the finger, in pixels; positive shows smaller values. */
    private float dragOffset;
    private float lastY;
    private float travel;
    private boolean dragging;
    private int valueAtDown;

    public NumberPickerView(Context context) {
        this(context, null);
    }

    public NumberPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NumberPickerView);
        showCount = Math.max(1, a.getInt(R.styleable.NumberPickerView_npv_ShowCount, 3)) | 1;
        textColorNormal = a.getColor(R.styleable.NumberPickerView_npv_TextColorNormal, 0xFF999999);
        textColorSelected = a.getColor(R.styleable.NumberPickerView_npv_TextColorSelected, 0xFF333333);
        dividerPaint.setColor(a.getColor(R.styleable.NumberPickerView_npv_DividerColor, 0xFFDDDDDD));
        a.recycle();
        textSizeNormal = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());
        textSizeSelected = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics());
        dividerPaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
        if (maxValue < minValue) {
            maxValue = minValue;
        }
        value = clamp(value);
        invalidate();
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        if (minValue > maxValue) {
            minValue = maxValue;
        }
        value = clamp(value);
        invalidate();
    }

    public void setValue(int value) {
        this.value = clamp(value);
        invalidate();
    }

    public int getValue() {
        return value;
    }

    /** Texts shown in place of the numbers: text i for the value minValue + i. */
    public void setDisplayedValues(String[] displayedValues) {
        this.displayedValues = displayedValues;
        invalidate();
    }

    /** The text shown for the current value. */
    public String getContentByCurrValue() {
        return textOf(value);
    }

    public void setOnValueChangedListener(OnValueChangeListener listener) {
        this.listener = listener;
    }

    /** Drops a drag under way, leaving the wheel on its current value. */
    public void stopScrolling() {
        dragging = false;
        dragOffset = 0;
        invalidate();
    }

    private int clamp(int v) {
        return Math.max(minValue, Math.min(maxValue, v));
    }

    private String textOf(int v) {
        int index = v - minValue;
        if (displayedValues != null && index >= 0 && index < displayedValues.length && displayedValues[index] != null) {
            return displayedValues[index];
        }
        return String.valueOf(v);
    }

    private float rowHeight() {
        return getHeight() / (float) showCount;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int rowPx = Math.round(textSizeSelected * 2.2f);
        setMeasuredDimension(resolveSize(Math.round(textSizeSelected * 5), widthMeasureSpec),
                resolveSize(rowPx * showCount, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float row = rowHeight();
        if (row <= 0) {
            return;
        }
        float centerX = getWidth() / 2f;
        float middleTop = row * (showCount / 2);
        int half = showCount / 2 + 1;
        for (int i = -half; i <= half; i++) {
            int v = value + i;
            if (v < minValue || v > maxValue) {
                continue;
            }
            float centerY = middleTop + row / 2f + i * row + dragOffset;
            // Rows away from the middle one: 0 there, growing by 1 per row.
            float rows = Math.abs(centerY - (middleTop + row / 2f)) / row;
            textPaint.setTextSize(textSizeSelected + (textSizeNormal - textSizeSelected) * Math.min(1f, rows));
            textPaint.setColor(rows < 0.5f ? textColorSelected : textColorNormal);
            textPaint.setAlpha(Math.round(255 * (1f - 0.6f * Math.min(1f, rows / half))));
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            canvas.drawText(textOf(v), centerX, centerY - (fm.ascent + fm.descent) / 2f, textPaint);
        }
        canvas.drawLine(0, middleTop, getWidth(), middleTop, dividerPaint);
        canvas.drawLine(0, middleTop + row, getWidth(), middleTop + row, dividerPaint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float row = rowHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                dragging = true;
                lastY = event.getY();
                travel = 0;
                valueAtDown = value;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging || row <= 0) {
                    return true;
                }
                dragOffset += event.getY() - lastY;
                travel += Math.abs(event.getY() - lastY);
                lastY = event.getY();
                // Each full row dragged down shows the next smaller value, and up the next larger.
                while (dragOffset >= row / 2f && value > minValue) {
                    value--;
                    dragOffset -= row;
                }
                while (dragOffset <= -row / 2f && value < maxValue) {
                    value++;
                    dragOffset += row;
                }
                dragOffset = Math.max(-row / 2f, Math.min(row / 2f, dragOffset));
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean wasDragging = dragging;
                stopScrolling();
                if (wasDragging && travel < row / 4f && event.getActionMasked() == MotionEvent.ACTION_UP
                        && Math.abs(event.getY() - getHeight() / 2f) > row / 2f) {
                    // A tap on a row above or below the middle one moves one step that way.
                    value = clamp(value + (event.getY() < getHeight() / 2f ? -1 : 1));
                    invalidate();
                }
                if (wasDragging && value != valueAtDown && listener != null) {
                    listener.onValueChange(this, valueAtDown, value);
                }
                return true;
            default:
                return true;
        }
    }
}
