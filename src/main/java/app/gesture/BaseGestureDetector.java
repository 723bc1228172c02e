/*
 * Turns single-pointer touch events into drag and fling callbacks. ACTION_DOWN starts a
 * VelocityTracker and records the position. A move becomes a drag only once its distance from that
 * point reaches the touch slop; each later move then reports its delta and advances the last
 * position. On ACTION_UP after a drag, the tracked velocity decides whether a fling is reported.
 * Subclasses choose which pointer is read by overriding getActiveX and getActiveY.
 */
package app.gesture;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import uk.co.senab.photoview.log.LogManager;

public class BaseGestureDetector implements GestureDetector2 {

	private VelocityTracker velocityTracker;
	/**
	 * Package-private so a subclass can move the reference point onto a different pointer.
	 */
	float lastX;
	float lastY;
	final float touchSlop;
	final float minFlingVelocity;
	private boolean dragging;

	/**
	 * Used without a null check, so it must be set before the first drag.
	 */
	protected GestureListener listener;

	public BaseGestureDetector(Context context) {
		final ViewConfiguration configuration = ViewConfiguration
				.get(context);
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		touchSlop = configuration.getScaledTouchSlop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			velocityTracker = VelocityTracker.obtain();
			if (null != velocityTracker) {
				velocityTracker.addMovement(ev);
			} else {
				LogManager.getLogger().w("CupcakeGestureDetector", "Velocity tracker is null");
			}

			lastX = getActiveX(ev);
			lastY = getActiveY(ev);
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE: {
			final float x = getActiveX(ev);
			final float y = getActiveY(ev);
			// Until dragging starts, lastX is not advanced, so the delta is measured from the down
			// point. With slop 8 and a down at x=100, a move to 103 (dx 3) is ignored, while a
			// move to 109 (dx 9) starts the drag with onDrag(9, 0).
			final float dx = x - lastX, dy = y - lastY;

			if (!dragging) {
				// Use Pythagoras to see if drag length is larger than
				// touch slop
				dragging = Math.sqrt((dx * dx) + (dy * dy)) >= touchSlop;
			}

			if (dragging) {
				listener.onDrag(dx, dy);
				lastX = x;
				lastY = y;

				if (null != velocityTracker) {
					velocityTracker.addMovement(ev);
				}
			}
			break;
		}
		case MotionEvent.ACTION_CANCEL:
			// Recycle Velocity Tracker
			if (null != velocityTracker) {
				velocityTracker.recycle();
				velocityTracker = null;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				if (null != velocityTracker) {
					lastX = getActiveX(ev);
					lastY = getActiveY(ev);

					// Compute velocity
					velocityTracker.addMovement(ev);
					velocityTracker.computeCurrentVelocity(1000); // pixels/second

					final float vX = velocityTracker.getXVelocity(), vY = velocityTracker
							.getYVelocity();

					// If the velocity is at least minFlingVelocity, call
					// listener
					if (Math.max(Math.abs(vX), Math.abs(vY)) >= minFlingVelocity) {
						// Velocities are negated, so a finger moving right reports a negative
						// velocityX.
						listener.onFling(lastX, lastY, -vX, -vY);
					}
				}
			}

			// Recycle Velocity Tracker
			if (null != velocityTracker) {
				velocityTracker.recycle();
				velocityTracker = null;
			}
			break;
		}
		// Every event is reported as consumed, whatever its action.
		return true;
	}

	@Override
	public boolean isScaling() {
		return false;
	}

	@Override
	public boolean isDragging() {
		return dragging;
	}

	float getActiveX(MotionEvent ev) {
		return ev.getX();
	}

	float getActiveY(MotionEvent ev) {
		return ev.getY();
	}

	@Override
	public void setOnGestureListener(GestureListener listener) {
		this.listener = listener;
	}
}
