/*
 * Horizontal slider drawn as three child views (a track, a progress bar and a thumb) that it lays
 * out by hand. Touch handlers move thumbX, turn it into a value in [0, 1] stored in currentValue
 * and notify the SlideBarListener. They then request a layout, so onLayout places the thumb and
 * stretches the progress bar to it. Setting a value goes the other way: setCurrrentValue flags a
 * pending update that onMeasure turns into a thumbX once the width is known. The listener can also
 * block all touches through isEnabled.
 */
package com.melrotia.bluetooth.light.activity.settings.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;

import com.Xone.bluetooth.light.R;

import app.ui.slide.SlideBarListener;

public class SlideBar extends ViewGroup {
    private View thumbView;
    private SlideBarListener sliderListener;

    private View trackView;
    private View progressView;
    private float touchY = 0f;
    private float touchX = 0f;
    private int barHeight = 10;
    private int thumbWidth = 15;
    private int thumbHeight = 10;
    public double currentValue = 0;

    private int margin = 10;
    private int backgroundColor;
    private int trackColor;
    private int progressColor;
    private int thumbColor;
    /**
     * Set by setCurrrentValue so the next measure pass derives thumbX from currentValue.
     */
    private boolean pendingValueUpdate = false;
    /**
     * Left edge of the thumb in pixels; onLayout clamps it, and the progress bar ends at the
     * thumb's right edge.
     */
    int thumbX = 0;

    public SlideBar(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * Builds the children in drawing order, track first and thumb last, from the current field
     * values, so a constructor must set colors and sizes before calling it. In the one-argument
     * constructor the color fields keep their int default of 0.
     */
    void initViews(Context context) {
        setBackgroundColor(backgroundColor);

        trackView = new View(context);
        trackView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, barHeight));
        trackView.setBackgroundColor(trackColor);
        // A radius of half the bar height gives round ends; a bar height of 1 gives radius 0,
        // which applyRoundCorners ignores.
        SlideBar.applyRoundCorners(trackView, barHeight/2);
        addView(trackView);

        progressView = new View(context);
        progressView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, barHeight));
        progressView.setBackgroundColor(progressColor);
        SlideBar.applyRoundCorners(progressView, barHeight/2);
        addView(progressView);

        thumbView = new View(context);
        thumbView.setLayoutParams(new LayoutParams(thumbWidth, thumbHeight));
        applyRoundCorners(thumbView, thumbWidth/2);
        thumbView.setBackgroundColor(thumbColor);
        addView(thumbView);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A disabled listener swallows every touch, so onTouchEvent never sees it.
        if (this.sliderListener!=null) {
            if (!this.sliderListener.isEnabled()) {
                return false;
            }
        }

        return super.dispatchTouchEvent(ev);
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (this.thumbX < 0) thumbX = 0;
        // Keeps the thumb from starting left of zero. Past the right limit it is set to width
        // minus thumb width.
        if (this.thumbX > getMeasuredWidth() - thumbView.getMeasuredWidth())
            thumbX = getMeasuredWidth() - thumbView.getMeasuredWidth();

        this.thumbView.layout(thumbX, (int)((getMeasuredHeight()-thumbHeight)*0.5),
                thumbX + thumbView.getMeasuredWidth(), (int)((getMeasuredHeight()+thumbHeight)*0.5));

        // The progress bar runs from the left margin to the thumb's right edge, using thumbWidth
        // rather than the thumb's measured width.
        this.progressView.layout(margin, (int)((getMeasuredHeight()-barHeight)*0.5),
                thumbX + thumbWidth,
                (int)((getMeasuredHeight()+barHeight)*0.5));

        this.trackView.layout(margin, (int)((getMeasuredHeight()-barHeight)*0.5),
                getMeasuredWidth()-margin*2, (int)((getMeasuredHeight()+barHeight)*0.5));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        measureChildren(widthMeasureSpec, heightMeasureSpec);

        if (wMode == MeasureSpec.AT_MOST) {
            // With wrap_content the bar takes half the display width. Its height becomes the
            // thumb's measured height.
            w = getResources().getDisplayMetrics().widthPixels / 2;
        }

        if (hMode == MeasureSpec.AT_MOST) {
            h = thumbView.getMeasuredHeight();
        }
        this.setMeasuredDimension(w, h);

        if (pendingValueUpdate)
        {
            // Maps the value onto the travel between the margins. Example: width 300, thumb 10 and
            // margin 10 give 270 pixels of travel, so 0.5 puts thumbX at 135 + 10 = 145.
            thumbX = (int) ((w - this.thumbWidth - margin*2) * this.currentValue) + margin;
            pendingValueUpdate = false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.touchX = event.getX();
                this.touchY = event.getY();
                // Centers the thumb on the touch point. Example: width 300, thumb 10, margin 10
                // and a touch at x 100 give thumbX 95 and v = 85 / 270, about 0.31.
                thumbX = (int)(touchX - thumbView.getMeasuredWidth()*0.5);
                float v = (float)(thumbX - margin) / (getMeasuredWidth() - thumbView.getMeasuredWidth() - margin*2);

                // A value outside [0, 1], from a touch in a margin, leaves currentValue alone and
                // sends no start event. thumbX still moves, and onLayout clamps it to the view.
                if (0<=v && v<=1f && v != this.currentValue)
                {
                    this.currentValue = v;
                    if (this.sliderListener!=null)
                    {
                        this.sliderListener.onSlideStart(this, v);
                    }
                }

                break;
            case MotionEvent.ACTION_MOVE:
                float newX = event.getX();

                // Unlike ACTION_DOWN, the thumb's left edge follows the finger and is held between
                // the margins, so v stays within [0, 1] for any positive travel.
                if (newX < margin) newX = margin;
                if (newX >= getMeasuredWidth() - thumbView.getMeasuredWidth() - margin)
                    newX = getMeasuredWidth() - thumbView.getMeasuredWidth() - margin;
                thumbX = (int) (newX);
                v = (float)(thumbX - margin)/ (getMeasuredWidth() - thumbView.getMeasuredWidth() - margin*2);

                if (0<=v && v<=1f && v != this.currentValue)
                {
                    this.currentValue = v;
                    if (this.sliderListener!=null)
                    {
                        this.sliderListener.onSlideChanged(this, v);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Reads thumbView.getX(), the position from the last layout, rather than thumbX,
                // so the end value matches where the thumb was last drawn. The end event is sent
                // even when the value has not changed.
                if (thumbX >= margin && thumbX <= getMeasuredWidth() - thumbView.getMeasuredWidth() - margin)
                {
                    this.performClick();
                    v = (float)(thumbView.getX() - margin) / (getMeasuredWidth() - thumbView.getMeasuredWidth() - margin*2);

                    if (0<=v && v<=1f)
                    {
                        this.currentValue = v;
                        if (this.sliderListener!=null)
                        {
                            this.sliderListener.onSlideEnd(this, v);
                        }
                    }
                }
                break;
        }

        // Every touch event, handled or not, requests a layout so the thumb and progress bar
        // follow thumbX. Returning true keeps the gesture's later events coming.
        this.requestLayout();
        return true;
    }

    /**
     * Does not notify the listener. The value is used as given, so a value outside [0, 1] puts
     * thumbX past the margins until onLayout clamps it.
     */
    public void setCurrrentValue(double v)
    {
        this.pendingValueUpdate = true;
        this.currentValue = v;
        this.requestLayout();
    }

    public void setTagDrawable(Drawable w){
        this.thumbView.setBackground(w);
        // Turns off the rounded clipping set in initViews, so the drawable shows in full.
        this.thumbView.setClipToOutline(false);
    }

    public SlideBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes are read by index within the SlideBar styleable, so each index depends on
        // that declaration's order. Dimensions come back in pixels and are truncated to int.
        TypedArray a=context.obtainStyledAttributes(attrs, R.styleable.SlideBar);
        backgroundColor = a.getColor(0, Color.GREEN);
        trackColor = a.getColor(2, Color.RED);
        progressColor = a.getColor(1, Color.BLUE);
        thumbColor = a.getColor(4, Color.RED);
        barHeight = (int) a.getDimension(3, 10f);
        thumbWidth = (int) a.getDimension(6, 10f);
        thumbHeight = (int)a.getDimension(5, 40f);

        a.recycle();

        initViews(context);
    }

    public double getCurrentValue() {
        return currentValue;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public void setSliderListener(SlideBarListener sliderListener) {
        this.sliderListener = sliderListener;
    }

    /**
     * Clips the view to a rounded rectangle of its current size. The outline reads getWidth and
     * getHeight each time it is queried, so the rounding follows later size changes. Null views
     * and non-positive radii are left untouched.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void applyRoundCorners(View view, final int radius) {
        if (null == view) {
            return;
        }

        if (radius <= 0) {
            return;
        }

        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radius);
            }
        });

        view.setClipToOutline(true);
    }
}
