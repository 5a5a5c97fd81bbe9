/*
 * Forwards double taps as gesture 21 and confirmed single taps as gesture 17 to the tracker's
 * callback, with the touch position. It drops both while the tracker's scaling flag is set.
 */
package com.elrilor.garrivan.common;

import android.view.GestureDetector;
import android.view.MotionEvent;

class DoubleTapHandler implements GestureDetector.OnDoubleTapListener {
	final TouchTracker tracker;

	DoubleTapHandler(TouchTracker tracker) {
		this.tracker = tracker;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		if (tracker.scaling) {
			return true;
		}
		tracker.callback.onGesture(21, e.getX(), e.getY(), 0, e);
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		if (tracker.scaling) {
			return true;
		}
		tracker.callback.onGesture(17, e.getX(), e.getY(), 0, e);
		return true;
	}
}
