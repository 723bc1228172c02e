/*
 * Callbacks through which gesture detectors report scaling, drag deltas, and flings with a start
 * point and velocity.
 */
package app.gesture;

public interface GestureListener {

	void onScale(float scaleFactor, float focusX, float focusY);

	void onDrag(float dx, float dy);

	void onFling(float startX, float startY, float velocityX,
			float velocityY);
}
