/*
 * Translates GestureDetector callbacks into numbered gestures on the tracker's callback. onDown
 * clears the pending show-press and the scaling flag. While scaling is set, every other callback
 * returns without reporting. Flings and scrolls report a general code and then a
 * direction-specific code built from swipeDirection.
 */
package com.elrilor.garrivan.common;

import android.view.GestureDetector;
import android.view.MotionEvent;

class SimpleGestureHandler extends GestureDetector.SimpleOnGestureListener {
	final TouchTracker tracker;

	SimpleGestureHandler(TouchTracker tracker) {
		this.tracker = tracker;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		tracker.pendingEvent = null;
		tracker.scaling = false;
		tracker.callback.onGesture(12, e.getX(), e.getY(), 0, e);
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (tracker.scaling) {
			return true;
		}
		tracker.callback.onGesture(1, velocityX, velocityY,
				(float) Math.sqrt((velocityX * velocityX) + (velocityY * velocityY)), e2);

		// swipeDirection returns 1 to 4, so flings report codes 2 to 5. Horizontal codes 2 and 3
		// need |velocityX| of at least 350, and vertical codes 4 and 5 need |velocityY|. For
		// example, velocities (400, 0) give swipe 1 and gesture 2.
		int swipe = tracker.swipeDirection(velocityX, velocityY);
		if (swipe != 0) {
			switch (swipe + 1) {
				case 2:
				case 3:
					if (Math.abs(velocityX) < 350) {
						return true;
					}
					break;
				case 4:
				case 5:
					if (Math.abs(velocityY) < 350) {
						return true;
					}
					break;
			}
			tracker.callback.onGesture(swipe + 1, velocityX, velocityY,
					(float) Math.sqrt((velocityX * velocityX) + (velocityY * velocityY)), e2);
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		if (tracker.scaling) {
			return;
		}
		tracker.callback.onGesture(11, e.getX(), e.getY(), 0, e);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (tracker.scaling) {
			return true;
		}
		tracker.callback.onGesture(6, distanceX, distanceY, 0, e2);
		// Scroll distances are the old position minus the new one, so they are negated to get the
		// finger's direction. The results are reported as codes 7 to 10.
		int swipe = tracker.swipeDirection(-distanceX, -distanceY);
		if (swipe != 0) {
			tracker.callback.onGesture(swipe + 6, distanceX, distanceY, 0, e2);
		}
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		if (tracker.scaling) {
			return;
		}
		tracker.callback.onGesture(14, e.getX(), e.getY(), 0, e);
		// Kept so that ACTION_UP in TouchHandler can report gesture 15 for this press.
		tracker.pendingEvent = e;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (tracker.scaling) {
			return true;
		}
		tracker.callback.onGesture(16, e.getX(), e.getY(), 0, e);
		return true;
	}
}
