package com.melrotia.bluetooth.light.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * StratifySeekBar lying on its side: 0 at the left, 100 at the right. Its listener is the
 * StratifySeekBar one.
 */
public class HorizontalStratifySeekBar extends StratifySeekBar {

    public HorizontalStratifySeekBar(Context context) {
        this(context, null);
    }

    public HorizontalStratifySeekBar(Context context, AttributeSet attrs) {
        super(context, attrs, true);
    }
}
