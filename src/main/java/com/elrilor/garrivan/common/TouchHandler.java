/*
 * Touch listener that turns raw events into numbered gestures. It lets the callback filter each
 * event, handles two-finger pinches itself, and then passes each event on to the GestureDetector,
 * whose handlers share the tracker's scaling flag. A second finger records the pointer positions
 * and the span. Moves while scaling go to handlePinch, which sorts span steps into grow or shrink
 * gestures by direction and stores each step as a sample. Lifting a finger turns the averaged
 * samples into a release gesture.
 */
package com.elrilor.garrivan.common;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

class TouchHandler implements View.OnTouchListener {
	final TouchTracker tracker;
	final GestureDetector detector;

	TouchHandler(TouchTracker tracker, GestureDetector detector) {
		this.tracker = tracker;
		this.detector = detector;
	}

	private void handlePinch(MotionEvent event) {
		double currentSpan = spanOf(event);
		float midX = midX(event);
		float midY = midY(event);
		// Positive when the span has shrunk since previousSpan. previousSpan only changes when a
		// gesture fires, so small moves build up.
		float scaleDelta = (float) (tracker.previousSpan - currentSpan);
		int direction;

		// Firing needs the previous delta (spanChange) beyond 2 and the current delta beyond 7.
		// For example, with spanChange 5, previousSpan 200 and current span 190, the delta is 10
		// and code 24, 26 or 28 fires. A direction other than 0, 5 or 6 fires nothing.
		if (tracker.spanChange > 2) {
			if (scaleDelta > 7) {
				tracker.growCount++;
				direction = tracker.gestureDirection(event);
				switch (direction) {
					case 0:
						tracker.addSample(28, scaleDelta);
						tracker.callback.onGesture(28, midX, midY, scaleDelta, event);
						break;
					case 5:
						tracker.addSample(24, scaleDelta);
						tracker.callback.onGesture(24, midX, midY, scaleDelta, event);
						break;
					case 6:
						tracker.addSample(26, scaleDelta);
						tracker.callback.onGesture(26, midX, midY, scaleDelta, event);
						break;
				}
				tracker.previousSpan = currentSpan;
			}
		}
		// Mirror case for a growing span, with codes 27, 23 and 25. The callback gets the positive
		// magnitude, while the stored sample keeps the negative sign.
		if (tracker.spanChange < -2) {
			if (scaleDelta < -7) {
				tracker.shrinkCount++;
				direction = tracker.gestureDirection(event);
				switch (direction) {
					case 0:
						tracker.addSample(27, scaleDelta);
						tracker.callback.onGesture(27, midX, midY, -scaleDelta, event);
						break;
					case 5:
						tracker.addSample(23, scaleDelta);
						tracker.callback.onGesture(23, midX, midY, -scaleDelta, event);
						break;
					case 6:
						tracker.addSample(25, scaleDelta);
						tracker.callback.onGesture(25, midX, midY, -scaleDelta, event);
						break;
				}
				tracker.previousSpan = currentSpan;
			}
		}
		// Stored on every move, so the next call's threshold check sees this delta.
		tracker.spanChange = scaleDelta;
	}

	private void handlePointerUp(MotionEvent event) {
		float midX = midX(event);
		float midY = midY(event);
		// averageVelocity returns the mean of the latest run of same-type samples and clears the
		// ring. A mean magnitude over 50 maps pinch codes 23 to 28 in order onto release codes 29
		// to 34. For example, samples -60 and -70 of type 27 give 65 and code 33.
		TouchSample sample = tracker.averageVelocity();
		float value = Math.abs((float) sample.value);
		if (value > 50) {
			switch (sample.type) {
				case 23:
					tracker.callback.onGesture(29, midX, midY, value, event);
					break;
				case 24:
					tracker.callback.onGesture(30, midX, midY, value, event);
					break;
				case 25:
					tracker.callback.onGesture(31, midX, midY, value, event);
					break;
				case 26:
					tracker.callback.onGesture(32, midX, midY, value, event);
					break;
				case 27:
					tracker.callback.onGesture(33, midX, midY, value, event);
					break;
				case 28:
					tracker.callback.onGesture(34, midX, midY, value, event);
					break;
			}
		}
	}

	private float midX(MotionEvent event) {
		// Midpoint of pointers 0 and 1. The event must hold at least two pointers.
		return event.getX(1) + (event.getX(0) - event.getX(1)) / 2f;
	}

	private float midY(MotionEvent event) {
		return event.getY(1) + (event.getY(0) - event.getY(1)) / 2f;
	}

	/**
	 * Euclidean distance between pointers 0 and 1.
	 */
	private double spanOf(MotionEvent event) {
		double x = event.getX(0) - event.getX(1);
		double y = event.getY(0) - event.getY(1);
		return Math.sqrt((x * x) + (y * y));
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean handled = false;
		// A rejected event never reaches the tracking code or the detector.
		if (!tracker.callback.filterTouch(event)) {
			return false;
		}
		boolean startInteraction = false;
		// getAction keeps the pointer index bits, so the pointer cases match only the listed
		// constants, for pointer indexes 0 and 1.
		switch (event.getAction()) {
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_2_DOWN:
				// Handle a second touchpoint.
				tracker.growCount = 0;
				tracker.shrinkCount = 0;
				// Baselines for the pinch: the starting span, used by handlePinch, and the pointer
				// positions, used by gestureDirection. The grow and shrink counts restart at zero.
				tracker.previousSpan = spanOf(event);
				// While this is set, the GestureDetector handlers stop reporting until the next
				// onDown clears it.
				tracker.scaling = true;
				tracker.firstX = event.getX(0);
				tracker.firstY = event.getY(0);
				tracker.secondX = event.getX(1);
				tracker.secondY = event.getY(1);
				tracker.callback.onGesture(22, midX(event), midY(event), 0, event);
				break;

			case MotionEvent.ACTION_MOVE:
				// With one pointer, or after scaling once a finger has lifted, a move reports
				// gesture 13.
				if (tracker.scaling && event.getPointerCount() > 1) {
					handlePinch(event);
				} else {
					tracker.callback.onGesture(13, event.getX(), event.getY(), 0, event);
				}
				break;

			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_POINTER_2_UP:
				// Lift off of the second touchpoint.
				handlePointerUp(event);
				tracker.callback.onGesture(35, midX(event), midY(event), 0, event);
				break;

			case MotionEvent.ACTION_CANCEL:
				tracker.callback.onGesture(19, event.getX(), event.getY(), 0, event);
				startInteraction = true;
				break;

			case MotionEvent.ACTION_UP:
				// A show-press saved by SimpleGestureHandler is reported as gesture 15 on release,
				// before the plain up gesture 18.
				if (tracker.pendingEvent != null) {
					tracker.callback.onGesture(15, tracker.pendingEvent.getX(), tracker.pendingEvent.getY(), 0, tracker.pendingEvent);
					tracker.pendingEvent = null;
				}
				tracker.callback.onGesture(18, event.getX(), event.getY(), 0, event);
				startInteraction = true;
				break;
		}
		// Every event that passes the filter reaches the detector, pinch events included, and the
		// detector's result is what onTouch returns.
		handled = detector.onTouchEvent(event);
		// Up and cancel both end the interaction with gesture 20, sent after the detector has seen
		// the event.
		if (startInteraction) {
			tracker.callback.onGesture(20, event.getX(), event.getY(), 0, event);
		}
		return handled;
	}
}
