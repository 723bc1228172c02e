/*
 * Contract for touch detectors that report gestures to a GestureListener and expose their scaling
 * and dragging state.
 */
package app.gesture;

import android.view.MotionEvent;

public interface GestureDetector2 {

    boolean onTouchEvent(MotionEvent ev);

    boolean isScaling();

    boolean isDragging();

    void setOnGestureListener(GestureListener listener);
}
