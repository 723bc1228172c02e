package com.melrotia.bluetooth.light.widget;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that passes on one click per half second: a double tap on a button that
 * starts a command or turns a page acts once. Subclasses implement onViewClick.
 */
public abstract class BaseClickListener implements View.OnClickListener {

    private static final long MIN_INTERVAL_MS = 500;

    private long lastClickTime = -MIN_INTERVAL_MS;

    @Override
    public final void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < MIN_INTERVAL_MS) {
            return;
        }
        lastClickTime = now;
        onViewClick(v);
    }

    public abstract void onViewClick(View v);
}
