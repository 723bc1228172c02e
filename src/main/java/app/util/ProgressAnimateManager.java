/*
 * Keeps one progress animator per integer key in a lazily created map, so later calls for the same
 * key reuse that animator and point it at the current view. A single shared instance is created on
 * first use and holds this map.
 */
package app.util;

import android.view.View;

import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.util.ProgressAnimate;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class ProgressAnimateManager {
    private static volatile ProgressAnimateManager instance;

    /**
     * Null until the first showProgress call; keys are the caller's ids.
     */
    private Map<Integer, ProgressAnimate> animates;

    /**
     * Creates the shared instance on first call and returns that same instance afterwards.
     */
    public static synchronized ProgressAnimateManager getInstance() {
        if (null == instance) {
            synchronized (ProgressAnimateManager.class) {
                if (null == instance) {
                    instance = new ProgressAnimateManager();
                }
            }
        }
        return instance;
    }

    public void clearAnimates() {
        if (animates != null && animates.size() > 0) {
            animates.clear();
        }
    }

    public void showProgress(int fromProgress, int toProgress, long duration, SoftReference<View> progressBar, int key) {
        View progressBarView = progressBar.get();
        // Returns without animating or recording anything when the application has no current
        // activity.
        if (TelinkLightApplication.getInstance().getCurrentActivity() == null) return;

        if (animates == null) {
            animates = new HashMap<>();
        }

        ProgressAnimate animate;
        // 初始化渐变属性
        if ((animate = getAnimate(key)) == null) {
            animate = new ProgressAnimate(progressBarView, key);
        }else {
            // A reused animator is given the current view, since the previous one may be gone; the
            // soft reference may yield null, which is passed on as is.
            animate.setProgressBar(progressBarView);
        }
        animate.animate(fromProgress, toProgress, duration);
        // Stored after animating so the key maps to the animator now in use.
        animates.put(key, animate);
    }

    private ProgressAnimate getAnimate(int key) {
        if (animates != null && animates.containsKey(key)) {
            return animates.get(key);
        }
        return null;
    }
}
