package com.melrotia.bluetooth.light.util;

import android.animation.ValueAnimator;
import android.view.View;

import com.melrotia.bluetooth.light.widget.HorizontalProgressBar;

/**
 * Moves one list row's brightness bar from its old level to its new one over a given time. One
 * instance serves one bar position (its key in ProgressAnimateManager); a new animate() on it
 * stops the one still running, and the bar may be swapped when the row is rebound.
 */
public class ProgressAnimate {

    private View progressBar;
    private ValueAnimator animator;

    /** key is the bar position this instance serves; the manager keeps it in its map. */
    public ProgressAnimate(View progressBar, int key) {
        this.progressBar = progressBar;
    }

    public void setProgressBar(View progressBar) {
        this.progressBar = progressBar;
    }

    public void animate(int fromProgress, int toProgress, long duration) {
        if (animator != null) {
            animator.cancel();
        }
        if (!(progressBar instanceof HorizontalProgressBar)) {
            return;
        }
        final HorizontalProgressBar bar = (HorizontalProgressBar) progressBar;
        if (fromProgress == toProgress || duration <= 0) {
            bar.setProgress(toProgress);
            return;
        }
        animator = ValueAnimator.ofInt(fromProgress, toProgress);
        animator.setDuration(duration);
        animator.addUpdateListener(a -> bar.setProgress((Integer) a.getAnimatedValue()));
        animator.start();
    }
}
