/*
 * Creates a ScalingGestureDetector and attaches the listener before returning it, so the detector
 * is ready for touch events.
 */
package app.gesture;

import android.content.Context;

public final class GestureDetectors {

    public static GestureDetector2 create(Context context, GestureListener listener) {
        GestureDetector2 ret = new ScalingGestureDetector(context);
        ret.setOnGestureListener(listener);

        return ret;
    }

}
